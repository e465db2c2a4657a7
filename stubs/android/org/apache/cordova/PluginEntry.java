// Stand-in for org.apache.cordova.PluginEntry of the customised Apache Cordova host (no registry
// serves it): one <feature> of res/xml/config.xml (service name and plugin class).
package org.apache.cordova;

public class PluginEntry {
    public final String service;
    public final String pluginClass;

    public PluginEntry(String service, String pluginClass) {
        this.service = service;
        this.pluginClass = pluginClass;
    }
}
