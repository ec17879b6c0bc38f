/*
 * Callbacks that signal finishing and a camera request with a boolean state.
 */
package com.zaldedor.sdk.ui;

public interface UserControlPreviewListener {

    public void onFinish();

    public void requestCamera(boolean state);


}
