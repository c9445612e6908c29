package com.garmetro.map.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;

/**
 * A square drawable showing one glyph of the app's icon font (an R.string.fa_* text) in one
 * colour; its size is given in dp. setBoundAndShow puts it beside a TextView's text (left unless
 * told).
 */
public class ActionBarIcons extends Drawable {

    private final String glyph;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int sizePx;

    private ActionBarIcons(Context context, String glyph, int color, int sizeDp) {
        this.glyph = glyph;
        this.sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp,
                context.getResources().getDisplayMetrics());
        Typeface font = TextAwesome.getIconTypeface(context);
        if (font != null) {
            paint.setTypeface(font);
        }
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(sizePx);
    }

    public static ActionBarIcons getDrawableAwesome(int glyphRes, int color, int sizeDp) {
        Context context = CKMapApplication.getContext();
        return new ActionBarIcons(context, context.getString(glyphRes), color, sizeDp);
    }

    public static ActionBarIcons getBackIcon(int color, int sizeDp) {
        return getDrawableAwesome(R.string.fa_angle_left, color, sizeDp);
    }

    public static void setBoundAndShow(TextView view, ActionBarIcons icon) {
        setBoundAndShow(view, icon, 0);
    }

    /**
     * position is the compound drawable's side, in getCompoundDrawables() order: 0 left, 1 top,
     * 2 right, 3 bottom.
     */
    public static void setBoundAndShow(TextView view, ActionBarIcons icon, int position) {
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        Drawable[] sides = new Drawable[4];
        sides[position] = icon;
        view.setCompoundDrawables(sides[0], sides[1], sides[2], sides[3]);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baseline = bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(glyph, bounds.exactCenterX(), baseline, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return sizePx;
    }

    @Override
    public int getIntrinsicHeight() {
        return sizePx;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
