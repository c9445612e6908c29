/*
 * Base for the app's fragments. Each lifecycle override delegates to the same Fragment callback.
 * onCreate and onDestroy are final, so subclasses cannot override those two. The navigation bar
 * helpers act only when the host activity is a BaseActivity. setActivityCutoutMode changes the
 * host window's cutout layout on API 28 and above.
 */
package com.garmetro.map.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garmetro.map.R;
import com.garmetro.map.activity.BaseActivity;

public abstract class BaseFragment extends Fragment {
    /**
     * Final, like onCreate, so subclasses must use the other callbacks to hook in; they can still
     * override onCreateView, onResume, onDestroyView and the rest.
     */
    @Override
    public final void onDestroy() {
        getClass().getSimpleName();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        getClass().getSimpleName();
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        getClass().getSimpleName();
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        getClass().getSimpleName();
        super.onStop();
    }

    @Override
    public void onPause() {
        getClass().getSimpleName();
        super.onPause();
    }

    @Override
    public void onResume() {
        getClass().getSimpleName();
        super.onResume();
    }

    @Override
    public void onStart() {
        getClass().getSimpleName();
        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        getClass().getSimpleName();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getClass().getSimpleName();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getClass().getSimpleName();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        getClass().getSimpleName();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        getClass().getSimpleName();
        super.onAttach(context);
    }

    /**
     * Does nothing unless the host is a BaseActivity. While detached, getActivity() is null, the
     * instanceof test fails, and the call is ignored.
     */
    protected final void setNavBarColor(int colorResID) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) ((BaseActivity) activity).setNavBarBgColor(colorResID);
    }

    /**
     * Restores the activity's default navigation bar background, under the same host check as
     * setNavBarColor.
     */
    protected final void resetNavBarColor() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) ((BaseActivity) activity).setNavBarBgToDefaultColor();
    }

    /**
     * mode is written straight into layoutInDisplayCutoutMode. With no host activity, or below API
     * 28, the call does nothing.
     */
    public void setActivityCutoutMode(int mode) {
        Activity activity = getActivity();
        if (activity == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The fetched LayoutParams are changed and then passed back through setAttributes so
            // the window applies the new cutout mode.
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = mode;
            activity.getWindow().setAttributes(lp);
        }
    }
}
