/*
 * Runs a background client that collects game queries and updates into one colon-separated
 * request, sends it over a new socket and reads the server's reply objects back one section at a
 * time. Callers clear the body with resetRequest, append tokens with the add and set methods, then
 * call flagRequest and queueRequest. The thread that resume starts picks the request up in run,
 * which builds an authenticated header, connects, sends the body and any extra payloads, and calls
 * one read method for each token it finds. The read methods share the channel, the downloadDone
 * flag and the timer slot 1 deadline, and store what they get in fields, SharedPreferences or
 * StartScreen. The result goes back to the UI as a Handler message whose trigger string is the
 * request text, with a FAIL prefix when something went wrong.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;

import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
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
 * Description: The ServerConnection class handles all communication with the game server.
 */

public class ServerConnection implements Runnable
{

//    Variable for storing Threads
    volatile Boolean running = false;
    /**
     * Worker thread running run(). restartThread creates it, resume keeps it while it is still
     * alive, and stop or disconnect set it to null once a join shows it has ended.
     */
    Thread thread = null;
    /**
     * Loop condition of run: the worker keeps polling for requests while this is true. halt,
     * stopAndPause, suspend and resetState clear it, and the loop then exits after its current
     * pass.
     */
    volatile Boolean active = false;
    /**
     * Handler messages go out only while this is true, so stopAndPause can silence the result of a
     * request that is still finishing.
     */
    volatile Boolean connected = false;
//    Object Streams
    ObjectOutputStream outputStream;
//    Server request variables
    volatile Boolean requestPending = false;
    /**
     * Chooses the header scheme in buildRequest: Alpha, Dragon, Login or Request. resetRequest
     * sets it, and any other value leaves the header empty.
     */
    volatile String requestType = "Request";
    Date startDate;
    /**
     * Authentication prefix, rebuilt for every request and put in front of requestBody in run.
     */
    private String requestHeader = "";
    /**
     * Colon-separated tokens such as _level: appended by the add methods. run finds sections with
     * contains(), so the token text alone decides which payloads are written and which reads
     * happen.
     */
    String requestBody = "";
    /**
     * Cleared when the server reports an error in the update results, a passcode, a registration
     * or the hall of fame. run then turns ok false and reports a FAIL_server trigger even though
     * data arrived.
     */
    Boolean success = true;
    Boolean worldMapPending = false;
    /**
     * Running result of the read chain in run: once false, every later payload and read section is
     * skipped.
     */
    Boolean ok = true;
    Boolean movementPending = false;
    /**
     * True from the start of a request until its sends finish or the connection fails.
     * closeStreams waits up to 500 ms for it to drop before it discards the streams.
     */
    volatile boolean reading = false;
    /**
     * False while a socket is open. stop polls it for up to 1.5 s before it shuts the channel
     * down.
     */
    volatile boolean socketClosed = true;

//    Movement
    Point foodPoint = new Point();
    Point position = new Point(0,0);
    /**
     * Movement grid kept by addMovement and flattened by sendMovement when the body contains
     * _movement.
     */
    int[][] movementRequest;

//    Download completion flags
    Boolean ready = false,
            mapPart1Loaded = false,
            mapPart2Loaded = false,
            downloadDone = false,
            foodMapPending = false,
            npcMapPending =  false;
    /**
     * Set by stop and disconnect to end every read loop and the wait in waitForResponse early.
     * resume clears it, and run clears it after a request when clearStopping is set.
     */
    volatile boolean stopping = false;
    boolean writing = false;
    /**
     * Guard for queueRequest: while true, further queue calls are ignored. It is cleared when
     * timer slot 3 fires, by disconnect and by setPending(false).
     */
    volatile Boolean pendingRequest = false;
    /**
     * One-shot flag that run consumes at the start of a cycle. Together with requestPending it
     * starts exactly one request cycle per queueRequest that got through the guard.
     */
    volatile Boolean requestQueued = false;
    /**
     * When true, each firing of timer slot 3 queues another request, so delayRequests(t, true)
     * gives a request after every delay.
     */
    volatile Boolean waitForRequest = false;
    volatile Boolean clearStopping = false;
    /**
     * Set while stop or disconnect run. connectToServer and sendMessage refuse to open a
     * connection or write while it is true.
     */
    volatile boolean closing = false;
    /**
     * Set when a wait ends without a ready object, so run can report FAIL_client_broken instead of
     * plain FAIL_client.
     */
    volatile boolean brokenClient = false;

//    Connection
    private String serverHost = "gameserver.example";
//    Classes the server sends in its responses
    private static final Set<String> RESPONSE_CLASSES = new HashSet<>(Arrays.asList(
            "java.lang.String",
            "java.lang.Number",
            "java.lang.Integer",
            "[B",
            "[I",
            "[[I",
            "[F",
            "[Ljava.lang.String;",
            "[[Ljava.lang.String;"));
    /**
     * Opened for each request by openSocket and closed by closeStreams at the end of the same
     * cycle, so no connection stays open between requests.
     */
    Socket socket;
    /**
     * Reader that owns the input stream. The wait methods set readRequested and poll until the
     * channel clears it, then check readReady and take the reply from lastObject.
     */
    Timer channel;
    /**
     * Timer with numbered slots: slot 1 is the deadline for the current section, slot 3 the
     * request delay set by delayRequests, slot 5 the ping interval in waitForResponse.
     */
    EventTimer timer;

//    Handler that receives the request results
    Handler handler;
    Random random = new Random();
    /**
     * Early arena message built for a stage 2 accept. resetState drops it.
     */
    Message pendingMessage;
    /**
     * Incremented for each Handler message and passed to obtainMessage. The what field is then set
     * to 1, so receivers see what == 1. resetState sets it back to 12.
     */
    int messageCounter = 12;
    Bundle pendingBundle = null;

//    Time formatting
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

//  Variables to send to the server
    int[][] itemTable = new int[99][12];
    /**
     * Stat floats replaced by the last object of a battle data or battle turn download.
     */
    float[] stats = new float[4];
    String[][] slotNames = new String[9][5];
    String[] itemNames = new String[9],
            purchases,
            feedItems,
            updateResults = new String[20],
            feedResults = new String[3];
    String[][] purchaseResults = new String[1][2];
    String itemNotes = "",
            zeroNumber = "00",
            pageNames = "",
            trainScore = "",
            macAddress;
    volatile String loginName = "";
    volatile String username ="";
    int[] inventorySlots = new int[9];
    int[] inventoryCounts = new int[9];
    int slotIndex = 0;
    /**
     * Side length of the square world map. Each map part is expected to hold mapSize * mapSize =
     * 360,000 bytes, one per cell.
     */
    int mapSize = 600;
    byte[] mapPart1Bytes = new byte[mapSize * mapSize],
            mapPart2Bytes = new byte[mapSize * mapSize];
    /**
     * Count of AUTHENTICATION_FAILED replies to default requests in a row. buildRequest adds it to
     * the request number, and a successful authentication resets it to 0.
     */
    int requestRetries = 0;
    /**
     * Request number used by the first failed attempt; retries count up from it.
     */
    int lastRequestNumber = 0;
    int resourceAmount = 0;
    int battleTurnDelay = 60;
//    1 requests the full map download
    int mapPartMode = 0;
    /**
     * Read timeout in milliseconds, applied to each new socket with setSoTimeout.
     */
    int socketTimeout = 9000;
    volatile int pingCount = 0;
//    Request counter variables
    String requestNumber = "0";
    String responseNumber = "0";
    /**
     * Chat text that addGameLog sends once and then clears.
     */
    String gameLogMessage = "";
    String declineAction = "decline";

//  Server Responses
    int clientVersion = 1;
    String mood = "";
    String passCodeResult = "NONE";
    String registerResult = "NONE";
    String arenaResult = "No response from server?";
    String pvpResponse = "ERROR";
    String statusMonitorResult = "ERROR";
    String pvpMonitorResult = "ERROR";
    String turnData = "ERROR";
    int race = 1,
            battleId = 0;
    int[] resourceValues = new int[10 * 2];
    /**
     * Map cells: layer 0 comes from map part 1 and layer 1 from part 2, and randomizeMapCells
     * later rewrites layer 1.
     */
    byte[][][] mapData = new byte[mapSize][mapSize][2];
    /**
     * Visited flags decoded from the run-length string that ends every world map download.
     */
    boolean[][] mapVisited = new boolean[mapSize][mapSize];
    int[] hexagonsVisited = new int[2500];
    HashMap<String, int[]> foodMap = new HashMap<>(),
                                npcMap = new HashMap<>();
    String playerName = "NONE";
    String loginCredentials = "";
    String authResult = "";
    int level = 0;
    int maturity = 0;
    boolean challengeable = false;
    boolean replenished = false;
    int challengeCooldown = 0;
    float lightRadius = 2;
    int[] experience = new int[2];
    int[] inventorySlotValues = new int[4];
    int[] resources = new int[3];
    String[][] personalScores = new String[3][3];
    String[][] pvpLogs = new String[1][1];
    String hallOfFameResult = "1";
    String dragonIdString = "ERROR";
    String battleResult = "";
    float[] dragonData,
            statValues = new float[21],
            pointValues = new float[4],
            moodValues = new float[6];
    HashMap<String, float[]> activeEffects = new HashMap<>();
    HashMap<String, int[]> trainResults;
    HashMap<String, String[]> gameManual = new HashMap<>(),
                                fighterLists = new HashMap<>(),
                                opponentLists = new HashMap<>();
    int[][] battleInfo,appearance;
    String validationResult = "";

//    Values
    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor = null;

