package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replaces the app's own server: backend.example, userstore.example (avatars), channel-server.example
 * (confirm + the WebSocket channel) and checkout.example (WeChat pay check: always unpaid).
 * All answers come from the state below; tests seed and read it through the static methods.
 *
 * Request fields: Request.fields() merges query, form, multipart text parts and the JSON of the form field
 * "data" (EventReporter: top-level keys, then the keys of "content"). The user is named by uid/userid/user_id.
 *
 * User API (the requests com.ElroRio.user.UserApi sends and the replies it reads):
 * Every reply is {"success":bool,"message":string}; PROFILE = {uid,name,email,extra,token,time,level,vip,
 * points,balance,hasBalance,userType,loggedIn,namecards} (userType 2 = registered; points == balance).
 *  User/Register.php   name, email, password (md5 hex as sent) -> + "profile":PROFILE
 *  User/Login.php      email (or uid), password (hash)          -> + "profile":PROFILE, a new token each time
 *  User/Profile.php    uid, token                               -> + "profile":PROFILE
 *  User/ChangePassword.php uid, token (or old password), newpassword (hash)
 *  User/ResetPassword.php  email                                -> the mail is kept (mails())
 *  User/ChangeName.php uid, token, name, cardtype               -> uses one name card
 *  User/NameCard.php   event=count|buy, uid, token, cardtype[, count] -> count: message = number of cards;
 *                      buy: NAME_CARD_PRICE points a card, + "balance"
 *  User/Points.php     uid, token                               -> message = balance, + "balance", "points"
 *  avatar upload: multipart (user_id, user_pwd = hash, event=event_user_upload_avatar, file) to any
 *  backend.example path (the app posts to User/Avatar.php); GET userstore.example/avatar/<uid>.jpg serves it.
 * The other endpoints, listed in backend(), answer in the shapes their callers in the app parse.
 */
public final class Backend implements Service {
    public static final int NAME_CARD_PRICE = 100;

    /** One registered user. */
    public static final class User {
        public int uid;
        public String name, email, password, token = "", time;
        public int balance;
        public int level;
        public boolean vip;
        public Map<String, Integer> nameCards = new HashMap<>();
        public Set<String> permissions = new LinkedHashSet<>();
        public byte[] avatar;
        public String bonusDay = "";
    }

    /** A feedback item or a subject; replies are maps {name, content, time, uid}. */
    public static final class Post {
        public int id, uid;
        public String type = "0", title, name, content, intime, ordertime, clientMark;
        public List<String[]> attachments = new ArrayList<>();
        public List<Map<String, String>> replies = new ArrayList<>();
    }

    private static final Map<Integer, User> users = new LinkedHashMap<>();
    private static final List<Post> feedbacks = new ArrayList<>();
    private static final List<Post> subjects = new ArrayList<>();
    private static final List<Map<String, Object>> messages = new ArrayList<>();
    private static final List<Map<String, Object>> notices = new ArrayList<>();
    private static final List<Map<String, Object>> plugins = new ArrayList<>();
    private static final List<Map<String, Object>> bangumi = new ArrayList<>();
    private static final Map<String, Map<String, Object>> permissionDefs = new LinkedHashMap<>();
    private static final Map<String, Map<String, String>> illustors = new LinkedHashMap<>();
    private static final Map<String, LinkedHashSet<String>> bookmarks = new LinkedHashMap<>();
    private static final Map<String, Set<String>> eventUsers = new LinkedHashMap<>();
    private static final Map<String, Integer> eventTotals = new LinkedHashMap<>();
    private static final Map<String, byte[]> files = new HashMap<>();
    private static final List<String> crashReports = new ArrayList<>();
    private static final List<String> mails = new ArrayList<>();
    private static final Set<String> confirmed = new LinkedHashSet<>();
    private static final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    private static Map<String, Object> version;
    private static int nextId = 1;
    private static int onlineBonus = 10;
    /** Whether the request being handled was already counted under its own event name. */
    private static boolean counted;

    static {
        reset();
    }

    // ---------------------------------------------------------------- seeding / inspection API

