package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replaces the music link service antiserver.kuwo.cn, its file hosts (*.sycdn.kuwo.cn) and the radio stream
 * (the fixed address http://69.60.255.236:8000 in AppCore; reached through the proxy setting).
 *  GET antiserver.kuwo.cn/anti.s?format=mp3|mp3&type=convert_url&rid=<rid>&response=url -> text/plain, the
 *      track's media URL http://other.web.ri01.sycdn.kuwo.cn/resource/n1/<rid>.mp3 (rid "MUSIC_123" or "123");
 *      an unknown rid -> 404 "res not found"; another type -> 400
 *  GET that media URL -> audio/mpeg (generated MP3 frames of silence + an ID3v1 tag with title/artist)
 *  GET 69.60.255.236 (any path) -> audio/mpeg, the radio's current programme (icy-name header)
 * mp3(title, artist, seconds) builds the audio: valid MPEG-1 Layer III 128 kbit/s mono frames (417 bytes,
 * 1152 samples each) whose side info is zero, i.e. silence, plus an ID3v1 tag; Pcs uses it too.
 * Seeding API (static): reset() (rids 3282301 "only my railgun", 3282302 "Don't say lazy", 3282303 "secret base";
 * radio "AnimeNfo Radio" 10 s), clear(), addTrack(rid, title, artist, seconds), setRadio(title, seconds),
 * byte[] mp3(title, artist, seconds), byte[] track(rid).
 */
public final class Media implements Service {
    public static final String[] HOSTS = {"antiserver.kuwo.cn", "*.sycdn.kuwo.cn", "69.60.255.236"};

    private static final Map<String, byte[]> tracks = new LinkedHashMap<>();
    private static String radioTitle;
    private static byte[] radio;

    static {
        reset();
    }

    public static synchronized void clear() {
        tracks.clear();
        radio = new byte[0];
        radioTitle = "";
    }

    public static synchronized void reset() {
        clear();
        addTrack("3282301", "only my railgun", "fripSide", 3);
        addTrack("3282302", "Don't say lazy", "放課後ティータイム", 3);
        addTrack("3282303", "secret base", "茅野愛衣", 3);
        setRadio("AnimeNfo Radio", 10);
    }

    public static synchronized void addTrack(String rid, String title, String artist, int seconds) {
        tracks.put(rid.replace("MUSIC_", ""), mp3(title, artist, seconds));
    }

    public static synchronized void setRadio(String title, int seconds) {
        radioTitle = title;
        radio = mp3(title, "radio", seconds);
    }

    public static synchronized byte[] track(String rid) {
        return tracks.get(rid.replace("MUSIC_", ""));
    }

    public static byte[] mp3(String title, String artist, int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF; // sync
        frame[1] = (byte) 0xFB; // MPEG-1, Layer III, no CRC
        frame[2] = (byte) 0x90; // 128 kbit/s, 44100 Hz, no padding
        frame[3] = (byte) 0xC4; // mono, original
        for (int i = 0; i < Math.max(1, seconds * 44100 / 1152); i++) out.write(frame, 0, frame.length);
        byte[] tag = new byte[128];
        put(tag, 0, 3, "TAG");
        put(tag, 3, 30, title);
        put(tag, 33, 30, artist);
        put(tag, 63, 30, "stub");
        put(tag, 93, 4, "2026");
        tag[127] = (byte) 145; // genre: Anime
        out.write(tag, 0, tag.length);
        return out.toByteArray();
    }

    private static void put(byte[] tag, int at, int len, String s) {
        // ID3v1 text fields are Latin-1; this writes UTF-8 and cuts at the field length, so a
        // multi-byte character can be split.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, tag, at, Math.min(len, b.length));
    }

    @Override
    public Response handle(Request r) {
        synchronized (Media.class) {
            if (r.host.equals("69.60.255.236")) {
                return Response.bytes("audio/mpeg", radio).header("icy-name", radioTitle).header("icy-br", "128");
            }
            if (r.host.endsWith(".sycdn.kuwo.cn")) {
                String name = r.path.substring(r.path.lastIndexOf('/') + 1);
                byte[] b = name.endsWith(".mp3") ? track(name.substring(0, name.length() - 4)) : null;
                return b == null ? Response.notFound() : Response.bytes("audio/mpeg", b);
            }
            if (!r.path.equals("/anti.s")) return null;
            if (!"convert_url".equals(r.param("type"))) return Response.status(400, "bad type");
            String rid = r.param("rid") == null ? "" : r.param("rid").replace("MUSIC_", "");
            if (!tracks.containsKey(rid)) return Response.status(404, "res not found");
            return Response.text("http://other.web.ri01.sycdn.kuwo.cn/resource/n1/" + rid + ".mp3");
        }
    }
}
