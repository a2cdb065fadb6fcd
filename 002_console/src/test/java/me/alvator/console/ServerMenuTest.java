/*
 * Tests the window's first menu, Server, and the tray's join and quit notices. exits() clicks an
 * exit item while a security manager refuses any JVM exit and records whether the exit asked for
 * status 0. It then checks that the window's bounds, read under the toolkit lock, were saved to
 * the config. notice() polls every window for a showing label with the caption.
 */
package me.alvator.console;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.Window;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JMenuItem;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Host;
import org.junit.Test;

/** The jobs of 1.1 alone: the window's Server menu, and the tray's notices of joins and quits. */
public class ServerMenuTest extends ConsoleFixture {
	JMenuItem server(String label) {
		for (Component c : okno.getJMenuBar().getMenu(0).getMenuComponents())
			if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(label))
				return (JMenuItem) c;
		return null;
	}

	/** Clicks the Server menu's item; true when it ended the JVM, which is refused here. */
	boolean exits(String label) throws Exception {
		boolean[] exit = { false };
		locked(() -> {
			geometry = bounds();
			// The empty checkPermission lets every other check through, including the later
			// removal of this manager.
			System.setSecurityManager(new SecurityManager() {
				@Override
				public void checkPermission(Permission perm) {
				}

				@Override
				public void checkExit(int status) {
					// Only status 0 counts; throwing keeps the JVM alive, and the catch below
					// swallows the exception.
					exit[0] = status == 0;
					throw new SecurityException("exit");
				}
			});
			try {
				server(label).doClick(0);
			} catch (SecurityException e) {
			} finally {
				System.setSecurityManager(null);
			}
			return null;
		});
		assertEquals(Arrays.asList(geometry.split(",")), Files.readAllLines(config().toPath()));
		return exit[0];
	}

	static boolean shows(Component c, String text) {
		if (c instanceof Label && c.isShowing() && ((Label) c).getText().equals(text))
			return true;
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				if (shows(k, text))
					return true;
		return false;
	}

	/** A notice waits while the one before it is shown, ten seconds at most. */
	static boolean notice(String caption) throws InterruptedException {
		// 150 polls of 100 ms give fifteen seconds, room for a notice that waits up to ten behind
		// the one before it.
		for (int i = 0; i < 150; i++) {
			for (Window w : Window.getWindows())
				if (shows(w, caption))
					return true;
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	public void serverMenuSwitchesWhitelistAndGameMode() throws Exception {
		start();
		JMenuItem on = server("Enable WhiteList"), off = server("Disable WhiteList");
		assertTrue(on.isEnabled());
		assertFalse(off.isEnabled());
		on.doClick(0);
		assertTrue(Bukkit.hasWhitelist());
		assertFalse(on.isEnabled());
		assertTrue(off.isEnabled());
		off.doClick(0);
		assertFalse(Bukkit.hasWhitelist());
		assertTrue(on.isEnabled());
		assertFalse(off.isEnabled());
		server("CREATIVE").doClick(0);
		assertEquals(GameMode.CREATIVE, Bukkit.getDefaultGameMode());
		server("ADVENTURE").doClick(0);
		assertEquals(GameMode.ADVENTURE, Bukkit.getDefaultGameMode());
		assertTrue(server("ADVENTURE").isSelected());
		assertFalse(server("CREATIVE").isSelected());
	}

	@Test
	public void serverMenuExits() throws Exception {
		start("Alice", "Bob");
		// Kill server exits at once: nothing is logged and the server is not shut down.
		assertTrue(exits("Kill server"));
		assertFalse(Bukkit.isStopped());
		assertEquals(Collections.emptyList(), log);
		stop();
		start("Alice", "Bob");
		assertTrue(exits("Exit"));
		assertTrue(Bukkit.isStopped());
		assertEquals(Arrays.asList("Stopping the server"), log);
		stop();
		log.clear();
		start("Alice", "Bob");
		// Safe exit shuts the server down with its full log but asks for no JVM exit with status
		// 0.
		assertFalse(exits("Safe exit"));
		assertTrue(Bukkit.isStopped());
		assertEquals(SAFE_EXIT, log);
	}

	@Test
	public void trayNoticesJoinAndQuit() throws Exception {
		start("Alice");
		minimize();
		// The player joins and quits at once, yet both notices must appear in turn.
		Host.leave(Host.join("Carol"));
		assertTrue(notice("Player Carol joined the game!"));
		assertTrue(notice("Player Carol quit the game!"));
	}
}
