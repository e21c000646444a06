package dev.pritavan.worldgen;

import com.mojang.serialization.Codec;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.river.Lake;
import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.bank.BankStyle;
import dev.pritavan.worldgen.bank.BankStyleLoader;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.Fluids;

/**
 * Carves river channels, fills lakes and raises berms column by column within one chunk, then
 * tidies stranded blocks and optionally skins banks by biome.
 */
public class RiverCarverFeature extends Feature<NoneFeatureConfiguration> {

    // Test switch: slope-proportional bank height ceiling.
    private static final boolean SLOPE_BANK_CAP_ENABLED = false;
    private static final double BERM_FREEBOARD_SLOPE = 0.15;
    // Upstream slope at or above which a berm gets two blocks of freeboard.
    private static final double BERM_STEEP_SLOPE = 1.0;

    // Half-width up to which a contained channel is capped by the higher bank terrain.
    private static final double PERCH_CAP_MAX_HALFWIDTH = 4.0;

    // How far (blocks) to each side a hollow looks for a rim.
    private static final int POOL_HOLLOW_REACH = 16;

    /**
     * Stretches the band near the channel edge where the berm reaches full containment.
     */
    private static final double BERM_WIDTH_STRETCH = 2.0;
    /**
     * Blocks of tapering cap per block of freeboard.
     */
    private static final int BERM_CAP_SPREAD = 3;

    // Plan distance within which a sample counts as another stream's channel.
    private static final double NEIGHBOR_CHANNEL_MARGIN = 2.0;

    // Scales a bank style's noise settings into the width of the band around each waterline.
    private static final double BANK_STYLE_NOISE_RANGE = 3.0;

    // Radius (blocks) around the chunk sampled for surface water in skinAllWater.
    private static final int ALL_WATER_RADIUS = 4;

    /**
     * Integer.MIN_VALUE as "no water" never wins a Math.max, so levels can start from it and be
     * maxed together.
     */
    private static final int NO_WATER = Integer.MIN_VALUE;
    // Lake-surface cache entry that has not been looked up yet.
    private static final int NOT_CACHED = Integer.MIN_VALUE + 1;

    // 4-neighbour offsets (static to avoid per-call allocation).
    private static final int[][] NEIGHBORS_4 = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    public RiverCarverFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // Returning false tells the generator nothing was placed.
        if (!Services.PLATFORM.generateRivers()) return false;

        WorldGenLevel level = context.level();
        RiverEngine engine = StreamsWorldgen.engine(level);
        RandomSource random = context.random();

        ChunkPos chunk = new ChunkPos(context.origin());
        int minX = chunk.getMinBlockX();
        int minZ = chunk.getMinBlockZ();

        // Clamp carving to the world Y range.
        int worldMinY = level.getMinBuildHeight() + 1;  // keep the bedrock floor
        // Highest Y that can hold a block.
        int worldMaxY = level.getMaxBuildHeight() - 1;

