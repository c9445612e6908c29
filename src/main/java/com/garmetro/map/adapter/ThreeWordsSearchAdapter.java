/*
 * Feeds a ListView of three-word address suggestions, showing each entry's dot-separated words
 * with the search keyword highlighted, an optional national flag, and a line of area, nearby and
 * distance hints. resetData stores the keyword and replaces the whole list in one step, so getView
 * always highlights against the keyword that came with the current items. Cells are reused through
 * the ThreeWordsViewHolder kept in each view's tag.
 */
package com.garmetro.map.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.three_words.SuggestThreeWordsItemEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class ThreeWordsSearchAdapter extends BaseAdapter {

    /**
     * Caches the three child views of a cell so a recycled row skips the findViewById lookups.
     */
    static final class ThreeWordsViewHolder {

        public ThreeWordsViewHolder(View view) {
            this.nameView = (TextView) view.findViewById(R.id.textThreeWordsName);
            this.flagView = (SimpleDraweeView) view.findViewById(R.id.threeWordsNationalFlag);
            this.tipsView = (TextView) view.findViewById(R.id.threeWordsTips);
        }

        TextView nameView;
        SimpleDraweeView flagView;
        TextView tipsView;
    }

    private String keyword;
    /**
     * Owned by the adapter; resetData copies the caller's elements in, so later changes to the
     * passed list do not reach it.
     */
    private ArrayList<SuggestThreeWordsItemEntity> items = new ArrayList<>(30);
    private LayoutInflater inflater;

    public ThreeWordsSearchAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ThreeWordsViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cell_three_words_search_list, null);
            viewHolder = new ThreeWordsViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ThreeWordsViewHolder) convertView.getTag();
        }

        SuggestThreeWordsItemEntity entity = items.get(position);

        // name + 高亮
        String name = entity.words;
        SpannableStringBuilder sp = new SpannableStringBuilder();
        // Both keyword and name are split on literal dots, so the keyword is matched segment by
        // segment rather than as one string.
        String[] keywordsList = keyword.split("\\.");
        String[] nameList = name.split("\\.");

        // 显示行关键字高亮
        boolean needHighLight = false;
        for (String n : nameList) {
            if (sp.length() != 0) {
                sp.append(".");
            }

            SpannableString itemName = new SpannableString(n);
            // 关键字高亮
            for (String key : keywordsList) {
                // Each keyword segment colours only its first occurrence inside a name segment,
                // since indexOf returns the earliest match; e.g. segment "apple" with key "p"
                // colours index 1 to 2 only.
                if (n.contains(key)) {
                    int start = n.indexOf(key);
                    int end = start + key.length();
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(viewHolder.nameView.getContext().getResources().getColor(R.color.moonstone_blue));
                    itemName.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    needHighLight = true;
                }
            }
            sp.append(itemName);
        }
        // When anything matched, the dots between segments are coloured too. For "ab.cd.ef" the
        // loop adds 2 to reach the dot at index 2 and colours 2 to 3, moves to 3, then adds 2 to
        // reach and colour the dot at 5; the last segment has no trailing dot, hence the length -
        // 1 bound.
        if (needHighLight) {
            int startLen = 0;
            for (int i = 0; i < nameList.length - 1; i++) {
                startLen += nameList[i].length();
                int doneLen = startLen + 1;
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(viewHolder.nameView.getContext().getResources().getColor(R.color.moonstone_blue));
                sp.setSpan(colorSpan, startLen, doneLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                startLen = doneLen;
            }
        }

        viewHolder.nameView.setText(sp);

        // 国旗图标
        if (TextUtils.isEmpty(entity.areacode)) {
            viewHolder.flagView.setVisibility(View.GONE);
        } else {
            viewHolder.flagView.setVisibility(View.VISIBLE);
            int flagWidth = CKUtil.dip2px(18);
            int flagHeight = CKUtil.dip2px(12);
            String flagUrl = viewHolder.flagView.getContext().getResources().getString(R.string.w3_national_flag_url, entity.areacode);
            FrescoManager.setImageUri(viewHolder.flagView, flagUrl, flagWidth, flagHeight, null);
        }

        // 附加描述
        SpannableStringBuilder additionalBuilder = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(entity.areaname)) {
            additionalBuilder.append(entity.areaname);
        }
        if (!TextUtils.isEmpty(entity.near)) {
            if (additionalBuilder.length() > 0) {
                int size = additionalBuilder.length();
                additionalBuilder.append("  |  ");
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(viewHolder.tipsView.getContext().getResources().getColor(R.color.manatee));
                additionalBuilder.setSpan(colorSpan, size, additionalBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            additionalBuilder.append(entity.near);
        }
        if (!TextUtils.isEmpty(entity.dist)) {
            if (additionalBuilder.length() > 0) {
                int size = additionalBuilder.length();
                additionalBuilder.append("  |  ");
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(viewHolder.tipsView.getContext().getResources().getColor(R.color.manatee));
                additionalBuilder.setSpan(colorSpan, size, additionalBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            additionalBuilder.append(entity.dist);
        }
        viewHolder.tipsView.setText(additionalBuilder);

        return convertView;
    }

    /**
     * 设置数据
     */
    public void resetData(List<SuggestThreeWordsItemEntity> data, String keyword) {
        this.keyword = keyword;
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
    }
}
