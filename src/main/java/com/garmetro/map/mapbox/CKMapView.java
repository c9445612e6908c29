/*
 * Extends the map view with overlays raised above the map: a ruler added at construction, a
 * compass tips bubble inflated on demand beside the compass, and an entrance image placed under
 * the logo. The ruler and compass are linked, because a change in the ruler's bottom edge resets
 * the compass top margin to that edge. A global layout listener, registered only while attached,
 * re-places the tips bubble after each layout. Ruler visibility, ruler drawing and compass margins
 * need the map, which initRulerView stores; calls made before then are stored or skipped. The
 * style setters defer through getMapAsync so the style lands once the map is ready.
 */
package com.garmetro.map.mapbox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.GravityCompat;

import com.garmetro.map.R;
import com.garmetro.map.manager.AppPreferences;
import com.garmetro.map.mapbox.style.MapStyle;
import com.garmetro.map.mapbox.style.MapStyleManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.RulerView;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.mapbox.mapboxsdk.maps.widgets.CompassView;

public class CKMapView extends MapView {
    /**
     * Elevation given to the ruler, logo, compass and entrance image so they draw above the map's
     * other children.
     */
    public static final float OVERLAY_Z = 1000f;

    private MapboxMap mapboxMap;
    private RulerView rulerView;
    /**
     * The flag and the margins are kept so that settings made before initRulerView can be applied
     * once the map arrives. The margins are stored in the order left, top, right, bottom.
     */
    private boolean rulerEnabled = false;
    private int[] rulerMargins = {0, 0, 0, 0};

    private View compassTipsView;
    /**
     * Null until the tips bubble is first requested. The layout listener re-applies only a state
     * that has been set, and a null state lets the first request run.
     */
    private Boolean compassTipsShown;

    ImageView logoView;
    CompassView compassView;
    private ViewTreeObserver.OnGlobalLayoutListener compassLayoutListener;

    public CKMapView(Context context, MapboxMapOptions mapboxMapOptions) {
        super(context, mapboxMapOptions);
        init(context);
    }

    /**
     * Builds a view in code using the default style's zoom bounds, with rotation on, tilt off,
     * texture mode on, and the SDK logo and attribution hidden.
     */
    public static CKMapView createInstance(Context context) {
        MapStyle mapStyle = MapStyleManager.getInstance().getDefaultStyle();
        MapboxMapOptions options = MapboxMapOptions.createFromAttributes(context, null)
                .crossSourceCollisions(false)
                .debugActive(false)
                .minZoomPreference(mapStyle.minZoom)
                .maxZoomPreference(mapStyle.maxZoom)
                .rotateGesturesEnabled(true)
                .tiltGesturesEnabled(false)
                .textureMode(true)
                .debugActive(false)
                .logoEnabled(false)
                .logoMargins(new int[]{0, 0, 0, 0})
                .logoGravity(Gravity.TOP | Gravity.START)
                .attributionEnabled(false);
        return new CKMapView(context, options);
    }

    public CKMapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public CKMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CKMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        int cpuCoreNum = CKUtil.getCPUCoreNum();
        // Caps drawing at 60 frames per second on devices with more than four cores and at 30
        // otherwise. For example, 4 cores gives 30 and 8 cores gives 60.
        setMaximumFps(cpuCoreNum > 4 ? 60 : 30);

