/*
 * Shows two record lists, search history and favourites, as pages of a view pager with a fixed tab
 * indicator. Swiping is off, so only the tabs switch pages. Both child fragments are built in
 * onCreateView and get this fragment as their click listener in onViewCreated, which must come
 * later because bindListeners walks recordFragments. Item taps become a FeatureEntity plus a
 * RecordType chosen by the child's class; these, along with scroll and page-change events, go to
 * the optional SearchRecordListener.
 */
package com.garmetro.map.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garmetro.map.R;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.manager.data.RecordType;
import com.garmetro.map.view.CustomViewPager;
import com.shizhefei.view.indicator.FixedIndicatorView;
import com.shizhefei.view.indicator.IndicatorViewPager;

import java.util.ArrayList;
import java.util.List;

public final class SearchRecordFragment extends BaseFragment
        implements RecordListFragment.RecordItemClickListener, IndicatorViewPager.OnIndicatorPageChangeListener {
    private IndicatorViewPager indicatorHelper;
    /**
     * The list order fixes the tab order, with index 0 for history and 1 for favourites, and
     * titles uses the same order.
     */
    private ArrayList<RecordListFragment> recordFragments;
    private SearchRecordListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_search_record, container, false);
        initIndicator(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.bindListeners();
    }

    private void initIndicator(View rootView) {
        if (rootView == null) {
            return;
        }
        FixedIndicatorView indicatorView = rootView.findViewById(R.id.indicator);
        CustomViewPager viewPager = rootView.findViewById(R.id.viewPager);
        // With paging disabled, pages change only through the indicator.
        viewPager.setPagingEnabled(false);
        this.indicatorHelper = new IndicatorViewPager(indicatorView, viewPager);
        this.indicatorHelper.setClickIndicatorAnim(false);
        // Both lists are sized for the two pages added below.
        int recordFragmentNum = 2;
        ArrayList<String> titles = new ArrayList<>(recordFragmentNum);
        titles.add(this.getString(R.string.search_history));
        titles.add("我的收藏");
        this.recordFragments = new ArrayList<>(recordFragmentNum);
        SearchHistoryFragment historyFragment = new SearchHistoryFragment();
        FavoriteRecordFragment favoriteFragment = new FavoriteRecordFragment();
        this.recordFragments.add(historyFragment);
        this.recordFragments.add(favoriteFragment);
        // The child fragment manager is used, so the pages belong to this fragment.
        RecordPagerAdapter adapter = new RecordPagerAdapter(
                this.getChildFragmentManager(), this.recordFragments, titles);
        this.indicatorHelper.setAdapter(adapter);
    }

    private void bindListeners() {
        for (RecordListFragment fragment : this.recordFragments) {
            fragment.setOnRecordItemClickedListener(this);
        }
        this.indicatorHelper.setOnIndicatorPageChangeListener(this);
    }

    public void setEventListener(SearchRecordListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRecordItemClicked(RecordListFragment listFragment, Object object) {
        if (this.listener == null) {
            return;
        }
        // The child's class picks the record type and the object is cast to FeatureEntity; a tap
        // from any other RecordListFragment subclass is dropped.
        if (listFragment instanceof SearchHistoryFragment) {
            this.listener.onRecordItemClicked(
                    (FeatureEntity) object, RecordType.SEARCH_RECORD);
        } else if (listFragment instanceof FavoriteRecordFragment) {
            this.listener.onRecordItemClicked(
                    (FeatureEntity) object, RecordType.FAVORITE_RECORD);
        }
    }

    @Override
    public void onRecordFragmentScrolled(RecordListFragment fragment) {
        if (this.listener == null) {
            return;
        }
        this.listener.onRecordFragmentScrolled();
    }

    @Override
    public void onIndicatorPageChange(int previousIndex, int currentIndex) {
        if (this.listener == null) {
            return;
        }
        this.listener.onPageChanged();
    }

    public interface SearchRecordListener {
        void onRecordItemClicked(FeatureEntity feature, RecordType<FeatureEntity> type);

        void onPageChanged();

        void onRecordFragmentScrolled();
    }

    /**
     * Serves pages and tab titles by position from the lists it is given; getCount follows
     * fragments, so titles needs at least as many entries.
     */
    static final class RecordPagerAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter {
        private List<RecordListFragment> fragments;
        private List<String> titles;

        RecordPagerAdapter(FragmentManager fm, List<RecordListFragment> fragments, List<String> titles) {
            super(fm);
            this.fragments = fragments;
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public View getViewForTab(int position, View convertView, ViewGroup container) {
            // convertView is reused when given, and the root of the inflated layout is cast to
            // TextView.
            if (convertView == null) {
                convertView = LayoutInflater.from(container.getContext())
                        .inflate(R.layout.fragment_search_record_page_indicator, container, false);
            }
            TextView textView = (TextView) convertView;
            textView.setText(titles.get(position));
            return convertView;
        }

        @Override
        public Fragment getFragmentForPage(int position) {
            return this.fragments.get(position);
        }
    }
}
