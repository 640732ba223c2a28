// Stand-in for the maker's base library: an immutable list.
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.iterate.ObjectIterable;

import java.util.Iterator;
import java.util.List;

public final class IList<T> implements ObjectIterable<T> {
    private final List<T> items;

    private IList(List<T> items) {
        this.items = items;
    }

    @SafeVarargs
    public static <T> IList<T> of(T... items) {
        return new IList<>(List.of(items));
    }

    public static <T> IList<T> of() {
        return new IList<>(List.of());
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
