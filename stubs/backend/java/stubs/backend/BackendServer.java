// Stand-in for the app's backend servers (content/community API, sign-in and token service, app
// catalogue, upload and file hosts, SAML identity provider pages, workflow approvals, Worklight
// adapters): one small HTTP server on 127.0.0.1 that answers from the in-memory Store. Routes by the
// last path segment; JSON bodies {"type":..,"data":{..}} or flat. Start it with start(), point the
// app at it with System.setProperty("dhq.backend", server.origin()), stop it with stop().
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static stubs.backend.Store.flag;
import static stubs.backend.Store.num;
import static stubs.backend.Store.str;

public final class BackendServer {
    private static final String SEED = "stubs/backend/seed.json";
    private static final String EMAIL = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String origin;
    public final Store store;
    private final Map<String, byte[]> packages = new HashMap<>();

    private BackendServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin = "http://127.0.0.1:" + http.getAddress().getPort();
        String seed = new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8);
        store = new Store(seed.replace("{origin}", origin));
        buildPackages(store.appMeta);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server with a fresh store on a free port of 127.0.0.1. */
    public static BackendServer start() throws Exception {
        return new BackendServer();
    }

    /** "http://127.0.0.1:port": the value for the app's "dhq.backend" system property. */
    public String origin() {
        return origin;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start().origin());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            byte[] body = readAll(ex.getRequestBody());
            boolean post = ex.getRequestMethod().matches("(?i)POST|PUT");
            String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (name.equalsIgnoreCase("customerSAML.aspx") || name.equalsIgnoreCase("ssoSAML.aspx")) {
                String page;
                synchronized (store) {
                    page = samlPage(post ? form(new String(body, StandardCharsets.UTF_8)) : null);
                }
                send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!post) {
                serveFile(ex, path, name);
                return;
            }
            String reply;
            synchronized (store) {
                if (name.equalsIgnoreCase("MultipartUpload.aspx")) {
                    reply = chunk(form(ex.getRequestURI().getRawQuery()), body);
                } else if (path.startsWith("/adapters/")) {
                    reply = adapter(path, new String(body, StandardCharsets.UTF_8)).toString();
                } else if (contentType.startsWith("multipart/form-data")) {
                    reply = multipart(name, MediaFiles.multipart(body, contentType), auth).toString();
                } else if (contentType.startsWith("application/x-www-form-urlencoded")) {
                    // Volley form posts (the widgets' pendingapprovals): the fields as a flat body
                    JsonObject fields = new JsonObject();
                    form(new String(body, StandardCharsets.UTF_8)).forEach(fields::addProperty);
                    reply = post(name, fields.toString(), auth).toString();
                } else {
                    reply = post(name, new String(body, StandardCharsets.UTF_8), auth).toString();
                }
            }
            send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", "{\"resp\":\"0\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return out;
    }

    /** GET: generated media and web pages, micro-app packages, uploaded files, icons. */
    private void serveFile(HttpExchange ex, String path, String name) throws Exception {
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
        byte[] data = null;
        synchronized (store) {
            if (path.startsWith("/apps/")) {
                data = packages.get(base);
            } else if (path.startsWith("/uploads/")) {
                data = store.uploads.get(base);
            } else if (path.startsWith("/media/") || path.startsWith("/images/") || path.startsWith("/pages/")) {
                data = MediaFiles.generate(base, ext);
            }
        }
        if (data == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, MediaFiles.contentType(ext), data);
        }
    }

    /** Encrypted zips for every localview micro app named in the meta, with their checksums. */
    private void buildPackages(JsonObject category) throws Exception {
        for (Map.Entry<String, JsonElement> e : category.entrySet()) {
            if (e.getValue().isJsonArray()) {
                for (JsonElement child : e.getValue().getAsJsonArray()) {
                    if (child.isJsonObject()) {
                        buildPackages(child.getAsJsonObject());
                    }
                }
            } else if (e.getValue().isJsonObject()) {
                buildPackages(e.getValue().getAsJsonObject());
            }
        }
        String url = str(category, "url");
        if (str(category, "app_type").equals("localview") && url.endsWith(".zip")) {
            String key = url.substring(url.lastIndexOf('/') + 1, url.length() - 4);
            if (!packages.containsKey(key)) {
                packages.put(key, MediaFiles.microApp(str(category, "title"), str(store.channel, "zip_password")));
            }
            category.addProperty("package_checksum", MediaFiles.sha256(packages.get(key)));
        }
    }

    // ---------------------------------------------------------------- JSON dispatch

    /** One JSON request: its endpoint, type, data object and the user it acts for. */
    private static final class Req {
        String endpoint, type, auth;
        JsonObject body, data, user;
        Store.Session session;

        String s(String key) {
            return str(data, key);
        }

        String uid() {
            return str(user, "uid");
        }
    }

    private static JsonObject resp(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("resp", code);
        return o;
    }

    private static JsonObject success() {
        JsonObject o = new JsonObject();
        o.addProperty("success", "1");
        return o;
    }

    private JsonObject post(String endpoint, String text, String auth) {
        JsonObject body;
        try {
            body = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return resp("1");
        }
        Req r = new Req();
        r.endpoint = endpoint;
        r.body = body;
        r.auth = auth;
        r.type = str(body, "type");
        r.data = body.has("data") && body.get("data").isJsonObject() ? body.getAsJsonObject("data") : body;
        if (auth != null && auth.startsWith("Bearer ")) {
            r.session = store.session(auth.substring(7).trim());
        }
        r.user = store.user(r.s("uid"));
        if (r.user == null && r.session != null) {
            r.user = store.user(r.session.uid);
        }
        switch (endpoint.toLowerCase()) {
            case "contentinbox.aspx": return inbox(r);
            case "videoaccessed.aspx": return record(r, "videoAccessed");
            case "refreshtoken.aspx": return refresh(r);
            case "checkforupdate.aspx": return checkForUpdate(r);
            case "getuserauth.aspx": return userAuth(r);
            case "forgotpassword.aspx": return forgotPassword(r);
            case "registerprovider.aspx": return registerProvider(r);
            case "ugc.aspx": return ugc(r);
            case "logbugfeedback.aspx": return bugReport(r.user, body);
            case "pendingapprovals": return approvals(r);
            case "getcontent.aspx": return poll(r);
            case "getuserid.aspx": return deviceUser(r);
            default: return byType(r);
        }
    }

    private JsonObject byType(Req r) {
        switch (r.type) {
            case "shortContentJson": return contentList(r);
            case "longContentJson": return longContent(r);
            case "getContentInfo": return contentInfo(r);
            case "categoryAccessed": case "appTimeSpent": return record(r, r.type);
            case "getMyBookmark": return bookmarkList(r);
            case "setBookmark": return setBookmark(r);
            case "deleteInboxContent": return deleteInbox(r);
            case "getComments": return comments(r);
            case "addComment": return addComment(r);
            case "getLikes": return likes(r);
            case "setLike": return setLike(r);
            case "getUserList": return userList(r);
            case "setRecommend": return setRecommend(r);
            case "getUserListNew": return userListNew(r);
            case "recommendContent": return recommendContent(r);
            case "saveToDb": return saveToDb(r);
            case "downloadContentDelete": return deleteDownload(r);
            case "formSubmit": case "quizWatched": case "surveyWatched":
            case "presentationWatched": case "galleryWatched": case "videoWatched": case "contentWatched":
                return contentAccessed(r);
            case "submitPendingResponses":
                return r.data.has("type") ? post(r.endpoint, r.data.toString(), r.auth) : resp("1");
            case "GetStream": return stream(r);
            case "changePassword": return changePassword(r);
            case "getMyInfo": return myInfo(r);
            case "updateMyInfo": return updateMyInfo(r);
            case "getWebDiscover": return record(r, r.type);
            case "createAccount": case "login": return account(r);
            case "setFavIcon": return setFavourites(r);
            case "ratePluginApp": return rate(r);
            case "setAppFeedback": return setFeedback(r);
            case "getAppFeedback": return feedbackList(r);
            case "getAppMeta": case "getAppUpdates": return meta(r);
            case "migrateUser": return migrate(r);
            case "shareContent": return shareContent(r);
            case "notificationAction": return record(r, r.type);
            case "couchSync": return couchSync(r);
            default: return resp("1");
        }
    }

    private JsonObject record(Req r, String kind) {
        if (r.user == null) {
            return resp("1");
        }
        JsonObject row = r.data.deepCopy();
        row.addProperty("event", kind);
        row.addProperty("date", Store.now());
        store.events.add(row);
        return success();
    }

    // ---------------------------------------------------------------- content lists

    private static boolean matches(JsonObject c, String filter, String search) {
        if (!filter.isEmpty() && !str(c, "type").equalsIgnoreCase(filter)) {
            return false;
        }
        String text = (str(c, "title") + " " + str(c, "info") + " " + str(c, "text")).toLowerCase();
        return search.isEmpty() || text.contains(search.trim().toLowerCase());
    }

    private JsonObject contentList(Req r) {
        if (r.user == null) {
            return resp("1");
        }
        String cat = r.s("cat_id");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject c : store.contents) {
            String cCat = str(c, "cat_id");
            if (!cCat.isEmpty() && (cat.isEmpty() || cCat.equals(cat)) && matches(c, r.s("filter_type"), r.s("search_text"))) {
                hits.add(c);
            }
        }
        Collections.sort(hits, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                return str(b, "modify_date").compareTo(str(a, "modify_date"));
            }
        });
        int start = (int) Math.max(0, num(r.s("start_index"), 0));
        int end = (int) Math.min(hits.size(), start + num(r.s("expected_size"), 10));
        if (start >= end) {
            return resp("4");
        }
        JsonArray page = new JsonArray();
        for (JsonObject c : hits.subList(start, end)) {
            page.add(store.contentFor(c, r.uid()));
        }
        JsonObject out = new JsonObject();
        out.addProperty("total_result_count", String.valueOf(hits.size()));
        out.add("module_content", page);
        return out;
    }

    private JsonObject longContent(Req r) {
        JsonObject c = store.content(r.s("cid"));
        if (r.user == null) {
            return resp("1");
        }
        return c == null ? resp("2") : store.contentFor(c, r.uid());
    }

    private JsonObject contentInfo(Req r) {
        if (r.s("cid").isEmpty()) {
            return resp("1");
        }
        JsonObject c = store.content(r.s("cid"));
        if (c == null) {
            return resp("2");
        }
        JsonObject out = new JsonObject();
        out.add("content_json", store.contentFor(c, r.uid()));
        return out;
    }

    private JsonObject inbox(Req r) {
        if (r.user == null) {
            return resp("1");
        }
        long cursor = num(r.s("inbox_id"), 0);
        long size = num(r.s("inbox_count"), 10);
        List<JsonObject> rows = store.inboxOf(r.uid());
        JsonArray page = new JsonArray();
        for (JsonObject row : rows) {
            JsonObject c = store.content(str(row, "cid"));
            long id = num(str(row, "Inbox_id"), 0);
            if (page.size() < size && c != null && (cursor == 0 || id < cursor)
                    && matches(c, r.s("filter_type"), r.s("search_text"))) {
                JsonObject item = new JsonObject();
                item.addProperty("Inbox_id", str(row, "Inbox_id"));
                item.addProperty("inbox_id", str(row, "Inbox_id"));
                item.add("content_json", store.contentFor(c, r.uid()));
                page.add(item);
            }
        }
        if (page.size() == 0) {
            return resp("4");
        }
        JsonObject out = new JsonObject();
        out.addProperty("Inbox_id", String.valueOf(store.maxInboxId(r.uid())));
        out.add("moduleInbox", page);
        return out;
    }

    private JsonObject deleteInbox(Req r) {
        for (Iterator<JsonObject> it = store.inbox.iterator(); it.hasNext(); ) {
            JsonObject row = it.next();
            if (str(row, "Inbox_id").equals(r.s("inbox_id")) && str(row, "uid").equals(r.uid())) {
                it.remove();
                JsonObject out = success();
                out.addProperty("inbox_id", r.s("inbox_id"));
                return out;
            }
        }
        return resp("2");
    }

    /** Content poll: new inbox items, newest first, then waiting notices; a notice is delivered once it is module[0], the item the app reads. */
    private JsonObject poll(Req r) {
        if (r.user == null) {
            return resp("1");
        }
        String uid = r.uid();
        long last = store.polledInbox.containsKey(uid) ? store.polledInbox.get(uid) : 0;
        JsonArray module = new JsonArray();
        for (JsonObject row : store.inboxOf(uid)) {
            JsonObject c = store.content(str(row, "cid"));
            if (c != null && num(str(row, "Inbox_id"), 0) > last) {
                JsonObject item = new JsonObject();
                item.add("content_json", store.contentFor(c, uid));
                module.add(item);
            }
        }
        store.polledInbox.put(uid, store.maxInboxId(uid));
        for (JsonObject notice : store.notices) {
            String key = uid + ":" + str(notice.getAsJsonObject("noti_data"), "noti_id");
            if ((str(notice, "uid").isEmpty() || str(notice, "uid").equals(uid)) && !store.polledNotices.contains(key)) {
                if (module.size() == 0) {
                    store.polledNotices.add(key);
                }
                JsonObject item = new JsonObject();
                JsonObject content = notice.deepCopy();
                content.remove("uid");
                item.add("content_json", content);
                module.add(item);
            }
        }
        JsonObject out = new JsonObject();
        out.add("module", module);
        return out;
    }

    private JsonObject shareContent(Req r) {
        if (r.user == null || r.s("url").isEmpty()) {
            return resp("1");
        }
        JsonObject c = new JsonObject();
        c.addProperty("cid", store.newId());
        c.addProperty("type", "article");
        c.addProperty("title", r.s("title").isEmpty() ? r.s("url") : r.s("title"));
        c.addProperty("source_url", r.s("url"));
        c.addProperty("is_direct_link", "1");
        c.addProperty("modify_date", Store.now());
        c.addProperty("feed_author_uid", r.uid());
        store.contents.add(c);
        store.addInbox(r.uid(), str(c, "cid"));
        JsonObject out = success();
        out.addProperty("cid", str(c, "cid"));
        return out;
    }

    // ---------------------------------------------------------------- bookmarks, likes, comments

    private JsonObject bookmarkList(Req r) {
        if (r.user == null) {
            return resp("1");
        }
        List<JsonObject> mine = new ArrayList<>();
        for (JsonObject b : store.bookmarks) {
            if (str(b, "uid").equals(r.uid()) && store.content(str(b, "cid")) != null) {
                mine.add(b);
            }
        }
        Collections.sort(mine, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(num(str(b, "bookmark_id"), 0), num(str(a, "bookmark_id"), 0));
            }
        });
        long cursor = num(r.s("bookmark_id"), 0);
        JsonArray page = new JsonArray();
        for (JsonObject b : mine) {
            if (page.size() < num(r.s("bookmark_count"), 10) && (cursor == 0 || num(str(b, "bookmark_id"), 0) < cursor)) {
                JsonObject item = new JsonObject();
                item.addProperty("bookmark_id", str(b, "bookmark_id"));
                item.add("content_json", store.contentFor(store.content(str(b, "cid")), r.uid()));
                page.add(item);
            }
        }
        if (page.size() == 0) {
            return resp("4");
        }
        JsonObject out = new JsonObject();
        out.add("user_bookmark", page);
        return out;
    }

    private JsonObject setBookmark(Req r) {
        String cid = r.s("cid");
        if (r.user == null) {
            return resp("1");
        }
        if (store.content(cid) == null) {
            return resp("2");
        }
        JsonObject existing = store.bookmarkOf(r.uid(), cid);
        boolean on = r.s("bookmark_status").equals("1");
        if (on && existing == null) {
            JsonObject b = new JsonObject();
            b.addProperty("bookmark_id", store.newId());
            b.addProperty("uid", r.uid());
            b.addProperty("cid", cid);
            store.bookmarks.add(b);
        } else if (!on && existing != null) {
            store.bookmarks.remove(existing);
        }
        JsonObject out = success();
        out.addProperty("cid", cid);
        out.addProperty("bookmark_status", on ? "1" : "0");
        return out;
    }

    private JsonObject setLike(Req r) {
        String cid = r.s("cid");
        if (r.user == null) {
            return resp("1");
        }
        if (store.content(cid) == null) {
            return resp("2");
        }
        JsonObject existing = store.likeOf(r.uid(), cid);
        boolean on = r.s("like_status").equals("1");
        if (on && existing == null) {
            JsonObject like = new JsonObject();
            like.addProperty("like_id", store.newId());
            like.addProperty("uid", r.uid());
            like.addProperty("cid", cid);
            store.likes.add(like);
        } else if (!on && existing != null) {
            store.likes.remove(existing);
        }
        JsonObject out = success();
        out.addProperty("cid", cid);
        out.addProperty("like_status", on ? "1" : "0");
        out.addProperty("like_count", String.valueOf(store.count(store.likes, cid)));
        return out;
    }

    private JsonObject likes(Req r) {
        if (store.content(r.s("cid")) == null) {
            return resp("2");
        }
        JsonArray list = new JsonArray();
        for (JsonObject like : store.likes) {
            if (str(like, "cid").equals(r.s("cid"))) {
                JsonObject u = store.user(str(like, "uid"));
                JsonObject item = new JsonObject();
                item.addProperty("like_id", str(like, "like_id"));
                item.addProperty("uid", str(like, "uid"));
                item.addProperty("user_name", str(u, "user_name"));
                item.addProperty("user_profile_url", str(u, "user_profile_image"));
                list.add(item);
            }
        }
        JsonObject out = new JsonObject();
        out.add("likes_list", list);
        return out;
    }

    private JsonObject comments(Req r) {
        if (store.content(r.s("cid")) == null) {
            return resp("2");
        }
        JsonArray list = new JsonArray();
        for (JsonObject c : store.comments) {
            if (str(c, "cid").equals(r.s("cid"))) {
                JsonObject u = store.user(str(c, "uid"));
                JsonObject item = new JsonObject();
                item.addProperty("comment_id", str(c, "comment_id"));
                item.addProperty("comment_date", str(c, "comment_date"));
                item.addProperty("uid", str(c, "uid"));
                item.addProperty("user_name", str(u, "user_name"));
                item.addProperty("user_comment", str(c, "user_comment"));
                item.addProperty("user_profile_url", str(u, "user_profile_image"));
                list.add(item);
            }
        }
        JsonObject out = new JsonObject();
        out.add("comment_list", list);
        return out;
    }

    private JsonObject addComment(Req r) {
        String text = r.s("user_comment").trim();
        if (r.user == null || text.isEmpty()) {
            return resp("1");
        }
        if (store.content(r.s("cid")) == null) {
            return resp("2");
        }
        JsonObject c = new JsonObject();
        c.addProperty("comment_id", store.newId());
        c.addProperty("cid", r.s("cid"));
        c.addProperty("uid", r.uid());
        c.addProperty("user_comment", text);
        c.addProperty("comment_date", Store.now());
        store.comments.add(c);
        JsonObject out = success();
        out.addProperty("comment_id", str(c, "comment_id"));
        out.addProperty("comments", String.valueOf(store.count(store.comments, r.s("cid"))));
        return out;
    }

    // ---------------------------------------------------------------- users and recommendations

    private List<JsonObject> otherUsers(Req r, String prefix, String search) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject u : store.users) {
            String name = str(u, "user_name").toLowerCase();
            if (!str(u, "uid").equals(r.uid()) && str(u, "status").equals("active")
                    && name.startsWith(prefix.toLowerCase()) && name.contains(search.trim().toLowerCase())) {
                out.add(u);
            }
        }
        Collections.sort(out, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                return str(a, "user_name").compareToIgnoreCase(str(b, "user_name"));
            }
        });
        return out;
    }

    private JsonObject userList(Req r) {
        if (r.user == null) {
            return resp("1");
        }
        List<JsonObject> users = otherUsers(r, r.s("start_with_alphabet"), r.s("search_text"));
        int start = (int) num(r.s("start_index"), 0);
        int end = (int) Math.min(users.size(), start + num(r.s("expected_size"), 30));
        if (start >= end) {
            return resp("2");
        }
        JsonArray list = new JsonArray();
        for (JsonObject u : users.subList(start, end)) {
            JsonObject item = new JsonObject();
            item.addProperty("uid", str(u, "uid"));
            item.addProperty("jabber_id", str(u, "jabber_id"));
            item.addProperty("user_name", str(u, "user_name"));
            item.addProperty("user_profile_url", str(u, "user_profile_image"));
            list.add(item);
        }
        JsonObject out = new JsonObject();
        out.add("user_list", list);
        return out;
    }

    private JsonObject userListNew(Req r) {
        if (r.user == null) {
            return resp("1");
        }
        if (!flag(r.user, "can_view_users") || !r.s("list_type").equals("recommend")) {
            return resp("2");
        }
        List<JsonObject> users = otherUsers(r, "", r.s("search_key"));
        int start = (int) num(r.s("start_index"), 0);
        int end = (int) Math.min(users.size(), start + num(r.s("page_size"), 5));
        JsonArray list = new JsonArray();
        for (JsonObject u : users.subList(Math.min(start, end), end)) {
            JsonObject item = new JsonObject();
            item.addProperty("fuid", str(u, "uid"));
            item.addProperty("name", str(u, "user_name"));
            item.addProperty("designation", str(u, "user_desig"));
            item.addProperty("last_activity_time", str(u, "last_activity_time"));
            item.addProperty("is_recommend_allowed", flag(u, "can_receive_recommendations") ? "1" : "0");
            list.add(item);
        }
        JsonObject out = new JsonObject();
        out.add("user_list", list);
        out.addProperty("result_count", String.valueOf(users.size()));
        return out;
    }

    /** Puts the content into each recipient's inbox, marked as recommended by the sender. */
    private int recommend(Req r, String cid, JsonArray to) {
        int sent = 0;
        for (JsonElement e : to) {
            JsonObject target = store.user(e.getAsString());
            if (target != null && !str(target, "uid").equals(r.uid())) {
                JsonObject rec = new JsonObject();
                rec.addProperty("uid", r.uid());
                rec.addProperty("to_uid", str(target, "uid"));
                rec.addProperty("cid", cid);
                store.recommendations.add(rec);
                store.addInbox(str(target, "uid"), cid);
                sent++;
            }
        }
        return sent;
    }

    private JsonObject setRecommend(Req r) {
        if (r.user == null || !r.data.has("recomm_to_uid")) {
            return resp("1");
        }
        if (store.content(r.s("cid")) == null) {
            return resp("2");
        }
        return recommend(r, r.s("cid"), r.data.getAsJsonArray("recomm_to_uid")) > 0 ? success() : resp("1");
    }

    private JsonObject recommendContent(Req r) {
        if (r.user == null || !r.data.has("fuid_list")) {
            return resp("1");
        }
        if (store.content(r.s("cid")) == null) {
            return resp("2");
        }
        // Sharing to users needs the channel's content-push licence, which this stand-in never grants.
        return resp("9");
    }

    // ---------------------------------------------------------------- downloads, answers, stream

    private JsonObject saveToDb(Req r) {
        if (r.user == null) {
            return resp("1");
        }
        if (store.content(r.s("cid")) == null) {
            return resp("2");
        }
        if (store.appMeta.has("allow_download") && !flag(store.appMeta, "allow_download")) {
            return resp("3");
        }
        if (!store.downloads.containsKey(r.uid())) {
            store.downloads.put(r.uid(), new HashSet<String>());
        }
        store.downloads.get(r.uid()).add(r.s("cid"));
        JsonObject out = success();
        out.addProperty("cid", r.s("cid"));
        out.addProperty("url", r.s("url"));
        return out;
    }

    private JsonObject deleteDownload(Req r) {
        if (r.user == null) {
            return resp("1");
        }
        Set<String> mine = store.downloads.get(r.uid());
        if (mine != null) {
            mine.remove(r.s("cid"));
        }
        JsonObject out = success();
        out.addProperty("cid", r.s("cid"));
        return out;
    }

    /** Form, quiz, survey, slide, gallery and video reports: stored; quizzes are scored. */
    private JsonObject contentAccessed(Req r) {
        JsonObject c = store.content(r.s("cid"));
        if (r.user == null) {
            return resp("1");
        }
        if (c == null) {
            return resp("2");
        }
        JsonObject out = success();
        if (r.type.equals("formSubmit") && !formComplete(c, r.data.getAsJsonArray("form_response_bunch"))) {
            return resp("1");
        }
        if (r.type.equals("quizWatched")) {
            out.addProperty("result", score(c, r.data.getAsJsonArray("options_selected")));
        }
        JsonObject row = r.data.deepCopy();
        row.addProperty("type", r.type);
        row.addProperty("date", Store.now());
        store.responses.add(row);
        return out;
    }

    private static boolean formComplete(JsonObject form, JsonArray bunch) {
        if (bunch == null) {
            return false;
        }
        Set<String> answered = new HashSet<>();
        for (JsonElement b : bunch) {
            JsonArray answers = b.getAsJsonObject().getAsJsonArray("formbuilder_response");
            for (JsonElement a : answers == null ? new JsonArray() : answers) {
                JsonObject ans = a.getAsJsonObject();
                boolean given = !str(ans, "value").isEmpty()
                        || (ans.has("selectedOption") && ans.getAsJsonArray("selectedOption").size() > 0)
                        || (ans.has("grid_options") && ans.getAsJsonArray("grid_options").size() > 0);
                if (given) {
                    answered.add(str(ans, "cid"));
                }
            }
        }
        JsonArray controls = form.getAsJsonArray("control_list");
        for (JsonElement e : controls == null ? new JsonArray() : controls) {
            JsonObject control = e.getAsJsonObject();
            if (flag(control, "required") && !answered.contains(str(control, "cid"))) {
                return false;
            }
        }
        return true;
    }

    /** Answers come in question-id order (the number after "_"); "o" holds one-based option numbers (index + 1). */
    private static String score(JsonObject quiz, JsonArray selected) {
        List<JsonObject> questions = new ArrayList<>();
        for (JsonElement e : quiz.getAsJsonArray("quiz_list")) {
            questions.add(e.getAsJsonObject());
        }
        Collections.sort(questions, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(num(str(a, "id").replaceAll(".*_", ""), 0), num(str(b, "id").replaceAll(".*_", ""), 0));
            }
        });
        int right = 0, total = 0;
        for (int i = 0; i < questions.size(); i++) {
            JsonObject q = questions.get(i);
            if (str(q, "q_type").equalsIgnoreCase("Sub")) {
                continue;
            }
            total++;
            Set<String> correct = new HashSet<>(), given = new HashSet<>();
            for (JsonElement o : q.getAsJsonArray("correct_option_list")) {
                correct.add(String.valueOf(num(str(o.getAsJsonObject(), "index"), 0) + 1));
            }
            if (selected != null && i < selected.size() && selected.get(i).getAsJsonObject().has("o")) {
                for (JsonElement o : selected.get(i).getAsJsonObject().getAsJsonArray("o")) {
                    given.add(o.getAsString());
                }
            }
            if (correct.equals(given)) {
                right++;
            }
        }
        return "You scored " + right + " out of " + total;
    }

    private JsonObject stream(Req r) {
        JsonObject c = store.content(r.s("cid"));
        if (r.user == null) {
            return resp("1");
        }
        if (c == null || !str(c, "type").equals("v")) {
            return resp("2");
        }
        String url = "";
        for (String key : new String[]{"high_url", "med_url", "low_url", "source_url"}) {
            if (url.isEmpty()) {
                url = str(c, key);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("http_stream_url", url.isEmpty() ? "NA" : url);
        return out;
    }

    // ---------------------------------------------------------------- profile and accounts

    private JsonObject myInfo(Req r) {
        if (r.s("uid").isEmpty() && r.user == null) {
            return resp("1");
        }
        if (r.user == null) {
            return resp("2");
        }
        JsonObject out = new JsonObject();
        out.add("user_info", store.profile(r.user));
        return out;
    }

    private JsonObject updateMyInfo(Req r) {
        if (r.user == null) {
            return resp("3");
        }
        if (flag(r.user, "readonly") || (r.data.has("user_name") && r.s("user_name").trim().isEmpty())) {
            return resp("2");
        }
        for (String key : new String[]{"user_name", "user_desig", "user_about", "user_curr_country", "user_curr_city"}) {
            if (r.data.has(key)) {
                r.user.addProperty(key, r.s(key).trim());
            }
        }
        return success();
    }

    private JsonObject changePassword(Req r) {
        if (r.user == null || r.s("new_pass").isEmpty()) {
            return resp("0");
        }
        if (!str(r.user, "password").equals(r.s("old_pass"))) {
            return resp("9");
        }
        r.user.addProperty("password", r.s("new_pass"));
        return success();
    }

    private JsonObject profileImage(JsonObject user, MediaFiles.Part file) {
        if (user == null) {
            return resp("3");
        }
        String name = file == null || file.fileName == null ? "" : file.fileName;
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (!ext.matches("png|jpg|jpeg|gif")) {
            return resp("2");
        }
        String key = "profile_" + str(user, "uid");
        store.uploads.put(key, file.data);
        String url = origin + "/uploads/" + key + "." + ext;
        user.addProperty("user_profile_image", url);
        JsonObject out = success();
        out.addProperty("profile_image_url", url);
        return out;
    }

    private JsonObject newUser(String email, String name, String password) {
        JsonObject u = new JsonObject();
        u.addProperty("uid", store.newId());
        u.addProperty("user_email", email);
        u.addProperty("user_name", name);
        u.addProperty("password", password);
        u.addProperty("user_group", "General");
        u.addProperty("readonly", "0");
        u.addProperty("status", "active");
        u.addProperty("can_view_users", true);
        u.addProperty("can_receive_recommendations", true);
        store.users.add(u);
        return u;
    }

    private JsonObject tokens(Store.Session s) {
        JsonObject out = new JsonObject();
        out.addProperty("access_token", s.accessToken);
        out.addProperty("refresh_token", s.refreshToken);
        out.addProperty("expires_in", Store.TOKEN_SECONDS);
        out.addProperty("uid", s.uid);
        out.addProperty("channel_id", str(store.channel, "channel_id"));
        return out;
    }

    /** UserAccount.aspx createAccount / login (the channel screen; interface/v2). */
    private JsonObject account(Req r) {
        String channelName = str(store.channel, "channel_name");
        if (!r.s("channel").equalsIgnoreCase(channelName)) {
            JsonObject out = resp("5");
            out.addProperty("default_channel", channelName);
            return out;
        }
        String email = r.s("email_id").trim();
        JsonObject user = store.userByEmail(email);
        if (r.type.equals("createAccount")) {
            if (!email.matches(EMAIL) || r.s("name").trim().isEmpty()) {
                return resp("1");
            }
            if (user != null) {
                return resp("2");
            }
            user = newUser(email, r.s("name").trim(), "");
        } else if (user == null) {
            return resp("7");
        } else if (!str(user, "password").equals(r.s("password"))) {
            return resp("6");
        } else if (!str(user, "status").equals("active")) {
            return resp("1");
        }
        JsonObject out = tokens(store.signIn(str(user, "uid"), r.s("device_id")));
        out.addProperty("channel_name", channelName);
        out.addProperty("success", "1");
        return out;
    }

    /** getuserauth.aspx: how this e-mail signs in, or the channels it belongs to. */
    private JsonObject userAuth(Req r) {
        String email = r.s("user_email").trim();
        if (!r.s("channel_name").equalsIgnoreCase(str(store.channel, "channel_name"))) {
            return resp("100");
        }
        if (!email.matches(EMAIL)) {
            return resp("1");
        }
        JsonObject user = store.userByEmail(email);
        if (user == null || str(user, "status").equals("inactive")) {
            return resp("10");
        }
        if (str(user, "status").equals("deactivated")) {
            return resp("7");
        }
        if (str(user, "status").equals("locked")) {
            JsonObject out = store.channel.getAsJsonObject("lock_info").deepCopy();
            out.addProperty("resp", "7");
            out.addProperty("sub_code", "AL");
            return out;
        }
        JsonArray channels = new JsonArray();
        channels.add(channelInfo(store.channel));
        for (JsonObject other : store.otherChannels) {
            for (JsonElement member : other.getAsJsonArray("members")) {
                if (member.getAsString().equalsIgnoreCase(email)) {
                    channels.add(channelInfo(other));
                }
            }
        }
        if (channels.size() == 1) {
            return channels.get(0).getAsJsonObject();
        }
        JsonObject out = new JsonObject();
        out.add("channel_list", channels);
        return out;
    }

    private static JsonObject channelInfo(JsonObject channel) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"channel_name", "app_name", "app_logo", "app_splash", "auth_type", "login_url", "callback_url"}) {
            if (channel.has(key)) {
                out.add(key, channel.get(key));
            }
        }
        return out;
    }

    private JsonObject forgotPassword(Req r) {
        JsonObject user = store.userByEmail(r.s("email"));
        if (!r.s("email").trim().matches(EMAIL) || user == null) {
            return resp("9");
        }
        JsonObject row = new JsonObject();
        row.addProperty("event", "passwordReset");
        row.addProperty("uid", str(user, "uid"));
        row.addProperty("date", Store.now());
        store.events.add(row);
        return success();
    }

    /** RegisterProvider.aspx: sign in with the one-time SAML token or the Google-flow JWT. */
    private JsonObject registerProvider(Req r) {
        String provider = r.s("provider_id");
        String token = r.s("provider_token");
        JsonObject user;
        if (provider.equalsIgnoreCase("saml")) {
            String email = store.samlTokens.remove(token);
            user = email == null ? null : store.userByEmail(email);
            if (user == null) {
                return resp("6");
            }
        } else if (provider.equalsIgnoreCase("google")) {
            JsonObject claims = jwtClaims(token);
            if (claims == null) {
                return resp("6");
            }
            String email = str(claims, "user_email").trim();
            if (!email.matches(EMAIL)) {
                return resp("9");
            }
            user = store.userByEmail(email);
            if (user == null) {
                user = newUser(email, str(claims, "user_name"), "");
            }
        } else {
            return resp("1");
        }
        String status = str(user, "status");
        if (status.equals("inactive")) {
            return resp("10");
        }
        if (!status.equals("active")) {
            JsonObject out = status.equals("locked") ? store.channel.getAsJsonObject("lock_info").deepCopy() : new JsonObject();
            out.addProperty("resp", "7");
            if (status.equals("locked")) {
                out.addProperty("sub_code", "AL");
            }
            return out;
        }
        long maxDevices = num(str(user, "max_devices"), 0);
        if (maxDevices > 0 && store.deviceCount(str(user, "uid"), r.s("device_id")) >= maxDevices) {
            JsonObject out = resp("7");
            out.addProperty("sub_code", "LD");
            out.addProperty("audit_url", str(store.appMeta, "support_url"));
            return out;
        }
        JsonObject out = tokens(store.signIn(str(user, "uid"), r.s("device_id")));
        out.add("user", store.profile(user));
        out.add("app_meta", metaFor(str(user, "uid")));
        out.addProperty("modify_date", str(store.appMeta, "modify_date"));
        out.addProperty("cat_list_type", str(store.appMeta, "cat_list_type"));
        out.addProperty("audit_url", str(store.appMeta, "support_url"));
        out.addProperty("default_channel", str(store.channel, "channel_name"));
        out.addProperty("success", "1");
        return out;
    }

    /** Claims of an HS256 JWT signed with the channel's secret and issuer, else null. */
    private JsonObject jwtClaims(String token) {
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(str(store.channel, "jwt_secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII)));
            JsonObject claims = JsonParser.parseString(
                    new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            boolean valid = signature.equals(parts[2]) && str(claims, "iss").equals(str(store.channel, "jwt_issuer"));
            return valid ? claims : null;
        } catch (Exception e) {
            return null;
        }
    }

    private JsonObject migrate(Req r) {
        if (r.user == null || !str(r.user, "status").equals("active")
                || !r.s("channel_id").equals(str(store.channel, "channel_id"))) {
            return resp("0");
        }
        return tokens(store.signIn(r.uid(), r.s("device_id")));
    }

    /** refreshtoken.aspx: Basic client credentials, then the device's session and its refresh token. */
    private JsonObject refresh(Req r) {
        String client = str(store.channel, "client_id") + ":" + str(store.channel, "client_secret");
        String expected = "Basic " + Base64.getEncoder().encodeToString(client.getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(r.auth)) {
            return resp("100");
        }
        Store.Session s = store.session(r.s("access_token"));
        if (s == null || !s.deviceId.equals(r.s("device_id"))
                || (r.data.has("refresh_token") && !s.refreshToken.equals(r.s("refresh_token")))
                || s.refreshExpiry < System.currentTimeMillis()) {
            return resp("200");
        }
        if (!str(store.user(s.uid), "status").equals("active")) {
            store.sessions.remove(s.accessToken);
            return resp("3");
        }
        store.issue(s);
        return tokens(s);
    }

    private JsonObject deviceUser(Req r) {
        Store.Session s = store.sessionForDevice(r.s("did"));
        if (s == null) {
            return resp("1");
        }
        JsonObject out = new JsonObject();
        out.addProperty("uid", s.uid);
        return out;
    }

    private JsonObject checkForUpdate(Req r) {
        if (r.user != null && str(r.user, "status").equals("locked")) {
            JsonObject out = store.channel.getAsJsonObject("lock_info").deepCopy();
            out.addProperty("resp", "3");
            out.addProperty("sub_code", "AL");
            return out;
        }
        String latest = str(store.appUpdate, "latest_version");
        if (compareVersions(latest, r.s("app_version")) <= 0) {
            return resp("4");
        }
        JsonObject out = store.appUpdate.deepCopy();
        out.remove("resp");
        return out;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? num(x[i], 0) : 0, q = i < y.length ? num(y[i], 0) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- app meta and catalogue

    /** The app meta as one user sees it: their favourites and ratings on every category. */
    private JsonObject metaFor(String uid) {
        JsonObject meta = store.appMeta.deepCopy();
        decorate(meta, uid);
        return meta;
    }

    private void decorate(JsonObject node, String uid) {
        String id = str(node, "id");
        if (!id.isEmpty() && node.has("type")) {
            Set<String> favs = store.favourites.get(uid);
            node.addProperty("my_fav", favs != null && favs.contains(id) ? 1 : 0);
            Map<String, Integer> votes = store.ratings.get(id);
            if (votes != null && !votes.isEmpty()) {
                int sum = 0;
                for (int v : votes.values()) {
                    sum += v;
                }
                node.addProperty("total_rating", votes.size());
                node.addProperty("average_rating", sum / (double) votes.size());
                node.addProperty("my_rating", votes.containsKey(uid) ? votes.get(uid) : 0);
            }
        }
        for (Map.Entry<String, JsonElement> e : node.entrySet()) {
            if (e.getValue().isJsonObject()) {
                decorate(e.getValue().getAsJsonObject(), uid);
            } else if (e.getValue().isJsonArray()) {
                for (JsonElement child : e.getValue().getAsJsonArray()) {
                    if (child.isJsonObject()) {
                        decorate(child.getAsJsonObject(), uid);
                    }
                }
            }
        }
    }

    private JsonObject meta(Req r) {
        if (r.user == null) {
            return resp("1");
        }
        String date = str(store.appMeta, "modify_date");
        if (r.s("modify_date").equals(date)) {
            return resp("4");
        }
        JsonObject meta = metaFor(r.uid());
        JsonObject out = new JsonObject();
        out.addProperty("modify_date", date);
        if (r.type.equals("getAppMeta")) {
            out.add("app_meta", meta);
        } else {
            out.add("categories", meta.get("categories"));
            out.add("action_buttons", meta.get("action_buttons"));
        }
        return out;
    }

    private JsonObject setFavourites(Req r) {
        if (r.user == null) {
            return resp("1");
        }
        if (!store.favourites.containsKey(r.uid())) {
            store.favourites.put(r.uid(), new HashSet<String>());
        }
        Set<String> favs = store.favourites.get(r.uid());
        for (String list : new String[]{"add_icons", "remove_icons"}) {
            if (r.data.has(list)) {
                for (JsonElement e : r.data.getAsJsonArray(list)) {
                    String id = str(e.getAsJsonObject(), "id");
                    if (list.equals("add_icons")) {
                        favs.add(id);
                    } else {
                        favs.remove(id);
                    }
                }
            }
        }
        return success();
    }

    private JsonObject rate(Req r) {
        long rating = num(r.s("rating"), 0);
        if (r.user == null || rating < 1 || rating > 5 || r.s("icon_id").isEmpty()) {
            return resp("1");
        }
        if (!store.ratings.containsKey(r.s("icon_id"))) {
            store.ratings.put(r.s("icon_id"), new HashMap<String, Integer>());
        }
        Map<String, Integer> votes = store.ratings.get(r.s("icon_id"));
        votes.put(r.uid(), (int) rating);
        int sum = 0;
        for (int v : votes.values()) {
            sum += v;
        }
        JsonObject out = success();
        out.addProperty("total_rating", votes.size());
        out.addProperty("average_rating", sum / (double) votes.size());
        return out;
    }

    private JsonObject setFeedback(Req r) {
        String text = r.s("feedback_text").trim();
        if (r.user == null || text.isEmpty() || r.s("icon_id").isEmpty()) {
            return resp("1");
        }
        JsonObject row = Store.find(store.feedback, "feedback_id", r.s("feedback_id"));
        if (row == null || !str(row, "uid").equals(r.uid())) {
            row = new JsonObject();
            row.addProperty("feedback_id", store.newId());
            row.addProperty("uid", r.uid());
            row.addProperty("icon_id", r.s("icon_id"));
            row.addProperty("icon_type", r.s("icon_type"));
            store.feedback.add(row);
        }
        row.addProperty("app_version", r.s("app_version"));
        row.addProperty("feedback_text", text);
        row.addProperty("feedback_date", Store.now());
        JsonObject out = success();
        out.addProperty("feedback_id", str(row, "feedback_id"));
        return out;
    }

    private JsonObject feedbackList(Req r) {
        long below = num(r.s("max_feedback_id"), 0);
        long max = num(r.s("max_result_count"), 10);
        JsonArray list = new JsonArray();
        for (int i = store.feedback.size() - 1; i >= 0 && list.size() < max; i--) {
            JsonObject row = store.feedback.get(i);
            if (str(row, "icon_id").equals(r.s("icon_id")) && (below <= 0 || num(str(row, "feedback_id"), 0) < below)) {
                JsonObject item = row.deepCopy();
                item.addProperty("user_name", str(store.user(str(row, "uid")), "user_name"));
                list.add(item);
            }
        }
        JsonObject out = success();
        out.add("feedback_list", list);
        return out;
    }

    private JsonObject bugReport(JsonObject user, JsonObject report) {
        if (report == null || str(report, "title").trim().isEmpty()) {
            return resp("1");
        }
        JsonObject row = report.deepCopy();
        row.addProperty("report_id", store.newId());
        row.addProperty("reporter_uid", str(user, "uid"));
        row.addProperty("date", Store.now());
        store.reports.add(row);
        JsonObject out = success();
        out.addProperty("report_id", str(row, "report_id"));
        return out;
    }

    private JsonObject approvals(Req r) {
        JsonArray list = new JsonArray();
        for (JsonObject a : store.approvals) {
            if (str(a, "user_email").equalsIgnoreCase(r.s("user_email"))) {
                JsonObject item = a.deepCopy();
                item.remove("user_email");
                list.add(item);
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("pending_count", list.size());
        out.add("approval_data", list);
        return out;
    }

    /** CouchDbSync.aspx: the channel's documents, the DB details and those of the micro app asked for. */
    private JsonObject couchSync(Req r) {
        if (r.user == null) {
            return resp("1");
        }
        JsonObject out = new JsonObject();
        out.add("db_details", store.couch.has("db_details") ? store.couch.get("db_details") : new JsonObject());
        out.add("channel_docs", store.couch.has("channel_docs") ? store.couch.get("channel_docs") : new JsonArray());
        JsonObject apps = store.couch.getAsJsonObject("app_docs");
        out.add("app_docs", apps != null && apps.has(r.s("app_id")) ? apps.get(r.s("app_id")) : new JsonArray());
        return out;
    }

    // ---------------------------------------------------------------- uploads

    /** One chunk of MultipartUpload.aspx: written at its offset into the file of its key. */
    private String chunk(Map<String, String> query, byte[] data) {
        String key = query.get("key");
        long offset = num(String.valueOf(query.get("offset")), -1);
        if (key == null || key.isEmpty() || offset < 0) {
            return "0";
        }
        byte[] old = store.uploads.containsKey(key) ? store.uploads.get(key) : new byte[0];
        byte[] joined = new byte[(int) Math.max(old.length, offset + data.length)];
        System.arraycopy(old, 0, joined, 0, old.length);
        System.arraycopy(data, 0, joined, (int) offset, data.length);
        store.uploads.put(key, joined);
        store.uploadExt.put(key, String.valueOf(query.get("ext")).toLowerCase());
        return "1";
    }

    private JsonObject multipart(String endpoint, Map<String, MediaFiles.Part> parts, String auth) {
        JsonObject data = null;
        if (parts.containsKey("data")) {
            try {
                data = JsonParser.parseString(parts.get("data").text()).getAsJsonObject();
            } catch (RuntimeException e) {
                data = null;
            }
        }
        JsonObject user = data == null ? null : store.user(str(data, "uid"));
        Store.Session s = auth != null && auth.startsWith("Bearer ") ? store.session(auth.substring(7).trim()) : null;
        if (user == null && s != null) {
            user = store.user(s.uid);
        }
        if (endpoint.equalsIgnoreCase("logbugfeedback.aspx")) {
            if (data != null && parts.containsKey("file")) {
                String key = "report_" + store.newId();
                store.uploads.put(key, parts.get("file").data);
                data.addProperty("image_url", origin + "/uploads/" + key + ".png");
            }
            return bugReport(user, data);
        }
        return profileImage(user, parts.get("file"));
    }

    /** File extensions each UGC content_type accepts. */
    private static final Map<String, String> UGC_TYPES = new HashMap<>();

    static {
        UGC_TYPES.put("v", "mp4|3gp|mov");
        UGC_TYPES.put("video", "mp4|3gp|mov");
        UGC_TYPES.put("audio", "mp3|wav|m4a|aac");
        UGC_TYPES.put("image", "jpg|jpeg|png|gif");
        UGC_TYPES.put("ig", "jpg|jpeg|png|gif");
        UGC_TYPES.put("pdf", "pdf");
    }

    /**
     * UGC.aspx: checks the metadata of uploaded files. Publishing needs the channel's content-push
     * licence, which this stand-in never grants: a valid request ends in "9" (licence expired).
     */
    private JsonObject ugc(Req r) {
        if (r.user == null || !flag(r.user, "can_ugc")) {
            return resp("2");
        }
        String extensions = UGC_TYPES.get(r.s("content_type").toLowerCase());
        if (extensions == null || !(r.type.equals("createContent") || r.type.equals("createGalleryContent"))) {
            return resp("5");
        }
        List<String> keys = new ArrayList<>();
        JsonElement ids = r.data.get("upload_id");
        if (ids != null && ids.isJsonArray()) {
            for (JsonElement e : ids.getAsJsonArray()) {
                keys.add(str(e.getAsJsonObject(), "id"));
            }
        } else if (ids != null) {
            keys.add(ids.getAsString());
        }
        if (keys.isEmpty()) {
            return resp("7");
        }
        for (String key : keys) {
            if (!store.uploads.containsKey(key)) {
                return resp("7");
            }
            if (!store.uploadExt.get(key).matches(extensions)) {
                return resp("4");
            }
        }
        String title = r.s("title").isEmpty() ? keys.get(0).split("__")[0] : r.s("title");
        return Store.find(store.contents, "title", title) != null ? resp("3") : resp("9");
    }

    /** Worklight adapter procedure (/adapters/<adapter>/<procedure>): reports the call it received. */
    private JsonObject adapter(String path, String text) {
        String[] parts = path.split("/");
        JsonObject out = new JsonObject();
        out.addProperty("isSuccessful", parts.length >= 4);
        out.addProperty("adapter", parts.length >= 4 ? parts[2] : "");
        out.addProperty("procedure", parts.length >= 4 ? parts[3] : "");
        try {
            out.add("parameters", JsonParser.parseString(text).getAsJsonObject().get("parameters"));
        } catch (RuntimeException e) {
            out.addProperty("isSuccessful", false);
        }
        return out;
    }

    // ---------------------------------------------------------------- SAML identity provider

    /** The IdP sign-in page; a right e-mail/password pair gets the page that hands over the token. */
    private String samlPage(Map<String, String> form) {
        String error = "";
        if (form != null) {
            JsonObject user = store.userByEmail(String.valueOf(form.get("email")));
            if (user != null && str(user, "password").equals(form.get("password"))) {
                String token = store.newToken();
                store.samlTokens.put(token, str(user, "user_email"));
                String encoded = Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
                return "<!DOCTYPE html><html><body><p>Signed in.</p><p id=\"token\">" + token + "</p>"
                        + "<script>cordova.exec(null, null, \"DronaHQ\", \"setLoginViaOAuthDetails\", [\""
                        + encoded + "\"]);</script></body></html>";
            }
            error = "<p id=\"error\">Invalid e-mail or password.</p>";
        }
        return "<!DOCTYPE html><html><body><h1>Sign in</h1>" + error + "<form method=\"post\">"
                + "<input name=\"email\" type=\"email\"><input name=\"password\" type=\"password\">"
                + "<button type=\"submit\">Sign in</button></form></body></html>";
    }
}
