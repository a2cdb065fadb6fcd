/* Stand-in for a world of the Bukkit server (see Bukkit.java). */
package org.bukkit;

public class World {
	private final String name;

	public World(String name) {
		this.name = name;
	}

	public void save() {
		Bukkit.getLogger().info("Saving world " + name);
	}
}
