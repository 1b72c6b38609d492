// Stand-in for the quiz maker's REST API and content server (the real one cannot be had): state in memory, answers computed from the requests.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the client's API under /api/ and its content (update manifest and files) under /content/
 * on one port. Run: QuizServer PORT [accounts=FILE] [content=DIR version=N]. Tests: new
 * QuizServer(0).start(), port(), stop().
 */
public class QuizServer
{
    /** The hash suffix the client hard-codes, and its placeholder API key (ServerRequest). */
    public static final String APP_ID = "com.cylelix.quiz.tom.quizflagsduel";
    public static final String API_KEY = "YOUR_API_KEY";
    public static final long DUEL_LIFETIME = 7 * 24 * 3600;
    public static final long POKE_INTERVAL = 24 * 3600;

    public static class User
    {
        public final String id;
        public String login, password, email;
        public boolean access = true;
        public byte[] avatar;
        public String avatarDigest = "";
        public final Set<User> friends = new LinkedHashSet<>();
        public Learner learner;
        User(String id) { this.id = id; }
    }

    public static class Learner
    {
        public final String id;
        public final User user;
        public int points;
        public JSONObject appdata = new JSONObject();
        public final List<String> pushTokens = new ArrayList<>();
        final Map<String, Long> pokes = new TreeMap<>();
        Learner(String id, User user) { this.id = id; this.user = user; }
    }

    static class Duel
    {
        String id;
        Learner host, opponent;
        JSONObject hostData, answerData;
        long expires;
        boolean started;
    }

    /** One published content version: files by logical name, served under content/v{version}/. */
    public static class Content
    {
        public final int version;
        public final Map<String, byte[]> files;
        public JSONObject changelog, training;
        public int requiredPlatformVersion = 1;
        Content(int version, Map<String, byte[]> files) { this.version = version; this.files = files; }
    }

    /** A request the server received, kept for tests. */
    public static class Call
    {
        public final String method, path, query, body;
        public int status;
        Call(String method, String path, String query, String body) { this.method = method; this.path = path; this.query = query; this.body = body; }
        public String toString() { return method + " " + path + (query != null ? "?" + query : "") + " " + status; }
    }

    /** A reply to call(). */
    public static class Reply
    {
        public final int status;
        public final String body;
        Reply(int status, String body) { this.status = status; this.body = body; }
        public JSONObject json() { try { return new JSONObject(body); } catch (Exception e) { return null; } }
    }

    static class Fail extends RuntimeException
    {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private int ids;
    private long clockOffset;
    private final Random random = new Random();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Learner> learners = new LinkedHashMap<>();
    private final Map<String, Duel> duels = new LinkedHashMap<>();
    private final List<JSONObject> activities = new ArrayList<>();
    private final TreeMap<Integer, Content> contents = new TreeMap<>();
    private final List<Call> calls = new ArrayList<>();

    public QuizServer(int port)
    {
        requestedPort = port;
    }

    public static void main(String[] args) throws Exception
    {
        QuizServer server = new QuizServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        String accounts = "stubs/server/accounts.json", content = null;
        int version = 2;
        for (int i = 1; i < args.length; i++)
        {
            String[] option = args[i].split("=", 2);
            if (option[0].equals("accounts")) accounts = option[1];
            else if (option[0].equals("content")) content = option[1];
            else if (option[0].equals("version")) version = Integer.parseInt(option[1]);
            else throw new IllegalArgumentException("usage: QuizServer PORT [accounts=FILE] [content=DIR version=N]");
        }
        if (new File(accounts).exists()) server.loadAccounts(new File(accounts));
        if (content != null) server.publishContent(version, new File(content), null, null);
        server.start();
        System.out.println("Quiz stand-in server: " + server.apiURL() + " and " + server.contentURL());
        Thread.currentThread().join();
    }

    //#region Java API for tests

    public synchronized QuizServer start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() { return server.getAddress().getPort(); }

    public String apiURL() { return "http://localhost:" + port() + "/api/"; }

    public String contentURL() { return "http://localhost:" + port() + "/content/"; }

