// Stands in for the HighLife server: the state it keeps and the work of every call.
package com.talderex.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.talderex.stub.server.StubServer.ApiFail;
import com.talderex.stub.server.StubServer.Bytes;
import com.talderex.stub.server.StubServer.Req;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * The in-memory state and the calls of the server stand-in, one method per call of ApiUtils.
 * Every call runs under this object's lock.
 */
final class Api {

    static final String GROUP_ID = "10479";
    static final String ROLE_NOT_JOINED = "1000";
    static final String ROLE_MEMBER = "1001";
    static final String ROLE_ADMIN = "1002";
    static final String ROLE_BANNED = "1004";
    static final int MAX_PHOTOS = 12;
    static final int MAX_NAME_LENGTH = 20;
    static final int MAX_CHAT_LENGTH = 500;
    static final int MAX_AVATAR_BYTES = 5 * 1024 * 1024;
    static final long NAME_CHANGE_PERIOD_MS = 30L * 24 * 3600 * 1000;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern DATE = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");

    static final class UserRec {
        String id, uid, name, email, password, role, created, locName, thirdToken;
        boolean hasProfile;
        String description = "", gender = "", birthday = "", showBirthday = "false";
        /** The avatar's file name under /files, or null. */
        String avatar;
        Double latitude, longitude;
        long locationTime;
        long nameChangedAt;
        /** Oldest first. */
        final List<String[]> photos = new ArrayList<>();
        final Set<String> blocked = new HashSet<>();
        /** The kinds of push (the switches' names, e.g. "notification_topic_like") turned off. */
        final Set<String> pushesOff = new HashSet<>();
    }

    static final class TopicRec {
        String id, authorId, title, content, created, updated;
        boolean locked;
        /** File names; the seq_id of each is its index + 1. */
        final List<String> photos = new ArrayList<>();
        final Set<String> likes = new HashSet<>();
        /** Oldest first. */
        final List<CommentRec> comments = new ArrayList<>();
    }

    static final class CommentRec {
        String id, authorId, text, time, quoteId;
    }

    static final class MailRec {
        long id;
        String senderId, receiverId, title, content, published;
        boolean read;
        final Set<String> hiddenFor = new HashSet<>();
    }

    static final class ChatRec {
        long id;
        String authorId, content, time;
    }

    private final JsonObject mGroupSeed;
    private final int mVersionMax;
    private final List<String> mBannedWords = new ArrayList<>();
    private final JsonArray mReasons;
    private final Map<String, UserRec> mUsers = new LinkedHashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, TopicRec> mTopics = new LinkedHashMap<>();
    private final List<MailRec> mMails = new ArrayList<>();
    private final List<ChatRec> mChat = new ArrayList<>();
    /** Each user's notifications (comment, quote, like on what they wrote), oldest first. */
    private final Map<String, List<JsonObject>> mNotes = new HashMap<>();
    private final List<JsonObject> mReports = new ArrayList<>();
    private final Map<String, String> mCaptchas = new HashMap<>();
    private final Map<String, Deque<Long>> mRecentPosts = new HashMap<>();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private long mNextId = 200000;
    private final SecureRandom mRandom = new SecureRandom();

    private record Route(String method, Pattern path, boolean open, Call call) {
    }

    private interface Call {
        JsonElement run(Req r);
    }

    private final List<Route> mRoutes = new ArrayList<>();

