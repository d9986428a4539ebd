// Stand-in for greenDAO 2 (de.greenrobot.dao; its database flavour is served by no registry): the per-session cache
// that hands out one instance per loaded row while that instance is still referenced.
package de.greenrobot.dao.identityscope;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class IdentityScope<K, T> {

    private final Map<K, Reference<T>> map = new HashMap<>();

    public synchronized T get(K key) {
        Reference<T> ref = map.get(key);
        return ref != null ? ref.get() : null;
    }

    public synchronized void put(K key, T entity) {
        map.put(key, new WeakReference<>(entity));
    }

    public synchronized void remove(K key) {
        map.remove(key);
    }

    public synchronized void clear() {
        map.clear();
    }
}
