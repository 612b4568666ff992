/*
 * Declares an empty abstract subtype of BaseValidator with no members.
 */
package app.validation;

public abstract class PatternValidator extends BaseValidator {}