    Api(JsonObject seed) {
        mGroupSeed = seed.getAsJsonObject("group");
        mVersionMax = seed.get("version_max").getAsInt();
        seed.getAsJsonArray("banned_words").forEach(w -> mBannedWords.add(w.getAsString().toLowerCase(Locale.ROOT)));
        mReasons = seed.getAsJsonArray("report_reasons");
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            UserRec u = new UserRec();
            u.id = str(o, "id");
            u.uid = str(o, "uid");
            u.name = str(o, "name");
            u.email = str(o, "email");
            u.password = str(o, "password");
            u.role = str(o, "role");
            u.created = str(o, "created");
            u.locName = str(o, "loc_name");
            u.thirdToken = str(o, "third_token");
            if (o.has("profile")) {
                JsonObject p = o.getAsJsonObject("profile");
                u.hasProfile = true;
                u.description = str(p, "description");
                u.gender = str(p, "gender");
                u.birthday = str(p, "birthday");
                u.showBirthday = str(p, "show_birthday");
            }
            if (o.has("location")) {
                JsonObject l = o.getAsJsonObject("location");
                u.latitude = l.get("latitude").getAsDouble();
                u.longitude = l.get("longitude").getAsDouble();
                u.locationTime = System.currentTimeMillis();
            }
            mUsers.put(u.id, u);
        }
        for (JsonElement e : seed.getAsJsonArray("topics")) {
            JsonObject o = e.getAsJsonObject();
            TopicRec t = new TopicRec();
            t.id = str(o, "id");
            t.authorId = str(o, "author");
            t.title = str(o, "title");
            t.content = str(o, "content");
            t.created = t.updated = str(o, "created");
            t.locked = o.has("locked") && o.get("locked").getAsBoolean();
            o.getAsJsonArray("likes").forEach(l -> t.likes.add(l.getAsString()));
            for (JsonElement ce : o.getAsJsonArray("comments")) {
                JsonObject co = ce.getAsJsonObject();
                CommentRec c = new CommentRec();
                c.id = str(co, "id");
                c.authorId = str(co, "author");
                c.text = str(co, "text");
                c.time = str(co, "time");
                c.quoteId = co.has("quote") ? str(co, "quote") : null;
                t.comments.add(c);
                t.updated = c.time;
            }
            mTopics.put(t.id, t);
        }
        defineRoutes();
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private void defineRoutes() {
        open("POST", "/auth/register", this::register);
        open("POST", "/auth/login", this::login);
        open("POST", "/auth/exchange", this::exchange);
        open("GET", "/version", this::version);
        open("GET", "/files/([^/]+)", null);
        open("GET", "/captcha/([^/]+)\\.png", null);
        route("POST", "/auth/logout", this::logout);
        route("GET", "/users/(\\d+)", this::getUser);
        route("GET", "/users/(\\d+)/profile", this::getProfile);
        route("POST", "/users/(\\d+)/profile", this::postProfile);
        route("GET", "/users/(\\d+)/geo", this::getGeo);
        route("POST", "/users/(\\d+)/report", this::reportUser);
        route("POST", "/users/(\\d+)/block", this::blockUser);
        route("GET", "/group", this::groupJson);
        route("POST", "/group/join", this::joinGroup);
        route("GET", "/topics", this::listTopics);
        route("POST", "/topics", this::createTopic);
        route("POST", "/topics/(\\d+)", this::modifyTopic);
        route("DELETE", "/topics/(\\d+)", this::deleteTopic);
        route("POST", "/topics/(\\d+)/delete_and_ban", this::deleteAndBan);
        route("POST", "/topics/(\\d+)/lock", r -> lock(r, true));
        route("POST", "/topics/(\\d+)/unlock", r -> lock(r, false));
        route("PUT", "/topics/(\\d+)/like", r -> like(r, true));
        route("DELETE", "/topics/(\\d+)/like", r -> like(r, false));
        route("POST", "/topics/(\\d+)/report", this::reportTopic);
        route("GET", "/report_reasons", this::reportReasons);
        route("GET", "/topics/(\\d+)/comments", this::listComments);
        route("POST", "/topics/(\\d+)/comments", this::addComment);
        route("DELETE", "/topics/(\\d+)/comments/(\\d+)", this::deleteComment);
        route("POST", "/topics/(\\d+)/comments/(\\d+)/report", this::reportComment);
        route("POST", "/mail", this::sendMail);
        route("GET", "/mail", this::getMailThreads);
        route("GET", "/notifications", this::getNotifications);
        route("GET", "/mail/(\\d+)", this::getMails);
        route("GET", "/mail/(\\d+)/thread", this::getMailThread);
        route("DELETE", "/mail/(\\d+)", this::deleteMailThread);
        route("GET", "/users/(\\d+)/photos", this::getPhotos);
        route("POST", "/users/(\\d+)/photos", this::uploadPhoto);
        route("DELETE", "/users/(\\d+)/photos/(\\d+)", this::deletePhoto);
        route("GET", "/neighbours", this::neighbours);
        route("DELETE", "/location", this::clearLocation);
        route("POST", "/artery_status", this::arteryStatus);
        route("GET", "/chat", this::chatHistory);
        route("POST", "/chat", this::sendChat);
    }

    private void open(String method, String path, Call call) {
        mRoutes.add(new Route(method, Pattern.compile(path), true, call));
    }

    private void route(String method, String path, Call call) {
        mRoutes.add(new Route(method, Pattern.compile(path), false, call));
    }

    /** Finds the route, checks the token and runs the call; returns JSON or {@link Bytes}. */
    Object call(Req r) {
        boolean pathKnown = false;
        for (Route route : mRoutes) {
            Matcher m = route.path.matcher(r.path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(r.method)) {
                continue;
            }
            r.g = new String[m.groupCount() + 1];
            for (int i = 0; i <= m.groupCount(); i++) {
                r.g[i] = m.group(i);
            }
            synchronized (this) {
                if (r.path.startsWith("/files/")) {
                    return file(r.g[1]);
                }
                if (r.path.startsWith("/captcha/")) {
                    return captchaImage(r.g[1]);
                }
                if (!route.open) {
                    r.caller = r.token == null ? null : mTokens.get(r.token);
                    if (r.caller == null) {
                        throw new ApiFail(401, 103, "missing or unknown access token");
                    }
                }
                return route.call.run(r);
            }
        }
        throw pathKnown ? new ApiFail(405, 120, "method not allowed")
                : new ApiFail(404, 120, "no such call");
    }

