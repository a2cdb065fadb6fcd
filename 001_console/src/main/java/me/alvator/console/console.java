/*
 * Replaces the server's text console with a Swing window and, on minimize, a system-tray menu, all
 * run from a Bukkit plugin. onLoad builds the frame, restores its bounds from a four-line config
 * file, sends System.out, System.err and the server logger into one HTML label, and hands typed
 * commands to the server's main thread. When the tray is supported, minimizing builds a popup with
 * player, plugin, whitelist and default-gamemode menus, hides the frames and sets isActivity.
 * While that flag is set, a 100 ms timer and the join, quit and plugin enable/disable handlers
 * refresh the tooltip and menu states through odswiez. Parallel lists tie each player's whitelist
 * items to their name. Closing the window saves the bounds, players and worlds, kicks everyone and
 * shuts the server down.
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
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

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

/**
 * Registers itself as its own event listener in onEnable; the Swing window is built before that,
 * in onLoad.
 */
public class console extends JavaPlugin implements Listener {
	
	/**
	 * Drives odswiez every 100 ms; created and started in the constructor.
	 */
	Timer timer;
	int d = 0;
	/**
	 * Lines come from several threads at once: each is appended under the component tree's lock,
	 * which Swing takes too, so that no read-append-write loses another's line.
	 */
	JLabel wyjscie;
	Image obraz;
	/**
	 * Construction time, used as the timer's first run time.
	 */
	Date start = new Date();
	
	/**
	 * Runs when the server creates the plugin, after field initializers such as pluginy have run.
	 */
	public console()
	{
		timer = new Timer(true);
		d = 0;
		// The first run is at construction time, then every 100 ms for as long as the plugin
		// lives. Its thread is a daemon, so it does not keep the server's process alive.
		timer.schedule(new RemindTask(), start, 100);
	}
	/**
	 * Runs on the timer's own thread, so odswiez reads Bukkit and updates the tray from a thread
	 * that is neither Swing's nor the server's.
	 */
	class RemindTask extends TimerTask {
		public void run()
		{
			odswiez();
		}
	}
	/**
	 * Builds a timestamp of the form [hh:mm:ss.mmm dd.MM.yyyy] from the JVM's default calendar;
	 * each field is a zero-padded string.
	 */
	public String calend()
	{
		GregorianCalendar g = new GregorianCalendar();
    	String dzien = g.get(Calendar.DAY_OF_MONTH) + "";
    	// A single digit gets one leading zero: day 4 becomes "04", while 12 stays as is.
    	dzien = ((dzien.length() < 2) ? "0" : "") + dzien;
    	String miesiac = (1 + g.get(Calendar.MONTH)) + "";
    	miesiac = ((miesiac.length() < 2) ? "0" : "") + miesiac;
    	String rok = g.get(Calendar.YEAR) + "";
    	rok = ((rok.length() < 2) ? "0" : "") + rok;
    	String godzina = g.get(Calendar.HOUR_OF_DAY) + "";
    	godzina = ((godzina.length() < 2) ? "0" : "") + godzina;
    	String minuta = g.get(Calendar.MINUTE) + "";
    	minuta = ((minuta.length() < 2) ? "0" : "") + minuta;
    	String sekunda = g.get(Calendar.SECOND) + "";
    	sekunda = ((sekunda.length() < 2) ? "0" : "") + sekunda;
    	String milisekunda = g.get(Calendar.MILLISECOND) + "";
    	// Three passes pad milliseconds to width three: 7 becomes "07" then "007", and 45 becomes
    	// "045" on the first pass, after which the later passes see length 3 and add nothing.
    	milisekunda = ((milisekunda.length() < 3) ? "0" : "") + milisekunda;
    	milisekunda = ((milisekunda.length() < 3) ? "0" : "") + milisekunda;
    	milisekunda = ((milisekunda.length() < 3) ? "0" : "") + milisekunda;
    	return "[" + godzina + ":" + minuta + ":" + sekunda + "." + milisekunda + " " + dzien + "." + miesiac + "." + rok + "]";
	}
	