    /** Clears all state; the permission catalogue gets its default entries again. */
    public static synchronized void reset() {
        users.clear();
        feedbacks.clear();
        subjects.clear();
        messages.clear();
        notices.clear();
        plugins.clear();
        bangumi.clear();
        permissionDefs.clear();
        illustors.clear();
        bookmarks.clear();
        eventUsers.clear();
        eventTotals.clear();
        files.clear();
        crashReports.clear();
        mails.clear();
        confirmed.clear();
        version = null;
        nextId = 1;
        onlineBonus = 10;
        for (String key : new String[]{"noad", "yande", "danbooru", "safebooru", "lolibooru", "eshuushuu",
                "zerochan", "animepictures", "konachan_pools", "yande_pools"}) {
            setPermission(key, key, 100, key);
        }
    }

    /** Registers a user directly (passwordHash as the app sends it); returns the uid. */
    public static synchronized int addUser(String name, String email, String passwordHash, int balance) {
        User u = new User();
        u.uid = nextId++;
        u.name = name;
        u.email = email;
        u.password = passwordHash;
        u.balance = balance;
        u.time = now();
        users.put(u.uid, u);
        return u.uid;
    }

    public static synchronized User user(int uid) {
        return users.get(uid);
    }

    public static synchronized User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    /** Credits (or with a negative value debits) points and sends the type "3" frame to the user. */
    public static synchronized void givePoints(int uid, int points) {
        User u = users.get(uid);
        if (u == null) return;
        u.balance += points;
        push(String.valueOf(uid), "3", String.valueOf(points));
    }

    /** Points credited on the first channel confirm of each day (0 = none). */
    public static synchronized void setOnlineBonus(int points) {
        onlineBonus = points;
    }

    /** A stored notice for User/Notify.php (type 1 plain, type 2 opens the music player with data). */
    public static synchronized void addNotice(int type, String title, String data) {
        notices.add(Json.map("type", type, "title", title, "data", data));
    }

    /** Sends a notice now to every connected channel member as a type "1" frame. */
    public static synchronized void broadcastNotice(int type, String title, String data) {
        String msg = Json.write(Json.map("type", String.valueOf(type), "title", title, "data", data));
        broadcast(Json.write(Json.map("from", "0", "to", "", "type", "1", "msg", msg)));
    }

    /** The version User/Update.php offers to clients older than versionCode. */
    public static synchronized void setLatestVersion(int versionCode, String versionName, String desc, byte[] apk) {
        String file = "update-" + versionName + ".apk";
        files.put(file, apk);
        version = Json.map("VersionCode", String.valueOf(versionCode), "VersionName", versionName,
                "VersionSize", apk.length, "VersionDesc", desc, "Url", "http://backend.example/files/" + file,
                "Time", now(), "Icon", "http://backend.example/files/icon.png");
        files.put("icon.png", Png.solid(48, 48, Png.colorOf(versionName)));
    }

    public static synchronized void addPlugin(String id, String name, String version, String desc, byte[] apk) {
        String file = id + ".apk";
        files.put(file, apk);
        plugins.add(Json.map("id", id, "name", name, "version", version, "size", apk.length, "desc", desc,
                "url", "http://backend.example/files/" + file, "in_time", now()));
    }

    /** weekday as the app groups it: "星期日" ... "星期六". */
    public static synchronized void addBangumi(String name, String weekday) {
        bangumi.add(Json.map("name", name, "group", weekday));
    }

    /** toUid 0 = every user. type NOTIFY / MESSAGE / GROUP. Returns the message id. */
    public static synchronized int addMessage(String type, int fromUid, String fromName, int toUid, String toName,
                                              String subject, String content, String extend) {
        int id = messages.size() + 1;
        messages.add(Json.map("id", id, "type", type, "from_uid", fromUid, "from_name", fromName, "to_uid", toUid,
                "to_name", toName, "subject", subject, "content", content, "extend", extend, "read", 0,
                "sendtime", now()));
        return id;
    }

    /** A subject by a user; attachmentType/value may be null (e.g. "kuwo", rid). Returns its id. */
    public static synchronized int addSubject(int uid, String title, String content, String attachmentType,
                                              String attachmentValue) {
        Post p = newPost(subjects, uid, title, content);
        if (attachmentType != null) p.attachments.add(new String[]{attachmentType, attachmentValue});
        return p.id;
    }

    public static synchronized int addFeedback(int uid, String title, String content) {
        return newPost(feedbacks, uid, title, content).id;
    }

    public static synchronized List<Post> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    public static synchronized List<Post> subjects() {
        return new ArrayList<>(subjects);
    }

    public static synchronized void setPermission(String key, String name, int cost, String desc) {
        permissionDefs.put(key, Json.map("name", name, "cost", cost, "desc", desc));
    }

