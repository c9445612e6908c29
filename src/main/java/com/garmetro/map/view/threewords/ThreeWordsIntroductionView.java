package com.garmetro.map.view.threewords;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;

/**
 * Overlay on the current activity's decor view that explains three-word addresses; a tap on its
 * close button or outside the card removes it, and so does Back (BaseStatelessActivity).
 */
public class ThreeWordsIntroductionView extends FrameLayout {

    private static ThreeWordsIntroductionView showingView;

    public ThreeWordsIntroductionView(Context context) {
        super(context);
        View.inflate(context, R.layout.view_three_words_introduction, this);
        setClickable(true);
        OnClickListener close = new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeW3Introduction();
            }
        };
        setOnClickListener(close);
        findViewById(R.id.w3IntroductionClose).setOnClickListener(close);
    }

    public static void showIntroduction() {
        if (showingView != null) {
            return;
        }
        Activity activity = CKMapApplication.getCurrentActivity();
        if (activity == null) {
            return;
        }
        showingView = new ThreeWordsIntroductionView(activity);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(showingView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static boolean isShowing() {
        return showingView != null;
    }

    public static void removeW3Introduction() {
        if (showingView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) showingView.getParent();
        if (parent != null) {
            parent.removeView(showingView);
        }
        showingView = null;
    }
}
