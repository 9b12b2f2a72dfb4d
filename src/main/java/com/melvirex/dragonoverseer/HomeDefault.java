/*
 * Runs the home screen: one custom view draws the menu buttons, the customised dragon, a challenge
 * popup and a scrollable chat and game log as numbered sprites, while a ServerConnection polls the
 * server in the background. The one-time build happens in onWindowFocusChanged, and only once
 * onResume has set resumed; later returns from other screens rebuild only the bitmaps in onResume,
 * because switchActivity recycles them and sets reloadRequired. Server results arrive on
 * TriggerHandler, which tints the arena light, queues new log lines, shows challenges and
 * schedules the next poll, while ChatHandler gets messages from the view to tick the challenge
 * countdown and mirror typed text. TouchListener turns raw touches into button presses, wager
 * changes, accept or decline, log dragging and info pages. initGuiIds has to run before any guiIds
 * or popupIds lookup, since both arrays are all zeros until then.
 */
package com.melvirex.dragonoverseer;

import com.google.gson.Gson;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvirex.dragonoverseer.full.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.zip.DataFormatException;

/**
 * Every sprite is reached through an index into guiIds or popupIds, or through dragonIndex, so the
 * meaning of an index is fixed by how the setup code in onWindowFocusChanged fills that slot; the
 * rebuild in onResume and the touch code depend on the same index meanings.
 */
