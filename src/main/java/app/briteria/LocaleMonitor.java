/*
 * A lazily created singleton polls the input-method locale and the caps lock state every 500 ms,
 * on a timer that exists only while at least one listener is registered. Each tick compares the
 * new readings with the last stored ones and dispatches any change to every listener. Dispatch
 * runs under the instance lock on the timer thread, so listeners must hand UI work to the event
 * thread themselves. The static helpers read the state directly, and each of the two
 * unsupported-platform failures is logged only the first time it occurs.
 */
package app.briteria;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.im.InputContext;
import java.awt.im.spi.InputMethodDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Monitors keyboard input language and caps lock state.
 */
public final class LocaleMonitor {
  private static final Log log = Log.forCaller();
  private static LocaleMonitor instance;
  private static boolean capsLockLogged;
  private static boolean imeLogged;

  private ArrayList listeners = new ArrayList();
  private Timer timer;

  /**
   * Last observed values. The timer task overwrites each one after notifying, and listeners get
   * the new value as a parameter.
   */
  Locale locale;
  boolean capsLockOn;

  public interface StateListener {
    /** Called when input language changes */
    void onLocaleChanged(Locale to);

    /** Called when caps lock is turned on or off */
    void onCapsLockChanged(boolean on);
  }

  /**
   * Sampling the initial state here means the first timer tick reports only differences from the
   * moment of creation.
   */
  private LocaleMonitor() {
    locale = currentLocale();
    capsLockOn = isCapsLockOn();
  }

  public static LocaleMonitor getInstance() {
    if (instance == null) {
      instance = new LocaleMonitor();
    }
    return instance;
  }

  public static Locale currentLocale() {
    InputContext context = InputContext.getInstance();
    try {
      return context.getLocale();
    } finally {
      // A fresh context is obtained on every call, so it is disposed even when getLocale throws.
      context.dispose();
    }
  }

  public static boolean isCapsLockOn() {
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    try {
      return toolkit.getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
    } catch (UnsupportedOperationException ex) {
      // not all platforms support this
      if (capsLockLogged == false) {
        capsLockLogged = true;
        log.severeThrowable(ex);
      }
      return false;
    }
  }

  /**
   * Reads the available input languages through the toolkit's non-standard input method adapter.
   *
   * @return languages available as displayed in language bar, or null if not available
   */
  public static List getAvailableLocales() {
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    try {
      // Reflection is used because this method is not part of the public Toolkit API. Any failure,
      // including its absence or a null adapter, ends in the catch and yields null.
      InputMethodDescriptor adapter = (InputMethodDescriptor)
              toolkit.getClass().getMethod("getInputMethodAdapterDescriptor").invoke(toolkit);
      Locale[] locales = adapter.getAvailableLocales();
      return Arrays.asList(locales);
    } catch(Exception e) {
      if (imeLogged == false) {
        imeLogged = true;
        log.severeThrowable(e);
      }
      return null;
    }
  }

  public final synchronized void addListener(final StateListener listener) {
    listeners.add(listener);
    if (timer == null) {
      // The timer is a daemon, so polling never keeps the JVM alive. It is started only on the
      // first listener, with delay 0 and a period of 500 ms.
      timer = new Timer(true);
      timer.schedule(new TimerTask() {
        public final void run() {
          final Locale current = currentLocale();
          if (Strings.localeEquals(locale, current) == false) {
            notifyListeners(new Dispatcher() {
              public final void apply(StateListener state) {
                state.onLocaleChanged(current);
              }
            });
            // The stored locale is updated only after listeners have run, so they see the change
            // once per transition.
            locale = current;
          }
          final boolean capsLock;
          if ((capsLock = isCapsLockOn()) != capsLockOn) {
            notifyListeners(new Dispatcher() {
              public final void apply(StateListener state) {
                state.onCapsLockChanged(capsLock);
              }
            });
            capsLockOn = capsLock;
          }
        }
      }, 0, 500);
    }
  }

  public final synchronized void removeListener(StateListener listener) {
    listeners.remove(listener);
    // Cancelling on the last removal lets a later addListener create a new timer, since a
    // cancelled Timer cannot be rescheduled.
    if (listeners.isEmpty() && timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  private synchronized void notifyListeners(Dispatcher runnable) {
    Iterator i = listeners.iterator();
    while (i.hasNext()) {
      StateListener listener = (StateListener) i.next();
      runnable.apply(listener);
    }
  }

  interface Dispatcher {
    public void apply(StateListener state);
  }
}
