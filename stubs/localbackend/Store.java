// Part of the local stand-in for the chat-bot service (see LocalBackend): its data, kept in memory. The
// bot catalogue holds the app's bot and a dozen others; users, conversations, logs and rewards come
// from what the app sends.
package localbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;

final class Store {

    static final String PARSE_APPLICATION_ID = "cricketscores-local";

    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final String ID_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /** What a sent message left behind: who sent it, the user it belongs to and the bot's reply. */
    static final class Received {
        final String senderId;
        final String userId;
        final String replyId;

        Received(String senderId, String userId, String replyId) {
            this.senderId = senderId;
            this.userId = userId;
            this.replyId = replyId;
        }
    }

    private final Map<String, JsonObject> bots = new LinkedHashMap<>();
    private final Map<String, JsonObject> rows = new LinkedHashMap<>();
    private final Map<String, String> userIds = new HashMap<>();
    private final Map<String, Set<String>> userBots = new HashMap<>();
    private final Map<String, String> deviceTokens = new HashMap<>();
    private final Map<String, Integer> logs = new HashMap<>();
    private final Set<String> rewards = new HashSet<>();
    private final Random random = new Random();
    private long lastStamp;
    private String setupKey;

    Store() {
        JsonObject bot = cricketBot();
        bots.put(string(bot, "token"), bot);
        for (String[] other : CATALOGUE) {
            bots.put(other[0] + "-local-bot-token", catalogueBot(other[0], other[1], other[2]));
        }
    }

    /** The rest of the catalogue (name, display name, description): more than one explore page of 10. */
    private static final String[][] CATALOGUE = {
            {"football", "Football Live", "Football fixtures and results."},
            {"tennis", "Tennis Today", "Tennis draws and match results."},
            {"weather", "Weather Watch", "Daily forecasts for your town."},
            {"news", "News Brief", "The day's headlines in short."},
            {"recipes", "Recipe Box", "A new recipe every day."},
            {"movies", "Movie Night", "What is on at the cinema."},
            {"quiz", "Quiz Time", "A daily general knowledge quiz."},
            {"travel", "Travel Guide", "Places to see and how to get there."},
            {"music", "Music Charts", "This week's top songs."},
            {"fitness", "Fitness Coach", "Short workouts for every day."},
            {"jokes", "Joke Teller", "A joke whenever you ask."},
            {"books", "Book Club", "Book picks and reviews."},
    };

    /** A listed bot without a config of its own (only the app's bot is set up from the backend). */
    private static JsonObject catalogueBot(String name, String displayName, String description) {
        long now = System.currentTimeMillis();
        JsonObject bot = new JsonObject();
        bot.addProperty("token", name + "-local-bot-token");
        bot.addProperty("name", name);
        bot.addProperty("displayName", displayName);
        bot.addProperty("description", description);
        bot.addProperty("image_url", "https://api.example/images/" + name + ".png");
        bot.addProperty("url", "https://webchat.example/" + name);
        bot.addProperty("status", 1);
        bot.addProperty("featured", false);
        bot.addProperty("created", now);
        bot.addProperty("updated", now);
        JsonArray keywords = new JsonArray();
        keywords.add(name);
        bot.add("keywords", keywords);
        bot.add("menu", new JsonArray());
        return bot;
    }

