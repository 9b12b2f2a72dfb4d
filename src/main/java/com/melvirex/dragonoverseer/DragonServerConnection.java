/*
 * Runs a background request loop against the game server. Each cycle opens a socket, sends one
 * text command, checks the authentication reply, uploads any objects the command needs, and then
 * reads each requested result in a fixed order. The results go into fields, SharedPreferences or
 * files. Callers build the command with resetCommand and the add*Key methods, arm a cycle with
 * markStartRequested and wakeServer, and start the worker with resumeServer. Every read loop is
 * bounded by timer slot 1 of the shared EventTimer and by the volatile aborting flag, which
 * suspendServer and closeServer raise to stop the worker. Each cycle ends by closing the socket
 * and posting a Handler message whose trigger string says which command finished or how it failed.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.DataFormatException;

/**
 * run() is the body of the worker thread that startThread creates. All protocol state lives in
 * this one instance, so cycles run one after another on that thread, while the public methods are
 * called from other threads and talk to it through the volatile flags.
 */
public class DragonServerConnection implements Runnable{

    /**
     * Port used by openSocket. The host is not fixed here: it is read from the "serverhost"
     * preference, with serverHost as the fallback.
     */
    private static final int PORT = 6789;
    /**
     * Binary class names that the input stream may resolve: String, String[], String[][], float[],
     * int[], int[][] and byte[]. Every readObject call in the class casts to one of these types.
     * Adding a new payload type to the protocol means adding its name here, or the read throws
     * InvalidClassException.
     */
    private static final Set<String> STREAM_CLASSES = new HashSet<String>(Arrays.asList(
            "java.lang.String", "[Ljava.lang.String;", "[[Ljava.lang.String;",
            "[F", "[I", "[[I", "[B"));
    /**
     * Replaced on every connection by openSocket and openStreams, and set back to null by
     * closeConnection. A null output means no connection is open.
     */
    Socket socket;
    float[] dragonData;
    String[][] hallOfFame;
    HashMap<String, int[]> trainResults;
    private ObjectOutputStream output;
    private ObjectInputStream input;
    /**
     * Set while run() is executing, cleared when its loop exits, and reset by clearSession.
     * Nothing in this class reads it to decide control flow.
     */
    volatile Boolean isRunning = false;
    Thread thread = null;
    /**
     * Condition of the while loop in run(). Clearing it from another thread ends the worker within
     * one 50 ms sleep, after any cycle in progress finishes.
     */
    volatile Boolean active = false;
    /**
     * Gates every handler.sendMessage in run. resumeServer sets it and disconnect clears it, so
     * after disconnect no further results reach the UI even if a cycle completes.
     */
    volatile Boolean sendEnabled = false;
    /**
     * Together with wakeRequested, this must be true before run() starts a cycle. It is set only
     * by markStartRequested and cleared by clearSession.
     */
    volatile Boolean startRequested = false;
    /**
     * Cleared when the server reports a failed step, such as an ERROR entry or an ERROR result. At
     * the end of a cycle it chooses between a success trigger and a FAIL_server trigger.
     */
    Boolean requestSucceeded = true;
    Boolean worldMapDownloaded = false;
    Boolean requestOk = true;
    Boolean movementDownloaded = false;
    /**
     * True from just before connecting until uploads finish, or until a connect or send fails.
     * closeConnection waits on it before discarding the streams.
     */
    volatile boolean sending = false;
    Point foodPoint = new Point();
    Point position = new Point(0, 0);
    Boolean npcFlag = false;
    Boolean mapPart1Done = false;
    Boolean mapPart2Done = false;
    Boolean downloadOk = false;
    Boolean foodMapDone = false;
    Boolean npcMapDone = false;
    /**
     * Raised by suspendServer and closeServer, and cleared by resumeServer. Every download loop
     * tests it, so a worker that is retrying timed-out reads gives up at its next 5-second socket
     * timeout instead of waiting for timer 1.
     */
    volatile boolean aborting = false;


    boolean writing = false;
    /**
     * Set by wakeServer, so repeated wakes collapse into one cycle. It is cleared by
     * setPending(false), by suspendServer, or when timer 3 fires in run.
     */
    volatile Boolean pending = false;
    /**
     * One-shot signal consumed at the start of a cycle. run clears it before doing any network
     * work, so a wake that arrives during the cycle is only honoured if pending was cleared first.
     */
    volatile Boolean wakeRequested = false;
    /**
     * When timer 3 fires, run calls wakeServer if this is true. This turns setResumeAfterSleep
     * into a repeating poll, as long as the caller schedules the timer again.
     */
    volatile Boolean resumeAfterSleep = false;
    volatile Boolean closing = false;
    /**
     * True while suspendServer or closeServer is closing the connection. tryConnect and
     * sendCommand check it so a new cycle does not open or write to a socket being torn down.
     */
    volatile boolean shuttingDown = false;
    private String serverHost = "203.0.113.10";
    /**
     * Timer whose numbered slots are used as deadlines. Slot 1 is scheduled before each download
     * with a duration in seconds and ends that download's retry loop. Slot 3 is the
     * sleep-and-rewake timer set by setResumeAfterSleep.
     */
    EventTimer progress;
    Random random = new Random();
    Date lastRequestDate;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String[][] itemsTable = new String[9][5];
    String[] feedItems;
    String[] slotEffects = new String[9];
    String[] feedbackLines = new String[3];
    String defaultCode = "00";
    String requestType = "Request";

    Context context;
    Handler handler;
    SharedPreferences prefs;
    String requestKey = "";
    String command = "";
    String trainArgument = "";
    String loginKey = "";
    String loginUser = "";
    SharedPreferences.Editor prefsEditor;
    int[] slotIndexes = new int[9];
    int[] slotCounts = new int[9];
    int retryCount = 0;
    int[][] tileData;
    /**
     * Side length of the square world grid. The field initializers below use it, and Java runs
     * field initializers in textual order, so it must stay declared above them. With 600 each grid
     * holds 360000 cells.
     */
    int mapSize = 600;
    /**
     * Zero after a successful authenticated request. Each AUTHENTICATION_FAILED reply for a
     * default request increases it by one, and buildRequestKey then adds it to lastRequestNumber
     * to try the following request number.
     */
    int requestOffset = 0;
    /**
     * Request number that the first failed attempt in a retry run used. buildRequestKey raises it
     * to StartScreen.pendingTasks when that counter has moved past it.
     */
    int lastRequestNumber = 0;
    int arenaRound = 0;
    int turnTimeout = 60;
    int[][] appearance;
    int[][] movementPath;
    /**
     * Second argument of addWorldMapKey. Only the value 1 makes downloadWorldMap read the two
     * compressed byte layers and save the map to a file; any other value reads just the walkable
     * grid.
     */
    int mapRequested = 0;
    String macAddress;

    /**
     * Number hashed into the default request key. sendCommand copies it into responseNumber when
     * the command is written, so the authentication bookkeeping in run uses the number that was
     * actually sent.
     */
    String requestNumber = "0";
    String responseNumber = "0";
    String challengeResponse = "decline";
    int pvpResponseCode = 1;
    String arenaState = "";
    String passcodeResult = "NONE";
    String registerResult = "NONE";
    String arenaResponse = "No response from server?";
    String challengeResult = "ERROR";
    String concedeResult = "ERROR";
    String challengedResult = "ERROR";
    String battleTurnResult = "ERROR";
    int raceId = 1;
    int battleId = 0;
    int[] arenaOpponents = new int[20];
    /**
     * Flat copies of the two map layers as received, indexed x * mapSize + y. Each is overwritten
     * by the array that readCompressedBytes returns.
     */
    byte[] part1Bytes = new byte[mapSize * mapSize];
    byte[] part2Bytes = new byte[mapSize * mapSize];
    /**
     * worldMap[x][y][0] holds layer 1 and worldMap[x][y][1] holds layer 2, which randomizeMap
     * rewrites after a successful download.
     */
    byte[][][] worldMap = new byte[mapSize][mapSize][2];
    /**
     * Filled row by row from the run-length string in downloadWorldMap: the second index advances
     * first and wraps into the next first index.
     */
    boolean[][] walkable = new boolean[mapSize][mapSize];
    int[] visitedHexes = new int[2500];
    HashMap<String, int[]> foodMap = new HashMap<String, int[]>();
    HashMap<String, int[]> npcMap = new HashMap<String, int[]>();
    String playerName = "NONE";
    String credentials = "";
    String authResult = "";
    int level = 0;
    int maturity = 0;
    boolean canBeChallenged = false;
    boolean canChallenge = false;
    int challengeCooldown = 0;
    float lightRadius = 2f;
    int[] experience = new int[2];
    int[] inventorySlots = new int[4];
    int[] gold = new int[3];
    int[] accessFlags = new int[10];
    String[][] scoreTable = new String[3][3];
    String hallOfFameStatus = "1";
    String dragonId = "ERROR";
    String battleStatus = "";
    float[] statValues = new float[21];
    float[] pointValues = new float[4];
    float[] moodValues = new float[6];
    String itemNotes = "";
    String pageNames = "";
    HashMap<String, float[]> activeEffects = new HashMap<String, float[]>();
    HashMap<String, String[]> gameManual = new HashMap<String, String[]>();
    HashMap<String, String[]> detailMap = new HashMap<String, String[]>();
    HashMap<String, String[]> ownerMap = new HashMap<String, String[]>();
    String serverValidation = "";

    /**
     * Per-step results from downloadUpdateResults. run clears it with nulls at the start of each
     * cycle, so stale NOTALLOWED entries from an earlier cycle never reach the trigger.
     */
    String[] serverResults = new String[20];
    /**
     * Two-dimensional item table. It is uploaded by _updateitems and _feed and replaced by the
     * _items download.
     */
    int[][] feedTable = new int[99][12];
    float[] dragonStats = new float[4];

    Message pendingMessage = null;
    /**
     * Used as the what argument of obtainMessage and increased before each message. clearSession
     * puts it back to 12. The code then overwrites what with 1 on every message it sends.
     */
    int messageCounter = 12;
    Bundle pendingBundle = null;

    /**
     * Sets UTC on the shared date format, reads the Wi-Fi MAC address, opens the "StoredInfo"
     * preferences with one editor that every download reuses, and creates the timer.
     * resetCommand("Request") means a fresh instance builds default request keys until a caller
     * picks another type.
     */
    public DragonServerConnection(Context passedMainContext, Handler messageHandler) {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        WifiManager wifiMan = (WifiManager) passedMainContext.getSystemService(Context.WIFI_SERVICE);
        macAddress = wifiMan.getConnectionInfo().getMacAddress();
        Log.v("MAC: ", String.valueOf(macAddress));
        context = passedMainContext;
        handler = messageHandler;
        prefs = context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        progress = new EventTimer();

        resetCommand("Request");
        startRequested = false;
        isRunning = false;
        Log.v("ServerThread called", "true");
    }