    /** Reads {"accounts":[{"login","password","email","points","friends":[logins]}]}. */
    public synchronized void loadAccounts(File file) throws IOException, JSONException
    {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        JSONArray accounts = data.optJSONArray("accounts");
        for (int i = 0; accounts != null && i < accounts.length(); i++)
        {
            JSONObject account = accounts.getJSONObject(i);
            User user = addAccount(account.getString("login"), account.optString("password", null), account.optString("email", null));
            user.learner.points = account.optInt("points", 0);
        }
        for (int i = 0; accounts != null && i < accounts.length(); i++)
        {
            JSONArray friends = accounts.getJSONObject(i).optJSONArray("friends");
            for (int j = 0; friends != null && j < friends.length(); j++)
                befriend(userByLogin(accounts.getJSONObject(i).getString("login")), userByLogin(friends.getString(j)));
        }
    }

    /** An account with a password can log in (POST auth); a null password makes a pseudo-only account. */
    public synchronized User addAccount(String login, String password, String email)
    {
        if (userByLogin(login) != null) throw new IllegalArgumentException("login taken: " + login);
        User user = new User("u" + (++ids));
        user.login = login;
        user.password = password;
        user.email = email;
        user.learner = new Learner("l" + (++ids), user);
        users.put(user.id, user);
        learners.put(user.learner.id, user.learner);
        return user;
    }

    public synchronized User user(String login) { return userByLogin(login); }

    /** false makes user/{uid}/checkaccess answer 401. */
    public synchronized void setAccess(String login, boolean access) { userByLogin(login).access = access; }

    /** Adds or replaces (by activityId) the configuration of an activity: {"activityId","quiz":{...},"access":{"from","to"}}. */
    public synchronized void putActivity(JSONObject activity)
    {
        activities.removeIf(a -> a.optString("activityId").equals(activity.optString("activityId")));
        activities.add(activity);
    }

    /** Moves the server's clock forward (duels expire, pokes are allowed again). */
    public synchronized void advanceClock(long seconds) { clockOffset += seconds; }

    /** Publishes a content version made of every file under folder (logical name = relative path, '/' separated). */
    public Content publishContent(int version, File folder, JSONObject changelog, JSONObject training) throws IOException
    {
        Map<String, byte[]> files = new TreeMap<>();
        for (File file : Files.walk(folder.toPath()).map(p -> p.toFile()).filter(File::isFile).toArray(File[]::new))
            files.put(folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'), Files.readAllBytes(file.toPath()));
        return publishContent(version, files, changelog, training);
    }

    /** Publishes a content version; the manifest offers the highest version published. */
    public synchronized Content publishContent(int version, Map<String, byte[]> files, JSONObject changelog, JSONObject training)
    {
        Content content = new Content(version, new TreeMap<>(files));
        content.files.remove("assets_data.json");
        content.changelog = changelog != null ? changelog : new JSONObject();
        content.training = training != null ? training : obj("defaultLanguageCode", "en", "availableLanguagesCodes", new JSONArray().put("en").put("fr"));
        contents.put(version, content);
        return content;
    }

    public synchronized List<Call> calls() { return new ArrayList<>(calls); }

    /**
     * Sends a signed API request, as another player of the given user and learner ids would (either
     * may be null). path is relative to /api/, e.g. "duel/s5/start".
     */
    public Reply call(String method, String path, String body, String userId, String learnerId) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(apiURL() + path).openConnection();
        connection.setRequestMethod(method);
        String rts = "" + System.currentTimeMillis() / 1000;
        connection.setRequestProperty("X-TOM-RTS", rts);
        connection.setRequestProperty("X-TOM-API-HASH", apiHash(rts));
        connection.setRequestProperty("X-TOM-APP", APP_ID);
        connection.setRequestProperty("Content-Type", "application/json");
        if (userId != null) connection.setRequestProperty("X-TOM-USER-ID", userId);
        if (learnerId != null) connection.setRequestProperty("X-TOM-LEARNER-ID", learnerId);
        if (!method.equals("GET"))
        {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) { out.write((body == null ? "" : body).getBytes(StandardCharsets.UTF_8)); }
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new Reply(status, in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8));
    }

