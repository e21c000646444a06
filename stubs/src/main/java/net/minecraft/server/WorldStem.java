// Stand-in for the host (Minecraft 1.21.1): a world's registries: vanilla biomes and their features, and datapacks.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.SimpleBlockConfiguration;
import net.minecraft.world.level.levelgen.placement.BiomeFilter;
import net.minecraft.world.level.levelgen.placement.CountPlacement;
import net.minecraft.world.level.levelgen.placement.HeightmapPlacement;
import net.minecraft.world.level.levelgen.placement.InSquarePlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.neoforged.fml.loading.StandInModLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the registries a world runs with: a handful of vanilla biomes with their tags, climate and
 * vanilla-like decoration (a flower patch, grass, trees), then the datapacks on the class path:
 * configured and placed features, NeoForge {@code add_features} biome modifiers, and the registries
 * mods add through {@code DataPackRegistryEvent.NewRegistry}, each file read with its codec.
 */
public final class WorldStem {
    private static final Logger LOG = LoggerFactory.getLogger("WorldStem");

    private final MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
    private final MappedRegistry<ConfiguredFeature<?, ?>> configured = new MappedRegistry<>(Registries.CONFIGURED_FEATURE);
    private final MappedRegistry<PlacedFeature> placed = new MappedRegistry<>(Registries.PLACED_FEATURE);
    private final Map<String, Holder<Biome>> biomesByName = new LinkedHashMap<>();
    private final RegistryAccess access;

    /**
     * The real WorldStem is a record handed resources, registries and world data that were loaded
     * elsewhere; this stub builds its biome and feature registries itself while it is constructed.
     */
    public WorldStem() {
        Map<ResourceKey<?>, Registry<?>> all = new HashMap<>();
        all.put(Registries.BIOME, biomes);
        all.put(Registries.CONFIGURED_FEATURE, configured);
        all.put(Registries.PLACED_FEATURE, placed);
        vanilla();
        datapackFeatures();
        for (StandInModLoader.DataRegistry<?> r : StandInModLoader.dataPackRegistries()) {
            all.put(r.key(), loadRegistry(r));
        }
        access = new RegistryAccess(all);
    }

    public RegistryAccess registryAccess() { return access; }

    /** Biomes by path ({@code plains}, {@code ocean}, ...). */
    public Map<String, Holder<Biome>> biomes() { return biomesByName; }

    /**
     * Vanilla loads its biomes and features from the built-in data pack, with many more of them
     * and full settings; here nine biomes are built in code.
     */
    private void vanilla() {
        BlockState[] flowers = {Blocks.DANDELION.defaultBlockState(), Blocks.POPPY.defaultBlockState()};
        Holder<PlacedFeature> flowersDefault = feature("flower_default", Feature.FLOWER,
                new SimpleBlockConfiguration(List.of(flowers), 24), 1);
        Holder<PlacedFeature> grass = feature("patch_grass_plain", Feature.FLOWER,
                new SimpleBlockConfiguration(List.of(Blocks.SHORT_GRASS.defaultBlockState()), 32), 2);
        Holder<PlacedFeature> trees = feature("trees_forest", Feature.TREE, new SimpleBlockConfiguration(
                List.of(Blocks.OAK_LOG.defaultBlockState(), Blocks.OAK_LEAVES.defaultBlockState()), 1), 5);
        Holder<PlacedFeature> sparseTrees = feature("trees_snowy", Feature.TREE, new SimpleBlockConfiguration(
                List.of(Blocks.OAK_LOG.defaultBlockState(), Blocks.OAK_LEAVES.defaultBlockState()), 1), 1);
        String ow = "minecraft:is_overworld";
        biome("plains", 0.8f, 0.4f, List.of(flowersDefault, grass), ow, "c:is_plains");
        biome("forest", 0.7f, 0.8f, List.of(trees, flowersDefault, grass), ow, "minecraft:is_forest", "c:is_wet");
        biome("snowy_plains", 0.0f, 0.5f, List.of(sparseTrees), ow, "c:is_snowy", "c:is_cold");
        biome("beach", 0.8f, 0.4f, List.of(), ow, "minecraft:is_beach");
        biome("snowy_beach", 0.05f, 0.3f, List.of(), ow, "minecraft:is_beach", "c:is_snowy", "c:is_cold");
        biome("ocean", 0.5f, 0.5f, List.of(), ow, "minecraft:is_ocean");
        biome("deep_ocean", 0.5f, 0.5f, List.of(), ow, "minecraft:is_ocean", "minecraft:is_deep_ocean");
        biome("frozen_ocean", 0.0f, 0.5f, List.of(), ow, "minecraft:is_ocean", "c:is_snowy", "c:is_cold");
        biome("nether_wastes", 2.0f, 0.0f, List.of(), "minecraft:is_nether");
    }

    private Holder<PlacedFeature> feature(String id, Feature<SimpleBlockConfiguration> feature,
                                          SimpleBlockConfiguration config, int count) {
        ResourceLocation loc = ResourceLocation.withDefaultNamespace(id);
        Holder<ConfiguredFeature<?, ?>> cf = configured.register(ResourceKey.create(Registries.CONFIGURED_FEATURE, loc),
                new ConfiguredFeature<>(feature, config));
        return placed.register(ResourceKey.create(Registries.PLACED_FEATURE, loc), new PlacedFeature(cf, List.of(
                CountPlacement.of(count), InSquarePlacement.spread(),
                HeightmapPlacement.onHeightmap(Heightmap.Types.MOTION_BLOCKING), BiomeFilter.biome())));
    }