    // ---- JSON of the answers ----

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        return o;
    }

    private String fileUrl(Req r, String name) {
        return name == null ? null : r.url("/files/" + name);
    }

    JsonObject userJson(Req r, UserRec u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("uid", u.uid);
        o.addProperty("name", u.name);
        o.addProperty("avatar", fileUrl(r, u.avatar));
        o.addProperty("large_avatar", fileUrl(r, u.avatar));
        o.addProperty("alt", r.url("/users/" + u.id));
        o.addProperty("created", u.created);
        o.addProperty("loc_name", u.locName);
        return o;
    }

    private JsonObject profileJson(Req r, UserRec u) {
        JsonObject o = userJson(r, u);
        o.addProperty("description", u.description);
        o.addProperty("gender", u.gender);
        o.addProperty("birthday", u.birthday);
        o.addProperty("show_birthday", u.showBirthday);
        o.addProperty("update_location_time", u.latitude == null ? 0 : u.locationTime);
        return o;
    }

    private JsonObject geoJson(Req r, UserRec u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("name", u.name);
        o.addProperty("avatar", fileUrl(r, u.avatar));
        o.addProperty("large_avatar", fileUrl(r, u.avatar));
        o.addProperty("description", u.description);
        o.addProperty("gender", u.gender);
        o.addProperty("birthday", u.birthday);
        o.addProperty("show_birthday", u.showBirthday);
        if (u.latitude == null) {
            o.add("geography", JsonNull.INSTANCE);
        } else {
            JsonObject geo = new JsonObject();
            geo.addProperty("latitude", String.valueOf(u.latitude));
            geo.addProperty("longitude", String.valueOf(u.longitude));
            geo.addProperty("update_location_time", u.locationTime);
            o.add("geography", geo);
        }
        o.addProperty("is_banned", String.valueOf(ROLE_BANNED.equals(u.role)));
        o.addProperty("is_suicide", "false");
        return o;
    }

    private JsonObject groupJson(Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", GROUP_ID);
        o.addProperty("name", str(mGroupSeed, "name"));
        o.addProperty("desc", str(mGroupSeed, "desc"));
        o.addProperty("created", str(mGroupSeed, "created"));
        int members = 0;
        for (UserRec u : mUsers.values()) {
            if (isMember(u)) {
                members++;
            }
        }
        o.addProperty("member_count", members);
        o.add("owner", userJson(r, mUsers.get(str(mGroupSeed, "owner"))));
        o.addProperty("member_role", me(r).role);
        return o;
    }

    private JsonObject topicJson(Req r, TopicRec t) {
        JsonObject o = new JsonObject();
        o.addProperty("id", t.id);
        o.addProperty("title", t.title);
        o.addProperty("content", t.content);
        o.add("author", userJson(r, mUsers.get(t.authorId)));
        o.addProperty("comments_count", t.comments.size());
        o.addProperty("liked", t.likes.contains(r.caller));
        o.addProperty("locked", t.locked);
        o.addProperty("created", t.created);
        o.addProperty("updated", t.updated);
        JsonObject group = new JsonObject();
        group.addProperty("id", GROUP_ID);
        group.addProperty("name", str(mGroupSeed, "name"));
        o.add("group", group);
        JsonArray photos = new JsonArray();
        for (int i = 0; i < t.photos.size(); i++) {
            JsonObject p = new JsonObject();
            p.addProperty("alt", fileUrl(r, t.photos.get(i)));
            p.addProperty("seq_id", String.valueOf(i + 1));
            photos.add(p);
        }
        o.add("photos", photos);
        return o;
    }

    private JsonObject commentJson(Req r, TopicRec t, CommentRec c, boolean withQuote) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("text", c.text);
        o.addProperty("time", c.time);
        o.add("author", userJson(r, mUsers.get(c.authorId)));
        CommentRec quoted = withQuote && c.quoteId != null ? findComment(t, c.quoteId) : null;
        if (quoted != null) {
            o.add("quote_comment", commentJson(r, t, quoted, false));
        }
        return o;
    }

    private JsonObject mailJson(Req r, MailRec m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(m.id));
        o.addProperty("status", m.read ? "read" : "unread");
        o.addProperty("title", m.title);
        o.addProperty("content", m.content);
        o.addProperty("published", m.published);
        o.add("sender", userJson(r, mUsers.get(m.senderId)));
        o.addProperty("sender_id", m.senderId);
        o.add("receiver", userJson(r, mUsers.get(m.receiverId)));
        o.addProperty("receiver_id", m.receiverId);
        return o;
    }

    private static JsonObject messageJson(ChatRec c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(c.id));
        o.addProperty("content", c.content);
        o.addProperty("create_time", c.time);
        o.addProperty("author_id", c.authorId);
        return o;
    }

    private JsonObject photoJson(Req r, String[] photo) {
        JsonObject o = new JsonObject();
        o.addProperty("id", photo[0]);
        o.addProperty("url", fileUrl(r, photo[1]));
        o.addProperty("icon_url", fileUrl(r, photo[1]));
        return o;
    }

    private static JsonObject page(int start, int count, int total, String name, JsonArray items) {
        JsonObject o = new JsonObject();
        o.addProperty("start", start);
        o.addProperty("count", count);
        o.addProperty("total", total);
        o.add(name, items);
        return o;
    }

    // ---- helpers ----

    private static String now() {
        return LocalDateTime.now().plusMinutes(StubServer.clockShiftMinutes).format(TIME);
    }

    private String newId() {
        return String.valueOf(mNextId++);
    }

    private UserRec me(Req r) {
        return mUsers.get(r.caller);
    }

    private UserRec user(String id) {
        UserRec u = mUsers.get(id);
        if (u == null) {
            throw new ApiFail(404, 9350, "no such user");
        }
        return u;
    }

    private static boolean isMember(UserRec u) {
        return ROLE_MEMBER.equals(u.role) || ROLE_ADMIN.equals(u.role);
    }

    private static boolean isAdmin(UserRec u) {
        return ROLE_ADMIN.equals(u.role);
    }

    /** 1000 for a caller who is not (or no longer) allowed in the group. */
    private UserRec member(Req r) {
        UserRec u = me(r);
        if (!isMember(u)) {
            throw new ApiFail(403, 1000, "not a member of the group");
        }
        return u;
    }

    private void ownId(Req r) {
        if (!r.g[1].equals(r.caller)) {
            throw new ApiFail(403, 1000, "only your own");
        }
    }

    private TopicRec topic(String id) {
        TopicRec t = mTopics.get(id);
        if (t == null) {
            throw new ApiFail(404, 4005, "no such topic");
        }
        return t;
    }

    private static CommentRec findComment(TopicRec t, String id) {
        for (CommentRec c : t.comments) {
            if (c.id.equals(id)) {
                return c;
            }
        }
        return null;
    }

    private boolean hasBannedWord(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String w : mBannedWords) {
            if (lower.contains(w)) {
                return true;
            }
        }
        return false;
    }

    private String storeFile(byte[] data) {
        String ext = data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' ? ".png"
                : data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8 ? ".jpg" : ".bin";
        String name = "f" + newId() + ext;
        mFiles.put(name, data);
        return name;
    }

    private Object file(String name) {
        byte[] data = mFiles.get(name);
        if (data == null) {
            throw new ApiFail(404, 9355, "no such file");
        }
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        return new Bytes(type, data);
    }

    private void report(Req r, String kind, String target) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.addProperty("target", target);
        o.addProperty("reason_id", r.p("reason_id"));
        o.addProperty("reporter", r.caller);
        o.addProperty("time", now());
        mReports.add(o);
    }

    String reports() {
        synchronized (this) {
            return StubServer.GSON.toJson(mReports);
        }
    }

    /** As event(call), but none when targetId has turned that kind of push off. */
    private Runnable event(String targetId, String kind,
            java.util.function.Consumer<ServerEvents> call) {
        return mUsers.get(targetId).pushesOff.contains(kind) ? () -> { } : event(call);
    }

    private Runnable event(java.util.function.Consumer<ServerEvents> call) {
        return () -> {
            ServerEvents events = StubServer.events();
            if (events != null) {
                call.accept(events);
            }
        };
    }

    // ---- captcha ----

    String captchaAnswer(String token) {
        synchronized (this) {
            return mCaptchas.get(token);
        }
    }

    /** A 1007 error with a new token whose image is served at captcha_url. */
    private ApiFail captchaNeeded(Req r) {
        String token = Long.toHexString(mRandom.nextLong() & Long.MAX_VALUE) + Long.toHexString(mRandom.nextInt() & 0xffffffL);
        mCaptchas.put(token, String.format("%04d", mRandom.nextInt(10000)));
        ApiFail fail = new ApiFail(403, 1007, "captcha needed");
        fail.extra.addProperty("need_captcha", "true");
        fail.extra.addProperty("captcha_token", token);
        fail.extra.addProperty("captcha_url", r.url("/captcha/" + token + ".png"));
        return fail;
    }

    /**
     * Passes with a right answer to a pending token (the token is used up either way), fails
     * with 1007 on a wrong one, and asks for one when the switch or the rate rule says so.
     */
    private void checkCaptcha(Req r) {
        String token = r.p("captcha_token");
        if (!token.isEmpty()) {
            String answer = mCaptchas.remove(token);
            if (answer != null && answer.equalsIgnoreCase(r.p("captcha_answer"))) {
                return;
            }
            throw captchaNeeded(r);
        }
        Deque<Long> recent = mRecentPosts.computeIfAbsent(r.caller, k -> new ArrayDeque<>());
        long minuteAgo = System.currentTimeMillis() - 60_000;
        while (!recent.isEmpty() && recent.peekFirst() < minuteAgo) {
            recent.pollFirst();
        }
        int limit = StubServer.captchaPerMinute;
        if (StubServer.forceCaptcha || (limit > 0 && recent.size() >= limit - 1)) {
            throw captchaNeeded(r);
        }
    }

    private void countPost(Req r) {
        mRecentPosts.computeIfAbsent(r.caller, k -> new ArrayDeque<>()).addLast(System.currentTimeMillis());
    }

    private Object captchaImage(String token) {
        String answer = mCaptchas.get(token);
        if (answer == null) {
            throw new ApiFail(404, 1007, "no such captcha");
        }
        BufferedImage image = new BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xf4f1e8));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setStroke(new BasicStroke(1.5f));
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(mRandom.nextInt(0xffffff)).brighter());
            g.drawLine(mRandom.nextInt(120), mRandom.nextInt(44), mRandom.nextInt(120), mRandom.nextInt(44));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        for (int i = 0; i < answer.length(); i++) {
            g.setColor(new Color(0x20 + mRandom.nextInt(0x60), 0x30, 0x70 + mRandom.nextInt(0x60)));
            g.drawString(answer.substring(i, i + 1), 10 + i * 26, 32 + mRandom.nextInt(6) - 3);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Bytes("image/png", out.toByteArray());
    }

    // ---- auth, version ----

    private JsonElement register(Req r) {
        String name = r.p("name");
        String password = r.p("password");
        if (name.isEmpty() || password.isEmpty()) {
            throw new ApiFail(400, 1015, "name and password are required");
        }
        for (UserRec u : mUsers.values()) {
            if (name.equalsIgnoreCase(u.uid) || name.equalsIgnoreCase(u.email)) {
                throw new ApiFail(409, 9353, "user already exists");
            }
        }
        UserRec u = new UserRec();
        u.id = newId();
        u.uid = name;
        u.name = r.p("display_name").isEmpty() ? name : r.p("display_name");
        u.email = name.contains("@") ? name : null;
        u.password = password;
        u.role = ROLE_NOT_JOINED;
        u.created = now();
        mUsers.put(u.id, u);
        return userJson(r, u);
    }

    private JsonElement session(UserRec u) {
        String token = Long.toHexString(mRandom.nextLong() & Long.MAX_VALUE) + Long.toHexString(mRandom.nextLong() & Long.MAX_VALUE);
        mTokens.put(token, u.id);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("user_id", u.id);
        return o;
    }

    private JsonElement login(Req r) {
        String name = r.p("username");
        for (UserRec u : mUsers.values()) {
            if ((name.equalsIgnoreCase(u.uid) || name.equalsIgnoreCase(u.email))
                    && r.p("password").equals(u.password)) {
                return session(u);
            }
        }
        throw new ApiFail(400, 121, "wrong name or password");
    }

    private JsonElement exchange(Req r) {
        String token = r.p("token");
        for (UserRec u : mUsers.values()) {
            if (!token.isEmpty() && token.equals(u.thirdToken)) {
                return session(u);
            }
        }
        throw new ApiFail(400, 121, "unknown sign-in token");
    }

    private JsonElement logout(Req r) {
        mTokens.remove(r.token);
        return ok();
    }

    private JsonElement version(Req r) {
        if (StubServer.versionAnswer != null) {
            return StubServer.GSON.fromJson(StubServer.versionAnswer, JsonElement.class);
        }
        JsonObject o = new JsonObject();
        o.addProperty("r", 0);
        o.addProperty("version_max", mVersionMax);
        return o;
    }

    // ---- users ----

    private JsonElement getUser(Req r) {
        return userJson(r, user(r.g[1]));
    }

    private JsonElement getProfile(Req r) {
        UserRec u = user(r.g[1]);
        if (!u.hasProfile) {
            throw new ApiFail(404, 9350, "no profile yet");
        }
        return profileJson(r, u);
    }

    /** Creates or updates the caller's profile; empty fields stay unchanged. */
    private JsonElement postProfile(Req r) {
        ownId(r);
        UserRec u = me(r);
        String name = r.p("name");
        boolean renaming = !name.isEmpty() && !name.equals(u.name);
        if (renaming && name.length() > MAX_NAME_LENGTH) {
            throw new ApiFail(400, 9356, "name too long");
        }
        if (renaming && u.hasProfile && u.nameChangedAt > 0
                && System.currentTimeMillis() - u.nameChangedAt < NAME_CHANGE_PERIOD_MS) {
            throw new ApiFail(400, 9357, "the name can change once a month");
        }
        byte[] avatar = r.files.get("avatar");
        if (avatar != null && avatar.length == 0) {
            throw new ApiFail(400, 1008, "empty avatar");
        }
        if (avatar != null && avatar.length > MAX_AVATAR_BYTES) {
            throw new ApiFail(400, 1003, "avatar too large");
        }
        String birthday = r.p("birthday");
        if (!birthday.isEmpty()) {
            Matcher m = DATE.matcher(birthday);
            try {
                if (!m.matches()) {
                    throw new IllegalArgumentException();
                }
                birthday = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                        Integer.parseInt(m.group(3))).toString();
            } catch (RuntimeException e) {
                throw new ApiFail(400, 1015, "birthday must be yyyy-MM-dd");
            }
            u.birthday = birthday;
        }
        if (renaming) {
            if (u.hasProfile) {
                u.nameChangedAt = System.currentTimeMillis();
            }
            u.name = name;
        }
        if (avatar != null) {
            u.avatar = storeFile(avatar);
        }
        if (r.raw("description") != null) {
            u.description = r.p("description");
        }
        if (!r.p("gender").isEmpty()) {
            u.gender = r.p("gender");
        }
        if (!r.p("show_birthday").isEmpty()) {
            u.showBirthday = r.p("show_birthday");
        }
        u.hasProfile = true;
        return profileJson(r, u);
    }

    private JsonElement getGeo(Req r) {
        UserRec u = user(r.g[1]);
        if (!u.hasProfile) {
            throw new ApiFail(404, 9350, "not a member of this service");
        }
        return geoJson(r, u);
    }

    private JsonElement reportUser(Req r) {
        user(r.g[1]);
        report(r, "user", r.g[1]);
        return ok();
    }

    private JsonElement blockUser(Req r) {
        user(r.g[1]);
        if (!r.g[1].equals(r.caller)) {
            me(r).blocked.add(r.g[1]);
        }
        return ok();
    }

    // ---- group ----

    private JsonElement joinGroup(Req r) {
        UserRec u = me(r);
        if (ROLE_BANNED.equals(u.role)) {
            throw new ApiFail(403, 4011, "banned from the group");
        }
        if (ROLE_NOT_JOINED.equals(u.role)) {
            u.role = ROLE_MEMBER;
        }
        return groupJson(r);
    }

    // ---- topics ----

    private JsonElement listTopics(Req r) {
        int start = Math.max(0, r.intParam("start", 0));
        int count = Math.max(0, r.intParam("count", 20));
        String filter = r.p("filter");
        List<TopicRec> list = new ArrayList<>();
        for (TopicRec t : mTopics.values()) {
            boolean replied = false;
            for (CommentRec c : t.comments) {
                replied |= c.authorId.equals(r.caller);
            }
            if (filter.equals("created") ? t.authorId.equals(r.caller)
                    : !filter.equals("replied") || replied) {
                list.add(t);
            }
        }
        list.sort(Comparator.comparing((TopicRec t) -> t.updated)
                .thenComparing(t -> Long.parseLong(t.id)).reversed());
        JsonArray topics = new JsonArray();
        for (int i = start; i < Math.min(list.size(), start + count); i++) {
            topics.add(topicJson(r, list.get(i)));
        }
        return page(start, topics.size(), list.size(), "topics", topics);
    }

    private void checkTopicText(String title, String content) {
        if (title.isEmpty() || content.isEmpty()) {
            throw new ApiFail(400, 4016, "title and content are required");
        }
        if (hasBannedWord(title)) {
            throw new ApiFail(400, 4020, "banned word in the title");
        }
        if (hasBannedWord(content)) {
            throw new ApiFail(400, 4021, "banned word in the content");
        }
    }

    private JsonElement singleTopic(Req r, TopicRec t) {
        JsonObject o = new JsonObject();
        o.add("topic", topicJson(r, t));
        return o;
    }

    /** A new topic; an uploaded image becomes photo 1, placed by "<图片1>" in the content. */
    private JsonElement createTopic(Req r) {
        member(r);
        String title = r.p("title");
        String content = r.p("content");
        checkTopicText(title, content);
        TopicRec t = new TopicRec();
        t.id = newId();
        t.authorId = r.caller;
        t.title = title;
        t.content = content;
        t.created = t.updated = now();
        byte[] image = r.files.get("image");
        if (image != null && image.length > 0) {
            t.photos.add(storeFile(image));
            if (!content.contains("<图片1>")) {
                t.content = content + "\n<图片1>";
            }
        }
        mTopics.put(t.id, t);
        return singleTopic(r, t);
    }

    private JsonElement modifyTopic(Req r) {
        TopicRec t = topic(r.g[1]);
        if (!t.authorId.equals(r.caller)) {
            throw new ApiFail(403, 4007, "not your topic");
        }
        checkTopicText(r.p("title"), r.p("content"));
        t.title = r.p("title");
        t.content = r.p("content");
        return singleTopic(r, t);
    }

    private JsonElement deleteTopic(Req r) {
        TopicRec t = topic(r.g[1]);
        boolean ownEmpty = t.authorId.equals(r.caller) && t.comments.isEmpty();
        if (!ownEmpty && !isAdmin(me(r))) {
            throw new ApiFail(403, 4007, "only the author of a topic without comments, or an admin");
        }
        mTopics.remove(t.id);
        return ok();
    }

    private JsonElement deleteAndBan(Req r) {
        TopicRec t = topic(r.g[1]);
        UserRec author = mUsers.get(t.authorId);
        if (!isAdmin(me(r)) || isAdmin(author)) {
            throw new ApiFail(403, 4008, "can't ban this member");
        }
        mTopics.remove(t.id);
        author.role = ROLE_BANNED;
        return ok();
    }

    private JsonElement lock(Req r, boolean locked) {
        TopicRec t = topic(r.g[1]);
        if (!isAdmin(me(r))) {
            throw new ApiFail(403, 4007, "admins only");
        }
        t.locked = locked;
        return ok();
    }

    private JsonElement like(Req r, boolean liked) {
        TopicRec t = topic(r.g[1]);
        UserRec liker = member(r);
        if (liked && t.likes.add(r.caller) && !t.authorId.equals(r.caller)) {
            String topic = StubServer.GSON.toJson(topicJson(r, t));
            String user = StubServer.GSON.toJson(userJson(r, liker));
            r.events.add(event(t.authorId, "notification_topic_like",
                    e -> e.onLike(t.authorId, topic, user)));
            note(t.authorId, "103", 0, topicJson(r, t), null);
        } else if (!liked) {
            t.likes.remove(r.caller);
        }
        return ok();
    }

    private JsonElement reportTopic(Req r) {
        topic(r.g[1]);
        report(r, "topic", r.g[1]);
        return ok();
    }

    private JsonElement reportReasons(Req r) {
        JsonObject o = new JsonObject();
        o.add("report_topic_reasons", mReasons.deepCopy());
        o.add("report_comment_reasons", mReasons.deepCopy());
        return o;
    }

    // ---- comments ----

    private JsonElement listComments(Req r) {
        TopicRec t = topic(r.g[1]);
        int start = Math.max(0, r.intParam("start", 0));
        int count = Math.max(0, r.intParam("count", 20));
        boolean opOnly = r.p("op").equals("1");
        List<CommentRec> list = new ArrayList<>();
        for (CommentRec c : t.comments) {
            if (!opOnly || c.authorId.equals(t.authorId)) {
                list.add(c);
            }
        }
        JsonArray comments = new JsonArray();
        for (int i = start; i < Math.min(list.size(), start + count); i++) {
            comments.add(commentJson(r, t, list.get(i), true));
        }
        return page(start, comments.size(), list.size(), "comments", comments);
    }

    /** A comment, perhaps quoting another; events go to the quoted author and the topic author. */
    private JsonElement addComment(Req r) {
        TopicRec t = topic(r.g[1]);
        member(r);
        if (t.locked) {
            throw new ApiFail(403, 4004, "topic locked");
        }
        String text = r.p("content");
        if (text.isEmpty()) {
            throw new ApiFail(400, 4006, "empty comment");
        }
        if (hasBannedWord(text)) {
            throw new ApiFail(400, 1004, "banned word");
        }
        String quoteId = r.p("quote_comment_id");
        CommentRec quoted = quoteId.isEmpty() ? null : findComment(t, quoteId);
        if (!quoteId.isEmpty() && quoted == null) {
            throw new ApiFail(404, 4006, "quoted comment is gone");
        }
        checkCaptcha(r);
        countPost(r);
        CommentRec c = new CommentRec();
        c.id = newId();
        c.authorId = r.caller;
        c.text = text;
        c.time = now();
        c.quoteId = quoted == null ? null : quoted.id;
        t.comments.add(c);
        t.updated = c.time;
        JsonObject answer = commentJson(r, t, c, true);
        String topic = StubServer.GSON.toJson(topicJson(r, t));
        String comment = StubServer.GSON.toJson(answer);
        if (quoted != null && !quoted.authorId.equals(r.caller)) {
            r.events.add(event(quoted.authorId, "notification_topic_quote_comment",
                    e -> e.onQuote(quoted.authorId, topic, comment)));
            note(quoted.authorId, "101", t.comments.size() - 1, topicJson(r, t), answer);
        }
        if (!t.authorId.equals(r.caller) && (quoted == null || !quoted.authorId.equals(t.authorId))) {
            r.events.add(event(t.authorId, "notification_topic_comment",
                    e -> e.onComment(t.authorId, topic, comment)));
            note(t.authorId, "102", t.comments.size() - 1, topicJson(r, t), answer);
        }
        return answer;
    }

    private JsonElement deleteComment(Req r) {
        TopicRec t = topic(r.g[1]);
        CommentRec c = findComment(t, r.g[2]);
        if (c == null || !(c.authorId.equals(r.caller) || t.authorId.equals(r.caller) || isAdmin(me(r)))) {
            throw new ApiFail(403, 4015, "can't delete this comment");
        }
        t.comments.remove(c);
        return ok();
    }

    private JsonElement reportComment(Req r) {
        if (findComment(topic(r.g[1]), r.g[2]) == null) {
            throw new ApiFail(404, 4005, "no such comment");
        }
        report(r, "comment", r.g[2]);
        return ok();
    }

    // ---- mail ----

    private JsonElement sendMail(Req r) {
        UserRec receiver = mUsers.get(r.p("receiver_id"));
        if (receiver == null || receiver.id.equals(r.caller)) {
            throw new ApiFail(404, 1006, "no such receiver");
        }
        String content = r.p("content");
        if (content.isEmpty()) {
            throw new ApiFail(400, 1002, "empty mail");
        }
        if (me(r).blocked.contains(receiver.id)) {
            throw new ApiFail(403, 9001, "the receiver is in your blacklist");
        }
        if (receiver.blocked.contains(r.caller)) {
            throw new ApiFail(403, 9002, "you are in the receiver's blacklist");
        }
        checkCaptcha(r);
        countPost(r);
        MailRec m = new MailRec();
        m.id = Long.parseLong(newId());
        m.senderId = r.caller;
        m.receiverId = receiver.id;
        m.content = content;
        String firstLine = content.split("\n", 2)[0];
        m.title = firstLine.length() > 20 ? firstLine.substring(0, 20) : firstLine;
        m.published = now();
        mMails.add(m);
        JsonObject answer = mailJson(r, m);
        String mail = StubServer.GSON.toJson(answer);
        r.events.add(event(receiver.id, "notification_doumail", e -> e.onMail(receiver.id, mail)));
        return answer;
    }

    /** The caller's visible mails with target, oldest first. */
    private List<MailRec> conversation(Req r, String targetId) {
        List<MailRec> list = new ArrayList<>();
        for (MailRec m : mMails) {
            boolean between = (m.senderId.equals(r.caller) && m.receiverId.equals(targetId))
                    || (m.senderId.equals(targetId) && m.receiverId.equals(r.caller));
            if (between && !m.hiddenFor.contains(r.caller)) {
                list.add(m);
            }
        }
        return list;
    }

    /** Up to count mails with id <= before_id (0 = newest), ascending; incoming ones become read. */
    private JsonElement getMails(Req r) {
        if (!mUsers.containsKey(r.g[1])) {
            throw new ApiFail(404, 1006, "no such user");
        }
        long before = r.intParam("before_id", 0);
        int count = Math.max(0, r.intParam("count", 20));
        List<MailRec> list = new ArrayList<>();
        for (MailRec m : conversation(r, r.g[1])) {
            if (before <= 0 || m.id <= before) {
                list.add(m);
            }
        }
        JsonArray mails = new JsonArray();
        for (MailRec m : list.subList(Math.max(0, list.size() - count), list.size())) {
            if (m.receiverId.equals(r.caller)) {
                m.read = true;
            }
            mails.add(mailJson(r, m));
        }
        return mails;
    }

    private JsonElement getMailThread(Req r) {
        UserRec target = mUsers.get(r.g[1]);
        if (target == null) {
            throw new ApiFail(404, 1006, "no such user");
        }
        return threadJson(r, target);
    }

    /** The caller's conversations, the one with the newest mail first. */
    private JsonElement getMailThreads(Req r) {
        int start = Math.max(0, r.intParam("start", 0));
        int count = Math.max(0, r.intParam("count", 20));
        List<String> partners = new ArrayList<>();
        for (int i = mMails.size() - 1; i >= 0; i--) {
            MailRec m = mMails.get(i);
            String other = m.senderId.equals(r.caller) ? m.receiverId : m.senderId;
            if ((m.senderId.equals(r.caller) || m.receiverId.equals(r.caller))
                    && !m.hiddenFor.contains(r.caller) && !partners.contains(other)) {
                partners.add(other);
            }
        }
        JsonArray threads = new JsonArray();
        for (String id : partners.subList(Math.min(start, partners.size()),
                Math.min(start + count, partners.size()))) {
            threads.add(threadJson(r, mUsers.get(id)));
        }
        return threads;
    }

    /** The caller's notifications, newest first; those handed out count as read afterwards. */
    private JsonElement getNotifications(Req r) {
        int start = Math.max(0, r.intParam("start", 0));
        int count = Math.max(0, r.intParam("count", 20));
        List<JsonObject> notes = new ArrayList<>(mNotes.getOrDefault(r.caller, new ArrayList<>()));
        Collections.reverse(notes);
        JsonArray list = new JsonArray();
        for (JsonObject n : notes.subList(Math.min(start, notes.size()),
                Math.min(start + count, notes.size()))) {
            list.add(n.deepCopy());
            n.addProperty("isReaded", "true");
        }
        return list;
    }

    /** Keeps a notification for a user: kind 101 quote, 102 comment, 103 like. */
    private void note(String userId, String kind, int start, JsonObject topic, JsonObject comment) {
        JsonObject n = new JsonObject();
        n.addProperty("id", newId());
        n.addProperty("kind", kind);
        n.addProperty("start", String.valueOf(Math.max(0, start)));
        n.add("topic", topic);
        if (comment != null) {
            n.add("comment", comment);
        }
        n.addProperty("isReaded", "false");
        mNotes.computeIfAbsent(userId, k -> new ArrayList<>()).add(n);
    }

    private JsonObject threadJson(Req r, UserRec target) {
        List<MailRec> list = conversation(r, target.id);
        int unread = 0;
        for (MailRec m : list) {
            if (m.receiverId.equals(r.caller) && !m.read) {
                unread++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", target.id);
        o.addProperty("type", "mail");
        o.addProperty("target_id", target.id);
        o.add("target", userJson(r, target));
        o.addProperty("unread_count", unread);
        if (!list.isEmpty()) {
            o.add("last_mail", mailJson(r, list.get(list.size() - 1)));
        }
        return o;
    }

    private JsonElement deleteMailThread(Req r) {
        for (MailRec m : conversation(r, r.g[1])) {
            m.hiddenFor.add(r.caller);
        }
        return ok();
    }

    // ---- photos ----

    private JsonElement getPhotos(Req r) {
        List<String[]> photos = new ArrayList<>(user(r.g[1]).photos);
        Collections.reverse(photos);
        JsonArray list = new JsonArray();
        for (String[] p : photos) {
            list.add(photoJson(r, p));
        }
        return list;
    }

    private JsonElement uploadPhoto(Req r) {
        ownId(r);
        UserRec u = me(r);
        byte[] image = r.files.get("image");
        if (image == null || image.length == 0) {
            throw new ApiFail(400, 1015, "no image");
        }
        if (u.photos.size() >= MAX_PHOTOS) {
            throw new ApiFail(400, 9358, "the album is full");
        }
        String[] photo = {newId(), storeFile(image)};
        u.photos.add(photo);
        return photoJson(r, photo);
    }

    private JsonElement deletePhoto(Req r) {
        ownId(r);
        for (String[] p : me(r).photos) {
            if (p[0].equals(r.g[2])) {
                me(r).photos.remove(p);
                return ok();
            }
        }
        throw new ApiFail(404, 9355, "no such photo");
    }

    // ---- neighbours ----

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Records the caller's location, then pages the others with a location, nearest first. */
    private JsonElement neighbours(Req r) {
        double lat, lon;
        try {
            lat = Double.parseDouble(r.p("lat"));
            lon = Double.parseDouble(r.p("lon"));
        } catch (NumberFormatException e) {
            throw new ApiFail(400, 1015, "lat and lon are required");
        }
        UserRec caller = me(r);
        caller.latitude = lat;
        caller.longitude = lon;
        caller.locationTime = System.currentTimeMillis();
        List<UserRec> list = new ArrayList<>();
        for (UserRec u : mUsers.values()) {
            if (u != caller && u.hasProfile && u.latitude != null
                    && !caller.blocked.contains(u.id) && !u.blocked.contains(caller.id)) {
                list.add(u);
            }
        }
        list.sort(Comparator.comparingDouble(u -> distanceKm(lat, lon, u.latitude, u.longitude)));
        int start = Math.max(0, r.intParam("start", 0));
        int count = Math.max(0, r.intParam("count", 20));
        JsonArray users = new JsonArray();
        for (int i = start; i < Math.min(list.size(), start + count); i++) {
            users.add(geoJson(r, list.get(i)));
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", String.valueOf(users.size()));
        o.addProperty("start", String.valueOf(start));
        o.add("users", users);
        return o;
    }

    private JsonElement clearLocation(Req r) {
        UserRec u = me(r);
        u.latitude = u.longitude = null;
        u.locationTime = 0;
        return ok();
    }

    /** The caller's four push switches; each is on unless sent as "false". */
    private JsonElement arteryStatus(Req r) {
        UserRec u = me(r);
        for (String kind : new String[] {"notification_doumail", "notification_topic_comment",
                "notification_topic_quote_comment", "notification_topic_like"}) {
            if (r.p(kind).equals("false")) {
                u.pushesOff.add(kind);
            } else {
                u.pushesOff.remove(kind);
            }
        }
        return ok();
    }

    // ---- chat ----

    /** Newest first, ids below before_id; the authors of the page keyed by id. */
    private JsonElement chatHistory(Req r) {
        long before = r.p("before_id").isEmpty() ? 0 : r.intParam("before_id", 0);
        int count = Math.max(0, r.intParam("count", 20));
        JsonArray messages = new JsonArray();
        JsonObject authors = new JsonObject();
        for (int i = mChat.size() - 1; i >= 0 && messages.size() < count; i--) {
            ChatRec c = mChat.get(i);
            if (before <= 0 || c.id < before) {
                messages.add(messageJson(c));
                authors.add(c.authorId, userJson(r, mUsers.get(c.authorId)));
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("total", String.valueOf(mChat.size()));
        o.addProperty("count", String.valueOf(messages.size()));
        if (messages.size() > 0) {
            o.add("start_message_id", messages.get(0).getAsJsonObject().get("id"));
        }
        o.add("messages", messages);
        o.add("authors", authors);
        return o;
    }

    private JsonElement sendChat(Req r) {
        UserRec u = member(r);
        String content = r.p("content");
        if (content.isEmpty() || content.length() > MAX_CHAT_LENGTH) {
            throw new ApiFail(400, 1015, "a chat message has 1 to 500 characters");
        }
        ChatRec c = new ChatRec();
        c.id = Long.parseLong(newId());
        c.authorId = u.id;
        c.content = content;
        c.time = now();
        mChat.add(c);
        JsonObject o = new JsonObject();
        o.add("author", userJson(r, u));
        o.add("message", messageJson(c));
        String chat = StubServer.GSON.toJson(o);
        r.events.add(event(e -> e.onChatMessage(chat)));
        return o;
    }
}
