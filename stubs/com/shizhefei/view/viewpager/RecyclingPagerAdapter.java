// Stand-in for shizhefei ViewPagerIndicator's RecyclingPagerAdapter: that library is not served by
// Maven Central in the version the code calls.
package com.shizhefei.view.viewpager;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayDeque;

/** A PagerAdapter of views that hands the views of pages gone off-screen back to getView(). */
public abstract class RecyclingPagerAdapter extends PagerAdapter {
    private final SparseArray<ArrayDeque<View>> recycled = new SparseArray<>();
    private final SparseArray<Integer> typeOfView = new SparseArray<>();

    public abstract View getView(int position, View convertView, ViewGroup container);

    public int getItemViewType(int position) {
        return 0;
    }

    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int type = getItemViewType(position);
        ArrayDeque<View> pool = recycled.get(type);
        View convertView = pool == null ? null : pool.poll();
        View view = getView(position, convertView, container);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        typeOfView.put(System.identityHashCode(view), type);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        Integer type = typeOfView.get(System.identityHashCode(view));
        int key = type == null ? 0 : type;
        ArrayDeque<View> pool = recycled.get(key);
        if (pool == null) {
            pool = new ArrayDeque<>();
            recycled.put(key, pool);
        }
        pool.add(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
