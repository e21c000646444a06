// Stand-in for the host (Minecraft 1.21.1): the empty configuration, read from {@code {}}.
package net.minecraft.world.level.levelgen.feature.configurations;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class NoneFeatureConfiguration implements FeatureConfiguration {
    public static final NoneFeatureConfiguration INSTANCE = new NoneFeatureConfiguration();

    /**
     * Rejects non-objects; Minecraft's unit codec accepts anything.
     */
    public static final Codec<NoneFeatureConfiguration> CODEC = (ops, json) -> json != null && json.isJsonObject()
            ? DataResult.success(INSTANCE) : DataResult.error(() -> "Not a JSON object: " + json);

    private NoneFeatureConfiguration() {}
}
