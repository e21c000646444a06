// Stand-in for the host (NeoForge 21.1): the mod-bus events about datapack registries.
package net.neoforged.neoforge.registries;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.loading.StandInModLoader;

/** Abstract, as in NeoForge: listeners take {@link NewRegistry}. */
public abstract class DataPackRegistryEvent extends Event {

    protected DataPackRegistryEvent() {}

    /**
     * Fired once on each mod bus at loading: a mod names a registry whose entries come from data
     * packs, {@code data/<namespace>/<registry namespace>/<registry path>/*.json}, each decoded
     * with the codec given. The server fills these registries when it starts.
     */
    public static final class NewRegistry extends DataPackRegistryEvent {
        private final List<StandInModLoader.DataRegistry<?>> registries = new ArrayList<>();

        /** Host: fired by the mod loader. */
        public NewRegistry() {}

        /** Adds a datapack registry under {@code key}, its entries decoded with {@code codec}. */
        public <T> void dataPackRegistry(ResourceKey<Registry<T>> key, Codec<T> codec) {
            for (StandInModLoader.DataRegistry<?> known : registries) {
                if (known.key().location().equals(key.location())) {
                    throw new IllegalArgumentException("Datapack registry " + key.location() + " added twice");
                }
            }
            registries.add(new StandInModLoader.DataRegistry<>(key, codec));
        }

        /** Host: the registries asked for, in order. */
        public List<StandInModLoader.DataRegistry<?>> getRegistries() {
            return Collections.unmodifiableList(registries);
        }
    }
}
