// Stand-in for the maker's base library: a writable list, filled by a stream collector.
package com.calnolio.base.collection.list;

import com.calnolio.base.collection.iterate.ObjectIterable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collector;

public final class WList<T> implements ObjectIterable<T> {
    private final List<T> items = new ArrayList<>();

    public static <T> Collector<T, ?, WList<T>> collector() {
        return Collector.of(WList::new, (list, item) -> list.items.add(item), (left, right) -> {
            left.items.addAll(right.items);
            return left;
        });
    }

    public boolean noneMatch(Predicate<? super T> predicate) {
        return items.stream().noneMatch(predicate);
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
