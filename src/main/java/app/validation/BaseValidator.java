package app.validation;

/**
 * Root of the validator classes. Nothing calls a member of its own, so it has none.
 */
public abstract class BaseValidator {}
