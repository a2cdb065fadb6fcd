/* Stand-in for an online player of the Bukkit server, keeping the state the menus change (see Bukkit.java). */
package org.bukkit.entity;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Host;

public class Player {
	private final String name;
	private GameMode gameMode = Bukkit.getDefaultGameMode();
	private boolean op, whitelisted, banned;
	private int health = 20, foodLevel = 20;

	public Player(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public InetSocketAddress getAddress() {
		// Always the loopback address with port 0 in this stub, unlike Bukkit, which gives the
		// player's own remote address.
		return new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
	}

	public void kickPlayer(String reason) {
		Bukkit.getLogger().info("Kicked " + name + ": " + reason);
		Host.leave(this);
	}

	public boolean isBanned() {
		return banned;
	}

	public void setBanned(boolean value) {
		banned = value;
	}

	public GameMode getGameMode() {
		return gameMode;
	}

	public void setGameMode(GameMode mode) {
		gameMode = mode;
	}

	public boolean isOp() {
		return op;
	}

	public void setOp(boolean value) {
		op = value;
	}

	public boolean isWhitelisted() {
		return whitelisted;
	}

	public void setWhitelisted(boolean value) {
		whitelisted = value;
	}

	public int getHealth() {
		return health;
	}

	public void setHealth(int value) {
		health = value;
	}

	public int getFoodLevel() {
		return foodLevel;
	}

	public void setFoodLevel(int value) {
		foodLevel = value;
	}
}
