/*
 * Shows four onboarding pages in a ViewPager with a page indicator, and hides the host's status
 * bar until the view is destroyed. Before building the pages, it scales the first guide image to
 * the screen width and splits the leftover height to get a top offset shared by all four pages.
 * Only the last page gets a button, which reports to the GuideStartListener set by the host.
 */
package com.garmetro.map.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseActivity;
import com.garmetro.map.adapter.GuidePageAdapter;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.GuidePageItemView;
import com.shizhefei.view.indicator.FixedIndicatorView;
import com.shizhefei.view.indicator.IndicatorViewPager;

import java.util.ArrayList;
import java.util.List;

public final class GuideFragment extends BaseFragment {
    private GuidePageAdapter adapter;
    /**
     * Set through setListener and may stay null; the start-button click checks for that and then
     * does nothing.
     */
    GuideStartListener listener;

    public GuideFragment() {

    }

    public final void setListener(GuideStartListener listener) {
        this.listener = listener;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_guide, container, false);
        ViewPager pager = rootView.findViewById(R.id.viewpager);
        if (getActivity() != null) {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            // On API 28 and above, the pager's top padding grows by the status bar height; the
            // other three sides keep their padding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (getContext() != null)
                    pager.setPadding(pager.getPaddingLeft(), pager.getPaddingTop() + CKUtil.getStatusBarHeight(getContext()), pager.getPaddingRight(), pager.getPaddingBottom());
            }
            // Paired with showStatusBar in onDestroyView; removing either leaves the status bar in
            // the wrong state after the guide closes.
            baseActivity.hideStatusBar();
        }
        FixedIndicatorView indicator = rootView.findViewById(R.id.indicator);
        adapter = new GuidePageAdapter();
        // The adapter is given to IndicatorViewPager, which joins the indicator to the pager,
        // rather than to the pager directly.
        IndicatorViewPager indicatorViewPager = new IndicatorViewPager(indicator, pager);
        indicatorViewPager.setAdapter(adapter);
        if (getContext() != null) {
            List<GuidePageItemView> guidePageItemViewList = new ArrayList<>(3);

            // Fallback offset is the image margin, kept if guide_1 cannot be decoded.
            int offset = getResources().getDimensionPixelOffset(R.dimen.guide_image_margin);

            if (getContext() != null) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.guide_1);
                if (bitmap != null) {
                    int imageWidth = bitmap.getWidth();
                    int imageHeight = bitmap.getHeight();
                    int imageViewWidth = CKUtil.getScreenWidth(getContext()) - getResources().getDimensionPixelSize(R.dimen.guide_image_margin) * 2;
                    // The image is scaled to the view width, keeping its aspect ratio. For
                    // example, on a 1080-wide screen with a 40px margin the view is 1000 wide, so
                    // an 800x600 bitmap gives 1000*600/800 = 750. Integer division truncates.
                    int actualHeight = imageViewWidth * imageHeight / imageWidth;
                    int textHeight = getResources().getDimensionPixelOffset(R.dimen.guide_title_container_height);
                    int screenHeight = CKUtil.getScreenHeight(getContext());
                    // One third of the height left after the text block and the image becomes the
                    // offset. For example, with a 1920 screen height, a 300 text block and a 750
                    // image, the offset is (1920-300-750)/3 = 290. It goes negative when the text
                    // and image are taller than the screen.
                    offset = (screenHeight - textHeight - actualHeight) / 3;
                }
            }

            // The offset is measured from guide_1 only, and the same value is used for all four
            // pages.
            guidePageItemViewList.add(new GuidePageItemView(getContext(), R.drawable.guide_1, offset, 0,
                    false, R.string.guide_title_1, R.string.guide_subtitle_1, false, null));
            guidePageItemViewList.add(new GuidePageItemView(getContext(), R.drawable.guide_2, offset, 0, false, R.string.guide_title_2, R.string.guide_subtitle_2, false, null));
            guidePageItemViewList.add(new GuidePageItemView(getContext(), R.drawable.guide_3, offset, 0, false, R.string.guide_title_3, R.string.guide_subtitle_3, false, null));
            // Only this last page passes true with a click listener; the first three pass false
            // and null.
            guidePageItemViewList.add(
                    new GuidePageItemView(getContext(), R.drawable.guide_4, offset, 0, false, R.string.guide_title_4, R.string.guide_subtitle_4,
                            true, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener == null) return;
                            listener.onGuideStartButtonClick();
                        }
                    }));
            this.adapter.setData(guidePageItemViewList);
        }
        return rootView;
    }

    private void bindGuidePages() {
        if (getContext() == null) return;
        List<GuidePageItemView> guidePageItemViewList = new ArrayList<>(3);

        int offset = computeGuidePageOffset();

        guidePageItemViewList.add(new GuidePageItemView(getContext(), R.drawable.guide_1, offset, 0,
                false, R.string.guide_title_1, R.string.guide_subtitle_1, false, null));
        guidePageItemViewList.add(new GuidePageItemView(getContext(), R.drawable.guide_2, offset, 0, false, R.string.guide_title_2, R.string.guide_subtitle_2, false, null));
        guidePageItemViewList.add(new GuidePageItemView(getContext(), R.drawable.guide_3, offset, 0, false, R.string.guide_title_3, R.string.guide_subtitle_3, false, null));
        guidePageItemViewList.add(
                new GuidePageItemView(getContext(), R.drawable.guide_4, offset, 0, false, R.string.guide_title_4, R.string.guide_subtitle_4,
                        true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener == null) return;
                        listener.onGuideStartButtonClick();
                    }
                }));
        this.adapter.setData(guidePageItemViewList);
    }

    /**
     * Repeats the measurement done in onCreateView, but returns the margin fallback early when
     * there is no context or the bitmap cannot be decoded.
     */
    private int computeGuidePageOffset() {
        int offset = getResources().getDimensionPixelOffset(R.dimen.guide_image_margin);
        if (getContext() == null) return offset;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.guide_1);
        if (bitmap == null) return offset;
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        int imageViewWidth = CKUtil.getScreenWidth(getContext()) - getResources().getDimensionPixelSize(R.dimen.guide_image_margin) * 2;
        int actualHeight = imageViewWidth * imageHeight / imageWidth;
        int textHeight = getResources().getDimensionPixelOffset(R.dimen.guide_title_container_height);
        int screenHeight = CKUtil.getScreenHeight(getContext());
        offset = (screenHeight - textHeight - actualHeight) / 3;
        return offset;
    }

    @Override
    public final void onDestroyView() {
        // The status bar is restored only when the host is still a BaseActivity; otherwise it is
        // left as it is.
        if (getActivity() == null || !(getActivity() instanceof BaseActivity)) {
        } else {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            baseActivity.showStatusBar();
        }
        super.onDestroyView();
    }

    public interface GuideStartListener {
        void onGuideStartButtonClick();
    }
}
