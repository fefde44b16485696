/*
 * Base for principals made of one string; equals and hashCode use only getValue(), so instances of
 * different subclasses with the same text are equal.
 */
package app.briteria;

/**
 * Represents a <code>String</code> <code>Principal</code>
 */
public abstract class StringValue extends Principal {
    public abstract String getValue();

    /**
     * Checks whether this <code>StringValue</code> matches another
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof StringValue)) {
            return false;
        }
        StringValue dn = (StringValue) obj;
        // A null from getValue() on this side throws a NullPointerException, as it does in
        // hashCode.
        return getValue().equals(dn.getValue());
    }

    @Override
    public final int hashCode() {
        return getValue().hashCode();
    }
}
