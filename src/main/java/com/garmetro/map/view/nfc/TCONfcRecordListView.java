package com.garmetro.map.view.nfc;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.nfc.NFCTransEntity;
import com.garmetro.map.utils.nfc.NfcUtil;
import com.jaychang.srv.decoration.SimpleSectionHeaderProvider;

import java.util.ArrayList;
import java.util.List;

public class TCONfcRecordListView extends KoreanTrafficCardTransactionRecordListView {
    private final NfcRecordSectionProvider sectionProvider = new NfcRecordSectionProvider();

    public TCONfcRecordListView(Context context) {
        this(context, null);
    }

    public TCONfcRecordListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TCONfcRecordListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void clearData() {
        super.clearData();
        // Without this step, records from the previous data set would keep adding into the totals
        // of new headers.
        sectionProvider.clearItems();
    }

    @Override
    public void addData(List data) {
        super.addData(data);
        // Records are appended to the provider's list, so a record passed in twice is counted
        // twice in its date's total.
        sectionProvider.addItems(data);
        addSecondHeaderProviderIfNeed(sectionProvider);
    }

    protected final class NfcRecordSectionProvider extends SimpleSectionHeaderProvider<NFCTransEntity> {
        /**
         * Holds every record added since the last clearData. Header totals are computed from this
         * list, not from the superclass's data.
         */
        List<NFCTransEntity> items = new ArrayList<>();
        private View headerView;
        private TextView headerTextView;

        final void clearItems() {
            items.clear();
        }

        final void addItems(List<NFCTransEntity> data) {
            items.addAll(data);
        }

        @Override
        public final View getSectionHeaderView(NFCTransEntity nfcTransEntity, int sectionPosition) {
            // Inflates the header once and reuses it. Each call overwrites the shared text view,
            // so only the most recently requested header text survives.
            View view = headerView;
            if (view == null) {
                headerView = LayoutInflater.from(getContext()).inflate(R.layout.cell_traffic_transaction_record_header, null, false);
                headerTextView = headerView.findViewById(R.id.tvHeader);
            }

            // Sum the amounts of all records on the same date as this section
            int payAmount = 0;
            // Each header draw scans the whole stored list. For example, records of 300 and 200 on
            // the header's date and 700 on another date give payAmount 500.
            for (NFCTransEntity item : items) {
                if (isSameSection(nfcTransEntity, item)) {
                    payAmount += item.amount;
                }
            }
            String dateStr = nfcTransEntity.getDateStr();
            String amountStr = NfcUtil.getCurrencyString(payAmount);
            // The label between the date and the amount is fixed text.
            String text = dateStr + " " + "刷卡：" + amountStr;
            SpannableString span = new SpannableString(text);
            // The colour span runs from the first occurrence of amountStr to the end of the text.
            // Because the amount is appended last, the span normally covers just the amount.
            int highlightStartIndex = text.indexOf(amountStr);
            span.setSpan(new ForegroundColorSpan(headerTextView.getResources().getColor(R.color.dim_gray)),
                    highlightStartIndex, text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            headerTextView.setText(span);

            return headerView;
        }

        @Override
        public final boolean isSameSection(NFCTransEntity nfcTransEntity, NFCTransEntity t1) {
            return nfcTransEntity.isSameDate(t1);
        }

        @Override
        public final int getSectionHeaderMarginTop(NFCTransEntity nfcTransEntity, int sectionPosition) {
            return 0;
        }

        @Override
        public final boolean isSticky() {
            return true;
        }
    }
}
