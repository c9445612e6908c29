/*
 * Shows post messages in a SimpleRecyclerView with sticky day headers, a tappable load-more footer
 * and one cell per message. The host feeds pages through addData, which wraps each entity in a
 * PostMsgCell and installs the section header provider on the first call. Load-more requests from
 * the list or the footer, cell taps and the running scroll offset all go out through the one
 * PostMsgListener set with setEventListener. refreshFooterView with arguments switches the footer
 * between its text and no-more states, while the no-argument form scrolls back to the top. Each
 * cell formats its own avatar, name span, thumbnail, relative time and unread marker when bound.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garmetro.map.R;
import com.garmetro.map.activity.post.PostsForUserActivity;
import com.garmetro.map.entity.posts.PostMsgListResultEntity;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.post.PostUserIconView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jaychang.srv.SimpleRecyclerView;
import com.jaychang.srv.SimpleCell;
import com.jaychang.srv.SimpleViewHolder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PostMsgListView extends FrameLayout implements com.jaychang.srv.OnLoadMoreListener, SimpleCell.OnCellClickListener<PostMsgListResultEntity.PostMsgEntity> {
    /**
     * Set by the first addData call, so the header provider is handed to the list once however
     * many pages arrive.
     */
    private boolean sectionHeaderAdded;
    private SimpleRecyclerView recyclerView;
    private ListFooterView footerView;
    private PostMsgListener eventListener;

    /**
     * Tells the list where sticky headers go and builds them: neighbouring entities are compared
     * with isSameSection, and a header view is requested at each boundary.
     */
    private com.jaychang.srv.decoration.SectionHeaderProvider<PostMsgListResultEntity.PostMsgEntity> sectionHeaderCallback = new com.jaychang.srv.decoration.SimpleSectionHeaderProvider<PostMsgListResultEntity.PostMsgEntity>() {
        // Messages from today and yesterday are grouped per day; everything older forms one section
        @Override
        public boolean isSameSection(PostMsgListResultEntity.PostMsgEntity entity1, PostMsgListResultEntity.PostMsgEntity entity2) {
            // Midnight at the start of yesterday, read from the current clock on every call, so
            // section boundaries move once the day changes.
            Calendar calendar = Calendar.getInstance();
            CKUtil.clearCalendar(calendar, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            long yesterdayLong = calendar.getTimeInMillis();

            calendar.setTimeInMillis(entity1.ts);
            CKUtil.clearCalendar(calendar, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND);
            long day1Long = calendar.getTimeInMillis();

            calendar.setTimeInMillis(entity2.ts);
            CKUtil.clearCalendar(calendar, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND);
            long day2Long = calendar.getTimeInMillis();

            // Example: entity1 today 09:00 and entity2 yesterday 20:00 have different day starts,
            // so a new header begins; entity1 three days ago and entity2 five days ago both fall
            // before yesterdayLong, so they share one section.
            if (entity2.ts >= yesterdayLong) {
                return day1Long == day2Long;
            } else {
                return entity1.ts < yesterdayLong;
            }
        }

        @Override
        public View getSectionHeaderView(PostMsgListResultEntity.PostMsgEntity entity, int position) {
            // Inflated without a parent, so the layout params of the XML root are not applied; the
            // label uses the same midnight boundaries as isSameSection to pick today, yesterday or
            // earlier.
            View headerRoot = LayoutInflater.from(getContext()).inflate(R.layout.view_post_msg_list_header_cell, null,
                    false);
            TextView headerText = (TextView) headerRoot.findViewById(R.id.tvHeaderText);
            Calendar calendar = Calendar.getInstance();
            CKUtil.clearCalendar(calendar, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND);
            long todayLong = calendar.getTimeInMillis();
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            long yesterdayLong = calendar.getTimeInMillis();
            if (entity.ts >= todayLong) {
                headerText.setText(getContext().getString(R.string.today));
            } else if (entity.ts >= yesterdayLong) {
                headerText.setText(getContext().getString(R.string.yesterday));
            } else {
                headerText.setText(getContext().getString(R.string.earlier));
            }
            return headerRoot;
        }

        @Override
        public int getSectionHeaderMarginTop(PostMsgListResultEntity.PostMsgEntity dataPoI, int position) {
            return 0;
        }

        @Override
        public boolean isSticky() {
            return true;
        }
    };

    public PostMsgListView(Context context) {
        this(context, null);
    }

    public PostMsgListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout must be inflated before initView so findViewById can find the list; setAction
     * then attaches listeners to that list.
     */
    public PostMsgListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_post_msg_list, this);
        initView();
        setAction();
    }

    private void initView() {
        this.recyclerView = findViewById(R.id.listView);
        initListAdapter();
    }

    /**
     * The footer also serves as a retry button: a tap calls onLoadMore, the same path the list
     * takes when it reaches the end.
     */
    private void initListAdapter() {
        this.footerView = new ListFooterView(getContext());
        this.footerView.setOnSingleClickListener(new SingleClickListener(500) {
            @Override
            public void onSingleClick(View v) {
                onLoadMore();
            }
        });
        this.recyclerView.setLoadMoreView(this.footerView);
        // Whether or not the footer already has params, it ends up full width and
        // cell_images_staggered_footer_height tall.
        ViewGroup.LayoutParams param = this.footerView.getLayoutParams();
        if (param == null) {
            param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelOffset(R.dimen.cell_images_staggered_footer_height));
        } else {
            param.width = ViewGroup.LayoutParams.MATCH_PARENT;
            param.height = getResources().getDimensionPixelOffset(R.dimen.cell_images_staggered_footer_height);
        }
        this.footerView.setLayoutParams(param);
    }

    private void setAction() {
        this.recyclerView.setOnLoadMoreListener(this);
        // scrollY is a running sum of every dy since this listener was added and is never reset
        // when data is added, so listeners get a cumulative offset rather than the last delta.
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            int scrollY = 0;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrollY += dy;
                if (null != eventListener) {
                    eventListener.onScrolled(scrollY);
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    public void setEventListener(PostMsgListener eventListener) {
        this.eventListener = eventListener;
    }

    public boolean isEmpty() {
        return this.recyclerView.isEmpty();
    }

    /**
     * Cells are appended in the order given, and sections come only from comparing neighbours, so
     * that order decides where headers appear.
     */
    public void addData(List<PostMsgListResultEntity.PostMsgEntity> dataList) {
        for (PostMsgListResultEntity.PostMsgEntity entity : dataList) {
            PostMsgCell postMsgCell = new PostMsgCell(entity, new PostMsgCell.UploaderClickListener() {
                @Override
                public void onUploaderIconClicked(int position, PostMsgListResultEntity.PostMsgEntity msgEntity) {
                    // The user's posts screen opens only when the message carries a user.
                    if (msgEntity.user != null) {
                        PostsForUserActivity.StartActivity(getContext(), msgEntity.user);
                    }
                }
            });
            postMsgCell.setOnCellClickListener(this);
            this.recyclerView.addCell(postMsgCell);
        }
        // An empty list still installs the header provider on the first call.
        if (!sectionHeaderAdded) {
            sectionHeaderAdded = true;
            this.recyclerView.setSectionHeader(sectionHeaderCallback);
        }
    }

    public void refreshFooterView(boolean showLoading, int stringRes, boolean enableClick, boolean noMore) {
        if (this.footerView == null) {
            return;
        }
        // noMore wins: when it is true, showLoading, stringRes and enableClick are ignored.
        if (noMore) {
            this.footerView.showNoMoreView();
        } else {
            this.footerView.showText(showLoading, stringRes, enableClick);
        }
    }

    /**
     * Posts a smooth scroll to the first item 100 ms later instead of scrolling at once; the
     * footer is left unchanged.
     */
    public void refreshFooterView() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (recyclerView != null) {
                    recyclerView.smoothScrollToPosition(0);
                }
            }
        }, 100);
    }

    @Override
    public void onCellClicked(PostMsgListResultEntity.PostMsgEntity postMsgEntity) {
        if (this.eventListener != null) {
            this.eventListener.onItemClick(postMsgEntity);
        }
    }

    @Override
    public void onLoadMore() {
        if (this.eventListener != null) {
            this.eventListener.onLoadMoreRequested();
        }
    }

    @Override
    public boolean shouldLoadMore() {
        return true;
    }

    /**
     * One message row; it keeps the entity as its item along with the uploader listener that
     * addData supplies.
     */
    public static final class PostMsgCell extends SimpleCell {

        UploaderClickListener uploaderListener;

        PostMsgCell(PostMsgListResultEntity.PostMsgEntity msgEntity, UploaderClickListener listener) {
            super(msgEntity);
            this.uploaderListener = listener;
        }

        @Override
        public void onBindViewHolder(final SimpleViewHolder holder, int position, Context context, Object payload) {
            // The cast holds because onCreateViewHolder always builds a PostMsgViewHolder.
            bindCell((PostMsgViewHolder) holder, position);
        }

        private void bindCell(PostMsgViewHolder holder, final int position) {
            // Keeps this holder out of RecyclerView's reuse pool, so the row keeps the sizes and
            // listeners bound here.
            holder.setIsRecyclable(false);
            final PostMsgListResultEntity.PostMsgEntity msgEntity = (PostMsgListResultEntity.PostMsgEntity) getItem();
            // position is the value at bind time and is passed to the listener unchanged.
            holder.uploaderIcon.setOnClickListener(new SingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (uploaderListener != null) {
                        uploaderListener.onUploaderIconClicked(position, msgEntity);
                    }
                }
            });

            // The view is the icon size plus the border on each side: an 88 px icon with a 4 px
            // border gives a 96 px square; v_type 0 passes 0.5f to dip2px, any other value 2f.
            int uploaderIconSize = CKUtil.dip2px(44);
            int uploaderBorderSize = CKUtil.dip2px(msgEntity.user.v_type == 0 ? 0.5f : 2f);
            int uploaderTotalSize = uploaderIconSize + (2 * uploaderBorderSize);
            RelativeLayout.LayoutParams uploadIconLayoutParam = (RelativeLayout.LayoutParams)
                    holder.uploaderIcon.getLayoutParams();
            uploadIconLayoutParam.height = uploaderTotalSize;
            uploadIconLayoutParam.width = uploaderTotalSize;
            holder.uploaderIcon.setLayoutParams(uploadIconLayoutParam);
            holder.uploaderIcon.setImageUrl(msgEntity.user.avatar, msgEntity.user.v_type, uploaderIconSize,
                    uploaderBorderSize, CKUtil.dip2px(16));

            // Colour and bold cover characters 0 to the nickname's length of the formatted string,
            // so they mark the name only when the format puts the nickname first.
            SpannableStringBuilder nameSpan = new SpannableStringBuilder(holder.nameText.getResources()
                    .getString(R.string.post_msg_list_nickname, msgEntity.user.nickname));
            int nameColor = holder.nameText.getResources()
                    .getColor(msgEntity.user.v_type == 10 ? R.color.color_945A04 : R.color.taupe);
            int nameLength = msgEntity.user.nickname.length();
            nameSpan.setSpan(new ForegroundColorSpan(nameColor), 0, nameLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            nameSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, nameLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.nameText.setText(nameSpan);

            // The thumbnail is requested at the same pixel size as the avatar icon.
            FrescoManager.setImageUri(holder.postImage, msgEntity.post.thumbnail, uploaderIconSize, uploaderIconSize, null);

            // Three boundaries: midnight today, midnight yesterday, and midnight on 1 January of
            // yesterday's year; set leaves the already-cleared milliseconds at zero.
            Calendar calendar = Calendar.getInstance();
            CKUtil.clearCalendar(calendar, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND);
            long todayLong = calendar.getTimeInMillis();
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            long yesterdayLong = calendar.getTimeInMillis();
            calendar.set(calendar.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
            long samYearLong = calendar.getTimeInMillis();

            SimpleDateFormat dateFormat;
            Date date = new Date(msgEntity.ts);
            StringBuilder timeStr = new StringBuilder();
            // Today and yesterday show a word plus the time; older timestamps from 1 January
            // onward show month, day and time; anything earlier adds the year.
            if (msgEntity.ts >= todayLong) {
                timeStr.append(holder.timeText.getResources().getString(R.string.today) + " ");
                dateFormat = new SimpleDateFormat("HH:mm");
            } else if (msgEntity.ts >= yesterdayLong) {
                timeStr.append(holder.timeText.getResources().getString(R.string.yesterday) + " ");
                dateFormat = new SimpleDateFormat("HH:mm");
            } else if (msgEntity.ts >= samYearLong) {
                dateFormat = new SimpleDateFormat("MM月dd日 HH:mm");
            } else {
                dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
            }
            timeStr = timeStr.append(dateFormat.format(date));
            holder.timeText.setText(timeStr.toString());

            // Unread messages show the read-tips marker; read ones hide it with GONE, which also
            // frees its space.
            holder.readTipsImage.setVisibility(msgEntity.is_read ? View.GONE : View.VISIBLE);
        }

        @Override
        public SimpleViewHolder onCreateViewHolder(ViewGroup parent, View cellView) {
            return createViewHolder(cellView);
        }

        private static PostMsgViewHolder createViewHolder(View cellView) {
            return new PostMsgViewHolder(cellView);
        }

        @Override
        public int getLayoutRes() {
            return R.layout.cell_post_msg_list;
        }

        @Override
        public long getItemId() {
            return -1;
        }

        /**
         * Looks up the row's views once per holder from cell_post_msg_list.
         */
        public static final class PostMsgViewHolder extends SimpleViewHolder {
            PostUserIconView uploaderIcon;
            TextView nameText;
            TextView timeText;
            SimpleDraweeView postImage;
            SimpleDraweeView readTipsImage;

            PostMsgViewHolder(View itemView) {
                super(itemView);
                this.uploaderIcon = (PostUserIconView) itemView.findViewById(R.id.ivUploader);
                this.nameText = (TextView) itemView.findViewById(R.id.tvName);
                this.timeText = (TextView) itemView.findViewById(R.id.tvTime);
                this.postImage = (SimpleDraweeView) itemView.findViewById(R.id.ivPostImage);
                this.readTipsImage = (SimpleDraweeView) itemView.findViewById(R.id.ivReadTips);
            }
        }

        public interface UploaderClickListener {
            void onUploaderIconClicked(int position, PostMsgListResultEntity.PostMsgEntity postMsgEntity);
        }
    }

    /**
     * Host callbacks; each is invoked only while a listener is set, and onScrolled receives the
     * cumulative offset.
     */
    public interface PostMsgListener {

        void onLoadMoreRequested();

        void onItemClick(PostMsgListResultEntity.PostMsgEntity dataPoi);

        void onScrolled(int y);
    }
}
