/*
 * Shows one switch tied to the stored main-shake preference, plus a back control. On create it
 * inflates the layout, looks up both views, attaches this activity as their listener and then sets
 * the switch from AppPreferences. On destroy it detaches both listeners.
 */
package com.garmetro.map.activity.shake;

import android.os.Bundle;
import androidx.appcompat.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseStatelessActivity;
import com.garmetro.map.manager.AppPreferences;
import com.garmetro.map.view.TextAwesome;

public class ShakeSettingActivity extends BaseStatelessActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private SwitchCompat shakeSwitch;
    private TextAwesome backButton;

    @Override
    protected void onInternalCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_shake_setting);

        bindViews();
        bindListeners();
        // Runs after bindListeners, so if the stored value is true, setChecked fires
        // onCheckedChanged, which only writes that same value back.
        syncSwitchState();
    }

    @Override
    protected final void onInternalDestroy() {
        // Clearing both listeners drops the views' references to this activity as it is destroyed.
        unbindListeners();
    }

    private void syncSwitchState() {
        shakeSwitch.setChecked(AppPreferences.isMainShakeEnabled());
    }

    private void bindViews() {
        shakeSwitch = (SwitchCompat) findViewById(R.id.switchShake);
        backButton = (TextAwesome) findViewById(R.id.awesomeTitleBack);
    }

    private void bindListeners() {
        shakeSwitch.setOnCheckedChangeListener(this);
        backButton.setOnClickListener(this);
    }

    private void unbindListeners() {
        shakeSwitch.setOnCheckedChangeListener(null);
        backButton.setOnClickListener(null);
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            onBackPressed();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (compoundButton == shakeSwitch) {
            AppPreferences.setMainShakeEnabled(b);
        }
    }
}
