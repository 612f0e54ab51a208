// Part of the stand-in school ERP server: loads seed.json and turns its relative dates into real
// ones, so that "today", "current", "past" and "upcoming" hold whenever the server runs.
//
// Any JSON string in the seed that is exactly a relative date is replaced at load time:
//   "today", "today+3", "today-13y", "today-10y-100d"   -> "yyyy-MM-dd"
//   "today+2 10:30"                                      -> "yyyy-MM-dd 10:30:00"
//   "now", "now-10min", "now-2h", "now-40d"             -> "yyyy-MM-dd HH:mm:ss"
// Units: y (years), mo (months), w (weeks), d (days, the default), h, min, s.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Seed {

    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    private static final Pattern RELATIVE = Pattern.compile("(today|now)((?:[+-]\\d+(?:y|mo|w|d|h|min|s)?)*)(?: (\\d{1,2}):(\\d{2}))?");
    private static final Pattern TERM = Pattern.compile("([+-]\\d+)(y|mo|w|d|h|min|s)?");

    private Seed() {
    }

    /**
     * seed.json, with the top-level keys of each module's seed-*.json beside it added, and the
     * relative dates resolved against the current time.
     */
    public static JsonObject load(Path dir) throws IOException {
        LocalDateTime now = LocalDateTime.now().withNano(0);
        JsonObject seed = read(dir.resolve("seed.json"), now);
        try (DirectoryStream<Path> modules = Files.newDirectoryStream(dir, "seed-*.json")) {
            for (Path module : modules)
                for (Map.Entry<String, JsonElement> entry : read(module, now).entrySet())
                    seed.add(entry.getKey(), entry.getValue());
        }
        return seed;
    }

    private static JsonObject read(Path file, LocalDateTime now) throws IOException {
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return resolveAll(JsonParser.parseReader(in), now).getAsJsonObject();
        }
    }

    static JsonElement resolveAll(JsonElement e, LocalDateTime now) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet())
                entry.setValue(resolveAll(entry.getValue(), now));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++)
                a.set(i, resolveAll(a.get(i), now));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = resolve(e.getAsString(), now);
            if (s != null)
                return new JsonPrimitive(s);
        }
        return e;
    }

    /** The date or timestamp a relative date stands for, or null when s is not one. */
    static String resolve(String s, LocalDateTime now) {
        Matcher m = RELATIVE.matcher(s);
        if (!m.matches())
            return null;
        boolean day = m.group(1).equals("today");
        LocalDateTime t = day ? now.toLocalDate().atStartOfDay() : now;
        Matcher term = TERM.matcher(m.group(2));
        while (term.find()) {
            long n = Long.parseLong(term.group(1));
            String unit = term.group(2) == null ? "d" : term.group(2);
            switch (unit) {
                case "y": t = t.plusYears(n); break;
                case "mo": t = t.plusMonths(n); break;
                case "w": t = t.plusWeeks(n); break;
                case "d": t = t.plusDays(n); break;
                case "h": t = t.plusHours(n); break;
                case "min": t = t.plusMinutes(n); break;
                default: t = t.plusSeconds(n);
            }
        }
        if (m.group(3) != null)
            return t.withHour(Integer.parseInt(m.group(3))).withMinute(Integer.parseInt(m.group(4))).format(TIMESTAMP);
        return day ? t.format(DATE) : t.format(TIMESTAMP);
    }

    public static LocalDate date(String yyyyMMdd) {
        return LocalDate.parse(yyyyMMdd, DATE);
    }

    public static LocalDateTime timestamp(String text) {
        return LocalDateTime.parse(text, TIMESTAMP);
    }

    /** "yyyy-MM-dd" as "dd-MM-yyyy"; anything else (e.g. "N/A") as it is. */
    public static String dmy(String yyyyMMdd) {
        try {
            return date(yyyyMMdd).format(DMY);
        } catch (RuntimeException e) {
            return yyyyMMdd;
        }
    }
}
