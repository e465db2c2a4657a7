// Stand-in for org.apache.cordova.Config of the customised Apache Cordova host (no registry serves
// it): reads res/xml/config.xml, a <widget> with
//   <feature name="Service"><param name="android-package" value="fully.qualified.Plugin"/></feature>
//   <preference name="Name" value="Value"/>
// entries, into plugin entries and preferences.
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Config {
    private static final String TAG = "CordovaConfig";
    private static List<PluginEntry> pluginEntries = new ArrayList<>();
    private static CordovaPreferences preferences = new CordovaPreferences();

    public static void init(Activity activity) {
        List<PluginEntry> entries = new ArrayList<>();
        CordovaPreferences prefs = new CordovaPreferences();
        int id = activity.getResources().getIdentifier("config", "xml", activity.getPackageName());
        if (id == 0) {
            Log.e(TAG, "res/xml/config.xml is missing");
        } else {
            XmlResourceParser xml = activity.getResources().getXml(id);
            try {
                String feature = null;
                for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = xml.getName();
                        String name = xml.getAttributeValue(null, "name");
                        if ("feature".equals(tag)) {
                            feature = name;
                        } else if ("param".equals(tag) && feature != null && "android-package".equals(name)) {
                            entries.add(new PluginEntry(feature, xml.getAttributeValue(null, "value")));
                        } else if ("preference".equals(tag) && name != null) {
                            prefs.set(name, xml.getAttributeValue(null, "value"));
                        }
                    } else if (event == XmlPullParser.END_TAG && "feature".equals(xml.getName())) {
                        feature = null;
                    }
                }
            } catch (XmlPullParserException | IOException e) {
                Log.e(TAG, "Cannot read config.xml", e);
            } finally {
                xml.close();
            }
        }
        pluginEntries = entries;
        preferences = prefs;
    }

    public static List<PluginEntry> getPluginEntries() {
        return pluginEntries;
    }

    public static CordovaPreferences getPreferences() {
        return preferences;
    }
}
