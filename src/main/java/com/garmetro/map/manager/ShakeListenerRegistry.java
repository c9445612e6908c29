package com.garmetro.map.manager;

import java.util.ArrayList;
import java.util.List;

/**
 * The listeners of device shakes (DeviceShakeManager): each added once, told in the order added.
 */
public class ShakeListenerRegistry {

    public interface DeviceShakeListener {
        void onDeviceShaken();
    }

    private final List<DeviceShakeListener> listeners = new ArrayList<>();

    public void addDeviceShakeListener(DeviceShakeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            onListenerCountChanged(listeners.size());
        }
    }

    public void removeDeviceShakeListener(DeviceShakeListener listener) {
        if (listeners.remove(listener)) {
            onListenerCountChanged(listeners.size());
        }
    }

    protected void onListenerCountChanged(int count) {
    }

    /** A listener may remove itself (or others) while being told. */
    protected void notifyDeviceShaken() {
        for (DeviceShakeListener listener : new ArrayList<>(listeners)) {
            if (listeners.contains(listener)) {
                listener.onDeviceShaken();
            }
        }
    }
}
