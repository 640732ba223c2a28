// Stand-in for the maker's base library: a readable map, iterated as its entries.
package com.calnolio.base.collection.map;

import com.calnolio.base.collection.iterate.ObjectIterable;

public interface RMap<K, V> extends ObjectIterable<RMap.Entry<K, V>> {

    record Entry<K, V>(K key, V value) {
        public static <K, V> Entry<K, V> of(K key, V value) {
            return new Entry<>(key, value);
        }
    }
}
