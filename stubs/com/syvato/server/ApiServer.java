/*
 * A small working replacement of the SyvaTo app's server (the HTTP API under /api/ that the app
 * calls), for runs and tests on this machine. It is not the product's server: it runs on the JDK's
 * own com.sun.net.httpserver.HttpServer on a free loopback port, keeps everything in memory, fills
 * that memory at start from seed.json beside this class, and serves its own pictures under /img/.
 *
 * Every answer has the shape JSONParser reads: {"errors": [...], "results": ...}. A refusal fills
 * "errors" with {"code", "description"} objects (Const.ERRORS_TAGS) and leaves "results" empty.
 * Every path accepts GET and POST, and reads both the query and the form (url-encoded or multipart).
 *
 * Start it alone (README): mvn -q compile exec:exec -Dstart.main=com.syvato.server.ApiServer
 * It prints its base URL; the app's /api/... URLs become BASE/api/....
 */
package com.syvato.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syvato.Const;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    /** Items per page of every paged list; page numbers start at 1. */
    public static final int PAGE_SIZE = 20;

    // ---- storage -------------------------------------------------------------------------------

    static class Member {
        String id, username, password, firstname, lastname, email, birthdate, fbmemberid;
        String isActive = "1", deleted = "0", avatar, featured = "0", joindate, authtoken = "";
    }

    static class Photo {
        String id, member, image, description, isMature = "0", security = "0", charityId = "0",
                charityPercent = "0";
        long postdate;
        int views;
        final Set<String> likes = new LinkedHashSet<>();
    }

    static class Comment {
        String id, photo, member, message;
        long time;
        final Set<String> likes = new LinkedHashSet<>();
    }

    static class Note {
        String id, to, from, type, body, status, photo;
        long time;
    }

    private final Map<String, Member> members = new LinkedHashMap<>();
    private final List<String[]> follows = new ArrayList<>(); // {follower, followed}, oldest first
    private final Map<String, Photo> photos = new LinkedHashMap<>();
    private final Map<String, Comment> comments = new LinkedHashMap<>();
    private final List<Note> notes = new ArrayList<>();
    private final Map<String, Set<String>> devices = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, byte[]> imageCache = new ConcurrentHashMap<>();
    private int lastMember, lastPhoto, lastComment, lastNote;
    private final Object lock = new Object();
    private final SecureRandom random = new SecureRandom();

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private volatile boolean log;

    // ---- start / stop --------------------------------------------------------------------------

    /** Starts a server with fresh seeded storage on a free loopback port. */
    public static ApiServer start() {
        return start(0);
    }

    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (Exception e) {
            throw new IllegalStateException("ApiServer could not start", e);
        }
    }

    private ApiServer(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        loadSeed();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ApiServer");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** "http://127.0.0.1:PORT", what the app's https://HOST part is replaced with. */
    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The device tokens registered for a member (for tests). */
    public List<String> deviceTokens(String memberId) {
        synchronized (lock) {
            Set<String> s = devices.get(memberId);
            return s == null ? new ArrayList<>() : new ArrayList<>(s);
        }
    }

    public static void main(String[] args) {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.log = true;
        System.out.println(server.baseUrl());
        try {
            Thread.currentThread().join(); // serve until the process is stopped
        } catch (InterruptedException e) {
            server.stop();
        }
    }

    // ---- seed ----------------------------------------------------------------------------------

    private void loadSeed() throws Exception {
        JSONObject seed = new JSONObject(new String(resource("seed.json"), StandardCharsets.UTF_8));
        long now = now();
        JSONArray a = seed.getJSONArray("members");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Member m = new Member();
            m.id = o.getString("id");
            m.username = o.getString("username");
            m.password = o.getString("password");
            m.firstname = o.getString("firstname");
            m.lastname = o.getString("lastname");
            m.email = o.optString("email");
            m.birthdate = o.optString("birthdate");
            m.fbmemberid = o.optString("fbmemberid");
            m.avatar = o.optString("avatar", "avatar_missed") + ".png";
            m.featured = o.optString("featured", "0");
            m.joindate = o.optString("joindate");
            m.isActive = o.optString("is_active", "1");
            m.deleted = o.optString("deleted", "0");
            members.put(m.id, m);
            lastMember = Math.max(lastMember, Integer.parseInt(m.id));
        }
        a = seed.getJSONArray("follows");
        for (int i = 0; i < a.length(); i++) {
            follows.add(new String[]{a.getJSONArray(i).getString(0), a.getJSONArray(i).getString(1)});
        }
        a = seed.getJSONArray("photos");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Photo p = new Photo();
            p.id = o.getString("id");
            p.member = o.getString("member");
            p.image = o.getString("image") + ".png";
            p.description = o.optString("description");
            p.postdate = now - o.getLong("age_minutes") * 60;
            p.views = o.optInt("views");
            p.isMature = o.optString("is_mature", "0");
            p.security = o.optString("security", "0");
            p.charityId = o.optString("charity_id", "0");
            photos.put(p.id, p);
            lastPhoto = Math.max(lastPhoto, Integer.parseInt(p.id));
        }
        JSONObject likes = seed.getJSONObject("photo_likes");
        for (String id : keys(likes)) {
            for (int i = 0; i < likes.getJSONArray(id).length(); i++) {
                photos.get(id).likes.add(likes.getJSONArray(id).getString(i));
            }
        }
        a = seed.getJSONArray("comments");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Comment c = new Comment();
            c.id = o.getString("id");
            c.photo = o.getString("photo");
            c.member = o.getString("member");
            c.message = o.getString("message");
            c.time = now - o.getLong("age_minutes") * 60;
            comments.put(c.id, c);
            lastComment = Math.max(lastComment, Integer.parseInt(c.id));
        }
        likes = seed.getJSONObject("comment_likes");
        for (String id : keys(likes)) {
            for (int i = 0; i < likes.getJSONArray(id).length(); i++) {
                comments.get(id).likes.add(likes.getJSONArray(id).getString(i));
            }
        }
        a = seed.getJSONArray("notifications");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Note n = notify(o.getString("to"), o.getString("from"), o.getString("type"),
                    o.optString("photo", null), now - o.getLong("age_minutes") * 60);
            n.status = o.getString("status");
        }
    }

    private static List<String> keys(JSONObject o) {
        List<String> k = new ArrayList<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
            k.add(it.next());
        }
        return k;
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream(name)) {
            return in == null ? null : readAll(in);
        }
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    /** A refusal: its code and description go into "errors". */
    static class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;
        final int http;

        Refusal(String code, String description) {
            this(code, description, 200);
        }

        Refusal(String code, String description, int http) {
            super(description);
            this.code = code;
            this.http = http;
        }
    }

    /** One request: the path's segments after /api/, and its query and form parameters. */
    static class Req {
        List<String> seg = new ArrayList<>();
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, String> fileNames = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();

        String p(String... names) {
            for (String n : names) {
                List<String> v = params.get(n);
                if (v != null && !v.isEmpty()) {
                    return v.get(0);
                }
            }
            return null;
        }

        /** Every value of the keys that are name, name[] or name[i], in order. */
        List<String> all(String name) {
            List<String> out = new ArrayList<>();
            for (Map.Entry<String, List<String>> e : params.entrySet()) {
                String k = e.getKey();
                if (k.equals(name) || (k.startsWith(name + "[") && k.endsWith("]"))) {
                    out.addAll(e.getValue());
                }
            }
            return out;
        }

        String seg(int i) {
            return i < seg.size() ? seg.get(i) : null;
        }

        int page() {
            try {
                return Math.max(1, Integer.parseInt(p("page").trim()));
            } catch (Exception e) {
                return 1;
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/img/")) {
                serveImage(ex, path.substring(5));
                return;
            }
            if (path.startsWith("/p/")) { // a short URL: to the photo's picture
                Photo p = photos.get(path.substring(3));
                if (p == null) {
                    send(ex, 404, "text/plain", "no such photo".getBytes(StandardCharsets.UTF_8));
                } else {
                    ex.getResponseHeaders().set("Location", base + "/img/" + p.image);
                    send(ex, 302, "text/plain", new byte[0]);
                }
                return;
            }
            int status = 200;
            JSONObject answer = new JSONObject();
            JSONArray errors = new JSONArray();
            Object results;
            try {
                Req r = read(ex);
                if (!path.startsWith("/api/")) {
                    throw new Refusal("404", "No such path: " + path, 404);
                }
                for (String s : path.substring(5).split("/")) {
                    if (!s.isEmpty()) {
                        r.seg.add(URLDecoder.decode(s, "UTF-8"));
                    }
                }
                synchronized (lock) {
                    results = route(r);
                }
            } catch (Refusal e) {
                errors.put(new JSONObject().put(Const.ERRORS_TAGS[0], e.code)
                        .put(Const.ERRORS_TAGS[1], e.getMessage()));
                results = new JSONArray();
                status = e.http;
            }
            answer.put("errors", errors).put("results", results);
            if (log) {
                System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> "
                        + status + (errors.length() > 0 ? " " + errors : ""));
            }
            send(ex, status, "application/json; charset=utf-8",
                    answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            String body = "{\"errors\":[{\"code\":\"500\",\"description\":\"" +
                    String.valueOf(e).replace("\\", "\\\\").replace("\"", "'") + "\"}],\"results\":[]}";
            send(ex, 500, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void serveImage(HttpExchange ex, String name) throws IOException {
        byte[] img = uploads.get(name);
        if (img == null && name.matches("[A-Za-z0-9_.-]+")) {
            img = imageCache.get(name);
            if (img == null && (img = resource("img/" + name)) != null) {
                imageCache.put(name, img);
            }
        }
        if (img == null) {
            send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean png = img.length > 4 && img[1] == 'P' && img[2] == 'N' && img[3] == 'G';
        boolean jpeg = img.length > 2 && (img[0] & 0xff) == 0xFF && (img[1] & 0xff) == 0xD8;
        send(ex, 200, png ? "image/png" : jpeg ? "image/jpeg" : "application/octet-stream", img);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Reads the query, then the body: multipart form, or url-encoded form. */
    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        parseForm(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/") && b.find()) {
            parseMultipart(body, b.group(1), r);
        } else if (body.length > 0 && !type.toLowerCase(Locale.ROOT).contains("json")) {
            parseForm(new String(body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    private static void parseForm(String s, Map<String, List<String>> into) throws IOException {
        if (s == null) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
        Pattern file = Pattern.compile("(?i)filename=\"([^\"]*)\"");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // the closing delimiter
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            int head = indexOf(body, crlf2, start);
            if (next < 0 || head < 0 || head > next) {
                break;
            }
            String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
            Matcher n = name.matcher(headers), f = file.matcher(headers);
            if (n.find()) {
                if (f.find()) {
                    r.files.put(n.group(1), content);
                    r.fileNames.put(n.group(1), f.group(1));
                } else {
                    r.params.computeIfAbsent(n.group(1), x -> new ArrayList<>())
                            .add(new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (a[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---- routing -------------------------------------------------------------------------------

    private Object route(Req r) throws Exception {
        String a = r.seg(0), b = r.seg(1), c = r.seg(2);
        if ("auth".equals(a) && b == null) {
            return auth(r);
        }
        if ("members".equals(a) && "signup".equals(b)) {
            return signup(r);
        }
        if (!"v2".equals(a) || b == null || c == null) {
            throw notFound(r);
        }
        String id = r.seg(3);
        switch (b + "/" + c) {
            case "members/member_id":
                return arr(memberJson(visibleMember(id), false));
            case "members/following":
                return page(r, usersOf(visibleMember(id).id, true));
            case "members/followers":
                return page(r, usersOf(visibleMember(id).id, false));
            case "members/featured_accounts":
                return page(r, featured());
            case "members/search_account":
                return page(r, search(r));
            case "members/member_fbid":
                return memberByFb(id, r.p("fbtoken"));
            case "members/follow":
                return follow(r.p("member_id"), r.p("following_id"));
            case "members/unfollow":
                return unfollow(r.p("member_id"), r.p("following_id"));
            case "members/mass_follow":
                return massFollow(r);
            case "members/update":
                return update(r);
            case "photos/recent": // recent/{n}[/member_id/{viewer}]
                return photoPage(r, null, viewer(r, 4));
            case "photos/member_id": // member_id/{member}[/member_id/{viewer}]
                return photoPage(r, Collections.singleton(visibleMember(id).id), viewer(r, 4));
            case "photos/following": { // following/member_id/{viewer}
                String v = need("member_id".equals(id) ? r.seg(4) : id, "member").id;
                return photoPage(r, new LinkedHashSet<>(followingIds(v)), v);
            }
            case "photos/upload":
                return upload(r);
            case "likes/like_photo":
            case "likes/unlike_photo":
                return likePhoto(c.startsWith("like"), or(id, r.p("photo_id")), memberArg(r));
            case "likes/like_comment":
            case "likes/unlike_comment":
                return likeComment(c.startsWith("like"), or(id, r.p("comment_id")), memberArg(r));
            case "comments/photo_id": // photo_id/{photo}[/member_id/{viewer}]
                return commentsOf(id, viewer(r, 4));
            case "comments/add":
                return addComment(r.p("photo_id"), r.p("member_id"), r.p("message"));
            case "notifications/member_messages":
                return messages(need(id, "member").id);
            case "notifications/member_messages_count":
                return counts(need(id, "member").id);
            case "notifications/mark_pending_messages_as_sent":
                return markSent(need(r.p("member_id"), "member").id);
            case "notifications/register":
                return device(r, true);
            case "notifications/unregister":
                return device(r, false);
            case "reports/notify_views_stat":
                return views(r.p("photos"));
            default:
                throw notFound(r);
        }
    }

    private static Refusal notFound(Req r) {
        return new Refusal("404", "No such path: /api/" + String.join("/", r.seg), 404);
    }

    /** The member the path names after "member_id" at segment i, or from the form; may be null. */
    private static String viewer(Req r, int i) {
        return "member_id".equals(r.seg(i)) ? r.seg(i + 1) : r.p("viewer_id");
    }

    /** For likes: .../{id}/member_id/{member}, or the form's member_id. */
    private static String memberArg(Req r) {
        return "member_id".equals(r.seg(4)) && r.seg(5) != null ? r.seg(5) : r.p("member_id");
    }

    private static String or(String a, String b) {
        return a != null && !a.isEmpty() ? a : b;
    }

    // ---- members -------------------------------------------------------------------------------

    private Object auth(Req r) throws JSONException {
        String user = r.p("api_username", "username"), pass = r.p("api_password", "password");
        if (blank(user) || blank(pass)) {
            throw new Refusal("400", "Enter your username and password");
        }
        Member m = byUsername(user.trim());
        if (m == null || !m.password.equals(pass)) {
            throw new Refusal("401", "Wrong username or password");
        }
        refuseClosed(m);
        m.authtoken = token();
        return arr(memberJson(m, true));
    }

    private Object signup(Req r) throws JSONException {
        String first = trim(r.p("firstname")), last = trim(r.p("lastname")),
                user = trim(r.p("username")), email = trim(r.p("email")),
                pass = r.p("password"), confirm = r.p("confirm");
        List<String> empty = new ArrayList<>();
        String[][] fields = {{"first name", first}, {"last name", last}, {"username", user},
                {"email", email}, {"password", pass}};
        for (String[] f : fields) {
            if (blank(f[1])) {
                empty.add(f[0]);
            }
        }
        if (!empty.isEmpty()) {
            throw new Refusal("400", "Please fill in: " + String.join(", ", empty));
        }
        if (!pass.equals(confirm)) {
            throw new Refusal("400", "The passwords do not match");
        }
        if (!email.contains("@")) {
            throw new Refusal("400", "The email address is not valid");
        }
        if (byUsername(user) != null) {
            throw new Refusal("409", "The username " + user + " is already taken");
        }
        Member m = new Member();
        m.id = String.valueOf(++lastMember);
        m.username = user;
        m.password = pass;
        m.firstname = first;
        m.lastname = last;
        m.email = email;
        m.birthdate = birthdate(r.p("birthdate"));
        m.fbmemberid = "";
        m.avatar = "avatar_missed.png";
        m.joindate = dateTime(now());
        m.authtoken = token();
        members.put(m.id, m);
        return arr(memberJson(m, true));
    }

    private Object update(Req r) throws JSONException {
        Member m = visibleMember(r.p("member_id"));
        String first = r.p("firstname"), last = r.p("lastname"), email = r.p("email"),
                birth = r.p("birthdate");
        if (first != null && blank(first)) {
            throw new Refusal("400", "The first name must not be empty");
        }
        if (email != null && !email.contains("@")) {
            throw new Refusal("400", "The email address is not valid");
        }
        String birthdate = birth == null ? m.birthdate : birthdate(birth);
        if (first != null) {
            m.firstname = first.trim();
        }
        if (last != null) {
            m.lastname = last.trim();
        }
        if (email != null) {
            m.email = email.trim();
        }
        m.birthdate = birthdate;
        return arr(memberJson(m, true));
    }

    /** "2000-1-5" or "2000-01-05" to "2000-01-05"; empty stays empty. */
    private static String birthdate(String s) {
        if (blank(s)) {
            return "";
        }
        Matcher d = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})").matcher(s.trim());
        if (!d.matches() || Integer.parseInt(d.group(2)) < 1 || Integer.parseInt(d.group(2)) > 12
                || Integer.parseInt(d.group(3)) < 1 || Integer.parseInt(d.group(3)) > 31) {
            throw new Refusal("400", "The birthdate must be a date like 1990-05-17");
        }
        return String.format(Locale.ROOT, "%s-%02d-%02d", d.group(1),
                Integer.parseInt(d.group(2)), Integer.parseInt(d.group(3)));
    }

    private Object memberByFb(String fbid, String fbtoken) throws JSONException {
        if (blank(fbid) || blank(fbtoken)) {
            throw new Refusal("400", "A Facebook id and token are needed");
        }
        for (Member m : members.values()) {
            if (fbid.equals(m.fbmemberid)) {
                // Deleted and banned accounts are answered too: the app refuses them itself.
                if (blank(m.authtoken)) {
                    m.authtoken = token();
                }
                return arr(memberJson(m, true));
            }
        }
        throw new Refusal("404", "No account is linked to this Facebook id");
    }

    private List<JSONObject> usersOf(String id, boolean following) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = follows.size() - 1; i >= 0; i--) { // newest link first
            String[] f = follows.get(i);
            String other = following ? (f[0].equals(id) ? f[1] : null) : (f[1].equals(id) ? f[0] : null);
            if (other != null && open(members.get(other))) {
                out.add(memberJson(members.get(other), false));
            }
        }
        return out;
    }

    private List<JSONObject> featured() throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (Member m : members.values()) {
            if ("1".equals(m.featured) && open(m)) {
                out.add(memberJson(m, false));
            }
        }
        return out;
    }

    /**
     * Queries are q, q[i] and the path's text after search_account/. A member matches a query
     * equal to its Facebook id, or whose every word starts a word of its first name, last name
     * or username (so a full name, or the start of a name, matches).
     */
    private List<JSONObject> search(Req r) throws JSONException {
        List<String> queries = r.all("q");
        if (r.seg(3) != null) {
            queries.add(r.seg(3));
        }
        List<JSONObject> out = new ArrayList<>();
        for (Member m : members.values()) {
            if (!open(m)) {
                continue;
            }
            List<String> words = Arrays.asList((m.firstname + " " + m.lastname + " " + m.username)
                    .toLowerCase(Locale.ROOT).split("\\s+"));
            for (String q : queries) {
                q = q.trim();
                if (q.isEmpty()) {
                    continue;
                }
                boolean hit = q.equals(m.fbmemberid);
                if (!hit) {
                    hit = true;
                    for (String w : q.toLowerCase(Locale.ROOT).split("\\s+")) {
                        boolean any = false;
                        for (String mw : words) {
                            any |= mw.startsWith(w);
                        }
                        hit &= any;
                    }
                }
                if (hit) {
                    out.add(memberJson(m, false));
                    break;
                }
            }
        }
        return out;
    }

    private Object follow(String memberId, String followingId) throws JSONException {
        Member m = visibleMember(memberId), f = visibleMember(followingId);
        if (m == f) {
            throw new Refusal("400", "You cannot follow yourself");
        }
        if (!followingIds(m.id).contains(f.id)) {
            follows.add(new String[]{m.id, f.id});
            notify(f.id, m.id, "follow", null, now());
        }
        return arr(memberJson(f, false));
    }

    private Object unfollow(String memberId, String followingId) throws JSONException {
        Member m = visibleMember(memberId), f = visibleMember(followingId);
        follows.removeIf(x -> x[0].equals(m.id) && x[1].equals(f.id));
        return arr(memberJson(f, false));
    }

    private Object massFollow(Req r) throws JSONException {
        Member m = visibleMember(r.p("member_id"));
        JSONArray out = new JSONArray();
        for (String ids : r.all("following_ids")) {
            for (String id : ids.split(",")) { // also accepts "1,2,3"
                Member f = members.get(id.trim());
                if (f != null && open(f) && f != m) {
                    follow(m.id, f.id);
                    out.put(memberJson(f, false));
                }
            }
        }
        return out;
    }

    private List<String> followingIds(String id) {
        List<String> out = new ArrayList<>();
        for (String[] f : follows) {
            if (f[0].equals(id)) {
                out.add(f[1]);
            }
        }
        return out;
    }

    private JSONObject memberJson(Member m, boolean withToken) throws JSONException {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", m.id);
        v.put("username", m.username);
        v.put("is_active", m.isActive);
        v.put("deleted", m.deleted);
        v.put("firstname", m.firstname);
        v.put("lastname", m.lastname);
        v.put("email", m.email);
        v.put("fbmemberid", m.fbmemberid);
        v.put("avatar_url", img(m.avatar));
        v.put("background_url", img("brown.png"));
        v.put("header_url", img("brown.png"));
        v.put("birthdate", m.birthdate);
        v.put("is_platinum", "0");
        v.put("authtoken", withToken ? m.authtoken : "");
        v.put("fb_agree", blank(m.fbmemberid) ? "0" : "1");
        v.put("joindate", m.joindate);
        v.put("followed_count", String.valueOf(followingIds(m.id).size()));
        int followers = 0;
        for (String[] f : follows) {
            followers += f[1].equals(m.id) ? 1 : 0;
        }
        v.put("followers_count", String.valueOf(followers));
        int uploaded = 0;
        for (Photo p : photos.values()) {
            uploaded += p.member.equals(m.id) ? 1 : 0;
        }
        v.put("uploaded_photos_count", String.valueOf(uploaded));
        return tagged(Const.USER_TAGS, v);
    }

    // ---- photos --------------------------------------------------------------------------------

    /** Photos newest first, of the given authors (all when null), 20 a page, as viewer sees them. */
    private JSONArray photoPage(Req r, Set<String> authors, String viewer) throws JSONException {
        List<Photo> list = new ArrayList<>();
        for (Photo p : photos.values()) {
            if ((authors == null || authors.contains(p.member)) && open(members.get(p.member))) {
                list.add(p);
            }
        }
        list.sort(Comparator.comparingLong((Photo p) -> p.postdate)
                .thenComparingInt(p -> Integer.parseInt(p.id)).reversed());
        List<JSONObject> out = new ArrayList<>();
        for (Photo p : list) {
            out.add(photoJson(p, viewer));
        }
        return page(r, out);
    }

    private JSONObject photoJson(Photo p, String viewer) throws JSONException {
        Member m = members.get(p.member);
        int commentCount = 0;
        boolean commented = false;
        for (Comment c : comments.values()) {
            if (c.photo.equals(p.id)) {
                commentCount++;
                commented |= c.member.equals(viewer);
            }
        }
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", p.id);
        v.put("uri", "photo-" + p.id);
        v.put("name", blank(p.description) ? "Photo " + p.id : p.description);
        v.put("is_active", "1");
        v.put("deleted", "0");
        v.put("postdate", String.valueOf(p.postdate));
        v.put("members_id", p.member);
        v.put("category_id", "45");
        for (String k : new String[]{"thumb_url", "featured_url", "detail_url", "fullsize_url"}) {
            v.put(k, img(p.image));
        }
        v.put("description", p.description);
        v.put("orientation", "0");
        v.put("featured", "0");
        v.put("charity_id", p.charityId);
        v.put("charity_percent", p.charityPercent);
        v.put("is_mature", p.isMature);
        v.put("security", p.security);
        v.put("short_url", base + "/p/" + p.id);
        v.put("flagged", "0");
        v.put("username", m.username);
        v.put("firstname", m.firstname);
        v.put("lastname", m.lastname);
        v.put("member_avatar_url", img(m.avatar));
        v.put("avatar_url", img(m.avatar));
        v.put("item_views_counter", String.valueOf(p.views));
        v.put("type_id", "1");
        v.put("views", String.valueOf(p.views));
        v.put("likes_count", String.valueOf(p.likes.size()));
        v.put("liked_by_me", p.likes.contains(viewer) ? "1" : "0");
        v.put("commented_by_me", commented ? "1" : "0");
        v.put("comments_count", String.valueOf(commentCount));
        return tagged(Const.PHOTO_TAGS, v);
    }

    private Object upload(Req r) throws JSONException {
        Member m = visibleMember(r.p("member_id"));
        byte[] data = r.files.get("photo");
        if (data == null || data.length == 0) {
            throw new Refusal("400", "No picture was sent");
        }
        Photo p = new Photo();
        p.id = String.valueOf(++lastPhoto);
        p.member = m.id;
        String ext = r.fileNames.get("photo").toLowerCase(Locale.ROOT).endsWith(".png") ? "png" : "jpg";
        p.image = "upload_" + p.id + "." + ext;
        p.description = or(trim(r.p("description")), "");
        p.isMature = "1".equals(r.p("is_mature")) ? "1" : "0";
        p.security = "1".equals(r.p("security")) ? "1" : "0";
        p.charityId = or(r.p("charity", "charity_id"), "0");
        p.postdate = Math.max(now(), newestPostdate() + 1); // first in every list
        uploads.put(p.image, data);
        photos.put(p.id, p);
        return arr(photoJson(p, m.id));
    }

    private long newestPostdate() {
        long t = 0;
        for (Photo p : photos.values()) {
            t = Math.max(t, p.postdate);
        }
        return t;
    }

    private Object likePhoto(boolean like, String photoId, String memberId) throws JSONException {
        Photo p = need(photos, photoId, "photo");
        Member m = visibleMember(memberId);
        if (like && p.likes.add(m.id) && !m.id.equals(p.member)) {
            notify(p.member, m.id, "like_photo", p.id, now());
        } else if (!like) {
            p.likes.remove(m.id);
        }
        return arr(photoJson(p, m.id));
    }

    private Object views(String stats) throws JSONException {
        if (blank(stats)) {
            throw new Refusal("400", "No view statistics were sent");
        }
        JSONArray a;
        try {
            a = new JSONArray(stats);
        } catch (JSONException e) {
            throw new Refusal("400", "The view statistics are not a JSON array");
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < a.length(); i++) {
            JSONObject s = a.getJSONObject(i);
            Photo p = photos.get(s.optString("id"));
            if (p != null) {
                p.views += Math.max(0, s.optInt("listviewCount")) + Math.max(0, s.optInt("galleryCount"))
                        + Math.max(0, s.optInt("bannerCount"));
                out.put(new JSONObject().put("id", p.id).put("views", String.valueOf(p.views)));
            }
        }
        return out;
    }

    // ---- comments ------------------------------------------------------------------------------

    private Object commentsOf(String photoId, String viewer) throws JSONException {
        Photo p = need(photos, photoId, "photo");
        JSONArray out = new JSONArray(); // oldest first
        for (Comment c : comments.values()) {
            if (c.photo.equals(p.id) && members.containsKey(c.member)) {
                out.put(commentJson(c, viewer));
            }
        }
        return out;
    }

    private Object addComment(String photoId, String memberId, String message) throws JSONException {
        Photo p = need(photos, photoId, "photo");
        Member m = visibleMember(memberId);
        if (blank(message)) {
            throw new Refusal("400", "The comment is empty");
        }
        Comment c = new Comment();
        c.id = String.valueOf(++lastComment);
        c.photo = p.id;
        c.member = m.id;
        c.message = message.trim();
        c.time = now();
        comments.put(c.id, c);
        if (!m.id.equals(p.member)) {
            notify(p.member, m.id, "comment_photo", p.id, c.time);
        }
        return arr(commentJson(c, m.id));
    }

    private Object likeComment(boolean like, String commentId, String memberId) throws JSONException {
        Comment c = need(comments, commentId, "comment");
        Member m = visibleMember(memberId);
        if (like && c.likes.add(m.id) && !m.id.equals(c.member)) {
            notify(c.member, m.id, "like_comment", c.photo, now());
        } else if (!like) {
            c.likes.remove(m.id);
        }
        return arr(commentJson(c, m.id));
    }

    private JSONObject commentJson(Comment c, String viewer) throws JSONException {
        Member m = members.get(c.member);
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", c.id);
        v.put("member_id", c.member);
        v.put("photo_id", c.photo);
        v.put("username", m.username);
        v.put("firstname", m.firstname);
        v.put("lastname", m.lastname);
        v.put("message", c.message);
        v.put("avatar_url", img(m.avatar));
        v.put("likes_count", String.valueOf(c.likes.size()));
        v.put("liked_by_me", c.likes.contains(viewer) ? "1" : "0");
        v.put("created_at_timestamp", String.valueOf(c.time));
        v.put("created_at", dateTime(c.time));
        return tagged(Const.COMMENTS_TAGS, v);
    }

    // ---- notifications -------------------------------------------------------------------------

    private Note notify(String to, String from, String type, String photo, long time) {
        Member f = members.get(from);
        Note n = new Note();
        n.id = String.valueOf(++lastNote);
        n.to = to;
        n.from = from;
        n.type = type;
        n.photo = photo;
        n.time = time;
        n.status = "pending";
        String who = f.firstname + " " + f.lastname;
        switch (type) {
            case "follow":
                n.body = who + " started following you";
                break;
            case "like_photo":
                n.body = who + " liked your photo";
                break;
            case "like_comment":
                n.body = who + " liked your comment";
                break;
            default:
                n.body = who + " commented on your photo";
        }
        notes.add(n);
        return n;
    }

    /**
     * The member's notifications, newest first, each with the status it had; listing them marks
     * them "displayed" (seen in the list), so they are not new the next time.
     */
    private Object messages(String id) throws JSONException {
        List<Note> mine = new ArrayList<>();
        for (Note n : notes) {
            if (n.to.equals(id) && members.containsKey(n.from)) {
                mine.add(n);
            }
        }
        mine.sort(Comparator.comparingLong((Note n) -> n.time)
                .thenComparingInt(n -> Integer.parseInt(n.id)).reversed());
        JSONArray out = new JSONArray();
        for (Note n : mine) {
            Member f = members.get(n.from);
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("sender_id", n.from);
            v.put("message_id", n.id);
            v.put("created_at_timestamp", String.valueOf(n.time));
            v.put("created_at", dateTime(n.time));
            v.put("message_body", n.body);
            v.put("message_type", n.type);
            v.put("status", n.status);
            v.put("sender_username", f.username);
            v.put("sender_firstname", f.firstname);
            v.put("sender_lastname", f.lastname);
            v.put("sender_avatar_url", img(f.avatar));
            v.put("member_id", n.to);
            v.put("photo_id", n.photo == null ? "" : n.photo);
            out.put(tagged(Const.NOTIFICATION_TAGS, v));
            n.status = "displayed";
        }
        return out;
    }

    /** One object: member_id and the count of the member's notifications per status. */
    private JSONObject counts(String id) throws JSONException {
        JSONObject o = new JSONObject().put(Const.NOTIFICATION_COUNT_TAGS[0], id);
        for (int i = 1; i < Const.NOTIFICATION_COUNT_TAGS.length; i++) {
            int n = 0;
            for (Note x : notes) {
                n += x.to.equals(id) && x.status.equals(Const.NOTIFICATION_COUNT_TAGS[i]) ? 1 : 0;
            }
            o.put(Const.NOTIFICATION_COUNT_TAGS[i], String.valueOf(n));
        }
        return o;
    }

    private Object markSent(String id) throws JSONException {
        for (Note n : notes) {
            if (n.to.equals(id) && n.status.equals("pending")) {
                n.status = "sent";
            }
        }
        return counts(id);
    }

    /** Register stores the device token; unregister removes it (all the member's when empty). */
    private Object device(Req r, boolean register) throws JSONException {
        Member m = need(r.p("member_id"), "member");
        String token = trim(r.p("device_token"));
        Set<String> mine = devices.computeIfAbsent(m.id, x -> new LinkedHashSet<>());
        if (register) {
            if (blank(token)) {
                throw new Refusal("400", "No device token was sent");
            }
            mine.add(token);
        } else if (blank(token)) {
            mine.clear();
        } else {
            mine.remove(token);
        }
        return arr(new JSONObject().put("member_id", m.id).put("device_token", or(token, ""))
                .put("devices_count", String.valueOf(mine.size())));
    }

    // ---- helpers -------------------------------------------------------------------------------

    private Member need(String id, String what) {
        return need(members, id, what);
    }

    private static <T> T need(Map<String, T> map, String id, String what) {
        if (blank(id)) {
            throw new Refusal("400", "The " + what + " id is missing");
        }
        T t = map.get(id.trim());
        if (t == null) {
            throw new Refusal("404", "No such " + what + ": " + id);
        }
        return t;
    }

    /** A member that exists and is neither deleted nor banned. */
    private Member visibleMember(String id) {
        Member m = need(id, "member");
        refuseClosed(m);
        return m;
    }

    private static void refuseClosed(Member m) {
        if ("1".equals(m.deleted)) {
            throw new Refusal("403", "This account was deleted");
        }
        if (!"1".equals(m.isActive)) {
            throw new Refusal("403", "This account is banned");
        }
    }

    private static boolean open(Member m) {
        return m != null && !"1".equals(m.deleted) && "1".equals(m.isActive);
    }

    private Member byUsername(String name) {
        for (Member m : members.values()) {
            if (m.username.equalsIgnoreCase(name)) {
                return m;
            }
        }
        return null;
    }

    /** Every key of the tag list (missing ones as ""), then the extra keys. */
    private static JSONObject tagged(String[] tags, Map<String, Object> values) throws JSONException {
        JSONObject o = new JSONObject();
        for (String t : tags) {
            Object v = values.get(t);
            o.put(t, v == null ? "" : v);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!o.has(e.getKey())) {
                o.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
        }
        return o;
    }

    private static JSONArray page(Req r, List<JSONObject> all) {
        JSONArray out = new JSONArray();
        int from = (r.page() - 1) * PAGE_SIZE;
        for (int i = from; i < Math.min(all.size(), from + PAGE_SIZE); i++) {
            out.put(all.get(i));
        }
        return out;
    }

    private static JSONArray arr(JSONObject o) {
        return new JSONArray().put(o);
    }

    private String img(String name) {
        return base + "/img/" + name;
    }

    private String token() {
        return new java.math.BigInteger(128, random).toString(16);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String dateTime(long seconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(seconds * 1000));
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
