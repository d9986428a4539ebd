// Stand-in for greenrobot essentials' ListMap (not in the served org.greenrobot:essentials 3.0.0-RC1): a map of keys to
// lists of elements, over essentials' AbstractMultimap.
package org.greenrobot.essentials.collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListMap<K, V> extends AbstractMultimap<K, V, List<V>> {

    private final boolean threadSafeLists;

    public ListMap(Map<K, List<V>> map, boolean threadSafeLists) {
        super(map);
        this.threadSafeLists = threadSafeLists;
    }

    @Override
    protected List<V> createNewCollection() {
        return threadSafeLists ? new CopyOnWriteArrayList<V>() : new ArrayList<V>();
    }
}
