/*
 * Declares an empty abstract subtype of BaseRule with no members.
 */
package app.validation;

public abstract class KeyRule extends BaseRule {}
