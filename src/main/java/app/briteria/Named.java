package app.briteria;

/**
 * Marks a type that carries a name; it declares no members.
 */
public interface Named {

}
