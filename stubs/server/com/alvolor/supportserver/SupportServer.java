// Support-service replacement (the outside chat/FAQ service can't be had here): a small working
// server for tests and for running alone. HTTP (JDK HttpServer): the signed API under /api that
// ServerApiHelper calls, the FAQ pages, uploaded media and the agent's calls under /agent.
// Socket.IO (netty-socketio): socketInfo, typing, deviceBackgroundState and message (text, photo,
// video, whole or chunk by chunk). All state is kept in memory; app info, keys and FAQs come from
// stubs/server/supportserver-data.json.
package com.alvolor.supportserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.ExceptionListenerAdapter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves one app read from a JSON file: start opens HTTP on the given port and Socket.IO on the
 * next (free ports for 0), and HTTP requests are routed by path prefix, failures becoming a JSON
 * error with a status. API calls need a hash equal to the HMAC of their sorted parameters under
 * the private key; socket events need one under the app key. Device and agent messages pass
 * through store, which stamps strictly increasing timestamps under the instance lock; agent
 * messages also go to every socket the device bound via socketInfo. Chunked media is joined per
 * device and sid until progressState 3.
 */
public class SupportServer {
    static final ObjectMapper JSON = new ObjectMapper();
    static final String HOST = "127.0.0.1";

    final Map<String, Object> data;
    final String bundleId, privateKey, appKey, agentName;
    final List<Map<String, Object>> faqs;
    final int pageSize;
    HttpServer http;
    SocketIOServer io;
    int httpPort, ioPort;
    long lastTimestamp;

    final Map<String, List<Map<String, Object>>> messages = new ConcurrentHashMap<>();
    final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    final Map<String, List<Map<String, Object>>> events = new ConcurrentHashMap<>();
    final Map<Integer, int[]> votes = new ConcurrentHashMap<>();
    final Map<String, Boolean> background = new ConcurrentHashMap<>();
    final Map<String, Integer> typing = new ConcurrentHashMap<>(), pushOpens = new ConcurrentHashMap<>();
    final Map<String, String> pushLinked = new ConcurrentHashMap<>();
    final Map<String, Set<SocketIOClient>> sockets = new ConcurrentHashMap<>();
    final Map<String, ByteArrayOutputStream> uploads = new ConcurrentHashMap<>();
    final List<Object[]> media = Collections.synchronizedList(new ArrayList<>());
    final List<String> log = Collections.synchronizedList(new ArrayList<>());

    @SuppressWarnings("unchecked")
    SupportServer(File dataFile) throws IOException {
        data = JSON.readValue(dataFile, Map.class);
        bundleId = (String) data.get("bundleId");
        privateKey = (String) data.get("privateKey");
        appKey = (String) data.get("appKey");
        agentName = (String) data.get("agentName");
        faqs = (List<Map<String, Object>>) data.get("faqs");
        pageSize = ((Number) data.get("oldMessagesPageSize")).intValue();
    }

    /** Starts on 127.0.0.1: HTTP on {@code port} and Socket.IO on port + 1; 0 takes two free ports. */
    public static SupportServer start(int port) throws IOException {
        String path = System.getProperty("supportserver.data", "stubs/server/supportserver-data.json");
        SupportServer s = new SupportServer(new File(path));
        s.http = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        s.httpPort = s.http.getAddress().getPort();
        if (port != 0) {
            s.ioPort = port + 1;
        } else {
            try (ServerSocket free = new ServerSocket(0, 0, java.net.InetAddress.getByName(HOST))) {
                s.ioPort = free.getLocalPort();
            }
        }
        s.startSocketIo();
        s.print("started: api " + s.apiUrl() + ", socket " + s.socketUrl());
        return s;
    }

    public String apiUrl() { return "http://" + HOST + ":" + httpPort + "/api"; }

    public String socketUrl() { return "http://" + HOST + ":" + ioPort; }

    public String baseUrl() { return "http://" + HOST + ":" + httpPort; }

    public void stop() {
        io.stop();
        http.stop(0);
        print("stopped");
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
    }

    // ---------------------------------------------------------------- keyed hash (HashUtils)

