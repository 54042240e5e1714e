// Stand-in for the Paper API: a plug-in's config.yml as parsed by SnakeYAML.
package org.bukkit.configuration.file;

import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Concrete here; Bukkit's FileConfiguration is abstract.
 */
public class FileConfiguration extends ConfigurationSection {
    public FileConfiguration(Map<?, ?> map) { super(map); }
}
