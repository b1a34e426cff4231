// Part of the local stand-in for the chat-bot service (see LocalBackend): the HTTPS routes, for every
// host the app names (the REST API under /v1/, the Parse server under /parse/, the legacy abstract
// pages, bot images and the audio sample).
package localbackend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import io.jsonwebtoken.JwtException;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Routes is the MockWebServer dispatcher: it records each request, then chooses a handler by the
 * shape of the path: any .mp3, /images/<name>.png, /b/<bot>/<slug>.json, /parse/classes/<class> or
 * /v1/…. The handlers turn Store answers into JSON responses. A RuntimeException thrown by a
 * handler becomes a 400 carrying the exception's message. A path that matches no route, including
 * a /v1/ request for which api returns null, gets a 404.
 */
final class Routes extends Dispatcher {

    private final LocalBackend backend;
    private final Store store;
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

    Routes(LocalBackend backend, Store store) {
        this.backend = backend;
        this.store = store;
    }

    List<RecordedRequest> requests() {
        return new ArrayList<>(requests);
    }

    void clear() {
        requests.clear();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        MockResponse answer = answer(request);
        // an answer to HEAD has no body: one left on a kept-alive connection garbles the next answer
        return request.getMethod().equals("HEAD") ? answer.setBody(new Buffer()) : answer;
    }

    private MockResponse answer(RecordedRequest request) {
        requests.add(request);
        // The path is resolved against one fixed host, so the Host header plays no part in routing
        // and every host name reaches the same routes.
        HttpUrl url = HttpUrl.get("https://localbackend" + request.getPath());
        List<String> path = url.pathSegments();
        String last = path.get(path.size() - 1);
        try {
            if (last.endsWith(".mp3")) {
                return new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(silence());
            }
            if (path.size() == 2 && path.get(0).equals("images") && last.endsWith(".png")) {
                return new MockResponse().setHeader("Content-Type", "image/png").setBody(image(last));
            }
            if (path.size() == 3 && path.get(0).equals("b") && last.endsWith(".json")) {
                return abstractPage(request, url, path.get(1), last.substring(0, last.length() - 5));
            }
            if (path.size() == 3 && path.get(0).equals("parse") && path.get(1).equals("classes")) {
                return parse(request, path.get(2));
            }
            if (path.size() > 1 && path.get(0).equals("v1")) {
                MockResponse answer = api(request, url, path.subList(1, path.size()));
                if (answer != null) {
                    return answer;
                }
            }
        } catch (RuntimeException e) {
            return message(400, String.valueOf(e.getMessage()));
        }
        return message(404, "not found: " + request.getMethod() + " " + url.encodedPath());
    }

    private MockResponse api(RecordedRequest request, HttpUrl url, List<String> path) {
        String method = request.getMethod();
        String token = request.getHeader("api_token") == null ? "" : request.getHeader("api_token");
        boolean featured = "true".equals(url.queryParameter("featured"));
        String first = path.get(0);
        int size = path.size();

        if (method.equals("GET")) {
            if (first.equals("bots")) {
                if (size == 3 && path.get(1).equals("setup") && path.get(2).equals("encrypted")) {
                    // a JSON string: the app's Retrofit decodes String through Jackson
                    String signed = store.setup(token);
                    return signed == null ? message(401, "unknown api_token") : json(200, new JsonPrimitive(signed));
                }
                if (size == 3 && path.get(1).equals("details")) {
                    return bot(store.bot(path.get(2)));
                }
                if (size == 2 && path.get(1).equals("config")) {
                    return bot(store.bot(token));
                }
                if (size == 3 && path.get(1).equals("config")) {
                    return bot(store.botByName(path.get(2)));
                }
                if (size == 4 && path.get(1).equals("log")) {
                    return new MockResponse().setHeader("Content-Type", "text/plain")
                            .setBody(String.valueOf(store.log(path.get(2), path.get(3))));
                }
                if (size == 1) {
                    return json(200, store.bots(featured));
                }
                if (size == 2) {
                    return json(200, store.userBots(path.get(1), featured));
                }
            }
            if ((first.equals("explore") || first.equals("lookup")) && size == 1) {
                return json(200, store.search(url.queryParameter("q"), number(url, "limit"), number(url, "skip")));
            }
            if (first.equals("conversations") && size == 2) {
                JsonObject record = store.record(path.get(1));
                return record == null ? message(404, "no conversation " + path.get(1)) : json(200, record);
            }
        }

        if (method.equals("DELETE") && first.equals("bots") && size == 3) {
            boolean removed = store.removeBot(path.get(1), path.get(2));
            return new MockResponse().setResponseCode(removed ? 200 : 404)
                    .setHeader("Content-Type", "application/json").setBody(String.valueOf(removed));
        }

        if (method.equals("POST")) {
            JsonObject body = Store.object(request.getBody().clone().readUtf8());
            if (first.equals("messages") && size == 1) {
                try {
                    Store.Received received = store.receive(token, Store.string(body, "raw"));
                    backend.notice(token, received.senderId, received.replyId);
                    JsonObject answer = new JsonObject();
                    answer.addProperty("userId", received.userId);
                    return json(200, answer);
                } catch (JwtException e) {
                    return message(401, "bad signature: " + e.getMessage());
                }
            }
            if (first.equals("users") && size == 3 && path.get(1).equals("token") && !path.get(2).isEmpty()) {
                store.deviceToken(path.get(2), Store.string(body, "token"));
                JsonObject answer = new JsonObject();
                answer.addProperty("userId", path.get(2));
                return json(200, answer);
            }
            if (first.equals("coins") && size == 2 && path.get(1).equals("reward")) {
                return store.reward(token, Store.string(body, "raw"))
                        ? message(200, "reward granted") : message(409, "reward expired or invalid");
            }
        }
        return null;
    }

