/*
 * Shows either a back control or the name of the model's area set, and switches between them
 * whenever the bound AreaSelectionModel reports a change. setModel moves the change listener from
 * the old model to the new one and redraws; after that the listener redraws on every notification.
 */
package com.garmetro.map.view.area;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.DataChangeListener;

public class AreaSetLabelView extends FrameLayout {

    private LinearLayout backView;
    private TextView labelView;
    private AreaSelectionModel model;
    /**
     * Refreshes from the current model; unlike BaseAreaView, it does not compare the notifying
     * model with the bound one.
     */
    private DataChangeListener<AreaSelectionModel> dataChangeListener = new DataChangeListener<AreaSelectionModel>() {
        @Override
        public final void dataChanged(AreaSelectionModel areaSelectionModel) {
            AreaSetLabelView.this.refreshView();
        }
    };

    public AreaSetLabelView(Context context) {
        this(context, null);
    }

    public AreaSetLabelView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AreaSetLabelView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        inflate(getContext(), R.layout.view_area_set_label, this);
        this.labelView = (TextView) findViewById(R.id.textLabel);
        this.backView = (LinearLayout) findViewById(R.id.linearBack);
    }

    public void setModel(AreaSelectionModel areaSelectionModel) {
        // Rebinding an equal model is skipped entirely, so the listener is not added to it a
        // second time.
        if (!areaSelectionModel.equals(this.model)) {
            AreaSelectionModel oldModel = this.model;
            if (oldModel != null) {
                oldModel.removeDataChangeListener(this.dataChangeListener);
            }
            this.model = areaSelectionModel;
            this.model.addDataChangeListener(this.dataChangeListener);
            refreshView();
        }
    }

    private void refreshView() {
        AreaSelectionModel areaSelectionModel = this.model;
        if (areaSelectionModel != null) {
            // With an area picked, only the back view shows and the view is deselected. Otherwise
            // the label shows the area set name, and the selected state mirrors the model. A null
            // model leaves the views untouched.
            if (areaSelectionModel.getSelectedArea() != null) {
                this.backView.setVisibility(View.VISIBLE);
                this.labelView.setVisibility(View.GONE);
                setSelected(false);
                return;
            }
            this.backView.setVisibility(View.GONE);
            this.labelView.setVisibility(View.VISIBLE);
            this.labelView.setText(this.model.getAreaSet().name);
            setSelected(this.model.isSelected());
        }
    }
}
