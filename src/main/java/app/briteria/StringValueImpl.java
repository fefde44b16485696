package app.briteria;

/**
 * A default implementation of a <code>String</code> <code>Principal</code>
 */
public final class StringValueImpl extends StringValue {
    private String value;

    /**
     * Stores the string as given; a null value later breaks equals and hashCode.
     */
    public StringValueImpl(String value) {
        this.value = value;
    }

    @Override
    public final String getValue() {
        return value;
    }
}
