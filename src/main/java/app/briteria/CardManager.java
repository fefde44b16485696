/*
 * Watches PC/SC card readers and, for each inserted card, finds a PKCS#11 module that recognizes
 * it and reports that card's tokens to registered listeners. On Linux and macOS a static block
 * points the JDK smartcard library property at the PC/SC native library. The private constructor
 * loads PKCS#11 libraries from platform folders and, if any load, starts one daemon thread that
 * polls the readers. That poller keeps cardsByName, an unmodifiable map replaced whole on each
 * pass: new cards become CardSlots added to the CardRegistry, and vanished ones are removed and
 * have their executors shut down. Each CardSlot runs token discovery and all listener work on its
 * own single-thread executor, while each listener's SessionTracker opens and closes one session
 * per token.
 */
package app.briteria;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import sun.security.pkcs11.wrapper.PKCS11Exception;

import app.briteria.TokenManager.TokenInfo;
import app.briteria.TokenManager.TokenSession;

public class CardManager
{
    private static final Log log = Log.forCaller();
    
    /**
     * Thread factory shared by every CardSlot executor.
     */
    private static final ThreadFactory daemonFactory = new Threads.NamedThreadFactory("PKCS#11 Card Daemon", true);
    
    /**
     * Terminal name to CardSlot for the cards seen on the last pass. After construction only the
     * poller writes it, always replacing the whole unmodifiable map; volatile lets other threads
     * read the latest map.
     */
    private volatile Map<String, CardSlot> cardsByName;
    
    public final CardRegistry listeners;
    
    private Thread thread;
    
    /**
     * TokenManager instances in load order. It is null when the platform has no terminal support
     * and empty when no library loaded; in both cases no poller starts.
     */
    public final List modules;
    
    /**
     * Guarded by CardManager.class: getInstance is static synchronized, and the poller's finally
     * block locks the same class when clearing it.
     */
    private static CardManager instance;
    
