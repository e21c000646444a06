package dev.pritavan.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.pritavan.TestServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.material.FluidState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 10 and 9 with the default config ({@code FlowingFluidMixin}, {@code BoatMixin}): a boat under
 * flowing water rides up to its surface; flowing water spills across a pool; two flows meeting stay
 * flowing ({@code convergeSpills} is off). The scenes stand on stone high in the air; {@link VanillaWaterTest}
 * runs them with the tweaks switched the other way.
 */
class WaterTweaksJobTest {
    @TempDir static Path dir;
    static TestServer s;

    @BeforeAll
    static void start() {
        s = TestServer.start(dir);
    }

    /** Console lines filling the box between two corners with a block. */
    static String[] fill(int x0, int y0, int z0, int x1, int y1, int z1, String block) {
        List<String> lines = new ArrayList<>();
        // Both corners are inclusive: the tub shell -2..2, 199..201, -2..2 gives 5 * 3 * 5 = 75
        // lines.
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++)
            lines.add("setblock " + x + " " + y + " " + z + " " + block);
        return lines.toArray(String[]::new);
    }

    /** A stone tub 3x3 inside with a source in the middle: one block of flowing water around it, higher than a
     *  boat's top. A boat is set on the tub's floor; returns it after 40 ticks. */
    static Boat boatInFlowingWater(TestServer s) {
        s.run(fill(-2, 199, -2, 2, 201, 2, "minecraft:stone"));
        // Hollowing -1..1 on y 200..201 leaves the floor at 199 and one-block walls, a 3x3 inside
        // two high.
        s.run(fill(-1, 200, -1, 1, 201, 1, "minecraft:air"));
        // The first 40 ticks let the water spread before the boat goes in; the second 40 let the
        // boat settle.
        s.run("setblock 0 200 0 minecraft:water", "tick 40", "boat 0.5 200 0.5", "tick 40");
        return (Boat) s.server.overworld().getEntities().stream().filter(e -> e instanceof Boat).findFirst().orElseThrow();
    }

    /** A trough at z = 10: a pool of sources (x 1..8, y 200) and a source on a ledge at its end, one higher. */
    static FluidState spillOverPool(TestServer s) {
        s.run(fill(-1, 199, 9, 9, 202, 11, "minecraft:stone"));
        // The stone left at x 0, y 200 under this air is the ledge the extra source stands on.
        s.run(fill(0, 201, 10, 8, 202, 10, "minecraft:air"));
        s.run(fill(1, 200, 10, 8, 200, 10, "minecraft:water"));
        s.run("setblock 0 201 10 minecraft:water", "tick 60");
        // Water drops one level per block it flows: x 1 holds 7, so x 4, four cells out, holds 4.
        return s.server.overworld().getFluidState(new BlockPos(4, 201, 10));
    }

    /** A closed trough at z = 20 on stone, sources at both ends: the flows meet in the middle cell. */
    static FluidState junction(TestServer s) {
        s.run(fill(-1, 199, 19, 7, 201, 21, "minecraft:stone"));
        s.run(fill(0, 200, 20, 6, 201, 20, "minecraft:air"));
        // The middle cell x 3 is three cells from each source, so neither flow alone makes it a
        // source.
        s.run("setblock 0 200 20 minecraft:water", "setblock 6 200 20 minecraft:water", "tick 60");
        return s.server.overworld().getFluidState(new BlockPos(3, 200, 20));
    }

    @Test
    void boatUnderFlowingWaterRidesUpToItsSurface() {
        Boat boat = boatInFlowingWater(s);
        // With the tweak off the status is UNDER_FLOWING_WATER, as VanillaWaterTest checks.
        assertEquals(Boat.Status.IN_WATER, boat.getStatus(), boat.toString());
        // surface 200 + 8/9 (the source): the boat's top rests 0.1 above it, within the mixin's 0.05 band
        assertEquals(200 + 8 / 9.0 - boat.getBbHeight() + 0.1, boat.getY(), 0.06, boat.toString());
    }

    @Test
    void flowingWaterSpillsAcrossAPoolButJunctionsStayFlowing() {
        FluidState spilled = spillOverPool(s);
        assertFalse(spilled.isEmpty() || spilled.isSource(), "flowing water 4 cells out over the pool: " + spilled);
        assertEquals(4, spilled.getAmount());
        FluidState middle = junction(s);
        assertFalse(middle.isEmpty() || middle.isSource(), "convergeSpills is off: " + middle);
    }
}
