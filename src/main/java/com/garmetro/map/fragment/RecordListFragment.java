/*
 * Base for fragments that list records. It holds one optional listener, set and read through
 * accessors, which subclasses can call for item clicks and scrolling, passing themselves as the
 * source.
 */
package com.garmetro.map.fragment;

public abstract class RecordListFragment extends BaseFragment {

    private RecordItemClickListener recordItemClickedListener;

    public void setOnRecordItemClickedListener(RecordItemClickListener l) {
        recordItemClickedListener = l;
    }

    public RecordItemClickListener getOnRecordItemClickedListener() {
        return recordItemClickedListener;
    }

    public interface RecordItemClickListener {
        void onRecordItemClicked(RecordListFragment fragment, Object entity);

        void onRecordFragmentScrolled(RecordListFragment fragment);

    }
}
