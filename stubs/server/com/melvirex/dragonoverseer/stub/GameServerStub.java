/*
 * Stands in for the game's server, on the loopback address (port 60172 unless given). It speaks
 * the client's protocol as ServerConnection writes and reads it: per connection one request
 * String, the auth String, the request's payload objects, the answers in the client's read order
 * (the same contains() tests in the same order), then the client's "PING"s until "EoT". It keeps
 * what it is sent in memory for the run (accounts, dragons, scores, game log, PvP challenges and
 * battles), checks the request hashes and computes the md5 values the client compares; anything
 * else gets a plain default. DragonServerConnection (port 6789) is not served.
 *
 * Run: java com.melvirex.dragonoverseer.stub.GameServerStub [port]
 * Tests: GameServerStub.start(InetAddress, port), on the loopback address the "stub.host" property
 * names (TestSupport.server()).
 */
package com.melvirex.dragonoverseer.stub;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.Deflater;

import com.melvirex.dragonoverseer.DragonTexts;

public class GameServerStub implements Closeable
{
    static final String SALT = "SALT_PLACEHOLDER", SERVER_SALT = "SERVER_SALT_PLACEHOLDER";
    static final int CLIENT_VERSION = 38;
    // A turn: every 3 hours all of a dragon's points grow by what a new dragon starts with
    // (action, movement, battle, stat points), as HomePvP tells the player.
    static final long TURN = 3 * 3600000L;
    static final float[] TURN_POINTS = {50, 10, 10, 0};

    static class User
    {
        int id, dragonId, race = 1, maturity = 1, level = 1, exp, best, wins, losses, pub = 1, clan, maxNumber;
        int wager; // the battle points the dragon wagers on its next battle (_arena, _pvpresponse)
        long pubCooldownEnd; // the end of the cooldown a change of the public flag starts (_challengeable)
        long turnStart; // when the dragon's current turn began
        String secret = "", username = "", email = "", passwordMd5 = "", name = "", validation = "",
                itemNotes = "#100000#199999", pageNames = "", position = "0:0";
        float[] stats = new float[21], points = TURN_POINTS.clone(), mood = {0, 100, 0, 100, 0};
        int[][] appearance = {{1, 0, 0, 0, 0}, {1, 0, 0, 0, 0}, {0, 0, 0, 0, 0}}, items = new int[99][12];
        // The bag: the first 24 cells from page 1 (the client's table has 99 pages of 12; page 0 is unused).
        int slots = 24;
        // Active effects (key -> {level, weight, effect, 0}) and those a feeding offers to replace.
        Map<String, float[]> effects = new HashMap<>(), offered = new HashMap<>();
        Set<String> eaten = new HashSet<>();
        long seen;
        Challenge sent, received;
        Fight fight, lastFight;

        User() { Arrays.fill(stats, 1); }
    }

    static class Challenge
    {
        User from, to;
        String type, state = "pending";
        long until;
    }

    static class Fight
    {
        int id;
        User a, b, loser;
        Map<String, String> skills = new HashMap<>();
        Map<String, Long> turnStarted = new HashMap<>();
        // Each turn's targets as sent, the fighters' health and mana (a, b) and the played turns.
        Map<String, String> targets = new HashMap<>();
        Map<String, User> first = new HashMap<>();
        float[] health = {100, 100}, mana = {100, 100};
        Map<String, String> played = new HashMap<>();
        boolean conceded;
    }

    final ServerSocket serverSocket;
    final Map<Integer, User> users = new HashMap<>();
    final Map<String, String> passcodes = new HashMap<>();
    final List<String[]> gameLog = new ArrayList<>();
    final Random random = new Random();
    int nextUserId = 1, nextFightId = 1;
    Thread acceptor;

    GameServerStub(ServerSocket serverSocket) { this.serverSocket = serverSocket; }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 60172;
        start(port);
        System.out.println("Game server stand-in listening on loopback port " + port);
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Binds the loopback address on port and serves each connection on its own thread. */
    public static GameServerStub start(int port) throws IOException
    {
        return start(InetAddress.getLoopbackAddress(), port);
    }