        rulerView = new RulerView(context);
        int rulerPadding = CKUtil.dip2px(5.0F);
        rulerView.setPadding(rulerPadding, rulerPadding, rulerPadding, rulerPadding);
        rulerView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int lastLeft, int lastTop, int lastRight, int lastBottom) {
                // Only a move of the ruler's bottom edge matters, since the compass top margin is
                // taken from that edge.
                if (lastBottom != bottom) {
                    updateCompassMargins();
                }
            }
        });
        rulerView.setZ(OVERLAY_Z);
        // A view built in code usually has no layout params yet, so WRAP_CONTENT params are made.
        // Gravity END with no vertical part puts the ruler in the top end corner.
        FrameLayout.LayoutParams rulerViewLayoutParams = (FrameLayout.LayoutParams) rulerView.getLayoutParams();
        if (rulerViewLayoutParams == null) {
            rulerViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        rulerViewLayoutParams.gravity = GravityCompat.END;
        rulerView.setLayoutParams(rulerViewLayoutParams);
        addView(rulerView);

        //setting the logoView and compassView z value to be on the top of other views
        logoView = findViewById(R.id.logoView);
        logoView.setZ(OVERLAY_Z);

        compassView = findViewById(R.id.compassView);
        compassView.setZ(OVERLAY_Z);
        // Re-applies the current state with forced set, so the bubble is measured again against
        // the compass's latest size and margins after every layout pass.
        compassLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (compassTipsShown != null) {
                    updateBubbleMapCompassTipsView(compassTipsShown, true);
                }
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal in onDetachedFromWindow, so the listener is active only while
        // the view is in a window.
        getViewTreeObserver().addOnGlobalLayoutListener(compassLayoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The compass is detached before its parent, so only this view still reaches the window's
        // observer here.
        getViewTreeObserver().removeOnGlobalLayoutListener(compassLayoutListener);
        super.onDetachedFromWindow();
    }

    /**
     * Stores the map first, then applies the saved visibility and margins, draws the ruler and
     * moves the compass under it.
     */
    public void initRulerView(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        rulerView.setVisibility(rulerEnabled ? View.VISIBLE : View.GONE);
        setRulerMargins(rulerMargins[0], rulerMargins[1], rulerMargins[2], rulerMargins[3]);
        rulerView.updateRulerView(mapboxMap);
        updateCompassMargins();
    }

    /**
     * Before initRulerView only the flag is stored, and initRulerView applies it later.
     */
    public void setRulerEnable(boolean enable) {
        rulerEnabled = enable;
        if (mapboxMap != null) {
            rulerView.setVisibility(rulerEnabled ? View.VISIBLE : View.GONE);
            rulerView.updateRulerView(mapboxMap);
        }
    }

    /**
     * Margins are saved even if the ruler is absent. The params are changed in place and no layout
     * is requested here, so they take effect on the next layout pass.
     */
    public void setRulerMargins(int left, int top, int right, int bottom) {
        rulerMargins[0] = left;
        rulerMargins[1] = top;
        rulerMargins[2] = right;
        rulerMargins[3] = bottom;
        if (rulerView != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rulerView.getLayoutParams();
            layoutParams.setMargins(left, top, right, bottom);
        }
    }

    /**
     * Draws only when the ruler is enabled. It uses the map stored by initRulerView, so it relies
     * on initRulerView having run first.
     */
    public void updateRulerView() {
        if (rulerEnabled) {
            rulerView.updateRulerView(mapboxMap);
        }
    }

    public int getRulerMarginLeft() {
        return rulerMargins[0];
    }

    public int getRulerMarginTop() {
        return rulerMargins[1];
    }

    public int getRulerMarginRight() {
        return rulerMargins[2];
    }

    public int getRulerMarginBottom() {
        return rulerMargins[3];
    }

    /**
     * Keeps the compass's left and right margins, sets its top margin to the ruler's bottom in
     * pixels and its bottom margin to 0. For example, a ruler ending at 60 px puts the compass top
     * at 60 px.
     */
    public void updateCompassMargins() {
        if (null == mapboxMap) { return; }

        UiSettings uiSettings = mapboxMap.getUiSettings();
        uiSettings.setCompassMargins(uiSettings.getCompassMarginLeft(), rulerView.getBottom(), uiSettings.getCompassMarginRight(), 0);
    }

    /**
     * Swaps the logo drawable and pads it by 5 dp on every side.
     */
    public void updateLogoImage(int imageRes) {
        logoView.setImageResource(imageRes);
        int padding = CKUtil.dip2px(5.0F);
        logoView.setPadding(padding, padding, padding, padding);
    }

    void updateBubbleMapCompassTipsView(boolean newState) {
        updateBubbleMapCompassTipsView(newState, false);
    }

    /**
     * The state is recorded before the visibility check. So a pending true survives while the
     * compass is hidden, and the layout listener shows the bubble once the compass becomes
     * visible.
     */
    private void updateBubbleMapCompassTipsView(boolean newState, boolean forced) {
        // Repeats of the same state are skipped unless forced; a null state means nothing has been
        // requested yet, so the first call always runs.
        if (compassTipsShown != null && compassTipsShown == newState && !forced) { return; }

        compassTipsShown = newState;

        if (AppPreferences.isMapCompassTipsEnabled() && newState && compassView.getVisibility() == View.VISIBLE) {
            int viewHeight = getResources().getDimensionPixelSize(R.dimen.bubble_map_compass_tips_height);

            if (null == compassTipsView) {
                // Inflated once and reused afterwards; its layout params are built below because
                // no parent is given here.
                compassTipsView = LayoutInflater.from(getContext()).inflate(R.layout.bubble_map_compass_tips, null);
                compassTipsView.findViewById(R.id.awesomeClose).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing turns the tips preference off for good and then hides the
                        // bubble.
                        AppPreferences.disableMapCompassTips();
                        updateBubbleMapCompassTipsView(false, true);
                    }
                });
                compassTipsView.setClickable(true);

                FrameLayout.LayoutParams compassLayoutParams = (FrameLayout.LayoutParams) compassView.getLayoutParams();

                // Copies the compass's gravity and margins so the bubble is anchored to the same
                // corner, then fixes its height to the tips dimension.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(compassLayoutParams);
                layoutParams.height = viewHeight;
                layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                // Centres the bubble vertically on the compass. For example, a 48 px compass and a
                // 32 px bubble give (48 - 32) / 2 = 8 px added to the top margin. The extra half
                // compass width on the right margin puts the bubble's end under the compass
                // centre.
                int padding = (compassView.getHeight() - getResources().getDimensionPixelSize(R.dimen.bubble_map_compass_tips_height)) / 2;
                layoutParams.rightMargin = compassLayoutParams.rightMargin + compassView.getWidth() / 2;
                layoutParams.topMargin = compassLayoutParams.topMargin + padding;

                // Inserts the bubble just before the compass in child order so the compass draws
                // over it. If the compass is not a direct child, index stays -1 and addView
                // appends the bubble at the end.
                int index = -1;
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (child == compassView) {
                        index = i;
                        break;
                    }
                }
                addView(compassTipsView, index, layoutParams);
            } else {
                // An existing bubble is re-measured against the compass on every call, which the
                // forced calls from the layout listener rely on.
                FrameLayout.LayoutParams compassLayoutParams = (FrameLayout.LayoutParams) compassView.getLayoutParams();

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(compassLayoutParams);
                layoutParams.height = viewHeight;
                layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                int padding = (compassView.getHeight() - getResources().getDimensionPixelSize(R.dimen.bubble_map_compass_tips_height)) / 2;
                layoutParams.rightMargin = compassLayoutParams.rightMargin + compassView.getWidth() / 2;
                layoutParams.topMargin = compassLayoutParams.topMargin + padding;
                compassTipsView.setLayoutParams(layoutParams);
            }
            compassTipsView.setVisibility(View.VISIBLE);
        } else if (compassTipsView != null) {
            compassTipsView.setVisibility(GONE);
        }
    }

    /**
     * Null until the entrance is first shown.
     */
    private ImageView pc2018EntranceView;

    /**
     * Mapbox 5 fragments: the map takes the style's URL once it is ready.
     */
    public void setStyle(final MapStyle mapStyle) {
        // The style is applied in the ready callback, which may run after this method returns.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap map) {
                map.setStyle(new Style.Builder().fromUri(mapStyle.styleUrl));
            }
        });
    }

    /**
     * Mapbox 5 fragments: the map takes a style given as JSON (an offline tile's style).
     */
    public void setStyleJSON(final String styleJson) {
        // Same deferral as setStyle, but the style is read from JSON text instead of a URL.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap map) {
                map.setStyle(new Style.Builder().fromJson(styleJson));
            }
        });
    }

    /**
     * The 2018 campaign entrance, an image under the logo; made the first time it is shown.
     */
    public void updatePC2018EntranceView(boolean show) {
        // A hide request before the image exists does nothing, so the image is never built just to
        // be hidden.
        if (pc2018EntranceView == null) {
            if (!show) {
                return;
            }
            pc2018EntranceView = new ImageView(getContext());
            pc2018EntranceView.setImageResource(R.drawable.pc2018_entrance);
            pc2018EntranceView.setZ(OVERLAY_Z);
            addView(pc2018EntranceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Placed from the logo's current params right after it is added, so it starts under
            // the logo.
            resetPC2018EntranceMargins((FrameLayout.LayoutParams) logoView.getLayoutParams());
        }
        pc2018EntranceView.setVisibility(show ? VISIBLE : GONE);
    }

    public void setPC2018EntranceViewClickListener(View.OnClickListener listener) {
        // A listener given before the image exists is dropped, so this must follow the first
        // updatePC2018EntranceView(true).
        if (pc2018EntranceView != null) {
            pc2018EntranceView.setOnClickListener(listener);
        }
    }

    /**
     * Keeps the entrance right below the logo, whose margins the fragment moves.
     */
    public void resetPC2018EntranceMargins(FrameLayout.LayoutParams logoLayoutParams) {
        if (pc2018EntranceView == null) {
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pc2018EntranceView.getLayoutParams();
        lp.gravity = logoLayoutParams.gravity;
        lp.leftMargin = logoLayoutParams.leftMargin;
        // Takes the larger of the logo's measured height and its layout height, since before
        // layout getHeight is 0 and a WRAP_CONTENT height is negative. For example, a 40 px logo
        // with a top margin of 12 gives the entrance a top margin of 52.
        lp.topMargin = logoLayoutParams.topMargin + Math.max(logoView.getHeight(), logoLayoutParams.height);
        pc2018EntranceView.setLayoutParams(lp);
    }
}
