// Stand-in for the host (NeoForge 21.1): a DeferredHolder for a block.
package net.neoforged.neoforge.registries;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** What {@link DeferredRegister.Blocks#register} returns: a holder in the block registry. */
public class DeferredBlock<B extends Block> extends DeferredHolder<Block, B> {

    protected DeferredBlock(ResourceLocation id) {
        super(Registries.BLOCK, id);
    }
}
