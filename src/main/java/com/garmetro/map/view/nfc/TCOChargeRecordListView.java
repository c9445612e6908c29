/*
 * Shows charge transaction records in a list grouped under sticky date headers. Each addData call
 * hands the records to the superclass and then passes the single ChargeRecordSectionProvider to
 * addSecondHeaderProviderIfNeed. The provider puts neighbouring records in one section when
 * isSameDate holds, and it writes the section's date string into a header view that it reuses.
 */
package com.garmetro.map.view.nfc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.nfc.ChargeTransEntity;
import com.jaychang.srv.decoration.SimpleSectionHeaderProvider;

import java.util.List;

public class TCOChargeRecordListView extends KoreanTrafficCardTransactionRecordListView {
    /**
     * There is one provider instance for the life of the list, so every addData call passes the
     * same object to addSecondHeaderProviderIfNeed.
     */
    private ChargeRecordSectionProvider sectionProvider = new ChargeRecordSectionProvider();

    public TCOChargeRecordListView(Context context) {
        this(context, null);
    }

    public TCOChargeRecordListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TCOChargeRecordListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addData(List data) {
        super.addData(data);
        addSecondHeaderProviderIfNeed(sectionProvider);
    }

    /**
     * Headers show only the date, have no top margin and stay pinned while their section scrolls.
     */
    final class ChargeRecordSectionProvider extends SimpleSectionHeaderProvider<ChargeTransEntity> {
        private View headerView;
        private TextView headerTextView;

        @Override
        public final View getSectionHeaderView(ChargeTransEntity chargeTransEntity, int i) {
            // The header view and its text view are inflated on the first call only. Later calls
            // return that same View object with only its text replaced, so a header must be used
            // before the next one is requested.
            View view = headerView;
            if (view == null) {
                headerView = LayoutInflater.from(getContext()).inflate(R.layout.cell_traffic_transaction_record_header, null, false);
                headerTextView = headerView.findViewById(R.id.tvHeader);
            }
            headerTextView.setText(chargeTransEntity.getDateStr());
            return headerView;
        }

        @Override
        public final boolean isSameSection(ChargeTransEntity chargeTransEntity, ChargeTransEntity t1) {
            return chargeTransEntity.isSameDate(t1);
        }

        @Override
        public final int getSectionHeaderMarginTop(ChargeTransEntity chargeTransEntity, int i) {
            return 0;
        }

        @Override
        public final boolean isSticky() {
            return true;
        }
    }
}