public class HomeDefault
        extends Activity {
    /**
     * Static, so it outlives an instance. It stays false until the one-time setup at the end of
     * onWindowFocusChanged finishes, and TouchListener ignores every touch while it is false.
     * onCreate sets it back to false when the activity is recreated in landscape with saved state,
     * so the setup runs again for the new instance.
     */
    public static boolean sActivityActive = false;
    /**
     * Updated only by onConfigurationChanged. onCreate reads it when saved state is present to
     * decide whether to rerun AppInitializer and the full sprite setup.
     */
    static boolean sLandscape = true;
    /**
     * Given to the ServerConnection built in onWindowFocusChanged; the client posts messages
     * carrying a "trigger" string that TriggerHandler turns into UI changes and follow-up
     * requests.
     */
    private final TriggerHandler triggerHandler = new TriggerHandler(this);
    /**
     * Handed to the view through setHandler. Its handleMessage refreshes the countdown on the
     * challenge popup and copies the hidden EditText's text into the message box sprite.
     */
    private final ChatHandler chatHandler = new ChatHandler(this);
    ServerConnection gameClient;
    /**
     * Length of the run of log entries at the newest end that carry this player's name, counted by
     * loadNewLogs. sendChatMessage refuses to send once it reaches 4. loadNewLogs does not reset
     * it before counting, so the run carries across calls until an entry by someone else sets it
     * back to 0.
     */
    int consecutiveMessages;
    int zLayer;
    /**
     * Fixed at sprite slot 2 by initGuiIds. That slot holds two layers: the body strip in layer 0
     * and the skin pattern in layer 1.
     */
    int dragonIndex;
    /**
     * Time of the last ACTION_UP as System.currentTimeMillis() cast to int. Every tap test
     * subtracts mode, the ACTION_DOWN time cast the same way, and needs a result under 150 ms.
     */
    int touchUpTime;
    /**
     * Lines from StartScreen.stringArrayCache for the info page on screen. Readers stop at the
     * first empty string, so a page can be shorter than its array.
     */
    String[] helpLines;
    volatile EditText chatInput;
    /**
     * Filled by initGuiIds with the five slots after the last guiIds entry: 32, 33, 34, 35 and 36.
     * Index 0 is the challenge popup body, 1 is the wager number and 2 is the countdown number.
     */
    int[] popupIds = {0, 0, 0, 0, 0};
    /**
     * Twenty-nine slots, set by initGuiIds to guiIds[i] = 3 + i, so guiIds[24] is sprite 27. By
     * index: 3 to 9 are menu buttons, 10 is the dimmer behind the info scroll, 11 to 17 are button
     * labels, 18 is the scroll, 19 is the scroll text, 20 to 23 are info, introduction, manual and
     * close, 24 is the message box, 25 the log toggle area, 26 the log text, 27 the log frame and
     * 28 the log header.
     */
    int[] guiIds = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0};
    FullCustomView gameView = null;
    /**
     * Version number of the newest log entry not yet seen, or 0 when none is waiting. openChat
     * saves it as "gamelogviewed" and sets it back to 0; loadNewLogs sets it only while the log is
     * closed.
     */
    int unreadCount;
    /**
     * Time of the last ACTION_DOWN, cast to int. Despite the name it holds only this timestamp,
     * and touchUpTime minus mode gives the press length used by every tap check.
     */
    int mode;
    /**
     * Scratch field for the filter just built. It is overwritten by each tint (dragon skin,
     * pattern, arena light, unread light) right before that filter is applied, so its value means
     * nothing between calls.
     */
    ColorMatrixColorFilter colorFilter;
    SoundPlayer soundPlayer;
    /**
     * True while the log panel is expanded. It is set only by openChat and cleared only by
     * closeChatPanel; the drag code and the message box only respond while it is true.
     */
    boolean chatOpen;
    /**
     * Set as the last step of onResume and cleared by onPause and both switch methods. It gates
     * touch handling and the one-time setup. It also picks the retry pause in TriggerHandler: 2
     * when true, 5 when false.
     */
    volatile boolean resumed = false;
    /**
     * Set by the switch methods just before they recycle the view's bitmaps. The next onResume
     * then decodes every frame again and clears it.
     */
    volatile boolean reloadRequired = false;
    /**
     * Cleared once a touch-up has been handled by a sprite control (popup, close button, log
     * toggle, message box), so the view-id buttons later in the same ACTION_UP do not also act.
     * ACTION_DOWN and ACTION_MOVE set it back to true.
     */
    volatile boolean touchEnabled = true;
    /**
     * Set on ACTION_DOWN and cleared at the end of ACTION_UP, so a second ACTION_DOWN is ignored
     * while a touch is in progress. setInputLocked and onResume also write it.
     */
    volatile boolean touchHeld = false;
    /**
     * While true, ACTION_UP is not handled at all, so no button, popup or log tap can act.
     */
    volatile boolean moveBlocked = false;
    /**
     * While true, ACTION_MOVE is not handled, so the log cannot be dragged.
     */
    volatile boolean dragBlocked = false;
    /**
     * True while the info scroll is shown. It decides whether a tap on a view-id button opens
     * another screen or swaps the info page for that button.
     */
    volatile boolean infoOpen;
    /**
     * When true, the next onResume opens a store page through ACTION_VIEW and clears the flag. The
     * one-time setup resets it to false.
     */
    volatile boolean playStoreRequested;
    volatile boolean linkPending = false;
    /**
     * Set on ACTION_DOWN when the press lands on the log toggle area (guiIds[25]) and cleared on
     * ACTION_UP; only while it is true does ACTION_MOVE scroll the log text.
     */
    boolean draggingLog;
    /**
     * Raw screen coordinates. touchDownX/Y keep the ACTION_DOWN point for tap-distance checks and
     * button release, and lastTouchX/Y keep the previous point so each move step scrolls by only
     * the change since the last event.
     */
    float touchDownX,
            touchDownY,
            lastTouchX,
            lastTouchY;

    /**
     * Sets the counters, flags and coordinates to zero or false, which are also the values Java
     * gives these fields by default.
     */
    public HomeDefault() {
        consecutiveMessages = 0;
        chatOpen = false;
        draggingLog = false;
        touchDownX = 0;
        touchDownY = 0;
        lastTouchX = 0;
        lastTouchY = 0;
        unreadCount = 0;
    }

    /**
     * Shifts the expanded log layout for typing: frame, toggle area and text go to their collapsed
     * positions plus the message box height, and the box goes just below the frame's bottom strip.
     * Setting surfaceReady lets ChatHandler start copying typed text into the box. It does nothing
     * when the log is closed, because the message box only takes taps while chatOpen.
     */
    private void openChatPanel() {

        if (chatOpen) {
            gameView.surfaceReady = true;
            // The message box height is the amount every part moves down, so the box keeps the
            // same gap to the frame.
            int inputHeight = gameView.sprites[guiIds[24]].getHeight2() * 1;

            // Each move is a startFollow call followed by startWithPace with a target y and pace
            // 100. Mode 2 is used here and in closeChatPanel, while openChat uses mode 1.
            gameView.spriteSorter.startFollow(gameView.sprites[guiIds[25]], 0, 2, 100);
            gameView.spriteSorter.startWithPace(gameView.sprites[guiIds[25]], gameView.logCollapsedY + inputHeight, 100);

            gameView.spriteSorter.startFollow(gameView.sprites[guiIds[26]], 0, 2, 100);
            gameView.spriteSorter.startWithPace(gameView.sprites[guiIds[26]], gameView.textBaseline + inputHeight, 100);

            gameView.spriteSorter.startFollow(gameView.sprites[guiIds[27]], 0, 2, 100);
            gameView.spriteSorter.startWithPace(gameView.sprites[guiIds[27]], gameView.logCollapsedY + inputHeight, 100);

            gameView.spriteSorter.startFollow(gameView.sprites[guiIds[24]], 0, 2, 100);
            // Box target = collapsed frame y + inputHeight + bottom-strip offset + strip height -
            // 8 dp. This puts the box just under the frame's bottom edge; the 8 dp matches the
            // inset used when the box was first placed.
            gameView.spriteSorter.startWithPace(gameView.sprites[guiIds[24]], gameView.logCollapsedY + inputHeight + gameView.sprites[guiIds[27]].offsetY[2] + gameView.sprites[guiIds[27]].getScaledHeight(2, 1) - DensityUtil.toPx(8), 100);
        }

    }

    /**
     * Collapses the log. It hides the keyboard, clears surfaceReady so ChatHandler stops copying
     * typed text, clears chatOpen, and sends frame, toggle area and text back to logCollapsedY and
     * textBaseline. It does nothing if the log is already closed.
     */
    private void closeChatPanel() {

        if (chatOpen) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(chatInput.getWindowToken(), 0);

            gameView.surfaceReady = false;
            chatOpen = false;

            gameView.spriteSorter.startFollow(gameView.sprites[guiIds[25]], 0, 2, 100);
            gameView.spriteSorter.startWithPace(gameView.sprites[guiIds[25]], gameView.logCollapsedY, 100);

            gameView.spriteSorter.startFollow(gameView.sprites[guiIds[26]], 0, 2, 100);
            gameView.spriteSorter.startWithPace(gameView.sprites[guiIds[26]], gameView.textBaseline, 100);

            gameView.spriteSorter.startFollow(gameView.sprites[guiIds[27]], 0, 2, 100);
            gameView.spriteSorter.startWithPace(gameView.sprites[guiIds[27]], gameView.logCollapsedY, 100);

            gameView.spriteSorter.startFollow(gameView.sprites[guiIds[24]], 0, 2, 100);
            // The box goes to the collapsed frame y + bottom-strip offset - strip height. This is
            // a different formula from openChatPanel and openChat, which add the strip height.
            gameView.spriteSorter.startWithPace(gameView.sprites[guiIds[24]], gameView.logCollapsedY + gameView.sprites[guiIds[27]].offsetY[2]
                    - gameView.sprites[guiIds[27]].getScaledHeight(2, 1), 100);

            // Header frames: 2 is the expand arrow, 3 the contract arrow and 1 the more-text
            // marker. Closing shows the expand arrow and turns the marker back on.
            gameView.sprites[guiIds[28]].setActive(2, true);
            gameView.sprites[guiIds[28]].setActive(3, false);
            gameView.sprites[guiIds[28]].setActive(1, true);
        }

    }

    /**
     * Shows or hides the five log sprites, guiIds[24] to guiIds[28]. Hiding first stops their
     * running animations so none of them moves while hidden. Showing calls updateFromSprite so the
     * sorter takes each sprite's current state before it draws again. The info panel uses this to
     * keep the log from drawing over the scroll.
     */
    private void setGuiVisible(boolean visible) {

        for (int i = 24; i < 29; i++) {

            if (!visible) {
                gameView.spriteSorter.stop(guiIds[i]);
            } else {
                gameView.spriteSorter.updateFromSprite(gameView.sprites[guiIds[i]]);
            }

            gameView.sprites[guiIds[i]].setDrawEnabled(visible);
        }
    }

    /**
     * Undoes the info branch of TouchListener. The log group comes back and the dimmer, labels,
     * scroll, text, introduction, manual and close sprites are hidden. The hall of fame button
     * goes back to 40 dp, because opening the panel moved it to y = 0.
     */
    private void closeInfoPanel() {
        setGuiVisible(true);

        soundPlayer.play(soundPlayer.soundClose, 0.7f);

        infoOpen = false;

        // Close other gui elements
        for (int i = 1; i <= 7; i++) {
            gameView.sprites[guiIds[i + 10]].setDrawEnabled(false);
        }
        gameView.sprites[guiIds[10]].setDrawEnabled(false);
        gameView.sprites[guiIds[18]].setDrawEnabled(false);
        gameView.sprites[guiIds[19]].setDrawEnabled(false);
        gameView.sprites[guiIds[21]].setDrawEnabled(false);
        gameView.sprites[guiIds[22]].setDrawEnabled(false);
        gameView.sprites[guiIds[23]].setDrawEnabled(false);

        gameView.sprites[guiIds[4]].setY(DensityUtil.toPx(40));
    }

    /**
     * Expands the log. It runs when the log is closed, or when it is open in the typing layout
     * (surfaceReady). In the second case it drops the keyboard and returns to the plain expanded
     * layout, which is how sendChatMessage leaves typing mode. An open log without surfaceReady is
     * left as it is.
     */
    private void openChat() {

        if (!chatOpen || gameView.surfaceReady) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(chatInput.getWindowToken(), 0);
            gameView.surfaceReady = false;

            // Mode 1 here against mode 2 in the collapse moves. Targets are logExpandedY for the
            // frame and toggle area and textLimit for the text, all set at setup and shifted by
            // log drags.
            gameView.spriteSorter.startFollow(gameView.sprites[guiIds[25]], 0, 1, 100);
            gameView.spriteSorter.startWithPace(gameView.sprites[guiIds[25]], gameView.logExpandedY, 100);

            gameView.spriteSorter.startFollow(gameView.sprites[guiIds[26]], 0, 1, 100);
            gameView.spriteSorter.startWithPace(gameView.sprites[guiIds[26]], gameView.textLimit, 100);

            gameView.spriteSorter.startFollow(gameView.sprites[guiIds[27]], 0, 1, 100);
            gameView.spriteSorter.startWithPace(gameView.sprites[guiIds[27]], gameView.logExpandedY, 100);

            gameView.spriteSorter.startFollow(gameView.sprites[guiIds[24]], 0, 1, 100);
            // Box target = expanded frame y + bottom-strip offset + strip height - 8 dp, so the
            // box sits just below the lowered frame.
            gameView.spriteSorter.startWithPace(gameView.sprites[guiIds[24]], gameView.logExpandedY + gameView.sprites[guiIds[27]].offsetY[2]
                    + gameView.sprites[guiIds[27]].getScaledHeight(2, 1) - DensityUtil.toPx(8), 100);

            // Swaps the header arrow from expand (frame 2) to contract (frame 3).
            gameView.sprites[guiIds[28]].setActive(2, false);
            gameView.sprites[guiIds[28]].setActive(3, true);

            chatOpen = true;

            // Mark log message viewed
            if (unreadCount > 0) {
                FileStore store = new FileStore();
                store.setStoredValue(this, "gamelogviewed", String.valueOf(unreadCount));
                // The same filter arguments (0, 0, -255, 0) that setup puts on the unread light,
                // while loadNewLogs uses all zeros to mark news, so the light returns to its
                // no-news look.
                colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(0, 0, -255, 0);
                gameView.sprites[guiIds[28]].setColorFilterAt(4, colorFilter);
                unreadCount = 0;
            }
        }
    }

    /**
     * Sends the typed text as a game log message, or refuses after too many messages in a row.
     * Either way it ends in openChat, which hides the keyboard and goes from the typing layout
     * back to the expanded log.
     */
    private void sendChatMessage() {
        if (chatInput.getText() != null) {

            // Four or more of this player's messages at the newest end of the log block sending
            // until another author's entry resets the count in loadNewLogs.
            if (consecutiveMessages < 4) {
                gameClient.gameLogMessage = String.valueOf(chatInput.getText().toString());
                // The message is placed in gameClient.gameLogMessage before this check. A new
                // request is built and delayed by 0.05 only when none is pending.
                if (!gameClient.pendingRequest) {
                    gameClient.resetRequest("Request");
                    gameClient.addGameLog();
                    gameClient.delayRequests(0.05f, true);
                }
                chatInput.setText("");
                // The placeholder is put back in the drawn box at once. ChatHandler shows the same
                // two-dot text whenever the input is empty.
                gameView.sprites[guiIds[24]].setText(0, "Enter Message..", -5395027, 26, StartScreen.fontSemibold, 1, 1.3f, 0.1f);
            } else {
                // The warning is only queued for local display in the same form loadNewLogs uses:
                // pendingFrames is increased first and the new value is the key in pendingTexts
                // and the id passed to addSpriteId.
                gameView.pendingFrames++;
                gameView.pendingTexts.put(String.valueOf(gameView.pendingFrames), "_textColor:" + "c24332" + ":You have sent to many consecutive messages, unlocked again when someone else responds.");
                gameView.addSpriteId(gameView.pendingFrames);
            }

        }
        openChat();
    }

    /**
     * Gives sprite slots out in a row: 1 as zLayer, 2 for the dragon, 3 to 31 for guiIds and 32 to
     * 36 for popupIds. It also gives the view the dragon slot and the gui list for drawing order.
     * Everything that indexes gameView.sprites through these arrays must run after this.
     */
    private void initGuiIds() {
        zLayer = 1;
        dragonIndex = 2;

        int currentId = 3;

        for (int i = 0; i < guiIds.length; i++) {
            guiIds[i] = currentId + i;
        }

        for (int i = 0; i < popupIds.length; i++) {
            // guiIds[guiIds.length - 1] is 31, so popupIds[i] = 32 + i.
            popupIds[i] = guiIds[guiIds.length - 1] + 1 + i;
        }

        gameView.setDragonZpos(dragonIndex);
        gameView.setGuiElementsZpos(guiIds);

    }

    /**
     * Chooses the arena status light colour from StartScreen.sentinelValue and puts it on frame 2
     * of the PvP button. The value ranges are at most 2, 3, 4 to 5, 6 to 9, and 10 or more. The
     * value -100 takes the same filter as 10 or more. For example 4 falls in the third range and
     * gives (0, 0, -20, -60).
     */
    private void applyPvpStatusFilter() {
        // Tint the PvP status light by the stored arena status

        if (StartScreen.sentinelValue != -100) {
            // The ranges are tested from the lowest, so a value other than -100 below 2, including
            // a negative one, takes this first filter.
            if (StartScreen.sentinelValue <= 2) {
                colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(0, 0, -20, 0);
            } else if (StartScreen.sentinelValue <= 3) {
                colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(0, 0, -20, 90);
            } else if (StartScreen.sentinelValue <= 5) {
                colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(0, 0, -20, -60);
            } else if (StartScreen.sentinelValue <= 9) {
                colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(0, 0, -20, -100);
            } else {
                colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(0, 0, -255, 0);
            }
        } else {
            colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(0, 0, -255, 0);
        }

        // Frame 2 of the PvP button is the 18 dp status light, so it must already be in place.
        // Both setup and the onResume rebuild load the light frame before calling this.
        gameView.sprites[guiIds[7]].setColorFilterAt(2, colorFilter);
    }

    /**
     * Turns the server's log rows in gameClient.pvpLogs into formatted text lines for the log text
     * sprite and updates the unread state from the newest row. Row cells used: 0 version number, 1
     * kind, 2 timestamp, 3 author, 4 compressed message as JSON, 5 colour in hex.
     */
    private void loadNewLogs() {

        // Lowered while lines are being queued and raised again at the end of the method.
        gameView.hasGuiElements = false;

        // clone() on an array of arrays copies only the outer array. The rows are still shared
        // with gameClient.pvpLogs, so the author and colour written below also change the client's
        // rows.
        String logs[][] = gameClient.pvpLogs.clone();
        boolean validLogVersion;
        int iteratedVersion;
        int lastGameLogViewed;

        FileStore store;

        SharedPreferences pref = getSharedPreferences(
                "StoredInfo", Context.MODE_PRIVATE);
        String name = pref.getString("name", "_");

        // Walks from the last row to row 0, so row 0 (the row whose version is checked for news)
        // is queued last. consecutiveMessages ends as the count of own rows at the row 0 end.
        for (int i = logs.length - 1; i >= 0; i--) {
            validLogVersion = true;

            // A row with any null cell is skipped completely, and so is a row whose version cell
            // is empty.
            for (int iter = 0; iter < logs[i].length; iter++) {
                if (logs[i][iter] == null) {
                    validLogVersion = false;
                    break;
                }
            }

            if (validLogVersion && !String.valueOf(logs[i][0]).equals("")) {
                // Only row 0 is checked for news. The stored "gamelogviewed" value has to parse as
                // an integer here.
                if (i == 0) {
                    store = new FileStore();
                    lastGameLogViewed = Integer.valueOf(store.getValue(this, "gamelogviewed"));
                    iteratedVersion = Integer.valueOf(logs[i][0]);

                    // Example: stored 40, row version 42. With the log closed the light gets the
                    // neutral filter and unreadCount becomes 42. With the log open, 42 is saved at
                    // once because the player is already looking at it.
                    if (iteratedVersion > lastGameLogViewed) {
                        if (!chatOpen) {
                            colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(0, 0, 0, 0);
                            gameView.sprites[guiIds[28]].setColorFilterAt(4, colorFilter);
                            unreadCount = Integer.valueOf(iteratedVersion);
                        } else {
                            store.setStoredValue(this, "gamelogviewed", String.valueOf(iteratedVersion));
                        }
                    }
                }

                gameView.pendingFrames++;

                // Cuts the timestamp down to its second and third fields. For input shaped like
                // YYYY-MM-DD hh:mm:ss: dashes become slashes, everything up to the first slash
                // goes, giving MM/DD hh:mm:ss, then 3 characters go (MM/DD hh:mm) and then 6 more,
                // leaving MM/DD. Fewer than 9 characters after the first slash make substring
                // throw.
                String time = String.valueOf(logs[i][2]).replaceAll("-", "/");
                time = time.substring(time.indexOf("/") + 1);
                time = time.substring(0, time.length() - 3);
                time = time.substring(0, time.length() - 6);

                String message = null;

                Gson codec = new Gson();
                Type type = new HomeDefaultCallback(this).getType();
                // Cell 4 holds a byte array written as JSON. The Type from HomeDefaultCallback
                // tells Gson to build byte[] rather than a list of numbers, and the bytes are then
                // inflated into the text.
                byte[] compressed = (byte[]) codec.fromJson(logs[i][4], type);

                // Either decompression error replaces the text with a fixed notice, so one bad row
                // does not stop the rows after it.
                try {
                    message = Decompressor.inflateToString(compressed);
                } catch (DataFormatException e) {
                    System.out.println("Failed to decompress chat message");
                    e.printStackTrace();
                    message = "Message couldn't be loaded";
                } catch (IOException e) {
                    System.out.println("Failed to decompress chat message");
                    e.printStackTrace();
                    message = "Message couldn't be loaded";
                }

                String bold = "_bold:0:";
                // Event rows get the author "Game Event" and the bold flag 1 in the markup. Other
                // rows use bold 0.
                if (String.valueOf(logs[i][1]).equals("event")) {
                    logs[i][3] = "Game Event";
                    bold = "_bold:1:";
                }

                // A row by this player gets the fixed colour "ffb3ffb6" in place of cell 5 and
                // adds one to the run. Any other author sets the run back to 0.
                if (String.valueOf(logs[i][3]).equals(String.valueOf(name))) {
                    logs[i][5] = "ffb3ffb6";
                    consecutiveMessages++;
                } else {
                    consecutiveMessages = 0;
                }

                // The markup is "_textColor:" + hex + ":" then "_bold:n:" then "(time) author:
                // message". pendingFrames, increased first, is both the key in pendingTexts and
                // the id given to addSpriteId, the same as sendChatMessage's warning.
                gameView.pendingTexts.put(String.valueOf(gameView.pendingFrames), "_textColor:" + logs[i][5] + ":"
                        + bold + "(" + time + ")" + " " + logs[i][3] + ": " + message);
                gameView.addSpriteId(gameView.pendingFrames);
            }
        }

        gameView.hasGuiElements = true;

    }

    /**
     * Leaves for another screen. It slides the challenge popup off, stops the client and the
     * view's thread, recycles bitmaps and then starts the target activity. Setting reloadRequired
     * is what makes the next onResume decode every frame again, since the recycled bitmaps cannot
     * be drawn.
     */
    protected void switchActivity(Class<?> classname) {
        gameView.spriteSorter.startFollow(gameView.sprites[popupIds[0]], 0, 2, 40);
        // Off-screen target for all three popup parts: -10 dp minus the popup body's height. Parts
        // 1 and 2 use the body's height too, so the three stay lined up.
        gameView.spriteSorter.startWithPace(gameView.sprites[popupIds[0]], -DensityUtil.toPx(10) - gameView.sprites[popupIds[0]].getScaledHeight(1, 1), 40);

        gameView.spriteSorter.startFollow(gameView.sprites[popupIds[1]], 0, 2, 40);
        gameView.spriteSorter.startWithPace(gameView.sprites[popupIds[1]], -DensityUtil.toPx(10) - gameView.sprites[popupIds[0]].getScaledHeight(1, 1), 40);

        gameView.spriteSorter.startFollow(gameView.sprites[popupIds[2]], 0, 2, 40);
        gameView.spriteSorter.startWithPace(gameView.sprites[popupIds[2]], -DensityUtil.toPx(10) - gameView.sprites[popupIds[0]].getScaledHeight(1, 1), 40);

        // When a challenge countdown is still running and no request is pending, the timer is
        // cleared and the next poll is delayed by 2, so the popup does not come back by itself on
        // return.
        if (gameView.delayTimer > 0 && !gameClient.pendingRequest) {
            gameView.delayTimer = 0;
            gameClient.delayRequests(2, true);
        }
        resumed = false;
        // One 1000 ms budget in 10 ms sleeps is shared by the first two waits. Example: the client
        // threads take 600 ms to stop, so the view thread gets at most 400 ms. Each wait gives up
        // when the budget runs out, whether or not the thread has stopped.
        int counterB = 1000;

        gameClient.halt();
        gameView.stopRunning();

        if (gameClient != null) {
            while ((gameClient.running || gameClient.channel.running) && counterB > 0) {
                SystemClock.sleep(10);
                counterB = counterB - 10;
            }
        }

        if (gameView != null) {
            while (gameView.threadAlive && counterB > 0) {
                SystemClock.sleep(10);
                counterB = counterB - 10;
            }
        }

        // Second stage: suspend the client and stop the render loop, then wait again for the
        // client threads with a fresh 1000 ms.
        gameClient.suspend();
        gameView.stopRenderLoop();

        counterB = 1000;
        if (gameClient != null) {
            while ((gameClient.running || gameClient.channel.running) && counterB > 0) {
                SystemClock.sleep(10);
                counterB = counterB - 10;
            }
        }

        reloadRequired = true;
        // The view's bitmaps are recycled here, before leaving. reloadRequired was set just above
        // so onResume rebuilds them.
        gameView.recycleBitmaps();
        Intent intent = new Intent(HomeDefault.this, classname);

        // Reset retry counter
        if (gameClient != null) {
            // Sets the retry count back to 0 so requests after the return start fresh.
            // TriggerHandler stops retrying failed authentication once this reaches 5.
            gameClient.requestRetries = 0;
        }
        HomeDefault.this.startActivity(intent);
    }

    /**
     * Same shutdown as switchActivity, with two differences: the request code and a "mode" extra
     * are passed on, and the countdown check runs after the bitmaps are recycled. Callers pass
     * "LOADBATTLE", "REGISTER" or "MENU" as the mode.
     */
    protected void switchActivityForResult(Class<?> classname, int requestcode, String mode) {
        gameView.spriteSorter.startFollow(gameView.sprites[popupIds[0]], 0, 2, 40);
        gameView.spriteSorter.startWithPace(gameView.sprites[popupIds[0]], -DensityUtil.toPx(10) - gameView.sprites[popupIds[0]].getScaledHeight(1, 1), 40);

        gameView.spriteSorter.startFollow(gameView.sprites[popupIds[1]], 0, 2, 40);
        gameView.spriteSorter.startWithPace(gameView.sprites[popupIds[1]], -DensityUtil.toPx(10) - gameView.sprites[popupIds[0]].getScaledHeight(1, 1), 40);

        gameView.spriteSorter.startFollow(gameView.sprites[popupIds[2]], 0, 2, 40);
        gameView.spriteSorter.startWithPace(gameView.sprites[popupIds[2]], -DensityUtil.toPx(10) - gameView.sprites[popupIds[0]].getScaledHeight(1, 1), 40);
        // Same shared 1000 ms wait budget, 10 ms per sleep, as in switchActivity.
        resumed = false;
        int counterB = 1000;

        gameClient.halt();
        gameView.stopRunning();

        if (gameClient != null) {
            while ((gameClient.running || gameClient.channel.running) && counterB > 0) {
                SystemClock.sleep(10);
                counterB = counterB - 10;
            }
        }

        if (gameView != null) {
            while (gameView.threadAlive && counterB > 0) {
                SystemClock.sleep(10);
                counterB = counterB - 10;
            }
        }

        gameClient.suspend();
        gameView.stopRenderLoop();

        counterB = 1000;
        if (gameClient != null) {
            while ((gameClient.running || gameClient.channel.running) && counterB > 0) {
                SystemClock.sleep(10);
                counterB = counterB - 10;
            }
        }

        // As in switchActivity, the flag is set before the recycle so the return through onResume
        // rebuilds the frames.
        reloadRequired = true;
        gameView.recycleBitmaps();

        if (gameView.delayTimer > 0 && !gameClient.pendingRequest) {
            gameView.delayTimer = 0;
            gameClient.delayRequests(2, true);
        }

        Intent intent = new Intent(HomeDefault.this, classname);

        // The target screen reads this "mode" extra to know why it was opened.
        intent.putExtra("mode", mode);
        // Reset retry counter
        if (gameClient != null) {
            gameClient.requestRetries = 0;
        }

        HomeDefault.this.startActivityForResult(intent, requestcode);

    }

    /**
     * Blocks or allows all three touch phases together. The accept tap locks input until
     * TriggerHandler gets a PvP response or gives up after failed authentication. onResume always
     * unlocks.
     */
    public void setInputLocked(boolean locked) {
        touchHeld = locked;
        moveBlocked = locked;
        dragBlocked = locked;
    }

    @Override
    public void onBackPressed() {
        // Back press is ignored on this screen
    }

    /**
     * Sets up the layout, sizes the background, attaches touch and editor listeners, and re-runs
     * app setup when recreated in landscape with saved state. Sprites are not built here; that
     * waits for window focus after onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being recreated, so app-wide setup runs again,
        // but only when the last known orientation was landscape.
        if (savedInstanceState != null) {
            if (sLandscape) {
                AppInitializer.initialize(this, true);
            }
        }

        Log.v("ONCREATE", "ONcreate!");
        setContentView(R.layout.activity_home_default);

        gameView = (FullCustomView) findViewById(R.id.homedefaultcv);

        // Scale the background to the screen height
        final int backgroundHeight = StartScreen.screenHeight;
        // Width is height times 1.778, a 16:9 frame. Example: a 1080 px screen height gives 1920
        // px (1920.24 truncated).
        final int backgroundWidth = (int) (backgroundHeight * 1.778f);
        ImageView backgroundView = (ImageView) findViewById(R.id.homedefaultbackground);
        ViewGroup.LayoutParams layo = backgroundView.getLayoutParams();
        layo.width = backgroundWidth;
        layo.height = backgroundHeight;
        backgroundView.setLayoutParams(layo);

        RelativeLayout rLayout = (RelativeLayout) findViewById(R.id.dynamicheadframe);
        // Every child of the head frame gets a TouchListener except the one tagged "cv". Each
        // child needs a tag, or getTag().toString() throws. The listener tells buttons apart by
        // view id.
        for (int i = 0; i < rLayout.getChildCount(); i++) {
            View rView = rLayout.getChildAt(i);
            if (!rView.getTag().toString().equals("cv")) {
                rView.setOnTouchListener(new TouchListener());
            }
        }
        RelativeLayout frameLayout = (RelativeLayout) findViewById(R.id.dynamicheadframe);
        // The frame gets its own listener as well, so touches that miss every child still reach
        // the sprite hit tests.
        frameLayout.setOnTouchListener(new TouchListener());

        chatInput = (EditText) findViewById(R.id.insertchatmessage);
        chatInput = (EditText) findViewById(R.id.insertchatmessage);
        // The keyboard's send action goes to sendChatMessage, the same as tapping the drawn send
        // button.
        chatInput.setOnEditorActionListener(new EditorActionListener());

        // On a landscape recreation, clearing the static flag makes onWindowFocusChanged build the
        // sprites again for this new instance.
        if (savedInstanceState != null) {
            if (sLandscape) {
                sActivityActive = false; // set bool to trigger the setup in onWindowFocusChanged called after onResume
            }

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_default, menu);
        return true;
    }

    /**
     * The settings item is reported as handled, with no further action; all other items go to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only records the new orientation in sLandscape. Nothing is laid out again here; onCreate
     * reads the flag on a later recreation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: {
                // User switch to landscape mode
                sLandscape = true;
                break;
            }
            case Configuration.ORIENTATION_PORTRAIT: {
                // User switch to portrait mode
                sLandscape = false;
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the sound pool only when the one-time setup has created a SoundPlayer.
        if (soundPlayer != null) soundPlayer.pool.release();
        super.onDestroy();
    }

    /**
     * Stops drawing without ending the server client. It stops the view's run flag, waits up to
     * 500 ms in 10 ms steps for its thread, stops the render loop, clears the canvas when the view
     * is visible, and fades the music to 0. resumed is cleared first so touches stop at once.
     */
    @Override
    protected void onPause() {
        resumed = false;
        Log.v("Pause Called", "Pause Called!");

        if (gameView != null) {
            gameView.stopRunning();
        }

        int counter = 500;

        if (gameView != null) {
            while (gameView.threadAlive && counter > 0) {
                SystemClock.sleep(10);
                counter = counter - 10;
            }
        }

        if (gameView != null) {
            gameView.stopRenderLoop();
        }

        if ((gameView != null) && (gameView.getVisibility() == View.VISIBLE)) {
            gameView.clearCanvas();
        }

        if (StartScreen.soundManager != null) {
            StartScreen.soundManager.fadeVolume("music", 3, 0, false);
        }

        super.onPause();
    }

    /**
     * Picks polling back up and, after a switch away, decodes every bitmap frame again into the
     * sprites that already exist. It then restarts the view, handles a pending store request,
     * brings the music back and clears the input locks. resumed is set last so setup and touches
     * wait until all of this is done.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Null on the very first resume, before onWindowFocusChanged has created the client. After
        // that, every resume queues a game-log request.
        if (gameClient != null) {
            gameClient.resume();
            gameClient.resetRequest("Request");
            gameClient.addGameLog();
            gameClient.flagRequest();
        }

        if (reloadRequired) {

            SharedPreferences pref = getSharedPreferences(
                    "StoredInfo", Context.MODE_PRIVATE);
            int rawHeight = StartScreen.screenHeight;
            int patternType = pref.getInt("patterntype", 1);
            int dragonSize = pref.getInt("race", 1);
            // Dragon sizes come from the screen height. Example at 1080 px: round(1080 × 0.4278) =
            // 462 px high, round(462 × 1.4035) = 648 px per frame, so a 24-frame strip of 15552 ×
            // 462 px.
            int dragonBaseHeight = Math.round(rawHeight * 0.4278f);
            int dragonBaseWidth = Math.round(dragonBaseHeight * 1.4035f);
            Bitmap rayder;
            Bitmap rayder2;

            String bitmapRayder = "dragonrace" + String.valueOf(dragonSize);
            String bitmapRayder2 = "skinpattern" + String.valueOf(patternType);

            ImageLoader loader = new ImageLoader();
            BitmapScaler scaler = new BitmapScaler();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 with no density scaling uses half the memory of ARGB_8888 and keeps pixel
            // sizes the same as the requested sizes. The same options are reused for every decode
            // in this method.
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = false;
            options.inScaled = false;
            options.inMutable = false;

            rayder = scaler.scaleBitmapPx(loader.decodeResourceToSize(
                            getResources().getIdentifier(bitmapRayder, "drawable", StartScreen.packageName),
                            dragonBaseWidth * 24, dragonBaseHeight, options),
                    dragonBaseWidth * 24, dragonBaseHeight, true);
            gameView.sprites[dragonIndex].frames[0] = rayder;

            // Pattern type 0 means no pattern, so layer 1 is only rebuilt, resized and switched on
            // when a pattern is chosen.
            if (patternType > 0) {
                rayder2 = scaler.scaleBitmapPx(loader.decodeResourceToSize(
                                getResources().getIdentifier(bitmapRayder2, "drawable", StartScreen.packageName),
                                dragonBaseWidth * 24, dragonBaseHeight, options),
                        dragonBaseWidth * 24, dragonBaseHeight, true);
                gameView.sprites[dragonIndex].setFrameRange(1, 24);

                gameView.sprites[dragonIndex].frames[1] = rayder2;
                gameView.sprites[dragonIndex].replaceFrame(1, rayder2);
                gameView.sprites[dragonIndex].resetFrameSize(1);
                gameView.sprites[dragonIndex].setActive(1, true);
                gameView.sprites[dragonIndex].resetFrames(0, 1);
            }

            // Skin tint from the stored brightness, contrast, saturation and hue, each 1 when
            // missing. It goes on layer 0 only; the pattern gets its own tint on layer 1.
            colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(
                    pref.getInt("skincolorbri", 1),
                    pref.getInt("skincolorcon", 1),
                    pref.getInt("skincolorsat", 1),
                    pref.getInt("skincolorhue", 1));
            gameView.sprites[dragonIndex].setColorFilterAt(0, colorFilter);

            if (patternType > 0) {
                colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(
                        pref.getInt("patterncolorbri", 1),
                        pref.getInt("patterncolorcon", 1),
                        pref.getInt("patterncolorsat", 1),
                        pref.getInt("patterncolorhue", 1));
                gameView.sprites[dragonIndex].setColorFilterAt(1, colorFilter);
            }

            String backString = "popup_background_black";

            Bitmap myrayder = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(backString, "drawable", StartScreen.packageName), options);


            // One black bitmap is shared as frame 0 by all three popup parts, matching the backing
            // they were created with at setup.
            gameView.sprites[popupIds[0]].frames[0] = myrayder;
            gameView.sprites[popupIds[1]].frames[0] = myrayder;
            gameView.sprites[popupIds[2]].frames[0] = myrayder;

            Bitmap popuprayder;


            // The challenge art is decoded at the pixel size of 230 × 130 dp, then scaled to those
            // dp values, the same as at setup.
            rayder2 = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("gui_challenged", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(230), DensityUtil.toPx(130), options),
                    230, 130, true);

            gameView.sprites[popupIds[0]].frames[1] = rayder2;  //pop up challenged


            popuprayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("button_settings_default", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(92), DensityUtil.toPx(78), options),
                    92, 78, true);
            // Menu button frames come back in a fixed layout: frame 0 normal and frame 1 pressed,
            // 92 × 78 dp each. The press code turns frame 0 off and frame 1 on.
            gameView.sprites[guiIds[3]].frames[0] = popuprayder;

            popuprayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("button_halloffame_default", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(92), DensityUtil.toPx(78), options),
                    92, 78, true);

            gameView.sprites[guiIds[4]].frames[0] = popuprayder;

            popuprayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("button_dragon_default", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(92), DensityUtil.toPx(78), options),
                    92, 78, true);

            gameView.sprites[guiIds[5]].frames[0] = popuprayder;

            popuprayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("button_feed_default", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(92), DensityUtil.toPx(78), options),
                    92, 78, true);

            gameView.sprites[guiIds[6]].frames[0] = popuprayder;

            popuprayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("button_pvp_default", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(92), DensityUtil.toPx(78), options),
                    92, 78, true);

            gameView.sprites[guiIds[7]].frames[0] = popuprayder;

            popuprayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("button_explore_default", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(92), DensityUtil.toPx(78), options),
                    92, 78, true);

            gameView.sprites[guiIds[8]].frames[0] = popuprayder;

            popuprayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("button_train_default", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(92), DensityUtil.toPx(78), options),
                    92, 78, true);

            gameView.sprites[guiIds[9]].frames[0] = popuprayder;

            popuprayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("button_info_default", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(54), DensityUtil.toPx(54), options),
                    54, 54, true);

            gameView.sprites[guiIds[20]].frames[0] = popuprayder;

            popuprayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("button_introduction_default", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(162), DensityUtil.toPx(54), options),
                    162, 54, true);

            gameView.sprites[guiIds[21]].frames[0] = popuprayder;

            popuprayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("button_manual_default", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(162), DensityUtil.toPx(54), options),
                    162, 54, true);

            gameView.sprites[guiIds[22]].frames[0] = popuprayder;

            popuprayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("button_closescroll", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(50), DensityUtil.toPx(50), options),
                    50, 50, true);

            gameView.sprites[guiIds[23]].frames[0] = popuprayder;

            // buttons 2nd
            popuprayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("button_settings_pressed", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(92), DensityUtil.toPx(78), options),
                    92, 78, true);
            gameView.sprites[guiIds[3]].frames[1] = popuprayder;

            popuprayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("button_halloffame_pressed", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(92), DensityUtil.toPx(78), options),
                    92, 78, true);

            gameView.sprites[guiIds[4]].frames[1] = popuprayder;

            popuprayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("button_dragon_pressed", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(92), DensityUtil.toPx(78), options),
                    92, 78, true);

            gameView.sprites[guiIds[5]].frames[1] = popuprayder;

            popuprayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("button_feed_pressed", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(92), DensityUtil.toPx(78), options),
                    92, 78, true);

            gameView.sprites[guiIds[6]].frames[1] = popuprayder;

            popuprayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("button_pvp_pressed", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(92), DensityUtil.toPx(78), options),
                    92, 78, true);

            gameView.sprites[guiIds[7]].frames[1] = popuprayder;

            // Add light for PvP tier
            popuprayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("statuslight", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(18), DensityUtil.toPx(18), options),
                    18, 18, true);

            // Frame 2 of the PvP button is the status light. It must be in place before
            // applyPvpStatusFilter tints that frame.
            gameView.sprites[guiIds[7]].frames[2] = popuprayder;

            applyPvpStatusFilter();

            popuprayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("button_explore_pressed", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(92), DensityUtil.toPx(78), options),
                    92, 78, true);

            gameView.sprites[guiIds[8]].frames[1] = popuprayder;

            popuprayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("button_train_pressed", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(92), DensityUtil.toPx(78), options),
                    92, 78, true);

            gameView.sprites[guiIds[9]].frames[1] = popuprayder;

            popuprayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("button_info_pressed", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(54), DensityUtil.toPx(54), options),
                    54, 54, true);

            gameView.sprites[guiIds[20]].frames[1] = popuprayder;

            popuprayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("button_introduction_pressed", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(162), DensityUtil.toPx(54), options),
                    162, 54, true);

            gameView.sprites[guiIds[21]].frames[1] = popuprayder;

            popuprayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("button_manual_pressed", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(162), DensityUtil.toPx(54), options),
                    162, 54, true);

            gameView.sprites[guiIds[22]].frames[1] = popuprayder;


            // info background
            backString = "popup_background_lightgrey";
            myrayder = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(backString, "drawable", StartScreen.packageName), options);
            // The grey backing for the dimmer is scaled to 1 × 1 dp. Setup stretches the dimmer to
            // the full screen with setAllSize, so the source size does not matter.
            rayder2 = scaler.scaleBitmapDp(myrayder, 1, 1, true);

            gameView.sprites[guiIds[10]].frames[0] = rayder2;

            backString = "questionmark2";
            rayder = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(backString, "drawable", StartScreen.packageName), options);
            // The question mark is half the explore button's height on each side, since guiIds[8]
            // keeps its size across the recycle.
            rayder2 = scaler.scaleBitmapPx(rayder, Math.round(gameView.sprites[guiIds[8]].getHeight2() * 0.5f) , Math.round(gameView.sprites[guiIds[8]].getHeight2() * 0.5f), true);

            for (int i = 1; i <= 7; i++) {
                gameView.sprites[guiIds[i + 10]].frames[1] = rayder2;
            }

            backString = "popup_background_black";
            myrayder = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(backString, "drawable", StartScreen.packageName), options);

            for (int i = 1; i <= 7; i++) {
                gameView.sprites[guiIds[i + 10]].frames[0] = myrayder;
            }

            String inforayder = "gui_scroll";
            rayder = loader.decodeResourceToSize(
                    getResources().getIdentifier(inforayder, "drawable", StartScreen.packageName),
                    Math.round(StartScreen.screenWidth * 0.785f),
                    Math.round(StartScreen.screenHeight * 0.845f), options);
            // The scroll is 78.5% of the screen width by 84.5% of its height, the same as setup,
            // so the positions worked out from it still match.
            rayder2 = scaler.scaleBitmapPx(rayder, Math.round(StartScreen.screenWidth * 0.785f), Math.round(StartScreen.screenHeight * 0.845f), true);
            gameView.sprites[guiIds[18]].frames[0] = rayder2;

            backString = "popup_background_lightgrey";
            myrayder = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(backString, "drawable", StartScreen.packageName), options);
            gameView.sprites[guiIds[19]].frames[0] = myrayder;

            // Sets the hall of fame button back to 40 dp, the same y that setup and closeInfoPanel
            // use.
            gameView.sprites[guiIds[4]].setY(DensityUtil.toPx(40));

            inforayder = "battle_log_frame_left";
            rayder = loader.decodeResourceToSize(
                    getResources().getIdentifier(inforayder, "drawable", StartScreen.packageName),
                    DensityUtil.toPx(20), DensityUtil.toPx(377), options);
            rayder2 = scaler.scaleBitmapDp(rayder, 20, 377, true);
            // Log frame layers: 0 left side, 1 right side, 2 bottom strip (60% of screen width), 3
            // more-text marker. The offsets from setup are kept, so the sizes must stay the same
            // as at setup.
            gameView.sprites[guiIds[27]].frames[0] = rayder2;

            inforayder = "battle_log_frame_right";
            rayder = loader.decodeResourceToSize(
                    getResources().getIdentifier(inforayder, "drawable", StartScreen.packageName),
                    DensityUtil.toPx(20), DensityUtil.toPx(377), options);
            rayder2 = scaler.scaleBitmapDp(rayder, 20, 377, true);
            gameView.sprites[guiIds[27]].frames[1] = rayder2;

            inforayder = "game_log_frame_bottom";
            rayder = loader.decodeResourceToSize(
                    getResources().getIdentifier(inforayder, "drawable", StartScreen.packageName),
                    Math.round(StartScreen.screenWidth * 0.6f), DensityUtil.toPx(31), options);
            rayder2 = scaler.scaleBitmapDp(rayder, DensityUtil.toDp(Math.round(StartScreen.screenWidth * 0.6f)), 31, true);
            gameView.sprites[guiIds[27]].frames[2] = rayder2;

            inforayder = "battle_log_moretext";
            rayder = loader.decodeResourceToSize(
                    getResources().getIdentifier(inforayder, "drawable", StartScreen.packageName),
                    DensityUtil.toPx(13), DensityUtil.toPx(3), options);
            rayder2 = scaler.scaleBitmapDp(rayder, 13, 3, true);
            gameView.sprites[guiIds[27]].frames[3] = rayder2;

            inforayder = "game_log_frame_message";
            rayder = loader.decodeResourceToSize(
                    getResources().getIdentifier(inforayder, "drawable", StartScreen.packageName),
                    Math.round(StartScreen.screenWidth * 0.6f), DensityUtil.toPx(45), options);
            rayder2 = scaler.scaleBitmapDp(rayder, DensityUtil.toDp(Math.round(StartScreen.screenWidth * 0.6f)), 45, true);
            gameView.sprites[guiIds[24]].frames[1] = rayder2;

            inforayder = "button_send";
            rayder = loader.decodeResourceToSize(
                    getResources().getIdentifier(inforayder, "drawable", StartScreen.packageName),
                    Math.round(StartScreen.screenWidth * 0.085f), Math.round(StartScreen.screenWidth * 0.085f * 0.62f), options);
            rayder2 = scaler.scaleBitmapDp(rayder, DensityUtil.toDp(Math.round(StartScreen.screenWidth * 0.085f)), DensityUtil.toDp(Math.round(StartScreen.screenWidth * 0.085f * 0.62f)), true);
            gameView.sprites[guiIds[24]].frames[2] = rayder2;

            // invisible rel layer for textfield input
            backString = "popup_background_black";
            rayder = loader.decodeResourceToSize(
                    getResources().getIdentifier(backString, "drawable", StartScreen.packageName),
                    DensityUtil.toPx(1), DensityUtil.toPx(1), options);

            // One tiny black bitmap is reused as the invisible base of the message box, the toggle
            // area and the text sprite. These sprites are made see-through with alpha at setup.
            gameView.sprites[guiIds[24]].frames[0] = rayder;
            gameView.sprites[guiIds[25]].frames[0] = rayder;
            gameView.sprites[guiIds[26]].frames[0] = rayder;

            inforayder = "game_log_frame_top";
            rayder = loader.decodeResourceToSize(
                    getResources().getIdentifier(inforayder, "drawable", StartScreen.packageName),
                    Math.round(StartScreen.screenWidth * 0.6f), DensityUtil.toPx(33), options);
            rayder2 = scaler.scaleBitmapDp(rayder, DensityUtil.toDp(Math.round(StartScreen.screenWidth * 0.6f)), 33, true);
            gameView.sprites[guiIds[28]].frames[0] = rayder2;

            inforayder = "battle_log_moretext";
            rayder = loader.decodeResourceToSize(
                    getResources().getIdentifier(inforayder, "drawable", StartScreen.packageName),
                    DensityUtil.toPx(13), DensityUtil.toPx(3), options);
            rayder2 = scaler.scaleBitmapDp(rayder, 13, 3, true);
            gameView.sprites[guiIds[28]].frames[1] = rayder2;

            inforayder = "battle_log_expand";
            rayder = loader.decodeResourceToSize(
                    getResources().getIdentifier(inforayder, "drawable", StartScreen.packageName),
                    DensityUtil.toPx(10), DensityUtil.toPx(10), options);
            rayder2 = scaler.scaleBitmapDp(rayder, 10, 10, true);
            gameView.sprites[guiIds[28]].frames[2] = rayder2;

            inforayder = "battle_log_contract";
            rayder = loader.decodeResourceToSize(
                    getResources().getIdentifier(inforayder, "drawable", StartScreen.packageName),
                    DensityUtil.toPx(10), DensityUtil.toPx(10), options);
            rayder2 = scaler.scaleBitmapDp(rayder, 10, 10, true);
            gameView.sprites[guiIds[28]].frames[3] = rayder2;

            // Unread log indicator light
            popuprayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("statuslight", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(16), DensityUtil.toPx(16), options),
                    16, 16, true);

            gameView.sprites[guiIds[28]].frames[4] = popuprayder;

            // Cleared only when the rebuild has finished, so an exception part way leaves it set
            // and the next resume tries again.
            reloadRequired = false;
        }

        if (gameView != null) {
            gameView.resume();
        }


        // A request set elsewhere is acted on here, once the activity is in front, and the flag is
        // cleared straight after so it fires once.
        if (playStoreRequested) {
            Intent browserIntent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=YOUR_APP_ID"));
            startActivity(browserIntent2);
            playStoreRequested = false;
        }

        if(StartScreen.soundManager != null) {

            // If the "cave" clip is already playing after a pause, its volume is brought back to
            // 0.3 instead of starting it again from the beginning.
            if (!StartScreen.soundManager.isPlayingClip("music", "cave")) {
                StartScreen.soundManager.play("music", "cave", 3, 0.3f, false, 0);
            } else {
                StartScreen.soundManager.fadeVolume("music", 3, 0.3f, false);
            }
        }

        Log.v("onResume", "Called!");
        // Clears every input lock, so a lock held from before leaving (an accept in flight, for
        // example) does not carry over.
        touchHeld = false;
        moveBlocked = false;
        dragBlocked = false;
        resumed = true;

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        Log.v("saveInstance!", "Called!");
        super.onSaveInstanceState(savedInstanceState);

    }

    /**
     * Builds the whole screen the first time the window gets focus after a resume. It creates
     * sound, the server client, sprite ids and every sprite, then starts polling and may move
     * straight to a battle or the registration form. The resumed check keeps it from running
     * before onResume has finished, and sActivityActive keeps it from running twice for one
     * instance.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (resumed && !sActivityActive) {
            Log.v("CREATING ACTIVITY", "true");

            soundPlayer = new SoundPlayer(this, 10);
            soundPlayer.load();

            gameClient = new ServerConnection(this, triggerHandler);
            // The client's thread starts here; its results reach TriggerHandler, which this method
            // passes in.
            gameClient.start();

            SharedPreferences pref = getSharedPreferences(
                    "StoredInfo", Context.MODE_PRIVATE);

            initGuiIds();

            gameView.setBaseFPS(25);

            gameView.setHandler(chatHandler);

            gameView.setTransparentBackground(true);

            // baseWidth is 16:9 against the screen height, matching the background view. It is not
            // used again in this method.
            int baseWidth = Math.round(StartScreen.screenHeight * 1.7778f);
            int baseHeight = StartScreen.screenHeight;
            int patternType = pref.getInt("patterntype", 1);
            int dragonSize = pref.getInt("race", 1);
            int dragonBaseHeight = Math.round(StartScreen.screenHeight * 0.4278f);
            int dragonBaseWidth = Math.round(dragonBaseHeight * 1.4035f);
            Bitmap rayder;
            Bitmap rayder2;

            String bitmapRayder = "dragonrace" + String.valueOf(dragonSize);
            String bitmapRayder2 = "skinpattern" + String.valueOf(patternType);

            ImageLoader loader = new ImageLoader();
            BitmapScaler scaler = new BitmapScaler();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = false;
            options.inScaled = false;
            options.inMutable = false;

            rayder = scaler.scaleBitmapPx(loader.decodeResourceToSize(
                            getResources().getIdentifier(bitmapRayder, "drawable", StartScreen.packageName),
                            dragonBaseWidth * 24, dragonBaseHeight, options),
                    dragonBaseWidth * 24, dragonBaseHeight, true);
            // Layer 0 is the 24-frame body strip. setFrameRange(0, 24) limits the animation to
            // those frames, and setSpriteFrame(…, 25) follows below.
            gameView.setSpriteBitmap(dragonIndex, rayder, 2, 0);
            gameView.sprites[dragonIndex].setActive(0, true);
            gameView.sprites[dragonIndex].setFrameRange(0, 24);
            gameView.sprites[dragonIndex].resetFrameSize(0);

            if (patternType > 0) {
                rayder2 = scaler.scaleBitmapPx(loader.decodeResourceToSize(
                                getResources().getIdentifier(bitmapRayder2, "drawable", StartScreen.packageName),
                                dragonBaseWidth * 24, dragonBaseHeight, options),
                        dragonBaseWidth * 24, dragonBaseHeight, true);
                gameView.sprites[dragonIndex].replaceFrame(1, rayder2);
                gameView.sprites[dragonIndex].setActive(1, true);
                gameView.sprites[dragonIndex].setFrameRange(1, 24);
                gameView.sprites[dragonIndex].resetFrameSize(1);
            } else {
                String backString = "popup_background_black";
                rayder2 = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(backString, "drawable", StartScreen.packageName), options);

                gameView.sprites[dragonIndex].replaceFrame(1, rayder2);
                gameView.sprites[dragonIndex].setFrameSizeDp(1, 0, 0);
                gameView.sprites[dragonIndex].setActive(1, false);
            }

            gameView.setSpriteFrame(dragonIndex, 25);
            // The two values are screen coordinates worked out from the screen: 19% of the width
            // and 42% of the height.
            gameView.setSpriteSize(dragonIndex,
                    Math.round(StartScreen.screenWidth * 0.19f),
                    Math.round(baseHeight * 0.42f));
            gameView.sprites[dragonIndex].setDrawEnabled(true);
            gameView.sprites[dragonIndex].setDrawAll(true);
            gameView.sprites[dragonIndex].resetFrames(0, 1);

            colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(pref.getInt("skincolorbri", 1), pref.getInt("skincolorcon", 1), pref.getInt("skincolorsat", 1), pref.getInt("skincolorhue", 1));
            gameView.sprites[dragonIndex].setColorFilterAt(0, colorFilter);

            if (patternType > 0) {
                colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(pref.getInt("patterncolorbri", 1), pref.getInt("patterncolorcon", 1), pref.getInt("patterncolorsat", 1), pref.getInt("patterncolorhue", 1));
                gameView.sprites[dragonIndex].setColorFilterAt(1, colorFilter);
            }

            String socialgui = "gui_challenged";
            int socialwidth = DensityUtil.toPx(230);
            int socialheight = DensityUtil.toPx(130);
            rayder2 = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier(socialgui, "drawable", StartScreen.packageName),
                            socialwidth, socialheight, options),
                    230, 130, true);

            gameView.createTextSprite(popupIds[0], "popup_background_black", 2, 20);
            gameView.sprites[popupIds[0]].replaceFrame(1, rayder2);
            // The black backing is as wide as the popup art and 22% shorter, and is pushed down by
            // that 22%, so it only covers the art's lower part. Example: art 400 px high gives a
            // 312 px backing with a 88 px offset.
            gameView.sprites[popupIds[0]].setFrameSize(0, Math.round(gameView.sprites[popupIds[0]].getScaledWidth(1, 1)), gameView.sprites[popupIds[0]].getScaledHeight(1, 1) - Math.round(gameView.sprites[popupIds[0]].getScaledHeight(1, 1) * 0.22f));
            // Centred across the screen and parked above it at -10 dp minus the popup height. The
            // challenge handler slides it to 0, and closing sends it back here.
            gameView.setSpriteSize(popupIds[0], StartScreen.screenWidth / 2 - gameView.sprites[popupIds[0]].getScaledWidth(1, 1) / 2, -DensityUtil.toPx(10) - gameView.sprites[popupIds[0]].getScaledHeight(1, 1));
            gameView.sprites[popupIds[0]].setOffset(0, 0, Math.round(gameView.sprites[popupIds[0]].getScaledHeight(1, 1) * 0.22f));
            gameView.sprites[popupIds[0]].setDrawAll(true);
            // The backing alpha is 0, so only the art and its text lines show.
            gameView.sprites[popupIds[0]].setAlphaAt(0, 0);
            gameView.sprites[popupIds[0]].setAllCentered(true);
            gameView.sprites[popupIds[0]].setDrawEnabled(true);

            gameView.createTextSprite(popupIds[1], "popup_background_black", 1, 1);
            gameView.setSpritePosition(popupIds[1], DensityUtil.toPx(50), DensityUtil.toPx(10));
            // The wager number sits at 17.16% of the popup width, less half its own width, on the
            // popup's y. It is pushed down by 12.92% of the popup height. It starts at "1" and
            // holds gameClient.clientVersion once the player changes it.
            gameView.setSpriteSize(popupIds[1], gameView.sprites[popupIds[0]].getX() + Math.round(gameView.sprites[popupIds[0]].getScaledWidth(1, 1) * 0.1716f) - gameView.sprites[popupIds[1]].getWidth2() / 2, gameView.sprites[popupIds[0]].getY());
            gameView.sprites[popupIds[1]].setOffsetY(0, Math.round(gameView.sprites[popupIds[0]].getScaledHeight(1, 1) * 0.1292f));
            gameView.sprites[popupIds[1]].addTextLine("1", -1, 26, StartScreen.fontSemibold, 0.5f, 0, 0);
            gameView.sprites[popupIds[1]].setCentered(0, true);
            gameView.sprites[popupIds[1]].setDrawAll(true);
            gameView.sprites[popupIds[1]].setAlphaAt(0, 0);
            gameView.sprites[popupIds[1]].setDrawEnabled(true);

            gameView.createTextSprite(popupIds[2], "popup_background_black", 1, 1);
            gameView.setSpritePosition(popupIds[2], DensityUtil.toPx(50), DensityUtil.toPx(10));
            // The countdown sits at 80.94% of the popup width with the same 12.92% drop. Its text
            // is replaced by TriggerHandler and then on each ChatHandler message.
            gameView.setSpriteSize(popupIds[2], gameView.sprites[popupIds[0]].getX() + Math.round(gameView.sprites[popupIds[0]].getScaledWidth(1, 1) * 0.8094f), gameView.sprites[popupIds[0]].getY());
            gameView.sprites[popupIds[2]].setOffsetY(0, Math.round(gameView.sprites[popupIds[0]].getScaledHeight(1, 1) * 0.1292f));
            gameView.sprites[popupIds[2]].addTextLine("10", -1, 28, StartScreen.fontSemibold, 0.5f, 0, 0);
            gameView.sprites[popupIds[2]].setDrawAll(true);
            gameView.sprites[popupIds[2]].setAlphaAt(0, 0);
            gameView.sprites[popupIds[2]].setDrawEnabled(true);

            String popupgui = "button_settings_default";
            int popupwidth = DensityUtil.toPx(92);
            int popupheight = DensityUtil.toPx(78);
            rayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier(popupgui, "drawable", StartScreen.packageName),
                            popupwidth, popupheight, options),
                    92, 78, true);
            // Each menu button has two frames: the default image in frame 0 and the pressed image
            // in frame 1, which starts off. TouchListener swaps them on press and release.
            gameView.setSpriteBitmap(guiIds[3], rayder, 2, 0);
            gameView.sprites[guiIds[3]].resetFrameSize(0);

            popupgui = "button_settings_pressed";

            rayder2 = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier(popupgui, "drawable", StartScreen.packageName),
                            popupwidth, popupheight, options),
                    92, 78, true);
            gameView.sprites[guiIds[3]].replaceFrame(1, rayder2);
            gameView.sprites[guiIds[3]].resetFrameSize(1);
            gameView.sprites[guiIds[3]].setActive(1, false);

            // These two values are screen coordinates, not a size: the settings button goes in the
            // top-left corner with a 10 dp margin.
            gameView.setSpriteSize(guiIds[3], DensityUtil.toPx(10), DensityUtil.toPx(10));
            gameView.sprites[guiIds[3]].setDrawEnabled(true);
            gameView.sprites[guiIds[3]].setDrawAll(true);

            popupgui = "button_halloffame_default";

            rayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier(popupgui, "drawable", StartScreen.packageName),
                            popupwidth, popupheight, options),
                    92, 78, true);
            gameView.setSpriteBitmap(guiIds[4], rayder, 2, 0);
            gameView.sprites[guiIds[4]].resetFrameSize(0);

            popupgui = "button_halloffame_pressed";

            rayder2 = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier(popupgui, "drawable", StartScreen.packageName),
                            popupwidth, popupheight, options),
                    92, 78, true);
            gameView.sprites[guiIds[4]].replaceFrame(1, rayder2);
            gameView.sprites[guiIds[4]].resetFrameSize(1);
            gameView.sprites[guiIds[4]].setActive(1, false);

            // Hall of fame is centred across the top at y = 0 here, then moved to 40 dp near the
            // end of setup.
            gameView.setSpriteSize(guiIds[4], StartScreen.screenWidth / 2 - rayder2.getWidth() / 2, 0);
            gameView.sprites[guiIds[4]].setDrawEnabled(true);
            gameView.sprites[guiIds[4]].setDrawAll(true);

            popupgui = "button_dragon_default";

            rayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier(popupgui, "drawable", StartScreen.packageName),
                            popupwidth, popupheight, options),
                    92, 78, true);
            gameView.setSpriteBitmap(guiIds[5], rayder, 2, 0);
            gameView.sprites[guiIds[5]].resetFrameSize(0);

            popupgui = "button_dragon_pressed";

            rayder2 = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier(popupgui, "drawable", StartScreen.packageName),
                            popupwidth, popupheight, options),
                    92, 78, true);
            gameView.sprites[guiIds[5]].replaceFrame(1, rayder2);
            gameView.sprites[guiIds[5]].resetFrameSize(1);
            gameView.sprites[guiIds[5]].setActive(1, false);

            // Dragon button: left edge, centred down the screen.
            gameView.setSpriteSize(guiIds[5], DensityUtil.toPx(10), StartScreen.screenHeight / 2 - rayder2.getHeight() / 2);
            gameView.sprites[guiIds[5]].setDrawEnabled(true);
            gameView.sprites[guiIds[5]].setDrawAll(true);

            popupgui = "button_feed_default";

            rayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier(popupgui, "drawable", StartScreen.packageName),
                            popupwidth, popupheight, options),
                    92, 78, true);
            gameView.setSpriteBitmap(guiIds[6], rayder, 2, 0);
            gameView.sprites[guiIds[6]].resetFrameSize(0);

            popupgui = "button_feed_pressed";

            rayder2 = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier(popupgui, "drawable", StartScreen.packageName),
                            popupwidth, popupheight, options),
                    92, 78, true);
            gameView.sprites[guiIds[6]].replaceFrame(1, rayder2);
            gameView.sprites[guiIds[6]].resetFrameSize(1);
            gameView.sprites[guiIds[6]].setActive(1, false);

            // Feed button: bottom-left. y = screen height - (button height + 10 dp).
            gameView.setSpriteSize(guiIds[6], DensityUtil.toPx(10), StartScreen.screenHeight - (rayder2.getHeight() + DensityUtil.toPx(10)));
            gameView.sprites[guiIds[6]].setDrawEnabled(true);
            gameView.sprites[guiIds[6]].setDrawAll(true);

            popupgui = "button_pvp_default";

            rayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier(popupgui, "drawable", StartScreen.packageName),
                            popupwidth, popupheight, options),
                    92, 78, true);
            gameView.setSpriteBitmap(guiIds[7], rayder, 3, 0);
            gameView.sprites[guiIds[7]].resetFrameSize(0);

            popupgui = "button_pvp_pressed";

            rayder2 = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier(popupgui, "drawable", StartScreen.packageName),
                            popupwidth, popupheight, options),
                    92, 78, true);
            gameView.sprites[guiIds[7]].replaceFrame(1, rayder2);
            gameView.sprites[guiIds[7]].resetFrameSize(1);
            gameView.sprites[guiIds[7]].setActive(1, false);

            // Add light for PvP tier
            rayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("statuslight", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(18), DensityUtil.toPx(18), options),
                    18, 18, true);

            gameView.sprites[guiIds[7]].replaceFrame(2, rayder);
            gameView.sprites[guiIds[7]].resetFrameSize(2);
            gameView.sprites[guiIds[7]].setActive(2, true);
            // The status light is placed on the button with a scaled offset of 37, 45 and tinted
            // right after by applyPvpStatusFilter.
            gameView.sprites[guiIds[7]].setScaledOffset(2, 37, 45);

            applyPvpStatusFilter();

            // PvP button: top-right. x = screen width - (pressed frame width + 10 dp).
            gameView.setSpriteSize(guiIds[7], StartScreen.screenWidth - (gameView.sprites[guiIds[7]].frames[1].getWidth() + DensityUtil.toPx(10)), DensityUtil.toPx(10));
            gameView.sprites[guiIds[7]].setDrawEnabled(true);
            gameView.sprites[guiIds[7]].setDrawAll(true);

            popupgui = "button_explore_default";

            rayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier(popupgui, "drawable", StartScreen.packageName),
                            popupwidth, popupheight, options),
                    92, 78, true);
            gameView.setSpriteBitmap(guiIds[8], rayder, 2, 0);
            gameView.sprites[guiIds[8]].resetFrameSize(0);

            popupgui = "button_explore_pressed";

            rayder2 = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier(popupgui, "drawable", StartScreen.packageName),
                            popupwidth, popupheight, options),
                    92, 78, true);
            gameView.sprites[guiIds[8]].replaceFrame(1, rayder2);
            gameView.sprites[guiIds[8]].resetFrameSize(1);
            gameView.sprites[guiIds[8]].setActive(1, false);

            // Explore button: right edge, centred down. Example: screen 1920 × 1080 and a 230 ×
            // 195 px button give x = 1920 - (230 + 10 dp) and y = 540 - 97 = 443.
            gameView.setSpriteSize(guiIds[8], StartScreen.screenWidth - (rayder2.getWidth() + DensityUtil.toPx(10)), StartScreen.screenHeight / 2 - rayder2.getHeight() / 2);
            gameView.sprites[guiIds[8]].setDrawEnabled(true);
            gameView.sprites[guiIds[8]].setDrawAll(true);

            popupgui = "button_train_default";

            rayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier(popupgui, "drawable", StartScreen.packageName),
                            popupwidth, popupheight, options),
                    92, 78, true);
            gameView.setSpriteBitmap(guiIds[9], rayder, 2, 0);
            gameView.sprites[guiIds[9]].resetFrameSize(0);

            popupgui = "button_train_pressed";

            rayder2 = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier(popupgui, "drawable", StartScreen.packageName),
                            popupwidth, popupheight, options),
                    92, 78, true);
            gameView.sprites[guiIds[9]].replaceFrame(1, rayder2);
            gameView.sprites[guiIds[9]].resetFrameSize(1);
            gameView.sprites[guiIds[9]].setActive(1, false);

            // Train button: bottom-right, 10 dp in from both edges.
            gameView.setSpriteSize(guiIds[9], StartScreen.screenWidth - (rayder2.getWidth() + DensityUtil.toPx(10)), StartScreen.screenHeight - (rayder2.getHeight() + DensityUtil.toPx(10)));
            gameView.sprites[guiIds[9]].setDrawEnabled(true);
            gameView.sprites[guiIds[9]].setDrawAll(true);


            linkPending = false;
            playStoreRequested = false;

            String backString = "popup_background_lightgrey";
            Bitmap myrayder = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(backString, "drawable", StartScreen.packageName), options);
            rayder2 = scaler.scaleBitmapDp(myrayder, 1, 1, true);

            // Full-screen dimmer behind the info scroll, alpha 80, hidden until the info page
            // opens.
            gameView.setSpriteBitmap(guiIds[10], rayder2, 1, 1);
            gameView.sprites[guiIds[10]].setAllSize(StartScreen.screenWidth, StartScreen.screenHeight);
            gameView.sprites[guiIds[10]].setDrawEnabled(false);
            gameView.sprites[guiIds[10]].setDrawAll(true);
            gameView.sprites[guiIds[10]].setAlpha2(80);

            String questionmark = "questionmark2";
            rayder = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(questionmark, "drawable", StartScreen.packageName), options);
            rayder2 = scaler.scaleBitmapPx(rayder, Math.round(gameView.sprites[guiIds[8]].getHeight2() * 0.5f), Math.round(gameView.sprites[guiIds[8]].getHeight2() * 0.5f), true);

            // The seven label sprites share one set-up: 300 × 100 dp, a see-through backing, and
            // the question mark as frame 1, centred above the text by half its width and 1.1 times
            // its height. All are hidden until info is opened.
            for (int i = 1; i <= 7; i++) {
                gameView.createTextSprite(guiIds[i + 10], "popup_background_black", 2, 1);
                gameView.sprites[guiIds[i + 10]].setAllSizeDp(300, 100);
                gameView.sprites[guiIds[i + 10]].setAlphaAt(0, 0);
                gameView.sprites[guiIds[i + 10]].replaceFrame(1, rayder2);
                gameView.sprites[guiIds[i + 10]].resetFrameSize(1);
                gameView.sprites[guiIds[i + 10]].setOffset(0, -Math.round(gameView.sprites[guiIds[i + 10]].getWidth2() / 2f), 0);
                gameView.sprites[guiIds[i + 10]].setOffset(1, -Math.round(rayder2.getWidth() / 2f), -Math.round(rayder2.getHeight() * 1.1f));
                gameView.sprites[guiIds[i + 10]].setAllCentered(true);
                gameView.sprites[guiIds[i + 10]].setDrawEnabled(false);
                gameView.sprites[guiIds[i + 10]].setDrawAll(true);
            }

            gameView.sprites[guiIds[11]].addTextLine("Feed", R.color.black, 44, StartScreen.fontPrimitive, 1, 0, 0);
            // Each label is centred on its button's middle and set down by 60% of the button's
            // width. Labels 11 to 17 go with buttons 6, 5, 3, 4, 7, 8 and 9 in that order.
            gameView.sprites[guiIds[11]].setPosition(gameView.sprites[guiIds[6]].getX() + gameView.sprites[guiIds[6]].getWidth2() / 2,
                    gameView.sprites[guiIds[6]].getY() + Math.round(gameView.sprites[guiIds[6]].getWidth2() * 0.6f));
            gameView.sprites[guiIds[11]].setShadow(false);

            gameView.sprites[guiIds[12]].addTextLine("Dragon", R.color.black, 44, StartScreen.fontPrimitive, 1, 0, 0);
            gameView.sprites[guiIds[12]].setPosition(gameView.sprites[guiIds[5]].getX() + gameView.sprites[guiIds[5]].getWidth2() / 2,
                    gameView.sprites[guiIds[5]].getY() + Math.round(gameView.sprites[guiIds[5]].getWidth2() * 0.6f));
            gameView.sprites[guiIds[12]].setShadow(false);

            gameView.sprites[guiIds[13]].addTextLine("Settings", R.color.black, 44, StartScreen.fontPrimitive, 1, 0, 0);
            gameView.sprites[guiIds[13]].setPosition(gameView.sprites[guiIds[3]].getX() + gameView.sprites[guiIds[3]].getWidth2() / 2,
                    gameView.sprites[guiIds[3]].getY() + Math.round(gameView.sprites[guiIds[3]].getWidth2() * 0.6f));
            gameView.sprites[guiIds[13]].setShadow(false);

            gameView.sprites[guiIds[14]].addTextLine("Hall of Fame", R.color.black, 44, StartScreen.fontPrimitive, 1, 0, 0);
            gameView.sprites[guiIds[14]].setPosition(gameView.sprites[guiIds[4]].getX() + gameView.sprites[guiIds[4]].getWidth2() / 2,
                    gameView.sprites[guiIds[4]].getY() + Math.round(gameView.sprites[guiIds[4]].getWidth2() * 0.6f));
            gameView.sprites[guiIds[14]].setShadow(false);

            gameView.sprites[guiIds[15]].addTextLine("PvP", R.color.black, 44, StartScreen.fontPrimitive, 1, 0, 0);
            gameView.sprites[guiIds[15]].setPosition(gameView.sprites[guiIds[7]].getX() + gameView.sprites[guiIds[7]].getWidth2() / 2,
                    gameView.sprites[guiIds[7]].getY() + Math.round(gameView.sprites[guiIds[7]].getWidth2() * 0.6f));
            gameView.sprites[guiIds[15]].setShadow(false);

            gameView.sprites[guiIds[16]].addTextLine("Explore", R.color.black, 44, StartScreen.fontPrimitive, 1, 0, 0);
            gameView.sprites[guiIds[16]].setPosition(gameView.sprites[guiIds[8]].getX() + gameView.sprites[guiIds[8]].getWidth2() / 2,
                    gameView.sprites[guiIds[8]].getY() + Math.round(gameView.sprites[guiIds[8]].getWidth2() * 0.6f));
            gameView.sprites[guiIds[16]].setShadow(false);

            gameView.sprites[guiIds[17]].addTextLine("Train", R.color.black, 44, StartScreen.fontPrimitive, 1, 0, 0);
            gameView.sprites[guiIds[17]].setPosition(gameView.sprites[guiIds[9]].getX() + gameView.sprites[guiIds[9]].getWidth2() / 2,
                    gameView.sprites[guiIds[9]].getY() + Math.round(gameView.sprites[guiIds[9]].getWidth2() * 0.6f));
            gameView.sprites[guiIds[17]].setShadow(false);

            String inforayder = "gui_scroll";
            rayder = loader.decodeResourceToSize(
                    getResources().getIdentifier(inforayder, "drawable", StartScreen.packageName),
                    Math.round(StartScreen.screenWidth * 0.785f),
                    Math.round(StartScreen.screenHeight * 0.845f), options);
            rayder2 = scaler.scaleBitmapPx(rayder, Math.round(StartScreen.screenWidth * 0.785f), Math.round(StartScreen.screenHeight * 0.845f), true);
            gameView.setSpriteBitmap(guiIds[18], rayder2, 1, 0);
            gameView.sprites[guiIds[18]].setDrawEnabled(false);
            gameView.sprites[guiIds[18]].setDrawAll(true);
            gameView.sprites[guiIds[18]].resetFrameSize(0);
            // The scroll is centred across the screen with its top at 16% of the screen height.
            gameView.sprites[guiIds[18]].setPosition(Math.round(StartScreen.screenWidth / 2f - gameView.sprites[guiIds[18]].getWidth2() / 2),
                    Math.round(StartScreen.screenHeight * 0.16f));

            backString = "popup_background_lightgrey";
            gameView.createTextSprite(guiIds[19], backString, 1, 10);
            // The text area covers 70% × 58% of the scroll and is inset 15% from its left and 18%
            // from its top, so the text stays inside the scroll's painted area.
            gameView.sprites[guiIds[19]].setAllSize(Math.round(gameView.sprites[guiIds[18]].getWidth2() * 0.7f), Math.round(gameView.sprites[guiIds[18]].getHeight2() * (0.58f)));
            gameView.sprites[guiIds[19]].setPosition(gameView.sprites[guiIds[18]].getX() + Math.round(gameView.sprites[guiIds[18]].getWidth2() * 0.15f), gameView.sprites[guiIds[18]].getY() + Math.round(gameView.sprites[guiIds[18]].getHeight2() * 0.18f));
            gameView.sprites[guiIds[19]].setDrawEnabled(false);
            gameView.sprites[guiIds[19]].setDrawAll(true);
            gameView.sprites[guiIds[19]].setAlpha2(0);

            popupgui = "button_info_default";

            rayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier(popupgui, "drawable", StartScreen.packageName),
                            DensityUtil.toPx(54), DensityUtil.toPx(54), options),
                    54, 54, true);
            gameView.setSpriteBitmap(guiIds[20], rayder, 2, 0);
            gameView.sprites[guiIds[20]].resetFrameSize(0);

            popupgui = "button_info_pressed";

            rayder2 = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier(popupgui, "drawable", StartScreen.packageName),
                            DensityUtil.toPx(54), DensityUtil.toPx(54), options),
                    54, 54, true);
            gameView.sprites[guiIds[20]].replaceFrame(1, rayder2);
            gameView.sprites[guiIds[20]].resetFrameSize(1);
            gameView.sprites[guiIds[20]].setActive(1, false);

            // Info button: centred at the bottom. Introduction goes flush against its left and
            // manual flush against its right; both stay hidden until the panel opens.
            gameView.setSpriteSize(guiIds[20], StartScreen.screenWidth / 2 - rayder2.getWidth() / 2, StartScreen.screenHeight - (rayder2.getHeight() + DensityUtil.toPx(10)));
            gameView.sprites[guiIds[20]].setDrawEnabled(true);
            gameView.sprites[guiIds[20]].setDrawAll(true);

            popupgui = "button_introduction_default";

            rayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier(popupgui, "drawable", StartScreen.packageName),
                            DensityUtil.toPx(162), DensityUtil.toPx(54), options),
                    162, 54, true);
            gameView.setSpriteBitmap(guiIds[21], rayder, 2, 0);
            gameView.sprites[guiIds[21]].resetFrameSize(0);

            popupgui = "button_introduction_pressed";

            rayder2 = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier(popupgui, "drawable", StartScreen.packageName),
                            DensityUtil.toPx(162), DensityUtil.toPx(54), options),
                    162, 54, true);
            gameView.sprites[guiIds[21]].replaceFrame(1, rayder2);
            gameView.sprites[guiIds[21]].resetFrameSize(1);
            gameView.sprites[guiIds[21]].setActive(1, false);

            gameView.setSpriteSize(guiIds[21], gameView.sprites[guiIds[20]].getX() - rayder2.getWidth(), StartScreen.screenHeight - (rayder2.getHeight() + DensityUtil.toPx(10)));
            gameView.sprites[guiIds[21]].setDrawEnabled(false);
            gameView.sprites[guiIds[21]].setDrawAll(true);

            popupgui = "button_manual_default";

            rayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier(popupgui, "drawable", StartScreen.packageName),
                            DensityUtil.toPx(162), DensityUtil.toPx(54), options),
                    162, 54, true);
            gameView.setSpriteBitmap(guiIds[22], rayder, 2, 0);
            gameView.sprites[guiIds[22]].resetFrameSize(0);

            popupgui = "button_manual_pressed";

            rayder2 = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier(popupgui, "drawable", StartScreen.packageName),
                            DensityUtil.toPx(162), DensityUtil.toPx(54), options),
                    162, 54, true);
            gameView.sprites[guiIds[22]].replaceFrame(1, rayder2);
            gameView.sprites[guiIds[22]].resetFrameSize(1);
            gameView.sprites[guiIds[22]].setActive(1, false);

            gameView.setSpriteSize(guiIds[22], gameView.sprites[guiIds[20]].getX() + gameView.sprites[guiIds[20]].getWidth2(), StartScreen.screenHeight - (rayder2.getHeight() + DensityUtil.toPx(10)));
            gameView.sprites[guiIds[22]].setDrawEnabled(false);
            gameView.sprites[guiIds[22]].setDrawAll(true);

            popupgui = "button_closescroll";
            rayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier(popupgui, "drawable", StartScreen.packageName),
                            DensityUtil.toPx(50), DensityUtil.toPx(50), options),
                    50, 50, true);

            gameView.setSpriteBitmap(guiIds[23], rayder, 1, 0);
            gameView.sprites[guiIds[23]].setDrawEnabled(false);
            gameView.sprites[guiIds[23]].setDrawAll(true);
            gameView.sprites[guiIds[23]].resetFrameSize(0);
            // Close button: 54 dp in from the scroll's right edge, after its own width, and 12 dp
            // below the scroll's top.
            gameView.sprites[guiIds[23]].setPosition(Math.round(gameView.sprites[guiIds[18]].getX() + gameView.sprites[guiIds[18]].getWidth2()
                    - gameView.sprites[guiIds[23]].getWidth2() - DensityUtil.toPx(54)), gameView.sprites[guiIds[18]].getY() + DensityUtil.toPx(12));

            gameView.sprites[guiIds[4]].setY(DensityUtil.toPx(40));

            // How far the log drops when opened: 56% of the screen height. Example: 1080 px gives
            // round(604.8) = 605 px.
            gameView.logExpandDistance = Math.round(StartScreen.screenHeight * 0.56f);

            inforayder = "battle_log_frame_left";
            rayder = loader.decodeResourceToSize(
                    getResources().getIdentifier(inforayder, "drawable", StartScreen.packageName),
                    DensityUtil.toPx(20), DensityUtil.toPx(377), options);
            rayder2 = scaler.scaleBitmapDp(rayder, 20, 377, true);
            gameView.setSpriteBitmap(guiIds[27], rayder2, 4, 0);

            inforayder = "battle_log_frame_right";
            rayder = loader.decodeResourceToSize(
                    getResources().getIdentifier(inforayder, "drawable", StartScreen.packageName),
                    DensityUtil.toPx(20), DensityUtil.toPx(377), options);
            rayder2 = scaler.scaleBitmapDp(rayder, 20, 377, true);
            gameView.sprites[guiIds[27]].replaceFrame(1, rayder2);

            inforayder = "game_log_frame_bottom";
            rayder = loader.decodeResourceToSize(
                    getResources().getIdentifier(inforayder, "drawable", StartScreen.packageName),
                    Math.round(StartScreen.screenWidth * 0.6f), DensityUtil.toPx(31), options);
            rayder2 = scaler.scaleBitmapDp(rayder, DensityUtil.toDp(Math.round(StartScreen.screenWidth * 0.6f)), 31, true);
            gameView.sprites[guiIds[27]].replaceFrame(2, rayder2);

            inforayder = "battle_log_moretext";
            rayder = loader.decodeResourceToSize(
                    getResources().getIdentifier(inforayder, "drawable", StartScreen.packageName),
                    DensityUtil.toPx(13), DensityUtil.toPx(3), options);
            rayder2 = scaler.scaleBitmapDp(rayder, 13, 3, true);
            gameView.sprites[guiIds[27]].replaceFrame(3, rayder2);

            // The bottom strip starts 10 dp above the end of the left side. The more-text marker
            // is centred 1 dp below the left side's end. The right side is pushed along by the
            // strip width minus its own width, so the frame's width comes from the strip.
            gameView.sprites[guiIds[27]].setOffsetDirect(2, 0, gameView.sprites[guiIds[27]].getScaledHeight(0, 1) - DensityUtil.toPx(10));
            gameView.sprites[guiIds[27]].setOffsetDirect(3, gameView.sprites[guiIds[27]].getScaledWidth(2, 1) / 2 - gameView.sprites[guiIds[27]].getScaledWidth(3, 1) / 2,
                    gameView.sprites[guiIds[27]].getScaledHeight(0, 1) + DensityUtil.toPx(1));

            gameView.sprites[guiIds[27]].setOffsetDirect(1, gameView.sprites[guiIds[27]].getScaledWidth(2, 1) - gameView.sprites[guiIds[27]].getScaledWidth(1, 1), 0);

            // x centres the strip. y = -(strip offset - 0.6 × strip height), so the strip's top
            // edge lands 0.6 of its own height below the screen top while both sides stay above
            // the screen until the log opens.
            gameView.sprites[guiIds[27]].setPosition((StartScreen.screenWidth / 2 - gameView.sprites[guiIds[27]].getScaledWidth(2, 1)/2),
                    (gameView.sprites[guiIds[27]].offsetY[2] - (int) (gameView.sprites[guiIds[27]].getScaledHeight(2, 1) * 0.6f)) * (-1));

            gameView.sprites[guiIds[27]].setDrawAll(true);
            gameView.sprites[guiIds[27]].setDrawEnabled(true);

            gameView.spriteSorter.startFollow(gameView.sprites[guiIds[27]], 0, 0, 100);

            backString = "popup_background_black";
            rayder = loader.decodeResourceToSize(
                    getResources().getIdentifier(backString, "drawable", StartScreen.packageName),
                    DensityUtil.toPx(1), DensityUtil.toPx(1), options);
            // The message box base is a tiny black bitmap with three layers: 0 the see-through
            // input area, 1 the message frame, 2 the send button.
            gameView.setSpriteBitmap(guiIds[24], rayder, 3, 1);


            inforayder = "game_log_frame_message";
            rayder = loader.decodeResourceToSize(
                    getResources().getIdentifier(inforayder, "drawable", StartScreen.packageName),
                    Math.round(StartScreen.screenWidth * 0.6f), DensityUtil.toPx(45), options);
            rayder2 = scaler.scaleBitmapDp(rayder, DensityUtil.toDp(Math.round(StartScreen.screenWidth * 0.6f)), 45, true);
            // The input area is the message frame less 16 dp in width and 8 dp in height, and its
            // placeholder text is written over it.
            gameView.sprites[guiIds[24]].setFrameSize(0, rayder2.getWidth() - DensityUtil.toPx(16), rayder2.getHeight() - DensityUtil.toPx(8));
            gameView.sprites[guiIds[24]].replaceFrame(1, rayder2);


            inforayder = "button_send";
            rayder = loader.decodeResourceToSize(
                    getResources().getIdentifier(inforayder, "drawable", StartScreen.packageName),
                    Math.round(StartScreen.screenWidth * 0.085f), Math.round(StartScreen.screenWidth * 0.085f * 0.62f), options);
            rayder2 = scaler.scaleBitmapDp(rayder, DensityUtil.toDp(Math.round(StartScreen.screenWidth * 0.085f)), DensityUtil.toDp(Math.round(StartScreen.screenWidth * 0.085f * 0.62f)), true);
            gameView.sprites[guiIds[24]].replaceFrame(2, rayder2);

            // The box starts 8 dp in from the frame's left and 24 dp above the end of the left
            // side, in the visible part of the frame.
            gameView.sprites[guiIds[24]].setPosition(gameView.sprites[guiIds[27]].getX() + DensityUtil.toPx(8), gameView.sprites[guiIds[27]].getY() +
                    gameView.sprites[guiIds[27]].getScaledHeight(0, 1) - DensityUtil.toPx(24));

            gameView.sprites[guiIds[24]].setDrawAll(true);
            gameView.sprites[guiIds[24]].setDrawEnabled(true);

            gameView.sprites[guiIds[24]].addTextLine("Enter Message...", -5395027, 26, StartScreen.fontSemibold, 1, 1.3f, 0.1f);
            gameView.sprites[guiIds[24]].setScaledOffset(1, -8, 0);
            // The send button is pushed to the frame's right edge less its own width and 16 dp.
            // sendChatMessage is triggered when a tap hits this layer.
            gameView.sprites[guiIds[24]].setOffsetDirect(2, gameView.sprites[guiIds[24]].getScaledWidth(1, 1) - gameView.sprites[guiIds[24]].getScaledWidth(2, 1) - DensityUtil.toPx(16), 0);
            gameView.sprites[guiIds[24]].setAlphaAt(0, 170);

            gameView.spriteSorter.startFollow(gameView.sprites[guiIds[24]], 0, 0, 100);


            backString = "popup_background_black";
            rayder2 = loader.decodeResourceToSize(
                    getResources().getIdentifier(backString, "drawable", StartScreen.packageName),
                    DensityUtil.toPx(1), DensityUtil.toPx(1), options);
            gameView.setSpriteBitmap(guiIds[25], rayder2, 2, 0);

            // The first call gets sizes from the frame (strip width less side width, side height
            // plus half the strip). The second call gets coordinates (frame x plus half a side,
            // frame y). Together they make the toggle area that a tap or drag starts on.
            gameView.setSpritePosition(guiIds[25], gameView.sprites[guiIds[27]].getScaledWidth(2, 1) - gameView.sprites[guiIds[27]].getScaledWidth(1, 1),
                    gameView.sprites[guiIds[27]].getScaledHeight(1, 1) + gameView.sprites[guiIds[27]].getScaledHeight(2, 1) / 2);

            gameView.setSpriteSize(guiIds[25], gameView.sprites[guiIds[27]].getX() +
                    gameView.sprites[guiIds[27]].getScaledWidth(1, 1) / 2, gameView.sprites[guiIds[27]].getY());

            gameView.sprites[guiIds[25]].setDrawAll(true);
            gameView.sprites[guiIds[25]].setAlphaAt(0, 170);
            gameView.sprites[guiIds[25]].setDrawEnabled(true);

            gameView.spriteSorter.startFollow(gameView.sprites[guiIds[25]], 0, 0, 100);


            // Textbox
            gameView.setSpriteBitmap(guiIds[26], rayder2, 2, 150);
            gameView.setSpritePosition(guiIds[26], gameView.sprites[guiIds[25]].getWidth2(), 0);
            gameView.setSpriteSize(guiIds[26], gameView.sprites[guiIds[27]].getX() +
                    gameView.sprites[guiIds[27]].getScaledWidth(1, 1) / 2, gameView.sprites[guiIds[27]].getY() + gameView.sprites[guiIds[27]].offsetY[2]);
            gameView.sprites[guiIds[26]].setDrawAll(true);
            gameView.sprites[guiIds[26]].setAlphaAt(0, 0);
            gameView.sprites[guiIds[26]].setDrawEnabled(true);

            gameView.spriteSorter.setOnScreen(guiIds[26], true);
            gameView.spriteSorter.startFollow(gameView.sprites[guiIds[26]], 0, 0, 100);

            // Every text cell starts hidden. The drag code shows a cell only while it sits inside
            // the frame.
            for (int i = 0; i < gameView.sprites[guiIds[26]].lineVisible.length; i++) {
                for (int j = 0; j < gameView.sprites[guiIds[26]].lineVisible[0].length; j++) {
                    gameView.sprites[guiIds[26]].lineVisible[i][j] = false;
                }
            }

            inforayder = "game_log_frame_top";
            rayder = loader.decodeResourceToSize(
                    getResources().getIdentifier(inforayder, "drawable", StartScreen.packageName),
                    Math.round(StartScreen.screenWidth * 0.6f), DensityUtil.toPx(33), options);
            rayder2 = scaler.scaleBitmapDp(rayder, DensityUtil.toDp(Math.round(StartScreen.screenWidth * 0.6f)), 33, true);
            // Header with six layer slots: 0 top art, 1 more-text marker, 2 expand arrow, 3
            // contract arrow (off), 4 unread light. It is placed at the frame's x and y = 0.
            gameView.setSpriteBitmap(guiIds[28], rayder2, 6, 0);

            inforayder = "battle_log_moretext";
            rayder = loader.decodeResourceToSize(
                    getResources().getIdentifier(inforayder, "drawable", StartScreen.packageName),
                    DensityUtil.toPx(13), DensityUtil.toPx(3), options);
            rayder2 = scaler.scaleBitmapDp(rayder, 13, 3, true);
            gameView.sprites[guiIds[28]].replaceFrame(1, rayder2);

            inforayder = "battle_log_expand";
            rayder = loader.decodeResourceToSize(
                    getResources().getIdentifier(inforayder, "drawable", StartScreen.packageName),
                    DensityUtil.toPx(10), DensityUtil.toPx(10), options);
            rayder2 = scaler.scaleBitmapDp(rayder, 10, 10, true);
            gameView.sprites[guiIds[28]].replaceFrame(2, rayder2);

            inforayder = "battle_log_contract";
            rayder = loader.decodeResourceToSize(
                    getResources().getIdentifier(inforayder, "drawable", StartScreen.packageName),
                    DensityUtil.toPx(10), DensityUtil.toPx(10), options);
            rayder2 = scaler.scaleBitmapDp(rayder, 10, 10, true);
            gameView.sprites[guiIds[28]].replaceFrame(3, rayder2);
            gameView.sprites[guiIds[28]].setActive(3, false);

            // Unread log indicator light
            Bitmap popuprayder = scaler.scaleBitmapDp(loader.decodeResourceToSize(
                            getResources().getIdentifier("statuslight", "drawable", StartScreen.packageName),
                            DensityUtil.toPx(10), DensityUtil.toPx(10), options),
                    16, 16, true);

            gameView.sprites[guiIds[28]].replaceFrame(4, popuprayder);
            gameView.sprites[guiIds[28]].setActive(4, true);

            gameView.sprites[guiIds[28]].setPosition(gameView.sprites[guiIds[27]].getX(), 0);

            // The marker is centred at 75% of the header height. Both arrows sit at 83% across and
            // 45% down, in the same place so only the active one shows. The unread light sits at
            // 6% across and 42% down.
            gameView.sprites[guiIds[28]].setOffsetDirect(1, gameView.sprites[guiIds[28]].getScaledWidth(0, 1) / 2 - gameView.sprites[guiIds[28]].getScaledWidth(1, 1) / 2,
                    Math.round(gameView.sprites[guiIds[28]].getScaledHeight(0, 1) * 0.75f));

            gameView.sprites[guiIds[28]].setOffsetDirect(2, Math.round(gameView.sprites[guiIds[28]].getScaledWidth(0, 1) * 0.83f), Math.round(gameView.sprites[guiIds[28]].getScaledHeight(0, 1) * 0.45f));
            gameView.sprites[guiIds[28]].setOffsetDirect(3, Math.round(gameView.sprites[guiIds[28]].getScaledWidth(0, 1) * 0.83f), Math.round(gameView.sprites[guiIds[28]].getScaledHeight(0, 1) * 0.45f));
            gameView.sprites[guiIds[28]].setOffsetDirect(4, Math.round(gameView.sprites[guiIds[28]].getScaledWidth(0, 1) * 0.06f), Math.round(gameView.sprites[guiIds[28]].getScaledHeight(0, 1) * 0.42f));

            colorFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(0, 0, -255, 0);
            gameView.sprites[guiIds[28]].setColorFilterAt(4, colorFilter);

            gameView.sprites[guiIds[28]].setDrawAll(true);
            gameView.sprites[guiIds[28]].setDrawEnabled(true);

            gameView.spriteSorter.startFollow(gameView.sprites[guiIds[28]], 0, 0, 100);

            // Collapsed and expanded positions of the game log
            gameView.textLimit = gameView.sprites[guiIds[27]].getY() + gameView.sprites[guiIds[27]].offsetY[2];
            gameView.textBaseline = gameView.textLimit - gameView.logExpandDistance;
            gameView.logCollapsedY = gameView.sprites[guiIds[27]].getY();
            gameView.logExpandedY = gameView.sprites[guiIds[27]].getY() + gameView.logExpandDistance;

            gameView.hasGuiElements = true;

            // mobile text input asset
            TextView customTypeView = (TextView) findViewById(R.id.insertchatmessage);
            ViewGroup.LayoutParams lm = customTypeView.getLayoutParams();
            // The real EditText is as large as the drawn box and at the same x, but its y is the
            // screen height, just below what shows. Typing goes into it and ChatHandler copies the
            // text into the box while surfaceReady.
            lm.width = Math.round(gameView.sprites[guiIds[24]].getWidth2());
            lm.height = Math.round(gameView.sprites[guiIds[24]].getHeight2());
            customTypeView.setLayoutParams(lm);

            findViewById(R.id.insertchatmessage).setX(gameView.sprites[guiIds[24]].getX());
            findViewById(R.id.insertchatmessage).setY(StartScreen.screenHeight);

            gameView.spriteSorter.setCount(45);
            gameView.spriteSorter.resetAll();
            gameView.resetAllSprites();

            findViewById(R.id.homedefaultbackground).setVisibility(View.VISIBLE);

            if (gameClient != null) {
                gameClient.resume();
            }

            if (gameView != null) {
                gameView.resume();
            }

            // The first game-log request goes out at once, without waiting for the poll delay.
            gameClient.resetRequest("Request");
            gameClient.addGameLog();
            gameClient.queueRequest();
            gameClient.flagRequest();

            gameView.enableDrawing();

            // Set before the redirects below, so the build is not run again when the activity
            // comes back.
            sActivityActive = true;

            // A stored battle id means a battle is still open, so after 700 ms the screen moves
            // straight to Battle. Otherwise a player above level 3 whose name still contains
            // "Dragon" (also the default name) and with no stored email is sent to the
            // registration form.
            if (pref.getInt("battleid", 0) != 0) {
                SystemClock.sleep(700);
                switchActivityForResult(Battle.class, 1, "LOADBATTLE");
            } else if (pref.getInt("level", 0) > 3 && String.valueOf(pref.getString("name", "Dragon")).contains("Dragon")) {
                FileStore email = new FileStore();
                if (String.valueOf(email.getValue(this, "email")).equals("")) {
                    switchActivityForResult(RequestForm.class, 1, "REGISTER");
                }
            }

        }
        Log.v("On window Focus", "true");

    }

    /**
     * Static with a weak reference so the queued messages do not keep a finished activity alive.
     * Every message is dropped once the activity has been collected.
     */
    private static class ChatHandler extends Handler {

        private final WeakReference<HomeDefault> activityRef;

        public ChatHandler(HomeDefault activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HomeDefault activity = activityRef.get();
            if (activity == null) return;
            final String trigger = msg.getData().getString("trigger");

            // The seconds shown are delayTimer / 1000 with integer division, so 10999 shows 10 and
            // -500 shows 0. The countdown has run out once delayTimer is below 0.
            final int counter = activity.gameView.delayTimer / 1000;
            final boolean expired = activity.gameView.delayTimer < 0;

            // The clamp runs after expired has been taken. A negative read therefore triggers the
            // dismiss branch below once, and later messages read 0 until a new challenge sets the
            // timer again.
            if (activity.gameView.delayTimer < 0) {
                activity.gameView.delayTimer = 0;
            }

            // The countdown colour changes at two points: -1 above 10, a second colour from 6 to
            // 10, and a third at 5 and below.
            if (counter > 10) {
                activity.gameView.sprites[activity.popupIds[2]].setText(0, String.valueOf(counter), -1, 28, StartScreen.fontSemibold, 0.5f, 0, 0);
            } else if (counter > 5) {
                activity.gameView.sprites[activity.popupIds[2]].setText(0, String.valueOf(counter), -1989857, 28, StartScreen.fontSemibold, 0.5f, 0, 0);
            } else {
                activity.gameView.sprites[activity.popupIds[2]].setText(0, String.valueOf(counter), -2023649, 28, StartScreen.fontSemibold, 0.5f, 0, 0);
            }

            // When the countdown runs out, the popup goes off screen. A new game-log poll is set
            // for 2 only when no request is pending, so polling starts again after an unanswered
            // challenge.
            if (expired) {
                activity.gameView.spriteSorter.startFollow(activity.gameView.sprites[activity.popupIds[0]], 0, 2, 40);
                activity.gameView.spriteSorter.startWithPace(activity.gameView.sprites[activity.popupIds[0]], -DensityUtil.toPx(10) - activity.gameView.sprites[activity.popupIds[0]].getScaledHeight(1, 1), 40);

                activity.gameView.spriteSorter.startFollow(activity.gameView.sprites[activity.popupIds[1]], 0, 2, 40);
                activity.gameView.spriteSorter.startWithPace(activity.gameView.sprites[activity.popupIds[1]], -DensityUtil.toPx(10) - activity.gameView.sprites[activity.popupIds[0]].getScaledHeight(1, 1), 40);

                activity.gameView.spriteSorter.startFollow(activity.gameView.sprites[activity.popupIds[2]], 0, 2, 40);
                activity.gameView.spriteSorter.startWithPace(activity.gameView.sprites[activity.popupIds[2]], -DensityUtil.toPx(10) - activity.gameView.sprites[activity.popupIds[0]].getScaledHeight(1, 1), 40);

                if (!activity.gameClient.pendingRequest) {
                    activity.gameClient.resetRequest("Request");
                    activity.gameClient.addGameLog();
                    activity.gameClient.delayRequests(2, true);
                }
            }

            // Only in the typing layout set by openChatPanel is the input copied into the box on
            // each message.
            if (activity.gameView.surfaceReady) {
                String messageInput = String.valueOf(activity.chatInput.getText().toString());
                int textColor = -1;

                if (String.valueOf(messageInput).equals("")) {
                    messageInput = "Enter Message..";
                    textColor = -5395027;
                } else {
                    // Only the last 35 characters show, with a "|" caret after them. Example: 40
                    // typed characters show characters 6 to 40 followed by "|".
                    if (messageInput.length() > 35) {
                        messageInput = messageInput.substring(messageInput.length() - 35);
                    }

                    messageInput = messageInput + "|";
                }

                activity.gameView.sprites[activity.guiIds[24]].setText(0, String.valueOf(messageInput), textColor, 26, StartScreen.fontSemibold, 1, 1.3f, 0.1f);

            }
        }
    }

    /**
     * Static with a weak reference, the same as ChatHandler. It acts on the "trigger" strings that
     * ServerConnection posts and almost always ends by building and delaying the next request.
     */
    private static class TriggerHandler extends Handler {

        private final WeakReference<HomeDefault> activityRef;

        public TriggerHandler(HomeDefault activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            HomeDefault activity = activityRef.get();
            if (activity == null) return;

            final String trigger = msg.getData().getString("trigger");
            Log.v("Trigger:", trigger);

            // A monitor poll without "FAIL" has a result in pvpMonitorResult. Results containing
            // "timeout" or equal to "ERROR" come with status and log tags, and the other kind
            // checked is a challenge.
            if (trigger.contains("_pvpmonitor")) {
                if (!trigger.contains("FAIL")) {
                    String monitorResult = String.valueOf(activity.gameClient.pvpMonitorResult);
                    if (String.valueOf(monitorResult).contains("timeout") || String.valueOf(monitorResult).equals("ERROR")) {

                        // The arena status and new log tags are checked one after the other, and
                        // both can apply in one result.
                        if (String.valueOf(monitorResult).contains("_PVPARENASTATUS")) {
                            activity.applyPvpStatusFilter();
                        }

                        if (String.valueOf(monitorResult).contains("_NEWLOGS")) {
                            activity.loadNewLogs();
                        }

                        activity.gameClient.resetRequest("Request");
                        activity.gameClient.addGameLog();

                        // The next poll waits pause × 3 + 2: 2 while resumed and 5 while not, so
                        // polling slows while the screen is away.
                        float pause = activity.resumed ? 0.0f : 1.0f;
                        activity.gameClient.delayRequests(pause * 3 + 2, true);

                    } else if (String.valueOf(monitorResult).contains("_CHALLENGED")) {
                        Log.v("someone challenged you!", "true");
                        activity.soundPlayer.play(activity.soundPlayer.soundChallenge, 0.7f);
                        String challengeResult = String.valueOf(activity.gameClient.pvpMonitorResult);

                        String challengerName = FieldParser.getFieldValue(challengeResult, "_USERNAME", 0);
                        String challengerDifficul = FieldParser.getFieldValue(challengeResult, "_DIFFICULTY", 0);
                        String challengerType = FieldParser.getFieldValue(challengeResult, "_TYPE", 0);
                        String challengeTimer = FieldParser.getFieldValue(challengeResult, "_TIMER", 0);
                        // The countdown starts from the _TIMER field, which has to be an integer.
                        // ChatHandler divides it by 1000 on each message.
                        activity.gameView.delayTimer = Integer.valueOf(challengeTimer);

                        activity.gameView.sprites[activity.popupIds[0]].setText(2, "", -2023649, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                        if (String.valueOf(challengerType).equals("arena")) {
                            activity.gameView.sprites[activity.popupIds[0]].setText(0, "Challenger from the Arena!", -1, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                            activity.gameView.sprites[activity.popupIds[0]].setText(1, "Difficulty: " + challengerDifficul, -1, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                        } else if (String.valueOf(challengerType).equals("friendly")) {
                            activity.gameView.sprites[activity.popupIds[0]].setText(0, challengerName + " challenges you to a duel!", -1, 26, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                        }

                        activity.gameView.sprites[activity.popupIds[2]].setText(0, challengeTimer, -1, 28, StartScreen.fontSemibold, 0.5f, 0, 0);

                        // All three popup parts slide to y = 0 with mode 1, the reverse of the
                        // mode-2 exit used when the popup closes.
                        activity.gameView.spriteSorter.startFollow(activity.gameView.sprites[activity.popupIds[0]], 0, 1, 40);
                        activity.gameView.spriteSorter.startWithPace(activity.gameView.sprites[activity.popupIds[0]], 0, 40);

                        activity.gameView.spriteSorter.startFollow(activity.gameView.sprites[activity.popupIds[1]], 0, 1, 40);
                        activity.gameView.spriteSorter.startWithPace(activity.gameView.sprites[activity.popupIds[1]], 0, 40);

                        activity.gameView.spriteSorter.startFollow(activity.gameView.sprites[activity.popupIds[2]], 0, 1, 40);
                        activity.gameView.spriteSorter.startWithPace(activity.gameView.sprites[activity.popupIds[2]], 0, 40);
                    }

                    // The pending flag is cleared for every monitor result without "FAIL". The
                    // challenge branch sets no new poll here, so the next one comes from accept,
                    // decline or the ChatHandler countdown.
                    activity.gameClient.setPending(false);

                } else {

                    // A failed login is tried again until the client's retry count reaches 5, and
                    // then polling stops with the pending flag cleared. Client and server failures
                    // are tried again with the same 2 or 5 delay.
                    if (String.valueOf(activity.gameClient.authResult).equals("AUTHENTICATION_FAILED") && activity.gameClient.requestRetries < 5) {
                        activity.gameClient.resetRequest("Request");
                        activity.gameClient.addGameLog();

                        float pause = activity.resumed ? 0.0f : 1.0f;
                        activity.gameClient.delayRequests(pause * 3 + 2, true);
                    } else if (String.valueOf(activity.gameClient.authResult).equals("AUTHENTICATION_FAILED") && activity.gameClient.requestRetries >= 5) {
                        activity.gameClient.setPending(false);
                    } else if (trigger.contains("FAIL_client")) {
                        activity.gameClient.resetRequest("Request");
                        activity.gameClient.addGameLog();

                        float pause = activity.resumed ? 0.0f : 1.0f;
                        activity.gameClient.delayRequests(pause * 3 + 2, true);
                    } else if (trigger.contains("FAIL_server")) {
                        activity.gameClient.resetRequest("Request");
                        activity.gameClient.addGameLog();

                        float pause = activity.resumed ? 0.0f : 1.0f;
                        activity.gameClient.delayRequests(pause * 3 + 2, true);
                    }
                }

            } else if (trigger.contains("_pvpresponse")) {
                // A PvP response without "FAIL" closes the challenge popup first, whatever the
                // answer is.
                if (!trigger.contains("FAIL")) {
                    String challengeResult = String.valueOf(activity.gameClient.pvpResponse);
                    Log.v("server got response", "true");
                    Log.v("server got response", challengeResult);

                    activity.gameView.spriteSorter.startFollow(activity.gameView.sprites[activity.popupIds[0]], 0, 2, 40);
                    activity.gameView.spriteSorter.startWithPace(activity.gameView.sprites[activity.popupIds[0]], -DensityUtil.toPx(10) - activity.gameView.sprites[activity.popupIds[0]].getScaledHeight(1, 1), 40);

                    activity.gameView.spriteSorter.startFollow(activity.gameView.sprites[activity.popupIds[1]], 0, 2, 40);
                    activity.gameView.spriteSorter.startWithPace(activity.gameView.sprites[activity.popupIds[1]], -DensityUtil.toPx(10) - activity.gameView.sprites[activity.popupIds[0]].getScaledHeight(1, 1), 40);

                    activity.gameView.spriteSorter.startFollow(activity.gameView.sprites[activity.popupIds[2]], 0, 2, 40);
                    activity.gameView.spriteSorter.startWithPace(activity.gameView.sprites[activity.popupIds[2]], -DensityUtil.toPx(10) - activity.gameView.sprites[activity.popupIds[0]].getScaledHeight(1, 1), 40);

                    // While the battle is being made, the client asks again with
                    // "waitingforbattle" every 1.5. The early return keeps input locked and skips
                    // the game-log poll below.
                    if (String.valueOf(challengeResult).equals("creatingbattle")) {
                        activity.gameClient.resetRequest("Request");
                        activity.gameClient.addPvpResponse("waitingforbattle");
                        activity.gameClient.delayRequests(1.5f, true);
                        return;
                    } else if (String.valueOf(challengeResult).equals("created")) {
                        challengeResult = "battle created";
                        Log.v("server got response", challengeResult);
                        // A finished battle switches straight to Battle with "LOADBATTLE". The
                        // code after this still runs, setting up a game-log poll and unlocking
                        // input.
                        activity.gameClient.delayRequests(3, true);
                        activity.switchActivityForResult(Battle.class, 1, "LOADBATTLE");

                    } else if (String.valueOf(challengeResult).equals("declined")) {
                        challengeResult = "decline";
                        Log.v("server got response", challengeResult);

                    } else if (String.valueOf(challengeResult).equals("timeout")) {
                        challengeResult = "timeout!";
                        Log.v("server got response", challengeResult);
                    }

                    // Every answer except "creatingbattle" gets here: the game-log poll starts
                    // again after 3 and the lock from the accept tap is released.
                    activity.gameClient.resetRequest("Request");
                    activity.gameClient.addGameLog();
                    activity.gameClient.delayRequests(3, true);

                    activity.setInputLocked(false);

                } else {
                    // Failed responses are sent again with gameClient.declineAction rather than
                    // the original answer. After five failed logins, input is unlocked and the
                    // pending flag is cleared.
                    if (String.valueOf(activity.gameClient.authResult).equals("AUTHENTICATION_FAILED") && activity.gameClient.requestRetries < 5) {
                        activity.gameClient.resetRequest("Request");
                        activity.gameClient.addPvpResponse(activity.gameClient.declineAction);

                        float pause = activity.resumed ? 0.0f : 1.0f;
                        activity.gameClient.delayRequests(pause * 3 + 2, true);
                    } else if (String.valueOf(activity.gameClient.authResult).equals("AUTHENTICATION_FAILED") && activity.gameClient.requestRetries >= 5) {
                        activity.setInputLocked(false);
                        activity.gameClient.setPending(false);
                    } else if (trigger.contains("FAIL_client")) {
                        activity.gameClient.resetRequest("Request");
                        activity.gameClient.addPvpResponse(activity.gameClient.declineAction);

                        float pause = activity.resumed ? 0.0f : 1.0f;
                        activity.gameClient.delayRequests(pause * 3 + 2, true);
                    } else if (trigger.contains("FAIL_server")) {
                        activity.gameClient.resetRequest("Request");
                        activity.gameClient.addPvpResponse(activity.gameClient.declineAction);

                        float pause = activity.resumed ? 0.0f : 1.0f;
                        activity.gameClient.delayRequests(pause * 3 + 2, true);
                    }
                }
            }

        }
    }


    /**
     * Inner class, so it reads and writes the activity's touch state directly. Every branch
     * returns true, so each touch on an attached view is consumed. Nothing happens before setup
     * finishes or while the activity is not resumed.
     */
    public class TouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motion) {

            if (sActivityActive && resumed) {

                // A new press is taken only when no other touch is held. It records the down point
                // and time that every tap check uses on release.
                if ((motion.getAction() == MotionEvent.ACTION_DOWN) && !touchHeld) {
                    touchHeld = true;
                    touchEnabled = true;

                    float x = motion.getRawX();
                    float y = motion.getRawY();

                    touchDownX = x;
                    touchDownY = y;
                    lastTouchX = x;
                    lastTouchY = y;

                    mode = (int) System.currentTimeMillis();

                    // Menu buttons guiIds[3] to guiIds[9] under the finger show their pressed
                    // frame. ACTION_UP undoes this by testing the same down point.
                    for (int i = 3; i < 10; i++) {
                        if (gameView.sprites[guiIds[i]].containsPoint((int) x, (int) y)) {
                            gameView.sprites[guiIds[i]].setActive(0, false);
                            gameView.sprites[guiIds[i]].setActive(1, true);
                        }
                    }

                    // A drag can only start on the toggle area, and only while it is drawn.
                    if (touchEnabled && gameView.sprites[guiIds[25]].isDrawing()) {
                        if (gameView.sprites[guiIds[25]].containsPoint((int) x, (int) y)) {
                            draggingLog = true;
                        }
                    }


                    return true;

                } else if ((motion.getAction() == MotionEvent.ACTION_MOVE) && !dragBlocked) {
                    touchEnabled = true;

                    // Scrolling only happens after the frame has finished moving (isDone) and only
                    // while the log is open.
                    if (draggingLog) {
                        if (gameView.spriteSorter.isDone(guiIds[27])) {
                            if (chatOpen) {

                                // The step is the change since the last processed move. lastTouchY
                                // is only updated at the end of this branch, so the first step
                                // after a press is measured from the down point.
                                int step = Math.round(motion.getRawY() - lastTouchY);

                                // Two limits: the text top can go no lower than the header's
                                // bottom, and the text bottom (textOffsetY below its top) can go
                                // no higher than 10 dp above the bottom strip.
                                int maxAllowed = gameView.sprites[guiIds[28]].getY()
                                        + gameView.sprites[guiIds[28]].getHeight2();

                                int minAllowed = gameView.sprites[guiIds[27]].getY()
                                        + gameView.sprites[guiIds[27]].offsetY[2] - DensityUtil.toPx(10);

                                int oldY = gameView.sprites[guiIds[26]].getY();
                                int oldBottom = gameView.sprites[guiIds[26]].textOffsetY + oldY;

                                // Clamp the scroll step to the log frame
                                if (oldY + step >= maxAllowed && step > 0) {
                                    step = maxAllowed - oldY;
                                    gameView.sprites[guiIds[28]].setActive(1, false);
                                } else if (oldBottom + step <= minAllowed && step < 0) {
                                    step = minAllowed - oldBottom;
                                    if (oldY + step > maxAllowed) {
                                        step = 0;
                                    }
                                    gameView.sprites[guiIds[27]].setActive(3, false);
                                }

                                gameView.sprites[guiIds[26]].setPosition(gameView.sprites[guiIds[26]].getX(), gameView.sprites[guiIds[26]].getY() + step);

                                // Each character position moves by the step and is shown only
                                // while its y is between 0 and half the bottom strip's height
                                // below the strip's top.
                                for (int row = 0; row < gameView.sprites[guiIds[26]].textLines.length; row++) {
                                    for (int character = 0; character < gameView.sprites[guiIds[26]].textLines[0].length; character++) {


                                        if (gameView.sprites[guiIds[26]].textLines[row][character] != "\u2003") {


                                            gameView.sprites[guiIds[26]].textPoints[row][character].y += step;


                                            if (!((gameView.sprites[guiIds[26]].textPoints[row][character].y < 0
                                                    || gameView.sprites[guiIds[26]].textPoints[row][character].y
                                                    > gameView.sprites[guiIds[27]].getY()
                                                    + gameView.sprites[guiIds[27]].offsetY[2]
                                                    + gameView.sprites[guiIds[27]].getScaledHeight(2, 1) / 2))) {
                                                gameView.sprites[guiIds[26]].lineVisible[row][character] = true;
                                            } else {
                                                // A shown cell that drops out while the text moves
                                                // down turns on the frame's bottom marker. One that
                                                // drops out while moving up turns on the header
                                                // marker.
                                                if (gameView.sprites[guiIds[26]].lineVisible[row][character] && step > 0) {
                                                    gameView.sprites[guiIds[27]].setActive(3, true);
                                                } else if (gameView.sprites[guiIds[26]].lineVisible[row][character]) {
                                                    gameView.sprites[guiIds[28]].setActive(1, true);
                                                }
                                                gameView.sprites[guiIds[26]].lineVisible[row][character] = false;
                                            }


                                        }

                                    }
                                }

                                // Shifting both text anchors means later open and close moves keep
                                // the scroll position the player chose.
                                gameView.textBaseline += step;
                                gameView.textLimit += step;

                                lastTouchY = motion.getRawY();
                                lastTouchX = motion.getRawX();

                                return true;
                            }
                        }
                    }

                    return true;
                } else if ((motion.getAction() == MotionEvent.ACTION_UP) && !moveBlocked) {
                    touchEnabled = true;

                    touchUpTime = (int) System.currentTimeMillis();
                    int dif = 0;


                    float x = motion.getRawX();
                    float y = motion.getRawY();

                    // Releases every button pressed at the down point, not at the lift point, so a
                    // finger that slides off still gets its button reset.
                    for (int i = 3; i < 10; i++) {
                        if (gameView.sprites[guiIds[i]].containsPoint((int) touchDownX, (int) touchDownY)) {
                            gameView.sprites[guiIds[i]].setActive(0, true);
                            gameView.sprites[guiIds[i]].setActive(1, false);
                        }
                    }


                    // Popup taps must last under 150 ms and move under 25 px along each axis. The
                    // zone is chosen by the down x and the lift y in fractions of the popup size.
                    if (gameView.sprites[popupIds[0]].hitsFrame(1, (int) x, (int) y, false)) {

                        dif = touchUpTime - mode;
                        if (dif < 150 && Math.abs(x - touchDownX) < 25 &&
                                Math.abs(y - touchDownY) < 25) {

                            // Wager arrows in the upper left part of the challenge popup
                            if (touchDownX < gameView.sprites[popupIds[0]].getX() + Math.round(gameView.sprites[popupIds[0]].getScaledWidth(1, 1) * 0.4f)
                                    && y < gameView.sprites[popupIds[0]].getY() + Math.round(gameView.sprites[popupIds[0]].getScaledHeight(1, 1) * 0.26f)) {

                                int currentAcceptable = gameClient.clientVersion;
                                SharedPreferences pref = getSharedPreferences(
                                        "StoredInfo", Context.MODE_PRIVATE);

                                // Allowed wagers run from 0 to counterM.getInt(1) + 3. Example:
                                // top 5, and raising from 5 gives 6, which plays the limit sound,
                                // shows the message and is undone back to 5. Lowering from 0 gives
                                // -1, which is undone silently.
                                int countedGear = StartScreen.counterM.getInt(1) + 3;
                                if (touchDownX > gameView.sprites[popupIds[1]].getX() + gameView.sprites[popupIds[1]].getWidth2() / 2) {
                                    currentAcceptable++;
                                    if (currentAcceptable > countedGear) {
                                        soundPlayer.play(soundPlayer.limitSound, 0.9f);
                                        gameView.sprites[popupIds[0]].setText(2, "This is your dragons current limit.", -1, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
                                    } else if (currentAcceptable >= 0) {
                                        soundPlayer.play(soundPlayer.soundIncrease, 0.4f);
                                    }
                                } else {
                                    currentAcceptable--;
                                    if (currentAcceptable <= countedGear && currentAcceptable >= 0) {
                                        soundPlayer.play(soundPlayer.soundDecrease, 0.6f);
                                    }
                                }
                                if (currentAcceptable > countedGear || currentAcceptable < 0) {
                                    currentAcceptable = gameClient.clientVersion;
                                }
                                gameClient.clientVersion = currentAcceptable;
                                gameView.sprites[popupIds[1]].setText(0, String.valueOf(gameClient.clientVersion), -1, 26, StartScreen.fontSemibold, 0.5f, 0, 0);
                            }

                            // Lower-left zone (left 40%, below 70% of the height) is accept. It
                            // needs stored battle points at least equal to the wager.
                            if (touchDownX < gameView.sprites[popupIds[0]].getX() + Math.round(gameView.sprites[popupIds[0]].getScaledWidth(1, 1) * 0.4f)
                                    && y > gameView.sprites[popupIds[0]].getY() + Math.round(gameView.sprites[popupIds[0]].getScaledHeight(1, 1) * 0.7f)) {

                                Log.v("Pressed:", "accept");

                                SharedPreferences pref = getSharedPreferences(
                                        "StoredInfo", Context.MODE_PRIVATE);

                                // Load bp
                                int currentBP = pref.getInt("battlepoints", 0);
                                if (currentBP >= gameClient.clientVersion) {
                                    boolean canAccept = true;

                                    // A wager of 0 also uses up one charge of the "XXX" entry in
                                    // the stored active effects, whose cell 1 counts charges. It
                                    // is refused with a message when the entry is missing or has
                                    // less than 1 left.
                                    if (gameClient.clientVersion == 0) {
                                        final HashMap<String, float[]> tempEffects = new HashMap<>();
                                        Gson codec = new Gson();
                                        Type type = new HomeDefaultFloatCache(this).getType();
                                        HashMap<String, float[]> userEffectsMap = (HashMap<String, float[]>) codec.fromJson(pref.getString("activeeffects", "{}"), type);

                                        // A 0 BP challenge uses up one charge of the stored effect
                                        if (userEffectsMap.containsKey("XXX")) {
                                            float[] specialProperties = userEffectsMap.get("XXX");

                                            if (specialProperties[1] >= 1.0f) {
                                                specialProperties[1]--;
                                                userEffectsMap.remove("XXX");
                                                userEffectsMap.put("XXX", specialProperties);
                                                SharedPreferences.Editor editor = pref.edit();
                                                editor.putString("activeeffects", codec.toJson(userEffectsMap));
                                                editor.commit();
                                            } else {
                                                gameView.sprites[popupIds[0]].setText(2, "0 BP requires fighting spirit.", -2023649, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
                                                canAccept = false;
                                            }

                                        } else {
                                            gameView.sprites[popupIds[0]].setText(2, "0 BP requires fighting spirit.", -2023649, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
                                            canAccept = false;
                                        }
                                    }

                                    // Accepting queues the answer at once and locks input until
                                    // TriggerHandler sees the response.
                                    if (canAccept) {
                                        soundPlayer.play(soundPlayer.acceptSound, 0.9f);
                                        gameClient.resetRequest("Request");
                                        gameClient.addPvpResponse("accept");
                                        gameClient.queueRequest();
                                        setInputLocked(true);
                                    }
                                } else {
                                    gameView.sprites[popupIds[0]].setText(2, "Not enough Battle Points.", -2023649, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
                                }
                            }

                            // Lower-right zone (right 40%, below 70%) is decline. Taps in the
                            // middle band or the upper right change nothing.
                            if (touchDownX > gameView.sprites[popupIds[0]].getX() + Math.round(gameView.sprites[popupIds[0]].getScaledWidth(1, 1) * 0.6f)
                                    && y > gameView.sprites[popupIds[0]].getY() + Math.round(gameView.sprites[popupIds[0]].getScaledHeight(1, 1) * 0.7f)) {

                                soundPlayer.play(soundPlayer.soundClose, 0.7f);
                                Log.v("Pressed:", "decline");

                                gameClient.resetRequest("Request");
                                gameClient.addPvpResponse("decline");
                                gameClient.queueRequest();
                            }

                            // Any quick tap on the popup, even one that misses every zone, uses up
                            // this release so no other control underneath reacts.
                            touchEnabled = false;
                        }
                    }


                    if (gameView.sprites[guiIds[23]].isDrawing()) {

                        if (gameView.sprites[guiIds[23]].hitsFrame(0, (int) x, (int) y, false)) {

                            dif = touchUpTime - mode;
                            // The close button tap allows 13 dp of movement, and the log toggle
                            // and message box allow 12 dp. All use the same 150 ms limit.
                            if (dif < 150 && Math.abs(x - touchDownX) < DensityUtil.toPx(13) &&
                                    Math.abs(y - touchDownY) < DensityUtil.toPx(13)) {
                                closeInfoPanel();
                                touchEnabled = false;
                            }
                        }
                    }


                    // A tap on the toggle area opens or closes the log. A drag of more than 12 dp
                    // scrolls without toggling.
                    if (gameView.sprites[guiIds[25]].isDrawing() && touchEnabled) {

                        if (gameView.sprites[guiIds[25]].containsPoint((int) x, (int) y)) {

                            dif = touchUpTime - mode;
                            if (dif < 150 && Math.abs(x - touchDownX) < DensityUtil.toPx(12) &&
                                    Math.abs(y - touchDownY) < DensityUtil.toPx(12)) {
                                soundPlayer.play(soundPlayer.soundClose, 0.7f);
                                if (chatOpen) {
                                    closeChatPanel();
                                } else {
                                    openChat();

                                }
                                touchEnabled = false;
                            }
                        }
                    }

                    if (chatOpen) {
                        if (gameView.sprites[guiIds[24]].isDrawing() && touchEnabled) {
                            if (gameView.sprites[guiIds[24]].containsPoint((int) x, (int) y)) {

                                dif = touchUpTime - mode;
                                if (dif < 150 && Math.abs(x - touchDownX) < DensityUtil.toPx(12) &&
                                        Math.abs(y - touchDownY) < DensityUtil.toPx(12)) {
                                    // A tap on the send layer sends. Anywhere else in the box it
                                    // switches to the typing layout and toggles the keyboard for
                                    // the hidden EditText.
                                    if (gameView.sprites[guiIds[24]].hitsFrame(2, (int) x, (int) y, true)) {

                                        sendChatMessage();
                                    } else {
                                        openChatPanel();

                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
                                    }
                                    touchEnabled = false;
                                }
                            }

                        }
                    }

                    // Buttons tied to view ids act only if no sprite control took this release and
                    // the lift point (view-relative) is still inside the view that got the touch.
                    if (touchEnabled && motion.getX() >= 0 && motion.getX() <= view.getWidth() &&
                            motion.getY() >= 0 && motion.getY() <= view.getHeight()) {

                        if (!infoOpen) {
                            switch (view.getId()) {
                                case R.id.buttoninfo:
                                    soundPlayer.play(soundPlayer.soundInfoOpen, 0.7f);
                                    infoOpen = true;

                                    // Opening info hides the log group, moves hall of fame to y =
                                    // 0, fills the scroll with the home help, centres the text
                                    // block around 45% of the scroll height, and shows the dimmer,
                                    // labels, scroll, text, introduction, manual and close.
                                    setGuiVisible(false);

                                    gameView.sprites[guiIds[4]].setY(0);
                                    gameView.sprites[guiIds[19]].clearText();

                                    helpLines = StartScreen.stringArrayCache.get("homedefault_help");

                                    int iterator = 0;
                                    // Lines are copied until the array ends or an empty string
                                    // appears, so a page may end early.
                                    while (iterator < helpLines.length && !helpLines[iterator].equals("")) {

                                        gameView.sprites[guiIds[19]].setText(iterator, helpLines[iterator], -1, 38, StartScreen.fontPrimitive, 0, 1.4f, 0.15f);
                                        iterator++;
                                    }

                                    gameView.sprites[guiIds[19]].resetHeight();

                                    gameView.sprites[guiIds[19]].setY(gameView.sprites[guiIds[18]].getY()
                                            + Math.round(gameView.sprites[guiIds[18]].getHeight2() * 0.45f) - gameView.sprites[guiIds[19]].getHeight2() / 2);

                                    for (int i = 1; i <= 7; i++) {
                                        gameView.sprites[guiIds[i + 10]].setDrawEnabled(true);
                                    }
                                    gameView.sprites[guiIds[10]].setDrawEnabled(true);
                                    gameView.sprites[guiIds[18]].setDrawEnabled(true);
                                    gameView.sprites[guiIds[19]].setDrawEnabled(true);
                                    gameView.sprites[guiIds[21]].setDrawEnabled(true);
                                    gameView.sprites[guiIds[22]].setDrawEnabled(true);
                                    gameView.sprites[guiIds[23]].setDrawEnabled(true);

                                    break;

                                case R.id.buttonhalloffame:
                                    soundPlayer.play(soundPlayer.soundNavigate, 0.7f);
                                    // Leaving for another screen goes through switchActivity so
                                    // that threads stop and bitmaps are rebuilt on return.
                                    // Settings uses the for-result form with "MENU".
                                    switchActivity(HomeHallofFame.class);
                                    break;

                                case R.id.buttondragon:
                                    soundPlayer.play(soundPlayer.soundNavigate, 0.7f);

                                    switchActivity(HomeDragon.class);
                                    break;

                                case R.id.buttonpvp:
                                    soundPlayer.play(soundPlayer.soundNavigate, 0.7f);
                                    switchActivity(HomePvP.class);
                                    break;

                                case R.id.buttonsettings:
                                    soundPlayer.play(soundPlayer.soundNavigate, 0.7f);
                                    switchActivityForResult(RequestForm.class, 1, "MENU");
                                    break;

                                case R.id.buttontrain:
                                    soundPlayer.play(soundPlayer.soundNavigate, 0.7f);
                                    switchActivity(HomeTrain.class);
                                    break;

                                case R.id.buttonexplore:
                                    soundPlayer.play(soundPlayer.soundNavigate, 0.7f);
                                    switchActivity(Explore.class);
                                    break;

                                case R.id.buttonfeed:
                                    soundPlayer.play(soundPlayer.soundNavigate, 0.7f);
                                    switchActivity(HomeFeed.class);
                                    break;

                                default:

                            }

                        } else if (infoOpen) {

                            switch (view.getId()) {
                                case R.id.buttoninfo:
                                    closeInfoPanel();
                                    break;

                                case R.id.buttonhalloffame:
                                    soundPlayer.play(soundPlayer.soundInfoPage, 0.7f);
                                    gameView.sprites[guiIds[19]].clearText();
                                    gameView.sprites[guiIds[19]].setAllCentered(false);
                                    gameView.sprites[guiIds[19]].setText(0, "Hall of Fame", -3607818, 44, StartScreen.fontPrimitive, 1, 1.4f, 0.15f);
                                    gameView.sprites[guiIds[19]].setCentered(0, true);


                                    helpLines = StartScreen.stringArrayCache.get("halloffame_info");
                                    int iterator = 0;
                                    while (iterator < helpLines.length && !helpLines[iterator].equals("")) {
                                        gameView.sprites[guiIds[19]].setText(iterator + 1, helpLines[iterator], -1, 34, StartScreen.fontPrimitive, 1, 1.4f, 0.15f);
                                        iterator++;
                                    }

                                    gameView.sprites[guiIds[19]].resetHeight();

                                    gameView.sprites[guiIds[19]].setY(gameView.sprites[guiIds[18]].getY()
                                            + Math.round(gameView.sprites[guiIds[18]].getHeight2() * 0.45f) - gameView.sprites[guiIds[19]].getHeight2() / 2);

                                    break;

                                case R.id.buttondragon:
                                    soundPlayer.play(soundPlayer.soundInfoPage, 0.7f);
                                    gameView.sprites[guiIds[19]].clearText();
                                    gameView.sprites[guiIds[19]].setAllCentered(false);
                                    gameView.sprites[guiIds[19]].setText(0, "Dragon", -3607818, 44, StartScreen.fontPrimitive, 1, 1.4f, 0.15f);
                                    gameView.sprites[guiIds[19]].setCentered(0, true);

                                    helpLines = StartScreen.stringArrayCache.get("dragon_info");
                                    iterator = 0;
                                    while (iterator < helpLines.length && !helpLines[iterator].equals("")) {
                                        gameView.sprites[guiIds[19]].setText(iterator + 1, helpLines[iterator], -1, 34, StartScreen.fontPrimitive, 1, 1.4f, 0.15f);
                                        iterator++;
                                    }

                                    gameView.sprites[guiIds[19]].resetHeight();

                                    gameView.sprites[guiIds[19]].setY(gameView.sprites[guiIds[18]].getY()
                                            + Math.round(gameView.sprites[guiIds[18]].getHeight2() * 0.45f) - gameView.sprites[guiIds[19]].getHeight2() / 2);

                                    break;

                                case R.id.buttonpvp:
                                    soundPlayer.play(soundPlayer.soundInfoPage, 0.7f);
                                    gameView.sprites[guiIds[19]].clearText();
                                    gameView.sprites[guiIds[19]].setAllCentered(false);
                                    gameView.sprites[guiIds[19]].setText(0, "PvP", -3607818, 44, StartScreen.fontPrimitive, 1, 1.4f, 0.15f);
                                    gameView.sprites[guiIds[19]].setCentered(0, true);

                                    helpLines = StartScreen.stringArrayCache.get("pvp_info");
                                    iterator = 0;
                                    while (iterator < helpLines.length && !helpLines[iterator].equals("")) {
                                        gameView.sprites[guiIds[19]].setText(iterator + 1, helpLines[iterator], -1, 34, StartScreen.fontPrimitive, 1, 1.4f, 0.15f);
                                        iterator++;
                                    }

                                    gameView.sprites[guiIds[19]].resetHeight();

                                    gameView.sprites[guiIds[19]].setY(gameView.sprites[guiIds[18]].getY()
                                            + Math.round(gameView.sprites[guiIds[18]].getHeight2() * 0.45f) - gameView.sprites[guiIds[19]].getHeight2() / 2);
                                    break;

                                case R.id.buttonsettings:
                                    soundPlayer.play(soundPlayer.soundInfoPage, 0.7f);
                                    gameView.sprites[guiIds[19]].clearText();
                                    gameView.sprites[guiIds[19]].setAllCentered(false);
                                    gameView.sprites[guiIds[19]].setText(0, "Settings", -3607818, 44, StartScreen.fontPrimitive, 1, 1.4f, 0.15f);
                                    gameView.sprites[guiIds[19]].setCentered(0, true);

                                    helpLines = StartScreen.stringArrayCache.get("settings_info");
                                    iterator = 0;
                                    while (iterator < helpLines.length && !helpLines[iterator].equals("")) {
                                        gameView.sprites[guiIds[19]].setText(iterator + 1, helpLines[iterator], -1, 34, StartScreen.fontPrimitive, 1, 1.4f, 0.15f);
                                        iterator++;
                                    }

                                    gameView.sprites[guiIds[19]].resetHeight();

                                    gameView.sprites[guiIds[19]].setY(gameView.sprites[guiIds[18]].getY()
                                            + Math.round(gameView.sprites[guiIds[18]].getHeight2() * 0.45f) - gameView.sprites[guiIds[19]].getHeight2() / 2);
                                    break;

                                case R.id.buttontrain:
                                    soundPlayer.play(soundPlayer.soundInfoPage, 0.7f);
                                    gameView.sprites[guiIds[19]].clearText();
                                    gameView.sprites[guiIds[19]].setAllCentered(false);
                                    gameView.sprites[guiIds[19]].setText(0, "Train", -3607818, 44, StartScreen.fontPrimitive, 1, 1.4f, 0.15f);
                                    gameView.sprites[guiIds[19]].setCentered(0, true);

                                    helpLines = StartScreen.stringArrayCache.get("train_info");
                                    iterator = 0;
                                    while (iterator < helpLines.length && !helpLines[iterator].equals("")) {
                                        gameView.sprites[guiIds[19]].setText(iterator + 1, helpLines[iterator], -1, 34, StartScreen.fontPrimitive, 1, 1.4f, 0.15f);
                                        iterator++;
                                    }

                                    gameView.sprites[guiIds[19]].resetHeight();

                                    gameView.sprites[guiIds[19]].setY(gameView.sprites[guiIds[18]].getY()
                                            + Math.round(gameView.sprites[guiIds[18]].getHeight2() * 0.45f) - gameView.sprites[guiIds[19]].getHeight2() / 2);
                                    break;

                                case R.id.buttonexplore:
                                    soundPlayer.play(soundPlayer.soundInfoPage, 0.7f);
                                    gameView.sprites[guiIds[19]].clearText();
                                    gameView.sprites[guiIds[19]].setAllCentered(false);
                                    gameView.sprites[guiIds[19]].setText(0, "Explore", -3607818, 44, StartScreen.fontPrimitive, 1, 1.4f, 0.15f);
                                    gameView.sprites[guiIds[19]].setCentered(0, true);

                                    helpLines = StartScreen.stringArrayCache.get("explore_info");
                                    iterator = 0;
                                    while (iterator < helpLines.length && !helpLines[iterator].equals("")) {
                                        gameView.sprites[guiIds[19]].setText(iterator + 1, helpLines[iterator], -1, 34, StartScreen.fontPrimitive, 1, 1.4f, 0.15f);
                                        iterator++;
                                    }

                                    gameView.sprites[guiIds[19]].resetHeight();

                                    gameView.sprites[guiIds[19]].setY(gameView.sprites[guiIds[18]].getY()
                                            + Math.round(gameView.sprites[guiIds[18]].getHeight2() * 0.45f) - gameView.sprites[guiIds[19]].getHeight2() / 2);
                                    break;

                                case R.id.buttonfeed:
                                    soundPlayer.play(soundPlayer.soundInfoPage, 0.7f);
                                    gameView.sprites[guiIds[19]].clearText();
                                    gameView.sprites[guiIds[19]].setAllCentered(false);
                                    gameView.sprites[guiIds[19]].setText(0, "Feed", -3607818, 44, StartScreen.fontPrimitive, 1, 1.4f, 0.15f);
                                    gameView.sprites[guiIds[19]].setCentered(0, true);

                                    helpLines = StartScreen.stringArrayCache.get("feed_info");
                                    iterator = 0;
                                    while (iterator < helpLines.length && !helpLines[iterator].equals("")) {
                                        gameView.sprites[guiIds[19]].setText(iterator + 1, helpLines[iterator], -1, 34, StartScreen.fontPrimitive, 1, 1.4f, 0.15f);
                                        iterator++;
                                    }

                                    gameView.sprites[guiIds[19]].resetHeight();

                                    gameView.sprites[guiIds[19]].setY(gameView.sprites[guiIds[18]].getY()
                                            + Math.round(gameView.sprites[guiIds[18]].getHeight2() * 0.45f) - gameView.sprites[guiIds[19]].getHeight2() / 2);
                                    break;

                                case R.id.buttonintro:
                                    soundPlayer.play(soundPlayer.soundInfoPage, 0.7f);
                                    gameView.sprites[guiIds[19]].clearText();
                                    gameView.sprites[guiIds[19]].setAllCentered(false);
                                    gameView.sprites[guiIds[19]].setText(0, "Introduction", -3607818, 44, StartScreen.fontPrimitive, 1, 1.4f, 0.15f);
                                    gameView.sprites[guiIds[19]].setCentered(0, true);

                                    helpLines = StartScreen.stringArrayCache.get("introduction");
                                    iterator = 0;
                                    while (iterator < helpLines.length && !helpLines[iterator].equals("")) {
                                        gameView.sprites[guiIds[19]].setText(iterator + 1, helpLines[iterator], -1, 34, StartScreen.fontPrimitive, 1, 1.4f, 0.15f);
                                        iterator++;
                                    }

                                    gameView.sprites[guiIds[19]].resetHeight();

                                    gameView.sprites[guiIds[19]].setY(gameView.sprites[guiIds[18]].getY()
                                            + Math.round(gameView.sprites[guiIds[18]].getHeight2() * 0.45f) - gameView.sprites[guiIds[19]].getHeight2() / 2);
                                    break;

                                // The manual button opens an outside page in a browser and leaves
                                // the info panel as it is.
                                case R.id.buttonmanual:
                                    soundPlayer.play(soundPlayer.soundInfoPage, 0.7f);
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://manual.example/game/#overview"));
                                    startActivity(browserIntent);
                                    break;

                                default:

                            }

                        }

                    }

                    // Every handled release ends the drag and frees touchHeld so the next press is
                    // accepted.
                    draggingLog = false;
                    touchHeld = false;
                }

                return true;
            }

        return true;

        }
    }

    /**
     * Handles the keyboard's action key for the hidden chat EditText.
     */
    public class EditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionid, KeyEvent event) {
            boolean handled = false;

            if (actionid == EditorInfo.IME_ACTION_SEND) {
                sendChatMessage();
                handled = true;
            }

            // Only the send action is handled. Any other action returns false so the keyboard's
            // default behaviour applies.
            return handled;
        }
    }
}
