package dev.pritavan.neoforge;

import dev.pritavan.core.config.QualityPreset;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Config for the mod (NeoForge). A single generation dial -- {@code qualityPreset} -- sets the whole
 * {@code [advanced]} block. The knobs in {@code [advanced]} are per-knob "auto" (-1 = take from preset, else
 * override); everything else is plain tuning. Accessors fall back to the defaults while the spec isn't loaded.
 */
public final class StreamsConfigNeo {

    /**
     * Static initialisers run in textual order, so BUILDER must stay declared above
     * GENERATE_RIVERS. That field is defined before any push(), which puts generateRivers at the
     * top level of the file rather than inside a section.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /** Master switch for RIVER WORLD GENERATION. true (default) = carve streams into newly-generated chunks.
     *  false = generate NO rivers, at zero terrain-sampling cost -- but the [water] tweaks STILL apply to
     *  existing water, so you can keep just those without touching terrain. Only affects chunks generated while
     *  it's on (already-generated chunks are left as-is). */
    public static final ModConfigSpec.BooleanValue GENERATE_RIVERS = BUILDER.comment(
                "Master switch for river WORLD GENERATION.",
                "  true  = carve streams into newly generated chunks (the normal mod).",
                "  false = generate NO rivers, at ZERO terrain-sampling cost. The [water] tweaks still apply",
                "          to existing water, so you can keep just those without touching terrain.",
                "Only affects chunks generated while on; already-generated chunks are left as-is.")
            .define("generateRivers", true);

    /** Generation-cost dial: the whole [advanced] block follows this by default. Higher = finer/slower; lower =
     *  coarser/faster. Per region on heavy Tectonic terrain (vanilla far cheaper), one-time. POTATO ~4s, LOW 12s
     *  (smooth while flying), MEDIUM 19s (default; brief hitch into never-seen land), HIGH 1 min, EXTREME 20 min,
     *  MAX 1 hr (finest). The heavy presets want pre-generation. */
    public static final ModConfigSpec.EnumValue<QualityPreset> QUALITY_PRESET;

    // --- Advanced overrides. -1 = follow the qualityPreset; set a value to override that one knob only. ---
    /** Routing grid spacing in blocks. LOWER = finer, slower (cost ~1/spacing^2); higher = coarser. -1 = auto. */
    public static final ModConfigSpec.IntValue GRID_SPACING;
    /** Blocks per region build. LARGER = fewer seams (cleaner, bigger networks, bigger one-time build);
     *  SMALLER = smaller/frequent builds. This is GRANULARITY, not quality -- total cost is the same at any
     *  value. -1 = auto. */
    public static final ModConfigSpec.IntValue PLATE_SCALE;
    /** Sample terrain every N blocks then interpolate onto the grid (only when {@code >} gridSpacing). HIGHER
     *  = far fewer slow terrain lookups (faster) but slightly smoother valleys. -1 = auto, 0 = full detail. */
    public static final ModConfigSpec.IntValue TERRAIN_SAMPLE_SPACING;
    /** Post-route valley snap: pull each routed point onto the true lowest terrain within N blocks, so rivers
     *  sit in the real valley floor even on a coarse grid. HIGHER = stronger pull (cleaner beds) but too large
     *  over-straightens. 0 = off. -1 = auto. */
    public static final ModConfigSpec.IntValue VALLEY_SNAP_RADIUS;

