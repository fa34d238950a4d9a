/*
 * An immutable pair of two values of independent types, set only in the constructor.
 */
package de.elronex.luatest.helper;

public class Tuple2<A, B> {
    private final A first;
    private final B second;

    public Tuple2(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }
}
