// Stand-in for Brigadier (com.mojang.brigadier.builder.LiteralArgumentBuilder): builds a node matched by a fixed word.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public LiteralCommandNode<S> build() {
        // The node gets no redirect, modifier or fork, which Brigadier's builder also passes on.
        LiteralCommandNode<S> node = new LiteralCommandNode<>(literal, command, requirement);
        for (CommandNode<S> child : children) {
            node.addChild(child);
        }
        return node;
    }
}
