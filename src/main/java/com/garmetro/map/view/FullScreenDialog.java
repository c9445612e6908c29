/*
 * Opens a dialog whose window is resized to the full display size, with a transparent background,
 * each time content is set or added. The constructor picks a dialog theme with background dimming,
 * or, when enableDimming is false, a variant with dimming turned off. All four content entry
 * points resize after the superclass has attached the view, so every path leaves the dialog
 * full-screen.
 */
package com.garmetro.map.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.garmetro.map.R;

public class FullScreenDialog extends Dialog {

    private static final String TAG = "FullScreenDialog";

    public FullScreenDialog(Context context) {
        super(context, R.style.AppTheme_CKDialog);
    }

    public FullScreenDialog(Context context, boolean enableDimming/*淡化背景*/) {
        // true selects AppTheme_CKDialog; false selects AppTheme_CKDialog_DimDisable.
        super(context,
                enableDimming ?
                        R.style.AppTheme_CKDialog :
                        R.style.AppTheme_CKDialog_DimDisable);
    }

    private void adjustToScreen() {
        Window window = this.getWindow();

        // With no window there is nothing to resize, so the call does nothing.
        if (window == null) {
            return;
        }

        Display display = window.getWindowManager().getDefaultDisplay();
        Point point = new Point();

        // getSize fills the point with the display's usable size in pixels, and the window takes
        // that width and height.
        display.getSize(point);

        // The transparent background replaces the theme's window background, so only the content
        // view's own drawing shows across the screen.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = point.x;
        params.height = point.y;
        window.setAttributes(params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        super.addContentView(view, params);

        this.adjustToScreen();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);

        this.adjustToScreen();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);

        this.adjustToScreen();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        this.adjustToScreen();
    }
}
