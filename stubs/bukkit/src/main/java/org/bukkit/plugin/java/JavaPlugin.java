/* Stand-in for the Bukkit server's base of a plug-in's main class (see Bukkit.java). */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class JavaPlugin implements Plugin {
	private String name;
	private File dataFolder;
	private boolean enabled;

	/** The host's part: names the plug-in and gives it its data folder, before onLoad. */
	public final void init(String name, File dataFolder) {
		this.name = name;
		this.dataFolder = dataFolder;
	}

	public String getName() {
		return name;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** Switches the plug-in; switching it on calls onEnable. */
	public final void setEnabled(boolean value) {
		enabled = value;
		if (value)
			onEnable();
	}

	public void onLoad() {
	}

	public void onEnable() {
	}

	/** Writes config.yml into the data folder; the stand-in keeps no values, so it is empty. */
	public void saveConfig() {
		dataFolder.mkdirs();
		try {
			new FileOutputStream(new File(dataFolder, "config.yml")).close();
		} catch (IOException e) {
			Bukkit.getLogger().log(Level.SEVERE, "Could not save config.yml of " + name, e);
		}
	}

	public void saveDefaultConfig() {
		if (!new File(dataFolder, "config.yml").exists())
			saveConfig();
	}
}
