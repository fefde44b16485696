package app.briteria;

/**
 * A default implementation of a <code>DirectoryName</code> <code>Principal</code>
 */
public final class DirectoryNameImpl extends DirectoryName {
    private DirectoryNameComponent name;

    /**
     * The name is stored as given; a null name makes equals and hashCode throw.
     */
    public DirectoryNameImpl(DirectoryNameComponent name) {
        this.name = name;
    }

    /**
     * Retrieves the distinguished name
     */
    @Override
    public final DirectoryNameComponent getName() {
        return name;
    }
}
