/* Stand-in for the Bukkit server's event of a player leaving (see Bukkit.java). */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent {
	private final Player player;
	private final String quitMessage;

	public PlayerQuitEvent(Player player, String quitMessage) {
		this.player = player;
		this.quitMessage = quitMessage;
	}

	public Player getPlayer() {
		return player;
	}

	public String getQuitMessage() {
		return quitMessage;
	}
}
