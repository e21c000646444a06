// Stand-in for the host (Minecraft 1.21.1): the world's climate and landform noise, fixed by the seed.
package net.minecraft.world.level.biome;

public final class Climate {

    /**
     * Deterministic, thread-safe noise fields of a world seed: continentalness (land vs sea, with a
     * seed-chosen coast a few hundred blocks from spawn), ridges (valley lines), hills, temperature and
     * humidity. Each is smooth value noise summed over octaves, in [-1, 1].
     */
    public static final class Sampler {
        private final long seed;
        private final double coastX;
        private final double coastZ;

        /**
         * Minecraft builds its Sampler from density functions rather than a seed and has none of
         * these two-argument noise methods.
         */
        public Sampler(long seed) {
            this.seed = seed;
            double angle = (mix(seed, 1, 2, 3) & 0xFFFF) / 65536.0 * Math.PI * 2;
            coastX = Math.cos(angle);
            coastZ = Math.sin(angle);
        }

        /** Land rises away from a straight coast ~250 blocks from spawn, broken up by large-scale noise. */
        public double continentalness(double x, double z) {
            double ramp = ((x * coastX + z * coastZ) + 250.0) / 500.0;
            return clamp(ramp + 0.35 * fbm(x, z, 700, 3, 11));
        }

        /** Near 0 along winding valley lines. */
        public double ridges(double x, double z) {
            return fbm(x, z, 320, 3, 23);
        }

        public double hills(double x, double z) {
            return fbm(x, z, 140, 3, 37);
        }

        public double temperature(double x, double z) {
            return fbm(x, z, 900, 2, 41);
        }

        public double humidity(double x, double z) {
            return fbm(x, z, 600, 2, 53);
        }

        private double fbm(double x, double z, double scale, int octaves, int salt) {
            double sum = 0;
            double amp = 1;
            double norm = 0;
            for (int o = 0; o < octaves; o++) {
                sum += amp * valueNoise(x / scale, z / scale, salt + o * 101);
                norm += amp;
                amp *= 0.5;
                scale *= 0.5;
            }
            return sum / norm;
        }

        private double valueNoise(double x, double z, int salt) {
            int x0 = (int) Math.floor(x);
            int z0 = (int) Math.floor(z);
            double fx = smooth(x - x0);
            double fz = smooth(z - z0);
            double a = corner(x0, z0, salt);
            double b = corner(x0 + 1, z0, salt);
            double c = corner(x0, z0 + 1, salt);
            double d = corner(x0 + 1, z0 + 1, salt);
            return lerp(fz, lerp(fx, a, b), lerp(fx, c, d));
        }

        private double corner(int x, int z, int salt) {
            return ((mix(seed, x, z, salt) >>> 11) * 0x1.0p-53) * 2 - 1;
        }

        private static long mix(long seed, long x, long z, long salt) {
            long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL) ^ (salt * 0x165667B19E3779F9L);
            h ^= h >>> 33;
            h *= 0xFF51AFD7ED558CCDL;
            h ^= h >>> 33;
            h *= 0xC4CEB9FE1A85EC53L;
            return h ^ (h >>> 33);
        }

        private static double smooth(double t) { return t * t * (3 - 2 * t); }

        private static double lerp(double t, double a, double b) { return a + t * (b - a); }

        private static double clamp(double v) { return Math.max(-1, Math.min(1, v)); }
    }

    private Climate() {}
}
