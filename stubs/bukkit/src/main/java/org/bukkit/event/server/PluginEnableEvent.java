/* Stand-in for the Bukkit server's event of a plug-in being enabled (see Bukkit.java). */
package org.bukkit.event.server;

public class PluginEnableEvent {
}