    /** The X-TOM-API-HASH the client sends with X-TOM-RTS: SHA-256, lower-case hex, of key + rts + app id. */
    public static String apiHash(String rts)
    {
        return hex("SHA-256", (API_KEY + rts + APP_ID).getBytes(StandardCharsets.UTF_8));
    }
    //#endregion

    //#region HTTP

    private void handle(HttpExchange exchange) throws IOException
    {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        Call call = null;
        try
        {
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            byte[] in = readAll(exchange.getRequestBody());
            call = new Call(exchange.getRequestMethod(), path, exchange.getRequestURI().getQuery(), text(in));
            synchronized (this)
            {
                calls.add(call);
            }
            Object answer;
            if (path.startsWith("/content/v"))
            {
                answer = contentFile(path.substring("/content/v".length()));
                type = "application/octet-stream";
            } else if (path.matches("/api/user/[^/]+/avatar") && call.method.equals("GET"))
            {
                answer = avatar(path.split("/")[3]);
                type = "image/jpeg";
            } else
            {
                checkHash(exchange);
                if (path.startsWith("/api/"))
                    answer = api(call, path.substring(5).split("/"), exchange);
                else if (path.matches("/content/app/[^/]+/manifest"))
                    answer = manifest();
                else
                    throw new Fail(404, "no such path");
            }
            out = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Fail e)
        {
            status = e.status;
            out = obj("meta", obj("status", e.status, "msg", e.getMessage())).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e)
        {
            e.printStackTrace();
            status = e instanceof org.json.JSONException ? 400 : 500;
            out = obj("meta", obj("status", status, "msg", String.valueOf(e))).toString().getBytes(StandardCharsets.UTF_8);
        }
        if (call != null) call.status = status;
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private void checkHash(HttpExchange exchange)
    {
        String rts = exchange.getRequestHeaders().getFirst("X-TOM-RTS");
        String hash = exchange.getRequestHeaders().getFirst("X-TOM-API-HASH");
        if (rts == null || hash == null || !hash.equals(apiHash(rts)))
            throw new Fail(403, "wrong or missing X-TOM-API-HASH");
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    /** Bodies are UTF-8, except two PUTs that the client sends in ISO-8859-1. */
    private static String text(byte[] bytes)
    {
        try
        {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e)
        {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    private static JSONObject body(Call call) throws JSONException
    {
        return call.body.trim().isEmpty() ? new JSONObject() : new JSONObject(call.body);
    }

    private static String hex(String algorithm, byte[] bytes)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject response(Object value)
    {
        return obj("response", value);
    }

    /** A JSON object from key, value pairs. */
    static JSONObject obj(Object... pairs)
    {
        try
        {
            JSONObject object = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
            return object;
        } catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }
    //#endregion

    //#region API

    private synchronized Object api(Call call, String[] p, HttpExchange exchange) throws JSONException
    {
        if (p.length == 1 && p[0].equals("auth") && call.method.equals("POST")) return auth(body(call));
        if (p.length == 3 && p[0].equals("user") && p[1].equals("reset") && p[2].equals("password") && call.method.equals("POST")) return resetPassword(call.query);
        if (p.length == 1 && p[0].equals("user") && call.method.equals("POST")) return createUser(body(call));
        if (p.length == 2 && p[0].equals("user") && call.method.equals("PUT")) return renameUser(userById(p[1]), body(call));
        if (p.length == 1 && p[0].equals("session") && call.method.equals("POST")) return uploadSessions(new JSONArray(call.body), exchange.getRequestHeaders().getFirst("X-TOM-LEARNER-ID"));
        if (p.length == 3 && p[0].equals("app") && p[2].equals("config") && call.method.equals("GET")) return config();
        if (p.length == 3 && p[0].equals("duel") && p[2].equals("start") && call.method.equals("POST")) return startDuel(p[1], exchange.getRequestHeaders().getFirst("X-TOM-LEARNER-ID"));
        if (p[0].equals("user") && p.length >= 3)
        {
            User user = userById(p[1]);
            switch (call.method + " " + p[2] + " " + p.length)
            {
                case "PUT avatar 3": return uploadAvatar(user, body(call));
                case "PUT friend 3": return addFriend(user, body(call));
                case "PUT unfriend 3": return removeFriend(user, body(call));
                case "GET checkaccess 4": if (!user.access) throw new Fail(401, "access expired"); return response(obj("access", true));
            }
        }
        if (p[0].equals("learner") && p.length >= 3)
        {
            Learner learner = learnerById(p[1]);
            switch (call.method + " " + p[2] + " " + p.length)
            {
                case "GET config 3": return config();
                case "GET data 3": return learnerData(learner);
                case "PUT appdata 3": learner.appdata = body(call).optJSONObject("appdata") != null ? body(call).optJSONObject("appdata") : new JSONObject(); return response(new JSONObject());
                case "POST pushconfig 3": return pushConfig(learner, body(call));
                case "GET ranking 3": return ranking(learner);
                case "GET duels 3": return duels(learner);
                case "GET friends 3": return friends(learner);
                case "GET randomopponent 3": return randomOpponent(learner);
                case "POST poke 4": return poke(learner, learnerById(p[3]));
                case "GET duelstats 3": return duelStats(learner);
            }
        }
        throw new Fail(404, "no such endpoint: " + call.method + " " + call.path);
    }

    private Object auth(JSONObject body)
    {
        User user = userByLogin(body.optString("login"));
        if (user == null || user.password == null || !user.password.equals(body.optString("password")))
            throw new Fail(401, "wrong credentials");
        return response(obj("userId", user.id, "learnerId", user.learner.id));
    }

    private Object resetPassword(String query)
    {
        String login = null;
        for (String pair : query == null ? new String[0] : query.split("&"))
            if (pair.startsWith("login=")) login = pair.substring(6);
        User user = userByLogin(login);
        if (user == null) throw new Fail(404, "user not found");
        return response(obj("email", user.email != null ? user.email : ""));
    }

    private Object createUser(JSONObject body)
    {
        String login = body.optString("login").trim();
        if (login.isEmpty()) throw new Fail(400, "empty login");
        if (userByLogin(login) != null) throw new Fail(409, "login taken");
        User user = addAccount(login, null, null);
        return response(obj("userId", user.id, "learnerId", user.learner.id));
    }

    private Object renameUser(User user, JSONObject body)
    {
        String login = body.optString("login").trim();
        if (login.isEmpty()) throw new Fail(400, "empty login");
        User other = userByLogin(login);
        if (other != null && other != user) throw new Fail(409, "login taken");
        user.login = login;
        return response(obj("userId", user.id, "login", login));
    }

    private Object uploadAvatar(User user, JSONObject body) throws JSONException
    {
        user.avatar = Base64.getMimeDecoder().decode(body.getString("data"));
        user.avatarDigest = hex("MD5", user.avatar);
        return response(obj("avatarDigest", user.avatarDigest));
    }

    private synchronized byte[] avatar(String userId)
    {
        User user = userById(userId);
        if (user.avatar == null) throw new Fail(404, "no avatar");
        return user.avatar;
    }

    private Object addFriend(User user, JSONObject body)
    {
        User friend = userByLogin(body.optString("login"));
        if (friend == null) throw new Fail(404, "pseudo unknown");
        if (friend == user) throw new Fail(400, "own login");
        befriend(user, friend);
        return response(new JSONObject());
    }

    private Object removeFriend(User user, JSONObject body)
    {
        User friend = users.get(body.optString("friendId"));
        if (friend != null)
        {
            user.friends.remove(friend);
            friend.friends.remove(user);
        }
        return response(new JSONObject());
    }

    private void befriend(User a, User b)
    {
        a.friends.add(b);
        b.friends.add(a);
    }

    private Object config()
    {
        return response(obj("activities", new JSONArray(activities)));
    }

    private Object learnerData(Learner learner)
    {
        JSONArray friends = new JSONArray();
        for (User friend : learner.user.friends)
            friends.put(obj("id", friend.id, "login", friend.login));
        JSONObject user = obj("id", learner.user.id, "login", learner.user.login, "avatarDigest", learner.user.avatarDigest, "friends", friends);
        return response(obj("user", user, "points", obj("total", learner.points), "appdata", learner.appdata));
    }

    private Object pushConfig(Learner learner, JSONObject body)
    {
        JSONObject device = body.optJSONObject("adddevice");
        if (device != null && !learner.pushTokens.contains(device.optString("token")))
            learner.pushTokens.add(device.optString("token"));
        return response(new JSONObject());
    }

    /** Learners that have a pseudo, best points first. */
    private List<Learner> ranked()
    {
        List<Learner> list = new ArrayList<>();
        for (Learner learner : learners.values())
            if (learner.user.login != null && !learner.user.login.isEmpty()) list.add(learner);
        list.sort((a, b) -> b.points - a.points);
        return list;
    }

    /** The friends ranking: the learner and their friends, best points first. */
    private Object ranking(Learner learner)
    {
        List<Learner> ranked = ranked();
        ranked.removeIf(entry -> entry != learner && !learner.user.friends.contains(entry.user));
        JSONArray list = new JSONArray();
        for (Learner entry : ranked) list.put(card(entry));
        return response(obj("position", ranked.indexOf(learner) + 1, "list", list));
    }

    private Object friends(Learner learner)
    {
        JSONArray list = new JSONArray();
        for (User friend : learner.user.friends) list.put(card(friend.learner));
        return response(obj("list", list));
    }

    private Object randomOpponent(Learner learner)
    {
        List<Learner> others = ranked();
        others.remove(learner);
        if (others.isEmpty()) throw new Fail(404, "no opponent");
        return response(card(others.get(random.nextInt(others.size()))));
    }

    private Object poke(Learner learner, Learner target)
    {
        Long last = learner.pokes.get(target.id);
        if (last != null && now() - last < POKE_INTERVAL) throw new Fail(429, "too many pokes");
        learner.pokes.put(target.id, now());
        return response(new JSONObject());
    }

    private JSONObject card(Learner learner)
    {
        return obj("userId", learner.user.id, "learnerId", learner.id, "points", learner.points, "level", level(learner.points),
                "user", obj("id", learner.user.id, "login", learner.user.login, "avatarDigest", learner.user.avatarDigest));
    }

    /** The client's Learner.levelFromTotalScore. */
    static int level(int points)
    {
        int level = 1;
        for (int rest = points; rest > (int) Math.ceil(0.25f * level * level + 10f * level + 220f); level++)
            rest -= (int) Math.ceil(0.25f * level * level + 10f * level + 220f);
        return level;
    }

    /**
     * Each element adds its points to its learner. With opponentId (a learner id, or a user id) it
     * creates a duel whose id is this session's id; with hostSessionId (that id) it answers the duel.
     */
    private Object uploadSessions(JSONArray list, String headerLearnerId) throws JSONException
    {
        JSONArray sessionIds = new JSONArray();
        for (int i = 0; i < list.length(); i++)
        {
            JSONObject session = list.getJSONObject(i);
            String id = "s" + (++ids);
            sessionIds.put(id);
            Learner learner = learners.get(session.optString("learnerId", headerLearnerId));
            if (learner == null) learner = learners.get(headerLearnerId);
            if (learner == null) continue;
            JSONObject data = session.optJSONObject("data") != null ? session.optJSONObject("data") : new JSONObject();
            learner.points += data.optInt("points", 0);
            String opponentId = session.optString("opponentId", "");
            String hostSessionId = session.optString("hostSessionId", "");
            if (!hostSessionId.isEmpty())
            {
                Duel duel = duels.get(hostSessionId);
                if (duel != null && duel.opponent == learner && duel.answerData == null) duel.answerData = data;
            } else if (!opponentId.isEmpty())
            {
                Learner opponent = learners.containsKey(opponentId) ? learners.get(opponentId) : users.containsKey(opponentId) ? users.get(opponentId).learner : null;
                if (opponent == null || opponent == learner) continue;
                Duel duel = new Duel();
                duel.id = id;
                duel.host = learner;
                duel.opponent = opponent;
                duel.hostData = data;
                duel.expires = now() + DUEL_LIFETIME;
                duels.put(id, duel);
            }
        }
        return response(obj("sessionIds", sessionIds));
    }

    /** Received: duels this learner must answer (started ones too, they answer 409); sent: duels waiting for the opponent. */
    private Object duels(Learner learner)
    {
        JSONArray received = new JSONArray(), sent = new JSONArray();
        for (Duel duel : duels.values())
        {
            if (duel.answerData != null || duel.expires <= now()) continue;
            if (duel.opponent == learner) received.put(duelJSON(duel, duel.host));
            if (duel.host == learner) sent.put(duelJSON(duel, duel.opponent));
        }
        return response(obj("received", received, "sent", sent));
    }

    private JSONObject duelJSON(Duel duel, Learner opponent)
    {
        return obj("id", duel.id, "hostSessionId", duel.id, "remaining", (int) Math.max(0, duel.expires - now()),
                "started", duel.started, "opponent", card(opponent), "data", duel.hostData);
    }

    private Object startDuel(String duelId, String learnerId)
    {
        Duel duel = duels.get(duelId);
        if (duel == null) throw new Fail(404, "no such duel");
        if (learnerId != null && !learnerId.equals(duel.opponent.id)) throw new Fail(403, "not the duel's opponent");
        if (duel.expires <= now()) throw new Fail(406, "duel expired");
        if (duel.started || duel.answerData != null) throw new Fail(409, "duel already started");
        duel.started = true;
        return response(duelJSON(duel, duel.host));
    }

    /** Answered duels of this learner, by the result the answering player uploaded (the opposite for the host). */
    private Object duelStats(Learner learner)
    {
        int total = 0, win = 0, loss = 0, draw = 0;
        for (Duel duel : duels.values())
        {
            if (duel.answerData == null || (duel.host != learner && duel.opponent != learner)) continue;
            JSONObject duelData = duel.answerData.optJSONObject("duelData");
            String result = duelData == null ? "" : duelData.optString("result");
            if (duel.host == learner) result = result.equals("win") ? "lose" : result.equals("lose") ? "win" : result;
            total++;
            if (result.equals("win")) win++;
            else if (result.equals("lose")) loss++;
            else draw++;
        }
        return response(obj("total", total, "win", win, "loss", loss, "draw", draw));
    }

    private long now() { return System.currentTimeMillis() / 1000 + clockOffset; }

    private User userByLogin(String login)
    {
        for (User user : users.values())
            if (user.login != null && user.login.equalsIgnoreCase(login)) return user;
        return null;
    }

    private User userById(String id)
    {
        User user = users.get(id);
        if (user == null) throw new Fail(404, "no such user");
        return user;
    }

    private Learner learnerById(String id)
    {
        Learner learner = learners.get(id);
        if (learner == null) throw new Fail(404, "no such learner");
        return learner;
    }
    //#endregion

    //#region Content

    /** The newest content version; updateSize is the size of all its files. */
    private synchronized Object manifest()
    {
        if (contents.isEmpty()) return response(obj("version", 0));
        Content content = contents.lastEntry().getValue();
        JSONArray assets = new JSONArray();
        long size = 0;
        for (Map.Entry<String, byte[]> file : content.files.entrySet())
        {
            assets.put(obj("file", file.getKey(), "md5", hex("MD5", file.getValue()), "size", file.getValue().length));
            size += file.getValue().length;
        }
        return response(obj("version", content.version, "requiredPlatformVersion", content.requiredPlatformVersion, "rootURL", contentURL() + "v" + content.version,
                "updateSize", size, "assets", assets, "changelog", content.changelog, "training", content.training));
    }

    /** {version}/{file}: a file of a published version. */
    private synchronized byte[] contentFile(String rest)
    {
        int slash = rest.indexOf('/');
        Content content = slash > 0 && rest.substring(0, slash).matches("\\d+") ? contents.get(Integer.parseInt(rest.substring(0, slash))) : null;
        byte[] file = content == null ? null : content.files.get(rest.substring(slash + 1));
        if (file == null) throw new Fail(404, "no such file");
        return file;
    }
    //#endregion
}
