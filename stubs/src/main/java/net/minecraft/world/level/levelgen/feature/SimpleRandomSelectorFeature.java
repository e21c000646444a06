// Stand-in for the host (Minecraft 1.21.1): places one of several placed features, picked at random.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.DataResult;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class SimpleRandomSelectorFeature extends Feature<SimpleRandomSelectorFeature.Configuration> {
    public SimpleRandomSelectorFeature() {
        // Never decodes here; Minecraft reads this config from data.
        super((ops, json) -> DataResult.error(() -> "Selector configurations are built in"));
    }

    @Override
    public boolean place(FeaturePlaceContext<Configuration> ctx) {
        List<Holder<PlacedFeature>> features = ctx.config().features();
        PlacedFeature pick = features.get(ctx.random().nextInt(features.size())).value();
        return pick.place(ctx.level(), ctx.chunkGenerator(), ctx.random(), ctx.origin());
    }

    public record Configuration(List<Holder<PlacedFeature>> features) implements FeatureConfiguration {
    }
}
