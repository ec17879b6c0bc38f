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
        // When the drawable has an intrinsic size, height follows its aspect ratio and the height spec is ignored.
        // Width 600 with a 400x300 drawable gives 600*300/400 = 450, truncated to an int.
        if(this.getDrawable()==null||this.getDrawable().getIntrinsicWidth()<=0||this.getDrawable().getIntrinsicHeight()<=0)
        {
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
            return;
        }
        final int pWidth=View.MeasureSpec.getSize(widthMeasureSpec);
        final int pHeight=pWidth*this.getDrawable().getIntrinsicHeight()/this.getDrawable().getIntrinsicWidth();
        this.setMeasuredDimension(pWidth,pHeight);
    }
}
