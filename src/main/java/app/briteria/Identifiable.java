/*
 * A marker interface extending Element, declaring no members of its own.
 */
package app.briteria;

public interface Identifiable extends Element {

}