    private static JsonObject cricketBot() {
        long now = System.currentTimeMillis();
        JsonObject bot = new JsonObject();
        bot.addProperty("token", LocalBackend.BOT_TOKEN);
        bot.addProperty("name", "cricketscores");
        bot.addProperty("displayName", "Cricket Scores");
        bot.addProperty("description", "Live cricket scores, fixtures and results.");
        bot.addProperty("image_url", "https://api.example/images/cricketscores.png");
        bot.addProperty("url", "https://webchat.example/cricketscores");
        bot.addProperty("status", 1);
        bot.addProperty("featured", true);
        bot.addProperty("created", now);
        bot.addProperty("updated", now);
        JsonArray keywords = new JsonArray();
        keywords.add("cricket");
        keywords.add("scores");
        bot.add("keywords", keywords);

        JsonObject developer = new JsonObject();
        developer.addProperty("name", "Cricket Scores team");
        developer.addProperty("url", "https://webchat.example/");
        developer.addProperty("avatar", "https://api.example/images/developer.png");
        bot.add("developer", developer);

        JsonArray menu = new JsonArray();
        menu.add(menu("Live scores", "postback", "payload", "LIVE_SCORES"));
        menu.add(menu("Fixtures", "postback", "payload", "FIXTURES"));
        menu.add(menu("Web version", "web_url", "url", "https://webchat.example/cricketscores"));
        bot.add("menu", menu);

        JsonObject config = new JsonObject();
        config.addProperty("wss_server", "tcp://127.0.0.1");
        config.addProperty("mqtt_server_url", "tcp://127.0.0.1:" + LocalBackend.MQTT_PORT);
        config.addProperty("send_message_url", "https://api.example/v1/messages");
        config.addProperty("enabled", true);
        JsonObject parse = new JsonObject();
        parse.addProperty("applicationID", PARSE_APPLICATION_ID);
        parse.addProperty("serverURL", "https://api.example/parse");
        config.add("parse", parse);
        JsonObject firebase = new JsonObject();
        firebase.addProperty("projectid", "cricketscores-local");
        firebase.addProperty("sender_id", "100000000001");
        firebase.addProperty("app_id", "1:100000000001:android:0000000000000001");
        firebase.addProperty("apiKey", "local-api-key");
        config.add("firebase", firebase);
        bot.add("config", config);
        return bot;
    }

    private static JsonObject menu(String title, String type, String key, String value) {
        JsonObject entry = new JsonObject();
        entry.addProperty("title", title);
        entry.addProperty("type", type);
        entry.addProperty(key, value);
        return entry;
    }

    synchronized void clear() {
        rows.clear();
        userIds.clear();
        userBots.clear();
        deviceTokens.clear();
        logs.clear();
        rewards.clear();
    }

    /** The bot as the catalogue shows it (its config is only handed out signed, by setup). */
    private static JsonObject listed(JsonObject bot) {
        JsonObject copy = bot.deepCopy();
        copy.remove("config");
        return copy;
    }

    synchronized JsonObject bot(String token) {
        JsonObject bot = bots.get(token);
        return bot == null ? null : listed(bot);
    }

    synchronized JsonObject botByName(String name) {
        for (JsonObject bot : bots.values()) {
            if (string(bot, "name").equalsIgnoreCase(name)) {
                return listed(bot);
            }
        }
        return null;
    }

    /** The bot's full definition, its config included. */
    synchronized JsonObject definition(String token) {
        JsonObject bot = bots.get(token);
        return bot == null ? null : bot.deepCopy();
    }

    /** Signs the setup with another key than the bot's token (a test's forged setup); null: the token. */
    synchronized void signSetupWith(String key) {
        setupKey = key;
    }

    /** The bot with its config, Base64 in a JWS signed (HS512) with the bot's token. */
    synchronized String setup(String token) {
        JsonObject bot = bots.get(token);
        if (bot == null) {
            return null;
        }
        String body = Base64.getEncoder().encodeToString(bot.toString().getBytes(StandardCharsets.UTF_8));
        String key = setupKey != null ? setupKey : token;
        return Jwts.builder().setPayload(body)
                .signWith(SignatureAlgorithm.HS512, key.getBytes(StandardCharsets.UTF_8)).compact();
    }

    synchronized JsonArray bots(boolean featuredOnly) {
        return listAll(bots.keySet(), featuredOnly);
    }

    /** The bots a user has talked to and not removed. */
    synchronized JsonArray userBots(String userId, boolean featuredOnly) {
        return listAll(userBots.getOrDefault(userId, new LinkedHashSet<>()), featuredOnly);
    }

