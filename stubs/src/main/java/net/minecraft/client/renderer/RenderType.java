// Stand-in for the host (Minecraft 1.21.1, client): the render layers blocks and fluids draw in.
package net.minecraft.client.renderer;

/**
 * A render layer. The stand-in draws nothing; a layer is only a named singleton, so that the
 * layer the mod picks for a fluid can be read back.
 */
public final class RenderType {
    private static final RenderType SOLID = new RenderType("solid");
    private static final RenderType CUTOUT = new RenderType("cutout");
    private static final RenderType TRANSLUCENT = new RenderType("translucent");

    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    /** Opaque: the default layer. */
    public static RenderType solid() {
        return SOLID;
    }

    /** Fully transparent pixels cut out (leaves, plants). */
    public static RenderType cutout() {
        return CUTOUT;
    }

    /** Blended with what is behind (water, glass). */
    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    @Override
    public String toString() {
        return name;
    }
}
