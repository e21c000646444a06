/*
 * Describes one plate of a PlateLattice: its seed point as the centre, an integer bounding box
 * reaching one lattice scale out from that centre, and membership and border-distance tests that
 * defer to the lattice.
 */
package dev.pritavan.core.plate;

public final class PlateDomain {

    private final PlateLattice lattice;
    private final PlateKey key;

    public final double centerX;
    public final double centerZ;

    public final int minX, minZ, maxX, maxZ;

    public PlateDomain(PlateLattice lattice, PlateKey key) {
        this.lattice = lattice;
        this.key = key;
        this.centerX = lattice.seedX(key.cx(), key.cz());
        this.centerZ = lattice.seedZ(key.cx(), key.cz());
        double s = lattice.scale();
        // Floor for the minimum and ceil for the maximum, so the integer box covers the whole
        // real-valued square.
        this.minX = (int) Math.floor(centerX - s);
        this.minZ = (int) Math.floor(centerZ - s);
        this.maxX = (int) Math.ceil(centerX + s);
        this.maxZ = (int) Math.ceil(centerZ + s);
    }

    public PlateKey key() { return key; }

    /**
     * True where the lattice's nearest seed to the point is this plate's seed.
     */
    public boolean contains(double x, double z) {
        return lattice.plateAt(x, z).equals(key);
    }

    /**
     * Not tied to this plate: it returns the lattice value at the point, whichever plate owns it.
     */
    public double borderDistance(double x, double z) {
        return lattice.borderDistance(x, z);
    }
}
