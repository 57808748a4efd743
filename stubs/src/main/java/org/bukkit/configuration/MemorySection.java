// Stand-in for the Bukkit API's MemorySection: nested sections in insertion order; absent paths fall back to the root's defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;
    /** Used on the root only. */
    protected MemorySection defaults;

    protected MemorySection() {
        root = this;
        path = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        root = parent.root;
        path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    /** The value at the path in this tree only. */
    private Object raw(String p) {
        int dot = p.indexOf('.');
        if (dot < 0) return map.get(p);
        return map.get(p.substring(0, dot)) instanceof MemorySection s ? s.raw(p.substring(dot + 1)) : null;
    }

    /** The value at the path, else the root defaults' value at the full path. */
    private Object get(String p) {
        Object v = raw(p);
        return v == null && root.defaults != null ? root.defaults.raw(path.isEmpty() ? p : path + "." + p) : v;
    }

    @Override public boolean contains(String p) { return get(p) != null; }
    @Override public boolean isSet(String p) { return raw(p) != null; }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof MemorySection s) s.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
        });
        return keys;
    }

    @Override
    public String getString(String p, String def) {
        Object v = get(p);
        return v != null ? v.toString() : def;
    }

    private double number(String p, double def) {
        Object v = get(p);
        if (v instanceof Number n) return n.doubleValue();
        try {
            return v == null ? def : Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override public String getString(String p) { return getString(p, null); }
    @Override public int getInt(String p) { return getInt(p, 0); }
    @Override public int getInt(String p, int def) { return (int) number(p, def); }
    @Override public long getLong(String p, long def) { return (long) number(p, def); }
    @Override public double getDouble(String p, double def) { return number(p, def); }
    @Override public boolean getBoolean(String p, boolean def) { return get(p) instanceof Boolean b ? b : def; }
    @Override public List<?> getList(String p) { return get(p) instanceof List<?> l ? l : null; }
    @Override public boolean isList(String p) { return get(p) instanceof List; }
    @Override public boolean isConfigurationSection(String p) { return get(p) instanceof ConfigurationSection; }
    @Override public ConfigurationSection getConfigurationSection(String p) { return get(p) instanceof ConfigurationSection s ? s : null; }

    @Override
    public List<String> getStringList(String p) {
        List<String> out = new ArrayList<>();
        if (get(p) instanceof List<?> l) l.forEach(o -> { if (o != null) out.add(o.toString()); });
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String p) {
        List<Integer> out = new ArrayList<>();
        if (get(p) instanceof List<?> l) l.forEach(o -> { if (o instanceof Number n) out.add(n.intValue()); });
        return out;
    }

    /** Sets a value (a Map becomes a section, null removes), creating the sections on the way. */
    @Override
    public void set(String p, Object value) {
        int dot = p.indexOf('.');
        if (dot >= 0) {
            String key = p.substring(0, dot);
            MemorySection s = map.get(key) instanceof MemorySection m ? m : section(key);
            s.set(p.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(p);
        } else if (value instanceof Map<?, ?> m) {
            fill(section(p), m);
        } else {
            map.put(p, value);
        }
    }

    /** A new empty section under the key. */
    private MemorySection section(String key) {
        MemorySection s = new MemorySection(this, key);
        map.put(key, s);
        return s;
    }

    /** Copies a YAML map in; a dotted key becomes nested sections, as Bukkit reads it. */
    protected static void fill(MemorySection section, Map<?, ?> values) {
        values.forEach((k, v) -> section.set(String.valueOf(k), v));
    }

    /** This section as plain nested maps, for saving. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toMap() : v));
        return out;
    }
}
