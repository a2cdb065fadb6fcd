/*
 * Stand-in for the Bukkit server, not the real one: only the calls the console plug-ins make, on
 * real state kept in memory. What a server prints goes through getLogger(). Host is its start.
 */
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
	static final List<Player> players = new CopyOnWriteArrayList<Player>();
	static final List<World> worlds = new CopyOnWriteArrayList<World>();
	static final CommandSender console = new CommandSender("CONSOLE");
	static PluginManager pluginManager = new PluginManager();
	static BukkitScheduler scheduler = new BukkitScheduler();
	static Logger logger = Logger.getLogger("Minecraft");
	static GameMode defaultGameMode = GameMode.SURVIVAL;
	static boolean whitelist;
	static volatile boolean stopped;

	private Bukkit() {
	}

	public static Player[] getOnlinePlayers() {
		return players.toArray(new Player[0]);
	}

	public static Player getPlayer(String name) {
		for (Player player : players)
			if (player.getName().equalsIgnoreCase(name))
				return player;
		return null;
	}

	public static List<World> getWorlds() {
		return new ArrayList<World>(worlds);
	}

	public static int broadcastMessage(String message) {
		logger.info(message);
		return players.size();
	}

	public static void savePlayers() {
		logger.info("Saving players");
	}

	/** Disables every plug-in and marks the server stopped; Host's main then ends the process. */
	public static void shutdown() {
		for (Plugin plugin : pluginManager.getPlugins())
			pluginManager.disablePlugin(plugin);
		logger.info("Stopping the server");
		stopped = true;
	}

	public static boolean isStopped() {
		return stopped;
	}

	public static boolean hasWhitelist() {
		return whitelist;
	}

	public static void setWhitelist(boolean value) {
		whitelist = value;
	}

	public static GameMode getDefaultGameMode() {
		return defaultGameMode;
	}

	public static void setDefaultGameMode(GameMode mode) {
		defaultGameMode = mode;
	}

	public static String getIp() {
		return "";
	}

	public static int getPort() {
		return 25565;
	}

	public static int getMaxPlayers() {
		return 20;
	}

	public static PluginManager getPluginManager() {
		return pluginManager;
	}

	public static BukkitScheduler getScheduler() {
		return scheduler;
	}

	/** The stand-in has no commands of its own: it logs the line it got. */
	public static boolean dispatchCommand(CommandSender sender, String commandLine) {
		logger.info(sender.getName() + " issued server command: " + commandLine);
		return false;
	}

	public static CommandSender getConsoleSender() {
		return console;
	}

	public static Logger getLogger() {
		return logger;
	}
}
