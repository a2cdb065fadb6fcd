/* Stand-in for the Bukkit server's game modes (see Bukkit.java). */
package org.bukkit;

public enum GameMode {
	SURVIVAL(0), CREATIVE(1), ADVENTURE(2), SPECTATOR(3);

	private final int value;

	GameMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
