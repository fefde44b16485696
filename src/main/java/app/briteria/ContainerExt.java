/*
 * A marker interface that extends Attribute2 and adds no members.
 */
package app.briteria;

public interface ContainerExt extends Attribute2 {

}
