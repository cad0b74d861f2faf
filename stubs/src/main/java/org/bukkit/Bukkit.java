// A stand-in for the Bukkit API: the static way to the running server.
package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
	/** The running server, set when it is made. */
	static Server server;

	/**
	 * Each new Server replaces the static one here, whereas Bukkit refuses to set a second server.
	 */
	public static Server getServer() {
		return server;
	}

	public static BukkitScheduler getScheduler() {
		return server.getScheduler();
	}
}
