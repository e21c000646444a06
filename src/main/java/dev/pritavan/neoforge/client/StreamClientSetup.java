package dev.pritavan.neoforge.client;

import dev.pritavan.neoforge.fluid.StreamFluids;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-only setup for the stream fluid: both the source and the flowing fluid render in the
 *  translucent layer. */
public final class StreamClientSetup {
    private StreamClientSetup() {}

    @SubscribeEvent
    static void onClientSetup(FMLClientSetupEvent event) {
        // Client setup may run off the main thread; enqueueWork moves the render-layer changes
        // onto it.
        event.enqueueWork(() -> {
            // Source and flowing are separate fluids, so each needs its own layer.
            ItemBlockRenderTypes.setRenderLayer(StreamFluids.SOURCE.get(), RenderType.translucent());
            ItemBlockRenderTypes.setRenderLayer(StreamFluids.FLOWING.get(), RenderType.translucent());
        });
    }
}
