// Stand-in for the host (Minecraft 1.21.1): the overworld's terrain: hills, valleys, a coast and ocean.
package net.minecraft.world.level.levelgen;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The ground height of a column is a pure function of the seed's noise: land rises inland from a coast
 * a few hundred blocks from spawn, rolls in hills, and dips along winding valley lines where streams
 * gather. Surface: grass over dirt over stone (sand on beaches, sand/gravel under the sea), bedrock at
 * the bottom, water up to sea level, a snow layer on cold land.
 */
public class NoiseBasedChunkGenerator extends ChunkGenerator {
    /**
     * Fixed here; Minecraft reads sea level from the noise settings.
     */
    public static final int SEA_LEVEL = 63;

    public NoiseBasedChunkGenerator(Map<String, Holder<Biome>> biomes) {
        super(new OverworldBiomeSource(biomes));
    }

    @Override
    public int getSeaLevel() {
        return SEA_LEVEL;
    }

    /** Top solid block of the column. */
    public static int groundY(Climate.Sampler s, int x, int z) {
        double c = s.continentalness(x, z);
        double land = Math.max(0, Math.min(1, c * 3));
        double base = SEA_LEVEL - 1 + (c > 0 ? c * 70 : c * 45);
        double hills = s.hills(x, z) * 16 * land;
        double r = Math.abs(s.ridges(x, z));
        double v = Math.max(0, 1 - r / 0.12);
        double valley = v * v * (5 + 18 * land) * land;
        return (int) Math.floor(base + hills - valley);
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        int ground = groundY(random.sampler(), x, z);
        if (type == Heightmap.Types.OCEAN_FLOOR_WG || type == Heightmap.Types.OCEAN_FLOOR) return ground + 1;
        return Math.max(ground, SEA_LEVEL - 1) + 1;
    }

    @Override
    public void fillTerrain(LevelChunk chunk, RandomState random) {
        Climate.Sampler s = random.sampler();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockState water = Blocks.WATER.defaultBlockState();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = chunk.getPos().getMinBlockX() + dx;
                int z = chunk.getPos().getMinBlockZ() + dz;
                int ground = groundY(s, x, z);
                Holder<Biome> biome = getBiomeSource().getNoiseBiome(x >> 2, ground >> 2, z >> 2, s);
                boolean underwater = ground < SEA_LEVEL - 1;
                boolean sandy = biome.is(BiomeTags.IS_BEACH) || biome.is(BiomeTags.IS_OCEAN);
                BlockState top = underwater ? (ground < 45 ? Blocks.GRAVEL : Blocks.SAND).defaultBlockState()
                        : sandy ? Blocks.SAND.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
                BlockState under = sandy || underwater ? Blocks.SAND.defaultBlockState() : Blocks.DIRT.defaultBlockState();
                // One bedrock layer here; Minecraft's floor is a ragged gradient over the bottom
                // five layers.
                chunk.setBlockState(p.set(x, -64, z), Blocks.BEDROCK.defaultBlockState());
                for (int y = -63; y <= ground; y++) {
                    BlockState b = y == ground ? top : y > ground - 4 ? under : Blocks.STONE.defaultBlockState();
                    chunk.setBlockState(p.set(x, y, z), b);
                }
                for (int y = ground + 1; y < SEA_LEVEL; y++) chunk.setBlockState(p.set(x, y, z), water);
                // Snow is laid with the terrain here; Minecraft lays it later, in the top-layer
                // modification step.
                if (!underwater && biome.value().getModifiedClimateSettings().temperature() < 0.15f) {
                    chunk.setBlockState(p.set(x, ground + 1, z), Blocks.SNOW.defaultBlockState());
                }
            }
        }
    }

    /** Biome from the column's ground height and the climate noise. */
    static final class OverworldBiomeSource extends BiomeSource {
        private final Map<String, Holder<Biome>> biomes;

        OverworldBiomeSource(Map<String, Holder<Biome>> biomes) {
            this.biomes = biomes;
        }

        @Override
        public Holder<Biome> getNoiseBiome(int qx, int qy, int qz, Climate.Sampler s) {
            int x = qx << 2;
            int z = qz << 2;
            int ground = groundY(s, x, z);
            boolean cold = s.temperature(x, z) < -0.22;
            String id;
            if (ground < 42) id = "deep_ocean";
            else if (ground < SEA_LEVEL - 2) id = cold ? "frozen_ocean" : "ocean";
            else if (ground <= SEA_LEVEL + 1) id = cold ? "snowy_beach" : "beach";
            else if (cold) id = "snowy_plains";
            else if (s.humidity(x, z) > 0.1) id = "forest";
            else id = "plains";
            return biomes.get(id);
        }
    }
}
