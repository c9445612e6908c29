/*
 * Lends objects from a stack of idle ones and creates new ones when the stack is empty, calling
 * the Poolable hooks on each borrow and return. maxSize only pre-sizes the stack and does not
 * limit it.
 */
package com.garmetro.map.utils.pool;

import java.util.Stack;

public abstract class ObjectPool<T extends Poolable> {
    protected Stack<T> idleObjects = new Stack<>();

    public ObjectPool(int maxSize) {
        // Only reserves space; pushes beyond maxSize still grow the stack.
        idleObjects.ensureCapacity(maxSize);
    }

    public T borrowObject() {
        T object;
        if (idleObjects.empty()) {
            object = createObject();
            object.beforeBorrow();
        } else {
            object = idleObjects.pop();
            object.beforeBorrow();
        }
        return object;
    }

    public void returnObject(T object) {
        // Null is ignored, and nothing checks for duplicates, so an object returned twice can be
        // lent twice.
        if (object == null) return;
        idleObjects.push(object);
        object.afterReturn();
    }

    /**
     * Subclasses build a fresh object here; borrowObject calls beforeBorrow on it.
     */
    protected abstract T createObject();
}
