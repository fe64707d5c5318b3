// Stand-in for the IoT channel server the app reads (api.thingspeak.com), which can't be reached
// here, and for the two ad feeds: a small JDK-only HTTP server on 127.0.0.1. It keeps channels
// (id, read key, name, field1..field8 names) and timestamped entries from a data file and answers
//   /channels/{id}/feeds.json and /channels/{id}/feeds.csv
// with api_key, results=N, minutes=N, days=N and the summaries average= / median= / sum= /
// timescale= (minutes, or "daily"); a wrong key or an unknown channel answers -1. /ads/{feed}
// answers {"result_code":0,"result_data":[...]} with that feed's ad entries.
//
// Data file, one record a line, fields split by tabs, # starts a comment:
//   channel  <id>  <read key>  <name>  <field1 name> ... <field8 name>   (an empty name: no field)
//   entry    <id>  <time>  <value1> ... <value8>   (time: 2026-12-16T10:00:00Z, or -90m / -2h / -3d
//                                                   before the moment the file is loaded)
//   ad       <feed>  <title>  <link>
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ChannelServer {
    static class Channel {
        String id, key, name;
        String[] fields = new String[8];
        final List<Entry> entries = new ArrayList<>();
    }

    static class Entry {
        Instant time;
        int entryId;
        Double[] values = new Double[8];
    }

    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final Map<String, List<String[]>> ads = new HashMap<>();
    private HttpServer server;

    /** Reads a data file in the format above; relative times count back from now. */
    public synchronized void load(Path file) throws IOException {
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] p = line.split("\t", -1);
            switch (p[0]) {
                case "channel":
                    addChannel(p[1], p[2], p[3], Arrays.copyOfRange(p, 4, p.length));
                    break;
                case "entry":
                    addEntry(p[1], parseTime(p[2], now), Arrays.copyOfRange(p, 3, p.length));
                    break;
                case "ad":
                    ads.computeIfAbsent(p[1], k -> new ArrayList<>()).add(new String[] {p[2], p[3]});
                    break;
                default:
                    throw new IOException("unknown record: " + line);
            }
        }
    }

    static Instant parseTime(String text, Instant now) {
        if (!text.startsWith("-")) return Instant.parse(text);
        long n = Long.parseLong(text.substring(1, text.length() - 1));
        char unit = text.charAt(text.length() - 1);
        long minutes = unit == 'd' ? n * 1440 : unit == 'h' ? n * 60 : n;
        return now.minus(Duration.ofMinutes(minutes));
    }

    public synchronized void addChannel(String id, String key, String name, String... fieldNames) {
        Channel c = new Channel();
        c.id = id;
        c.key = key;
        c.name = name;
        for (int i = 0; i < 8 && i < fieldNames.length; i++) {
            c.fields[i] = fieldNames[i].isEmpty() ? null : fieldNames[i];
        }
        channels.put(id, c);
    }

    /** Adds an entry; an empty or missing value leaves that field empty. */
    public synchronized void addEntry(String id, Instant time, String... values) {
        Channel c = channels.get(id);
        Entry e = new Entry();
        e.time = time.truncatedTo(ChronoUnit.SECONDS);
        e.entryId = c.entries.size() + 1;
        for (int i = 0; i < 8 && i < values.length; i++) {
            e.values[i] = values[i].isEmpty() ? null : Double.valueOf(values[i]);
        }
        c.entries.add(e);
        c.entries.sort((a, b) -> a.time.compareTo(b.time));
    }

    /** Starts serving on 127.0.0.1 (port 0 picks a free one); returns the base address. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/channels/", this::channelRequest);
        server.createContext("/ads/", this::adRequest);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /**
     * Only api_key, results, minutes, days and the four summary keys are read. ThingSpeak's other
     * feed parameters, such as start, end and timezone, are ignored here, so times always come
     * back in UTC.
     */
    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void channelRequest(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        Map<String, String> q = query(ex);
        String body;
        synchronized (this) {
            Channel c = path.length == 4 ? channels.get(path[2]) : null;
            // A matching key is needed on every channel here, while ThingSpeak lets a public
            // channel's feeds be read without one.
            if (c == null || !c.key.equals(q.get("api_key"))
                    || !(path[3].equals("feeds.json") || path[3].equals("feeds.csv"))) {
                send(ex, 400, "application/json", "-1");
                return;
            }
            List<Entry> feeds = summarise(select(c, q, Instant.now()), q);
            body = path[3].equals("feeds.csv") ? csv(c, feeds) : json(c, feeds);
        }
        send(ex, 200, path[3].endsWith(".csv") ? "text/csv" : "application/json", body);
    }

    /** The entries of the window (minutes or days before now), cut to the last results=N. */
    static List<Entry> select(Channel c, Map<String, String> q, Instant now) {
        List<Entry> out = new ArrayList<>(c.entries);
        Instant from = null;
        if (q.containsKey("minutes")) from = now.minus(Duration.ofMinutes(Long.parseLong(q.get("minutes"))));
        if (q.containsKey("days")) from = now.minus(Duration.ofDays(Long.parseLong(q.get("days"))));
        if (from != null) {
            Instant start = from;
            out.removeIf(e -> e.time.isBefore(start));
        }
        // No cap applies to results here, so asking for more than 8000 returns them all, while
        // ThingSpeak returns at most 8000 entries.
        int results = q.containsKey("results") ? Integer.parseInt(q.get("results")) : (from == null ? 100 : 8000);
        return out.subList(Math.max(0, out.size() - results), out.size());
    }

    /** Groups the entries into buckets of N minutes (from the epoch) and reduces each field. */
    static List<Entry> summarise(List<Entry> entries, Map<String, String> q) {
        String kind = null;
        for (String k : new String[] {"average", "median", "sum", "timescale"}) if (q.containsKey(k)) kind = k;
        if (kind == null) return entries;
        String scale = q.get(kind);
        // Any whole number of minutes is taken as a bucket size here, while ThingSpeak accepts
        // only its fixed set of summary periods (10, 15, 20, 30, 60, 240, 720, 1440 or daily).
        long minutes = scale.equals("daily") ? 1440 : Long.parseLong(scale);
        TreeMap<Long, List<Entry>> buckets = new TreeMap<>();
        for (Entry e : entries) {
            long bucket = e.time.getEpochSecond() / 60 / minutes * minutes;
            buckets.computeIfAbsent(bucket, k -> new ArrayList<>()).add(e);
        }
        List<Entry> out = new ArrayList<>();
        for (Map.Entry<Long, List<Entry>> b : buckets.entrySet()) {
            Entry s = new Entry();
            s.time = Instant.ofEpochSecond(b.getKey() * 60);
            for (int i = 0; i < 8; i++) {
                List<Double> vals = new ArrayList<>();
                for (Entry e : b.getValue()) if (e.values[i] != null) vals.add(e.values[i]);
                s.values[i] = vals.isEmpty() ? null : reduce(kind, vals);
            }
            out.add(s);
        }
        return out;
    }

    static double reduce(String kind, List<Double> vals) {
        switch (kind) {
            case "timescale":
                return vals.get(0);
            case "sum":
                return vals.stream().mapToDouble(Double::doubleValue).sum();
            case "median":
                List<Double> sorted = new ArrayList<>(vals);
                Collections.sort(sorted);
                int n = sorted.size();
                return n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2;
            default:
                return vals.stream().mapToDouble(Double::doubleValue).sum() / vals.size();
        }
    }

    private static String str(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String num(Double d) {
        if (d == null) return null;
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf(d.longValue()) : String.valueOf(d);
    }

    private static String json(Channel c, List<Entry> feeds) {
        StringBuilder sb = new StringBuilder("{\"channel\":{\"id\":").append(c.id).append(",\"name\":").append(str(c.name));
        for (int i = 0; i < 8; i++) if (c.fields[i] != null) sb.append(",\"field").append(i + 1).append("\":").append(str(c.fields[i]));
        sb.append(",\"last_entry_id\":").append(c.entries.size()).append("},\"feeds\":[");
        for (int n = 0; n < feeds.size(); n++) {
            Entry e = feeds.get(n);
            sb.append(n == 0 ? "" : ",").append("{\"created_at\":").append(str(e.time.toString()));
            if (e.entryId > 0) sb.append(",\"entry_id\":").append(e.entryId);
            for (int i = 0; i < 8; i++) {
                if (c.fields[i] != null) sb.append(",\"field").append(i + 1).append("\":").append(str(num(e.values[i])));
            }
            sb.append('}');
        }
        return sb.append("]}").toString();
    }

    private static final DateTimeFormatter CSV_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'").withZone(ZoneOffset.UTC);

    private static String csv(Channel c, List<Entry> feeds) {
        StringBuilder sb = new StringBuilder("created_at,entry_id");
        for (int i = 0; i < 8; i++) if (c.fields[i] != null) sb.append(",field").append(i + 1);
        sb.append('\n');
        for (Entry e : feeds) {
            sb.append(CSV_TIME.format(e.time)).append(',').append(e.entryId > 0 ? String.valueOf(e.entryId) : "");
            for (int i = 0; i < 8; i++) {
                if (c.fields[i] != null) sb.append(',').append(e.values[i] == null ? "" : num(e.values[i]));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private void adRequest(HttpExchange ex) throws IOException {
        String feed = ex.getRequestURI().getPath().substring("/ads/".length());
        StringBuilder sb = new StringBuilder("{\"result_code\":0,\"result_data\":[");
        synchronized (this) {
            List<String[]> list = ads.getOrDefault(feed, Collections.emptyList());
            for (int n = 0; n < list.size(); n++) {
                String title = str(list.get(n)[0]);
                sb.append(n == 0 ? "" : ",").append("{\"title\":").append(title).append(",\"ntt_sj\":").append(title)
                        .append(",\"ntcr_url\":").append(str(list.get(n)[1])).append('}');
            }
        }
        send(ex, 200, "application/json", sb.append("]}").toString());
    }
}
