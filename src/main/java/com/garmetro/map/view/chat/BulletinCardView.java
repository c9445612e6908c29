/*
 * Renders a bulletin card by inflating its layout into this FrameLayout and filling its title,
 * thumbnail, description and issue-date views from the entity passed to setBulletinEntity. Every
 * constructor runs the same inflate-and-lookup step, so the child views exist before any entity is
 * set. getBulletinEntity returns the last entity set, or null before the first call.
 */
package com.garmetro.map.view.chat;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.chat.ChatGroupBulletinEntity;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 群公告的视图控件
 */
public class BulletinCardView extends FrameLayout {
    private ChatGroupBulletinEntity bulletinEntity;
    private SimpleDraweeView        thumbnailView;
    private TextView                titleView;
    private TextView                descView;
    private TextView                issueDateView;
    /**
     * The pattern prints month, day and 24-hour time, for example 03月15日 14:05, in the device
     * default zone, which is why the instant is shifted before formatting.
     */
    private SimpleDateFormat        dateFormat    = new SimpleDateFormat("MM月dd日 HH:mm");

    public BulletinCardView(Context context) {
        super(context);
        initBulletinCard();
    }

    public BulletinCardView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initBulletinCard();
    }

    public BulletinCardView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBulletinCard();
    }

    /**
     * Stores the entity and then copies its fields into the views found by initBulletinCard.
     */
    public void setBulletinEntity(@NonNull ChatGroupBulletinEntity bulletinEntity) {
        this.bulletinEntity = bulletinEntity;

        titleView.setText(bulletinEntity.title);
        thumbnailView.setImageURI(bulletinEntity.thumbnail);
        descView.setText(bulletinEntity.desc);

        if(bulletinEntity.issueDate == null) {
            // INVISIBLE keeps the label's layout space, so the card keeps the same height whether
            // or not a bulletin has a date.
            issueDateView.setVisibility(INVISIBLE);
        } else {
            // 将UTC时间转换为中国时区时间
            issueDateView.setVisibility(VISIBLE);
            // getOffset at that instant includes any daylight-saving shift in force for the device
            // zone at the issue time.
            int localTimeZoneOffset = TimeZone.getDefault().getOffset(bulletinEntity.issueDate.longValue() * 1000L);
            // A fixed GMT+8 zone has a raw offset of 8 × 3600 × 1000 = 28,800,000 ms and no
            // daylight saving.
            int chineseTimeZoneOffset = TimeZone.getTimeZone("GMT+8").getRawOffset();
            // issueDate is in seconds, so it is multiplied by 1000 for milliseconds. The instant
            // is shifted by (GMT+8 minus device offset at that instant) so the default-zone formatter prints
            // GMT+8 wall-clock time. Example: on a UTC device, issueDate 0 becomes 8 hours later
            // and prints 01月01日 08:00.
            Date date = new Date((bulletinEntity.issueDate.longValue() * 1000L) + chineseTimeZoneOffset - localTimeZoneOffset);
            issueDateView.setText(dateFormat.format(date));
        }
    }

    @Nullable
    public ChatGroupBulletinEntity getBulletinEntity() {
        return bulletinEntity;
    }

    private void initBulletinCard() {
        // With attachToRoot true the returned view is this card itself, so the lookups below
        // search its inflated children.
        View view = LayoutInflater.from(this.getContext()).inflate(R.layout.view_bulletin, this, true);

        thumbnailView = (SimpleDraweeView) view.findViewById(R.id.unread_bulletin_thumbnail);
        titleView = (TextView) view.findViewById(R.id.unread_bulletin_title);
        descView = (TextView) view.findViewById(R.id.unread_bulletin_desc);
        issueDateView = (TextView) view.findViewById(R.id.unread_bulletin_issueDate);
    }
}
