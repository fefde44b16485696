/*
 * A marker interface extending Identifier, with no members of its own.
 */
package app.briteria;

public interface Printable extends Identifier {
	
}
