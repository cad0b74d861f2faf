// A stand-in for the Bukkit API: a plugin, as the scheduler knows it.
package org.bukkit.plugin;

/**
 * Empty here, whereas Bukkit's Plugin declares the plugin's methods.
 */
public interface Plugin {
}
