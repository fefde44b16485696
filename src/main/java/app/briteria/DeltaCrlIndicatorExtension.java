package app.briteria;

/**
 * Adds no members beyond Identifier; marks the delta CRL indicator extension.
 */
public interface DeltaCrlIndicatorExtension extends Identifier {

}