    // --- Appearance: how streams look. They don't meaningfully change cost. ---
    /** Overall STREAMFLOW -- how much water runs through the land, like turning up the rainfall. Wetter ground =
     *  more streams AND wider rivers. HIGHER = wetter/wider; LOWER = drier/thinner. Default 1.0. */
    public static final ModConfigSpec.DoubleValue WETNESS_MULTIPLIER;
    /** BRANCHING density -- how easily streams form (branch). LOWER = more, finer tributaries; higher = sparser.
     *  Default 0.75. */
    public static final ModConfigSpec.DoubleValue GROW_DENSITY;
    /** How WIDE rivers get per unit of drainage. HIGHER = broader; LOWER = narrow creeks. Default 1.0. */
    public static final ModConfigSpec.DoubleValue WIDTH_SCALE;
    /** Source/headwater width -- the minimum half-width a stream starts at. HIGHER = chunkier sources; LOWER =
     *  finer, thinner ones. Default 0.4. */
    public static final ModConfigSpec.DoubleValue BASE_WIDTH;
    /** Maximum width -- the half-width cap on the biggest main stem. Default 10. */
    public static final ModConfigSpec.DoubleValue MAX_WIDTH;
    /** Meander -- how much streams wind (steep reaches straighten automatically). HIGHER = lazier; LOWER =
     *  straighter. Default 1.2. */
    public static final ModConfigSpec.DoubleValue MEANDER_STRENGTH;
    /** Channel depth -- how DEEP streams carve in, as a fraction of their width (the bed is a smooth bowl that's
     *  deepest in the centre). HIGHER = deeper/more incised; LOWER = shallow, flatter beds. Default 0.34 (~1/3
     *  of width). Carve-only: applies to new chunks without rebuilding networks. */
    public static final ModConfigSpec.DoubleValue STREAM_DEPTH;
    /** Bank ruggedness -- the MAX amplitude (blocks) of the random jitter on the cut edge of banks and berms.
     *  HIGHER = more ragged banks; 0 = dead-straight cuts. Default 0.35. Carve-only: applies to new chunks
     *  without rebuilding networks. */
    public static final ModConfigSpec.DoubleValue BANK_NOISE;
    /** Hillside containment -- where a stream crosses a slope and its water would sheet off the downhill side,
     *  wall it in with a terrain-matching berm and floor the bed. Carve-only; toggling regenerates nothing.
     *  Default true; false turns it off. */
    public static final ModConfigSpec.BooleanValue CONTAINMENT_BERM;
    /** Extra vegetation near water (decoration only, never terrain or the network). 0=none; 1=SIMPLE: extra
     *  grass, tall grass, ferns + a few flowers near the water, thinning out; 2=BIOME-BOOST: as 1, plus the
     *  biome's OWN plants/rocks at higher density near water (never re-places trees). -1 = auto: POTATO 0;
     *  LOW 1; MEDIUM/HIGH/EXTREME/MAX 2. Applies to NEW chunks. Default -1. */
    public static final ModConfigSpec.IntValue VEGETATION;
    /** Extra flora on ALL water sources (vanilla rivers/lakes/oceans) -- decoration only. 0=none; 1=EXTRA
     *  GRASS/FERNS/FLOWERS around the water; 2=also re-run the biome's own plants/rocks, PLUS the simple grass.
     *  -1 = auto: POTATO 0; LOW 0; MEDIUM/HIGH/EXTREME/MAX 2. Costs a little extra worldgen scanning. */
    public static final ModConfigSpec.IntValue ALL_WATER_FLORA;
    /** Bank materials (bed/waterline/bank) on ALL water bodies -- vanilla rivers, lakes AND oceans -- not just
     *  this mod's streams/lakes, using the same per-biome bank styles. Requires customBanks=true.
     *  0=off; 1=also skin vanilla rivers+lakes/ponds (no oceans); 2=also skin oceans (shipped styles touch only
     *  the shallow shoreline). -1 = auto: level 1 on every preset. */
    public static final ModConfigSpec.IntValue ALL_WATER_BANKS;
    /** Skin the carved stream channel with the bank styles in config/pritavan/bank_styles/ (bed/
     *  waterline/bank blocks per biome) instead of leaving the raw cut. Applies to NEW chunks; default true. */
    public static final ModConfigSpec.BooleanValue CUSTOM_BANKS;
    /** Where the (cheap) biome is ocean, skip the (expensive) getBaseHeight call and use a flat deep floor
     *  (rivers only form on land/coasts, never the open seabed). No effect inland.
     *  true=on, false=sample the real height everywhere. */
    public static final ModConfigSpec.BooleanValue FAST_OCEAN_SKIP;
    /** How far (blocks) from the water's edge the extra flora reaches; density fades to zero at this edge. */
    public static final ModConfigSpec.IntValue FLORA_RADIUS;
    // Independent percent knobs: tune how often the biome's own feature re-run appears, vs how often plain grass does.
    /** Biome-boost DENSITY (percent): chance a near-water column also re-runs one of the BIOME'S OWN plant/rock
     *  features (only when vegetation/allWaterFlora = 2). Runs BEFORE the simple grass pass, so grass never
     *  blocks a biome feature's spot. Falls to zero at floraRadius. HIGHER = MORE biome features; 0 = simple
     *  grass only. Default 10. */
    public static final ModConfigSpec.IntValue BIOME_BOOST_PERCENT;
    /** Simple bank-grass DENSITY (percent): chance a near-water column gets a plain grass / fern / flower.
     *  Same falloff to floraRadius. HIGHER = grassier banks; 0 = bare banks (boosts only). Default 40. */
    public static final ModConfigSpec.IntValue BANK_GRASS_PERCENT;
    // --- Water & boats: runtime, apply to ALL water (not just this mod's streams). ---
    /** SPILL OVER WATER -- water spreads across source-water surfaces so a stream keeps flowing continuously
     *  over its own pools instead of stalling at them. */
    public static final ModConfigSpec.BooleanValue SPILL_OVER_WATER;
    /** Converge spills (experimental, default OFF -- tick-based, can add lag in very wet areas). When flowing
     *  streams collide on one level, fuse the spot into a SOURCE block so converging water backs up and fills
     *  basins instead of flickering. Self-limiting (ordinary flow never converts); won't flood flat ground. */
    public static final ModConfigSpec.BooleanValue CONVERGE_SPILLS;
    /** BOATS FLOAT ON FLOWING WATER -- a boat floats on flowing stream water instead of sinking when spilled
     *  water tops it (the current still carries you downstream). false=vanilla. */
    public static final ModConfigSpec.BooleanValue BOATS_FLOAT_ON_FLOWING_WATER;

