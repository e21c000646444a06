/*
 * Each test turns JSON text into a Gson tree and decodes it with BankStyle.CODEC through JsonOps,
 * then checks the decoded record field by field. The three cases cover a style with every key
 * written, the empty object, and a set of well-formed JSON inputs the codec must turn into error
 * results.
 */
package dev.pritavan.worldgen.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/**
 * Job 5 (bank styles): {@link BankStyle#CODEC}, which reads both the datapack styles and the
 * {@code config/pritavan/bank_styles/*.json} overrides: every field, the defaults of omitted
 * fields, and malformed styles as error results.
 */
class BankStyleCodecTest {

    /**
     * Gson parses the text first, so text that isn't JSON would throw here instead of giving a
     * DataResult; every bad input below is valid JSON and fails only in the codec.
     */
    private static DataResult<BankStyle> parse(String json) {
        JsonElement element = JsonParser.parseString(json);
        return BankStyle.CODEC.parse(JsonOps.INSTANCE, element);
    }

    @Test
    void fullStyleReadsEveryField() {
        // Tags written with '#', as the shipped styles write them.
        BankStyle s = parse("""
                {"biomes": ["minecraft:desert", "mymod:dunes"],
                 "tags": ["#minecraft:is_overworld", "#c:is_dry"],
                 "enabled": false,
                 "bed": "minecraft:sand", "waterline": "minecraft:clay", "bank": "minecraft:mud",
                 "bed_enabled": false, "waterline_enabled": true, "bank_enabled": false,
                 "waterline_below": 3, "waterline_above": 0,
                 "underwater_noise": 0.0, "above_water_noise": 1.0}
                """).result().orElseThrow();
        // Biome ids stay in the order written, and other namespaces than minecraft are kept.
        assertEquals(List.of(ResourceLocation.parse("minecraft:desert"), ResourceLocation.parse("mymod:dunes")), s.biomes());
        // The leading '#' is dropped and each entry becomes a biome-registry TagKey, so
        // "#c:is_dry" gives the tag c:is_dry.
        assertEquals(List.of(TagKey.create(Registries.BIOME, ResourceLocation.parse("minecraft:is_overworld")),
                TagKey.create(Registries.BIOME, ResourceLocation.parse("c:is_dry"))), s.tags());
        assertFalse(s.enabled());
        // A block id decodes to that block's default state, so the states compare equal.
        assertEquals(Blocks.SAND.defaultBlockState(), s.bed());
        assertEquals(Blocks.CLAY.defaultBlockState(), s.waterline());
        assertEquals(Blocks.MUD.defaultBlockState(), s.bank());
        assertFalse(s.bedEnabled());
        assertTrue(s.waterlineEnabled());
        assertFalse(s.bankEnabled());
        assertEquals(3, s.waterlineBelow());
        // Zero is accepted for the waterline extent.
        assertEquals(0, s.waterlineAbove());
        // Both ends of the noise range decode, while 1.5 in the malformed case is rejected.
        assertEquals(0.0f, s.underwaterNoise());
        assertEquals(1.0f, s.aboveWaterNoise());
    }

    @Test
    void emptyStyleIsTheEnabledCatchAllWithDefaultBlocks() {
        // Every key is optional: the empty object decodes to a value.
        BankStyle s = parse("{}").result().orElseThrow();
        // Empty biome and tag lists make the catch-all that pickStyle falls back to in
        // BankStylesJobTest.
        assertTrue(s.biomes().isEmpty() && s.tags().isEmpty());
        assertTrue(s.enabled() && s.bedEnabled() && s.waterlineEnabled() && s.bankEnabled());
        assertEquals(Blocks.GRAVEL.defaultBlockState(), s.bed());
        assertEquals(Blocks.COARSE_DIRT.defaultBlockState(), s.waterline());
        assertEquals(Blocks.GRASS_BLOCK.defaultBlockState(), s.bank());
        assertEquals(1, s.waterlineBelow());
        assertEquals(1, s.waterlineAbove());
        // Both noise amounts default to 0.35.
        assertEquals(0.35f, s.underwaterNoise());
        assertEquals(0.35f, s.aboveWaterNoise());
    }

    @Test
    void malformedStylesAreErrors() {
        // In order: a block id the registry lacks, noise above 1, a string for a boolean, a bare
        // string where a list is needed, an id with characters a resource location forbids, and an
        // array in place of an object.
        for (String bad : new String[] {
                "{\"bed\": \"minecraft:no_such_block\"}",
                "{\"underwater_noise\": 1.5}",
                "{\"enabled\": \"yes\"}",
                "{\"biomes\": \"minecraft:desert\"}",
                "{\"biomes\": [\"Not A Biome!\"]}",
                "[\"minecraft:sand\"]"}) {
            DataResult<BankStyle> r = parse(bad);
            // Passes only with no value and an error message; on failure the message shows the
            // input and the whole result.
            assertTrue(r.result().isEmpty() && r.error().isPresent(), bad + " -> " + r);
        }
    }
}
