/*
 * Drives the console plug-in end to end. Each test starts it through Host.start with the named
 * players, then acts on its window, command field or tray popup by dispatching AWT events straight
 * to the components. It then checks the output pane's HTML, the server log the fixture gathers and
 * the Bukkit state. Host.start resets the shared server state, but the window, tray icon, timer
 * and redirected streams are released only by stop(). Tests that start twice therefore call stop()
 * in between, and JUnit calls it once more at the end.
 */
package me.alvator.console;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Host;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.Test;

/** The jobs both versions share; 002 runs this same file against its own console. */
public class ConsoleTest extends ConsoleFixture {
	@Test
	public void startPlacesTheWindowFromItsConfig() throws Exception {
		new File(dir.getRoot(), "Console").mkdirs();
		// The lines are x, y, width and height; the expected bounds 10,20 show the blank second
		// line being passed over.
		Files.write(config().toPath(), "10\n\n20\n640\n480\n".getBytes());
		start();
		assertTrue(okno.isVisible());
		assertTrue(text().startsWith("<html>"));
		assertEquals("Write a command here..., " + new Color(127, 127, 127).getRGB() + ", true", placeholder);
		// The frame is laid out by a resize one pixel narrower.
		assertEquals("10,20,639,480", geometry);
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// The default window is 800 by 600, centred: on a 1920 by 1080 screen this gives 560,240.
		String centred = (screen.width / 2 - 400) + "," + (screen.height / 2 - 300);
		// Each case pairs a config text with the position expected from it. A bad width or a
		// missing height keeps the position but falls back to the default size. A bad x or no file
		// at all also centres the window.
		String[][] cases = { { "10\n20\nx\n480", "10,20" }, { "10\n20\n640", "10,20" }, { "x\n20\n640\n480", centred }, { null, centred } };
		for (String[] c : cases) {
			// The previous window, tray and timer have to go before the next start makes new ones.
			stop();
			config().delete();
			if (c[0] != null)
				Files.write(config().toPath(), c[0].getBytes());
			start();
			// The default 800 width is also laid out one pixel narrower, as 799.
			assertEquals(c[1] + ",799,600", geometry);
		}
	}

	@Test
	public void outputGoesToTheWindow() throws Exception {
		start();
		System.out.println("first line");
		System.out.println("second <line>");
		String before = text();
		// An empty line adds nothing to the pane.
		System.out.println();
		assertEquals(before, text());
		System.err.println("an error");
		// The trace goes through the redirected standard err, one paragraph per line, as the check
		// on its "at" line shows.
		new Exception("boom").printStackTrace();
		Bukkit.broadcastMessage("a<b");
		// Each line becomes a paragraph: a time and date stamp, the level, then the escaped text
		// in bold. The stamp's 12-character time, a space and a 10-character date make the 23 in
		// the second pattern. (?s) lets the outer .* cross lines.
		assertTrue(text(), text().matches("(?s).*\n<p> \\[\\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\d\\d\\.\\d\\d\\.\\d{4}\\] \\[INFO\\] <b>first line</b></p>"
				+ "\n<p> \\[.{23}\\] \\[INFO\\] <b>second &lt;line&gt;</b></p>\n.*"));
		assertTrue(text().contains("[ERROR] <font color=red><b>an error</b></font></p>"));
		assertTrue(text().contains("[ERROR] <font color=red><b>java.lang.Exception: boom</b></font></p>"));
		assertTrue(text().contains("<b>\tat me.alvator.console.ConsoleTest.outputGoesToTheWindow("));
		// A log record reaches the pane with its source class and method in brackets.
		assertTrue(text().contains("] [INFO] [org.bukkit.Bukkit - broadcastMessage] <b>a&lt;b</b></p>"));
		// Lines printed at the same time on standard out and standard err all land.
		Thread err = new Thread(() -> {
			for (int i = 0; i < 100; i++)
				System.err.println("e" + i);
		});
		err.start();
		for (int i = 0; i < 100; i++)
			System.out.println("o" + i);
		// Joining first makes sure every err line is written before the checks.
		err.join();
		for (int i = 0; i < 100; i++)
			assertTrue(text().contains("<b>o" + i + "</b>") && text().contains("<b>e" + i + "</b>"));
	}

