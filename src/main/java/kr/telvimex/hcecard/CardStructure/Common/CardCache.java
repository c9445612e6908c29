package kr.telvimex.hcecard.CardStructure.Common;

import java.util.HashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * HashMap has no synchronization of its own, so hold lock around access. The fair lock grants the
 * longest waiter first.
 */
public final class CardCache {

    public static HashMap<Integer, String> cache;

    public static ReadWriteLock lock;

    static {

        lock = new ReentrantReadWriteLock(true);

        cache = new HashMap<>();
    }
}
