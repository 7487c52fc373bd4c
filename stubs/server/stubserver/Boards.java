/*
 * Fakes several image-board services from per-site post and pool lists kept in two static maps.
 * handle takes the class lock, maps the request host to a site name and passes the request to
 * serve, which routes by path. Image paths go to file, which finds the post by md5 or id. Listing
 * paths go through find (every term must match, newest first) and then page, and are rendered as
 * JSON maps or HTML strings in the layout each site's parser reads. The seeding methods that
 * change the maps lock the same class, so tests can reset or add posts between requests. Hosts or
 * paths that are not handled give null.
 */
package stubserver;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces the image boards: konachan.com/.net, yande.re, danbooru.donmai.us, safebooru.org, lolibooru.moe,
 * e-shuushuu.net, www.zerochan.net, anime-pictures.net, chan./cs.sankakucomplex.com (and their image hosts and
 * the fixed IPs the app pins). Each site ("konachan", "yande", "danbooru", "safebooru", "lolibooru",
 * "eshuushuu", "zerochan", "animepictures", "sankaku") holds posts (tags, rating s/q/e, size); konachan and
 * yande also hold pools. Lists are newest first, filtered by the tags asked ("tag", "-tag", "rating:s",
 * "Rating:Safe"), paged by page/limit; image files are generated solid-colour images (JPEG for .jpg/.jpeg,
 * PNG for .png), one colour a post, found from the md5 or id in their path.
 * Answers, in the shapes the app's providers (com.ElroRio.animepic, com.ElroRio.booru) parse:
 *  konachan/yande/lolibooru: /post.json, /post/index.json (JSON), /post (HTML #post-list-posts; konachan
 *  links are http:), /pool.json, /pool/show.json?id=N...; danbooru /posts.json; safebooru /index.php?page=dapi..
 *  &json=1&pid; e-shuushuu /?page=N; zerochan /?p=N and /Tag?p=N; anime-pictures /pictures/view_posts/N,
 *  /pictures/view_post/ID, get_image/download_image; sankaku /post/index.content?tags=&page=N.
 * Seeding API (static, thread-safe): reset() (default data: 50 posts a site, 3 pools on konachan and yande),
 * clear(), int addPost(site, tags, rating), int addPool(site, name, postIds...), String md5(site, id),
 * int colorOf(site, id), byte[] image(site, id) (the full image file as served), int count(site).
 */
public final class Boards implements Service {
    public static final String[] HOSTS = {"konachan.com", "konachan.net", "104.28.11.64", "yande.re",
            "assets.yande.re", "files.yande.re", "188.165.205.120", "51.77.247.63", "danbooru.donmai.us",
            "cdn.donmai.us", "104.26.10.39", "104.26.11.39", "safebooru.org", "lolibooru.moe", "e-shuushuu.net",
            "www.zerochan.net", "zerochan.net", "s1.zerochan.net", "static.zerochan.net", "anime-pictures.net",
            "chan.sankakucomplex.com", "cs.sankakucomplex.com"};
    private static final String[] SITES = {"konachan", "yande", "danbooru", "safebooru", "lolibooru",
            "eshuushuu", "zerochan", "animepictures", "sankaku"};
    private static final String[] VOCAB = {"scenery", "sky", "cat_ears", "long_hair", "school_uniform", "flowers",
            "night", "sword", "short_hair", "snow", "original", "blue_eyes"};
    private static final Pattern MD5 = Pattern.compile("[0-9a-f]{32}");
    private static final Pattern ID_IN_PATH = Pattern.compile("(?:_image/|\\d{4}-\\d\\d-\\d\\d-|\\.(?:240|full)\\.)(\\d+)");

    static final class Post {
        String site, md5, created;
        int id, width, height;
        char rating;
        List<String> tags;
    }

    static final class Pool {
        int id;
        String name, created;
        List<Integer> posts = new ArrayList<>();
    }

    private static final Map<String, List<Post>> posts = new LinkedHashMap<>();
    private static final Map<String, List<Pool>> pools = new LinkedHashMap<>();

