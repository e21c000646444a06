/*
 * Hashes a seed with two or three integer inputs into 64-bit values and turns those into doubles
 * in [0, 1). Each input is multiplied by its own constant, xored in and mixed in turn, so equal
 * inputs always give equal values and swapping inputs usually changes the result.
 */
package dev.pritavan.core.math;

public final class Hashing {

    private Hashing() {}

    private static final long GOLDEN = 0x9E3779B97F4A7C15L;

    /**
     * Scrambles all bits through two xor-shift-and-multiply rounds and a final xor-shift.
     */
    public static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    private static final long C1 = 0xD1B54A32D192ED03L;
    private static final long C2 = 0xA0761D6478BD642FL;
    private static final long C3 = 0xE7037ED1A0B428DBL;

    public static long hash(long seed, long a, long b) {
        long h = seed * GOLDEN;
        h = mix(h ^ (a * C1));
        h = mix(h ^ (b * C2));
        return mix(h);
    }

    public static long hash(long seed, long a, long b, long c) {
        return mix(hash(seed, a, b) ^ (c * C3));
    }

    public static double toUnit(long h) {
        // Keeps the top 53 bits and scales them by 2^-53, giving an evenly spaced double that is
        // at least 0 and below 1.
        return (h >>> 11) * 0x1.0p-53;
    }

    public static double unit(long seed, long a, long b) {
        return toUnit(hash(seed, a, b));
    }

    public static double unit(long seed, long a, long b, long c) {
        return toUnit(hash(seed, a, b, c));
    }
}
