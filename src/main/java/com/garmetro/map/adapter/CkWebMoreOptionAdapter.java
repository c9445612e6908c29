/*
 * Fills list cells for CkWebMoreOptionView.Type values, each cell holding an icon and a title.
 * convert maps each of the four handled values to a fixed icon string resource and a title string
 * resource. The adapter starts empty, and the option values are supplied through the base
 * adapter's data methods.
 */
package com.garmetro.map.adapter;

import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.view.CkWebMoreOptionView;
import com.garmetro.map.view.TextAwesome;

import java.util.ArrayList;

public class CkWebMoreOptionAdapter extends BaseQuickAdapter {

    public static class ViewHolder extends BaseViewHolder {
        private TextView titleView;
        private TextAwesome iconView;

        /**
         * Both views are looked up once per holder; the icon view, like the title, is filled
         * through setText with a string resource.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.tvTypeName);
            this.iconView = (TextAwesome) itemView.findViewById(R.id.taTypeIcon);
        }
    }


    /**
     * Starts with an empty list so the base adapter has data to append to before any options are
     * set.
     */
    public CkWebMoreOptionAdapter() {
        super(R.layout.cell_web_more_option, new ArrayList());
    }

    /**
     * Returns the adapter's own holder so convert can cast it and reach the private icon and title
     * fields.
     */
    @Override
    protected BaseViewHolder createBaseViewHolder(View view) {
        return new ViewHolder(view);
    }

    private static void bindOption(ViewHolder holder, CkWebMoreOptionView.Type data) {
        switch (data) {
            case CopyUrl:
                holder.iconView.setText(R.string.fa_custom_link);
                holder.titleView.setText(R.string.copy_link);
                return;
            case OpenInBrowser:
                holder.iconView.setText(R.string.fa_custom_web);
                holder.titleView.setText(R.string.open_in_browser);
                return;
            case CustomService:
                holder.iconView.setText(R.string.fa_custom_service_line);
                holder.titleView.setText(R.string.chat_with_assistant);
                return;
            case Refresh:
                holder.iconView.setText(R.string.fa_custom_refresh_web);
                holder.titleView.setText(R.string.refresh);
                return;
            default:
                return;
        }
    }

    @Override
    public void convert(BaseViewHolder holder, Object data) {
        ViewHolder viewHolder = (ViewHolder) holder;

        // Each handled case sets both the icon and the title together, so a reused holder never
        // pairs an old icon with a new title for these four values.
        switch ((CkWebMoreOptionView.Type) data) {
            case CopyUrl:
                viewHolder.iconView.setText(R.string.fa_custom_link);
                viewHolder.titleView.setText(R.string.copy_link);
                break;
            case Refresh:
                viewHolder.iconView.setText(R.string.fa_custom_refresh_web);
                viewHolder.titleView.setText(R.string.refresh);
                break;
            case CustomService:
                viewHolder.iconView.setText(R.string.fa_custom_service_line);
                viewHolder.titleView.setText(R.string.chat_with_assistant);
                break;
            case OpenInBrowser:
                viewHolder.iconView.setText(R.string.fa_custom_web);
                viewHolder.titleView.setText(R.string.open_in_browser);
                break;
        }
    }
}