    // --- Experimental: off by default; most change the network (NEW chunks only). ---
    /** Repath a stream that runs across a steep slope onto the nearby valley line. Costs extra terrain
     *  sampling. -1 = auto (OFF). 1 = on. 0 = off. */
    public static final ModConfigSpec.IntValue CONFINE_TO_BANKS;
    /** Join a stream that dead-ends near ANOTHER stream (even in a neighbouring region) into it, so cross-region
     *  streams that nearly touch link up. Only routes downhill and forward. Moderate cost (a region must also
     *  build its neighbours). true = on. Default false. */
    public static final ModConfigSpec.BooleanValue CONNECT_NEARBY_WATER;
    /** How far (blocks) a dead end looks for another stream to join, when connectNearbyWater is on. HIGHER =
     *  bridges bigger gaps (less natural). LOWER = only near-touching streams. -1 = auto (24). */
    public static final ModConfigSpec.IntValue CONNECT_RADIUS;
    /** Make EVERY stream end in WATER: one that would dead-end is routed into an excavated POND it pours into
     *  instead of stopping as a stub. (It still connects straight to the sea/a lake otherwise.)
     *  true = on. Default false. */
    public static final ModConfigSpec.BooleanValue SINK_ROOTED;
    /** Where two stream channels run close together, drop the containment berm between them (X/Z proximity
     *  only -- no height check), so they meet rather than being split by an unnatural wall (a higher stream may
     *  waterfall into a lower one). Carve-only -- applies to NEW chunks. true = on. Default true. */
    public static final ModConfigSpec.BooleanValue BERM_YIELD_TO_STREAMS;

    /**
     * Assigned once, at the very end of the static block, after every define and pop. A value
     * defined after build() would not be part of this spec.
     */
    public static final ModConfigSpec SPEC;

