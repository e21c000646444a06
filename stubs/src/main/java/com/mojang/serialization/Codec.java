// Stand-in for the host (Mojang DataFixerUpper): a decoder of JSON into typed values.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Turns a JSON element into a value or an error. The host's codecs also encode and read any
 * format; the mod only decodes JSON, so a codec here is just {@link #parse}, and one can be
 * written as a lambda {@code (ops, json) -> ...}.
 */
@FunctionalInterface
public interface Codec<A> {

    Codec<Boolean> BOOL = JsonOps::getBooleanValue;

    Codec<Integer> INT = (ops, input) -> ops.getNumberValue(input).map(Number::intValue);

    Codec<String> STRING = JsonOps::getStringValue;

    DataResult<A> parse(JsonOps ops, JsonElement input);

    /** A float that must lie in {@code [min, max]}; outside it the result is an error. */
    static Codec<Float> floatRange(float min, float max) {
        return (ops, input) -> ops.getNumberValue(input).flatMap(number -> {
            float value = number.floatValue();
            if (value >= min && value <= max) return DataResult.success(value);
            return DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]");
        });
    }

    /** A JSON array whose every element this codec decodes; the first bad element fails the list. */
    default Codec<List<A>> listOf() {
        return (ops, input) -> {
            if (!(input instanceof JsonArray array)) {
                return DataResult.error(() -> "Not a JSON array: " + input);
            }
            List<A> values = new ArrayList<>(array.size());
            for (int index = 0; index < array.size(); index++) {
                DataResult<A> element = parse(ops, array.get(index));
                // Stops at the first bad element; DFU reads them all and keeps the good ones as a
                // partial result.
                if (element.error().isPresent()) {
                    int at = index;
                    String message = element.error().get().message();
                    return DataResult.error(() -> "element " + at + ": " + message);
                }
                values.add(element.result().orElse(null));
            }
            return DataResult.success(List.copyOf(values));
        };
    }

    /**
     * The decoded value mapped through {@code to}. {@code from} is the way back, which only
     * encoding uses; the stand-in doesn't encode, so it is only there to keep the host's signature.
     */
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return (ops, input) -> parse(ops, input).map(to);
    }

    /** A required field: absent (or JSON null) is an error naming the key. */
    default MapCodec<A> fieldOf(String name) {
        return (ops, input) -> {
            JsonElement value = input.get(name);
            if (value == null || value.isJsonNull()) {
                return DataResult.error(() -> "No key " + name + " in " + input);
            }
            // The key prefix is this stub's; DFU passes the value's error on unchanged.
            return parse(ops, value).mapError(message -> name + ": " + message);
        };
    }

    /** An optional field: absent (or JSON null) gives {@code defaultValue}; a present bad value is an error. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return (ops, input) -> {
            JsonElement value = input.get(name);
            if (value == null || value.isJsonNull()) {
                return DataResult.success(defaultValue);
            }
            return parse(ops, value).mapError(message -> name + ": " + message);
        };
    }
}
