/*
 * Shows a paged list of card transaction records of one record type, fetched with
 * TCOManager.getTransLog and drawn as TransactionCell rows in a SimpleRecyclerView. initRequest
 * resets paging and asks for page 1, onLoadMore and the footer click ask for page + 1, and a drag
 * that ends at the top of the list runs pullDownRefreshData, which starts again from page 1 with
 * the loading header shown. The flags loading, refreshing and hasMore, plus page and requestTime,
 * are shared between these paths and the response callback, which ignores any reply not tagged
 * with the latest requestTime. setRecordType must be called before the first request, because
 * requestData reads recordType.getValue().
 */
package com.garmetro.map.view.nfc;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.garmetro.map.R;
import com.garmetro.map.activity.nfc.KoreanTrafficCardTransactionRecordActivity.RecordType;
import com.garmetro.map.entity.nfc.BaseTcoTransEntity;
import com.garmetro.map.entity.nfc.ChargeTransEntity;
import com.garmetro.map.entity.nfc.NFCTransEntity;
import com.garmetro.map.manager.tco.TCOManager;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.NetworkMonitor;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.AnimatorUtil;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.utils.nfc.NfcUtil;
import com.garmetro.map.view.ListFooterView;
import com.garmetro.map.view.ListLoadingHeaderView;
import com.garmetro.map.view.TextAwesome;
import com.jaychang.srv.SimpleRecyclerView;
import com.jaychang.srv.OnLoadMoreListener;
import com.jaychang.srv.SimpleCell;
import com.jaychang.srv.SimpleViewHolder;

import java.util.List;

import okhttp3.Request;

/**
 * T is the element type that addData accepts; only elements that are BaseTcoTransEntity become
 * rows.
 */
public class KoreanTrafficCardTransactionRecordListView<T> extends FrameLayout implements OnLoadMoreListener {
    /**
     * Server page numbers start at 1; initRequest sets page to 0, meaning nothing is loaded yet.
     */
    private static final int FIRST_PAGE = 1;
    private View listContainer;
    private View emptyContainer;
    private TextView emptyText;
    private TextAwesome leftIcon;
    private TextAwesome topIcon;
    protected SimpleRecyclerView recyclerView;
    private ListLoadingHeaderView headerView;
    protected ListFooterView footerView;
    /**
     * True from a pull-down until the current request answers; requestData reads it to pick the
     * footer text, and dismissLoadingHeader reads it to hide the header.
     */
    private boolean refreshing;
    /**
     * Blocks overlapping requests: requestData sets it, and it is cleared by the callbacks of the
     * current request or reset by initRequest.
     */
    private boolean loading;
    private boolean hasMore = true;
    private boolean skipPullDown = true;
    private RecordType recordType;
    /**
     * Vertical movement since the previous touch event, set only for ACTION_MOVE in
     * dispatchTouchEvent; a positive value means the finger moves down.
     */
    private int touchDeltaY;
    private int lastTouchY;
    protected boolean secondHeaderAdded;
    /**
     * Stays zero until addSecondHeaderProviderIfNeed runs; the pull-down checks subtract it from
     * the first child's Y so a section header does not count as scroll offset.
     */
    private int secondHeaderHeight;
    /**
     * Last page requested or reported by the server; requestData refuses any target at or below
     * it, and onRequestFail lowers it by one so that page can be asked for again.
     */
    private int page;
    private ObjectAnimator loadingAnimator;
    /**
     * elapsedRealtimeNanos of the latest request, passed to the callback as its tag, so replies to
     * superseded requests are dropped.
     */
    private long requestTime;

