/*
 * Answers reverse image searches in two HTML layouts by comparing an uploaded or URL-fetched
 * picture with a static list of held images, and serves scaled thumbnails of those images. The
 * upload and each held image are reduced to an 8x8 grid of average colours, or greys when
 * forcegray is on. Similarity falls linearly with the root-mean-square difference and reaches zero
 * at 48. The list, the daily search count and its day are static and shared with the seeding
 * methods under the class lock, which is not held while the image is fetched or decoded. Only the
 * non-iqdb host counts searches against the daily limit.
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Replaces the reverse image searches saucenao.com and www.iqdb.org. Both search the same held images, each
 * with its source (a pixiv illust: id, title, member; or a board post: site, post URL, title). A search takes
 * the multipart part "file" of a POST (saucenao.com/search.php, www.iqdb.org/; iqdb also "forcegray=on") or
 * fetches "url" through this stub server (GET search.php?url= / ?url=), reduces the image and every held
 * image to 8x8 (area average; grey when forcegray) and ranks them by similarity = 100 * (1 - rms/48)
 * (rms of the channel differences, 0..255); an identical copy gives ~100%, another solid colour far less.
 * Matches below MIN_SIMILARITY (80) are not close: saucenao lists them as "result hidden" (img data-src),
 * iqdb answers "No relevant matches" and puts them in #more1 (outside #pages). No/undecodable image -> 400;
 * saucenao answers 429 after the daily limit (50 searches a day).
 * HTML shapes: saucenao #middle div.result{img src, .resultsimilarityinfo "97.50%", .resultmiscinfo a href,
 * .resulttitle, .resultcontentcolumn <strong>Pixiv ID: </strong><a>id</a><br/><strong>Member: </strong>
 * <a href="...member.php?id=N">name</a>}; iqdb #pages tables (first = your image) of tr: title, a(//link)+img
 * (site-relative /thu/..), service img + site name, "WxH [Safe]", "97% similarity".
 * Thumbnails: saucenao.com/res/<name>, www.iqdb.org/thu/<name> (pixiv names are <id>_p0_master1200.jpg).
 * Seeding API (static): reset() (pixiv 80000001, 80000002, 80000005 and danbooru posts 300001, 300002 as
 * Pixiv/Boards serve them), clear(), addPixiv(illustId, title, memberId, memberName, imageBytes),
 * addBooru(siteName, postUrl, title, imageBytes), setDailyLimit(n), int searchesToday().
 */
public final class ImageSearch implements Service {
    public static final String[] HOSTS = {"saucenao.com", "www.iqdb.org", "iqdb.org"};
    public static final double MIN_SIMILARITY = 80;

    static final class Entry {
        String name, title, pixivId, memberId, memberName, site, link;
        BufferedImage image;
        double similarity;
    }

    private static final List<Entry> entries = new ArrayList<>();
    private static int dailyLimit = 50;
    private static int searches;
    private static LocalDate searchDay = LocalDate.now();

    static {
        reset();
    }

    public static synchronized void clear() {
        entries.clear();
        searches = 0;
        dailyLimit = 50;
    }

    public static synchronized void reset() {
        clear();
        addPixiv("80000001", "作品1", "1002", "moonlit", Pixiv.image("80000001", 0));
        addPixiv("80000002", "作品2", "1003", "kaze", Pixiv.image("80000002", 0));
        addPixiv("80000005", "作品5", "1003", "kaze", Pixiv.image("80000005", 0));
        addBooru("Danbooru", "https://danbooru.donmai.us/posts/300001", "scenery original", Boards.image("danbooru", 300001));
        addBooru("Danbooru", "https://danbooru.donmai.us/posts/300002", "sky cat_ears", Boards.image("danbooru", 300002));
    }

    public static synchronized void addPixiv(String illustId, String title, String memberId, String memberName, byte[] image) {
        Entry e = entry(illustId + "_p0_master1200.jpg", title, image);
        e.pixivId = illustId;
        e.memberId = memberId;
        e.memberName = memberName;
        e.site = "Pixiv";
        e.link = "https://www.pixiv.net/member_illust.php?mode=medium&illust_id=" + illustId;
    }

    public static synchronized void addBooru(String siteName, String postUrl, String title, byte[] image) {
        Entry e = entry(siteName.toLowerCase() + "_" + (entries.size() + 1) + ".jpg", title, image);
        e.site = siteName;
        e.link = postUrl;
    }

    public static synchronized void setDailyLimit(int n) {
        dailyLimit = n;
    }

    public static synchronized int searchesToday() {
        return searchDay.equals(LocalDate.now()) ? searches : 0;
    }