    public static synchronized void addIllustor(String id, String name, String comment, String profileImg) {
        illustors.put(id, mapOf("user_name", name, "user_comment", comment, "profile_img", profileImg));
    }

    public static synchronized List<String> crashReports() {
        return new ArrayList<>(crashReports);
    }

    public static synchronized List<String> mails() {
        return new ArrayList<>(mails);
    }

    /** How many requests with this event the server has seen. */
    public static synchronized int eventCount(String event) {
        Integer n = eventTotals.get(event);
        return n == null ? 0 : n;
    }

    public static int connectedMembers() {
        return sockets.size();
    }

    // ---------------------------------------------------------------- dispatch

    @Override
    public Response handle(Request r) {
        if (r.host.equals("channel-server.example") && r.path.equals("/Channel/socket")) {
            final String member = r.params().getOrDefault("member", "");
            return Response.websocket(new WebSocket.Handler() {
                public void onOpen(WebSocket ws) {
                    sockets.add(ws);
                }

                public void onText(WebSocket ws, String text) {
                    Map<String, Object> m = Json.object(text);
                    if (m != null && "1".equals(String.valueOf(m.get("type")))) broadcast(text);
                }

                public void onClose(WebSocket ws) {
                    sockets.remove(ws);
                }
            });
        }
        synchronized (Backend.class) {
            Map<String, String> f = r.fields();
            switch (r.host) {
                case "userstore.example":
                    return avatar(r);
                case "checkout.example":
                    return Response.json(Json.map("trade_state", "NOTPAY", "retmsg", "未支付"));
                case "channel-server.example":
                    return r.path.equals("/Channel/confirm.php") ? confirm(f.getOrDefault("from", "")) : null;
                default:
                    return backend(r, f);
            }
        }
    }

