package app.briteria;

/**
 * A card failure with a stable identifier beside its user-facing message.
 */
@SuppressWarnings("serial")
public class CardError extends Exception
{
    public final String id;

    public CardError(String id, String message)
    {
        super(message);
        this.id = id;
    }

    public CardError(String id, String message, Throwable cause)
    {
        super(message, cause);
        this.id = id;
    }
}