    private static Entry entry(String name, String title, byte[] image) {
        Entry e = new Entry();
        e.name = name;
        e.title = title;
        e.image = decode(image);
        if (e.image == null) throw new IllegalArgumentException("not an image: " + name);
        entries.add(e);
        return e;
    }

    private static BufferedImage decode(byte[] data) {
        try {
            return data == null || data.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
    }

    /** The image reduced to 8x8 cells (area average): 192 RGB values, or 64 grey ones. */
    static double[] reduce(BufferedImage img, boolean gray) {
        double[] sum = new double[192];
        int[] count = new int[64];
        int w = img.getWidth(), h = img.getHeight();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = (y * 8 / h) * 8 + x * 8 / w, rgb = img.getRGB(x, y);
                sum[c * 3] += (rgb >> 16) & 255;
                sum[c * 3 + 1] += (rgb >> 8) & 255;
                sum[c * 3 + 2] += rgb & 255;
                count[c]++;
            }
        }
        double[] v = new double[gray ? 64 : 192];
        for (int c = 0; c < 64; c++) {
            double r = sum[c * 3] / count[c], g = sum[c * 3 + 1] / count[c], b = sum[c * 3 + 2] / count[c];
            if (gray) v[c] = 0.299 * r + 0.587 * g + 0.114 * b;
            else {
                v[c * 3] = r;
                v[c * 3 + 1] = g;
                v[c * 3 + 2] = b;
            }
        }
        return v;
    }

    static double similarity(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) s += (a[i] - b[i]) * (a[i] - b[i]);
        return Math.max(0, 100 * (1 - Math.sqrt(s / a.length) / 48));
    }

    /** Held images ranked by similarity to the upload, best first. */
    private static List<Entry> rank(BufferedImage upload, boolean gray) {
        double[] u = reduce(upload, gray);
        List<Entry> out = new ArrayList<>();
        // Only the few held entries are scored, so every search lists all of them in some order,
        // while the real services search their whole indexes and list only the images they find.
        for (Entry e : entries) {
            Entry c = new Entry();
            c.name = e.name;
            c.title = e.title;
            c.pixivId = e.pixivId;
            c.memberId = e.memberId;
            c.memberName = e.memberName;
            c.site = e.site;
            c.link = e.link;
            c.image = e.image;
            c.similarity = similarity(u, reduce(e.image, gray));
            out.add(c);
        }
        out.sort((x, y) -> Double.compare(y.similarity, x.similarity));
        return out;
    }

    private static byte[] fetch(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(
                    new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", StubServer.port())));
            c.setConnectTimeout(5000);
            c.setReadTimeout(10000);
            return c.getResponseCode() == 200 ? c.getInputStream().readAllBytes() : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Response handle(Request r) throws Exception {
        boolean iqdb = r.host.contains("iqdb");
        String last = r.path.substring(r.path.lastIndexOf('/') + 1);
        byte[] data;
        synchronized (ImageSearch.class) {
            for (Entry e : entries) {
                if (e.name.equals(last) && (r.path.startsWith("/res/") || r.path.startsWith("/thu/"))) {
                    BufferedImage t = new BufferedImage(150, Math.max(1, 150 * e.image.getHeight() / e.image.getWidth()),
                            BufferedImage.TYPE_INT_RGB);
                    t.createGraphics().drawImage(e.image, 0, 0, t.getWidth(), t.getHeight(), null);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ImageIO.write(t, "jpg", out);
                    return Response.bytes("image/jpeg", out.toByteArray());
                }
            }
            if (!(iqdb ? r.path.equals("/") || r.path.equals("/index.php") : r.path.equals("/search.php"))) return null;
            if (!iqdb) {
                if (!searchDay.equals(LocalDate.now())) {
                    searchDay = LocalDate.now();
                    searches = 0;
                }
                if (searches >= dailyLimit) {
                    return Response.status(429, "Daily Search Limit Exceeded. " + dailyLimit + " searches every 24 hours.");
                }
            }
            Request.Part file = r.part("file");
            data = file != null ? file.data : null;
        }
        if (data == null && r.param("url") != null) data = fetch(r.param("url"));
        BufferedImage upload = decode(data);
        if (upload == null) {
            return Response.status(400, data != null ? "Problem with uploaded image: not an image"
                    : r.param("url") != null ? "Could not download the image at url" : "No image specified");
        }
        synchronized (ImageSearch.class) {
            if (!iqdb) searches++;
            boolean gray = iqdb && "on".equals(r.fields().get("forcegray"));
            List<Entry> ranked = rank(upload, gray);
            return Response.html(iqdb ? iqdbHtml(ranked, upload) : sauceHtml(ranked));
        }
    }

    private static String sauceHtml(List<Entry> ranked) {
        StringBuilder b = new StringBuilder("<html><head><title>Sauce Found?</title></head><body><div id=\"middle\">");
        boolean anyHidden = false;
        for (Entry e : ranked.subList(0, Math.min(8, ranked.size()))) {
            boolean hidden = e.similarity < MIN_SIMILARITY;
            anyHidden |= hidden;
            String thumb = "https://saucenao.com/res/" + e.name;
            b.append("<div class=\"").append(hidden ? "result hidden" : "result").append("\"><table class=\"resulttable\"><tr>")
                    .append("<td class=\"resulttableimage\"><div class=\"resultimage\"><a href=\"").append(Boards.esc(e.link))
                    .append("\"><img ").append(hidden ? "src=\"images/static/hidden.png\" data-src=\"" : "src=\"").append(thumb)
                    .append("\"></a></div></td><td class=\"resulttablecontent\"><div class=\"resultmatchinfo\">")
                    .append("<div class=\"resultsimilarityinfo\">").append(String.format("%.2f%%", e.similarity))
                    .append("</div><div class=\"resultmiscinfo\"><a href=\"").append(Boards.esc(e.link)).append("\">")
                    .append(e.site).append("</a></div></div><div class=\"resultcontent\"><div class=\"resulttitle\"><strong>")
                    .append(Boards.esc(e.title)).append("</strong></div><div class=\"resultcontentcolumn\">");
            if (e.pixivId != null) {
                b.append("<strong>Pixiv ID: </strong><a href=\"").append(Boards.esc(e.link)).append("\" class=\"linkify\">")
                        .append(e.pixivId).append("</a><br /><strong>Member: </strong><a href=\"https://www.pixiv.net/member.php?id=")
                        .append(e.memberId).append("\" class=\"linkify\">").append(Boards.esc(e.memberName)).append("</a><br />");
            } else {
                b.append("<strong>").append(e.site).append(" ID: </strong><a href=\"").append(Boards.esc(e.link))
                        .append("\" class=\"linkify\">").append(e.link.substring(e.link.lastIndexOf('/') + 1))
                        .append("</a><br /><strong>Material: </strong>").append(Boards.esc(e.title)).append("<br />");
            }
            b.append("</div></div></td></tr></table></div>");
        }
        if (anyHidden) {
            b.append("<div id=\"result-hidden-notification\" class=\"result\">Low similarity results have been hidden.</div>");
        }
        return b.append("</div></body></html>").toString();
    }

    private static String iqdbHtml(List<Entry> ranked, BufferedImage upload) {
        StringBuilder best = new StringBuilder(), possible = new StringBuilder();
        for (Entry e : ranked) {
            boolean close = e.similarity >= MIN_SIMILARITY;
            StringBuilder b = close ? best : possible;
            String title = !close ? "Possible match" : best.length() == 0 ? "Best match" : "Additional match";
            int w = e.image.getWidth(), h = e.image.getHeight();
            // Every row is marked "[Safe]" whatever the image is, while the real iqdb shows each
            // match's own content rating.
            b.append("<div><table><tr><th>").append(title).append("</th></tr><tr><td class=\"image\"><a href=\"")
                    .append(Boards.esc(e.link.replaceFirst("^https?:", ""))).append("\"><img src=\"/thu/").append(e.name)
                    .append("\" alt=\"").append(Boards.esc(e.title)).append("\" width=\"150\" height=\"").append(150 * h / w)
                    .append("\"></a></td></tr><tr><td><img class=\"service-icon\" src=\"/icon/").append(e.site.toLowerCase())
                    .append(".ico\">").append(e.site).append("</td></tr><tr><td>").append(w).append("×").append(h)
                    .append(" [Safe]</td></tr><tr><td>").append(Math.round(e.similarity)).append("% similarity</td></tr></table></div>");
        }
        if (best.length() == 0) best.append("<div><table><tr><th>No relevant matches</th></tr></table></div>");
        return "<html><head><title>Multi-service image search - Search results</title></head><body><div id=\"pages\" class=\"pages\">"
                + "<div><table><tr><th>Your image</th></tr><tr><td class=\"image\"><img src=\"/thu/upload.jpg\"></td></tr>"
                + "<tr><td>" + upload.getWidth() + "×" + upload.getHeight() + "</td></tr></table></div>" + best
                + "</div><div id=\"more1\"><div class=\"pages\">" + possible + "</div></div></body></html>";
    }
}
