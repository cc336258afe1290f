package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.calendar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parser of vCalendar/iCalendar text into components (VCALENDAR, VEVENT, VALARM, ...) holding
 * properties with parameters. Folded lines (a line break followed by a space or tab) are joined.
 */
final class ICalendar {

    private ICalendar() {
    }

    static class FormatException extends Exception {
        FormatException(String msg) {
            super(msg);
        }
    }

    static class Parameter {
        final String name;
        final String value;

        Parameter(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    static class Property {
        private final String mName;
        private final Map<String, List<Parameter>> mParams = new LinkedHashMap<String, List<Parameter>>();
        private String mValue;

        Property(String name) {
            mName = name;
        }

        String getName() {
            return mName;
        }

        String getValue() {
            return mValue;
        }

        Parameter getFirstParameter(String name) {
            List<Parameter> list = mParams.get(name);
            return list == null || list.isEmpty() ? null : list.get(0);
        }

        void addParameter(Parameter param) {
            List<Parameter> list = mParams.get(param.name);
            if (list == null) {
                list = new ArrayList<Parameter>();
                mParams.put(param.name, list);
            }
            list.add(param);
        }
    }

    static class Component {
        private final String mName;
        private final Component mParent;
        private List<Component> mChildren;
        private final Map<String, List<Property>> mProps = new LinkedHashMap<String, List<Property>>();

        Component(String name, Component parent) {
            mName = name;
            mParent = parent;
        }

        String getName() {
            return mName;
        }

        /** The sub-components, or null when there are none. */
        List<Component> getComponents() {
            return mChildren;
        }

        /** All properties of that name, or null when there are none. */
        List<Property> getProperties(String name) {
            return mProps.get(name);
        }

        Property getFirstProperty(String name) {
            List<Property> list = mProps.get(name);
            return list == null || list.isEmpty() ? null : list.get(0);
        }

        void addChild(Component child) {
            if (mChildren == null) {
                mChildren = new ArrayList<Component>();
            }
            mChildren.add(child);
        }

        void addProperty(Property prop) {
            List<Property> list = mProps.get(prop.getName());
            if (list == null) {
                list = new ArrayList<Property>();
                mProps.put(prop.getName(), list);
            }
            list.add(prop);
        }
    }

    /**
     * Parses text that must start (after blank lines) with BEGIN:VCALENDAR.
     */
    static Component parseCalendar(String text) throws FormatException {
        Component root = parseComponent(text);
        if (root == null || !"VCALENDAR".equals(root.getName())) {
            throw new FormatException("Expected VCALENDAR");
        }
        return root;
    }

    private static Component parseComponent(String text) throws FormatException {
        if (text == null) {
            throw new FormatException("no text");
        }
        String unfolded = text.replace("\r\n ", "").replace("\r\n\t", "").replace("\n ", "").replace("\n\t", "");
        String[] lines = unfolded.split("\r\n|\n|\r");
        Component root = null;
        Component current = null;
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n];
            if (line.trim().length() == 0) {
                continue;
            }
            Property prop = parseLine(line);
            Parameter enc = prop.getFirstParameter("ENCODING");
            if (enc != null && "QUOTED-PRINTABLE".equalsIgnoreCase(enc.value)) {
                while (prop.mValue.endsWith("=") && n + 1 < lines.length) {
                    prop.mValue = prop.mValue.substring(0, prop.mValue.length() - 1) + lines[++n];
                }
            }
            String upper = prop.getName();
            if ("BEGIN".equals(upper)) {
                Component child = new Component(prop.getValue().trim().toUpperCase(java.util.Locale.US), current);
                if (current == null) {
                    if (root != null) {
                        break;
                    }
                    root = child;
                } else {
                    current.addChild(child);
                }
                current = child;
            } else if ("END".equals(upper)) {
                if (current == null) {
                    throw new FormatException("END without BEGIN");
                }
                current = current.mParent;
                if (current == null) {
                    break;
                }
            } else {
                if (current == null) {
                    throw new FormatException("Expected BEGIN, got " + line);
                }
                current.addProperty(prop);
            }
        }
        return root;
    }

    /**
     * "NAME;P1=v1;P2=\"v;2\":value" into a property; a line without a colon is a name with an
     * empty value.
     */
    private static Property parseLine(String line) throws FormatException {
        int i = 0;
        int len = line.length();
        while (i < len && line.charAt(i) != ';' && line.charAt(i) != ':') {
            i++;
        }
        Property prop = new Property(line.substring(0, i).trim().toUpperCase(java.util.Locale.US));
        while (i < len && line.charAt(i) == ';') {
            int start = ++i;
            boolean quoted = false;
            while (i < len) {
                char c = line.charAt(i);
                if (c == '"') {
                    quoted = !quoted;
                } else if (!quoted && (c == ';' || c == ':')) {
                    break;
                }
                i++;
            }
            String param = line.substring(start, i);
            int eq = param.indexOf('=');
            String name = (eq < 0 ? param : param.substring(0, eq)).trim().toUpperCase(java.util.Locale.US);
            String value = eq < 0 ? null : param.substring(eq + 1);
            if (value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            if (value == null) {
                // vCalendar 1.0 allows a bare parameter value, e.g. ";QUOTED-PRINTABLE".
                value = name;
                name = ("QUOTED-PRINTABLE".equals(name) || "BASE64".equals(name)) ? "ENCODING" : "TYPE";
            }
            prop.addParameter(new Parameter(name, value));
        }
        prop.mValue = i < len ? line.substring(i + 1) : "";
        return prop;
    }
}
