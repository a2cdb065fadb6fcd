/*
 * Stand-in for the Bukkit server's start, the host's part only: loads the plug-in jar on the class
 * path from its plugin.yml, gives it the data folder plugins/<name>, one world, and lets the
 * players named on the command line join. Its main thread then runs the scheduler's tasks until the
 * server is shut down, and the process ends.
 */
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class Host {
	private Host() {
	}

	public static void main(String[] players) throws Exception {
		start(new File("plugins"), players);
		// This thread is the server's main thread: each tick runs the tasks handed to the scheduler.
		while (!Bukkit.stopped) {
			Bukkit.scheduler.tick();
			Thread.sleep(100);
		}
		System.exit(0);
	}

	/** Starts a fresh server in the plugins folder: load, world, enable, then the players join. */
	public static JavaPlugin start(File plugins, String... players) throws Exception {
		Bukkit.players.clear();
		Bukkit.worlds.clear();
		Bukkit.pluginManager = new PluginManager();
		Bukkit.scheduler = new BukkitScheduler();
		// What the server logs also goes to the standard err it has before a plug-in redirects it.
		Bukkit.logger = Logger.getAnonymousLogger();
		Bukkit.logger.setUseParentHandlers(false);
		Bukkit.logger.addHandler(new ConsoleHandler());
		Bukkit.defaultGameMode = GameMode.SURVIVAL;
		Bukkit.whitelist = false;
		Bukkit.stopped = false;
		// "key: value" lines read as properties, ':' being a separator there too.
		Properties yml = new Properties();
		try (InputStream in = Host.class.getClassLoader().getResourceAsStream("plugin.yml")) {
			yml.load(in);
		}
		File folder = new File(plugins, yml.getProperty("name"));
		folder.mkdirs();
		JavaPlugin plugin = (JavaPlugin) Class.forName(yml.getProperty("main")).newInstance();
		plugin.init(yml.getProperty("name"), folder);
		plugin.onLoad();
		Bukkit.worlds.add(new World("world"));
		Bukkit.pluginManager.addPlugin(plugin);
		Bukkit.pluginManager.enablePlugin(plugin);
		for (String name : players)
			join(name);
		return plugin;
	}

	public static Player join(String name) {
		Player player = new Player(name);
		Bukkit.players.add(player);
		Bukkit.pluginManager.callEvent(new PlayerJoinEvent(player, name + " joined the game"));
		return player;
	}

	public static void leave(Player player) {
		if (Bukkit.players.remove(player))
			Bukkit.pluginManager.callEvent(new PlayerQuitEvent(player, player.getName() + " left the game"));
	}
}
