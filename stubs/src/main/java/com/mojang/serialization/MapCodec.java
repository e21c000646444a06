// Stand-in for the host (Mojang DataFixerUpper): a codec for one field of a JSON object.
package com.mojang.serialization;

import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

/**
 * Decodes a value from a JSON object rather than from a whole element: made by
 * {@link Codec#fieldOf} and {@link Codec#optionalFieldOf}, and joined into a record codec through
 * {@link #forGetter} and {@link RecordCodecBuilder}.
 */
@FunctionalInterface
public interface MapCodec<A> {

    /**
     * DFU decodes a MapLike, not a JsonObject.
     */
    DataResult<A> decode(JsonOps ops, JsonObject input);

    /** This field as one member of a record of type {@code O}, read back with {@code getter}. */
    default <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }
}
