// Stand-in for the service side of the hosted IM (RongCloud's chat-room server): it issues IM tokens for
// user ids, keeps the connected clients and the chat rooms they joined, and delivers text posted to a room
// to every client in it. Used in the same JVM by the io.rong client stand-in and by TalkServerStandIn.
package com.rallevel.talk.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ChatRoomStandIn {

    /** A connected IM client; receives the text posted to the rooms it joined. */
    public interface Client {
        void deliver(String roomId, String text);
    }

    private static final Map<String, String> sTokens = new HashMap<>();
    private static final Map<Client, String> sConnected = new HashMap<>();
    private static final Map<String, Set<Client>> sRooms = new HashMap<>();

    private ChatRoomStandIn() {
    }

    /** A new IM token for that user id. */
    public static synchronized String issueToken(String userId) {
        String token = "im-" + UUID.randomUUID();
        sTokens.put(token, userId);
        return token;
    }

    /** The user id of an issued token, or null for an unknown token. */
    public static synchronized String userOfToken(String token) {
        return token == null ? null : sTokens.get(token);
    }

    /** Connects the client as the user of the token; null (and nothing changes) for an unknown token. */
    public static synchronized String connect(Client client, String token) {
        String userId = userOfToken(token);
        if (userId == null) {
            return null;
        }
        String old = sConnected.put(client, userId);
        if (old != null && !old.equals(userId)) {
            leaveRooms(client);
        }
        return userId;
    }

    /** Takes the client out of all its rooms and ends its connection. */
    public static synchronized void disconnect(Client client) {
        leaveRooms(client);
        sConnected.remove(client);
    }

    /** Adds the client to the room; false when the client is not connected. */
    public static synchronized boolean join(String roomId, Client client) {
        if (!sConnected.containsKey(client)) {
            return false;
        }
        sRooms.computeIfAbsent(roomId, k -> new LinkedHashSet<>()).add(client);
        return true;
    }

    /** Removes the client from the room; false when the client is not connected. */
    public static synchronized boolean quit(String roomId, Client client) {
        if (!sConnected.containsKey(client)) {
            return false;
        }
        Set<Client> members = sRooms.get(roomId);
        if (members != null) {
            members.remove(client);
        }
        return true;
    }

    /** Delivers the text to every client that joined the room, on the calling thread. */
    public static void post(String roomId, String text) {
        List<Client> members;
        synchronized (ChatRoomStandIn.class) {
            Set<Client> room = sRooms.get(roomId);
            members = room == null ? new ArrayList<>() : new ArrayList<>(room);
        }
        for (Client client : members) {
            client.deliver(roomId, text);
        }
    }

    private static void leaveRooms(Client client) {
        for (Set<Client> members : sRooms.values()) {
            members.remove(client);
        }
    }
}
