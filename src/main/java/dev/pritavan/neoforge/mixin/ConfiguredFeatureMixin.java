package dev.pritavan.neoforge.mixin;

import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.compose.ColumnPlan;
import dev.pritavan.core.river.RiverNetwork;
import dev.pritavan.neoforge.StreamsConfigNeo;
import dev.pritavan.worldgen.RiverCarverFeature;
import dev.pritavan.worldgen.StreamsWorldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Patches {@link ConfiguredFeature#place} to return false when the origin lies inside an engine
 * lake or river channel, so decoration features don't land in the water. Only active when river
 * generation is enabled; the river carver itself is never blocked.
 *
 * <ul>
 *   <li><b>Lake:</b> {@code lakeSurfaceAt(x,z)} exists and the origin is at or below it.</li>
 *   <li><b>River:</b> {@code plan(x,z).inChannel()} and the origin is at or above one block below
 *   the channel's water surface.</li>
 * </ul>
 */
@Mixin(ConfiguredFeature.class)
public abstract class ConfiguredFeatureMixin {

    /**
     * Injected at HEAD, so a blocked feature places nothing and reports false.
     */
    @Inject(method = "place", at = @At("HEAD"), cancellable = true)
    private void pritavan$avoidStreams(WorldGenLevel level, ChunkGenerator generator,
            RandomSource random, BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        if (!StreamsConfigNeo.generateRivers()) return;
        // The carver is exempt, otherwise it would cancel its own placement inside the channel.
        if (((ConfiguredFeature<?, ?>) (Object) this).feature() instanceof RiverCarverFeature) {
            return;
        }
        RiverEngine engine = StreamsWorldgen.engine(level);
        int lakeY = engine.lakeSurfaceAt(pos.getX(), pos.getZ());
        // NO_LAKE marks columns without a lake; the lake test runs before the river plan is
        // computed.
        if (lakeY != RiverNetwork.NO_LAKE && pos.getY() <= lakeY) {
            cir.setReturnValue(false);
            return;
        }
        ColumnPlan plan = engine.plan(pos.getX(), pos.getZ());
        // E.g. with waterSurfaceY 62, origins at y 61 and up are refused, and y 60 and below are
        // allowed.
        if (plan.inChannel() && pos.getY() >= plan.waterSurfaceY() - 1) {
            cir.setReturnValue(false);
        }
    }
}
