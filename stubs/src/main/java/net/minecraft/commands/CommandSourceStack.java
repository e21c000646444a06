// Stand-in for the host (Minecraft 1.21.1): who runs a command, where, and with what permission.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Replies go to {@code output}: the console, or the player's chat. */
public class CommandSourceStack {
    private final ServerLevel level;
    private final Vec3 position;
    private final int permission;
    private final Consumer<Component> output;

    public CommandSourceStack(ServerLevel level, Vec3 position, int permission, Consumer<Component> output) {
        this.level = level;
        this.position = position;
        this.permission = permission;
        this.output = output;
    }

    public ServerLevel getLevel() { return level; }

    public Vec3 getPosition() { return position; }

    public boolean hasPermission(int level) { return permission >= level; }

    /**
     * broadcastToAdmins is ignored; the host may then also notify online operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        output.accept(message.get());
    }

    public void sendFailure(Component message) {
        output.accept(Component.literal("").append(message).withStyle(net.minecraft.ChatFormatting.RED));
    }
}