	@Test
	public void commandFieldEchoesAndDispatches() throws Exception {
		start();
		JTextField pole = field();
		// Gaining focus clears the placeholder and switches to black, upright text for typing.
		pole.dispatchEvent(new FocusEvent(pole, FocusEvent.FOCUS_GAINED));
		assertEquals("", pole.getText());
		assertEquals(Color.BLACK, pole.getForeground());
		assertFalse(pole.getFont().isItalic());
		pole.setText("say <hi>");
		// The Enter release is sent on the Swing thread and waited for, so the echo is in the pane
		// when it is checked.
		SwingUtilities.invokeAndWait(() -> pole.dispatchEvent(new KeyEvent(pole, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n')));
		// The echo is the escaped command, underlined after a '>' prompt.
		assertTrue(text().contains("\n<p>><u>say &lt;hi&gt;</u></p>"));
		// The command waits for the server's main thread, which is this one.
		assertEquals(Collections.emptyList(), log);
		// The tick runs the queued dispatch, and the server's dispatchCommand logs the line it
		// got.
		Bukkit.getScheduler().tick();
		assertEquals(Arrays.asList("CONSOLE issued server command: say <hi>"), log);
		assertEquals("", pole.getText());
		// With the field left empty, losing focus puts the gray italic placeholder back.
		pole.dispatchEvent(new FocusEvent(pole, FocusEvent.FOCUS_LOST));
		assertEquals("Write a command here...", pole.getText());
		assertTrue(pole.getFont().isItalic());
	}

	@Test
	public void closingSavesGeometryThenShutsDown() throws Exception {
		start("Alice", "Bob");
		// Read under the toolkit lock, the bounds cannot change between being read and the close
		// being handled.
		locked(() -> {
			geometry = bounds();
			okno.dispatchEvent(new WindowEvent(okno, WindowEvent.WINDOW_CLOSING));
			return null;
		});
		// The config holds the four numbers one per line, in the order bounds() gives them.
		assertEquals(Arrays.asList(geometry.split(",")), Files.readAllLines(config().toPath()));
		assertEquals(SAFE_EXIT, log);
		assertTrue(Bukkit.isStopped());
	}

	@Test
	public void minimizingSwapsTheWindowForTheTray() throws Exception {
		start("Alice", "Bob");
		// minimize() retries the iconify up to three times until the tray holds an icon.
		TrayIcon icon = minimize();
		assertFalse(okno.isVisible());
		// The tray icon's own window stays shown.
		int shown = 0;
		for (Frame f : Frame.getFrames())
			if (f.isVisible() && !(f instanceof JFrame))
				shown++;
		assertTrue(shown > 0);
		assertEquals(Arrays.asList("Players", "Plugins", "-", "Enable WhiteList", "Disable WhiteList", "-", "Default GameMode", "-",
				"Show console", "-", "Safe exit", "Exit (stop server)"), labels(icon.getPopupMenu()));
		assertEquals(Arrays.asList("Alice", "Bob"), labels((Menu) item(icon.getPopupMenu(), "Players")));
		assertEquals(Arrays.asList("Console"), labels((Menu) item(icon.getPopupMenu(), "Plugins")));
		// Two of at most 20 players are online; the memory figures vary, so only their digits are
		// matched.
		assertTrue(icon.getToolTip().matches("IP: \\*:25565\nPlayers online: 2/20\nTotal memory: \\d+\nFree memory: \\d+\nMax memory: \\d+"));
		click(item(icon.getPopupMenu(), "Show console"));
		assertTrue(okno.isVisible());
		assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
		icon = minimize();
		assertFalse(okno.isVisible());
		// A single left click, given straight to the icon's first mouse listener, also brings the
		// window back.
		icon.getMouseListeners()[0].mouseClicked(new MouseEvent(okno, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON1));
		assertTrue(okno.isVisible());
		assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
	}

	@Test
	public void trayWhitelistSwitchesAndResyncsPlayers() throws Exception {
		start("Alice", "Bob", "Carol");
		Bukkit.getPlayer("Bob").setWhitelisted(true);
		click(item(minimize().getPopupMenu(), "Show console"));
		// The popup is built anew on each minimize; a player leaving afterwards must not upset it.
		TrayIcon icon = minimize();
		// Kicking Alice while this popup exists must leave the other entries working.
		click(item(icon.getPopupMenu(), "Players", "Alice", "Kick"));
		MenuItem on = item(icon.getPopupMenu(), "Enable WhiteList"), off = item(icon.getPopupMenu(), "Disable WhiteList");
		MenuItem carolAdd = item(icon.getPopupMenu(), "Players", "Carol", "Add to White List");
		MenuItem bobDelete = item(icon.getPopupMenu(), "Players", "Bob", "Delete from White List");
		// While the whitelist is off, Disable and every per-player whitelist item are greyed.
		assertFalse(carolAdd.isEnabled() || bobDelete.isEnabled() || off.isEnabled());
		click(on);
		assertTrue(Bukkit.hasWhitelist());
		assertFalse(on.isEnabled());
		// The same item objects change state, so the popup is updated in place. Carol, not
		// whitelisted, may now be added, and Bob may be deleted.
		assertTrue(off.isEnabled() && carolAdd.isEnabled() && bobDelete.isEnabled());
		assertFalse(item(icon.getPopupMenu(), "Players", "Carol", "Delete from White List").isEnabled());
		assertFalse(item(icon.getPopupMenu(), "Players", "Bob", "Add to White List").isEnabled());
		click(off);
		assertFalse(Bukkit.hasWhitelist());
		assertTrue(on.isEnabled());
		assertFalse(off.isEnabled() || carolAdd.isEnabled() || bobDelete.isEnabled());
	}

	@Test
	public void trayDefaultGameModeMovesTheBold() throws Exception {
		start();
		TrayIcon icon = minimize();
		// Bold marks the current default mode, which is SURVIVAL after each start.
		assertTrue(bold(item(icon.getPopupMenu(), "Default GameMode", "SURVIVAL")));
		assertFalse(bold(item(icon.getPopupMenu(), "Default GameMode", "CREATIVE")));
		click(item(icon.getPopupMenu(), "Default GameMode", "CREATIVE"));
		assertEquals(GameMode.CREATIVE, Bukkit.getDefaultGameMode());
		assertTrue(bold(item(icon.getPopupMenu(), "Default GameMode", "CREATIVE")));
		assertFalse(bold(item(icon.getPopupMenu(), "Default GameMode", "SURVIVAL")));
	}

	@Test
	public void trayPluginItemsSwitchAndSave() throws Exception {
		start();
		JavaPlugin other = new JavaPlugin();
		other.init("Other", new File(dir.getRoot(), "Other"));
		Bukkit.getPluginManager().addPlugin(other);
		Bukkit.getPluginManager().enablePlugin(other);
		// Without the timer, only the enable and disable events refresh the items.
		plugin.timer.cancel();
		TrayIcon icon = minimize();
		MenuItem disable = item(icon.getPopupMenu(), "Plugins", "Other", "Disable"), enable = item(icon.getPopupMenu(), "Plugins", "Other", "Enable");
		assertTrue(disable.isEnabled());
		assertFalse(enable.isEnabled());
		click(disable);
		assertFalse(other.isEnabled());
		assertFalse(disable.isEnabled());
		assertTrue(enable.isEnabled());
		click(enable);
		assertTrue(other.isEnabled());
		assertTrue(disable.isEnabled());
		assertFalse(enable.isEnabled());
		File yml = new File(dir.getRoot(), "Other/config.yml");
		click(item(icon.getPopupMenu(), "Plugins", "Other", "Save default config"));
		// File.length gives 0 both for an empty file and for none, so this only shows that nothing
		// was written.
		assertEquals(0, yml.length());
		Files.write(yml.toPath(), "x: 1".getBytes());
		click(item(icon.getPopupMenu(), "Plugins", "Other", "Save default config"));
		// The default config leaves the existing four bytes of "x: 1" alone.
		assertEquals(4, yml.length());
		click(item(icon.getPopupMenu(), "Plugins", "Other", "Save config"));
		// Save config rewrites the file, here leaving it empty.
		assertEquals(0, yml.length());
	}

	@Test
	public void trayPlayerSubmenuActsOnThePlayer() throws Exception {
		start("Alice", "Bob");
		Bukkit.setWhitelist(true);
		Player alice = Bukkit.getPlayer("Alice");
		Menu menu = (Menu) item(minimize().getPopupMenu(), "Players", "Alice");
		click(item(menu, "Ban"));
		assertTrue(alice.isBanned());
		// The player starts in the server's default mode, SURVIVAL, so that entry is bold.
		assertTrue(bold(item(menu, "GameMode", "SURVIVAL")));
		assertFalse(bold(item(menu, "GameMode", "ADVENTURE")));
		click(item(menu, "GameMode", "ADVENTURE"));
		assertEquals(GameMode.ADVENTURE, alice.getGameMode());
		// For each pair, clicking the enabled item acts and swaps which of the two is enabled.
		for (String[] pair : new String[][] { { "Add to White List", "Delete from White List" }, { "Op", "Deop" } }) {
			assertTrue(item(menu, pair[0]).isEnabled());
			assertFalse(item(menu, pair[1]).isEnabled());
			click(item(menu, pair[0]));
			assertFalse(item(menu, pair[0]).isEnabled());
			assertTrue(item(menu, pair[1]).isEnabled());
		}
		assertTrue(alice.isWhitelisted() && alice.isOp());
		click(item(menu, "Delete from White List"));
		click(item(menu, "Deop"));
		assertFalse(alice.isWhitelisted() || alice.isOp());
		// The labels count in halves with a comma as the decimal mark: 3,5 doubles to 7 health, 10
		// to 20 food and 2,5 to 5.
		click(item(menu, "Set health", "3,5 health"));
		assertEquals(7, alice.getHealth());
		click(item(menu, "Food level", "10 food level"));
		assertEquals(20, alice.getFoodLevel());
		click(item(menu, "Food level", "2,5 food level"));
		assertEquals(5, alice.getFoodLevel());
		click(item(menu, "Kick"));
		assertNull(Bukkit.getPlayer("Alice"));
		// Of all the actions above, only the kick writes to the log.
		assertEquals(Arrays.asList("Kicked Alice: Kicked by console!"), log);
		assertEquals(Arrays.asList("Bob"), labels((Menu) item(SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu(), "Players")));
	}

	@Test
	public void traySafeExitAndExit() throws Exception {
		start("Alice", "Bob");
		click(item(minimize().getPopupMenu(), "Safe exit"));
		assertEquals(SAFE_EXIT, log);
		assertTrue(Bukkit.isStopped());
		assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
		// Unlike closing the window, the tray's safe exit writes no config.
		assertFalse(config().exists());
		stop();
		// The log list belongs to the fixture, so it is emptied before the second run.
		log.clear();
		start("Alice", "Bob");
		click(item(minimize().getPopupMenu(), "Exit (stop server)"));
		// The plain exit only stops the server: nobody is kicked, and both players stay online.
		assertEquals(Arrays.asList("Stopping the server"), log);
		assertTrue(Bukkit.isStopped());
		assertEquals(2, Bukkit.getOnlinePlayers().length);
		assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
	}

	@Test
	public void joinAndQuitWhileInTray() throws Exception {
		start("Alice");
		TrayIcon icon = minimize();
		// The join event grows the open popup's Players menu without a new minimize.
		Player carol = Host.join("Carol");
		assertEquals(Arrays.asList("Alice", "Carol"), labels((Menu) item(icon.getPopupMenu(), "Players")));
		Host.leave(carol);
		assertEquals(Arrays.asList("Alice"), labels((Menu) item(icon.getPopupMenu(), "Players")));
	}
}
