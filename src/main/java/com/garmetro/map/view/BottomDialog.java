package com.garmetro.map.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A sheet at the bottom of the screen: an optional title over a column of options. Tapping an
 * option closes the sheet and runs its listener.
 */
public class BottomDialog extends Dialog {

    public interface OptionClickListener {
        void onOptionClick();
    }

    private BottomDialog(Context context) {
        super(context);
    }

    public static final class Builder {
        private final Context context;
        private String title;
        private int titleColor;
        private final List<Object[]> options = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title, int color) {
            this.title = title;
            this.titleColor = color;
            return this;
        }

        public Builder addOption(String text, int color, OptionClickListener listener) {
            options.add(new Object[]{text, color, listener});
            return this;
        }

        public BottomDialog create() {
            final BottomDialog dialog = new BottomDialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setBackgroundColor(Color.WHITE);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, context.getResources().getDisplayMetrics());
            if (title != null) {
                TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setTextColor(titleColor);
                titleView.setGravity(Gravity.CENTER);
                titleView.setPadding(padding, padding, padding, padding);
                content.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            for (Object[] option : options) {
                final OptionClickListener listener = (OptionClickListener) option[2];
                TextView optionView = new TextView(context);
                optionView.setText((String) option[0]);
                optionView.setTextColor((Integer) option[1]);
                optionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                optionView.setGravity(Gravity.CENTER);
                optionView.setPadding(padding, padding, padding, padding);
                optionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onOptionClick();
                        }
                    }
                });
                content.addView(optionView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            dialog.setContentView(content);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.BOTTOM);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return dialog;
        }
    }
}
