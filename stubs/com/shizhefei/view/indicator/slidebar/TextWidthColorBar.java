// Stand-in for shizhefei ViewPagerIndicator's TextWidthColorBar: that library is not served by
// Maven Central in the version the code calls.
package com.shizhefei.view.indicator.slidebar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.shizhefei.view.indicator.Indicator;

/** A ColorBar as wide as the text of the selected tab. */
public class TextWidthColorBar extends ColorBar {
    private final Indicator indicator;

    public TextWidthColorBar(Context context, Indicator indicator, int color, int height) {
        super(context, color, height);
        this.indicator = indicator;
    }

    @Override
    public int getWidth(int tabWidth) {
        TextView textView = findTextView(indicator.getItemView(indicator.getCurrentItem()));
        if (textView == null) {
            return tabWidth;
        }
        int width = (int) textView.getPaint().measureText(String.valueOf(textView.getText()));
        return Math.min(tabWidth, width);
    }

    private static TextView findTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