    static {
        reset();
    }

    public static synchronized void clear() {
        for (String s : SITES) {
            posts.put(s, new ArrayList<>());
            pools.put(s, new ArrayList<>());
        }
    }

    public static synchronized void reset() {
        clear();
        int[][] sizes = {{400, 300}, {300, 400}, {480, 270}, {360, 360}};
        for (String s : SITES) {
            for (int i = 1; i <= 50; i++) {
                String tags = VOCAB[i % VOCAB.length] + " " + VOCAB[(i * 5 + 3) % VOCAB.length];
                Post p = post(s, tags, i % 6 == 0 ? 'q' : i % 11 == 0 ? 'e' : 's');
                p.width = sizes[i % 4][0];
                p.height = sizes[i % 4][1];
            }
        }
        for (String s : new String[]{"konachan", "yande"}) {
            int base = posts.get(s).get(0).id;
            addPool(s, "Seasons", base, base + 1, base + 2, base + 5, base + 6);
            addPool(s, "Night_sky_collection", base + 3, base + 8, base + 9);
            addPool(s, "Cats", base + 10, base + 11, base + 12, base + 13);
        }
    }

    /** Adds a post (tags space separated, rating 's', 'q' or 'e'); returns its id. */
    public static synchronized int addPost(String site, String tags, char rating) {
        return post(site, tags, rating).id;
    }

    private static Post post(String site, String tags, char rating) {
        List<Post> list = list(site);
        Post p = new Post();
        p.site = site;
        p.id = list.isEmpty() ? 100000 * (Arrays.asList(SITES).indexOf(site) + 1) + 1 : list.get(list.size() - 1).id + 1;
        p.tags = new ArrayList<>(Arrays.asList(tags.trim().toLowerCase().split("\\s+")));
        p.rating = Character.toLowerCase(rating);
        p.width = 400;
        p.height = 300;
        p.md5 = md5(site, p.id);
        p.created = String.format("2026-11-%02d", 1 + p.id % 28);
        list.add(p);
        return p;
    }

    /** Adds a pool holding these posts; returns its id. */
    public static synchronized int addPool(String site, String name, int... postIds) {
        List<Pool> list = pools.get(site);
        Pool pool = new Pool();
        pool.id = list.size() + 1;
        pool.name = name;
        pool.created = String.format("2026-11-%02dT10:00:00.000Z", pool.id);
        for (int id : postIds) pool.posts.add(id);
        list.add(pool);
        return pool.id;
    }

    public static String md5(String site, int id) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest((site + ":" + id).getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02x", x));
            }
            return b.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int colorOf(String site, int id) {
        return Png.colorOf(md5(site, id));
    }

    public static synchronized byte[] image(String site, int id) {
        Post p = byId(site, id);
        return p == null ? null : Png.solidJpeg(p.width, p.height, colorOf(site, id));
    }

    public static synchronized int count(String site) {
        return list(site).size();
    }

    private static List<Post> list(String site) {
        List<Post> l = posts.get(site);
        if (l == null) throw new IllegalArgumentException("no site " + site + "; sites: " + Arrays.toString(SITES));
        return l;
    }

    private static Post byId(String site, int id) {
        for (Post p : list(site)) if (p.id == id) return p;
        return null;
    }

    /** An image response of this size and colour, typed by the path's extension. */
    static Response img(String path, int w, int h, int rgb) {
        return path.toLowerCase().endsWith(".png") ? Response.png(w, h, rgb)
                : Response.bytes("image/jpeg", Png.solidJpeg(w, h, rgb));
    }

