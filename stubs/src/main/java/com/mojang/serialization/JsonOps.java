// Stand-in for the host (Mojang DataFixerUpper): reading primitive values out of gson's JSON tree.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * The one format the stand-in's codecs read: gson's {@link JsonElement}. Datapack and config JSON
 * is decoded with {@code codec.parse(JsonOps.INSTANCE, json)}.
 */
public final class JsonOps {

    /**
     * DFU also has a COMPRESSED instance; this stub has only this one.
     */
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    /** A JSON number (a boolean reads as 1 or 0, as the host does). */
    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive) {
            if (primitive.isNumber()) return DataResult.success(primitive.getAsNumber());
            if (primitive.isBoolean()) return DataResult.success(primitive.getAsBoolean() ? 1 : 0);
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    /** A JSON boolean (a number reads as true when it is not zero, as the host does). */
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive) {
            if (primitive.isBoolean()) return DataResult.success(primitive.getAsBoolean());
            if (primitive.isNumber()) return DataResult.success(primitive.getAsNumber().byteValue() != 0);
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    /** A JSON string. */
    public DataResult<String> getStringValue(JsonElement input) {
        if (input instanceof JsonPrimitive primitive && primitive.isString()) {
            return DataResult.success(primitive.getAsString());
        }
        return DataResult.error(() -> "Not a string: " + input);
    }
}
