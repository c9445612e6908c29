/*
 * Empty-result view for city search whose copy button passes an account ID from AppConfig to
 * CKUtil.copyText.
 */
package com.garmetro.map.view.area;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.garmetro.map.R;
import com.garmetro.map.manager.AppConfig;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;

public class SearchCityResultEmptyView extends LinearLayout {
    public SearchCityResultEmptyView(Context context) {
        this(context, null);
    }

    public SearchCityResultEmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchCityResultEmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_search_city_empty_view, this);
        findViewById(R.id.tvCopyWeChatId).setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The ID is read on each click rather than when the view is built, and it is
                // passed as both arguments of copyText.
                String weChatID = AppConfig.getWeChatAccountID();
                CKUtil.copyText(weChatID, weChatID);
            }
        });
    }
}
