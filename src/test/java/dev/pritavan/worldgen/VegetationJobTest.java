/*
 * Tests the stream_vegetation feature and the clay bank skin across restarts, each with different
 * appearance settings. A clay bank style for beach and ocean biomes is written once before any
 * start. start then rewrites the common config and restarts the server, replacing the shared
 * server, level and engine fields. streamBankSpots snapshots the blocks at each column's planting
 * height beside streams, and pondPlants reports the plants the feature adds around a small pond in
 * a dry plains chunk with their distances. clayBanks counts clay columns in a coast window. Each
 * test compares these results between settings.
 */
package dev.pritavan.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.TestServer;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 6: bank vegetation beside streams ({@code vegetation}) and beside any water ({@code allWaterFlora}), within
 * {@code floraRadius}, and the bank skin on vanilla water ({@code allWaterBanks}). Each case restarts the server with
 * its {@code [appearance]} settings (a fresh world on the same seed). A config override paints beach and ocean banks
 * with clay, so the all-water skin shows.
 */
class VegetationJobTest {
    /** Plants only this feature places (the host's features place grass and dandelions/poppies, the carver grass). */
    static final Set<Block> OWN_PLANTS = Set.of(Blocks.FERN, Blocks.CORNFLOWER, Blocks.OXEYE_DAISY, Blocks.AZURE_BLUET);
    /**
     * One directory for the whole class, so the bank style override written below stays in place
     * across every restart.
     */
    @TempDir static Path dir;
    static TestServer s;
    static ServerLevel level;
    static RiverEngine engine;

    @BeforeAll
    static void overrides() throws IOException {
        // createDirectories returns the directory it made, so coast.json lands inside bank_styles;
        // this runs once before any test starts a server.
        Files.writeString(Files.createDirectories(dir.resolve("config/pritavan/bank_styles")).resolve("coast.json"),
                "{\"biomes\": [\"minecraft:beach\", \"minecraft:snowy_beach\", \"minecraft:ocean\", \"minecraft:frozen_ocean\","
                + " \"minecraft:deep_ocean\"], \"bed\": \"minecraft:clay\", \"waterline\": \"minecraft:clay\", \"bank\": \"minecraft:clay\"}");
    }

    /**
     * Stops any running server first, so only one runs at a time, then starts a new one reading
     * the rewritten config.
     */
    static void start(int vegetation, int allWaterFlora, int allWaterBanks, int grassPercent, int boostPercent) throws IOException {
        if (s != null) s.server.stop();
        // floraRadius is fixed at 3, the bound the distance checks in the tests use.
        Files.writeString(dir.resolve("config/pritavan-common.toml"), "[appearance]\nvegetation = " + vegetation
                + "\nallWaterFlora = " + allWaterFlora + "\nallWaterBanks = " + allWaterBanks + "\nfloraRadius = 3\nbankGrassPercent = "
                + grassPercent + "\nbiomeBoostPercent = " + boostPercent + "\n");
        s = TestServer.start(dir);
        level = s.server.overworld();
        engine = StreamsWorldgen.engine(level);
    }

