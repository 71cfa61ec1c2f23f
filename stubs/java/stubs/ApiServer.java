/*
 * Serves the app's calls from one in-memory JSON tree: the constructor loads it, registers routes
 * (a method plus a regex) in order and starts the server. handle() reads X-Uid, the query and the
 * JSON body, then runs the first route whose method matches and whose regex matches the whole
 * path. Such handlers run one at a time under the server's lock, so they change the state in
 * place. A missing route or an ApiError becomes a JSON "message" with that status, while /files/
 * paths skip routing and return the decoded bytes.
 */
package stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalterix.util.JacksonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement for the app's REST API server: a small HTTP server on a free port of 127.0.0.1, its
 * state seeded from api-data.json and kept in memory. It answers the paths the app calls, computing
 * each answer from its state and the request ("X-Uid" names the caller); unknown ids get 404.
 */
public class ApiServer {
    public final ObjectNode state;
    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();

    public ApiServer() throws IOException {
        state = (ObjectNode) JacksonUtils.mapper.readTree(ApiServer.class.getResourceAsStream("api-data.json"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);

        route("GET", "/user-profile/([^/]+)", req -> wrap("userProfile", user(req.arg(1))));
        route("GET", "/chat/thread/([^/]+)", req -> wrap("thread", threadFor(req.arg(1), req.uid)));
        route("POST", "/chat/thread/([^/]+)/member/([^/]+)", req -> {
            ObjectNode thread = thread(req.arg(1));
            user(req.arg(2));
            ArrayNode members = (ArrayNode) thread.get("membersUid");
            if (!contains(members, req.arg(2))) {
                if (thread.get("type").asInt() != 2) throw new ApiError(403, "This chat is private: only its members can invite you");
                members.add(req.arg(2));
                thread.put("membersCount", members.size());
            }
            return JacksonUtils.createObjectNode();
        });
        // ---- props (PropInfoManager, PropDownloader, PropLoopManager, P2AHelper) and community config ----
        route("GET", "/chat/props", req -> {
            String type = req.query.get("type");
            if (req.uid == null) throw new ApiError(401, "not signed in");
            boolean all = "facialoverlays".equals(type), noAvatar = "facialoverlays_without_avatar".equals(type);
            if (!all && !noAvatar && !"avatars".equals(type)) throw new ApiError(400, "no prop type " + type);
            ArrayNode list = JacksonUtils.mapper.createArrayNode();
            for (JsonNode set : state.get("propSets")) {
                boolean avatar = "avatar".equals(set.path("key").asText());
                if (avatar ? noAvatar : !all && !noAvatar) continue;
                ObjectNode copy = set.deepCopy();
                ArrayNode items = copy.putArray("items");
                for (JsonNode item : set.path("items")) {
                    // A user-made prop is listed to its maker alone.
                    if (!item.has("uid") || item.get("uid").asText().equals(req.uid)) items.add(item);
                }
                list.add(copy.put("count", items.size()));
                // A set kept without an item list goes out without one.
                if (!set.has("items")) copy.remove("items");
            }
            return wrap("propList", list);
        });
        // A creating prop's task moves one step (pending, running, success) each time it is polled.
        route("GET", "/chat/props/([^/]+)/task", req -> {
            ObjectNode prop = prop(req.arg(1));
            int status = prop.path("status").asInt();
            if (status == 1 || status == 2) prop.put("status", status + 1);
            if (status == 2) prop.put("targetUrl", "/chat/props/" + req.arg(1) + "/model");
            ObjectNode lite = JacksonUtils.createObjectNode().put("id", req.arg(1));
            lite.put("status", prop.path("status").asInt()).put("errorCode", prop.path("errorCode").asInt());
            return lite.set("targetUrl", prop.get("targetUrl"));
        });
        route("GET", "/chat/props/([^/]+)/model", req -> {
            JsonNode model = state.get("p2aModels").get(req.arg(1));
            if (prop(req.arg(1)).path("status").asInt() != 3 || model == null) throw new ApiError(404, "no model of " + req.arg(1));
            return model;
        });
        route("POST", "/chat/props/([^/]+)/delete", req -> {
            if (!prop(req.arg(1)).path("uid").asText().equals(req.uid)) throw new ApiError(403, "not the maker");
            for (JsonNode set : state.get("propSets")) {
                ArrayNode items = (ArrayNode) set.get("items");
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (items.get(i).get("id").asText().equals(req.arg(1))) items.remove(i);
                }
            }
            return JacksonUtils.createObjectNode();
        });
        route("GET", "/chat/props/controller/([^/]+)", req -> {
            JsonNode controller = state.get("controllers").get(req.arg(1));
            if (controller == null) throw new ApiError(404, "no controller " + req.arg(1));
            return controller;
        });
        route("GET", "/community/([^/]+)/config", req -> {
            JsonNode config = state.get("communities").get(req.arg(1));
            if (config == null) throw new ApiError(404, "no community " + req.arg(1));
            return wrap("configuration", config);
        });
        // ---- avatars made from a photo (prop picker) ----
        // A new P2A prop of the caller's, pending; the task path above moves it on as it is polled.
        // The photo is its preview and stands for the head made of it, beside the shared "p2aBase".
        route("POST", "/chat/props/p2a", req -> {
            if (req.uid == null) throw new ApiError(401, "not signed in");
            String photo = req.body == null ? "" : req.body.path("photo").asText();
            if (photo.isEmpty()) throw new ApiError(400, "no photo");
            ArrayNode avatars = null;
            for (JsonNode set : state.get("propSets")) {
                if ("avatar".equals(set.path("key").asText())) avatars = (ArrayNode) set.get("items");
            }
            String id = "a-" + req.uid + "-" + avatars.size();
            while (state.get("p2aModels").has(id)) id += "x";
            ((ObjectNode) state.get("files")).put("p2a/" + id + "/photo.png", photo).put("p2a/" + id + "/final.bundle", photo);
            ObjectNode model = ((ObjectNode) state.get("p2aBase")).deepCopy().put("final_bundle", "/files/p2a/" + id + "/final.bundle");
            ((ObjectNode) state.get("p2aModels")).set(id, model);
            ObjectNode prop = avatars.addObject().put("id", id).put("type", 1).put("uid", req.uid)
                    .put("sourceUrl", "/files/p2a/" + id + "/photo.png").put("status", 1).put("createdTime", now());
            prop.putObject("extensions").put("isAvatar", true).put("isBuiltin", false).put("isEditable", true);
            return wrap("prop", prop);
        });
        // Files (prop bundles, previews) from "files", base64 in the data file, served as raw bytes.
        server.createContext("/files/", ex -> {
            JsonNode file = state.get("files").get(ex.getRequestURI().getPath().substring("/files/".length()));
            byte[] out = file == null ? new byte[0] : file.binaryValue();
            ex.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });

        // chat thread screen: messages, and the 1-1 thread with a user
        route("GET", "/chat/thread/([^/]+)/message", req -> {
            ObjectNode thread = thread(req.arg(1));
            if (thread.get("type").asInt() != 2 && !contains((ArrayNode) thread.get("membersUid"), req.uid)) {
                throw new ApiError(403, "not a member of " + req.arg(1));
            }
            return wrap("messageList", messages(req.arg(1)));
        });
        route("POST", "/chat/thread/([^/]+)/message", req -> {
            if (!contains((ArrayNode) thread(req.arg(1)).get("membersUid"), req.uid)) {
                throw new ApiError(403, "not a member of " + req.arg(1));
            }
            ArrayNode messages = messages(req.arg(1));
            ObjectNode msg = JacksonUtils.createObjectNode();
            msg.put("messageId", req.arg(1) + "-" + (messages.size() + 1));
            msg.put("threadId", req.arg(1));
            msg.put("createdTime", now());
            msg.set("author", user(req.uid));
            msg.put("clientRefId", req.body.path("clientRefId").asText(null));
            msg.put("type", req.body.path("type").asInt());
            msg.put("content", req.body.path("content").asText(null));
            msg.put("mediaType", req.body.path("mediaType").asInt());
            msg.put("mediaValue", req.body.path("mediaValue").asText(null));
            if (!req.body.path("extensions").isNull() && !req.body.path("extensions").isMissingNode()) {
                msg.set("extensions", JacksonUtils.readAs(req.body.get("extensions").asText(), JsonNode.class));
            }
            messages.add(msg);
            return wrap("message", msg);
        });
        // A picked file or voice note (base64 "media", its local "name"), kept in "files" and served under /files/.
        route("POST", "/media/upload", req -> {
            if (req.uid == null) throw new ApiError(401, "not signed in");
            String media = req.body == null ? "" : req.body.path("media").asText();
            if (media.isEmpty()) throw new ApiError(400, "no media");
            ObjectNode files = (ObjectNode) state.get("files");
            String path = "media/" + files.size() + "/" + req.body.path("name").asText("media");
            files.put(path, media);
            return JacksonUtils.createObjectNode().put("mediaValue", "/files/" + path);
        });
        route("POST", "/chat/thread", req -> {
            String other = req.body.path("inviteeUid").asText();
            user(req.uid);
            user(other);
            ObjectNode threads = (ObjectNode) state.get("threads");
            for (JsonNode t : threads) {
                ArrayNode members = (ArrayNode) t.get("membersUid");
                if (t.get("type").asInt() == 0 && members.size() == 2 && contains(members, req.uid) && contains(members, other)) {
                    return wrap("thread", threadFor(t.get("threadId").asText(), req.uid));
                }
            }
            String id = "t" + threads.size();
            while (threads.has(id)) id += "x";
            ObjectNode t = threads.putObject(id);
            t.put("threadId", id);
            t.put("type", 0);
            t.put("uid", req.uid);
            t.put("title", user(other).path("nickname").asText());
            t.putArray("membersUid").add(req.uid).add(other);
            t.put("membersCount", 2);
            return wrap("thread", threadFor(id, req.uid));
        });
        // ---- channel overlay: flags in a channel, a thread's bulletin and its screening-room permission ----
        route("POST", "/flag", req -> {
            if (req.uid == null) throw new ApiError(401, "not signed in");
            thread(req.body.path("threadId").asText());
            ObjectNode flag = ((ObjectNode) req.body.deepCopy()).put("uid", req.uid).put("createdTime", now());
            (state.has("flags") ? (ArrayNode) state.get("flags") : state.putArray("flags")).add(flag);
            return flag;
        });
        route("POST", "/chat/thread/([^/]+)/bulletin", req -> {
            ObjectNode thread = thread(req.arg(1));
            if (!contains((ArrayNode) thread.get("membersUid"), req.uid)) throw new ApiError(403, "not a member of " + req.arg(1));
            if (req.body.path("content").asText("").isEmpty()) throw new ApiError(400, "an empty bulletin");
            ObjectNode bulletin = thread.putObject("bulletin").put("content", req.body.get("content").asText());
            return bulletin.put("uid", req.uid).put("createdTime", now());
        });
        route("POST", "/chat/thread/([^/]+)/screening-room-permission", req -> {
            ObjectNode thread = thread(req.arg(1));
            if (!contains((ArrayNode) thread.get("membersUid"), req.uid)) throw new ApiError(403, "not a member of " + req.arg(1));
            int action = req.body.path("action").asInt();
            if (action < 1 || action > 3) throw new ApiError(400, "no permission action " + action);
            ObjectNode ext = thread.has("extensions") ? (ObjectNode) thread.get("extensions") : thread.putObject("extensions");
            ext.putObject("screeningRoomPermission").put("action", action);
            return wrap("thread", threadFor(req.arg(1), req.uid));
        });
        // ---- channel screen (RtcMainActivity): inviting members into the channel, removing a member ----
        route("POST", "/chat/thread/([^/]+)/vvchat-invitation", req -> {
            ArrayNode members = (ArrayNode) thread(req.arg(1)).get("membersUid");
            if (!contains(members, req.uid)) throw new ApiError(403, "not a member of " + req.arg(1));
            ArrayNode invitations = state.has("invitations") ? (ArrayNode) state.get("invitations") : state.putArray("invitations");
            for (String uid : req.body.path("uids").asText().split(",")) {
                if (!contains(members, uid)) throw new ApiError(400, uid + " is not a member of " + req.arg(1));
                invitations.addObject().put("threadId", req.arg(1)).put("inviter", req.uid).put("invitee", uid)
                        .put("channelType", req.body.path("channelType").asInt());
            }
            return JacksonUtils.createObjectNode();
        });
        route("POST", "/chat/thread/([^/]+)/member/([^/]+)/kick", req -> {
            ObjectNode thread = thread(req.arg(1));
            if (!thread.get("uid").asText().equals(req.uid)) throw new ApiError(403, "only the owner removes members");
            ArrayNode members = (ArrayNode) thread.get("membersUid");
            for (int i = members.size() - 1; i >= 0; i--) {
                if (members.get(i).asText().equals(req.arg(2))) members.remove(i);
            }
            thread.put("membersCount", members.size());
            // This server and the RTC stand-in play one backend: the removed member leaves the channel too.
            RtcStandIn.removeParticipant(req.arg(1), req.arg(2));
            return JacksonUtils.createObjectNode();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- state ----

    public ObjectNode user(String uid) throws ApiError {
        JsonNode user = state.get("users").get(uid);
        if (user == null) throw new ApiError(404, "no user " + uid);
        return (ObjectNode) user;
    }

    public ObjectNode thread(String id) throws ApiError {
        JsonNode thread = state.get("threads").get(id);
        if (thread == null) throw new ApiError(404, "no thread " + id);
        return (ObjectNode) thread;
    }

    /**
     * The thread as the caller sees it: membershipStatus 1 when the caller is a member, 3 when the
     * caller's join request waits for approval (pendingUid), and the members' profiles (membersSummary).
     */
    public ObjectNode threadFor(String id, String uid) throws ApiError {
        ObjectNode thread = thread(id).deepCopy();
        boolean pending = thread.has("pendingUid") && contains((ArrayNode) thread.remove("pendingUid"), uid);
        thread.put("membershipStatus", contains((ArrayNode) thread.get("membersUid"), uid) ? 1 : pending ? 3 : 0);
        ArrayNode summary = thread.putArray("membersSummary");
        for (JsonNode member : thread.get("membersUid")) summary.add(user(member.asText()));
        thread.remove("membersUid");
        return thread;
    }

    public ObjectNode prop(String id) throws ApiError {
        for (JsonNode set : state.get("propSets")) {
            for (JsonNode item : set.get("items")) {
                if (item.get("id").asText().equals(id)) return (ObjectNode) item;
            }
        }
        throw new ApiError(404, "no prop " + id);
    }

    /**
     * A thread's messages, oldest first.
     */
    public ArrayNode messages(String threadId) {
        ObjectNode all = state.has("messages") ? (ObjectNode) state.get("messages") : state.putObject("messages");
        return all.has(threadId) ? (ArrayNode) all.get(threadId) : all.putArray(threadId);
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    public static boolean contains(ArrayNode array, String value) {
        for (JsonNode n : array) if (n.asText().equals(value)) return true;
        return false;
    }

    public static ObjectNode wrap(String key, JsonNode value) {
        ObjectNode o = JacksonUtils.createObjectNode();
        o.set(key, value);
        return o;
    }

    // ---- HTTP ----

    public interface Handler {
        JsonNode handle(Request req) throws ApiError;
    }

    public static class ApiError extends Exception {
        public final int status;

        public ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static class Request {
        public Matcher match;
        public String uid;
        public final Map<String, String> query = new HashMap<>();
        public JsonNode body;

        public String arg(int group) {
            return match.group(group);
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pattern), handler));
    }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        byte[] out;
        try {
            Request req = new Request();
            req.uid = ex.getRequestHeaders().getFirst("X-Uid");
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] kv = pair.split("=", 2);
                    req.query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            String bodyText = read(ex.getRequestBody());
            req.body = bodyText.isEmpty() ? null : JacksonUtils.mapper.readTree(bodyText);
            JsonNode answer = null;
            String path = ex.getRequestURI().getPath();
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (route.method.equals(ex.getRequestMethod()) && m.matches()) {
                    req.match = m;
                    synchronized (this) {
                        answer = route.handler.handle(req);
                    }
                    break;
                }
            }
            if (answer == null) throw new ApiError(404, "no path " + path);
            status = 200;
            out = answer.toString().getBytes("UTF-8");
        } catch (ApiError e) {
            status = e.status;
            out = wrap("message", JacksonUtils.mapper.getNodeFactory().textNode(e.getMessage())).toString().getBytes("UTF-8");
        }
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        ex.getResponseHeaders().set("Date", date.format(new Date()));
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
