// Stand-in for the host (Minecraft 1.21.1): the game's small maths helpers.
package net.minecraft.util;

/** Rounding, clamping and interpolation on plain numbers. */
public final class Mth {

    private Mth() {
    }

    /** The greatest integer not above {@code v}. */
    public static int floor(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }

    /** The least integer not below {@code v}. */
    public static int ceil(double v) {
        int i = (int) v;
        return v > i ? i + 1 : i;
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** {@code start} moved {@code delta} of the way to {@code end}. */
    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static int square(int v) {
        return v * v;
    }

    public static double square(double v) {
        return v * v;
    }
}
