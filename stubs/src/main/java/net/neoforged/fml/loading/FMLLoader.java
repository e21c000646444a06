// Stand-in for the host (NeoForge 21.1): facts about the running loader.
package net.neoforged.fml.loading;

public final class FMLLoader {

    /** Always true: the stand-in runs the mod as a player's game would, never as a dev workspace. */
    public static boolean isProduction() {
        return true;
    }

    private FMLLoader() {}
}
