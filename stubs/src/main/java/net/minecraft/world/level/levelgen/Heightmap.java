// Stand-in for the host (Minecraft 1.21.1): heightmap kinds. *_WG ones are the ground as terrain left it.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG(s -> !s.isAir(), true),
        OCEAN_FLOOR_WG(Types::blocksMotion, true),
        WORLD_SURFACE(s -> !s.isAir(), false),
        OCEAN_FLOOR(Types::blocksMotion, false),
        MOTION_BLOCKING(s -> blocksMotion(s) || !s.getFluidState().isEmpty(), false);

        private final Predicate<BlockState> opaque;
        private final boolean worldgen;

        Types(Predicate<BlockState> opaque, boolean worldgen) {
            this.opaque = opaque;
            this.worldgen = worldgen;
        }

        /** Whether the heightmap stops at this state. */
        public Predicate<BlockState> isOpaque() { return opaque; }

        /** Whether this is a world-generation heightmap, frozen once the terrain is laid. */
        public boolean isWorldgen() { return worldgen; }

        /**
         * Any non-replaceable block stops it here, flowers included, unlike Minecraft's
         * blocksMotion.
         */
        private static boolean blocksMotion(BlockState s) {
            return !s.canBeReplaced() && !s.isAir();
        }
    }

    private Heightmap() {}
}
