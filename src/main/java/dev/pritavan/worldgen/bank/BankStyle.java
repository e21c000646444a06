package dev.pritavan.worldgen.bank;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * DATA-DRIVEN bank blocks. Maps one or more biomes to the three blocks a
 * carve lays down -- the streambed, the waterline, and the bank.
 *
 * <p>A style is selected for a carve by specificity, most-specific first:
 * <ol>
 *   <li>an EXACT {@link #biomes} match;</li>
 *   <li>else a {@link #tags biome-tag} match where the biome has <em>every</em>
 *       listed tag -- more tags is more specific, so the one with the most
 *       tags wins;</li>
 *   <li>else the catch-all (no {@code biomes} and no {@code tags}).</li>
 * </ol>
 * At each level, a config-override style beats a datapack one.
 *
 * <p>The shipped defaults live in
 * {@code data/pritavan/pritavan/bank_style/}, and any other mod
 * or datapack adds or overrides styles by shipping the same folder. Players can
 * also override styles with loose JSON in {@link BankStyleLoader}.
 *
 * @param biomes exact biome ids this style covers (may be empty)
 * @param tags biome tags a biome must <em>all</em> have for this style to apply;
 *             more tags = more specific (may be empty)
 * @param enabled master switch -- when false the carve is left RAW in this biome
 *                (e.g. badlands)
 * @param bed streambed block
 * @param waterline block at the waterline
 * @param bank bank block above the waterline
 * @param bedEnabled / {@code waterlineEnabled} / {@code bankEnabled} per-ZONE
 *                toggles -- off leaves that zone's natural terrain untouched
 * @param waterlineBelow / {@code waterlineAbove} how many blocks the waterline strip
 *                extends BELOW / ABOVE the surface
 * @param underwaterNoise 0..1, how much the zones bleed across the divide below
 *                the surface (0 = crisp)
 * @param aboveWaterNoise 0..1, how much the zones bleed across the divide above
 *                the surface (0 = crisp)
 */
public record BankStyle(List<ResourceLocation> biomes,
                        List<TagKey<Biome>> tags,
                        boolean enabled,
                        BlockState bed,
                        BlockState waterline,
                        BlockState bank,
                        boolean bedEnabled,
                        boolean waterlineEnabled,
                        boolean bankEnabled,
                        int waterlineBelow,
                        int waterlineAbove,
                        float underwaterNoise,
                        float aboveWaterNoise) {

    /**
     * The registry path pritavan:bank_style is what places datapack files under
     * data/<namespace>/pritavan/bank_style/.
     */
    public static final ResourceKey<Registry<BankStyle>> REGISTRY_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath(
                    "pritavan", "bank_style"));

    /** Plain block id, read as that block's default state. */
    private static final Codec<BlockState> BLOCK =
            BuiltInRegistries.BLOCK.byNameCodec()
                    .xmap(Block::defaultBlockState, BlockBehaviour.BlockStateBase::getBlock);

    // Zone indices for zoneEnabled / zoneBlock.
    public static final int BED = 0;
    public static final int WATERLINE = 1;
    public static final int BANK = 2;

    public boolean zoneEnabled(int z) {
        // Anything other than BED or WATERLINE falls through to the bank toggle, so an
        // out-of-range index such as 5 is not rejected and reads as bankEnabled.
        return z == BED ? bedEnabled : z == WATERLINE ? waterlineEnabled : bankEnabled;
    }

    public BlockState zoneBlock(int z) {
        // Same fall-through as zoneEnabled: any index that is neither BED nor WATERLINE returns
        // the bank block.
        return z == BED ? bed : z == WATERLINE ? waterline : bank;
    }

    /** Whether this style covers an EXACT biome id (a {@code biomes} entry). */
    public boolean matchesExact(ResourceKey<Biome> biome) {
        // A null key reports no match instead of throwing.
        return biome != null && biomes.contains(biome.location());
    }

    /** Whether the biome satisfies EVERY listed tag (false when there are none --
     *  such a style is the catch-all, not a tag match). */
    public boolean matchesTags(Holder<Biome> biome) {
        // Without this guard the loop below never runs for an empty list and would return true,
        // making the catch-all match every biome as a tag style.
        if (tags.isEmpty()) return false;
        for (TagKey<Biome> tag : tags) {
            // One missing tag rejects the style outright; order of the listed tags does not
            // matter.
            if (!biome.is(tag)) return false;
        }
        return true;
    }

    /**
     * Every field is optional, so an empty JSON object decodes to a catch-all style. That style
     * has a gravel bed, coarse dirt waterline and grass bank, all zones on, a waterline one block
     * below and one above, and both noise values at 0.35. Only the noise fields are range-checked:
     * a value such as 1.5 fails the whole style, while the waterline counts accept any int.
     */
    public static final Codec<BankStyle> CODEC = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.listOf().optionalFieldOf("biomes", List.of())
                    .forGetter(BankStyle::biomes),
            TagKey.codec(Registries.BIOME).listOf().optionalFieldOf("tags", List.of())
                    .forGetter(BankStyle::tags),
            Codec.BOOL.optionalFieldOf("enabled", true).forGetter(BankStyle::enabled),
            BLOCK.optionalFieldOf("bed", Blocks.GRAVEL.defaultBlockState())
                    .forGetter(BankStyle::bed),
            BLOCK.optionalFieldOf("waterline", Blocks.COARSE_DIRT.defaultBlockState())
                    .forGetter(BankStyle::waterline),
            BLOCK.optionalFieldOf("bank", Blocks.GRASS_BLOCK.defaultBlockState())
                    .forGetter(BankStyle::bank),
            Codec.BOOL.optionalFieldOf("bed_enabled", true).forGetter(BankStyle::bedEnabled),
            Codec.BOOL.optionalFieldOf("waterline_enabled", true).forGetter(BankStyle::waterlineEnabled),
            Codec.BOOL.optionalFieldOf("bank_enabled", true).forGetter(BankStyle::bankEnabled),
            Codec.INT.optionalFieldOf("waterline_below", 1).forGetter(BankStyle::waterlineBelow),
            Codec.INT.optionalFieldOf("waterline_above", 1).forGetter(BankStyle::waterlineAbove),
            Codec.floatRange(0.0f, 1.0f).optionalFieldOf("underwater_noise", 0.35f)
                    .forGetter(BankStyle::underwaterNoise),
            Codec.floatRange(0.0f, 1.0f).optionalFieldOf("above_water_noise", 0.35f)
                    .forGetter(BankStyle::aboveWaterNoise)
    ).apply(i, BankStyle::new));
}
