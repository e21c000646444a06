/*
 * Starts one server and checks what mod loading left behind: the init log line, the bank-style
 * folder seeded under the config directory, registry entries that must be the same objects the mod
 * holds in its static fields, and methods woven into three game classes.
 */
package dev.pritavan.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.TestServer;
import dev.pritavan.neoforge.fluid.StreamFluids;
import dev.pritavan.worldgen.StreamsWorldgen;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.material.FlowingFluid;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the host loads the mod: init log, seeded bank-style folder, registrations, mixins. */
class ModLoadingJobTest {

    /**
     * Every registry id checked here is in the pritavan namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("pritavan", path);
    }

    /**
     * A class counts as woven when any declared method name contains "pritavan$".
     */
    private static boolean woven(Class<?> target) {
        return Arrays.stream(target.getDeclaredMethods()).anyMatch(m -> m.getName().contains("pritavan$"));
    }

    @Test
    void startingTheGameLoadsTheMod(@TempDir Path dir) throws IOException {
        TestServer.start(dir);
        assertTrue(TestServer.log().contains("PritaVan initializing on NeoForge (production environment)"));

        Path styles = dir.resolve("config/pritavan/bank_styles");
        assertTrue(Files.isRegularFile(styles.resolve("README.md")));
        try (Stream<Path> examples = Files.list(styles.resolve("examples"))) {
            // Exactly 31 example JSON files are seeded; adding or removing an example changes this
            // count.
            assertEquals(31, examples.filter(p -> p.toString().endsWith(".json")).count());
        }
        try (Stream<Path> top = Files.list(styles)) {
            // No JSON sits at the top level of the folder, where an active override would go.
            assertEquals(0, top.filter(p -> p.toString().endsWith(".json")).count(), "no active override is seeded");
        }

        // assertSame, not equals: each registry entry must be the very instance the mod exposes.
        assertSame(StreamsWorldgen.RIVER_CARVER, BuiltInRegistries.FEATURE.get(id("river_carver")));
        assertSame(StreamsWorldgen.STREAM_VEGETATION, BuiltInRegistries.FEATURE.get(id("stream_vegetation")));
        assertSame(StreamsWorldgen.SNOW_CLEANUP, BuiltInRegistries.FEATURE.get(id("snow_cleanup")));
        assertSame(StreamFluids.STREAM_TYPE.get(), NeoForgeRegistries.FLUID_TYPES.get(id("stream")));
        assertSame(StreamFluids.SOURCE.get(), BuiltInRegistries.FLUID.get(id("stream")));
        assertSame(StreamFluids.FLOWING.get(), BuiltInRegistries.FLUID.get(id("flowing_stream")));
        assertNotNull(BuiltInRegistries.BLOCK.get(id("stream")));
        assertSame(StreamFluids.STREAM_BLOCK.get(), BuiltInRegistries.BLOCK.get(id("stream")));
        // The flowing fluid must report the registered source fluid as its source, linking the
        // two.
        assertSame(StreamFluids.SOURCE.get(), StreamFluids.FLOWING.get().getSource());

        assertTrue(woven(Boat.class), "BoatMixin applied");
        assertTrue(woven(ConfiguredFeature.class), "ConfiguredFeatureMixin applied");
        assertTrue(woven(FlowingFluid.class), "FlowingFluidMixin applied");
        // The log line proves the constructor hook ran, which the woven-method check alone does
        // not show.
        assertTrue(TestServer.log().contains("FlowingFluidMixin loaded"), "FlowingFluidMixin's constructor hook ran");
    }
}
