/*
 * Shows a customer-service contact page built from the ChatCsInfoEntity passed in the intent.
 * onInternalCreate runs title setup, list building and listener binding in that order, and the
 * later steps depend on views found in the earlier ones. The list carries a header with the
 * contact's portrait, name, description and copy button. WeChat groups fill the rows, with a
 * footer only when groups exist. Scrolling sums the vertical offset to fade the title background.
 * Tapping a group opens a reminder overlay, which Back closes before it closes the activity.
 */
package com.garmetro.map.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.entity.chat.ChatCsInfoEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.WeChatGroupIdCopyReminderView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jaychang.srv.SimpleRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CSHomeActivity extends BaseStatelessActivity {

    /**
     * Shared by startActivity and onInternalCreate so the entity is written and read under the
     * same extra key.
     */
    private static String csInfoExtraKey = "cs_info";

    View csInfoContainer;

    private SimpleRecyclerView recyclerView;
    private WeChatGroupAdapter wechatGroupAdapter;

    WeChatGroupIdCopyReminderView groupIdCopyReminder;

    private ChatCsInfoEntity csInfoEntity;

    private TextView titleView;
    View titleBgView;

    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public final void onSingleClick(View view) {
            // The back arrow finishes the activity; the copy button copies the WeChat id only when
            // an entity was received.
            switch (view.getId()) {
                case R.id.awesomeTitleBack:
                    CSHomeActivity.this.finish();
                    return;
                case R.id.csWeChatIdCopyBtn:
                    if (csInfoEntity != null) {
                        CKUtil.copyText(csInfoEntity.cktrip_wechat_id, "");
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * The entity travels as a Serializable extra and is read back with getSerializableExtra in
     * onInternalCreate.
     */
    public static void startActivity(Context context, ChatCsInfoEntity chatCsInfoEntity) {
        Intent intent = new Intent(context, CSHomeActivity.class);
        intent.putExtra(csInfoExtraKey, chatCsInfoEntity);
        context.startActivity(intent);
    }

    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_cshome);

        Intent intent = getIntent();
        csInfoEntity = (ChatCsInfoEntity) intent.getSerializableExtra(csInfoExtraKey);

        // Order matters: initWeChatGroupList writes into titleView, and bindListeners needs the
        // adapter and recyclerView that initWeChatGroupList creates.
        initTitleViews();
        initWeChatGroupList();
        bindListeners();
    }

    private void initTitleViews() {
        View relativeTitleLayout = findViewById(R.id.relativeTitleLayout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) relativeTitleLayout.getLayoutParams();
        // The title bar height comes from CKUtil, and its top padding is the view's current top
        // plus the status bar height, so the title content sits below the status bar.
        params.height = CKUtil.getTranslucentBarTitleHeight(this);
        relativeTitleLayout.setLayoutParams(params);
        relativeTitleLayout.setPadding(relativeTitleLayout.getPaddingLeft(),
                relativeTitleLayout.getTop() + CKUtil.getStatusBarHeight(this),
                relativeTitleLayout.getPaddingRight(), relativeTitleLayout.getPaddingBottom());

        this.titleBgView = findViewById(R.id.titleBg);
        this.titleView = (TextView) this.findViewById(R.id.textTitle);

        this.groupIdCopyReminder = (WeChatGroupIdCopyReminderView) this.findViewById(R.id.groupIdCopyReminderView);
    }

    private void initWeChatGroupList() {
        // With no entity, the method returns before the adapter, recycler view and header exist,
        // and the page keeps only its title bar.
        if (csInfoEntity == null) {
            return;
        }

        titleView.setText(csInfoEntity.title);

        recyclerView = (SimpleRecyclerView) findViewById(R.id.listView);
        View header = View.inflate(this, R.layout.cs_info_wechat_group_list_header, null);
        csInfoContainer = header.findViewById(R.id.csInfoContainer);
        SimpleDraweeView csIcon = (SimpleDraweeView) header.findViewById(R.id.csIcon);
        // The portrait is requested at 64dp converted to pixels, with a default placeholder
        // drawable.
        int imgSize = CKUtil.dip2px(64);
        FrescoManager.setImageUri(csIcon, csInfoEntity.portrait, imgSize, imgSize, getResources().getDrawable(R.drawable.icon_default_1_1), null);
        TextView csName = (TextView) header.findViewById(R.id.csName);
        if (TextUtils.isEmpty(csInfoEntity.name)) {
            csName.setVisibility(View.GONE);
        } else {
            csName.setVisibility(View.VISIBLE);
            csName.setText(csInfoEntity.name);
        }
        TextView csDesc = (TextView) header.findViewById(R.id.csDesc);
        if (TextUtils.isEmpty(csInfoEntity.desc)) {
            csDesc.setVisibility(View.GONE);
        } else {
            csDesc.setVisibility(View.VISIBLE);
            csDesc.setText(csInfoEntity.desc);
        }
        TextView csWeChatIdCopyBtn = (TextView) header.findViewById(R.id.csWeChatIdCopyBtn);
        // The copy button appears and gets the click listener only when a WeChat id exists; its
        // label embeds that id.
        if (TextUtils.isEmpty(csInfoEntity.cktrip_wechat_id)) {
            csWeChatIdCopyBtn.setVisibility(View.GONE);
        } else {
            csWeChatIdCopyBtn.setVisibility(View.VISIBLE);
            csWeChatIdCopyBtn.setText(getResources().getString(R.string.click_and_copy_wechat_id, csInfoEntity.cktrip_wechat_id));
            csWeChatIdCopyBtn.setOnClickListener(clickListener);
        }
        View groupListTitle = header.findViewById(R.id.groupListTitle);

        wechatGroupAdapter = new WeChatGroupAdapter();
        recyclerView.setAdapter(wechatGroupAdapter);
        // A null or empty group list still gets an empty adapter list, so the header shows on its
        // own, without the group list title or footer.
        if (csInfoEntity.wechat_groups == null || csInfoEntity.wechat_groups.isEmpty()) {
            wechatGroupAdapter.replaceData(new ArrayList<>(0));
            groupListTitle.setVisibility(View.GONE);
        } else {
            wechatGroupAdapter.replaceData(csInfoEntity.wechat_groups);
            groupListTitle.setVisibility(View.VISIBLE);
            View footer = View.inflate(this, R.layout.cs_info_wechat_group_list_footer, null);
            wechatGroupAdapter.addFooterView(footer);
        }
        // The header is added last, after the data and any footer.
        wechatGroupAdapter.addHeaderView(header);
    }

    private void bindListeners() {
        findViewById(R.id.awesomeTitleBack).setOnClickListener(this.clickListener);
        // The back button works in every case, but item clicks and scrolling are only wired when
        // initWeChatGroupList built the adapter.
        if (wechatGroupAdapter == null) {
            return;
        }
        wechatGroupAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public final void onItemClick(BaseQuickAdapter quickAdapter, View view, int position) {
                List<ChatCsInfoEntity.WeChatGroupEntity> weChatGroupEntityList = quickAdapter.getData();
                // Only positions inside the data list open the reminder with that group.
                if (position < weChatGroupEntityList.size()) {
                    groupIdCopyReminder.setData(weChatGroupEntityList.get(position));
                    groupIdCopyReminder.setVisibility(View.VISIBLE);
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Running total of dy, because onScrolled reports only the change since the last
            // callback.
            int scrollOffset;

            @Override
            public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrollOffset += dy;
                CSHomeActivity.this.updateTitleAlpha(this.scrollOffset);
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    // Fades the title background in as the list scrolls past the header.
    private void updateTitleAlpha(int scrollOffset) {
        int top = csInfoContainer.getTop();
        int bottom = csInfoContainer.getBottom();
        // The offset is measured from the header's top and divided by its bottom; with top 0 and
        // bottom 200, an offset of 100 gives alpha 0.5, and offsets past 200 give values above 1.
        // A header with no height gives 0.
        float alpha = bottom - top > 0 ? (float) ((1.0d * (((double) scrollOffset) - ((double) top))) / ((double) bottom)) : 0.0f;
        this.titleBgView.setAlpha(alpha);
    }

    @Override
    public void onBackPressed() {
        // Back first hides an open reminder, and only a second press reaches the default handling.
        if (this.groupIdCopyReminder.getVisibility() == View.VISIBLE) {
            this.groupIdCopyReminder.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onInternalDestroy() {
    }

    public static class WeChatGroupAdapter extends BaseQuickAdapter<ChatCsInfoEntity.WeChatGroupEntity, WeChatGroupAdapter.ViewHolder> {

        /**
         * The group name gets the member count in parentheses when it is present, e.g.
         * "Travel(120)"; the description row is hidden when it is empty.
         */
        private static void bindItem(ViewHolder viewHolder, ChatCsInfoEntity.WeChatGroupEntity weChatGroupEntity) {
            int px = CKUtil.dip2px(44);
            FrescoManager.setImageUri(viewHolder.imageView, weChatGroupEntity.img, px, px, viewHolder.imageView.getResources().getDrawable(R.drawable.icon_default_1_1), null);
            String text = weChatGroupEntity.name;
            if (!TextUtils.isEmpty(weChatGroupEntity.member_count)) {
                text = text + "(" + weChatGroupEntity.member_count + ")";
            }
            viewHolder.nameView.setText(text);
            if (TextUtils.isEmpty(weChatGroupEntity.desc)) {
                viewHolder.descView.setVisibility(View.GONE);
                return;
            }
            viewHolder.descView.setText(weChatGroupEntity.desc);
            viewHolder.descView.setVisibility(View.VISIBLE);
        }

        /**
         * Each row inflates the cell layout; the list starts empty and is filled by replaceData.
         */
        WeChatGroupAdapter() {
            super(R.layout.cell_cs_info_wechat_group_list, new ArrayList<>());
        }

        /**
         * Counts only the group data, not the header or footer views.
         */
        public boolean isEmpty() {
            return getData().isEmpty();
        }

        @Override
        public void convert(ViewHolder viewHolder, ChatCsInfoEntity.WeChatGroupEntity element) {
            bindItem(viewHolder, element);
        }

        /**
         * Looks up the image, name and description views once per row view, so binding does not
         * search for them again.
         */
        public class ViewHolder extends BaseViewHolder {

            private SimpleDraweeView imageView;
            private TextView descView;
            private TextView nameView;

            public ViewHolder(View view) {
                super(view);
                this.imageView = (SimpleDraweeView) view.findViewById(R.id.iv);
                this.nameView = (TextView) view.findViewById(R.id.tvName);
                this.descView = (TextView) view.findViewById(R.id.tvDesc);
            }

        }
    }
}
