/*
 * Holds two arbitrary, possibly null values as an immutable serializable pair with value-based
 * equality and hashing.
 */
package app.util;

import java.io.Serializable;
import java.util.Objects;

public final class Pair implements Serializable {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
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
        if (!Objects.equals(this.first, pair.first)) {
            return false;
        }
        return Objects.equals(this.second, pair.second);
    }

    @Override
    public final int hashCode() {
        Object firstValue = this.first;
        // The hash is 31 times the first hash plus the second hash, with null counting as 0, so
        // (null, null) hashes to 0.
        int result = (firstValue == null ? 0 : firstValue.hashCode()) * 31;
        Object secondValue = this.second;
        return result + (secondValue != null ? secondValue.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // String concatenation prints a null field as null, so the result looks like (html, null).
        return "(" + this.first + ", " + this.second + ')';
    }
}
