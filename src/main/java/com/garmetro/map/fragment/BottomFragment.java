/*
 * Shows the bottom map controls: once the activity exists it finds the location switcher and the
 * zoom-in, zoom-out and repeat buttons and gives each its own click handler, built with this
 * fragment. The public listener field holds the callbacks for these buttons; nothing in this class
 * assigns it.
 */
package com.garmetro.map.fragment;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ViewSwitcher;

import com.garmetro.map.R;
import com.garmetro.map.view.TextAwesome;

public class BottomFragment extends Fragment {

    private ViewSwitcher locationSwitcher;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private TextAwesome repeatButton;

    /**
     * One method per control, matching the four click handlers attached in onActivityCreated.
     */
    public interface OnButtonClickListener {
        void locationButtonClicked();
        void zoomInButtonClicked();
        void zoomOutButtonClicked();
        void repeatButtonClicked();
    }

    public OnButtonClickListener listener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the layout parameters on the XML root are not applied.
        return inflater.inflate(R.layout.bottom_fragment, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is non-null here because onCreateView has returned; each cast needs the view
        // with that id to be of that type, or a ClassCastException follows.
        locationSwitcher = (ViewSwitcher) getView().findViewById(R.id.location);
        zoomInButton = (ImageButton) getView().findViewById(R.id.zoom_in);
        zoomOutButton = (ImageButton) getView().findViewById(R.id.zoom_out);
        repeatButton = (TextAwesome) getView().findViewById(R.id.repeat);

        locationSwitcher.setOnClickListener(new LocationClickListener(this));
        zoomInButton.setOnClickListener(new ZoomInClickListener(this));
        zoomOutButton.setOnClickListener(new ZoomOutClickListener(this));
        repeatButton.setOnClickListener(new RepeatClickListener(this));
    }
}
