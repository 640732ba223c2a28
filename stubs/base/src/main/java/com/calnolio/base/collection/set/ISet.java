// Stand-in for the maker's base library: an immutable set.
package com.calnolio.base.collection.set;

import com.calnolio.base.collection.iterate.ObjectIterable;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class ISet<T> implements ObjectIterable<T> {
    private final Set<T> items = new HashSet<>();

    private ISet(ObjectIterable<T> items) {
        items.forEach(this.items::add);
    }

    public static <T> ISet<T> ofAll(ObjectIterable<T> items) {
        return new ISet<>(items);
    }

    public boolean contains(Object item) {
        return items.contains(item);
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
