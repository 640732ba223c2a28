// Stand-in for the maker's base library: an iterable whose operations return new, eagerly built iterables.
package com.calnolio.base.collection.iterate;

import com.calnolio.base.collection.list.IList;

import java.lang.reflect.Array;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public interface ObjectIterable<T> extends Iterable<T> {

    @SafeVarargs
    static <T> ObjectIterable<T> of(T... items) {
        return IList.of(items);
    }

    default ObjectIterable<T> filter(Predicate<? super T> predicate) {
        List<T> items = stream().filter(predicate).toList();
        return items::iterator;
    }

    default <R> ObjectIterable<R> map(Function<? super T, ? extends R> mapper) {
        List<R> items = stream().<R>map(mapper).toList();
        return items::iterator;
    }

    default ObjectIterable<T> followedBy(Iterable<? extends T> next) {
        List<T> items = Stream.concat(stream(), StreamSupport.stream(next.spliterator(), false)).toList();
        return items::iterator;
    }

    @SuppressWarnings("unchecked")
    default T[] toArray(Class<T> type) {
        return stream().toArray(length -> (T[]) Array.newInstance(type, length));
    }

    default String toString(String separator) {
        return stream().map(String::valueOf).collect(Collectors.joining(separator));
    }

    private Stream<T> stream() {
        return StreamSupport.stream(spliterator(), false);
    }
}
