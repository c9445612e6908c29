/*
 * Handles taps on the search history footer. When search records exist, it builds a confirm dialog
 * from a layout and strings and hands it to a helper to display. Confirming runs the search clear
 * listener.
 */
package com.garmetro.map.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.manager.data.RecordManager;
import com.garmetro.map.utils.CKUtil;

final class SearchFooterClickListener implements View.OnClickListener {

    final SearchHistoryFragment fragment;

    SearchFooterClickListener(SearchHistoryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // With an empty store, the footer only shows the no-history text, so the tap is dropped.
        if (RecordManager.searchRecordManager().isEmpty()) return;
        LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null parent is used because the dialog hosts this view, not an existing view tree.
        LinearLayout confirmView = (LinearLayout) inflater.inflate(R.layout.confirm_clear_record, null);
        final TextView tv_content = (TextView) confirmView.findViewById(R.id.tv_confirm_clear_record);
        tv_content.setText(fragment.getString(R.string.confirm_clear_history_record));
        // Cancel gets a null listener and only dismisses the dialog; only confirm clears.
        AlertDialog dialog = new AlertDialog.Builder(fragment.getActivity(), R.style.Theme_DeviceDefault_Dialog_Alert)
                .setView(confirmView)
                .setPositiveButton(fragment.getString(R.string.confirm), new SearchClearConfirmListener(fragment))
                .setNegativeButton(fragment.getString(R.string.cancel), null).create();
        CKUtil.showAlertDialog(dialog);
    }
}
