// Stand-in for the host (Minecraft 1.21.1, client): which render layer each fluid draws in.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.material.Fluid;

public final class ItemBlockRenderTypes {
    private static final Map<Fluid, RenderType> FLUID_LAYERS = new ConcurrentHashMap<>();

    /** Draws {@code fluid} in {@code layer} from now on. */
    public static void setRenderLayer(Fluid fluid, RenderType layer) {
        FLUID_LAYERS.put(fluid, layer);
    }

    /** Host/tests: the layer set for {@code fluid}, or {@link RenderType#solid()} if none was set. */
    public static RenderType getRenderLayer(Fluid fluid) {
        // The host's version takes a FluidState.
        return FLUID_LAYERS.getOrDefault(fluid, RenderType.solid());
    }

    private ItemBlockRenderTypes() {}
}
