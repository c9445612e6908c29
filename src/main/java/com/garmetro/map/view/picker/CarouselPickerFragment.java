package com.garmetro.map.view.picker;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A horizontal row of cards that snaps one card to the middle. The card in the middle is the
 * selected one: a drag reports the card it leaves (onItemPreSelected) and the card it settles on
 * (onItemSelected); the first card counts as selected once the row is laid out. Adapter, spacing
 * and a target position may be set before the fragment has its view.
 */
public class CarouselPickerFragment extends Fragment {

    public interface OnItemSelectedListener {
        void onItemPreSelected(int currentPosition);

        void onItemSelected(int newPosition);
    }

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private RecyclerView.Adapter adapter;
    private OnItemSelectedListener onItemSelectedListener;
    private int itemSpacing;
    private int selectedPosition = RecyclerView.NO_POSITION;
    // A target set before the view exists, scrolled to once it does
    private int pendingTargetPosition = RecyclerView.NO_POSITION;

    private final RecyclerView.ItemDecoration spacingDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.left = itemSpacing / 2;
            outRect.right = itemSpacing / 2;
        }
    };

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView view, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                if (onItemSelectedListener != null && selectedPosition != RecyclerView.NO_POSITION) {
                    onItemSelectedListener.onItemPreSelected(selectedPosition);
                }
            } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                View snapView = snapHelper.findSnapView(layoutManager);
                if (snapView != null) {
                    updateSelectedPosition(layoutManager.getPosition(snapView));
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layoutManager = new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(spacingDecoration);
        snapHelper.attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After the first layout: the middle card is the selected one (the first, or the target
        // asked for before the view existed).
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (recyclerView == null || adapter == null || adapter.getItemCount() == 0) {
                    return;
                }
                if (pendingTargetPosition != RecyclerView.NO_POSITION) {
                    int target = pendingTargetPosition;
                    pendingTargetPosition = RecyclerView.NO_POSITION;
                    setTargetSelectedPosition(target);
                } else if (selectedPosition == RecyclerView.NO_POSITION) {
                    updateSelectedPosition(0);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        recyclerView.removeOnScrollListener(scrollListener);
        snapHelper.attachToRecyclerView(null);
        recyclerView.setAdapter(null);
        recyclerView = null;
        layoutManager = null;
        selectedPosition = RecyclerView.NO_POSITION;
        super.onDestroyView();
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        selectedPosition = RecyclerView.NO_POSITION;
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
            if (adapter != null && adapter.getItemCount() > 0) {
                updateSelectedPosition(0);
            }
        }
    }

    public void setItemSpacing(int itemSpacing) {
        this.itemSpacing = itemSpacing;
        if (recyclerView != null) {
            recyclerView.invalidateItemDecorations();
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    /**
     * Scrolls the card at position to the middle; it is reported selected when the row comes to
     * rest there. Positions outside the adapter are ignored.
     */
    public void setTargetSelectedPosition(int position) {
        if (adapter == null || position < 0 || position >= adapter.getItemCount()) {
            return;
        }
        if (recyclerView == null) {
            pendingTargetPosition = position;
            return;
        }
        CenterSmoothScroller scroller = new CenterSmoothScroller(recyclerView.getContext());
        scroller.setTargetPosition(position);
        layoutManager.startSmoothScroll(scroller);
    }

    private void updateSelectedPosition(int position) {
        if (position == selectedPosition) {
            return;
        }
        selectedPosition = position;
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(position);
        }
    }

    /**
     * Brings the target card to the middle of the row, where the snap helper leaves it.
     */
    private static final class CenterSmoothScroller extends LinearSmoothScroller {
        CenterSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            return 50f / displayMetrics.densityDpi;
        }
    }
}
