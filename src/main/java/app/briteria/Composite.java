/*
 * A marker interface joining Identifiable, Validatable and Verifiable, with no members of its own.
 */
package app.briteria;

public interface Composite extends Identifiable, Validatable, Verifiable {

}
