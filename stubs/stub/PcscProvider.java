// Stand-in for a PC/SC smart card reader (a device), for trying and testing the program on this
// machine, which has no reader and no card. It shows one terminal, named by the system property
// stub.pcsc.reader (the description of the PKCS#11 slot that holds the token, since the program
// matches a slot when the reader's name starts with it), holding a card with a fixed ATR while the
// file named by stub.pcsc.card exists; while the file named by stub.pcsc.unplugged exists, the
// reader is unplugged and no terminal shows. stubs/pcsc.security puts it ahead of the JDK's
// SunPCSC, so TerminalFactory.getDefault() gives it. Only what the program calls does any work.
package stub;

import java.io.File;
import java.security.Provider;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public final class PcscProvider extends Provider
{
    /** The TerminalFactory type; "PC/SC", the JDK's default type, names it too. */
    public static final String TYPE = "StubPCSC";

    /** T=1, historical bytes "StubPCSC01". */
    private static final byte[] ATR_BYTES = {
        0x3B, (byte) 0x8A, 0x01, 0x53, 0x74, 0x75, 0x62, 0x50, 0x43, 0x53, 0x43, 0x30, 0x31, (byte) 0xB9
    };

    public PcscProvider()
    {
        super(TYPE, "1.0", "Stand-in PC/SC reader");
        putService(new Service(this, "TerminalFactory", TYPE, Factory.class.getName(), List.of("PC/SC"), null));
    }

    public static final class Factory extends TerminalFactorySpi
    {
        /** TerminalFactory.getInstance hands its parameter here; none is used. */
        public Factory(Object params)
        {
        }

        @Override
        protected CardTerminals engineTerminals()
        {
            return new Terminals();
        }
    }

    static final class Terminals extends CardTerminals
    {
        private final Reader reader = new Reader();
        private boolean present = reader.isCardPresent();

        @Override
        public List<CardTerminal> list(State state)
        {
            if (state != State.ALL) throw new UnsupportedOperationException(state.name());
            return reader.isPlugged() ? List.of(reader) : List.of();
        }

        /**
         * Checks the card file every 50 ms until the card comes or goes, or the timeout (0: none)
         * passes. An interrupt ends the wait with false and leaves the thread interrupted.
         */
        @Override
        public synchronized boolean waitForChange(long timeout)
        {
            final long end = System.currentTimeMillis() + timeout;
            while (reader.isCardPresent() == present)
            {
                if (timeout != 0 && System.currentTimeMillis() >= end) return false;
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            present = !present;
            return true;
        }
    }

    static final class Reader extends CardTerminal
    {
        @Override
        public String getName()
        {
            return System.getProperty("stub.pcsc.reader", "Stub PC/SC Reader 00 00");
        }

        @Override
        public boolean isCardPresent()
        {
            return isPlugged() && new File(System.getProperty("stub.pcsc.card", "target/card/inserted")).exists();
        }

        boolean isPlugged()
        {
            return !new File(System.getProperty("stub.pcsc.unplugged", "target/card/unplugged")).exists();
        }

        @Override
        public Card connect(String protocol) throws CardException
        {
            if (!isCardPresent()) throw new CardNotPresentException("No card in " + getName());
            return new StubCard();
        }

        @Override
        public boolean waitForCardPresent(long timeout)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean waitForCardAbsent(long timeout)
        {
            throw new UnsupportedOperationException();
        }
    }

    /** The card's contents live in the PKCS#11 module (SoftHSM2), so it only tells its ATR. */
    static final class StubCard extends Card
    {
        @Override
        public ATR getATR()
        {
            return new ATR(ATR_BYTES);
        }

        @Override
        public String getProtocol()
        {
            return "T=1";
        }

        @Override
        public void disconnect(boolean reset)
        {
        }

        @Override
        public CardChannel getBasicChannel()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public CardChannel openLogicalChannel()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void beginExclusive()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void endExclusive()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command)
        {
            throw new UnsupportedOperationException();
        }
    }
}
