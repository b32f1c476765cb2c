/*
 * Immutable pair of two nullable Serializable values with value equality. equals compares both
 * parts with the null-aware Intrinsics.areEqual. hashCode is 31 times the hash of first plus the
 * hash of second, with null counting as 0.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class Pair implements Serializable {

    public final Serializable first;
    public final Serializable second;

    public Pair(Serializable first, Serializable second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair) obj;
        return Intrinsics.areEqual(this.first, pair.first) && Intrinsics.areEqual(second, pair.second);
    }

    @Override
    public final int hashCode() {
        int hashCode = (this.first == null ? 0 : this.first.hashCode()) * 31;
        return hashCode + (second != null ? second.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // For example, first 1 and second null prints (1, null).
        return "(" + this.first + ", " + second + ')';
    }
}
