/*
 * Tracks which area is chosen, plus a separate selected flag, for one AreaSet, and notifies
 * registered listeners whenever either value actually changes. Listeners are held through weak
 * references, so the model does not keep a listener alive; the caller must hold its own strong
 * reference or callbacks silently stop. Notification copies the listener list under the lock and
 * invokes callbacks outside it, so a callback may add or remove listeners without disturbing the
 * loop.
 */
package com.garmetro.map.view.area;

import com.garmetro.map.entity.AreaEntity;
import com.garmetro.map.entity.DataChangeListener;
import com.garmetro.map.entity.area.AreaSet;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public final class AreaSelectionModel {
    private boolean selected;
    private AreaEntity selectedArea;
    private AreaSet areaSet;
    private LinkedList<WeakReference<DataChangeListener<AreaSelectionModel>>> listeners;

    public AreaSelectionModel(AreaSet areaSet) {
        this.areaSet = areaSet;
    }

    public AreaSet getAreaSet() {
        return areaSet;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        // An equal value returns early, so listeners hear only real changes; setting true twice
        // notifies once.
        if (this.selected == selected)
            return;
        this.selected = selected;
        notifyListeners();
    }

    public AreaEntity getSelectedArea() {
        return selectedArea;
    }

    public synchronized void setSelectedArea(AreaEntity selectedArea) {
        // Compared by reference, not equals: a different AreaEntity object carrying the same data
        // still counts as a change and notifies.
        if (this.selectedArea == selectedArea)
            return;
        this.selectedArea = selectedArea;
        notifyListeners();
    }

    public synchronized void addDataChangeListener(DataChangeListener<AreaSelectionModel> listener) {
        // Created lazily; until the first listener is added, notifyListeners returns at once.
        if (listeners == null) {
            listeners = new LinkedList<>();
        }
        listeners.add(new WeakReference<>(listener));
    }

    public void removeDataChangeListener(DataChangeListener<AreaSelectionModel> listener) {
        if (listeners == null)
            return;
        ListIterator<WeakReference<DataChangeListener<AreaSelectionModel>>> iterator = listeners.listIterator();
        while (iterator.hasNext()) {
            WeakReference<DataChangeListener<AreaSelectionModel>> weakReference = iterator.next();
            DataChangeListener<AreaSelectionModel> target = weakReference.get();
            // Matches by equals and also prunes entries whose listener has already been collected;
            // a listener added twice loses both of its entries.
            if (target == null || listener.equals(target)) {
                iterator.remove();
            }
        }
    }

    private void notifyListeners() {
        List<WeakReference<DataChangeListener<AreaSelectionModel>>> listenerClone;
        synchronized (this) {
            if (listeners == null)
                return;
            // The copy is taken while holding the lock so that concurrent add calls cannot change
            // the list mid-copy; the callbacks then run after the lock is released.
            listenerClone = (List<WeakReference<DataChangeListener<AreaSelectionModel>>>) listeners.clone();
        }
        for (ListIterator<WeakReference<DataChangeListener<AreaSelectionModel>>> iterator = listenerClone.listIterator();
             iterator.hasNext();) {
            DataChangeListener<AreaSelectionModel> listener = iterator.next().get();
            if (listener == null) {
                // A cleared reference is only dropped from the copy; pruning of the stored list
                // happens in removeDataChangeListener.
                iterator.remove();
            } else
                listener.dataChanged(this);
        }
    }
}
