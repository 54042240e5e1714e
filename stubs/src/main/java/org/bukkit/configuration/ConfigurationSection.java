// Stand-in for the Paper API: one level of a parsed YAML file; a missing key or another type gives the default.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConfigurationSection {
    private final Map<?, ?> map;

    public ConfigurationSection(Map<?, ?> map) { this.map = map; }

    private <T> T get(String key, Class<T> type, T def) {
        // Looks the key up on this level only, whereas Bukkit reads a dotted key such as a.b as a
        // path into nested sections.
        Object value = map.get(key);
        return type.isInstance(value) ? type.cast(value) : def;
    }

    public boolean getBoolean(String key, boolean def) { return get(key, Boolean.class, def); }

    public int getInt(String key, int def) { return get(key, Number.class, def).intValue(); }

    public String getString(String key, String def) {
        Object value = map.get(key);
        return value == null || value instanceof Map || value instanceof List ? def : String.valueOf(value);
    }

    public List<String> getStringList(String key) {
        List<String> out = new ArrayList<>();
        get(key, List.class, List.of()).forEach(v -> out.add(String.valueOf(v)));
        return out;
    }

    public ConfigurationSection getConfigurationSection(String key) {
        Map<?, ?> section = get(key, Map.class, null);
        return section == null ? null : new ConfigurationSection(section);
    }

    public List<Map<?, ?>> getMapList(String key) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object v : get(key, List.class, List.of())) if (v instanceof Map<?, ?> m) out.add(m);
        return out;
    }
}
