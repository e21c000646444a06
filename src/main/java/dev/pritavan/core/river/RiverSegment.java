package dev.pritavan.core.river;

/**
 * One river segment: a centerline from (x1, z1) at grade y1 and width w1 to (x2, z2) at grade y2
 * and width w2.
 */
public record RiverSegment(double x1, double z1, double y1, double w1, double x2, double z2, double y2, double w2) {

    /** The segment parameter t in [0,1] whose centerline point is nearest (px, pz). */
    public double clampParam(double px, double pz) {
        double dx = x2 - x1;
        double dz = z2 - z1;
        double len2 = dx * dx + dz * dz;
        // A near-zero-length segment is treated as the point (x1, z1), avoiding division by zero.
        if (len2 <= 1e-9) {
            return 0.0;
        }
        // Projects onto the line and clamps to the endpoints. For (0,0)-(10,0), the point (15,3)
        // gives t = 1.5, clamped to 1, at distance hypot(5,3).
        double t = ((px - x1) * dx + (pz - z1) * dz) / len2;
        return t < 0.0 ? 0.0 : t > 1.0 ? 1.0 : t;
    }

    /** Horizontal distance from (px, pz) to the centerline point at parameter t. */
    public double distanceAt(double px, double pz, double t) {
        double cx = x1 + (x2 - x1) * t;
        double cz = z1 + (z2 - z1) * t;
        return Math.hypot(px - cx, pz - cz);
    }

    public double gradeAt(double t) {
        // Linear in t; values of t outside [0,1] extrapolate rather than clamp.
        return y1 + (y2 - y1) * t;
    }

    public double widthAt(double t) {
        return w1 + (w2 - w1) * t;
    }

    public double minX() {
        return Math.min(x1, x2);
    }

    public double maxX() {
        return Math.max(x1, x2);
    }

    public double minZ() {
        return Math.min(z1, z2);
    }

    public double maxZ() {
        return Math.max(z1, z2);
    }
}
