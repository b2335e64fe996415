/*
 * Stand-in for Paper's PluginDescriptionFile: not the real API. A plugin.yml read with SnakeYAML.
 */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {

    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream stream) {
        // Unlike Bukkit, which throws InvalidDescriptionException when name, version or main is
        // missing, this stub accepts any file, and those getters then return the text "null".
        this.yaml = new Yaml().load(stream);
    }

    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    /** Each command's name and its aliases. */
    @SuppressWarnings("unchecked")
    public Map<String, List<String>> getCommands() {
        Map<String, List<String>> commands = new LinkedHashMap<>();
        Map<String, Map<String, Object>> raw = (Map<String, Map<String, Object>>) yaml.getOrDefault("commands", Map.of());
        raw.forEach((name, values) -> commands.put(name, values == null
                ? List.of() : (List<String>) values.getOrDefault("aliases", List.of())));
        return commands;
    }

    /** Each permission's default: true, false, op or not op. */
    @SuppressWarnings("unchecked")
    public Map<String, String> getPermissionDefaults() {
        Map<String, String> defaults = new LinkedHashMap<>();
        Map<String, Map<String, Object>> raw = (Map<String, Map<String, Object>>) yaml.getOrDefault("permissions", Map.of());
        raw.forEach((name, values) -> defaults.put(name,
                String.valueOf(values == null ? "op" : values.getOrDefault("default", "op"))));
        return defaults;
    }
}
