package dev.pritavan.worldgen;

import com.mojang.serialization.Codec;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.platform.Services;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.HeightRangePlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * Stream vegetation: grass on the dry banks alongside the water, by two
 * independent switches.
 *
 * <ul>
 *   <li><b>All-water space</b> ({@code allWaterFlora}) — vegetation is skinned beside
 *       <em>any</em> water, found by an ocean-floor scan (no noise plans).</li>
 *   <li><b>Streams</b> ({@code vegetation}) — vegetation is skinned around the
 *       carved/noise plans (grass, and biome plants on the near-bank ring).</li>
 * </ul>
 *
 * <p><b>Density:</b> the band width from {@code floraRadius} is a <em>cap</em>;
 * the {@code bankGrassPercent}/{@code biomeBoostPercent} knobs control how much of it is
 * filled, fading with distance from the water.
 *
 * <p><b>Biome flora:</b> full-biome features are placed <em>at</em> the bank spot. Trees,
 * random selectors, features with a height-range placement and this mod's own features
 * are skipped.
 *
 * <p>Plants are only placed where the ocean-floor column top is air.
 */
public class StreamVegetationFeature extends Feature<NoneFeatureConfiguration> {

    /** How much of the grass chance is lost at the outer edge of the band. */
    private static final double EDGE_FALLOFF = 0.75;

    private static final BlockState SHORT_GRASS =
            Blocks.SHORT_GRASS.defaultBlockState();
    private static final BlockState TALL_GRASS =
            Blocks.TALL_GRASS.defaultBlockState();
    private static final BlockState FERN =
            Blocks.FERN.defaultBlockState();
    private static final BlockState[] FLOWERS = {
            Blocks.DANDELION.defaultBlockState(),
            Blocks.POPPY.defaultBlockState(),
            Blocks.CORNFLOWER.defaultBlockState(),
            Blocks.OXEYE_DAISY.defaultBlockState(),
            Blocks.AZURE_BLUET.defaultBlockState()
    };

    public StreamVegetationFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // With rivers off, nothing runs, bank skinning included, and the chunk reports nothing
        // placed.
        if (!Services.PLATFORM.generateRivers()) return false;

        WorldGenLevel world = context.level();
        ChunkPos chunk = new ChunkPos(context.origin());
        int minX = chunk.getMinBlockX();
        int minZ = chunk.getMinBlockZ();

        // Bank skinning runs before the flora checks, so it still happens when both flora levels
        // are 0.
        RiverCarverFeature.skinAllWater(world, minX, minZ, Services.PLATFORM.allWaterBanks());

        int streamLevel = Services.PLATFORM.vegetation();      // 0=off, 1=grass, 2=grass+biome flora
        int allWaterLevel = Services.PLATFORM.allWaterFlora(); // 0=off, 1=grass, 2=grass+biome flora
        // Having nothing to plant still counts as a finished run, so this returns true rather than
        // false.
        if (streamLevel <= 0 && allWaterLevel <= 0) return true;

