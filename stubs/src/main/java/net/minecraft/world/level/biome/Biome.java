// Stand-in for the host (Minecraft 1.21.1): a biome: its climate and its decoration features.
package net.minecraft.world.level.biome;

public final class Biome {
    private final ClimateSettings climate;
    private final BiomeGenerationSettings generationSettings;

    public Biome(ClimateSettings climate, BiomeGenerationSettings generationSettings) {
        this.climate = climate;
        this.generationSettings = generationSettings;
    }

    /** The climate after NeoForge's biome modifiers (none here change it). */
    public ClimateSettings getModifiedClimateSettings() {
        return climate;
    }

    public BiomeGenerationSettings getGenerationSettings() {
        return generationSettings;
    }

    public record ClimateSettings(boolean hasPrecipitation, float temperature, float downfall) {
    }
}
