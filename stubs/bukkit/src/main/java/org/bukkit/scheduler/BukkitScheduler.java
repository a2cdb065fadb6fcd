/*
 * Stand-in for the Bukkit server's scheduler (see Bukkit.java): a task handed in waits for the
 * server's main thread, which runs it at its next tick (Host's main loop).
 */
package org.bukkit.scheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();
	private final AtomicInteger ids = new AtomicInteger();

	/** Queues the task for the main thread's next tick; returns its id. */
	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) {
		tasks.add(task);
		return ids.incrementAndGet();
	}

	/** The host's part: one tick of the main thread, which runs the queued tasks. */
	public void tick() {
		for (Runnable task; (task = tasks.poll()) != null;)
			task.run();
	}
}
