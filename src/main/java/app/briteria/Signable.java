/*
 * A marker interface combining Identifier and Named, with no members of its own.
 */
package app.briteria;

public interface Signable extends Identifier, Named {
	
}
