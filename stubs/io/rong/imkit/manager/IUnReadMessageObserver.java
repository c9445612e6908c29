/*
 * Stands in for io.rong.imkit.manager.IUnReadMessageObserver of the Rong IM kit 2.x, which can't
 * be had (not served by Maven Central, native): told the unread total of its conversation types.
 */
package io.rong.imkit.manager;

public interface IUnReadMessageObserver {
    void onCountChanged(int count);
}
