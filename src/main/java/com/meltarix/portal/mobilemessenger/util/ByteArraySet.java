/*
 * Every method synchronizes on the instance, and remove wakes the threads blocked in
 * waitUntilEmpty. This lets one thread remove entries while another waits, with a deadline, for
 * the set to become empty.
 */
package com.meltarix.portal.mobilemessenger.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Very simple set implementation, that only supports a few operations.
 * It actually is an array list with  the addition of comparing elems
 * with Arrays.equals()
 *
 */
public class ByteArraySet {

    private final List<byte[]> values = new ArrayList<>();

    public synchronized boolean add(byte[] ba) {
        // A linear scan that compares contents, so adding an equal array a second time returns
        // false and keeps a single entry.
        for (byte[] baEntry : values) {
            if (Arrays.equals(ba, baEntry)) {
                return false;
            }
        }
        values.add(ba);
        return true;
    }

    public synchronized boolean remove(byte[] ba) {
        for (int i = 0; i < values.size(); i++) {
            if (Arrays.equals(ba, values.get(i))) {
                values.remove(i);
                notifyAll();
                return true;
            }
        }
        return false;
    }

    public synchronized boolean waitUntilEmpty(int timeoutInMillis) throws InterruptedException {
        long waitUntil = System.currentTimeMillis() + timeoutInMillis;
        // Loops on the condition and recomputes the remaining time after each wake, so early or
        // spurious wakeups neither end the wait too soon nor extend it past the deadline. A
        // timeout of zero or less checks once and returns.
        while (!values.isEmpty()) {
            long toWait = waitUntil - System.currentTimeMillis();
            if (toWait > 0) {
                wait(toWait);
            } else {
                break;
            }
        }
        return values.isEmpty();
    }

    public synchronized List<byte[]> getValues() {
            return new ArrayList<>(values);

    }

    public synchronized boolean isEmpty() {
        return values.isEmpty();
    }

    public synchronized int size() {
        return values.size();
    }
}
