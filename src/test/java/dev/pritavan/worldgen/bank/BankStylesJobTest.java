/*
 * Starts a test server on a temporary directory whose config folder holds bank-style overrides,
 * then reads back the stream corridors it generated. corridorSurfaces asks the world's RiverEngine
 * which columns of a fixed window lie in a corridor and tallies the top solid block per biome. The
 * first test starts the server twice on the same directory, the second time with customBanks
 * turned off. The second test calls the carver's private pickStyle through reflection with styles
 * built by style(), which differ in bed block so the chosen one can be identified.
 */
package dev.pritavan.worldgen.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.pritavan.TestServer;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.worldgen.RiverCarverFeature;
import dev.pritavan.worldgen.StreamsWorldgen;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 5: bank styles on carved banks. Config overrides in {@code config/pritavan/bank_styles/} (written before the
 * first start) beat the shipped datapack styles; {@code enabled: false} leaves the cut raw; a malformed override is
 * logged and skipped; {@code customBanks = false} skins nothing. The choice order itself is checked on the method
 * the carver calls.
 */
class BankStylesJobTest {

    /** Counts of the top solid block of the carved corridor columns in a window (plains and snowy plains streams), by "biome/block". */
    static Map<String, Integer> corridorSurfaces(TestServer s) {
        ServerLevel level = s.server.overworld();
        RiverEngine engine = StreamsWorldgen.engine(level);
        Map<String, Integer> counts = new HashMap<>();
        // The window is 64 by 96 columns, 6144 at most; x runs from -192 to -129.
        for (int x = -192; x < -128; x++) for (int z = -48; z < 48; z++) {
            // The plan gives whether the column is in a corridor and its water surface height.
            ColumnPlan plan = engine.plan(x, z);
            if (!plan.inCorridor()) continue;
            // Scans 30 blocks downward, from 6 above the water surface to 23 below it.
            for (int y = plan.waterSurfaceY() + 6; y > plan.waterSurfaceY() - 24; y--) {
                BlockPos p = new BlockPos(x, y, z);
                BlockState state = level.getBlockState(p);
                // Blocks that don't occlude, such as air and water, are passed over, so the first
                // hit is the top solid block.
                if (!state.canOcclude()) continue;
                // The key is biome path then block path, e.g. "plains/red_sand"; the biome is the
                // one at that block, not at the top of the column.
                String key = level.getBiome(p).unwrapKey().orElseThrow().location().getPath() + "/"
                        + BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
                counts.merge(key, 1, Integer::sum);
                // A second count under the biome alone, e.g. "plains", totals the sampled columns;
                // these keys have no '/', so the suffix checks below ignore them.
                counts.merge(key.substring(0, key.indexOf('/')), 1, Integer::sum);
                // Only the first solid block counts; a column with none in range adds nothing.
                break;
            }
        }
        return counts;
    }

    @Test
    void carvedBanksTakeTheOverridesAndCustomBanksOffLeavesThemRaw(@TempDir Path dir) throws IOException {
        // The config folder must exist before TestServer.start reads it.
        Path styles = Files.createDirectories(dir.resolve("config/pritavan/bank_styles"));
        // An exact plains override laying red sand in all three layers.
        Files.writeString(styles.resolve("plains.json"), "{\"biomes\": [\"minecraft:plains\"], \"bed\": \"minecraft:red_sand\","
                + " \"waterline\": \"minecraft:red_sand\", \"bank\": \"minecraft:red_sand\"}");
        Files.writeString(styles.resolve("raw_snow.json"), "{\"biomes\": [\"minecraft:snowy_plains\"], \"enabled\": false}");
        // A tag style matching every overworld biome with mycelium everywhere; it must never win
        // in this window.
        Files.writeString(styles.resolve("tagged.json"), "{\"tags\": [\"#minecraft:is_overworld\"], \"bed\": \"minecraft:mycelium\","
                + " \"waterline\": \"minecraft:mycelium\", \"bank\": \"minecraft:mycelium\"}");
        // A string for biomes and a number for bed make this file fail to decode, so it is
        // skipped.
        Files.writeString(styles.resolve("broken.json"), "{\"biomes\": \"minecraft:plains\", \"bed\": 7}");
        Map<String, Integer> c = corridorSurfaces(TestServer.start(dir));
        String log = TestServer.log();
        assertTrue(log.contains("Stream bank override broken.json failed to parse"), "malformed override logged");
        // Four files were written and one is broken, hence 3.
        assertTrue(log.contains("Loaded 3 stream bank override(s)"));
        // More than 50 sampled columns per biome, so the zero counts below mean something.
        assertTrue(c.getOrDefault("plains", 0) > 50 && c.getOrDefault("snowy_plains", 0) > 50, c.toString());
        // config exact beats datapack exact (plains.json: gravel / coarse_dirt / grass) ...
        assertTrue(c.getOrDefault("plains/red_sand", 0) > 0, c.toString());
        assertEquals(0, c.getOrDefault("plains/gravel", 0) + c.getOrDefault("plains/coarse_dirt", 0), c.toString());
        // ... enabled: false leaves the cut raw (datapack snowy.json: gravel / snow_block), and a datapack exact style beats a config tag style
        assertEquals(0, c.getOrDefault("snowy_plains/gravel", 0) + c.getOrDefault("snowy_plains/snow_block", 0), c.toString());
        assertTrue(c.keySet().stream().noneMatch(k -> k.endsWith("/mycelium")), c.toString());

        // The second start reuses the same directory, so the overrides are still there; only
        // customBanks changes.
        Files.writeString(dir.resolve("config/pritavan-common.toml"), "[appearance]\ncustomBanks = false\n");
        Map<String, Integer> raw = corridorSurfaces(TestServer.start(dir));
        assertTrue(raw.getOrDefault("plains", 0) > 50, raw.toString());
        // The pattern lists every block any override or shipped style here would lay.
        assertTrue(raw.keySet().stream().noneMatch(k -> k.matches(".*/(red_sand|gravel|coarse_dirt|snow_block|mycelium)")), raw.toString());
    }