    private void biome(String id, float temperature, float downfall, List<Holder<PlacedFeature>> vegetation,
                       String... tags) {
        BiomeGenerationSettings settings = new BiomeGenerationSettings();
        vegetation.forEach(f -> settings.addFeature(GenerationStep.Decoration.VEGETAL_DECORATION, f));
        Holder.Reference<Biome> holder = biomes.register(
                ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(id)),
                new Biome(new Biome.ClimateSettings(temperature > 0.15f, temperature, downfall), settings));
        List<TagKey<Biome>> bound = new ArrayList<>();
        for (String t : tags) bound.add(TagKey.create(Registries.BIOME, ResourceLocation.parse(t)));
        holder.bindTags(bound);
        biomesByName.put(id, holder);
    }

    /** Configured and placed features from {@code data/<ns>/worldgen/...}, then {@code neoforge:add_features} modifiers. */
    private void datapackFeatures() {
        StandInModLoader.readData("worldgen/configured_feature").forEach((id, json) -> {
            JsonObject o = json.getAsJsonObject();
            Feature<?> feature = BuiltInRegistries.FEATURE.get(ResourceLocation.parse(o.get("type").getAsString()));
            if (feature == null) {
                // Where vanilla would stop the world from loading over a registry entry that fails
                // to load, this stub logs it and skips the entry, here and in the other readers
                // below.
                LOG.error("Configured feature {}: unknown feature type {}", id, o.get("type"));
                return;
            }
            configured(id, feature, o.get("config"));
        });
        StandInModLoader.readData("worldgen/placed_feature").forEach((id, json) -> {
            JsonObject o = json.getAsJsonObject();
            var cf = configured.getHolder(ResourceKey.create(Registries.CONFIGURED_FEATURE,
                    ResourceLocation.parse(o.get("feature").getAsString())));
            // Vanilla reads a placed feature's placement modifiers with their codec; this stub
            // accepts only an empty or absent list and places with no modifiers at all.
            if (cf.isEmpty() || (o.has("placement") && !o.getAsJsonArray("placement").isEmpty())) {
                LOG.error("Placed feature {}: unknown feature or unsupported placement", id);
                return;
            }
            placed.register(ResourceKey.create(Registries.PLACED_FEATURE, id), new PlacedFeature(cf.get(), List.of()));
        });
        StandInModLoader.readData("neoforge/biome_modifier").forEach((id, json) -> {
            JsonObject o = json.getAsJsonObject();
            // NeoForge also applies other biome modifier types, such as removing features or
            // adding spawns; this stub silently ignores any type but add_features.
            if (!"neoforge:add_features".equals(o.get("type").getAsString())) return;
            GenerationStep.Decoration step = GenerationStep.Decoration.valueOf(
                    o.get("step").getAsString().toUpperCase(Locale.ROOT));
            for (String f : strings(o.get("features"))) {
                var pf = placed.getHolder(ResourceKey.create(Registries.PLACED_FEATURE, ResourceLocation.parse(f)));
                if (pf.isEmpty()) {
                    LOG.error("Biome modifier {}: unknown placed feature {}", id, f);
                    continue;
                }
                for (String b : strings(o.get("biomes"))) {
                    for (Holder<Biome> biome : biomesByName.values()) {
                        boolean match = b.startsWith("#")
                                ? biome.is(TagKey.create(Registries.BIOME, ResourceLocation.parse(b.substring(1))))
                                : biome.is(ResourceKey.create(Registries.BIOME, ResourceLocation.parse(b)));
                        if (match) biome.value().getGenerationSettings().addFeature(step, pf.get());
                    }
                }
            }
        });
    }

    private <FC extends FeatureConfiguration> void configured(ResourceLocation id, Feature<FC> feature, JsonElement config) {
        DataResult<FC> r = feature.configCodec().parse(JsonOps.INSTANCE, config);
        if (r.result().isEmpty()) {
            LOG.error("Configured feature {}: {}", id, r.error().get().message());
            return;
        }
        configured.register(ResourceKey.create(Registries.CONFIGURED_FEATURE, id), new ConfiguredFeature<>(feature, r.result().get()));
    }

    private static List<String> strings(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e.isJsonArray()) e.getAsJsonArray().forEach(x -> out.add(x.getAsString()));
        else out.add(e.getAsString());
        return out;
    }

    private static <T> Registry<T> loadRegistry(StandInModLoader.DataRegistry<T> r) {
        MappedRegistry<T> registry = new MappedRegistry<>(r.key());
        String folder = r.key().location().getNamespace() + "/" + r.key().location().getPath();
        Codec<T> codec = r.codec();
        StandInModLoader.readData(folder).forEach((id, json) -> {
            DataResult<T> result = codec.parse(JsonOps.INSTANCE, json);
            if (result.result().isPresent()) {
                registry.register(ResourceKey.create(r.key(), id), result.result().get());
            } else {
                LOG.error("Failed to parse {} {}: {}", r.key().location(), id, result.error().get().message());
            }
        });
        return registry;
    }
}
