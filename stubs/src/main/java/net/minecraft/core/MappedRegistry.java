// Stand-in for the host (Minecraft 1.21.1): the registry implementation, in registration order.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public synchronized T get(ResourceLocation id) {
        Holder.Reference<T> h = byId.get(id);
        return h == null ? null : h.value();
    }

    @Override public synchronized ResourceLocation getKey(T value) { return ids.get(value); }

    @Override public synchronized Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) {
        return Optional.ofNullable(byId.get(k.location()));
    }

    /** The holder of a registered value (the host hands these to biomes and features). */
    public synchronized Holder.Reference<T> holder(T value) {
        ResourceLocation id = ids.get(value);
        return id == null ? null : byId.get(id);
    }

    @Override public synchronized Set<ResourceLocation> keySet() { return Set.copyOf(byId.keySet()); }

    @Override public synchronized boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    /**
     * Registration never closes here; the host's registry throws once it is frozen, and its
     * register also takes registration info as a third argument.
     */
    @Override public synchronized Holder.Reference<T> register(ResourceKey<T> k, T value) {
        if (byId.containsKey(k.location())) {
            throw new IllegalStateException("Duplicate registration of " + k.location() + " in " + key.location());
        }
        Holder.Reference<T> h = new Holder.Reference<>(k, value);
        byId.put(k.location(), h);
        ids.put(value, k.location());
        return h;
    }


    @Override public synchronized Iterator<T> iterator() {
        return byId.values().stream().map(Holder::value).toList().iterator();
    }
}
