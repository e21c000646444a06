package dev.pritavan.neoforge.client;

import static org.junit.jupiter.api.Assertions.assertSame;

import dev.pritavan.neoforge.fluid.StreamFluids;

import java.nio.file.Path;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.fml.loading.StandInModLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 11 (client part): in a client run the stream's source and flowing fluids draw in the translucent layer. */
class ClientSetupJobTest {

    @Test
    void clientSetupMakesTheStreamFluidsTranslucent(@TempDir Path dir) {
        StandInModLoader.load(dir, true);
        // assertSame: the layer must be the shared translucent instance, not merely an equal one.
        assertSame(RenderType.translucent(), ItemBlockRenderTypes.getRenderLayer(StreamFluids.SOURCE.get()));
        assertSame(RenderType.translucent(), ItemBlockRenderTypes.getRenderLayer(StreamFluids.FLOWING.get()));
    }
}
