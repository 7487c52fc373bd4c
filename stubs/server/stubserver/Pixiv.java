/*
 * Serves pixiv-like JSON and images from three static tables: artists, illusts keyed by id in
 * insertion order, and rankings keyed by yyyyMMdd date and then by mode. handle() sends image
 * hosts and the listed image IPs to image(), routes every other request by path to one builder,
 * and returns null for paths it does not serve. All builders read these tables under the
 * Pixiv.class lock, which the seeding methods also hold. Images are generated solid-colour
 * pictures whose colour comes from the illust id and page, not real artwork.
 */
package stubserver;

import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces pixiv: www.pixiv.net, app-api.pixiv.net, i.pximg.net, i4.pixiv.net and the IPs HostOverrides and
 * ImageDownloader pin them to. It holds artists, illusts (pages, tags, size, date) and rankings by date
 * (yyyyMMdd) and mode (daily, weekly, monthly, male, female, original, rookie ...).
 *  GET /ranking.php?mode=&p=&format=json[&date=] -> {contents:[{illust_id,title,url,user_name,user_id,
 *      illust_page_count,width,height,rank,...}],date,prev_date,next_date,page,next,rank_total}, 50 a page;
 *      no date = the latest date holding that mode; a date/mode with no ranking -> 400 {"error":..} (no contents)
 *  GET /ajax/illust/<id> -> {error:false,body:{illustId,title,userId,userName,width,height,pageCount,urls{..}}}
 *      (unknown -> 404 {error:true,body:[]})
 *  GET /ajax/search/illustrations/<word>?word=&p=&order=date_d|date&s_mode=s_tag_full|s_tag|s_tc
 *      -> {error:false,body:{illust:{data:[{id,title,url(_square1200),tags,userId,userName,width,height,
 *      pageCount,createDate..}],total}}}, 60 a page; every word must match (exact tag, tag part, or title)
 *  GET /rpc/get_profile.php?user_ids=a,b&illust_num=N -> {error,body:[{user_id,user_name,user_comment,
 *      profile_img,is_follow,restrict,illust_count,illusts:[{illust_id,illust_title,illust_user_id,
 *      illust_page_count,illust_width,illust_height,url:{240mw}}]}]}, newest first
 *  POST /rpc/recommender.php?sample_users=ID&num_recommendations=N -> {user_ids:[..]} other artists, most
 *      shared tags first
 *  GET app-api.pixiv.net/v1/user/detail?user_id= -> {user:{id,name,comment,profile_image_urls{medium}},
 *      profile:{gender,birth,region,job,total_illusts,total_manga}}
 *  Images (i.pximg.net, i4.pixiv.net): .../<id>_p<N>_master1200.jpg, _square1200.jpg, img-original/.../<id>_pN.png,
 *      /c/WxH/ sized copies, user-profile/.../<uid>_profile_170.jpg; 403 without a pixiv.net Referer.
 * Seeding API (static): reset() (3 artists 1001-1003, illusts 80000001-80000012 (80000003 and 80000008 are
 * 3-page manga), rankings for date(1) in every mode and date(2) daily/weekly), clear(),
 * addArtist(id, name, comment), addIllust(id, title, artistId, pageCount, tags...),
 * setRanking(yyyyMMdd, mode, illustIds...), String date(daysAgo), byte[] image(illustId, page) (the original
 * page as served), int colorOf(illustId, page).
 */
public final class Pixiv implements Service {
    public static final String[] HOSTS = {"www.pixiv.net", "pixiv.net", "app-api.pixiv.net", "i.pximg.net",
            "i4.pixiv.net", "210.140.131.180", "210.129.120.46", "210.140.131.223", "210.140.92.141"};
    public static final String[] MODES = {"daily", "weekly", "monthly", "male", "female", "original", "rookie"};
    private static final DateTimeFormatter PATH = DateTimeFormatter.ofPattern("yyyy/MM/dd/HH/mm/ss");

