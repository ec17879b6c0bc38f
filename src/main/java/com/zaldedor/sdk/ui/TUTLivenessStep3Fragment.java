/*
 * Builds a tutorial screen on FPhiUCTutorialVideoBase by adding a full-size CustomLayer first and
 * a next button second, so the button is drawn above the overlay and gets touches first. On every
 * frame the overlay reads getCurrentVideoTime and uses it to drive drawCircleFaceMethod3. It then
 * draws a translucent bottom panel with two lines of localized text and a numbered badge that
 * fades in. Tapping the button calls raiseOnNext.
 */
package com.zaldedor.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

public class TUTLivenessStep3Fragment extends FPhiUCTutorialVideoBase implements View.OnClickListener{
	Button buttonNext;
	
	public TUTLivenessStep3Fragment(Context context, Uri uriVideo) { 
		super(context, uriVideo);
		addView(new CustomLayer(context), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		//Boton
		buttonNext = new Button(context);
		// The string is looked up by name in the host app's package at runtime, so if fphiuc_next
		// is missing, getIdentifier returns 0 and getString throws.
		buttonNext.setText(this.getResources().getString(this.getResources().getIdentifier("fphiuc_next", "string",  this.getContext().getPackageName())));
		buttonNext.setBackgroundColor(BLUE_ZALDEDOR);
		buttonNext.setTextColor(Color.WHITE);
		buttonNext.setOnClickListener(this);

		// Sizes are in dp and are converted to pixels with the display density, e.g. 120dp becomes
		// 240px at density 2.
		int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, this.getResources().getDisplayMetrics());
		int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, this.getResources().getDisplayMetrics());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); 
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		params.bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.getResources().getDisplayMetrics());
		addView(buttonNext, params);
	}

	@Override
	public void onClick(View v) {
		raiseOnNext();
	}

	private class CustomLayer extends View{
		Paint paint;
		public CustomLayer(Context context){
			super(context);
			// Not clickable, so this overlay covering the whole view does not consume taps.
			this.setClickable(false); 
			paint = new Paint();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float time = getCurrentVideoTime();
			// Time clamped at 1 and then halved; the badge later uses 255*alphatext*2, so it fades
			// in fully over the first unit of time, e.g. time 0.4 gives alpha 102.
			float alphatext = (time>1 ? 1 : time)*0.5f;

			// Clamped to 0..1 and only starting after 1.2, e.g. time 1.7 gives 0.5 and time 2.2 or
			// later gives 1.
			float timerocarc = time-1.2f;
			if(timerocarc<0){
				timerocarc=0;
			}
			if(timerocarc>1){
				timerocarc = 1;
			}
			//ajuste del panel de texto
			Rect faceArea = new Rect(0,0,canvas.getWidth(), (int)(canvas.getHeight()*0.73f));
			drawCircleFaceMethod3(canvas, faceArea, timerocarc, BLUE_ZALDEDOR, Color.argb(178, 0xFF, 0xFF, 0xFF), 0, 0, "");

			// The panel starts 2px above the 73% line so it overlaps the lower edge of faceArea;
			// 0xb2 is the same 178 alpha used for the circle background.
			paint.setColor(0xb2ffffff);
			paint.setStyle(Paint.Style.FILL);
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
			String text = getResources().getString(getResources().getIdentifier("fphiuc_tutorial_step2", "string",  getContext().getPackageName()));
			// Each layout wraps to the full canvas width. The translate inside save/restore places
			// it at 75% of the height without shifting later draws.
			StaticLayout staticLayout2 = new StaticLayout(text, textPaint, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
			canvas.save();
			canvas.translate(0, canvas.getHeight()*0.75f);
			staticLayout2.draw(canvas);
			canvas.restore();

			textPaint = new TextPaint();
			textPaint.setColor(Color.DKGRAY);
			textPaint.setTextSize(50);
			text = getResources().getString(getResources().getIdentifier("fphiuc_tutorial_step2_message", "string",  getContext().getPackageName()));
			staticLayout2 = new StaticLayout(text, textPaint, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
			canvas.save();
			canvas.translate(0, canvas.getHeight()*0.80f);
			staticLayout2.draw(canvas);
			canvas.restore();

			Rect rect = getVideoRect();


			paint.setColor(Color.argb((int)(255*alphatext*2),0x24, 0x90, 0xBE));
			paint.setStyle(Paint.Style.FILL);
			int diameter = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
			// The 60dp badge sits half a diameter inside the right edge of the video rect, with
			// 80% of it above the panel line and 20% below.
			RectF oval = new RectF(rect.right-diameter-diameter/2, canvas.getHeight()*0.73f-(diameter*0.8f), rect.right-diameter/2, canvas.getHeight()*0.73f-(diameter*0.8f)+diameter);

			canvas.drawArc(oval, 0, 360, false,paint);

			TextPaint textPaintTime = new TextPaint();
			textPaintTime.setColor(Color.argb((int)(255*alphatext*2),0xFF, 0xFF, 0xFF));
			textPaintTime.setTextSize(70);
			StaticLayout staticLayout = new StaticLayout("2", textPaintTime, diameter, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
			canvas.save();
			float x = oval.left;
			// The layout width equals the diameter, so the digit is centered horizontally;
			// subtracting half the layout height centers it vertically.
			float y = oval.top + oval.height()/2 - staticLayout.getHeight()/2;
			canvas.translate(x, y);
			staticLayout.draw(canvas);
			canvas.restore();

			// Requesting another draw from onDraw keeps the overlay redrawing each frame so it
			// follows the video time.
			this.invalidate();
		}

	}
}
