/*
 * Wraps an OverScrollListView together with a placeholder container and shows exactly one of them,
 * chosen by updateView. Item clicks are reported as the adapter's item at the clicked position,
 * and any scroll-state change is reported as onListScrolled. These list listeners are installed in
 * init, removed on detach, and installed again on attach. A swipe listener is handed to both the
 * list and the placeholder so swipes work in either state.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.garmetro.map.R;

public class ListViewWithPlaceHolderLayout extends FrameLayout {

    private OverScrollListView listView;
    private OverScrollListViewPlaceHolderView placeHolderContainer;

    /**
     * Read at event time; while it is null, clicks and scrolls are dropped.
     */
    private ListEventListener eventListener;

    public interface ListEventListener {
        void onListItemClicked(Object data);

        void onListScrolled();
    }

    public interface SwipeEventListener {
        void swipeToRight();

        void swipeToLeft();
    }

    public ListViewWithPlaceHolderLayout(Context context) {
        super(context);
        init();
    }

    public ListViewWithPlaceHolderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListViewWithPlaceHolderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor calls init after super, so the layout is inflated and the listeners
     * installed whichever constructor is used.
     */
    private void init() {
        inflate(getContext(), R.layout.listview_with_placeholder_layout, this);
        listView = findViewById(R.id.listView);
        placeHolderContainer = findViewById(R.id.placeHolderContainer);
        setAction();
    }

    public void setEventListener(ListEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public OverScrollListView getOverScrollListView() {
        return listView;
    }

    /**
     * Adds without removing earlier children, so repeated calls stack several placeholders in the
     * container.
     */
    public void setPlaceHolderView(View placeHolderView) {
        placeHolderContainer.addView(placeHolderView);
    }

    private void setAction() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (eventListener != null) {
                    eventListener.onListItemClicked(listView.getAdapter().getItem(position));
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Called for every scroll-state change, including the return to idle, and the new
                // state is not passed on.
                if (eventListener != null) {
                    eventListener.onListScrolled();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * true shows only the placeholder, false shows only the list.
     */
    public void updateView(boolean hasPlaceHolder) {
        listView.setVisibility(hasPlaceHolder ? GONE : VISIBLE);
        placeHolderContainer.setVisibility(hasPlaceHolder ? VISIBLE : GONE);
    }

    private void unsetAction() {
        listView.setOnItemClickListener(null);
        listView.setOnScrollListener(null);
    }

    /**
     * Listeners are removed before the superclass detach, and onAttachedToWindow installs them
     * again, so a view that is reattached keeps reporting events.
     */
    @Override
    protected void onDetachedFromWindow() {
        unsetAction();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setAction();
    }

    /**
     * The same listener goes to both children because only one of them is visible at a time.
     */
    public void setSwipeEventListener(SwipeEventListener listener) {
        this.listView.setSwipeEventListener(listener);
        this.placeHolderContainer.setSwipeEventListener(listener);
    }

}
