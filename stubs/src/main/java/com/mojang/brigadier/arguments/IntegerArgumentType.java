// Stand-in for the host (Mojang brigadier): a whole-number command argument with bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** An {@code int} argument that must lie in {@code [minimum, maximum]}. */
public final class IntegerArgumentType implements ArgumentType<Integer> {

    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    /** The value of the integer argument {@code name} parsed for this command. */
    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(String token) throws CommandSyntaxException {
        if (token.isEmpty()) throw new CommandSyntaxException("Expected integer");
        int value;
        try {
            // Accepts a leading '+'; the host's reader rejects "+5" as not an integer.
            value = Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid integer '" + token + "'");
        }
        if (value < minimum) {
            throw new CommandSyntaxException("Integer must not be less than " + minimum + ", found " + value);
        }
        if (value > maximum) {
            throw new CommandSyntaxException("Integer must not be more than " + maximum + ", found " + value);
        }
        return value;
    }
}
