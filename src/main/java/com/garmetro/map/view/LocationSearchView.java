/*
 * Builds a two-step location search header: one field picks a city or area, and a second field
 * searches points of interest (POIs) inside that choice. Each field has its own result panel, a
 * CityAndAreaSearchView and a BriefPoiSearchView. Clicking a field swaps which panel is shown and
 * which field holds focus and the keyboard. The POI field only opens once a city or area is
 * selected; until then a reminder is shown instead. The selected city and area and the device
 * location are kept in fields and sent to the POI panel as search conditions. Both panels call
 * back into this view, which forwards title clicks, POI clicks and feedback to the
 * LocationSearchListener.
 */
package com.garmetro.map.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.entity.BriefPoiEntity;
import com.garmetro.map.entity.CityEntity;
import com.garmetro.map.entity.RegionEntity;
import com.garmetro.map.manager.AreasManager;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

public class LocationSearchView extends FrameLayout implements BriefPoiSearchView.OnBriefPoiSearchListener, CityAndAreaSearchView.CityAndAreaSearchListener {

    private View titleBackView;
    private View titleRightView;
    private TextAwesome cityIconLeft;
    private EditText cityInputEt;
    private TextAwesome cityIconRight;
    private View cityAreaReminderView;

    private TextAwesome poiIconLeft;
    private EditText poiInputEt;
    private TextAwesome poiIconRight;
    /**
     * Set just before the city field is filled with the selected name, so that the next
     * afterTextChanged shrinks the field to fit the text. The watcher clears it after every
     * change, so later typing does not resize the field.
     */
    private boolean pendingCityInputWidthUpdate;

    private CityAndAreaSearchView citySearchResultView;
    private BriefPoiSearchView poiSearchResultView;

    private LocationSearchListener listener;

    /**
     * The user's current choice; either may be null, and when both are null the POI field stays
     * locked.
     */
    private CityEntity selectedCity;
    private AreaEntity selectedArea;

    /**
     * Filled by setLocationData; locationLatLng goes into every POI search condition built here.
     */
    private CityEntity locationCity;
    private AreaEntity locationArea;
    private LatLng locationLatLng;

    public LocationSearchView(Context context) {
        this(context, null);
    }

