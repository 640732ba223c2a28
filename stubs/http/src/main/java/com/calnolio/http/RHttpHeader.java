// Stand-in for the maker's HTTP library: the header fields of a response, names case-insensitive.
package com.calnolio.http;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class RHttpHeader {
    private final Map<String, List<String>> fields;

    public RHttpHeader(Map<String, List<String>> fields) {
        this.fields = fields;
    }

    public Optional<String> firstValue(String name) {
        return fields.entrySet().stream()
                .filter(field -> name.equalsIgnoreCase(field.getKey()) && !field.getValue().isEmpty())
                .map(field -> field.getValue().get(0))
                .findFirst();
    }
}
