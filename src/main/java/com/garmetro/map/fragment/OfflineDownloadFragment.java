/*
 * Lists offline map tiles in one recycler view, grouped into downloading, downloaded and
 * recommended sections with a footer button, and turns taps into calls on the inherited
 * tileOperationListener or on OfflineManager. onActivityCreated binds the views, subscribes to
 * four EventPublisher notifications and builds the list. Each status or tile-switch notification
 * clears every cell and rebuilds the list from OfflineManager's current lists, and onDestroyView
 * unsubscribes and drops both listeners. The storage and network tips at the top come from
 * OfflineManager's used and free space and its Wi-Fi-only setting. The static allDownloadPaused
 * flag is shared by every instance and drives the bulk toggle on the downloading section header.
 */
package com.garmetro.map.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garmetro.map.R;
import com.garmetro.map.activity.OfflineSettingActivity;
import com.garmetro.map.mapbox.OfflineManager;
import com.garmetro.map.mapbox.OfflineManager.DownloadTileInfo;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.view.BottomDialog;
import com.garmetro.map.view.TextAwesome;
import com.jaychang.srv.SimpleCell;
import com.jaychang.srv.SimpleRecyclerView;
import com.jaychang.srv.SimpleViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Every download, delete, use, pause and resume request goes through the inherited
 * tileOperationListener, and each such call is skipped while that listener is null.
 */
public final class OfflineDownloadFragment extends TileDownloadFragment implements View.OnClickListener, EventObserver {
    /**
     * These constants tag both section headers and tile rows. loadTiles emits the sections in the
     * order downloading, downloaded, recommended.
     */
    private final static int TYPE_DOWNLOADING = 0;
    private final static int TYPE_DOWNLOADED = 1;
    private final static int TYPE_RECOMMENDED = 2;

    /**
     * Being static, this flag outlives any single fragment view and is shared by all instances.
     * SectionCell reads it when binding the header, and each tap on the header button flips it.
     */
    static boolean allDownloadPaused = false;

    private View rootView;
    private TextView networkTipsView;
    private TextView storageTipsView;
    private TextView settingButton;
    private RelativeLayout disableOfflineModeView;

    private SimpleRecyclerView recyclerView;

    /**
     * Callback for the footer city-list button. unregisterListeners clears it, so the host must
     * set it again after the view is recreated.
     */
    public interface OnAllCityButtonClickListener { void onAllCityButtonClick(); }
    OnAllCityButtonClickListener allCityButtonListener;
    public final void setOnAllCityButtonClickListener(OnAllCityButtonClickListener listener) {
        this.allCityButtonListener = listener;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept because findView resolves every child through it, so findViews
        // can only run after this.
        rootView = inflater.inflate(R.layout.fragment_offline_download, container, false);

        return rootView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The order matters: registerListeners attaches click listeners to views that findViews
        // looks up, and refresh needs recyclerView and both tip views.
        findViews();
        registerListeners();
        refresh();
    }


    /**
     * loadTiles appends cells without clearing, so this is only correct on the empty list present
     * at creation.
     */
    private void refresh() {
        loadTiles();
        updateStorageTips();
        updateNetworkTips();
    }

    final void updateStorageTips() {
        // getString and ContextCompat need an attached context, so a detached fragment leaves the
        // tip unchanged.
        if (getContext() == null) return;
        long availableSpace = OfflineManager.getInstance().getFreeSpace();
        // Bytes are divided twice by 1024 with integer truncation to give whole MiB. For example,
        // 104857599 bytes gives 99 and shows red, while 104857600 gives 100 and uses the normal
        // colour.
        if (availableSpace / 1024 / 1024 < 100) {
            storageTipsView.setTextColor(Color.RED);
        } else {
            storageTipsView.setTextColor(ContextCompat.getColor(getContext(), R.color.offline_map_group_description));
        }
        // The format string receives used space first and free space second, each rendered by
        // Formatter.formatFileSize.
        storageTipsView.setText(getString(R.string.offline_map_cache_tips,
                Formatter.formatFileSize(getContext(), OfflineManager.getInstance().getUsedSpace()),
                Formatter.formatFileSize(getContext(), availableSpace)));
    }

