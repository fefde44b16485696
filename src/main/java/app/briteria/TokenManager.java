/*
 * Loads a PKCS#11 module once per canonical library path, enumerates the tokens in its slots, and
 * lets callers open sessions that list non-CA certificates and sign with the matching on-token
 * private keys. getTokens builds TokenInfo objects from slots. It pairs secondary PIN slots with
 * their primary token through the parent link. openSession then creates a TokenSession that
 * reports certificates to a TokenEventListener, and getPrivateKey returns a TokenPrivateKey whose
 * sign call logs in, finds the key handle and runs C_SignInit/C_Sign. All native calls go through
 * the single PKCS11 instance held by the enclosing TokenManager.
 */
package app.briteria;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;
import javax.smartcardio.ATR;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_INFO;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public final class TokenManager {
  private static final Log log = Log.forCaller();

  /**
   * PKCS#11 return values that this JDK's PKCS11Constants does not hold.
   */
  private static final long CKR_ARGUMENTS_BAD = 0x07L, CKR_CANT_LOCK = 0x0AL,
      CKR_FUNCTION_CANCELED = 0x50L, CKR_PIN_INCORRECT = 0xA0L, CKR_PIN_LEN_RANGE = 0xA2L,
      CKR_PIN_LOCKED = 0xA4L, CKR_TOKEN_NOT_PRESENT = 0xE0L, CKR_TOKEN_NOT_RECOGNIZED = 0xE1L,
      CKR_USER_NOT_LOGGED_IN = 0x101L;

  /**
   * Resolved once at class load. If neither getInstance signature can be found, the
   * UnsupportedOperationException from createFactory fails class initialization.
   */
  private static final PKCS11Factory factory = createFactory();

  /**
   * Shared attribute templates. CKA_TOKEN true limits searches to objects stored on the token
   * rather than session objects.
   */
  private static final CK_ATTRIBUTE certificateAttr =
      new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE),
      privateKeyAttr = new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY),
      tokenAttr = new CK_ATTRIBUTE(CKA_TOKEN, true);
  private static final CK_ATTRIBUTE[] certificateTemplate = {
      tokenAttr, certificateAttr
  };

  /**
   * A slot is accepted by SlotInfo.getToken when it lists at least one of these mechanisms, not
   * necessarily all three.
   */
  private static final long[] requiredMechanisms = {
      CKM_RSA_PKCS, CKM_ECDSA, CKM_DSA
  };
  private static final CK_MECHANISM rsaMechanism = new CK_MECHANISM(CKM_RSA_PKCS),
      ecMechanism    = new CK_MECHANISM(CKM_ECDSA),
      dsaMechanism   = new CK_MECHANISM(CKM_DSA);

  /**
   * Maps a canonical library path to its TokenManager; entries are only added, by getInstance, so
   * each module is loaded and initialized once per process.
   */
  private static final HashMap instances = new HashMap();

  /**
   * Synchronized so that two concurrent callers with the same path cannot both construct and
   * initialize the module. Different spellings of one file share an entry because the key is the
   * canonical path.
   */
  public static synchronized TokenManager getInstance(final File f) throws IOException {
    final String canon = f.getCanonicalPath();
    TokenManager instance = (TokenManager) instances.get(canon);
    if (instance == null)
      instances.put(canon, instance = new TokenManager(f.getName(), canon));
    return instance;
  }

  final String fileName, canonicalPath;
  /**
   * Set once by the constructor and used by every inner class for all native calls.
   */
  PKCS11 pkcs11;
  private CK_INFO info;
  String manufacturer;

  private TokenManager(final String fileName, final String canonicalPath) throws IOException {
    this.fileName = fileName;
    this.canonicalPath = canonicalPath;

    try {
      // Asks the module to use OS locking so that it can be called from several threads.
      final CK_C_INITIALIZE_ARGS initArgs = new CK_C_INITIALIZE_ARGS();
      initArgs.flags = CKF_OS_LOCKING_OK;
      try {
        pkcs11 = factory.load(canonicalPath, initArgs);
      } catch (final PKCS11Exception e) {
        // Modules that cannot use OS locking reject the first initialization with CKR_CANT_LOCK.
        // The retry passes no flags, and the caller's synchronization then has to serialize
        // access.
        if (e.getErrorCode() == CKR_CANT_LOCK) {
          initArgs.flags = 0L;
          pkcs11 = factory.load(canonicalPath, initArgs);
          if (log.logger.isLoggable(Level.CONFIG))
            log.config(formatMessage("The module can't use OS locking"));
        } else {
          throw e;
        }
      }
    } catch (final PKCS11Exception e) {
      // Any other initialization failure surfaces as IOException, the same type the file-path
      // lookup throws.
      throw new IOException(e);
    }
  }

  /**
   * Returns null if the slot list cannot be read. If a later call fails, it returns the tokens
   * collected so far. Only slots with a token present are listed (C_GetSlotList(true)).
   */
  final synchronized List getTokens(final String atrReaderName, final ATR primaryAtr) {
    LinkedList tokens = null;
    try {
      final long[] slotList = pkcs11.C_GetSlotList(true);
      tokens = new LinkedList();
      for (final long slotId : slotList) {
        final SlotInfo slot = new SlotInfo(slotId);
        logInfo("Found token in slot {0}", slot.description);
        // Primary tokens are kept in slot order at the end of the list.
        if (atrReaderName.startsWith(slot.description)) {
          // Reader name begins with the slot description
          TokenInfo token = slot.getToken(primaryAtr);
          if (token != null) {
            tokens.add(token);
          }
        } else if (matchesSlotLabel(slot.description, atrReaderName, "(Digital Signature Pin)")
            || matchesSlotLabel(slot.description, atrReaderName, "(PIN2-slot)")
            || matchesSlotLabel(slot.description, atrReaderName, "; Sig_ZEP")) {
          final TokenInfo token = slot.getToken(primaryAtr);
          if (token != null) {
            // Walks the tokens found so far from newest to oldest. It picks as parent the first
            // primary token (one without a parent) whose serial number, manufacturer, model and
            // flags all equal this token's. A secondary slot listed before its primary gets no
            // parent.
            for (final Iterator i = tokens.descendingIterator(); i.hasNext(); ) {
              final TokenInfo t = (TokenInfo) i.next();
              if ((t.parent != null)
                  || !token.serialNumber.equals(t.serialNumber)
                  || !token.manufacturer.equals(t.manufacturer)
                  || !token.model.equals(t.model)
                  || token.tokenInfo.flags != t.tokenInfo.flags)
                continue;
              token.parent = t;
              break;
            }
            if (token.parent != null) {
              // Children go to the head of the list, so they come before their parent. A child
              // without a parent is appended like a primary token.
              tokens.add(0, token);
            } else {
              logInfo("No parent token exists for {0}", token);
              tokens.add(token);
            }
          }
        }
      }
    } catch (final PKCS11Exception e) {
      logError(e);
    }
    return tokens;
  }

  public final String toString() {
    // Returns null when C_GetInfo fails, rather than throwing.
    return loadInfo() ? info.toString() : null;
  }

  /**
   * Caches the module info on first success. A failed call leaves info null, so the next call
   * tries again. Also fills manufacturer as a side effect.
   */
  boolean loadInfo() {
    if (info == null) {
      try {
        info = pkcs11.C_GetInfo();
        manufacturer = decodeChars(info.manufacturerID);
      } catch (final PKCS11Exception ignored) { }
    }
    return info != null;
  }

  public final class SlotInfo {
    final long slotId;
    private final CK_SLOT_INFO slotInfo;
    final String description;

    /**
     * Reads the slot info eagerly. A failure propagates to getTokens, which stops the scan there.
     */
    SlotInfo(final long slotId) throws PKCS11Exception {
      this.slotId = slotId;
      slotInfo = pkcs11.C_GetSlotInfo(slotId);
      description = decodeChars(slotInfo.slotDescription);
    }

    public final TokenInfo getToken(final ATR atr) {
      try {
        // Sets foundMechs if any required mechanism appears in the slot's list. The nested loop
        // does not stop early, but the result is the same.
        final long[] mechs = pkcs11.C_GetMechanismList(slotId);
        boolean foundMechs = false;
        for (final long required : requiredMechanisms) {
          for (final long mech : mechs) {
            if (mech == required) {
              foundMechs = true;
            }
          }
        }
        if (!foundMechs)
          return null;

        final TokenInfo token = new TokenInfo(this, atr);
        // Rejects the token only when neither the token-initialized flag nor the
        // user-PIN-initialized flag is set.
        if ((token.tokenInfo.flags & (CKF_TOKEN_INITIALIZED | CKF_USER_PIN_INITIALIZED)) == 0)
          return null;

        return token;
      } catch (final PKCS11Exception e) {
        // An absent or unrecognized token is an expected state during enumeration and returns null
        // quietly. Other errors are logged before returning null.
        if (!Arrays.asList(CKR_TOKEN_NOT_PRESENT, CKR_TOKEN_NOT_RECOGNIZED).contains(e.getErrorCode()))
          logError(e);
        return null;
      }
    }
  }

  /**
   * Snapshot of one slot's token taken at enumeration time. The parent link and certificate IDs
   * tie a secondary PIN slot to its primary token.
   */
  public final class TokenInfo {
    final SlotInfo slot;
    final ATR atr;
    final CK_TOKEN_INFO tokenInfo;

    public final String
        label, model, manufacturer, serialNumber;

    TokenInfo parent;
    private HashSet certificateIds;

    TokenInfo(final SlotInfo slot, final ATR atr) throws PKCS11Exception {
      this.slot = slot;
      this.atr = atr;
      tokenInfo = pkcs11.C_GetTokenInfo(slot.slotId);
      // PKCS#11 text fields are fixed-width and space padded, hence decodeChars.
      label = decodeChars(tokenInfo.label);
      model = decodeChars(tokenInfo.model);
      manufacturer = decodeChars(tokenInfo.manufacturerID);
      serialNumber = decodeChars(tokenInfo.serialNumber);
    }

    /**
     * Tests only CKF_PROTECTED_AUTHENTICATION_PATH. When it is set, TokenSession.login skips the
     * PIN prompt and calls C_Login with a null PIN, letting the token collect the PIN itself.
     */
    public final boolean isLoginRequired() {
      return (tokenInfo.flags & CKF_PROTECTED_AUTHENTICATION_PATH) != 0;
    }

    /**
     * Called by child-token sessions on their parent. A later session on the parent then skips
     * certificates already reported through the child.
     */
    final synchronized void addCertificateId(final KeyId certificateId) {
      if (certificateIds == null)
        certificateIds = new HashSet();
      certificateIds.add(certificateId);
    }

    final synchronized boolean containsCertificateId(final KeyId certificateId) {
      return certificateIds != null && certificateIds.contains(certificateId);
    }

    /**
     * Returns null, after logging, when the session cannot be opened. The listener will already
     * have received onReset if setup failed after C_OpenSession.
     */
    public final TokenSession openSession(final TokenEventListener listener) {
      try {
        return new TokenSession(this, listener);
      } catch (final PKCS11Exception e) {
        logError(e);
        return null;
      }
    }

    public final String toString() {
      return tokenInfo.toString();
    }
  }

  public final class TokenSession {
    public final TokenInfo token;
    private final TokenEventListener listener;

    final long handle;
    private HashMap certificates;

    /**
     * Opens a serial session without CKF_RW_SESSION, so it is read-only. It then loads
     * certificates under the session lock, so getPrivateKey and close wait until loading finishes.
     */
    TokenSession(final TokenInfo token, final TokenEventListener listener) throws PKCS11Exception {
      this.token = token;
      this.listener = listener;
      handle = pkcs11.C_OpenSession(token.slot.slotId, CKF_SERIAL_SESSION, null, null);
      synchronized (this) {
        boolean ok = false;
        final TokenInfo parentToken = token.parent;
        try {
          certificates = new HashMap();
          long[] objectIds = findObjects(certificateTemplate);
          // Some tokens show certificates only after login. The login uses a null PIN and is tried
          // only when the token has a protected authentication path and reports
          // CKF_LOGIN_REQUIRED. If it fails, the empty result stands.
          if (objectIds.length == 0 && token.isLoginRequired() && (token.tokenInfo.flags & CKF_LOGIN_REQUIRED) != 0) {
            logInfo("No certificates found, trying to log in and check again");
            try {
              pkcs11.C_Login(handle, CKU_USER, null);
              objectIds = findObjects(certificateTemplate);
            } catch (final PKCS11Exception e) {
              logError(e);
            }
          }
          for (final long objectId : objectIds) {
            final CK_ATTRIBUTE[] attrs = {
                new CK_ATTRIBUTE(CKA_ID),
                new CK_ATTRIBUTE(CKA_VALUE)
            };
            pkcs11.C_GetAttributeValue(handle, objectId, attrs);
            try {
              // Certificates without a byte-array CKA_ID cannot be matched to a private key, so
              // they are skipped.
              if (!(attrs[0].pValue instanceof byte[]))
                continue;
              final KeyId certificateId = new KeyId(attrs[0].getByteArray());
              // Duplicates are dropped when the ID was already loaded in this session or reported
              // through a child of this token. For example, a parent whose certificate a child
              // session already reported does not report it again.
              if (!token.containsCertificateId(certificateId) && !certificates.containsKey(certificateId)) {
                final X509CertificateInfo certInfo = X509CertificateInfo.fromEncoded(attrs[1].getByteArray());
                // CA certificates are not offered for signing and are not recorded.
                if (certInfo.isCertificateAuthority())
                  continue;
                final X509Certificate certificate = certInfo.getCertificate();
                certificates.put(certificateId, certificate);
                if (parentToken != null) {
                  parentToken.addCertificateId(certificateId);
                }
                listener.onCertificateLoaded(this, certificateId, certificate);
              }
            } catch (final Exception e) {
              logError(e);
            }
          }
          ok = true;
          // onTokenInserted fires only after every certificate has been offered to the listener.
          listener.onTokenInserted(this);
        } finally {
          // Any exception, including one thrown by onTokenInserted, closes the session, which also
          // notifies the listener through onReset.
          if (!ok)
            close();
        }
      }
    }

    public final boolean isLoggedIn() {
      try {
        final CK_SESSION_INFO sessionInfo = pkcs11.C_GetSessionInfo(handle);
        // A session counts as logged in when its state is either user-functions state, read-only
        // or read-write.
        return (sessionInfo.state & (CKS_RO_USER_FUNCTIONS | CKS_RW_USER_FUNCTIONS)) != 0;
      } catch (final PKCS11Exception e) {
        return false;
      }
    }

    public final void login(final boolean forSigning, final PinPrompt pinCallback) throws LoginException {
      final boolean loginRequired = token.isLoginRequired();
      char[] pin = null;
      if (!loginRequired) {
        // Prompts only for tokens without a protected path. A null PIN from the prompt means no
        // login is attempted and no exception is thrown.
        pin = pinCallback.promptPin(token.label);
      }
      if (loginRequired || pin != null) {
        try {
          pkcs11.C_Login(handle, CKU_USER, pin);
        } catch (final PKCS11Exception e) {
          // Notifies the callback about the kind of failure, but the LoginException is thrown for
          // every error code, including ones not listed.
          switch ((int) e.getErrorCode()) {
            case (int) CKR_ARGUMENTS_BAD:
            case (int) CKR_PIN_INCORRECT:
            case (int) CKR_PIN_LEN_RANGE:
              pinCallback.onBadPin();
              break;
            case (int) CKR_PIN_LOCKED:
              pinCallback.onPinLocked();
              break;
            case (int) CKR_FUNCTION_CANCELED:
              pinCallback.onCancelled();
              break;
          }
          throw (LoginException) new LoginException(formatMessage(e.getMessage()))
              .initCause(e);
        } finally {
          // Overwrites the PIN chars with spaces whether or not login succeeded, so the caller's
          // array no longer holds the PIN.
          if (pin != null)
            Arrays.fill(pin, ' ');
        }
      }
    }

    /**
     * Throws IllegalStateException once close has cleared the certificate map. The key algorithm
     * comes from the cached certificate's public key. The method returns null when login succeeds
     * but no private key has the certificate's CKA_ID.
     */
    public final synchronized PrivateKey getPrivateKey(final KeyId certificateId, final PinPrompt pinCallback)
        throws LoginException, UnrecoverableKeyException {
      if (certificates != null) {
        try {
          final KeyAlgorithm algorithm = KeyAlgorithm.fromName(((X509Certificate) certificates.get(certificateId))
              .getPublicKey().getAlgorithm());
          final TokenPrivateKey key = new TokenPrivateKey(this, certificateId, algorithm, pinCallback);
          key.login();
          key.findKeyHandle();
          return key.handle != null ? key : null;
        } catch (final NoSuchAlgorithmException e) {
          throw new UnsupportedOperationException(e);
        }
      } else
        throw new IllegalStateException("The session is closed");
    }

    /**
     * Collects all matches in batches of up to 100. For example, batches of 100 then 30 give a
     * 130-element array, and an empty third batch ends the loop. The init/final pair must bracket
     * the loop, because a session allows one find operation at a time.
     */
    final long[] findObjects(final CK_ATTRIBUTE[] template) throws PKCS11Exception {
      long[] objectIds = new long[0];
      pkcs11.C_FindObjectsInit(handle, template);
      for (long[] objects; (objects = pkcs11.C_FindObjects(handle, 100)).length != 0;) {
        if (objectIds.length == 0) {
          objectIds = objects;
        } else {
          final long[] arr = new long[objectIds.length + objects.length];
          System.arraycopy(objectIds, 0, arr, 0, objectIds.length);
          System.arraycopy(objects, 0, arr, objectIds.length, objects.length);
          objectIds = arr;
        }
      }
      pkcs11.C_FindObjectsFinal(handle);
      return objectIds;
    }

    /**
     * Clears the certificate map and notifies the listener even when C_CloseSession fails. After
     * this, getPrivateKey throws.
     */
    final synchronized void close() {
      try {
        pkcs11.C_CloseSession(handle);
      } catch (final PKCS11Exception ignored) {

      } finally {
        certificates = null;
        listener.onReset();
      }
    }
  }

  private void logInfo(final String message, final Object... args) {
    if (log.isInfoLoggable())
      log.info(formatMessage(message), args);
  }

  void logError(final Throwable e) {
    log.severeWith(e, "{0}: {1}", fileName, e.getMessage());
  }

  private String formatMessage(final String msg) {
    return MessageFormat.format("{0}: {1}", fileName, msg);
  }

  /**
   * Example: with slot "Reader X (PIN2-slot)" and suffix "(PIN2-slot)", stripping and
   * right-trimming leaves "Reader X", which matches reader "Reader X 00 00". The suffix check
   * ignores case, but the prefix check does not.
   */
  private static boolean matchesSlotLabel(final String slotDescription,
                                          final String atrReaderName,
                                          final String tokenNameSuffix) {
    return Strings.endsWithIgnoreCase(slotDescription, tokenNameSuffix)
        && atrReaderName.startsWith(Strings.rtrim(slotDescription.substring(0,
        slotDescription.length() - tokenNameSuffix.length())));
  }

  /**
   * Looks up PKCS11.getInstance by method handle, first the four-argument form and then a
   * five-argument form that takes an extra MethodHandle, passed as null. If both lookups fail,
   * both errors are attached as suppressed exceptions.
   */
  private static PKCS11Factory createFactory() {
    final MethodHandles.Lookup publicLookup = MethodHandles.lookup();
    try {
      final MethodHandle handle = publicLookup.findStatic(
          PKCS11.class,
          "getInstance",
          MethodType.methodType(
              PKCS11.class,
              String.class, String.class, CK_C_INITIALIZE_ARGS.class, boolean.class
          ));
      return new PKCS11Factory() {
        @Override
        final PKCS11 getFunctions(final String libName,
                                  final CK_C_INITIALIZE_ARGS getFunctionListArgs) {
          try {
            return (PKCS11) handle.invoke(libName, "C_GetFunctionList", getFunctionListArgs, false);
          } catch (final Throwable t) {
            // sneakyThrow lets checked exceptions such as IOException and PKCS11Exception leave
            // getFunctions undeclared. PKCS11Factory.load then catches them and rethrows them with
            // their real types.
            throw sneakyThrow(t);
          }
        }
      };
    } catch (final ReflectiveOperationException nsme) {
      final List suppressed = new ArrayList();
      suppressed.add(nsme);
      try {
        final MethodHandle handle = publicLookup.findStatic(
            PKCS11.class,
            "getInstance",
            MethodType.methodType(
                PKCS11.class,
                String.class, String.class, CK_C_INITIALIZE_ARGS.class, boolean.class, MethodHandle.class
            ));
        return new PKCS11Factory() {
          @Override
          final PKCS11 getFunctions(final String libName,
                                    final CK_C_INITIALIZE_ARGS getFunctionListArgs) {
            try {
              return (PKCS11) handle.invoke(libName, "C_GetFunctionList", getFunctionListArgs, false, null);
            } catch (final Throwable t) {
              throw sneakyThrow(t);
            }
          }
        };
      } catch (final ReflectiveOperationException t) {
        suppressed.add(t);
        final UnsupportedOperationException ex =
            new UnsupportedOperationException("Unable to get instance of " + PKCS11.class.getName());
        suppressed.forEach((Consumer<Exception>) ex::addSuppressed);
        throw ex;
      }
    }
  }

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
    throw (T) t;
  }

  static abstract class PKCS11Factory {
    /**
     * Only IOException and PKCS11Exception reach the caller unchanged. Anything else is reported
     * and wrapped in IllegalStateException.
     */
    final PKCS11 load(final String libName, final CK_C_INITIALIZE_ARGS getFunctionListArgs)
        throws IOException, PKCS11Exception {
      try {
        return getFunctions(libName, getFunctionListArgs);
      } catch (final Throwable t) {
        if (t instanceof IOException) {
          throw (IOException) t;
        } else if (t instanceof PKCS11Exception) {
          throw (PKCS11Exception) t;
        } else
          ErrorReporter.report(t);
        throw new IllegalStateException(t);
      }
    }

    abstract PKCS11 getFunctions(final String libName, final CK_C_INITIALIZE_ARGS getFunctionListArgs);
  }

  /**
   * A handle to a private key that stays on the token. Its key material is never exported, so
   * getFormat and getEncoded return null.
   */
  public final class TokenPrivateKey implements PrivateKey {
    private final TokenSession session;
    private final KeyId keyId;
    private final KeyAlgorithm algorithm;
    private final PinPrompt pinCallback;
    /**
     * Null until findKeyHandle succeeds. login resets it whenever the session is found logged out,
     * because the handle is then searched for again.
     */
    Long handle;

    TokenPrivateKey(final TokenSession session,
                    final KeyId keyId,
                    final KeyAlgorithm algorithm,
                    final PinPrompt pinCallback) {
      this.session = session;
      this.keyId = keyId;
      this.algorithm = algorithm;
      this.pinCallback = pinCallback;
    }

    void login() throws LoginException {
      if (!session.isLoggedIn()) {
        handle = null;
        session.login(true, pinCallback);
      }
    }

    void findKeyHandle() throws UnrecoverableKeyException {
      try {
        if (handle == null) {
          final CK_ATTRIBUTE[] template = {
              tokenAttr,
              privateKeyAttr,
              new CK_ATTRIBUTE(CKA_ID, keyId.id)
          };
          final long[] keyHandles = session.findObjects(template);
          if (keyHandles.length > 0) {
            // When several private keys share the ID, the first one the module returns is used.
            handle = keyHandles[0];
          } else {
            if (log.logger.isLoggable(Level.WARNING))
              log.warn(formatMessage("No private key found with ID {0}"), keyId);
          }
        }
      } catch (final PKCS11Exception e) {
        throw (UnrecoverableKeyException) new UnrecoverableKeyException(formatMessage(e.getMessage()))
            .initCause(e);
      }
    }

    /**
     * Loops so that a CKR_USER_NOT_LOGGED_IN failure logs out and retries. The next pass sees the
     * session logged out, prompts again, and looks up the key handle again. Cancellation and other
     * errors end the loop with a SignatureException.
     */
    public final byte[] sign(final byte[] message) throws SignatureException {
      for (; ; ) {
        try {
          login();
          findKeyHandle();
          if (handle == null)
            throw new UnrecoverableKeyException(formatMessage("No private key found with ID " + keyId));
          // These mechanisms do no hashing, so under PKCS#11 the message must already be the
          // digest, or the DigestInfo for RSA PKCS#1 v1.5.
          final CK_MECHANISM mechanism;
          switch (algorithm) {
            case RSA:
              mechanism = rsaMechanism;
              break;
            case EC:
              mechanism = ecMechanism;
              break;
            case DSA:
              mechanism = dsaMechanism;
              break;
            default:
              throw new IllegalArgumentException("Unknown key algorithm: " + algorithm);
          }
          pkcs11.C_SignInit(session.handle, mechanism, handle);
          return pkcs11.C_Sign(session.handle, message);
        } catch (final PKCS11Exception e) {
          switch ((int) e.getErrorCode()) {
            case (int) CKR_FUNCTION_CANCELED:
              throw new Pkcs11SignatureException(e);
            case (int) CKR_USER_NOT_LOGGED_IN:
              try {
                pkcs11.C_Logout(session.handle);
              } catch (final PKCS11Exception ignored) {
                logError(ignored);
              }
              break;
            default:
              throw new SignatureException(formatMessage(e.getMessage()), e);
          }
        } catch (final GeneralSecurityException e) {
          throw new SignatureException(e);
        }
      }
    }

    @Override
    public final String getAlgorithm() {
      return algorithm.name();
    }

    @Override
    public final String getFormat() {
      return null;
    }

    @Override
    public final byte[] getEncoded() {
      return null;
    }
  }

  /**
   * Module strings may arrive with one byte per char. If every char fits in a byte, the bytes are
   * decoded as strict UTF-8, so {0xC3, 0xA9, ' '} becomes "é". A char above 255, or invalid UTF-8,
   * keeps the chars as they are. Trimming then removes the space padding.
   */
  static String decodeChars(final char[] paddedChars) {
    String s = null;
    final byte[] bytes = new byte[paddedChars.length];
    for (int i = 0; i < paddedChars.length; ++i) {
      final char c =  paddedChars[i];
      if (c > 255) {
        s = new String(paddedChars);
        break;
      } else
        bytes[i] = (byte)c;
    }
    if (s == null) {
      final CharsetDecoder decoder = Strings.UTF8.newDecoder();
      decoder.onMalformedInput(CodingErrorAction.REPORT);
      decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
      try {
        s = decoder.decode(ByteBuffer.wrap(bytes)).toString();
      } catch (final CharacterCodingException e) {
        s = new String(paddedChars);
      }
    }
    return s.trim();
  }

  /**
   * Wraps a CKA_ID byte array with content equality so it can key the certificate map and ID sets.
   * The array is stored without copying, so it must not be changed after use as a key.
   */
  public static final class KeyId {
    final byte[] id;

    KeyId(final byte[] id) {
      this.id = id;
    }

    public final boolean equals(final Object o) {
      if (this == o)
        return true;
      if ((o == null) || (getClass() != o.getClass()))
        return false;
      final KeyId other = (KeyId)o;
      return Arrays.equals(id, other.id);
    }

    public final int hashCode() {
      return Arrays.hashCode(id);
    }

    public final String toString() {
      // Renders the ID as grouped hex for log messages such as the missing-private-key warning.
      return Strings.toHexGrouped(id, true, " ", null);
    }
  }
}
