/*
 * Base for tile download screens. It holds an optional TileOperationListener that subclasses fetch
 * through getTileOperationListener to report per-category and bulk tile actions. It also supplies
 * a click listener that drops taps arriving too soon after the last accepted one.
 */
package com.garmetro.map.fragment;

import android.view.View;

public abstract class TileDownloadFragment extends BaseFragment {
    
    TileOperationListener tileOperationListener;

    final TileOperationListener getTileOperationListener() {
        return this.tileOperationListener;
    }

    public void setTileOperationListener(TileOperationListener tileOperationListener) {
        this.tileOperationListener = tileOperationListener;
    }

    public interface TileOperationListener {
        void onResumeDownloadTile(String categoryId);
        void onPauseDownloadTile(String categoryId);
        void onResumeAllDownloadTile();
        void onPauseAllDownloadTile();
        void onStartDownloadTile(String categoryId);
        void onUseTile(String categoryId);
        void onDeleteTile(String categoryId);
    }

    abstract static class DebouncedClickListener implements View.OnClickListener {

        private static final int DEFAULT_CLICK_INTERVAL = 1000;
        private int clickInterval = DEFAULT_CLICK_INTERVAL;

        public DebouncedClickListener() {

        }

        public DebouncedClickListener(int clickInterval) {
            this.clickInterval = clickInterval;
        }
        
        @Override
        public final void onClick(View view) {
            // The last accepted click time is kept as a tag on the view itself, under the hash of
            // a fixed string. This makes the debounce per view.
            Object clickTime = view.getTag("clickTime".hashCode());
            if (clickTime instanceof Long) {
                long lastClickTime = (long) clickTime;
                // With the default 1000 ms, a tap 400 ms after the last accepted one is dropped,
                // and a tap at 1000 ms or later passes. A dropped tap does not update the stored
                // time.
                if (System.currentTimeMillis() - lastClickTime < clickInterval) {
                    return;
                }
            }
            onSingleClick(view);
            // The time is stored only after onSingleClick returns, so if the handler throws, no
            // time is recorded and the next tap is not blocked.
            view.setTag("clickTime".hashCode(), System.currentTimeMillis());
        }
        
        public abstract void onSingleClick(View view);
    }
}
