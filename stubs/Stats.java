// Stand-in for the app's server: stats.php (devices, play events, live activity, favourites, ratings,
// comments, statistics) and the notification calls. All state is in memory and comes from what the app sent.
import java.util.*;
import java.util.stream.*;

/**
 * Serves one action per request: handle merges the query parameters with a JSON object body (body
 * keys win), drops action, requires a device_id except for five read-only actions, and dispatches
 * through act, turning any runtime exception into a failure map. Every reply is an ordered map
 * that begins with success. Requests change shared static maps: devices, live activity, per-device
 * favourites, ratings keyed by device plus song key, comments and notifications numbered by
 * counters that only grow, and play events in arrival order. Only handle and playedBy lock the
 * class; the other methods take no lock of their own.
 */
class Stats {
    static final Set<String> EVENTS = Set.of("play_start", "play_pause", "play_resume", "play_stop", "play_complete");
    static final long ACTIVE_MS = 5 * 60_000, DUP_MS = 5_000;
    static final Map<String, Map<String, Object>> devices = new LinkedHashMap<>(), activity = new LinkedHashMap<>(),
            ratings = new LinkedHashMap<>(), songInfo = new LinkedHashMap<>();
    static final Map<String, List<Map<String, Object>>> favs = new LinkedHashMap<>();
    static final Map<Long, Map<String, Object>> comments = new LinkedHashMap<>(), notes = new LinkedHashMap<>();
    static final List<Map<String, Object>> events = new ArrayList<>();
    static final Map<String, Integer> songIds = new LinkedHashMap<>();
    static long nextComment = 1, nextNote = 1;

    static synchronized Map<String, Object> handle(Map<String, String> q, String body) {
        Map<String, Object> p = new LinkedHashMap<>(q);
        if (!body.isBlank()) {
            try {
                Object o = Json.parse(body);
                if (o instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) p.put(String.valueOf(e.getKey()), e.getValue());
            } catch (RuntimeException e) { return fail("Invalid JSON body: " + e.getMessage()); }
        }
        p.remove("action");
        String a = q.getOrDefault("action", ""), dev = str(p, "device_id");
        long now = System.currentTimeMillis();
        if (dev == null && !Set.of("get_active_devices", "get_top_rated_songs", "get_stats", "get_song_stats", "get_song_details").contains(a))
            return fail("Missing device_id");
        try {
            return act(a, dev, p, now);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return fail(a + " failed: " + e);
        }
    }

