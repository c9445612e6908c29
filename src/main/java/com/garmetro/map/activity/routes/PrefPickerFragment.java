/*
 * Shows a list of route preferences and reports the user's choice or cancellation to a
 * PrefPickerListener. The host passes entities in with setPrefs, which copies them into the prefs
 * field and rebuilds the cells; onViewCreated rebuilds them again, so prefs given before the view
 * exists still appear. Each entity becomes a PrefCell whose icon and text colour follow its
 * enabled and selected flags. Only enabled cells that are not yet selected forward a click to
 * onSelectPref. The fragment never changes those flags itself, so a new selection shows only after
 * setPrefs is called again.
 */
package com.garmetro.map.activity.routes;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.directions.DirectionPreferenceEntity;
import com.garmetro.map.fragment.BaseFragment;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.jaychang.srv.SimpleCell;
import com.jaychang.srv.SimpleRecyclerView;
import com.jaychang.srv.SimpleViewHolder;

import java.util.ArrayList;
import java.util.List;

public class PrefPickerFragment extends BaseFragment {

    /**
     * Stays null until onViewCreated; updateCells uses that null to skip work before the view
     * exists.
     */
    private SimpleRecyclerView prefListView;
    /**
     * Owned copy of the preferences; setPrefs clears it and refills it from the caller's list.
     */
    List<DirectionPreferenceEntity> prefs = new ArrayList<>();


    PrefPickerListener listener;
    private View prefsContainer;
    /**
     * Upper limit in pixels for the container height, set to three quarters of the screen height
     * in onViewCreated.
     */
    private int maxHeight;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pref_picker, container, false);
        return root;
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View rootView = view.findViewById(R.id.rootView);
        // Clicks that reach the root view and are not taken by a child view are reported as a
        // cancel.
        rootView.setOnClickListener(new SingleClickListener() {
            @Override public void onSingleClick(View view) {
                if (listener != null) {
                    listener.onCancelPrefSelection();
                }
            }
        });
        prefsContainer = view.findViewById(R.id.prefsContainer);
        prefListView = view.findViewById(R.id.prefListView);
        // Must be set before updateCells, because updateCells caps the container height at this
        // value.
        maxHeight = (int) (CKUtil.getScreenHeight(CKMapApplication.getContext()) * 0.75);
        updateCells();
    }

    final void setListener(@NonNull PrefPickerListener listener) {
        this.listener = listener;
    }

    /**
     * A null list leaves the picker empty rather than keeping the old entries.
     */
    final void setPrefs(@Nullable List<DirectionPreferenceEntity> prefs) {
        this.prefs.clear();
        if (prefs != null) {
            this.prefs.addAll(prefs);
        }
        updateCells();
    }

    /**
     * Rebuilds every cell from prefs and resizes the container to fit them. If it is called before
     * onViewCreated, it returns early and the next call does the work.
     */
    void updateCells() {
        if (prefListView == null) return;
        prefListView.removeAllCells();
        int numPrefs = prefs.size();
        List<SimpleCell> prefCells = new ArrayList<>(numPrefs);
        for (DirectionPreferenceEntity pref: prefs) {
            PrefCell prefCell = new PrefCell(pref);
            // Disabled preferences get no click listener, so tapping them does nothing.
            if (pref.enabled) {
                prefCell.setOnCellClickListener(new SimpleCell.OnCellClickListener<DirectionPreferenceEntity>() {
                    @Override public void onCellClicked(@NonNull DirectionPreferenceEntity pref) {
                        // A second check skips a preference that is already selected, so the
                        // listener only hears about a real change.
                        if (pref.enabled && !pref.selected) {
                            if (listener != null) {
                                listener.onSelectPref(pref);
                            }
                        }
                    }
                });
            }
            prefCells.add(prefCell);
        }
        prefListView.addCells(prefCells);


        // The height is 50dp plus one cell height per preference plus one spacing between each
        // pair. For example, with 3 prefs, 120px cells, 10px spacing and 50dp equal to 150px, the
        // result is 150 + 360 + 20 = 530px.
        int totalHeight = CKUtil.dip2px(50) + numPrefs*getResources().getDimensionPixelSize(R.dimen.route_pref_cell_height) +
                (numPrefs-1)*getResources().getDimensionPixelSize(R.dimen.route_pref_cell_spacing);
        // On a 1920px screen the cap is 1440px, so 530px stays, and a long list scrolls inside the
        // capped height.
        totalHeight = Math.min(maxHeight, totalHeight);

        // The cast needs the container's parent to be a FrameLayout in fragment_pref_picker.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) prefsContainer.getLayoutParams();
        params.height = totalHeight;
        prefsContainer.setLayoutParams(params);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Binds one DirectionPreferenceEntity to the cell_route_pref layout.
     */
    static final class PrefCell extends SimpleCell {

        PrefCell(DirectionPreferenceEntity data) {
            super(data);
        }

        @Override public int getLayoutRes() {
            return R.layout.cell_route_pref;
        }

        @Override public SimpleViewHolder onCreateViewHolder(ViewGroup parent, View cellView) {
            return new PrefCellHolder(cellView);
        }

        @Override public void onBindViewHolder(SimpleViewHolder holder, int position, Context context, Object payload) {
            PrefCellHolder cellHolder = (PrefCellHolder) holder;
            // Turning off recycling for this holder keeps RecyclerView from reusing it for another
            // position.
            cellHolder.setIsRecyclable(false);
            DirectionPreferenceEntity pre = (DirectionPreferenceEntity) getItem();
            // Disabled entries use the disabled icon and the manatee colour; enabled entries use
            // taupe text and differ only in their icon.
            if (!pre.enabled) {
                cellHolder.icon.setImageResource(R.drawable.route_pref_unenable_icon);
                cellHolder.name.setTextColor(context.getResources().getColor(R.color.manatee));
            } else {
                if (pre.selected) {
                    cellHolder.icon.setImageResource(R.drawable.route_pref_selected_icon);
                    cellHolder.name.setTextColor(context.getResources().getColor(R.color.taupe));

                } else {
                    cellHolder.icon.setImageResource(R.drawable.route_pref_icon);
                    cellHolder.name.setTextColor(context.getResources().getColor(R.color.taupe));

                }
            }
            cellHolder.name.setText(pre.name);
            // An empty or null description hides the desc view, so the cell collapses to the name
            // line.
            if (TextUtils.isEmpty(pre.desc)) {
                cellHolder.desc.setVisibility(View.GONE);
            } else {
                cellHolder.desc.setVisibility(View.VISIBLE);
                cellHolder.desc.setText(pre.desc);
            }
        }

        static final class PrefCellHolder extends SimpleViewHolder {
            ImageView icon;
            TextView name;
            TextView desc;

            PrefCellHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.prefIcon);
                name = itemView.findViewById(R.id.preName);
                desc = itemView.findViewById(R.id.preDesc);
            }
        }
    }

    public interface PrefPickerListener {
        void onCancelPrefSelection();
        void onSelectPref(DirectionPreferenceEntity pref);
    }
}