    static {
        // Sections nest by push() until the matching pop(). The order of the define calls below is
        // the order of the keys and comments in the written file.
        BUILDER.comment("PERFORMANCE -- how FAST vs. how GOOD generation is. Costs CPU at world-gen time only; each",
                        "region builds once and is saved to disk forever, so the cost is one-time per area. If live",
                        "hitches bother you, pre-generate ahead with a mod like Chunky.")
               .push("performance");
        // The MEDIUM default here must agree with the fallback in preset(). Otherwise behaviour
        // before the file loads would differ from a freshly written file.
        QUALITY_PRESET = BUILDER.comment(
                "The one dial that sets everything under [advanced]. Higher = finer, more accurate rivers but a",
                "longer one-time build per region; lower = coarser rivers, near-instant. Choose by CPU strength",
                "and whether you pre-generate.",
                "",
                "  POTATO   ~4s/region   smoothest while flying; coarse rivers",
                "  LOW      ~12s         smooth while flying",
                "  MEDIUM   ~19s         default; brief hitch into never-seen land",
                "  HIGH     ~1min        pre-gen (Chunky) suggested",
                "  EXTREME  ~20min       pre-gen needed",
                "  MAX      ~1hr         pre-gen mandatory; finest",
                "(Rough, one-time per region, on heavy Tectonic terrain; vanilla is far cheaper.)",
                "Allowed: POTATO, LOW, MEDIUM, HIGH, EXTREME, MAX.")
            .defineEnum("qualityPreset", QualityPreset.MEDIUM);
        // Ocean-skip sits directly under [performance], outside the preset overrides.
        FAST_OCEAN_SKIP = BUILDER.comment(
                "",
                "Skip the expensive terrain-height sampling under open OCEAN. Where the (cheap) biome is an ocean,",
                "the slow getBaseHeight call is replaced with a flat deep floor -- rivers only form on land and at",
                "coasts, so the open seabed is never needed. Big speedup on coastal/ocean-heavy worlds; no effect",
                "inland. Coasts, beaches and rivers still sample the real height, so shorelines are unchanged.",
                "  true = on (default).  false = sample the real height everywhere (e.g. terrain mods that put",
                "land inside ocean biomes).")
            .define("fastOceanSkip", true);
        // Pushed while [performance] is still open, so these keys live under performance.advanced.
        // Both sections are popped after valleySnapRadius, innermost first.
        BUILDER.comment("Fine overrides for the preset above. Leave each at -1 (auto) to follow the preset; set one to a",
                        "real number to override JUST that knob while the rest keep following the preset.")
               .push("advanced");
        // The range admits 0 to 3, but gridSpacing() only honours 4 and up. Anything lower follows
        // the preset, so a configured 2 behaves exactly like -1.
        GRID_SPACING = BUILDER.comment(
                "",
                "Routing/sampling grid spacing in blocks -- the master quality dial.",
                "  LOWER  = finer, more accurate river paths, but cost rises steeply (~1/spacing^2).",
                "  HIGHER = coarser, blockier rivers, much faster.",
                "-1 = auto (follow preset).")
            .defineInRange("gridSpacing", -1, -1, 64);
        // The range admits 0 to 511, but plateScale() only honours 512 and up. A configured 256
        // falls back to the preset's plate scale.
        PLATE_SCALE = BUILDER.comment(
                "",
                "Size (blocks) of one region built in a single pass. Build GRANULARITY, not quality -- the total",
                "cost to cover the world is the same at any value.",
                "  LOWER  = smaller, more frequent builds, but more region seams (rare perched-water artifacts).",
                "  HIGHER = fewer seams = cleaner, larger networks, at the cost of a bigger one-time build.",
                "-1 = auto.")
            .defineInRange("plateScale", -1, -1, 4096);
        // Unlike gridSpacing, 0 is a real override here. terrainSampleSpacing() passes any value
        // of 0 or more straight through.
        TERRAIN_SAMPLE_SPACING = BUILDER.comment(
                "",
                "Sample the (expensive) host terrain height every N blocks, then interpolate onto the routing",
                "grid. Only takes effect when set ABOVE gridSpacing.",
                "  HIGHER = far fewer terrain lookups = faster, slightly smoother valleys.  0 = full detail.",
                "-1 = auto.")
            .defineInRange("terrainSampleSpacing", -1, -1, 256);
        // terrainSampleSpacing and valleySnapRadius share the same rule: 0 passes through
        // valleySnapRadius() as an override and turns the snap off even when the preset sets a
        // radius.
        VALLEY_SNAP_RADIUS = BUILDER.comment(
                "",
                "After coarse routing, pull each river point onto the true lowest terrain within N blocks, so",
                "rivers sit in the real valley floor even on a coarse grid.",
                "  HIGHER = stronger pull (cleaner beds); too large over-straightens.  0 = off.",
                "-1 = auto.")
            .defineInRange("valleySnapRadius", -1, -1, 64);
        // Closes [advanced] first. The next pop closes [performance], so [appearance] opens at the
        // top level.
        BUILDER.pop(); // advanced
        BUILDER.pop(); // performance

        // --- Appearance: shapes how streams look. No meaningful added cost. ---
        BUILDER.comment("APPEARANCE -- how streams look. These shape the network and channels and do NOT meaningfully",
                        "affect speed. Anything that changes the network (most of these) applies to NEW chunks only.")
               .push("appearance");
        // The floor of 0.05 keeps the multiplier strictly positive. The 1.0 default is repeated as
        // the fallback in wetnessMultiplier().
        WETNESS_MULTIPLIER = BUILDER.comment(
                "",
                "WETNESS -- how much water flows through the land overall, like turning up the rainfall. Scales the",
                "drainage every cell sheds, so it does two things at once the way real discharge does:",
                "  HIGHER = more streams AND wider, deeper rivers everywhere.  LOWER = a drier, sparser, thinner land.",
                "This is the master 'how wet is the continent' dial. For branch FINENESS (more tributaries at the",
                "same water) use growDensity; for width alone use widthScale. Default 1.0.")
            .defineInRange("wetnessMultiplier", 1.0, 0.05, 20.0);
        // Capped at 1.0, the sparsest setting. Values can only be lowered from there toward denser
        // branching, down to 0.1.
        GROW_DENSITY = BUILDER.comment(
                "",
                "How finely streams BRANCH -- how much upstream drainage a cell needs before it becomes a stream.",
                "  LOWER = more, finer tributaries (denser, more fractal branching).  1.0 = sparsest.",
                "Default 0.75.")
            .defineInRange("growDensity", 0.75, 0.1, 1.0);
        WIDTH_SCALE = BUILDER.comment(
                "",
                "How WIDE rivers get for a given drainage area.",
                "  HIGHER = broader rivers.  LOWER = narrow, creek-like channels.",
                "Grid-independent; maxWidth still caps the main stem. Default 1.0.")
            .defineInRange("widthScale", 1.0, 0.0, 50.0);
        BASE_WIDTH = BUILDER.comment(
                "",
                "Headwater thinness -- the minimum half-width a stream starts at (it tapers to a point above this).",
                "  HIGHER = chunkier sources.  LOWER = finer, threadier headwaters.",
                "Default 0.4.")
            .defineInRange("baseWidth", 0.4, 0.1, 4.0);
        // This caps a half-width, so the widest channel is about twice the value: 10 gives roughly
        // 20 blocks across.
        MAX_WIDTH = BUILDER.comment(
                "",
                "The widest a river can reach -- the half-width cap on the biggest main stem (near the ocean).",
                "  HIGHER = broad rivers.  LOWER = everything stays creek-sized.",
                "Default 10.0.")
            .defineInRange("maxWidth", 10.0, 1.0, 32.0);
        MEANDER_STRENGTH = BUILDER.comment(
                "",
                "How much streams WIND (steep reaches straighten out automatically).",
                "  HIGHER = lazier, more meandering.  LOWER = straighter, more direct.",
                "Default 1.2.")
            .defineInRange("meanderStrength", 1.2, 0.0, 5.0);
        STREAM_DEPTH = BUILDER.comment(
                "",
                "How DEEP streams carve in, as a fraction of their width (the bed is a smooth bowl, deepest at",
                "the center).",
                "  HIGHER = deeper, more incised channels.  LOWER = shallow, flatter beds.",
                "Default 0.34 (~1/3 of width). Carve-only: applies to new chunks without rebuilding networks.")
            .defineInRange("streamDepth", 0.34, 0.0, 2.0);
        BANK_NOISE = BUILDER.comment(
                "",
                "How NOISY/ragged the bank and berm edges are: max +/- blocks of random jitter on the cut edge.",
                "  HIGHER = rougher, more broken-up banks.  0 = perfectly smooth, straight-edged cuts.",
                "Default 0.35. Carve-only: applies to new chunks without rebuilding networks.")
            .defineInRange("bankNoise", 0.35, 0.0, 3.0);
        CONTAINMENT_BERM = BUILDER.comment(
                "",
                "Where a stream crosses a slope and its water would sheet off the downhill side, wall it in with a",
                "terrain-matching berm and floor the bed (held only up to the surrounding ground, never on a pillar).",
                "  true = on (default).  false = off (streams may sheet over steep cross-slopes).",
                "Carve-only: shapes new chunks as they generate; toggling never regenerates terrain.")
            .define("containmentBerm", true);
        // -1 means auto, and vegetation() resolves it through the preset. Values 0 to 2 are taken
        // literally.
        VEGETATION = BUILDER.comment(
                "",
                "Extra plant life near water (decoration only -- never changes terrain or the network).",
                "  0 = none.",
                "  1 = simple: extra grass, tall grass, ferns and a few flowers near the water, thinning out.",
                "  2 = biome-boost: as 1, plus the BIOME'S OWN plants and rocks (whatever it normally places --",
                "      flowers, cacti, dead bushes, boulders, etc.) at higher density near the water, so banks",
                "      match their biome and any terrain mod. (Trees are never re-placed.)",
                " -1 = auto (follow preset: POTATO none, LOW simple, MEDIUM/HIGH/EXTREME/MAX biome-boost).",
                "Applies to NEW chunks only.")
            .defineInRange("vegetation", -1, -1, 2);
        // Same -1/auto rule as vegetation: allWaterFlora() sends only -1 to the preset.
        ALL_WATER_FLORA = BUILDER.comment(
                "",
                "Extra flora around ALL water sources -- vanilla rivers, lakes and oceans -- not just this mod's",
                "streams. Costs a little extra world-gen scanning in every water-adjacent chunk.",
                "  0 = off (only this mod's streams get flora, at the 'vegetation' level above).",
                "  1 = extra grass/ferns/flowers around all water.",
                "  2 = biome-boost (also re-runs the biome's own plants/rocks) + extra grass around all water.",
                " -1 = auto (follow preset: off for POTATO/LOW, level 2 for MEDIUM and above).")
            .defineInRange("allWaterFlora", -1, -1, 2);
        // allWaterBanks() returns this level without consulting customBanks(). The customBanks
        // requirement is not applied in this class.
        ALL_WATER_BANKS = BUILDER.comment(
                "",
                "Bank materials (bed/waterline/bank) on ALL water bodies -- vanilla rivers, lakes, oceans -- not",
                "just this mod's streams/lakes, using the same per-biome bank styles. Requires customBanks = true.",
                "  0 = off (only this mod's generated streams/lakes get banks).",
                "  1 = also skin vanilla rivers + lakes/ponds (oceans excluded).",
                "  2 = also skin oceans (the shipped styles touch only the shallow shoreline; deep floor stays raw).",
                " -1 = auto (follow preset: level 1 on every preset).")
            .defineInRange("allWaterBanks", -1, -1, 2);
        CUSTOM_BANKS = BUILDER.comment(
                "",
                "Skin the carved stream channel with the bank styles in config/pritavan/bank_styles/",
                "(bed / waterline / bank blocks per biome) instead of leaving whatever the cut exposed.",
                "  true = on (default).  false = off (raw cut banks).",
                "Carve-only: applies to new chunks.")
            .define("customBanks", true);
        FLORA_RADIUS = BUILDER.comment(
                "",
                "How far (blocks) from the water's edge the extra flora reaches; density fades out to this edge.",
                "  HIGHER = a wider planted band.  LOWER = hugs the shoreline.",
                "Default 5.")
            .defineInRange("floraRadius", 5, 1, 16);
        // The 0 to 100 range means the value reads directly as a percent chance at the water's
        // edge.
        BIOME_BOOST_PERCENT = BUILDER.comment(
                "",
                "Biome-boost density (PERCENT): at the water's edge, the chance a near-water column also re-runs",
                "one of the BIOME'S OWN plant/rock features (only when vegetation/allWaterFlora = 2). Fades to 0",
                "at floraRadius. Runs BEFORE the simple grass, so grass never blocks a biome feature's spot.",
                "  HIGHER = denser biome plants/rocks by the water.  0 = simple grass only.",
                "Default 10.")
            .defineInRange("biomeBoostPercent", 10, 0, 100);
        BANK_GRASS_PERCENT = BUILDER.comment(
                "",
                "Bank-grass density (PERCENT): at the water's edge, the chance a near-water column gets a simple",
                "grass / fern / flower; fades to 0 at floraRadius. (Independent of the biome-boost above.)",
                "  HIGHER = lusher, grassier banks.  0 = bare banks (biome-boost only).",
                "Default 40.")
            .defineInRange("bankGrassPercent", 40, 0, 100);
        BUILDER.pop(); // appearance

        // --- Water & boats: runtime, apply to ALL water in the world. ---
        BUILDER.comment("WATER & BOATS -- runtime behaviour of water itself. These affect ALL water in the world, not",
                        "just this mod's streams, and apply LIVE (no regeneration needed).")
               .push("water");
        SPILL_OVER_WATER = BUILDER.comment(
                "",
                "Let water spread across SOURCE-water surfaces so streams flow continuously over their own pools",
                "instead of stalling at them -- smoother, more natural flow.",
                "  true = on (default).  false = fully vanilla water spreading.")
            .define("spillOverWater", true);
        // This is the only [water] toggle that defaults to false. convergeSpills() uses && so it
        // also stays off before the file loads.
        CONVERGE_SPILLS = BUILDER.comment(
                "",
                "When flowing streams collide (right-angle up to head-on) on one level, fuse the spot into a source",
                "block, so converging water backs up and fills basins instead of flickering. Self-limiting (ordinary",
                "flow never converts); will NOT flood flat ground.",
                "  EXPERIMENTAL (default OFF): tick-based, can add lag in very wet areas.  true = on.  false = off.")
            .define("convergeSpills", false);
        BOATS_FLOAT_ON_FLOWING_WATER = BUILDER.comment(
                "",
                "Let boats float on flowing stream water instead of sinking when spilled water tops them (the current",
                "still carries you downstream; SOURCE water can still submerge a boat).",
                "  true = on (default).  false = vanilla boat behaviour.")
            .define("boatsFloatOnFlowingWater", true);
        BUILDER.pop(); // water

        // --- Experimental: off by default; most change the network (NEW chunks only). ---
        BUILDER.comment("EXPERIMENTAL -- off by default, rough edges, niche. Most change the network (NEW chunks only).")
               .push("experimental");
        // The range stops at 1, so only -1, 0 and 1 exist. confineToBanks() maps -1 to off.
        CONFINE_TO_BANKS = BUILDER.comment(
                "",
                "Repath a stream that runs across a steep slope onto the nearby valley line. Costs extra terrain",
                "sampling and didn't visibly help in practice, so it stays off.",
                "  1 = on, 0 = off, -1 = auto (currently OFF).")
            .defineInRange("confineToBanks", -1, -1, 1);
        CONNECT_NEARBY_WATER = BUILDER.comment(
                "",
                "Join a stream that peters out near ANOTHER stream (even one in a neighbouring region) into it, so",
                "cross-region streams that just miss each other link up. Only ever routes downhill and forward.",
                "  MODERATE COST: a region must also build its neighbours to see across the border. Streams reaching",
                "  the sea or a lake already connect without this, so leave it off unless you want stream-to-stream joins.",
                "  true = on.  false = off (default).")
            .define("connectNearbyWater", false);
        // The range admits 0 to 7, but connectRadius() only honours 8 and up. A configured 5
        // behaves like -1 and gives 24.
        CONNECT_RADIUS = BUILDER.comment(
                "",
                "How far (blocks) a dead-end looks for another stream to join, when connectNearbyWater is on.",
                "  HIGHER = bridges bigger gaps (less natural).  LOWER = only near-touching streams.",
                "-1 = auto (24).")
            .defineInRange("connectRadius", -1, -1, 96);
        SINK_ROOTED = BUILDER.comment(
                "",
                "Make every stream end in WATER: one that would dead-end is routed into a real excavated POND it",
                "pours into instead of stopping as a stub. (It still connects straight to the sea/a lake otherwise.)",
                "  true = on.  false = off (default).")
            .define("sinkRooted", false);
        BERM_YIELD_TO_STREAMS = BUILDER.comment(
                "",
                "Where two stream channels run close together, drop the containment berm BETWEEN them so they meet",
                "instead of an unnatural wall partitioning the two carved channels (a higher stream may waterfall",
                "into a lower one). Pure X/Z proximity -- no height check. Carve-only: applies to new chunks.",
                "  true = on (default).  false = off.")
            .define("bermYieldToStreams", true);
        BUILDER.pop(); // experimental

        // Built after every section has been popped, so all keys defined above are in SPEC.
        SPEC = BUILDER.build();
    }

