// Stand-in for the host (Minecraft 1.21.1): a world's vertical extent.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinBuildHeight();

    /** One above the highest block. */
    int getMaxBuildHeight();

    default int getHeight() {
        return getMaxBuildHeight() - getMinBuildHeight();
    }
}
