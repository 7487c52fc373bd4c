/*
 * Serves movie search and detail requests as JSON, and image requests as generated solid-colour
 * pictures, all from one static table of movies kept in the order they were added and seeded with
 * five entries when the class loads. The static seeding methods and handle share that table under
 * the class lock, so a change made between requests shows in the next answer. Person ids come from
 * a hash of each name, so casts and directors need no table of their own.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces the Douban movie API (api.douban.com) and its image hosts (*.doubanio.com). It holds movies.
 *  GET /v2/movie/search?q=&start=&count= -> {count,start,total,title,subjects:[MOVIE]}: every word of q must be
 *      in the title, original title, or a cast/director name (case-insensitive), in the order added
 *  GET /v2/movie/subject/<id> -> MOVIE, or 404 {"msg":"movie_not_found","code":5000,..}
 *  MOVIE = {id,title,original_title,alt,year,subtype,summary,genres,rating{..},images{small,medium,large},
 *      casts:[{id,name,alt,avatars{small,medium,large}}],directors:[..]}, all ids and years JSON strings
 *      (the app's JsonBinder copies only exact types)
 *  Posters/avatars: https://img1.doubanio.com/view/photo/{s,m,l}_ratio_poster/public/p<movieId>.jpg,
 *      .../view/celebrity/{s,m,l}_ratio_celebrity/public/p<personId>.jpg (generated solid colours)
 * Seeding API (static): reset() (5 anime: 进击的巨人 26000001, 你的名字。 26000002, 轻音少女 26000003,
 * 千与千寻 26000004, 轻音少女 第二季 26000005), clear(), addMovie(id, title, originalTitle, year, subtype,
 * summary, String[] casts, String[] directors) (people get ids from their names).
 */
public final class Douban implements Service {
    public static final String[] HOSTS = {"api.douban.com", "*.doubanio.com"};

    static final class Movie {
        String id, title, originalTitle, year, subtype, summary;
        List<String> casts, directors;
    }

    private static final Map<String, Movie> movies = new LinkedHashMap<>();

    static {
        reset();
    }

    public static synchronized void clear() {
        movies.clear();
    }

    public static synchronized void reset() {
        clear();
        addMovie("26000001", "进击的巨人", "進撃の巨人", "2013", "tv", "巨人出现后，人类筑起高墙生活。",
                new String[]{"梶裕贵", "石川由依"}, new String[]{"荒木哲郎"});
        addMovie("26000002", "你的名字。", "君の名は。", "2016", "movie", "住在乡下的少女与东京少年在梦中交换了身体。",
                new String[]{"神木隆之介", "上白石萌音"}, new String[]{"新海诚"});
        addMovie("26000003", "轻音少女", "けいおん!", "2009", "tv", "高中轻音部的日常。",
                new String[]{"丰崎爱生", "日笠阳子"}, new String[]{"山田尚子"});
        addMovie("26000004", "千与千寻", "千と千尋の神隠し", "2001", "movie", "少女千寻误入神灵的世界。",
                new String[]{"柊瑠美", "入野自由"}, new String[]{"宫崎骏"});
        addMovie("26000005", "轻音少女 第二季", "けいおん!!", "2010", "tv", "轻音部的第二年。",
                new String[]{"丰崎爱生", "日笠阳子"}, new String[]{"山田尚子"});
    }

    public static synchronized void addMovie(String id, String title, String originalTitle, String year, String subtype,
                                             String summary, String[] casts, String[] directors) {
        Movie m = new Movie();
        m.id = id;
        m.title = title;
        m.originalTitle = originalTitle;
        m.year = year;
        m.subtype = subtype;
        m.summary = summary;
        m.casts = Arrays.asList(casts);
        m.directors = Arrays.asList(directors);
        movies.put(id, m);
    }

    private static String personId(String name) {
        return String.valueOf(1000000 + (name.hashCode() & 0xfffff));
    }

    private static Map<String, Object> images(String kind, String id) {
        String base = "https://img1.doubanio.com/view/" + (kind.equals("poster") ? "photo" : "celebrity") + "/";
        return Json.map("small", base + "s_ratio_" + kind + "/public/p" + id + ".jpg",
                "medium", base + "m_ratio_" + kind + "/public/p" + id + ".jpg",
                "large", base + "l_ratio_" + kind + "/public/p" + id + ".jpg");
    }

    private static List<Object> people(List<String> names) {
        List<Object> out = new ArrayList<>();
        for (String n : names) {
            out.add(Json.map("id", personId(n), "name", n, "alt", "https://movie.douban.com/celebrity/" + personId(n) + "/",
                    "avatars", images("celebrity", personId(n))));
        }
        return out;
    }

    /**
     * Every movie gets the same genre list and the same rating here, whereas the real API reports
     * each movie's own genres and rating.
     */
    private static Map<String, Object> json(Movie m) {
        return Json.map("id", m.id, "title", m.title, "original_title", m.originalTitle,
                "alt", "https://movie.douban.com/subject/" + m.id + "/", "year", m.year, "subtype", m.subtype,
                "summary", m.summary, "genres", Arrays.asList("动画"),
                "rating", Json.map("max", 10, "average", 8.5, "stars", "45", "min", 0),
                "images", images("poster", m.id), "casts", people(m.casts), "directors", people(m.directors));
    }

    @Override
    public Response handle(Request r) {
        synchronized (Douban.class) {
            if (r.host.endsWith("doubanio.com")) {
                Matcher m = Pattern.compile("/p(\\d+)\\.\\w+$").matcher(r.path);
                if (!m.find()) return Response.notFound();
                boolean poster = r.path.contains("_poster");
                boolean known = poster ? movies.containsKey(m.group(1)) : false;
                for (Movie mv : movies.values()) {
                    for (String n : mv.casts) known |= !poster && personId(n).equals(m.group(1));
                    for (String n : mv.directors) known |= !poster && personId(n).equals(m.group(1));
                }
                int scale = r.path.contains("/s_ratio") ? 1 : r.path.contains("/m_ratio") ? 2 : 4;
                return known ? Boards.img(r.path, 60 * scale, 90 * scale, Png.colorOf("douban:" + m.group(1))) : Response.notFound();
            }
            if (r.path.startsWith("/v2/movie/subject/")) {
                Movie m = movies.get(r.path.substring(18).replace("/", ""));
                if (m != null) return Response.json(json(m));
                Response nf = Response.json(Json.map("msg", "movie_not_found", "code", 5000, "request", "GET " + r.path));
                nf.status = 404;
                return nf;
            }
            if (!r.path.equals("/v2/movie/search")) return null;
            String q = r.param("q") == null ? (r.param("tag") == null ? "" : r.param("tag")) : r.param("q");
            List<Movie> hits = new ArrayList<>();
            for (Movie m : movies.values()) {
                String text = (m.title + "\n" + m.originalTitle + "\n" + String.join("\n", m.casts) + "\n"
                        + String.join("\n", m.directors)).toLowerCase();
                boolean ok = !q.trim().isEmpty();
                for (String w : q.trim().toLowerCase().split("\\s+")) ok &= text.contains(w);
                if (ok) hits.add(m);
            }
            int start = Boards.num(r.param("start"), 0), count = Boards.num(r.param("count"), 20);
            List<Object> subjects = new ArrayList<>();
            for (int i = start; i < Math.min(hits.size(), start + count); i++) subjects.add(json(hits.get(i)));
            return Response.json(Json.map("count", count, "start", start, "total", hits.size(),
                    "subjects", subjects, "title", "搜索 \"" + q + "\" 的结果"));
        }
    }
}
