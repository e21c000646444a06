// Stand-in for the host (Minecraft 1.21.1): the key of an entry in a registry.
package net.minecraft.resources;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.Registry;

/**
 * Names a registry entry: the registry's id plus the entry's id, e.g.
 * {@code minecraft:worldgen/biome / minecraft:plains}. Registries themselves have keys in the
 * {@code minecraft:root} registry. Keys are interned, so equal keys are also the same object.
 */
public final class ResourceKey<T> {

    private static final ResourceLocation ROOT = ResourceLocation.withDefaultNamespace("root");
    private static final ConcurrentMap<String, ResourceKey<?>> INTERNED = new ConcurrentHashMap<>();

    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    /** The key of entry {@code location} in the registry keyed {@code registryKey}. */
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey,
                                            ResourceLocation location) {
        return intern(registryKey.location, location);
    }

    /** The key of a registry named {@code location}. */
    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
        return intern(ROOT, location);
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> intern(ResourceLocation registryName, ResourceLocation location) {
        return (ResourceKey<T>) INTERNED.computeIfAbsent(registryName + " / " + location,
                k -> new ResourceKey<>(registryName, location));
    }

    /** The entry's id. */
    public ResourceLocation location() {
        return location;
    }

    /** The id of the registry the entry is in. */
    public ResourceLocation registry() {
        return registryName;
    }

    /** Whether this key names an entry of the registry keyed {@code registryKey}. */
    public boolean isFor(ResourceKey<? extends Registry<?>> registryKey) {
        return registryName.equals(registryKey.location());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceKey<?> k && k.registryName.equals(registryName)
                && k.location.equals(location);
    }

    @Override
    public int hashCode() {
        return 31 * registryName.hashCode() + location.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + location + "]";
    }
}
