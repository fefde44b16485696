package app.briteria;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a field, or a nested class, whose strings are loaded at runtime from the localized resources
 * of the owning class.
 */
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Localized {
}
