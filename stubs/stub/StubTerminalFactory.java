// Stand-in for a PC/SC smart card reader (a device), for trying and testing the program on this
// machine, which has no reader and no card.
package stub;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

/**
 * TerminalFactory implementation of type {@value PcscProvider#TYPE}. Each call of terminals()
 * gives a new CardTerminals with its own waitForChange() state, as the JDK's PC/SC one does.
 */
public final class StubTerminalFactory extends TerminalFactorySpi
{
    /**
     * TerminalFactory.getInstance hands its parameter object here; none is used.
     */
    public StubTerminalFactory(Object params)
    {
    }

    @Override
    protected CardTerminals engineTerminals()
    {
        return new StubCardTerminals();
    }
}