    @Test
    void styleIsChosenByExactBiomeThenMostTagsThenCatchAllConfigFirst(@TempDir Path dir) throws Exception {
        // A running server is needed so biome holders carry their tags; the map is keyed by bare
        // path such as "forest".
        Map<String, Holder<Biome>> biomes = TestServer.start(dir).server.stem().biomes();
        // The method is private static: config styles, datapack styles, then the biome.
        Method pick = RiverCarverFeature.class.getDeclaredMethod("pickStyle", List.class, List.class, Holder.class);
        pick.setAccessible(true);
        // Styles with the same match get different bed blocks, so each expected style differs from
        // every other one.
        BankStyle cfgExact = style("\"biomes\": [\"minecraft:forest\"]", "stone");
        BankStyle dpExact = style("\"biomes\": [\"minecraft:forest\"]", "dirt");
        BankStyle cfgTag1 = style("\"tags\": [\"#minecraft:is_overworld\"]", "sand");
        BankStyle cfgTag2 = style("\"tags\": [\"#minecraft:is_overworld\", \"#c:is_wet\"]", "clay");
        BankStyle dpTag2 = style("\"tags\": [\"#minecraft:is_forest\", \"#c:is_wet\"]", "mud");
        BankStyle dpTag3 = style("\"tags\": [\"#minecraft:is_overworld\", \"#c:is_wet\", \"#c:is_snowy\"]", "podzol");
        // The match text can't be empty, because style() writes a comma after it; "enabled" fills
        // the slot for catch-alls.
        BankStyle cfgAll = style("\"enabled\": true", "mycelium");
        BankStyle dpAll = style("\"enabled\": true", "moss_block");
        Holder<Biome> forest = biomes.get("forest");
        // A tag style matches only when the biome has all its tags; the last case shows that with
        // nothing matching and no catch-all the result is null.
        Object[][] cases = {
            {List.of(cfgExact, cfgTag2, cfgAll), List.of(dpExact), forest, cfgExact},
            {List.of(cfgTag2, cfgAll), List.of(dpExact), forest, dpExact},
            {List.of(cfgTag1, cfgAll), List.of(dpTag2, dpTag3), forest, dpTag2},   // most tags, whoever ships it; dpTag3 doesn't match
            {List.of(cfgTag2), List.of(dpTag2), forest, cfgTag2},                  // equal count: config first
            {List.of(cfgAll), List.of(dpAll, dpTag3), forest, cfgAll},
            {List.of(), List.of(dpAll), forest, dpAll},
            {List.of(cfgTag2), List.of(dpExact), biomes.get("plains"), null},
        };
        // The receiver is null because the method is static; an exception it throws arrives
        // wrapped in InvocationTargetException.
        for (Object[] k : cases) assertEquals(k[3], pick.invoke(null, k[0], k[1], k[2]));
    }

    /**
     * The match is raw JSON member text spliced ahead of the bed member.
     */
    static BankStyle style(String match, String bed) {
        // orElseThrow makes a fixture that fails to decode stop the test at once.
        return BankStyle.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("{" + match + ", \"bed\": \"minecraft:" + bed + "\"}"))
                .result().orElseThrow();
    }
}
