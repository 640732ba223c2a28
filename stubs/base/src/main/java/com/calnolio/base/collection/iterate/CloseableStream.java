// Stand-in for the maker's base library: the closeable stream of directory children, over java.util.stream.
// As with Files.list, an I/O error while it is consumed arrives as UncheckedIOException.
package com.calnolio.base.collection.iterate;

import java.util.Comparator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Stream;

public final class CloseableStream<T> implements AutoCloseable {
    private final Stream<T> stream;

    public CloseableStream(Stream<T> stream) {
        this.stream = stream;
    }

    public CloseableStream<T> filter(Predicate<? super T> predicate) {
        return new CloseableStream<>(stream.filter(predicate));
    }

    public <R> CloseableStream<R> map(Function<? super T, ? extends R> mapper) {
        return new CloseableStream<>(stream.map(mapper));
    }

    public CloseableStream<T> sorted(Comparator<? super T> comparator) {
        return new CloseableStream<>(stream.sorted(comparator));
    }

    public boolean anyMatch(Predicate<? super T> predicate) {
        return stream.anyMatch(predicate);
    }

    public boolean allMatch(Predicate<? super T> predicate) {
        return stream.allMatch(predicate);
    }

    public void forEach(Consumer<? super T> action) {
        stream.forEach(action);
    }

    public <R> R collect(Collector<? super T, ?, R> collector) {
        return stream.collect(collector);
    }

    public T firstOrNull() {
        return stream.findFirst().orElse(null);
    }

    @Override
    public void close() {
        stream.close();
    }
}
