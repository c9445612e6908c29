/*
 * Builds the overlay drawn on top of a full-screen image preview while the user picks assets: a
 * title bar with back and confirm buttons, and a tappable badge for the asset on screen. All three
 * clicks are forwarded to the registered SelectionListener, and this view changes no selection
 * itself. The host pushes the current list of selected paths through onSelectedAssetSChanged and
 * the asset on screen through setCurrentAssetLocalPath. Both calls redraw the badge, which shows
 * the 1-based place of that asset's path in the selected list, while only a selection update
 * redraws the confirm button.
 */
package com.garmetro.map.view.post;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.posts.AlbumEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;

import java.util.ArrayList;
import java.util.List;

public class ForegroundViewForAssetSelectBigImage extends RelativeLayout {
    /**
     * Callbacks to the host; the third passes the badge view and the asset last given to
     * setCurrentAssetLocalPath, which is null if that was never called.
     */
    public interface SelectionListener {
        void onForegroundViewTitleBackClicked();

        void onForegroundViewTitleRightClicked();

        void onForegroundViewSelectedBntClicked(View view, AlbumEntity.LocalAssetEntity localAsset);
    }

    private SelectionListener listener;

    private View backButton;
    private TextView confirmButton;

    private TextView selectTextView;
    private AlbumEntity.LocalAssetEntity localAsset;
    /**
     * Starts empty so a badge refresh before any selection update finds no match;
     * onSelectedAssetSChanged later replaces it with the caller's own list reference.
     */
    private List<String> selectedPaths = new ArrayList<>(0);

    public ForegroundViewForAssetSelectBigImage(Context context) {
        this(context, null);
    }

    public ForegroundViewForAssetSelectBigImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForegroundViewForAssetSelectBigImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout must be inflated into this view before initView, because every findViewById
        // below searches the inflated children.
        inflate(context, R.layout.view_foregound_view_for_asset_select_big_view, this);
        initView();
        setAction();
    }

    private void initView() {
        View relativeLayout = findViewById(R.id.relativeTitleLayout);
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) relativeLayout.getLayoutParams();
        // The title bar gets a fixed height from CKUtil, and the next line adds the status bar
        // height to its top padding so the buttons sit below the status bar.
        layoutParams.height = CKUtil.getTranslucentBarTitleHeight(getContext());
        relativeLayout.setLayoutParams(layoutParams);
        relativeLayout.setPadding(relativeLayout.getPaddingLeft(), relativeLayout.getTop() + CKUtil.getStatusBarHeight(getContext()), relativeLayout.getPaddingRight(), relativeLayout.getPaddingBottom());

        backButton = findViewById(R.id.awesomeTitleBack);
        confirmButton = findViewById(R.id.buttonTitleRight);

        selectTextView = findViewById(R.id.tvSelectText);
    }

    private void setAction() {
        backButton.setOnClickListener(this.clickListener);
        confirmButton.setOnClickListener(this.clickListener);

        selectTextView.setOnClickListener(this.clickListener);
    }

    /**
     * One listener serves all three views and dispatches on the clicked view's id; each branch
     * does nothing while no SelectionListener is set.
     */
    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            switch (view.getId()) {
                case R.id.awesomeTitleBack:
                    if (listener != null) listener.onForegroundViewTitleBackClicked();
                    break;
                case R.id.buttonTitleRight:
                    if (listener != null) listener.onForegroundViewTitleRightClicked();
                    break;
                case R.id.tvSelectText:
                    if (listener != null)
                        listener.onForegroundViewSelectedBntClicked(selectTextView, localAsset);
                    break;
            }
        }
    };

    /**
     * The list must not be null, because refreshView calls isEmpty on it. It is kept by reference,
     * so later changes the caller makes to it show up on the next refresh.
     */
    public void onSelectedAssetSChanged(List<String> selectedPaths) {
        this.selectedPaths = selectedPaths;
        this.refreshView();
        this.refreshSelectedTipsView();
    }

    private void refreshView() {
        // The button is enabled only when at least one path is selected; for example, three paths
        // give a count of 3 against the fixed 9 in white, and none gives 0 in the manatee colour
        // and a disabled button.
        boolean enable = !selectedPaths.isEmpty();
        confirmButton.setText("确定(" + selectedPaths.size() + "/9)");
        confirmButton.setTextColor(getResources().getColor(enable ? R.color.white : R.color.manatee));
        confirmButton.setEnabled(enable);
    }

    private void refreshSelectedTipsView() {
        // The badge is cleared and unselected when no asset is shown, no list is held, or the
        // shown asset's path is not in the list.
        if (localAsset == null || selectedPaths == null || selectedPaths.indexOf(localAsset.assetFilePath) < 0) {
            selectTextView.setText("");
            selectTextView.setSelected(false);
            return;
        }

        // For example, if the shown path is at index 2 the badge reads "3"; with duplicate paths,
        // indexOf gives the first match.
        selectTextView.setText(String.valueOf(selectedPaths.indexOf(localAsset.assetFilePath) + 1));
        selectTextView.setSelected(true);
    }

    /**
     * Only the badge is redrawn here, since the confirm button depends on the selection list
     * alone.
     */
    public void setCurrentAssetLocalPath(AlbumEntity.LocalAssetEntity localAsset) {
        this.localAsset = localAsset;
        this.refreshSelectedTipsView();
    }

    public void setEventListener(SelectionListener listener) {
        this.listener = listener;
    }
}
