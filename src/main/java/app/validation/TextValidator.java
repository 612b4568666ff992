/*
 * Declares an empty abstract subtype of PatternValidator with no members.
 */
package app.validation;

public abstract class TextValidator extends PatternValidator {}
