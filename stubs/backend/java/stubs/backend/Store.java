// Stand-in for the app's backend database: the channel, users, sessions, content, inbox,
// comments, likes, bookmarks, answers and uploads, held in memory and seeded from
// stubs/backend/seed.json ("{origin}" in the seed text becomes the server's own origin).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public final class Store {
    static final long TOKEN_SECONDS = 3600;
    static final long REFRESH_MILLIS = 30L * 24 * 3600 * 1000;

    /** One signed-in device: the tokens it holds. */
    static final class Session {
        String uid, deviceId, accessToken, refreshToken;
        long refreshExpiry;
    }

    public final JsonObject channel, appMeta, appUpdate;
    public final JsonObject couch;                                         // CouchDB: db_details, channel_docs, app_docs{appId:[docs]}
    public final List<JsonObject> otherChannels, users, contents, inbox, comments, likes, bookmarks, notices, approvals;
    public final List<JsonObject> responses = new ArrayList<>(), events = new ArrayList<>(), reports = new ArrayList<>();
    public final List<JsonObject> feedback = new ArrayList<>(), recommendations = new ArrayList<>();
    public final Map<String, Session> sessions = new HashMap<>();          // access token -> session
    public final Map<String, String> samlTokens = new HashMap<>();        // one-time IdP token -> e-mail
    public final Map<String, byte[]> uploads = new HashMap<>();           // upload key -> bytes so far
    public final Map<String, String> uploadExt = new HashMap<>();
    final Map<String, Set<String>> favourites = new HashMap<>();   // uid -> "id:type"
    final Map<String, Map<String, Integer>> ratings = new HashMap<>(); // icon id -> uid -> rating
    public final Map<String, Set<String>> downloads = new HashMap<>();    // uid -> saved cids
    final Map<String, Long> polledInbox = new HashMap<>();         // uid -> last inbox id polled
    final Set<String> polledNotices = new HashSet<>();             // uid + ":" + noti_id
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000;

    Store(String seedText) {
        JsonObject seed = JsonParser.parseString(seedText).getAsJsonObject();
        channel = seed.getAsJsonObject("channel");
        appMeta = seed.getAsJsonObject("app_meta");
        appUpdate = seed.getAsJsonObject("app_update");
        otherChannels = list(seed, "other_channels");
        users = list(seed, "users");
        contents = list(seed, "contents");
        inbox = list(seed, "inbox");
        comments = list(seed, "comments");
        likes = list(seed, "likes");
        bookmarks = list(seed, "bookmarks");
        notices = list(seed, "notices");
        approvals = list(seed, "approvals");
        couch = seed.has("couch") ? seed.getAsJsonObject("couch") : new JsonObject();
    }

    private static List<JsonObject> list(JsonObject seed, String key) {
        List<JsonObject> out = new ArrayList<>();
        if (seed.has(key)) {
            for (JsonElement e : seed.getAsJsonArray(key)) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return "";
        }
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long num(String s, long fallback) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static boolean flag(JsonObject o, String key) {
        String s = str(o, key);
        return s.equals("1") || s.equalsIgnoreCase("true");
    }

    synchronized String newId() {
        return String.valueOf(++nextId);
    }

    String newToken() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    static JsonObject find(List<JsonObject> rows, String key, String value) {
        for (JsonObject row : rows) {
            if (str(row, key).equalsIgnoreCase(value)) {
                return row;
            }
        }
        return null;
    }

    JsonObject user(String uid) {
        return uid.isEmpty() ? null : find(users, "uid", uid);
    }

    JsonObject userByEmail(String email) {
        return email.isEmpty() ? null : find(users, "user_email", email.trim());
    }

    JsonObject content(String cid) {
        return cid.isEmpty() ? null : find(contents, "cid", cid);
    }

    Session session(String accessToken) {
        return accessToken == null ? null : sessions.get(accessToken);
    }

    Session sessionForDevice(String deviceId) {
        for (Session s : sessions.values()) {
            if (s.deviceId.equals(deviceId)) {
                return s;
            }
        }
        return null;
    }

    /** Signs the user in on a device: replaces that device's session and counts the device. */
    Session signIn(String uid, String deviceId) {
        Session old = sessionForDevice(deviceId);
        if (old != null) {
            sessions.remove(old.accessToken);
        }
        Session s = new Session();
        s.uid = uid;
        s.deviceId = deviceId;
        issue(s);
        if (!polledInbox.containsKey(uid)) {
            polledInbox.put(uid, maxInboxId(uid));
        }
        return s;
    }

    void issue(Session s) {
        sessions.remove(s.accessToken);
        s.accessToken = newToken();
        s.refreshToken = newToken();
        s.refreshExpiry = System.currentTimeMillis() + REFRESH_MILLIS;
        sessions.put(s.accessToken, s);
    }

    int deviceCount(String uid, String deviceId) {
        Set<String> devices = new HashSet<>();
        for (Session s : sessions.values()) {
            if (s.uid.equals(uid) && !s.deviceId.equals(deviceId)) {
                devices.add(s.deviceId);
            }
        }
        return devices.size();
    }

    List<JsonObject> inboxOf(String uid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : inbox) {
            if (str(row, "uid").equals(uid)) {
                out.add(row);
            }
        }
        Collections.sort(out, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(num(str(b, "Inbox_id"), 0), num(str(a, "Inbox_id"), 0));
            }
        });
        return out;
    }

    long maxInboxId(String uid) {
        List<JsonObject> rows = inboxOf(uid);
        return rows.isEmpty() ? 0 : num(str(rows.get(0), "Inbox_id"), 0);
    }

    JsonObject addInbox(String uid, String cid) {
        JsonObject row = new JsonObject();
        row.addProperty("Inbox_id", newId());
        row.addProperty("uid", uid);
        row.addProperty("cid", cid);
        inbox.add(row);
        return row;
    }

    int count(List<JsonObject> rows, String cid) {
        int n = 0;
        for (JsonObject row : rows) {
            if (str(row, "cid").equals(cid)) {
                n++;
            }
        }
        return n;
    }

    JsonObject likeOf(String uid, String cid) {
        for (JsonObject row : likes) {
            if (str(row, "cid").equals(cid) && str(row, "uid").equals(uid)) {
                return row;
            }
        }
        return null;
    }

    JsonObject bookmarkOf(String uid, String cid) {
        for (JsonObject row : bookmarks) {
            if (str(row, "cid").equals(cid) && str(row, "uid").equals(uid)) {
                return row;
            }
        }
        return null;
    }

    /** The content item as one user receives it: live counts and who recommended it to them. */
    JsonObject contentFor(JsonObject content, String uid) {
        JsonObject out = content.deepCopy();
        String cid = str(content, "cid");
        out.addProperty("likes", count(likes, cid));
        out.addProperty("comments", count(comments, cid));
        JsonArray by = new JsonArray();
        for (JsonObject r : recommendations) {
            if (str(r, "cid").equals(cid) && str(r, "to_uid").equals(uid)) {
                JsonObject from = user(str(r, "uid"));
                JsonObject item = new JsonObject();
                item.addProperty("recomm_uid", str(r, "uid"));
                item.addProperty("recomm_user_name", str(from, "user_name"));
                item.addProperty("recomm_user_profile_url", str(from, "user_profile_image"));
                by.add(item);
            }
        }
        if (by.size() > 0) {
            out.add("recommended_by", by);
        }
        return out;
    }

    /** Public profile fields of a user, as the registration and profile replies carry them. */
    JsonObject profile(JsonObject user) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"uid", "user_name", "user_email", "user_group", "user_desig",
                "user_profile_image", "user_curr_country", "user_curr_city", "user_about", "readonly"}) {
            out.addProperty(key, str(user, key));
        }
        out.addProperty("channel_id", str(channel, "channel_id"));
        return out;
    }
}