    /**
     * Creates both object streams on the open socket. It must run after openSocket and before any
     * send or read.
     */
    private void openStreams() throws IOException {
        // The output stream writes its header on construction and the flush pushes it out. The
        // ObjectInputStream constructor blocks until it reads the peer's header, so creating the
        // output first keeps both ends from waiting on each other.
        output = new ObjectOutputStream(socket.getOutputStream());
        output.flush();
        input = new ObjectInputStream(socket.getInputStream()) {
            // Every class descriptor read from the stream passes through here. A name outside
            // STREAM_CLASSES throws InvalidClassException before any object of that class is
            // built, and the download loops catch that exception like any other failed read.
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!STREAM_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in stream");
                }
                return super.resolveClass(desc);
            }

            // Dynamic proxy descriptors are always refused, whatever interfaces they name.
            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Proxy", "Unexpected class in stream");
            }
        };

        Log.v("Done ", "Streams are now setup ");

    }

    /**
     * Returns the run flags and the queued arena message to their start values. Only closeServer
     * calls it, after the worker has been joined.
     */
    private void clearSession() {
        active = false;
        isRunning = false;
        startRequested = false;
        pendingMessage = null;
        messageCounter = 12;
        pendingBundle = null;
    }

    /**
     * Creates a new worker thread each time, because a finished Thread cannot be restarted. It
     * resumes the timer so the deadlines used in run keep counting.
     */
    private void startThread() {
        active = true;
        Log.v("ServerThread Resumed!", "True");
        thread = new Thread(this);
        thread.start();
        if (progress != null) {
            progress.resume();
        }
    }

    /**
     * Opens the socket and the streams, and reports whether both succeeded. An IOException,
     * including EOFException, is logged, clears sending and yields false. run calls
     * closeConnection afterwards either way, so a socket opened just before shuttingDown was
     * raised is still closed.
     */
    private boolean tryConnect() {
        boolean connected = false;

        try {
            // Checked before and after the blocking socket connect, so a shutdown that starts
            // during the connect stops the cycle before streams are created.
            if (shuttingDown) {
                return false;
            }
            openSocket();
            if (shuttingDown) {
                return false;
            }
            openStreams();
            connected = true;
        } catch (EOFException eofException) {
            sending = false;
            Log.v("Error", "Client terminated the connection");
        } catch (IOException ioException) {
            sending = false;
            ioException.printStackTrace();
        }

        return connected;
    }

    /**
     * Writes one object. reset() after the flush clears the stream's handle table, so a later
     * write of the same array instance is sent with its current contents rather than as a
     * back-reference to the earlier copy.
     */
    private void sendStringArray(String[] values) throws IOException {
        writing = true;
        this.output.writeObject(values);
        this.output.flush();
        this.output.reset();
        writing = false;
    }

    /**
     * Closes output, input and socket, then drops the references. The block only runs when a
     * socket exists, so calling it twice is harmless.
     */
    private void closeConnection() {
        Log.v("Closing ", "Closing Connection...");

        try {
            if (socket != null) {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                }
                if (socket != null) {
                    socket.close();
                }
                // Wait up to 15 seconds for a pending send to finish
                int safety = 15000;
                // Closing the socket first makes a blocking write on the worker thread fail, which
                // leads that thread to clear sending. The loop polls every 10 ms, so 1500 polls
                // cover the 15 seconds.
                while (sending && safety > 0) {
                    safety -= 10;
                    SystemClock.sleep(10);
                }
                // safety reaches zero only when all 1500 polls ran out with sending still true. In
                // that case the whole app is restarted through AppRestarter instead of leaving the
                // connection state half torn down.
                if (safety <= 0) {
                    AppRestarter.restartApp(context);
                }
                output = null;
                input = null;
                socket = null;
                Log.v("Success ", "In Closing Connection");
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }

    /**
     * Resolves the host from the "serverhost" preference, falling back to the serverHost field,
     * and connects on PORT.
     */
    private void openSocket() throws IOException {
        Log.v("Loading... ", "Attempting connection to server...");
        socket = new Socket(InetAddress.getByName(prefs.getString("serverhost", serverHost)), PORT);
        // Every later read that waits 5 seconds without data throws SocketTimeoutException. The
        // download loops treat that as a retry, so their real limit is timer slot 1 or the
        // aborting flag.
        socket.setSoTimeout(5000);
        Log.v("Loading... ", "Connected to server " + socket.getInetAddress().getHostName());
    }

    private void sendText(String tempName) throws IOException {
        writing = true;
        this.output.writeObject(tempName);
        this.output.flush();
        this.output.reset();
        writing = false;
    }

    /**
     * Like every add*Key method, this appends an underscore tag and a colon to command. run tests
     * the finished command with contains, so the tag decides both what the server is asked for and
     * which download runs.
     */
    public void addPageNamesKey() {
        command = command + "_pagenames" + ":";
    }

    public void addItemNotesKey() {
        command = command + "_itemnotes" + ":";
    }

    public void addActiveEffectsKey() {
        command = command + "_activeeffects" + ":";
    }

    /**
     * Reads one String[] of per-step results. Index i reports the i-th update kind, as the log
     * messages show; for example, an "ERROR" at index 3 marks the stats update as failed and
     * clears requestSucceeded. Every entry is checked, so several failures can be logged from one
     * reply.
     */
    private boolean downloadUpdateResults() {
        downloadOk = false;
        do {
            try {
                this.serverResults = (String[]) input.readObject();
                Log.v("Result:", "String Array RECIEVED...");
                for (int temp=0; temp < serverResults.length; temp++){
                    // String.valueOf turns a null entry into the text "null", so null entries
                    // never match "ERROR".
                    if (String.valueOf(serverResults[temp]).equals("ERROR")){
                        requestSucceeded = false;
                        if (temp== 0){
                            Log.v("Error ", "Server FAILED to update - NOT USED");
                        }
                        if (temp == 1){
                            Log.v("Error ", "Server FAILED to update - updatename result");
                        }
                        if (temp == 2){
                            Log.v("Error ", "Server FAILED to update - updaterace result");
                        }
                        if (temp == 3){
                            Log.v("Error ", "Server FAILED to update - updatestats result");
                        }
                        if (temp == 4){
                            Log.v("Error ", "Server FAILED to update - updateappearance results");
                        }
                        if (temp == 5){
                            Log.v("Error ", "Server FAILED to update - updateitems results");
                        }
                        if (temp == 6){
                            Log.v("Error ", "Server FAILED to update - updatereplaceeffect results");
                        }
                        if (temp == 7){
                            Log.v("Error ", "Server FAILED to update - updateitemnotes results");
                        }
                        if (temp == 8){
                            Log.v("Error ", "Server FAILED to update - updatepagenames results");
                        }
                        if (temp == 9){
                            Log.v("Error ", "Server FAILED to update - updatespendap results");
                        }
                        if (temp == 10){
                            Log.v("Error ", "Server FAILED to update - updatechallengeable results");
                        }
                        if (temp == 11){
                            Log.v("Error ", "Server FAILED to update - updateconcede results");
                        }
                    }
                }
                // A timeout leaves downloadOk false and loops to wait again. Any other exception,
                // such as a wrong type or a closed stream, breaks out at once and returns false.
                downloadOk = true;
            } catch (SocketTimeoutException timeoutException) {
            } catch (Exception exception) {
                exception.printStackTrace();
                break;
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);


        return downloadOk;
    }

    /**
     * Each pass of the loop reads one object. With mapRequested == 1 the passes read layer 1, then
     * layer 2, then the walkable grid; otherwise only the walkable grid is read. downloadOk
     * becomes true only after the walkable grid, so a failure between parts retries the same part
     * on the next pass.
     */
    private boolean downloadWorldMap() {
        downloadOk = false;
        mapPart1Done = false;
        mapPart2Done = false;

        do {
            try {
                // Copies the flat array into layer 0. For example, x = 2 and y = 5 read index 2 *
                // 600 + 5 = 1205. A returned array shorter than 360000 throws inside the try, and
                // the pass is retried.
                if (!mapPart1Done && mapRequested == 1) {
                    part1Bytes = readCompressedBytes();
                    for (int x = 0; x < mapSize; x++) {
                        for (int y = 0; y < mapSize; y++) {
                            worldMap[x][y][0] = part1Bytes[x * mapSize + y];
                        }
                    }
                    mapPart1Done = true;
                    Log.v("Part1 Downloaded", "true");

                } else if (mapPart1Done && !mapPart2Done && mapRequested == 1) {
                    part2Bytes = readCompressedBytes();
                    for (int x = 0; x < mapSize; x++) {
                        for (int y = 0; y < mapSize; y++) {
                            worldMap[x][y][1] = part2Bytes[x * mapSize + y];
                        }
                    }
                    mapPart2Done = true;
                    Log.v("Part2 Downloaded", "true");
                } else {
                    // Run-length encoded walkable grid: ":count:value" or a single '0'/'1'
                    String text = readCompressedString();
                    // Decodes the walkable grid. A ':' introduces a count and a value; any other
                    // character is a single cell, where only '1' means true.
                    int x = 0;
                    int y = 0;
                    while (text.length() > 0) {
                        char character = text.charAt(0);
                        text = text.substring(1);
                        if (character == ':') {
                            // Worked example: with remaining text "3:1:0", a = 1, the count is 3,
                            // the value is '1', and the text continues from "0". Three cells are
                            // set true, then one false.
                            int a = text.indexOf(":");
                            int b = Integer.valueOf(text.substring(0, a));
                            boolean c = text.charAt(a + 1) == '1';
                            text = text.substring(a + 2);
                            for (int d = 0; d < b; d++) {
                                walkable[x][y] = c;
                                y++;
                                // When the second index reaches the grid width it wraps to 0 and
                                // the first index moves on, so runs can span rows.
                                if (y == walkable.length) {
                                    x++;
                                    y = 0;
                                }
                            }

                        } else {
                            boolean xy = character == '1';
                            walkable[x][y] = xy;
                            y++;
                            if (y == walkable.length) {
                                x++;
                                y = 0;
                            }
                        }
                    }
                    downloadOk = true;
                }
                // The map is randomized only after the walkable grid is complete, which is also
                // the pass that ends the loop. This happens even when mapRequested is not 1 and
                // the layers were not downloaded in this cycle.
                if (downloadOk){
                    worldMap = randomizeMap(worldMap);
                }
                // Only a full download is saved as JSON to "data.txt" under "map" and flagged with
                // "mapdownloaded", so a walkable-only refresh never replaces the stored map.
                if (mapRequested == 1) {
                    if (downloadOk) {
                        FileStore fileStorage = new FileStore();
                        Gson gson = new Gson();
                        String json = gson.toJson(worldMap);
                        fileStorage.saveFile(context, "map", json, "data.txt");
                        fileStorage.setStoredValue(context, "mapdownloaded", "true");
                    }
                }
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        // Returns the field value: true after the walkable grid decoded, false if timer 1 fired or
        // aborting was raised first. All exceptions, including a truncated run-length string, only
        // lead to another pass.
        return downloadOk;
    }

    /**
     * Each pass reads a compressed JSON map of string keys to int arrays, then one more object as
     * a check string, which is only logged. A pass therefore consumes two objects, whether or not
     * the JSON parsed.
     */
    private boolean downloadFoodMap() {
        downloadOk = false;
        String check = "";
        do {
            try {
                String jsonText = readCompressedString();
                Type typeM = new TypeToken<HashMap<String, int[]>>() {
                }.getType();
                foodMap = new Gson().fromJson(jsonText, typeM);
                Log.v("foodMapIn recieved", "Success");
                downloadOk = true;
                Log.v("FoodMap Downloaded", "true");
            } catch (Exception e) {
            }

            try {
                check = (String) input.readObject();
            } catch (Exception exception) {
            }
            if (String.valueOf(check).equals("SERVER: PART1")) {
                Log.v("About to recieve foodmap", "...");
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    /**
     * Reads one compressed JSON object into npcMap and replaces the previous map entirely. A parse
     * failure is retried with the next object until timer 1 fires or aborting is raised.
     */
    private boolean downloadNpcMap() {
        downloadOk = false;
        do {
            try {
                String jsonText = readCompressedString();
                Type typeM = new TypeToken<HashMap<String, int[]>>() {
                }.getType();
                npcMap = new Gson().fromJson(jsonText, typeM);
                Log.v("npcMapIn recieved", "Success");
                downloadOk = true;
                Log.v("NPCMap Downloaded", "true");
            } catch (Exception e) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    /**
     * Changes only the second layer. Cells whose layer-2 value is 1 get a negative value from -1
     * to -5, drawn with weights chosen by the first decimal digit of the layer-1 value. Cells
     * above 50 are passed to ColorTable.applyPattern with a random 1 to 3. All other cells are
     * left as they are.
     */
    private byte[][][] randomizeMap(byte[][][] worldMap) {

        Random rand = new Random();
        for (int x = 0; x < worldMap.length; x++) {
            for (int y = 0; y < worldMap[0].length; y++) {
                if (worldMap[x][y][1] == 1) {
                    // Math.abs widens the byte to int, so -128 gives "128" and the first digit is
                    // 1. A value of 0 gives digit 0.
                    String firstNumber = String.valueOf(Math.abs(worldMap[x][y][0])).substring(0, 1);
                    int newValue = Integer.valueOf(firstNumber);
                    int randNumb = rand.nextInt(100) + 1;
                    int numb1 = 0;
                    int numb2 = 0;
                    int numb3 = 0;
                    int numb4 = 0;
                    int numb5 = 0;
                    // Each row of weights adds up to 100. A digit outside 1 to 5 leaves every
                    // weight at 0, so every cumulative bound is 0 and every roll falls through to
                    // 5.
                    if (newValue == 1) {
                        numb1 = 30;
                        numb2 = 30;
                        numb3 = 25;
                        numb4 = 2;
                        numb5 = 13;
                    } else if (newValue == 2) {
                        numb1 = 25;
                        numb2 = 20;
                        numb3 = 15;
                        numb4 = 20;
                        numb5 = 20;
                    } else if (newValue == 3) {
                        numb1 = 25;
                        numb2 = 25;
                        numb3 = 25;
                        numb4 = 8;
                        numb5 = 17;
                    } else if (newValue == 4) {
                        numb1 = 30;
                        numb2 = 30;
                        numb3 = 20;
                        numb4 = 6;
                        numb5 = 14;
                    } else if (newValue == 5) {
                        numb1 = 30;
                        numb2 = 28;
                        numb3 = 28;
                        numb4 = 11;
                        numb5 = 3;
                    }

                    // Cumulative bounds for a roll from 1 to 100. For digit 1 they are 30, 60, 85
                    // and 87, so a roll of 86 gives 4 and a roll of 95 gives 5.
                    int cond1 = (numb1);
                    int cond2 = (numb1 + numb2);
                    int cond3 = (numb1 + numb2 + numb3);
                    int cond4 = (numb1 + numb2 + numb3 + numb4);

                    int newFirstNumb;
                    if (randNumb <= cond1) {
                        newFirstNumb = 1;
                    } else if (randNumb <= cond2) {
                        newFirstNumb = 2;
                    } else if (randNumb <= cond3) {
                        newFirstNumb = 3;
                    } else if (randNumb <= cond4) {
                        newFirstNumb = 4;
                    } else {
                        newFirstNumb = 5;
                    }

                    // Stored negated. A second pass over the same map therefore leaves these cells
                    // alone, because the value is no longer 1 and not above 50.
                    int a = (newFirstNumb * -1);
                    worldMap[x][y][1] = (byte) a;
                } else if (worldMap[x][y][1] > 50) {
                    String firstNumber = String.valueOf(Math.abs(worldMap[x][y][0])).substring(0, 1);
                    int newValue = Integer.valueOf(firstNumber);
                    int randNumb = rand.nextInt(100) + 1;

                    int newFirstNumb = 0;
                    int numb1 = 34;
                    int numb2 = 33;
                    int numb3 = 33;
                    int numb4 = 0;
                    int numb5 = 0;

                    // Bounds 34 and 67: rolls 1 to 34 give 1, rolls 35 to 67 give 2, and the
                    // remaining 33 rolls give 3. The result is cast back to a byte.
                    int cond1 = numb1;
                    int cond2 = (numb1 + numb2);

                    if (randNumb <= cond1) {
                        newFirstNumb = 1;
                    } else if (randNumb <= cond2) {
                        newFirstNumb = 2;
                    } else {
                        newFirstNumb = 3;
                    }
                    int xAdded = ColorTable.applyPattern(worldMap[x][y][1], newFirstNumb);
                    worldMap[x][y][1] = (byte) xAdded;
                }
            }
        }
        return worldMap;
    }

    /**
     * Reads the maturity as a raw int and derives the number of feed slots. Maturity 2 gives 6, 3
     * or more gives 8, and anything else, including 0 and 1, keeps 4. Both values are committed
     * together.
     */
    private boolean downloadMaturity() {
        downloadOk = false;
        do {
            try {
                maturity = input.readInt();
                prefsEditor.putInt("maturity", maturity);
                int slots = 4;
                if (maturity == 2) {
                    slots = 6;
                }
                if (maturity >= 3) {
                    slots = 8;
                }
                prefsEditor.putInt("feedslots", slots);
                prefsEditor.commit();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    /**
     * Reads one int with readInt. Primitive reads do not pass through resolveClass. The value is
     * kept in battleId and committed under "battleid".
     */
    private boolean downloadBattleId() {
        downloadOk = false;
        do {
            try {
                battleId = input.readInt();
                prefsEditor.putInt("battleid", battleId);
                prefsEditor.commit();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    private boolean downloadLevel() {
        downloadOk = false;
        do {
            try {
                level = input.readInt();
                prefsEditor.putInt("level", level);
                prefsEditor.commit();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    /**
     * readUnshared returns a fresh array that later reads cannot refer back to. Index 0 is stored
     * as the current experience and index 1 as the experience needed, both as floats.
     */
    private boolean downloadExp() {
        downloadOk = false;
        do {
            try {
                experience = ((int[]) input.readUnshared());
                prefsEditor.putFloat("currentexp", experience[0]);
                prefsEditor.putFloat("expneeded", experience[1]);
                prefsEditor.commit();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    /**
     * The first three values are truncated to int by the casts; for example, 12.9 becomes 12
     * action points. The stat points stay as a float.
     */
    private boolean downloadPoints() {
        downloadOk = false;
        do {
            try {
                pointValues = ((float[]) input.readObject());
                prefsEditor.putInt("actionpoints", (int) pointValues[0]);
                prefsEditor.putInt("movementpoints", (int) pointValues[1]);
                prefsEditor.putInt("battlepoints", (int) pointValues[2]);
                prefsEditor.putFloat("statpoints", pointValues[3]);
                prefsEditor.commit();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    /**
     * The preference keys are looked up by name from "statlist1" to "statlist21" and receive
     * statValues[0] to statValues[20]. A missing name falls back to the key "not found". An array
     * with fewer than 21 values throws inside the try and the loop reads again.
     */
    private boolean downloadStats() {
        downloadOk = false;
        do {
            try {
                statValues = ((float[]) input.readObject());
                for (int temp = 1; temp < 22; temp++) {
                    String statName = prefs.getString("statlist" + String.valueOf(temp), "not found");
                    prefsEditor.putFloat(statName, statValues[temp - 1]);
                }
                prefsEditor.commit();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    /**
     * Only the first five values are stored; the received array is still kept whole in moodValues.
     */
    private boolean downloadMood() {
        downloadOk = false;
        do {
            try {
                moodValues = ((float[]) input.readObject());
                prefsEditor.putFloat("hunger", moodValues[0]);
                prefsEditor.putFloat("maxhunger", moodValues[1]);
                prefsEditor.putFloat("rage", moodValues[2]);
                prefsEditor.putFloat("maxrage", moodValues[3]);
                prefsEditor.putFloat("hungerexpbonus", moodValues[4]);
                prefsEditor.commit();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    /**
     * Reads a status string first. "ERROR" ends the loop at once with false, and run then clears
     * requestSucceeded because the status contains ERROR. Otherwise a String[][] follows and
     * replaces the table that addHallOfFameKey allocated.
     */
    private boolean downloadHallOfFame() {
        downloadOk = false;
        do {
            try {
                hallOfFameStatus = (String) input.readObject();
                if (String.valueOf(hallOfFameStatus).equals("ERROR")){
                    break;
                }
                hallOfFame = ((String[][]) input.readObject());
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    /**
     * The server sends six items in this order: tile grid, owner map JSON, detail map JSON, arena
     * state string, round number as a raw int, and dragon stats floats. Reordering these reads
     * would misread every item after the change. A timeout restarts the whole sequence, and any
     * other exception returns false.
     */
    private boolean downloadArenaData() {
        downloadOk = false;
        do {
            try {
                tileData = ((int[][]) input.readObject());
                Gson gson = new Gson();
                Type typeM = new TypeToken<HashMap<String, String[]>>() {
                }.getType();
                String jsonM = (String) input.readObject();
                ownerMap = gson.fromJson(jsonM, typeM);
                jsonM = (String) input.readObject();
                detailMap = gson.fromJson(jsonM, typeM);
                arenaState = (String) input.readObject();
                arenaRound = (int) input.readInt();
                dragonStats = ((float[]) input.readObject());
                downloadOk = true;
            } catch (SocketTimeoutException timeoutException) {
            } catch (Exception exception) {
                exception.printStackTrace();
                break;
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    /**
     * Shared by arena parts 1 and 2. The reply string is compared in run with "opponentchallenged"
     * or "accept".
     */
    private boolean downloadArenaOpponent() {
        downloadOk = false;
        do {
            try {
                arenaResponse = (String) input.readObject();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    private boolean downloadBattleStatus() {
        downloadOk = false;
        do {
            try {
                Log.v("trying to download Status", "...");
                battleStatus = (String) input.readObject();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);
        Log.v("Status done or broken", "!");
        return downloadOk;
    }

    private boolean downloadConcedeStatus() {
        downloadOk = false;
        do {
            try {
                Log.v("trying to download Status", "...");
                concedeResult = (String) input.readObject();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);
        Log.v("Status done or broken", "!");
        return downloadOk;
    }

    /**
     * A reply containing "requestlater" ends the read after one string. Any other reply is
     * followed by owner JSON, detail JSON and dragon stats, which replace the values from the last
     * arena download.
     */
    private boolean downloadBattleTurn() {
        downloadOk = false;
        do {
            try {
                battleTurnResult = (String) input.readObject();
                if (String.valueOf(battleTurnResult).contains("requestlater")) {
                    //Do Nothing
                } else {
                    Type typeM;
                    Gson gson = new Gson();
                    typeM = new TypeToken<HashMap<String, String[]>>() {
                    }.getType();
                    String jsonM = (String) input.readObject();
                    ownerMap = gson.fromJson(jsonM, typeM);
                    jsonM = (String) input.readObject();
                    detailMap = gson.fromJson(jsonM, typeM);
                    dragonStats = ((float[]) input.readObject());
                }
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    /**
     * Expects a leading field, then nine colon-terminated fields filled row by row into the 3×3
     * table. For example, "S:10:Ann:N1:20:Bo:N2:30:Cy:N3:" skips "S" and puts "10", "Ann" and "N1"
     * in row 0. The first column of each row must parse as an integer, or the loop reads again.
     */
    private boolean downloadScores() {
        downloadOk = false;
        do {
            try {
                String scoresString = (String) input.readObject();
                int a = scoresString.indexOf(":", 0) + 1;
                int b = scoresString.indexOf(":", a);
                for (int x = 0; x < scoreTable.length; x++) {
                    for (int y = 0; y < scoreTable[0].length; y++) {
                        scoreTable[x][y] = scoresString.substring(a, b);
                        a = b + 1;
                        b = scoresString.indexOf(":", a);
                    }
                }
                // Row 0 is the personal record, row 1 the national record and row 2 the world
                // record, each stored as score, holder and nation.
                prefsEditor.putInt("personalscore1", Integer.valueOf(scoreTable[0][0]));
                prefsEditor.putString("personalscore1holder", scoreTable[0][1]);
                prefsEditor.putString("personalscore1nation", scoreTable[0][2]);
                prefsEditor.putInt("nationalscore1", Integer.valueOf(scoreTable[1][0]));
                prefsEditor.putString("nationalscore1holder", scoreTable[1][1]);
                prefsEditor.putString("nationalscore1nation", scoreTable[1][2]);
                prefsEditor.putInt("worldscore1", Integer.valueOf(scoreTable[2][0]));
                prefsEditor.putString("worldscore1holder", scoreTable[2][1]);
                prefsEditor.putString("worldscore1nation", scoreTable[2][2]);
                prefsEditor.commit();

                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    /**
     * Each pass reads an int array into arenaOpponents and then consumes one more string object,
     * so two objects are read per pass.
     */
    private boolean downloadMovement() {
        downloadOk = false;
        do {
            try {
                arenaOpponents = ((int[]) input.readObject());
                downloadOk = true;
            } catch (Exception exception) {
            }
            try {
                String feedSummary = ((String) input.readObject());
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    /**
     * The id arrives as text. A non-numeric value throws in Integer.valueOf, and the loop then
     * reads the next object, although dragonId already holds the bad text.
     */
    private boolean downloadDragonId() {
        downloadOk = false;
        do {
            try {
                dragonId = (String) input.readObject();
                int newId = Integer.valueOf(dragonId);
                prefsEditor.putInt("dragonid", newId);
                prefsEditor.commit();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    private boolean downloadPasscodeResult() {
        downloadOk = false;
        do {
            try {
                passcodeResult = (String) input.readObject();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    private boolean downloadRegister() {
        downloadOk = false;
        do {
            try {
                registerResult = (String) input.readObject();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    private boolean downloadValidation() {
        downloadOk = false;

        do {
            try {
                serverValidation = (String) input.readObject();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    /**
     * Declares its own local downloadOk, so the field of that name keeps the value run gave it
     * before the cycle. AUTHENTICATION_SUCCESS returns true, AUTHENTICATION_FAILED returns false
     * at once, and any other string longer than 20 characters returns false. A shorter unknown
     * string is skipped and the next object is read. If nothing arrives, authResult keeps the
     * FAILTODOWNLOAD text.
     */
    private boolean downloadAuthentication() {
        authResult = "AUTHENTICATION_FAILTODOWNLOAD";
        boolean downloadOk = false;

        do {
            try {
                authResult = (String) input.readObject();
                if (String.valueOf(authResult).equals("AUTHENTICATION_SUCCESS")){
                    downloadOk = true;
                } else if (String.valueOf(authResult).equals("AUTHENTICATION_FAILED")){
                    return false;
                } else if (authResult.length() > 20){
                    return false;
                }
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    private boolean downloadName() {
        downloadOk = false;
        do {
            try {
                playerName = (String) input.readObject();
                prefsEditor.putString("name", playerName);
                prefsEditor.commit();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    /**
     * Expects "userId:dragonId:key". For example, "42:7:abc" gives user "42" and dragon "7". The
     * key part is hashed before it is stored, the stored request number restarts at "0", and
     * "ERROR" ends the loop with false.
     */
    private boolean downloadCredentials() {
        downloadOk = false;
        credentials = "";
        do {
            try {
                credentials = (String) input.readObject();
                if (String.valueOf(credentials).equals("ERROR")) {
                    Log.v("FAIL: ", "Server failed to create user or dragon / or failed to login");
                    break;
                }
                FileStore credentialFile = new FileStore();
                Log.v("New ReadWriteFile Object created", "New ReadWriteFile Object created");
                String userId;
                String userKey;


                // There must be at least two colons. With only one, b is -1 and substring throws,
                // so the loop reads another object.
                int a = credentials.indexOf(":");
                int b = credentials.indexOf(":", a+1);
                userId = credentials.substring(0, a);
                dragonId = credentials.substring(a+1, b);
                userKey = credentials.substring(b+1);
                userKey = Hasher.hash(userKey + "HASH_SALT");
                Log.v("About to edit FILE", "About to edit FILE");
                credentialFile.setStoredValue(context, "userid", userId);
                credentialFile.setStoredValue(context, "userkey", userKey);
                credentialFile.setStoredValue(context, "requestnumber", "0");
                prefsEditor.putInt("dragonid", Integer.valueOf(dragonId));
                prefsEditor.commit();

                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);
        return downloadOk;
    }

    /**
     * Expects "x:y", for example "120:45". position is updated and the original text is kept under
     * "position". A string without a colon throws and is read again.
     */
    private boolean downloadPosition() {
        downloadOk = false;
        do {
            try {
                String tempPosition = (String) input.readObject();
                position.x = Integer.valueOf(tempPosition.substring(0, tempPosition.indexOf(":")));
                position.y = Integer.valueOf(tempPosition.substring(tempPosition.indexOf(":") + 1));
                prefsEditor.putString("position", tempPosition);
                prefsEditor.commit();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    private boolean downloadFeedResults() {
        downloadOk = false;
        do {
            try {
                feedbackLines = (String[]) input.readObject();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    /**
     * The raw JSON is stored under "activeeffects" next to the parsed map, so the effects can be
     * parsed again later without a server round trip.
     */
    private boolean downloadActiveEffects() {
        downloadOk = false;
        String json;
        do {
            try {
                json = (String) input.readObject();
                Type typeM = new TypeToken<HashMap<String, float[]>>() {
                }.getType();
                activeEffects = new Gson().fromJson(json, typeM);
                prefsEditor.putString("activeeffects", json);
                prefsEditor.commit();
                downloadOk = true;
            } catch (Exception e) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    /**
     * Only the read happens inside the retry loop; parsing and saving run once after it. A reply
     * of "0" means the stored manual is current, so it is read from "gamemanual.txt" instead.
     * Either way the parsed map is published through StartScreen.stringArrayCache.
     */
    private boolean downloadGameManual() {
        downloadOk = false;
        String json = "";
        do {
            try {
                json = readCompressedString();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);
        if (downloadOk){
            FileStore readWriteFile = new FileStore();

            Type typeM = new TypeToken<HashMap<String, String[]>>() {
            }.getType();
            Gson gson = new Gson();
            if (String.valueOf(json).equals("0")){
                Log.v("Not Downloaded", "Up to date, loading locally");
                json = readWriteFile.getValueFromFile(context, "gamemanual", "gamemanual.txt");
                gameManual = gson.fromJson(json, typeM);
            } else {
                gameManual = gson.fromJson(json, typeM);
                readWriteFile.saveFile(context, "gamemanual", json, "gamemanual.txt");
                // A downloaded manual must contain a "version" entry. Its first element is stored
                // as the version that addGameManualKey sends next time.
                readWriteFile.setStoredValue(context, "gamemanualversion", gameManual.get("version")[0]);
            }
            StartScreen.stringArrayCache = gameManual;

        }

        return downloadOk;
    }

    /**
     * The parsed map is kept in trainResults and the raw JSON under "trainresults". It is read
     * after the training text was uploaded in the same cycle.
     */
    private boolean downloadTrainResults() {
        downloadOk = false;
        do {
            try {
                String json = (String) input.readObject();
                Type typeM = new TypeToken<HashMap<String, int[]>>() {
                }.getType();
                trainResults = new Gson().fromJson(json, typeM);
                prefsEditor.putString("trainresults", json);
                prefsEditor.commit();
                downloadOk = true;
            } catch (Exception e) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    private boolean downloadRace() {
        downloadOk = false;
        do {
            try {
                raceId = input.readInt();
                prefsEditor.putInt("race", raceId);
                prefsEditor.commit();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    /**
     * Only the first three flags are written to preferences; all ten stay in accessFlags.
     */
    private boolean downloadPayables() {
        downloadOk = false;
        do {
            try {
                accessFlags = ((int[]) input.readUnshared());
                prefsEditor.putInt("access_gambler", accessFlags[0]);
                prefsEditor.putInt("access_notes", accessFlags[1]);
                prefsEditor.putInt("access_pagenames", accessFlags[2]);
                prefsEditor.commit();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    /**
     * Expects at least three ints. Any non-zero value counts as true for the first two flags, and
     * the third is kept as the cooldown.
     */
    private boolean downloadChallengeable() {
        downloadOk = false;
        do {
            try {
                int[] flags = (int[]) input.readObject();
                canBeChallenged = flags[0] != 0;
                canChallenge = flags[1] != 0;
                challengeCooldown = flags[2];
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    /**
     * challengedResult is emptied first, so a failed read cannot leave an older result for run to
     * notify about.
     */
    private boolean downloadPvpMonitor() {
        downloadOk = false;
        challengedResult = "";
        do {
            try {
                Log.v("trying to download if Challenged", "...");
                challengedResult = (String) input.readObject();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);
        Log.v("Status done or broken", "!");
        return downloadOk;
    }

    private boolean downloadPvpResponse() {
        downloadOk = false;
        do {
            try {
                Log.v("download result of challenged response you made", "...");
                challengeResult = (String) input.readObject();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);
        Log.v("Status done or broken", "!");
        return downloadOk;
    }

    private void sendFloats(float[] numbers) throws IOException {
        writing = true;
        this.output.writeObject(numbers);
        this.output.flush();
        this.output.reset();
        writing = false;

    }

    /**
     * Row 0 describes the pattern and row 1 the skin. Each row holds type, brightness, contrast,
     * saturation and hue in that order.
     */
    private boolean downloadAppearance() {
        downloadOk = false;
        do {
            try {
                appearance = (int[][]) input.readObject();
                prefsEditor.putInt("patterntype", appearance[0][0]);
                prefsEditor.putInt("patterncolorbri", appearance[0][1]);
                prefsEditor.putInt("patterncolorcon", appearance[0][2]);
                prefsEditor.putInt("patterncolorsat", appearance[0][3]);
                prefsEditor.putInt("patterncolorhue", appearance[0][4]);
                prefsEditor.putInt("skintype", appearance[1][0]);
                prefsEditor.putInt("skincolorbri", appearance[1][1]);
                prefsEditor.putInt("skincolorcon", appearance[1][2]);
                prefsEditor.putInt("skincolorsat", appearance[1][3]);
                prefsEditor.putInt("skincolorhue", appearance[1][4]);
                prefsEditor.commit();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    private boolean downloadInventorySlots() {
        downloadOk = false;
        do {
            try {
                inventorySlots = ((int[]) input.readUnshared());
                prefsEditor.putInt("inventoryslotsfree", inventorySlots[0]);
                prefsEditor.putInt("inventoryslotstotal", inventorySlots[1]);
                prefsEditor.commit();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    private boolean downloadResources() {
        downloadOk = false;
        do {
            try {
                gold = ((int[]) input.readObject());
                prefsEditor.putInt("gold", gold[0]);
                prefsEditor.commit();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    private boolean downloadDragonData() {
        downloadOk = false;
        do {
            try {
                dragonData = ((float[]) input.readObject());
                lightRadius = dragonData[0];
                prefsEditor.putFloat("lightradius", lightRadius);
                prefsEditor.putInt("battle_id", Math.round(dragonData[3]));
                prefsEditor.commit();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    private boolean downloadItems() {
        downloadOk = false;
        do {
            try {
                feedTable = ((int[][]) input.readObject());
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    private void sendIntGrid(int[][] numbers) throws IOException {
        writing = true;
        this.output.writeObject(numbers);
        this.output.flush();
        this.output.reset();
        writing = false;
    }

    /**
     * Flattens the path row by row before sending. For a 3×2 input, map[1][0] goes to index 2. An
     * IOException returns false instead of throwing, and run then marks the request as failed. The
     * input must have at least one row.
     */
    private boolean sendHexagons(int[][] map) {
        boolean sendOk = true;
        int[] hexagons = new int[map.length * map[0].length];
        for (int x = 0; x < map.length; x++) {
            for (int y = 0; y < map[0].length; y++) {
                hexagons[x * map[0].length + y] = map[x][y];
            }
        }
        try {
            writing = true;
            this.output.writeObject(hexagons);
            this.output.flush();
            this.output.reset();
            writing = false;
        } catch (IOException ioException) {
            Log.v("Error ", "FAILED TO SEND HEXAGONSVISITED");
            sendOk = false;
        }

        return sendOk;
    }

    /**
     * worldMap is allocated when the object is built, so the 60×60 fallback is only used if the
     * field has been set to null.
     */
    public byte[][][] getWorldMap() {
        if (worldMap != null) {
            return worldMap;
        }
        Log.v("ERROR: ", "No downloaded map found");
        worldMap = new byte[60][60][2];

        return worldMap;
    }

    /**
     * Returns the same map whether it is empty or not; an empty map only adds a log line.
     */
    public HashMap<String, int[]> getFoodMap() {
        if (!foodMap.isEmpty()) {
            return foodMap;
        }
        Log.v("ERROR: ", "No downloaded map found");

        return foodMap;
    }

    public HashMap<String, int[]> getNpcMap() {
        if (!npcMap.isEmpty()) {
            return npcMap;
        }
        Log.v("ERROR: ", "No downloaded npc map found");

        return npcMap;
    }

    /**
     * Reads one byte array, which resolveClass allows as "[B", and passes it to
     * Decompressor.inflateToString. Read, cast and decompression errors propagate to the calling
     * download loop, which retries.
     */
    public String readCompressedString() throws IOException, ClassNotFoundException, DataFormatException {
        byte[] stringBytes = (byte[]) (input.readObject());
        String string = Decompressor.inflateToString(stringBytes);
        return string;
    }

    public byte[] readCompressedBytes() throws IOException, ClassNotFoundException, DataFormatException {
        byte[] stringBytes = (byte[]) (input.readObject());
        byte[] byteArray = Decompressor.inflate(stringBytes);
        return byteArray;
    }

    /**
     * Sets active and resumes the timer without creating a worker thread. resumeServer is what
     * starts the thread.
     */
    public void startServer() {
        Log.v("ServerThread", "start called");
        if (!active) {
            progress.resume();
            active = true;
        }
    }

    /**
     * Schedules timer slot 3. When it fires, run clears pending and, if the flag is true, wakes
     * itself for another cycle.
     */
    public void setResumeAfterSleep(float delayInSeconds, boolean resumeAfterSleep) {
        this.resumeAfterSleep = resumeAfterSleep;
        progress.schedule(3, delayInSeconds);
    }

    public void addNpcMapKey(int dragonLevel) {
        command = command + "_npcmap" + ":" + String.valueOf(dragonLevel) + ":";
    }

    /**
     * Records the download mode that downloadWorldMap and the saving step rely on. It must be
     * called before the cycle starts.
     */
    public void addWorldMapKey(int dragonLevel, int newDownload) {
        mapRequested = newDownload;
        command = command + "_worldmap" + ":" + String.valueOf(dragonLevel) + ":" + String.valueOf(newDownload) + ":";
    }

    /**
     * Wraps the coordinates once. For example, x = 605 becomes 5 and y = -3 becomes 597, while a
     * value below -600, such as -601, stays negative after the single addition.
     */
    public void addFoodMapKey(int dragonMaturity, int x, int y) {
        foodPoint.x = x;
        foodPoint.y = y;
        Log.v("Request food for xy: ", String.valueOf(foodPoint.x) + ":" + String.valueOf(foodPoint.y));
        // Wrap coordinates around the map edges
        if (x > mapSize - 1) {
            foodPoint.x = x % mapSize;
        } else if (x < 0) {
            foodPoint.x = mapSize + x;
        }
        if (y > mapSize - 1) {
            foodPoint.y = y % mapSize;
        } else if (y < 0) {
            foodPoint.y = mapSize + y;
        }
        command = command + "_foodmap" + ":" + String.valueOf(dragonMaturity) + ":" + String.valueOf(foodPoint.x) + ":" + String.valueOf(foodPoint.y) + ":";
    }

    /**
     * opponentId goes in front of the tag, and no trailing colon is added, so any key appended
     * after this one joins the skill text.
     */
    public void addBattleTurnKey(int turn, String move01, String move02, int addedTimeout, String opponentId) {
        turnTimeout = addedTimeout + 5;
        command = command + opponentId + "_battleturn:_TURN:" + String.valueOf(turn) + ":_SKILL:" + move01 + ":" + move02;
    }

    /**
     * Must be called before building a new command. requestType selects the branch in
     * buildRequestKey; for example, "Login" makes the key end in "_login", which run then matches
     * as a download tag.
     */
    public void resetCommand(String newRequestType) {
        command = "";
        requestType = String.valueOf(newRequestType);
    }

    public void addTrainKey(String arguments, String text) {
        command = command + "_train:" + arguments + ":";
        trainArgument = text;
    }

    public void addRegisterKey(String newUser, String newPass, String newEmail, String newDragon) {
        command = command + "_register:" + newUser + ":" + newPass + ":" + newEmail + ":" + newDragon + ":";
    }

    public void setPending(boolean check) {
        pending = check;
    }

    public void addUpdateStatsKey(float[] stats) {
        statValues = stats;
        command = command + "_updatestats" + ":";
    }

    public void addUpdateAppearanceKey(int[][] appearance) {
        this.appearance = appearance;
        command = command + "_updateappearance" + ":";
    }

    public void addMovementKey(int[][] hexagons, int frames) {
        movementPath = hexagons;
        command = command + "_movement" + ":" + String.valueOf(frames) + ":";
    }

    /**
     * Sends two objects, in order: the item table and then this string array, which is kept in
     * feedItems. The feed results are read later in the same cycle.
     */
    public void addFeedKey(int[][] items, String[] activeEffects, int mealCode) {
        command = command + "_feed" + ":" + String.valueOf(mealCode) + ":";
        feedItems = activeEffects;
        feedTable = items;
    }

    /**
     * Stops the loop and the timer, then tears down the connection without clearing
     * startRequested. A later resumeServer can therefore continue polling.
     */
    public void stopServer() {
        active = false;
        progress.shutdown();
        suspendServer();
    }

    public void addDragonIdKey(int appVersion) {
        command = command + "_dragonid" + ":_clientversion:" + String.valueOf(appVersion) + ":";
    }

    public void addUpdateChallengeableKey(int canBeChallenged, int challengeTimer) {
        command = command + "_updatechallengeable:" + String.valueOf(canBeChallenged) + ":" + String.valueOf(challengeTimer) + ":";
    }

    public void addArenaKey(int playerId, int opponentId, int part) {
        command = command + "_arena:" + String.valueOf(playerId) + ":" + String.valueOf(opponentId) + ":" + String.valueOf(part) + ":";
    }

    public void addCustomKey(String tags) {
        command = command + "_" + tags + ":";
    }

    public void addPasscodeKey(String a, String b){
        command = command + "_passcode:" + a + ":" + b + ":";
    }

    public void addUpdateItemsKey(int[][] items, int inventorySpaces) {
        feedTable = items;
        command = command + "_updateitems" + ":" + String.valueOf(inventorySpaces) + ":";
    }

    /**
     * Unlike stopServer, this also blocks delivery of Handler messages and resets the session
     * flags through closeServer.
     */
    public void disconnect() {
        active = false;
        sendEnabled = false;
        progress.shutdown();
        closeServer();
    }

    public void addHallOfFameKey(int topX){
        hallOfFame = new String[9][topX];
        command = command + "_halloffame" + ":" + String.valueOf(topX) + ":";
    }

    /**
     * An empty version is sent as "0", which the server receives in place of a version.
     */
    public void addGameManualKey(String newVersion){
        if (String.valueOf(newVersion).equals("")){
            newVersion = "0";
        }
        command = command + "_gamemanual:" + newVersion + ":";
    }

    /**
     * Reloads the request number from storage and clears aborting, so download loops can wait
     * again. A worker that is still alive is reused as is. A finished one is joined and dropped
     * before startThread creates a new one.
     */
    public void resumeServer() {
        active = true;
        sendEnabled = true;
        FileStore readWriteFile = new FileStore();
        requestNumber = readWriteFile.getValue(context, "requestnumber");

        aborting = false;
        if (thread != null){
            if (thread.isAlive()){
                return;
            } else {
                boolean complete = false;
                while (complete == false){
                    try {
                        thread.join(50);
                        thread = null;
                        complete = true;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
            startThread();
    }

    public void addUpdateRaceKey(int raceId) {
        command = command + "_updaterace" + ":" + String.valueOf(raceId) + ":";
    }

    public void addUpdateNameKey(String tempName) {
        command = command + "_updatename" + ":" + tempName + ":";
    }

    /**
     * Closes the connection, waits up to 50 ms for the worker and forgets it, then resets the
     * session through clearSession. aborting stays true until resumeServer clears it.
     */
    public void closeServer() {
        shuttingDown = true;
        boolean done = false;
        while (!done) {
            try {
                aborting = true;
                closeConnection();
                if (thread != null) {
                    if (thread.isAlive()) {
                        thread.join(50);
                        thread = null;
                    }
                }
                clearSession();
                Log.v("ServerThread CLOSED!", "true");
                done = true;
                shuttingDown = false;
                done = true;
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void addSpendApKey(int numberToAdd) {
        command = command + "_updatespendap" + ":" + String.valueOf(numberToAdd) + ":";
    }

    /**
     * Replacement text of three characters or fewer is not sent and the command is left unchanged.
     */
    public void addReplaceEffectsKey(String replacementEffects) {
        if (replacementEffects.length() > 3) {
            command = command + "_" + "updatereplaceeffects" + ":" + replacementEffects + ":";
        }
    }

    /**
     * Closes the connection and waits up to 50 ms for the worker, keeping the thread reference
     * while it is still alive. It does not clear active, so stopServer clears it first.
     */
    public void suspendServer() {
        shuttingDown = true;
        boolean done = false;
        while (!done) {
            try {
                aborting = true;
                closeConnection();
                pending = false;
                if (thread != null) {
                    if (thread.isAlive()) {
                        thread.join(50);
                        if (!thread.isAlive()) {
                            thread = null;
                        }
                    }
                }
                done = true;
                shuttingDown = false;
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void addUpdateItemNotesKey(String newItemNotes) {
        command = command + "_" + "updateitemnotes" + ":";
        itemNotes = newItemNotes;
    }

    public void stopAll() {
        progress.halt();
        active = false;
    }

    public void addUpdatePageNamesKey(String pageNameTable) {
        command = command + "_" + "updatepagenames" + ":";
        pageNames = pageNameTable;
    }

    public void markStartRequested() {
        startRequested = true;
    }

    public void addServerValidationKey(String passcode) {
        command = command + "_" + "servervalidation" + ":" + passcode + ":";
    }

    /**
     * Builds the prefix that run puts in front of the command. The date is formatted as month,
     * year, day in UTC, so every hashed key changes each day. A requestType outside the four
     * handled values leaves the key empty.
     */
    public void buildRequestKey() {
        requestKey = "";
        Calendar calendar = Calendar.getInstance();
        System.out.println("Current time => " + calendar.getTime());
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMyyyydd");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = dateFormat.format(calendar.getTime());
        if (String.valueOf(requestType).equals("Alpha")) {
            requestKey = Hasher.hash(date + "HASH_SALT") + "_alphaaccess";
        } else if (String.valueOf(requestType).equals("Dragon")) {
            requestKey = (Hasher.hash(date + "HASH_SALT"));
        } else if (String.valueOf(requestType).equals("Login")) {
            // The login key is built from the user name, a hash that includes the hashed password
            // and the date, and the device's ANDROID_ID, or "NOIDFOUND" when the platform returns
            // null.
            String hashedUser = Hasher.hash(loginKey);
            requestKey = loginUser + ":" + Hasher.hash(hashedUser + date + "HASH_SALT") + "_login";

            final String androidID = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidID!=null) {
                requestKey = requestKey + ":" + String.valueOf(androidID) + ":";
            } else {
                requestKey = requestKey + ":" + String.valueOf("NOIDFOUND") + ":";
            }
        } else if (String.valueOf(requestType).equals("Request")) {
            FileStore credentialFile = new FileStore();
            String userId;
            String userKey;
            userId = credentialFile.getValue(context, "userid");
            userKey = credentialFile.getValue(context, "userkey");
            // With no pending retry, the stored request number is used as is, and an empty store
            // gives "0".
            if (requestOffset < 1) {
                requestNumber = credentialFile.getValue(context, "requestnumber");
                if (String.valueOf(requestNumber).equals("")) {
                    requestNumber = "0";
                } else {
                    requestNumber = String.valueOf(Integer.valueOf(requestNumber) + requestOffset);
                }
            } else {
                // During a retry run: if another request has pushed StartScreen.pendingTasks past
                // the remembered number, counting restarts from it with an offset of 1. For
                // example, lastRequestNumber 5 and offset 2 send request 7.
                if (StartScreen.pendingTasks > lastRequestNumber) {
                    lastRequestNumber = StartScreen.pendingTasks;
                    requestOffset = 1;
                }
                requestNumber = String.valueOf(lastRequestNumber + requestOffset);
            }
            Log.v("userID: ", userId);
            Log.v("Date: ", date);
            Log.v("RequestNr: ", requestNumber);
            // The key has the form "userId:hash_defaultrequest". run looks for that suffix to
            // decide whether the request-number bookkeeping applies.
            requestKey = userId + ":" + Hasher.hash(userKey + requestNumber + date) + "_defaultrequest";
        }
    }

    public void addPvpResponseKey(String userKey) {
        command = command + "_pvpresponse" + ":" + userKey + ":" + pvpResponseCode + ":";
    }

    /**
     * Has no effect while a cycle is still pending. This keeps one request in flight per wake
     * until pending is cleared.
     */
    public void wakeServer() {
        if (!pending) {
            pending = true;
            wakeRequested = true;
        }
    }

    /**
     * Polls every 50 ms while active. A cycle runs only when both startRequested and wakeRequested
     * are set. In order, it builds the key, connects, sends the command, authenticates, uploads,
     * downloads the tagged results, sends "EoT", closes the socket, and posts a trigger message to
     * the handler.
     */
    @Override
    public void run() {
        isRunning = true;
        while (active) {
            if (startRequested && wakeRequested) {
                requestOk = true;
                requestSucceeded = true;
                wakeRequested = false;
                // Results are cleared first, so the NOTALLOWED scan at the end only sees this
                // cycle's reply. downloadOk is also cleared, so a cycle with no downloads reports
                // through the FAIL branches.
                Arrays.fill(serverResults, null);
                downloadOk = false;
                buildRequestKey();
                sending = true;
                if (tryConnect()) {
                    boolean sendOk = false;
                    Log.v("Connect ", "Success");
                    // The command sent is the key followed by the tags. Tags such as
                    // "_defaultrequest" and "_login" in the key are therefore also visible to the
                    // contains checks below.
                    command = String.valueOf(requestKey) + command;
                    boolean sendCommand = sendCommand(command);
                    if (sendCommand) {
                        // Gives the authentication reply 4 seconds. Each later download schedules
                        // its own deadline in the same slot.
                        progress.schedule(1, 4f);
                        requestOk = downloadAuthentication();
                        Log.v("->", authResult);
                        if (String.valueOf(authResult).equals("AUTHENTICATION_SUCCESS") && command.contains("_defaultrequest")) {
                            // Worked trace: stored number 5 fails once, so lastRequestNumber
                            // becomes 5 and the offset 1. The next try sends 6 and succeeds with
                            // pendingTasks at 0, so pendingTasks becomes 6, the store becomes 7
                            // and the offset goes back to 0.
                            if (Integer.valueOf(responseNumber) > StartScreen.pendingTasks) {
                                StartScreen.pendingTasks = Integer.valueOf(responseNumber);
                                FileStore credentialFile = new FileStore();
                                if (requestOffset < 1) {
                                    credentialFile.setStoredValue(context, "requestnumber", String.valueOf(Integer.valueOf(credentialFile.getValue(context, "requestnumber")) + 1));
                                } else {
                                    credentialFile.setStoredValue(context, "requestnumber", String.valueOf(Integer.valueOf(responseNumber) + 1));
                                }
                            }
                            requestOffset = 0;
                        } else if (String.valueOf(authResult).equals("AUTHENTICATION_FAILED") && command.contains("_defaultrequest")) {
                            // The base number is captured only on the first failure. Later
                            // failures only raise the offset, so each retry tries the next number.
                            if (requestOffset < 1) {
                                lastRequestNumber = Integer.valueOf(responseNumber);
                            }
                            requestOffset++;
                        }
                        // Uploads follow the command on the same stream, in this fixed order, and
                        // only while every earlier step succeeded.
                        if (command.contains("_updatestats") && requestOk) { // Send statvalues to server
                            try {
                                sendFloats(statValues);
                                sendOk = true;
                            } catch (IOException ioException) {
                                sendOk = false;
                                requestOk = false;
                                Log.v("Error ", "FAILED TO SEND STATS");
                            }
                        }
                        if (command.contains("_updateitems") && requestOk) { // Send inventory to server
                            try {
                                sendIntGrid(feedTable);
                                sendOk = true;
                            } catch (IOException ioException) {
                                requestOk = false;
                                Log.v("Error ", "FAILED TO SEND INVENTORY (updateItems)");
                            }
                        }
                        if (command.contains("_updateappearance") && requestOk) { // Send appearance to server
                            try {
                                sendIntGrid(appearance);
                                sendOk = true;
                            } catch (IOException ioException) {
                                requestOk = false;
                                Log.v("Error ", "FAILED TO SEND APPEARANCE");
                            }
                        }
                        if (command.contains("_train") && requestOk) { // Send scores to server
                            try {
                                sendText(trainArgument);
                                sendOk = true;
                            } catch (IOException ioException) {
                                requestOk = false;
                                Log.v("Error ", "FAILED TO SEND SCORE");
                            }
                        }
                        if (command.contains("_movement") && requestOk) { // Send movementpath to server
                            boolean sentHexagons = sendHexagons(movementPath);
                            if (sentHexagons) {
                                sendOk = true;
                            } else {
                                requestOk = false;
                            }
                        }
                        if (command.contains("_feed") && requestOk) {  // Send inventory and fed food to server
                            // feedItems must be set by addFeedKey before a _feed command, because
                            // its length is read here.
                            for (int x = 0; x < feedItems.length; x++) {
                                Log.v("", String.valueOf(feedItems[x]));
                            }
                            try {
                                sendIntGrid(feedTable);
                                sendStringArray(feedItems);
                                sendOk = true;
                            } catch (IOException ioException) {
                                requestOk = false;
                                Log.v("Error ", "FAILED TO SEND INVENTORY or FoodFed (Feed)");
                            }
                        }
                        if (command.contains("_updateitemnotes") && requestOk) {  // Send item notes to server
                            try {
                                sendText(itemNotes);
                                sendOk = true;
                            } catch (IOException ioException) {
                                requestOk = false;
                                Log.v("Error ", "FAILED TO SEND ITEMNOTES");
                            }
                        }
                        if (command.contains("_updatepagenames") && requestOk) {  // Send page names to server
                            try {
                                sendText(pageNames);
                                sendOk = true;
                            } catch (IOException ioException) {
                                requestOk = false;
                                Log.v("Error ", "FAILED TO SEND PAGENAMES");
                            }
                        } else {
                            sendOk = true;
                        }
                        // From here nothing is written until "EoT", so closeConnection no longer
                        // needs to wait for this cycle.
                        sending = false;
                        if (sendOk) {
                            Log.v("Request ", "Success");
                            // Downloads are read in this fixed order, which must match the order
                            // in which the server writes them. A failed step sets requestOk false,
                            // and that skips every later download.
                            if (command.contains("_worldmap") && requestOk) {
                                progress.schedule(1, 25f);
                                worldMapDownloaded = false;
                                requestOk = downloadWorldMap();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - worldmap");
                                }
                            }
                            if (command.contains("_position") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadPosition();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - position");
                                }
                            }
                            if (command.contains("_movement") && requestOk) {
                                progress.schedule(1, 3f);
                                movementDownloaded = false;
                                requestOk = downloadMovement();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - movement");
                                }
                            }
                            if (command.contains("_foodmap") && requestOk) {
                                progress.schedule(1, 10f);
                                foodMapDone = false;
                                requestOk = downloadFoodMap();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - foodmap");
                                }
                            }
                            if (command.contains("_npcmap") && requestOk) {
                                progress.schedule(1, 10f);
                                npcMapDone = false;
                                requestOk = downloadNpcMap();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - npcmap");
                                }
                            }
                            if (command.contains("_dragonid") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadDragonId();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - dragonid");
                                }
                            }
                            // contains matches substrings, so a command holding _updatename also
                            // passes this check, and likewise _updatestats for _stats,
                            // _updateitems for _items and _updaterace for _race.
                            if (command.contains("_name") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadName();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - name");
                                }
                            }
                            if (command.contains("_maturity") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadMaturity();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - maturity");
                                }
                            }
                            if (command.contains("_battleid") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadBattleId();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - battleid");
                                }
                            }
                            if (command.contains("_level") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadLevel();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - level");
                                }
                            }
                            if (command.contains("_exp") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadExp();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - exp");
                                }
                            }
                            if (command.contains("_inventoryslots") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadInventorySlots();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - inventoryslots");
                                }
                            }
                            if (command.contains("_items") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadItems();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - inventoryslots");
                                }
                            }
                            if (command.contains("_resources") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadResources();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - resources");
                                }
                            }
                            if (command.contains("_dragondata") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadDragonData();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - dragondata");
                                }
                            }
                            if (command.contains("_points") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadPoints();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - points");
                                }
                            }
                            if (command.contains("_stats") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadStats();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - stats");
                                }
                            }
                            if (command.contains("_mood") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadMood();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - mood");
                                }
                            }
                            if (command.contains("_scores") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadScores();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - scores");
                                }
                            }
                            if (command.contains("_pagenames") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadPageNames();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - pagenames");
                                }
                            }
                            if (command.contains("_itemnotes") && requestOk) {
                                progress.schedule(1, 8f);
                                requestOk = downloadItemNotes();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - itemnotes");
                                }
                            }
                            if (command.contains("_feed") && requestOk) {
                                progress.schedule(1, 5f);
                                requestOk = downloadFeedResults();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - feedResults");
                                }
                            }
                            if (command.contains("_activeeffects") && requestOk) {
                                progress.schedule(1, 8f);
                                requestOk = downloadActiveEffects();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - activeeffects");
                                }
                            }
                            if (command.contains("_gamemanual") && requestOk) {
                                progress.schedule(1, 10f);
                                requestOk = downloadGameManual();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - game manual");
                                }
                            }
                            if (command.contains("_race") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadRace();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - Race");
                                }
                            }
                            if (command.contains("_payables") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadPayables();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - Payables");
                                }
                            }
                            if (command.contains("_appearance") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadAppearance();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - Appearance");
                                }
                            }
                            if (command.contains("_train") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadTrainResults();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - TrainResults");
                                }
                            }
                            if (command.contains("_passcode") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadPasscodeResult();
                                if (String.valueOf(passcodeResult).contains("ERROR")) {
                                    requestSucceeded = false;
                                }
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - PassCode");
                                }
                            }
                            if (command.contains("_register") && requestOk) {
                                progress.schedule(1, 5f);
                                requestOk = downloadRegister();
                                Log.v("serverExecutionResult_register :", registerResult);
                                if (String.valueOf(registerResult).contains("ERROR")) {
                                    requestSucceeded = false;
                                }
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - Register");
                                }
                            }
                            if (command.contains("_halloffame") && requestOk) {
                                progress.schedule(1, 5f);
                                requestOk = downloadHallOfFame();
                                if (String.valueOf(hallOfFameStatus).contains("ERROR")) {
                                    requestSucceeded = false;
                                }
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - Hall of Fame");
                                }
                            }
                            if (command.contains("_servervalidation") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadValidation();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - Server Validation");
                                }
                            }
                            if (command.contains("_challengeable") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadChallengeable();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - Challengeable");
                                }
                            }
                            if (command.contains("_pvpmonitor") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadPvpMonitor();
                                if (String.valueOf(challengedResult).contains("_CHALLENGED")){
                                    NotificationHelper.notifyChallenge(context, challengedResult);
                                }
                                if (String.valueOf(challengedResult).contains("_REPLENISHED")){
                                    NotificationHelper.notifyPoints(context, challengedResult);
                                }
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - pvp monitor");
                                }
                            }
                            if (command.contains("_pvpresponse") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadPvpResponse();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - pvp response result");
                                }
                            }
                            if (command.contains("_arena") && requestOk) {
                                // addArenaKey writes the player, the opponent and the part, in
                                // that order. The part chooses between a challenge step (1) and an
                                // accept step (2) that also downloads the arena data.
                                int arenaPart = Integer.valueOf(FieldParser.getFieldValue(command, "_arena", 2));
                                if (arenaPart == 1) {
                                    Log.v("ARENA START", "DOWNLOAD...");
                                    progress.schedule(1, 5f);
                                    requestOk = downloadArenaOpponent();
                                    if (requestOk){
                                        if (String.valueOf(arenaResponse).equals("opponentchallenged")){
                                            Log.v("AreanaDownloadState:", "1");
                                            messageCounter++;
                                            Message msg = handler.obtainMessage(messageCounter);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("trigger", "_ONGOING_response" + command);
                                            msg.setData(bundle);
                                            msg.what = 1;
                                            if (sendEnabled) {
                                                handler.sendMessage(msg);
                                            }
                                        }
                                    } else {
                                        Log.v("Error ", "Download FAILED - ArenaPart1");
                                    }
                                } else if (arenaPart == 2) {
                                    progress.schedule(1, 5f);
                                    requestOk = downloadArenaOpponent();
                                    if (requestOk){
                                        if (String.valueOf(arenaResponse).equals("accept")) {
                                            messageCounter++;
                                            pendingMessage = handler.obtainMessage(messageCounter);
                                            pendingBundle = new Bundle();
                                            pendingBundle.putString("trigger", "_ONGOING_response" + command);
                                            pendingMessage.setData(pendingBundle);
                                            pendingMessage.what = 1;
                                            if (sendEnabled) {
                                                handler.sendMessage(pendingMessage);
                                            }
                                            // Sent before the 20-second arena download, so the UI
                                            // hears that the opponent accepted before the large
                                            // payload arrives.
                                            progress.schedule(1, 20f);
                                            requestOk = downloadArenaData();
                                            if (!requestOk) {
                                                Log.v("Error ", "Download FAILED - ArenaPart3");
                                            }
                                        }
                                    } else {
                                        Log.v("Error ", "Download FAILED - ArenaPart2");
                                    }
                                }
                                Log.v("AreanaDownloadResponse:", String.valueOf(arenaResponse));
                            }
                            if (command.contains("_downloadbattle") && requestOk) {
                                progress.schedule(1, 5f);
                                battleStatus = "";
                                requestOk = downloadBattleStatus();
                                if (requestOk) {
                                    // Arena data follows only when the status contains "ok". Any
                                    // other status ends the step with requestOk still true.
                                    if (battleStatus.contains("ok")) {
                                        progress.schedule(1, 5f);
                                        requestOk = downloadArenaData();
                                        if (!requestOk) {
                                            Log.v("Error ", "Download FAILED - BattleData");
                                        }
                                    }
                                } else {
                                    Log.v("Error ", "Download FAILED - BattleDataFirstMessage");
                                }
                            }
                            if (command.contains("_statusmonitor") && requestOk) {
                                progress.schedule(1, 3f);
                                requestOk = downloadConcedeStatus();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - concedemonitor");
                                }
                            }
                            if (command.contains("_battleturn") && requestOk) {
                                progress.schedule(1, 5f);
                                requestOk = downloadBattleTurn();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - battleturn");
                                }
                            }
                            // _create matches _createdragon, and _login comes from the login
                            // request key. Both read the same "userId:dragonId:key" reply.
                            if (command.contains("_create") && requestOk) {
                                progress.schedule(1, 8f);
                                requestOk = downloadCredentials();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - Create");
                                }
                            }
                            if (command.contains("_login") && requestOk) {
                                progress.schedule(1, 5f);
                                requestOk = downloadCredentials();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - Credentials");
                                }
                            }
                            // Every _update... tag shares one String[] reply, read last, after the
                            // specific downloads above.
                            if (command.contains("_update") && requestOk) {
                                progress.schedule(1, 6f);
                                requestOk = downloadUpdateResults();
                                if (!requestOk) {
                                    Log.v("Error ", "Download FAILED - UpdateResults");
                                }
                            }

                            // A server-reported failure also fails the request as a whole, even if
                            // every download parsed.
                            if (!requestSucceeded) {
                                requestOk = false;
                            }
                        } else {
                            Log.v("Request ", "Failed... Trying again");
                        }

                    } // Recieve requested data from server
                    // Sent even when authentication or an upload failed. sendMessageSafe skips the
                    // write if output is already null.
                    boolean sendSuccessfull = sendMessageSafe("EoT");
                } else {
                    sending = false;
                }
                // Runs after every attempt, including a failed connect, so no socket outlives its
                // cycle.
                closeConnection();
                messageCounter++;
                Message msg = handler.obtainMessage(messageCounter);
                Bundle bundle = new Bundle();
                // downloadOk is whatever the last download method left. The trigger is the plain
                // command on success, FAIL_authentication or FAIL_client plus the command when the
                // download failed, and FAIL_server plus the command when the server reported an
                // error.
                if (downloadOk && requestSucceeded) {
                    bundle.putString("trigger", String.valueOf(command));
                    Log.v("Download finished ", "Sending message to mainclass");
                } else if (!downloadOk) {
                    if (String.valueOf(authResult).equals("AUTHENTICATION_FAILED")){
                        bundle.putString("trigger", "FAIL_authentication" + command);
                    } else {
                        bundle.putString("trigger", "FAIL_client" + command);
                    }
                } else if (requestSucceeded) {
                    bundle.putString("trigger", "x");
                }
                else {
                    bundle.putString("trigger", "FAIL_server" + command);
                }
                for (int temp=0; temp < serverResults.length; temp++){
                    // Each NOTALLOWED entry adds its index in front of the trigger. For example,
                    // entry 3 turns "FAIL_server_x" into "NOTALLOWED:3FAIL_server_x".
                    if (String.valueOf(serverResults[temp]).equals("NOTALLOWED")){
                        bundle.putString("trigger", "NOTALLOWED:" + String.valueOf(temp) + bundle.getString("trigger"));
                    }
                }

                if (closing) {
                    aborting = false;
                    closing = false;
                }
                msg.setData(bundle);
                msg.what = 1;
                if (sendEnabled) {
                    handler.sendMessage(msg);
                }
            }
            // Checked on every pass, even without a cycle. When timer 3 fires, the next wake is
            // allowed, and it is taken at once if resumeAfterSleep was set.
            if (progress.hasFired(3)) {
                progress.cancel(3);
                pending = false;
                if (resumeAfterSleep) {
                    wakeServer();
                }
            }
            SystemClock.sleep(50);
        }
        isRunning = false;
    }

    /**
     * A reply without any '#' is replaced by the default list of 99 page tags before it is stored,
     * so the stored value always contains '#'.
     */
    private boolean downloadPageNames() {
        downloadOk = false;

        do {
            try {
                pageNames = readCompressedString();
                if (!pageNames.contains("#")){
                    pageNames = "#01#02#03#04#05#06#07#08#09#10#11#12#13#14#15#16#17#18#19#20#21#22#23#24#25#26#27#28#29#30#31#32#33#34#35#36#37#38#39#40#41#42#43#44#45#46#47#48#49#50#51#52#53#54#55#56#57#58#59#60#61#62#63#64#65#66#67#68#69#70#71#72#73#74#75#76#77#78#79#80#81#82#83#84#85#86#87#88#89#90#91#92#93#94#95#96#97#98#99";
                }

                prefsEditor.putString("pagenames", pageNames);
                prefsEditor.commit();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    private boolean downloadItemNotes() {
        downloadOk = false;

        do {
            try {
                itemNotes = readCompressedString();
                prefsEditor.putString("itemnotes1", itemNotes);
                prefsEditor.commit();
                downloadOk = true;
            } catch (Exception exception) {
            }
        } while (!downloadOk && !progress.hasFired(1) && aborting == false);

        return downloadOk;
    }

    public void addPositionKey() {
        command = command + "_position" + ":";
    }

    public void addNameKey() {
        command = command + "_name" + ":";
    }

    public void addLevelKey() {
        command = command + "_level" + ":";
    }

    public void addMaturityKey() {
        command = command + "_maturity" + ":";
    }

    public void addBattleIdKey() {
        command = command + "_battleid" + ":";
    }

    public void addExpKey() {
        command = command + "_exp" + ":";
    }

    public void addPointsKey() {
        command = command + "_points" + ":";
    }

    public void addRaceKey() {
        command = command + "_race" + ":";
    }

    public void addPayablesKey() {
        command = command + "_payables" + ":";
    }

    public void addScoresKey() {
        command = command + "_scores" + ":";
    }

    public void addMoodKey() {
        command = command + "_mood" + ":";
    }

    public void addAppearanceKey() {
        command = command + "_appearance" + ":";
    }

    public void addInventorySlotsKey() {
        command = command + "_inventoryslots" + ":";
    }

    public void addItemsKey() {
        command = command + "_items" + ":";
    }

    public void addResourcesKey() {
        command = command + "_resources" + ":";
    }

    public void addDragonDataKey() {
        command = command + "_dragondata" + ":";
    }

    public void addStatsKey() {
        command = command + "_stats" + ":";
    }

    public void addChallengeableKey() {
        command = command + "_challengeable" + ":";
    }

    /**
     * Writes a trailing marker without letting a failure escape. When there is no open stream it
     * writes nothing and still reports success.
     */
    private boolean sendMessageSafe(String message) {
        boolean sendOk = true;
        try {

            writing = true;
            if (output != null){
                this.output.writeObject(message);
                this.output.flush();
                this.output.reset();
            }
            writing = false;
        } catch (IOException ioException) {
            sendOk = false;
            Log.v("Error ", "CANT SEND MESSAGE");
        }

        return sendOk;
    }

    /**
     * Refuses to write while a shutdown is in progress and clears sending, so closeConnection does
     * not wait. A failed write also clears sending and returns false, which skips authentication
     * and downloads.
     */
    private boolean sendCommand(String message) {
        boolean sendOk = true;
        try {
            if (shuttingDown) {
                sending = false;
                return false;
            }
            writing = true;
            // Records the request number in use at the moment of sending. The authentication
            // bookkeeping compares and stores this value, not requestNumber, which a later
            // buildRequestKey may change.
            responseNumber = String.valueOf(requestNumber);
            this.output.writeObject(message);
            Log.v("Done ", "1");
            this.output.flush();
            Log.v("Done ", "2");
            this.output.reset();
            Log.v("Done ", "3");
            writing = false;
        } catch (IOException ioException) {
            sending = false;
            sendOk = false;
            Log.v("Error ", "CANT SEND MESSAGE");
        }

        return sendOk;
    }

    /**
     * Adds the device's ANDROID_ID to the create tag, or "NOIDFOUND" when the platform returns
     * null.
     */
    public void addCreateDragonKey() {
        final String androidID = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidID!=null) {
            command = command + "_createdragon" + ":" + String.valueOf(androidID) + ":";
        } else {
            command = command + "_createdragon" + ":" + String.valueOf("NOIDFOUND") + ":";
        }
        Log.v("ANDROID_ID: ", String.valueOf(androidID));
    }

    public void addDownloadBattleKey() {
        command = command + "_downloadbattle" + ":";
    }

    public void addStatusMonitorKey(){
        command = command + "_statusmonitor" + ":";
    }

    public void addPvpMonitorKey(){
        command = command + "_pvpmonitor" + ":";
    }

    public void addUpdateConcedeKey(){
        command = command + "_updateconcede" + ":";
    }

    /**
     * Writes the starting values for a new dragon and commits them once at the end. These include
     * fixed point totals, every stat named in "statlist1" to "statlist21" set to 1, default notes,
     * effect, page and active-effect tables, and randomized effect options.
     */
    public void resetPreferences(){
        prefsEditor.putInt("actionpoints", 50);
        prefsEditor.putInt("movementpoints", 10);
        prefsEditor.putString("init", "done");

            for (int i=1; i < 22; i++){
                String attribute = prefs.getString("statlist" + String.valueOf(i),"not found");
                prefsEditor.putFloat(attribute, 1f);
            }

        String[] inventoryPages = new String[10];
        String itemNotesText = "#100000#199999";
        String effectsText = "#000#001#002#003#004#005#006#007#008#009#010#011#012#013#014#015#016#017#018#019#020#021#022#023#024#025#026#027#028#029#030#031#032#033#034#035#036#037#038#039#040#041#042#043#044#045#046#047#048#049#050#051#052#053#054#055#056#057#058#059#060#061#062#063#064#065#066#067#068#069#070#071#072#073#074#075#076#077#078#079#080#081#082#083#084#085#086#087#088#089#090#091#092#093#094#095#096#097#098#099";

        // Give each of the first 16 effect slots four distinct random options, spreading uses evenly
        Random random = new Random();
        // Each of options 1 to 8 starts with a budget of 8. Slots 16 × 4 picks = 64 = 8 options ×
        // 8, so every option is used exactly eight times.
        int[] max = new int[9];
        for (int i=1; i<9; i++){
            max[i] = 8;
        }
        int maxValue = 8;
        for (int i=1; i<17; i++){
            int[] options = new int[5];
            for (int j=1; j<5; j++){
                options[j] = -1;
            }
            String item = "";
            for (int j=1; j<5; j++){
                // The first try draws 1 to 7 and retries draw 1 to 8. A pick is accepted only if
                // the option has the largest remaining budget and is not already in this slot, so
                // remaining budgets never differ by more than one.
                int optionIndex = random.nextInt(7)+1;
                while (max[optionIndex] < 1 || max[optionIndex] != maxValue || optionIndex == options[1] || optionIndex == options[2]
                        || optionIndex == options[3] || optionIndex == options[4]){
                    optionIndex = (random.nextInt(8)+1);
                }
                options[j] = optionIndex;
                item = item + "e" + "00" + String.valueOf(options[j]);
                max[options[j]]--;
                // Recomputes the largest remaining budget after each decrement. The next pick then
                // has to come from the options that are least used so far.
                maxValue = 0;
                for (int z=1; z<9; z++){
                    if (max[z] > maxValue){
                        maxValue = max[z];
                    }
                }
            }
            String replacement = "";
            int index = 0;
            // Finds the slot's tag, "#00i" for i below 10 and "#0i" otherwise, and inserts the
            // four picks right after those four characters. For example, i = 3 with picks 2, 5, 7
            // and 1 inserts "e002e005e007e001" after "#003".
            if (i>=10){
                replacement = "#0" + i;
                index = effectsText.indexOf(replacement) + 4;
            } else {
                replacement = "#00" + i;
                index = effectsText.indexOf(replacement) + 4;
            }
            effectsText = effectsText.substring(0,index) + item + effectsText.substring(index);
        }
        prefsEditor.putInt("dragonage", 1);
        prefsEditor.putInt("bagslots", 545);
        prefsEditor.putString("itemnotes1", itemNotesText);
        prefsEditor.putString("itemeffects0", effectsText);
        prefsEditor.putString("pagenames", "#01#02#03#04#05#06#07#08#09#10#11#12#13#14#15#16#17#18#19#20#21#22#23#24#25#26#27#28#29#30#31#32#33#34#35#36#37#38#39#40#41#42#43#44#45#46#47#48#49#50#51#52#53#54#55#56#57#58#59#60#61#62#63#64#65#66#67#68#69#70#71#72#73#74#75#76#77#78#79#80#81#82#83#84#85#86#87#88#89#90#91#92#93#94#95#96#97#98#99");
        prefsEditor.putString("activeEffects", "#000#001#002#003#004#005#006#007#008#009#010#011#012#013#014#015#016#017#018#019#020#021#022" +
                "#023#024#025#026#027#028#029#030#031#032#033#034#035#036#037#038#039#040#041#042#043#044#045#046#047#048#049#050#051#052#053#054#055" +
                "#056#057#058#059#060#061#062#063#064#065#066#067#068#069#070#071#072#073#074#075#076#077#078#079#080#081#082#083#084#085#086#087#088" +
                "#089#090#091#092#093#094#095#096#097#098#099");
        // inventoryPages holds only nulls. Passing null to SharedPreferences.Editor.putString
        // removes the key, so "inventorypage1" to "inventorypage9" are cleared.
        for (int i=1; i<10; i++){
            String nameSlot = "inventorypage" + String.valueOf(i);
            prefsEditor.putString(nameSlot, inventoryPages[i]);
        }

        prefsEditor.commit();
    }
}
