/* Stand-in for a plug-in as the Bukkit server sees it (see Bukkit.java). */
package org.bukkit.plugin;

public interface Plugin {
	String getName();

	boolean isEnabled();

	void saveConfig();

	void saveDefaultConfig();
}
