/*
 * Abstract fragment base that stores one listener, set from outside, for scroll and item-click
 * callbacks that each carry the fragment they come from.
 */
package com.garmetro.map.fragment;

public abstract class RecordFragment extends BaseFragment {

    /**
     * Null until the setter runs; each later call replaces the previous listener.
     */
    private RecordFragmentListener onRecordItemClickedListener;

    public void setOnRecordItemClickedListener(RecordFragmentListener onRecordItemClickedListener) {
        this.onRecordItemClickedListener = onRecordItemClickedListener;
    }

    public RecordFragmentListener getOnRecordItemClickedListener() {
        return onRecordItemClickedListener;
    }

    public interface RecordFragmentListener {
        void onRecordFragmentScrolled(RecordFragment fragment);

        void onRecordItemClicked(RecordFragment fragment, Object object);
    }
}
