/*
 * Wraps a compiled regex that accepts a whole string of 16 to 64 letters, digits, underscores or
 * hyphens; toString returns the regex source.
 */
package app.validation;

import java.io.Serializable;
import java.util.regex.Pattern;

public final class KeyPattern implements Serializable {
    public final Pattern pattern;

    public KeyPattern() {
        Pattern compiled = Pattern.compile("^[A-Za-z0-9_-]{16,64}$");
        this.pattern = compiled;
    }

    @Override
    public final String toString() {
        String string = this.pattern.toString();
        return string;
    }
}
