/*
 * Adds no members of its own to Identified; identifier types extend it.
 */
package app.briteria;

public interface Identifier extends Identified {
}