    String[][] hallOfFame;

//  Constructor
    public ServerConnection(Context context, Handler handler)
    {
        // Sets up the date formatter, reads the Wi-Fi MAC address, opens the StoredInfo
        // preferences and creates the timer and channel. No thread starts here; resume starts it
        // through restartThread.
        timeZoneSetup();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        macAddress = wifiInfo.getMacAddress();
        Log.v("MAC: ", String.valueOf(macAddress));
        this.context = context;
        this.handler = handler;
        prefs = this.context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        timer = new EventTimer();
        channel = new Timer();
        // Leaves an empty body of type Request, so a caller that never calls resetRequest still
        // gets a default authenticated header.
        resetRequest("Request");
        requestPending = false;
        running = false;
        Log.v("ServerThread called", "true");
    }

//    Formats times in UTC
    private void timeZoneSetup()
    {
        // Without this, dateFormat would format times in the device's local zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

//    Functions for waiting to recieve data from server
    private boolean readRegisterResult()
    {
        // Pattern shared by the single-object read methods: clear downloadDone, wait for one
        // object, cast it and store it. A ClassCastException keeps the loop going and waits for
        // the next object. A failed wait or any other exception ends the loop. The loop also stops
        // when slot 1 fires or stopping is set, and the method returns downloadDone.
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    registerResult = (String)channel.lastObject;
                    downloadDone = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Stores the whole int array but saves only element 0 to preferences, under gold.
     */
    private boolean readResources()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    resources = (int[])channel.lastObject;
                    prefsEditor.putInt("gold", resources[0]);
                    prefsEditor.commit();
                    downloadDone = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Splits a colon-separated string into the 3x3 personalScores grid, row by row, skipping the
     * text before the first colon. Example: 'x:500:aa:bb:...' gives [0][0]=500, [0][1]=aa and
     * [0][2]=bb, and so on for nine fields. The personal, national and world rows are then saved
     * to preferences.
     */
    private boolean readScores()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    int start;
                    int end;
                    int row;
                    int col;
                    String serverScores = (String)channel.lastObject;
                    // start points just past the first colon; end is the colon that closes the
                    // current field.
                    start = serverScores.indexOf(":",0);
                    start = start + 1;
                    end = serverScores.indexOf(":", start);
                    for (row = 0; row < personalScores.length; row++) {
                        for (col = 0; col < personalScores[0].length; col++) {
                            personalScores[row][col] = serverScores.substring(start, end);
                            start = end + 1;
                            end = serverScores.indexOf(":", start);
                        }
                    }
                    // Column 0 of each row must be numeric. Any other value throws
                    // NumberFormatException, and the general catch turns that into a failed read.
                    prefsEditor.putInt("personalscore1", Integer.valueOf(personalScores[0][0]));
                    prefsEditor.putString("personalscore1holder", personalScores[0][1]);
                    prefsEditor.putString("personalscore1nation", personalScores[0][2]);
                    prefsEditor.putInt("nationalscore1", Integer.valueOf(personalScores[1][0]));
                    prefsEditor.putString("nationalscore1holder", personalScores[1][1]);
                    prefsEditor.putString("nationalscore1nation", personalScores[1][2]);
                    prefsEditor.putInt("worldscore1", Integer.valueOf(personalScores[2][0]));
                    prefsEditor.putString("worldscore1holder", personalScores[2][1]);
                    prefsEditor.putString("worldscore1nation", personalScores[2][2]);
                    prefsEditor.commit();
                    downloadDone = true;
                    StartScreen.requestSent[11] = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    private boolean readValidation()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    validationResult = (String)channel.lastObject;
                    downloadDone = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Expects at least 21 floats. statValues[i-1] is saved under the preference key named by
     * statlist i, for i from 1 to 21. A missing statlist entry makes the key 'not found', and a
     * shorter array throws and fails the read.
     */
    private boolean readStats()
    {
        String tempString;
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    statValues = (float[])channel.lastObject;
                    for (int index = 1; index < 22; index++) {
                        tempString = prefs.getString("statlist" + String.valueOf(index), "not found");
                        prefsEditor.putFloat(tempString, statValues[index - 1]);
                    }
                    prefsEditor.commit();
                    downloadDone = true;
                    StartScreen.requestSent[10] = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Decodes a JSON map of int arrays with Gson, using the type from IntArrayMapType, and keeps
     * the raw JSON under trainresults.
     */
    private boolean readTrainResults()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    String trainResultsString = (String)channel.lastObject;
                    Gson codec = new Gson();
                    Type localtype;
                    localtype  = new IntArrayMapType(this).getType();
                    trainResults = (HashMap) codec.fromJson(trainResultsString, localtype);
                    prefsEditor.putString("trainresults", trainResultsString);
                    prefsEditor.commit();
                    downloadDone = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Scans the string array for ERROR entries. Each one clears success, and indexes 0 to 11 are
     * logged with the update they belong to. Entries equal to NOTALLOWED are left to run, which
     * puts their index in front of the trigger.
     */
    private boolean readUpdateResults()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    updateResults = (String[])channel.lastObject;
                    for (int index = 0; index < updateResults.length; index++) {
                        // String.valueOf turns a null element into 'null', so empty entries can be
                        // compared without a NullPointerException.
                        if (String.valueOf(updateResults[index]).equals("ERROR")) {
                            success = false;
                            if(index == 0) {
                                Log.v("Error ", "Server FAILED to update - NOT USED");
                            }
                            if(index == 1) {
                                Log.v("Error ", "Server FAILED to update - updatename result");
                            }
                            if(index == 2) {
                                Log.v("Error ", "Server FAILED to update - updaterace result");
                            }
                            if(index == 3) {
                                Log.v("Error ", "Server FAILED to update - updatestats result");
                            }
                            if(index == 4) {
                                Log.v("Error ", "Server FAILED to update - updateappearance results");
                            }
                            if(index == 5) {
                                Log.v("Error ", "Server FAILED to update - updateitems results");
                            }
                            if(index == 6) {
                                Log.v("Error ", "Server FAILED to update - updatereplaceeffect results");
                            }
                            if(index == 7) {
                                Log.v("Error ", "Server FAILED to update - updateitemnotes results");
                            }
                            if(index == 8) {
                                Log.v("Error ", "Server FAILED to update - updatepagenames results");
                            }
                            if(index == 9) {
                                Log.v("Error ", "Server FAILED to update - updatespendap results");
                            }
                            if(index == 10) {
                                Log.v("Error ", "Server FAILED to update - updatechallengeable results");
                            }
                            if(index == 11) {
                                Log.v("Error ", "Server FAILED to update - updateconcede results");
                            }
                        }
                    }
                    downloadDone = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

//   Function for closing connection streams
    private void closeStreams()
    {
        // Closes the output stream, the input stream and the socket in that order, waits for run
        // to clear reading, then sets all three to null and marks socketClosed. If a close throws,
        // the socket is still closed and the fields are still cleared, so the next request opens
        // new ones.
        try {
            if (socket != null) {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (channel.input != null) {
                    channel.input.close();
                }
                if (socket != null) {
                    socket.close();
                }
                // Counts 500 down in steps of 10: at most 50 sleeps of 10 ms, about 500 ms.
                for(int index = 500; reading && index > 0; index = index - 10) {
                    SystemClock.sleep(10);
                }
                outputStream = null;
                channel.input = null;
                socket = null;
                socketClosed = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            outputStream = null;
            channel.input = null;
            socket = null;
            socketClosed = true;
        }
    }

//   Function for connecting to the server
    private boolean connectToServer()
    {
        // Returns true only if the socket and both object streams opened while closing was false.
        // closing is checked again after the socket opens because stop may begin during the
        // connect. I/O errors clear reading and return false.
        boolean connectedOk = false;
        try {
            if (!closing) {
                if (openSocket()) {
                    if (!closing) {
                        openStreams();
                        connectedOk = true;
                    } else {
                        return connectedOk;
                    }
                } else {
                    return connectedOk;
                }
            } else {
                return connectedOk;
            }
        } catch (EOFException e) {
            reading = false;
            Log.v("Error", "Client terminated the connection");
        } catch (IOException e) {
            reading = false;
            e.printStackTrace();
        }

        return connectedOk;
    }

//   Function for opening the connection socket to the server
    private boolean openSocket() throws IOException
    {
        // With a resolved address, opens a socket to port 60172 with the configured read timeout.
        // Without one, it only resolves the serverhost preference (or the default host) into
        // StartScreen.serverAddress and returns false, so that request fails and a later attempt
        // can connect.
        if (StartScreen.serverAddress != null) {
            socketClosed = false;
            socket = new Socket(StartScreen.serverAddress, 60172);
            socket.setSoTimeout(socketTimeout);
            return true;
        }
        try {
            StartScreen.serverAddress = InetAddress.getByName(prefs.getString("serverhost", serverHost));
        } catch (UnknownHostException e1) {
            Log.v("Get Ip adress failed", "Doesn't find host");
            e1.printStackTrace();
        }
        return false;
    }

//   Functions for waiting for and recieving responses from the server
    private boolean waitForResponse()
    {
        // Asks the channel for the next object and polls every 25 ms until the channel clears
        // readRequested, stopping is set, or slot 1 fires. Slot 5 is re-armed with 0.5 after each
        // ping, so a long wait keeps writing PING to the server, and a failed ping ends the wait.
        // A wait that ends without readReady marks the client as broken.
        channel.readRequested = true;
        timer.schedule(5, 0.5f);
        while (channel.readRequested && !stopping) {
            if (timer.hasFired(1)) {
                Log.v("DL timeout Reached: ","timeout Reached");
                break;
            }
            if (timer.hasFired(5)) {
                if(sendPing()) {
                    timer.schedule(5, 0.5f);
                } else {
                    break;
                }
            }
            SystemClock.sleep(25);
        }
        if (!channel.readReady) {
            brokenClient = true;
        }
        return channel.readReady;
    }

    /**
     * Same request-and-poll as waitForResponse but with no pings and no stopping check; only slot
     * 1 ends it early, and a timeout does not set brokenClient.
     */
    private boolean waitForAuth()
    {
        channel.readRequested = true;

        while (channel.readRequested && !timer.hasFired(1)) {
            SystemClock.sleep(25);
        }

        return channel.readReady;
    }

//   Function for resetting ServerConnection variables
    private void resetState()
    {
        // Returns the thread flags and arena message state to idle. Because requestPending is
        // cleared, a new flagRequest is needed before run handles further requests.
        active = false;
        running = false;
        requestPending = false;
        pendingMessage = null;
        messageCounter = 12;
        pendingBundle = null;
    }

//   Function to restart ServerConnection thread
    private void restartThread()
    {
        // active must be true before start(), or run would see it false and exit at once.
        active = true;
        Log.v("ServerThread Resumed!", "True");
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Starts from AUTHENTICATION_FAILTODOWNLOAD so a timeout leaves its own result. Returns true
     * only for AUTHENTICATION_SUCCESS. AUTHENTICATION_FAILED, a reply longer than 20 characters, a
     * failed wait or a non-cast exception end the loop with false. A reply that is not a String is
     * skipped and the next object is awaited.
     */
    private boolean readAuthentication()
    {
        authResult = "AUTHENTICATION_FAILTODOWNLOAD";
        boolean authSuccess = false;
        do {
            try {
                if(waitForAuth()) {
                    authResult = (String)channel.lastObject;
                    if(String.valueOf(authResult).equals("AUTHENTICATION_SUCCESS")) {
                        authSuccess = true;
                        break;
                    } else if(String.valueOf(authResult).equals("AUTHENTICATION_FAILED")) {
                        break;
                    } else if (authResult.length() > 20) {
                        break;
                    }
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (authSuccess != true && !timer.hasFired(1) && !stopping);

        return authSuccess;
    }

    /**
     * Decodes a JSON map of float arrays with the type from FloatArrayMapType and keeps the raw
     * JSON under activeeffects.
     */
    private boolean readActiveEffects()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    String activeEffectsInfo = (String)channel.lastObject;
                    Gson codec = new Gson();
                    Type localtype5 = new FloatArrayMapType(this).getType();
                    activeEffects = (HashMap) codec.fromJson(activeEffectsInfo, localtype5);
                    prefsEditor.putString("activeeffects", activeEffectsInfo);
                    prefsEditor.commit();
                    downloadDone = true;
                    StartScreen.requestSent[15] = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

//    Opens the object streams on the socket
    private void openStreams() throws IOException
    {
        // The output stream is created and flushed first so its header reaches the server before
        // the ObjectInputStream constructor blocks to read the server's header. If both ends built
        // the input stream first, each would wait for the other.
        outputStream = new ObjectOutputStream(socket.getOutputStream());
        outputStream.flush();
        // resolveClass is overridden so that only the names in RESPONSE_CLASSES (strings, Integer
        // and its Number superclass, and the byte, int, float and String arrays the read methods
        // cast to) can be resolved. Any other class makes readObject throw InvalidClassException,
        // so a new reply type needs its class name added to that set.
        channel.input = new ObjectInputStream(socket.getInputStream()) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                if (!RESPONSE_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in server response");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Expects two rows of at least five ints. Row 0 goes to the pattern keys and row 1 to the skin
     * keys, with column 0 as the type and columns 1 to 4 as the color values.
     */
    private boolean readAppearance()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    appearance = (int[][])channel.lastObject;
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
                    downloadDone = true;
                    StartScreen.requestSent[12] = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Writes PING on the request stream and resets pingCount. false means the write failed and the
     * caller should stop waiting.
     */
    private boolean sendPing()
    {
        pingCount = 0;
        try {
            writeString("PING");
            return true;
        } catch (IOException e) {
            Log.v("Connection Seems dead!", "Couldnt WriteObject");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores the reply text; run compares it with opponentchallenged for stage 1 and accept for
     * stage 2.
     */
    private boolean readArenaResult()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    arenaResult = (String)channel.lastObject;
                    downloadDone = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Reads six objects in a fixed order, one per loop pass, with steps recording progress:
     * battleInfo grid, fighter lists JSON, opponent lists JSON, mood string, resource amount and
     * stat floats. Only the last step sets downloadDone, and startDate is stamped when the stats
     * arrive. An object of the wrong type is skipped and the loop stays on the same step.
     */
    private boolean readBattleData()
    {
        downloadDone = false;
        boolean finished = false;
        Gson codec;
        Type lt;
        boolean[] steps = new boolean[6];
        for (int index = 0; index < steps.length; index++) {
            steps[index] = false;
        }
        codec = new Gson();
        lt  = new StringArrayMapType(this).getType();
        do {
            try {
                if (!steps[0]) {
                    if (waitForResponse()) {
                        battleInfo = (int[][])channel.lastObject;
                        steps[0] = true;
                    } else {
                        break;
                    }
                } else if (!steps[1]) {
                    if (waitForResponse()) {
                        String tempString = (String)channel.lastObject;
                        fighterLists = (HashMap) codec.fromJson(tempString, lt);
                        steps[1] = true;
                    } else {
                        break;
                    }
                } else if (!steps[2]) {
                    if (waitForResponse()) {
                        String tempString = (String)channel.lastObject;
                        opponentLists = (HashMap) codec.fromJson(tempString, lt);
                        steps[2] = true;
                    } else {
                        break;
                    }
                } else if (!steps[3]) {
                    if (waitForResponse()) {
                        mood = (String)channel.lastObject;
                        steps[3] = true;
                    } else {
                        break;
                    }
                } else if (!steps[4]) {
                    if (waitForResponse()) {
                        // The cast unboxes an Integer. Any other type throws ClassCastException,
                        // and the step is tried again with the next object.
                        resourceAmount = (int)channel.lastObject;
                        steps[4] = true;
                    } else {
                        break;
                    }
                } else if (!steps[5]) {
                    if (waitForResponse()) {
                        stats = (float[])channel.lastObject;
                        startDate = new Date();
                        downloadDone = true;
                        steps[5] = true;
                        finished = true;
                    } else {
                        break;
                    }
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (finished != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Stores the battle id as an int and saves it under battleid.
     */
    private boolean readBattleId()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    battleId = (int)channel.lastObject;
                    prefsEditor.putInt("battleid", battleId);
                    prefsEditor.commit();
                    downloadDone = true;
                    StartScreen.requestSent[6] = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Stores the reply; run downloads battle data only when it contains ok.
     */
    private boolean readBattleMessage()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    battleResult = (String)channel.lastObject;
                    downloadDone = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Reads the turn text, fighter lists, opponent lists and stats in that order, decoding the
     * lists with the StringArrayMapTypeB type. If the turn text contains requestlater, the read
     * ends right after step 0 with downloadDone true, and the other three objects are not read.
     */
    private boolean readBattleTurn()
    {
        downloadDone = false;
        boolean finished = false;
        Gson codec;
        Type lt;
        boolean[] steps = new boolean[6];
        for (int index = 0; index < steps.length; index++) {
            steps[index] = false;
        }
        codec = new Gson();
        lt  = new StringArrayMapTypeB(this).getType();
        do {
            try {
                if (!steps[0]) {
                    if (waitForResponse()) {
                        turnData = (String)channel.lastObject;
                        steps[0] = true;
                    } else {
                        break;
                    }
                } else if (!steps[1]) {
                    if (waitForResponse()) {
                        String tempString = (String)channel.lastObject;
                        fighterLists = (HashMap) codec.fromJson(tempString, lt);
                        steps[1] = true;
                    } else {
                        break;
                    }
                } else if (!steps[2]) {
                    if (waitForResponse()) {
                        String tempString = (String)channel.lastObject;
                        opponentLists = (HashMap) codec.fromJson(tempString, lt);
                        steps[2] = true;
                    } else {
                        break;
                    }
                } else if (!steps[3]) {
                    if (waitForResponse()) {
                        stats = (float[])channel.lastObject;
                        downloadDone = true;
                        steps[3] = true;
                        finished = true;
                    } else {
                        break;
                    }
                }
                // Checked after every pass, so a requestlater turn ends the loop as soon as step 0
                // has stored it.
                if (String.valueOf(turnData).contains("requestlater")) {
                    downloadDone = true;
                    finished = true;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (finished != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Expects [challengeable, replenished, cooldown]; any nonzero flag counts as true. Example:
     * [2, 0, 40] gives true, false and 40.
     */
    private boolean readChallengeable()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    int[] tempArray = (int[])channel.lastObject;
                    challengeable = tempArray[0] != 0;
                    replenished = tempArray[1] != 0;
                    challengeCooldown = tempArray[2];
                    downloadDone = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    private boolean readPvpMonitor()
    {
        downloadDone = false;
        // Cleared first so a failed read leaves an empty string for run's marker checks, not the
        // previous reply.
        pvpMonitorResult = "";
        do {
            try {
                if (waitForResponse()) {
                    pvpMonitorResult = (String)channel.lastObject;
                    downloadDone = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Parses 'userId:dragonId:key'. Example: '42:7:abc' stores userid 42, dragonid 7 and a userkey
     * made by Hasher.hash of abc followed by a fixed string. The stored request number and viewed
     * game log count go back to 0. An ERROR reply ends the loop with downloadDone false.
     */
    private boolean readCredentials()
    {
        downloadDone = false;
        loginCredentials = "";
        do {
            try {
                if (waitForResponse()) {
                    loginCredentials = (String) channel.lastObject;
                    if (String.valueOf(loginCredentials).equals("ERROR")) {
                        Log.v("FAIL: ", "Server failed to create user or dragon / or failed to login");
                        break;
                    }
                    FileStore userPrefs = new FileStore();
                    int start;
                    int separatorOne;
                    int separatorTwo;
                    String userIdString;
                    String userKey;
                    separatorOne = loginCredentials.indexOf(":");
                    start = separatorOne + 1;
                    separatorTwo = loginCredentials.indexOf(":", start);
                    userIdString = loginCredentials.substring(0, separatorOne);
                    dragonIdString = loginCredentials.substring(start, separatorTwo);
                    userKey = Hasher.hash(loginCredentials.substring(separatorTwo + 1) + "SALT_PLACEHOLDER");
                    userPrefs.setStoredValue(context, "userid", userIdString);
                    userPrefs.setStoredValue(context, "userkey", userKey);
                    userPrefs.setStoredValue(context, "requestnumber", "0");
                    userPrefs.setStoredValue(context, "gamelogviewed", "0");
                    prefsEditor.putInt("dragonid", Integer.valueOf(dragonIdString));
                    prefsEditor.commit();
                    downloadDone = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Uses only element 0, as the light radius saved to preferences.
     */
    private boolean readDragonData()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    dragonData = (float[])channel.lastObject;
                    lightRadius = dragonData[0];
                    prefsEditor.putFloat("lightradius", lightRadius);
                    prefsEditor.commit();
                    downloadDone = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Rewrites layer 1 of every cell in place and returns the same array. A layer 1 value of 1
     * becomes a negative variant from -1 to -5, with odds chosen by the first digit of the cell's
     * layer 0 value. A value above 50 goes through ColorTable.applyPattern with pattern 1, 2 or 3,
     * each with close to equal odds. Other values are left as they are.
     */
    private byte[][][] randomizeMapCells(byte[][][] mapArray)
    {
        int[] cellStats;
        int randomRoll;
        int name;
        int pattern;
        Random random = new Random();
        cellStats = new int[6];

        for (int x = 0; x < mapArray.length; x++) {
            for (int y = 0; y < mapArray[0].length; y++) {
                if (mapArray[x][y][1] == 1) {
                    // The first digit of abs(layer 0) picks the odds table; for -37 it is 3.
                    name = Integer.valueOf(String.valueOf(Math.abs(mapArray[x][y][0])).substring(0, 1));
                    randomRoll = random.nextInt(100) + 1;
                    cellStats[1] = 0;
                    cellStats[2] = 0;
                    cellStats[3] = 0;
                    cellStats[4] = 0;
                    cellStats[5] = 0;
                    // Example for digit 1: a roll of 1-30 gives -1, 31-60 gives -2, 61-85 gives
                    // -3, 86-87 gives -4, and 88-100 gives -5. A digit outside 1 to 5 leaves all
                    // weights at 0, so every roll falls through to -5.
                    if (name == 1) {
                        cellStats[1] = 30;
                        cellStats[2] = 30;
                        cellStats[3] = 25;
                        cellStats[4] = 2;
                        cellStats[5] = 13;
                    } else if (name == 2) {
                        cellStats[1] = 25;
                        cellStats[2] = 20;
                        cellStats[3] = 15;
                        cellStats[4] = 20;
                        cellStats[5] = 20;
                    } else if (name == 3) {
                        cellStats[1] = 25;
                        cellStats[2] = 25;
                        cellStats[3] = 25;
                        cellStats[4] = 8;
                        cellStats[5] = 17;
                    } else if (name == 4) {
                        cellStats[1] = 30;
                        cellStats[2] = 30;
                        cellStats[3] = 20;
                        cellStats[4] = 6;
                        cellStats[5] = 14;
                    } else if (name == 5) {
                        cellStats[1] = 30;
                        cellStats[2] = 28;
                        cellStats[3] = 28;
                        cellStats[4] = 11;
                        cellStats[5] = 3;
                    }
                    if (randomRoll <= cellStats[1]) {
                        mapArray[x][y][1] = (byte) (1 * -1);
                    } else if (randomRoll <= (cellStats[1] + cellStats[2])) {
                        mapArray[x][y][1] = (byte) (2 * -1);
                    } else if (randomRoll <= (cellStats[1] + cellStats[2] + cellStats[3])) {
                        mapArray[x][y][1] = (byte) (3 * -1);
                    } else if (randomRoll <= (cellStats[1] + cellStats[2] + cellStats[3] + cellStats[4])) {
                        mapArray[x][y][1] = (byte) (4 * -1);
                    } else {
                        mapArray[x][y][1] = (byte) (5 * -1);
                    }
                } else if (mapArray[x][y][1] > 50) {
                    name = Integer.valueOf(String.valueOf(Math.abs(mapArray[x][y][0])).substring(0, 1));
                    randomRoll = random.nextInt(100) + 1;
                    cellStats[1] = 34;
                    cellStats[2] = 33;
                    cellStats[3] = 33;
                    cellStats[4] = 0;
                    cellStats[5] = 0;
                    // Rolls 1-34 give pattern 1, 35-67 pattern 2, and 68-100 pattern 3.
                    if (randomRoll <= cellStats[1]) {
                        pattern = 1;
                    } else if (randomRoll <= (cellStats[1] + cellStats[2])) {
                        pattern = 2;
                    } else {
                        pattern = 3;
                    }
                    mapArray[x][y][1] = (byte)ColorTable.applyPattern(mapArray[x][y][1], pattern);
                }
            }
        }

        return mapArray;
    }

    /**
     * The reply is a decimal string. A non-numeric value throws NumberFormatException and fails
     * the read.
     */
    private boolean readDragonId()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    dragonIdString = (String) channel.lastObject;
                    prefsEditor.putInt("dragonid", Integer.valueOf(dragonIdString));
                    prefsEditor.commit();
                    downloadDone = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Writes the array as one object. flush sends it now, and reset clears the stream's table of
     * objects already written, so a later write of the same array sends its current contents
     * instead of a back-reference. The other send helpers follow the same steps.
     */
    private void sendStats(float[] statArray) throws IOException
    {
        writing = true;
        outputStream.writeObject(statArray);
        outputStream.flush();
        outputStream.reset();
        writing = false;
    }

    /**
     * Sends a String array: the purchase list for _purchase or the fed item names for _feed.
     */
    private void sendPurchases(String[] purchaseArray) throws IOException
    {
        writing = true;
        outputStream.writeObject(purchaseArray);
        outputStream.flush();
        outputStream.reset();
        writing = false;
    }

    /**
     * Sends an int grid: the item table for _updateitems and _feed, or the appearance grid for
     * _updateappearance.
     */
    private void sendItems(int[][] itemArray) throws IOException
    {
        writing = true;
        outputStream.writeObject(itemArray);
        outputStream.flush();
        outputStream.reset();
        writing = false;
    }

//    Functions for reading various data types from the server
    private boolean readExp()
    {
        // Saves current and needed experience to preferences as floats.
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    experience = (int[])channel.lastObject;
                    prefsEditor.putFloat("currentexp", experience[0]);
                    prefsEditor.putFloat("expneeded", experience[1]);
                    prefsEditor.commit();
                    StartScreen.requestSent[0] = true;
                    downloadDone = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Flattens the grid row by row before writing: element [r][c] goes to c + r * width. Example:
     * [[1,2],[3,4],[5,6]] is sent as [1,2,3,4,5,6]. Every row is taken as long as row 0. Returns
     * false if the write fails.
     */
    private boolean sendMovement(int[][] movement)
    {
        int[] tempMovement = new int[movement.length * movement[0].length];
        for (int index0 = 0; index0 < movement.length; index0++) {
            for (int index1 = 0; index1 < movement[0].length; index1++) {
                tempMovement[index1 + (index0 * movement[0].length)] = (movement[index0][index1]);
            }
        }
        try {
            writing = true;
            outputStream.writeObject(tempMovement);
            outputStream.flush();
            outputStream.reset();
            writing = false;
            return true;
        } catch (IOException e) {
            Log.v("Error ", "FAILED TO SEND HEXAGONSVISITED");
        }

        return false;
    }

    private boolean readFeedResults()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    feedResults = (String[])channel.lastObject;
                    downloadDone = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Reads two objects: the JSON food map, decoded through readString and FoodMapType, then a
     * string that is read and not kept. downloadDone is set after the map, so the method returns
     * true even if the second object never arrives.
     */
    private boolean readFoodMap()
    {
        downloadDone = false;
        String tempString;
        boolean finished = false;
        boolean[] steps = new boolean[5];
        for (int index = 0; index < steps.length; index++) {
            steps[index] = false;
        }
        do {
            try {
                if (!steps[0]) {
                    if (waitForResponse()) {
                        tempString = readString();
                        Gson codec = new Gson();
                        Type localtype2 = new FoodMapType(this).getType();
                        foodMap = (HashMap) codec.fromJson(tempString, localtype2);
                        Log.v("foodMapIn recieved", "Success");
                        downloadDone = true;
                        Log.v("FoodMap Downloaded", "true");
                        steps[0] = true;
                    } else {
                        break;
                    }
                } else if (!steps[1]) {
                    if (waitForResponse()) {
                        String tempHoop = (String) channel.lastObject;
                        steps[1] = true;
                        finished = true;
                    } else {
                        break;
                    }
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (finished != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Decodes a JSON grid of strings through readString into pvpLogs; run uses pvpLogs[0][0] as
     * the new StartScreen.activeRequests count.
     */
    private boolean readNewLogs()
    {
        downloadDone = false;
        String tempString;
        do {
            try {
                if (waitForResponse()) {
                    tempString = readString();
                    Gson codec = new Gson();
                    Type localtype2 = new StringGridType(this).getType();
                    pvpLogs = (String[][]) codec.fromJson(tempString, localtype2);
                    Log.v("npcMapIn recieved", "Success");
                    downloadDone = true;
                    Log.v("NPCMap Downloaded", "true");
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);


        return downloadDone;
    }

    /**
     * Reads the manual reply, then decodes it after the loop. A reply of 0 loads the manual from
     * gamemanual.txt. Any other reply is decoded, saved to that file, and its version[0] entry
     * stored as gamemanualversion. Either way the result is shared through
     * StartScreen.stringArrayCache.
     */
    private boolean readGameManual()
    {
        downloadDone = false;
        String tempString = "";
        do {
            try {
                if (waitForResponse()) {
                    tempString = readString();
                    downloadDone = true;
                    StartScreen.requestSent[16] = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);
        if (downloadDone) {
            FileStore userPrefs = new FileStore();
            Type localType = new GameManualType(this).getType();
            Gson codec = new Gson();
            if (String.valueOf(tempString).equals("0")) {
                Log.v("Not Downloaded", "Up to date, loading locally");
                tempString = userPrefs.getValueFromFile(context, "gamemanual", "gamemanual.txt");
                gameManual = (HashMap) codec.fromJson(tempString, localType);
            } else {
                gameManual = (HashMap) codec.fromJson(tempString, localType);
                userPrefs.saveFile(context, "gamemanual", tempString, "gamemanual.txt");
                userPrefs.setStoredValue(context, "gamemanualversion", gameManual.get("version")[0]);
            }
            StartScreen.stringArrayCache = gameManual;
        }

        return downloadDone;
    }

    /**
     * Two steps: a status string, then the String grid. An ERROR status ends the loop without
     * setting downloadDone, and run also marks the request as unsuccessful.
     */
    private boolean readHallOfFame()
    {
        downloadDone = false;
        boolean finished = false;
        boolean[] steps = new boolean[5];
        for (int index = 0; index < steps.length; index++) {
            steps[index] = false;
        }
        do {
            try {
                if (!steps[0]) {
                    if (waitForResponse()) {
                        hallOfFameResult = (String)channel.lastObject;
                        if (String.valueOf(hallOfFameResult).equals("ERROR")) {
                            break;
                        }
                        steps[0] = true;
                    } else {
                        break;
                    }
                } else if (!steps[1]) {
                    if (waitForResponse()) {
                        hallOfFame = (String[][])channel.lastObject;
                        downloadDone = true;
                        steps[1] = true;
                        finished = true;
                    } else {
                        break;
                    }
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (finished != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Takes the resource values array, then reads one more string and does not keep it. As in
     * readFoodMap, the first object alone decides success.
     */
    private boolean readMovement()
    {
        downloadDone = false;
        boolean finished = false;
        boolean[] steps = new boolean[5];
        for (int index = 0; index < steps.length; index++) {
            steps[index] = false;
        }
        do {
            try {
                if (!steps[0]) {
                    if (waitForResponse()) {
                        resourceValues = (int[]) channel.lastObject;
                        downloadDone = true;
                        steps[0] = true;
                    } else {
                        break;
                    }
                } else if (!steps[1]) {
                    if (waitForResponse()) {
                        String tempHoop = (String) channel.lastObject;
                        steps[1] = true;
                        finished = true;
                    } else {
                        break;
                    }
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (finished != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Saves element 0 as free slots and element 1 as total slots.
     */
    private boolean readInventorySlots()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    inventorySlotValues = (int[]) channel.lastObject;
                    prefsEditor.putInt("inventoryslotsfree", inventorySlotValues[0]);
                    prefsEditor.putInt("inventoryslotstotal", inventorySlotValues[1]);
                    prefsEditor.commit();
                    downloadDone = true;
                    StartScreen.requestSent[1] = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Adds the pvp monitor and game log tokens with the current StartScreen.activeRequests count,
     * followed by the chat message as its own field.
     */
    private void appendGameLog(String gameMessage)
    {
        requestBody = requestBody + "_pvpmonitor:_gamelog:" + StartScreen.activeRequests + ":_newchatmessage:" + gameMessage + ":";
    }

    /**
     * Reply passes through readString; the text is saved under itemnotes1.
     */
    private boolean readItemNotes()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    itemNotes = readString();
                    prefsEditor.putString("itemnotes1", itemNotes);
                    prefsEditor.commit();
                    downloadDone = true;
                    StartScreen.requestSent[3] = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Copies requestNumber into responseNumber before writing, so run later compares the number
     * this request really carried. Returns false without writing while closing is set, and clears
     * reading if the write fails.
     */
    private boolean sendMessage(String outputMessage)
    {
        try {
            if (!closing) {
                writing = true;
                responseNumber = String.valueOf(requestNumber);
                outputStream.writeObject(outputMessage);
                outputStream.flush();
                outputStream.reset();
                writing = false;
            } else {
                return false;
            }
            return true;
        } catch (IOException e) {
            reading = false;
            Log.v("Error ", "CANT SEND MESSAGE");
        }

        return false;
    }

    private boolean readItems()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    // Replaces the whole item table with the server's grid.
                    itemTable = (int[][])channel.lastObject;
                    downloadDone = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Writes without checking closing and does nothing when the stream is already gone. run uses
     * it for the EoT marker that ends each request.
     */
    private boolean sendQuietly(String outputMessage)
    {
        try {
            writing = true;
            if (outputStream != null) {
                outputStream.writeObject(outputMessage);
                outputStream.flush();
                outputStream.reset();
            }
            writing = false;
        } catch (IOException e) {
            Log.v("Error ", "CANT SEND MESSAGE");
            return false;
        }
        return true;
    }

    private boolean readLevel()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    // The cast unboxes an Integer; any other type is skipped as a
                    // ClassCastException.
                    level = (int)channel.lastObject;
                    prefsEditor.putInt("level", level);
                    prefsEditor.commit();
                    downloadDone = true;
                    StartScreen.requestSent[4] = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Throws on failure, unlike sendMessage, so each caller decides how a failed write changes ok.
     */
    private void writeString(String outputString) throws IOException
    {
        writing = true;
        outputStream.writeObject(outputString);
        outputStream.flush();
        outputStream.reset();
        writing = false;
    }

    /**
     * With mapPartMode 1 it reads three objects: part 1 into layer 0, part 2 into layer 1, then
     * the visited string. Any other mode reads only the visited string. Each byte array is in row
     * order, so cell (x, y) is byte x * 600 + y; for example (2, 5) is byte 1205. After the
     * visited string, the cells are randomized, and in mode 1 the whole map is saved as JSON to
     * data.txt and mapdownloaded is set.
     */
    private boolean readWorldMap()
    {
        String tempString;
        downloadDone = false;
        mapPart1Loaded = false;
        mapPart2Loaded = false;
        boolean visited;
        int newVisits;
        do {
            try {
                if (!mapPart1Loaded && mapPartMode == 1) {
                    if (waitForResponse()) {
                        mapPart1Bytes = readMapBytes();
                        for (int x = 0; x < mapSize; x++) {
                            for (int y = 0; y < mapSize; y++) {
                                mapData[x][y][0] = mapPart1Bytes[(x * mapSize) + y];
                            }
                        }
                        mapPart1Loaded = true;
                        Log.v("Part1 Downloaded", "true");
                    } else {
                        break;
                    }
                } else if (mapPart1Loaded && !mapPart2Loaded && mapPartMode ==1) {
                    if (waitForResponse()) {
                        mapPart2Bytes = readMapBytes();
                        for (int x = 0; x < mapSize; x++) {
                            for (int y = 0; y < mapSize; y++) {
                                mapData[x][y][1] = mapPart2Bytes[(x * mapSize) + y];
                            }
                        }
                        mapPart2Loaded = true;
                        Log.v("Part2 Downloaded", "true");
                    } else {
                        break;
                    }
                } else {
                    if (waitForResponse()) {
                        tempString = readString();
                        int row = 0;
                        int col = 0;
//                        Each entry is either a single '0'/'1' flag or a run written as ":count:flag"
                        while (tempString.length() > 0) {
                            // Example: '1:3:0' sets one cell true, then reads count 3 and flag 0
                            // and sets the next three cells false. The cursor moves along a row
                            // and wraps to the next row after 600 cells.
                            char marker = tempString.charAt(0);
                            tempString = tempString.substring(1);
                            if (marker == ':') {
                                int indexCutter = tempString.indexOf(":");
                                newVisits = Integer.valueOf(tempString.substring(0, indexCutter));
                                visited = (tempString.charAt(indexCutter + 1) == '1');
                                // Drops the count, the colon after it and the flag character.
                                tempString = tempString.substring(indexCutter + 2);
                                for (int i = 0; i < newVisits; i++) {
                                    mapVisited[row][col] = visited;
                                    col++;
                                    if (col == mapVisited.length) {
                                        col = 0;
                                        row++;
                                    }
                                }
                            } else {
                                visited = marker == '1';
                                mapVisited[row][col] = visited;
                                col++;
                                if (col == mapVisited.length) {
                                    col = 0;
                                    row++;
                                }
                            }
                        }
                        downloadDone = true;
                    } else {
                        break;
                    }
                }
                // downloadDone turns true only after the visited string, so the cells are
                // randomized once, after all parts have arrived.
                if (downloadDone) {
                    mapData = randomizeMapCells(mapData);
                }
                if (mapPartMode == 1 && downloadDone) {
                    FileStore userPrefs = new FileStore();
                    Gson codec = new Gson();
                    String tempString2;
                    tempString2 = codec.toJson(mapData);
                    userPrefs.saveFile(context, "map", tempString2,"data.txt");
                    userPrefs.setStoredValue(context, "mapdownloaded", "true");
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Sets feed slots from maturity: 2 gives 6, 3 or more gives 8, and any other value, 0 and 1
     * included, gives 4.
     */
    private boolean readMaturity()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    maturity = (int)channel.lastObject;
                    prefsEditor.putInt("maturity", maturity);
                    int totalSlots = 4;
                    if (maturity == 2) {
                        totalSlots = 6;
                    }
                    if (maturity >= 3) {
                        totalSlots = 8;
                    }
                    prefsEditor.putInt("feedslots", totalSlots);
                    prefsEditor.commit();
                    downloadDone = true;
                    StartScreen.requestSent[5] = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Uses the first five values: hunger, its maximum, rage, its maximum and the hunger experience
     * bonus.
     */
    private boolean readMood()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    moodValues = (float[])channel.lastObject;
                    prefsEditor.putFloat("hunger", moodValues[0]);
                    prefsEditor.putFloat("maxhunger", moodValues[1]);
                    prefsEditor.putFloat("rage", moodValues[2]);
                    prefsEditor.putFloat("maxrage", moodValues[3]);
                    prefsEditor.putFloat("hungerexpbonus", moodValues[4]);
                    prefsEditor.commit();
                    downloadDone = true;
                    StartScreen.requestSent[7] = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Decodes a JSON NPC map through readString and the NpcMapType type.
     */
    private boolean readNpcMap()
    {
        downloadDone = false;
        String tempString;
        do {
            try {
                if (waitForResponse()) {
                    tempString = readString();
                    Gson codec = new Gson();
                    Type localtype2 = new NpcMapType(this).getType();
                    npcMap = (HashMap) codec.fromJson(tempString, localtype2);
                    Log.v("npcMapIn recieved", "Success");
                    downloadDone = true;
                    Log.v("NPCMap Downloaded", "true");
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);


        return downloadDone;
    }

    private boolean readName()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    // Saved under name, and StartScreen.requestSent[8] marks the name as received.
                    playerName = (String)channel.lastObject;
                    prefsEditor.putString("name", playerName);
                    prefsEditor.commit();
                    downloadDone = true;
                    StartScreen.requestSent[8] = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    private boolean readStatusMonitor()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    // Stores the reply text as statusMonitorResult.
                    statusMonitorResult = (String)channel.lastObject;
                    downloadDone = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    private boolean readPvpResponse()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    // Stores the reply text for the caller to read from pvpResponse.
                    pvpResponse = (String)channel.lastObject;
                    downloadDone = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * A reply with no # is replaced by the default page list #01 to #99, the same value
     * initNewDragon stores.
     */
    private boolean readPageNames()
    {
        downloadDone = false; do {
            try {
                if (waitForResponse()) {
                    pageNames = readString();
                    if (!pageNames.contains("#")) {
                        pageNames = "#01#02#03#04#05#06#07#08#09#10#11#12#13#14#15#16#17#18#19#20#21#22#23#24#25#26#27#28#29#30#31#32#33#34#35#36#37#38#39#40#41#42#43#44#45#46#47#48#49#50#51#52#53#54#55#56#57#58#59#60#61#62#63#64#65#66#67#68#69#70#71#72#73#74#75#76#77#78#79#80#81#82#83#84#85#86#87#88#89#90#91#92#93#94#95#96#97#98#99";
                    }
                    prefsEditor.putString("pagenames", pageNames);
                    prefsEditor.commit();
                    downloadDone = true;
                    StartScreen.requestSent[2] = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * run marks the request as unsuccessful if the stored result contains ERROR.
     */
    private boolean readPassCode()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    passCodeResult = (String)channel.lastObject;
                    downloadDone = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Copies five values into the StartScreen counters M to Q in order; readPurchaseResults reads
     * the same layout again.
     */
    private boolean readPayables()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    int[] payableData = (int[])channel.lastObject;
                    StartScreen.counterM.setInt(payableData[0]);
                    StartScreen.counterN.setInt(payableData[1]);
                    StartScreen.counterO.setInt(payableData[2]);
                    StartScreen.counterP.setInt(payableData[3]);
                    StartScreen.counterQ.setInt(payableData[4]);
                    downloadDone = true;
                    StartScreen.requestSent[14] = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * The first three values are truncated to ints, so 7.9 action points are saved as 7; the
     * fourth stays a float.
     */
    private boolean readPoints()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    pointValues = (float[])channel.lastObject;
                    prefsEditor.putInt("actionpoints", (int)pointValues[0]);
                    prefsEditor.putInt("movementpoints", (int)pointValues[1]);
                    prefsEditor.putInt("battlepoints", (int)pointValues[2]);
                    prefsEditor.putFloat("statpoints", pointValues[3]);
                    prefsEditor.commit();
                    downloadDone = true;
                    StartScreen.requestSent[9] = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * Parses 'x:y'; '12:34' sets position to (12, 34), and the raw text is kept under position.
     */
    private boolean readPosition()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    String tempString = (String)channel.lastObject;
                    position.x = Integer.valueOf(tempString.substring(0, tempString.indexOf(":")));
                    position.y = Integer.valueOf(tempString.substring(tempString.indexOf(":") + 1));
                    prefsEditor.putString("position", tempString);
                    prefsEditor.commit();
                    downloadDone = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    /**
     * First a grid of [id, status] rows: each row whose status is added is saved to
     * pendingpurchases.txt with value 0. Then five counters, copied as in readPayables, finish the
     * read.
     */
    private boolean readPurchaseResults()
    {
        downloadDone = false;
        boolean finished = false;
        FileStore userPrefs;
        boolean[] steps = new boolean[5];
        for (int index = 0; index < steps.length; index++) {
            steps[index] = false;
        }
        do {
            try {
                if (!steps[0]) {
                    if (waitForResponse()) {
                        purchaseResults = (String[][]) channel.lastObject;
                        userPrefs = new FileStore();
                        for (int index = 0; index < purchaseResults.length; index++) {
                            if (String.valueOf(purchaseResults[index][1]).equals("added")) {
                                userPrefs.saveFile(context, String.valueOf(purchaseResults[index][0]), "0", "pendingpurchases.txt");
                            }
                        }
                        steps[0] = true;
                    } else {
                        break;
                    }
                } else if (!steps[1]) {
                    if (waitForResponse()) {
                        int[] payableData = (int[]) channel.lastObject;
                        StartScreen.counterM.setInt(payableData[0]);
                        StartScreen.counterN.setInt(payableData[1]);
                        StartScreen.counterO.setInt(payableData[2]);
                        StartScreen.counterP.setInt(payableData[3]);
                        StartScreen.counterQ.setInt(payableData[4]);
                        downloadDone = true;
                        steps[1] = true;
                        finished = true;
                    } else {
                        break;
                    }
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (finished != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

    private boolean readRace()
    {
        downloadDone = false;
        do {
            try {
                if (waitForResponse()) {
                    // Saved under race, and StartScreen.requestSent[13] marks it as received.
                    race = (int)channel.lastObject;
                    prefsEditor.putInt("race", race);
                    prefsEditor.commit();
                    downloadDone = true;
                    StartScreen.requestSent[13] = true;
                } else {
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        } while (downloadDone != true && !timer.hasFired(1) && !stopping);

        return downloadDone;
    }

//   Request building function
    public void buildRequest()
    {
        // Builds requestHeader from requestType and a UTC date in the pattern MMyyyydd. Alpha and
        // Dragon hash the date with a fixed string. Login joins username, a hash of the hashed
        // loginName with the date, the _login marker and the ANDROID_ID. Request joins the stored
        // user id with a hash of the key, request number and date, ending in _defaultrequest,
        // which run checks when it updates the request counter.
        String tempString;
        String userIdString;
        String userKey;
        requestHeader = "";
        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());
        SimpleDateFormat df = new SimpleDateFormat("MMyyyydd");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        tempString = df.format(c.getTime());
        if (String.valueOf(requestType).equals("Alpha")) {
            requestHeader = Hasher.hash(tempString + "SALT_PLACEHOLDER") + "_alphaaccess";
        } else if (String.valueOf(requestType).equals("Dragon")) {
            requestHeader = Hasher.hash(tempString + "SALT_PLACEHOLDER");
        } else if (String.valueOf(requestType).equals("Login")) {
            requestHeader = username + ":" + Hasher.hash(Hasher.hash(String.valueOf(loginName)) + tempString + "SALT_PLACEHOLDER") + "_login";
            String android_id = Settings.Secure.getString(this.context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (android_id != null) {
                requestHeader = requestHeader + ":" + android_id + ":";
            } else {
                requestHeader = requestHeader + ":" + "NOIDFOUND" + ":";
            }
        } else if (String.valueOf(requestType).equals("Request")) {
            FileStore userPrefs = new FileStore();
            userIdString = userPrefs.getValue(context, "userid");
            userKey = userPrefs.getValue(context, "userkey");
            // An empty stored id is sent as 0.
            if (String.valueOf(userIdString).equals("")) {
                userIdString = "0";
            }
            // First attempt: the number is the stored requestnumber plus requestRetries, which is
            // 0 here, e.g. 41. On a retry it is lastRequestNumber + retries, e.g. 42. If
            // StartScreen.pendingTasks has passed lastRequestNumber, e.g. 45 > 41, counting starts
            // again from 45, giving 46.
            if (requestRetries < 1) {
                requestNumber = userPrefs.getValue(context, "requestnumber");
                if (String.valueOf(requestNumber).equals("")) {
                requestNumber = "0";
                } else {
                    int tempNumber = Integer.valueOf(requestNumber);
                    requestNumber = String.valueOf(tempNumber + requestRetries);
                }
            } else {
                if (StartScreen.pendingTasks > lastRequestNumber) {
                    lastRequestNumber = StartScreen.pendingTasks;
                    requestRetries = 1;
                }
                requestNumber = String.valueOf(lastRequestNumber + requestRetries);
            }
            requestHeader = userIdString + ":" + Hasher.hash(userKey + requestNumber + tempString) + "_defaultrequest";
        }
    }

//   Main execution functions
    public void stop()
    {
        // Sets closing so no new connection or write starts and stopping so running reads end,
        // waits up to 150 × 10 ms for the open socket to close, shuts the channel down, then
        // returns the flags to idle through resetState.
        boolean stopped = false;
        closing = true;
        while (stopped == false) {
            try {
                stopping = true;
                for(int index = 1500; socketClosed == false && index > 0; index = index - 10) {
                    SystemClock.sleep(10);
                }
                channel.shutdown();
                if ((thread != null) && thread.isAlive()) {
                    // The thread gets 50 ms to finish; a thread still running is kept, and resume
                    // reuses it. The outer loop repeats only if join is interrupted.
                    thread.join(50);
                    if (!thread.isAlive()) thread = null;
                }
                resetState();
                stopped = true;
                Log.v("ServerThread CLOSED!", "true");
                closing = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks a request for run to pick up, unless one is already pending.
     */
    public void queueRequest()
    {
        if (pendingRequest != true) {
            pendingRequest = true;
            requestQueued = true;
        }
    }

    /**
     * Pauses the timer and asks the channel to stop. Clearing active makes run exit after its
     * current pass; the socket is not closed here.
     */
    public void halt()
    {
        timer.pause();
        channel.requestStop();
        active = false;
    }

    /**
     * Returns the same map whether or not it is empty; an empty map is only logged.
     */
    public HashMap<String, int[]> getFoodMap()
    {
        if (!foodMap.isEmpty()) {
            return foodMap;
        } else {
            Log.v("ERROR: ", "No downloaded map found");
            return foodMap;
        }
    }

    public HashMap<String, int[]> getNpcMap()
    {
        if (!npcMap.isEmpty()) {
            return npcMap;
        } else {
            Log.v("ERROR: ", "No downloaded npc map found");
            return npcMap;
        }
    }

//    Returns the downloaded map data, or a small empty map if there is none
    public byte[][][] getMapData()
    {
        // Falls back to an empty 60 x 60 map, much smaller than the 600 x 600 download, when no
        // map array exists.
        if (mapData != null) {
            return mapData;
        } else {
            Log.v("ERROR: ", "No downloaded map found");
            mapData = new byte[60][60][2];
            return mapData;
        }
    }

    /**
     * The second condition, with requestQueued, that run needs before it starts a request. It
     * stays set until resetState clears it.
     */
    public void flagRequest()
    {
            requestPending = true;
    }

    /**
     * Clears connected first so a request still finishing sends no message, then stops the timer
     * and the worker through stop.
     */
    public void stopAndPause()
    {
        active = false;
        connected = false;
        timer.halt();
        stop();
    }

    /**
     * Takes the last received object as a byte array and passes it to Decompressor.inflate; any
     * other type throws ClassCastException.
     */
    public byte[] readMapBytes() throws IOException, DataFormatException
    {
        return Decompressor.inflate((byte[])channel.lastObject);
    }

    /**
     * Same as readMapBytes but returns a String from Decompressor.inflateToString.
     */
    public String readString() throws IOException, DataFormatException
    {
        return Decompressor.inflateToString((byte[])channel.lastObject);
    }

    /**
     * Marks the connection active and connected, reloads requestNumber from storage, clears
     * stopping and restarts timer and channel. When the old thread is still alive the method
     * returns here and keeps it. A dead one is joined and replaced by a new thread.
     */
    public void resume()
    {
        boolean stopped = false;
        active = true;
        connected = true;
        requestNumber = new FileStore().getValue(context, "requestnumber");
        stopping = false;
        if (timer != null) {
            timer.restart();
        }
        if (channel != null) {
            channel.resume();
        }
        if (thread != null) {
            if (thread.isAlive()) {
                return;
            }
            while (stopped == false) {
                try {
                    thread.join(50);
                    thread = null;
                    stopped = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        restartThread();
    }

    /**
     * Resumes the timer and starts the channel only while inactive, so a second call does nothing.
     */
    public void start()
    {
        Log.v("ServerThread", "start called");
        if (!active) {
            timer.resume();
            channel.start();
            active = true;
        }
    }

    /**
     * Like stop, but calls channel.stop and clears pendingRequest. It does not wait for the socket
     * and does not call resetState, so requestPending keeps its value.
     */
    public void disconnect()
    {
        boolean stopped = false;
        closing = true;
        while (stopped == false) {
            try {
                stopping = true;
                channel.stop();
                pendingRequest = false;
                if ((thread != null) && thread.isAlive()) {
                    thread.join(50);
                    if (!thread.isAlive()) thread = null;
                }
                stopped = true;
                closing = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shuts the timer down before disconnecting, and leaves active false so run ends.
     */
    public void suspend()
    {
        active = false;
        timer.shutdown();
        disconnect();
    }

    /**
     * Writes the starting preferences for a new dragon. Effects 1 to 8 each start with 8 uses, and
     * 16 slots take 4 different effects each, 64 in all, so every use is spent. A draw counts only
     * if its effect has the highest remaining count, which keeps the counts within one of each
     * other. Each slot's four codes, e.g. e003e001e007e005, go right after its #0NN marker in the
     * active effects string.
     */
    public void initNewDragon()
    {
        int[] apToAdd = {0, 0, 0, 0};
        int[] pointsRequired = {0, 18000, 18000, 18000};
        int[] expRequired = {0, 50000, 50000, 50000};
        String[] items = new String[10];
        String[] itemNotes = new String[10];
        String[] activeEffects = new String[10];
        itemNotes[0] = "#100000#199999";
        activeEffects[0] = "#000#001#002#003#004#005#006#007#008#009#010#011#012#013#014#015#016#017#018#019#020#021#022#023#024#025#026#027#028#029#030#031#032#033#034#035#036#037#038#039#040#041#042#043#044#045#046#047#048#049#050#051#052#053#054#055#056#057#058#059#060#061#062#063#064#065#066#067#068#069#070#071#072#073#074#075#076#077#078#079#080#081#082#083#084#085#086#087#088#089#090#091#092#093#094#095#096#097#098#099";
        Random randomGenerator = new Random();
        int randomResult;
        int maxRepeat = 8;
        int[] tempIntArray = new int[9];
        for (int lcv0 = 1; lcv0 <= 8; lcv0++)  {
            tempIntArray[lcv0] = 8;
        }
        int[] initialSlots = new int[5];
        String startingStats;
        int placement;
//        Each of the 16 slots gets four distinct effects, drawn from those with the most remaining uses
        for (int lcv0 = 1; lcv0 <= 16; lcv0++) {
            for (int lcv1 = 1; lcv1 <= 4; lcv1++) {
                initialSlots[lcv1] = -1;
            }
            startingStats = "";
            for (int lcv1 = 1; lcv1 <= 4; lcv1++) {
                randomResult = randomGenerator.nextInt(7) + 1;
                // Draws again until the effect has uses left, has the current highest count and is
                // not already in this slot.
                while ((tempIntArray[randomResult] < 1) || (tempIntArray[randomResult] != maxRepeat) || (randomResult == initialSlots[1]) || (randomResult == initialSlots[2]) || (randomResult == initialSlots[3]) || (randomResult == initialSlots[4])) {
                    randomResult = randomGenerator.nextInt(8) + 1;
                }
                initialSlots[lcv1] = randomResult;
                startingStats = startingStats + "e00" + String.valueOf(initialSlots[lcv1]);
                tempIntArray[initialSlots[lcv1]] = tempIntArray[initialSlots[lcv1]] - 1;
                // Recomputes the highest remaining count after each use.
                maxRepeat = 0;
                for (int lcv2 = 1; lcv2 <= 8; lcv2++) {
                    if (tempIntArray[lcv2] > maxRepeat) {
                        maxRepeat = tempIntArray[lcv2];
                    }
                }
            }
            // Markers have three digits: slot 5 uses #005 and slot 12 uses #012, and +4 places the
            // codes right after the marker. Inserted codes contain no #, so later indexOf calls
            // still find the right markers.
            if (lcv0 >= 10) {
                placement = activeEffects[0].indexOf("#0" + lcv0) + 4;
            } else {
                placement = activeEffects[0].indexOf("#00" + lcv0) + 4;
            }
            activeEffects[0] = activeEffects[0].substring(0, placement) + startingStats + activeEffects[0].substring(placement);
        }
        // All 21 stats named by statlist1 to statlist21 start at 1.
        for (int stat = 1; stat < 22; stat++) {
            startingStats = prefs.getString("statlist" + String.valueOf(stat), "not found");
            prefsEditor.putFloat(startingStats, 1);
        }
        prefsEditor.putInt("dragonage", 1);
        prefsEditor.putInt("bagslots", 545);
        prefsEditor.putInt("actionpoints", 50);
        prefsEditor.putInt("movementpoints", 10);
        prefsEditor.putString("init", "done");
        prefsEditor.putString("itemnotes1", itemNotes[0]);
        prefsEditor.putString("itemeffects0", activeEffects[0]);
        prefsEditor.putString("pagenames", "#01#02#03#04#05#06#07#08#09#10#11#12#13#14#15#16#17#18#19#20#21#22#23#24#25#26#27#28#29#30#31#32#33#34#35#36#37#38#39#40#41#42#43#44#45#46#47#48#49#50#51#52#53#54#55#56#57#58#59#60#61#62#63#64#65#66#67#68#69#70#71#72#73#74#75#76#77#78#79#80#81#82#83#84#85#86#87#88#89#90#91#92#93#94#95#96#97#98#99");
        prefsEditor.putString("activeEffects", "#000#001#002#003#004#005#006#007#008#009#010#011#012#013#014#015#016#017#018#019#020#021#022#023#024#025#026#027#028#029#030#031#032#033#034#035#036#037#038#039#040#041#042#043#044#045#046#047#048#049#050#051#052#053#054#055#056#057#058#059#060#061#062#063#064#065#066#067#068#069#070#071#072#073#074#075#076#077#078#079#080#081#082#083#084#085#086#087#088#089#090#091#092#093#094#095#096#097#098#099");
        // Pages 1 to 9 are written from items, whose elements are still null here.
        for (int page = 1; page < 10; page++) {
            prefsEditor.putString("inventorypage" + page, items[page]);
        }
        prefsEditor.commit();
    }

    /**
     * Arms timer slot 3 with delayTime. When run sees it fire, it clears pendingRequest and, if
     * repeat was true, queues the next request.
     */
    public void delayRequests(float delayTime, boolean repeat)
    {
        waitForRequest = repeat;
        timer.schedule(3, delayTime);
    }

    /**
     * Appends _createdragon with the device's ANDROID_ID (NOIDFOUND if null) and the client
     * version. The _create token makes run read login credentials afterwards.
     */
    public void addCreateDragon(int version)
    {
        String android_id = Settings.Secure.getString(this.context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (android_id != null) {
            requestBody = requestBody + "_createdragon:" + String.valueOf(android_id) + ":";
        } else {
            requestBody = requestBody + "_createdragon:" + "NOIDFOUND" + ":";
        }
        requestBody = requestBody + "_clientversion:" + String.valueOf(version) + ":";
        Log.v("ANDROID_ID: ", String.valueOf(android_id));
    }

    /**
     * The reply is read by readUpdateResults, because _updatechallengeable contains _update.
     */
    public void addChallengeable(int action, int increaseValue)
    {
        requestBody = requestBody + "_updatechallengeable:" + String.valueOf(action) + ":" + String.valueOf(increaseValue) + ":";
    }

    /**
     * Wraps coordinates onto the 600-cell map before sending: 605 becomes 5 and -3 becomes 597.
     */
    public void addFoodMap(int range, int foodX, int foodY)
    {
        foodPoint.x = foodX;
        foodPoint.y = foodY;

        Log.v("Request food for xy: ", String.valueOf(foodPoint.x) + ":" + String.valueOf(foodPoint.y));
        if (foodX > mapSize - 1) {
            foodPoint.x = foodX % mapSize;
        } else if (foodX < 0) {
            foodPoint.x = mapSize + foodX;
        }
        if (foodY > mapSize - 1) {
            foodPoint.y = foodY % mapSize;
        } else if (foodY < 0) {
            foodPoint.y = mapSize + foodY;
        }
        requestBody = requestBody + "_foodmap:" + String.valueOf(range) + ":" + String.valueOf(foodPoint.x) + ":" + String.valueOf(foodPoint.y) + ":";
    }

    /**
     * The body becomes _arena:stage:range:refreshDelta:opponentId:, with _pvpchallenge after
     * _arena when an opponent id is given. run reads the stage back from the body: stage 1 expects
     * an arena result, and stage 2 an accept followed by battle data.
     */
    public void addArena(int stage, int range, int refreshDelta, String opponentId)
    {
        requestBody = requestBody + "_arena";
        if (!String.valueOf(opponentId).equals("")) {
            requestBody = requestBody + "_pvpchallenge";
        }
        requestBody = requestBody + ":" + String.valueOf(stage) + ":" + String.valueOf(range) + ":" + String.valueOf(refreshDelta) + ":" + opponentId + ":";
    }

    /**
     * Puts the caller's request text first, then adds the turn, skill and taunt fields with no
     * closing colon. battleTurnDelay becomes lastAction + 5, so 10 gives 15.
     */
    public void requestTurn(int turn, String targetFade, String targetTaunt, int lastAction, String request)
    {
        battleTurnDelay = lastAction + 5;
        requestBody = requestBody + request + "_battleturn:_TURN:" + String.valueOf(turn) + ":_SKILL:" + targetFade + ":" + targetTaunt;
    }

    /**
     * Adds any name as _command:, so the name decides which read blocks in run match it.
     */
    public void addCommand(String command)
    {
        requestBody = requestBody + "_" + command + ":";
    }

    /**
     * The result is read by readPassCode; a result containing ERROR makes the request
     * unsuccessful.
     */
    public void addPassCode(String passCode, String clientHash)
    {
        requestBody = requestBody + "_passcode:" + passCode + ":" + clientHash + ":";
    }

    /**
     * The result is read by readRegisterResult; a result containing ERROR makes the request
     * unsuccessful.
     */
    public void addRegister(String regLogin, String regEmail, String regCountry, String regCoupon)
    {
        requestBody = requestBody + "_register:" + regLogin + ":" + regEmail + ":" + regCountry + ":" + regCoupon + ":";
    }

    /**
     * Sets the queueRequest guard directly; false lets the next queueRequest go through.
     */
    public void setPending(boolean state)
    {
        pendingRequest = state;
    }

    /**
     * Keeps the array for sendStats, which run calls right after authentication when the body
     * contains _updatestats.
     */
    public void addStats(float[] modifiedStats)
    {
        statValues = modifiedStats;
        requestBody = requestBody + "_updatestats:";
    }

    /**
     * The body carries the ANDROID_ID (NOIDFOUND if null); the purchase list itself is written
     * after authentication and the results are read through readPurchaseResults.
     */
    public void addPurchase(String[] payables)
    {
        String androidId = Settings.Secure.getString(this.context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
        } else {
            androidId = "NOIDFOUND";
        }
        requestBody = requestBody + "_purchase:" + androidId + ":";
        purchases = payables;
    }

    /**
     * The grid is written with sendItems after authentication.
     */
    public void setAppearance(int[][] updatedAppearance)
    {
        appearance = updatedAppearance;
        requestBody = requestBody + "_updateappearance:";
    }

    /**
     * hexagons goes in the body; the grid itself follows as a flattened int array.
     */
    public void addMovement(int[][] movement, int hexagons)
    {
        movementRequest = movement;
        requestBody = requestBody + "_movement:" + String.valueOf(hexagons) + ":";
    }

    /**
     * After authentication run writes the item table and then the fed item names, and later reads
     * the feed results.
     */
    public void addFeed(int[][] updatedItems, String[] foodName, int itemCount)
    {
        requestBody = requestBody + "_feed:" + String.valueOf(itemCount) + ":";
        feedItems = foodName;
        itemTable = updatedItems;
    }

    public void addActiveEffects()
    {
        requestBody = requestBody + "_activeeffects:";
    }

    /**
     * The _dragonid token makes run read the dragon id reply.
     */
    public void putLoginFlag(int version)
    {
        requestBody = requestBody + "_dragonid:_clientversion:" + String.valueOf(version) + ":";
    }

    /**
     * downloadPart also sets mapPartMode, so 1 makes readWorldMap expect both map parts before the
     * visited string.
     */
    public void addWorldMap(int version, int downloadPart)
    {
        mapPartMode = downloadPart;
        requestBody = requestBody + "_worldmap:" + String.valueOf(version) + ":" + String.valueOf(downloadPart) + ":";
    }

    /**
     * An empty version is sent as 0.
     */
    public void addGameManual(String version)
    {
        if (String.valueOf(version).equals("")) {
            version = "0";
        }
        requestBody = requestBody + "_gamemanual:" + version + ":";
    }

    /**
     * The score string is written after authentication and the training result map is read later.
     */
    public void addTrain(String train, String score)
    {
        requestBody = requestBody + "_train:" + train + ":";
        trainScore = score;
    }

    /**
     * The table is written with sendItems; the outcome comes back through readUpdateResults.
     */
    public void addItemsUpdate(int[][] updatedItems, int itemCount)
    {
        itemTable = updatedItems;
        requestBody = requestBody + "_updateitems:" + String.valueOf(itemCount) + ":";
    }

    public void addAppearanceQuery()
    {
        requestBody = requestBody + "_appearance:";
    }

    /**
     * Sets up a 9 x listSize grid that readHallOfFame later replaces with the server's grid.
     */
    public void loadHallOfFame(int listSize)
    {
        hallOfFame = new String[9][listSize];
        requestBody = requestBody + "_halloffame:" + String.valueOf(listSize) + ":";
    }

    /**
     * The reply is read by readPvpResponse.
     */
    public void addPvpResponse(String action)
    {
        requestBody = requestBody + "_pvpresponse:" + action + ":" + clientVersion + ":";
    }

    public void addBattleIdQuery()
    {
        requestBody = requestBody + "_battleid:";
    }

    /**
     * The reply is read by readValidation into validationResult.
     */
    public void addServerValidation(String version)
    {
        requestBody = requestBody + "_servervalidation:" + version + ":";
    }

    public void addNpcMap(int type)
    {
        requestBody = requestBody + "_npcmap:" + String.valueOf(type) + ":";
    }

    public void addChallengeableQuery()
    {
        requestBody = requestBody + "_challengeable:";
    }

    public void addUpdateRace(int newRace)
    {
        requestBody = requestBody + "_updaterace:" + String.valueOf(newRace) + ":";
    }

    /**
     * The notes are written after authentication; the outcome comes back through
     * readUpdateResults.
     */
    public void setItemNotes(String notes)
    {
        requestBody = requestBody + "_updateitemnotes:";
        itemNotes = notes;
    }

    public void downloadBattle()
    {
        requestBody = requestBody + "_downloadbattle:";
    }

    public void addSpendAp(int apValue)
    {
        requestBody = requestBody + "_updatespendap:" + String.valueOf(apValue) + ":";
    }

    public void addUpdateName(String newName)
    {
        requestBody = requestBody + "_updatename:" + newName + ":";
    }

    public void addDragonDataQuery()
    {
        requestBody = requestBody + "_dragondata:";
    }

    /**
     * The names are written after authentication; the outcome comes back through
     * readUpdateResults.
     */
    public void setPageNames(String namesString)
    {
        requestBody = requestBody + "_updatepagenames:";
        pageNames = namesString;
    }

    public void addExpQuery()
    {
        requestBody = requestBody + "_exp:";
    }

    /**
     * Strings of three characters or fewer are ignored and nothing is added.
     */
    public void addReplaceEffects(String outstringff)
    {
        if (outstringff.length() > 3) {
            requestBody = requestBody + "_updatereplaceeffects:" + outstringff + ":";
        }
    }

    public void addInventorySlotsQuery()
    {
        requestBody = requestBody + "_inventoryslots:";
    }

    /**
     * Must be called before tokens for a new request are added: the add methods only append, and
     * run leaves the header of the last request inside requestBody.
     */
    public void resetRequest(String type)
    {
        requestBody = "";
        requestType = String.valueOf(type);
    }

    public void addItemNotesQuery()
    {
        requestBody = requestBody + "_itemnotes:";
    }

    public void addItemsQuery()
    {
        requestBody = requestBody + "_items:";
    }

    public void addLevelQuery()
    {
        requestBody = requestBody + "_level:";
    }

    public void addMaturityQuery()
    {
        requestBody = requestBody + "_maturity:";
    }

    public void addMoodQuery()
    {
        requestBody = requestBody + "_mood:";
    }

    public void addNameQuery()
    {
        requestBody = requestBody + "_name:";
    }

    /**
     * A waiting chat message is sent once and cleared; otherwise only the monitor and game log
     * tokens go out. Both forms carry StartScreen.activeRequests, which readNewLogs updates.
     */
    public void addGameLog()
    {
        if (!String.valueOf(gameLogMessage).equals("")) {
            appendGameLog(gameLogMessage);
            gameLogMessage = "";
        } else {
            requestBody = requestBody + "_pvpmonitor:_gamelog:" + StartScreen.activeRequests + ":";
        }
    }

    public void addPageNamesQuery()
    {
        requestBody = requestBody + "_pagenames:";
    }

    public void addPayablesQuery()
    {
        requestBody = requestBody + "_payables:";
    }


    /**
     * Worker loop: every 50 ms, if a request is both flagged and queued, it runs one full request
     * cycle, then checks timer slot 3 for a delayed requeue. A cycle builds the header, connects,
     * sends the body, authenticates, writes extra payloads, reads each section the body names,
     * writes EoT, closes the socket and reports a trigger to the handler.
     */
    @Override
    public void run()
    {
        running = true;
        while (active) {

            if (requestPending && requestQueued) {
                ok = true;
                success = true;
                requestQueued = false;
                downloadDone = false;
                // A new array, so the NOTALLOWED check at the end sees only this request's
                // results.
                updateResults = new String[20];
                buildRequest();
                reading = true;
                brokenClient = false;
                // From here requestBody includes the header, so token checks also see _login or
                // _defaultrequest.
                requestBody = String.valueOf(requestHeader + requestBody);
                boolean isSent = false;
                if (connectToServer()) {
                    if (sendMessage(requestBody)) {
                        // Slot 1 gives the authentication reply its deadline; each later section
                        // re-arms it with its own allowance.
                        timer.schedule(1, 3.5f);
                        isSent = true;
                    } else {
                        isSent = false;
                    }
                    if (isSent) {
                        // ok is the authentication outcome; a failed authentication skips every
                        // payload and read below but still reaches EoT and the trigger.
                        ok = readAuthentication();
                        Log.v("->", authResult + "(AUTHRESULT)");
                        // When a default request succeeds with a number above
                        // StartScreen.pendingTasks, the shared count moves up to it and the stored
                        // counter advances: by one on a first attempt, or to responseNumber + 1 on
                        // a retry, so retrying as 46 stores 47.
                        if (String.valueOf(authResult).equals("AUTHENTICATION_SUCCESS") && requestBody.contains("_defaultrequest")) {
                            if (Integer.valueOf(responseNumber) > StartScreen.pendingTasks) {
                                StartScreen.pendingTasks = Integer.valueOf(responseNumber);
                                FileStore userPrefs = new FileStore();
                                if (requestRetries < 1) {
                                    userPrefs.setStoredValue(context, "requestnumber", String.valueOf(1 + Integer.valueOf(userPrefs.getValue(context, "requestnumber"))));
                                } else {
                                    userPrefs.setStoredValue(context, "requestnumber", String.valueOf(1 + Integer.valueOf(responseNumber)));
                                }
                            }
                            requestRetries = 0;
                        } else if (String.valueOf(authResult).equals("AUTHENTICATION_FAILED") && requestBody.contains("_defaultrequest")) {
                            if (requestRetries < 1) {
                                lastRequestNumber = Integer.valueOf(responseNumber);
                            }
                            requestRetries++;
                        }
                        // Payloads are written in this fixed order after the body: stats, items,
                        // appearance, train score, movement, feed items and names, item notes,
                        // page names, purchases. Moving a block changes the order of objects on
                        // the stream.
                        if (requestBody.contains("_updatestats") && ok) {
                            try {
                                sendStats(statValues);
                                isSent = true;
                            } catch (IOException e) {
                                ok = false;
                                Log.v("Error ", "FAILED TO SEND STATS");
                                isSent = false;
                            }
                        } else {
                            isSent = false;
                        }
                        if (requestBody.contains("_updateitems") && ok) {
                            try {
                                sendItems(itemTable);
                                isSent = true;
                            } catch (IOException e) {
                                ok = false;
                                Log.v("Error ", "FAILED TO SEND INVENTORY (updateItems)");
                            }
                        }
                        if (requestBody.contains("_updateappearance") && ok) {
                            try {
                                sendItems(appearance);
                                isSent = true;
                            } catch (IOException e) {
                                ok = false;
                                Log.v("Error ", "FAILED TO SEND APPEARANCE");
                            }
                        }
                        if (requestBody.contains("_train") && ok) {
                            try {
                                writeString(trainScore);
                                isSent = true;
                            } catch (IOException e) {
                                ok = false;
                                Log.v("Error ", "FAILED TO SEND SCORE");
                            }
                        }
                        if (requestBody.contains("_movement") && ok) {
                            if (sendMovement(movementRequest)) {
                                isSent = true;
                            } else {
                                ok = false;
                            }
                        }
                        if (requestBody.contains("_feed") && ok) {
                            for (int index = 0; index < feedItems.length; index++) {
                                Log.v("", String.valueOf(feedItems[index]));
                            }
                            try {
                                sendItems(itemTable);
                                sendPurchases(feedItems);
                                isSent = true;
                            } catch (IOException e) {
                                ok = false;
                                Log.v("Error ", "FAILED TO SEND INVENTORY or FoodFed (Feed)");
                            }
                        }
                        if (requestBody.contains("_updateitemnotes") && ok) {
                            try {
                                writeString(itemNotes);
                                isSent = true;
                            } catch (IOException e) {
                                ok = false;
                                Log.v("Error ", "FAILED TO SEND ITEMNOTES");
                            }
                        }
                        if (requestBody.contains("_updatepagenames") && ok) {
                            try {
                                writeString(pageNames);
                                isSent = true;
                            } catch (IOException e) {
                                ok = false;
                                Log.v("Error ", "FAILED TO SEND PAGENAMES");
                            }
                        }
                        if (requestBody.contains("_purchase") && ok) {
                            try {
                                sendPurchases(purchases);
                                isSent = true;
                            } catch (IOException e) {
                                ok = false;
                                Log.v("Error ", "FAILED TO SEND PURCHASES");
                            }
                        } else {
                            isSent = true;
                        }
                        // Sends are finished, so closeStreams no longer needs to wait.
                        reading = false;
                        if (isSent) {
                            // Sections are read in this fixed order, each only while ok is still
                            // true. Each re-arms slot 1 with its own allowance, 6 for small values
                            // and up to 15 for the world map and battle data.
                            if (requestBody.contains("_worldmap") && ok) {
                                timer.schedule(1, 15.0f);
                                worldMapPending = false;
                                ok = readWorldMap();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - worldmap");
                                }
                            }
                            if (requestBody.contains("_position") && ok) {
                                timer.schedule(1, 6.0f);
                                ok = readPosition();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - position");
                                }
                            }
                            if (requestBody.contains("_movement") && ok) {
                                timer.schedule(1, 6.0f);
                                movementPending = false;
                                ok = readMovement();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - movement");
                                }
                            }
                            if (requestBody.contains("_foodmap") && ok) {
                                timer.schedule(1, 13.0f);
                                foodMapPending = false;
                                ok = readFoodMap();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - foodmap");
                                }
                            }
                            if (requestBody.contains("_npcmap") && ok) {
                                timer.schedule(1, 13.0f);
                                npcMapPending = false;
                                ok = readNpcMap();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - npcmap");
                                }
                            }
                            if (requestBody.contains("_dragonid") && ok) {
                                timer.schedule(1, 6.0f);
                                ok = readDragonId();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - dragonid");
                                }
                            }
                            if (requestBody.contains("_name") && ok) {
                                timer.schedule(1, 6.0f);
                                ok = readName();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - name");
                                }
                            }
                            if (requestBody.contains("_maturity") && ok) {
                                timer.schedule(1, 6.0f);
                                ok = readMaturity();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - maturity");
                                }
                            }
                            if (requestBody.contains("_battleid") && ok) {
                                timer.schedule(1, 6.0f);
                                ok = readBattleId();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - battleid");
                                }
                            }
                            if (requestBody.contains("_level") && ok) {
                                timer.schedule(1, 6.0f);
                                ok = readLevel();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - level");
                                }
                            }
                            if (requestBody.contains("_exp") && ok) {
                                timer.schedule(1, 6.0f);
                                ok = readExp();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - exp");
                                }
                            }
                            if (requestBody.contains("_inventoryslots") && ok) {
                                timer.schedule(1, 6.0f);
                                ok = readInventorySlots();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - inventoryslots");
                                }
                            }
                            if (requestBody.contains("_items") && ok) {
                                timer.schedule(1, 8.0f);
                                ok = readItems();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - inventoryslots");
                                }
                            }
                            if (requestBody.contains("_resources") && ok) {
                                timer.schedule(1, 6.0f);
                                ok = readResources();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - resources");
                                }
                            }
                            if (requestBody.contains("_dragondata") && ok) {
                                timer.schedule(1, 6.0f);
                                ok = readDragonData();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - dragondata");
                                }
                            }
                            if (requestBody.contains("_points") && ok) {
                                timer.schedule(1, 6.0f);
                                ok = readPoints();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - points");
                                }
                            }
                            // _stats does not match _updatestats, whose letter before stats is e;
                            // the same holds for _name, _race and _appearance and their update
                            // tokens, so uploads do not trigger these reads.
                            if (requestBody.contains("_stats") && ok) {
                                timer.schedule(1, 6.0f);
                                ok = readStats();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - stats");
                                }
                            }
                            if (requestBody.contains("_mood") && ok) {
                                timer.schedule(1, 6.0f);
                                ok = readMood();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - mood");
                                }
                            }
                            if (requestBody.contains("_scores") && ok) {
                                timer.schedule(1, 6.0f);
                                ok = readScores();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - scores");
                                }
                            }
                            if (requestBody.contains("_pagenames") && ok) {
                                timer.schedule(1, 8.0f);
                                ok = readPageNames();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - pagenames");
                                }
                            }
                            if (requestBody.contains("_itemnotes") && ok) {
                                timer.schedule(1, 11.0f);
                                ok = readItemNotes();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - itemnotes");
                                }
                            }
                            if (requestBody.contains("_feed") && ok) {
                                timer.schedule(1, 8.0f);
                                ok = readFeedResults();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - feedResults");
                                }
                            }
                            if (requestBody.contains("_activeeffects") && ok) {
                                timer.schedule(1, 11.0f);
                                ok = readActiveEffects();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - activeeffects");
                                }
                            }
                            if (requestBody.contains("_gamemanual") && ok) {
                                timer.schedule(1, 13.0f);
                                ok = readGameManual();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - game manual");
                                }
                            }
                            if (requestBody.contains("_race") && ok) {
                                timer.schedule(1, 6.0f);
                                ok = readRace();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - Race");
                                }
                            }
                            if (requestBody.contains("_payables") && ok) {
                                timer.schedule(1, 6.0f);
                                ok = readPayables();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - Payables");
                                }
                            }
                            if (requestBody.contains("_appearance") && ok) {
                                timer.schedule(1, 6.0f);
                                ok = readAppearance();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - Appearance");
                                }
                            }
                            if (requestBody.contains("_train") && ok) {
                                timer.schedule(1, 6.0f);
                                ok = readTrainResults();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - TrainResults");
                                }
                            }
                            if (requestBody.contains("_passcode") && ok) {
                                timer.schedule(1, 6.0f);
                                ok = readPassCode();
                                if (String.valueOf(passCodeResult).contains("ERROR")) {
                                    success = false;
                                }
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - PassCode");
                                }
                            }
                            if (requestBody.contains("_register") && ok) {
                                timer.schedule(1, 8.0f);
                                ok = readRegisterResult();
                                Log.v("serverregistered:", registerResult);
                                if (String.valueOf(registerResult).contains("ERROR")) {
                                    success = false;
                                }
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - Register");
                                }
                            }
                            if (requestBody.contains("_halloffame") && ok) {
                                timer.schedule(1, 10.0f);
                                ok = readHallOfFame();
                                if (String.valueOf(hallOfFameResult).contains("ERROR")) {
                                    success = false;
                                }
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - Hall of Fame");
                                }
                            }
                            if (requestBody.contains("_servervalidation") && ok) {
                                timer.schedule(1, 6.0f);
                                ok = readValidation();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - Server Validation");
                                }
                            }
                            if (requestBody.contains("_challengeable") && ok) {
                                timer.schedule(1, 6.0f);
                                ok = readChallengeable();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - Challengeable");
                                }
                            }
                            // The monitor reply can carry several markers: _CHALLENGED and
                            // _REPLENISHED raise notifications, _PVPARENASTATUS updates
                            // StartScreen.sentinelValue, and _NEWLOGS means one more object, the
                            // log grid, follows.
                            if (requestBody.contains("_pvpmonitor") && ok) {
                                timer.schedule(1, 6.0f);
                                ok = readPvpMonitor();
                                if (String.valueOf(pvpMonitorResult).contains("_CHALLENGED")) {
                                    NotificationHelper.notifyChallenge(context, pvpMonitorResult);
                                }
                                if (String.valueOf(pvpMonitorResult).contains("_REPLENISHED")) {
                                    NotificationHelper.notifyPoints(context, pvpMonitorResult);
                                }
                                if (String.valueOf(pvpMonitorResult).contains("_PVPARENASTATUS")) {
                                    StartScreen.sentinelValue = Integer.valueOf(FieldParser.getFieldValue(pvpMonitorResult,"_PVPARENASTATUS", 0));
                                }
                                if (String.valueOf(pvpMonitorResult).contains("_NEWLOGS")) {
                                    // readNewLogs reuses downloadDone, and its result does not
                                    // change ok.
                                    if (readNewLogs()) {
                                        StartScreen.activeRequests = Integer.valueOf(pvpLogs[0][0]);
                                    }
                                }
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - pvp monitor");
                                }
                            }
                            if (requestBody.contains("_pvpresponse") && ok) {
                                timer.schedule(1, 6.0f);
                                ok = readPvpResponse();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - pvp response result");
                                }
                            }
                            if (requestBody.contains("_arena") && ok) {
                                int localStage = 0;
                                // The stage is read back from the request body with FieldParser
                                // rather than kept in a field.
                                localStage = Integer.valueOf(FieldParser.getFieldValue(requestBody, "_arena", 2));
                                if (localStage == 1) {
                                    timer.schedule(1, 8.0f);
                                    ok = readArenaResult();
                                    if (ok) {
                                        // opponentchallenged is passed on at once as an
                                        // _ONGOING_response trigger.
                                        if (String.valueOf(arenaResult).equals("opponentchallenged")) {
                                            messageCounter = messageCounter + 1;
                                            Message mainMsg = handler.obtainMessage(messageCounter);
                                            Bundle returnBundle = new Bundle();
                                            returnBundle.putString("trigger", "_ONGOING_response" + requestBody);
                                            mainMsg.setData(returnBundle);
                                            mainMsg.what = 1;
                                            if (connected) {
                                                handler.sendMessage(mainMsg);
                                            }
                                        }
                                    } else {
                                        Log.v("Error ", "Download FAILED - ArenaPart1");
                                    }
                                } else if (localStage == 2) {
                                    timer.schedule(1, 8.0f);
                                    ok = readArenaResult();
                                    if (ok) {
                                        // After accept, the UI is told first, then battle data is
                                        // read with an allowance of 15; the early message is kept
                                        // in pendingMessage.
                                        if (String.valueOf(arenaResult).equals("accept")) {
                                            messageCounter = messageCounter + 1;
                                            pendingMessage = handler.obtainMessage(messageCounter);
                                            pendingBundle = new Bundle();
                                            pendingBundle.putString("trigger", "_ONGOING_response" + requestBody);
                                            pendingMessage.setData(pendingBundle);
                                            pendingMessage.what = 1;
                                            if (connected) {
                                                handler.sendMessage(pendingMessage);
                                            }
                                            timer.schedule(1, 15.0f);
                                            ok = readBattleData();
                                            if (ok) {
                                            } else {
                                                Log.v("Error ", "Download FAILED - ArenaPart3");
                                            }
                                        }
                                    } else {
                                        Log.v("Error ", "Download FAILED - ArenaPart2");
                                    }
                                }
                            }
                            if (requestBody.contains("_downloadbattle") && ok) {
                                timer.schedule(1, 8.0f);
                                battleResult = "";
                                ok = readBattleMessage();
                                if (ok) {
                                    // Battle data follows only when the first message contains ok;
                                    // otherwise the request ends with just the message.
                                    if (battleResult.contains("ok")) {
                                        timer.schedule(1, 15.0f);
                                        ok = readBattleData();
                                        if (ok) {
                                        } else {
                                            Log.v("Error ", "Download FAILED - BattleData");
                                        }
                                    }
                                } else {
                                    Log.v("Error ", "Download FAILED - BattleDataFirstMessage");
                                }
                            }
                            if (requestBody.contains("_statusmonitor") && ok) {
                                timer.schedule(1, 6.0f);
                                ok = readStatusMonitor();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - concedemonitor");
                                }
                            }
                            if (requestBody.contains("_battleturn") && ok) {
                                timer.schedule(1, 8.0f);
                                ok = readBattleTurn();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - battleturn");
                                }
                            }
                            if (requestBody.contains("_purchase") && ok) {
                                timer.schedule(1, 6.0f);
                                ok = readPurchaseResults();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - purchaseresults");
                                }
                            }
                            // _create comes from _createdragon; create and login replies are both
                            // credential strings.
                            if (requestBody.contains("_create") && ok) {
                                timer.schedule(1, 10.0f);
                                ok = readCredentials();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - Create");
                                }
                            }
                            // _login is in the header built for Login requests, not in any body
                            // added by callers.
                            if (requestBody.contains("_login") && ok) {
                                timer.schedule(1, 8.0f);
                                ok = readCredentials();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - Credentials");
                                }
                            }
                            // Matches every _update token (_updatestats, _updatename,
                            // _updateconcede and the rest), so one result array answers all
                            // updates in a request.
                            if (requestBody.contains("_update") && ok) {
                                timer.schedule(1, 8.0f);
                                ok = readUpdateResults();
                                if (ok) {
                                } else {
                                    Log.v("Error ", "Download FAILED - UpdateResults");
                                }
                            }
                            // A server-reported error makes ok false even though the data arrived.
                            if (!success) {
                                ok = false;
                            }
                        } else {
                            Log.v("Request ", "Failed... Trying again");
                        }
                    }
                    // EoT is written even after a failed send or read, but not when the connection
                    // never opened.
                    sendQuietly("EoT");
                } else {
                    reading = false;
                }
                // Every cycle closes its socket, whether or not the connection succeeded.
                closeStreams();
                messageCounter = messageCounter + 1;
                Message mainMsg = handler.obtainMessage(messageCounter);
                Bundle returnBundle = new Bundle();
                // Picks the trigger: success gives the plain request text; a missing download
                // gives FAIL_authentication, FAIL_client_broken or FAIL_client; data that arrived
                // with a server error gives FAIL_server. Each form ends with the full request
                // text, header included.
                if (downloadDone && success) {
                    returnBundle.putString("trigger", String.valueOf(requestBody));
                    Log.v("Download finished ", "Sending message to mainclass");
                } else if (!downloadDone) {
                    if (String.valueOf(authResult).equals("AUTHENTICATION_FAILED")) {
                        returnBundle.putString("trigger", "FAIL_authentication" + requestBody);
                    } else if (brokenClient) {
                        returnBundle.putString("trigger", "FAIL_client_broken" + requestBody);
                    } else {
                        returnBundle.putString("trigger", "FAIL_client" + requestBody);
                    }
                } else if (!success) {
                    returnBundle.putString("trigger", "FAIL_server" + requestBody);
                } else {
                    returnBundle.putString("trigger", "x");
                }
                // Each NOTALLOWED result adds its index in front; index 3 gives NOTALLOWED:3
                // followed by the trigger.
                for (int index = 0; index < updateResults.length; index++) {
                    if (String.valueOf(updateResults[index]).equals("NOTALLOWED")) {
                        returnBundle.putString("trigger", "NOTALLOWED:" + String.valueOf(index) + returnBundle.getString("trigger"));
                    }
                }
                // Lets a stop issued during this request end its reads without blocking later
                // requests.
                if (clearStopping) {
                    stopping = false;
                    clearStopping = false;
                }
                mainMsg.setData(returnBundle);
                mainMsg.what = 1;
                if (connected) {
                    handler.sendMessage(mainMsg);
                }
            }
            // Slot 3 holds the delay from delayRequests. When it fires, the pending guard is
            // lifted and, for repeating delays, the next request is queued.
            if (timer.hasFired(3)) {
                timer.cancel(3);
                pendingRequest = false;
                if (waitForRequest) {
                    queueRequest();
                }
            }

            // Poll interval while idle between request checks.
            SystemClock.sleep(50);
        }
        running = false;
    }

    /**
     * Adds the _points token read by readPoints.
     */
    public void requestPoints()
    {
        requestBody = requestBody + "_points:";
    }

    /**
     * Adds the _position token read by readPosition.
     */
    public void addPositionQuery()
    {
        requestBody = requestBody + "_position:";
    }

    public void addRaceQuery()
    {
        requestBody = requestBody + "_race:";
    }

    public void addResourcesQuery()
    {
        requestBody = requestBody + "_resources:";
    }

    /**
     * Adds the _scores token read by readScores.
     */
    public void addScoresQuery()
    {
        requestBody = requestBody + "_scores:";
    }

    public void addStatsQuery()
    {
        requestBody = requestBody + "_stats:";
    }

    /**
     * Adds the _statusmonitor token read by readStatusMonitor.
     */
    public void prepareStatusCheck()
    {
        requestBody = requestBody + "_statusmonitor:";
    }

    /**
     * The outcome comes back through readUpdateResults, which logs a failure at index 11 as the
     * concede update.
     */
    public void prepareConcedeUpdate()
    {
        requestBody = requestBody + "_updateconcede:";
    }
}