    static final class Artist {
        String id, name, comment;
    }

    static final class Illust {
        String id, title, userId;
        int pages, width, height;
        LocalDateTime created;
        List<String> tags;
    }

    private static final Map<String, Artist> artists = new LinkedHashMap<>();
    private static final Map<String, Illust> illusts = new LinkedHashMap<>();
    private static final TreeMap<String, Map<String, List<String>>> rankings = new TreeMap<>();

    static {
        reset();
    }

    public static synchronized void clear() {
        artists.clear();
        illusts.clear();
        rankings.clear();
    }

    public static synchronized void reset() {
        clear();
        addArtist("1001", "星野ひかり", "風景とねこを描いています");
        addArtist("1002", "moonlit", "night skies");
        addArtist("1003", "kaze", "オリジナル中心");
        String[][] tags = {{"風景", "空"}, {"猫耳", "オリジナル"}, {"夜空", "星"}, {"オリジナル", "少女"}, {"風景", "雪"},
                {"猫", "空"}};
        for (int i = 1; i <= 12; i++) {
            addIllust(String.valueOf(80000000 + i), "作品" + i, "100" + (1 + i % 3), i % 5 == 3 ? 3 : 1, tags[i % 6]);
        }
        String d1 = date(1), d2 = date(2);
        for (int m = 0; m < MODES.length; m++) {
            List<String> ids = new ArrayList<>(illusts.keySet());
            Collections.rotate(ids, m);
            setRanking(d1, MODES[m], ids.subList(0, m == 0 ? 12 : 6).toArray(new String[0]));
        }
        setRanking(d2, "daily", "80000004", "80000005", "80000006", "80000007");
        setRanking(d2, "weekly", "80000008", "80000001");
    }

    public static synchronized void addArtist(String id, String name, String comment) {
        Artist a = new Artist();
        a.id = id;
        a.name = name;
        a.comment = comment;
        artists.put(id, a);
    }

    /** An illust by an added artist; the newest added is the newest (one hour apart). */
    public static synchronized void addIllust(String id, String title, String artistId, int pageCount, String... tags) {
        Illust il = new Illust();
        il.id = id;
        il.title = title;
        il.userId = artistId;
        il.pages = pageCount;
        // Sizes are fixed rather than taken from any picture: the 1st, 3rd, 5th and later
        // odd-numbered illusts added are 600x800, and the others are 800x600.
        il.width = illusts.size() % 2 == 0 ? 600 : 800;
        il.height = illusts.size() % 2 == 0 ? 800 : 600;
        // Creation times are synthetic: midnight three days ago plus one hour per illust already
        // stored, so the 12 seeded illusts run from 00:00 to 11:00.
        il.created = LocalDateTime.of(LocalDate.now().minusDays(3), java.time.LocalTime.of(0, 0)).plusHours(illusts.size());
        il.tags = new ArrayList<>(Arrays.asList(tags));
        illusts.put(id, il);
    }

    public static synchronized void setRanking(String date, String mode, String... illustIds) {
        rankings.computeIfAbsent(date, k -> new LinkedHashMap<>()).put(mode, new ArrayList<>(Arrays.asList(illustIds)));
    }

