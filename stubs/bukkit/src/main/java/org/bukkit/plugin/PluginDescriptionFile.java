// Stand-in for the Bukkit API: what a plug-in's plugin.yml says of it.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class PluginDescriptionFile {
    private final Map<String, Object> yml;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        if (!(loaded instanceof Map)) {
            throw new InvalidDescriptionException("plugin.yml is not a map");
        }
        yml = (Map<String, Object>) loaded;
        // Only the presence of name, version and main is checked; Bukkit also rejects a name with
        // characters other than letters, digits, spaces, underscores, dots and hyphens.
        for (String required : new String[] {"name", "version", "main"}) {
            if (yml.get(required) == null) {
                throw new InvalidDescriptionException("plugin.yml has no " + required);
            }
        }
    }

    private String text(String key) {
        Object value = yml.get(key);
        return value == null ? null : value.toString();
    }

    private List<String> list(String key) {
        Object value = yml.get(key);
        List<String> result = new ArrayList<>();
        if (value instanceof List) {
            for (Object entry : (List<?>) value) {
                result.add(entry.toString());
            }
        } else if (value != null) {
            result.add(value.toString());
        }
        return result;
    }

    public String getName() {
        // Bukkit gives the name with spaces turned into underscores; this stub returns it as
        // written.
        return text("name");
    }

    public String getVersion() {
        return text("version");
    }

    public String getMain() {
        return text("main");
    }

    public String getDescription() {
        return text("description");
    }

    public String getWebsite() {
        return text("website");
    }

    public List<String> getAuthors() {
        List<String> authors = list("author");
        authors.addAll(list("authors"));
        return authors;
    }

    public List<String> getSoftDepend() {
        return list("softdepend");
    }

    public Map<String, Map<String, Object>> getCommands() {
        Object commands = yml.get("commands");
        if (!(commands instanceof Map)) {
            return Collections.emptyMap();
        }
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        ((Map<?, ?>) commands).forEach((name, settings) ->
            result.put(name.toString(), settings instanceof Map ? (Map<String, Object>) settings : Collections.emptyMap()));
        return result;
    }
}
