/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): the custom parameters of an event: numbered slots and named extras. */
package com.lenovo.lps.reaper.sdk.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class ParamMap {
    private final TreeMap<Integer, String[]> slots = new TreeMap<>();
    private final LinkedHashMap<String, String> extras = new LinkedHashMap<>();

    public ParamMap put(int index, String name, String value) {
        slots.put(index, new String[] { name, value });
        return this;
    }

    public ParamMap putExtra(String name, String value) {
        extras.put(name, value);
        return this;
    }

    public void putExtras(Map<String, String> params) {
        extras.putAll(params);
    }

    public String getName(int index) {
        String[] slot = slots.get(index);
        return slot == null ? "" : slot[0];
    }

    public String getValue(int index) {
        String[] slot = slots.get(index);
        return slot == null ? "" : slot[1];
    }

    public Map<String, String> getExtraParams() {
        return extras;
    }

    public boolean isEmpty() {
        return slots.isEmpty() && extras.isEmpty();
    }

    public void clear() {
        slots.clear();
        extras.clear();
    }

    public ParamMap copy() {
        ParamMap copy = new ParamMap();
        copy.slots.putAll(slots);
        copy.extras.putAll(extras);
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, String[]> e : slots.entrySet()) {
            sb.append(e.getKey()).append(':').append(e.getValue()[0]).append('=').append(e.getValue()[1]).append(';');
        }
        return sb.append(extras).toString();
    }
}
