package app.primitives;

/**
 * Common base of the primitive utility classes.
 */
abstract class Primitives {
}
