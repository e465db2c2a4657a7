package com.cysaro.ijp.plugins;

import static org.junit.Assert.*;

import com.cysaro.dronalite.activities.ActionButtonWebview;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Test;

/** A micro app's calls of the DronaHQStorage plugin. */
public class DronaHQStoragePluginTest extends PluginTestSupport {

    private String store(CordovaWebView page, String action, String args, boolean ok) {
        return call(page, "DronaHQStorage", action, args, ok);
    }

    /** The error_message of an error answer (a JSON text in a string). */
    private static String error(String answer) throws Exception {
        return new JSONObject(text(answer)).getString("error_message");
    }

    @Test
    public void keyValueStoreOfMicroApp() throws Exception {
        ActionButtonWebview abw = openMicroApp("202", "");
        CordovaWebView page = abw.webView;
        assertEquals("2500", new JSONObject(store(page, "set", "[\"limit\",\"2500\"]", true)).getString("value"));
        assertEquals("2500", new JSONObject(store(page, "get", "[\"limit\"]", true)).getString("value"));
        store(page, "set", "[\"theme\",\"dark\",1,1]", true);
        assertEquals("dark", new JSONObject(store(page, "get", "[\"theme\",1]", true)).getString("value"));
        assertEquals("No key given.", error(store(page, "get", "[\"theme\"]", false)));
        assertEquals("[\"2500\"]", new JSONObject(store(page, "getAll", "[]", true)).getJSONArray("values").toString());
        assertEquals("No value present.", error(store(page, "set", "[\"limit\",\"\"]", false)));
        assertEquals("Value removed successfully.", new JSONObject(store(page, "remove", "[\"limit\"]", true)).getString("value"));
        assertEquals("No key given.", error(store(page, "remove", "[\"limit\"]", false)));
        assertEquals("No value present.", error(store(page, "getAll", "[]", false)));
        store(page, "clearAll", "[1]", true);
        assertEquals("No key given.", error(store(page, "get", "[\"theme\",1]", false)));
        assertEquals("0", store(page, "get", "[]", false));
    }

    @Test
    public void couchDbDocumentsOfChannelAndMicroApp() throws Exception {
        backend.store.couch.getAsJsonObject("app_docs").add("202", com.google.gson.JsonParser.parseString(
                "[{\"_id\":\"expense-policy\",\"limit_per_day\":2500,\"currency\":\"INR\"}]"));
        assertEquals("No value present.", error(store(home().cordovaWebView, "getChannelDB", "[]", false)));
        ActionButtonWebview abw = openMicroApp("202", "");
        CordovaWebView page = abw.webView;
        waitFor("documents synced", () -> answeredOk(page, "getAppDB"), 10000);
        JSONObject channel = new JSONObject(store(page, "getChannelDB", "[]", true));
        assertEquals(1, channel.getInt("total_rows"));
        assertEquals("holidays-2024", channel.getJSONArray("rows").getJSONObject(0).getString("id"));
        JSONObject appDb = new JSONObject(store(page, "getAppDB", "[]", true));
        assertEquals(2500, appDb.getJSONArray("rows").getJSONObject(0).getJSONObject("doc").getInt("limit_per_day"));
        assertEquals("team_hub_3476", new JSONObject(store(page, "getDBDetails", "[]", true)).getString("db_name"));
        assertEquals("INR", new JSONObject(store(page, "getDocument", "[\"expense-policy\"]", true)).getString("currency"));
        assertEquals(12, new JSONObject(store(page, "getDocument", "[\"holidays-2024\"]", true)).getInt("days"));
        assertEquals("The requested document was not found.", error(store(page, "getDocument", "[\"nothing\"]", false)));
    }

    private boolean answeredOk(CordovaWebView page, String action) {
        Object[] r = result(send(page, "DronaHQStorage", action, "[]"), 5000);
        return (Boolean) r[0];
    }
}
