// Stand-in for the host (Minecraft 1.21.1): a 16x16 column of blocks with its heightmaps and status.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Blocks are stored as state ids. A chunk is first at the terrain status (blocks and the frozen
 * {@code *_WG} heightmaps), then full once its features ran. Non-WG heightmaps are read from the
 * current blocks.
 */
public final class LevelChunk {
    private final ChunkPos pos;
    private final int minY;
    private final int height;
    private final int[] states;
    private final int[] oceanFloorWg = new int[256];
    private final int[] worldSurfaceWg = new int[256];
    private boolean full;

    public LevelChunk(ChunkPos pos, LevelHeightAccessor heights) {
        this.pos = pos;
        this.minY = heights.getMinBuildHeight();
        this.height = heights.getHeight();
        this.states = new int[256 * height];
        java.util.Arrays.fill(states, Blocks.AIR.defaultBlockState().id());
    }

    public ChunkPos getPos() { return pos; }

    public boolean isFull() { return full; }

    public void setFull() { full = true; }

    private int index(int x, int y, int z) {
        return ((y - minY) * 16 + (z & 15)) * 16 + (x & 15);
    }

    public BlockState getBlockState(BlockPos p) {
        int y = p.getY();
        if (y < minY || y >= minY + height) return Blocks.AIR.defaultBlockState();
        return BlockState.byId(states[index(p.getX(), y, p.getZ())]);
    }

    /** Sets a block; returns the previous state. */
    public BlockState setBlockState(BlockPos p, BlockState state) {
        // Heightmaps are not updated here, unlike Minecraft; only non-WG reads see the change.
        int i = index(p.getX(), p.getY(), p.getZ());
        BlockState old = BlockState.byId(states[i]);
        states[i] = state.id();
        return old;
    }

    /** Freezes the {@code *_WG} heightmaps from the terrain as laid. */
    public void primeWorldgenHeightmaps() {
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                oceanFloorWg[z * 16 + x] = scan(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
                worldSurfaceWg[z * 16 + x] = scan(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            }
        }
    }

    /** One above the top block matching {@code type} in local column (x, z). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Gives one above the top block, where Minecraft's chunk-level getHeight gives the top
        // block itself.
        if (type == Heightmap.Types.OCEAN_FLOOR_WG) return oceanFloorWg[(z & 15) * 16 + (x & 15)];
        if (type == Heightmap.Types.WORLD_SURFACE_WG) return worldSurfaceWg[(z & 15) * 16 + (x & 15)];
        return scan(type, x, z);
    }

    private int scan(Heightmap.Types type, int x, int z) {
        for (int y = minY + height - 1; y >= minY; y--) {
            if (type.isOpaque().test(BlockState.byId(states[index(x, y, z)]))) return y + 1;
        }
        return minY;
    }
}