    private void updateNetworkTips() {
        // The static Wi-Fi-only setting decides which of the two tip strings is shown.
        if (OfflineManager.isDownloadOnlyWifiStatus()) {
            networkTipsView.setText(R.string.offline_map_download_setting_wifi_tips);
        } else {
            networkTipsView.setText(R.string.offline_map_download_setting_mobile_data_tips);
        }
    }

    /**
     * Builds the cells in order: an optional header plus rows for each of the three lists, then
     * the footer. A header is added only when its list is non-empty, and the footer is added every
     * time. addCells appends, so any rebuild must call removeAllCells first, as onObserverEvent
     * does.
     */
    private void loadTiles() {
        if (getContext() == null) return;

        List<SimpleCell> cells = new ArrayList<>();

        List<DownloadTileInfo> downloadingTiles = OfflineManager.getInstance().getDownloadingTileList();
        if (!downloadingTiles.isEmpty()) {
            cells.add(new SectionCell(new SectionItem(TYPE_DOWNLOADING)));
        }
        // Every row's click listener is attached at build time and captures the row's own
        // TileItem.
        for (final DownloadTileInfo tileInfo : downloadingTiles) {
            TileCell tileCell = new TileCell(new TileItem(tileInfo, TYPE_DOWNLOADING));
            tileCell.setOnCellClickListener(new SimpleCell.OnCellClickListener<TileItem>() {
                @Override
                public void onCellClicked(TileItem item) {
                    final DownloadTileInfo tile = item.tile;
                    // A downloading row offers only delete, and the request goes through
                    // deleteTile, which may ask for confirmation first.
                    new BottomDialog.Builder(getContext()).setTitle(getString(R.string.offline_map_dialog_title, tile.getTileName()), ContextCompat.getColor(getContext(), R.color.color_view_poi_detail_text_black))
                            .addOption("删除", Color.RED, new BottomDialog.OptionClickListener() {
                                @Override
                                public void onOptionClick() {
                                    deleteTile(tile);
                                }
                            })
                            .create().show();
                }
            });
            cells.add(tileCell);
        }

        List<DownloadTileInfo> downloadedTiles = OfflineManager.getInstance().getDownloadedTileList();
        if (!downloadedTiles.isEmpty()) {
            cells.add(new SectionCell(new SectionItem(TYPE_DOWNLOADED)));
        }
        for (final DownloadTileInfo tileInfo : downloadedTiles) {
            TileCell tileCell = new TileCell(new TileItem(tileInfo, TYPE_DOWNLOADED));
            tileCell.setOnCellClickListener(new SimpleCell.OnCellClickListener<TileItem>() {
                @Override
                public void onCellClicked(TileItem item) {
                    final DownloadTileInfo tile = item.tile;

                    // A null or empty current id means no tile is active, so isCurrent stays
                    // false.
                    boolean isCurrent = false;
                    // 判断是否正在使用这个offlinemap
                    String currentOfflineTileId = OfflineManager.getCurrentOfflineTileId();
                    if (!TextUtils.isEmpty(currentOfflineTileId) && currentOfflineTileId.equals(tile.getTileId())) {
                        isCurrent = true;
                    }

                    // The dialog title carries a second line saying whether this tile is the
                    // active one.
                    String title = isCurrent ? getString(R.string.offline_map_dialog_title, tile.getTileName()) + "\n已启用" : tile.getTileName() + "离线地图\n未启用";
                    BottomDialog.Builder builder = new BottomDialog.Builder(getContext()).setTitle(title, ContextCompat.getColor(getContext(), R.color.color_view_poi_detail_text_black));

                    // The anonymous listener below needs an effectively final copy of isCurrent.
                    final boolean finalIsCurrent = isCurrent;
                    // The first option toggles behaviour: on the active tile it turns offline mode
                    // off, otherwise it asks the listener to use this tile.
                    builder.addOption(getString(isCurrent ? R.string.offline_map_disable_offline_mode : R.string.offline_map_show_offline_tile ), Color.BLUE, new BottomDialog.OptionClickListener() {
                                @Override
                                public void onOptionClick() {
                                    if (finalIsCurrent) {
                                        OfflineManager.disableOfflineMode();
                                    } else {
                                        String tileId = tile.getTileId();
                                        useTile(tileId);
                                    }
                                }
                            })
                            .addOption(getString(R.string.offline_map_delete_tile), Color.RED, new BottomDialog.OptionClickListener() {
                                @Override
                                public void onOptionClick() {
                                    deleteTile(tile);
                                }
                            })
                            .create().show();
                }
            });
            cells.add(tileCell);
        }

        List<DownloadTileInfo> recommendedTiles = OfflineManager.getInstance().getRecommendTileList();
        if (!recommendedTiles.isEmpty()) {
            cells.add(new SectionCell(new SectionItem(TYPE_RECOMMENDED)));
        }
        for (final DownloadTileInfo tileInfo : recommendedTiles) {
            TileCell tileCell = new TileCell(new TileItem(tileInfo, TYPE_RECOMMENDED));
            tileCell.setOnCellClickListener(new SimpleCell.OnCellClickListener<TileItem>() {
                @Override
                public void onCellClicked(TileItem item) {
                    final DownloadTileInfo tile = item.tile;

                    new BottomDialog.Builder(getContext()).setTitle(getString(R.string.offline_map_dialog_title, tile.getTileName()), ContextCompat.getColor(getContext(), R.color.color_view_poi_detail_text_black))
                            .addOption("下载", Color.BLUE, new BottomDialog.OptionClickListener() {
                                @Override
                                public void onOptionClick() {
                                    // Starting a download only hands the tile id to the listener.
                                    // The list changes only when a later notification triggers a
                                    // rebuild.
                                    if (tileOperationListener != null) {
                                        // 下载数据
                                        tileOperationListener.onStartDownloadTile(tile.getTileId());
                                    }
                                }
                            }).create().show();
                }
            });
            cells.add(tileCell);
        }

        // The footer cell has no data item, so null fills its Void type parameter.
        cells.add(new BottomCell(null));

        recyclerView.addCells(cells);
    }

