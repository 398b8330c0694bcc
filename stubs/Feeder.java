// Stand-in for the app's server: feeder.php (list_directory, get_latest_songs, search_songs, get_waveform,
// check_updates, get_all_builds), answered from the library on disk and the play events stats.php received.
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

class Feeder {
    static final long NEW_WINDOW_S = 14 * 24 * 3600;   // "new" = added within 14 days and not yet played here
    static final Pattern APK = Pattern.compile("TheOutskirtsPlayer-build-(\\d+)\\.apk");

    static Map<String, Object> handle(Map<String, String> q) {
        String a = q.getOrDefault("action", "");
        try {
            switch (a) {
                case "list_directory": return list(q.getOrDefault("path", ""), q.get("device_id"));
                case "get_latest_songs": return latest(q.get("device_id"), intOr(q.get("limit"), 50));
                case "search_songs": return search(q.get("query"), q.get("device_id"));
                case "get_waveform": return waveform(q.get("song_url"));
                case "check_updates": return updates(intOr(q.get("current_build"), 32), q.getOrDefault("branch_preference", "stable"));
                case "get_all_builds": return allBuilds(intOr(q.get("current_build"), 32));
                default: return fail("Unknown action: " + a);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return fail(a + " failed: " + e);
        }
    }

    static Map<String, Object> ok() { Map<String, Object> m = new LinkedHashMap<>(); m.put("success", true); return m; }
    static Map<String, Object> fail(String err) { Map<String, Object> m = new LinkedHashMap<>(); m.put("success", false); m.put("error", err); return m; }
    static int intOr(String s, int d) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return d; } }

    /** Song entry as list_directory / get_latest_songs / search_songs send it. */
    static Map<String, Object> song(Path p, String device, Set<String> played, boolean dirEntry) {
        String rel = StandInServer.rel(p);
        long mt = StandInServer.mtime(p);
        Map<String, Object> m = new LinkedHashMap<>();
        if (dirEntry) m.put("type", "mp3");
        m.put("name", StandInServer.name(rel));
        m.put("path", rel);
        m.put("url", StandInServer.url(rel));
        m.put("lastModified", mt);
        m.put("size", StandInServer.size(p));
        m.put("isNew", System.currentTimeMillis() / 1000 - mt <= NEW_WINDOW_S && (device == null || !played.contains(rel)));
        if (!dirEntry) m.put("folder", StandInServer.folder(rel));
        return m;
    }

    static Map<String, Object> list(String path, String device) throws IOException {
        path = path.replaceAll("^/+|/+$", "");
        Path dir = StandInServer.resolve(path);
        if (dir == null || !dir.startsWith(StandInServer.music)) return fail("Invalid path: " + path);
        if (!Files.isDirectory(dir)) return fail("Directory not found: " + path);
        Set<String> played = Stats.playedBy(device);
        List<Object> dirs = new ArrayList<>(), files = new ArrayList<>();
        List<Path> kids;
        try (Stream<Path> s = Files.list(dir)) { kids = s.sorted(Comparator.comparing(p -> p.getFileName().toString().toLowerCase(Locale.ROOT))).collect(Collectors.toList()); }
        List<Path> all = StandInServer.songs();
        for (Path k : kids) {
            if (StandInServer.hidden(k)) continue;
            if (Files.isDirectory(k) && all.stream().anyMatch(s -> s.startsWith(k))) {
                String n = k.getFileName().toString();
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("type", "directory");
                d.put("name", n);
                d.put("path", n);   // relative to the listed folder: the app appends it to its current path
                d.put("url", StandInServer.url(StandInServer.rel(k)) + "/");
                dirs.add(d);
            } else if (StandInServer.isMp3(k)) files.add(song(k, device, played, true));
        }
        dirs.addAll(files);
        Map<String, Object> r = ok();
        r.put("path", path);
        r.put("entries", dirs);
        return r;
    }

    static Map<String, Object> latest(String device, int limit) {
        Set<String> played = Stats.playedBy(device);
        List<Object> songs = StandInServer.songs().stream()
                .sorted(Comparator.comparingLong(StandInServer::mtime).reversed().thenComparing(StandInServer::rel))
                .limit(Math.max(1, limit)).map(p -> song(p, device, played, false)).collect(Collectors.toList());
        Map<String, Object> r = ok();
        r.put("count", songs.size());
        r.put("songs", songs);
        return r;
    }

    static Map<String, Object> search(String query, String device) {
        if (query == null || query.isBlank()) return fail("Missing search query");
        String ql = query.trim().toLowerCase(Locale.ROOT);
        Set<String> played = Stats.playedBy(device);
        List<Object> songs = StandInServer.songs().stream().filter(p -> StandInServer.rel(p).toLowerCase(Locale.ROOT).contains(ql))
                .sorted(Comparator.comparing(p -> StandInServer.name(StandInServer.rel(p)).toLowerCase(Locale.ROOT)))
                .map(p -> song(p, device, played, false)).collect(Collectors.toList());
        Map<String, Object> r = ok();
        r.put("query", query);
        r.put("count", songs.size());
        r.put("songs", songs);
        return r;
    }

    static Map<String, Object> waveform(String songUrl) throws Exception {
        String rel = StandInServer.relOfUrl(songUrl);
        if (rel == null) return fail("Song not found: " + songUrl);
        Map<String, Object> r = ok();
        r.put("waveform", Waveform.of(StandInServer.music.resolve(rel), rel));
        return r;
    }

    /** Builds from App/Stable, App/Dev, App/Oldbuilds, highest first. */
    static List<Map<String, Object>> builds(String dir, String label, int current) throws IOException {
        Path d = StandInServer.apps.resolve(dir);
        List<Map<String, Object>> l = new ArrayList<>();
        if (!Files.isDirectory(d)) return l;
        try (Stream<Path> s = Files.list(d)) {
            for (Path p : s.collect(Collectors.toList())) {
                Matcher m = APK.matcher(p.getFileName().toString());
                if (!m.matches() || !Files.isRegularFile(p)) continue;
                Map<String, Object> b = new LinkedHashMap<>();
                b.put("build", Integer.parseInt(m.group(1)));
                b.put("name", p.getFileName().toString());
                b.put("url", StandInServer.APP_BASE + "App/" + dir + "/" + StandInServer.enc(p.getFileName().toString()));
                b.put("size", Files.size(p));
                b.put("lastModified", StandInServer.mtime(p));
                b.put("folder", label);
                b.put("isCurrent", Integer.parseInt(m.group(1)) == current);
                l.add(b);
            }
        }
        l.sort(Comparator.comparingInt((Map<String, Object> b) -> (Integer) b.get("build")).reversed());
        for (int i = 0; i < l.size(); i++) l.get(i).put("isLatest", i == 0);
        return l;
    }

    static Map<String, Object> updates(int current, String branch) throws IOException {
        List<Map<String, Object>> cand = builds("Stable", "Stable", current);
        boolean dev = branch.toLowerCase(Locale.ROOT).startsWith("dev");
        if (dev) cand.addAll(builds("Dev", "Development", current));
        cand.sort(Comparator.comparingInt((Map<String, Object> b) -> (Integer) b.get("build")).reversed());
        Map<String, Object> best = cand.isEmpty() ? null : cand.get(0);
        int latest = best == null ? current : (Integer) best.get("build");
        Map<String, Object> r = ok();
        r.put("has_update", latest > current);
        r.put("current_build", current);
        r.put("latest_build", latest);
        r.put("branch", dev ? "development" : "stable");
        if (latest > current) {
            best.remove("isCurrent");
            best.remove("isLatest");
            r.put("latest_apk", best);
        }
        return r;
    }

    static Map<String, Object> allBuilds(int current) throws IOException {
        Map<String, Object> r = ok();
        r.put("current_build", current);
        r.put("stable_builds", builds("Stable", "Stable", current));
        r.put("dev_builds", builds("Dev", "Development", current));
        r.put("old_builds", builds("Oldbuilds", "Oldbuilds", current));
        return r;
    }
}
