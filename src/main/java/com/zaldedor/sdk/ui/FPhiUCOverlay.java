/*
 * Draws nothing itself: each onDraw hands its canvas to the given preview's drawOverlay, so the
 * preview must not be null.
 */
package com.zaldedor.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class FPhiUCOverlay extends View {

    FPhiUserControlPreview preview;

    public FPhiUCOverlay(Context context, FPhiUserControlPreview preview) {
        super(context);
        this.preview = preview;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        this.preview.drawOverlay(canvas);
             
    }
    
}