    private JsonArray listAll(Set<String> tokens, boolean featuredOnly) {
        JsonArray list = new JsonArray();
        for (String token : tokens) {
            JsonObject bot = bots.get(token);
            if (bot != null && (!featuredOnly || bot.get("featured").getAsBoolean())) {
                list.add(listed(bot));
            }
        }
        return list;
    }

    /** Bots whose name, display name, description or keywords contain the query, paged. */
    synchronized JsonArray search(String query, int limit, int skip) {
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
        JsonArray found = new JsonArray();
        int matched = 0;
        for (JsonObject bot : bots.values()) {
            String text = (string(bot, "name") + " " + string(bot, "displayName") + " "
                    + string(bot, "description") + " " + bot.get("keywords")).toLowerCase(Locale.ROOT);
            if (text.contains(q) && matched++ >= skip && (limit <= 0 || found.size() < limit)) {
                found.add(listed(bot));
            }
        }
        return found;
    }

    synchronized boolean removeBot(String userId, String token) {
        Set<String> tokens = userBots.get(userId);
        return tokens != null && tokens.remove(token);
    }

    /** Counts an event (e.g. a screen impression) for a user; returns the count so far. */
    synchronized int log(String action, String userId) {
        return logs.merge(action + "/" + userId, 1, Integer::sum);
    }

    synchronized void deviceToken(String userId, String token) {
        deviceTokens.put(userId, token);
    }

    /** A reward claim (the earn button's hash) counts once per bot. */
    synchronized boolean reward(String botToken, String hash) {
        return bots.containsKey(botToken) && !hash.isEmpty() && rewards.add(botToken + "/" + hash);
    }

    /**
     * Takes a message the device sent ({"raw": jws} by HTTPS or MQTT): checks the signature with the
     * bot's token, stores it (marked incoming) and stores the bot's reply, an echo of its text.
     */
    synchronized Received receive(String botToken, String raw) {
        JsonObject bot = bots.get(botToken);
        if (bot == null) {
            throw new NoSuchElementException("unknown bot token " + botToken);
        }
        String subject = Jwts.parser().setSigningKey(botToken.getBytes(StandardCharsets.UTF_8))
                .parseClaimsJws(raw).getBody().getSubject();
        JsonObject messaging = object(subject).getAsJsonArray("messaging").get(0).getAsJsonObject();
        JsonObject data = messaging.getAsJsonObject("message_data");
        JsonObject user = messaging.getAsJsonObject("user");
        String senderId = string(messaging, "sender");

        String userId = string(user, "userId");
        if (userId.isEmpty()) {
            userId = userIds.getOrDefault(senderId, "user-" + (userIds.size() + 1));
        }
        userIds.put(senderId, userId);
        userBots.computeIfAbsent(userId, k -> new LinkedHashSet<>()).add(botToken);

        String said = string(data, "label").isEmpty() ? string(data, "text") : string(data, "label");
        JsonObject own = new JsonObject();
        own.addProperty("text", said);
        JsonObject author = new JsonObject();
        author.addProperty("id", senderId);
        author.addProperty("name", (string(user, "first_name") + " " + string(user, "last_name")).trim());
        author.addProperty("avatar", string(user, "profile_pic"));
        own.add("author", author);
        add(senderId, userId, botToken, own, true);

        JsonObject reply = new JsonObject();
        reply.addProperty("text", "You said: " + said);
        JsonObject category = new JsonObject();
        category.addProperty("category", "chat");
        reply.add("data", category);
        JsonArray quickReplies = new JsonArray();
        for (JsonElement entry : bot.getAsJsonArray("menu")) {
            if (!string(entry.getAsJsonObject(), "payload").isEmpty()) {
                JsonObject quickReply = new JsonObject();
                quickReply.addProperty("title", string(entry.getAsJsonObject(), "title"));
                quickReply.addProperty("payload", string(entry.getAsJsonObject(), "payload"));
                quickReplies.add(quickReply);
            }
        }
        if (quickReplies.size() > 0) {
            reply.add("quick_replies", quickReplies);
        }
        return new Received(senderId, userId, add(senderId, userId, botToken, reply, false));
    }

