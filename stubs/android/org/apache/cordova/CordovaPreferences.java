// Stand-in for org.apache.cordova.CordovaPreferences of the customised Apache Cordova host (no
// registry serves it): name/value settings of the web view (config.xml <preference> entries and
// values the hosts set, e.g. AppendUserAgent).
package org.apache.cordova;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CordovaPreferences {
    private final Map<String, String> values = new HashMap<>();

    public void set(String name, String value) {
        values.put(name.toLowerCase(Locale.ENGLISH), value);
    }

    public String getString(String name, String defaultValue) {
        String value = values.get(name.toLowerCase(Locale.ENGLISH));
        return value != null ? value : defaultValue;
    }
}
