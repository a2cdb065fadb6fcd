/* Stand-in for a command sender of the Bukkit server, such as its console (see Bukkit.java). */
package org.bukkit.command;

public class CommandSender {
	private final String name;

	public CommandSender(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
