// Stand-in for a PC/SC smart card reader (a device), for trying and testing the program on this
// machine, which has no reader and no card.
package stub;

import java.security.Provider;
import java.util.List;

/**
 * Security provider that registers the stand-in reader as a javax.smartcardio TerminalFactory of
 * type {@value #TYPE}, and also of type "PC/SC", the JDK's default type.
 *
 * <p>JDK 17 reads javax.smartcardio.TerminalFactory.DefaultType only as a system property (unset:
 * "PC/SC"), not as a security property. So stubs/pcsc.security puts this provider ahead of the
 * JDK's SunPCSC: with that file alone, TerminalFactory.getDefault() is this reader under the type
 * "PC/SC"; with -Djavax.smartcardio.TerminalFactory.DefaultType={@value #TYPE} as well, under
 * the type {@value #TYPE}. Either way getProvider() is this provider.
 *
 * <p>Settings, read as system properties each time they are needed:
 * <ul>
 * <li>{@value #READER_PROPERTY}: the name of the one terminal (default
 * {@value #DEFAULT_READER}). Set it to the description of the PKCS#11 slot holding the token,
 * since the program matches a slot when the reader name starts with the slot description.</li>
 * <li>{@value #CARD_PROPERTY}: a file; the card is present while the file exists (default
 * {@value #DEFAULT_CARD}). Delete it to remove the card, create it to insert the card.</li>
 * </ul>
 */
public final class PcscProvider extends Provider
{
    private static final long serialVersionUID = 1L;

    /** The TerminalFactory type registered by this provider. */
    public static final String TYPE = "StubPCSC";

    /** The type TerminalFactory.getDefault() asks for when no other is set. */
    public static final String JDK_DEFAULT_TYPE = "PC/SC";

    /** The provider's name. */
    public static final String NAME = "StubPCSC";

    /** System property naming the terminal. */
    public static final String READER_PROPERTY = "stub.pcsc.reader";

    /** System property naming the file whose existence means a card is present. */
    public static final String CARD_PROPERTY = "stub.pcsc.card";

    public static final String DEFAULT_READER = "Stub PC/SC Reader 00 00";

    public static final String DEFAULT_CARD = "target/card/inserted";

    public PcscProvider()
    {
        super(NAME, "1.0", "Stand-in PC/SC reader: one terminal, card present while a file exists");
        putService(new Provider.Service(this, "TerminalFactory", TYPE,
                StubTerminalFactory.class.getName(), List.of(JDK_DEFAULT_TYPE), null));
    }

    static String readerName()
    {
        return System.getProperty(READER_PROPERTY, DEFAULT_READER);
    }

    static String cardFile()
    {
        return System.getProperty(CARD_PROPERTY, DEFAULT_CARD);
    }
}
