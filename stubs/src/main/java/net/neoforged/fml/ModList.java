// Stand-in for the host (NeoForge 21.1): the list of loaded mods.
package net.neoforged.fml;

import net.neoforged.fml.loading.StandInModLoader;

/** The mods {@link StandInModLoader} found and constructed. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    /** Whether a mod with this id was loaded. */
    public boolean isLoaded(String modId) {
        return StandInModLoader.mods().containsKey(modId);
    }

    private ModList() {}
}