    /** Binds the given address of this machine (e.g. another loopback address) on port. */
    public static GameServerStub start(InetAddress address, int port) throws IOException
    {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, port));
        GameServerStub server = new GameServerStub(socket);
        server.acceptor = daemon(server::acceptLoop);
        return server;
    }

    /** Stops accepting; the port is free again when this returns. */
    @Override
    public void close() throws IOException
    {
        serverSocket.close();
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The passcode the registration mail would carry, or null if none was issued. */
    public synchronized String passcode(String username) { return passcodes.get(username); }

    static Thread daemon(Runnable r)
    {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    void acceptLoop()
    {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                daemon(() -> serve(client));
            } catch (IOException e) {
                // closed
            }
        }
    }

    void serve(Socket socket)
    {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(s.getInputStream());
            String req = (String) in.readObject();
            System.out.println("request: " + req);
            Object[] auth;
            synchronized (this) {
                auth = authenticate(req);
            }
            send(out, auth[0]);
            if (auth[0].equals("AUTHENTICATION_SUCCESS")) {
                // Payloads in the order ServerConnection.run() writes them (_feed writes two).
                String[] tokens = {"_updatestats", "_updateitems", "_updateappearance", "_train", "_movement",
                        "_feed", "_feed", "_updateitemnotes", "_updatepagenames", "_purchase"};
                Object[] p = new Object[tokens.length];
                for (int i = 0; i < tokens.length; i++) {
                    if (req.contains(tokens[i])) {
                        do p[i] = in.readObject(); while ("PING".equals(p[i]));
                    }
                }
                List<Object> answers;
                synchronized (this) {
                    answers = answer(req, (User) auth[1], (Integer) auth[2], p);
                }
                for (Object o : answers) send(out, o);
            }
            while (!"EoT".equals(in.readObject())) {
                // the client's PINGs
            }
        } catch (EOFException | SocketException | SocketTimeoutException e) {
            // the client closed or went quiet
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void send(ObjectOutputStream out, Object o) throws IOException
    {
        out.writeObject(o);
        out.flush();
        out.reset();
    }

    /** Returns {auth reply, user (a fresh unsaved one for guests and new dragons), request number}. */
    Object[] authenticate(String req)
    {
        Object[] failed = {"AUTHENTICATION_FAILED", null, 0};
        String[] dates = dates();
        if (req.matches("(?s)\\d{1,9}:[0-9a-f]{32}_defaultrequest.*")) {
            int id = Integer.parseInt(req.substring(0, req.indexOf(':')));
            String hash = req.substring(req.indexOf(':') + 1, req.indexOf(':') + 33);
            if (id == 0) {
                return new Object[]{"AUTHENTICATION_SUCCESS", new User(), 0};
            }
            User u = users.get(id);
            for (int n = 0; u != null && n <= u.maxNumber + 200; n++) {
                for (String d : dates) {
                    if (md5(md5(u.secret + SALT) + n + d).equals(hash)) {
                        u.maxNumber = Math.max(u.maxNumber, n);
                        return new Object[]{"AUTHENTICATION_SUCCESS", u, n};
                    }
                }
            }
            return failed;
        }
        if (req.contains("_login")) {
            int h = req.lastIndexOf("_login") - 32;
            String name = h > 0 ? req.substring(0, h - 1) : "", hash = h > 0 ? req.substring(h, h + 32) : "";
            for (User u : users.values()) {
                if (!u.username.isEmpty() && (name.equalsIgnoreCase(u.username) || name.equalsIgnoreCase(u.email))) {
                    for (String d : dates) {
                        if (md5(u.passwordMd5 + d + SALT).equals(hash)) {
                            return new Object[]{"AUTHENTICATION_SUCCESS", u, 0};
                        }
                    }
                }
            }
            return failed;
        }
        // Dragon and Alpha requests start with md5(date + salt).
        boolean dated = false;
        for (String d : dates) dated |= req.startsWith(md5(d + SALT));
        if (!dated) {
            return failed;
        }
        if (req.contains("_alphaaccess")) {
            // The stand-in knows no valid alpha code, so it refuses every one.
            return failed;
        }
        return new Object[]{"AUTHENTICATION_SUCCESS", new User(), 0};
    }

    List<Object> answer(String req, User u, int number, Object[] p)
    {
        long now = System.currentTimeMillis();
        u.seen = now;
        // First what the request changes.
        if (req.contains("_create")) {
            u.id = nextUserId++;
            u.dragonId = 100 + u.id;
            u.turnStart = now;
            u.secret = Long.toHexString(random.nextLong());
            users.put(u.id, u);
            // A new dragon starts half hungry, with six kinds of food on page 1 (quality 1, codes
            // 100001-100006, then 100001 and 100002 again).
            u.mood[0] = 50;
            for (int i = 0; i < 8; i++) u.items[1][i] = 1100001 + i % 6;
        }
        for (; u.id > 0 && now - u.turnStart >= TURN; u.turnStart += TURN) {
            for (int i = 0; i < 4; i++) u.points[i] += TURN_POINTS[i];
        }
        String[] results = new String[12];
        Arrays.fill(results, "");
        if (req.contains("_updatename")) {
            u.name = field(req, "_updatename", 0);
            results[1] = "OK";
        }
        if (req.contains("_updaterace")) {
            u.race = num(field(req, "_updaterace", 0));
            results[2] = "OK";
        }
        if (p[0] != null) {
            u.stats = (float[]) p[0];
            results[3] = "OK";
        }
        if (p[2] != null) {
            u.appearance = (int[][]) p[2];
            results[4] = "OK";
        }
        if (p[1] != null) {
            u.items = (int[][]) p[1];
            results[5] = "OK";
        }
        if (req.contains("_updatereplaceeffects")) {
            // "#103#105": the offered effects 103, 105 ... replace the held ones.
            for (String key : field(req, "_updatereplaceeffects", 0).split("#")) {
                if (u.offered.containsKey(key)) u.effects.put(key, u.offered.remove(key));
            }
            results[6] = "OK";
        }
        if (p[7] != null) {
            u.itemNotes = (String) p[7];
            results[7] = "OK";
        }
        if (p[8] != null) {
            u.pageNames = (String) p[8];
            results[8] = "OK";
        }
        if (req.contains("_updatespendap")) {
            int ap = num(field(req, "_updatespendap", 0));
            results[9] = ap <= u.points[0] ? "OK" : "NOTALLOWED";
            if (ap <= u.points[0]) {
                u.points = new float[]{u.points[0] - ap, u.points[1], u.points[2], u.points[3]};
            }
        }
        if (req.contains("_updatechallengeable")) {
            // A change of the public flag starts its 5-minute cooldown.
            if (u.pub != num(field(req, "_updatechallengeable", 0))) u.pubCooldownEnd = now + 300000;
            u.pub = num(field(req, "_updatechallengeable", 0));
            u.clan = num(field(req, "_updatechallengeable", 1));
            results[10] = "OK";
        }
        if (req.contains("_updateconcede")) {
            if (u.fight != null) {
                u.fight.conceded = true;
                endFight(u.fight, u);
            }
            results[11] = "OK";
        }
        if (p[5] != null) {
            u.items = (int[][]) p[5];
        }
        if (p[4] != null) {
            // Each step (a cell with x >= 0) costs a movement point, as Explore spends them.
            int[] path = (int[]) p[4];
            for (int i = 0; i + 1 < path.length; i += 2) {
                if (path[i] >= 0) u.position = path[i] + ":" + path[i + 1];
                if (path[i] >= 0) u.eaten.add(path[i] + ":" + path[i + 1]);
                if (path[i] >= 0) u.points[1] = Math.max(0, u.points[1] - 1);
            }
        }
        String train = null;
        if (p[3] != null) {
            // "<ap>:<score>:<md5(number + salt + validation + score)>"; unsigned or wrongly signed
            // results gain nothing. A validation serves one result.
            String[] f = ((String) p[3]).split(":");
            int score = f.length > 1 ? num(f[1]) : 0;
            boolean signed = f.length > 2 && !u.validation.isEmpty()
                    && f[2].equals(md5(number + SERVER_SALT + u.validation + score));
            int gained = signed ? score : 0, level0 = u.level, exp0 = u.exp;
            if (signed) {
                u.best = Math.max(u.best, score);
                u.validation = "";
            }
            u.exp += gained;
            StringBuilder needed = new StringBuilder().append(100 * u.level);
            while (u.exp >= 100 * u.level) {
                u.exp -= 100 * u.level;
                u.level++;
                needed.append(',').append(100 * u.level);
            }
            train = "{\"level\":[" + level0 + "," + u.level + "],\"gained\":[" + gained + "],\"current\":["
                    + exp0 + "," + u.exp + "],\"needed\":[" + needed + "]}";
        }
        if (req.contains("_newchatmessage")) {
            int start = req.indexOf("_newchatmessage:") + 16;
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            gameLog.add(new String[]{String.valueOf(gameLog.size() + 1), "chat", f.format(new Date(now)), u.name,
                    Arrays.toString(z(req.substring(start, Math.max(start, req.lastIndexOf(':'))))), "ffffffff"});
        }

        // Then the answers, in ServerConnection.run()'s read order.
        List<Object> a = new ArrayList<>();
        if (req.contains("_worldmap")) {
            if (field(req, "_worldmap", 1).equals("1")) {
                a.add(z(new byte[600 * 600]));
                a.add(z(new byte[600 * 600]));
            }
            a.add(z(":360000:0"));
        }
        if (req.contains("_position")) a.add(u.position);
        if (req.contains("_movement")) {
            a.add(new int[20]);
            a.add("OK");
        }
        if (req.contains("_foodmap")) {
            a.add(z(foodMap(u, num(field(req, "_foodmap", 0)), num(field(req, "_foodmap", 1)), num(field(req, "_foodmap", 2)))));
            a.add("OK");
        }
        if (req.contains("_npcmap")) a.add(z("{}"));
        if (req.contains("_dragonid")) {
            a.add(num(field(req, "_clientversion", 0)) < CLIENT_VERSION ? "OLDCLIENT" : String.valueOf(u.dragonId));
        }
        if (req.contains("_name")) a.add(u.name);
        if (req.contains("_maturity")) a.add(u.maturity);
        if (req.contains("_battleid")) a.add(u.fight != null ? u.fight.id : 0);
        if (req.contains("_level")) a.add(u.level);
        if (req.contains("_exp")) a.add(new int[]{u.exp, 100 * u.level});
        if (req.contains("_inventoryslots")) {
            int free = u.slots;
            for (int[] page : u.items) {
                for (int cell : page) {
                    if (cell != 0) free--;
                }
            }
            a.add(new int[]{free, u.slots});
        }
        if (req.contains("_items")) a.add(u.items);
        if (req.contains("_resources")) a.add(new int[3]);
        if (req.contains("_dragondata")) {
            // At the indices HomeDragon reads: the light radius, the nine whole-number detail lines
            // (the stand-in has no battle-value formulas: the dragon's first nine stats), the
            // minutes till the next turn, wins, losses and the best training score.
            float[] data = new float[87];
            data[0] = 2;
            for (int i = 0; i < 9; i++) data[10 + i] = u.stats[i];
            data[35] = (TURN - (now - u.turnStart)) / 60000f;
            data[42] = u.wins;
            data[43] = u.losses;
            data[46] = u.best;
            a.add(data);
        }
        if (req.contains("_points")) a.add(u.points);
        if (req.contains("_stats")) a.add(u.stats);
        if (req.contains("_mood")) a.add(u.mood);
        if (req.contains("_scores")) {
            User top = u;
            for (User o : users.values()) if (o.best > top.best) top = o;
            String world = top.best + ":" + clean(top.name) + ":-:";
            a.add("S:" + u.best + ":" + clean(u.name) + ":-:" + world + world);
        }
        if (req.contains("_pagenames")) a.add(z(u.pageNames));
        if (req.contains("_itemnotes")) a.add(z(u.itemNotes));
        if (req.contains("_feed")) {
            // Each fed food "<quality><code>" lowers hunger by 5 and offers effect "1" + the code's last two
            // digits (level 10 x quality, effect = quality, 10 feedings long); a held effect is offered as a
            // replacement ("#" + key) until _updatereplaceeffects takes it.
            StringBuilder offers = new StringBuilder(), replaced = new StringBuilder();
            int n = 0;
            for (String food : p[6] == null ? new String[0] : (String[]) p[6]) {
                if (food == null || food.length() != 7 || food.equals("0000000")) continue;
                String key = "1" + food.substring(5);
                float[] v = {10 * num(food.substring(0, 1)), 10, num(food.substring(0, 1)), 0};
                offers.append('#').append(key).append(':').append((int) v[0]).append(':').append(v[2]).append(":10:");
                if (u.effects.containsKey(key)) {
                    replaced.append('#').append(key);
                    u.offered.put(key, v);
                } else {
                    u.effects.put(key, v);
                }
                n++;
            }
            float before = u.mood[0];
            u.mood[0] = Math.max(0, before - 5 * n);
            a.add(new String[]{String.format("%02d", n) + offers, replaced.toString(),
                    "HUNGER:" + u.mood[0] + ":" + (before - u.mood[0]) + ":"});
        }
        if (req.contains("_activeeffects")) {
            StringBuilder json = new StringBuilder("{");
            for (Map.Entry<String, float[]> e : u.effects.entrySet()) {
                if (json.length() > 1) json.append(',');
                json.append('"').append(e.getKey()).append("\":").append(Arrays.toString(e.getValue()));
            }
            a.add(json + "}");
        }
        if (req.contains("_gamemanual")) {
            // The game's manual: the texts the app carries (DragonTexts) with their version.
            DragonTexts texts = new DragonTexts();
            a.add(z(field(req, "_gamemanual", 0).equals(textsField(texts, "version")) ? "0" : textsField(texts, "output")));
        }
        if (req.contains("_race")) a.add(u.race);
        if (req.contains("_payables")) a.add(new int[5]);
        if (req.contains("_appearance")) a.add(u.appearance);
        if (req.contains("_train")) a.add(train);
        if (req.contains("_passcode")) {
            String name = field(req, "_passcode", 0), result = registration(u, name, field(req, "_passcode", 1));
            if (result.equals("SUCCESS")) {
                passcodes.put(name, String.valueOf(100000 + random.nextInt(900000)));
                System.out.println("passcode for " + name + ": " + passcodes.get(name));
            }
            a.add(result);
        }
        if (req.contains("_register")) {
            String name = field(req, "_register", 0), email = field(req, "_register", 2);
            String result = registration(u, name, email);
            if (result.equals("SUCCESS") && !field(req, "_register", 3).equals(passcodes.get(name))) {
                result = "ERRORPASSCODE";
            }
            if (result.equals("SUCCESS")) {
                u.username = name;
                u.email = email;
                u.passwordMd5 = field(req, "_register", 1);
            }
            a.add(result);
        }
        if (req.contains("_halloffame")) {
            // Each row: appearance, race, name, the mode's value, the dragon's rank; the rank over
            // the number of ranked dragons (the first answer) is the "Top" share.
            int n = num(field(req, "_halloffame", 0));
            List<User> dragons = new ArrayList<>();
            for (User o : users.values()) {
                if (o.dragonId > 0) dragons.add(o);
            }
            String[][] lists = new String[9][n];
            for (int mode = 0; mode < 9; mode++) {
                // Modes 0-2 rank wins, 3-5 power, 6-8 training score.
                int kind = mode / 3;
                dragons.sort(Comparator.comparingDouble(o -> -(kind == 0 ? o.wins : kind == 1 ? power(o) : o.best)));
                for (int i = 0; i < n; i++) {
                    User o = i < dragons.size() ? dragons.get(i) : null;
                    // In win modes the power field is the share of battles won.
                    String shown = kind == 0 ? String.valueOf(o == null ? 0 : o.wins / (float) Math.max(1, o.wins + o.losses))
                            : String.valueOf(o == null ? 0 : kind == 1 ? Math.round(power(o)) : o.best);
                    lists[mode][i] = o == null ? "" : Arrays.deepToString(new int[][]{o.appearance[0], o.appearance[1]})
                            + ":" + o.race + ":" + clean(o.name) + ":" + shown + ":" + (i + 1) + ":";
                }
            }
            // A guest has no dragon to rank its personal and clan lists around: an error status (an
            // "ERROR..." the client takes as a server failure, like the registration errors) and
            // empty lists.
            a.add(u.dragonId > 0 ? String.valueOf(dragons.size()) : "ERRORNODRAGON");
            a.add(u.dragonId > 0 ? lists : new String[9][0]);
        }
        if (req.contains("_servervalidation")) {
            String v = field(req, "_servervalidation", 0);
            u.validation = v;
            a.add(v.length() < 3 ? "" : md5(v.substring(0, 3) + SERVER_SALT + v.substring(3)));
        }
        if (req.contains("_challengeable")) a.add(new int[]{u.pub, u.clan, (int) Math.max(0, u.pubCooldownEnd - now)});
        if (req.contains("_pvpmonitor")) {
            Challenge c = u.received;
            if (open(c, now)) {
                a.add("_CHALLENGED_USERNAME:" + clean(c.from.name) + ":_DIFFICULTY:" + Math.round(power(c.from) - power(u))
                        + ":_TYPE:" + c.type + ":_TIMER:" + (c.until - now) + ":");
            } else {
                // Rows newer than the version the client last saw, newest first.
                int last = num(field(req, "_gamelog", 0));
                List<String> rows = new ArrayList<>();
                for (int i = gameLog.size() - 1; i >= Math.max(last, gameLog.size() - 50); i--) {
                    List<String> row = new ArrayList<>();
                    for (String cell : gameLog.get(i)) row.add(json(cell));
                    rows.add("[" + String.join(",", row) + "]");
                }
                a.add(rows.isEmpty() ? "timeout" : "timeout_NEWLOGS:");
                if (!rows.isEmpty()) a.add(z("[" + String.join(",", rows) + "]"));
            }
        }
        if (req.contains("_pvpresponse")) {
            String action = field(req, "_pvpresponse", 0);
            u.wager = num(field(req, "_pvpresponse", 1));
            Challenge c = u.received;
            String result = "timeout";
            if (action.equals("accept") && open(c, now)) {
                c.state = "accepted";
                Fight f = new Fight();
                f.id = nextFightId++;
                f.a = c.from;
                f.b = u;
                c.from.fight = u.fight = f;
                // Each fighter pays the battle points it wagered.
                c.from.points[2] = Math.max(0, c.from.points[2] - c.from.wager);
                u.points[2] = Math.max(0, u.points[2] - u.wager);
                result = "created";
            } else if (action.equals("decline") && open(c, now)) {
                c.state = "declined";
                result = "declined";
            } else if (action.equals("waitingforbattle") && u.fight != null) {
                result = "created";
            }
            if (!open(c, now)) u.received = null;
            a.add(result);
        }
        if (req.contains("_arena")) {
            // The client reads its stage from the third field.
            String stage = field(req, "_arena", 2);
            if (stage.equals("1")) {
                u.wager = num(field(req, "_arena", 1));
                String named = req.contains("_pvpchallenge") ? field(req, "_arena", 3) : "";
                double width = Math.pow(2, num(field(req, "_arena", 0))) * 5 / 100;
                User opponent = null;
                for (User o : u.dragonId > 0 ? users.values() : new ArrayList<User>()) {
                    boolean free = o != u && o.dragonId > 0 && o.fight == null && !open(o.received, now);
                    boolean fits = named.isEmpty()
                            ? o.pub == 1 && now - o.seen < 15000 && Math.abs(power(o) - power(u)) <= power(u) * width
                            : named.equalsIgnoreCase(o.name) || named.equalsIgnoreCase(o.username);
                    if (free && fits) opponent = o;
                }
                if (opponent != null) {
                    Challenge c = new Challenge();
                    c.from = u;
                    c.to = opponent;
                    c.type = named.isEmpty() ? "arena" : "friendly";
                    c.until = now + 30000;
                    u.sent = opponent.received = c;
                }
                a.add(opponent != null ? "opponentchallenged" : "nonefound");
            } else if (stage.equals("2")) {
                Challenge c = u.sent;
                String result = c == null ? "nonefound" : c.state.equals("accepted") ? "accept"
                        : c.state.equals("declined") ? "decline" : now >= c.until ? "timeout" : "waitforresponse";
                if (!result.equals("waitforresponse")) u.sent = null;
                a.add(result);
                if (result.equals("accept")) battleData(a, u);
            }
        }
        if (req.contains("_downloadbattle")) {
            a.add(u.fight != null ? "ok" : "nobattle");
            if (u.fight != null) battleData(a, u);
        }
        if (req.contains("_statusmonitor")) {
            // "concede" once the opponent gave the fight up, else "timeout" (ask again).
            Fight f = u.lastFight;
            a.add(u.fight == null && f != null && f.conceded && f.loser != u ? "concede" : "timeout");
        }
        if (req.contains("_battleturn")) {
            // A turn is played once both dragons sent it (or 30 s after the first did).
            Fight f = u.fight != null ? u.fight : u.lastFight;
            String turn = field(req, "_TURN", 0);
            if (f == null) {
                a.add("_END_SRVERROR_DRAGONID:" + u.dragonId + ":_DRAGONID:0:_CONTINUOUSSKILLS:_DRAGONID:"
                        + u.dragonId + ":_DRAGONID:0:");
                a.add(skillTable(u));
                a.add("{}");
                a.add(new float[4]);
            } else {
                User other = f.a == u ? f.b : f.a;
                f.skills.putIfAbsent(u.id + ":" + turn, field(req, "_SKILL", 0));
                f.targets.putIfAbsent(u.id + ":" + turn, field(req, "_TARGETS", 0));
                f.turnStarted.putIfAbsent(turn, now);
                f.first.putIfAbsent(turn, u);
                boolean waiting = !f.skills.containsKey(other.id + ":" + turn) && now - f.turnStarted.get(turn) < 30000;
                if (f.loser == null && waiting) {
                    a.add("requestlater");
                } else if (f.played.containsKey(turn) || f.loser == null) {
                    if (!f.played.containsKey(turn)) f.played.put(turn, play(f, turn));
                    int me = f.a == u ? 0 : 1;
                    a.add(f.played.get(turn));
                    a.add(skillTable(u));
                    a.add("{}");
                    a.add(new float[]{f.health[me], f.mana[me], f.health[1 - me], f.mana[1 - me]});
                    if (f.loser != null) u.lastFight = null;
                } else {
                    String text = f.loser != null ? "_END" : "";
                    for (User x : new User[]{f.a, f.b}) {
                        text += "_DRAGONID:" + x.dragonId + ":_SKILL:" + f.skills.getOrDefault(x.id + ":" + turn, "") + ":"
                                + (f.loser == null ? "" : f.loser == x ? "_DEFEAT_CONCEDE" : "_VICTORY")
                                + "_MANAREG:0:" + (x == f.a ? "_TIMER:30000:" : "");
                    }
                    a.add(text + "_CONTINUOUSSKILLS:_DRAGONID:" + f.a.dragonId + ":_DRAGONID:" + f.b.dragonId + ":");
                    a.add(skillTable(u));
                    a.add("{}");
                    int me = f.a == u ? 0 : 1;
                    a.add(new float[]{f.health[me], f.mana[me], f.health[1 - me], f.mana[1 - me]});
                    if (f.loser != null) u.lastFight = null;
                }
            }
        }
        if (req.contains("_purchase")) {
            List<String[]> rows = new ArrayList<>();
            for (String entry : p[9] != null ? (String[]) p[9] : new String[0]) {
                // Each entry is ["productId","purchaseToken","orderId","purchaseTime"] or "".
                String[] parts = entry == null ? new String[0] : entry.split("\"");
                if (parts.length > 1) rows.add(new String[]{parts[1], "added"});
            }
            a.add(rows.toArray(new String[0][]));
            a.add(new int[5]);
        }
        if (req.contains("_create")) a.add(u.id + ":" + u.dragonId + ":" + u.secret);
        if (req.contains("_login")) a.add(u.id + ":" + u.dragonId + ":" + u.secret);
        if (req.contains("_update")) a.add(results);
        return a;
    }

    /** "SUCCESS" or the error code the client shows for a registration of name and email. */
    String registration(User u, String name, String email)
    {
        if (u.id == 0) return "ERROR";
        if (!u.username.isEmpty()) return "ERROREALREADYREGISTERED";
        if (!name.matches("[a-zA-Z0-9]+")) return "ERRORCHARACTER";
        for (User o : users.values()) {
            if (!o.username.isEmpty() && o.username.equalsIgnoreCase(name)) return "ERRORUSERNAME";
            if (!o.email.isEmpty() && o.email.equalsIgnoreCase(email)) return "ERROREMAIL";
        }
        return "SUCCESS";
    }

    /**
     * The cells within range of (x, y) on the 600-cell wrapping map: food lies on every even
     * column, a plant ([image 1, type 1]) on even rows and a creature ([1, -1]) on odd ones, until
     * a path the dragon sent crosses it.
     */
    static String foodMap(User u, int range, int x, int y)
    {
        StringBuilder json = new StringBuilder("{");
        for (int dx = -range; dx <= range; dx++) {
            for (int dy = -range; dy <= range; dy++) {
                int cx = Math.floorMod(x + dx, 600), cy = Math.floorMod(y + dy, 600);
                if (cx % 2 == 0 && !u.eaten.contains(cx + ":" + cy)) {
                    json.append(json.length() > 1 ? "," : "").append("\"").append(cx).append(':').append(cy)
                            .append("\":[1,").append(cy % 2 == 0 ? 1 : -1).append(']');
                }
            }
        }
        return json.append('}').toString();
    }

    static boolean open(Challenge c, long now) { return c != null && c.state.equals("pending") && now < c.until; }

    void endFight(Fight f, User loser)
    {
        f.loser = loser;
        (f.a == loser ? f.b : f.a).wins++;
        loser.losses++;
        f.a.fight = f.b.fight = null;
        f.a.lastFight = f.b.lastFight = f;
    }

    /**
     * Plays a turn once both skills are in, the dragon that decided first acting first: a known
     * skill the living dragon has the mana for costs its mana and deals its damage to the dragon
     * it targeted (dragon_self itself, any other slot the enemy dragon, as Battle names the slots).
     * At 0 health the battle ends; the winner gains 10 exp per battle point it wagered.
     */
    String play(Fight f, String turn)
    {
        User[] x = {f.a, f.b};
        String[] sections = new String[2];
        for (int k = 0; k < 2; k++) {
            int i = f.first.get(turn) == f.b ? 1 - k : k;
            String skill = f.skills.getOrDefault(x[i].id + ":" + turn, "");
            String target = f.targets.getOrDefault(x[i].id + ":" + turn, "");
            int slot = target.equals("dragon_self") ? 0 : 7;
            sections[i] = "_DRAGONID:" + x[i].dragonId + ":_SKILL:" + skill + ":";
            if (skill.equals(starterSkill(x[i])) && f.mana[i] >= SKILL_COST && f.health[i] > 0) {
                f.mana[i] -= SKILL_COST;
                f.health[slot == 7 ? 1 - i : i] -= SKILL_DAMAGE;
                sections[i] += "_VALUE" + slot + ":" + SKILL_DAMAGE + ":damage:_TARGETSVAL0:" + slot + ":_HIT:hit:";
            }
        }
        boolean end = f.health[0] <= 0 || f.health[1] <= 0;
        String text = end ? "_END" : "";
        for (int i = 0; i < 2; i++) {
            if (end && f.health[i] > 0) {
                f.loser = f.health[1 - i] <= 0 ? x[1 - i] : null;
                sections[i] += "_VICTORY_REWARD:" + 10 * x[i].wager + ":";
                x[i].exp += 10 * x[i].wager;
            } else if (end && f.health[1 - i] > 0) {
                sections[i] += "_DEFEAT_REWARD:0:";
            }
            text += sections[i] + "_MANAREG:0:" + (i == 0 ? "_TIMER:30000:" : "");
        }
        if (f.loser != null) {
            endFight(f, f.loser);
        } else if (end) {
            f.a.fight = f.b.fight = null;
            f.a.lastFight = f.b.lastFight = f;
        }
        return text + "_CONTINUOUSSKILLS:_DRAGONID:" + f.a.dragonId + ":_DRAGONID:" + f.b.dragonId + ":";
    }

    static final int SKILL_DAMAGE = 50, SKILL_COST = 10;

    /** One of DragonTexts' package-private fields (the manual's JSON "output", its "version"). */
    static String textsField(DragonTexts texts, String name)
    {
        try {
            Field field = DragonTexts.class.getDeclaredField(name);
            field.setAccessible(true);
            return (String) field.get(texts);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The race's starter skill, the one skill a new dragon has: "1" + race + "01". */
    static String starterSkill(User u) { return "1" + u.race + "01"; }

    /**
     * The dragon's skills as Battle reads them (String[22] each: name, icon, -, element, -,
     * duration, value, spread, 3 x -, effect, 2 x -, description, mana cost, required turn, -,
     * shown, -, target choice, effect values).
     */
    static String skillTable(User u)
    {
        String[] v = {"Breath", "skill_breathoffire", "", "Fire", "", "1", String.valueOf(SKILL_DAMAGE), "0", "", "", "",
                "damage", "", "", "Breathes at one hostile dragon", String.valueOf(SKILL_COST), "0", "", "1", "",
                "_choose:1:hostile:", ""};
        List<String> cells = new ArrayList<>();
        for (String cell : v) cells.add(json(cell));
        return "{" + json(starterSkill(u)) + ":[" + String.join(",", cells) + "]}";
    }

    /**
     * Battle info (the opponent's appearance, which Battle colours its dragon from), skill and
     * opponent tables, opponent name, battle id, {hp, mana, opponent hp, mana}.
     */
    static void battleData(List<Object> a, User u)
    {
        User o = u.fight.a == u ? u.fight.b : u.fight.a;
        a.add(o.appearance);
        a.add(skillTable(u));
        a.add("{}");
        a.add(o.name);
        a.add(u.fight.id);
        int me = u.fight.a == u ? 0 : 1;
        a.add(new float[]{u.fight.health[me], u.fight.mana[me], u.fight.health[1 - me], u.fight.mana[1 - me]});
    }

    static double power(User u)
    {
        double sum = 0;
        for (float stat : u.stats) sum += stat;
        return sum;
    }

    /** The field after token's next ':', as the client's FieldParser.getFieldValue reads it. */
    static String field(String s, String token, int index)
    {
        int at = s.indexOf(token), colon = at < 0 ? -1 : s.indexOf(':', at);
        if (colon < 0) return "";
        String[] parts = s.substring(colon + 1).split(":", -1);
        return index < parts.length - 1 ? parts[index] : "";
    }

    static int num(String s)
    {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String clean(String s) { return s.replace(":", " "); }

    /** Today's UTC date as the client hashes it (MMyyyydd), with the days either side. */
    static String[] dates()
    {
        SimpleDateFormat f = new SimpleDateFormat("MMyyyydd");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis(), day = 86400000L;
        return new String[]{f.format(new Date(now)), f.format(new Date(now - day)), f.format(new Date(now + day))};
    }

    static String md5(String s)
    {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] z(String s) { return z(s.getBytes(StandardCharsets.UTF_8)); }

    /** A complete zlib stream, as the client's Decompressor inflates it. */
    static byte[] z(byte[] data)
    {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        return out.toByteArray();
    }

    static String json(String s)
    {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }
}