    /**
     * A tile that isUsingOfTile reports in use goes through a confirmation dialog. Any other tile
     * is handed to the listener at once, and the storage tip is refreshed straight after the
     * hand-off.
     */
    private void deleteTile(final DownloadTileInfo tileInfo) {
        // 判断是否正在使用这个offlinemap
        if (OfflineManager.getInstance().isUsingOfTile(tileInfo.getTileId())) {
            final String tileId = tileInfo.getTileId();
            final String tileName = tileInfo.getTileName();
            // 如果正在使用，删除提示
            showDeleteDialog(tileId, tileName);
        } else {
            if (tileOperationListener != null) {
                tileOperationListener.onDeleteTile(tileInfo.getTileId());
            }

            updateStorageTips();
        }
    }

    private void showDeleteDialog(final String tileId, final String tileName) {
        // The message view is inflated without a parent and then given to the dialog with setView.
        View dialogView = View.inflate(getContext(), R.layout.dialog_text_message, null);
        TextView message = (TextView) dialogView.findViewById(R.id.textDialogMessage);
        message.setGravity(Gravity.START);
        message.setText(getString(R.string.offline_map_dialog_tips, tileName));
        AlertDialog alertDialog = new AlertDialog.Builder(getContext(), R.style.Theme_DeviceDefault_Dialog_Alert)
                .setView(dialogView)
                .setPositiveButton(R.string.offline_map_dialog_button_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 删除
                        OfflineManager.disableOfflineMode();

                        if (tileOperationListener != null) {
                            tileOperationListener.onDeleteTile(tileId);
                        }

                        updateStorageTips();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        CKUtil.showAlertDialog(alertDialog);
    }

    /**
     * Holds only the section type, which SectionCell turns into a title and uses for its item id.
     */
    static class SectionItem {
        private int type;

        private SectionItem(int type) {
            this.type = type;
        }
    }

    /**
     * Switching to a tile is fully delegated, and nothing happens while the listener is null.
     */
    private void useTile(String tileId) {
        if (tileOperationListener != null) {
            tileOperationListener.onUseTile(tileId);
        }
    }

    /**
     * Any type outside the three constants gets an empty title.
     */
    private static String getTypeTitle(int type) {
        switch (type) {
            case TYPE_DOWNLOADING: {
                return "正在下载";
            }
            case TYPE_DOWNLOADED: {
                return "下载完成";
            }
            case TYPE_RECOMMENDED: {
                return "推荐下载";
            }
        }
        return "";
    }

    static class SectionViewHolder extends SimpleViewHolder {
        TextView titleView;
        TextView actionButton;

        private SectionViewHolder(View v) {
            super(v);
            this.titleView = (TextView) v.findViewById(R.id.textSectionName);
            this.actionButton = (TextView) v.findViewById(R.id.textSectionButton);
        }
    }

    final class SectionCell extends SimpleCell<SectionItem, SectionViewHolder> {

        private SectionCell(SectionItem item) {
            super(item);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.adapter_offline_download_section;
        }

        @Override
        public SectionViewHolder onCreateViewHolder(ViewGroup parent, View cellView) {
            return new SectionViewHolder(cellView);
        }

        @Override
        public void onBindViewHolder(final SectionViewHolder holder, int position, Context context, Object payload) {
            SectionItem item = getItem();
            holder.titleView.setText(getTypeTitle(item.type));
            // Only the downloading header shows the bulk button. The others hide it explicitly
            // because RecyclerView can reuse a holder whose button was made visible in an earlier
            // binding.
            if (item.type == TYPE_DOWNLOADING) {
                holder.actionButton.setText(allDownloadPaused ? "全部暂停" : "全部开始");
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setOnClickListener(new DebouncedClickListener(200) {
                    @Override
                    public void onSingleClick(View view) {
                        // When the flag is true the tap pauses all downloads, otherwise it resumes
                        // all. The flag is then flipped and only this holder's label is rewritten.
                        if (allDownloadPaused) {
                            if (tileOperationListener != null) {
                                tileOperationListener.onPauseAllDownloadTile();
                            }
                        } else {
                            if (tileOperationListener != null) {
                                tileOperationListener.onResumeAllDownloadTile();
                            }
                        }
                        allDownloadPaused = !allDownloadPaused;
                        holder.actionButton.setText(allDownloadPaused ? "全部暂停" : "全部开始");
                    }
                });
            } else {
                holder.actionButton.setVisibility(View.GONE);
            }
        }

        @Override
        public long getItemId() {
            // The section id is the int hash of "SectionCell" times 31 plus the type, so the three
            // headers get consecutive ids. The multiplication is int arithmetic and may wrap
            // before it widens to long.
            return getClass().getSimpleName().hashCode() * 31 + getItem().type;
        }
    }

    /**
     * Pairs a tile with its section so one TileCell binding can render all three kinds of row.
     */
    static class TileItem {
        DownloadTileInfo tile;
        int type;

        private TileItem(DownloadTileInfo tile, int type) {
            this.tile = tile;
            this.type = type;
        }

    }

    static class TileViewHolder extends SimpleViewHolder {
        TextView nameView;
        TextView statusView;
        TextAwesome actionIcon;
        ProgressBar progressBar;

        private TileViewHolder(View v) {
            super(v);
            nameView = (TextView) v.findViewById(R.id.textTileName);
            statusView = (TextView) v.findViewById(R.id.textDownloadStatus);
            actionIcon = (TextAwesome) v.findViewById(R.id.awesomeDownloadButton);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }

    final class TileCell extends SimpleCell<TileItem, TileViewHolder> {
        private TileCell(TileItem item) {
            super(item);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.adapter_offline_download_item;
        }

        @Override
        public TileViewHolder onCreateViewHolder(ViewGroup parent, View cellView) {
            return new TileViewHolder(cellView);
        }

        @Override
        public void onBindViewHolder(TileViewHolder holder, int position, Context context, Object payload) {
            final TileItem tileItem = getItem();
            final DownloadTileInfo tileInfo = tileItem.tile;

            holder.nameView.setText(tileInfo.getTileName());
            if (tileItem.type == TYPE_DOWNLOADING) {
                // Status text is the state label, then downloaded size over total size, each
                // formatted by Formatter.formatFileSize.
                String status = getStatusText(tileInfo) + "  " + Formatter.formatFileSize(context, tileInfo.getFinishedSize()) + "/" + Formatter.formatFileSize(context, tileInfo.getTotalSize());
                // Status 1 (downloading) passes the whole range 0 to length with colorPrimary and
                // 14.0f to CKUtil.getSpecialString. Other states get plain text.
                if (tileInfo.getDownloadStatus() == 1) {
                    if (OfflineDownloadFragment.this.getContext() != null) {
                        holder.statusView.setText(CKUtil.getSpecialString(status, 0, status.length(), ContextCompat.getColor(OfflineDownloadFragment.this.getContext(), R.color.colorPrimary), 14.0f));
                    }
                } else {
                    holder.statusView.setText(status);
                }

                holder.progressBar.setVisibility(View.VISIBLE);
                // 解压进度
                if (tileInfo.getDownloadStatus() == 5) {
                    holder.progressBar.setMax((int) tileInfo.getTotalZipLength());
                    holder.progressBar.setProgress((int) tileInfo.getFinishedZipLength());
                } else {
                    holder.progressBar.setMax((int) tileInfo.getTotalSize());
                    holder.progressBar.setProgress((int) tileInfo.getFinishedSize());
                }
                holder.actionIcon.setText(getStatusIcon(tileInfo));
                holder.actionIcon.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        // The switch reads the tile's status when tapped, not when bound. States 2
                        // and 4 resume, 0 and 1 pause, and any other state does nothing.
                        switch (tileInfo.getDownloadStatus()) {
                            case 2:
                            case 4: { // 继续下载
                                if (tileOperationListener != null) {
                                    tileOperationListener.onResumeDownloadTile(tileInfo.getTileId());
                                }
                                break;
                            }
                            case 0:
                            case 1: { // 暂停下载
                                if (tileOperationListener != null) {
                                    tileOperationListener.onPauseDownloadTile(tileInfo.getTileId());
                                }
                                break;
                            }
                        }
                    }
                });
            } else if (tileItem.type == TYPE_DOWNLOADED) {
                // The in-use label "使用中" is three characters long, so the range 0 to 3 passed to
                // getSpecialString covers only the label and not the size after it.
                if (OfflineManager.getInstance().isUsingOfTile(tileInfo.getTileId())) {
                    String status = "使用中" + "  " + Formatter.formatFileSize(context, tileInfo.getTotalSize());
                    if (OfflineDownloadFragment.this.getContext() != null) {
                        holder.statusView.setText(CKUtil.getSpecialString(status, 0, 3, ContextCompat.getColor(OfflineDownloadFragment.this.getContext(), R.color.colorPrimary), 14.0f));
                    }
                } else {
                    holder.statusView.setText(Formatter.formatFileSize(context, tileInfo.getTotalSize()));
                }

                // Rows outside the downloading section hide the progress bar, since a reused
                // holder may still have it visible.
                holder.progressBar.setVisibility(View.GONE);
                holder.actionIcon.setText(R.string.fa_custom_enter);
                holder.actionIcon.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSingleClick(View view) {
                        // On a downloaded row the enter icon switches to the tile directly, with
                        // no dialog.
                        useTile(tileInfo.getTileId());
                    }
                });
            } else {
                holder.statusView.setText(Formatter.formatFileSize(context, tileInfo.getTotalSize()));
                holder.progressBar.setVisibility(View.GONE);
                holder.actionIcon.setText(R.string.fa_custom_download);
                holder.actionIcon.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (tileOperationListener != null) {
                            // The download icon on a recommended row starts the download without
                            // the confirmation dialog the row tap shows.
                            tileOperationListener.onStartDownloadTile(tileInfo.getTileId());
                        }
                    }
                });
            }
        }

        /**
         * Status to icon: 0, 1 and 5 show pause, 2 shows play, 3 shows enter, and 4 or any unknown
         * value shows refresh.
         */
        private int getStatusIcon(DownloadTileInfo tile) {
            switch (tile.getDownloadStatus()) {
                case 0: // 等待中
                case 1: { // 下载中
                    return R.string.fa_custom_pause;
                }
                case 2: { //已暂停
                    return R.string.fa_custom_play;
                }
                case 5: {
                    return R.string.fa_custom_pause;
                }
                case 4: {
                    return R.string.fa_custom_refresh;
                }
                case 3: { // 下载完成
                    return R.string.fa_custom_enter;
                }
                default: {
                    return R.string.fa_custom_refresh;
                }
            }
        }

        /**
         * Status to label, following the same codes as getStatusIcon. Any unlisted value falls
         * back to the failed label, the same as 4.
         */
        private String getStatusText(DownloadTileInfo tile) {
            switch (tile.getDownloadStatus()) {
                case 0: // 等待中
                    return "等待中";
                case 1: { // 下载中
                    return "下载中";
                }
                case 2: { //已暂停
                    return "已暂停";
                }
                case 5: {
                    return "解压中";
                }
                case 4: { //下载失败
                    return "下载失败";
                }
                case 3: { // 下载完成
                    return "已完成";
                }
                default: {
                    return "下载失败";
                }
            }
        }

        @Override
        public long getItemId() {
            // The id comes from the tile id's hash, so it stays the same across rebuilds.
            // getTileId must not be null, or hashCode throws a NullPointerException.
            return getItem().tile.getTileId().hashCode();
        }
    }

    /**
     * Footer cell holding only the city-list button.
     */
    final class BottomCell extends SimpleCell<Void, CityButtonViewHolder> {
        private BottomCell(Void item) {
            super(item);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.adapter_offline_download_bottom;
        }

        @Override
        public CityButtonViewHolder onCreateViewHolder(ViewGroup parent, View cellView) {
            return new CityButtonViewHolder(cellView);
        }

        @Override
        public void onBindViewHolder(CityButtonViewHolder holder, int position, Context context, Object payload) {
            // The listener is looked up on each tap, so a listener set after binding still takes
            // effect, and a cleared one makes taps do nothing.
            holder.cityButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View view) {
                    if (allCityButtonListener != null) {
                        allCityButtonListener.onAllCityButtonClick();
                    }
                }
            });
        }

        @Override
        public long getItemId() {
            // A constant id works because loadTiles adds exactly one footer per build.
            return BottomCell.class.getSimpleName().hashCode();
        }
    }

    static final class CityButtonViewHolder extends SimpleViewHolder {
        TextView cityButton;
        private CityButtonViewHolder(View v) {
            super(v);
            this.cityButton = (TextView) v.findViewById(R.id.textTileCityListButton);
        }
    }

    /**
     * Confirming turns offline mode off and shows a toast. The banner's visibility is re-evaluated
     * only when a SwitchCurrentOfflineTile notification arrives.
     */
    private void showExitDialog() {
        new BottomDialog.Builder(getContext()).addOption("确认退出", Color.RED, new BottomDialog.OptionClickListener() {
            @Override
            public void onOptionClick() {
                OfflineManager.disableOfflineMode();
                CKUtil.showCenterShortToast(getContext(), "已退出离线模式");
            }
        })
        .create()
        .show();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    private void registerListeners() {
        // These four names must match the ones in unregisterListeners and the cases in
        // onObserverEvent.
        EventPublisher.addObserver(this, "OfflineMapConfigChanged");
        EventPublisher.addObserver(this, "DownloadOfflineTileStatusChanged");
        EventPublisher.addObserver(this, "DownloadOfflineTileSettingChanged");
        EventPublisher.addObserver(this, "SwitchCurrentOfflineTile");

        disableOfflineModeView.setOnClickListener(this);
        settingButton.setOnClickListener(this);
    }

    private void findViews() {
        recyclerView = findView(R.id.recyclerView);
        networkTipsView = findView(R.id.textNetworkTips);
        storageTipsView = findView(R.id.textStorageTips);
        settingButton = findView(R.id.textSettingButton);
        disableOfflineModeView = findView(R.id.disableOfflineMode);
        // The banner's visibility is set once here, and afterwards only the
        // SwitchCurrentOfflineTile case changes it.
        disableOfflineModeView.setVisibility(OfflineManager.isOfflineModeEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * The cast to T is unchecked, so asking for the wrong view type fails with a
     * ClassCastException at the assignment. rootView must already be set by onCreateView.
     */
    private <T extends View> T findView(int id) {
        return rootView.findViewById(id);
    }

    @Override
    public final void onDestroyView() {
        // Unsubscribing before super keeps notifications from rebuilding a list whose views are
        // being torn down.
        unregisterListeners();

        super.onDestroyView();
    }

    private void unregisterListeners() {
        EventPublisher.removeObserver(this, "OfflineMapConfigChanged");
        EventPublisher.removeObserver(this, "DownloadOfflineTileStatusChanged");
        EventPublisher.removeObserver(this, "DownloadOfflineTileSettingChanged");
        EventPublisher.removeObserver(this, "SwitchCurrentOfflineTile");

        disableOfflineModeView.setOnClickListener(null);
        settingButton.setOnClickListener(null);
        // Both callbacks are dropped with the view, so the host must set them again for a new
        // view.
        allCityButtonListener = null;
        setTileOperationListener(null);
    }

    @Override
    public final void onClick(View v) {
        // Both the banner and the settings button share this fragment as their click listener, so
        // the view id picks the action.
        switch (v.getId()) {
            case R.id.disableOfflineMode: {
                // 退出离线模式
                showExitDialog();
                break;
            }
            case R.id.textSettingButton: {
                Intent intent = new Intent(getContext(), OfflineSettingActivity.class);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public final void onObserverEvent(String notification, Object object) {
        switch (notification) {
            case "DownloadOfflineTileStatusChanged":
            case "OfflineMapConfigChanged": {
                // The payload is cast to String as a tile id, and any other type throws a
                // ClassCastException. The storage tip is refreshed only when that id is among the
                // downloaded tiles.
                String tileId = (String) object;
                if (OfflineManager.getInstance().getDownloadedTile(tileId) != null) { // 更新磁盘空间显示
                    updateStorageTips();
                }

                // The whole list is cleared before rebuilding, because loadTiles only appends.
                recyclerView.removeAllCells();
                loadTiles();
                break;
            }
            case "DownloadOfflineTileSettingChanged": {
                // A settings change affects only the network tip. The list is left as it is.
                updateNetworkTips();
                break;
            }
            case "SwitchCurrentOfflineTile": {
                // Switching the active tile rebuilds the rows so the in-use labels move, then
                // shows or hides the banner to match offline mode.
                recyclerView.removeAllCells();
                loadTiles();
                disableOfflineModeView.setVisibility(OfflineManager.isOfflineModeEnabled() ? View.VISIBLE : View.GONE);
                break;
            }
        }
    }
}
