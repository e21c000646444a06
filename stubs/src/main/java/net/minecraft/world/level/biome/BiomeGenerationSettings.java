// Stand-in for the host (Minecraft 1.21.1): a biome's placed features, one list per generation step.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class BiomeGenerationSettings {
    private final List<List<Holder<PlacedFeature>>> byStep = new ArrayList<>();

    public BiomeGenerationSettings() {
        for (int i = 0; i < GenerationStep.Decoration.values().length; i++) byStep.add(new ArrayList<>());
    }

    /** Appends a feature to a step (vanilla content, then NeoForge's add_features modifiers). */
    public synchronized void addFeature(GenerationStep.Decoration step, Holder<PlacedFeature> feature) {
        byStep.get(step.ordinal()).add(feature);
    }

    /** The features of each step, indexed by the step's ordinal. */
    public synchronized List<HolderSet<PlacedFeature>> features() {
        // Builds new sets on every call, where Minecraft returns one stored list.
        List<HolderSet<PlacedFeature>> out = new ArrayList<>();
        for (List<Holder<PlacedFeature>> step : byStep) out.add(HolderSet.direct(step));
        return out;
    }
}
