// Stand-in for the host (Minecraft 1.21.1): a kind of world-generation feature.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.SimpleBlockConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    public static final Feature<SimpleBlockConfiguration> TREE = register("tree", new TreeFeature());
    public static final Feature<SimpleBlockConfiguration> FLOWER = register("flower", new RandomPatchFeature());
    /**
     * Minecraft's random_selector picks by weight, not uniformly.
     */
    public static final Feature<SimpleRandomSelectorFeature.Configuration> RANDOM_SELECTOR =
            register("random_selector", new SimpleRandomSelectorFeature());
    public static final Feature<SimpleRandomSelectorFeature.Configuration> SIMPLE_RANDOM_SELECTOR =
            register("simple_random_selector", new SimpleRandomSelectorFeature());

    private final Codec<FC> configCodec;

    protected Feature(Codec<FC> configCodec) {
        this.configCodec = configCodec;
    }

    /** Reads this feature's configuration (a configured feature's {@code config}). */
    public Codec<FC> configCodec() {
        return configCodec;
    }

    public abstract boolean place(FeaturePlaceContext<FC> context);

    public boolean place(FC config, WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // Minecraft returns false first unless level.ensureCanWrite(origin).
        return place(new FeaturePlaceContext<>(level, generator, random, origin, config));
    }

    private static <C extends FeatureConfiguration, F extends Feature<C>> F register(String id, F feature) {
        return Registry.register(BuiltInRegistries.FEATURE, ResourceLocation.withDefaultNamespace(id), feature);
    }
}
