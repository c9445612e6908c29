/*
 * Base for offline-map fragments. It holds an optional listener through which a subclass reports
 * tile actions keyed by tile id: use, start, pause, resume and delete, plus pausing or resuming
 * all downloads. It also defines a click listener that drops repeated clicks on the same view
 * within a set interval.
 */
package com.garmetro.map.fragment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.view.View;

public abstract class BaseOfflineFragment extends BaseFragment {

    TileOperationListener tileListener;

    @Nullable
    private TileOperationListener getTileListener() {
        return tileListener;
    }

    public void setTileOperationListener(@Nullable TileOperationListener l) {
        this.tileListener = l;
    }

    public interface TileOperationListener {
        void onUseTile(@NonNull String tileId);

        void onStartDownloadTile(@NonNull String tileId);

        void onResumeDownloadTile(@NonNull String tileId);

        void onPauseDownloadTile(@NonNull String tileId);

        void onDeleteTile(@NonNull String tileId);

        void onPauseAllDownloadTile();

        void onResumeAllDownloadTile();
    }


    abstract static class DebouncedClickListener implements View.OnClickListener {

        private static final int DEFAULT_INTERVAL_MS = 1000;
        private int intervalMs = DEFAULT_INTERVAL_MS;

        public DebouncedClickListener() {
        }

        public DebouncedClickListener(int ms) {
            intervalMs = ms;
        }

        @Override
        public final void onClick(View v) {
            // The last accepted click time is kept on the view itself as a tag, so the window
            // applies per view and survives replacing the listener object.
            Object lastClickTime = v.getTag("clickTime".hashCode());
            if (lastClickTime instanceof Long) {
                // With the default 1000 ms, a click 400 ms after the last accepted one is dropped,
                // while one 1000 ms or more later goes through.
                if (System.currentTimeMillis() - (Long) lastClickTime < DebouncedClickListener.this.intervalMs) {
                    return;
                }
            }
            DebouncedClickListener.this.onSingleClick(v);
            // The timestamp is written after onSingleClick returns, so the window is measured from
            // when the handler finishes, and a handler that throws leaves no new timestamp.
            v.setTag("clickTime".hashCode(), System.currentTimeMillis());
        }

        public abstract void onSingleClick(View v);
    }
}
