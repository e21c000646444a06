// Stand-in for the host (NeoForge 21.1): the side the game was started as.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {

    /** {@link Dist#DEDICATED_SERVER} unless {@link StandInModLoader#load} was asked for a client run. */
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {}
}
