/*
 * Shows offline map tile sets as expandable groups with their tiles as children, each tile with
 * its size and download state. A side letter index scrolls to the first group for a letter.
 * onActivityCreated builds the views, then registers observers, then loads data, and loadTileSets
 * depends on the index view being found first. A status event only rebinds rows, while a config
 * event rebuilds the adapter and the index from OfflineManager. Tapping a tile that is neither
 * downloading nor downloaded forwards its id to the inherited tileOperationListener, and
 * onDestroyView unregisters every observer and listener.
 */
package com.garmetro.map.fragment;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garmetro.map.R;
import com.garmetro.map.entity.offline.OfflineTileEntity;
import com.garmetro.map.entity.offline.OfflineTileSetEntity;
import com.garmetro.map.mapbox.OfflineManager;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.view.IndexView;
import com.garmetro.map.view.TextAwesome;
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.listeners.GroupExpandCollapseListener;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class OfflineCityListFragment extends TileDownloadFragment implements EventObserver, IndexView.OnTouchingLetterListener, GroupExpandCollapseListener {
    private RecyclerView recyclerView;
    private IndexView indexView;
    private LinearLayoutManager layoutManager;
    /**
     * Distinct uppercase initials, in the order they first appear in the group list.
     */
    private ArrayList<String> letters;
    /**
     * Maps each initial to the index of the first group with that initial.
     */
    private HashMap<String, Integer> letterPositions;
    private TileSetAdapter tileSetAdapter;

    private View rootView;

    public OfflineCityListFragment() {
        this.letters = new ArrayList<>();
        this.letterPositions = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_offline_city_list, container, false);
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.initViews();
        this.registerObservers();
        this.loadTileSets();
    }

    private void initViews() {
        this.recyclerView = this.findView(R.id.recyclerView);
        this.indexView = this.findView(R.id.indexView);
        this.layoutManager = new LinearLayoutManager(getContext());

        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setLayoutManager(this.layoutManager);
    }

    private void registerObservers() {
        EventPublisher.addObserver(this, "DownloadOfflineTileStatusChanged");
        EventPublisher.addObserver(this, "OfflineMapConfigChanged");
        this.indexView.setOnTouchingLetterChangedListener(this);
    }

    /**
     * Rebuilds everything from OfflineManager, so it can run again on a config event; a new
     * adapter replaces the old one.
     */
    private void loadTileSets() {
        OfflineManager manager = OfflineManager.getInstance();
        List<OfflineTileSetEntity> dataTileSets = manager.getTileSetList();

        List<ExpandableGroup> tileSets = new ArrayList<>(dataTileSets.size());
        for (OfflineTileSetEntity tileSet : dataTileSets) {
            ExpandableGroup wrapper = new ExpandableGroup(tileSet, tileSet.tiles);
            tileSets.add(wrapper);
        }

        this.tileSetAdapter = new TileSetAdapter(tileSets);
        this.tileSetAdapter.setOnGroupExpandCollapseListener(this);

        this.recyclerView.setAdapter(this.tileSetAdapter);

        // Cleared first so that a reload keeps no initials or positions from the previous list.
        this.letters.clear();
        this.letterPositions.clear();

        // remember the first group position for each initial letter
        int size = tileSets.size();
        for (int i = 0; i < size; i++) {
            OfflineTileSetEntity tileSet = (OfflineTileSetEntity) tileSets.get(i).getParent();
            String firstLetter = tileSet.name_pinyin.substring(0, 1).toUpperCase();
            // Only the first occurrence counts: for pinyin names anhui, aomen, beijing, A maps to
            // 0 and B maps to 2.
            if (!this.letters.contains(firstLetter)) {
                this.letters.add(firstLetter);
                this.letterPositions.put(firstLetter, i);
            }
        }

        List<String> others = Arrays.asList(
                "按国", "家首", "字母", "排序"
        );
        // Four fixed labels are passed to the index view alongside the letters.
        this.indexView.setOtherLabels(others);

        this.indexView.setLetterList(this.letters);
    }

    private <T extends View> T findView(int id) {
        return this.rootView.findViewById(id);
    }

    @Override
    public void onDestroyView() {
        this.unregisterObservers();
        super.onDestroyView();
    }

    private void unregisterObservers() {
        if (this.tileSetAdapter != null) {
            this.tileSetAdapter.setOnGroupExpandCollapseListener(null);
        }
        EventPublisher.removeObserver(this, "DownloadOfflineTileStatusChanged");
        EventPublisher.removeObserver(this, "OfflineMapConfigChanged");
        this.indexView.setOnTouchingLetterChangedListener(null);
        // Also clears the listener inherited from TileDownloadFragment, so tile taps after
        // destruction start nothing.
        super.setTileOperationListener(null);
    }

    @Override
    public void onGroupExpanded(ExpandableGroup group) {
        // When the last group expands, its children appear below it at the end of the list;
        // scrolling its header to the top brings them into view. Expanding any other group does
        // not scroll.
        List<? extends ExpandableGroup> tileSets = this.tileSetAdapter.getGroups();

        int lastIndex = tileSets.size() - 1;
        if (tileSets.indexOf(group) == lastIndex) {
            int flatPosition = this.tileSetAdapter.getFlatIndex(group);
            this.layoutManager.scrollToPositionWithOffset(flatPosition, 0);
        }
    }

    @Override
    public void onGroupCollapsed(ExpandableGroup group) {}

    @Override
    public void onObserverEvent(String event, Object object) {
        if ("DownloadOfflineTileStatusChanged".equals(event)) {
            // A download status change affects only the icons, so rows are rebound without
            // rebuilding the groups.
            this.tileSetAdapter.notifyDataSetChanged();
        } else if ("OfflineMapConfigChanged".equals(event)) {
            this.loadTileSets();
        }
    }

    @Override
    public void onTouchingLetterChanged(String letter) {
        // Maps the touched initial to its first group, then converts that to a flat adapter
        // position, which also counts the child rows of expanded groups above it.
        int groupPosition = this.letterPositions.get(letter);
        int flatPosition = this.tileSetAdapter.getFlatIndex(groupPosition);
        this.layoutManager.scrollToPositionWithOffset(flatPosition, 0);
    }

    final class TileSetAdapter extends ExpandableRecyclerViewAdapter<TileSetViewHolder , TileViewHolder> {
        private TileSetAdapter(List<? extends ExpandableGroup> groups) {
            super(groups);
        }

        /**
         * Flat positions count every visible row: with group 0 expanded over 3 tiles, group 1 sits
         * at flat index 4.
         */
        int getFlatIndex(ExpandableGroup group) {
            return expandableList.getFlattenedGroupIndex(group);
        }

        int getFlatIndex(int groupIndex) {
            return expandableList.getFlattenedGroupIndex(groupIndex);
        }

        @Override
        public TileSetViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_tile_set, parent, false);
            TileSetViewHolder viewHolder = new TileSetViewHolder(itemView);
            return viewHolder;
        }

        @Override
        public TileViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_tile, parent, false);
            TileViewHolder viewHolder = new TileViewHolder(itemView);
            return viewHolder;
        }

        @Override
        public void onBindChildViewHolder(TileViewHolder holder, int flatPosition, ExpandableGroup group, int childIndex) {
            final OfflineTileEntity tile = (OfflineTileEntity) group.getItems().get(childIndex);
            holder.nameText.setText(tile.name);
            // Clears any listener a recycled holder still carries from another tile; only the
            // not-downloaded branch sets a new one.
            holder.itemView.setOnClickListener(null);

            // Size of the tile's zip, formatted for display by Android's Formatter.
            long zipSize = tile.zip.getTileSizeInByte();
            String sizeString = Formatter.formatFileSize(holder.itemView.getContext(), zipSize);
            holder.sizeText.setText(sizeString);

            OfflineManager offlineMgr = OfflineManager.getInstance();
            // A tile with download info takes precedence over the downloaded check; status 3 shows
            // the done icon, every other status shows the download icon, and neither case is
            // clickable.
            OfflineManager.DownloadTileInfo tileInfo = offlineMgr.getDownloadingTileInfo(tile.tile_id);
            if (tileInfo != null) {
                if (tileInfo.getDownloadStatus() == 3) {
                    holder.statusIcon.setTextColor(ContextCompat.getColor(holder.statusIcon.getContext(), R.color.offline_map_group_description));
                    holder.statusIcon.setText(R.string.fa_custom_done);
                } else {
                    holder.statusIcon.setTextColor(ContextCompat.getColor(holder.statusIcon.getContext(), R.color.offline_map_group_description));
                    holder.statusIcon.setText(R.string.fa_custom_download);
                }
            } else if (offlineMgr.isDownloaded(tile.tile_id)) {
                holder.statusIcon.setTextColor(ContextCompat.getColor(holder.statusIcon.getContext(), R.color.offline_map_group_description));
                holder.statusIcon.setText(R.string.fa_custom_done);
            } else {
                // Only this state uses the title colour and accepts taps, which start a download
                // through the inherited listener if one is set.
                holder.statusIcon.setTextColor(ContextCompat.getColor(holder.statusIcon.getContext(), R.color.offline_map_group_title));
                holder.statusIcon.setText(R.string.fa_custom_download);

                holder.itemView.setOnClickListener(new TileDownloadFragment.DebouncedClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        if (OfflineCityListFragment.this.tileOperationListener != null) {
                            OfflineCityListFragment.this.tileOperationListener.onStartDownloadTile(tile.tile_id);
                        }
                    }
                });
            }
        }

        @Override
        public void onBindGroupViewHolder(TileSetViewHolder holder, int flatPosition, ExpandableGroup group) {
            OfflineTileSetEntity tileSet = (OfflineTileSetEntity) group.getParent();
            holder.nameText.setText(tileSet.name);

            // The description gives the number of tiles in the set.
            String countString = "包含" + tileSet.tiles.size() + "个城市";
            holder.descriptionText.setText(countString);
        }
    }

    /**
     * Group header whose arrow is rotated 180 degrees while expanded and 0 degrees when collapsed,
     * driven by the library's expand and collapse calls.
     */
    static final class TileSetViewHolder extends GroupViewHolder {
        private TextView nameText;
        private TextView descriptionText;
        private TextAwesome arrowIcon;

        private TileSetViewHolder(View itemView) {
            super(itemView);

            this.nameText = itemView.findViewById(R.id.textName);
            this.descriptionText = itemView.findViewById(R.id.textDescription);
            this.arrowIcon = itemView.findViewById(R.id.awesomeArrow);
        }

        private void rotateArrowUp() {
            this.arrowIcon.setRotation(180.0f);
        }

        private void rotateArrowDown() {
            this.arrowIcon.setRotation(0.0f);
        }

        @Override
        public void expand() {
            this.arrowIcon.setRotation(180.0f);
        }

        @Override
        public void collapse() {
            this.arrowIcon.setRotation(0.0f);
        }
    }

    public final static class TileViewHolder extends ChildViewHolder {
        TextView nameText;
        TextView sizeText;
        TextAwesome statusIcon;

        private TileViewHolder(View itemView) {
            super(itemView);

            this.nameText = itemView.findViewById(R.id.textName);
            this.sizeText = itemView.findViewById(R.id.textSize);
            this.statusIcon = itemView.findViewById(R.id.awesomeStatus);
        }
    }
}
