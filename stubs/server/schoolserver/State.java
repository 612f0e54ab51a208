// Part of the stand-in school ERP server: the state of one server instance - the seed (with real
// dates), the students with what the app changes (password, security answer, device tokens), the
// issued tokens, the files handed out, and whatever else the app posts (stored(kind)). Each server
// instance has its own, so tests don't see each other's changes. The getters are for tests too.
package schoolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.concurrent.CopyOnWriteArrayList;

public class State {

    private final JsonObject seed;
    private final Map<String, Student> students = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> grantedFiles = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> stored = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    State(JsonObject seed) {
        this.seed = seed;
        for (JsonElement e : list("students")) {
            Student s = new Student(e.getAsJsonObject());
            students.put(s.id, s);
        }
    }

    /** The whole seed, dates resolved. */
    public JsonObject seed() {
        return seed;
    }

    /** A top-level array of the seed (empty when absent). */
    public JsonArray list(String key) {
        return seed.has(key) ? seed.getAsJsonArray(key) : new JsonArray();
    }

    /** A top-level object of the seed (empty when absent). */
    public JsonObject object(String key) {
        return seed.has(key) ? seed.getAsJsonObject(key) : new JsonObject();
    }

    public String schoolName() {
        return object("school").get("name").getAsString();
    }

    public LocalDate yearStart() {
        return Seed.date(object("academicyear").get("start").getAsString());
    }

    public LocalDate yearEnd() {
        return Seed.date(object("academicyear").get("end").getAsString());
    }

    public Student student(String id) {
        return students.get(id);
    }

    public Collection<Student> students() {
        return new ArrayList<>(students.values());
    }

    public Student studentByUsername(String username) {
        for (Student s : students.values())
            if (s.username.equals(username))
                return s;
        return null;
    }

    /** A new random token for the student. */
    public String issueToken(Student s) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = HexFormat.of().formatHex(b);
        tokens.put(token, s.id);
        return token;
    }

    public Student studentForToken(String token) {
        String id = token == null ? null : tokens.get(token);
        return id == null ? null : students.get(id);
    }

    void grantFile(Student s, String name) {
        grantedFiles.computeIfAbsent(s.id, k -> ConcurrentHashMap.newKeySet()).add(name);
    }

    /** Whether a link to the file was handed to this student. */
    public boolean mayRead(Student s, String name) {
        return grantedFiles.getOrDefault(s.id, Set.of()).contains(name);
    }

    /** What the app posted of one kind (e.g. "queries"), in order; sections append to it. */
    public List<JsonObject> stored(String kind) {
        return stored.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>());
    }

    // --- incremental sync (lastDate): items carry "changed" and, once deleted, "deleted" timestamps

    /** The app's lastDate ("yyyy-MM-dd HH:mm:ss", local time), or null for none or unreadable. */
    public static LocalDateTime since(String lastDate) {
        try {
            return lastDate == null || lastDate.isEmpty() ? null : Seed.timestamp(lastDate);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** Not deleted, and changed after since (always when since is null). */
    public static boolean changedSince(JsonObject item, LocalDateTime since) {
        return !item.has("deleted") && (since == null || !item.has("changed")
                || Seed.timestamp(item.get("changed").getAsString()).isAfter(since));
    }

    /** Deleted after since (always when since is null). */
    public static boolean deletedSince(JsonObject item, LocalDateTime since) {
        return item.has("deleted") && (since == null
                || Seed.timestamp(item.get("deleted").getAsString()).isAfter(since));
    }

    /**
     * The answer of an incremental list: under changedKey the rows of the items changed since
     * lastDate (all when there is none), under deletedKey {"id": ...} of the items deleted since.
     */
    public static JsonObject sync(Iterable<JsonObject> items, String lastDate, String idKey, String changedKey,
                                  String deletedKey, Function<JsonObject, JsonObject> row) {
        LocalDateTime since = since(lastDate);
        JsonArray changed = new JsonArray(), deleted = new JsonArray();
        for (JsonObject item : items) {
            if (deletedSince(item, since)) {
                JsonObject id = new JsonObject();
                id.addProperty("id", item.get(idKey).getAsString());
                deleted.add(id);
            } else if (changedSince(item, since)) {
                changed.add(row.apply(item));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add(changedKey, changed);
        answer.add(deletedKey, deleted);
        return answer;
    }

    public static void touch(JsonObject item) {
        item.addProperty("changed", LocalDateTime.now().withNano(0).format(Seed.TIMESTAMP));
    }

    public static void markDeleted(JsonObject item) {
        item.addProperty("deleted", LocalDateTime.now().withNano(0).format(Seed.TIMESTAMP));
    }

    /** A student: the seed record (data) and what the app can change. */
    public static final class Student {
        public final String id;
        public final String username;
        public final JsonObject data;
        private volatile String password;
        private volatile boolean active;
        private volatile int securityQuestion;
        private volatile String securityAnswer;
        private final List<Device> devices = new CopyOnWriteArrayList<>();

        Student(JsonObject data) {
            this.data = data;
            id = data.get("studentid").getAsString();
            username = data.get("username").getAsString();
            password = data.get("password").getAsString();
            active = data.get("active").getAsBoolean();
            JsonObject sec = data.has("security") ? data.getAsJsonObject("security") : new JsonObject();
            securityQuestion = sec.has("question") ? sec.get("question").getAsInt() : 0;
            securityAnswer = sec.has("answer") ? sec.get("answer").getAsString() : "";
        }

        public String password() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public boolean active() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        /** 0 when none was ever set. */
        public int securityQuestion() {
            return securityQuestion;
        }

        public String securityAnswer() {
            return securityAnswer;
        }

        void setSecurity(int question, String answer) {
            securityQuestion = question;
            securityAnswer = answer;
        }

        /** The registered device tokens. */
        public List<Device> devices() {
            return new ArrayList<>(devices);
        }

        List<Device> deviceList() {
            return devices;
        }

        /** A string field of the seed record ("" when absent). */
        public String get(String key) {
            return data.has(key) && !data.get(key).isJsonNull() ? data.get(key).getAsString() : "";
        }

        /** A part of the seed record, e.g. "personal" (empty when absent). */
        public JsonObject part(String key) {
            return data.has(key) && data.get(key).isJsonObject() ? data.getAsJsonObject(key) : new JsonObject();
        }

        public JsonArray items(String key) {
            return data.has(key) && data.get(key).isJsonArray() ? data.getAsJsonArray(key) : new JsonArray();
        }

        public String name() {
            return get("firstname") + " " + get("lastname");
        }

        /** e.g. "VIII A" */
        public String standardAndDivision() {
            return get("standard") + " " + get("division");
        }
    }

    /** A device token the app registered, with the login type it was sent with. */
    public static final class Device {
        public final String type;
        public final String regid;

        Device(String type, String regid) {
            this.type = type;
            this.regid = regid;
        }

        @Override
        public String toString() {
            return type + ":" + regid;
        }
    }
}