    static 
    {
        // The first directory holding libpcsclite.so.1 wins. The architecture's usual folders are
        // searched before Platform.libraryDirectories(), and the LinkedHashSet keeps that order
        // while dropping repeats.
        if (Platform.isLinux()) 
        {        
            Set<String> dirs = new LinkedHashSet<>();
            if (Platform.is64Bit()) 
            {
                dirs.add("/usr/lib/x86_64-linux-gnu");
                dirs.add("/lib/x86_64-linux-gnu");
                dirs.add("/usr/lib64");
                dirs.add("/lib64");
            }
            else
            {
                dirs.add("/usr/lib/i386-linux-gnu");
                dirs.add("/lib/i386-linux-gnu");
                dirs.add("/usr/lib");
                dirs.add("/lib");
            }
            dirs.addAll(Platform.libraryDirectories());
            File f = null;
            for (String d : dirs) 
            {
                File tmp = new File(d, "libpcsclite.so.1");
                if (tmp.isFile()) 
                {
                    f = tmp;
                    break;
                }
            }
            if (f != null) 
            {
                // Set in the static initializer, before the constructor first calls
                // TerminalFactory.getDefault(), so the JDK's smartcardio can pick up the path.
                System.setProperty("sun.security.smartcardio.library", f.getPath());
                log.info("Using PC/SC library {0}", f.getPath());
            }
            else
            {
                log.warn("PC/SC library not found");
            }
        }
        else if (Platform.isMac()) 
        {
            System.setProperty("sun.security.smartcardio.library", 
                        "/System/Library/Frameworks/PCSC.framework/Versions/Current/PCSC");
        }
        
    }
    
    
    
    
    private CardManager() 
    {
        this.cardsByName = Collections.emptyMap();
        this.listeners = new CardRegistry();
        
        
        final TerminalFactory tf = TerminalFactory.getDefault();
        // The "None" factory type means no PC/SC provider is available, so modules stays null and
        // no thread is started.
        if (tf.getType().equals("None")) 
        {
            log.severe("Card terminals are not supported on this platform");
            this.modules = null;
        }
        else
        {
            List modules = new ArrayList();
            Pkcs11LibraryLocator locator = Pkcs11LibraryLocator.getInstance();
            // Each located module is appended to the local list in the order found.
            Pkcs11LibraryLocator.ModuleLocatedListener moduleListener = modules::add;

            
            
            
            // Insertion order sets the search order: vendor folders for the current OS come first,
            // then the general library folders. A folder listed twice keeps its first position.
            LinkedHashSet<String> searchDirs = new LinkedHashSet<>();
            switch (Platform.osFamily()) 
            {
                case WINDOWS:
                    String pf = System.getenv("ProgramFiles");
                    Pkcs11LibraryLocator.addIfExists(searchDirs, pf+"\\Gemalto\\IDGo 800 PKCS#11");
                    Pkcs11LibraryLocator.addIfExists(searchDirs, pf+"\\OpenSC Project\\OpenSC\\pkcs11");
                    Pkcs11LibraryLocator.addIfExists(searchDirs, pf+"\\Softemia\\mcard");
                    Pkcs11LibraryLocator.addIfExists(searchDirs, pf+"\\Fujitsu\\mPollux DigiSign Client");
                    Pkcs11LibraryLocator.addIfExists(searchDirs, pf+"\\Personal\\bin");
                    Pkcs11LibraryLocator.addIfExists(searchDirs, pf+"\\Krajowa Izba Rozliczeniowa S.A\\CCAktywator");
                    Pkcs11LibraryLocator.addIfExists(searchDirs, pf+"\\Smart Card Middleware\\bin");
                    break;
                case MACOSX:
                    Pkcs11LibraryLocator.addIfExists(searchDirs, "/usr/local/lib");
                    Pkcs11LibraryLocator.addIfExists(searchDirs, "/usr/lib/ClassicClient");
                    Pkcs11LibraryLocator.addIfExists(searchDirs, "/usr/lib");
                    Pkcs11LibraryLocator.addIfExists(searchDirs, "/Library/mCard/lib");
                    Pkcs11LibraryLocator.addIfExists(searchDirs, "/Library/PWPW-Card/lib");
                    Pkcs11LibraryLocator.addIfExists(searchDirs, "/Library/AWP/lib");
                    Pkcs11LibraryLocator.addIfExists(searchDirs, "/Library/OpenSC/lib");                      // OpenSC
                    Pkcs11LibraryLocator.addIfExists(searchDirs, "/Library/mPolluxDigiSign");                 // mPollux Digisign
                    Pkcs11LibraryLocator.addIfExists(searchDirs, "/Library/Libpkcs11-fnmtdnie/lib");          // FNMT-DNIe
                    Pkcs11LibraryLocator.addIfExists(searchDirs, "/Library/SCMiddleware");                    // SCM
                    Pkcs11LibraryLocator.addIfExists(searchDirs, "/Applications/qdigidoc4.app/Contents/MacOS");
                    Pkcs11LibraryLocator.addIfExists(searchDirs, "/Applications/tokenadmin.app/Contents/Frameworks");
                    Pkcs11LibraryLocator.addIfExists(searchDirs, "/Applications/Charismathics");
                    Pkcs11LibraryLocator.addIfExists(searchDirs, "/Applications/Aplikacia_pre_eID.app/Contents/Pkcs11");
                    Pkcs11LibraryLocator.addIfExists(searchDirs, "/Applications/proCertumSmartSign.app/Contents/MacOS");      // ProCertum SmartSign
                    break;
                case SOLARIS:
                    Pkcs11LibraryLocator.addIfExists(searchDirs, "/usr/lib/pkcs11");
                    Pkcs11LibraryLocator.addIfExists(searchDirs, "/usr/lib/ccs");
                    Pkcs11LibraryLocator.addIfExists(searchDirs, "/usr/lib/SCMiddleware");                    // SCM
                    Pkcs11LibraryLocator.addIfExists(searchDirs, "/usr/local/AWP/lib");
                    Pkcs11LibraryLocator.addIfExists(searchDirs, "/opt/proCertumSmartSign");
                    break;
                default:
                    break;
            }
            searchDirs.addAll(Platform.libraryDirectories());
            // Each libraryNames entry is a group of alternative file names; loadLibrary yields one
            // module or null per group, so each group adds at most one module.
            for (String[] libs : locator.libraryNames)
            { // for each typical library name
                TokenManager module = Pkcs11LibraryLocator.loadLibrary(libs, searchDirs);
                if (module != null) 
                {
                    moduleListener.moduleLocated(module);
                }
            }
            this.modules = Collections.unmodifiableList(modules);

            
            
            // With no module there is nothing to match cards against, so no poller is started.
            if(!this.modules.isEmpty())
            {
                final CardTerminals terminals = tf.terminals();
                // Poller body. Each pass rebuilds the card map from the readers, reports changes
                // to the registry, then waits up to 3 s for a reader change.
                Runnable runnable = () -> 
                {
                    
                    try 
                    {
                        // Interruption ends the loop either at this check or through an
                        // InterruptedException from Thread.sleep, which returns from the loop.
                        while (!Thread.interrupted()) 
                        {
                            try 
                            {
                                // With no readers attached and no card known, check again every 3 s.
                                if (hasNoTerminals(terminals) && cardsByName.isEmpty())
                                {
                                    Thread.sleep(3000L);
                                    continue;
                                }
                                try 
                                {
                                    final List<CardTerminal> currentTerminals = terminals.list();
                                    // Rebuilt from scratch on each pass, so a card that is gone
                                    // simply never appears in it.
                                    final Map<String, CardSlot> newCards = new HashMap<>(currentTerminals.size());
                                    for (final CardTerminal terminal : currentTerminals) 
                                    {
                                        if (terminal.isCardPresent()) 
                                        {
                                            CardSlot card = cardsByName.get(terminal.getName());
                                            // keep existing card if already detected
                                            if (card == null)
                                            {
                                                try 
                                                {
                                                    // Constructing the slot connects to read the ATR and
                                                    // queues token discovery. If that throws, the card
                                                    // is logged and left out of newCards, so it is tried
                                                    // again on the next pass.
                                                    card = new CardSlot(terminal);
                                                    log.info("Card (ATR={0}) detected in {1}", atrToHex(card.atr), terminal.getName());
                                                    // Runs under the registry lock and only queues each
                                                    // listener's work on the slot's executor, behind
                                                    // discovery.
                                                    listeners.addCard(card);
                                                }
                                                catch (CardException ex) 
                                                {
                                                    log.severeThrowable(ex);
                                                }
                                            }
                                            if (card != null) 
                                            {
                                                newCards.put(terminal.getName(), card);
                                            }
                                        }
                                    }
                                    // report cards that are no longer present
                                    for (Map.Entry<String, CardSlot> e : cardsByName.entrySet()) 
                                    {
                                        String terminalName = e.getKey();
                                        CardSlot card = e.getValue();
                                        // A card that left, or whose reader disappeared, is
                                        // missing from newCards. Listeners queue their removal
                                        // work first, then the executor is shut down; already
                                        // queued tasks still run, but later submissions are
                                        // refused.
                                        if (!newCards.containsKey(terminalName)) 
                                        {
                                            log.info("Card (ATR={0}) removed from {1}", atrToHex(card.atr), terminalName);
                                            listeners.removeCard(card);
                                            card.executor.shutdown();
                                        }
                                    }
                                    // Published only after all add and remove notifications for
                                    // this pass.
                                    cardsByName = Collections.unmodifiableMap(newCards);
                                    // blocks until there's a change or timeout
                                    terminals.waitForChange(3000L);
                                }
                                catch (Exception ex) 
                                {
                                    // Any other failure, including a CardException from list or
                                    // waitForChange, is logged and followed by a 3 s pause, so a
                                    // lasting fault does not spin the loop.
                                    log.severeThrowable(ex);
                                    Thread.sleep(3000L);
                                }
                            }
                            catch (InterruptedException expected)
                            {
                                return;
                            }
                        }
                    }
                    finally 
                    {
                        // On exit the singleton is cleared and every listener's sessions are
                        // closed. This happens under the same lock getInstance uses, so a later
                        // getInstance builds a fresh manager with a new poller.
                        synchronized (CardManager.class) 
                        {
                            instance = null;
                            listeners.clear();
                        }
                        log.info(Thread.currentThread().getName() + " is stopping");
                    }
                };
            
                // Daemon, so the poller never keeps the JVM alive by itself.
                final Thread t = new Thread(runnable, "PKCS#11 Card Manager Daemon");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY);
                t.start();
                this.thread = t;
                // At JVM shutdown the poller is interrupted and C_Finalize is called on each
                // loaded library. A failure is logged by that module, and the loop goes on to the
                // next library.
                Runtime.getRuntime().addShutdownHook(new Thread(() -> 
                {
                    t.interrupt();
                    for (Object moduleObject : modules) 
                    {
                        TokenManager module = (TokenManager) moduleObject;
                        log.info("Closing PKCS#11 library {0}", module.canonicalPath);
                        try 
                        {
                            module.pkcs11.C_Finalize(null);
                        }
                        catch (PKCS11Exception ex) 
                        {
                            module.logError(ex);
                        }
                        
                    }
                }));
            }
        }
    }

    /**
     * Lazy singleton. The first call does all the library loading and may start the poller, so it
     * can be slow.
     */
    public static synchronized CardManager getInstance() 
    {
        if (instance == null) 
        {
            instance = new CardManager();
        }
        return instance;
    }

    public static ATR atrOf(TokenInfo token)
    {
        return token.atr;
    }
    
    
    /**
     * Connects with any protocol ("*") only to read the ATR. It then disconnects without resetting
     * the card (false), in finally, so the connection is released even when getATR throws.
     */
    private static ATR connectAndGetAtr(CardTerminal terminal) throws CardException 
    {
        final Card card = terminal.connect("*");
        try {
            return card.getATR();
        }
        finally 
        {
            card.disconnect(false);
        }
    }
    
    /**
     * Used only to show the ATR bytes in log messages.
     */
    private static String atrToHex(ATR atr) 
    {
        return Strings.formatHex(atr.getBytes(), true, -1, null, -1, null);
    }
    
    /**
     * A failure to list readers counts as having none. Together with an empty cardsByName, this
     * sends the poller into its 3 s sleep instead of waitForChange.
     */
    private static boolean hasNoTerminals(CardTerminals terminals)
    {
        try
        {
            return terminals.list().isEmpty();
        }
        catch(CardException ex)
        {
            return true;
        }
    }

    public final void addListener(TokenEventListener al) 
    {
        listeners.addListener(al);
    }
    
    /**
     * Holds the current CardSlots and one SessionTracker per listener. Every method is
     * synchronized on the registry, so card changes from the poller and listener changes from
     * other threads apply in one order.
     */
    public final static class CardRegistry
    {
        /**
         * Raw lists: cards holds CardSlot objects, and listeners holds SessionTracker objects.
         */
        private ArrayList cards = new ArrayList();
        private ArrayList listeners = new ArrayList();
        
        private CardRegistry()
        {
        }
       
        /**
         * Listeners are notified before the card is recorded. forEachToken only queues work, so the
         * actual callbacks run later on the card's executor.
         */
        final synchronized void addCard(CardSlot card)
        {
            Iterator i = listeners.iterator();
            while (i.hasNext())
            {
                SessionTracker l = (SessionTracker)i.next();
                l.onCardAdded(card);
            }
            cards.add(card);
        }
        
        final synchronized void removeCard(CardSlot card)
        {
            Iterator i = listeners.iterator();
            while (i.hasNext())
            {
                SessionTracker l = (SessionTracker)i.next();
                l.onCardRemoved(card);
            }
            cards.remove(card);
        }
        
        public final synchronized void addListener(TokenEventListener al)
        {
            // A second registration of the same listener object, compared by identity, is ignored.
            Iterator i = listeners.iterator();
            while (i.hasNext())
            {
                SessionTracker l = (SessionTracker)i.next();
                if (l.listener == al)
                {
                    return; // already added
                }
            }
            SessionTracker newListener = new SessionTracker(al);
            // A new listener is told about every card already present, so late registration still
            // gets onSlotEvent and sessions for the current tokens.
            i = cards.iterator();
            while(i.hasNext())
            {
                CardSlot card = (CardSlot) i.next();
                newListener.onCardAdded(card);
            }
            listeners.add(newListener);
        }
        
        public final synchronized void removeListener(TokenEventListener al) 
        {
            Iterator i = listeners.iterator();
            while (i.hasNext())
            {
                SessionTracker l = (SessionTracker) i.next();
                if(l.listener == al)
                {
                    // Closing reports onSlotRemoved for each token the tracker knows before it is
                    // dropped; the break is enough because addListener refuses duplicates.
                    l.closeAll();
                    i.remove();
                    break;
                }
            }    
        }
        
        final synchronized void clear() 
        {
            Iterator i = listeners.iterator();
            while (i.hasNext())
            {
                SessionTracker l = (SessionTracker) i.next();
                // Each tracker is closed in its own try, so one failing listener does not stop the
                // others from being cleaned up.
                try
                {
                    l.closeAll();
                }
                catch(Throwable ex)
                {
                    log.severeThrowable(ex);
                }
            }

            listeners.clear();
            cards.clear();
           
        }
    }
    
    
    /**
     * Wraps one listener and maps each TokenInfo it has seen to its open session, or to null while
     * that session is still being opened.
     */
    final static class SessionTracker
    {
        TokenEventListener listener;        
        /**
         * Guarded by its own monitor: card executors write it, and closeAll may walk it from the
         * poller or a caller's thread.
         */
        private HashMap sessions = new HashMap();

        SessionTracker(TokenEventListener listener) 
        {
            this.listener = listener;
        }

        /**
         * The lambda runs later on the card's executor, once for each token found.
         */
        final void onCardAdded(CardSlot card) 
        {
            card.forEachToken((token)->
            {
                TokenSession session;
                synchronized (sessions) 
                {
                    // On first sight a null placeholder marks the token as known and onSlotEvent
                    // fires once under the lock, so a repeated onCardAdded for the same token does
                    // not announce it again.
                    if (!sessions.containsKey(token)) 
                    {
                        sessions.put(token, null);
                        listener.onSlotEvent(token);
                        session = null;
                    }
                    else 
                    {
                        // token already known: reuse its session
                        session = (TokenSession) sessions.get(token);
                    }
                }
                if(session == null)
                {
                    // no session yet: open one outside the lock
                    session = token.openSession(listener);
                }
                
                
                synchronized(sessions)
                {
                    // The token may have been removed by onCardRemoved or closeAll while the
                    // session was opening; in that case the map is left untouched.
                    if(sessions.containsKey(token))
                    {
                        TokenSession replaced = (TokenSession) sessions.put(token, session);
                        // A different non-null session already stored is closed and replaced. When
                        // the found session was reused, put returns that same object and nothing
                        // is closed.
                        if (replaced != null && replaced != session) 
                        {
                            log.warn("Replacing old session {0} with {1}", replaced, session);
                            replaced.close();
                        }
                    }
                }
            });
        }

        final void onCardRemoved(CardSlot card) 
        {
            card.forEachToken((token)->
            {
                // onSlotRemoved runs in finally, so the listener hears of the removal even when
                // closing throws; tokens this tracker never saw are reported too.
                try 
                {
                    TokenSession session;
                    synchronized (sessions) 
                    {
                        session = (TokenSession) sessions.remove(token);
                    }
                    if (session != null) 
                    {
                        session.close();
                    }    
                }
                finally
                {
                    listener.onSlotRemoved(token);
                }
            });
        }
        
        final void closeAll() 
        {
            // A null listener marks a tracker that is already closed, so a second closeAll does
            // nothing.
            if (this.listener != null) 
            {
                // The card executors write the map under its lock, so it is also walked under it.
                synchronized (sessions)
                {
                    Iterator i = sessions.entrySet().iterator();
                    while (i.hasNext())
                    {
                        Map.Entry e = (Map.Entry)i.next();
                        TokenInfo token = (TokenInfo) e.getKey();
                        TokenSession session = (TokenSession) e.getValue();
                        if (session != null) 
                        {
                            session.close();
                        }
                        // Removing through the iterator, while holding the lock, drops each entry
                        // mid-walk without a ConcurrentModificationException.
                        i.remove();
                        listener.onSlotRemoved(token);
                    }
                }
                listener = null;
            }
        }
    }
    
    
    
    /**
     * One per inserted card. The single-thread executor runs token discovery before any forEachToken
     * task, so consumers only ever see finished discovery.
     */
    final class CardSlot
    {
        final ATR atr;        
        final ExecutorService executor;
        /**
         * Null until discovery ends. It stays null when no module matched, discovery threw, or the
         * slot was shut down first; it is written and read only by tasks on the executor.
         */
        private volatile List<TokenInfo> tokens;
        
        CardSlot(CardTerminal terminal) throws CardException 
        {
            // Runs on the poller thread; a CardException here means no executor is created.
            atr = CardManager.connectAndGetAtr(terminal);
            executor = Executors.newSingleThreadExecutor(CardManager.daemonFactory);
            // Queued first, so it runs before any forEachToken task on this single thread.
            executor.submit( () ->
            {
                try 
                {
                    TokenManager module = null;
                    List tokenList = null;
                    final String terminalName = terminal.getName().trim();
                    // Modules are asked in load order, and the first non-empty list stops the
                    // search; a null or empty result moves on. Example: A returns an empty list
                    // and B returns two tokens, so the loop stops at B with both tokens.
                    for (Object moduleObject : modules) 
                    {
                        module = (TokenManager) moduleObject;
                        tokenList = module.getTokens(terminalName, atr);
                        if (tokenList != null) 
                        {
                            for (TokenInfo t : (List<TokenInfo>)tokenList) 
                            {
                                log.info("Using {0} in {1} via {2}", MessageFormat.format("{0} {1}, SN: {2}", 
                                        t.manufacturer, t.model, t.serialNumber), t.slot.description, module.fileName);
                            }
                            if (!tokenList.isEmpty()) 
                            {
                                break;
                            }
                        }
                    }
                    // An empty result is stored as null, so forEachToken treats "no module" and "no
                    // tokens" alike.
                    if (tokenList == null || tokenList.isEmpty()) 
                    {
                        log.info("No suitable module for card (ATR={0}) in {1}", atrToHex(atr), terminalName);
                        tokenList = null;
                    }
                    // Published only after every module has been tried or one has matched.
                    this.tokens = tokenList;
                }
                catch (Throwable ex) 
                {
                    // Catching Throwable leaves tokens unset instead of killing the executor thread.
                    log.severeThrowable(ex);
                }
                // If the card was removed during discovery, tokens are cleared so later queued tasks
                // find nothing.
                if (executor.isShutdown())
                {
                    // CardSlot already closed
                    this.tokens = null;
                }
            });

            
        }
        
        
        /**
         * Queues the consumer behind discovery and any earlier tasks, so tokens has its final
         * value when the consumer runs. Once the executor is shut down, submit throws
         * RejectedExecutionException to the caller.
         */
        final void forEachToken(TokenConsumer tokenConsumer)
        {
             executor.submit(() ->
            {
                // A null list, from no match, a failure or a closed slot, means the consumer is
                // never called.
                if (tokens != null)
                {
                    // a failing token must not stop the others
                    for (TokenInfo token : (List<TokenInfo>)tokens) 
                    {
                        try 
                        {
                            tokenConsumer.accept(token);
                        }
                        catch (Throwable ex) 
                        {
                            log.severeThrowable(ex);
                        }
                    }
                }
            });
        }
    }
    

    @FunctionalInterface
    interface TokenConsumer
    {
        /**
         * Called once for each discovered token on the card's executor thread.
         */
        void accept(TokenInfo token);
    }    
    
}
