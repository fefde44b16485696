/*
 * Supplies a java.util.logging Logger for a given name.
 */
package app.briteria;

import java.util.logging.Logger;

public interface LoggerFactory {

    Logger getLogger(String name);
}
