package lt.meltelix.signa.jobs;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import app.briteria.LocalizedStrings;

/**
 * Finds the program's windows and components and works them from the test thread.
 */
final class Ui {

	/**
	 * Waits up to 30 seconds for a showing component of the type that matches.
	 */
	static <T extends Component> T await(Class<T> type, Predicate<T> match) throws Exception {
		for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			final List<T> found = onEdt(() -> {
				final List<T> all = new ArrayList<>();
				for (Window window : Window.getWindows()) {
					if (window.isShowing()) collect(window, type, all);
				}
				all.removeIf(match.negate());
				return all;
			});
			if (!found.isEmpty()) return found.get(0);
		}
		return fail("No " + type.getSimpleName() + " showed up");
	}

	private static <T extends Component> void collect(Component c, Class<? extends T> type, List<T> into) {
		if (type.isInstance(c) && c.isShowing()) into.add(type.cast(c));
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) collect(child, type, into);
		}
	}

	/**
	 * Whether a component of the type shows now.
	 */
	static boolean showing(Class<? extends Component> type) throws Exception {
		return onEdt(() -> {
			final List<Component> all = new ArrayList<>();
			for (Window window : Window.getWindows()) {
				if (window.isShowing()) collect(window, type, all);
			}
			return !all.isEmpty();
		});
	}

	/**
	 * The message box or option pane whose message contains the text.
	 */
	static JOptionPane awaitMessage(String text) throws Exception {
		return await(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(text));
	}

	/**
	 * The English text of a key in the class's bundle.
	 */
	static String text(Class<?> owner, String key) {
		return LocalizedStrings.getBundle(owner).getString(key);
	}

	static AbstractButton button(String text) throws Exception {
		return await(AbstractButton.class, b -> text.equals(b.getText()));
	}

	/**
	 * The button in the window, or in the window of the component, where two windows have buttons
	 * alike.
	 */
	static AbstractButton button(Component near, String text) throws Exception {
		final Window window = near instanceof Window ? (Window) near : SwingUtilities.getWindowAncestor(near);
		return await(AbstractButton.class, b -> text.equals(b.getText()) && SwingUtilities.getWindowAncestor(b) == window);
	}

	/**
	 * Answers the PIN prompt that shows up; a null PIN cancels it.
	 */
	static void answerPin(String pin) throws Exception {
		final JPasswordField field = await(JPasswordField.class, f -> true);
		if (pin != null) {
			onEdt(() -> { field.setText(pin); return null; });
			click(button(field, "OK"));
		} else {
			click(button(field, "Cancel"));
		}
	}

	/**
	 * Clicks later on the event thread, since a click may open a modal dialog.
	 */
	static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	static <T> T onEdt(Callable<T> task) throws Exception {
		final AtomicReference<T> result = new AtomicReference<>();
		final AtomicReference<Exception> error = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) throw error.get();
		return result.get();
	}
}