    /** Parse REST: a query is a POST with "_method":"GET" and the app id of the bot's config. */
    private MockResponse parse(RecordedRequest request, String className) {
        if (!Store.PARSE_APPLICATION_ID.equals(request.getHeader("X-Parse-Application-Id"))) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "unauthorized");
            return json(403, error);
        }
        JsonObject body = Store.object(request.getBody().clone().readUtf8());
        if (request.getMethod().equals("POST") && "GET".equals(Store.string(body, "_method"))) {
            return json(200, store.query(className, body));
        }
        return message(404, "only queries are served");
    }

    /** The legacy abstract of a page linked from a bot: /b/<bot name>/<slug>.json. */
    private MockResponse abstractPage(RecordedRequest request, HttpUrl url, String botName, String slug) {
        JsonObject bot = store.botByName(botName);
        if (bot == null) {
            return message(404, "no bot " + botName);
        }
        if (request.getMethod().equals("HEAD")) {
            return new MockResponse().setHeader("Content-Type", "application/json");
        }
        StringBuilder title = new StringBuilder();
        for (String word : slug.split("-")) {
            if (!word.isEmpty()) {
                title.append(title.length() > 0 ? " " : "")
                        .append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
            }
        }
        String host = request.getHeader("Host") == null ? "localbackend" : request.getHeader("Host");
        JsonObject page = new JsonObject();
        page.addProperty("url", "https://" + host + url.encodedPath().replaceAll("\\.json$", ""));
        page.addProperty("title", title.toString());
        page.addProperty("sub_title", Store.string(bot, "displayName"));
        page.addProperty("slug", slug);
        page.addProperty("type", "article");
        // The page date is the time of the request, not a stored date.
        page.addProperty("dateLong", System.currentTimeMillis());
        page.addProperty("name", Store.string(bot, "name"));
        page.addProperty("displayName", Store.string(bot, "displayName"));
        page.addProperty("token", Store.string(bot, "token"));
        page.addProperty("bot_url", Store.string(bot, "url"));
        page.addProperty("image", Store.string(bot, "image_url"));
        page.addProperty("author", Store.string(bot.getAsJsonObject("developer"), "name"));
        // Suggestions are always an empty list here.
        page.add("suggest", new com.google.gson.JsonArray());
        return json(200, page);
    }

    private static MockResponse bot(JsonObject bot) {
        return bot == null ? message(404, "bot not found") : json(200, bot);
    }

    private static int number(HttpUrl url, String name) {
        String value = url.queryParameter(name);
        return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    private static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    private static MockResponse message(int code, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("message", text);
        return json(code, body);
    }

    /** A 48x48 PNG in one colour taken from the name, so different images tell apart. */
    private static Buffer image(String name) {
        BufferedImage picture = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.7f);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                picture.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Buffer().write(png.toByteArray());
    }

    /** Two seconds of silence: MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, mono) with empty data. */
    private static Buffer silence() {
        Buffer mp3 = new Buffer();
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xC0;
        for (int i = 0; i < 77; i++) {
            mp3.write(frame);
        }
        return mp3;
    }
}
