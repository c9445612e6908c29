/*
 * Shows the user's selected regions and the visible recommended regions, both fetched from
 * RegionManager and rebuilt each time it publishes "selected_regions_changed" or
 * "recommend_regions_changed". Cell buttons and taps only ask RegionManager to change its lists;
 * the lists on screen change when the matching event comes back through onObserverEvent. The
 * edit/finish toggle switches selected cells between NORMAL and DELETE, while recommended cells
 * are built in ADD. Leaving by back or by picking a region reports and persists the selection, and
 * finishing an edit persists it too.
 */
package com.garmetro.map.activity.post;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.activity.main.MainActivity;
import com.garmetro.map.entity.RegionEntity;
import com.garmetro.map.manager.RegionManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.TextAwesome;
import com.jaychang.srv.SimpleRecyclerView;
import com.jaychang.srv.SimpleCell;
import com.jaychang.srv.SimpleViewHolder;

import java.util.ArrayList;
import java.util.List;

public class RegionCustomActivity extends BaseStatelessActivity implements EventObserver{
    /**
     * Extra key under which openMainWithRegion passes the chosen RegionEntity to MainActivity.
     */
    public static final String KEY_SELECT_REGION="key_select_region";
    private View selectedContainer,recommendContainer;
    private TextView selectedSubTitleView,editOrFinishView;
    private SimpleRecyclerView selectedRecyclerView,recommendRecyclerView;
    /**
     * Current mode of the selected list, NORMAL until edit is tapped; buildCells reuses it on
     * every rebuild, so cells recreated during an edit stay in DELETE.
     */
    private RegionCell.CellStatus cellStatus= RegionCell.CellStatus.NORMAL;
    /**
     * Mode for recommended cells; nothing here changes it, so every recommended cell is built as
     * ADD.
     */
    private RegionCell.CellStatus recommendCellStatus= RegionCell.CellStatus.ADD;

    /**
     * One listener shared by every cell; it acts on the cell's status at click time, so a NORMAL
     * cell's button does nothing.
     */
    private RegionCell.CellEventListener cellEventListener=new RegionCell.CellEventListener() {
        @Override
        public final void onAddOrDeleteBntClicked(RegionCell cell){
            // A DELETE cell sends its region back to the recommended list; an ADD cell adds it to
            // the selected list.
            if(cell.status== RegionCell.CellStatus.DELETE){
                RegionCustomActivity.moveRegionToRecommend(cell);
            }else if(cell.status== RegionCell.CellStatus.ADD){
                RegionCustomActivity.addSelectedRegion(cell);
            }
        }
    };

    @Override
    public void onInternalCreate(Bundle bundle) {
        CKUtil.setStatusBarColor(getWindow(), getBaseContext().getResources().getColor(R.color.white), true);
        setContentView(R.layout.activity_region_custom);
        // initViews must run before bindListeners, which uses editOrFinishView; reversed, that
        // call would hit a null field.
        initViews();
        bindListeners();
    }

    private void initViews(){ //前置入口，自定义地区布局、数据列表内容、联动刷新
        selectedContainer=findViewById(R.id.selectedContent);
        selectedSubTitleView=findViewById(R.id.selectedSubTitle);
        editOrFinishView=findViewById(R.id.selectedEditOrFinish); //编辑完成按钮
        selectedRecyclerView=findViewById(R.id.selectRecyclerView); //已选地区
        // The first fill asks with true while the event refresh asks with false, and unlike the
        // event path it does not hide selectedContainer when the list is empty.
        selectedRecyclerView.addCells(buildCells(RegionManager.getInstance().getSelectedRegionList(true), cellStatus));
        recommendContainer=findViewById(R.id.recommendContent);
        recommendRecyclerView=findViewById(R.id.recommendRecyclerView); //推荐地区
        refreshRecommendRegions();
    }

    private void bindListeners(){ //各种监听关联
        // Observers are added after the first fill and removed in onInternalDestroy.
        EventPublisher.addObserver(this,"recommend_regions_changed");
        EventPublisher.addObserver(this,"selected_regions_changed");
        findViewById(R.id.awesomeTitleBack).setOnClickListener(singleClickListener);//返回按钮
        findViewById(R.id.buttonTitleRight).setOnClickListener(singleClickListener);
        findViewById(R.id.openAllRegion).setOnClickListener(singleClickListener);
        editOrFinishView.setOnClickListener(singleClickListener); //编辑完成按钮
    }

