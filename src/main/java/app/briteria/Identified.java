/*
 * Adds no members beyond Element, so any Identified is simply an Element.
 */
package app.briteria;

public interface Identified extends Element {

}
