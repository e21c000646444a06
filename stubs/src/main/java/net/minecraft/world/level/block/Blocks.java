// Stand-in for the host (Minecraft 1.21.1): the vanilla blocks the mod, its bank styles and the terrain use.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air()));
    public static final Block STONE = solid("stone");
    public static final Block BEDROCK = solid("bedrock");
    public static final Block DIRT = solid("dirt");
    public static final Block COARSE_DIRT = solid("coarse_dirt");
    public static final Block GRASS_BLOCK = solid("grass_block");
    public static final Block PODZOL = solid("podzol");
    public static final Block MYCELIUM = solid("mycelium");
    public static final Block GRAVEL = solid("gravel");
    public static final Block SAND = solid("sand");
    public static final Block RED_SAND = solid("red_sand");
    public static final Block CLAY = solid("clay");
    public static final Block MUD = solid("mud");
    public static final Block MOSS_BLOCK = solid("moss_block");
    public static final Block SNOW_BLOCK = solid("snow_block");
    public static final Block NETHERRACK = solid("netherrack");
    /**
     * A plain block here; Minecraft's oak log is a RotatedPillarBlock with an axis property.
     */
    public static final Block OAK_LOG = solid("oak_log");
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(Properties.of().noOcclusion()));
    public static final Block STONE_SLAB = register("stone_slab", new SlabBlock(Properties.of().noOcclusion()));
    public static final Block SNOW = register("snow", new SnowLayerBlock(Properties.of().replaceable()));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Properties.of().noOcclusion()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of()));
    public static final Block SHORT_GRASS = plant("short_grass");
    public static final Block FERN = plant("fern");
    public static final Block DANDELION = plant("dandelion");
    public static final Block POPPY = plant("poppy");
    public static final Block CORNFLOWER = plant("cornflower");
    public static final Block OXEYE_DAISY = plant("oxeye_daisy");
    public static final Block AZURE_BLUET = plant("azure_bluet");
    public static final Block TALL_GRASS = register("tall_grass", new DoublePlantBlock(Properties.of().replaceable()));

    private static Block solid(String id) {
        return register(id, new Block(Properties.of()));
    }

    /**
     * Every plant here is a plain BushBlock; in Minecraft short grass and fern are TallGrassBlock
     * and the flowers FlowerBlock, subclasses of BushBlock.
     */
    private static Block plant(String id) {
        return register(id, new BushBlock(Properties.of().replaceable()));
    }

    private static <T extends Block> T register(String id, T block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }

    private Blocks() {}
}
