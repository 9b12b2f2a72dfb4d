/*
 * Rival acts as a second player's client against the server at the "stub.host" address (loopback
 * by default) on TestSupport.PORT. The constructor registers a new dragon and keeps the user id,
 * dragon id and a hashed key from the reply. After that, request signs each call with those
 * credentials. Each call to send opens its own socket, writes the header and stops unless the
 * answer is AUTHENTICATION_SUCCESS. It then writes any payloads, reads as many replies as the
 * request's markers call for, and closes with "EoT".
 */
package com.melvirex.dragonoverseer;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The other account of a PvP test: a second player's client on its own device, speaking to the
 * stand-in server as ServerConnection does (header, request, replies in its read order, "EoT").
 */
final class Rival {

    final String name;
    private String userId = "";
    private String userKey = "";
    String dragonId = "";

    Rival(String name) throws Exception {
        this(name, null);
    }

    /** Creates the rival's dragon with the given stats, if any (the same power as the player's finds it in the arena). */
    Rival(String name, float[] stats) throws Exception {
        this.name = name;
        String date = date();
        // The header is signed with md5 of today's UTC date plus the salt. Stats are written as
        // one payload object after authentication, and only when they are non-null.
        List<Object> r = send(md5(date + "SALT_PLACEHOLDER") + "_newdragon:_createdragon:NOIDFOUND:_clientversion:38:_updatename:"
                + name + ":_updaterace:1:" + (stats != null ? "_updatestats:" : ""), stats != null ? new Object[]{stats} : new Object[0]);
        // The first reply holds user id, dragon id and a raw key, separated by ":". The key is
        // stored only after being hashed with the salt.
        String[] credentials = ((String) r.get(0)).split(":");
        userId = credentials[0];
        dragonId = credentials[1];
        userKey = md5(credentials[2] + "SALT_PLACEHOLDER");
    }

    /** One request as the player's client sends it; returns what the server answered. */
    List<Object> request(String body) throws Exception {
        // The signature uses a fixed "0" and today's UTC date, so it changes when the UTC day
        // changes.
        return send(userId + ":" + md5(userKey + "0" + date()) + "_defaultrequest" + body);
    }

    private static List<Object> send(String request, Object... payloads) throws Exception {
        List<Object> got = new ArrayList<>();
        try (Socket socket = new Socket(InetAddress.getByName(System.getProperty("stub.host", "127.0.0.1")), TestSupport.PORT)) {
            socket.setSoTimeout(10000);
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            // Flushing the stream header before opening the input stream matters. The
            // ObjectInputStream constructor blocks until it reads the peer's header.
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            out.writeObject(request);
            out.flush();
            if (!"AUTHENTICATION_SUCCESS".equals(in.readObject())) {
                throw new IllegalStateException("refused: " + request);
            }
            for (Object payload : payloads) {
                out.writeObject(payload);
                out.flush();
            }
            // Later markers override earlier ones, so "_createdragon" gives 2 replies.
            int count = 0;
            if (request.contains("_pvpmonitor")) count = 1;
            if (request.contains("_pvpresponse")) count = 1;
            if (request.contains("_arena") || request.contains("_downloadbattle") || request.contains("_battleturn")) count = 1;
            if (request.contains("_create")) count = 2;
            if (request.contains("_updateconcede")) count = 1;
            // The bound grows while reading. For example, a "_battleturn" whose first reply lacks
            // "requestlater" reads 1 + 3 = 4 objects.
            for (int i = 0; i < count; i++) {
                Object o = in.readObject();
                got.add(o);
                String s = String.valueOf(o);
                if (s.contains("_NEWLOGS")) count++;
                if (s.equals("accept") || s.equals("ok")) count += 6;
                if (request.contains("_battleturn") && i == 0 && !s.contains("requestlater")) count += 3;
            }
            out.writeObject("EoT");
            out.flush();
        }
        return got;
    }

    private static String date() {
        // Uses UTC so the signature matches whatever the local time zone.
        SimpleDateFormat format = new SimpleDateFormat("MMyyyydd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String md5(String s) throws Exception {
        // The %032x format restores leading zeros that BigInteger drops, keeping 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
    }
}