    /**
     * Attached to the empty container only by onRequestFail and removed again by initRequest, so a
     * tap on the failure message retries once per failure.
     */
    private View.OnClickListener clickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.emptyContainer) {
                initRequest();
            }
        }
    };

    public KoreanTrafficCardTransactionRecordListView(Context context) {
        this(context, null);
    }

    public KoreanTrafficCardTransactionRecordListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initView must run before setAction, because setAction registers listeners on the
     * recyclerView that initView looks up.
     */
    public KoreanTrafficCardTransactionRecordListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_korean_traffic_card_transaction_record, this);

        initView();
        setAction();
    }

    private void initView() {
        listContainer = findViewById(R.id.listViewContainer);
        recyclerView = (SimpleRecyclerView) findViewById(R.id.listView);
        headerView = (ListLoadingHeaderView) findViewById(R.id.loadingHeaderView);
        headerView.setVisibility(View.GONE);

        initEmptyView();
        initListAdapter();
    }

    private void initEmptyView() {
        emptyContainer = findViewById(R.id.emptyContainer);
        View emptyContentContainer = findViewById(R.id.emptyContentContainer);
        topIcon = (TextAwesome) findViewById(R.id.taTopIcon);
        leftIcon = (TextAwesome) findViewById(R.id.taLeftIcon);
        emptyText = (TextView) findViewById(R.id.tvText);

        // Centers the empty-state content inside its FrameLayout parent by overriding the gravity
        // in its layout params.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) emptyContentContainer.getLayoutParams();
        params.gravity = Gravity.CENTER;
        emptyContentContainer.setLayoutParams(params);
    }

    private void initListAdapter() {
        // The footer doubles as a load-more button; its click goes through onLoadMore, which
        // requests only when hasMore is true and nothing is loading.
        footerView = new ListFooterView(getContext());
        footerView.setOnSingleClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                KoreanTrafficCardTransactionRecordListView.this.onLoadMore();
            }
        });
        recyclerView.setLoadMoreView(footerView);

        ViewGroup.LayoutParams lp = footerView.getLayoutParams();
        // The footer is twice the record cell height; existing layout params are reused if
        // present, otherwise new ones are created.
        int height = getResources().getDimensionPixelOffset(R.dimen.cell_korean_transaction_record_height) * 2;
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = height;
        }
        footerView.setLayoutParams(lp);
    }

    private void setAction() {
        recyclerView.setOnLoadMoreListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private boolean pullDownArmed = false;

            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // Arms a pull-down when a drag starts with the first child at most 10 px above
                    // the top after the header offset, and the finger moving down; for example,
                    // with no section header, a first child at Y -5 arms it, one at Y -15 does
                    // not.
                    pullDownArmed = recyclerView.getChildCount() > 0 &&
                            (recyclerView.getChildAt(0).getY() - secondHeaderHeight >= -10) &&
                            touchDeltaY > 0;
                }
                // The refresh fires only if, when scrolling settles, the first child sits exactly
                // at the top; a list that comes to rest even 1 px off stays armed and does not
                // refresh.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && pullDownArmed) {
                    if (recyclerView.getChildCount() > 0 &&
                            (recyclerView.getChildAt(0).getY() - secondHeaderHeight == 0)) {
                        pullDownRefreshData();
                        pullDownArmed = false;
                    }
                }
                super.onScrollStateChanged(view, newState);
            }

            private void checkPullDownRefresh() {
                if (recyclerView.getChildCount() > 0 &&
                        (recyclerView.getChildAt(0).getY() - secondHeaderHeight == 0)) {
                    pullDownRefreshData();
                    pullDownArmed = false;
                }
            }
        });

    }

    public void setRecordType(RecordType recordType) {
        this.recordType = recordType;
    }

    /**
     * Loads only when the list is empty and no request is pending, so a view that already has rows
     * keeps them when shown again.
     */
    public void onShowView() {
        if (isEmpty() && !loading) {
            initRequest();
        }
    }

    /**
     * When empty, replaces the list with a spinning left icon and loading text. Either way, it
     * resets hasMore, page and loading, so requestData(1) passes its guards even while an older
     * request is in flight; that older reply is then dropped by its tag.
     */
    private void initRequest() {
        if (isEmpty()) {
            emptyContainer.setOnClickListener(null);
            topIcon.setVisibility(View.GONE);
            leftIcon.setVisibility(View.VISIBLE);
            if (loadingAnimator == null) {
                loadingAnimator = AnimatorUtil.getLoadingAnimator(leftIcon);
            }
            AnimatorUtil.startAnimator(loadingAnimator);
            emptyText.setText(R.string.loading);

            listContainer.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);

        }
        hasMore = true;
        page = 0;
        loading = false;
        requestData(FIRST_PAGE);
    }

    /**
     * Returns without doing anything when no pages remain, when targetPage is not above page, or
     * when a request is pending. For example, with page 2, onLoadMore asks for 3, and a second
     * call for 3 before the reply is ignored.
     */
    private void requestData(final int targetPage) {
        if (!hasMore) {
            return;
        }
        if (page >= targetPage) {
            return;
        }
        if (loading) {
            return;
        }
        loading = true;
        if (isEmpty()) {
            AnimatorUtil.startAnimator(loadingAnimator);
        } else {
            // During a pull-down refresh with rows on screen, the footer keeps its load-more or
            // no-more state, because the header already shows progress.
            if (refreshing) {
                refreshFooterView(false, hasMore ? R.string.load_more : R.string.no_more, hasMore, !hasMore);
            } else {
                refreshFooterView(true, R.string.loading, false, false);
            }
        }

        // page moves forward before the reply arrives, so further load-more calls see the pending
        // page; onRequestFail moves it back.
        page = targetPage;
        requestTime = SystemClock.elapsedRealtimeNanos();
        TCOManager.getTransLog(this.recordType.getValue(), targetPage, new ResultCallback<CKHTTPJsonResponse>(requestTime) {

            // Only the latest request may update the list
            private boolean isTagCurrent() {
                return tag != null && tag.equals(requestTime);
            }

            @Override
            public void onError(Request request, Exception exception) {
                if (isTagCurrent()) {
                    loading = false;
                    dismissLoadingHeader();
                    AnimatorUtil.stopAnimator(loadingAnimator);
                    onRequestFail();
                }
            }

            @Override
            public void onResponse(CKHTTPJsonResponse resp) {
                if (isTagCurrent()) {
                    loading = false;
                    dismissLoadingHeader();
                    AnimatorUtil.stopAnimator(loadingAnimator);
                    if (resp.isRespOK()) {
                        // The server's has_more and page replace the local values; page 1 means a
                        // fresh list, so the old cells are removed before new ones are added.
                        hasMore = resp.data.getBoolean("has_more");
                        page = resp.data.getInteger("page");
                        if (page == FIRST_PAGE) {
                            clearData();
                        }

                        // NFC records are parsed as NFCTransEntity and every other record type as
                        // ChargeTransEntity, both from the "trans" array.
                        if (recordType == RecordType.NFC) {
                            List list = JSON.parseArray(resp.data.getJSONArray("trans").toJSONString(), NFCTransEntity.class);
                            addData(list);
                        }else{
                            List list = JSON.parseArray(resp.data.getJSONArray("trans").toJSONString(), ChargeTransEntity.class);
                            addData(list);
                        }

                        // A successful but empty reply shows the top icon with a fixed text; no
                        // click listener is set here, so tapping does not retry.
                        if (isEmpty()) {
                            listContainer.setVisibility(View.GONE);
                            emptyContainer.setVisibility(View.VISIBLE);

                            topIcon.setVisibility(View.VISIBLE);
                            leftIcon.setVisibility(View.GONE);
                            emptyText.setText("暂无记录");

                        } else {
                            refreshFooterView(false, hasMore ? R.string.load_more : R.string.no_more, hasMore, !hasMore);

                            listContainer.setVisibility(View.VISIBLE);
                            emptyContainer.setVisibility(View.GONE);
                            topIcon.setVisibility(View.GONE);
                            leftIcon.setVisibility(View.GONE);

                            // After page 1 loads with rows, the no-argument refreshFooterView
                            // scrolls the list back to the top 100 ms later.
                            if (targetPage == FIRST_PAGE) {
                                refreshFooterView();
                            }
                        }
                    } else {
                        onRequestFail();
                    }
                }
            }
        });
    }

    /**
     * With no rows, shows a full-screen message that retries on tap; otherwise keeps the list and
     * puts the message in the footer. The message is the network error text when NetworkMonitor
     * reports no network, else the request failure text. Example: requestData raised page from 2
     * to 3, the request fails, page drops back to 2, and the next onLoadMore asks for 3 again.
     */
    private void onRequestFail() {
        if (isEmpty()) {
            listContainer.setVisibility(View.GONE);
            emptyContainer.setOnClickListener(clickListener);
            emptyContainer.setVisibility(View.VISIBLE);

            topIcon.setVisibility(View.VISIBLE);
            leftIcon.setVisibility(View.GONE);
            emptyText.setText(NetworkMonitor.getInstance().isNetworkOK() ? R.string.request_fail_msg : R.string.network_error_msg);
        } else {
            listContainer.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
            refreshFooterView(false, NetworkMonitor.getInstance().isNetworkOK() ? R.string.request_fail_msg : R.string.network_error_msg, true, false);
        }
        page--;
    }

    private void pullDownRefreshData() {
        if (!skipPullDown) {
            skipPullDown = true;
            return;
        }
        // An empty list is already handled by the full-screen loading path, and a refresh in
        // progress is not restarted.
        if (isEmpty()) {
            return;
        }
        if (refreshing) {
            return;
        }
        // refreshing is set before initRequest so that requestData, called inside it, picks the
        // refresh branch for the footer.
        refreshing = true;
        initRequest();
        refreshHeaderView(true);
    }

    protected void setSecondHeaderHeight(int height) {
        this.secondHeaderHeight = height;
    }

    private boolean isEmpty() {
        return recyclerView.isEmpty();
    }

    /**
     * Scrolls to the top before removing cells, but only when cells exist.
     */
    protected void clearData() {
        if (!recyclerView.getAllCells().isEmpty()) {
            recyclerView.scrollToPosition(0);
        }
        recyclerView.removeAllCells();
    }


    /**
     * Each BaseTcoTransEntity becomes a TransactionCell. Tapping an NFC row shows its payment
     * result through NfcUtil with the ride kind, transfer flag, timestamp and amount; tapping a
     * charge row does nothing.
     */
    protected void addData(List<T> list) {
        for (T record : list) {
            if (record instanceof BaseTcoTransEntity) {
                BaseTcoTransEntity tcoRecord = (BaseTcoTransEntity) record;
                TransactionCell cell = new TransactionCell(tcoRecord);
                cell.setOnCellClickListener(new SimpleCell.OnCellClickListener<BaseTcoTransEntity>() {
                    @Override
                    public void onCellClicked(BaseTcoTransEntity baseTcoTransEntity) {
                        if (baseTcoTransEntity instanceof NFCTransEntity) {
                            NFCTransEntity nfcTransEntity = (NFCTransEntity) baseTcoTransEntity;
                            NfcUtil.showNFCPaySuccessResult(nfcTransEntity.ride_kind, nfcTransEntity.is_transfer, nfcTransEntity.ts, nfcTransEntity.amount, true);
                        }
                    }
                });
                recyclerView.addCell(cell);
            }
        }
    }

    /**
     * Installs the section header only once, and records its height so the pull-down checks
     * account for it.
     */
    protected void addSecondHeaderProviderIfNeed(com.jaychang.srv.decoration.SimpleSectionHeaderProvider sectionHeaderProvider) {
        if (!secondHeaderAdded) {
            setSecondHeaderHeight(getResources().getDimensionPixelSize(R.dimen.toc_record_second_header_height));
            secondHeaderAdded = true;
            recyclerView.setSectionHeader(sectionHeaderProvider);
        }
    }

    /**
     * Clears refreshing at once but hides the header only 500 ms later; without a refresh in
     * progress, nothing happens.
     */
    private void dismissLoadingHeader() {
        if (refreshing) {
            refreshing = false;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshHeaderView(false);
                }
            }, 500);
        }
    }

    private void refreshHeaderView(boolean showing) {
        if (headerView != null) {
            headerView.setVisibility(showing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * noMore wins over the other arguments and shows the no-more view; a missing footer makes this
     * a no-op.
     */
    private void refreshFooterView(boolean loading, int msgResId, boolean needResetText, boolean noMore) {
        if (footerView == null) {
            return;
        }
        if (noMore) {
            footerView.showNoMoreView();
            return;
        }
        footerView.showText(loading, msgResId, needResetText);
    }

    private void refreshFooterView() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recyclerView != null) {
                    recyclerView.smoothScrollToPosition(0);
                }
            }
        }, 100);
    }

    /**
     * Always true, so the list keeps calling onLoadMore, whose hasMore and loading checks decide
     * whether a request is made.
     */
    @Override
    public boolean shouldLoadMore() {
        return true;
    }

    @Override
    public void onLoadMore() {
        if (hasMore && !loading) {
            requestData(page + 1);
        }
    }

    /**
     * Records the finger's movement before children see the event. For example, last Y 300 and a
     * move to Y 320 give touchDeltaY 20, which lets a drag arm the pull-down; non-move events
     * reset it to 0.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        touchDeltaY = 0;
        int y = (int) ev.getY();
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            touchDeltaY = y - lastTouchY;
        }
        lastTouchY = y;
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Row for one BaseTcoTransEntity: NFC records get a 76 dp row with balance and ride kind,
     * charge records a 97 dp row with name and description.
     */
    public static final class TransactionCell extends SimpleCell {

        TransactionCell(BaseTcoTransEntity record) {
            super(record);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.cell_traffic_transaction_record_list;
        }

        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup parent, View cellView) {
            return createViewHolder(cellView);
        }

        private static TransactionViewHolder createViewHolder(View view) {
            return new TransactionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(SimpleViewHolder holder, int i, Context context, Object o) {
            bindItemView((TransactionViewHolder) holder);
        }

        private void bindItemView(TransactionViewHolder holder) {
            // The RecyclerView will not return this holder to its pool.
            holder.setIsRecyclable(false);

            final BaseTcoTransEntity record = (BaseTcoTransEntity) getItem();
            holder.amountText.setText(record.getAmountStr());
            holder.timeText.setText(record.getDateTimeStr());
            // lp.height is set per record type and applied at the end; a record of neither
            // subclass keeps whatever height the params already had.
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.rootView.getLayoutParams();

            if (record instanceof NFCTransEntity) {
                NFCTransEntity nfcTransEntity = (NFCTransEntity) record;
                lp.height = CKUtil.dip2px(76.0f);
                holder.redeemCodeText.setVisibility(View.GONE);
                holder.balanceText.setText(record.getBalanceStr());
                holder.redeemCodeText.setText(null);
                setRideKindText(holder.rideKindText, nfcTransEntity);

            } else if (record instanceof ChargeTransEntity) {
                ChargeTransEntity chargeTransEntity = (ChargeTransEntity) record;
                lp.height = CKUtil.dip2px(97.0f);
                holder.rideKindText.setText(chargeTransEntity.name);
                holder.redeemCodeText.setText(chargeTransEntity.desc);
                // "charge" shows the description and "refund" hides it but keeps its space; any
                // other type leaves the visibility unchanged.
                switch (chargeTransEntity.type) {
                    case "charge":
                        holder.redeemCodeText.setVisibility(View.VISIBLE);
                        break;
                    case "refund":
                        holder.redeemCodeText.setVisibility(View.INVISIBLE);
                        break;
                }
            }
            holder.rootView.setLayoutParams(lp);
        }


        /**
         * Appends the suffix " (换乘)" only when the record is a transfer and
         * NfcUtil.needTransferInfo accepts its ride kind; the suffix alone is drawn in dim gray at
         * 14 dp.
         */
        private static void setRideKindText(TextView rideKindText, NFCTransEntity record) {
            String rideKind = NfcUtil.getRideKindString(record.ride_kind);
            if (record.is_transfer && NfcUtil.needTransferInfo(record.ride_kind)) {
                rideKind += " (换乘)";
                SpannableString spannableString = new SpannableString(rideKind);
                spannableString.setSpan(new ForegroundColorSpan(rideKindText.getResources().getColor(R.color.dim_gray)),
                        rideKind.indexOf(" (换乘)"), rideKind.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new AbsoluteSizeSpan(CKUtil.dip2px(14.0f)),
                        rideKind.indexOf(" (换乘)"), rideKind.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                rideKindText.setText(spannableString);
            } else {
                rideKindText.setText(rideKind);
            }
        }

        @Override
        public long getItemId() {
            return -1;
        }


        /**
         * Looks up the row's views once; the amount text is drawn fake bold for every row.
         */
        public final static class TransactionViewHolder extends SimpleViewHolder {
            View rootView;
            TextView rideKindText;
            TextView timeText;
            TextView balanceText;
            TextView amountText;
            TextView redeemCodeText;

            TransactionViewHolder(View view) {
                super(view);
                rootView = view.findViewById(R.id.cellRootView);
                rideKindText = (TextView) view.findViewById(R.id.tvRideKind);
                timeText = (TextView) view.findViewById(R.id.tvTime);
                balanceText = (TextView) view.findViewById(R.id.tvBalance);
                amountText = (TextView) view.findViewById(R.id.tvAmount);
                redeemCodeText = (TextView) view.findViewById(R.id.tvRedeemCode);
                amountText.getPaint().setFakeBoldText(true);
            }
        }

    }
}