    private static Response backend(Request r, Map<String, String> f) {
        String event = f.getOrDefault("event", "");
        String uid = uidOf(f);
        counted = f.containsKey("data") && !event.isEmpty();
        if (counted) see(event, uid);
        if ("event_user_upload_avatar".equals(event)) return uploadAvatar(r, f);
        if (r.path.startsWith("/files/")) {
            byte[] b = files.get(r.path.substring(7));
            return b == null ? null : Response.bytes(r.path.endsWith(".png") ? "image/png"
                    : "application/vnd.android.package-archive", b);
        }
        switch (r.path) {
            case "/User/Register.php": return register(f);
            case "/User/Login.php": return login(f);
            case "/User/Profile.php": return withUser(f, u -> userReply(true, "", u));
            case "/User/ChangePassword.php": return changePassword(f);
            case "/User/ResetPassword.php": return resetPassword(f);
            case "/User/ChangeName.php": return changeName(f);
            case "/User/NameCard.php": return nameCard(f, event);
            case "/User/Points.php":
                return withUser(f, u -> Response.json(Json.map("success", true, "message", String.valueOf(u.balance),
                        "balance", u.balance, "points", u.balance)));
            case "/User/Update.php": return update(f);
            case "/User/Log.php": return state(true, Json.map());
            case "/User/Exception.php": return exception(r);
            case "/User/Notify.php": return state(true, Json.map("notifylist", notices));
            case "/User/Feedback.php": return feedback(f, event, uid);
            case "/User/permission.php": return permission(f, event, uid);
            case "/Message/message.php": return messages(f, uid);
            case "/system/situation.php": return situation();
            case "/Anime/bangumi.php": return Response.json(bangumi);
            case "/subject/list.php": return subjectList(f);
            case "/subject/index.php": return subjectDetail(f);
            case "/subject/replylist.php": return replyList(subjects, f, "intime");
            case "/subject/newreply.php": return newReply(subjects, f, true);
            case "/subject/new.php": return newSubject(f);
            case "/Pixiv/bookmarks.php": return illustorList(bookmarks.getOrDefault(uid, new LinkedHashSet<>()));
            case "/Pixiv/illustor_ranking.php": return ranking();
            case "/Pixiv/bookmark_add.php": return bookmarkAdd(uid, f.getOrDefault("illustorid", ""));
            case "/Pixiv/illustor_add.php":
                addIllustor(f.getOrDefault("user_id", ""), f.getOrDefault("user_name", ""),
                        f.getOrDefault("user_comment", ""), f.getOrDefault("profile_img", ""));
                return state(true, Json.map());
            case "/Pixiv/bookmark_delete.php": return bookmarkDelete(uid, f.getOrDefault("illustorid", ""));
            case "/index.php": return state(true, Json.map("plugins", plugins));
            case "/Channel/newchannel.php":
                String member = f.getOrDefault("member", "");
                return Response.text(member.isEmpty() ? ""
                        : "ws://channel-server.example/Channel/socket?member=" + member);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- users

    private static Response register(Map<String, String> f) {
        String name = f.getOrDefault("name", "").trim();
        String email = f.getOrDefault("email", "").trim();
        String pwd = password(f);
        if (name.isEmpty() || email.isEmpty() || pwd.isEmpty()) return userReply(false, "缺少参数", null);
        if (userByEmail(email) != null) return userReply(false, "该邮箱已注册", null);
        if (userByName(name) != null) return userReply(false, "该昵称已被使用", null);
        User u = users.get(addUser(name, email, pwd, 0));
        u.token = newToken();
        if (!counted) see("register", String.valueOf(u.uid));
        return userReply(true, "注册成功", u);
    }

    private static Response login(Map<String, String> f) {
        User u = userByEmail(f.getOrDefault("email", ""));
        if (u == null) u = users.get(toInt(uidOf(f), -1));
        if (u == null) return userReply(false, "用户不存在", null);
        if (!u.password.equals(password(f))) return userReply(false, "密码错误", null);
        if (!counted) see("login", String.valueOf(u.uid));
        u.token = newToken();
        return userReply(true, "登录成功", u);
    }

    private static Response changePassword(Map<String, String> f) {
        return withUser(f, u -> {
            String p = first(f, "newpassword", "newpwd", "new_password");
            if (p.isEmpty()) return userReply(false, "缺少参数", null);
            u.password = p;
            return userReply(true, "密码修改成功", null);
        });
    }

    private static Response resetPassword(Map<String, String> f) {
        User u = userByEmail(f.getOrDefault("email", ""));
        if (u == null) return userReply(false, "用户不存在", null);
        String code = String.valueOf(100000 + (int) (Math.random() * 900000));
        mails.add("to:" + u.email + " subject:密码重置 code:" + code);
        return userReply(true, "重置邮件已发送到 " + u.email, null);
    }

    private static Response changeName(Map<String, String> f) {
        return withUser(f, u -> {
            String name = f.getOrDefault("name", "").trim();
            String card = f.getOrDefault("cardtype", "1");
            if (name.isEmpty()) return userReply(false, "昵称不能为空", null);
            User other = userByName(name);
            if (other != null && other != u) return userReply(false, "该昵称已被使用", null);
            int n = u.nameCards.getOrDefault(card, 0);
            if (n < 1) return userReply(false, "改名卡不足", null);
            u.nameCards.put(card, n - 1);
            u.name = name;
            return userReply(true, "昵称修改成功", null);
        });
    }

    private static Response nameCard(Map<String, String> f, String event) {
        return withUser(f, u -> {
            String card = f.getOrDefault("cardtype", "1");
            if (event.equals("buy")) {
                int count = Math.max(1, toInt(f.getOrDefault("count", "1"), 1));
                int cost = count * NAME_CARD_PRICE;
                if (u.balance < cost) return userReply(false, "积分不足", null);
                u.balance -= cost;
                u.nameCards.put(card, u.nameCards.getOrDefault(card, 0) + count);
                push(String.valueOf(u.uid), "3", String.valueOf(-cost));
                return Response.json(Json.map("success", true, "message", "购买成功", "balance", u.balance));
            }
            return userReply(true, String.valueOf(u.nameCards.getOrDefault(card, 0)), null);
        });
    }

    private static Response uploadAvatar(Request r, Map<String, String> f) {
        User u = users.get(toInt(uidOf(f), -1));
        if (u == null || !u.password.equals(password(f))) return userReply(false, "密码错误", null);
        Request.Part file = r.part("file");
        if (file == null || file.data.length == 0) return userReply(false, "没有文件", null);
        u.avatar = file.data;
        return userReply(true, "头像上传成功", null);
    }

    private static Response avatar(Request r) {
        String p = r.path;
        if (!p.startsWith("/avatar/")) return null;
        String id = p.substring(8).replaceAll("\\..*$", "");
        User u = users.get(toInt(id, -1));
        if (u == null) return null;
        return u.avatar != null ? Response.bytes("image/jpeg", u.avatar) : Response.png(96, 96, Png.colorOf(id));
    }

    private interface UserAction {
        Response run(User u);
    }

    /** Runs the action for the user named by uid with a matching token or password hash. */
    private static Response withUser(Map<String, String> f, UserAction action) {
        User u = users.get(toInt(uidOf(f), -1));
        String token = f.getOrDefault("token", "");
        if (u == null && !token.isEmpty()) u = userByToken(token);
        if (u == null || !((!token.isEmpty() && token.equals(u.token)) || u.password.equals(password(f)))) {
            return userReply(false, "请先登录", null);
        }
        return action.run(u);
    }

    private static Response userReply(boolean ok, String message, User u) {
        Map<String, Object> m = Json.map("success", ok, "message", message);
        if (u != null) m.put("profile", profile(u));
        return Response.json(m);
    }

    private static Map<String, Object> profile(User u) {
        int cards = 0;
        for (int n : u.nameCards.values()) cards += n;
        return Json.map("uid", String.valueOf(u.uid), "name", u.name, "email", u.email, "extra", u.password,
                "token", u.token, "time", u.time, "level", u.level, "vip", u.vip, "points", u.balance,
                "balance", u.balance, "hasBalance", true, "userType", 2, "loggedIn", true, "namecards", cards);
    }

    // ---------------------------------------------------------------- envelope endpoints

    private static Response update(Map<String, String> f) {
        int have = toInt(f.getOrDefault("version_code", "0"), 0);
        if (version == null || toInt((String) version.get("VersionCode"), 0) <= have) {
            return state(false, Json.map("tips", "已是最新版本"));
        }
        Map<String, Object> c = new LinkedHashMap<>(version);
        c.put("tips", "发现新版本 " + version.get("VersionName"));
        return state(true, c);
    }

    private static Response exception(Request r) {
        Request.Part p = r.part("exception");
        if (p == null) return state(false, Json.map("tips", "没有文件"));
        crashReports.add(p.text());
        return state(true, Json.map());
    }

    private static Response feedback(Map<String, String> f, String event, String uid) {
        switch (event) {
            case "feedbacklist": {
                List<Object> list = new ArrayList<>();
                for (int i = feedbacks.size() - 1; i >= 0; i--) {
                    Post p = feedbacks.get(i);
                    list.add(Json.map("ID", String.valueOf(p.id), "Title", p.title, "name", p.name, "Content",
                            p.content, "Time", p.intime, "reply", String.valueOf(p.replies.size())));
                }
                return Response.json(list);
            }
            case "getreplylist":
                return replyList(feedbacks, f, "Time");
            case "newreply":
                return newReply(feedbacks, f, false);
            case "feedback": {
                String title = f.getOrDefault("title", "").trim();
                String body = f.getOrDefault("body", "").trim();
                if (title.isEmpty() && body.isEmpty()) return state(false, Json.map("tips", "内容不能为空"));
                addFeedback(toInt(uid, 0), title, body);
                return state(true, Json.map("tips", "反馈已提交"));
            }
            default:
                return state(false, Json.map("tips", "未知事件"));
        }
    }

    private static Response replyList(List<Post> in, Map<String, String> f, String timeKey) {
        Post p = post(in, f.getOrDefault("subjectid", ""));
        List<Object> list = new ArrayList<>();
        if (p != null) {
            for (Map<String, String> rep : p.replies) {
                Map<String, Object> m = Json.map("name", rep.get("name"));
                if (timeKey.equals("Time")) {
                    m.put("Time", rep.get("time"));
                    m.put("Content", rep.get("content"));
                } else {
                    m.put("intime", rep.get("time"));
                    m.put("content", rep.get("content"));
                }
                list.add(m);
            }
        }
        return Response.json(list);
    }

    private static Response newReply(List<Post> in, Map<String, String> f, boolean notifyAuthor) {
        User u = userByToken(f.getOrDefault("token", ""));
        if (u == null) return state(false, Json.map("tips", "请先登录", "message", "请先登录"));
        Post p = post(in, f.getOrDefault("subjectid", ""));
        if (p == null) return state(false, Json.map("tips", "主题不存在", "message", "主题不存在"));
        String content = f.getOrDefault("content", "");
        if (content.trim().isEmpty()) return state(false, Json.map("tips", "内容不能为空", "message", "内容不能为空"));
        p.replies.add(mapOf("name", u.name, "content", content, "time", now(), "uid", String.valueOf(u.uid)));
        p.ordertime = now();
        User author = users.get(p.uid);
        if (notifyAuthor && author != null && author != u) {
            addMessage("MESSAGE", u.uid, u.name, author.uid, author.name, p.title, content, String.valueOf(p.id));
        }
        return state(true, Json.map("tips", "回复成功"));
    }

    private static Response permission(Map<String, String> f, String event, String uid) {
        String key = f.getOrDefault("permission", "");
        Map<String, Object> def = permissionDefs.get(key);
        if (def == null) return state(false, Json.map("tips", "没有这个权限"));
        if (event.equals("query")) {
            Map<String, Object> c = new LinkedHashMap<>(def);
            c.put("tips", "");
            return state(true, c);
        }
        if (!event.equals("add")) return state(false, Json.map("tips", "未知事件"));
        User u = users.get(toInt(uid, -1));
        if (u == null) return state(false, Json.map("tips", "请先登录"));
        int cost = (Integer) def.get("cost");
        if (!u.permissions.contains(key)) {
            if (u.balance < cost) return state(false, Json.map("tips", "积分不足"));
            u.balance -= cost;
            u.permissions.add(key);
            if (cost > 0) push(uid, "3", String.valueOf(-cost));
        }
        return state(true, Json.map("balance", String.valueOf(u.balance), "tips", "解锁成功"));
    }

    private static Response messages(Map<String, String> f, String uid) {
        int me = toInt(uid, -1);
        int last = toInt(f.getOrDefault("lastid", "0"), 0);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : messages) {
            int to = (Integer) m.get("to_uid");
            if ((Integer) m.get("id") > last && (to == me || to == 0)) out.add(m);
        }
        return state(true, Json.map("messages", out));
    }

    private static Response situation() {
        List<Object> rows = new ArrayList<>();
        for (Map.Entry<String, Integer> e : eventTotals.entrySet()) {
            rows.add(Json.map("event", e.getKey(), "user", String.valueOf(eventUsers.get(e.getKey()).size()),
                    "total", String.valueOf(e.getValue())));
        }
        return Response.json(rows);
    }

    private static Response subjectList(Map<String, String> f) {
        int page = Math.max(1, toInt(f.getOrDefault("page", "1"), 1));
        List<Post> sorted = new ArrayList<>(subjects);
        sorted.sort(Comparator.comparing((Post p) -> p.ordertime).thenComparing(p -> p.id).reversed());
        List<Object> out = new ArrayList<>();
        for (int i = (page - 1) * 20; i < Math.min(sorted.size(), page * 20); i++) out.add(subjectJson(sorted.get(i)));
        return Response.json(out);
    }

    private static Response subjectDetail(Map<String, String> f) {
        Post p = post(subjects, f.getOrDefault("subjectid", ""));
        List<Object> out = new ArrayList<>();
        if (p != null) out.add(subjectJson(p));
        return Response.json(out);
    }

    private static Map<String, Object> subjectJson(Post p) {
        List<Object> att = new ArrayList<>();
        for (String[] a : p.attachments) att.add(Json.map("type", a[0], "value", a[1]));
        return Json.map("id", String.valueOf(p.id), "type", p.type, "userid", String.valueOf(p.uid), "title", p.title,
                "name", p.name, "content", p.content, "intime", p.intime, "reply", String.valueOf(p.replies.size()),
                "ordertime", p.ordertime, "attachments", att);
    }

    private static Response newSubject(Map<String, String> f) {
        User u = userByToken(f.getOrDefault("token", ""));
        if (u == null) return state(false, Json.map("message", "请先登录", "tips", "请先登录"));
        String title = f.getOrDefault("title", "").trim();
        if (title.isEmpty()) return state(false, Json.map("message", "标题不能为空", "tips", "标题不能为空"));
        String mark = f.getOrDefault("client_mark", "");
        for (Post p : subjects) {
            if (!mark.isEmpty() && mark.equals(p.clientMark)) return state(true, Json.map("id", String.valueOf(p.id)));
        }
        Post p = newPost(subjects, u.uid, title, f.getOrDefault("content", ""));
        p.clientMark = mark;
        return state(true, Json.map("id", String.valueOf(p.id), "tips", "发表成功"));
    }

    // ---------------------------------------------------------------- pixiv bookmarks

    private static Response illustorList(Set<String> ids) {
        List<Object> out = new ArrayList<>();
        for (String id : ids) out.add(illustorJson(id));
        return Response.json(out);
    }

    private static Map<String, Object> illustorJson(String id) {
        Map<String, String> i = illustors.getOrDefault(id, mapOf("user_name", "", "user_comment", "", "profile_img", ""));
        return Json.map("illustorid", id, "user_name", i.get("user_name"), "user_comment", i.get("user_comment"),
                "profile_img", i.get("profile_img"), "rank", rank(id));
    }

    private static int rank(String id) {
        int n = 0;
        for (Set<String> s : bookmarks.values()) {
            if (s.contains(id)) n++;
        }
        return n;
    }

    private static Response ranking() {
        Set<String> all = new LinkedHashSet<>();
        for (Set<String> s : bookmarks.values()) all.addAll(s);
        List<String> ids = new ArrayList<>(all);
        ids.sort(Comparator.comparing(Backend::rank).reversed());
        return illustorList(new LinkedHashSet<>(ids));
    }

    private static Response bookmarkAdd(String uid, String id) {
        if (id.isEmpty()) return state(false, Json.map("tips", "缺少参数"));
        Set<String> s = bookmarks.computeIfAbsent(uid, k -> new LinkedHashSet<>());
        if (s.contains(id)) return state(true, Json.map("illustor", "exist"));
        s.add(id);
        return state(true, Json.map("illustor", illustors.containsKey(id) ? id : null));
    }

    private static Response bookmarkDelete(String uid, String id) {
        Set<String> s = bookmarks.get(uid);
        boolean removed = s != null && s.remove(id);
        return state(removed, Json.map("illustor", removed ? id : null));
    }

    // ---------------------------------------------------------------- channel

    private static Response confirm(String uid) {
        User u = users.get(toInt(uid, -1));
        confirmed.add(uid);
        String day = now().substring(0, 10);
        if (u != null && onlineBonus != 0 && !day.equals(u.bonusDay)) {
            u.bonusDay = day;
            givePoints(u.uid, onlineBonus);
        }
        return state(true, Json.map());
    }

    private static void push(String uid, String type, String msg) {
        String frame = Json.write(Json.map("from", "0", "to", uid, "type", type, "msg", msg));
        for (WebSocket ws : sockets) {
            if (uid.equals(ws.request.param("member"))) ws.sendText(frame);
        }
    }

    private static void broadcast(String frame) {
        for (WebSocket ws : sockets) ws.sendText(frame);
    }

    // ---------------------------------------------------------------- helpers

    private static Response state(boolean ok, Map<String, Object> content) {
        return Response.json(Json.map("state", ok ? "true" : "false", "content", content));
    }

    private static void see(String event, String uid) {
        eventTotals.merge(event, 1, Integer::sum);
        Set<String> who = eventUsers.computeIfAbsent(event, k -> new LinkedHashSet<>());
        if (!uid.isEmpty()) who.add(uid);
    }

    private static Post newPost(List<Post> into, int uid, String title, String content) {
        Post p = new Post();
        p.id = into.size() + 1;
        p.uid = uid;
        User u = users.get(uid);
        p.name = u == null ? "游客" + (uid == 0 ? "" : uid) : u.name;
        p.title = title;
        p.content = content;
        p.intime = now();
        p.ordertime = p.intime;
        into.add(p);
        return p;
    }

    private static Post post(List<Post> in, String id) {
        int n = toInt(id, -1);
        return n >= 1 && n <= in.size() ? in.get(n - 1) : null;
    }

    private static User userByName(String name) {
        for (User u : users.values()) {
            if (u.name.equals(name)) return u;
        }
        return null;
    }

    private static User userByToken(String token) {
        if (token.isEmpty()) return null;
        for (User u : users.values()) {
            if (token.equals(u.token)) return u;
        }
        return null;
    }

    private static String uidOf(Map<String, String> f) {
        return first(f, "uid", "userid", "user_id");
    }

    private static String password(Map<String, String> f) {
        return first(f, "password", "pwd", "user_pwd", "extra");
    }

    private static String first(Map<String, String> f, String... keys) {
        for (String k : keys) {
            String v = f.get(k);
            if (v != null && !v.isEmpty()) return v;
        }
        return "";
    }

    private static Map<String, String> mapOf(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return m;
    }

    private static int toInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