    /** HMAC-SHA256 (lowercase hex) of "k1=v1&k2=v2..." in key order, leaving out hash and binary fields. */
    public static String sign(Map<String, ?> params, String key) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> e : new TreeMap<>(params).entrySet()) {
            String k = e.getKey();
            if (k.equals("hash") || k.equals("binaryImage") || k.equals("binaryVideo")) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(k).append('=').append(e.getValue() == null ? "" : String.valueOf(e.getValue()));
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    static class Fail extends Exception {
        final int code;
        Fail(int code, String text) { super(text); this.code = code; }
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> p = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Object answer;
            if (path.startsWith("/api/")) answer = api(path.substring(5), p);
            else if (path.startsWith("/agent/")) answer = agent(path.substring(7), p);
            else if (path.startsWith("/faq/")) {
                answer = faq(path.substring(5).split("/")[0]).get("html");
                type = "text/html; charset=utf-8";
            } else if (path.startsWith("/media/")) {
                Object[] m = mediaItem(path.substring(7));
                type = (String) m[0];
                answer = m[1];
            } else throw new Fail(404, "unknown path");
            body = answer instanceof byte[] ? (byte[]) answer
                    : answer instanceof String ? ((String) answer).getBytes(StandardCharsets.UTF_8) : JSON.writeValueAsBytes(answer);
        } catch (Fail f) {
            code = f.code;
            body = JSON.writeValueAsBytes(Map.of("error", f.getMessage()));
        } catch (Exception e) {
            code = 500;
            body = JSON.writeValueAsBytes(Map.of("error", String.valueOf(e)));
        }
        print("HTTP GET " + path + " " + p + " -> " + code + " "
                + (type.startsWith("application/json") ? new String(body, StandardCharsets.UTF_8) : type + ", " + body.length + " bytes"));
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String need(Map<String, String> p, String name) throws Fail {
        if (p.get(name) == null) throw new Fail(400, "missing parameter " + name);
        return p.get(name);
    }

    static long number(Map<String, String> p, String name) throws Fail {
        try {
            return Long.parseLong(need(p, name));
        } catch (NumberFormatException e) {
            throw new Fail(400, "bad parameter " + name);
        }
    }

    static final Map<String, Object> OK = Map.of("success", true);

    @SuppressWarnings("unchecked")
    Object api(String path, Map<String, String> p) throws Exception {
        if (!sign(p, privateKey).equals(p.get("hash"))) throw new Fail(403, "invalid hash");
        if (!bundleId.equals(p.get("bundleId"))) throw new Fail(404, "unknown app");
        switch (path) {
            case "user/updateUser":
                users.put(need(p, "deviceId"), JSON.readValue(need(p, "metaData"), Map.class));
                return OK;
            case "deviceApp/getAppInfo":
                return data.get("appInfo");
            case "deviceChat/getNewMessages": {
                long t = number(p, "startTimestamp");
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> m : messages(need(p, "deviceId"))) if (timestamp(m) >= t) out.add(m);
                return out;
            }
            case "deviceChat/getOldMessages": {
                long t = number(p, "timestamp");
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> m : messages(need(p, "deviceId"))) if (timestamp(m) < t) out.add(m);
                return out.subList(Math.max(0, out.size() - pageSize), out.size());
            }
            case "deviceChat/ratingConversation": {
                long t = number(p, "messageTime");
                int survey = (int) number(p, "chatSurvey");
                synchronized (this) {
                    for (Map<String, Object> m : list(need(p, "deviceId"))) {
                        if (timestamp(m) == t) {
                            m.put("chatSurvey", survey);
                            return new LinkedHashMap<>(m);
                        }
                    }
                }
                throw new Fail(404, "no such message");
            }
            case "deviceEvent/addEvent": {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("eventName", need(p, "eventName"));
                e.put("metaData", JSON.readValue(need(p, "metaData"), Map.class));
                e.put("time", System.currentTimeMillis());
                events.computeIfAbsent(need(p, "deviceId"), k -> Collections.synchronizedList(new ArrayList<>())).add(e);
                return OK;
            }
            case "devicePush/linkDevice":
                pushLinked.put(need(p, "deviceId"), need(p, "isPushEnabled"));
                return OK;
            case "devicePush/openPush":
                pushOpens.merge(need(p, "deviceId"), 1, Integer::sum);
                return OK;
            case "deviceFaq/getFaqDeviceInfo": {
                need(p, "deviceId");
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> f : faqs) {
                    out.add(Map.of("appFaqId", f.get("appFaqId"), "title", f.get("question")));
                }
                return out;
            }
            case "deviceFaq/checkFaqData":
                return Map.of("count", faqs.size(), "updateTime", data.get("faqUpdateTime"));
            case "deviceFaq/addHelpfulVote": {
                int id = (int) number(p, "appFaqId");
                faq(String.valueOf(id));
                int[] v = votes.computeIfAbsent(id, k -> new int[2]);
                synchronized (v) {
                    v["1".equals(need(p, "state")) ? 0 : 1]++;
                    return Map.of("appFaqId", id, "helpful", v[0], "notHelpful", v[1]);
                }
            }
            default:
                throw new Fail(404, "unknown path");
        }
    }

    Map<String, Object> faq(String id) throws Fail {
        for (Map<String, Object> f : faqs) if (String.valueOf(f.get("appFaqId")).equals(id)) return f;
        throw new Fail(404, "no such faq");
    }

    Object[] mediaItem(String name) throws Fail {
        try {
            return media.get(Integer.parseInt(name.substring(0, name.indexOf('.'))) - 1);
        } catch (RuntimeException e) {
            throw new Fail(404, "no such media");
        }
    }

    Object agent(String path, Map<String, String> p) throws Fail {
        switch (path) {
            case "reply": return agentReply(need(p, "deviceId"), need(p, "text"), p.getOrDefault("name", agentName));
            case "typing": return agentTyping(need(p, "deviceId"), p.getOrDefault("accountName", agentName));
            case "askRating": return postAskRating(need(p, "deviceId"));
            case "survey": return postSurvey(need(p, "deviceId"));
            case "messages": return messages(need(p, "deviceId"));
            case "state": return Map.of("users", users, "events", events, "helpfulVotes", votes, "background", background,
                    "typing", typing, "pushLinked", pushLinked, "pushOpens", pushOpens);
            default: throw new Fail(404, "unknown path");
        }
    }

    // ---------------------------------------------------------------- Socket.IO

    @SuppressWarnings({"unchecked", "rawtypes"})
    void startSocketIo() {
        Configuration c = new Configuration();
        c.setHostname(HOST);
        c.setPort(ioPort);
        c.setMaxFramePayloadLength(8 << 20);
        c.setMaxHttpContentLength(8 << 20);
        c.getSocketConfig().setReuseAddress(true);
        c.setExceptionListener(new ExceptionListenerAdapter() {
            @Override
            public void onEventException(Exception e, List<Object> args, SocketIOClient client) {
                print("IO event error " + e);
            }

            @Override
            public boolean exceptionCaught(ChannelHandlerContext ctx, Throwable e) {
                print("IO error " + e);
                return true;
            }

            @Override
            public void onAuthException(Throwable e, SocketIOClient client) {
                print("IO auth error " + e);
            }
        });
        io = new SocketIOServer(c);
        try { // the default initializer being replaced below owns a timer: stop it (else netty reports a leak)
            java.lang.reflect.Field f = SocketIOServer.class.getDeclaredField("pipelineFactory"), t = SocketIOChannelInitializer.class.getDeclaredField("scheduler");
            f.setAccessible(true);
            t.setAccessible(true);
            ((com.corundumstudio.socketio.scheduler.CancelableScheduler) t.get(f.get(io))).shutdown();
        } catch (ReflectiveOperationException e) {
            print("IO " + e);
        }
        io.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(WEB_SOCKET_TRANSPORT, "binaryJoin", new BinaryJoin());
            }
        });
        io.addEventListener("socketInfo", Map.class, (client, d, ack) -> {
            boolean ok = signed(d);
            if (ok) sockets.computeIfAbsent(str(d.get("deviceId")), k -> ConcurrentHashMap.newKeySet()).add(client);
            print("IO socketInfo " + d + (ok ? " -> bound " + client.getSessionId() : " -> invalid hash, ignored"));
        });
        io.addEventListener("typing", Map.class, (client, d, ack) -> {
            boolean ok = signed(d);
            if (ok) typing.merge(str(d.get("deviceId")), 1, Integer::sum);
            print("IO typing " + d + (ok ? "" : " -> invalid hash, ignored"));
        });
        io.addEventListener("deviceBackgroundState", Map.class, (client, d, ack) -> {
            boolean ok = signed(d);
            if (ok) background.put(str(d.get("deviceId")), Boolean.parseBoolean(str(d.get("isBackground"))));
            print("IO deviceBackgroundState " + d + (ok ? "" : " -> invalid hash, ignored"));
        });
        io.addEventListener("message", Map.class, (client, d, ack) -> {
            Map<String, Object> answer = onMessage(d);
            print("IO message " + brief(d) + " -> ack " + answer);
            ack.sendAckData(answer);
        });
        io.addDisconnectListener(client -> sockets.values().forEach(set -> set.remove(client)));
        io.start();
    }

    /**
     * netty-socketio 2.0.14 mis-reads binary attachments sent over websocket (base64 with line
     * breaks, frames starting with 0x00 taken for string packets), so each binary event
     * ("45<n>-...", then n binary frames) is joined here into a plain event ("42...") whose
     * placeholders are replaced by the attachments as base64 strings.
     */
    static class BinaryJoin extends ChannelInboundHandlerAdapter {
        static final Pattern HEAD = Pattern.compile("45(\\d+)-(.*)", Pattern.DOTALL);
        static final Pattern HOLDER = Pattern.compile("\\{\"_placeholder\":true,\"num\":(\\d+)\\}|\\{\"num\":(\\d+),\"_placeholder\":true\\}");
        String pending;
        final List<String> parts = new ArrayList<>();
        int count;

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (msg instanceof TextWebSocketFrame) {
                Matcher m = HEAD.matcher(((TextWebSocketFrame) msg).text());
                if (m.matches()) {
                    ((TextWebSocketFrame) msg).release();
                    pending = "42" + m.group(2);
                    count = Integer.parseInt(m.group(1));
                    parts.clear();
                    return;
                }
            } else if (msg instanceof BinaryWebSocketFrame && pending != null) {
                ByteBuf in = ((BinaryWebSocketFrame) msg).content();
                byte[] bytes = new byte[in.readableBytes()];
                in.readBytes(bytes);
                ((BinaryWebSocketFrame) msg).release();
                parts.add(Base64.getEncoder().encodeToString(bytes));
                if (parts.size() < count) return;
                Matcher m = HOLDER.matcher(pending);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, "\"" + parts.get(Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(2))) + "\"");
                m.appendTail(sb);
                pending = null;
                ctx.fireChannelRead(new TextWebSocketFrame(sb.toString()));
                return;
            }
            ctx.fireChannelRead(msg);
        }
    }

    boolean signed(Map<String, Object> d) {
        return sign(d, appKey).equals(d.get("hash"));
    }

    Map<String, Object> onMessage(Map<String, Object> d) throws IOException {
        if (!signed(d)) return Map.of("error", "invalid hash");
        String device = str(d.get("deviceId"));
        boolean photo = d.containsKey("binaryImage"), video = d.containsKey("binaryVideo");
        Map<String, Object> m = message(device, "client", str(d.get("userName")),
                photo ? "photo" : video ? "video" : "text", str(d.get("message")));
        m.put("sid", d.get("sid"));
        String url = null;
        if (photo || video) {
            byte[] bytes = bytes(d.get(photo ? "binaryImage" : "binaryVideo"));
            if (d.get("progressState") != null) {
                String key = device + "/" + d.get("sid");
                int state = Integer.parseInt(str(d.get("progressState")));
                if (state == 1) uploads.remove(key);
                ByteArrayOutputStream upload = uploads.computeIfAbsent(key, k -> new ByteArrayOutputStream());
                upload.write(bytes);
                if (state != 3) return Map.of("receiveNext", true);
                uploads.remove(key);
                bytes = upload.toByteArray();
            }
            String type = str(d.get(photo ? "imageType" : "videoType"));
            media.add(new Object[]{type.contains("/") ? type : "application/octet-stream", bytes});
            String ext = type.isEmpty() ? "bin" : type.substring(type.indexOf('/') + 1).replace("jpeg", "jpg");
            url = baseUrl() + "/media/" + media.size() + "." + ext;
            m.put(photo ? "imageUrl" : "videoUrl", url);
            m.put("mediaType", type);
        }
        store(device, m);
        Map<String, Object> ack = new LinkedHashMap<>();
        ack.put("timestamp", m.get("timestamp"));
        if (video) ack.put("video", url);
        return ack;
    }

    static byte[] bytes(Object v) {
        return v instanceof byte[] ? (byte[]) v : Base64.getDecoder().decode(str(v));
    }

    static String str(Object v) {
        return v == null ? "" : String.valueOf(v);
    }

    static long timestamp(Map<String, Object> m) {
        return ((Number) m.get("timestamp")).longValue();
    }

    static String brief(Map<String, Object> d) {
        Map<String, Object> b = new LinkedHashMap<>(d);
        for (String k : new String[]{"binaryImage", "binaryVideo"})
            if (b.containsKey(k)) b.put(k, "<" + bytes(b.get(k)).length + " bytes>");
        return b.toString();
    }

    // ---------------------------------------------------------------- message store and agent side

    Map<String, Object> message(String device, String senderType, String senderName, String type, String text) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("timestamp", 0L);
        m.put("sid", 0L);
        m.put("bundleId", bundleId);
        m.put("deviceId", device);
        m.put("senderType", senderType);
        m.put("senderName", senderName);
        m.put("type", type);
        m.put("message", text);
        return m;
    }

    List<Map<String, Object>> list(String device) {
        return messages.computeIfAbsent(device, k -> new ArrayList<>());
    }

    synchronized void store(String device, Map<String, Object> m) {
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        m.put("timestamp", lastTimestamp);
        list(device).add(m);
    }

    Map<String, Object> post(String device, Map<String, Object> m) {
        store(device, m);
        Map<String, Object> copy = new LinkedHashMap<>(m);
        for (SocketIOClient c : sockets.getOrDefault(device, Set.of())) c.sendEvent("message", copy);
        print("IO -> " + device + " message " + copy);
        return copy;
    }

    public Map<String, Object> agentReply(String deviceId, String text) {
        return agentReply(deviceId, text, agentName);
    }

    public Map<String, Object> agentReply(String deviceId, String text, String name) {
        return post(deviceId, message(deviceId, "agent", name, "text", text));
    }

    public Map<String, Object> agentTyping(String deviceId, String accountName) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("accountName", accountName);
        t.put("bundleId", bundleId);
        t.put("deviceId", deviceId);
        for (SocketIOClient c : sockets.getOrDefault(deviceId, Set.of())) c.sendEvent("typing", t);
        print("IO -> " + deviceId + " typing " + t);
        return t;
    }

    public Map<String, Object> postAskRating(String deviceId) {
        Map<String, Object> m = message(deviceId, "system", "", "askRating", "");
        m.put("state", 1);
        return post(deviceId, m);
    }

    public Map<String, Object> postSurvey(String deviceId) {
        Map<String, Object> m = message(deviceId, "system", "", "chatSurvey", "");
        m.put("chatSurvey", 0);
        return post(deviceId, m);
    }

    // ---------------------------------------------------------------- read-only views for tests

    public synchronized List<Map<String, Object>> messages(String deviceId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : messages.getOrDefault(deviceId, List.of())) out.add(Collections.unmodifiableMap(new LinkedHashMap<>(m)));
        return out;
    }

    public Map<String, Object> user(String deviceId) { return users.get(deviceId); }

    public List<Map<String, Object>> events(String deviceId) { return new ArrayList<>(events.getOrDefault(deviceId, List.of())); }

    public int[] helpfulVotes(int appFaqId) { return votes.getOrDefault(appFaqId, new int[2]).clone(); }

    public Boolean backgroundState(String deviceId) { return background.get(deviceId); }

    public int typingCount(String deviceId) { return typing.getOrDefault(deviceId, 0); }

    public int pushOpens(String deviceId) { return pushOpens.getOrDefault(deviceId, 0); }

    public String pushLinked(String deviceId) { return pushLinked.get(deviceId); }

    public int boundSockets(String deviceId) { return sockets.getOrDefault(deviceId, Set.of()).size(); }

    public byte[] mediaBytes(String url) {
        try {
            return (byte[]) mediaItem(url.substring(url.lastIndexOf('/') + 1))[1];
        } catch (Fail f) {
            return null;
        }
    }

    public List<String> requests() { return new ArrayList<>(log); }

    public String bundleId() { return bundleId; }

    public String privateKey() { return privateKey; }

    public String appKey() { return appKey; }

    void print(String line) {
        log.add(line);
        System.out.println("[support-server] " + line);
    }
}
