// Stand-in for the host (Mojang brigadier): the type of a command argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Parses one argument of a command. The stand-in's dispatcher splits a command line on spaces,
 * so an argument is one space-free token (the host reads it from a string reader instead).
 */
public interface ArgumentType<T> {

    T parse(String token) throws CommandSyntaxException;
}