    /**
     * Holds only static config handles and accessors and is never instantiated.
     */
    private StreamsConfigNeo() {}

    // Generate-rivers master switch (default on). See GENERATE_RIVERS.
    public static boolean generateRivers() { return !SPEC.isLoaded() || GENERATE_RIVERS.get(); }

    /**
     * Shared by every auto knob. Before the file loads it returns MEDIUM, the same default
     * QUALITY_PRESET is defined with.
     */
    private static QualityPreset preset() {
        return SPEC.isLoaded() ? QUALITY_PRESET.get() : QualityPreset.MEDIUM;
    }

    // Raw (from config) values resolved against the preset: -1 (or below the threshold) -> the preset's value, else override.
    public static int gridSpacing() {
        // When the file isn't loaded yet, -1 stands in as auto, so the preset decides.
        int o = SPEC.isLoaded() ? GRID_SPACING.get() : -1;
        // A configured 8 is used as-is. Both -1 and 3 give preset().gridSpacing.
        return o >= 4 ? o : preset().gridSpacing;
    }
    public static int plateScale() {
        int o = SPEC.isLoaded() ? PLATE_SCALE.get() : -1;
        // A configured 1024 is used as-is. Both -1 and 256 give preset().plateScale.
        return o >= 512 ? o : preset().plateScale;
    }
    public static int terrainSampleSpacing() {
        int o = SPEC.isLoaded() ? TERRAIN_SAMPLE_SPACING.get() : -1;
        // A configured 0 stays 0 (full detail). Only negative values reach the preset.
        return o >= 0 ? o : preset().terrainSampleSpacing;
    }
    public static int valleySnapRadius() {
        int o = SPEC.isLoaded() ? VALLEY_SNAP_RADIUS.get() : -1;
        // A configured 0 stays 0 (snap off). Only -1 reaches the preset's radius.
        return o >= 0 ? o : preset().valleySnapRadius;
    }

