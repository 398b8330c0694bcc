// Stand-in for the app's server: get_waveform's samples, decoded from the MP3 itself with JLayer
// (peak |amplitude| per 300 ms window, then (x/max)^2 clamped to [0.05, 1] like the app's local extractor).
import java.io.*;
import java.nio.file.*;
import java.util.*;
import javazoom.jl.decoder.*;

class Waveform {
    static final int WINDOW_MS = 300;
    static final Map<String, Map<String, Object>> CACHE = new HashMap<>();

    static Map<String, Object> of(Path f, String rel) throws Exception {
        String key = f + "|" + Files.size(f) + "|" + Files.getLastModifiedTime(f).toMillis();
        synchronized (CACHE) { if (CACHE.containsKey(key)) return CACHE.get(key); }
        List<Float> peaks = new ArrayList<>();
        long frames = 0;
        int rate = 0;
        float peak = 0;
        long windowEnd = 0;
        try (InputStream in = new BufferedInputStream(Files.newInputStream(f))) {
            Bitstream bs = new Bitstream(in);
            Decoder dec = new Decoder();
            for (Header h; (h = bs.readFrame()) != null; bs.closeFrame()) {
                SampleBuffer sb = (SampleBuffer) dec.decodeFrame(h, bs);
                short[] buf = sb.getBuffer();
                int ch = sb.getChannelCount();
                rate = sb.getSampleFrequency();
                if (windowEnd == 0) windowEnd = (long) rate * WINDOW_MS / 1000;
                for (int i = 0; i + ch <= sb.getBufferLength(); i += ch) {
                    for (int c = 0; c < ch; c++) peak = Math.max(peak, Math.abs(buf[i + c]) / 32768f);
                    if (++frames >= windowEnd) { peaks.add(peak); peak = 0; windowEnd = (peaks.size() + 1L) * rate * WINDOW_MS / 1000; }
                }
            }
        }
        if (rate == 0) throw new IOException("no MPEG audio frames in " + rel);
        if (frames > (long) peaks.size() * rate * WINDOW_MS / 1000) peaks.add(peak);   // last partial window
        float max = 0;
        for (float p : peaks) max = Math.max(max, p);
        List<Double> samples = new ArrayList<>();
        for (float p : peaks) {
            double n = max > 0 ? p / max : 0;
            samples.add(Math.round(Math.max(0.05, Math.min(1, n * n)) * 10000) / 10000.0);
        }
        Map<String, Object> w = new LinkedHashMap<>();
        w.put("samples", samples);
        w.put("duration", frames * 1000 / rate);
        w.put("sample_count", samples.size());
        w.put("original_file", rel);
        w.put("generated_at", StandInServer.ts(System.currentTimeMillis()));
        w.put("version", "1");
        w.put("sample_interval_ms", WINDOW_MS);
        synchronized (CACHE) { CACHE.put(key, w); }
        return w;
    }
}
