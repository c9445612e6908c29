/*
 * Hooks that ObjectPool calls on each borrow, for new and reused objects alike, and on each
 * return.
 */
package com.garmetro.map.utils.pool;

public interface Poolable {
    void beforeBorrow();
    void afterReturn();
}
