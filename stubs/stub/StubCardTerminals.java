// Stand-in for a PC/SC smart card reader (a device), for trying and testing the program on this
// machine, which has no reader and no card.
package stub;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

/**
 * The set of terminals: always exactly one, named by {@value PcscProvider#READER_PROPERTY}, with a
 * card present while the file named by {@value PcscProvider#CARD_PROPERTY} exists.
 */
final class StubCardTerminals extends CardTerminals
{
    /** How often the card file is checked while waiting. */
    static final long POLL_MILLIS = 50L;

    private StubCardTerminal terminal;

    /**
     * Card presence as last seen by waitForChange(); null before its first call.
     */
    private Boolean knownPresent;

    /**
     * What the most recent waitForChange() saw happen: +1 insertion, -1 removal, 0 nothing.
     */
    private int lastChange;

    /**
     * The terminal for the current settings. A new object is made only when the settings change,
     * so the same terminal is returned from call to call.
     */
    synchronized StubCardTerminal terminal()
    {
        final String name = PcscProvider.readerName();
        final File file = new File(PcscProvider.cardFile());
        if (terminal == null || !terminal.getName().equals(name) || !terminal.cardFile.equals(file))
        {
            terminal = new StubCardTerminal(name, file);
        }
        return terminal;
    }

    @Override
    public synchronized List<CardTerminal> list(State state) throws CardException
    {
        if (state == null)
        {
            throw new NullPointerException("state");
        }
        final StubCardTerminal t = terminal();
        final boolean matches;
        switch (state)
        {
            case ALL:
                matches = true;
                break;
            case CARD_PRESENT:
                matches = t.isCardPresent();
                break;
            case CARD_ABSENT:
                matches = !t.isCardPresent();
                break;
            case CARD_INSERTION:
                matches = lastChange > 0;
                break;
            case CARD_REMOVAL:
                matches = lastChange < 0;
                break;
            default:
                matches = false;
                break;
        }
        return matches ? Collections.<CardTerminal>singletonList(t) : Collections.<CardTerminal>emptyList();
    }

    /**
     * Waits until the card's presence differs from what the previous call saw, or until the
     * timeout passes (0 waits without limit). The first call only records the current presence
     * and then waits like any other. An interrupt ends the wait early: it returns false with the
     * thread's interrupt flag still set, so the caller's loop sees it.
     */
    @Override
    public boolean waitForChange(long timeout) throws CardException
    {
        if (timeout < 0)
        {
            throw new IllegalArgumentException("Timeout must not be negative: " + timeout);
        }
        final long deadline = System.nanoTime() + timeout * 1_000_000L;
        synchronized (this)
        {
            if (knownPresent == null)
            {
                knownPresent = terminal().isCardPresent();
            }
            lastChange = 0;
        }
        while (true)
        {
            synchronized (this)
            {
                final boolean present = terminal().isCardPresent();
                if (present != knownPresent)
                {
                    knownPresent = present;
                    lastChange = present ? 1 : -1;
                    return true;
                }
            }
            long sleep = POLL_MILLIS;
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
                return false;
            }
        }
    }

    @Override
    public String toString()
    {
        return "StubCardTerminals[" + terminal() + "]";
    }
}
