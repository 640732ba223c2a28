// Stand-in for the maker's base library: an immutable map in insertion order; a later entry replaces an earlier key.
package com.calnolio.base.collection.map;

import com.calnolio.base.collection.iterate.ObjectIterable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class IMap<K, V> implements RMap<K, V> {
    private final List<Entry<K, V>> entries;

    private IMap(List<Entry<K, V>> entries) {
        this.entries = entries;
    }

    public static <K, V> IMap<K, V> ofAll(ObjectIterable<Entry<K, V>> entries) {
        Map<K, Entry<K, V>> byKey = new LinkedHashMap<>();
        entries.forEach(entry -> byKey.put(entry.key(), entry));
        return new IMap<>(List.copyOf(byKey.values()));
    }

    @Override
    public Iterator<Entry<K, V>> iterator() {
        return entries.iterator();
    }
}
