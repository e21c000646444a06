// Stand-in for the host (Minecraft 1.21.1): the six block-face directions.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/** The six axis directions, in the host's order. North is -Z, south +Z, west -X, east +X. */
public enum Direction {
    DOWN("down", 0, -1, 0),
    UP("up", 0, 1, 0),
    NORTH("north", 0, 0, -1),
    SOUTH("south", 0, 0, 1),
    WEST("west", -1, 0, 0),
    EAST("east", 1, 0, 0);

    private final String name;
    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(String name, int stepX, int stepY, int stepZ) {
        this.name = name;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public String getName() {
        return name;
    }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** True for the four directions in the horizontal plane. */
    public boolean isHorizontal() {
        return stepY == 0;
    }

    /** The lower-case name from {@link #getName()}, e.g. {@code north}. */
    @Override
    public String toString() {
        return name;
    }

    /** A plane of directions, iterable over its members. */
    public enum Plane implements Iterable<Direction> {
        /** North, east, south, west (clockwise seen from above, as in the host). */
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final List<Direction> faces;

        Plane(Direction... faces) {
            this.faces = List.copyOf(Arrays.asList(faces));
        }

        @Override
        public Iterator<Direction> iterator() {
            return faces.iterator();
        }

        public Stream<Direction> stream() {
            return faces.stream();
        }

        /**
         * The host's Plane is also a Predicate<Direction>; this one only has the method, so pass
         * Plane::test.
         */
        public boolean test(Direction direction) {
            return faces.contains(direction);
        }
    }
}