    /**
     * Height from the worldgen ocean-floor heightmap, the block just above the ground as it stood
     * before features, where a plant would stand.
     */
    static BlockPos spot(int x, int z) {
        return new BlockPos(x, level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z), z);
    }

    /** The block at the planting spot of each column in a window beside streams. */
    static Map<BlockPos, Block> streamBankSpots() {
        Map<BlockPos, Block> spots = new HashMap<>();
        // Same 64x64 window as DecorationJobTest; spot is computed twice per column, once for the
        // key and once for the read.
        for (int x = -208; x < -144; x++) for (int z = 96; z < 160; z++) spots.put(spot(x, z), level.getBlockState(spot(x, z)).getBlock());
        return spots;
    }

    @Test
    void streamBanksGetPlantsWithinFloraRadius() throws IOException {
        // Arguments are vegetation, allWaterFlora, allWaterBanks, bankGrassPercent,
        // biomeBoostPercent; this baseline turns vegetation off.
        start(0, 0, 0, 100, 0);
        Map<BlockPos, Block> without = streamBankSpots();
        assertTrue(without.values().stream().noneMatch(OWN_PLANTS::contains), "vegetation 0 plants nothing");
        start(1, 0, 0, 100, 0);
        int added = 0;
        for (var e : streamBankSpots().entrySet()) {
            // Counts only spots that were air without vegetation and now hold something else.
            if (e.getValue().equals(without.get(e.getKey())) || !without.get(e.getKey()).equals(Blocks.AIR)) continue;
            added++;
            ColumnPlan plan = engine.plan(e.getKey().getX(), e.getKey().getZ());
            // Each added plant must stand in a planned column outside the channel, with distance()
            // minus width() at most the flora radius; for example, distance 6 and width 4 gives 2,
            // which passes.
            assertTrue(plan != ColumnPlan.NONE && !plan.inChannel() && plan.distance() - plan.width() <= 3, e + " " + plan);
        }
        assertTrue(added > 10, "plants beside the streams: " + added);
    }

    /** Digs a 4x4 pond at the ground-before-features height in a dry plains chunk far from streams, runs the feature
     *  there and returns the plants it added, with their distance to the pond. */
    static Map<Block, List<Double>> pondPlants() {
        // The label lets the innermost loop's break end all three loops. The rings test chunk
        // corners on each border, keeping corners whose biome at y 64 is an overworld biome with
        // the path plains.
        int cx = 0, cz = 0;
        search:
        for (int r = 0; ; r += 16) for (cx = -r; cx <= r; cx += 16) for (cz = -r; cz <= r; cz += 16) {
            if (Math.max(Math.abs(cx), Math.abs(cz)) != r || !level.getBiome(new BlockPos(cx, 64, cz)).is(BiomeTags.IS_OVERWORLD)
                    || !level.getBiome(new BlockPos(cx, 64, cz)).unwrapKey().orElseThrow().location().getPath().equals("plains")) continue;
            // A chunk counts as dry only if every column from 8 before it to 23 after it on each
            // axis has no plan and no lake; the loop stops at the first wet column.
            boolean dry = true;
            for (int x = cx - 8; x < cx + 24 && dry; x++) for (int z = cz - 8; z < cz + 24 && dry; z++) {
                dry = engine.plan(x, z) == ColumnPlan.NONE && engine.lakeSurfaceAt(x, z) == Integer.MIN_VALUE;
            }
            // cx and cz are declared outside the loops, so after the break they still hold the
            // chosen chunk's corner.
            if (dry) break search;
        }
        List<String> pond = new ArrayList<>();
        // A 4x4 pond at cx+6..cx+9 and cz+6..cz+9, with water set at each cell's spot height.
        for (int x = cx + 6; x < cx + 10; x++) for (int z = cz + 6; z < cz + 10; z++) {
            pond.add("setblock " + x + " " + spot(x, z).getY() + " " + z + " minecraft:water");
        }
        // Reads one block in each of the 3x3 chunks around the target so they are loaded before
        // the snapshot below.
        for (int x = cx - 16; x < cx + 32; x += 16) for (int z = cz - 16; z < cz + 32; z += 16) level.getBlockState(new BlockPos(x, 0, z));
        Map<BlockPos, Block> before = new HashMap<>();
        // Snapshot of the target chunk's 256 planting spots before the pond and the feature change
        // them.
        for (int x = cx; x < cx + 16; x++) for (int z = cz; z < cz + 16; z++) before.put(spot(x, z), level.getBlockState(spot(x, z)).getBlock());
        s.run(pond.toArray(String[]::new));
        s.run("place pritavan:stream_vegetation " + cx + " 0 " + cz);
        Map<Block, List<Double>> added = new HashMap<>();
        for (var e : before.entrySet()) {
            Block now = level.getBlockState(e.getKey()).getBlock();
            // Keeps only spots that were air and now hold a block other than air or water, which
            // leaves out the pond cells.
            if (!e.getValue().equals(Blocks.AIR) || now.equals(Blocks.AIR) || now.equals(Blocks.WATER)) continue;
            // Per-axis gap to the pond rectangle, 0 inside it; for x = cx+12 this is max(0,
            // max(-6, 3)) = 3, and with dz 0 the distance is 3.0.
            double dx = Math.max(0, Math.max(cx + 6 - e.getKey().getX(), e.getKey().getX() - cx - 9));
            double dz = Math.max(0, Math.max(cz + 6 - e.getKey().getZ(), e.getKey().getZ() - cz - 9));
            added.computeIfAbsent(now, b -> new ArrayList<>()).add(Math.sqrt(dx * dx + dz * dz));
        }
        return added;
    }

    @Test
    void floraBesideAnyWaterOnlyWithAllWaterFlora() throws IOException {
        // allWaterFlora 1 with vegetation off: plants must appear beside the pond, all within
        // three blocks of it.
        start(0, 1, 0, 100, 0);
        Map<Block, List<Double>> simple = pondPlants();
        assertTrue(simple.values().stream().mapToInt(List::size).sum() > 10, simple.toString());
        assertTrue(simple.values().stream().flatMap(List::stream).allMatch(d -> d <= 3), "within floraRadius: " + simple);
        // vegetation 2 without allWaterFlora must add nothing beside a pond away from streams.
        start(2, 0, 0, 100, 100);
        assertEquals(Map.of(), pondPlants(), "vegetation alone plants beside streams only");
        // allWaterFlora 2 with bankGrassPercent 0 and biomeBoostPercent 100: every added plant
        // must be a dandelion, poppy or short grass.
        start(0, 2, 0, 0, 100);
        Map<Block, List<Double>> boosted = pondPlants();
        assertTrue(!boosted.isEmpty() && Set.of(Blocks.DANDELION, Blocks.POPPY, Blocks.SHORT_GRASS).containsAll(boosted.keySet()),
                "the biome's own plants only: " + boosted);
    }

    /** Clay columns (at the ground-before-features top, outside engine corridors and lakes) in a coast window, and how
     *  many of them have no water of a non-ocean biome within 4 blocks. */
    static int[] clayBanks() {
        // Coast window x -240..-177, z 96..159.
        int clay = 0, byOceanOnly = 0;
        for (int x = -240; x < -176; x++) for (int z = 96; z < 160; z++) {
            // Skips columns in an engine corridor or lake and those whose ground block under the
            // planting spot is not clay.
            if (engine.plan(x, z).inCorridor() || engine.lakeSurfaceAt(x, z) != Integer.MIN_VALUE
                    || !level.getBlockState(spot(x, z).below()).is(Blocks.CLAY)) continue;
            clay++;
            boolean nearInland = false;
            // A 9x9 box of offsets, limited to radius 4 by i*i + j*j <= 16; (3,3) gives 18 and is
            // left out. The top block comes from the worldgen surface heightmap minus one, and
            // water there counts only outside ocean biomes.
            for (int i = -4; i <= 4; i++) for (int j = -4; j <= 4; j++) {
                BlockPos top = new BlockPos(x + i, level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x + i, z + j) - 1, z + j);
                nearInland |= i * i + j * j <= 16 && level.getFluidState(top).is(FluidTags.WATER) && !level.getBiome(top).is(BiomeTags.IS_OCEAN);
            }
            if (!nearInland) byOceanOnly++;
        }
        return new int[] {clay, byOceanOnly};
    }

    @Test
    void allWaterBanksSkinsVanillaWaterAndOceansOnlyAtTwo() throws IOException {
        // With allWaterBanks 0 the window must hold no clay at all.
        start(0, 0, 0, 40, 10);
        assertEquals(0, clayBanks()[0]);
        start(0, 0, 1, 40, 10);
        int[] one = clayBanks();
        // Level 1 must add clay, all of it within four blocks of non-ocean water.
        assertTrue(one[0] > 0 && one[1] == 0, "level 1: clay " + one[0] + ", beside oceans only " + one[1]);
        start(0, 0, 2, 40, 10);
        int[] two = clayBanks();
        // Level 2 must also skin some banks whose only nearby water lies in ocean biomes.
        assertTrue(two[1] > 0, "level 2: clay " + two[0] + ", beside oceans only " + two[1]);
    }
}
