/*
 * Turns a Bukkit server plugin into a desktop window that shows the server's output and accepts
 * commands, with a system tray mode for controlling the server. onLoad builds the frame, sends
 * System.out, System.err and the Bukkit logger into an HTML label, and wires menus that toggle the
 * whitelist, set the default game mode and shut the server down. Minimizing the window swaps it
 * for a tray icon whose popup lists online players and plugins. While that icon is shown,
 * isActivity is true, and the timer, the join and quit handlers and odswiez() keep the tooltip
 * and menu states current. Window position and size are written to a four-line config file in
 * the data folder on every exit path and read back on load.
 */
package me.alvator.console;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class console extends JavaPlugin implements Listener
{
	/**
	 * Fires every 100 ms from the moment of construction and calls odswiez() on the timer's own
	 * thread, not the Swing event thread. That thread is a daemon, so it does not keep the server's
	 * process alive.
	 */
	Timer timer;
	int d = 0;
	/**
	 * HTML label holding the whole console history; every output path appends one paragraph to its
	 * text. Lines come from several threads at once: each is appended under the component tree's
	 * lock, which Swing takes too, so that no read-append-write loses another's line.
	 */
	JLabel wyjscie;
	Image obraz;
	Date start = new Date();
	/**
	 * Field initializers, including isActivity = false and pluginy, run before this body, so the
	 * first timer tick sees the tray inactive and odswiez() does nothing until the window is
	 * minimized.
	 */
	public console() {
		timer = new Timer(true);
        d = 0;
        timer.schedule(new RemindTask(), start, 100);
	}
	class RemindTask extends TimerTask {
		@Override
		public void run() {
			odswiez();
		}
	}
	
	// Timestamp in the form [HH:mm:ss.SSS dd.MM.yyyy]
	public String calend()
	{
		// Pads each field to two digits and the milliseconds to three. Example: at 9:05:03.007 on
		// 4 March the parts become 09, 05, 03, 007, 04 and 03.
		GregorianCalendar c = new GregorianCalendar();
		String day = c.get(Calendar.DATE) + "";
		day = (day.length() < 2 ? "0" : "") + day;
		String month = (c.get(Calendar.MONTH) + 1) + "";
		month = (month.length() < 2 ? "0" : "") + month;
		String year = c.get(Calendar.YEAR) + "";
		year = (year.length() < 2 ? "0" : "") + year;
		String hour = c.get(Calendar.HOUR_OF_DAY) + "";
		hour = (hour.length() < 2 ? "0" : "") + hour;
		String min = c.get(Calendar.MINUTE) + "";
		min = (min.length() < 2 ? "0" : "") + min;
		String sec = c.get(Calendar.SECOND) + "";
		sec = (sec.length() < 2 ? "0" : "") + sec;
		// Three guarded prepends give at most three digits: 7 becomes 07, then 007, and the third
		// check leaves it alone; 45 becomes 045; 123 is unchanged.
		String ms = c.get(Calendar.MILLISECOND) + "";
		ms = (ms.length() < 3 ? "0" : "") + ms;
		ms = (ms.length() < 3 ? "0" : "") + ms;
		ms = (ms.length() < 3 ? "0" : "") + ms;
		return "[" + hour + ":" + min + ":" + sec + "." + ms + " " + day + "." + month + "." + year + "]";
	}
	
	/**
	 * Keeps arbitrary text from being read as markup in the label's HTML by replacing the five
	 * markup characters with entities, so a<b becomes a&lt;b. String.valueOf turns a null argument
	 * into the text null rather than throwing.
	 */
	private static String escapeHtml(String text) {
		String s = String.valueOf(text);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Resolves the path relative to this class's package on the class path. When the resource is
	 * missing, it prints a message to System.err and returns null.
	 */
	protected static Image createImage(String path, String description) {
		URL imageURL = console.class.getResource(path);
		if (imageURL == null) {
			System.err.println("Resource not found: " + path);
			return null;
		} else
			return (new ImageIcon(imageURL, description)).getImage();
	}
	
	/**
	 * Runs when Bukkit loads the plugin, before onEnable, and builds the whole window. The font
	 * field and the output redirection that other methods depend on are set up here.
	 */
	public void onLoad() {
		// If the system look and feel can't be set, the failure is ignored and Swing keeps its
		// default one.
		try {
			UIManager
					.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException
				| IllegalAccessException | UnsupportedLookAndFeelException e1) {
		}
		final JFrame ramka = new JFrame();
		// The frame is made visible before its size, position and contents are set. The one-pixel
		// resize at the end of this method makes it lay out what was added later.
		ramka.show();
		ramka.setSize(800, 600);
		// The default placement centers an 800x600 window: on a 1920x1080 screen the corner lands
		// at 560, 240. A valid config overrides this below.
		ramka.setLocation(
				(int) Toolkit.getDefaultToolkit()
						.getScreenSize().getWidth() / 2 - 400,
				(int) Toolkit.getDefaultToolkit()
						.getScreenSize().getHeight() / 2 - 300);
		// The config file holds the window x, y, width and height, one per line
		try {
			// Blank lines are dropped, so empty lines may separate the four numbers.
			String poprzednie = "";
			FileReader reader = new FileReader(getDataFolder()
					+ File.separator + "config");
			BufferedReader br = new BufferedReader(reader);
			String line = "";
			while ((line = br.readLine()) != null) {
				if (!line.equalsIgnoreCase("")) {
					poprzednie += line + '\n';
				}
			}
			br.close();
			// System.out is not redirected yet, so this echo goes to the server's original output,
			// not the label.
			System.out.println(poprzednie);
			String[] calosc = poprzednie.split("\n");
			// A missing file, a read failure, fewer than four lines or a non-numeric entry is
			// swallowed below. If x and y parse but a size line fails, the loaded position is kept
			// with the default size.
			ramka.setLocation(Integer.parseInt(calosc[0]),
					Integer.parseInt(calosc[1]));
			ramka.setSize(Integer.parseInt(calosc[2]),
					Integer.parseInt(calosc[3]));
		} catch (ArrayIndexOutOfBoundsException e) {
		} catch (NumberFormatException e1) {
		} catch (FileNotFoundException e3) {
		} catch (IOException e2) {
		}
		
		ramka.setIconImage(createImage("images/icon.gif",
				"icon"));
		JMenuBar mb = new JMenuBar();
		JMenu serwer = new JMenu("Server");
		mb.add(serwer);
		JMenuItem wll = new JMenuItem("Enable WhiteList");
		JMenuItem wlw = new JMenuItem("Disable WhiteList");
		final JMenuItem ks = new JMenuItem("Kill server");
		final JMenuItem ex = new JMenuItem("Exit");
		final JMenuItem exs = new JMenuItem("Safe exit");
		// Kill server saves the geometry and ends the JVM at once, without Bukkit.shutdown and
		// without saving players or worlds.
		ks.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				try {
					// Overwrites the config with x, y, width and height, one per line, the same
					// format the loading code reads, in the data folder, made first as a fresh
					// install may not have it yet. A failure to open the file is ignored and the
					// exit goes ahead.
					getDataFolder().mkdir();
					PrintWriter plik = new PrintWriter(getDataFolder()
							+ File.separator + "config");
					plik.println((int) ramka.getLocation().getX());
					plik.println((int) ramka.getLocation().getY());
					plik.println((int) ramka.getSize().getWidth());
					plik.println((int) ramka.getSize().getHeight());
					plik.close();
				} catch (IOException e) {

				}
				System.exit(0);
			}
		});
		// Exit asks Bukkit to shut down, then calls System.exit as soon as that call returns.
		ex.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg2) {
				try {
					getDataFolder().mkdir();
					PrintWriter plik = new PrintWriter(getDataFolder()
							+ File.separator + "config");
					plik.println((int) ramka.getLocation().getX());
					plik.println((int) ramka.getLocation().getY());
					plik.println((int) ramka.getSize().getWidth());
					plik.println((int) ramka.getSize().getHeight());
					plik.close();
				} catch (IOException e) {
				}
				Bukkit.shutdown();
				System.exit(0);
			}
		});
		// Safe exit saves players, kicks everyone, saves each world and then calls
		// Bukkit.shutdown; it never calls System.exit itself.
		exs.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					getDataFolder().mkdir();
					PrintWriter plik = new PrintWriter(getDataFolder()
							+ File.separator + "config");
					plik.println((int) ramka.getLocation().getX());
					plik.println((int) ramka.getLocation().getY());
					plik.println((int) ramka.getSize().getWidth());
					plik.println((int) ramka.getSize().getHeight());
					plik.close();
				} catch (IOException e1) {
				}
				Bukkit.broadcastMessage("Saving players...");
				Bukkit.savePlayers();
				Bukkit.broadcastMessage("Kick all players...");
				for (Player gracz2 : Bukkit.getOnlinePlayers()) {
					gracz2.kickPlayer("Server closed!");
				}
				Bukkit.broadcastMessage("Saving all worlds...");
				for (World world : Bukkit.getWorlds()) {
					world.save();
				}
				Bukkit.broadcastMessage("Stoppig the server...");
				Bukkit.shutdown();
			}
		});
		// One radio item per GameMode, grouped so only one shows as selected. None is preselected,
		// and choosing one sets the server's default game mode.
		ButtonGroup bg = new ButtonGroup();
		List<JRadioButtonMenuItem> rbmi = new ArrayList<JRadioButtonMenuItem>();
		for (final GameMode gametype : GameMode.values()) {
			JRadioButtonMenuItem jrbm = new JRadioButtonMenuItem(
					gametype.toString());
			jrbm.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					Bukkit.setDefaultGameMode(gametype);
				}
			});
			bg.add(jrbm);
			rbmi.add(jrbm);
		}
		// Exactly one of the two whitelist items is enabled: the one that would change the current
		// state.
		if (Bukkit.hasWhitelist() == false) {
			wll.setEnabled(true);
			wlw.setEnabled(false);
		} else {
			wll.setEnabled(false);
			wlw.setEnabled(true);
		}
		wll.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The state is read back after the change, so the menu shows what the server
				// actually reports.
				Bukkit.setWhitelist(true);
				if (Bukkit.hasWhitelist() == false) {
					wll.setEnabled(true);
					wlw.setEnabled(false);
				} else {
					wll.setEnabled(false);
					wlw.setEnabled(true);
				}
			}
		});
		wlw.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				Bukkit.setWhitelist(false);
				if (Bukkit.hasWhitelist() == false) {
					wll.setEnabled(true);
					wlw.setEnabled(false);
				} else {
					wll.setEnabled(false);
					wlw.setEnabled(true);
				}
			}
		});
		serwer.add(wll);
		serwer.add(wlw);
		serwer.add(new JSeparator());
		for (JRadioButtonMenuItem jrbmi : rbmi) {
			serwer.add(jrbmi);
		}
		serwer.add(new JSeparator());
		serwer.add(ks);
		serwer.add(ex);
		serwer.add(exs);
		ramka.setJMenuBar(mb);
		ramka.addWindowListener(new WindowListener() {
			@Override
			public void windowActivated(WindowEvent arg0) {
			}

			@Override
			public void windowClosed(WindowEvent arg0) {
			}

			// Closing the window saves the geometry, then runs the same save, kick, save-worlds
			// and shutdown sequence as Safe exit.
			@Override
			public void windowClosing(WindowEvent arg0) {
				try {
					getDataFolder().mkdir();
					PrintWriter plik = new PrintWriter(getDataFolder()
							+ File.separator + "config");
					plik.println((int) ramka.getLocation().getX());
					plik.println((int) ramka.getLocation().getY());
					plik.println((int) ramka.getSize().getWidth());
					plik.println((int) ramka.getSize().getHeight());
					plik.close();
				} catch (IOException e) {
				}
				Bukkit.broadcastMessage("Saving players...");
				Bukkit.savePlayers();
				Bukkit.broadcastMessage("Kick all players...");
				for (Player gracz : Bukkit.getOnlinePlayers()) {
					gracz.kickPlayer("Server closed!");
				}
				Bukkit.broadcastMessage("Saving all worlds...");
				for (World world : Bukkit.getWorlds()) {
					world.save();
				}
				Bukkit.broadcastMessage("Stoppig the server...");
				Bukkit.shutdown();
			}

			@Override
			public void windowDeactivated(WindowEvent arg0) {
			}

			@Override
			public void windowDeiconified(WindowEvent arg0) {
			}

			// Minimizing swaps the window for a tray icon. The popup is rebuilt from scratch each
			// time from the current plugin list and online players. Nothing happens when the
			// platform has no system tray.
			@Override
			public void windowIconified(WindowEvent e) {
				if (!SystemTray.isSupported()) {
					return;
				}
				// The plugin list is refreshed here and the two item arrays below are sized to it,
				// so odswiez() can walk all three with the same index.
				pluginy = Bukkit.getPluginManager().getPlugins();
				getDataFolder().mkdir();
				PopupMenu popup = new PopupMenu();
				trayIcon = new TrayIcon(createImage("images/icon.gif",
						"tray icon"));
				final SystemTray tray = SystemTray.getSystemTray();
				final MenuItem wlaS = new MenuItem("Enable WhiteList");
				final MenuItem wldS = new MenuItem("Disable WhiteList");
				wlaS.setEnabled(!Bukkit.hasWhitelist());
				wldS.setEnabled(Bukkit.hasWhitelist());
				wlaS.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent arg0) {
						Bukkit.setWhitelist(true);
						wlaS.setEnabled(!Bukkit.hasWhitelist());
						wldS.setEnabled(Bukkit.hasWhitelist());
						zaladuj();
					}
				});
				wldS.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent arg0) {
						Bukkit.setWhitelist(false);
						wlaS.setEnabled(!Bukkit.hasWhitelist());
						wldS.setEnabled(Bukkit.hasWhitelist());
						zaladuj();
					}
				});
				MenuItem pokazItem = new MenuItem("Show console");
				// Reads the font field, which onLoad sets from the command field before the window
				// can be minimized.
				pokazItem.setFont(new Font(font.getFontName(), Font.BOLD,
						font.getSize()));
				MenuItem zatrzymajItem = new MenuItem("Exit (stop server)");
				zatrzymajItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						tray.remove(trayIcon);
						Bukkit.shutdown();
					}
				});
				// gm must be assigned first, because wypelnijTryby() fills it.
				gm = new Menu("Default GameMode");
				wypelnijTryby();
				MenuItem saveExitItem = new MenuItem("Safe exit");
				saveExitItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent arg2) {
						Bukkit.broadcastMessage("Saving players...");
						Bukkit.savePlayers();
						Bukkit.broadcastMessage("Kick all players...");
						for (Player gracz2 : Bukkit.getOnlinePlayers()) {
							gracz2.kickPlayer("Server closed!");
						}
						Bukkit.broadcastMessage("Saving all worlds...");
						for (World world : Bukkit.getWorlds()) {
							world.save();
						}
						tray.remove(trayIcon);
						Bukkit.broadcastMessage("Stoppig the server...");
						Bukkit.shutdown();
					}
				});
				// New Players and Plugins menus replace the previous ones, and the player lists are
				// emptied. utworzGracz adds each online player's submenu to the Players field and
				// appends to the player lists.
				gracze = new Menu("Players");
				menuGraczy.clear();
				nazwyGraczy.clear();
				wlaczone.clear();
				wylaczone.clear();
				pluginyMenu = new Menu("Plugins");
				pluginyMenu.removeAll();
				wylacznik = new MenuItem[pluginy.length];
				wlacznik = new MenuItem[pluginy.length];
				Player[] gracze2 = Bukkit.getOnlinePlayers();
				for (int playerIndex = 0; playerIndex < gracze2.length; playerIndex++) {
					utworzGracz(gracze2[playerIndex]);
				}
				for (int i = 0; i < pluginy.length; i++) {
					Menu plugin = new Menu(pluginy[i].getName());
					wylacznik[i] = new MenuItem("Disable");
					wlacznik[i] = new MenuItem("Enable");
					final Plugin plug = pluginy[i];
					wlacznik[i].setEnabled(!pluginy[i].isEnabled());
					wylacznik[i].setEnabled(pluginy[i].isEnabled());
					// The Disable and Enable items don't update their own state; odswiez() resyncs
					// them from isEnabled on every tick and every call.
					wylacznik[i].addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							Bukkit.getPluginManager().disablePlugin(plug);
						}
					});
					wlacznik[i].addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							Bukkit.getPluginManager().enablePlugin(plug);
						}
					});
					MenuItem save = new MenuItem("Save config");
					save.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							plug.saveConfig();
						}
					});
					MenuItem saved = new MenuItem("Save default config");
					saved.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							plug.saveDefaultConfig();
						}
					});
					plugin.add(wylacznik[i]);
					plugin.add(wlacznik[i]);
					plugin.addSeparator();
					plugin.add(save);
					plugin.add(saved);
					pluginyMenu.add(plugin);
				}
				popup.add(gracze);
				popup.add(pluginyMenu);
				popup.addSeparator();
				popup.add(wlaS);
				popup.add(wldS);
				popup.addSeparator();
				popup.add(gm);
				popup.addSeparator();
				popup.add(pokazItem);
				popup.addSeparator();
				popup.add(saveExitItem);
				popup.add(zatrzymajItem);
				pokazItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent arg0) {
						ramka.show();
						ramka.setState(JFrame.NORMAL);
						tray.remove(trayIcon);
						// Clearing the flag stops odswiez() and the event handlers from touching
						// the removed icon.
						isActivity = false;
					}
				});
				// Set before odswiez() so the tooltip and plugin items are filled in at once. From
				// here on, the timer and the join and quit handlers also update the tray.
				isActivity = true;
				odswiez();
				trayIcon.addMouseListener(new MouseListener() {
					@Override
					public void mouseClicked(MouseEvent arg0) {
						// Only a left click restores the window; other buttons are left to the
						// popup menu.
						if (MouseEvent.BUTTON1 == arg0.getButton()) {
							isActivity = false;
							ramka.show();
							ramka.setState(JFrame.NORMAL);
							tray.remove(trayIcon);
						}
					}

					@Override
					public void mouseEntered(MouseEvent arg0) {
					}

					@Override
					public void mouseExited(MouseEvent arg0) {
					}

					@Override
					public void mousePressed(MouseEvent arg0) {
					}

					@Override
					public void mouseReleased(MouseEvent arg0) {
					}
				});
				trayIcon.setPopupMenu(popup);
				// If the tray rejects the icon, the method returns before hiding anything, so the
				// window stays visible.
				try {
					tray.add(trayIcon);
				} catch (AWTException e1) {
					return;
				}
				// Hides every frame of the application, not just the main one, but not the tray
				// icon's own window.
				Window[] okna = Window.getWindows();
				for (int i = 0; i < okna.length; i++) {
					if (okna[i] instanceof JFrame)
						okna[i].hide();
				}
			}

			@Override
			public void windowOpened(WindowEvent arg0) {
				System.out.println("opened");
			}
		});
		ramka
				.setTitle("Minecraft Server - Console in window v1.1 by exampledev (http://plugins.example/console)");
		// The leading <html> makes JLabel render the accumulated text as HTML, so each appended
		// <p> becomes its own line.
		wyjscie = new JLabel();
		final JScrollPane sc = new JScrollPane(wyjscie);
		wyjscie.setText("<html>");
		wyjscie.setVerticalAlignment(SwingConstants.TOP);
		ramka.getContentPane().add(sc);
		// Twenty pixels per scroll step in both directions.
		sc.getVerticalScrollBar().setUnitIncrement(20);
		sc.getHorizontalScrollBar().setUnitIncrement(20);
		final JTextField poleKom = new JTextField();
		// Remembers the field's normal font. The placeholder uses an italic copy of it and the
		// menus use bold copies.
		font = poleKom.getFont();
		// The grey foreground marks the placeholder state; focusGained tests for exactly this
		// color to decide whether to clear the text.
		poleKom.setForeground(new Color(127, 127, 127));
		poleKom.setText("Write a command here...");
		poleKom.setFont(new Font(font.getFontName(), Font.ITALIC, font.getSize()));
		ramka.getContentPane().add(poleKom, BorderLayout.SOUTH);
		poleKom.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent arg0) {
				// Text the user typed is black, so refocusing keeps it; only the grey placeholder
				// is cleared.
				if (poleKom.getForeground().getRGB() == new Color(127, 127, 127).getRGB()) {
					poleKom.setText("");
					poleKom.setForeground(Color.BLACK);
				}
				poleKom.setFont(font);
			}

			@Override
			public void focusLost(FocusEvent arg0) {
				// The placeholder comes back only when the field is left empty.
				if (poleKom.getText().equalsIgnoreCase("")) {
					poleKom.setForeground(new Color(127, 127, 127));
					poleKom.setText("Write a command here...");
					poleKom.setFont(new Font(font.getFontName(), Font.ITALIC, font.getSize()));
				}
			}
		});
		poleKom.addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent arg0) {
			}

			@Override
			public void keyReleased(KeyEvent arg0) {
				// Enter echoes the command into the log, underlined and prefixed with >, then runs
				// it as the console sender on the server's main thread, at its next tick. The field
				// is cleared first, so a second Enter sends an empty command.
				if (arg0.getKeyCode() == KeyEvent.VK_ENTER) {
					final String komenda = poleKom.getText();
					poleKom.setText("");
					synchronized (wyjscie.getTreeLock()) {
						wyjscie.setText(wyjscie.getText() + "\n<p>><u>" + escapeHtml(komenda) + "</u></p>");
					}
					Bukkit.getScheduler().scheduleSyncDelayedTask(console.this, new Runnable() {
						@Override
						public void run() {
							Bukkit.dispatchCommand(Bukkit.getConsoleSender(), komenda);
						}
					});
				}
			}

			@Override
			public void keyTyped(KeyEvent arg0) {
			}
		});
		// Replacement for System.out. Single-byte writes are discarded; each array write becomes
		// one timestamped INFO paragraph with the text in bold.
		@SuppressWarnings("resource")
		PrintStream strumienKonsoli = new PrintStream(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
			}

			@Override
			public void write(byte[] b, int off, int len) {
				String t = new String(b, off, len);
				// println hands the text and its line break in one chunk: the trailing newline is
				// dropped, and a chunk that is only a newline is skipped.
				if (t.endsWith("\n"))
					t = t.substring(0, t.length() - 1);
				if (!t.isEmpty()) {
					synchronized (wyjscie.getTreeLock()) {
						wyjscie.setText(wyjscie.getText() + "\n<p> "
								+ calend() + " [INFO] <b>" + escapeHtml(t) + "</b></p>");
					}
					(new Thread() {
						@Override
						public void run() {
							try {
								(new Robot()).delay(100);
							} catch (AWTException e) {
								e.printStackTrace();
							}
							JScrollBar vertical = sc.getVerticalScrollBar();
							vertical.setValue(vertical.getMaximum());
							vertical.revalidate();
						}
					}).start();
				}
			}
		});
		// Same as the stream above but for System.err, marking each chunk ERROR in red.
		@SuppressWarnings("resource")
		PrintStream strumienKonsoli2 = new PrintStream(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
			}

			@Override
			public void write(byte[] b, int off, int len) {
				String t = new String(b, off, len);
				if (t.endsWith("\n"))
					t = t.substring(0, t.length() - 1);
				if (!t.isEmpty()) {
					synchronized (wyjscie.getTreeLock()) {
						wyjscie
								.setText(wyjscie.getText() + "\n<p> " + calend()
										+ " [ERROR] <font color=red><b>" + escapeHtml(t) + "</b></font></p>");
					}
					(new Thread() {
						@Override
						public void run() {
							try {
								(new Robot()).delay(100);
							} catch (AWTException e) {
								e.printStackTrace();
							}
							JScrollBar vertical = sc.getVerticalScrollBar();
							vertical.setValue(vertical.getMaximum());
							vertical.revalidate();
						}
					}).start();
				}
			}
		});
		// From here on, all System.out and System.err output in the process lands in the label,
		// including createImage's error message and the opened message.
		System.setOut(strumienKonsoli);
		System.setErr(strumienKonsoli2);
		// This local frame shadows the gracze Menu field for the rest of onLoad; it is set to hide
		// when closed.
		final JFrame gracze = new JFrame();
		gracze.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		gracze.setTitle("Player");
		// Any property change on the label, including every setText, schedules another delayed
		// scroll to the bottom.
		wyjscie.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				(new Thread() {
					@Override
					public void run() {
						try {
							(new Robot()).delay(100);
						} catch (AWTException e) {
							e.printStackTrace();
						}
						JScrollBar vertical = sc.getVerticalScrollBar();
						vertical.setValue(vertical.getMaximum());
						vertical.revalidate();
					}
				}).start();
			}
		});
		// Copies each record of the Bukkit logger into the label with its level, source class and
		// method, escaping every part. getMessage gives the raw message, so parameter placeholders
		// are not filled in.
		Bukkit.getLogger().addHandler(new Handler() {
			@Override
			public void close() throws SecurityException {
			}

			@Override
			public void flush() {
			}

			@Override
			public void publish(LogRecord logr) {
				(new Thread() {
					// This first scroll runs without a delay, possibly before the text is
					// appended; the delayed thread below covers the new line.
					@Override
					public void run() {
						JScrollBar vertical = sc.getVerticalScrollBar();
						vertical.setValue(vertical.getMaximum());
						vertical.revalidate();
					}
				}).start();
				synchronized (wyjscie.getTreeLock()) {
					wyjscie.setText(wyjscie.getText() + "\n<p>" + calend() + " ["
							+ escapeHtml(logr.getLevel().getName()) + "] [" + escapeHtml(logr.getSourceClassName()) + " - "
							+ escapeHtml(logr.getSourceMethodName()) + "] <b>" + escapeHtml(logr.getMessage()) + "</b></p>");
				}
				(new Thread() {
					@Override
					public void run() {
						try {
							(new Robot()).delay(100);
						} catch (AWTException e) {
							e.printStackTrace();
						}
						JScrollBar vertical = sc.getVerticalScrollBar();
						vertical.setValue(vertical.getMaximum());
						vertical.revalidate();
					}
				}).start();
			}
		});
		// Shrinks the width by one pixel so the frame, already visible, lays out the components
		// added after show().
		ramka.setSize((int) ramka.getSize().getWidth() - 1, (int) ramka.getSize().getHeight());
	}

	public void onEnable() {
		Bukkit.getPluginManager().registerEvents(this, this);
	}

	/**
	 * Refreshes the tray while it is shown: a tooltip with address, port, player count and JVM
	 * memory in bytes, plus each plugin's Enable and Disable items. It runs every 100 ms on the
	 * timer thread and from the handlers. pluginy, wlacznik and wylacznik must have equal length,
	 * which windowIconified ensures.
	 */
	public void odswiez()  {
		if (isActivity) {
			// An empty IP setting is displayed as *.
			String ip = "".equals(Bukkit.getIp()) ? "*" : Bukkit.getIp();
			trayIcon.setToolTip( "IP: " + ip
					+ ":"
					+ Bukkit.getPort() + "\nPlayers online: "
					+ Bukkit.getOnlinePlayers().length
					+ "/"
					+ Bukkit.getMaxPlayers() + "\nTotal memory: "
					+ Runtime.getRuntime().totalMemory()
					+ "\nFree memory: "
					+ Runtime.getRuntime().freeMemory()
					+ "\nMax memory: "
					+ Runtime.getRuntime().maxMemory());
			for (int i = 0; i < pluginy.length; i++) {
				wlacznik[i].setEnabled(!pluginy[i].isEnabled());
				wylacznik[i].setEnabled(pluginy[i].isEnabled());
			}
		}
	}
	/**
	 * On quit, while the tray is shown, announces the player and removes their submenu and their
	 * entries in the three parallel lists. When the tray is hidden, only odswiez() runs.
	 */
	@EventHandler
	public synchronized void onQuit(PlayerQuitEvent e) {
		odswiez();
		if (isActivity) {
			trayIcon.displayMessage("Player " + e.getPlayer().getName() + " quit the game!",
					e.getQuitMessage() + "\nIP: " + e.getPlayer().getAddress().getAddress() + "\nHost: "
							+ e.getPlayer().getAddress().getHostName(), TrayIcon.MessageType.INFO);
			String nazwa = e.getPlayer().getName();
			// Removes every player menu whose label matches the name, going through the iterator
			// so the list can shrink during the loop.
			Iterator<Menu> iterator = menuGraczy.iterator();
			while (iterator.hasNext()) {
				Menu jedno = iterator.next();
				if (nazwa.equals(jedno.getLabel())) {
					iterator.remove();
					gracze.remove(jedno);
				}
			}
			// If the name appears more than once, the last index wins. That index is removed from
			// all three lists together to keep them aligned.
			int usun = -1;
			for (int i = 0; i < nazwyGraczy.size(); i++) {
				if (nazwyGraczy.get(i).equals(e.getPlayer().getName())) {
					usun = i;
				}
			}
			if (usun != -1) {
				nazwyGraczy.remove(usun);
				wylaczone.remove(usun);
				wlaczone.remove(usun);
			}
		}
	}
	/**
	 * Refreshes the tray state through odswiez().
	 */
	@EventHandler
	public void onDis(PluginDisableEvent e) {
		odswiez();
	}
	@EventHandler
	public void onEna(PluginEnableEvent e) {
		odswiez();
	}
	/**
	 * On join, while the tray is shown, adds the player's submenu before showing the notification.
	 */
	@EventHandler
	public void onJoin(PlayerJoinEvent e) {
		odswiez();
		if (isActivity) {
			utworzGracz(e.getPlayer());
			trayIcon.displayMessage("Player " + e.getPlayer().getName() + " joined the game!", e.getJoinMessage() + "\nIP: "
					+ e.getPlayer().getAddress().getAddress() + "\nHost: " + e.getPlayer().getAddress().getHostName(),
					TrayIcon.MessageType.INFO);
		}
	}
	/**
	 * Builds one player's submenu with ban, kick, game mode, whitelist, op, health and food items,
	 * and adds it to the Players menu and to menuGraczy. It appends the player's name and whitelist
	 * items at the same index of nazwyGraczy, wlaczone and wylaczone. The gracze Menu field and
	 * font must already be set.
	 */
	public synchronized Menu utworzGracz(final Player gracz) {
		Menu gracz3 = new Menu(gracz.getName());
		MenuItem ban = new MenuItem("Ban");
		MenuItem kick = new MenuItem("Kick");
		MenuItem op = new MenuItem("Op");
		MenuItem deop = new MenuItem("Deop");
		final MenuItem wla = new MenuItem("Add to White List");
		Menu gamemode = new Menu("GameMode");
		final GameMode[] gm2 = GameMode.values();
		for (int i = 0; i < gm2.length; i++) {
			MenuItem pole = new MenuItem(gm2[i].name());
			final int punkt = i;
			// The player's current mode is shown in bold; modes are matched by their numeric
			// value.
			if (gracz.getGameMode().getValue() == gm2[punkt].getValue()) {
				pole.setFont(new Font(font.getFontName(), Font.BOLD, font.getSize()));
			}
			pole.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					gracz.setGameMode(gm2[punkt]);
				}
			});
			gamemode.add(pole);
		}
		final MenuItem wld = new MenuItem("Delete from White List");
		Menu zycie = new Menu("Set health");
		// Labels show half the index: item n is labelled n/2, so z7 reads 3,5 and passes 7.
		MenuItem z0 = new MenuItem("0 health (kill)");
		MenuItem z1 = new MenuItem("0,5 health");
		MenuItem z2 = new MenuItem("1 health");
		MenuItem z3 = new MenuItem("1,5 health");
		MenuItem z4 = new MenuItem("2 health");
		MenuItem z5 = new MenuItem("2,5 health");
		MenuItem z6 = new MenuItem("3 health");
		MenuItem z7 = new MenuItem("3,5 health");
		MenuItem z8 = new MenuItem("4 health");
		MenuItem z9 = new MenuItem("4,5 health");
		MenuItem z10 = new MenuItem("5 health");
		MenuItem z11 = new MenuItem("5,5 health");
		MenuItem z12 = new MenuItem("6 health");
		MenuItem z13 = new MenuItem("6,5 health");
		MenuItem z14 = new MenuItem("7 health");
		MenuItem z15 = new MenuItem("7,5 health");
		MenuItem z16 = new MenuItem("8 health");
		MenuItem z17 = new MenuItem("8,5 health");
		MenuItem z18 = new MenuItem("9 health");
		MenuItem z19 = new MenuItem("9,5 health");
		MenuItem z20 = new MenuItem("10 health");
		// Each item passes its index, 0 to 20, and the player to Zycie.
		z0.addActionListener(new Zycie(0, gracz));
		z1.addActionListener(new Zycie(1, gracz));
		z2.addActionListener(new Zycie(2, gracz));
		z3.addActionListener(new Zycie(3, gracz));
		z4.addActionListener(new Zycie(4, gracz));
		z5.addActionListener(new Zycie(5, gracz));
		z6.addActionListener(new Zycie(6, gracz));
		z7.addActionListener(new Zycie(7, gracz));
		z8.addActionListener(new Zycie(8, gracz));
		z9.addActionListener(new Zycie(9, gracz));
		z10.addActionListener(new Zycie(10, gracz));
		z11.addActionListener(new Zycie(11, gracz));
		z12.addActionListener(new Zycie(12, gracz));
		z13.addActionListener(new Zycie(13, gracz));
		z14.addActionListener(new Zycie(14, gracz));
		z15.addActionListener(new Zycie(15, gracz));
		z16.addActionListener(new Zycie(16, gracz));
		z17.addActionListener(new Zycie(17, gracz));
		z18.addActionListener(new Zycie(18, gracz));
		z19.addActionListener(new Zycie(19, gracz));
		z20.addActionListener(new Zycie(20, gracz));
		zycie.add(z0);
		zycie.add(z1);
		zycie.add(z2);
		zycie.add(z3);
		zycie.add(z4);
		zycie.add(z5);
		zycie.add(z6);
		zycie.add(z7);
		zycie.add(z8);
		zycie.add(z9);
		zycie.add(z10);
		zycie.add(z11);
		zycie.add(z12);
		zycie.add(z13);
		zycie.add(z14);
		zycie.add(z15);
		zycie.add(z16);
		zycie.add(z17);
		zycie.add(z18);
		zycie.add(z19);
		zycie.add(z20);
		MenuItem g0 = new MenuItem("0 food level");
		MenuItem g1 = new MenuItem("0,5 food level");
		MenuItem g2 = new MenuItem("1 food level");
		MenuItem g3 = new MenuItem("1,5 food level");
		MenuItem g4 = new MenuItem("2 food level");
		MenuItem g5 = new MenuItem("2,5 food level");
		MenuItem g6 = new MenuItem("3 food level");
		MenuItem g7 = new MenuItem("3,5 food level");
		MenuItem g8 = new MenuItem("4 food level");
		MenuItem g9 = new MenuItem("4,5 food level");
		MenuItem g10 = new MenuItem("5 food level");
		MenuItem g11 = new MenuItem("5,5 food level");
		MenuItem g12 = new MenuItem("6 food level");
		MenuItem g13 = new MenuItem("6,5 food level");
		MenuItem g14 = new MenuItem("7 food level");
		MenuItem g15 = new MenuItem("7,5 food level");
		MenuItem g16 = new MenuItem("8 food level");
		MenuItem g17 = new MenuItem("8,5 food level");
		MenuItem g18 = new MenuItem("9 food level");
		MenuItem g19 = new MenuItem("9,5 food level");
		MenuItem g20 = new MenuItem("10 food level");
		// Food items follow the same scheme with Glod, indexes 0 to 20 labelled in halves.
		g0.addActionListener(new Glod(0, gracz));
		g1.addActionListener(new Glod(1, gracz));
		g2.addActionListener(new Glod(2, gracz));
		g3.addActionListener(new Glod(3, gracz));
		g4.addActionListener(new Glod(4, gracz));
		g5.addActionListener(new Glod(5, gracz));
		g6.addActionListener(new Glod(6, gracz));
		g7.addActionListener(new Glod(7, gracz));
		g8.addActionListener(new Glod(8, gracz));
		g9.addActionListener(new Glod(9, gracz));
		g10.addActionListener(new Glod(10, gracz));
		g11.addActionListener(new Glod(11, gracz));
		g12.addActionListener(new Glod(12, gracz));
		g13.addActionListener(new Glod(13, gracz));
		g14.addActionListener(new Glod(14, gracz));
		g15.addActionListener(new Glod(15, gracz));
		g16.addActionListener(new Glod(16, gracz));
		g17.addActionListener(new Glod(17, gracz));
		g18.addActionListener(new Glod(18, gracz));
		g19.addActionListener(new Glod(19, gracz));
		g20.addActionListener(new Glod(20, gracz));
		Menu glod = new Menu("Food level");
		glod.add(g0);
		glod.add(g1);
		glod.add(g2);
		glod.add(g3);
		glod.add(g4);
		glod.add(g5);
		glod.add(g6);
		glod.add(g7);
		glod.add(g8);
		glod.add(g9);
		glod.add(g10);
		glod.add(g11);
		glod.add(g12);
		glod.add(g13);
		glod.add(g14);
		glod.add(g15);
		glod.add(g16);
		glod.add(g17);
		glod.add(g18);
		glod.add(g19);
		glod.add(g20);
		// Op and Deop are enabled opposite each other, from the player's current op status.
		op.setEnabled(!gracz.isOp());
		deop.setEnabled(gracz.isOp());
		// These three appends must stay together: zaladuj and the quit handler use one index for
		// all three lists.
		wlaczone.add(wla);
		wylaczone.add(wld);
		nazwyGraczy.add(gracz.getName());
		// With the whitelist off, both whitelist items are disabled; zaladuj re-enables the right
		// one when the whitelist is turned on from the tray.
		if (Bukkit.hasWhitelist() == true) {
			wla.setEnabled(!gracz.isWhitelisted());
			wld.setEnabled(gracz.isWhitelisted());
		} else {
			wla.setEnabled(false);
			wld.setEnabled(false);
		}
		wla.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Re-reads the status after setting it, as the other whitelist items do.
				gracz.setWhitelisted(true);
				wla.setEnabled(!gracz.isWhitelisted());
				wld.setEnabled(gracz.isWhitelisted());
			}
		});
		wld.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				gracz.setWhitelisted(false);
				wla.setEnabled(!gracz.isWhitelisted());
				wld.setEnabled(gracz.isWhitelisted());
			}
		});
		op.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				gracz.setOp(true);
				op.setEnabled(!gracz.isOp());
				deop.setEnabled(gracz.isOp());
			}
		});
		deop.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				gracz.setOp(false);
				op.setEnabled(!gracz.isOp());
				deop.setEnabled(gracz.isOp());
			}
		});
		ban.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				gracz.setBanned(true);
			}
		});
		kick.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				gracz.kickPlayer("Kicked by console!");
			}
		});
		gracz3.add(ban);
		gracz3.add(kick);
		gracz3.addSeparator();
		gracz3.add(gamemode);
		gracz3.addSeparator();
		gracz3.add(wla);
		gracz3.add(wld);
		gracz3.addSeparator();
		gracz3.add(op);
		gracz3.add(deop);
		gracz3.addSeparator();
		gracz3.add(zycie);
		gracz3.add(glod);
		gracze.add(gracz3);
		menuGraczy.add(gracz3);
		return gracz3;
	}
	/**
	 * Fills gm with one item per game mode, the current default in bold. Choosing an item sets the
	 * default, empties gm and calls wypelnijTryby() again so the bold mark moves. gm and font must
	 * already be set.
	 */
	public void wypelnijTryby() {
		GameMode[] pola = GameMode.values();
		for (int i = 0; i < pola.length; i++) {
			MenuItem gma = new MenuItem(pola[i].name());
			final int pol = i;
			if (Bukkit.getDefaultGameMode().getValue() == pola[i].getValue()) {
				gma.setFont(new Font(font.getFontName(), Font.BOLD, font.getSize()));
			}
			gma.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					Bukkit.setDefaultGameMode(pola[pol]);
					gm.removeAll();
					wypelnijTryby();
				}
			});
			gm.add(gma);
		}
	}
	/**
	 * Resyncs every player's whitelist items with the whitelist switch. When it is off, all are
	 * disabled; otherwise only the item that would change the player's status is enabled. Relies
	 * on nazwyGraczy, wlaczone and wylaczone sharing indexes, and looks players up by name.
	 */
	public synchronized void zaladuj() {
		if (!Bukkit.hasWhitelist()) {
			for (int i = 0; i < nazwyGraczy.size(); i++) {
				wylaczone.get(i).setEnabled(false);
				wlaczone.get(i).setEnabled(false);
			}
		} else {
			for (int i = 0; i < nazwyGraczy.size(); i++) {
				if (Bukkit.getPlayer(nazwyGraczy.get(i)).isWhitelisted()) {
					wylaczone.get(i).setEnabled(true);
					wlaczone.get(i).setEnabled(false);
				} else {
					wlaczone.get(i).setEnabled(true);
					wylaczone.get(i).setEnabled(false);
				}
			}
		}
	}
	/**
	 * Captured when the plugin object is constructed and replaced with a fresh list on each
	 * minimize; wlacznik and wylacznik are indexed the same way.
	 */
	Plugin[] pluginy = Bukkit.getPluginManager().getPlugins();
	/**
	 * True only while the tray icon is shown. When it is false, odswiez() does nothing and the join
	 * and quit handlers leave the tray alone.
	 */
	boolean isActivity = false;
	MenuItem[] wylacznik;
	MenuItem[] wlacznik;
	/**
	 * Player submenus currently in the Players menu, searched by label on quit.
	 */
	List<Menu> menuGraczy = new ArrayList<Menu>();
	List<MenuItem> wylaczone = new ArrayList<MenuItem>();
	List<MenuItem> wlaczone = new ArrayList<MenuItem>();
	Menu gm;
	/**
	 * Player names, parallel to wlaczone and wylaczone: index i holds one player's name, Add item
	 * and Delete item. Joins and quits come on the server's thread while zaladuj runs on the Swing
	 * thread, so utworzGracz, onQuit and zaladuj are synchronized.
	 */
	List<String> nazwyGraczy = new ArrayList<String>();
	Menu gracze;
	Menu pluginyMenu;
	TrayIcon trayIcon;
	/**
	 * Null until onLoad reads it from the command field. wypelnijTryby(), utworzGracz and the tray
	 * menu all read it.
	 */
	Font font = null;
}
