// Stand-in for the host (Minecraft 1.21.1): quarter-chunk (biome cell) coordinates.
package net.minecraft.core;

/** Biomes are stored per 4x4x4 block cell; a quart coordinate is a block coordinate divided by 4. */
public final class QuartPos {

    private QuartPos() {
    }

    /** The cell holding block coordinate {@code block} (floor division, so negatives round down). */
    public static int fromBlock(int block) {
        return block >> 2;
    }

    /** The lowest block coordinate of cell {@code quart}. */
    public static int toBlock(int quart) {
        return quart << 2;
    }
}
