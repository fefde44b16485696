package app.briteria;

/**
 * Adds no members beyond Element; marks the qualified certificate statements.
 */
public interface QualifiedStatements extends Element {

}