    static Map<String, Object> act(String a, String dev, Map<String, Object> p, long now) {
        switch (a) {
            case "register_device": {
                Map<String, Object> d = touch(dev, p, now);
                if (str(p, "device_alias") != null) d.put("device_alias", str(p, "device_alias"));
                return ok("device_id", dev);
            }
            case "update_device_alias": {
                Map<String, Object> d = touch(dev, p, now);
                d.put("device_alias", str(p, "device_alias"));   // absent or blank clears it
                return ok("device_alias", d.get("device_alias"));
            }
            case "record_play_event": return playEvent(dev, p, now);
            case "update_activity": {
                if (str(p, "activity_type") == null) return fail("Missing activity_type");
                touch(dev, null, now);
                Map<String, Object> s = new LinkedHashMap<>(p);
                s.put("t", now);
                activity.put(dev, s);
                return ok("activity_type", str(p, "activity_type"));
            }
            case "sync_favorites": {
                if (!(p.get("favorites") instanceof List)) return fail("Missing favorites array");
                List<Map<String, Object>> l = new ArrayList<>();
                int i = 0;
                for (Object o : (List<?>) p.get("favorites")) {
                    if (!(o instanceof Map)) return fail("Bad favorite entry");
                    Map<?, ?> f = (Map<?, ?>) o;
                    String url = str(f, "song_url"), name = str(f, "song_name");
                    if (url == null || name == null) return fail("Favorite needs song_name and song_url");
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("song_name", name);
                    m.put("song_url", url);
                    m.put("favorite_order", (long) num(f, "favorite_order", i++));
                    m.put("key", key(url));
                    l.add(m);
                }
                l.sort(Comparator.comparingLong(m -> (Long) m.get("favorite_order")));
                touch(dev, null, now);
                favs.put(dev, l);
                return ok("count", l.size());
            }
            case "get_server_favorites": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> f : favs.getOrDefault(dev, List.of()))
                    out.add(map("song_name", f.get("song_name"), "song_url", f.get("song_url"), "favorite_order", f.get("favorite_order")));
                return ok("favorites", out);
            }
            case "rate_song": {
                String url = str(p, "song_url");
                double r = num(p, "rating", Double.NaN);
                if (url == null) return fail("Missing song_url");
                if (!(r > 0 && r <= 5)) return fail("Rating must be in (0, 5]");
                r = r2(r);
                String k = key(url);
                song(k, p);
                touch(dev, null, now);
                Set<String> to = interested(k);
                ratings.put(dev + "\n" + k, map("device_id", dev, "key", k, "rating", r, "t", now));
                for (String d : to)
                    if (!d.equals(dev)) notify(d, "NEW_RATING", "New rating", who(dev) + " rated \"" + name(k) + "\" " + fmt(r) + " stars", k, dev, null, null, now);
                List<Map<String, Object>> rs = ratingsOf(k);
                return ok("average_rating", avg(rs), "rating_count", rs.size());
            }
            case "comment_song": {
                String url = str(p, "song_url"), text = str(p, "comment_text");
                if (url == null || text == null) return fail("Missing song_url or comment_text");
                String k = key(url);
                song(k, p);
                touch(dev, null, now);
                Set<String> to = interested(k);
                Map<String, Object> c = addComment(dev, k, text, bool(p.get("is_private")), null, now);
                if (!(Boolean) c.get("is_private"))
                    for (String d : to)
                        if (!d.equals(dev)) notify(d, "NEW_COMMENT", "New comment", who(dev) + " commented on \"" + name(k) + "\": " + text, k, dev, (Long) c.get("comment_id"), text, now);
                return ok("comment_id", c.get("comment_id"));
            }
            case "edit_comment": case "delete_comment": case "toggle_comment_privacy": {
                Map<String, Object> c = comments.get((long) num(p, "comment_id", -1));
                if (c == null) return fail("Comment not found");
                if (!dev.equals(c.get("device_id"))) return fail("Only the author can change this comment");
                if (a.equals("edit_comment")) {
                    String text = str(p, "comment_text");
                    if (text == null) return fail("Missing comment_text");
                    c.put("comment_text", text);
                    c.put("edited_at", now);
                } else if (a.equals("toggle_comment_privacy")) {
                    if (p.get("is_private") == null) return fail("Missing is_private");
                    c.put("is_private", bool(p.get("is_private")));
                } else {
                    Set<Long> gone = new HashSet<>(Set.of((Long) c.get("comment_id")));
                    for (boolean more = true; more; )   // the comment and every reply below it
                        more = comments.values().removeIf(x -> { if (!gone.contains((Long) x.get("reply_to"))) return false; gone.add((Long) x.get("comment_id")); return true; });
                    comments.keySet().removeAll(gone);
                    return ok("deleted", gone.size());
                }
                return ok("comment", commentOut(c));
            }
            case "get_song_details": return details(str(p, "song_url"), dev);
            case "get_active_devices": {
                List<Object> out = new ArrayList<>();
                List<Map<String, Object>> act = new ArrayList<>(activity.values());
                act.sort(Comparator.comparingLong(s -> -(Long) s.get("t")));
                for (Map<String, Object> s : act) {
                    long t = (Long) s.get("t");
                    if (now - t > ACTIVE_MS || "app_closed".equals(s.get("activity_type"))) continue;
                    String id = str(s, "device_id");
                    Map<String, Object> m = map("device_id", id, "device_id_short", shortId(id), "device_alias", alias(id),
                            "device_model", devices.get(id).get("device_model"));
                    for (String f : List.of("activity_type", "current_song_name", "current_song_url", "play_position_seconds", "duration_seconds",
                            "completion_percentage", "cast_device_name", "is_foreground", "battery_level", "network_type"))
                        m.put(f, s.get(f));
                    m.put("last_seen", StandInServer.ts(t));
                    m.put("seconds_since_update", (now - t) / 1000);
                    out.add(m);
                }
                return ok("count", out.size(), "devices", out);
            }
            case "get_top_rated_songs": {
                Map<String, List<Map<String, Object>>> by = ratings.values().stream().collect(Collectors.groupingBy(r -> (String) r.get("key"), LinkedHashMap::new, Collectors.toList()));
                List<Map<String, Object>> out = new ArrayList<>();
                for (String k : by.keySet()) {
                    Map<String, Object> m = songOut(k);
                    m.put("average_rating", avg(by.get(k)));
                    m.put("rating_count", by.get(k).size());
                    m.put("total_plays", plays(k, "play_start"));
                    out.add(m);
                }
                out.sort(Comparator.comparingDouble((Map<String, Object> m) -> -(Double) m.get("average_rating"))
                        .thenComparingInt(m -> -(Integer) m.get("rating_count")));
                return ok("count", Math.min(out.size(), limit(p, 20)), "songs", out.subList(0, Math.min(out.size(), limit(p, 20))));
            }
            case "get_stats": return dev == null ? globalStats(now) : deviceStats(dev);
            case "get_song_stats": {
                Set<String> keys = new LinkedHashSet<>();
                StandInServer.songs().forEach(s -> keys.add(StandInServer.rel(s)));
                keys.addAll(songInfo.keySet());
                ratings.values().forEach(r -> keys.add((String) r.get("key")));
                List<Map<String, Object>> out = new ArrayList<>();
                for (String k : keys) {
                    Map<String, Object> m = songOut(k);
                    List<Map<String, Object>> done = events.stream().filter(e -> k.equals(e.get("key")) && Set.of("play_stop", "play_complete").contains(e.get("event_type"))).collect(Collectors.toList());
                    m.put("total_plays", plays(k, "play_start"));
                    m.put("complete_plays", plays(k, "play_complete"));
                    m.put("total_play_time_seconds", playTime(done, false));
                    m.put("average_completion", done.isEmpty() ? 0.0 : r2(done.stream().mapToDouble(e -> num(e, "completion_percentage", 0)).average().orElse(0)));
                    List<Map<String, Object>> rs = ratingsOf(k);
                    m.put("average_rating", avg(rs));
                    m.put("rating_count", rs.size());
                    m.put("comment_count", visibleComments(k, null).size());
                    m.put("last_played", events.stream().filter(e -> k.equals(e.get("key"))).map(e -> StandInServer.ts((Long) e.get("t"))).reduce((x, y) -> y).orElse(null));
                    out.add(m);
                }
                out.sort(Comparator.comparingLong((Map<String, Object> m) -> -(Long) m.get("total_plays")).thenComparing(m -> (String) m.get("song_name")));
                int off = (int) Math.max(0, num(p, "offset", 0)), lim = limit(p, 50);
                return ok("total", out.size(), "limit", lim, "offset", off, "songs", out.subList(Math.min(off, out.size()), Math.min(out.size(), off + lim)));
            }
            case "get_notifications": {
                boolean all = !Set.of("0", "false").contains(String.valueOf(p.getOrDefault("include_read", "1")));
                List<Object> out = new ArrayList<>();
                List<Map<String, Object>> mine = notes.values().stream().filter(n -> dev.equals(n.get("device_id"))).collect(Collectors.toList());
                Collections.reverse(mine);
                for (Map<String, Object> n : mine) if (all || !(Boolean) n.get("is_read")) out.add(n);
                return ok("unread_count", mine.stream().filter(n -> !(Boolean) n.get("is_read")).count(), "count", out.size(), "notifications", out);
            }
            case "mark_notifications_read": {
                Object ids = p.get("notification_ids");
                List<Object> l = ids instanceof List ? new ArrayList<>((List<?>) ids) : ids == null ? List.of() : List.of((Object[]) String.valueOf(ids).split(","));
                List<Map<String, Object>> hit = new ArrayList<>();
                for (Object id : l) {
                    Map<String, Object> n = notes.get((long) num(Map.of("i", id), "i", -1));
                    if (n == null || !dev.equals(n.get("device_id"))) return fail("Notification not found: " + id);
                    hit.add(n);
                }
                hit.forEach(n -> n.put("is_read", true));
                return ok("updated", hit.size());
            }
            case "mark_all_notifications_read": {
                int c = 0;
                for (Map<String, Object> n : notes.values()) if (dev.equals(n.get("device_id")) && !(Boolean) n.put("is_read", true)) c++;
                return ok("updated", c);
            }
            case "delete_notification": {
                long id = (long) num(p, "notification_id", -1);
                Map<String, Object> n = notes.get(id);
                if (n == null || !dev.equals(n.get("device_id"))) return fail("Notification not found: " + id);
                notes.remove(id);
                return ok("deleted", id);
            }
            case "reply_to_comment": {
                Map<String, Object> c = comments.get((long) num(p, "comment_id", -1));
                String text = str(p, "reply_text");
                if (c == null || (Boolean) c.get("is_private") && !dev.equals(c.get("device_id"))) return fail("Comment not found");
                if (text == null) return fail("Missing reply_text");
                touch(dev, null, now);
                String k = (String) c.get("key");
                Map<String, Object> r = addComment(dev, k, text, false, (Long) c.get("comment_id"), now);
                if (!dev.equals(c.get("device_id")))
                    notify((String) c.get("device_id"), "COMMENT_REPLY", "New reply", who(dev) + " replied to your comment on \"" + name(k) + "\": " + text,
                            k, dev, (Long) r.get("comment_id"), (String) c.get("comment_text"), now);
                return ok("comment_id", r.get("comment_id"));
            }
            default: return fail("Unknown action: " + a);
        }
    }

    // ---- play events, per device ----

    static Map<String, Object> playEvent(String dev, Map<String, Object> p, long now) {
        String url = str(p, "song_url"), type = str(p, "event_type");
        if (url == null || !EVENTS.contains(type)) return fail("Missing song_url or bad event_type");
        touch(dev, p, now);
        String k = key(url);
        song(k, p);
        for (int i = events.size() - 1; i >= 0 && now - (Long) events.get(i).get("t") <= DUP_MS; i--) {
            Map<String, Object> e = events.get(i);
            if (dev.equals(e.get("device_id")) && k.equals(e.get("key")) && type.equals(e.get("event_type"))) return ok("duplicate", true);
        }
        Map<String, Object> e = new LinkedHashMap<>(p);
        e.put("key", k);
        e.put("t", now);
        events.add(e);
        return ok("event_count", events.size());
    }

    /** Songs this device has started or completed (feeder's isNew). */
    static synchronized Set<String> playedBy(String dev) {
        return dev == null ? Set.of() : events.stream().filter(e -> dev.equals(e.get("device_id"))
                && Set.of("play_start", "play_complete").contains(e.get("event_type"))).map(e -> (String) e.get("key")).collect(Collectors.toSet());
    }

    static Map<String, Object> deviceStats(String dev) {
        Map<String, Object> d = devices.getOrDefault(dev, Map.of());
        Map<String, Object> info = map("device_id", dev, "device_id_short", shortId(dev), "device_alias", d.get("device_alias"),
                "device_type", d.get("device_type"), "device_model", d.get("device_model"), "android_version", d.get("android_version"),
                "app_version", d.get("app_version"), "first_seen", d.containsKey("first_seen") ? StandInServer.ts((Long) d.get("first_seen")) : null,
                "last_seen", d.containsKey("last_seen") ? StandInServer.ts((Long) d.get("last_seen")) : null);
        List<Map<String, Object>> ev = events.stream().filter(e -> dev.equals(e.get("device_id"))).collect(Collectors.toList());
        List<Map<String, Object>> mine = ratings.values().stream().filter(r -> dev.equals(r.get("device_id"))).collect(Collectors.toList());
        long total = playTime(ev, false), cast = playTime(ev, true);
        Map<String, Object> st = map("total_plays", count(ev, "play_start"), "completed_plays", count(ev, "play_complete"),
                "unique_songs_played", ev.stream().filter(e -> "play_start".equals(e.get("event_type"))).map(e -> e.get("key")).distinct().count(),
                "total_play_time_seconds", total, "cast_play_time_seconds", cast, "app_play_time_seconds", total - cast,
                "favorite_songs_count", favs.getOrDefault(dev, List.of()).size(), "rated_songs_count", mine.size(), "total_ratings", mine.size(),
                "average_rating_given", avg(mine), "comments_count", comments.values().stream().filter(c -> dev.equals(c.get("device_id"))).count());
        return ok("device", info, "stats", st, "top_songs", topSongs(ev));
    }

    static Map<String, Object> globalStats(long now) {
        long active = activity.values().stream().filter(s -> now - (Long) s.get("t") <= ACTIVE_MS && !"app_closed".equals(s.get("activity_type"))).count();
        Map<String, Object> st = map("total_devices", devices.size(), "active_devices", active, "total_plays", count(events, "play_start"),
                "unique_songs_played", events.stream().filter(e -> "play_start".equals(e.get("event_type"))).map(e -> e.get("key")).distinct().count(),
                "total_play_time_seconds", playTime(events, false), "total_ratings", ratings.size(), "average_rating", avg(new ArrayList<>(ratings.values())),
                "total_comments", comments.size(), "total_favorites", favs.values().stream().mapToInt(List::size).sum());
        return ok("stats", st, "top_songs", topSongs(events));
    }

    static List<Object> topSongs(List<Map<String, Object>> ev) {
        Map<String, Long> c = ev.stream().filter(e -> "play_start".equals(e.get("event_type")))
                .collect(Collectors.groupingBy(e -> (String) e.get("key"), LinkedHashMap::new, Collectors.counting()));
        return c.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed()).limit(10)
                .map(x -> { Map<String, Object> m = songOut(x.getKey()); m.put("play_count", x.getValue()); return (Object) m; }).collect(Collectors.toList());
    }

    /** Seconds listened: play_stop carries the session total, play_complete the rest since the last event. */
    static long playTime(List<Map<String, Object>> ev, boolean castOnly) {
        return ev.stream().filter(e -> Set.of("play_stop", "play_complete").contains(e.get("event_type")) && (!castOnly || str(e, "cast_device_name") != null))
                .mapToLong(e -> (long) num(e, "play_duration_seconds", 0)).sum();
    }

    static long count(List<Map<String, Object>> ev, String type) { return ev.stream().filter(e -> type.equals(e.get("event_type"))).count(); }
    static long plays(String k, String type) { return events.stream().filter(e -> k.equals(e.get("key")) && type.equals(e.get("event_type"))).count(); }

    // ---- songs, ratings, comments ----

    /** A song is keyed by its library path when the URL points into the library (any host or base), else by the URL. */
    static String key(String url) { String rel = StandInServer.relOfUrl(url); return rel != null ? rel : url.trim(); }

    static boolean inLibrary(String k) {
        java.nio.file.Path f = k.contains("://") ? null : StandInServer.resolve(k);
        return f != null && f.startsWith(StandInServer.music) && StandInServer.isMp3(f);
    }

    static void song(String k, Map<String, Object> p) {
        Map<String, Object> s = songInfo.computeIfAbsent(k, x -> new LinkedHashMap<>());
        for (String f : List.of("song_name", "song_url", "folder", "file_size", "duration_seconds")) if (p.get(f) != null) s.put(f, p.get(f));
    }

    static String name(String k) {
        if (inLibrary(k)) return StandInServer.name(k);
        Object n = songInfo.getOrDefault(k, Map.of()).get("song_name");
        return n != null ? n.toString() : k;
    }

    static Map<String, Object> songOut(String k) {
        Map<String, Object> s = songInfo.getOrDefault(k, Map.of());
        boolean lib = inLibrary(k);
        return map("song_id", songIds.computeIfAbsent(k, x -> songIds.size() + 1), "song_name", name(k),
                "song_url", lib ? StandInServer.url(k) : s.getOrDefault("song_url", k), "folder", lib ? StandInServer.folder(k) : s.get("folder"));
    }

    /** Devices that commented on, rated or favourited a song. */
    static Set<String> interested(String k) {
        Set<String> s = new LinkedHashSet<>();
        comments.values().stream().filter(c -> k.equals(c.get("key"))).forEach(c -> s.add((String) c.get("device_id")));
        ratings.values().stream().filter(r -> k.equals(r.get("key"))).forEach(r -> s.add((String) r.get("device_id")));
        favs.forEach((d, l) -> { if (l.stream().anyMatch(f -> k.equals(f.get("key")))) s.add(d); });
        return s;
    }

    static List<Map<String, Object>> ratingsOf(String k) {
        return ratings.values().stream().filter(r -> k.equals(r.get("key"))).sorted(Comparator.comparingLong(r -> -(Long) r.get("t"))).collect(Collectors.toList());
    }

    static double avg(List<Map<String, Object>> rs) { return r2(rs.stream().mapToDouble(r -> (Double) r.get("rating")).average().orElse(0)); }

    static Map<String, Object> addComment(String dev, String k, String text, boolean priv, Long replyTo, long now) {
        long id = nextComment++;
        Map<String, Object> c = map("comment_id", id, "device_id", dev, "key", k, "comment_text", text, "is_private", priv, "t", now, "edited_at", null, "reply_to", replyTo);
        comments.put(id, c);
        return c;
    }

    static List<Map<String, Object>> visibleComments(String k, String viewer) {
        List<Map<String, Object>> l = comments.values().stream().filter(c -> k.equals(c.get("key")) && (!(Boolean) c.get("is_private") || c.get("device_id").equals(viewer)))
                .collect(Collectors.toList());
        Collections.reverse(l);   // newest first
        return l;
    }

    static Map<String, Object> commentOut(Map<String, Object> c) {
        String d = (String) c.get("device_id");
        return map("comment_id", c.get("comment_id"), "comment_text", c.get("comment_text"), "device_id", d, "device_id_short", shortId(d),
                "device_alias", alias(d), "commented_at", StandInServer.ts((Long) c.get("t")),
                "edited_at", c.get("edited_at") == null ? null : StandInServer.ts((Long) c.get("edited_at")), "is_private", c.get("is_private"), "reply_to", c.get("reply_to"));
    }

    static Map<String, Object> details(String u, String viewer) {
        if (u == null) return fail("Missing song_url");
        String k = key(u);
        if (!inLibrary(k) && !songInfo.containsKey(k)) {   // the app sometimes sends the song name instead of the URL
            for (java.nio.file.Path s : StandInServer.songs())
                if (StandInServer.name(StandInServer.rel(s)).equals(u) || StandInServer.name(StandInServer.rel(s)).equals(u + ".mp3")) { k = StandInServer.rel(s); break; }
            for (Map.Entry<String, Map<String, Object>> e : songInfo.entrySet()) if (u.equals(e.getValue().get("song_name")) && !inLibrary(k)) k = e.getKey();
        }
        List<Map<String, Object>> rs = ratingsOf(k);
        List<Object> ro = new ArrayList<>(), co = new ArrayList<>();
        for (Map<String, Object> r : rs) {
            String d = (String) r.get("device_id");
            ro.add(map("rating", r.get("rating"), "rated_at", StandInServer.ts((Long) r.get("t")), "device_id_short", shortId(d), "device_alias", alias(d)));
        }
        for (Map<String, Object> c : visibleComments(k, viewer)) co.add(commentOut(c));
        Map<String, Object> s = songOut(k);
        s.put("average_rating", avg(rs));
        s.put("rating_count", rs.size());
        s.put("total_plays", plays(k, "play_start"));
        s.put("comment_count", co.size());
        String fk = k;
        s.put("favorite_count", favs.values().stream().filter(l -> l.stream().anyMatch(f -> fk.equals(f.get("key")))).count());
        return ok("song", s, "ratings", ro, "comments", co);
    }

    static void notify(String to, String type, String title, String msg, String k, String from, Long cid, String orig, long now) {
        long id = nextNote++;
        notes.put(id, map("id", id, "device_id", to, "type", type, "title", title, "message", msg, "song_id", songOut(k).get("song_id"),
                "song_name", name(k), "song_url", songOut(k).get("song_url"), "from_device", who(from), "timestamp", now, "is_read", false,
                "comment_id", cid, "original_comment", orig));
    }

    // ---- devices ----

    static Map<String, Object> touch(String id, Map<String, Object> p, long now) {
        Map<String, Object> d = devices.computeIfAbsent(id, k -> map("device_id", k, "device_alias", null, "first_seen", now));
        d.put("last_seen", now);
        if (p != null) for (String f : List.of("device_type", "device_model", "android_version", "app_version")) if (str(p, f) != null) d.put(f, str(p, f));
        return d;
    }

    static String alias(String id) { Map<String, Object> d = devices.get(id); return d == null ? null : (String) d.get("device_alias"); }
    static String shortId(String id) { String s = id.replaceFirst("^fallback_", "fb"); return s.length() > 8 ? s.substring(0, 8) : s; }
    static String who(String id) { String a = alias(id); return a != null ? a : shortId(id); }

    // ---- small helpers ----

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object... kv) { Map<String, Object> m = map("success", true); m.putAll(map(kv)); return m; }
    static Map<String, Object> fail(String err) { return map("success", false, "error", err); }

    /** A non-blank string value, else null. */
    static String str(Map<?, ?> m, String k) { Object v = m.get(k); return v == null || v.toString().isBlank() ? null : v.toString(); }

    static double num(Map<?, ?> m, String k, double d) {
        Object v = m.get(k);
        if (v instanceof Number) return ((Number) v).doubleValue();
        try { return v == null ? d : Double.parseDouble(v.toString().trim()); } catch (NumberFormatException e) { return d; }
    }

    static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : v instanceof Number ? ((Number) v).intValue() != 0 : v != null && (v.equals("1") || v.toString().equalsIgnoreCase("true"));
    }

    static int limit(Map<String, Object> p, int d) { return (int) Math.max(1, Math.min(1000, num(p, "limit", d))); }
    static double r2(double x) { return Math.round(x * 100) / 100.0; }
    static String fmt(double r) { return r == Math.floor(r) ? String.valueOf((long) r) : String.valueOf(r2(r)); }
}