    public LocationSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocationSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflation must come first because initView looks up children of this layout. setAction
        // runs after initView because it uses the fields that initView assigns.
        inflate(context, R.layout.view_search_poi_brief, this);
        initView();
        setAction();
    }

    private void initView() {
        initTitle();
        initSearchBox();
        citySearchResultView = this.findViewById(R.id.citySearchResultView);
        poiSearchResultView = this.findViewById(R.id.poiBriefSearchResultView);
    }

    private void initTitle() {
        View layout = this.findViewById(R.id.relativeTitleLayout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        // Pushes the title row down by the status bar height so it is not drawn underneath the
        // status bar.
        layoutParams.topMargin = CKUtil.getStatusBarHeight(getContext());
        layout.setLayoutParams(layoutParams);

        titleBackView = this.findViewById(R.id.awesomeTitleBack);
        titleRightView = this.findViewById(R.id.buttonTitleRight);
    }

    private void initSearchBox() {
        cityIconLeft = this.findViewById(R.id.taCitySearchIconLeft);
        cityInputEt = this.findViewById(R.id.etCitySearch);
        cityIconRight = this.findViewById(R.id.taCitySearchIconRight);

        poiIconLeft = this.findViewById(R.id.taPoiSearchIconLeft);
        poiInputEt = this.findViewById(R.id.etPoiSearch);
        poiIconRight = this.findViewById(R.id.taPoiSearchIconRight);

        cityAreaReminderView = this.findViewById(R.id.tvCityAreaReminder);

        // If the view is created hidden, both fields are made non-focusable so neither takes focus
        // or opens the keyboard while unseen.
        if (this.getVisibility() != VISIBLE) {
            setSearchInputEtFocusable(this.cityInputEt, false);
            setSearchInputEtFocusable(this.poiInputEt, false);
        }
    }

    private void setAction() {
        // Every click goes through one SingleClickListener, whose switch dispatches on the view
        // id.
        titleBackView.setOnClickListener(singleClickListener);
        titleRightView.setOnClickListener(singleClickListener);
        cityInputEt.setOnClickListener(singleClickListener);
        cityIconLeft.setOnClickListener(singleClickListener);
        cityIconRight.setOnClickListener(singleClickListener);
        poiInputEt.setOnClickListener(singleClickListener);
        poiIconLeft.setOnClickListener(singleClickListener);
        poiIconRight.setOnClickListener(singleClickListener);
        cityInputEt.addTextChangedListener(cityInputWatcher);
        poiInputEt.addTextChangedListener(poiInputWatcher);
        citySearchResultView.setEventListener(this);
        poiSearchResultView.setEventListener(this);
        cityInputEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is handled; the result panel's return value says
                // whether the event was consumed. Other actions return false so the editor's
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    return citySearchResultView.onEditorActionSearch();
                }
                return false;
            }
        });
        poiInputEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    return poiSearchResultView.onEditorActionSearch();
                }
                return false;
            }
        });
    }

    public void setEventListener(LocationSearchListener listener) {
        this.listener = listener;
    }

    /**
     * A city counts only if AreasManager finds it and its status is not 30. Otherwise the city is
     * dropped and the area found for areaCode becomes the selected region. If neither resolves,
     * the region is cleared and the method returns before the POI search is touched, optionally
     * focusing the city field. Example: a city with status 30 plus a known area gives selectedCity
     * null and an AREA region, and the POI search is called with cityCode null.
     */
    public void setSelectedCityAndArea(String cityCode, String areaCode, boolean setFocus) {
        this.cityAreaReminderView.setVisibility(View.GONE);
        selectedCity = AreasManager.getCityEntity(cityCode);
        selectedArea = AreasManager.getAreaEntity(areaCode);
        if (selectedCity != null && selectedCity.status != 30) {
            citySearchResultView.setSelectedRegion(new RegionEntity(cityCode, RegionEntity.Type.CITY.getValue()));
        } else {
            // Nulling cityCode keeps the rejected city out of the POI search condition built
            // below.
            selectedCity = null;
            cityCode = null;
            if (selectedArea != null) {
                citySearchResultView.setSelectedRegion(new RegionEntity(areaCode, RegionEntity.Type.AREA.getValue()));
            } else {
                citySearchResultView.setSelectedRegion(null);
                if (setFocus) {
                    setCitySearchInputEtOnFocus();
                }
                return;
            }
        }
        // Re-sends the current trimmed POI text so the results refresh for the new region without
        // retyping.
        final String query = poiInputEt.getText().toString().trim();
        poiSearchResultView.onSearchConditionChanged(areaCode, cityCode, locationLatLng, query);
        if (setFocus) {
            setPoiSearchInputEtOnFocus();
        }
    }

    /**
     * A null position clears the location region and returns early, leaving the earlier
     * locationCity, locationArea and locationLatLng values untouched. A city is preferred over an
     * area, and unlike a selection it has no status check.
     */
    public void setLocationData(LatLng latLng, String cityCode, String areaCode) {
        if (latLng == null) {
            citySearchResultView.setLocationRegion(null);
            return;
        }

        locationCity = AreasManager.getCityEntity(cityCode);
        locationArea = AreasManager.getAreaEntity(areaCode);
        locationLatLng = latLng;
        if (locationCity != null) {
            citySearchResultView.setLocationRegion(new RegionEntity(cityCode, RegionEntity.Type.CITY.getValue()));
        } else if (locationArea != null) {
            citySearchResultView.setLocationRegion(new RegionEntity(areaCode, RegionEntity.Type.AREA.getValue()));
        } else {
            citySearchResultView.setLocationRegion(null);
        }
    }

    public void setGuessRegions(List<RegionEntity> guessRegions) {
        citySearchResultView.setGuessRegions(guessRegions);
    }

    /**
     * Gate for opening the POI field; a city alone or an area alone is enough.
     */
    private boolean hasSelectedCityOrArea() {
        return selectedCity != null || selectedArea != null;
    }

    /**
     * Prefers the city name, then the area name, then the generic hint. The hint shows the current
     * choice while the city field itself is emptied.
     */
    private String getCityAreaEtHintText() {
        if (selectedCity == null) {
            if (selectedArea == null) {
                return getResources().getString(R.string.city_area_search_hint_text);
            } else {
                return selectedArea.area;
            }
        } else {
            return selectedCity.city;
        }
    }

    /**
     * Same preference order as the hint, but gives an empty string when nothing is selected; it
     * fills the city field in POI mode.
     */
    private String getCityAreaEtText() {
        if (selectedCity == null) {
            if (selectedArea == null) {
                return "";
            } else {
                return selectedArea.area;
            }
        } else {
            return selectedCity.city;
        }
    }

    /**
     * Switches to city mode. The POI field is unfocused first, then both texts are cleared and the
     * POI panel is hidden. The city field takes focus last so the keyboard opens for it. Clearing
     * the city text fires cityInputWatcher, which resets the field to its maximum width.
     */
    private void setCitySearchInputEtOnFocus() {
        setSearchInputEtFocusable(poiInputEt, false);
        cityAreaReminderView.setVisibility(View.GONE);
        cityIconLeft.setText(R.string.fa_search_custom);
        cityIconLeft.setVisibility(VISIBLE);
        cityIconRight.setVisibility(GONE);
        cityInputEt.setHint(getCityAreaEtHintText());
        cityInputEt.setText("");
        poiIconLeft.setVisibility(GONE);
        poiIconRight.setVisibility(GONE);
        poiInputEt.setText("");
        citySearchResultView.setVisibility(VISIBLE);
        poiSearchResultView.setVisibility(GONE);
        setSearchInputEtFocusable(cityInputEt, true);
    }

    /**
     * Switches to POI mode. The pending flag must be set before setText, because setText fires
     * cityInputWatcher, which reads the flag to size the city field to the name. The POI field
     * takes focus last.
     */
    private void setPoiSearchInputEtOnFocus() {
        setSearchInputEtFocusable(cityInputEt, false);
        pendingCityInputWidthUpdate = true;
        cityInputEt.setText(getCityAreaEtText());
        cityIconLeft.setText(R.string.fa_custom_poi);
        cityIconRight.setVisibility(VISIBLE);
        poiIconLeft.setVisibility(VISIBLE);
        citySearchResultView.setVisibility(GONE);
        poiSearchResultView.setVisibility(VISIBLE);
        setSearchInputEtFocusable(poiInputEt, true);
    }

    /**
     * Acts only when the context is a BaseStatelessActivity; with any other context, focus and
     * keyboard are left unchanged. Both focusable flags are set on the way in because requestFocus
     * in touch mode needs focusableInTouchMode.
     */
    private void setSearchInputEtFocusable(EditText inputEt, boolean focusable) {
        if (inputEt == null) {
            return;
        }

        if (getContext() instanceof BaseStatelessActivity) {
            BaseStatelessActivity activity = (BaseStatelessActivity) getContext();
            if (focusable) {
                inputEt.setFocusable(true);
                inputEt.setFocusableInTouchMode(true);
                inputEt.requestFocus();
                activity.showKeyboard(inputEt);
            } else {
                inputEt.setFocusable(false);
                inputEt.clearFocus();
                activity.hideKeyboard(inputEt);
            }
        }
    }

    private TextWatcher cityInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every change sends the trimmed text to the city panel. An empty text resets the
            // field to the maximum width. A non-empty text resizes it only when the pending flag
            // is set, capped at the maximum. Example: with a maximum of 200px, a text measuring
            // 120px gives width 120, and one measuring 300px gives 200.
            final String query = s.toString().trim();
            citySearchResultView.onInputTextChanged(query);
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cityInputEt.getLayoutParams();
            final int maxWidth = getResources().getDimensionPixelSize(R.dimen.city_area_search_input_et_max_width);
            if (TextUtils.isEmpty(query)) {
                params.width = maxWidth;
            } else {
                if (pendingCityInputWidthUpdate) {
                    params.width = Math.min(maxWidth, CKUtil.getTextViewWidth(cityInputEt));
                }
            }
            cityInputEt.setLayoutParams(params);
            pendingCityInputWidthUpdate = false;
        }
    };

    private TextWatcher poiInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            final String query = s.toString().trim();
            // The clear icon shows only while there is non-blank text.
            poiIconRight.setVisibility(TextUtils.isEmpty(query) ? GONE : VISIBLE);
            // Search conditions are re-sent only when an area is selected, with the city code as
            // an empty string when no city is chosen. With only a city selected, typing here
            // starts no search.
            if (selectedArea != null) {
                poiSearchResultView.onSearchConditionChanged(selectedArea.areacode,
                        selectedCity == null ? "" : selectedCity.citycode, locationLatLng, query);
            }
        }
    };

    private SingleClickListener singleClickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View clickView) {
            switch (clickView.getId()) {
                case R.id.awesomeTitleBack:
                    if (listener != null) {
                        listener.onLocationSearchTitleLeftClicked();
                    }
                    break;
                case R.id.buttonTitleRight:
                    if (listener != null) {
                        // Passes the current selection, either part of which may be null.
                        listener.onLocationSearchTitleRightClicked(selectedCity, selectedArea);
                    }
                    break;
                case R.id.etCitySearch:
                case R.id.taCitySearchIconLeft:
                case R.id.taCitySearchIconRight:
                    setCitySearchInputEtOnFocus();
                    break;
                case R.id.etPoiSearch:
                case R.id.taPoiSearchIconLeft:
                    // Without a selection the POI field does not open; the reminder is shown
                    // instead.
                    if (hasSelectedCityOrArea()) {
                        setPoiSearchInputEtOnFocus();
                    } else {
                        cityAreaReminderView.setVisibility(VISIBLE);
                    }
                    break;
                case R.id.taPoiSearchIconRight:
                    // Clearing the text fires poiInputWatcher, which hides this icon and re-sends
                    // an empty query when an area is selected.
                    poiInputEt.setText("");
                    break;
            }
        }
    };

    /**
     * Back handling is left entirely to the POI panel; its result says whether the press was
     * consumed.
     */
    public boolean onBackPressed() {
        return poiSearchResultView.onBackPressed();
    }

    /**
     * Callbacks the host receives: the two title buttons, empty-result feedback with the typed
     * keyword, and a chosen POI.
     */
    public interface LocationSearchListener {
        void onLocationSearchTitleLeftClicked();

        void onLocationSearchTitleRightClicked(CityEntity cityEntity, AreaEntity areaEntity);

        void onLocationSearchEmptyFeedBackClicked(String keyword);

        void onBriefPoiItemClicked(BriefPoiEntity briefPoiEntity);
    }

    @Override
    public void onSelectedRegionChanged(RegionEntity region) {
        // An area region is selected with no city. For a city region, the matching area code is
        // looked up through AreasManager so that both are set. Either way focus moves on to the
        // POI field when the selection is valid.
        if (RegionEntity.Type.AREA.getValue().equals(region.type)) {
            // select area
            this.setSelectedCityAndArea(null, region.code, true);
        } else {
            // select city
            final String cityCode = region.code;
            final String areaCode = AreasManager.getAreaCode(cityCode);
            this.setSelectedCityAndArea(cityCode, areaCode, true);
        }
    }

    @Override
    public void onRegionRemoved() {
        // Clears the selection without moving focus, then reports the resulting selection through
        // the same callback as the right title button.
        this.setSelectedCityAndArea(null, null, false);
        if (listener != null) {
            listener.onLocationSearchTitleRightClicked(selectedCity, selectedArea);
        }
    }

    @Override
    public void onCityAndAreaSearchViewTouched() {
        // Touching a result panel drops focus and hides the keyboard for both fields.
        setSearchInputEtFocusable(this.cityInputEt, false);
        setSearchInputEtFocusable(this.poiInputEt, false);
    }

    @Override
    public void onSearchRegionEmptyFeedBackClicked() {
        if (listener == null) {
            return;
        }
        // The trimmed city field text is sent as the keyword for the feedback.
        final String text = this.cityInputEt.getText().toString().trim();
        listener.onLocationSearchEmptyFeedBackClicked(text);
    }

    @Override
    public void onBriefPoiSearchViewTouched() {
        setSearchInputEtFocusable(this.cityInputEt, false);
        setSearchInputEtFocusable(this.poiInputEt, false);
    }

    @Override
    public void onBriefPoiItemClicked(BriefPoiEntity briefPoiEntity) {
        if (listener != null) {
            listener.onBriefPoiItemClicked(briefPoiEntity);
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // onVisibilityChanged also fires when an ancestor's visibility changes. Any state other
        // than VISIBLE drops focus and the keyboard from both fields.
        if (visibility != VISIBLE) {
            setSearchInputEtFocusable(this.cityInputEt, false);
            setSearchInputEtFocusable(this.poiInputEt, false);
        }
    }
}
