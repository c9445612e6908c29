/*
 * A scrolling picker that stacks one fixed-height TextView per item and snaps the nearest row into
 * a highlighted middle slot. One of the items setters must run first: it pads the list with blank
 * rows, sizes rows and view from the given height, and builds the rows. Lifting a finger starts a
 * polling task that waits for scrolling to stop, rounds the offset to a row boundary, updates
 * selectedIndex and notifies the listener. The background is replaced by a drawable that paints a
 * translucent rounded band over the middle slot.
 */
package com.garmetro.map.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garmetro.map.utils.CKUtil;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends ScrollView {
    public static final String TAG = WheelView.class.getSimpleName();

    /**
     * Set on every scroll change but not read anywhere in this class.
     */
    private int scrollDirection = -1;
    private static final int SCROLL_DOWN = 1;
    private static final int SCROLL_UP = 0;
    private static final int SCROLL_IDLE = 1;
    Paint paint;
    int[] selectedAreaBorder;
    Runnable scrollerTask;
    /**
     * Scroll offset recorded at the previous poll, compared with the current one to detect that
     * scrolling has stopped.
     */
    int scrollPosition;
    int scrollCheckDelay;
    int itemHeight;
    /**
     * Index into the padded row list, so it includes paddingCount; getSeletedIndex subtracts it
     * again.
     */
    int selectedIndex;
    /**
     * Width used for the highlight band, taken from the display and then from the view's own width
     * once it is sized.
     */
    int screenWidth;
    int paddingCount;
    /**
     * Rows visible at once: the middle slot plus paddingCount rows above and below it.
     */
    int visibleCount;
    private List<Spannable> spannableItems;
    private List<String> stringItems;
    private LinearLayout contentLayout;
    private OnSelectedListener listener;

    private Context context;


    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        stringItems = new ArrayList<String>();
        spannableItems = new ArrayList<Spannable>();
        paddingCount = 1;
        selectedIndex = 1;
        scrollCheckDelay = 50;
        itemHeight = 0;
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        stringItems = new ArrayList<String>();
        spannableItems = new ArrayList<Spannable>();
        paddingCount = 1;
        selectedIndex = 1;
        scrollCheckDelay = 50;
        itemHeight = 0;
        init(context);
    }

    public WheelView(Context context) {
        super(context);
        stringItems = new ArrayList<String>();
        spannableItems = new ArrayList<Spannable>();
        paddingCount = 1;
        selectedIndex = 1;
        scrollCheckDelay = 50;
        itemHeight = 0;
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setVerticalScrollBarEnabled(false);
        // LinearLayout内容布局
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout);
        // Polls while scrolling continues and snaps once it stops. Example with itemHeight 40 and
        // paddingCount 1: offset 130 gives remainder 10 and divided 3, so it scrolls to 120 and
        // selects 4; offset 150 gives remainder 30 > 20, so it scrolls to 160 and selects 5.
        // itemHeight stays 0 until an items setter runs, so this arithmetic assumes one has.
        scrollerTask = new Runnable() {
            public void run() {
                int newY = WheelView.this.getScrollY();
                // The offset did not change during the last scrollCheckDelay ms, so scrolling has
                // stopped.
                if (scrollPosition - newY == 0) {
                    final int remainder = scrollPosition % itemHeight;
                    final int divided = scrollPosition / itemHeight;
                    // Already on a row boundary, so no scroll is needed and the callback fires at
                    // once.
                    if (remainder == 0) {
                        selectedIndex = divided + paddingCount;
                        onSelectedCallBack();
                    } else {
                        if (remainder > itemHeight / 2) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    WheelView.this.smoothScrollTo(0, scrollPosition - remainder + itemHeight);
                                    selectedIndex = divided + paddingCount + 1;
                                    onSelectedCallBack();
                                }
                            });

                        } else {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    WheelView.this.smoothScrollTo(0, scrollPosition - remainder);
                                    selectedIndex = divided + paddingCount;
                                    onSelectedCallBack();
                                }
                            });
                        }
                    }
                } else {
                    // Still moving: record the new offset and check again in scrollCheckDelay ms.
                    scrollPosition = WheelView.this.getScrollY();
                    postDelayed(scrollerTask, scrollCheckDelay);
                }
            }
        };
    }

    /**
     * Takes an index among the real items. Scrolling to index * itemHeight brings row paddingCount
     * + index into the middle slot; selectedIndex changes at once, no callback fires, and the
     * scroll is posted so it runs on a later pass of the UI thread.
     */
    public void setSelectedIndex(final int index) {
        selectedIndex = paddingCount + index;
        post(new Runnable() {
            public void run() {
                WheelView.this.smoothScrollTo(0, index * itemHeight);
            }
        });
    }

    public int getSeletedIndex() {
        return selectedIndex - paddingCount;
    }

    /**
     * Height is in dp and is split evenly over visibleCount rows with integer division: for
     * example paddingCount 2 and 450 px gives 5 rows of 90 px. Each call adds a new TextView per
     * padded item to contentLayout.
     */
    public void setStringItems(List<String> items, int paddingCount, int height) {
        height = CKUtil.dip2px(height);
        this.visibleCount = paddingCount * 2 + 1;
        this.itemHeight = height / visibleCount;
        this.paddingCount = paddingCount;
        stringItems.clear();
        stringItems.addAll(items);
        // 前面和后面补全
        for (int i = 0; i < paddingCount; i++) {
            stringItems.add(0, "");
            stringItems.add("");
        }
        contentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
        // The cast requires the current layout params to be LinearLayout params; only the height
        // is changed and the existing width is kept.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.getLayoutParams();
        this.setLayoutParams(new LinearLayout.LayoutParams(lp.width, height));
        for (String item : stringItems) {
            TextView itemTV = createTextView();
            itemTV.setText(item);
            contentLayout.addView(itemTV);
        }
    }

    /**
     * Same sizing and padding as setStringItems, for styled text; one empty SpannableString
     * instance fills both ends of each padding pair.
     */
    public void setSpannableItems(List<Spannable> items, int paddingCount, int height) {
        height = CKUtil.dip2px(height);
        this.visibleCount = paddingCount * 2 + 1;
        this.itemHeight = height / visibleCount;
        this.paddingCount = paddingCount;
        spannableItems.clear();
        spannableItems.addAll(items);
        // 前面和后面补全
        for (int i = 0; i < paddingCount; i++) {
            SpannableString sb = new SpannableString("");
            spannableItems.add(0, sb);
            spannableItems.add(sb);
        }
        contentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, height));
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.getLayoutParams();
        this.setLayoutParams(new LinearLayout.LayoutParams(lp.width, height));
        for (Spannable item : spannableItems) {
            TextView itemTV = createTextView();
            itemTV.setText(item);

            contentLayout.addView(itemTV);
        }
    }

    private TextView createTextView() {
        TextView itemTV = new TextView(context);
        // Every row takes the current itemHeight, so rows made before a new height is computed
        // keep the old one.
        itemTV.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
        itemTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        itemTV.setGravity(Gravity.CENTER);
        return itemTV;
    }

    /**
     * Records the current offset as the baseline, then starts polling after scrollCheckDelay ms.
     */
    private void startScrollerTask() {
        scrollPosition = getScrollY();
        postDelayed(scrollerTask, scrollCheckDelay);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (t > oldt) {
            scrollDirection = SCROLL_DOWN;
        } else {
            scrollDirection = SCROLL_UP;
        }
    }

    /**
     * Top and bottom of the middle slot in content pixels: with itemHeight 50 and paddingCount 1
     * the band runs from 50 to 100. It is computed on the first call and reused after that.
     */
    private int[] obtainSelectedAreaBorder() {
        if (selectedAreaBorder == null) {
            selectedAreaBorder = new int[2];
            selectedAreaBorder[0] = itemHeight * paddingCount;
            selectedAreaBorder[1] = itemHeight * (paddingCount + 1);
        }
        return selectedAreaBorder;
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        if (screenWidth == 0) {
            // Needs context to be an Activity until onSizeChanged supplies the view's width.
            screenWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
        }
        if (paint == null) {
            paint = new Paint();
            paint.setColor(Color.parseColor("#ffffff"));
            paint.setAlpha(40);
            paint.setStrokeWidth(CKUtil.dip2px(1.0F));
        }

        background = new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                RectF rectF = new RectF();
                // The band spans the middle 80% of the width, from one tenth to nine tenths.
                rectF.set(screenWidth / 10, obtainSelectedAreaBorder()[0], screenWidth * 9 / 10, obtainSelectedAreaBorder()[1]);
                canvas.drawRoundRect(rectF, 25, 25, paint);
            }

            @Override
            public void setAlpha(int alpha) {

            }

            @Override
            public void setColorFilter(ColorFilter cf) {

            }

            @Override
            public int getOpacity() {
                return 0;
            }
        };
        super.setBackgroundDrawable(background);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Width comes from the view itself, then the band drawable is rebuilt with it.
        screenWidth = w;
        setBackgroundDrawable(null);
    }

    /**
     * Passes the padded selectedIndex, not the value getSeletedIndex returns.
     */
    private void onSelectedCallBack() {
        if (listener != null) {
            listener.onSelected(selectedIndex);
        }
    }


    @Override
    public void fling(int velocityY) {
        // Cuts the fling velocity to a third so a flick travels a shorter distance before the snap
        // runs.
        super.fling(velocityY / 3);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // Snapping starts only when the finger lifts, after which polling follows any fling
            // until it settles.
            startScrollerTask();
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refreshes the context used by createTextView and setBackgroundDrawable; it is cleared on
        // detach.
        context = getContext();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        context = null;
    }

    public void setOnWheelViewListener(OnSelectedListener onWheelViewListener) {
        listener = onWheelViewListener;
    }

    public interface OnSelectedListener {
        void onSelected(int selectedIndex);
    }
}
