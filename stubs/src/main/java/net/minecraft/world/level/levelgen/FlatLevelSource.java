// Stand-in for the host (Minecraft 1.21.1): a flat world of one block and one biome (the nether here).
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;

public class FlatLevelSource extends ChunkGenerator {
    private final BlockState block;
    private final int top;

    public FlatLevelSource(Holder<Biome> biome, BlockState block, int top) {
        super(new BiomeSource() {
            @Override
            public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
                return biome;
            }
        });
        this.block = block;
        this.top = top;
    }

    /**
     * Minecraft's flat generator reports -63.
     */
    @Override public int getSeaLevel() { return 32; }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Type is ignored; Minecraft checks layers against its predicate.
        return top + 1;
    }

    @Override
    public void fillTerrain(LevelChunk chunk, RandomState random) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                for (int y = -64; y <= top; y++) {
                    chunk.setBlockState(p.set(chunk.getPos().getMinBlockX() + dx, y, chunk.getPos().getMinBlockZ() + dz), block);
                }
            }
        }
    }
}