    synchronized String push(String botToken, String senderId, JsonObject message) {
        return add(senderId, userIds.getOrDefault(senderId, ""), botToken, message.deepCopy(), false);
    }

    private String add(String senderId, String userId, String botToken, JsonObject body, boolean incoming) {
        StringBuilder id = new StringBuilder();
        while (id.length() < 10) {
            id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        }
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        JsonObject row = new JsonObject();
        row.addProperty("objectId", id.toString());
        row.addProperty("createdAt", lastStamp);
        row.addProperty("clientId", senderId);
        row.addProperty("to", userId);
        row.addProperty("bot_token", botToken);
        if (incoming) {
            row.addProperty("incoming", true);
        }
        row.add("body", body);
        rows.put(id.toString(), row);
        return id.toString();
    }

    synchronized List<JsonObject> conversations() {
        List<JsonObject> copies = new ArrayList<>();
        for (JsonObject row : rows.values()) {
            copies.add(row.deepCopy());
        }
        return copies;
    }

    /**
     * A conversation as the API hands it out: "message" is {"message":{"data": D}} as a string, D is
     * {"message": M} as a string and M the message object as a string.
     */
    private static String nested(JsonObject row) {
        JsonObject inner = new JsonObject();
        inner.addProperty("message", row.get("body").toString());
        JsonObject data = new JsonObject();
        data.addProperty("data", inner.toString());
        JsonObject outer = new JsonObject();
        outer.add("message", data);
        return outer.toString();
    }

    synchronized JsonObject record(String id) {
        JsonObject row = rows.get(id);
        if (row == null) {
            return null;
        }
        JsonObject record = new JsonObject();
        record.addProperty("id", id);
        record.add("clientId", row.get("clientId"));
        record.add("to", row.get("to"));
        record.add("bot_token", row.get("bot_token"));
        record.addProperty("message", nested(row));
        return record;
    }

