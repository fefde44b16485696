/*
 * A marker interface extending Identifiable and adding no members.
 */
package app.briteria;

public interface Tagged extends Identifiable  {

}
