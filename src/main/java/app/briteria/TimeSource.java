/*
 * Declares one method, getMillis, returning a long millisecond value.
 */
package app.briteria;

public interface TimeSource {

    long getMillis();
}