    /**
     * A Parse REST query ({"where", "order", "limit", "skip", "keys", "count"}, numbers as numbers or
     * text) on class Conversation; other classes are empty. Where supports equality and
     * $gt/$gte/$lt/$lte, dates as {"__type":"Date","iso":...}.
     */
    synchronized JsonObject query(String className, JsonObject params) {
        // Parse's REST clients send "where" as JSON or as a string holding JSON
        JsonElement whereValue = params.get("where");
        JsonObject where = whereValue == null ? new JsonObject() : whereValue.isJsonObject()
                ? whereValue.getAsJsonObject() : object(whereValue.getAsString());
        List<JsonObject> found = new ArrayList<>();
        if ("Conversation".equals(className)) {
            for (JsonObject row : rows.values()) {
                JsonObject object = parseObject(row);
                if (matches(object, where)) {
                    found.add(object);
                }
            }
        }
        String order = params.has("order") ? params.get("order").getAsString() : "";
        Comparator<JsonObject> sorting = null;
        for (String key : order.isEmpty() ? new String[0] : order.split(",")) {
            String field = key.startsWith("-") ? key.substring(1) : key;
            Comparator<JsonObject> by = (a, b) -> compare(a.get(field), b.get(field));
            by = key.startsWith("-") ? by.reversed() : by;
            sorting = sorting == null ? by : sorting.thenComparing(by);
        }
        if (sorting != null) {
            found.sort(sorting);
        }
        int count = found.size();
        int skip = params.has("skip") ? params.get("skip").getAsInt() : 0;
        int limit = params.has("limit") ? params.get("limit").getAsInt() : 100;
        Set<String> keys = null;
        if (params.has("keys")) {
            keys = new HashSet<>(Arrays.asList(params.get("keys").getAsString().split(",")));
            keys.add("objectId");
            keys.add("createdAt");
            keys.add("updatedAt");
        }
        JsonArray results = new JsonArray();
        for (int i = skip; i < found.size() && results.size() < limit; i++) {
            JsonObject object = found.get(i);
            if (keys != null) {
                for (String key : new ArrayList<>(object.keySet())) {
                    if (!keys.contains(key)) {
                        object.remove(key);
                    }
                }
            }
            results.add(object);
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        if (params.has("count") && params.get("count").getAsInt() == 1) {
            answer.addProperty("count", count);
        }
        return answer;
    }

    private static JsonObject parseObject(JsonObject row) {
        JsonObject object = new JsonObject();
        String stamp = ISO.format(Instant.ofEpochMilli(row.get("createdAt").getAsLong()));
        object.add("objectId", row.get("objectId"));
        object.addProperty("createdAt", stamp);
        object.addProperty("updatedAt", stamp);
        object.add("clientId", row.get("clientId"));
        object.add("to", row.get("to"));
        object.add("bot_token", row.get("bot_token"));
        if (row.has("incoming")) {
            object.add("incoming", row.get("incoming"));
        }
        object.addProperty("message", nested(row));
        return object;
    }

    private static boolean matches(JsonObject object, JsonObject where) {
        for (Map.Entry<String, JsonElement> condition : where.entrySet()) {
            JsonElement actual = object.get(condition.getKey());
            JsonElement wanted = condition.getValue();
            if (wanted.isJsonObject() && !wanted.getAsJsonObject().has("__type")) {
                for (Map.Entry<String, JsonElement> operator : wanted.getAsJsonObject().entrySet()) {
                    int order = actual == null ? Integer.MIN_VALUE : compare(actual, operator.getValue());
                    boolean holds;
                    switch (operator.getKey()) {
                        case "$gt": holds = actual != null && order > 0; break;
                        case "$gte": holds = actual != null && order >= 0; break;
                        case "$lt": holds = actual != null && order < 0; break;
                        case "$lte": holds = actual != null && order <= 0; break;
                        // Only the four range operators are handled, and any other operator (such
                        // as $ne, $in, $exists or $regex, which Parse supports) throws
                        // IllegalArgumentException here instead of filtering.
                        default: throw new IllegalArgumentException("unsupported operator " + operator.getKey());
                    }
                    if (!holds) {
                        return false;
                    }
                }
            } else if (actual == null || compare(actual, wanted) != 0) {
                return false;
            }
        }
        return true;
    }

    /** Dates ({"__type":"Date"} or ISO text) by time, numbers by value, anything else as text. */
    private static int compare(JsonElement a, JsonElement b) {
        Long timeA = time(a);
        Long timeB = time(b);
        if (timeA != null && timeB != null) {
            return Long.compare(timeA, timeB);
        }
        if (a != null && b != null && a.isJsonPrimitive() && b.isJsonPrimitive()
                && a.getAsJsonPrimitive().isNumber() && b.getAsJsonPrimitive().isNumber()) {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        }
        return String.valueOf(a == null ? "" : a.isJsonPrimitive() ? a.getAsString() : a.toString())
                .compareTo(b == null ? "" : b.isJsonPrimitive() ? b.getAsString() : b.toString());
    }

    private static Long time(JsonElement element) {
        try {
            if (element != null && element.isJsonObject() && "Date".equals(string(element.getAsJsonObject(), "__type"))) {
                return Instant.parse(string(element.getAsJsonObject(), "iso")).toEpochMilli();
            }
            if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                return Instant.parse(element.getAsString()).toEpochMilli();
            }
        } catch (RuntimeException notADate) {
            // compared otherwise
        }
        return null;
    }


    static JsonObject object(String json) {
        try {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException notJson) {
            return new JsonObject();
        }
    }

    static String string(JsonObject object, String key) {
        JsonElement element = object == null ? null : object.get(key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
    }
}