        RiverEngine engine = StreamsWorldgen.engine(world);
        RandomSource random = context.random();
        ChunkGenerator generator = context.chunkGenerator();
        // The lower bound of 1 matters because edge distances are divided by the radius. The cap
        // of 16 limits the all-water scan to a 48-wide square.
        int radius = Mth.clamp(Services.PLATFORM.floraRadius(), 1, 16);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        boolean placedAny = false;
        // All-water runs first. The streams pass then skips any spot that is no longer air, so it
        // does not plant over it.
        if (allWaterLevel > 0) {
            placedAny = decorateAllWater(world, generator, random, minX, minZ, radius, allWaterLevel, pos);
        }
        if (streamLevel > 0) {
            // |= keeps a success from the all-water pass.
            placedAny |= decorateStreams(world, engine, generator, random, minX, minZ, radius, streamLevel, pos);
        }
        return placedAny;
    }

    /** Streams split: plan-driven grass/biome beside the carved channel. */
    private boolean decorateStreams(WorldGenLevel world, RiverEngine engine, ChunkGenerator generator,
                                    RandomSource random, int minX, int minZ, int radius,
                                    int veg, BlockPos.MutableBlockPos pos) {
        boolean placedAny = false;
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int wx = minX + dx;
                int wz = minZ + dz;
                ColumnPlan plan = engine.plan(wx, wz);
                // NONE and in-channel columns are water, not bank, so only columns outside the
                // channel are planted.
                if (plan == ColumnPlan.NONE || plan.inChannel()) continue;
                // This is the distance past the channel edge. For example, distance 6 with width 3
                // is 3 blocks out, which gives edge 0.75 at radius 4.
                double edgeDist = plan.distance() - plan.width();
                if (edgeDist > radius) continue;
                // 0 at the banks, 1 at the edge of the planted band.
                double edge = Mth.clamp(edgeDist / radius, 0.0, 1.0);
                placedAny |= decorate(world, generator, random, pos, wx, wz, edge, veg);
            }
        }
        return placedAny;
    }

    /** All-water: skin beside any water, discovered by an ocean-floor scan (no noise plans). */
    private boolean decorateAllWater(WorldGenLevel world, ChunkGenerator generator,
                                     RandomSource random, int minX, int minZ, int radius,
                                     int veg, BlockPos.MutableBlockPos pos) {
        // Scan a (16 + 2*radius)-square of columns for water near the chunk, so the band
        // beside water just past the chunk edge is visible from here.
        int span = 16 + 2 * radius;
        // Flat grid indexed as [(ix + radius) * span + (iz + radius)]. Radius 4 gives span 24,
        // which is 576 columns.
        boolean[] water = new boolean[span * span];
        boolean anyWater = false;
        for (int ix = -radius; ix < 16 + radius; ix++) {
            for (int iz = -radius; iz < 16 + radius; iz++) {
                int wx = minX + ix;
                int wz = minZ + iz;
                // The block just above the ocean floor holds water only in a submerged column.
                int y = world.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, wx, wz);
                pos.set(wx, y, wz);
                if (world.getBlockState(pos).getFluidState().is(FluidTags.WATER)) {
                    water[(ix + radius) * span + (iz + radius)] = true;
                    anyWater = true;
                }
            }
        }
        // With no water anywhere in reach, this chunk has no bank.
        if (!anyWater) return false;

        double r2 = (double) radius * radius;
        boolean placedAny = false;
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                if (water[(dx + radius) * span + (dz + radius)]) continue; // under water, not bank
                double best = Double.MAX_VALUE;                            // nearest water, dist²
                // dx + di + radius stays within 0..span-1, so the lookup never leaves the grid.
                for (int di = -radius; di <= radius; di++) {
                    for (int dj = -radius; dj <= radius; dj++) {
                        if (!water[(dx + di + radius) * span + (dz + dj + radius)]) continue;
                        double d2 = di * di + dj * dj;
                        if (d2 < best) best = d2;
                    }
                }
                // This also drops the square's corners, so the band is a circle of the radius. A
                // column with no water in reach keeps MAX_VALUE and is dropped here.
                if (best > r2) continue;
                // For example, with radius 4 and the nearest water at offset (2, 1), dist² is 5
                // and edge is about 0.56.
                double edge = Mth.clamp(Math.sqrt(best) / radius, 0.0, 1.0);
                // decorate re-sets pos, so the scan's last position does not carry over.
                placedAny |= decorate(world, generator, random, pos, minX + dx, minZ + dz, edge, veg);
            }
        }
        return placedAny;
    }

    /**
     * Places vegetation on one bank column, at a density set by the bank-coverage knobs
     * (fading with {@code edge} distance) and biome features, with the level gating both.
     *
     * <p>Anchors at the {@code OCEAN_FLOOR_WG} height and only plants if that spot is air.
     *
     * @return whether anything was planted
     */
    private boolean decorate(WorldGenLevel world, ChunkGenerator generator, RandomSource random,
                             BlockPos.MutableBlockPos pos, int wx, int wz, double edge, int veg) {
        // Both passes hand over only x and z, so the anchor height is looked up here.
        int y = world.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, wx, wz);
        pos.set(wx, y, wz);
        // Anything already standing at the floor spot is left alone.
        if (!world.getBlockState(pos).isAir()) return false;

        boolean placed = false;

        // Biome flora first, so it gets the spot before simple grass (biomeBoostPercent
        // density, fading to zero at the edge of the band).
        if (veg >= 2) {
            // For example, 60% at edge 0.5 gives a chance of 0.3, and it falls to 0 at the band's
            // outer edge.
            double boost = Mth.clamp(Services.PLATFORM.biomeBoostPercent(), 0, 100) / 100.0;
            // This float is drawn only at level 2, so level 1 consumes one fewer random value per
            // column.
            if (random.nextFloat() < boost * (1.0 - edge)) {
                placed = placeBiomeFeature(world, generator, random, pos);
            }
        }

        // Simple grass/flowers fill the spot if it is still free, fading with distance
        // from the water.
        double bankGrass = Mth.clamp(Services.PLATFORM.bankGrassPercent(), 0, 100) / 100.0;
        // At the outer edge, grass keeps a quarter of its chance, so 80% becomes 20%. The air
        // recheck skips spots the biome feature has just filled.
        if (random.nextFloat() < bankGrass * (1.0 - EDGE_FALLOFF * edge)
                && world.getBlockState(pos).isAir()) {
            placed |= placeSimplePlant(world, pos, random);
        }
        return placed;
    }

    /** A single bank plant: grass, ferns, tall grass or a flower, weighted grassy. */
    private boolean placeSimplePlant(WorldGenLevel world, BlockPos pos, RandomSource random) {
        // Weights are 60% short grass, 20% tall grass, 10% fern and 10% flowers, which is 2% per
        // flower.
        float r = random.nextFloat();
        if (r < 0.60f) return tryPlace(world, pos, SHORT_GRASS);
        // If tall grass does not fit, the spot stays empty; there is no fallback to short grass.
        if (r < 0.80f) return tryPlaceTall(world, pos);
        if (r < 0.90f) return tryPlace(world, pos, FERN);
        return tryPlace(world, pos, FLOWERS[random.nextInt(FLOWERS.length)]);
    }

    private boolean tryPlace(WorldGenLevel world, BlockPos pos, BlockState state) {
        if (state.canSurvive(world, pos)) {
            // Only the client flag is used, so neighbours are not notified.
            world.setBlock(pos, state, Block.UPDATE_CLIENTS);
            return true;
        }
        return false;
    }

    /** Tall grass is a 2-block plant; place it only if both halves fit. */
    private boolean tryPlaceTall(WorldGenLevel world, BlockPos pos) {
        // The block above must be free too, because it takes the upper half.
        if (TALL_GRASS.canSurvive(world, pos) && world.getBlockState(pos.above()).isAir()) {
            // Writes both the lower and the upper half.
            DoublePlantBlock.placeAt(world, TALL_GRASS, pos, Block.UPDATE_CLIENTS);
            return true;
        }
        return false;
    }

    /**
     * Places one random feature from the host biome's
     * {@code VEGETAL_DECORATION} + {@code LOCAL_MODIFICATIONS} features, at the bank spot,
     * on a solid-topped block. Skips:
     * <ul>
     *   <li>features with a {@code HeightRangePlacement};</li>
     *   <li>trees ({@code TREE}) and random selectors;</li>
     *   <li>this mod's own carver and vegetation features.</li>
     * </ul>
     * A feature that throws counts as not placed.
     */
    private boolean placeBiomeFeature(WorldGenLevel world, ChunkGenerator generator,
                                      RandomSource random, BlockPos pos) {
        BlockPos below = pos.below();
        // Biome features are only tried above a block whose top face is sturdy.
        if (!world.getBlockState(below).isFaceSturdy(world, below, Direction.UP)) {
            return false;
        }
        Holder<Biome> biome = world.getBiome(pos);
        BiomeGenerationSettings settings = biome.value().getGenerationSettings();
        // The features list is indexed by decoration-step ordinal.
        List<HolderSet<PlacedFeature>> byStep = settings.features();
        List<Holder<PlacedFeature>> candidates = new ArrayList<>();
        collectStep(byStep, GenerationStep.Decoration.VEGETAL_DECORATION, candidates);
        collectStep(byStep, GenerationStep.Decoration.LOCAL_MODIFICATIONS, candidates);
        if (candidates.isEmpty()) return false;

        // There is one pick per column with no retry, so a pick rejected below leaves the spot to
        // grass.
        PlacedFeature placed = candidates.get(random.nextInt(candidates.size())).value();
        // Features placed through a height range are skipped.
        for (var m : placed.placement()) {
            if (m instanceof HeightRangePlacement) {
                return false;
            }
        }
        var cf = placed.feature().value();
        var feature = cf.feature();
        // These are identity checks against the single instances. Excluding the mod's own features
        // keeps a bank column from running this feature or the carver.
        if (feature == StreamsWorldgen.STREAM_VEGETATION
                || feature == StreamsWorldgen.RIVER_CARVER
                || feature == Feature.TREE
                || feature == Feature.RANDOM_SELECTOR
                || feature == Feature.SIMPLE_RANDOM_SELECTOR) {
            return false;
        }
        // pos is the callers' shared mutable position, so the feature receives an immutable copy.
        // A throwing feature costs only this column, not the chunk.
        try {
            // Calls the configured feature directly, skipping its placement modifiers.
            // Returns whether it actually placed something.
            return cf.place(world, generator, random, pos.immutable());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static void collectStep(List<HolderSet<PlacedFeature>> byStep,
                                    GenerationStep.Decoration step,
                                    List<Holder<PlacedFeature>> out) {
        // A biome whose list is shorter than the ordinal has no features for that step.
        int i = step.ordinal();
        if (i < byStep.size()) {
            byStep.get(i).forEach(out::add);
        }
    }
}
