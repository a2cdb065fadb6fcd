package me.alvator.console;

import java.awt.Canvas;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.bukkit.Bukkit;
import org.bukkit.Host;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Loads a console plug-in on the stand-in server, and finds and drives its window and tray. */
public abstract class ConsoleFixture {
	static final PrintStream OUT = System.out, ERR = System.err;
	/** What the server does on a safe exit, as its log shows it. */
	static final List<String> SAFE_EXIT = Arrays.asList("Saving players...", "Saving players", "Kick all players...",
			"Kicked Alice: Server closed!", "Kicked Bob: Server closed!", "Saving all worlds...", "Saving world world",
			"Stoppig the server...", "Stopping the server");

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	console plugin;
	JFrame okno;
	String placeholder, geometry;
	final List<String> log = new ArrayList<String>();

	/**
	 * Runs the action holding the toolkit's lock, as a busy toolkit would: the window manager's
	 * answers wait meanwhile. As the window is shown before it is sized, those answers, taken in the
	 * midst of it, would leave its size to chance.
	 */
	static void locked(Callable<?> action) throws Exception {
		Class<?> toolkit = Class.forName("sun.awt.SunToolkit");
		// The component tree's lock goes first, as everywhere in the toolkit.
		synchronized (new Canvas().getTreeLock()) {
			toolkit.getMethod("awtLock").invoke(null);
			try {
				action.call();
			} finally {
				toolkit.getMethod("awtUnlock").invoke(null);
			}
		}
	}

	/**
	 * Starts the plug-in as the stand-in host does, with these players online. The command field and
	 * the geometry are seen before the window manager's answers and the focus come in.
	 */
	void start(String... players) throws Exception {
		locked(() -> {
			plugin = (console) Host.start(dir.getRoot(), players);
			okno = (JFrame) SwingUtilities.getWindowAncestor(plugin.wyjscie);
			JTextField pole = field();
			placeholder = pole.getText() + ", " + pole.getForeground().getRGB() + ", " + pole.getFont().isItalic();
			geometry = bounds();
			return null;
		});
		// The window's "opened", printed on the Swing thread, lands before the test's own lines.
		SwingUtilities.invokeAndWait(() -> {
		});
		Bukkit.getLogger().addHandler(new Handler() {
			public void publish(LogRecord r) {
				log.add(r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}

	@After
	public void stop() {
		plugin.timer.cancel();
		for (TrayIcon t : SystemTray.getSystemTray().getTrayIcons())
			SystemTray.getSystemTray().remove(t);
		for (Frame f : Frame.getFrames())
			f.dispose();
		System.setOut(OUT);
		System.setErr(ERR);
	}

	String bounds() {
		return okno.getX() + "," + okno.getY() + "," + okno.getWidth() + "," + okno.getHeight();
	}

	String text() {
		return plugin.wyjscie.getText();
	}

	File config() {
		return new File(dir.getRoot(), "Console/config");
	}

	JTextField field() {
		return (JTextField) okno.getContentPane().getComponent(1);
	}

	/** Now and then the tray takes no icon, and the window stays: it is minimized again, as by a user. */
	TrayIcon minimize() {
		for (int i = 0; i < 3 && SystemTray.getSystemTray().getTrayIcons().length == 0; i++)
			okno.dispatchEvent(new WindowEvent(okno, WindowEvent.WINDOW_ICONIFIED));
		return SystemTray.getSystemTray().getTrayIcons()[0];
	}

	static MenuItem item(Menu menu, String... path) {
		for (int i = 0; i < menu.getItemCount(); i++)
			if (menu.getItem(i).getLabel().equals(path[0]))
				return path.length == 1 ? menu.getItem(i) : item((Menu) menu.getItem(i), Arrays.copyOfRange(path, 1, path.length));
		return null;
	}

	static List<String> labels(Menu menu) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < menu.getItemCount(); i++)
			l.add(menu.getItem(i).getLabel());
		return l;
	}

	static void click(MenuItem item) {
		item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
	}

	static boolean bold(MenuItem item) {
		return item.getFont() != null && item.getFont().isBold();
	}
}
