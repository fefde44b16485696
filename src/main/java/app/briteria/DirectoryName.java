/*
 * Base for principals identified by a distinguished name; equality and hashing read only
 * getName(), so instances of any two subclasses with equal names are equal.
 */
package app.briteria;

/**
 * Represents a <code>DirectoryName</code> <code>Principal</code>
 */
public abstract class DirectoryName extends Principal {
    public abstract DistinguishedName getName();

    /**
     * Checks whether this <code>DirectoryName</code> matches another
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof DirectoryName)) {
            return false;
        }
        DirectoryName dn = (DirectoryName) obj;
        // A null from getName() on this side throws a NullPointerException.
        return getName().equals(dn.getName());
    }

    @Override
    public final int hashCode() {
        return getName().hashCode();
    }

    @Override
    public String toString() {
        return "DirectoryName[" + getName() + ']';
    }
}
