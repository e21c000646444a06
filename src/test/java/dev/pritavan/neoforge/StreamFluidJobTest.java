package dev.pritavan.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pritavan.TestServer;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.vehicle.Boat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 11: a placed {@code pritavan:stream} is a frozen body that never spreads, and carries boats along its baked flow. */
class StreamFluidJobTest {

    @Test
    void streamStaysAsPlacedAndCarriesABoatAlongItsFlow(@TempDir Path dir) {
        TestServer s = TestServer.start(dir);
        ServerLevel level = s.server.overworld();
        // Placed high in the air with nothing beneath, where an ordinary fluid would fall or
        // spread.
        BlockPos at = new BlockPos(0, 200, 0);
        // in the air, then disturbed beside and above: no fluid tick from placement, neighbour or shape updates,
        // so it neither falls nor spreads
        s.run("setblock 0 200 0 pritavan:stream[flow=2]", "tick 20",
                "setblock 1 200 0 minecraft:stone", "setblock 0 201 0 minecraft:stone", "setblock 0 201 0 minecraft:air", "tick 20");
        // The exact state, flow=2 included, must survive placement, the neighbour changes and both
        // tick runs.
        assertEquals(Main.parseState("pritavan:stream[flow=2]"), level.getBlockState(at));
        // EAST holds the placed stone and UP was stone, then air again, so only these sides are
        // checked.
        for (Direction d : new Direction[] {Direction.DOWN, Direction.WEST, Direction.NORTH, Direction.SOUTH}) {
            assertTrue(level.getBlockState(at.relative(d)).isAir(), "nothing spread " + d);
        }

        // flow=2 is 90 degrees: toward +Z
        s.run(WaterTweaksJobTest.fill(-2, 199, 10, 4, 199, 30, "minecraft:stone"));
        s.run(WaterTweaksJobTest.fill(-1, 200, 10, 3, 200, 30, "pritavan:stream[flow=2]"));
        // The boat starts at z 12 and must move only along +Z, with x staying at 1.5.
        s.run("boat 1.5 200 12", "tick 40");
        Boat boat = (Boat) level.getEntities().get(0);
        assertTrue(boat.getZ() > 13, boat.toString());
        assertEquals(1.5, boat.getX(), 1e-6, boat.toString());
    }
}
