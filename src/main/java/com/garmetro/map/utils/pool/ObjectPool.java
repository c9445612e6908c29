package com.garmetro.map.utils.pool;

import java.util.Stack;

/**
 * LIFO pool: the most recently returned object is reused first. maxSize only presizes the stack,
 * which can grow past it.
 */
public abstract class ObjectPool<T extends Poolable> {
    protected Stack<T> idleObjects = new Stack<>();

    public ObjectPool(int maxSize) {
        idleObjects.ensureCapacity(maxSize);
    }

    public T borrowObject() {
        T obj;
        if (idleObjects.empty()) {
            obj = createObject();
            // beforeBorrow runs on fresh and reused objects alike.
            obj.beforeBorrow();
        } else {
            obj = idleObjects.pop();
            obj.beforeBorrow();
        }
        return obj;
    }

    public void returnObject(T obj) {
        // Null is ignored. afterReturn runs after the object is already on the stack.
        if (obj == null) return;
        idleObjects.push(obj);
        obj.afterReturn();
    }

    protected abstract T createObject();
}
