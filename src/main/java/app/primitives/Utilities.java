/*
 * Declares an empty package-private abstract class with no members.
 */
package app.primitives;

abstract class Utilities {
}
