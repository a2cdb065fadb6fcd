/*
 * Stand-in for the Bukkit server's plug-in manager (see Bukkit.java): the plug-ins with their
 * enabled flag, and the @EventHandler methods of registered listeners, called for each event.
 */
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
	private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<JavaPlugin>();
	/** Each handler as { plugin, listener, method }. */
	private final List<Object[]> handlers = new CopyOnWriteArrayList<Object[]>();

	public Plugin[] getPlugins() {
		return plugins.toArray(new Plugin[0]);
	}

	/** The host's part: a loaded plug-in, still disabled. */
	public void addPlugin(JavaPlugin plugin) {
		plugins.add(plugin);
	}

	public void enablePlugin(Plugin plugin) {
		if (!plugin.isEnabled()) {
			((JavaPlugin) plugin).setEnabled(true);
			callEvent(new PluginEnableEvent());
		}
	}

	public void disablePlugin(Plugin plugin) {
		if (plugin.isEnabled()) {
			((JavaPlugin) plugin).setEnabled(false);
			for (Object[] handler : handlers)
				if (handler[0] == plugin)
					handlers.remove(handler);
			callEvent(new PluginDisableEvent());
		}
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		for (Method method : listener.getClass().getMethods())
			if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes().length == 1)
				handlers.add(new Object[] { plugin, listener, method });
	}

	public void callEvent(Object event) {
		for (Object[] handler : handlers) {
			Method method = (Method) handler[2];
			if (method.getParameterTypes()[0].isInstance(event)) {
				try {
					method.invoke(handler[1], event);
				} catch (ReflectiveOperationException e) {
					Bukkit.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to "
							+ ((Plugin) handler[0]).getName(), e.getCause());
				}
			}
		}
	}
}
