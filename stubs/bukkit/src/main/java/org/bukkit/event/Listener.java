/* Stand-in for the Bukkit server's listener type (see Bukkit.java). */
package org.bukkit.event;

public interface Listener {
}
