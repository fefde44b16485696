package app.briteria;

/**
 * A default implementation of a <code>DirectoryName</code> <code>Principal</code>
 */
public final class DirectoryNameImpl extends DirectoryName {
    private DistinguishedName name;

    /**
     * The name is stored as given; a null name makes equals and hashCode throw.
     */
    public DirectoryNameImpl(DistinguishedName name) {
        this.name = name;
    }

    /**
     * Retrieves the distinguished name
     */
    @Override
    public final DistinguishedName getName() {
        return name;
    }
}
