/*
 * Divides the plane into plates around jittered seed points, one per square cell of side scale,
 * and places each seed by hashing the lattice seed, the cell and an axis tag. Each query scans the
 * 3 by 3 block of cells around the point's own cell and compares distances to their seeds. plateAt
 * returns the nearest seed, nearestTwo the two nearest, platesWithin those close to the nearest,
 * and borderDistance half the gap between the two nearest distances. No field changes after
 * construction.
 */
package dev.pritavan.core.plate;

import dev.pritavan.core.math.Hashing;

public final class PlateLattice {

    private final long seed;
    private final double scale;
    private final double jitter;

    public PlateLattice(long seed, double scale, double jitter) {
        this.seed = seed;
        this.scale = scale;
        // Clamped to [0, 0.49], so a seed moves at most 0.49 of a cell from the cell centre and
        // stays inside its cell.
        this.jitter = Math.min(0.49, Math.max(0.0, jitter));
    }

    public double scale() { return scale; }

    public double seedX(int cx, int cz) {
        double u = Hashing.unit(seed, cx, cz, 1L);
        // u maps to an offset in [-jitter, jitter) cells: cx 2, u 0.75, jitter 0.4 and scale 100
        // give (2.5 + 0.2) * 100 = 270. Tag 1 here and tag 2 in seedZ give the two axes different
        // hashes.
        return (cx + 0.5 + (u - 0.5) * 2.0 * jitter) * scale;
    }

    public double seedZ(int cx, int cz) {
        double u = Hashing.unit(seed, cx, cz, 2L);
        return (cz + 0.5 + (u - 0.5) * 2.0 * jitter) * scale;
    }

    public PlateKey plateAt(double x, double z) {
        int bcx = (int) Math.floor(x / scale);
        int bcz = (int) Math.floor(z / scale);
        double best = Double.MAX_VALUE;
        int rx = bcx, rz = bcz;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                int cx = bcx + dx;
                int cz = bcz + dz;
                double sx = seedX(cx, cz) - x;
                double sz = seedZ(cx, cz) - z;
                double d = sx * sx + sz * sz;
                // Squared distances are enough to compare. Equal distances go to the smaller cx,
                // then the smaller cz, so the result does not depend on scan order.
                if (d < best || (d == best && (cx < rx || (cx == rx && cz < rz)))) {
                    best = d;
                    rx = cx;
                    rz = cz;
                }
            }
        }
        return new PlateKey(rx, rz);
    }

    /**
     * Returns the nearest and second-nearest seeds by squared distance. Both slots start as the
     * point's own cell, and a new nearest pushes the old one down to second. Ties keep whichever
     * seed was found first in scan order.
     */
    public PlateKey[] nearestTwo(double x, double z) {
        int bcx = (int) Math.floor(x / scale);
        int bcz = (int) Math.floor(z / scale);
        double d1 = Double.MAX_VALUE;
        double d2 = Double.MAX_VALUE;
        PlateKey k1 = new PlateKey(bcx, bcz);
        PlateKey k2 = k1;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                int cx = bcx + dx;
                int cz = bcz + dz;
                double sx = seedX(cx, cz) - x;
                double sz = seedZ(cx, cz) - z;
                double d = sx * sx + sz * sz;
                if (d < d1) {
                    d2 = d1; k2 = k1;
                    d1 = d; k1 = new PlateKey(cx, cz);
                } else if (d < d2) {
                    d2 = d; k2 = new PlateKey(cx, cz);
                }
            }
        }
        return new PlateKey[]{k1, k2};
    }

    public PlateKey[] platesWithin(double x, double z, double radius) {
        int bcx = (int) Math.floor(x / scale);
        int bcz = (int) Math.floor(z / scale);
        double d1 = Double.MAX_VALUE;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                double sx = seedX(bcx + dx, bcz + dz) - x;
                double sz = seedZ(bcx + dx, bcz + dz) - z;
                double d = Math.sqrt(sx * sx + sz * sz);
                if (d < d1) d1 = d;
            }
        }
        // Keeps every candidate within 2 * radius of the nearest seed's distance: a nearest at 30
        // with radius 10 gives a cutoff of 50. For a non-negative radius the nearest seed is
        // always included, and results follow scan order.
        double cutoff = d1 + 2.0 * radius;
        // There are at most nine candidates, so results are collected here and then trimmed to the
        // count found.
        PlateKey[] tmp = new PlateKey[9];
        int n = 0;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                int cx = bcx + dx;
                int cz = bcz + dz;
                double sx = seedX(cx, cz) - x;
                double sz = seedZ(cx, cz) - z;
                if (Math.sqrt(sx * sx + sz * sz) <= cutoff) {
                    tmp[n++] = new PlateKey(cx, cz);
                }
            }
        }
        PlateKey[] out = new PlateKey[n];
        System.arraycopy(tmp, 0, out, 0, n);
        return out;
    }

    public double borderDistance(double x, double z) {
        int bcx = (int) Math.floor(x / scale);
        int bcz = (int) Math.floor(z / scale);
        double d1 = Double.MAX_VALUE;
        double d2 = Double.MAX_VALUE;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                double sx = seedX(bcx + dx, bcz + dz) - x;
                double sz = seedZ(bcx + dx, bcz + dz) - z;
                double d = Math.sqrt(sx * sx + sz * sz);
                if (d < d1) {
                    d2 = d1;
                    d1 = d;
                } else if (d < d2) {
                    d2 = d;
                }
            }
        }
        // Zero where the two nearest seeds are equally far, as on a line between two plates, and
        // larger toward a seed: distances 40 and 100 give 30.
        return 0.5 * (d2 - d1);
    }
}
