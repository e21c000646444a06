// Stand-in for the host (Minecraft 1.21.1): a level's chunk generator and noise.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Holds only the generator and noise; vanilla's also loads chunks.
 */
public record ServerChunkCache(ChunkGenerator generator, RandomState randomState) {
    public ChunkGenerator getGenerator() {
        return generator;
    }
}
