// Stand-in for the host (Mojang brigadier): the root of a dispatcher's command tree.
package com.mojang.brigadier.tree;

/** The nameless root whose children are the commands; every source sees it. */
public class RootCommandNode<S> extends CommandNode<S> {

    public RootCommandNode() {
        super(null, source -> true);
    }

    @Override
    public String getName() {
        return "";
    }
}
