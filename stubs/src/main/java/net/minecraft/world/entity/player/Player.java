// Stand-in for the host (Minecraft 1.21.1): a player.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    private final String name;

    protected Player(Level level, String name) {
        super(level, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)),
                0.6f, 1.8f);
        this.name = name;
    }

    public String getScoreboardName() { return name; }
}
