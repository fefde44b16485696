/*
 * Empty abstract base that DirectoryName and StringValue extend, so both can be handled as one
 * type.
 */
package app.briteria;

public abstract class Principal {
}