	/**
	 * Returns null for null. Replaces the five HTML-special characters so text shows literally in
	 * the label: "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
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
	 * Resolves the path relative to this class's package on the classpath. If the resource is
	 * missing, it prints to System.err and returns null; once onLoad has redirected System.err,
	 * that message shows as a red [ERROR] line.
	 */
	protected static Image createImage(String path, String description) {
        URL imageURL = console.class.getResource(path);
        if (imageURL == null) {
            System.err.println("Resource not found: " + path);
            return null;
        } else {
            return (new ImageIcon(imageURL, description)).getImage();
        }
    }

	/**
	 * Builds the console before the plugin is enabled. The frame is shown at a default size first,
	 * saved bounds may then override it, and components and listeners are added next. The output
	 * streams are redirected last, because their writers need the label and scroll pane to exist.
	 */
	public void onLoad()
	{
		JFrame ramka = new JFrame();
		ramka.show();
		ramka.setSize(800, 600);
		// Centers an 800x600 frame: on a 1920x1080 screen the corner lands at 560,240.
		ramka.setLocation((int)Toolkit.getDefaultToolkit().getScreenSize().getWidth() / 2 - 400, (int)Toolkit.getDefaultToolkit().getScreenSize().getHeight() / 2 -300);
		try{
			String poprzednie = "";
			// Reads the file named config in the data folder. A missing file, too few lines or a
			// non-numeric line falls into the empty catches below and leaves the centered default;
			// an empty file splits to one empty string, and parseInt of that throws
			// NumberFormatException.
			FileReader plik = new FileReader(this.getDataFolder() + File.separator + "config");
			BufferedReader czytnik = new BufferedReader(plik);
			String c = "";
			while((c = czytnik.readLine()) != null)
			{
				// Blank lines are skipped, so only the first four non-blank lines count.
				if(!c.equalsIgnoreCase(""))
					poprzednie += c + '\n';
			}
			czytnik.close();
			// Goes to the original standard output, since the redirection happens later in this
			// method.
			System.out.println(poprzednie);
			String[] calosc = poprzednie.split("\n");
			// Order is x, y, width, height, the same as windowClosing writes. If only the width
			// fails to parse, the location is already applied and the size stays at the default.
			ramka.setLocation(Integer.parseInt(calosc[0]), Integer.parseInt(calosc[1]));
			ramka.setSize(Integer.parseInt(calosc[2]), Integer.parseInt(calosc[3]));
		}
		catch(ArrayIndexOutOfBoundsException ex)
		{
		}
		catch(NumberFormatException ex)
		{
		}
		catch(FileNotFoundException ex)
		{
		}
		catch(IOException ex)
		{
		}
		ramka.setIconImage(createImage("images/icon.gif", "icon"));
		// Closing the frame is this plugin's shutdown path. Because no close operation is set,
		// JFrame's default hides the frame while this handler runs.
		ramka.addWindowListener(new WindowListener(){

			@Override
			public void windowActivated(WindowEvent arg0) {}
			@Override
			public void windowClosed(WindowEvent arg0) {}
			@Override
			public void windowClosing(WindowEvent arg0) {
				try{
				// Writes the same four-line format that onLoad reads back, in the data folder, which a
				// fresh install may not have yet.
				getDataFolder().mkdir();
				PrintWriter plik = new PrintWriter(getDataFolder() + File.separator + "config");
				plik.println((int)ramka.getLocation().getX());
				plik.println((int)ramka.getLocation().getY());
				plik.println((int)ramka.getSize().getWidth());
				plik.println((int)ramka.getSize().getHeight());
				plik.close();
				}catch(IOException Ex){}
				Bukkit.broadcastMessage("Saving players...");
				Bukkit.savePlayers();
				Bukkit.broadcastMessage("Kick all players...");
				for(Player p : Bukkit.getOnlinePlayers())
				{
					p.kickPlayer("Server closed!");
				}
				Bukkit.broadcastMessage("Saving all worlds...");
				for(World w : Bukkit.getWorlds())
				{
					w.save();
				}
				Bukkit.broadcastMessage("Stoppig the server...");
				Bukkit.shutdown();
			}
			@Override
			public void windowDeactivated(WindowEvent arg0) {}
			@Override
			public void windowDeiconified(WindowEvent arg0) {}
			// Runs on every minimize and builds a new tray icon and popup from the current server
			// state. Without tray support it returns, and the frame just stays minimized.
			@Override
			public void windowIconified(WindowEvent arg0) {
				if (!SystemTray.isSupported()) {
		            return;
		        }
				// Re-read so the Plugins menu and the wylacznik/wlacznik arrays cover plugins
				// present now, not only those seen at construction.
				pluginy = Bukkit.getPluginManager().getPlugins();
				getDataFolder().mkdir();
				final PopupMenu popup = new PopupMenu();
		        // Replaces the shared field that odswiez writes the tooltip to.
		        trayIcon = new TrayIcon(createImage("images/icon.gif", "tray icon"));
		        final SystemTray tray = SystemTray.getSystemTray();
		       
		        final MenuItem wlaS = new MenuItem("Enable WhiteList");
		        final MenuItem wldS = new MenuItem("Disable WhiteList");
		        // Only one item of the pair is enabled at a time, matching the current whitelist
		        // state.
		        wlaS.setEnabled(!Bukkit.hasWhitelist());
		        wldS.setEnabled(Bukkit.hasWhitelist());
		        wlaS.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent arg0) {
						Bukkit.setWhitelist(true);
						wlaS.setEnabled(!Bukkit.hasWhitelist());
				        wldS.setEnabled(Bukkit.hasWhitelist());
				        // zaladuj then brings every player's Add/Delete items in line with the new
				        // whitelist state.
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
		        // The bold font marks the default action; font is taken from the command field
		        // further down in onLoad.
		        pokazItem.setFont(new Font(font.getFontName(), Font.BOLD, font.getSize()));
		        MenuItem zatrzymajItem = new MenuItem("Exit (stop server)");
		        zatrzymajItem.addActionListener(new ActionListener(){

					@Override
					public void actionPerformed(ActionEvent e) {
						// This item removes the icon and calls shutdown with no explicit save or
						// kick first, unlike Safe exit.
						tray.remove(trayIcon);
						Bukkit.shutdown();
					}
		        	
		        });
		        // gm must exist before wypelnijTryby, which adds its items to it.
		        gm = new Menu("Default GameMode");
		        wypelnijTryby();
		        MenuItem saveExitItem = new MenuItem("Safe exit");
		        saveExitItem.addActionListener(new ActionListener(){
		        	@Override
		        	public void actionPerformed(ActionEvent e) {
		        		Bukkit.broadcastMessage("Saving players...");
		        		Bukkit.savePlayers();
		        		Bukkit.broadcastMessage("Kick all players...");
		        		for(Player p : Bukkit.getOnlinePlayers())
		        		{
		        			p.kickPlayer("Server closed!");
		        		}
		        		Bukkit.broadcastMessage("Saving all worlds...");
		        		for(World w : Bukkit.getWorlds())
		        		{
		        			w.save();
		        		}
		        		tray.remove(trayIcon);
		        		Bukkit.broadcastMessage("Stoppig the server...");
		        		Bukkit.shutdown();
		        	}
		        });
		        gracze = new Menu("Players");
		        // The previous popup's player submenus and items go with it.
		        menuGraczy.clear();
		        nazwyGraczy.clear();
		        wlaczone.clear();
		        wylaczone.clear();
		        pluginyMenu = new Menu("Plugins");
		        pluginyMenu.removeAll();
		        // Both arrays are sized to the plugin count just read, which keeps odswiez's
		        // shared index in range.
		        wylacznik = new MenuItem[pluginy.length];
		        wlacznik = new MenuItem[pluginy.length];
		        // Seeds one submenu for each player already online; players who join later are
		        // added by onJoin.
		        Player[] gracze2 = Bukkit.getOnlinePlayers();
		        for(int i = 0; i < gracze2.length; i++)
		        {
		        	utworzGracz(gracze2[i]);
		        }
		        
		        for(int i = 0; i < pluginy.length; i++)
		        {
		        	final Menu plugin = new Menu(pluginy[i].getName());
		        	wylacznik[i] = new MenuItem("Disable");
		        	wlacznik[i] = new MenuItem("Enable");
		        	
		        	// Captured as a final local so each listener acts on its own plugin rather
		        	// than on the loop index.
		        	final Plugin plug = pluginy[i];
		        	wlacznik[i].setEnabled(!pluginy[i].isEnabled());
		        	wylacznik[i].setEnabled(pluginy[i].isEnabled());
		        	// These items only call the plugin manager. Their enabled states are re-synced
		        	// by odswiez, which runs on the resulting enable/disable events and on the
		        	// timer.
		        	wylacznik[i].addActionListener(new ActionListener(){

  						@Override
  						public void actionPerformed(ActionEvent e) {
  							Bukkit.getPluginManager().disablePlugin(plug);
  						}
		        		
		        	});
		        	wlacznik[i].addActionListener(new ActionListener(){

  						@Override
  						public void actionPerformed(ActionEvent e) {
  							Bukkit.getPluginManager().enablePlugin(plug);
  						}
		        		
		        	});
		        	MenuItem save = new MenuItem("Save config");
		        	save.addActionListener(new ActionListener(){

  						@Override
  						public void actionPerformed(ActionEvent e) {
  							plug.saveConfig();
  						}
		        		
		        	});
		        	MenuItem saved = new MenuItem("Save default config");
		        	saved.addActionListener(new ActionListener(){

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
		        // Clearing isActivity stops odswiez and the join/quit handlers from updating a
		        // tray that has been removed.
		        pokazItem.addActionListener(new ActionListener() {
		            @Override
		            public void actionPerformed(ActionEvent arg0) {
		            	ramka.show();
	                	ramka.setState(JFrame.NORMAL);
	                	tray.remove(trayIcon);
	                	isActivity = false;
		            }
		        });
		        // Set before odswiez() so the tooltip is filled at once. From now on the timer and
		        // the join/quit handlers keep the tray menus updated.
		        isActivity = true;
		        odswiez();
		        trayIcon.addMouseListener(new MouseListener(){

					@Override
					public void mouseClicked(MouseEvent arg0) {
						// Only a left click restores the window; the popup menu set below handles
						// the right click.
						if(MouseEvent.BUTTON1 == arg0.getButton())
		                {
		                	isActivity = false;
		                	ramka.show();
		                	ramka.setState(JFrame.NORMAL);
		                	tray.remove(trayIcon);
		                }
					}

					@Override
					public void mouseEntered(MouseEvent arg0) {}

					@Override
					public void mouseExited(MouseEvent arg0) {}

					@Override
					public void mousePressed(MouseEvent arg0) {}

					@Override
					public void mouseReleased(MouseEvent arg0) {}
		        	
		        });
		        trayIcon.setPopupMenu(popup);
		        try {
	                // If the tray rejects the icon, the method returns before hiding anything, so
	                // the console window stays reachable.
	                tray.add(trayIcon);
	            } catch (AWTException e) {
	                return;
	            }
		        // Hides every frame of this application, including the console, but not the tray
		        // icon's own window. Clicking the tray icon or using "Show console" brings it back.
		        Window[] okna = JFrame.getWindows();
				for(int j = 0; j < okna.length; j++)
					if(okna[j] instanceof JFrame)
						okna[j].hide();
				
			}
			@Override
			public void windowOpened(WindowEvent arg0) {
				System.out.println("opened");
			}
		});
		ramka.setTitle("Minecraft Server");
		// The label holds the whole log as one growing HTML string. The leading "<html>" makes
		// Swing render the text as HTML, and every writer appends a paragraph to it.
		wyjscie = new JLabel();
		JScrollPane sc = new JScrollPane(wyjscie);
		wyjscie.setText("<html>");
		wyjscie.setVerticalAlignment(SwingConstants.TOP);
		ramka.getContentPane().add(sc);
		// Each arrow or wheel step scrolls 20 pixels.
		sc.getVerticalScrollBar().setUnitIncrement(20);
		sc.getHorizontalScrollBar().setUnitIncrement(20);
		final JTextField poleKom = new JTextField();
		font = poleKom.getFont();
		// The gray foreground marks placeholder text; focusGained checks this colour to tell the
		// placeholder from typed text.
		poleKom.setForeground(new Color(127, 127, 127));
		poleKom.setText("Write a command here...");
		poleKom.setFont(new Font(font.getFontName(), Font.ITALIC, font.getSize()));
		ramka.getContentPane().add(poleKom, BorderLayout.SOUTH);
		poleKom.addFocusListener(new FocusListener(){
			@Override
			public void focusGained(FocusEvent e) {
				// Compares RGB values, so only the placeholder is cleared; text typed earlier
				// survives a refocus.
				if(poleKom.getForeground().getRGB() == new Color(127, 127, 127).getRGB())
				{
					poleKom.setText("");
					poleKom.setForeground(Color.BLACK);
				}
				poleKom.setFont(font);
			}

			@Override
			public void focusLost(FocusEvent e) {
				// An empty field gets its gray italic placeholder back when it loses focus.
				if(poleKom.getText().equalsIgnoreCase(""))
				{
					poleKom.setForeground(new Color(127, 127, 127));
					poleKom.setText("Write a command here...");
					poleKom.setFont(new Font(font.getFontName(), Font.ITALIC, font.getSize()));
				}
			}
		});
		poleKom.addKeyListener(new KeyListener(){
			@Override
			public void keyPressed(KeyEvent arg0) {
			}

			@Override
			public void keyReleased(KeyEvent arg0) {
				// On Enter the field is cleared before dispatch, and the echo is
				// added before the command output. The command itself runs on the server's main
				// thread, at its next tick.
				if(arg0.getKeyCode() == KeyEvent.VK_ENTER)
				{
					final String komenda = poleKom.getText();
					poleKom.setText("");
					synchronized(wyjscie.getTreeLock())
					{
						// Echoes the command underlined after ">". escapeHtml makes typed markup
						// such as "<b>" appear as literal text.
						wyjscie.setText(wyjscie.getText() + "\n<p>><u>" + escapeHtml(komenda) + "</u></p>");
					}
					JScrollBar vertical = sc.getVerticalScrollBar();
					// Adding a large amount to the maximum scrolls to the bottom, because the
					// scroll bar's model clamps the value to its range.
					vertical.setValue(vertical.getMaximum() + 100000000);
					Bukkit.getScheduler().scheduleSyncDelayedTask(console.this, new Runnable(){
						@Override
						public void run() {
							// The console sender runs the command with the server console's
							// permissions.
							Bukkit.dispatchCommand(Bukkit.getConsoleSender(), komenda);
						}
					});
				}
			}

			@Override
			public void keyTyped(KeyEvent arg0) {
			}
			
		});
		// Backs System.out: each non-empty chunk becomes an [INFO] paragraph stamped by calend.
		// Text reaches the label only through the array form of write.
		PrintStream strumienKonsoli = new PrintStream(new OutputStream(){
			@Override
			public void write(int b) {
			}
			@Override
			public void write(byte[] b, int off, int dl)
			{
				// Decoded with the platform's default charset.
				String t = new String(b,off,dl);
				// println hands the text and its line break in one chunk: the trailing line break is
				// dropped, and a chunk that is only a line break is skipped
				if(t.endsWith("\n"))
					t = t.substring(0, t.length()-1);
				if(!t.isEmpty())
				{
					synchronized(wyjscie.getTreeLock())
					{
						wyjscie.setText(wyjscie.getText() + "\n<p> " + calend() + " [INFO] <b>" + escapeHtml(t) + "</b></p>" );
					}
					JScrollBar vertical = sc.getVerticalScrollBar();
					vertical.setValue(vertical.getMaximum()+100000000);
				}
			}
		});
		// Backs System.err the same way, but tags lines [ERROR] and shows them in red.
		PrintStream strumienKonsoli2 = new PrintStream(new OutputStream(){
			@Override
			public void write(int b) {
			}
			@Override
			public void write(byte[] b, int off, int dl)
			{
				String t = new String(b,off,dl);
				if(t.endsWith("\n"))
					t = t.substring(0, t.length()-1);
				if(!t.isEmpty())
				{
					synchronized(wyjscie.getTreeLock())
					{
						wyjscie.setText(wyjscie.getText() + "\n<p> " + calend() + " [ERROR] " + "<font color=red><b>" + escapeHtml(t) + "</b></font></p>" );
					}
					JScrollBar vertical = sc.getVerticalScrollBar();
					vertical.setValue(vertical.getMaximum()+100000000);
				}
			}
		});
        // Redirected only now, after the label and scroll pane that both writers use exist.
        System.setOut(strumienKonsoli);
        System.setErr(strumienKonsoli2);
		JFrame gracze = new JFrame();
		gracze.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		gracze.setTitle("Player");
		// Every property change on the label, including each setText, scrolls to the bottom. This
		// also covers the logger handler below, which does not scroll itself.
		wyjscie.addPropertyChangeListener(new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent arg0) {
				JScrollBar vertical = sc.getVerticalScrollBar();
				vertical.setValue(vertical.getMaximum() + 100000000);
			}
	         
		});
		// Each record from the server logger becomes a paragraph with its level, source class and
		// method, and message. getMessage gives the raw message, without parameters filled in.
		Bukkit.getLogger().addHandler(new Handler(){
			@Override
			public void close() throws SecurityException {}
			@Override
			public void flush() {}
			@Override
			public void publish(LogRecord arg0) {
				synchronized(wyjscie.getTreeLock())
				{
					wyjscie.setText(wyjscie.getText() + "\n<p>" + calend() + " [" + escapeHtml(arg0.getLevel().getName()) + "]" + " [" + escapeHtml(arg0.getSourceClassName()) + " - " + escapeHtml(arg0.getSourceMethodName()) + "] <b>" + escapeHtml(arg0.getMessage()) + "</b></p>");	
				}
			}
			
		});
		// Resizes after all components are in place, which makes the frame lay them out again; a
		// width of 800 becomes 799.
		ramka.setSize((int)ramka.getSize().getWidth()-1, (int)ramka.getSize().getHeight());
	}
	/**
	 * Registers the join, quit and plugin enable/disable handlers; the UI already exists from
	 * onLoad.
	 */
	public void onEnable()
	{
		Bukkit.getPluginManager().registerEvents(this, this);
	}
 	/**
 	 * Called from the timer thread and from the event handlers. While the tray is up, it rewrites
 	 * the tooltip and re-syncs each plugin's Enable/Disable pair; otherwise it does nothing.
 	 */
 	public void odswiez()
	{
		if(isActivity)
		{
			// An empty server IP is shown as "*", so the tooltip reads for example "IP: *:"
			// followed by the port.
			String ip = "".equals(Bukkit.getIp()) ? "*" : Bukkit.getIp();
			trayIcon.setToolTip("IP: " + ip + ":" + Bukkit.getPort() + "\nPlayers online: " + Bukkit.getOnlinePlayers().length + "/" + Bukkit.getMaxPlayers() + "\nTotal memory: " + Runtime.getRuntime().totalMemory()
					+ "\nFree memory: " + Runtime.getRuntime().freeMemory() + "\nMax memory: " + Runtime.getRuntime().maxMemory());
			// Walks pluginy and the two item arrays with one index; they were sized together when
			// the tray popup was built.
			for(int i = 0; i < pluginy.length; i++)
			{
	        	wlacznik[i].setEnabled(!pluginy[i].isEnabled());
	        	wylacznik[i].setEnabled(pluginy[i].isEnabled());
			}
		}
	}
 	@EventHandler
	public synchronized void onQuit(PlayerQuitEvent e)
	{
		odswiez();
		if(isActivity)
		{
			
			String nazwa = e.getPlayer().getName();
			// The backward scan keeps lower indices valid after a removal at q, so no entry is
			// skipped.
			for(int q = menuGraczy.size() - 1; q >= 0; q--)
			{
				Menu jedno = menuGraczy.get(q);
				if(nazwa.equals(jedno.getLabel()))
				{
					menuGraczy.remove(q);
					gracze.remove(jedno);
				}
			}
			int usun = -1;
			// If a name appears more than once, the last match is removed.
			for(int i = 0; i < nazwyGraczy.size(); i++)
			{
				if((nazwyGraczy.get(i).equals(e.getPlayer().getName())))
					usun = i;
			}
			if(usun != -1)
			{
				nazwyGraczy.remove(usun);
				wylaczone.remove(usun);
				wlaczone.remove(usun);
			}
		}
	}
	@EventHandler
	public void onDis(PluginDisableEvent e)
	{
		odswiez();
	}
	@EventHandler
	public void onEna(PluginEnableEvent e)
	{
		odswiez();
	}
	@EventHandler
	public void onJoin(PlayerJoinEvent e)
	{
		odswiez();
		if(isActivity)
		{
			utworzGracz(e.getPlayer());
		}
	}
	/**
	 * Builds one player's submenu, adds it to the Players menu and to menuGraczy, and appends the
	 * player to the parallel whitelist lists.
	 */
	public synchronized Menu utworzGracz(final Player gracz)
	{
		Menu gracz3 = new Menu(gracz.getName());
		MenuItem ban = new MenuItem("Ban");
		MenuItem kick = new MenuItem("Kick");
		MenuItem op = new MenuItem("Op");
		MenuItem deop = new MenuItem("Deop");
		MenuItem wla = new MenuItem("Add to White List");
		Menu gamemode = new Menu("GameMode");
		// One item per game mode. The player's current mode is bolded by comparing getValue.
		final GameMode[] gm2 = GameMode.values();
		for(int i = 0; i < gm2.length; i++)
		{
			final MenuItem pole = new MenuItem(gm2[i].name());
			// punkt holds this iteration's index, so each listener sets its own mode.
			final int punkt = i;
			if(gracz.getGameMode().getValue() == gm2[punkt].getValue())
			{
				pole.setFont(new Font(font.getFontName(), Font.BOLD, font.getSize()));
			}
				pole.addActionListener(new ActionListener(){
					@Override
					public void actionPerformed(ActionEvent e) {
						gracz.setGameMode(gm2[punkt]);
						
					}
				});
				
				gamemode.add(pole);
		}
		final MenuItem wld = new MenuItem("Delete from White List");
		MenuItem zmutuj = new MenuItem("Mute");
		
		Menu zycie = new Menu("Set health");
		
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
		
		// Zycie and Glod get a step from 0 to 20 and the player. The labels show half the step
		// with a decimal comma, so step 7 reads "3,5 health".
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
		
		// These three appends keep the parallel lists aligned. Adding to one without the others
		// shifts every later index used by zaladuj and onQuit.
		op.setEnabled(!gracz.isOp());
		deop.setEnabled(gracz.isOp());
		wlaczone.add(wla);
		wylaczone.add(wld);
		nazwyGraczy.add(gracz.getName());
		// With the whitelist off, both items are disabled, the same as zaladuj does.
		if(Bukkit.hasWhitelist())
		{
			wla.setEnabled(!gracz.isWhitelisted());
			wld.setEnabled(gracz.isWhitelisted());
		}
		else
		{
			wla.setEnabled(false);
			wld.setEnabled(false);
		}
		wla.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				gracz.setWhitelisted(true);
				wla.setEnabled(!gracz.isWhitelisted());
				wld.setEnabled(gracz.isWhitelisted());
			}
			
		});
		wld.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				gracz.setWhitelisted(false);
				wla.setEnabled(!gracz.isWhitelisted());
				wld.setEnabled(gracz.isWhitelisted());
			}
			
		});
		op.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				gracz.setOp(true);
				op.setEnabled(!gracz.isOp());
				deop.setEnabled(gracz.isOp());
			}
			
		});
		deop.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				gracz.setOp(false);
				op.setEnabled(!gracz.isOp());
				deop.setEnabled(gracz.isOp());
			}
			
		});
		
		ban.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				gracz.setBanned(true);
			}
			
		});
		
		kick.addActionListener(new ActionListener(){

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
		// Added both to the current Players menu and to menuGraczy, where onQuit finds it by
		// label.
		gracze.add(gracz3);
		menuGraczy.add(gracz3);
		return gracz3;
	}
	/**
	 * Fills gm with one item per game mode and bolds the server default. Picking an item sets the
	 * default, empties gm and calls this method again, so the bold moves to the new choice.
	 */
	public void wypelnijTryby()
	{
		final GameMode[] pola = GameMode.values();
		for(int i = 0; i < pola.length; i++)
		{
			MenuItem gma = new MenuItem(pola[i].name());
			final int pol = i;
			if(Bukkit.getDefaultGameMode().getValue() == pola[i].getValue())
				gma.setFont(new Font(font.getFontName(), Font.BOLD, font.getSize()));
			gma.addActionListener(new ActionListener(){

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
	 * Re-syncs every player's whitelist items through the parallel lists, looking each stored name
	 * up with Bukkit.getPlayer.
	 */
	public synchronized void zaladuj()
	{
		if(!Bukkit.hasWhitelist())
		{
			for(int i = 0; i < nazwyGraczy.size(); i++)
			{
				wylaczone.get(i).setEnabled(false);
				wlaczone.get(i).setEnabled(false);
			}
		}
		else
		{
			for(int i = 0; i < nazwyGraczy.size(); i++)
			{
				// A whitelisted player gets only Delete enabled; any other player gets only Add
				// enabled.
				if(Bukkit.getPlayer(nazwyGraczy.get(i)).isWhitelisted())
				{
					wylaczone.get(i).setEnabled(true);
					wlaczone.get(i).setEnabled(false);
				}
				else
				{
					wlaczone.get(i).setEnabled(true);
					wylaczone.get(i).setEnabled(false);
				}
			}
		}
	}
	/**
	 * Runs at construction, before the constructor body. The tray setup re-reads the list, and
	 * odswiez() walks it in step with wylacznik and wlacznik, so all three must have the same
	 * length.
	 */
	Plugin[] pluginy = Bukkit.getPluginManager().getPlugins();
	/**
	 * True while the tray icon is shown; it gates the tray updates in odswiez, onJoin and onQuit.
	 */
	boolean isActivity = false;
	/**
	 * Disable items, one per plugin, at the same index as pluginy.
	 */
	MenuItem[] wylacznik;
	/**
	 * Enable items, one per plugin, at the same index as pluginy.
	 */
	MenuItem[] wlacznik;
	/**
	 * Player submenus currently in the Players menu, searched by label in onQuit.
	 */
	List<Menu> menuGraczy = new ArrayList<Menu>();
	List<MenuItem> wylaczone = new ArrayList<MenuItem>();
	List<MenuItem> wlaczone = new ArrayList<MenuItem>();
	/**
	 * The Default GameMode submenu, emptied and refilled in place by wypelnijTryby.
	 */
	Menu gm;
	/**
	 * nazwyGraczy, wlaczone and wylaczone are parallel by index: entry i of each belongs to the
	 * same player. They are emptied together when the tray popup is rebuilt, appended together in
	 * utworzGracz and removed together in onQuit. Joins and quits come on the server's thread while
	 * zaladuj runs on the Swing thread, so those three methods are synchronized.
	 */
	List<String> nazwyGraczy = new ArrayList<String>();
	/**
	 * The tray's Players menu; a new one is created on each minimize.
	 */
	Menu gracze;
	Menu pluginyMenu;
	TrayIcon trayIcon;
	/**
	 * The command field's base font; every bold and italic variant in this class is derived from
	 * it.
	 */
	Font font = null;
}
