// Stand-in for a PC/SC smart card reader (a device), for trying and testing the program on this
// machine, which has no reader and no card.
package stub;

import java.io.File;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

/**
 * The one terminal. A card is in it while its card file exists.
 */
final class StubCardTerminal extends CardTerminal
{
    private final String name;
    final File cardFile;

    StubCardTerminal(String name, File cardFile)
    {
        this.name = name;
        this.cardFile = cardFile;
    }

    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Accepts the protocols a PC/SC reader accepts. Without a card only "DIRECT" connects, as with
     * a real reader.
     */
    @Override
    public Card connect(String protocol) throws CardException
    {
        if (protocol == null)
        {
            throw new NullPointerException("protocol");
        }
        final String p = protocol.toUpperCase(java.util.Locale.ROOT);
        final String actual;
        switch (p)
        {
            case "*":
            case "T=1":
                actual = "T=1";
                break;
            case "T=0":
            case "T=CL":
            case "DIRECT":
                actual = p;
                break;
            default:
                throw new IllegalArgumentException("Unsupported protocol " + protocol);
        }
        if (!"DIRECT".equals(actual) && !isCardPresent())
        {
            throw new CardNotPresentException("No card present in " + name);
        }
        return new StubCard(this, actual);
    }

    @Override
    public boolean isCardPresent() throws CardException
    {
        return cardFile.exists();
    }

    @Override
    public boolean waitForCardPresent(long timeout) throws CardException
    {
        return waitFor(true, timeout);
    }

    @Override
    public boolean waitForCardAbsent(long timeout) throws CardException
    {
        return waitFor(false, timeout);
    }

    private boolean waitFor(boolean present, long timeout) throws CardException
    {
        if (timeout < 0)
        {
            throw new IllegalArgumentException("Timeout must not be negative: " + timeout);
        }
        final long deadline = System.nanoTime() + timeout * 1_000_000L;
        while (isCardPresent() != present)
        {
            long sleep = StubCardTerminals.POLL_MILLIS;
            if (timeout != 0)
            {
                final long left = (deadline - System.nanoTime()) / 1_000_000L;
                if (left <= 0)
                {
                    return false;
                }
                sleep = Math.min(sleep, left);
            }
            try
            {
                Thread.sleep(sleep);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new CardException("Interrupted while waiting for the card", e);
            }
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "StubCardTerminal[" + name + ", card file " + cardFile + "]";
    }
}
