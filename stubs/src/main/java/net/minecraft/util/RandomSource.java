// Stand-in for the host (Minecraft 1.21.1): the game's random number source.
package net.minecraft.util;

import java.util.Random;

/**
 * A seeded random number generator. Worldgen hands one to every feature; the same seed gives the
 * same sequence, so a world's decoration is repeatable. Not thread-safe: one per task.
 */
public interface RandomSource {

    static RandomSource create(long seed) {
        return new Seeded(seed);
    }

    /** A source seeded from the clock and a counter, for work that needn't repeat. */
    static RandomSource create() {
        return new Seeded(new Random().nextLong());
    }

    void setSeed(long seed);

    int nextInt();

    /** A value in {@code [0, bound)}; {@code bound} must be positive. */
    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    /** A value in {@code [0, 1)}. */
    float nextFloat();

    /** A value in {@code [0, 1)}. */
    double nextDouble();

    double nextGaussian();

    /** The stand-in's plain generator, backed by {@link java.util.Random}'s 48-bit LCG. */
    final class Seeded implements RandomSource {

        /**
         * Use from several threads goes unnoticed here; vanilla's legacy source throws when it
         * detects it.
         */
        private final Random random;

        public Seeded(long seed) {
            this.random = new Random(seed);
        }

        @Override
        public void setSeed(long seed) {
            random.setSeed(seed);
        }

        @Override
        public int nextInt() {
            return random.nextInt();
        }

        @Override
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long nextLong() {
            return random.nextLong();
        }

        @Override
        public boolean nextBoolean() {
            return random.nextBoolean();
        }

        @Override
        public float nextFloat() {
            return random.nextFloat();
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }

        @Override
        public double nextGaussian() {
            return random.nextGaussian();
        }
    }
}
