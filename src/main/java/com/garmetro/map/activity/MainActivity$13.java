/*
 * Confirms adding a point to favorites under a title the user typed. The feature gets the trimmed
 * text as its title and is added to favorites. If map properties can be built from it, the
 * activity is called with them and the MAP source. The keyboard is then hidden, a success toast is
 * shown and two analytics events are sent.
 */
package com.garmetro.map.activity;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.garmetro.map.R;
import com.garmetro.map.entity.FeatureEntity;
import com.garmetro.map.manager.FavoriteManager;
import com.garmetro.map.manager.PoiEventRecordManager;
import com.garmetro.map.mapbox.properties.CKPoiFeatureProperties;
import com.garmetro.map.mapbox.properties.FeaturePropertiesFactory;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.InputMethodHelper;

final class MainActivity$13 implements DialogInterface.OnClickListener {
    final EditText editText;
    final FeatureEntity featureEntity;
    final MainActivity activity;

    MainActivity$13(MainActivity mainActivity, EditText editText, FeatureEntity featureEntity) {
        this.activity = mainActivity;
        this.editText = editText;
        this.featureEntity = featureEntity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Trimming drops surrounding spaces; an empty result is still applied as the title here.
        String trim = this.editText.getText().toString().trim();
        this.featureEntity.updateTitle(trim);
        FavoriteManager.getInstance().add(this.featureEntity);
        CKPoiFeatureProperties createCKPoiFeatureProperties = FeaturePropertiesFactory.createCKPoiFeatureProperties(this.featureEntity);
        // A null properties object skips only the activity call, since the favorite has already
        // been saved above.
        if (createCKPoiFeatureProperties != null) {
            MainActivity.access$5800(this.activity, createCKPoiFeatureProperties, null, PoiEventRecordManager.PoiSource.MAP);
        }
        InputMethodHelper.getInstance(this.activity).hideImm(this.editText.getWindowToken(), 0);
        Toast.makeText(CKMapApplication.getContext(), R.string.poi_favorite_hint_success, 0).show();
        Analytics.onEvent("funnel_confirm_favorite_custom_poi", null);
        Analytics.sendPoiInfoActionEvent("favorite");
    }
}
