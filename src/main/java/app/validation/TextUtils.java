/*
 * Provides a static substring test that is true when part occurs anywhere in text.
 */
package app.validation;

public abstract class TextUtils extends TextValidator {
    public static boolean contains(String text, String part) {
        return text.indexOf(part, 0) >= 0;
    }
}