    // No-override preset-followers: read the preset directly.
    public static int prefetchRadius() { return preset().prefetchRadius; }
    /**
     * No config entry backs this value, so it changes only by picking another preset.
     */
    public static boolean clearFloatingSnow() { return preset().clearFloatingSnow; }

    // Appearance: live reads, falling back to the config defaults while the spec isn't loaded.
    public static double wetnessMultiplier() { return SPEC.isLoaded() ? WETNESS_MULTIPLIER.get() : 1.0; }
    /**
     * Each fallback literal in these reads repeats its define default above. Change both together,
     * or the values used before the file loads will drift from those in a fresh file.
     */
    public static double growDensity() { return SPEC.isLoaded() ? GROW_DENSITY.get() : 0.75; }
    public static double widthScale() { return SPEC.isLoaded() ? WIDTH_SCALE.get() : 1.0; }
    public static double baseWidth() { return SPEC.isLoaded() ? BASE_WIDTH.get() : 0.4; }
    public static double maxWidth() { return SPEC.isLoaded() ? MAX_WIDTH.get() : 10.0; }
    public static double meanderStrength() { return SPEC.isLoaded() ? MEANDER_STRENGTH.get() : 1.2; }
    public static double streamDepth() { return SPEC.isLoaded() ? STREAM_DEPTH.get() : 0.34; }
    public static double bankNoise() { return SPEC.isLoaded() ? BANK_NOISE.get() : 0.35; }
    /**
     * For booleans, !isLoaded || get() yields true before load, while && yields false. The
     * operator chosen must match each key's define default.
     */
    public static boolean containmentBerm() { return !SPEC.isLoaded() || CONTAINMENT_BERM.get(); }
    // Vegetation mode 0/1/2 for NEW chunks. -1 -> preset. See VEGETATION for the level meanings.
    public static int vegetation() {
        // A configured 0 is honoured as none. Only -1 consults the preset.
        int o = SPEC.isLoaded() ? VEGETATION.get() : -1;
        return o >= 0 ? o : preset().vegetation;
    }
    // Bank materials on ALL water bodies (oceans too) at this level 0..2. -1 -> preset (every preset: 1).
    public static int allWaterBanks() {
        int o = SPEC.isLoaded() ? ALL_WATER_BANKS.get() : -1;
        // Values 0 to 2 are literal, and -1 goes to preset().allWaterBanks.
        return o >= 0 ? o : preset().allWaterBanks;
    }
    // Flora level 0..2 around ALL water sources (vanilla rivers/lakes/oceans). -1 -> preset (off low, full+).
    public static int allWaterFlora() {
        int o = SPEC.isLoaded() ? ALL_WATER_FLORA.get() : -1;
        // Values 0 to 2 are literal, and -1 goes to preset().allWaterFlora.
        return o >= 0 ? o : preset().allWaterFlora;
    }
    /**
     * Returns true before load, matching the customBanks define default.
     */
    public static boolean customBanks() { return !SPEC.isLoaded() || CUSTOM_BANKS.get(); }
    // Ocean world-gen skip (no preset rung -- one boolean, so it lives under [performance]). true = on (default).
    public static boolean fastOceanSkip() { return !SPEC.isLoaded() || FAST_OCEAN_SKIP.get(); }
    // Water-flora knobs, in percent. Live reads (no preset rung).
    public static int biomeBoostPercent() { return SPEC.isLoaded() ? BIOME_BOOST_PERCENT.get() : 10; }
    /**
     * The fallbacks 40 here and 10 above match the define defaults for the two percent knobs.
     */
    public static int bankGrassPercent() { return SPEC.isLoaded() ? BANK_GRASS_PERCENT.get() : 40; }
    /**
     * The range starts at 1, so a loaded file never yields a zero radius. The fallback 5 matches
     * the define.
     */
    public static int floraRadius() { return SPEC.isLoaded() ? FLORA_RADIUS.get() : 5; }

