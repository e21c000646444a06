// Stand-in for the host (NeoForge 21.1): one loaded mod, as its entry class is handed it.
package net.neoforged.fml;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * A mod the loader found: its id, its own event bus (the "mod bus", where registration and setup
 * events go), and the configs it asked for. The mod loader reads the configs back to load their
 * files ({@code config/<modid>-<type>.toml}).
 */
public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final Map<ModConfig.Type, ModConfigSpec> configs = new LinkedHashMap<>();

    /** Host: made by the mod loader before the mod's entry class is constructed. */
    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    /** The mod's own event bus. */
    public IEventBus getEventBus() {
        return eventBus;
    }

    /**
     * Registers a config of this mod; its file is {@code config/<modid>-<type>.toml}
     * (e.g. {@code pritavan-common.toml}). One config per type, as the file name is per type.
     */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        if (configs.putIfAbsent(type, spec) != null) {
            throw new IllegalStateException("Mod " + modId + " registered a second " + type + " config");
        }
    }

    /** Host: the configs registered so far, by type, in registration order. */
    public Map<ModConfig.Type, ModConfigSpec> getConfigs() {
        return Collections.unmodifiableMap(configs);
    }

    @Override
    public String toString() {
        return "ModContainer[" + modId + "]";
    }
}
