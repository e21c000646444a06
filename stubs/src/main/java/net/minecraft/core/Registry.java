// Stand-in for the host (Minecraft 1.21.1): a registry of game objects by id.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Id-to-object registry; {@link MappedRegistry} is the one implementation. */
public interface Registry<T> extends Iterable<T> {

    ResourceKey<? extends Registry<T>> key();

    /** The object under {@code id}, or null. */
    T get(ResourceLocation id);

    /** The id {@code value} is registered under, or null. */
    ResourceLocation getKey(T value);

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    Set<ResourceLocation> keySet();

    boolean containsKey(ResourceLocation id);

    /** Adds {@code value} under {@code id}; a second value under one id is refused. */
    Holder.Reference<T> register(ResourceKey<T> key, T value);

    /** Reads an object by its id string. */
    default Codec<T> byNameCodec() {
        // Reads only; the host's codec also writes a value as its id.
        return (ops, json) -> ResourceLocation.CODEC.parse(ops, json).flatMap(id -> {
            T value = get(id);
            return value != null ? DataResult.success(value)
                    : DataResult.error(() -> "Unknown registry key in " + key().location() + ": " + id);
        });
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.register(ResourceKey.create(registry.key(), id), value);
        return value;
    }
}
