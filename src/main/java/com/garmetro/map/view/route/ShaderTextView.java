/*
 * Draws its text through a diagonal two-color gradient that keeps sliding sideways. Each draw
 * shifts the shader's local matrix by a fixed step and schedules another redraw 100 ms later, so
 * the motion continues as long as the view keeps being drawn.
 */
package com.garmetro.map.view.route;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.garmetro.map.R;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.TextAwesome;

public class ShaderTextView extends TextAwesome {

    private Matrix shaderMatrix = new Matrix();
    private LinearGradient gradient;
    private float gradientLength = CKUtil.dip2px(32);
    private float offsetStep = CKUtil.dip2px(8);
    private float offset;

    public ShaderTextView(final Context context) {
        this(context, null);
    }

    public ShaderTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShaderTextView(final Context context, final AttributeSet attrs,
                          final int defStyle) {
        super(context, attrs, defStyle);

        int startColor = ContextCompat.getColor(context, R.color.colorPrimary);
        int endColor = ContextCompat.getColor(context, R.color.activity_route_step_line);
        // MIRROR tiling repeats the 32 dp gradient back and forth, so any translation still gives
        // a continuous pattern with no hard edge.
        gradient = new LinearGradient(0, 0, gradientLength, gradientLength, startColor, endColor, Shader.TileMode.MIRROR);
        getPaint().setShader(gradient);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The offset grows by 8 dp every frame and is never wrapped; because the shader mirrors,
        // the visible pattern still repeats.
        offset += offsetStep;
        shaderMatrix.setTranslate(offset, 0);
        gradient.setLocalMatrix(shaderMatrix);
        super.onDraw(canvas);
        // Scheduled after drawing, so each frame queues the next one about 100 ms later, roughly
        // ten frames a second.
        postInvalidateDelayed(100);
    }
}