    public static boolean spillOverWater() { return !SPEC.isLoaded() || SPILL_OVER_WATER.get(); }
    public static boolean convergeSpills() { return SPEC.isLoaded() && CONVERGE_SPILLS.get(); }
    /**
     * Returns true before load, matching the boatsFloatOnFlowingWater define default.
     */
    public static boolean boatsFloatOnFlowingWater() { return !SPEC.isLoaded() || BOATS_FLOAT_ON_FLOWING_WATER.get(); }

    // Experimental toggles. Auto = the tuned default.
    public static boolean confineToBanks() {
        int o = SPEC.isLoaded() ? CONFINE_TO_BANKS.get() : -1;
        // A loaded 1 gives true and a loaded 0 gives false. A -1, whether configured or from an
        // unloaded file, gives false.
        return o >= 0 ? o == 1 : false;                              // auto -> OFF
    }
    /**
     * Uses &&, so it is false until the file loads, matching the define default.
     */
    public static boolean connectNearbyWater() { return SPEC.isLoaded() && CONNECT_NEARBY_WATER.get(); } // default off (cross-region cost)
    /**
     * 30 gives 30, while 5 and -1 both give 24, the auto radius named in the connectRadius comment
     * text.
     */
    public static int connectRadius() { int o = SPEC.isLoaded() ? CONNECT_RADIUS.get() : -1; return o >= 8 ? o : 24; }
    /**
     * Uses &&, so it is false until the file loads, matching the sinkRooted define.
     */
    public static boolean sinkRooted() { return SPEC.isLoaded() && SINK_ROOTED.get(); } // default off
    /**
     * Uses ||, so it is true before load, matching the bermYieldToStreams define.
     */
    public static boolean bermYieldToStreams() { return !SPEC.isLoaded() || BERM_YIELD_TO_STREAMS.get(); } // default on
}
