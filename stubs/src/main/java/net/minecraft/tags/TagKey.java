// Stand-in for the host (Minecraft 1.21.1): the name of a tag of registry entries.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A tag of one registry's entries, e.g. {@code minecraft:is_ocean} of the biome registry. */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /**
     * Reads a tag of {@code registry} from a JSON string, {@code "#ns:path"} or {@code "ns:path"};
     * anything else, or an invalid id, is an error.
     */
    public static <T> Codec<TagKey<T>> codec(ResourceKey<? extends Registry<T>> registry) {
        return (ops, input) -> {
            String text = textOf(input);
            if (text == null) {
                return DataResult.error(() -> "Not a string: " + input);
            }
            // Vanilla's codec takes a bare id and its hashedCodec requires the #; this accepts
            // both.
            String id = text.startsWith("#") ? text.substring(1) : text;
            ResourceLocation location = ResourceLocation.tryParse(id);
            return location != null ? DataResult.success(create(registry, location))
                    : DataResult.error(() -> "Not a valid tag id: " + text);
        };
    }

    private static String textOf(JsonElement input) {
        return input != null && input.isJsonPrimitive() && input.getAsJsonPrimitive().isString()
                ? input.getAsString() : null;
    }

    /** Whether this is a tag of the registry keyed {@code registryKey}. */
    public boolean isFor(ResourceKey<? extends Registry<?>> registryKey) {
        return registry.equals(registryKey);
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.location() + " / " + location + "]";
    }
}
