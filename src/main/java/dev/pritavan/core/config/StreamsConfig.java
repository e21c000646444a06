/*
 * Holds every river-terrain tuning value as one immutable record, so one configuration can be
 * handed to many readers without copying. Instances come from the two defaults factories, where
 * the five-argument form varies only the values a quality preset sets. They are then adjusted
 * through the with methods, each of which builds a fresh record from every current component and
 * substitutes only its own parameters. Because records compare by component values, two configs
 * built along different paths are equal whenever all their components match.
 */
package dev.pritavan.core.config;

/**
 * Immutable river-terrain configuration. The {@code with...} methods return a copy with the given
 * fields replaced.
 */
public record StreamsConfig(
        int seaLevel, double plateScale, double plateJitter, int gridSpacing, int terrainSampleSpacing,
        int valleySnapRadius, double minRiverAccumulation, double baseWidth, double maxWidth, double widthScale,
        double streamDepth, int stepDeltaY, double bankWidth, double bankSlope, double bankNoise,
        double bankSteepFactor, double ditchInset, double bankBlendExponent, double borderMargin, int smoothingPasses,
        double meanderStrength, int seaLevelExtension, double reconnectRadius, double wetnessDryCutoff,
        double wetnessWetReference, boolean connectNearbyWater, double connectRadius, boolean sinkRooted,
        boolean growFromWater, double growDensity, boolean confineToBanks, boolean containmentBerm, double wetnessMultiplier
) {
    /** The default config. */
    public static StreamsConfig defaults() {
        // Delegates with grid spacing 12, width scale 1.0 and plate scale 1024, and the int plate
        // scale widens to the double component. Terrain sample spacing and valley snap radius are
        // passed as 0 here, whereas the HIGH preset carries 24 and 8 for those two while sharing
        // the same grid and plate values.
        return defaults(12, 1.0, 1024, 0, 0);
    }

    /**
     * Defaults with the quality-preset knobs varied; everything else stays at the default.
     */
    public static StreamsConfig defaults(int gridSpacing, double widthScale, int plateScale,
                                         int terrainSampleSpacing, int valleySnapRadius) {
        // Arguments are positional, and the inline labels are the only guard on their order.
        // Several neighbouring components are doubles, so swapping, say, bankWidth and bankSlope
        // would still compile and silently change the terrain. Only the five parameters vary;
        // every other value, such as sea level 63 and three smoothing passes, is fixed here and
        // shared by all configs this method returns.
        return new StreamsConfig(
                /*seaLevel*/ 63, /*plateScale*/ plateScale, /*plateJitter*/ 0.45, /*gridSpacing*/ gridSpacing,
                /*terrainSampleSpacing*/ terrainSampleSpacing, /*valleySnapRadius*/ valleySnapRadius,
                /*minRiverAccumulation*/ 3.0, /*baseWidth*/ 0.4, /*maxWidth*/ 10.0, /*widthScale*/ widthScale,
                /*streamDepth*/ 0.34, /*stepDeltaY*/ 1, /*bankWidth*/ 2.0, /*bankSlope*/ 0.2,
                /*bankNoise*/ 0.35, /*bankSteepFactor*/ 3.5, /*ditchInset*/ 3.0, /*bankBlendExponent*/ 1.0,
                /*borderMargin*/ 0.0, /*smoothingPasses*/ 3, /*meanderStrength*/ 1.2, /*seaLevelExtension*/ 128,
                /*reconnectRadius*/ 96.0, /*wetnessDryCutoff*/ 0.2, /*wetnessWetReference*/ 0.7,
                /*connectNearbyWater*/ false, /*connectRadius*/ 24.0, /*sinkRooted*/ false,
                /*growFromWater*/ true, /*growDensity*/ 0.75, /*confineToBanks*/ false,
                /*containmentBerm*/ true, /*wetnessMultiplier*/ 1.0);
    }

    /** Copy with minRiverAccumulation replaced. */
    public StreamsConfig withMinRiverAccumulation(double minRiverAccumulation) {
        // Like every with method below, this re-lists all components in declaration order. The
        // parameter shadows the field of the same name, which is how the single replacement enters
        // the new record. Adding a record component means updating this call and each sibling.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius,
                minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope,
                bankNoise, bankSteepFactor, ditchInset, bankBlendExponent, borderMargin, smoothingPasses, meanderStrength,
                seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater,
                connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier);
    }

    /** Copy with wetnessMultiplier replaced. */
    public StreamsConfig withWetnessMultiplier(double wetnessMultiplier) {
        // Only the wetness multiplier changes. The default is 1.0, so a config from defaults keeps
        // that value until this is called.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius,
                minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope,
                bankNoise, bankSteepFactor, ditchInset, bankBlendExponent, borderMargin, smoothingPasses, meanderStrength,
                seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater,
                connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier);
    }

    /** Copy with the nearby-water connection toggle and radius replaced. */
    public StreamsConfig withConnect(boolean connectNearbyWater, double radius) {
        // Both values are replaced together. The first parameter shadows connectNearbyWater, while
        // the radius is placed in the connectRadius slot by position because its parameter name
        // differs from the component. The radius is stored even when the toggle is false.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius,
                minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope,
                bankNoise, bankSteepFactor, ditchInset, bankBlendExponent, borderMargin, smoothingPasses, meanderStrength,
                seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater,
                radius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier);
    }

    /** Copy with sinkRooted replaced. */
    public StreamsConfig withSinkRooted(boolean sinkRooted) {
        // Flips only sinkRooted, which defaults to false; all other fields, including the
        // growFromWater default of true, carry over unchanged.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius,
                minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope,
                bankNoise, bankSteepFactor, ditchInset, bankBlendExponent, borderMargin, smoothingPasses, meanderStrength,
                seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater,
                connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier);
    }

    /** Copy with growFromWater replaced. */
    public StreamsConfig withGrowFromWater(boolean growFromWater) {
        // Replaces growFromWater alone and leaves growDensity, which defaults to 0.75, as it is,
        // so setting the density needs a separate withGrowDensity call.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius,
                minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope,
                bankNoise, bankSteepFactor, ditchInset, bankBlendExponent, borderMargin, smoothingPasses, meanderStrength,
                seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater,
                connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier);
    }

    /** Copy with growDensity replaced. */
    public StreamsConfig withGrowDensity(double growDensity) {
        // The density is stored exactly as given, with no clamping or range check in this record.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius,
                minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope,
                bankNoise, bankSteepFactor, ditchInset, bankBlendExponent, borderMargin, smoothingPasses, meanderStrength,
                seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater,
                connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier);
    }

    /** Copy with confineToBanks replaced. */
    public StreamsConfig withConfineToBanks(boolean confineToBanks) {
        // Replaces confineToBanks only; containmentBerm keeps its current value, which is true for
        // defaults.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius,
                minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope,
                bankNoise, bankSteepFactor, ditchInset, bankBlendExponent, borderMargin, smoothingPasses, meanderStrength,
                seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater,
                connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier);
    }

    /** Copy with containmentBerm replaced. */
    public StreamsConfig withContainmentBerm(boolean containmentBerm) {
        // Replaces containmentBerm only. As with the other copies, the original record is
        // untouched and both records remain usable.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius,
                minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope,
                bankNoise, bankSteepFactor, ditchInset, bankBlendExponent, borderMargin, smoothingPasses, meanderStrength,
                seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater,
                connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier);
    }

    /** Copy with the river appearance knobs (meander strength, width band, stream depth) replaced. */
    public StreamsConfig withAppearance(double meanderStrength, double baseWidth, double maxWidth, double streamDepth) {
        // Four components change at once, each through a parameter that shadows its field, so
        // meander strength, base width, max width and stream depth all come from the arguments.
        // The values are stored as passed, with no check between base and max width; defaults use
        // 0.4 and 10.0.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius,
                minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope,
                bankNoise, bankSteepFactor, ditchInset, bankBlendExponent, borderMargin, smoothingPasses, meanderStrength,
                seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater,
                connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier);
    }

    /** Copy with bankNoise replaced. */
    public StreamsConfig withBankNoise(double bankNoise) {
        // Replaces bank noise alone, whose default is 0.35; the bank width, slope and steep factor
        // beside it stay as they were.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius,
                minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope,
                bankNoise, bankSteepFactor, ditchInset, bankBlendExponent, borderMargin, smoothingPasses, meanderStrength,
                seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater,
                connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier);
    }
}
