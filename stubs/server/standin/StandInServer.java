/*
 * Stand-in for the app's content server (every https://<name>.example/ address the code calls)
 * and for Vimeo's player config, which can't be had here. It listens on 127.0.0.1:443 over HTTPS
 * (names mapped to it by stubs/hosts, certificate made by keytool at build time) and computes
 * every answer from the data files in stubs/data.
 *
 * Run: java -Dstandin.keystore=... -Dstandin.password=... -Dstandin.data=stubs/data standin.StandInServer
 * It stops when its standard input closes, so the process that started it takes it down.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    static final int PAGE = 10;
    static final ZoneId ZONE = ZoneId.of("Europe/Amsterdam");
    static final String MEDIA = "https://media-portal.example/";

    private final File data;

    StandInServer(File data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        char[] password = System.getProperty("standin.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        StandInServer standIn = new StandInServer(new File(System.getProperty("standin.data", "stubs/data")));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", standIn::handle);
        server.start();
        System.out.println("stand-in server listening on 127.0.0.1:443");
        while (System.in.read() != -1) { }
        server.stop(0);
        System.exit(0);
    }

    /** An answer with its HTTP status. */
    static class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Answer json(Object json) {
            return new Answer(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Answer error(int status, String message) {
            return new Answer(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                    params(exchange.getRequestURI().getRawQuery()), body,
                    exchange.getRequestHeaders().getFirst("Referer"));
        } catch (NotFound e) {
            answer = Answer.error(404, e.getMessage());
        } catch (IllegalArgumentException e) {
            answer = Answer.error(400, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            answer = Answer.error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    static Map<String, String> params(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                params.put(decode(key), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    Answer answer(String method, String path, Map<String, String> q, String body, String referer) throws Exception {
        if (method.equals("POST")) {
            if (path.equals("/post-dragers") || path.equals("/pages/partials/dawah/payment-mobile.php")) {
                return formPage(path, params(body));
            }
            return Answer.error(405, "POST not allowed on " + path);
        }
        String steden = "/wp-json/api/v1/gebedstijden/steden";
        switch (path) {
            case "/wp-json/api/v1/gebedstijden/steden":
                JSONArray cities = new JSONArray();
                for (JSONObject c : list("cities.json")) {
                    cities.put(new JSONObject().put("id", c.getString("id")).put("title", c.getString("title")));
                }
                return Answer.json(cities);
            case "/api_prayer.php":
                return Answer.json(prayerMonth(city(q.get("city")), number(q.get("year"), 1, 9999), number(q.get("month"), 1, 12)));
            case "/api_updates.php":
                return Answer.json(updates());
            case "/api_nieuws.php":
                return reading("news.json", q);
            case "/api_bibliotheek.php":
                return reading("library.json", q);
            case "/api_qa.php":
                return reading("qa.json", q);
            case "/api_media.php":
                return media(q);
            case "/api_agenda.php":
                return agenda(q);
            case "/api_livestream.php":
                JSONObject live = object("livestream.json");
                return Answer.json(new JSONObject().put("status", live.getString("status"))
                        .put("url", live.getString("url")));
            case "/api_contact.php":
                return Answer.json(object("site.json"));
            case "/live.wav":
                return wav(Integer.parseInt(object("livestream.json").getString("duration")));
        }
        if (path.startsWith(steden + "/")) {
            JSONObject city = city(decode(path.substring(steden.length() + 1)));
            return Answer.json(new JSONObject().put("times",
                    prayerMonth(city, number(q.get("year"), 1, 9999), number(q.get("month"), 1, 12))));
        }
        if (path.startsWith("/audio/") && path.endsWith(".wav")) {
            JSONObject item = byId("audio.json", path.substring(7, path.length() - 4));
            return wav(Integer.parseInt(item.getString("duration")));
        }
        if (path.startsWith("/images/")) {
            return image(path.hashCode());
        }
        if (path.matches("/video/[^/]+/config")) {
            return vimeoConfig(path.split("/")[2], referer);
        }
        return Answer.error(404, "No such page: " + path);
    }

    // ----- data -----

    List<JSONObject> list(String file) throws IOException, JSONException {
        JSONArray array = new JSONArray(new String(Files.readAllBytes(new File(data, file).toPath()), StandardCharsets.UTF_8));
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) items.add(array.getJSONObject(i));
        return items;
    }

    JSONObject object(String file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(data, file).toPath()), StandardCharsets.UTF_8));
    }

    JSONObject byId(String file, String id) throws Exception {
        for (JSONObject item : list(file)) {
            if (item.getString("id").equals(id)) return item;
        }
        throw new NotFound("No item " + id + " in " + file);
    }

    JSONObject city(String title) throws Exception {
        for (JSONObject c : list("cities.json")) {
            if (c.getString("title").equalsIgnoreCase(title)) return c;
        }
        throw new NotFound("Unknown city " + title);
    }

    static int number(String value, int min, int max) {
        try {
            int n = Integer.parseInt(value);
            if (n >= min && n <= max) return n;
        } catch (NumberFormatException e) {
            // answered below
        }
        throw new IllegalArgumentException("Bad number: " + value);
    }

    /** One page of ten, from offset; an offset past the end gives an empty page. */
    static List<JSONObject> page(List<JSONObject> items, String offset) {
        int from = Math.min(number(offset, 0, Integer.MAX_VALUE), items.size());
        return items.subList(from, Math.min(from + PAGE, items.size()));
    }

    static class NotFound extends IllegalArgumentException {
        NotFound(String message) {
            super(message);
        }
    }

    // ----- sections -----

    Answer reading(String file, Map<String, String> q) throws Exception {
        if ("detail".equals(q.get("type"))) {
            JSONObject item = byId(file, q.get("id"));
            return Answer.json(new JSONObject().put("titel", item.getString("titel")).put("inhoud", item.getString("inhoud")));
        }
        JSONArray menu = new JSONArray();
        for (JSONObject item : page(list(file), q.get("offset"))) {
            menu.put(new JSONObject().put("id", item.getString("id")).put("titel", item.getString("titel")));
        }
        return Answer.json(menu);
    }

    Answer media(Map<String, String> q) throws Exception {
        String type = String.valueOf(q.get("type"));
        if (type.equals("imagebackground")) {
            String name = object("site.json").getString("background");
            return Answer.json(new JSONObject().put("imageurl", "https://islamic-portal.example/images/" + name)
                    .put("version", "1").put("imagename", name));
        }
        boolean audio = type.equals("audio");
        if (!audio && !type.equals("video")) throw new IllegalArgumentException("Unknown media type " + type);
        String file = audio ? "audio.json" : "videos.json";
        if ("detail".equals(q.get("source"))) {
            JSONObject item = byId(file, q.get("id"));
            JSONObject detail = audio ? new JSONObject().put("audioFile", MEDIA + "audio/" + item.getString("id") + ".wav")
                    : new JSONObject().put("vimeo_id", item.getString("vimeo_id"));
            return Answer.json(new JSONArray().put(detail));
        }
        JSONArray menu = new JSONArray();
        for (JSONObject item : page(list(file), q.get("offset"))) {
            menu.put(audio ? new JSONObject().put("id", item.getString("id")).put("title", item.getString("title"))
                            .put("duration", item.getString("duration")).put("speaker", item.getString("speaker"))
                    : new JSONObject().put("id", item.getString("id")).put("titel", item.getString("titel"))
                            .put("thumbnail", MEDIA + "images/video" + item.getString("id") + ".png"));
        }
        return Answer.json(menu);
    }

    /** The agenda as {date: [activities of that day]}, dates in order. */
    Answer agenda(Map<String, String> q) throws Exception {
        if ("detail".equals(q.get("type"))) {
            JSONObject item = byId("agenda.json", q.get("id"));
            JSONObject detail = new JSONObject();
            for (String key : new String[]{"titel", "sprekers", "datum", "toontijd", "adres", "organisatie", "doelgroep"}) {
                detail.put(key, item.getString(key));
            }
            return Answer.json(detail.put("flyer", "http://agenda.example/images/flyer" + item.getString("id") + ".png"));
        }
        List<JSONObject> items = list("agenda.json");
        items.sort(Comparator.comparing(o -> o.optString("datum")));
        JSONObject menu = new JSONObject();
        for (JSONObject item : items) {
            String date = item.getString("datum");
            if (!menu.has(date)) menu.put(date, new JSONArray());
            menu.getJSONArray(date).put(new JSONObject().put("id", item.getString("id")).put("titel", item.getString("titel"))
                    .put("plaats", item.getString("plaats")).put("datum", date).put("toontijd", item.getString("toontijd")));
        }
        return Answer.json(menu);
    }

    /** The three newest items of each section, in the keys and titles the app's parsers read. */
    JSONObject updates() throws Exception {
        String[][] sections = {{"Nieuws", "news.json", "titel", "Nieuws"}, {"Bibliotheek", "library.json", "titel", "Bibliotheek"},
                {"Vraag_en_Antwoord", "qa.json", "titel", "Vraag en Antwoord"}, {"Audio", "audio.json", "title", "Audio"},
                {"Video", "videos.json", "titel", "Video"}, {"Activiteiten", "agenda.json", "titel", "Activiteit"}};
        JSONObject updates = new JSONObject();
        for (String[] s : sections) {
            List<JSONObject> items = list(s[1]);
            items.sort(Comparator.comparing((JSONObject o) -> o.optString("datum")).reversed());
            JSONArray newest = new JSONArray();
            for (JSONObject item : items.subList(0, Math.min(3, items.size()))) {
                newest.put(new JSONObject().put("title", item.getString(s[2])).put("id", item.getString("id"))
                        .put("content_type", s[0].toLowerCase()).put("content_type_title", s[3]));
            }
            updates.put(s[0], newest);
        }
        return updates;
    }

    Answer formPage(String path, Map<String, String> fields) {
        StringBuilder html = new StringBuilder("<html><body><h1>Ontvangen</h1><ul>");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            html.append("<li>").append(field.getKey()).append(" = ").append(field.getValue()).append("</li>");
        }
        html.append("</ul></body></html>");
        return new Answer(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    Answer vimeoConfig(String vimeoId, String referer) throws Exception {
        if (referer == null || referer.isEmpty()) {
            return Answer.error(403, "This video can only be played on its own site");
        }
        for (JSONObject video : list("videos.json")) {
            if (video.getString("vimeo_id").equals(vimeoId)) {
                JSONArray progressive = new JSONArray();
                for (String quality : new String[]{"360p", "540p", "720p"}) {
                    progressive.put(new JSONObject().put("quality", quality)
                            .put("url", "https://player.vimeo.com/play/" + vimeoId + "/" + quality + ".mp4"));
                }
                // Only request.files.progressive is returned, with three fixed qualities that each
                // carry just a quality and a url, while Vimeo's own config carries far more, such
                // as video details and hls and dash entries beside progressive.
                return Answer.json(new JSONObject().put("request",
                        new JSONObject().put("files", new JSONObject().put("progressive", progressive))));
            }
        }
        throw new NotFound("Unknown video " + vimeoId);
    }

    // ----- files -----

    /** A silent 8 kHz mono 8-bit WAV of the given length. */
    static Answer wav(int seconds) {
        int rate = 8000, size = rate * seconds;
        byte[] wav = new byte[44 + size];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(size);
        java.util.Arrays.fill(wav, 44, wav.length, (byte) 0x80);
        return new Answer(200, "audio/wav", wav);
    }

    /** A plain 64x64 square whose colour follows the path, so different images look different. */
    static Answer image(int seed) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x404040 | (seed & 0xBFBFBF);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return new Answer(200, "image/png", png.toByteArray());
    }

    // ----- prayer times -----

    JSONArray prayerMonth(JSONObject city, int year, int month) throws JSONException {
        JSONArray days = new JSONArray();
        LocalDate day = LocalDate.of(year, month, 1);
        for (; day.getMonthValue() == month; day = day.plusDays(1)) {
            String[] t = PrayerCalculator.times(day, city.getDouble("lat"), city.getDouble("lon"), ZONE);
            days.put(new JSONObject().put("day", String.valueOf(day.getDayOfMonth())).put("month", String.valueOf(month))
                    .put("year", String.valueOf(year)).put("fadjr", t[0]).put("shoeroeq", t[1]).put("dhoehr", t[2])
                    .put("asr", t[3]).put("maghrib", t[4]).put("ishaa", t[5])
                    .put("city", city.getString("id")).put("city_name", city.getString("title")));
        }
        return days;
    }

    static String hhmm(LocalDate day, double utcHours, ZoneId zone) {
        ZonedDateTime t = day.atStartOfDay(ZoneId.of("UTC")).plusSeconds(Math.round(utcHours * 3600)).withZoneSameInstant(zone);
        return String.format("%02d:%02d", t.getHour(), t.getMinute());
    }
}
