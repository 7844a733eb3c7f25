// Stand-in for the talk channel server: the signed form-field HTTP API that DuduTalkChannelService declares
// (users, channels, online members, the speaking floor), the channel events it posts to the chat room of the
// channel through ChatRoomStandIn, and the UDP voice relay on 127.0.0.1:DuduTalkMyConfig.PORT.
package com.rallevel.talk.standin;

import com.google.gson.Gson;
import com.rallevel.talk.DuduTalkMyConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TalkServerStandIn {

    /** The floor is a lease: it lapses this long after it was taken or last renewed. */
    static final long FLOOR_LEASE_MS = 5000;

    private static final Gson GSON = new Gson();
    private final String mSecret;
    private final HttpServer mHttp;
    private final DatagramSocket mUdp;
    private final Thread mRelayThread = new Thread(this::relay, "talk-relay");

    // HTTP state, guarded by this
    private final Map<String, User> mUsers = new HashMap<>();          // user id -> user
    private final Map<String, String> mUserIds = new HashMap<>();      // appId + "/" + openId -> user id
    private final Map<String, String> mSessions = new HashMap<>();     // session token -> user id
    private final Map<String, Channel> mChannels = new HashMap<>();    // channel id -> channel
    private final Map<String, String> mGroupChannels = new HashMap<>(); // group id -> channel id
    private int mLastUserId;
    private int mLastChannelId;

    // relay state: channel id -> (user id -> address), and address -> {channel id, user id}
    private final Map<String, Map<String, InetSocketAddress>> mRelay = new ConcurrentHashMap<>();
    private final Map<SocketAddress, String[]> mRelayMembers = new ConcurrentHashMap<>();

    /** User fields as the app's DuduTalkOnlineUserInfo names them. */
    private static class User {
        String id, openId, avatar, nickName, appId, imToken;

        User withoutToken() {
            User copy = GSON.fromJson(GSON.toJson(this), User.class);
            copy.imToken = null;
            return copy;
        }
    }

    private static class Channel {
        final Set<String> online = new LinkedHashSet<>();
        String floor;
        long floorUntil;
    }

    /** A refused request: result and msg of the reply. */
    private static class Refusal extends Exception {
        final int result;

        Refusal(int result, String msg) {
            super(msg);
            this.result = result;
        }
    }

    private TalkServerStandIn(String secret) throws IOException {
        mSecret = secret;
        mUdp = new DatagramSocket(new InetSocketAddress("127.0.0.1", DuduTalkMyConfig.PORT));
        try {
            mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            mUdp.close();
            throw e;
        }
        mHttp.createContext("/", this::handle);
    }

    /** HTTP on 127.0.0.1 (a free port) and the UDP relay on 127.0.0.1:DuduTalkMyConfig.PORT. */
    public static TalkServerStandIn start(String secret) throws IOException {
        TalkServerStandIn server = new TalkServerStandIn(secret);
        server.mHttp.start();
        server.mRelayThread.setDaemon(true);
        server.mRelayThread.start();
        return server;
    }

    public int port() {
        return mHttp.getAddress().getPort();
    }

    public InetSocketAddress registered(String channelId, String userId) {
        Map<String, InetSocketAddress> members = mRelay.get(channelId);
        return members == null ? null : members.get(userId);
    }

    public synchronized String floorHolder(String channelId) {
        Channel channel = mChannels.get(channelId);
        return channel == null || System.currentTimeMillis() >= channel.floorUntil ? null : channel.floor;
    }

    public synchronized List<String> online(String channelId) {
        Channel channel = mChannels.get(channelId);
        return channel == null ? new ArrayList<>() : new ArrayList<>(channel.online);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> reply = new LinkedHashMap<>();
        try {
            Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Object data;
            synchronized (this) {
                data = call(exchange.getRequestURI().getPath(), fields);
            }
            reply.put("result", 0);
            reply.put("msg", "");
            reply.put("data", data);
        } catch (Refusal refusal) {
            reply.put("result", refusal.result);
            reply.put("msg", refusal.getMessage());
        }
        byte[] body = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object call(String path, Map<String, String> fields) throws Refusal {
        if (!sign(fields).equals(fields.get("sign"))) {
            throw new Refusal(1001, "签名错误");
        }
        if (path.equals("/sdk/beforeJoin")) {
            return beforeJoin(fields);
        }
        String userId = mSessions.get(fields.get("token"));
        if (userId == null) {
            throw new Refusal(1002, "登录已失效，请重新登录");
        }
        User user = mUsers.get(userId);
        String channelId = fields.containsKey("channelId") ? fields.get("channelId") : fields.get("id");
        Channel channel = mChannels.get(channelId);
        if (channel == null) {
            throw new Refusal(1003, "频道不存在");
        }
        long now = System.currentTimeMillis();
        switch (path) {
            case "/channel/join":
                channel.online.add(userId);
                post(channelId, "MSG:join", user);
                Map<String, Object> joined = new LinkedHashMap<>();
                joined.put("roleType", 0);
                joined.put("data", user.withoutToken());
                return joined;
            case "/channel-user/onlineUsers":
                List<Map<String, String>> members = new ArrayList<>();
                for (String id : channel.online) {
                    Map<String, String> member = new LinkedHashMap<>();
                    member.put("id", id);
                    member.put("nickName", mUsers.get(id).nickName);
                    member.put("avatar", mUsers.get(id).avatar);
                    members.add(member);
                }
                return members;
            case "/channel-user/speak":
                if (channel.floor != null && !channel.floor.equals(userId) && now < channel.floorUntil) {
                    throw new Refusal(1004, mUsers.get(channel.floor).nickName + " 正在说话");
                }
                channel.floor = userId;
                channel.floorUntil = now + FLOOR_LEASE_MS;
                post(channelId, "MSG:speak", user);
                return null;
            case "/channel-user/speaking":
            case "/channel-user/speakEnd":
                if (!userId.equals(channel.floor)) {
                    throw new Refusal(1005, "当前不是你在说话");
                }
                if (path.endsWith("speaking")) {
                    channel.floorUntil = now + FLOOR_LEASE_MS;
                } else {
                    channel.floor = null;
                    post(channelId, "MSG:speakEnd", user);
                }
                return null;
            case "/channel/quit":
                channel.online.remove(userId);
                if (userId.equals(channel.floor)) {
                    channel.floor = null;
                    post(channelId, "MSG:speakEnd", user);
                }
                post(channelId, "MSG:quit", user);
                return null;
            default:
                throw new Refusal(1006, "接口不存在");
        }
    }

    private Object beforeJoin(Map<String, String> fields) throws Refusal {
        String openId = fields.get("openId");
        String groupId = fields.get("groupId");
        if (openId == null || openId.isEmpty() || groupId == null || groupId.isEmpty()) {
            throw new Refusal(1007, "缺少参数");
        }
        String appId = fields.getOrDefault("appId", "");
        String userId = mUserIds.get(appId + "/" + openId);
        User user = userId == null ? null : mUsers.get(userId);
        if (user == null) {
            user = new User();
            user.id = String.valueOf(++mLastUserId);
            user.openId = openId;
            user.appId = appId;
            user.imToken = ChatRoomStandIn.issueToken(user.id);
            mUsers.put(user.id, user);
            mUserIds.put(appId + "/" + openId, user.id);
        }
        user.nickName = fields.get("name");
        user.avatar = fields.get("avatar");
        String channelId = mGroupChannels.get(groupId);
        if (channelId == null) {
            channelId = String.valueOf(++mLastChannelId);
            mGroupChannels.put(groupId, channelId);
            mChannels.put(channelId, new Channel());
        }
        String token = "s-" + UUID.randomUUID();
        mSessions.put(token, user.id);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("data", user);
        data.put("channel_id", channelId);
        data.put("token", token);
        return data;
    }

    /** A channel event as DuduTalkRongUserInfo JSON, to the chat room named by the channel id. */
    private void post(String channelId, String name, User user) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("name", name);
        message.put("userInfo", user.withoutToken());
        message.put("objectName", "RC:TxtMsg");
        message.put("sendTime", String.valueOf(System.currentTimeMillis()));
        ChatRoomStandIn.post(channelId, GSON.toJson(message));
    }

    /** MD5 (lowercase hex) of the "k=v&" pairs of all fields but sign, keys sorted, followed by the secret. */
    private String sign(Map<String, String> fields) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : new TreeMap<>(fields).entrySet()) {
            if (!field.getKey().equals("sign")) {
                text.append(field.getKey()).append('=').append(field.getValue()).append('&');
            }
        }
        text.append(mSecret);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private void relay() {
        byte[] buffer = new byte[2048];
        while (!mUdp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                mUdp.receive(packet);
                byte[] bytes = Arrays.copyOf(packet.getData(), packet.getLength());
                InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
                String text = new String(bytes, StandardCharsets.UTF_8);
                if (text.startsWith("00,")) {
                    String[] parts = text.trim().split(",", 3);
                    if (parts.length == 3) {
                        mRelay.computeIfAbsent(parts[1], k -> new ConcurrentHashMap<>()).put(parts[2], from);
                        mRelayMembers.put(from, new String[]{parts[1], parts[2]});
                    }
                } else {
                    String[] member = mRelayMembers.get(from);
                    byte[] tag = member == null ? null : ("01," + member[0] + "," + member[1]).getBytes(StandardCharsets.UTF_8);
                    if (tag != null && bytes.length >= tag.length && Arrays.equals(bytes, 0, tag.length, tag, 0, tag.length)) {
                        byte[] audio = Arrays.copyOfRange(bytes, tag.length, bytes.length);
                        for (Map.Entry<String, InetSocketAddress> other : mRelay.get(member[0]).entrySet()) {
                            if (!other.getKey().equals(member[1])) {
                                mUdp.send(new DatagramPacket(audio, audio.length, other.getValue()));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                if (mUdp.isClosed()) {
                    return;
                }
            }
        }
    }
}