    /**
     * Field initializers run when the activity object is constructed, so this listener already
     * exists when bindListeners runs from onInternalCreate.
     */
    private SingleClickListener singleClickListener =new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.awesomeTitleBack:
                    RegionCustomActivity.this.onBackPressed();  //收回Activity终结，完成退出
                    break;
                case R.id.openAllRegion:
                // Both the title button and openAllRegion open AllRegionActivity.
                case R.id.buttonTitleRight:
                    Intent intent=new Intent(RegionCustomActivity.this,AllRegionActivity.class);
                    startActivity(intent); //启动大区列表Activity
                    break;
                case R.id.selectedEditOrFinish:
                    // Any mode other than NORMAL counts as finishing; the selection is persisted
                    // only on finish, not on entering edit.
                    if(cellStatus != RegionCell.CellStatus.NORMAL){  //完成编辑
                        RegionCustomActivity.this.applyCellStatus(RegionCell.CellStatus.NORMAL);
                        RegionManager.getInstance().persist(); //实现数据的持久化
                    }else{ //进入编辑
                        RegionCustomActivity.this.applyCellStatus(RegionCell.CellStatus.DELETE);
                    }break;
            }
        }
    };

    /**
     * Clears and refills the recommended list; if no region is visible the whole section is hidden
     * rather than shown empty.
     */
    private void refreshRecommendRegions(){
        recommendRecyclerView.removeAllCells();
        List<RegionEntity>visibleRegions= RegionManager.getInstance().getVisibleRecommendRegionList();
        if(visibleRegions.isEmpty()){
            recommendContainer.setVisibility(View.GONE);
        }else{
            recommendContainer.setVisibility(View.VISIBLE);
            recommendRecyclerView.addCells(buildCells(visibleRegions,recommendCellStatus));
        }
    }

    /**
     * Turns regions into cells of the given mode, each with the shared button listener and its own
     * tap listener; null gives an empty list, and three regions give three cells in list order.
     */
    private List<SimpleCell> buildCells(List<RegionEntity>regions, RegionCell.CellStatus cellStatus) {
        List<SimpleCell> cells;
        if(regions==null){
            cells=new ArrayList<>(0);
        }else{
            cells=new ArrayList<>(regions.size());
            for(RegionEntity region:regions) {
                RegionCell cell = new RegionCell(region,cellStatus); //初步cell设置
                cell.setEventListener(this.cellEventListener); //增设监听事件
                cell.setOnCellClickListener(new SimpleCell.OnCellClickListener<RegionEntity>() {
                    @Override
                    public final void onCellClicked(RegionEntity regionEntity) {
                        // Reads the cell's status when tapped, not the status it was built with,
                        // so after applyStatus switches a selected cell to DELETE a tap on its
                        // body does nothing.
                        if(cell.status==RegionCell.CellStatus.NORMAL){ //cell状态正常，打开主页并定位到该地区，退出Activity
                            RegionCustomActivity.this.openMainWithRegion(regionEntity);
                        }else if(cell.status==RegionCell.CellStatus.ADD){
                            RegionCustomActivity.addSelectedRegion(cell); //加入已选地区
                        }
                    }
                });
                cells.add(cell);
            }
        }
        return cells;
    }

    private void openMainWithRegion(RegionEntity region) {
        Intent intent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity to the front instead of stacking a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("key_intent_target", MainActivity.INTENT_TARGET.SURF);
        intent.putExtra(KEY_SELECT_REGION, region);
        startActivity(intent);
        // Goes through this class's onBackPressed, so the selection is reported and persisted
        // before this screen finishes.
        onBackPressed();
    }

    /**
     * Changes only the selected list; recommended cells keep their ADD mode. The subtitle is
     * emptied while editing.
     */
    private void applyCellStatus(RegionCell.CellStatus status){ //切换已选地区的编辑状态
        this.cellStatus=status;
        selectedSubTitleView.setText(this.cellStatus== RegionCell.CellStatus.NORMAL?getResources().getString(R.string.click_view):"");
        editOrFinishView.setText(this.cellStatus== RegionCell.CellStatus.NORMAL?R.string.edit:R.string.finish); //编辑/完成文字切换
        List<SimpleCell>allShowCells = selectedRecyclerView.getAllCells();
        for(SimpleCell cell:allShowCells){
            // The instanceof check guards the cast, since getAllCells returns plain SimpleCell.
            if(cell instanceof RegionCell){
                ((RegionCell) cell).applyStatus(status);
            }
        }
    }

    /**
     * Touches no views; the selected list changes only once RegionManager's event reaches
     * onObserverEvent.
     */
    private static void addSelectedRegion(RegionCell cell){
        RegionEntity regionEntity=cell.getItem(); //获取item
        RegionManager.getInstance().addSelectedRegion(regionEntity); //加入已选地区
    }

    private static void moveRegionToRecommend(RegionCell cell){ //从已选地区移除并放回推荐地区
        // Removes before adding, so the region ends up in the recommended list and not in the
        // selected one.
        RegionManager.getInstance().removeSelectedRegion(cell.getItem());
        RegionManager.getInstance().addRecommendRegion(cell.getItem());
    }

    @Override
    public final void onInternalDestroy() {
        // The observer is removed first, so a late event cannot rebuild lists that are being
        // cleared.
        EventPublisher.removeObserver(this);
        selectedRecyclerView.removeAllCells();
        recommendRecyclerView.removeAllCells();
    }

    @Override
    public void onBackPressed() {
        // Reports and persists before super.onBackPressed finishes the activity.
        RegionManager.getInstance().reportSelectedRegions();
        RegionManager.getInstance().persist();
        super.onBackPressed();
    }

    @Override
    public void onObserverEvent(String name, Object data) { //分辨是已选地区还是推荐地区的变化
        switch (name){
            case "recommend_regions_changed":
                refreshRecommendRegions(); //刷新推荐地区
                break;
            case "selected_regions_changed":
                // Rebuilds with the current cellStatus so an ongoing edit survives the refresh; an
                // empty selection hides the whole section.
                selectedRecyclerView.removeAllCells(); //已选地区：清空后重建
                List<RegionEntity> regions=RegionManager.getInstance().getSelectedRegionList(false); //获取到已选择地区
                if(regions.isEmpty()){
                    selectedContainer.setVisibility(View.GONE);
                }else{
                    selectedContainer.setVisibility(View.VISIBLE);
                    selectedRecyclerView.addCells(buildCells(regions,cellStatus));
                }
                break;
        }
    }


    //地区Cell
    public static final class RegionCell extends SimpleCell<RegionEntity,RegionCell.CellViewHolder> {

        public interface CellEventListener{  //关键内容监听
            void onAddOrDeleteBntClicked(RegionCell cell); //点击添加或删除按钮
        }

        public enum CellStatus{  //关键状态
            NORMAL,ADD,DELETE
        }

        /**
         * Set by buildCells; onBindViewHolder checks it for null before calling it.
         */
        private RegionCell.CellEventListener eventListener;
        /**
         * Kept even without a bound view, so applyStatus can record a mode that onBindViewHolder
         * renders later.
         */
        private RegionCell.CellStatus status; //状态字段，具体内容有三种
        /**
         * Non-null only between onBindViewHolder and onUnbindViewHolder.
         */
        private RegionCell.CellViewHolder viewHolder;

        public void setEventListener(RegionCell.CellEventListener eventListener) {
            this.eventListener = eventListener;
        }

        RegionCell(RegionEntity regionEntity, RegionCell.CellStatus status) {
            super(regionEntity);
            this.status = status;
        }

        @Override
        public final long getItemId(){
            // Every cell reports the same id, -1.
            return -1L;
        }

        @Override
        public final int getLayoutRes() {
            return R.layout.cell_selecte_region;
        }

        @Override //自定义实现，绑定ViewHolder，根据不同的内容进行样式渲染
        public final void onBindViewHolder(RegionCell.CellViewHolder viewHolder, int position, Context context, Object payload) {
            viewHolder.titleView.setText(this.getItem().getName());
            // The click listener is set again on each bind because view holders are reused across
            // cells.
            viewHolder.addOrDeleteContainer.setOnClickListener(new View.OnClickListener() { //点击加入删除按钮，监听自动触发
                @Override
                public final void onClick(View view) {
                    if(RegionCell.this.eventListener !=null){
                        RegionCell.this.eventListener.onAddOrDeleteBntClicked(RegionCell.this);
                    }
                }
            });
            // The holder is stored before applyStatus, which returns early without it.
            this.viewHolder=viewHolder;
            applyStatus(this.status);
        }

        @Override
        public final RegionCell.CellViewHolder onCreateViewHolder(ViewGroup parent, View cellView) {
            return new RegionCell.CellViewHolder(cellView);
        }

        @Override
        public final void onUnbindViewHolder(RegionCell.CellViewHolder viewHolder) {
            super.onUnbindViewHolder(viewHolder);
            // Clearing the holder means a later applyStatus on an off-screen cell only records the
            // mode, and the next bind draws it.
            this.viewHolder=null;
        }

        void applyStatus(RegionCell.CellStatus newStatus) {
            this.status=newStatus;
            // With no bound view there is nothing to draw; the new status is already saved above.
            if(null==this.viewHolder){
                return ;
            }
            switch (newStatus){
                case ADD:
                    this.viewHolder.dragHandleView.setVisibility(View.GONE); //拖拽句柄
                    this.viewHolder.addOrDeleteContainer.setVisibility(View.VISIBLE); //状态添加or删除容器
                    this.viewHolder.addOrDeleteButton.setText(R.string.fa_custom_plus_thin); //添加或删除按钮图标
                    this.viewHolder.addOrDeleteButton.setBackgroundResource(R.drawable.circle_moonstone_blue_bg); //背景修改
                    this.viewHolder.titleView.setTextColor(this.viewHolder.titleView.getResources().getColor(R.color.taupe)); //文本设置颜色
                    this.viewHolder.titleView.setBackgroundResource(R.drawable.white_smoke_radius_4_bg_shape); //文本背景修改
                    break;
                case DELETE:
                    // In DELETE a world region shows no drag handle and no delete button, with
                    // muted text and a stroked background, so it cannot be removed through this
                    // cell.
                    this.viewHolder.dragHandleView.setVisibility(this.getItem().isWorld()?View.GONE:View.VISIBLE);
                    this.viewHolder.addOrDeleteContainer.setVisibility(this.getItem().isWorld()?View.GONE:View.VISIBLE);
                    this.viewHolder.addOrDeleteButton.setText(R.string.fa_custom_minus_thin);
                    this.viewHolder.addOrDeleteButton.setBackgroundResource(R.drawable.user_has_new_coral_pink_bg_shape); //删除状态按钮背景
                    this.viewHolder.titleView.setTextColor(this.viewHolder.titleView.getResources().getColor(this.getItem().isWorld()?R.color.manatee:R.color.taupe)); //文字内容颜色改变
                    this.viewHolder.titleView.setBackgroundResource(this.getItem().isWorld()? R.drawable.timber_wolf_radius_4_stroke_white_bg :R.drawable.white_smoke_radius_4_bg_shape); //文字背景修改
                    break;
                // NORMAL hides the handle and the button container; the button's icon and
                // background are left as they were, since the container is hidden.
                default:
                    this.viewHolder.dragHandleView.setVisibility(View.GONE);
                    this.viewHolder.addOrDeleteContainer.setVisibility(View.GONE);
                    this.viewHolder.titleView.setTextColor(this.viewHolder.titleView.getResources().getColor(R.color.taupe));
                    this.viewHolder.titleView.setBackgroundResource(R.drawable.white_smoke_radius_4_bg_shape);
                    break;
            }
        }

        public static final class CellViewHolder extends SimpleViewHolder {
            public TextView titleView;
            TextAwesome addOrDeleteButton;
            View dragHandleView,addOrDeleteContainer;

            /**
             * Looks up its child views once, when the holder is created.
             */
            CellViewHolder(View cellView){
                super(cellView);
                this.titleView =cellView.findViewById(R.id.tvName);
                this.dragHandleView=cellView.findViewById(R.id.dragHandleId);
                this.addOrDeleteButton=cellView.findViewById(R.id.addOrDeleteBnt);
                this.addOrDeleteContainer=cellView.findViewById(R.id.addOrDeleteContainer);
            }
        }
    }
}