    static int num(String s, int def) {
        Matcher m = Pattern.compile("^\\s*(\\d+)").matcher(s == null ? "" : s);
        return m.find() ? Integer.parseInt(m.group(1)) : def;
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return s;
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String site(String host) {
        if (host.contains("konachan") || host.equals("104.28.11.64")) return "konachan";
        if (host.contains("yande") || host.equals("188.165.205.120") || host.equals("51.77.247.63")) return "yande";
        if (host.contains("donmai") || host.startsWith("104.26.")) return "danbooru";
        if (host.contains("safebooru")) return "safebooru";
        if (host.contains("lolibooru")) return "lolibooru";
        if (host.contains("shuushuu")) return "eshuushuu";
        if (host.contains("zerochan")) return "zerochan";
        if (host.contains("anime-pictures")) return "animepictures";
        if (host.contains("sankaku")) return "sankaku";
        return null;
    }

    /** Posts of the site matching every term, newest first. */
    private static List<Post> find(String site, String tags) {
        List<Post> out = new ArrayList<>();
        String[] terms = tags == null ? new String[0] : tags.trim().toLowerCase().split("[\\s+]+");
        List<Post> all = list(site);
        for (int i = all.size() - 1; i >= 0; i--) {
            boolean ok = true;
            for (String t : terms) ok &= matches(all.get(i), t);
            if (ok) out.add(all.get(i));
        }
        return out;
    }

    private static boolean matches(Post p, String term) {
        if (term.isEmpty() || term.equals("-")) return true;
        boolean neg = term.startsWith("-");
        if (neg) term = term.substring(1);
        boolean m = term.startsWith("rating:") ? term.length() > 7 && p.rating == term.charAt(7) : p.tags.contains(term);
        return m != neg;
    }

    private static <T> List<T> page(List<T> l, int page, int limit) {
        int from = Math.max(0, (page - 1) * limit);
        return from >= l.size() ? new ArrayList<>() : l.subList(from, Math.min(l.size(), from + limit));
    }

    private static String dirs(Post p) {
        return p.md5.substring(0, 2) + "/" + p.md5.substring(2, 4) + "/";
    }

    /** scheme is "https:", "http:" or "" (protocol-relative). */
    static String previewUrl(Post p, String scheme) {
        switch (p.site) {
            case "konachan": return scheme + "//konachan.com/data/preview/" + dirs(p) + p.md5 + ".jpg";
            case "yande": return scheme + "//assets.yande.re/data/preview/" + dirs(p) + p.md5 + ".jpg";
            case "lolibooru": return scheme + "//lolibooru.moe/data/preview/" + dirs(p) + p.md5 + ".jpg";
            case "danbooru": return "https://cdn.donmai.us/preview/" + dirs(p) + p.md5 + ".jpg";
            case "safebooru": return "https://safebooru.org/thumbnails/" + p.id / 1000 + "/thumbnail_" + p.md5 + ".jpg";
            case "eshuushuu": return "/images/thumbs/" + p.created + "-" + p.id + ".jpeg";
            case "zerochan": return "https://s1.zerochan.net/" + zeroName(p) + ".240." + p.id + ".jpg";
            case "animepictures": return "//anime-pictures.net/previews/" + p.md5.substring(0, 3) + "/" + p.md5 + "_cp.jpg";
            default: return "//cs.sankakucomplex.com/data/preview/" + dirs(p) + p.md5 + ".jpg";
        }
    }

    static String fileUrl(Post p, String scheme) {
        String tags = String.join(" ", p.tags);
        switch (p.site) {
            case "konachan": return scheme + "//konachan.com/image/" + p.md5 + "/" + enc("Konachan.com - " + p.id + " " + tags) + ".jpg";
            case "yande": return scheme + "//files.yande.re/image/" + p.md5 + "/" + enc("yande.re " + p.id + " " + tags) + ".jpg";
            case "lolibooru": return scheme + "//lolibooru.moe/image/" + p.md5 + "/" + enc(p.id + " " + tags) + ".jpg";
            case "danbooru": return "https://cdn.donmai.us/original/" + dirs(p) + p.md5 + ".jpg";
            case "safebooru": return "https://safebooru.org/images/" + p.id / 1000 + "/" + p.md5 + ".jpg";
            case "eshuushuu": return "/images/" + p.created + "-" + p.id + ".jpeg";
            case "zerochan": return "https://s1.zerochan.net/" + zeroName(p) + ".full." + p.id + ".jpg";
            case "animepictures": return "/pictures/get_image/" + p.id + "-" + p.width + "x" + p.height + "-" + String.join("+", p.tags) + ".jpg";
            default: return "https://cs.sankakucomplex.com/data/" + dirs(p) + p.md5 + ".jpg";
        }
    }

    private static String zeroName(Post p) {
        StringBuilder b = new StringBuilder();
        for (String w : p.tags.get(0).split("_")) {
            if (w.isEmpty()) continue;
            if (b.length() > 0) b.append('.');
            b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return b.toString();
    }

    /** The moebooru (konachan/yande/lolibooru) JSON of a post. */
    private static Map<String, Object> moebooru(Post p, String scheme) {
        String file = fileUrl(p, scheme);
        // Unlike the real boards, creator, author, source, score, creation time and file size are
        // fixed here or derived from the id and image size. sample_url, jpeg_url and file_url all
        // point to the same generated file.
        return Json.map("id", p.id, "tags", String.join(" ", p.tags), "created_at", 1764547200 + p.id % 1000 * 3600,
                "creator_id", 1, "author", "stub", "change", p.id, "source", "", "score", p.id % 50, "md5", p.md5,
                "file_size", p.width * p.height / 4, "file_url", file, "is_shown_in_index", true,
                "preview_url", previewUrl(p, scheme), "preview_width", 150, "preview_height", 150 * p.height / p.width,
                "actual_preview_width", 300, "actual_preview_height", 300 * p.height / p.width,
                "sample_url", file, "sample_width", p.width, "sample_height", p.height,
                "jpeg_url", file, "jpeg_width", p.width, "jpeg_height", p.height,
                "rating", String.valueOf(p.rating), "has_children", false, "parent_id", null, "status", "active",
                "width", p.width, "height", p.height, "is_held", false);
    }

    @Override
    public Response handle(Request r) throws Exception {
        synchronized (Boards.class) {
            String site = site(r.host);
            return site == null ? null : serve(site, r);
        }
    }

    private Response serve(String site, Request r) {
        String path = r.path;
        int page = Math.max(1, num(r.param("page"), 1));
        // Any path ending in an image extension gets a generated solid-colour image of the post's
        // size, or 150 wide for preview paths, instead of real picture data. A path whose post is
        // not found gives 404.
        if (path.matches(".*\\.(jpe?g|png|gif)$")) return file(site, path);
        switch (site) {
            case "konachan":
            case "yande":
            case "lolibooru":
                String scheme = site.equals("konachan") && !path.endsWith(".json") ? "http:" : "https:";
                if (path.equals("/post.json") || path.equals("/post/index.json")) {
                    List<Object> out = new ArrayList<>();
                    for (Post p : page(find(site, r.param("tags")), page, num(r.param("limit"), 20))) out.add(moebooru(p, scheme));
                    return Response.json(out);
                }
                if (path.equals("/post") || path.equals("/post/index") || path.equals("/")) {
                    return Response.html(moebooruHtml(page(find(site, r.param("tags")), page, num(r.param("limit"), 20)), scheme));
                }
                if (path.equals("/pool.json")) return Response.json(poolList(site, r, page));
                if (path.equals("/pool/show.json")) return poolShow(site, num(r.param("id"), -1));
                return null;
            case "danbooru":
                if (!path.equals("/posts.json")) return null;
                List<Object> dan = new ArrayList<>();
                for (Post p : page(find(site, r.param("tags")), page, num(r.param("limit"), 20))) {
                    dan.add(Json.map("id", p.id, "created_at", p.created + "T10:00:00.000+09:00", "md5", p.md5,
                            "file_ext", "jpg", "image_width", p.width, "image_height", p.height,
                            "rating", String.valueOf(p.rating), "tag_string", String.join(" ", p.tags),
                            "tag_count", p.tags.size(), "source", "", "preview_file_url", previewUrl(p, "https:"),
                            "file_url", fileUrl(p, "https:"), "large_file_url", fileUrl(p, "https:")));
                }
                return Response.json(dan);
            case "safebooru":
                if (!path.equals("/index.php") || !"dapi".equals(r.param("page"))) return null;
                List<Object> safe = new ArrayList<>();
                int limit = Math.min(100, num(r.param("limit"), 100));
                for (Post p : page(find(site, r.param("tags")), num(r.param("pid"), 0) + 1, limit)) {
                    safe.add(Json.map("directory", String.valueOf(p.id / 1000), "hash", p.md5, "height", p.height,
                            "id", p.id, "image", p.md5 + ".jpg", "change", p.id, "owner", "stub", "parent_id", 0,
                            "rating", p.rating == 's' ? "safe" : p.rating == 'q' ? "questionable" : "explicit",
                            "sample", false, "score", 0, "tags", String.join(" ", p.tags), "width", p.width));
                }
                return Response.json(safe);
            case "eshuushuu":
                if (!path.equals("/") && !path.startsWith("/search/results")) return null;
                StringBuilder e = new StringBuilder("<html><body><div id=\"content\"><div class=\"pagination\">page ")
                        .append(page).append("</div>\n");
                for (Post p : page(find(site, r.param("tags")), page, 15)) {
                    e.append("<div class=\"image_thread display\" id=\"i").append(p.id).append("\"><div class=\"thumb\">")
                            .append("<a class=\"thumb_image\" href=\"").append(fileUrl(p, "")).append("\" target=\"_blank\">")
                            .append("<img src=\"").append(previewUrl(p, "")).append("\" alt=\"\"></a></div><dl class=\"meta\">")
                            .append("<dt>Tags:</dt><dd>").append(esc(String.join(", ", p.tags))).append("</dd></dl></div>\n");
                }
                return Response.html(e.append("<p id=\"footer\">e-shuushuu</p></div></body></html>").toString());
            case "zerochan":
                String tag = path.length() > 1 ? dec(path.substring(1)).toLowerCase().replace(' ', '_') : "";
                StringBuilder z = new StringBuilder("<html><body><ul id=\"thumbs2\">");
                for (Post p : page(find(site, tag), Math.max(1, num(r.param("p"), 1)), 20)) {
                    z.append("<li><a href=\"/").append(p.id).append("\" tabindex=\"1\"><img src=\"").append(previewUrl(p, ""))
                            .append("\" alt=\"").append(esc(String.join(" ", p.tags))).append("\"></a></li>");
                }
                return Response.html(z.append("</ul></body></html>").toString());
            case "animepictures":
                if (path.startsWith("/pictures/view_posts/")) {
                    StringBuilder a = new StringBuilder("<html><body><div id=\"posts\">");
                    int n = num(path.substring("/pictures/view_posts/".length()), 0);
                    for (Post p : page(find(site, r.param("search_tag")), n + 1, 20)) {
                        a.append("<span class=\"img_block_big\" id=\"p").append(p.id).append("\"><a href=\"/pictures/view_post/")
                                .append(p.id).append("?lang=en\"><img class=\"img_cp\" src=\"").append(previewUrl(p, ""))
                                .append("\" alt=\"").append(esc(String.join(" ", p.tags))).append("\"></a><div class=\"img_block_text\">")
                                .append(p.width).append("x").append(p.height).append("</div></span>");
                    }
                    return Response.html(a.append("</div></body></html>").toString());
                }
                if (path.startsWith("/pictures/view_post/")) {
                    Post p = byId(site, num(path.substring("/pictures/view_post/".length()), -1));
                    if (p == null) return Response.notFound();
                    return Response.html("<html><body><div id=\"big_preview_cont\"><a href=\"" + esc(fileUrl(p, ""))
                            + "\"><img id=\"big_preview\" src=\"" + previewUrl(p, "").replace("_cp.", "_bp.")
                            + "\"></a></div><ul class=\"tags\"><li>" + esc(String.join("\n", p.tags)).replace("\n", "</li><li>")
                            + "</li></ul></body></html>");
                }
                return null;
            default:
                if (!path.equals("/post/index.content") && !path.equals("/post/index")) return null;
                StringBuilder s = new StringBuilder("<div id=\"more-popular-posts-link\"></div>");
                for (Post p : page(find(site, r.param("tags")), page, 20)) {
                    s.append("<span class=\"thumb blacklisted\" id=\"p").append(p.id).append("\"><a href=\"/post/show/")
                            .append(p.id).append("\"><img class=\"preview\" src=\"").append(previewUrl(p, ""))
                            .append("\" title=\"").append(esc(String.join(" ", p.tags))).append(" Rating:")
                            .append(p.rating).append("\" width=\"150\"></a></span>");
                }
                return Response.html(s.toString());
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String moebooruHtml(List<Post> list, String scheme) {
        StringBuilder b = new StringBuilder("<html><body><div id=\"post-list\"><ul id=\"post-list-posts\">");
        for (Post p : list) {
            b.append("<li id=\"p").append(p.id).append("\" class=\"creator-id-1\"><div class=\"inner\"><a class=\"thumb\" href=\"/post/show/")
                    .append(p.id).append("\"><img src=\"").append(previewUrl(p, scheme)).append("\" alt=\"Rating: ")
                    .append(p.rating).append(" Tags: ").append(esc(String.join(" ", p.tags))).append("\" class=\"preview\"></a></div>")
                    .append("<a class=\"directlink largeimg\" href=\"").append(fileUrl(p, scheme)).append("\"><span class=\"directlink-info\">")
                    .append("<span class=\"directlink-res\">").append(p.width).append(" x ").append(p.height).append("</span></span></a></li>");
        }
        return b.append("</ul></div></body></html>").toString();
    }

    private static List<Object> poolList(String site, Request r, int page) {
        List<Object> out = new ArrayList<>();
        String query = r.param("query") == null ? "" : r.param("query").toLowerCase();
        String tags = r.param("tags") == null ? "" : r.param("tags");
        List<Pool> all = new ArrayList<>(pools.get(site));
        java.util.Collections.reverse(all);
        List<Pool> hits = new ArrayList<>();
        for (Pool pool : all) {
            boolean rated = false;
            for (int id : pool.posts) {
                Post p = byId(site, id);
                if (p == null) continue;
                boolean ok = true;
                for (String t : tags.trim().toLowerCase().split("[\\s+]+")) if (t.startsWith("rating:")) ok &= matches(p, t);
                rated |= ok;
            }
            if (pool.name.toLowerCase().contains(query) && rated) hits.add(pool);
        }
        for (Pool pool : page(hits, page, 20)) out.add(poolJson(pool));
        return out;
    }

    private static Map<String, Object> poolJson(Pool pool) {
        return Json.map("id", pool.id, "name", pool.name, "created_at", pool.created, "updated_at", pool.created,
                "user_id", 1, "is_public", true, "post_count", pool.posts.size(), "description", pool.name.replace('_', ' '));
    }

    private static Response poolShow(String site, int id) {
        for (Pool pool : pools.get(site)) {
            if (pool.id != id) continue;
            List<Object> list = new ArrayList<>();
            for (int pid : pool.posts) {
                Post p = byId(site, pid);
                if (p != null) list.add(moebooru(p, site.equals("konachan") ? "" : "https:"));
            }
            Map<String, Object> m = poolJson(pool);
            m.put("posts", list);
            return Response.json(m);
        }
        return Response.status(404, "{\"success\":false,\"reason\":\"not found\"}");
    }

    /** An image file of a post, found by the md5 or the id in its path. */
    private static Response file(String site, String path) {
        Post post = null;
        Matcher m = MD5.matcher(path);
        if (m.find()) {
            for (Post p : list(site)) if (p.md5.equals(m.group())) post = p;
        } else if ((m = ID_IN_PATH.matcher(path)).find()) {
            post = byId(site, Integer.parseInt(m.group(1)));
        }
        if (post == null) return Response.notFound();
        boolean small = path.contains("preview") || path.contains("thumb") || path.contains(".240.") || path.contains("_cp.");
        int w = small ? 150 : post.width;
        return img(path, w, small ? 150 * post.height / post.width : post.height, Png.colorOf(post.md5));
    }
}
