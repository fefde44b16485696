/*
 * Adds no members beyond Element, so any Attribute2 is simply an Element.
 */
package app.briteria;

public interface Attribute2 extends Element {

}
