/*
 * Builds the final tutorial screen by stacking a full-size CustomLayer under a finish button that
 * calls raiseOnNext. The overlay's onDraw maps getCurrentVideoTime through a stepped timeline.
 * That timeline raises the opacity value and shows the blink prompt passed to
 * drawCircleFaceMethod3, then fades in a tick image. After that it draws the bottom text panel and
 * a "3" badge. It calls invalidate at the end so the animation keeps advancing.
 */
package com.zaldedor.sdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

public class TUTLivenessStep4Fragment extends FPhiUCTutorialVideoBase implements View.OnClickListener{
	Button buttonNext;
	public TUTLivenessStep4Fragment(Context context, Uri uriVideo) {
		super(context, uriVideo);
		addView(new CustomLayer(context), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		//Boton
		buttonNext = new Button(context);
		// The label is resolved by name in the host app's package, so a missing fphiuc_finish
		// resource makes getString throw.
		buttonNext.setText(this.getResources().getString(this.getResources().getIdentifier("fphiuc_finish", "string", this.getContext().getPackageName())));
		buttonNext.setBackgroundColor(BLUE_ZALDEDOR);
		buttonNext.setTextColor(Color.WHITE);
		buttonNext.setOnClickListener(this);

		int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, this.getResources().getDisplayMetrics());
		int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, this.getResources().getDisplayMetrics());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); 
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		// A 120x40dp button with a 15dp bottom margin, converted to pixels with the display
		// density.
		params.bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.getResources().getDisplayMetrics());

		addView(buttonNext, params);
	}

	@Override
	public void onClick(View v) {
		raiseOnNext();
	}

	private class CustomLayer extends View{
		Paint paint;
		Drawable imageTick;
		public CustomLayer(Context context){
			super(context);
			// Not clickable, so taps are not consumed by this full-size overlay.
			this.setClickable(false); 
			paint = new Paint();
			// Looked up by name once at construction; onDraw later casts it to BitmapDrawable, so
			// the resource has to be a bitmap or the cast throws.
			imageTick = ResourcesCompat.getDrawable(context.getResources(), context.getResources().getIdentifier("fphiuc_tickbutton","drawable", context.getPackageName()), null);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float timeOpac = 0;
			float alpha = 0;
			float time = getCurrentVideoTime();
			// Half of the time clamped at 1; the badge doubles it back, so time 0.4 gives a badge
			// alpha of 102.
			float alphatext = (time>1 ? 1 : time)*0.5f;

			float blinkProgress = 0;
			String text="";
			// Each branch is reached only when the earlier ones fail, so the ranges chain: below
			// 0.45 nothing shows; from 0.45 to 0.95 timeOpac ramps from 0 to 0.75, e.g. time 0.7
			// gives 0.375.
			if(time < 0.45f) {
				//parpadeo nada
				timeOpac = 0;
				blinkProgress = 0;
			} else if(time-0.45f < 0.50f) {
				//parpadeo nada
				timeOpac = (float) ((time-0.45f)*0.75f/0.50f);
				blinkProgress = 0;
			} else if(time-0.95f < 1.55f) {
				// From 0.95 to 2.5 only this range passes a non-empty prompt to
				// drawCircleFaceMethod3, and timeOpac holds at 0.75.
				text = this.getResources().getString(this.getResources().getIdentifier("fphiuc_blink", "string",  this.getContext().getPackageName()));
				timeOpac = 0.75f;
				blinkProgress = 0;
			}else if(time-2.5f < 0.25f) {
				// From 2.5 to 2.75 timeOpac climbs from 0.75 to 1, e.g. time 2.6 gives 0.85.
				timeOpac = (float) ((time-2.5f)*0.25f/0.25f + 0.75f);
				blinkProgress = 0;
			}  else if(time-2.75f < 0.20000005f) {
				timeOpac = 1f;
				// From 2.75 to 2.95 the tick alpha ramps from 0 to 1, e.g. time 2.85 gives 0.5;
				// after that both values stay at 1.
				alpha = (float) ((time-2.75f)*1.0f/0.20000005f);
			}  else {
				timeOpac = 1f;
				alpha = 1f;
			}

			//ajuste del panel de texto
			Rect faceArea = new Rect(0,0,canvas.getWidth(), (int)(canvas.getHeight()*0.73f));
			drawCircleFaceMethod3(canvas, faceArea, blinkProgress, BLUE_ZALDEDOR, Color.argb(178, 0xFF, 0xFF, 0xFF), timeOpac, Color.argb(128, 0x14, 0xA3, 0xC7), text);

			float singleheight = (float)(canvas.getHeight()*0.495f/2);
			PointF center = new PointF(canvas.getWidth()/2, canvas.getHeight()*0.427f);
			float width = singleheight*2;
			if (width>canvas.getWidth()*0.9f){
				width=canvas.getWidth()*0.9f;
			}
			int imageWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, this.getResources().getDisplayMetrics());
			int imageHeight = imageWidth;
			// The tick bounds are an 80dp square centered horizontally at 42.7% of the canvas
			// height.
			Rect faceBounds = new Rect((int)(center.x-imageWidth/2), (int)(center.y-imageHeight/2f), (int)(center.x-imageWidth/2+imageWidth), (int)(center.y-imageHeight/2-0+imageHeight));

			Rect bounds = faceBounds;
			canvas.save();
			Rect imageRect = new Rect(0, 0, imageTick.getIntrinsicWidth(), imageTick.getIntrinsicHeight());
			// The source rect is the drawable's intrinsic size, and getInnerRect maps it into
			// faceBounds to give the destination for drawBitmap.
			Rect innerRect = getInnerRect(bounds, imageRect);
			BitmapDrawable drawable = (BitmapDrawable) imageTick;
			Bitmap img = drawable.getBitmap();
			// Only the paint's alpha changes here, so the tick fades with alpha. The setColor
			// calls below replace the whole ARGB value, so this alpha does not carry over into the
			// panel or the badge.
			paint.setAlpha((int)(alpha*255));
			canvas.drawBitmap(img, imageRect, innerRect,paint);// donde img es el Bitmap a dibujar
			canvas.restore();


			paint.setColor(0xb2ffffff);
			paint.setStyle(Paint.Style.FILL);
			// The panel starts 2px above the 73% line so it overlaps the bottom of faceArea.
			canvas.drawRect(
					0, 
					canvas.getHeight()*0.73f-2, 
					canvas.getWidth(), 
					canvas.getHeight(), 
					paint);

			TextPaint textPaint = new TextPaint();
			textPaint.setColor(Color.BLACK);
			textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			textPaint.setTextSize(38);
			String textpart = getResources().getString(getResources().getIdentifier("fphiuc_tutorial_step3", "string",  getContext().getPackageName()));
			// Each text layout wraps to the full canvas width; save/translate/restore places it at
			// 75% or 80% of the height without moving later draws.
			StaticLayout staticLayout2 = new StaticLayout(textpart, textPaint, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
			canvas.save();
			canvas.translate(0, canvas.getHeight()*0.75f);
			staticLayout2.draw(canvas);
			canvas.restore();

			textPaint = new TextPaint();
			textPaint.setColor(Color.DKGRAY);
			textPaint.setTextSize(50);
			textpart = getResources().getString(getResources().getIdentifier("fphiuc_tutorial_step3_message", "string",  getContext().getPackageName()));
			staticLayout2 = new StaticLayout(textpart, textPaint, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
			canvas.save();
			canvas.translate(0, canvas.getHeight()*0.80f);
			staticLayout2.draw(canvas);
			canvas.restore();

			Rect rect = getVideoRect();

			paint.setColor(Color.argb((int)(255*alphatext*2),0x24, 0x90, 0xBE));
			paint.setStyle(Paint.Style.FILL);
			int diameter = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
			// The 60dp badge sits half a diameter inside the right edge of the video rect, with
			// 80% of it above the panel line.
			RectF oval = new RectF(rect.right-diameter-diameter/2, canvas.getHeight()*0.73f-(diameter*0.8f), rect.right-diameter/2, canvas.getHeight()*0.73f-(diameter*0.8f)+diameter);

			canvas.drawArc(oval, 0, 360, false,paint);

			TextPaint textPaintTime = new TextPaint();
			textPaintTime.setColor(Color.argb((int)(255*alphatext*2),0xFF, 0xFF, 0xFF));
			textPaintTime.setTextSize(70);
			StaticLayout staticLayout = new StaticLayout("3", textPaintTime, diameter, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
			canvas.save();
			float x = oval.left;
			// The layout is as wide as the badge, so "3" is centered horizontally; subtracting
			// half its height centers it vertically.
			float y = oval.top + oval.height()/2 - staticLayout.getHeight()/2;
			canvas.translate(x, y);
			staticLayout.draw(canvas);
			canvas.restore();

			// Invalidating from onDraw schedules the next frame so the timeline keeps following
			// the video.
			this.invalidate();
		}

	}
}
