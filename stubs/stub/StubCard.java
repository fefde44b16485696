// Stand-in for a PC/SC smart card reader (a device), for trying and testing the program on this
// machine, which has no reader and no card.
package stub;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;

/**
 * A connection to the card in the stand-in reader. It only reports a fixed ATR; the card's
 * contents live in the PKCS#11 module (SoftHSM2), not here, so APDUs are not supported.
 */
final class StubCard extends Card
{
    /**
     * A well-formed T=1 ATR: TS 3B, T0 8A (TD1 follows, 10 historical bytes), TD1 01 (T=1),
     * historical bytes "StubPCSC01", TCK B9.
     */
    static final byte[] ATR_BYTES = {
        (byte) 0x3B, (byte) 0x8A, (byte) 0x01,
        (byte) 0x53, (byte) 0x74, (byte) 0x75, (byte) 0x62, (byte) 0x50,
        (byte) 0x43, (byte) 0x53, (byte) 0x43, (byte) 0x30, (byte) 0x31,
        (byte) 0xB9
    };

    private final StubCardTerminal terminal;
    private final String protocol;
    private volatile boolean connected = true;

    StubCard(StubCardTerminal terminal, String protocol)
    {
        this.terminal = terminal;
        this.protocol = protocol;
    }

    @Override
    public ATR getATR()
    {
        return new ATR(ATR_BYTES);
    }

    @Override
    public String getProtocol()
    {
        return protocol;
    }

    @Override
    public CardChannel getBasicChannel()
    {
        throw new UnsupportedOperationException("The stand-in reader has no APDU channel");
    }

    @Override
    public CardChannel openLogicalChannel() throws CardException
    {
        throw new CardException("The stand-in reader has no APDU channel");
    }

    @Override
    public void beginExclusive() throws CardException
    {
        checkConnected();
    }

    @Override
    public void endExclusive() throws CardException
    {
        checkConnected();
    }

    @Override
    public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException
    {
        throw new CardException("The stand-in reader does not take control commands");
    }

    @Override
    public void disconnect(boolean reset) throws CardException
    {
        connected = false;
    }

    private void checkConnected()
    {
        if (!connected)
        {
            throw new IllegalStateException("Card has been disconnected");
        }
    }

    @Override
    public String toString()
    {
        return "StubCard[" + terminal.getName() + ", " + protocol + (connected ? "" : ", disconnected") + "]";
    }
}
