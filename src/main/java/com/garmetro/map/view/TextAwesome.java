package com.garmetro.map.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that shows the glyphs of the app's icon font (the R.string.fa_* texts), loaded once
 * from assets/fonts/fontawesome.ttf.
 */
public class TextAwesome extends TextView {
    private static final String FONT_PATH = "fonts/fontawesome.ttf";
    private static Typeface typeface;

    public TextAwesome(Context context) {
        this(context, null);
    }

    public TextAwesome(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextAwesome(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Typeface font = getIconTypeface(context);
        if (font != null) {
            setTypeface(font);
        }
    }

    static synchronized Typeface getIconTypeface(Context context) {
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_PATH);
            } catch (RuntimeException e) {
                typeface = null;
            }
        }
        return typeface;
    }
}