        final int seaLevel = engine.config().seaLevel();
        boolean bermYieldToStreams = Services.PLATFORM.bermYieldToStreams();
        boolean customBanks = Services.PLATFORM.customBanks();
        BlockState water = Blocks.WATER.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        BlockState shortGrass = Blocks.SHORT_GRASS.defaultBlockState();
        BlockState tallLower = Blocks.TALL_GRASS.defaultBlockState();
        BlockState tallUpper = Blocks.TALL_GRASS.defaultBlockState()
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        boolean carvedAny = false;
        // OCEAN_FLOOR_WG ignores water, so groundTop is the top solid block even under water;
        // index is dx * 16 + dz.
        int[] groundTopArr = new int[256];  // cached per column to avoid repeated heightmap queries
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                groundTopArr[dx * 16 + dz] = level.getHeight(
                        Heightmap.Types.OCEAN_FLOOR_WG, minX + dx, minZ + dz) - 1;
            }
        }

        // Flood fill from lake columns: every connected column whose ground lies below
        // the lake level gets that lake level.
        int[] fillY = new int[256];
        Arrays.fill(fillY, NO_WATER);
        if (engine.config().growFromWater()) {
            ArrayDeque<Integer> q = new ArrayDeque<>();
            for (int dx = 0; dx < 16; dx++) {
                for (int dz = 0; dz < 16; dz++) {
                    int idx = dx * 16 + dz;
                    Lake lk = engine.lakeAt(minX + dx, minZ + dz);
                    if (lk == null || lk.digDepth() > 0) continue;
                    int lakeY = Mth.clamp(lk.level(), worldMinY, worldMaxY);
                    if (groundTopArr[idx] < lakeY) {
                        if (fillY[idx] == NO_WATER) { fillY[idx] = lakeY; q.add(idx); }
                        continue;
                    }
                    // idx = dx * 16 + dz, so idx >> 4 is dx and idx & 15 is dz; a step of 16 moves
                    // in X and a step of 1 moves in Z, and the bound checks keep the fill inside
                    // this chunk.
                    int cx = idx >> 4, cz = idx & 15;
                    if (cx > 0 && groundTopArr[idx - 16] < lakeY && fillY[idx - 16] == NO_WATER) {
                        fillY[idx - 16] = lakeY; q.add(idx - 16);
                    }
                    if (cx < 15 && groundTopArr[idx + 16] < lakeY && fillY[idx + 16] == NO_WATER) {
                        fillY[idx + 16] = lakeY; q.add(idx + 16);
                    }
                    if (cz > 0 && groundTopArr[idx - 1] < lakeY && fillY[idx - 1] == NO_WATER) {
                        fillY[idx - 1] = lakeY; q.add(idx - 1);
                    }
                    if (cz < 15 && groundTopArr[idx + 1] < lakeY && fillY[idx + 1] == NO_WATER) {
                        fillY[idx + 1] = lakeY; q.add(idx + 1);
                    }
                }
            }
            // Each filled column passes its level on unchanged to neighbours whose ground lies
            // below it; the fill never crosses ground at or above the level.
            while (!q.isEmpty()) {
                int idx = q.poll();
                int lakeY = fillY[idx];
                int cx = idx >> 4, cz = idx & 15;
                if (cx > 0 && fillY[idx - 16] == NO_WATER && groundTopArr[idx - 16] < lakeY) {
                    fillY[idx - 16] = lakeY; q.add(idx - 16);
                }
                if (cx < 15 && fillY[idx + 16] == NO_WATER && groundTopArr[idx + 16] < lakeY) {
                    fillY[idx + 16] = lakeY; q.add(idx + 16);
                }
                if (cz > 0 && fillY[idx - 1] == NO_WATER && groundTopArr[idx - 1] < lakeY) {
                    fillY[idx - 1] = lakeY; q.add(idx - 1);
                }
                if (cz < 15 && fillY[idx + 1] == NO_WATER && groundTopArr[idx + 1] < lakeY) {
                    fillY[idx + 1] = lakeY; q.add(idx + 1);
                }
            }
        }

        // Single pass: fill the water line from the precomputed (fillY) map and, in the
        // same column, carve any river plan that touches this chunk. The 256-entry plan
        // cache lets the bank-style pass below reuse plans instead of recomputing them.
        ColumnPlan[] planCache = new ColumnPlan[256];
        int[] lakeWsCache = new int[256];
        Arrays.fill(lakeWsCache, NOT_CACHED);
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int wx = minX + dx;
                int wz = minZ + dz;
                int groundTop = groundTopArr[dx * 16 + dz];
                int snapY = fillY[dx * 16 + dz];
                if (snapY != NO_WATER) {
                    // Flood-filled lake column: water up to the lake level, floating
                    // debris above it cleared.
                    for (int y = snapY; y > groundTop && y > worldMinY; y--) {
                        pos.set(wx, y, wz);
                        placeLakeWater(level, pos, water);
                    }
                    clearFloatingDebris(level, pos, wx, wz, Math.max(groundTop + 1, snapY + 1), worldMaxY);
                    carvedAny = true;
                    continue;
                }
                int idx = dx * 16 + dz;
                // Highest fill level among the four in-chunk neighbours; a channel column next to
                // flooded water raises its surface to meet it. idx >= 16 means dx > 0 and idx <
                // 240 means dx < 15.
                int floodLevel = NO_WATER;  // growFromWater interior fill
                if (idx >= 16 && fillY[idx - 16] != NO_WATER) floodLevel = Math.max(floodLevel, fillY[idx - 16]);
                if (idx < 240 && fillY[idx + 16] != NO_WATER) floodLevel = Math.max(floodLevel, fillY[idx + 16]);
                if ((idx & 15) > 0 && fillY[idx - 1] != NO_WATER) floodLevel = Math.max(floodLevel, fillY[idx - 1]);
                if ((idx & 15) < 15 && fillY[idx + 1] != NO_WATER) floodLevel = Math.max(floodLevel, fillY[idx + 1]);
                Lake lake = engine.lakeAt(wx, wz);
                // The raw lake level, unclamped. Columns that left the loop earlier keep
                // NOT_CACHED and are looked up again by the bank-style pass.
                lakeWsCache[idx] = lake == null ? NO_WATER : lake.level();
                if (lake != null) {
                    int lakeY = Mth.clamp(lake.level(), worldMinY, worldMaxY);
                    if (lake.digDepth() > 0) {
                        // Excavated lake pocket: carve the bowl into the land, filled to the
                        // rim with water and air above.
                        int floorY = Mth.clamp(Math.min(groundTop, lake.level() - lake.digDepth()),
                                worldMinY, lakeY);
                        int top = Mth.clamp(Math.max(groundTop, lake.level()), worldMinY, worldMaxY);
                        for (int y = top; y > floorY; y--) {
                            pos.set(wx, y, wz);
                            level.setBlock(pos, y <= lakeY ? water : air, Block.UPDATE_CLIENTS);
                        }
                        // Clear floating plants, slabs and snow above the lake surface.
                        clearFloatingDebris(level, pos, wx, wz, lakeY + 1, worldMaxY);
                        carvedAny = true;
                        continue;
                    } else if (groundTop < lakeY) {
                        // Fill the lake footprint with water up to the lake level where the
                        // ground sits below it.
                        for (int y = lakeY; y > groundTop && y > worldMinY; y--) {
                            pos.set(wx, y, wz);
                            placeLakeWater(level, pos, water);
                        }
                        // Clear floating plants, slabs and snow above the new water line.
                        clearFloatingDebris(level, pos, wx, wz, Math.max(groundTop + 1, lakeY + 1), worldMaxY);
                        carvedAny = true;
                        // A river plan never carves a column inside a filled lake footprint.
                        continue;  // overlapping river column inside the lake footprint: skip
                    }
                }
                ColumnPlan plan = engine.plan(wx, wz);
                planCache[idx] = plan;
                if (!plan.inCorridor()) continue;

                // Leave columns with fluid right above the ground untouched.
                pos.set(wx, groundTop + 1, wz);
                // Also skips columns under existing water, since groundTop lies below any water.
                if (!level.getBlockState(pos).getFluidState().isEmpty()) continue;

                // Remember whether the ground top is grass so a cut bank can be re-grassed.
                pos.set(wx, groundTop, wz);
                boolean grassy = level.getBlockState(pos).is(Blocks.GRASS_BLOCK);

                int hollowSurface = plan.waterSurfaceY();
                if (engine.config().containmentBerm() && !plan.terminal() && !plan.source()
                        && groundTop < hollowSurface && plan.distance() <= plan.width()
                        && hollowEnclosed(level, wx, wz, plan, hollowSurface)) {
                    // A depression below the water surface with terrain on both sides to
                    // pool against: fill it with water.
                    int top = Math.min(worldMaxY, hollowSurface);
                    for (int y = top; y > groundTop && y > worldMinY; y--) {
                        pos.set(wx, y, wz);
                        placeLakeWater(level, pos, water);
                    }
                    clearFloatingDebris(level, pos, wx, wz, Math.max(groundTop + 1, top + 1), worldMaxY);
                    carvedAny = true;
                } else if (plan.inChannel()) {
                    boolean contain = engine.config().containmentBerm() && !plan.terminal();
                    int grade = plan.waterSurfaceY();
                    int surface = contain
                            ? containedWaterLevel(level, wx, wz, plan, groundTop, worldMinY, worldMaxY)
                            : Math.min(grade, groundTop);
                    surface = Mth.clamp(surface, worldMinY, worldMaxY);
                    if (plan.source() && groundTop - 1 > worldMinY) {
                        // Keep the spring's water at least one block below the ground top.
                        surface = Math.min(surface, groundTop - 1);
                    }

                    int nearLake = nearbyLakeLevel(engine, wx, wz, worldMinY, worldMaxY);
                    if (nearLake != NO_WATER) {
                        int bank = containingBank(engine, level, wx, wz, plan, seaLevel, worldMinY, worldMaxY);
                        // A nearby lake lifts the surface, but no higher than the lower of the
                        // lake level and the containing bank, and never above the ground top. A
                        // bank of Integer.MAX_VALUE leaves the lake level as the limit.
                        surface = Mth.clamp(Math.max(surface, Math.min(Math.min(nearLake, bank), groundTop)),
                                worldMinY, worldMaxY);
                    }
                    if (floodLevel != NO_WATER) {
                        surface = Mth.clamp(Math.max(surface, floodLevel), worldMinY, worldMaxY);
                    }

                    // Bed sculpt: parabolic cross-section, full depth at the centre line
                    // tapering to zero at the channel edge.
                    double tBed = plan.width() > 1e-6 ? Math.min(1.0, plan.distance() / plan.width()) : 1.0;
                    // Example: width 3 and streamDepth 0.5 give a centre depth of 3; at distance
                    // 1.5 the bowl is round(3 * 0.75) = 2 blocks.
                    int centerDepth = Math.max(1, (int) Math.round(2.0 * plan.width() * engine.config().streamDepth()));
                    int bowl = (int) Math.round(centerDepth * (1.0 - tBed * tBed));
                    // Capping the bed at surface - 1 keeps at least one block of water in every
                    // carved channel column.
                    int bed = Mth.clamp(surface - bowl, worldMinY, surface - 1);
                    int top = Math.min(worldMaxY, Math.max(groundTop, surface));
                    pos.set(wx, bed, wz);
                    BlockState atBed = level.getBlockState(pos);
                    // The bed must be a solid, dry block; otherwise the column is only cleared of
                    // solid blocks and no water is poured over the gap.
                    boolean supported = !atBed.isAir() && atBed.getFluidState().isEmpty();
                    // Contained channel above the ground: build the basin up to the bed
                    // with the local ground block.
                    if (contain && groundTop < bed && !plan.source()) {
                        BlockState fill = chameleonBody(level, wx, wz, groundTop, worldMinY);
                        for (int y = groundTop + 1; y <= bed; y++) {
                            pos.set(wx, y, wz);
                            if (level.getBlockState(pos).isAir()) level.setBlock(pos, fill, Block.UPDATE_CLIENTS);
                        }
                        // the filled basin now supports the water
                        supported = true;
                    }
                    for (int y = top; y > bed; y--) {
                        pos.set(wx, y, wz);
                        if (supported) {
                            level.setBlock(pos, y <= surface ? water : air, Block.UPDATE_CLIENTS);
                        } else {
                            BlockState s = level.getBlockState(pos);
                            if (!s.isAir() && s.getFluidState().isEmpty()) {
                                level.setBlock(pos, air, Block.UPDATE_CLIENTS); // never leave a floating bank block
                            }
                        }
                    }
                    // tick the surface so the poured water starts flowing
                    if (supported) {
                        // The tick fires 5 game ticks later.
                        level.scheduleTick(new BlockPos(wx, surface, wz), Fluids.WATER, 5);
                    }
                    clearFloatingDebris(level, pos, wx, wz, groundTop + 1, worldMaxY);
                    if (surface < groundTop) {
                        // Wake neighbouring water so it flows into the lowered column.
                        nudgeAdjacentWater(level, pos, wx, wz, surface + 1, groundTop + 1, seaLevel);
                    }
                    carvedAny = true;
                } else {
                    // Bank column beside the channel. The water level never drops below
                    // that of the column just upstream.
                    int waterLevel = plan.waterSurfaceY();
                    double flowLen = Math.hypot(plan.flowDirX(), plan.flowDirZ());
                    if (flowLen > 1e-6) {
                        ColumnPlan up = engine.plan(
                                wx - (int) Math.round(plan.flowDirX() / flowLen),
                                wz - (int) Math.round(plan.flowDirZ() / flowLen));
                        if (up != ColumnPlan.NONE) waterLevel = Math.max(waterLevel, up.waterSurfaceY());
                    }
                    // Steep reaches get two blocks of freeboard above the water, others one.
                    double reachSlope = plan.upstreamSlope();
                    // Slopes of BERM_STEEP_SLOPE or more get two blocks.
                    int freeboard = reachSlope >= BERM_STEEP_SLOPE ? 2 : 1;
                    int containTop = waterLevel + freeboard;
                    pos.set(wx, waterLevel, wz);
                    // Ground below the contained top: raise a berm to hold the water in.
                    if (engine.config().containmentBerm() && groundTop < containTop && !plan.terminal()
                            && !plan.source() && level.getBlockState(pos).getFluidState().isEmpty()
                            && !(bermYieldToStreams && bermYieldsToNeighbor(engine, wx, wz, plan))) {
                        // freeboard is always 1 or 2 here, so the outset is one block past the
                        // channel edge.
                        int outset = freeboard > 0 ? 1 : 0;
                        double d = plan.distance() - plan.width();
                        double dEff = d - outset;
                        double effSlope = engine.config().bankSlope()
                                + engine.config().bankSteepFactor() * Math.pow(plan.slope(), 0.8);
                        // The berm mirrors the bank cut the ground would get about the water level.
                        double mirrorGround = 2.0 * waterLevel - groundTop;
                        // Half the slope of the cut used for dry banks, so the virtual cut rises
                        // more slowly with distance.
                        double slopeLine = waterLevel + Math.max(0.0, dEff) * effSlope / 2.0;
                        double terrainLine = waterLevel + plan.bankBlend() * (mirrorGround - waterLevel);
                        double jitter = (noise2(wx, wz) - 0.5) * engine.config().bankNoise();
                        int cutTop = Mth.clamp((int) Math.floor(Math.max(slopeLine, terrainLine) + jitter),
                                waterLevel, (int) Math.max(waterLevel, mirrorGround));
                        int bermTop = 2 * waterLevel - cutTop + freeboard;
                        // Right at the channel edge the berm only reaches the water level, no
                        // freeboard.
                        if (d < outset) {
                            bermTop = Math.min(worldMaxY, waterLevel); // inside the outset: just the water level
                        } else {
                            // minimum containment near the channel edge
                            if (dEff <= Math.max(1.0, plan.width() / 3.0) * BERM_WIDTH_STRETCH) {
                                bermTop = Math.min(worldMaxY, Math.max(bermTop, containTop));
                            }
                            // cap that tapers from the contained top over capWidth blocks
                            int capWidth = freeboard * BERM_CAP_SPREAD;
                            // capWidth is 3 for one block of freeboard and 6 for two. Example:
                            // freeboard 2, dEff 3 gives capTop = containTop - round(0.5 * 2) =
                            // containTop - 1.
                            if (capWidth > 0 && dEff <= capWidth) {
                                int capTop = containTop - (int) Math.round(dEff / capWidth * freeboard);
                                bermTop = Math.min(worldMaxY, Math.max(bermTop, capTop));
                            }
                        }
                        // With two blocks of freeboard, step the berm up one block per block
                        // of distance from the outset.
                        if (freeboard >= 2 && d >= outset) {
                            // Example: waterLevel 64 with d of 1 gives at most 65, and d of 2
                            // gives at most 66, so a two-block berm never starts as a sheer wall.
                            int innerStepTop = waterLevel + 1 + (int) Math.floor(d - outset);
                            bermTop = Math.min(bermTop, innerStepTop);
                        }
                        BlockState bodyState = chameleonBody(level, wx, wz, groundTop, worldMinY);
                        boolean placed = false;
                        for (int y = groundTop + 1; y <= bermTop && y <= worldMaxY; y++) {
                            pos.set(wx, y, wz);
                            if (level.getBlockState(pos).isAir()) {
                                // copy the column's own terrain layers downwards from the ground top
                                BlockState fill = terrainLayerBlock(level, wx, wz, groundTop, bermTop - y, bodyState, worldMinY);
                                level.setBlock(pos, fill, Block.UPDATE_CLIENTS);
                                placed = true;
                            }
                        }
                        // Only a berm that placed at least one block skips the cut below; if every
                        // cell was already occupied the column falls through to the bank cut.
                        if (placed) {
                            carvedAny = true;
                            continue;
                        }
                    }
                    // Otherwise cut the bank down towards the water surface.
                    int surface = Math.min(plan.waterSurfaceY(), groundTop);
                    int nearLake = nearbyLakeLevel(engine, wx, wz, worldMinY, worldMaxY);
                    if (nearLake != NO_WATER) {
                        int bank = containingBank(engine, level, wx, wz, plan, seaLevel, worldMinY, worldMaxY);
                        surface = Math.max(surface, Math.min(Math.min(nearLake, bank), groundTop));
                    }
                    if (floodLevel != NO_WATER) surface = Math.max(surface, floodLevel);
                    double d = plan.distance() - plan.width();
                    double effSlope = engine.config().bankSlope()
                            + engine.config().bankSteepFactor() * Math.pow(plan.slope(), 0.8);
                    // Rises by effSlope per block of distance past the channel edge.
                    double slopeLine = surface + d * effSlope;
                    double terrainLine = surface + plan.bankBlend() * (groundTop - surface);
                    double jitter = (noise2(wx, wz) - 0.5) * engine.config().bankNoise();
                    // The cut lies between the surface and the ground top. Example: surface 64,
                    // ground 70, d 2, effSlope 1.5 and bankBlend 0.5 give slope and terrain lines
                    // of 67, so y 68..70 are removed.
                    int cutTop = Mth.clamp((int) Math.floor(Math.max(slopeLine, terrainLine) + jitter),
                            surface, Math.max(surface, groundTop));
                    int newTop = groundTop;
                    if (groundTop > cutTop) {
                        for (int y = groundTop; y > cutTop; y--) {
                            pos.set(wx, y, wz);
                            if (!level.getBlockState(pos).isAir()) {
                                level.setBlock(pos, air, Block.UPDATE_CLIENTS);
                                carvedAny = true;
                            }
                        }
                        newTop = cutTop;
                    }
                    if (clearFloatingDebris(level, pos, wx, wz, groundTop + 1, worldMaxY)) carvedAny = true;
                    // A carved bank can leave blocks on the in-chunk neighbours that no longer
                    // survive — clear them over the exposed slice.
                    if (newTop < groundTop && clearStrandedNeighbors(level, pos, wx, wz,
                            minX, minZ, newTop + 1, groundTop)) carvedAny = true;
                    if (newTop < groundTop) {
                        nudgeAdjacentWater(level, pos, wx, wz, newTop + 1, groundTop + 1, seaLevel);
                    }

                    // Grow a guaranteed grass top on dirt/grass substrate.
                    if (grassy && newTop >= worldMinY && newTop < worldMaxY) {
                        BlockPos cap = new BlockPos(wx, newTop, wz);
                        BlockState capState = level.getBlockState(cap);
                        if (capState.is(Blocks.DIRT) || capState.is(Blocks.COARSE_DIRT)
                                || capState.is(Blocks.GRASS_BLOCK)) {
                            level.setBlock(cap, grass, Block.UPDATE_CLIENTS);
                            // random grass plant on top of the new grass block
                            BlockPos plant = cap.above();
                            if (level.getBlockState(plant).isAir()) {
                                // 20% tall grass where two air blocks are free, otherwise the
                                // 20..55% range gives short grass; a tall-grass roll without room
                                // also gives short grass.
                                float r = random.nextFloat();
                                if (r < 0.20F && plant.getY() + 1 < worldMaxY
                                        && level.getBlockState(plant.above()).isAir()) {
                                    level.setBlock(plant, tallLower, Block.UPDATE_CLIENTS);
                                    level.setBlock(plant.above(), tallUpper, Block.UPDATE_CLIENTS);
                                } else if (r < 0.55F) {
                                    level.setBlock(plant, shortGrass, Block.UPDATE_CLIENTS);
                                }
                            }
                            carvedAny = true;
                        }
                    }
                }
            }
        }

        if (carvedAny) {
            // Uses the ground tops read before carving, so a column counts as carved when its old
            // top is now air.
            clearFloatingCaps(level, engine, minX, minZ, groundTopArr, worldMaxY);
            if (customBanks) applyBankStyles(level, engine, minX, minZ, groundTopArr, planCache, lakeWsCache, worldMinY, worldMaxY);
        }
        return carvedAny;
    }

    /**
     * Bank styles: skins the surface block of every river or lake column in the chunk by
     * biome, reusing the already-computed groundTop heightmap and plan cache. No-op when
     * there are no styles.
     */
    private static void applyBankStyles(WorldGenLevel level, RiverEngine engine, int minX, int minZ,
                                        int[] groundTopArr, ColumnPlan[] planCache, int[] lakeWsCache,
                                        int worldMinY, int worldMaxY) {
        List<BankStyle> config = BankStyleLoader.configStyles();
        List<BankStyle> datapack = new ArrayList<>();
        level.registryAccess().registry(BankStyle.REGISTRY_KEY).ifPresent(r -> r.forEach(datapack::add));
        if (config.isEmpty() && datapack.isEmpty()) return;

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // per-chunk memo: the style for a biome is looked up once per chunk
        Map<Holder<Biome>, BankStyle> styleByBiome = new HashMap<>();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int wx = minX + dx;
                int wz = minZ + dz;
                int idx = dx * 16 + dz;
                int groundTop = groundTopArr[idx];
                ColumnPlan plan = planCache[idx];
                // Columns that left the carving loop early have no cached plan and are planned
                // again here.
                if (plan == null) plan = engine.plan(wx, wz);
                int ws;
                boolean isLake;
                // A corridor plan takes precedence over a lake at the same column.
                if (plan != ColumnPlan.NONE && plan.inCorridor()) {
                    ws = plan.waterSurfaceY();
                    isLake = false;
                } else {
                    int lakeWs = lakeWsCache[idx];
                    if (lakeWs == NOT_CACHED) lakeWs = engine.lakeSurfaceAt(wx, wz);
                    if (lakeWs == NO_WATER) continue; // not a wet column
                    ws = lakeWs;
                    isLake = true;
                }
                // River columns are skinned only when their surface was cut below the old ground
                // top; lake columns are skinned whatever their height.
                skinColumn(level, pos, wx, wz, groundTop, ws, !isLake, config, datapack, styleByBiome, worldMinY, worldMaxY);
            }
        }
    }

    /**
     * Paints one column with a biome bank style: finds the topmost solid, dry block
     * (scanning no lower than 24 blocks under the water line), and if it is an occluding
     * block other than bedrock, swaps it for the block of the zone it falls in (below,
     * at or above the water line), with noisy zone borders. When {@code requireLowered}
     * is set, the surface must lie below {@code scanTop}. Shared by the in-carver pass
     * and {@link #skinAllWater}.
     */
    private static void skinColumn(WorldGenLevel level, BlockPos.MutableBlockPos pos, int wx, int wz,
                                   int scanTop, int ws, boolean requireLowered,
                                   List<BankStyle> config, List<BankStyle> datapack,
                                   Map<Holder<Biome>, BankStyle> styleByBiome, int worldMinY, int worldMaxY) {
        int surfaceY = Integer.MIN_VALUE;
        // The scan never goes lower than 24 blocks under the water line or the block above
        // worldMinY.
        int scanLow = Math.max(worldMinY + 1, ws - 24);
        for (int y = Math.min(worldMaxY, scanTop); y >= scanLow; y--) {
            pos.set(wx, y, wz);
            BlockState s = level.getBlockState(pos);
            if (!s.isAir() && s.getFluidState().isEmpty()) {
                surfaceY = y;
                break;
            }
        }
        if (surfaceY == Integer.MIN_VALUE) return;
        // With requireLowered, a column whose surface still sits at the scan top is left as it is.
        if (requireLowered && surfaceY >= scanTop) return;
        pos.set(wx, surfaceY, wz);
        BlockState cur = level.getBlockState(pos);
        // Non-occluding blocks such as plants, slabs and glass keep their state.
        if (!cur.canOcclude() || cur.is(Blocks.BEDROCK)) return;
        // computeIfAbsent stores nothing for a null result, so a biome with no style is looked up
        // again for each of its columns.
        BankStyle style = styleByBiome.computeIfAbsent(level.getBiome(pos),
                b -> pickStyle(config, datapack, b));
        if (style == null || !style.enabled()) return;

        int lowDiv = ws - style.waterlineBelow();
        int highDiv = ws + style.waterlineAbove();
        double bandLow = style.underwaterNoise() * BANK_STYLE_NOISE_RANGE;
        double bandHigh = style.aboveWaterNoise() * BANK_STYLE_NOISE_RANGE;
        double dLow = surfaceY - lowDiv;
        double dHigh = surfaceY - highDiv;
        // one shared 0..1 random decides the zone inside the nearer line's noise band;
        // the upper line wins ties
        double h = hash01(wx, surfaceY, wz);
        int zone;
        // The upper line is tested first and wins when both lines are equally near; a band of 0
        // turns off the noise for that line.
        if (bandHigh > 0 && Math.abs(dHigh) <= Math.abs(dLow) && Math.abs(dHigh) < bandHigh) {
            // Inside the band the chance of the upper zone rises linearly across the line.
            // Example: ws 64, waterlineAbove 2 and aboveWaterNoise 0.5 give highDiv 66 and a band
            // of 1.5; surface 66 is zone 2 half the time, 67 five times in six, 65 one time in
            // six.
            zone = h < 0.5 + 0.5 * dHigh / bandHigh ? 2 : 1;
        } else if (bandLow > 0 && Math.abs(dLow) < bandLow) {
            zone = h < 0.5 + 0.5 * dLow / bandLow ? 1 : 0;
        } else {
            // Outside both bands: 0 below lowDiv, 2 above highDiv, 1 between them or on either
            // line.
            zone = surfaceY > highDiv ? 2 : surfaceY < lowDiv ? 0 : 1;
        }
        // a disabled zone leaves the column as it is; no other zone takes over
        if (!style.zoneEnabled(zone)) return;
        BlockState skin = style.zoneBlock(zone);
        if (skin.equals(cur)) return;
        level.setBlock(pos, skin, Block.UPDATE_CLIENTS);
        // clear a dry block above that can no longer survive on the new skin
        pos.set(wx, surfaceY + 1, wz);
        BlockState above = level.getBlockState(pos);
        if (!above.isAir() && above.getFluidState().isEmpty() && !above.canSurvive(level, pos)) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Skins the banks around any surface water in and near this chunk, not only the
     * carved rivers and lakes. Each column takes the water level of the nearest surface
     * water within {@link #ALL_WATER_RADIUS} blocks. {@code waterBankLevel} 1 skips ocean
     * biomes, 2 or more includes them; 0 or less, or custom banks disabled, is a no-op.
     */
    public static void skinAllWater(WorldGenLevel level, int minX, int minZ, int waterBankLevel) {
        if (waterBankLevel <= 0 || !Services.PLATFORM.customBanks()) return;
        List<BankStyle> config = BankStyleLoader.configStyles();
        List<BankStyle> datapack = new ArrayList<>();
        level.registryAccess().registry(BankStyle.REGISTRY_KEY).ifPresent(r -> r.forEach(datapack::add));
        if (config.isEmpty() && datapack.isEmpty()) return;

        // No +1 here; skinColumn still keeps its scan above worldMinY + 1.
        int worldMinY = level.getMinBuildHeight();
        int worldMaxY = level.getMaxBuildHeight() - 1;

        // Phase 1: surface water level of every column in this chunk plus a ring of
        // ALL_WATER_RADIUS blocks around it.
        int r = ALL_WATER_RADIUS;
        int span = 16 + 2 * r;
        int[] waterWs = new int[span * span];
        Arrays.fill(waterWs, NO_WATER);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int ix = -r; ix < 16 + r; ix++) {
            for (int iz = -r; iz < 16 + r; iz++) {
                int wx = minX + ix;
                int wz = minZ + iz;
                // WORLD_SURFACE_WG counts water, so top is the water surface block where a column
                // is wet.
                int top = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, wx, wz) - 1;
                pos.set(wx, top, wz);
                if (level.getBlockState(pos).getFluidState().is(FluidTags.WATER)
                        && (waterBankLevel >= 2 || !level.getBiome(pos).is(BiomeTags.IS_OCEAN))) {
                    // Array covers ix and iz from -r to 15 + r, stored at offset r, so every index
                    // is non-negative.
                    waterWs[(ix + r) * span + (iz + r)] = top;
                }
            }
        }

        // Phase 2: skin each column this chunk owns with the nearest-water level.
        Map<Holder<Biome>, BankStyle> styleByBiome = new HashMap<>();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                // nearest wet column wins, so each body of water uses its own level
                int ws = NO_WATER;
                int bestD2 = Integer.MAX_VALUE;
                for (int di = -r; di <= r; di++) {
                    for (int dj = -r; dj <= r; dj++) {
                        // dx + di + r stays within 0..15 + 2r, inside the span.
                        int v = waterWs[(dx + di + r) * span + (dz + dj + r)];
                        if (v == NO_WATER) continue;
                        int d2 = di * di + dj * dj;
                        // Only samples inside the circle of radius r count; on equal distance the
                        // first one scanned is kept.
                        if (d2 <= r * r && d2 < bestD2) { bestD2 = d2; ws = v; }
                    }
                }
                if (ws == NO_WATER) continue;
                int wx = minX + dx;
                int wz = minZ + dz;
                // Ocean-floor top, so the scan starts at the ground under any water.
                int scanTop = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, wx, wz) - 1;
                skinColumn(level, pos, wx, wz, scanTop, ws, false, config, datapack, styleByBiome, worldMinY, worldMaxY);
            }
        }
    }

    /**
     * Chooses the bank style for a biome, config styles before datapack styles at each step:
     * <ol>
     *   <li>styles whose {@code biomes} list names this biome exactly;</li>
     *   <li>of the styles whose {@code tags} this biome carries, those with the largest
     *       tag count;</li>
     *   <li>styles declaring neither biomes nor tags.</li>
     * </ol>
     * Several candidates in a step are resolved by {@link #pickStable}. Returns null when
     * no style covers the biome.
     */
    private static BankStyle pickStyle(List<BankStyle> config, List<BankStyle> datapack, Holder<Biome> biome) {
        // A biome without a key reaches exactMatches as null.
        ResourceKey<Biome> key = biome.unwrapKey().orElse(null);

        BankStyle s = pickStable(exactMatches(config, key), key);
        if (s != null) return s;
        s = pickStable(exactMatches(datapack, key), key);
        if (s != null) return s;

        // The largest tag count is taken across both lists, so a datapack style with more matching
        // tags beats a config style with fewer.
        int maxCount = Math.max(maxTagCount(config, biome), maxTagCount(datapack, biome));
        if (maxCount > 0) {
            s = pickStable(tagMatchesAt(config, biome, maxCount), key);
            if (s != null) return s;
            s = pickStable(tagMatchesAt(datapack, biome, maxCount), key);
            if (s != null) return s;
        }

        s = pickStable(universalMatches(config), key);
        if (s != null) return s;
        return pickStable(universalMatches(datapack), key);
    }

    private static List<BankStyle> exactMatches(List<BankStyle> styles, ResourceKey<Biome> key) {
        List<BankStyle> out = new ArrayList<>();
        for (BankStyle s : styles) if (s.matchesExact(key)) out.add(s);
        return out;
    }

    private static int maxTagCount(List<BankStyle> styles, Holder<Biome> biome) {
        int max = 0;
        for (BankStyle s : styles) if (s.matchesTags(biome)) max = Math.max(max, s.tags().size());
        return max;
    }

    private static List<BankStyle> tagMatchesAt(List<BankStyle> styles, Holder<Biome> biome, int n) {
        List<BankStyle> out = new ArrayList<>();
        for (BankStyle s : styles) if (s.matchesTags(biome) && s.tags().size() == n) out.add(s);
        return out;
    }

    private static List<BankStyle> universalMatches(List<BankStyle> styles) {
        List<BankStyle> out = new ArrayList<>();
        for (BankStyle s : styles) if (s.biomes().isEmpty() && s.tags().isEmpty()) out.add(s);
        return out;
    }

    /**
     * Maps the biome onto the candidate list by the hash of its id, so the same biome
     * always gets the same style. A single candidate, or a biome without a key, takes
     * the first candidate.
     */
    private static BankStyle pickStable(List<BankStyle> candidates, ResourceKey<Biome> key) {
        if (candidates.isEmpty()) return null;
        if (candidates.size() == 1 || key == null) return candidates.get(0);
        // floorMod keeps the index non-negative for a negative hash code; the result depends on
        // candidate order, so reordering styles changes the pick.
        return candidates.get(Math.floorMod(key.location().hashCode(), candidates.size()));
    }

    /**
     * Clears debris left floating above carved ground: scanning up to six blocks from
     * {@code startY}, removes plants that can no longer survive, slabs and snow that
     * have air or water below them. Stops at the first fluid, supported block or other floating
     * block. Returns whether anything was removed.
     */
    private static boolean clearFloatingDebris(WorldGenLevel level, BlockPos.MutableBlockPos pos,
                                               int wx, int wz, int startY, int worldMaxY) {
        boolean removed = false;
        // startY through startY + 5, six blocks at most, never above worldMaxY.
        int limit = Math.min(startY + 5, worldMaxY);
        for (int y = startY; y <= limit; y++) {
            pos.set(wx, y, wz);
            BlockState s = level.getBlockState(pos);
            if (s.isAir()) continue;
            if (!s.getFluidState().isEmpty()) break;             // reached water — stop

            // A block is "floating" when it has nothing but air or water below it.
            pos.set(wx, y - 1, wz);
            BlockState below = level.getBlockState(pos);
            // Only a plain water block counts as no support; a waterlogged block or another fluid
            // below stops the scan.
            boolean floating = below.isAir() || below.is(Blocks.WATER);

            // canSurvive must see this block's own position, not the one below.
            pos.set(wx, y, wz);                                  // restore cursor
            if (!floating) break;                                // supported block — stop

            // Any block that can no longer survive here is removed, not only plants.
            boolean plant = !s.canSurvive(level, pos);
            boolean slab = s.getBlock() instanceof SlabBlock;
            boolean snow = s.is(Blocks.SNOW) || s.is(Blocks.SNOW_BLOCK) || s.is(Blocks.POWDER_SNOW);
            if (!plant && !slab && !snow) break;                 // any other block => stop the loop
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            removed = true;
        }
        return removed;
    }

    /**
     * For every corridor column whose original ground top is now air, clears the snow
     * and occluding (non-bedrock) blocks stacked above it, up to the first air or fluid.
     */
    private static void clearFloatingCaps(WorldGenLevel level, RiverEngine engine,
                                          int minX, int minZ, int[] groundTopArr, int worldMaxY) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int wx = minX + dx;
                int wz = minZ + dz;
                ColumnPlan plan = engine.plan(wx, wz);
                if (plan == ColumnPlan.NONE || !plan.inCorridor()) continue;

                int groundTop = groundTopArr[dx * 16 + dz];
                pos.set(wx, groundTop, wz);
                // A column whose old ground top is still solid was not carved and keeps what is
                // stacked on it.
                if (!level.getBlockState(pos).isAir()) continue;   // not a carved column

                for (int y = groundTop + 1; y <= worldMaxY; y++) {
                    pos.set(wx, y, wz);
                    BlockState s = level.getBlockState(pos);
                    if (s.isAir() || !s.getFluidState().isEmpty()) break;
                    boolean snow = s.is(Blocks.SNOW) || s.is(Blocks.SNOW_BLOCK) || s.is(Blocks.POWDER_SNOW);
                    // Bedrock and non-occluding blocks are kept, but the scan continues past them.
                    if (snow || (s.canOcclude() && !s.is(Blocks.BEDROCK))) {
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }

    /**
     * After a column is carved, clears blocks on the four horizontal neighbours (only those
     * inside this chunk) that can no longer survive, scanning the exposed slice
     * {@code [fromY..toY]}. Returns whether anything was cleared.
     */
    private static boolean clearStrandedNeighbors(WorldGenLevel level, BlockPos.MutableBlockPos pos,
                                                  int wx, int wz, int minX, int minZ, int fromY, int toY) {
        boolean removed = false;
        for (int[] d : NEIGHBORS_4) {
            int nx = wx + d[0];
            int nz = wz + d[1];
            // Only neighbours inside this chunk are touched.
            if (nx < minX || nx > minX + 15 || nz < minZ || nz > minZ + 15) continue;
            for (int y = toY; y >= fromY; y--) {
                pos.set(nx, y, nz);
                BlockState s = level.getBlockState(pos);
                if (s.isAir() || !s.getFluidState().isEmpty()) continue;
                if (!s.canSurvive(level, pos)) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    removed = true;
                }
            }
        }
        return removed;
    }


    /**
     * Places a lake-water block: a block that can be waterlogged is waterlogged instead,
     * existing fluids and blocks with a full collision shape are left alone, anything
     * else is replaced by water.
     */
    private static void placeLakeWater(WorldGenLevel level, BlockPos pos, BlockState water) {
        BlockState s = level.getBlockState(pos);
        // A waterloggable block is only waterlogged, never replaced; one already waterlogged is
        // left as it is.
        if (s.hasProperty(BlockStateProperties.WATERLOGGED)) {
            if (!s.getValue(BlockStateProperties.WATERLOGGED)) {
                level.setBlock(pos, s.setValue(BlockStateProperties.WATERLOGGED, true), Block.UPDATE_CLIENTS);
            }
            return;
        }
        if (!s.getFluidState().isEmpty()) return; // already a fluid — leave it
        if (s.isCollisionShapeFullBlock(level, pos)) return; // solid block — leave it
        level.setBlock(pos, water, Block.UPDATE_CLIENTS);
    }

    /** The highest level of a non-dug lake found on a 5x5 grid of grid-spaced samples
     *  around the column, or NO_WATER. */
    private static int nearbyLakeLevel(RiverEngine engine, int wx, int wz, int worldMinY, int worldMaxY) {
        int gs = Math.max(1, engine.config().gridSpacing());
        int best = NO_WATER;
        // Offsets -2gs, -gs, 0, gs and 2gs on each axis make 25 samples. Example: gridSpacing 16
        // reaches 32 blocks out.
        for (int oz = -2 * gs; oz <= 2 * gs; oz += gs) {
            for (int ox = -2 * gs; ox <= 2 * gs; ox += gs) {
                Lake lk = engine.lakeAt(wx + ox, wz + oz);
                if (lk != null && lk.digDepth() <= 0) best = Math.max(best, Mth.clamp(lk.level(), worldMinY, worldMaxY));
            }
        }
        return best;
    }

    /** The lowest bank height found 1 and 4 blocks past the channel edge on both sides
     *  (a non-dug lake there counts at its level), but at least {@code seaLevel - 1}.
     *  Integer.MAX_VALUE when the plan has no flow direction. */
    private static int containingBank(RiverEngine engine, WorldGenLevel level, int wx, int wz,
                                      ColumnPlan plan, int seaLevel, int worldMinY, int worldMaxY) {
        double len = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        if (len < 1e-6) return Integer.MAX_VALUE;
        // The flow direction turned a quarter, normalised, giving the across-flow direction.
        double perpX = -plan.flowDirZ() / len;
        double perpZ = plan.flowDirX() / len;
        double w = plan.width();
        int min = Integer.MAX_VALUE;
        // d takes only width + 1 and width + 4, so four samples in all.
        for (double d = w + 1.0; d <= w + 4.0; d += 3.0) {
            for (int sign = -1; sign <= 1; sign += 2) {
                int sx = wx + (int) Math.round(perpX * d * sign);
                int sz = wz + (int) Math.round(perpZ * d * sign);
                Lake lk = engine.lakeAt(sx, sz);
                int h = lk != null && lk.digDepth() <= 0 ? Mth.clamp(lk.level(), worldMinY, worldMaxY)
                        : level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, sx, sz) - 1;
                min = Math.min(min, h);
            }
        }
        // The bank is never taken lower than one block below sea level.
        return Math.max(min, seaLevel - 1);
    }

    /** Schedules a fluid tick for the water in the four neighbouring columns between
     *  {@code max(loY, seaLevel + 1)} and {@code hiY}, so it flows into the lowered column. */
    private static void nudgeAdjacentWater(WorldGenLevel level, BlockPos.MutableBlockPos pos,
                                           int wx, int wz, int loY, int hiY, int seaLevel) {
        // Water at or below sea level is never ticked.
        int from = Math.max(loY, seaLevel + 1);
        for (int[] d : NEIGHBORS_4) {
            int nx = wx + d[0];
            int nz = wz + d[1];
            for (int y = from; y <= hiY; y++) {
                pos.set(nx, y, nz);
                if (level.getBlockState(pos).getFluidState().is(FluidTags.WATER)) {
                    level.scheduleTick(new BlockPos(nx, y, nz), Fluids.WATER, 5);
                }
            }
        }
    }

    /** The body block for raised ground: the block under the ground top when it is solid
     *  and dry, else the ground top block itself. */
    private static BlockState chameleonBody(WorldGenLevel level, int wx, int wz, int groundTop, int worldMinY) {
        BlockState surface = level.getBlockState(new BlockPos(wx, groundTop, wz));
        // Below worldMinY there is no body block, so the surface block is used.
        BlockState body = groundTop - 1 >= worldMinY
                ? level.getBlockState(new BlockPos(wx, groundTop - 1, wz)) : surface;
        return (body.isAir() || !body.getFluidState().isEmpty()) ? surface : body;
    }

    /** The block {@code depth} below the ground top in this column when it is solid and
     *  dry, else {@code fallback}. */
    private static BlockState terrainLayerBlock(WorldGenLevel level, int wx, int wz, int groundTop, int depth,
                                                BlockState fallback, int worldMinY) {
        int srcY = groundTop - depth;
        if (srcY < worldMinY) return fallback;
        BlockState src = level.getBlockState(new BlockPos(wx, srcY, wz));
        return (src.isAir() || !src.getFluidState().isEmpty()) ? fallback : src;
    }

    /** Water level of a contained channel column: the plan's grade, capped by the higher
     *  bank terrain for sources and narrow channels whose ground lies below the grade. */
    private static int containedWaterLevel(WorldGenLevel level, int wx, int wz, ColumnPlan plan,
                                           int groundTop, int worldMinY, int worldMaxY) {
        int grade = plan.waterSurfaceY();
        if (groundTop >= grade) return grade;
        // Only sources and channels up to PERCH_CAP_MAX_HALFWIDTH wide are capped; wider channels
        // keep the grade.
        if (!plan.source() && !(plan.width() <= PERCH_CAP_MAX_HALFWIDTH)) return grade;
        return Math.min(grade, higherBankTerrain(level, wx, wz, plan, worldMinY, worldMaxY));
    }

    /** Whether, on both sides across the flow, terrain reaches {@code grade} within
     *  POOL_HOLLOW_REACH blocks. */
    private static boolean hollowEnclosed(WorldGenLevel level, int wx, int wz, ColumnPlan plan, int grade) {
        double len = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        if (len < 1e-6) return false;
        double perpX = -plan.flowDirZ() / len;
        double perpZ = plan.flowDirX() / len;
        for (int sign = -1; sign <= 1; sign += 2) {
            boolean rimmed = false;
            // Each side is checked from 1 to POOL_HOLLOW_REACH blocks out; one side without a rim
            // is enough to reject the hollow.
            for (int d = 1; d <= POOL_HOLLOW_REACH; d++) {
                int sx = wx + (int) Math.round(perpX * d * sign);
                int sz = wz + (int) Math.round(perpZ * d * sign);
                if (level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, sx, sz) - 1 >= grade) {
                    rimmed = true;
                    break;
                }
            }
            if (!rimmed) return false;
        }
        return true;
    }

    /** The higher of the two terrain heights 2 blocks past the channel edge on either side. */
    private static int higherBankTerrain(WorldGenLevel level, int wx, int wz, ColumnPlan plan,
                                         int worldMinY, int worldMaxY) {
        double len = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        // Without a flow direction there is no cap, since the grade is compared with worldMaxY.
        if (len < 1e-6) return worldMaxY;
        double perpX = -plan.flowDirZ() / len;
        double perpZ = plan.flowDirX() / len;
        double d = plan.width() + 2.0;
        int high = Integer.MIN_VALUE;
        for (int sign = -1; sign <= 1; sign += 2) {
            int sx = wx + (int) Math.round(perpX * d * sign);
            int sz = wz + (int) Math.round(perpZ * d * sign);
            high = Math.max(high, level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, sx, sz) - 1);
        }
        return Mth.clamp(high, worldMinY, worldMaxY);
    }

    /** The lowest terrain height 1 and 4 blocks past the channel edge on both sides, but at
     *  least {@code seaLevel - 1}. */
    private static int lowerBankTerrain(WorldGenLevel level, int wx, int wz, ColumnPlan plan, int seaLevel) {
        double len = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        if (len < 1e-6) return Integer.MAX_VALUE;
        double perpX = -plan.flowDirZ() / len;
        double perpZ = plan.flowDirX() / len;
        double w = plan.width();
        int min = Integer.MAX_VALUE;
        for (double d = w + 1.0; d <= w + 4.0; d += 3.0) {
            for (int sign = -1; sign <= 1; sign += 2) {
                int sx = wx + (int) Math.round(perpX * d * sign);
                int sz = wz + (int) Math.round(perpZ * d * sign);
                min = Math.min(min, level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, sx, sz) - 1);
            }
        }
        return Math.max(min, seaLevel - 1);
    }

    /** Whether a channel lies within 8 blocks on both sides across the flow, in which case
     *  the berm gives way. */
    private static boolean bermYieldsToNeighbor(RiverEngine engine, int wx, int wz, ColumnPlan plan) {
        double len = Math.hypot(plan.flowDirX(), plan.flowDirZ());
        if (len < 1e-6) return false;
        double perpX = -plan.flowDirZ() / len;
        double perpZ = plan.flowDirX() / len;
        double cx = wx + 0.5;
        double cz = wz + 0.5;
        boolean plus = false;
        boolean minus = false;
        // Samples at 2, 4, 6 and 8 blocks each side, stopping once both sides have found a
        // channel.
        for (int r = 2; r <= 8 && (!plus || !minus); r += 2) {
            if (!plus && nearChannel(engine, cx + perpX * r, cz + perpZ * r)) plus = true;
            if (!minus && nearChannel(engine, cx - perpX * r, cz - perpZ * r)) minus = true;
        }
        return plus && minus;
    }

    private static boolean nearChannel(RiverEngine engine, double x, double z) {
        // A sample counts when its plan distance is within NEIGHBOR_CHANNEL_MARGIN.
        return engine.plan((int) Math.round(x), (int) Math.round(z)).distance() <= NEIGHBOR_CHANNEL_MARGIN;
    }

    /** Deterministic hash of a column to [0, 1). */
    private static double noise2(int x, int z) {
        long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 30;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 27;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 31;
        // The top 53 bits scaled by 2^-53 give a value in [0, 1).
        return (h >>> 11) * 0x1.0p-53;
    }

    /** Deterministic hash of a block position to [0, 1). */
    private static double hash01(int x, int y, int z) {
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        h ^= h >>> 30;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 27;
        h *= 0x94D049BB133111EBL;
        h ^= h >>> 31;
        // The top 53 bits scaled by 2^-53 give a value in [0, 1).
        return (h >>> 11) * 0x1.0p-53;
    }
}