    public static String date(int daysAgo) {
        return LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    public static int colorOf(String illustId, int page) {
        return Png.colorOf("pixiv:" + illustId + "_p" + page);
    }

    public static synchronized byte[] image(String illustId, int page) {
        Illust il = illusts.get(illustId);
        return il == null ? null : Png.solid(il.width, il.height, colorOf(illustId, page));
    }

    private static String base(Illust il, String kind) {
        return "https://i.pximg.net/" + kind + "/img/" + il.created.format(PATH) + "/" + il.id + "_p0";
    }

    private static String profileImg(String uid) {
        return "https://i.pximg.net/user-profile/img/2026/01/01/00/00/00/" + uid + "_profile_170.jpg";
    }

    private static String name(String uid) {
        return artists.containsKey(uid) ? artists.get(uid).name : "";
    }

    @Override
    public Response handle(Request r) throws Exception {
        synchronized (Pixiv.class) {
            String p = r.path;
            if (r.host.contains("pximg") || r.host.startsWith("i4.") || r.host.equals("210.140.92.141")
                    || r.host.equals("210.140.131.223")) {
                return image(r);
            }
            if (p.equals("/ranking.php")) return ranking(r);
            if (p.startsWith("/ajax/illust/")) return ajaxIllust(p.substring(13));
            if (p.startsWith("/ajax/search/")) return search(r);
            if (p.equals("/rpc/get_profile.php")) return profile(r);
            if (p.equals("/rpc/recommender.php")) return recommend(r);
            if (p.equals("/v1/user/detail")) return detail(r.param("user_id"));
            return null;
        }
    }

    private static Response error(int status, Object body) {
        Response res = Response.json(body);
        res.status = status;
        return res;
    }

    private Response ranking(Request r) {
        String mode = r.param("mode") == null ? "daily" : r.param("mode");
        String date = r.param("date");
        if (date == null) {
            for (String d : rankings.descendingKeySet()) {
                if (rankings.get(d).containsKey(mode)) {
                    date = d;
                    break;
                }
            }
        }
        List<String> ids = date == null || !rankings.containsKey(date) ? null : rankings.get(date).get(mode);
        if (ids == null) return error(400, Json.map("error", "該当ランキングは存在しません"));
        int page = Math.max(1, Boards.num(r.param("p"), 1));
        List<Object> contents = new ArrayList<>();
        for (int i = (page - 1) * 50; i < Math.min(ids.size(), page * 50); i++) {
            Illust il = illusts.get(ids.get(i));
            if (il == null) continue;
            // These counts are fixed formulas, not real figures: with 12 ranked illusts, rank 1
            // gets rating_count 120 and view_count 1200, and yes_rank is 0.
            contents.add(Json.map("title", il.title, "date", il.created.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日 HH:mm")),
                    "tags", il.tags, "url", base(il, "c/240x480/img-master") + "_master1200.jpg", "illust_type", "0",
                    "illust_page_count", String.valueOf(il.pages), "user_name", name(il.userId),
                    "profile_img", profileImg(il.userId), "illust_id", Long.parseLong(il.id), "width", il.width,
                    "height", il.height, "user_id", Long.parseLong(il.userId), "rank", i + 1, "yes_rank", 0,
                    "rating_count", 10 * (ids.size() - i), "view_count", 100 * (ids.size() - i), "attr", ""));
        }
        Object prev = false, next = false;
        for (String d : rankings.headMap(date, false).descendingKeySet()) {
            if (rankings.get(d).containsKey(mode)) {
                prev = d;
                break;
            }
        }
        for (String d : rankings.tailMap(date, false).keySet()) {
            if (rankings.get(d).containsKey(mode)) {
                next = d;
                break;
            }
        }
        return Response.json(Json.map("contents", contents, "mode", mode, "content", "all", "page", page,
                "prev", page > 1 ? page - 1 : false, "next", ids.size() > page * 50 ? page + 1 : false, "date", date,
                "prev_date", prev, "next_date", next, "rank_total", ids.size()));
    }

    private Response ajaxIllust(String id) {
        Illust il = illusts.get(id);
        if (il == null) {
            return error(404, Json.map("error", true, "message", "該当作品は削除されたか、存在しない作品IDです。", "body", new ArrayList<>()));
        }
        // The stored local time gets a fixed +09:00 offset appended without any zone conversion,
        // and the like, bookmark and comment counts below are constants.
        String date = il.created + ":00+09:00";
        Map<String, Object> urls = Json.map("mini", base(il, "c/48x48/img-master") + "_square1200.jpg",
                "thumb", base(il, "c/250x250_80_a2/img-master") + "_square1200.jpg",
                "small", base(il, "c/540x540_70/img-master") + "_master1200.jpg",
                "regular", base(il, "img-master") + "_master1200.jpg", "original", base(il, "img-original") + ".png");
        return Response.json(Json.map("error", false, "message", "", "body", Json.map("illustId", il.id,
                "illustTitle", il.title, "illustComment", "", "id", il.id, "title", il.title, "description", "",
                "illustType", il.pages > 1 ? 1 : 0, "createDate", date, "uploadDate", date, "restrict", 0,
                "xRestrict", 0, "sl", 2, "urls", urls, "storableTags", il.tags, "alt", il.title, "userId", il.userId,
                "userName", name(il.userId), "userAccount", "user" + il.userId, "likeData", false,
                "width", il.width, "height", il.height, "pageCount", il.pages, "bookmarkCount", 0, "likeCount", 0,
                "commentCount", 0, "responseCount", 0, "viewCount", 100, "isHowto", false,
                "isOriginal", il.tags.contains("オリジナル"))));
    }

    private Response search(Request r) throws Exception {
        String word = r.param("word");
        if (word == null) word = URLDecoder.decode(r.path.substring(r.path.lastIndexOf('/') + 1), "UTF-8");
        String mode = r.param("s_mode") == null ? "s_tag" : r.param("s_mode");
        List<Illust> hits = new ArrayList<>();
        for (Illust il : illusts.values()) {
            boolean ok = true;
            for (String w : word.trim().toLowerCase().split("\\s+")) {
                boolean m = false;
                for (String t : il.tags) m |= mode.equals("s_tag_full") ? t.equalsIgnoreCase(w) : t.toLowerCase().contains(w);
                ok &= m || mode.equals("s_tc") && il.title.toLowerCase().contains(w);
            }
            if (ok) hits.add(il);
        }
        if (!"date".equals(r.param("order"))) Collections.reverse(hits);
        int page = Math.max(1, Boards.num(r.param("p"), 1));
        List<Object> data = new ArrayList<>();
        for (int i = (page - 1) * 60; i < Math.min(hits.size(), page * 60); i++) {
            Illust il = hits.get(i);
            data.add(Json.map("id", il.id, "title", il.title, "illustType", il.pages > 1 ? 1 : 0, "xRestrict", 0,
                    "restrict", 0, "sl", 2, "url", base(il, "c/250x250_80_a2/img-master") + "_square1200.jpg",
                    "description", "", "tags", il.tags, "userId", il.userId, "userName", name(il.userId),
                    "width", il.width, "height", il.height, "pageCount", il.pages, "isBookmarkable", true,
                    "alt", il.title, "createDate", il.created + ":00+09:00", "updateDate", il.created + ":00+09:00",
                    "profileImageUrl", profileImg(il.userId)));
        }
        return Response.json(Json.map("error", false, "body", Json.map("illust", Json.map("data", data,
                "total", hits.size(), "lastPage", Math.max(1, (hits.size() + 59) / 60)))));
    }

    private List<Illust> worksOf(String uid) {
        List<Illust> out = new ArrayList<>();
        for (Illust il : illusts.values()) if (il.userId.equals(uid)) out.add(0, il);
        return out;
    }

    private Response profile(Request r) {
        List<Object> body = new ArrayList<>();
        int num = Boards.num(r.param("illust_num"), 1000);
        for (String uid : String.valueOf(r.param("user_ids")).split(",")) {
            Artist a = artists.get(uid.trim());
            if (a == null) continue;
            List<Object> works = new ArrayList<>();
            List<Illust> all = worksOf(a.id);
            for (Illust il : all.subList(0, Math.min(num, all.size()))) {
                works.add(Json.map("illust_id", il.id, "illust_title", il.title, "illust_user_id", il.userId,
                        "illust_type", il.pages > 1 ? "1" : "0", "illust_page_count", String.valueOf(il.pages),
                        "illust_width", String.valueOf(il.width), "illust_height", String.valueOf(il.height),
                        "tags", il.tags, "url", Json.map("240mw", base(il, "c/240x480/img-master") + "_master1200.jpg",
                                "big", base(il, "img-master") + "_master1200.jpg")));
            }
            body.add(Json.map("user_id", a.id, "user_name", a.name, "user_comment", a.comment,
                    "profile_img", profileImg(a.id), "is_follow", "false", "restrict", "0",
                    "illust_count", String.valueOf(all.size()), "illusts", works));
        }
        if (body.isEmpty()) return error(404, Json.map("error", true, "message", "ユーザーが見つかりません", "body", body));
        return Response.json(Json.map("error", false, "message", "", "body", body));
    }

    private Response recommend(Request r) {
        String sample = String.valueOf(r.param("sample_users"));
        List<String> tags = new ArrayList<>();
        for (Illust il : worksOf(sample)) tags.addAll(il.tags);
        List<String> others = new ArrayList<>();
        Map<String, Integer> shared = new LinkedHashMap<>();
        for (Artist a : artists.values()) {
            if (a.id.equals(sample)) continue;
            int n = 0;
            for (Illust il : worksOf(a.id)) for (String t : il.tags) n += tags.contains(t) ? 1 : 0;
            shared.put(a.id, n);
            others.add(a.id);
        }
        others.sort((x, y) -> shared.get(y) - shared.get(x));
        int num = Boards.num(r.param("num_recommendations"), 10);
        return Response.json(Json.map("user_ids", others.subList(0, Math.min(num, others.size()))));
    }

    private Response detail(String uid) {
        Artist a = artists.get(uid);
        if (a == null) {
            return error(404, Json.map("error", Json.map("user_message", "該当ユーザーは既に退会したか、存在しないユーザーIDです",
                    "message", "", "reason", "", "user_message_details", Json.map())));
        }
        int manga = 0;
        List<Illust> works = worksOf(uid);
        for (Illust il : works) manga += il.pages > 1 ? 1 : 0;
        // Profile fields are constants here (region 日本, empty gender, birth and job, no follows).
        // Only the counts come from data, and an illust with more than one page counts as manga.
        return Response.json(Json.map("user", Json.map("id", Long.parseLong(a.id), "name", a.name,
                "account", "user" + a.id, "profile_image_urls", Json.map("medium", profileImg(a.id)),
                "comment", a.comment, "is_followed", false), "profile", Json.map("webpage", null, "gender", "",
                "birth", "", "region", "日本", "job", "", "total_follow_users", 0, "total_illusts", works.size() - manga,
                "total_manga", manga, "total_novels", 0, "is_premium", false), "workspace", Json.map()));
    }

    private Response image(Request r) {
        String ref = r.header("referer");
        if (ref == null || !ref.contains("pixiv.net")) return Response.status(403, "Forbidden");
        String p = r.path;
        String last = p.substring(p.lastIndexOf('/') + 1);
        Matcher m;
        if (p.contains("/user-profile/") && (m = Pattern.compile("^(\\d+)_").matcher(last)).find()) {
            return artists.containsKey(m.group(1)) ? Boards.img(p, 170, 170, Png.colorOf("pixiv-user:" + m.group(1)))
                    : Response.notFound();
        }
        m = Pattern.compile("^(\\d+)_p(\\d+)").matcher(last);
        Illust il = m.find() ? illusts.get(m.group(1)) : null;
        if (il == null || Integer.parseInt(m.group(2)) >= il.pages) return Response.notFound();
        int w = il.width, h = il.height;
        Matcher box = Pattern.compile("/c/(\\d+)x(\\d+)").matcher(p);
        double scale = box.find() ? Math.min(1.0, Math.min(Double.parseDouble(box.group(1)) / w, Double.parseDouble(box.group(2)) / h)) : 1.0;
        if (last.contains("_square")) w = h = Math.min(w, h);
        return Boards.img(p, Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)),
                colorOf(il.id, Integer.parseInt(m.group(2))));
    }
}
