/*
 * Gives a support action bar a fixed look: the given title, one drawable used as both logo and
 * icon with the logo shown, and a dark grey background.
 */
package com.solrator.identityGuard.mobilesc.ui.components;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.app.ActionBar;

import com.solrator.identityGuard.mobilesc.R;

public class ActionBarConfig {

    public static void setupActionBarWithTitleAndIcon(ActionBar actionBar, String title, boolean displayHomeAsUp) {
        actionBar.setTitle(title);
        actionBar.setLogo(R.drawable.entrust);
        actionBar.setIcon(R.drawable.entrust);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));
        // When the flag is false nothing is called, so an up arrow that was already on stays on.
        if (displayHomeAsUp) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
