// Stand-in for the host (Minecraft 1.21.1): lays a chunk's terrain and answers terrain heights.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Terrain is laid synchronously by fillTerrain; Minecraft's fillFromNoise returns a future.
 */
public abstract class ChunkGenerator {
    private final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public abstract int getSeaLevel();

    /**
     * One above the top block of the column's terrain for a {@code *_WG} heightmap type, straight from
     * the noise (no chunk needed). Thread-safe.
     */
    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level,
                                      RandomState random);

    /** Lays the terrain blocks of a chunk (the terrain status). */
    public abstract void fillTerrain(LevelChunk chunk, RandomState random);
}
