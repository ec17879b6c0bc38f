package com.zaldedor.sdk.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    public AspectRatioImageView(Context context)
    {
        super(context);
    }
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        super(context,attrs);
    }
    public AspectRatioImageView(Context context, AttributeSet attrs,int defStyle)
    {
        super(context,attrs,defStyle);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec)
    {
        // Height follows the drawable's intrinsic aspect ratio, and the height spec is ignored.
        // Width 600 with a 400x300 drawable gives 600*300/400 = 450, truncated to an int.
        final int pWidth=View.MeasureSpec.getSize(widthMeasureSpec);
        final int pHeight=pWidth*this.getDrawable().getIntrinsicHeight()/this.getDrawable().getIntrinsicWidth();
        this.setMeasuredDimension(pWidth,pHeight);
    }
}
