/*
 * Menu of web-page options shown as a recycler list: the constructor inflates the layout and
 * attaches one adapter, setVisibleTypeList replaces its items with the given Type values, and
 * setOnItemClickedListener passes the click listener straight to that adapter, so positions in its
 * callbacks index the list last passed in.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garmetro.map.R;
import com.garmetro.map.adapter.CkWebMoreOptionAdapter;
import com.jaychang.srv.SimpleRecyclerView;

import java.io.Serializable;
import java.util.List;

public class CkWebMoreOptionView extends FrameLayout {

    private CkWebMoreOptionAdapter moreOptionAdapter;

    public CkWebMoreOptionView(Context context) {
        this(context, null);
    }

    public CkWebMoreOptionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CkWebMoreOptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_web_more_option, this);

        SimpleRecyclerView listView = findViewById(R.id.listView);
        moreOptionAdapter = new CkWebMoreOptionAdapter();
        listView.setAdapter(moreOptionAdapter);
    }

    public void setVisibleTypeList(List<Type> list) {
        moreOptionAdapter.replaceData(list);
    }

    public void setOnItemClickedListener(BaseQuickAdapter.OnItemClickListener onItemClickedListener) {
        moreOptionAdapter.setOnItemClickListener(onItemClickedListener);
    }

    /**
     * Option values the list can hold; callers choose which of them appear through the list they
     * pass.
     */
    public enum Type implements Serializable {
        Refresh,
        CopyUrl,
        OpenInBrowser,
        CustomService
    }

}
