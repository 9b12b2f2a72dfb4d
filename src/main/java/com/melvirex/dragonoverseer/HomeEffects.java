/*
 * Runs the screen that lists the dragon's active effects as a scrollable column of cards drawn on
 * a sprite view, with a challenge popup fed by a polling server connection laid over it.
 * onWindowFocusChanged drives a one-time load: loadScreen fixes the sprite slot numbers, creates
 * the sprites and starts the worker objects, then the stored effects are read from
 * SharedPreferences as JSON and rendered into effectSlots. One touch listener scrolls the cards,
 * opens an info popup, accepts or denies flagged effects, and adjusts, accepts or declines
 * challenges. Worker results come back on the main thread through four Handler subclasses that
 * hold the activity weakly. onPause, shutdown and openActivity stop the workers by polling their
 * busy flags within a bounded sleep budget.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melvirex.dragonoverseer.full.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;

// Screen listing the dragon's active effects, with a popup for the selected effect and a panel for incoming challenges.
public class HomeEffects extends Activity {
    /**
     * Static, so it survives recreation; onConfigurationChanged keeps it current and onCreate
     * reads it to decide whether a restored instance must reinitialise and reload.
     */
    static boolean landscape = true;
    /**
     * Static and shared by every instance of this screen; set at the end of the load in
     * onWindowFocusChanged and cleared by resetState and by a restored onCreate, so a false value
     * forces the next focus gain to rebuild everything.
     */
    public static boolean loaded;
    /**
     * Number of entries read from the stored effect map; every card loop uses it as its upper
     * bound, so the first activeEffectCount entries of effectSlots, effectZ and effectIconZ are
     * the live ones.
     */
    int activeEffectCount;
    int lastEffectCount;
    int backgroundLayer;
    int dragonLayer;
    int closeButtonId;
    int effectOffsetX;// Shared pixel offsets used when laying out card-bound icons.
    int effectOffsetY;
    SoundPlayer soundPlayer;
    BitmapScaler bitmapScaler;
    BitmapFactory.Options decodeOptions;
    ColorMatrixColorFilter colorFilter;
    RaceEngine slideAnimator;
    int touchDownTime;
    int touchUpTime;
    /**
     * Besides sending requests, its clientVersion field is used by the touch code as the Battle
     * Point bet shown in the challenge popup.
     */
    ServerConnection pvpClient;
    /**
     * Card chosen by the last ACTION_DOWN that landed on a drawn card; read on release to fill the
     * info popup and to accept or deny a flagged effect.
     */
    DragonInfo selectedEffect;
    /**
     * True only while the current gesture began on a card; it enables list scrolling on move and
     * card actions on release, and is cleared at the end of every release.
     */
    boolean effectDragging;
    /**
     * Timed trigger source: trigger 1 hides the message popup and trigger 2 hides the effect
     * popups, both delivered through CommandHandler.
     */
    ActivityScheduler serverClient;
    public boolean interactive = false;
    boolean tapPending = true;// Tracks whether touch should be treated as a tap instead of drag.
    boolean touchHeld = false;// Indicates the user is actively touching.
    boolean touchBlocked = false;// Blocks release handling for the current gesture.
    boolean inputLocked = false;// Blocks move handling for the current gesture.
    boolean finishing = false;// Set once the transition to another screen starts.
    float touchDownX = 0;
    float touchDownY = 0;
    float lastTouchX = 0;
    float lastTouchY = 0;
    /**
     * Multiplier applied to the card (300 by 98 or 123) and icon (51 by 51) sizes before they are
     * decoded and scaled.
     */
    float uiScale = 1;
    /**
     * Slot numbers filled by setupSprites; index 0 is the challenge popup, 1 its bet label and 2
     * its countdown label.
     */
    int[] guiIds = new int[5];
    String chooseLabel = "Choose";
    /**
     * Keys joined with a leading '#' each; a card whose key, minus its first character, appears
     * here is built in the flagged state during loading.
     */
    String storedEffectKeys = "";
    /**
     * Grows by '#' plus the key without its first character each time a flagged effect is accepted
     * on release.
     */
    String acceptedEffectKeys = "";
    /**
     * One DragonInfo per live card, in the same order as effectZ and effectIconZ, so slot i pairs
     * with card sprite effectZ[i] and icon sprite effectIconZ[i].
     */
    DragonInfo[] effectSlots = new DragonInfo[120];
    int loadState = 0;
    int pendingFlag = 0;
    int defaultCost = 4;
    int spareA = 42;
    int spareB = 0;
    int spareC = 0;
    int spareD = 0;
    int spareE = 0;
    boolean bgLoaded = false;
    boolean popupShown = false;
    boolean tapConsumed = false;
    boolean screenActive = false;// Tracks whether the screen is in the foreground and accepts input.
    boolean debugFlag = false;
    boolean pausedFlag = false;
    int[] guiZ = new int[20];// Z-order slots reserved for header and interaction graphics.
    int[] foodZ = new int[20];
    int[] effectZ = new int[120];// Z-order slots reserved for the effect cards.
    int[] effectIconZ = new int[120];
    int[] popupIds = new int[10];// Indexes for the effect and error popup panels.
    int[][] frameIds = new int[5][8];// Frame sprites used to draw the popup border pieces.
    int[][] extraFrameIds = new int[99][12];
    /**
     * Maps an effect key to a float array whose index 0 is the level, 1 the duration and 2 the
     * stat weight; filled from the activeeffects preference and updated when a flagged effect is
     * accepted.
     */
    HashMap<String, float[]> activeEffectsMap = new HashMap<String, float[]>();
    int spareInt1 = 2;
    int spareInt2 = 0;
    int spareInt3 = 0;
    int spareInt4 = 0;
    int spareInt5 = 0;
    /**
     * Decoded card backgrounds, indexed by rarity row (0 common, 1 uncommon, 2 rare) and level
     * column (0 to 4), so each graphic is decoded at most once per load.
     */
    Bitmap[][] bitmapCache = new Bitmap[3][5];
    FullCustomView gameView = null;
    boolean[] spriteVisible = new boolean[20];
    boolean[] spriteActive = new boolean[20];
    int[] pendingX = new int[20];
    int[] pendingY = new int[20];
    int[] dragOffsets = new int[20];
    int[] startPositions = new int[20];
    int[] layoutPositions = new int[20];
    int layoutCount = 0;
    /**
     * Only entries 0 and 1 are read, by ViewPosHandler, which moves them to the positions sent by
     * slideAnimator.
     */
    View[] slideViews = new View[20];
    View[] errorViews = new View[10];
    /**
     * Each handler is created with this activity but keeps it only through a WeakReference, so a
     * message that arrives after the activity is gone returns without doing anything.
     */
    private final ViewPosHandler viewPosHandler = new ViewPosHandler(this);
    private final CommandHandler commandHandler = new CommandHandler(this);
    private final TriggerHandler triggerHandler = new TriggerHandler(this);
    private final CountdownHandler countdownHandler = new CountdownHandler(this);

    /**
     * One instance is attached to the head frame and to every button in the layout; it handles
     * scrolling, taps on cards and on the challenge popup, and the close and info buttons.
     */
    public class HomeTouchListener implements View.OnTouchListener {
        /**
         * Returns true for every event, so the views it is attached to consume the whole gesture
         * themselves.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Input is ignored until loading has finished, while the screen is paused, and once a
            // transition away has started.
            if ((loaded) && (screenActive) && (!finishing)) {
                // Reset hold state on a fresh touch and remember where interaction started.
                if ((event.getAction() == MotionEvent.ACTION_DOWN) && (!touchHeld)) {
                    // The frame rate is raised for the gesture and dropped back to 6 on release,
                    // so the view renders quickly only while the finger is down.
                    gameView.setBaseFPS(50);
                    touchHeld = true;
                    tapPending = true;
                    touchDownX = event.getRawX();
                    touchDownY = event.getRawY();
                    lastTouchX = touchDownX;
                    lastTouchY = touchDownY;
                    // The millisecond clock is cut to an int; the press duration is only used as a
                    // difference of two such values, which stays correct across wrap-around as
                    // long as the real gap is below about 24 days.
                    touchDownTime = (int)System.currentTimeMillis();
                    // A press on the challenge graphic (frame 1 of guiIds[0]) clears tapPending so
                    // the card search below is skipped and the release goes to the popup logic.
                    if(gameView.sprites[guiIds[0]].hitsFrame(1,(int)touchDownX,(int)touchDownY,false)){
                        tapPending = false;
                    }
                    if(tapPending){
                        boolean foundEffect = false;
                        // The first drawn card whose bounds contain the press becomes
                        // selectedEffect; hidden (denied) cards are passed over because they are
                        // not drawing.
                        for(int i=0;i<activeEffectCount;i++){
                            //Selects the effect card under the finger.
                            if(gameView.sprites[effectZ[i]].isDrawing()){
                                if(gameView.sprites[effectZ[i]].containsPoint(Math.round(touchDownX),Math.round(touchDownY))){
                                    tapPending = false;
                                    selectedEffect = effectSlots[i];
                                    foundEffect = true;
                                    break;
                                }
                            }
                        }
                        if(foundEffect){
                            effectDragging = true;
                        }
                    }
                    // While dragging, scroll the effect list with the finger.
                } else if ((event.getAction() == MotionEvent.ACTION_MOVE) && (!inputLocked)) {
                    // Any move re-arms tapPending, so the flag set on press only decides whether
                    // the card search runs; the release handler resets it again too.
                    tapPending  = true;
                    if(effectDragging){
                        float newDragY = event.getRawY();
                        // Offset from the last anchor point, not from the previous event: the
                        // anchor is moved only in the free-scroll branch below, so in the clamped
                        // branches the offset keeps growing with the finger.
                        int moveY = Math.round(newDragY - touchDownY);
                        int firstVisible = 0;
                        // Both searches fall back to slot 0 when no card is visible, and to slot 0
                        // as well when activeEffectCount is zero.
                        for(int i=0;i<activeEffectCount;i++){
                            if(effectSlots[i].isVisible()){
                                firstVisible = i;
                                break;
                            }
                        }
                        int lastVisible = 0;
                        for(int i=activeEffectCount-1;i>=0;i--){
                            if(effectSlots[i].isVisible()){
                                lastVisible = i;
                                break;
                            }
                        }
                        // Dragging down past the top stops the list: if the first visible card
                        // would move below y 25, every visible card is restacked from y 50 with no
                        // gaps, icons placed effectOffsetY lower, and the sorter's copy of each y
                        // is updated to match.
                        if((gameView.sprites[effectZ[firstVisible]].getY()+moveY > 25)&&(moveY >= 0)){
                            int newY = 50;
                            for(int i=0;i<activeEffectCount;i++){
                                if(effectSlots[i].isVisible()) {
                                    gameView.sprites[effectZ[i]].setPosition(gameView.sprites[effectZ[i]].getX(), newY);
                                    gameView.sprites[effectIconZ[i]].setPosition(gameView.sprites[effectIconZ[i]].getX(), newY+effectOffsetY);
                                    gameView.spriteSorter.setPositionY(effectZ[i], newY);
                                    gameView.spriteSorter.setPositionY(effectIconZ[i], newY+effectOffsetY);
                                    newY += gameView.sprites[effectZ[i]].getHeight2();
                                }
                            }
                        }else if((gameView.sprites[effectZ[lastVisible]].getY()+gameView.sprites[effectZ[lastVisible]].getHeight2()+moveY < StartScreen.screenHeight-100)&&(moveY < 0)){
                            // Dragging up past the bottom: the list is restacked upward so the
                            // last visible card ends at its current bottom, or at screenHeight
                            // minus 100 if it already lies below that; with a 1920 pixel screen
                            // the stop line is 1820.
                            int newY = gameView.sprites[effectZ[lastVisible]].getY()+gameView.sprites[effectZ[lastVisible]].getHeight2();
                            if(newY < StartScreen.screenHeight-100){
                                newY = gameView.sprites[effectZ[lastVisible]].getY()+gameView.sprites[effectZ[lastVisible]].getHeight2();
                            }else{
                               newY = StartScreen.screenHeight-100;
                            }
                            for(int i=activeEffectCount-1;i>=0;i--){
                                if(effectSlots[i].isVisible()){
                                    newY -= gameView.sprites[effectZ[i]].getHeight2();
                                    gameView.sprites[effectZ[i]].setPosition(gameView.sprites[effectZ[i]].getX(), newY);
                                    gameView.sprites[effectIconZ[i]].setPosition(gameView.sprites[effectIconZ[i]].getX(), newY+effectOffsetY);
                                    gameView.spriteSorter.setPositionY(effectZ[i], newY);
                                    gameView.spriteSorter.setPositionY(effectIconZ[i], newY+effectOffsetY);
                                }
                            }

                        }else{

                            // Free scroll: each visible card and icon moves by moveY, and the
                            // sorter position moves too so later animations start from where the
                            // sprite now is.
                            for(int i=0;i<activeEffectCount;i++){
                                if(effectSlots[i].isVisible()){
                                    gameView.sprites[effectZ[i]].setPosition(gameView.sprites[effectZ[i]].getX(), gameView.sprites[effectZ[i]].getY()+moveY);
                                    gameView.sprites[effectIconZ[i]].setPosition(gameView.sprites[effectIconZ[i]].getX(), gameView.sprites[effectIconZ[i]].getY()+moveY);
                                    gameView.spriteSorter.setPositionY(effectZ[i], gameView.spriteSorter.getPositionY(effectZ[i])+moveY);
                                    gameView.spriteSorter.setPositionY(effectIconZ[i], gameView.spriteSorter.getPositionY(effectIconZ[i])+moveY);
                                }
                            }
                            // Moving the anchor here makes the next move event scroll by the
                            // distance since this event, not since the press.
                            touchDownY = event.getRawY();
                            touchDownX = event.getRawX();
                        }
                    }
                    // On release, handle taps on the challenge popup, the effect cards and the buttons.
                } else if ((event.getAction() == MotionEvent.ACTION_UP) && (!touchBlocked)) {
                    // Release starts with tapPending true again so the card and button handling
                    // below runs unless the challenge popup claims the tap first.
                    gameView.setBaseFPS(6);
                    tapPending = true;
                    touchUpTime = (int)System.currentTimeMillis();
                    float newUpY = event.getRawY();
                    float newUpX = event.getRawX();

                    // The popup only reacts to quick taps: under 150 ms and under 25 pixels of
                    // travel on each axis; for example a 120 ms press that slid 30 pixels is
                    // ignored.
                    if(gameView.sprites[guiIds[0]].hitsFrame(1,(int)newUpX,(int)newUpY,false)){
                        if((touchUpTime-touchDownTime < 150)&&(Math.abs(newUpX-touchDownX) < 25)&&(Math.abs(newUpY-touchDownY) < 25)){
                            // Bet area is the left 40 percent of the popup and its top 26 percent;
                            // horizontal tests use the press x while vertical tests use the
                            // release y.
                            if(touchDownX < gameView.sprites[guiIds[0]].getX()+Math.round(gameView.sprites[guiIds[0]].getScaledWidth(1,1)*0.4f)&&newUpY < gameView.sprites[guiIds[0]].getY()+Math.round(gameView.sprites[guiIds[0]].getScaledHeight(1,1)*0.26f)){
                                // The current bet lives in pvpClient.clientVersion; the edited
                                // value is written back there and shown on the bet label.
                                int pvpInvites = pvpClient.clientVersion;
                                getSharedPreferences("StoredInfo",Context.MODE_PRIVATE);
                                // The upper limit is a stored counter plus 3; with a counter of 2
                                // the bet can range from 0 to 5.
                                int pvpLimit = StartScreen.counterM.getInt(1)+3;
                                // Tapping the right half of the bet label raises the bet and the
                                // left half lowers it.
                                if(touchDownX > gameView.sprites[guiIds[1]].getX()+gameView.sprites[guiIds[1]].getWidth2()/2){
                                    pvpInvites++;
                                    if(pvpInvites >  pvpLimit){
                                        soundPlayer.play(soundPlayer.limitSound, 0.9f);
                                        gameView.sprites[guiIds[0]].setText(2,"This is your dragons current limit.", Color.WHITE,22, StartScreen.fontSemibold,0.6f,1.4f,0.035f);

                                    }
                                    // An out-of-range step is undone, so the bet stays within 0
                                    // and the limit: at limit 5 a raise from 5 goes to 6, plays
                                    // the limit sound, shows the message and returns to 5; a lower
                                    // from 0 goes to -1 and silently returns to 0.
                                    if((pvpInvites >  pvpLimit)||(pvpInvites < 0)){
                                        pvpInvites--;
                                    }else {
                                        soundPlayer.play(soundPlayer.soundIncrease, 0.4f);
                                    }
                                }
                                else{
                                    pvpInvites--;
                                    if((pvpInvites >  pvpLimit)||(pvpInvites < 0)){
                                        pvpInvites++;
                                    }else {
                                        soundPlayer.play(soundPlayer.soundDecrease, 0.6f);
                                    }
                                }
                                pvpClient.clientVersion = pvpInvites;
                                gameView.sprites[guiIds[1]].setText(0,String.valueOf(pvpClient.clientVersion), Color.WHITE,26, StartScreen.fontSemibold,0.5f,0.0f,0.0f);
                            }
                            // Accept area is the left 40 percent and the part of the popup below
                            // 70 percent of its height.
                            if((touchDownX < gameView.sprites[guiIds[0]].getX()+Math.round(gameView.sprites[guiIds[0]].getScaledWidth(1,1)*0.4f))&&(newUpY > gameView.sprites[guiIds[0]].getY()+Math.round(gameView.sprites[guiIds[0]].getScaledHeight(1,1)*0.7f))){
                                Log.v("Pressed:", "accept");
                                SharedPreferences prefs = getSharedPreferences("StoredInfo",Context.MODE_PRIVATE);
                                int pvpPoints = prefs.getInt("battlepoints",0);
                                // The player needs at least as many stored Battle Points, read
                                // with a default of 0, as the current bet; otherwise the popup
                                // shows an error line instead.
                                if(pvpPoints >= pvpClient.clientVersion){
                                    // A zero bet is only allowed while the stored effect map holds
                                    // an entry under the key checked below with a value of at
                                    // least 1 at index 1; that value is lowered by one and the map
                                    // is written back before the accept is sent.
                                    if(pvpClient.clientVersion ==0){
                                        HashMap<String, float[]> storedEffects = new HashMap<String, float[]>();
                                        Gson gson = new Gson();
                                        Type typeEffect = new EffectsKeyLoader(this).getType();
                                        storedEffects = (HashMap<String, float[]>)gson.fromJson(prefs.getString("activeeffects", "{}"), typeEffect);
                                        if(storedEffects.containsKey("XXX")){
                                            float[] storedEffectStats = storedEffects.get("XXX");
                                            if(storedEffectStats[1] >= 1f){
                                                storedEffectStats[1] = storedEffectStats[1] - 1f;
                                                storedEffects.remove("XXX");
                                                storedEffects.put("XXX", storedEffectStats);
                                                // commit writes the preference synchronously, so the
                                                // reduced count is stored before the accept request
                                                // goes out.
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putString("activeeffects",gson.toJson(storedEffects));
                                                editor.commit();
                                                soundPlayer.play(soundPlayer.acceptSound, 0.9f);
                                                pvpClient.resetRequest("Request");
                                                pvpClient.addPvpResponse("accept");
                                                pvpClient.queueRequest();
                                                // Locks move and release handling until
                                                // TriggerHandler receives the server's answer and
                                                // clears the flags; the touchHeld part is undone
                                                // again at the end of this release.
                                                setTouchFlags(true);
                                            }else{
                                                gameView.sprites[guiIds[0]].setText(2, "0 BP requires fighting spirit.", 0xFFE11F1F,22,StartScreen.fontSemibold,0.6f,1.4f,0.035f);
                                            }
                                        }else{
                                            gameView.sprites[guiIds[0]].setText(2, "0 BP requires fighting spirit.", 0xFFE11F1F,22,StartScreen.fontSemibold,0.6f,1.4f,0.035f);
                                        }
                                    }else{
                                        soundPlayer.play(soundPlayer.acceptSound, 0.9f);
                                        pvpClient.resetRequest("Request");
                                        pvpClient.addPvpResponse("accept");
                                        pvpClient.queueRequest();
                                        setTouchFlags(true);
                                    }
                                }else{
                                    gameView.sprites[guiIds[0]].setText(2, "Not enough Battle Points.", 0xFFE11F1F,22,StartScreen.fontSemibold,0.6f,1.4f,0.035f);
                                }
                            }
                            // Decline area is the right 40 percent (press x beyond 60 percent of
                            // the width) and the lower 30 percent; unlike accept it does not lock
                            // input.
                            if(touchDownX > gameView.sprites[guiIds[0]].getX()+Math.round(gameView.sprites[guiIds[0]].getScaledWidth(1,1)*0.6f)&&newUpY > gameView.sprites[guiIds[0]].getY()+Math.round(gameView.sprites[guiIds[0]].getScaledHeight(1,1)*0.7f)){
                                soundPlayer.play(soundPlayer.soundDecline, 0.7f);
                                Log.v("Pressed:", "decline");
                                pvpClient.resetRequest("Request");
                                pvpClient.addPvpResponse("decline");
                                pvpClient.queueRequest();
                            }
                            // Any quick tap on the popup, even outside the three areas, skips the
                            // card and button handling below.
                            tapPending = false;
                        }
                    }
                    if(tapPending){
                        // A quick tap on a card (under 150 ms and under 10 pixels each way) opens
                        // its info popup for the 10 units passed to the scheduler; clearing
                        // trigger 2 first restarts that timer when another card is tapped.
                        if(effectDragging){
                            if(((touchUpTime-touchDownTime < 150))&&(Math.abs(newUpX-touchDownX) < 10f)&&(Math.abs(newUpY-touchDownY) < 10f)){
                                FullCustomView floatMover = gameView;
                                // The two values handed to setSpriteSize are computed as
                                // coordinates: x puts the popup's right edge 3 percent of its
                                // width left of the first card, and y is 100.
                                floatMover.setSpriteSize(popupIds[0],floatMover.sprites[effectZ[0]].getX()-Math.round(floatMover.sprites[popupIds[0]].getWidth2()*1.03f),100);
                                serverClient.clearTrigger(2);
                                showSelectedEffect();
                                serverClient.setTrigger(2, 10f);
                            }
                            // Flagged cards carry an accept and a deny choice in their lower
                            // third; the same quick-tap limits apply.
                            if((touchUpTime-touchDownTime < 150)&&(selectedEffect.isFlagged())&&(Math.abs(newUpX-touchDownX) < 10f)&&(Math.abs(newUpY-touchDownY) < 10f)){
                                // Only taps below 66 percent of the card's height count; getRank
                                // holds the card sprite slot and getCount the icon sprite slot, as
                                // set during loading.
                                if(newUpY > gameView.sprites[selectedEffect.getRank()].getY()+Math.round(gameView.sprites[selectedEffect.getRank()].getHeight2()*0.66f)){
                                    int firstVisible = 0;
                                    for(int i=0;i<activeEffectCount;i++){
                                        if(effectSlots[i].isVisible()){
                                            firstVisible = i;
                                            break;
                                        }
                                    }
                                    int lastVisible = 0;
                                    for(int i=activeEffectCount-1;i>=0;i--){
                                        if(effectSlots[i].isVisible()){
                                            lastVisible = i;
                                            break;
                                        }
                                    }
                                    // Left half of the card accepts the effect, right half denies
                                    // it.
                                    if(newUpX < gameView.sprites[selectedEffect.getRank()].getX()+Math.round(gameView.sprites[selectedEffect.getRank()].getWidth2()*0.50f)) {
                                        Log.v("Accept", "true");
                                        for(int i=0;i<activeEffectCount;i++){
                                            if(String.valueOf(effectSlots[i].getKey()).equals(selectedEffect.getKey())){
                                                break;
                                            }
                                            effectSlots[i].isFlagged();
                                        }
                                        // The accepted key is recorded and its map entry replaced
                                        // so the info popup shows the card's values as the active
                                        // ones.
                                        acceptedEffectKeys = acceptedEffectKeys + "#" + selectedEffect.getKey().substring(1);
                                        activeEffectsMap.remove(selectedEffect.getKey().substring(1));
                                        // Index 3 is left at 0; only level, value and weight are
                                        // copied from the card.
                                        float[] storedEffectStats = new float[4];
                                        storedEffectStats[0] = selectedEffect.getLevel();
                                        storedEffectStats[1] = selectedEffect.getValue();
                                        storedEffectStats[2] = selectedEffect.getWeight();
                                        activeEffectsMap.put(selectedEffect.getKey().substring(1), storedEffectStats);
                                        selectedEffect.setFlagged(false);
                                        // Height before the card's graphic changes; the difference
                                        // to the new height is how far the neighbouring cards must
                                        // move to close the gap.
                                        int preScrollHeight = gameView.sprites[selectedEffect.getRank()].getHeight2();
                                        gameView.setSpriteLabel(selectedEffect.getRank(), "effect_background");
                                        ColorMatrixColorFilter clearFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(0.0f);
                                        gameView.sprites[selectedEffect.getCount()].setColorFilterAll(clearFilter);
                                        // Predicted bottom of the last visible card once the
                                        // accepted card shrinks.
                                        int newY = gameView.sprites[effectZ[lastVisible]].getY()+gameView.sprites[effectZ[lastVisible]].getHeight2()-(preScrollHeight-gameView.sprites[selectedEffect.getRank()].getHeight2());
                                        // When the list is scrolled up (first card at or above y
                                        // 0) and its bottom would end at or above the guiZ[3]
                                        // sprite, the cards above and including the accepted one
                                        // slide down; otherwise the cards after it slide up by the
                                        // same amount.
                                        if((newY <= gameView.sprites[guiZ[3]].getY())&&(gameView.sprites[effectZ[firstVisible]].getY() <= 0)) {
                                            for (int i = 0; i <= selectedEffect.getSlot(); i++) {
                                                if(effectSlots[i].isVisible()) {
                                                    gameView.spriteSorter.startAtPoint(gameView.sprites[effectZ[i]], gameView.spriteSorter.getPositionX(effectZ[i]), gameView.spriteSorter.getPositionY(effectZ[i]) + (preScrollHeight - gameView.sprites[selectedEffect.getRank()].getHeight2()));
                                                    gameView.spriteSorter.startAtPoint(gameView.sprites[effectIconZ[i]], gameView.spriteSorter.getPositionX(effectIconZ[i]), gameView.spriteSorter.getPositionY(effectIconZ[i]) + (preScrollHeight - gameView.sprites[selectedEffect.getRank()].getHeight2()));
                                                }
                                            }
                                        }else{
                                            for (int i = selectedEffect.getSlot()+1; i < activeEffectCount; i++) {
                                                if(effectSlots[i].isVisible()) {
                                                    gameView.spriteSorter.startAtPoint(gameView.sprites[effectZ[i]],gameView.spriteSorter.getPositionX(effectZ[i]),gameView.spriteSorter.getPositionY(effectZ[i])-(preScrollHeight-gameView.sprites[selectedEffect.getRank()].getHeight2()));
                                                    gameView.spriteSorter.startAtPoint(gameView.sprites[effectIconZ[i]],gameView.spriteSorter.getPositionX(effectIconZ[i]),gameView.spriteSorter.getPositionY(effectIconZ[i])-(preScrollHeight-gameView.sprites[selectedEffect.getRank()].getHeight2()));
                                                }
                                            }
                                        }
                                    }else{
                                        Log.v("Deny", "true");
                                        // Denying hides the card and its icon, stops their
                                        // animations, takes them off screen and marks the slot
                                        // invisible, so the scroll code and card search skip it
                                        // afterwards.
                                        selectedEffect.setFlagged(false);
                                        gameView.spriteSorter.stop(selectedEffect.getRank());
                                        gameView.spriteSorter.stop(selectedEffect.getCount());
                                        gameView.sprites[selectedEffect.getRank()].setDrawEnabled(false);
                                        gameView.sprites[selectedEffect.getCount()].setDrawEnabled(false);
                                        gameView.spriteSorter.setOnScreen(selectedEffect.getRank(), false);
                                        gameView.spriteSorter.setOnScreen(selectedEffect.getCount(), false);
                                        selectedEffect.setVisible(false);
                                        // Same rule as for accepting, except the gap to close is
                                        // the card's full height.
                                        int newY = gameView.sprites[effectZ[lastVisible]].getY()+gameView.sprites[effectZ[lastVisible]].getHeight2()-gameView.sprites[selectedEffect.getRank()].getHeight2();
                                        if((newY <= gameView.sprites[guiZ[3]].getY())&&(gameView.sprites[effectZ[firstVisible]].getY() <= 0)) {
                                            for (int i = 0; i <= selectedEffect.getSlot(); i++) {
                                                if(effectSlots[i].isVisible()) {
                                                    gameView.spriteSorter.startAtPoint(gameView.sprites[effectZ[i]],gameView.spriteSorter.getPositionX(effectZ[i]),gameView.spriteSorter.getPositionY(effectZ[i])+gameView.sprites[selectedEffect.getRank()].getHeight2());
                                                    gameView.spriteSorter.startAtPoint(gameView.sprites[effectIconZ[i]],gameView.spriteSorter.getPositionX(effectIconZ[i]),gameView.spriteSorter.getPositionY(effectIconZ[i])+gameView.sprites[selectedEffect.getRank()].getHeight2());
                                                }
                                            }
                                        }else{
                                            for (int i = selectedEffect.getSlot()+1; i < activeEffectCount; i++) {
                                                if(effectSlots[i].isVisible()) {
                                                    gameView.spriteSorter.startAtPoint(gameView.sprites[effectZ[i]],gameView.spriteSorter.getPositionX(effectZ[i]),gameView.spriteSorter.getPositionY(effectZ[i])-gameView.sprites[selectedEffect.getRank()].getHeight2());
                                                    gameView.spriteSorter.startAtPoint(gameView.sprites[effectIconZ[i]],gameView.spriteSorter.getPositionX(effectIconZ[i]),gameView.spriteSorter.getPositionY(effectIconZ[i])-gameView.sprites[selectedEffect.getRank()].getHeight2());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        //Handles the close and info buttons.
                        if ((event.getX() >= 0) && (event.getX() <= v.getWidth()) && (event.getY() >= 0) && (event.getY() <= v.getHeight())) {
                            // Reached only when the release lands inside the bounds of the view
                            // that received the press, so sliding off a button cancels it.
                            switch (v.getId()) {
                                case R.id.buttonclose:{
                                    // The close sprite is greyed out by a negative saturation
                                    // filter just before the screen shuts down.
                                    colorFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(-255.0f);
                                    gameView.sprites[closeButtonId].setColorFilterAt(0,colorFilter);

                                    soundPlayer.play(soundPlayer.soundDecline, 0.7f);
                                    shutdown();
                                    break;
                                }
                                case R.id.buttoninfo: {
                                    soundPlayer.play(soundPlayer.infoSound, 0.7f);
                                    // Opens the game's web help page in another app; the screen
                                    // keeps running underneath.
                                    Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://studio.example/modes/#traits"));
                                    startActivity(intent2);
                                    break;
                                }
                            }
                        }
                    }
                    // Every release ends the gesture, whichever branch handled it.
                    tapConsumed = false;
                    effectDragging = false;
                    touchHeld = false;
                }
            }
            return true;
        }
    }

    private void hideEffectPopups(){
        //Hides the effect popups and their frames.
        gameView.sprites[popupIds[0]].setDrawEnabled(false);
        hideFrame(0);
        // Effect popup 3 and its frame are hidden together with popup 0, since popup 3 is only
        // shown below popup 0.
        gameView.sprites[popupIds[3]].setDrawEnabled(false);
        hideFrame(3);
    }
    /**
     * Hides the message popup used by showMessage; called when scheduler trigger 1 fires.
     */
    private void hideErrorPopup(){
        gameView.sprites[popupIds[8]].setDrawEnabled(false);
        hideFrame(4);
    }
    /**
     * Each frame is made of 8 sprites, all hidden together.
     */
    private void hideFrame(int frameIndex){
        for(int j=0;j<8;j++){
            gameView.sprites[frameIds[frameIndex][j]].setDrawEnabled(false);
        }
    }
    /**
     * Clearing the static loaded flag makes the next instance of this screen run the full load
     * again.
     */
    private void resetState(){
        loaded = false;
        slideAnimator = null;
        gameView = null;
        loadState = 0;
    }
    private void positionFrame(int spriteIndex,int frameIndex){
        //Places the eight border pieces of a frame around the given sprite.
        int gaps = gameView.sprites[spriteIndex].getWidth2()- gameView.sprites[frameIds[frameIndex][0]].getWidth2();
        // Corners are centred on the target's corners; with a 400 by 200 sprite at (100, 300) and
        // 40 by 40 pieces, startX is 80 and startY is 280, and the straight edges are stretched to
        // 360 and 160 so they end exactly where the next corner starts.
        int startX = gameView.sprites[spriteIndex].getX()- gameView.sprites[frameIds[frameIndex][0]].getWidth2()/2;
        int startY = gameView.sprites[spriteIndex].getY()- gameView.sprites[frameIds[frameIndex][0]].getHeight2()/2;
        int vertGaps = gameView.sprites[spriteIndex].getHeight2()- gameView.sprites[frameIds[frameIndex][0]].getHeight2();
        gameView.sprites[frameIds[frameIndex][0]].setPosition(startX,startY);
        gameView.sprites[frameIds[frameIndex][0]].setDrawEnabled(true);
        // Pieces run clockwise from the upper-left corner: 0 upper-left, 1 top, 2 upper-right, 3
        // right, 4 lower-right, 5 bottom, 6 lower-left, 7 left; every corner is sized from piece
        // 0.
        gameView.sprites[frameIds[frameIndex][2]].setPosition(gameView.sprites[spriteIndex].getWidth2()+startX,startY);
        gameView.sprites[frameIds[frameIndex][2]].setDrawEnabled(true);
        gameView.sprites[frameIds[frameIndex][4]].setPosition(gameView.sprites[spriteIndex].getWidth2()+startX,gameView.sprites[spriteIndex].getHeight2()+startY);
        gameView.sprites[frameIds[frameIndex][4]].setDrawEnabled(true);
        gameView.sprites[frameIds[frameIndex][6]].setPosition(startX,gameView.sprites[spriteIndex].getHeight2()+startY);
        gameView.sprites[frameIds[frameIndex][6]].setDrawEnabled(true);
        // Top edge starts right after piece 0; the right and bottom edges are aligned to the outer
        // side of their corners so pieces of different thickness still line up.
        gameView.sprites[frameIds[frameIndex][1]].setPosition(gameView.sprites[frameIds[frameIndex][0]].getWidth2()+startX,startY);
        gameView.sprites[frameIds[frameIndex][1]].setAllSize(gaps,gameView.sprites[frameIds[frameIndex][1]].getHeight2());
        gameView.sprites[frameIds[frameIndex][1]].setDrawEnabled(true);
        gameView.sprites[frameIds[frameIndex][3]].setPosition(gameView.sprites[spriteIndex].getWidth2()+startX+ gameView.sprites[frameIds[frameIndex][2]].getWidth2()- gameView.sprites[frameIds[frameIndex][3]].getWidth2(),gameView.sprites[frameIds[frameIndex][0]].getHeight2()+startY);
        gameView.sprites[frameIds[frameIndex][3]].setAllSize(gameView.sprites[frameIds[frameIndex][3]].getWidth2(),vertGaps);
        gameView.sprites[frameIds[frameIndex][3]].setDrawEnabled(true);
        gameView.sprites[frameIds[frameIndex][5]].setPosition(gameView.sprites[frameIds[frameIndex][0]].getWidth2()+startX,gameView.sprites[spriteIndex].getHeight2()+startY+ gameView.sprites[frameIds[frameIndex][4]].getHeight2()- gameView.sprites[frameIds[frameIndex][5]].getHeight2());
        gameView.sprites[frameIds[frameIndex][5]].setAllSize(gaps,gameView.sprites[frameIds[frameIndex][5]].getHeight2());
        gameView.sprites[frameIds[frameIndex][5]].setDrawEnabled(true);
        gameView.sprites[frameIds[frameIndex][7]].setPosition(startX,startY + gameView.sprites[frameIds[frameIndex][0]].getHeight2());
        gameView.sprites[frameIds[frameIndex][7]].setAllSize(gameView.sprites[frameIds[frameIndex][7]].getWidth2(),vertGaps);
        gameView.sprites[frameIds[frameIndex][7]].setDrawEnabled(true);
    }
    /**
     * Assigns every sprite slot number used by this screen and must run before any sprite is
     * created or positioned. With point 0: background 1, dragon 2, guiZ 3 to 12, cards 13 to 132,
     * icons 133 to 252, close button 253, guiIds 254 to 258, and frames 0 to 4 at 269, 278, 287,
     * 296 and 311 onward, all below the 500 sprites set in onCreate.
     */
    private void setupSprites(){
        int point = 0;
        backgroundLayer = 1;
        dragonLayer = 2;
        int guiSlot = 3;
        // Only the first 10 of the 20 guiZ entries are filled; the others stay 0.
        for(int i = guiSlot; i < guiSlot+10;i++){
            guiZ[i-guiSlot] = point+i;
        }
        int effectT = point+ guiSlot+10;
        int effectS = 120;
        for(int t = effectT; t < effectT+effectS;t++){
            effectZ[t-effectT] = point+t;
        }
        int effectP = effectT+effectS;
        int effectQ = 120;
        for (int p = effectP; p < effectP + effectQ; p++) {
            effectIconZ[p - effectP] = point + p;
        }
        // Sits directly after the 120 icon slots.
        closeButtonId = point+effectP+effectQ;
        int guiW = effectP+effectQ+1;
        int guiX = 5;
        for(int w = guiW; w < guiW+guiX;w++){
            guiIds[w-guiW] = point+w;
        }
        // Ten slots are left free after guiIds; each of the next four frames is preceded by one
        // popup slot.
        int effectM = guiW+guiX+10;//269
        popupIds[0] = effectM-1;
        for(int h=effectM;h<effectM+8;h++){
            frameIds[0][h-(effectM)] = point+h;
        }
        effectM = effectM+9;//278
        popupIds[1] = effectM-1;
        for(int h=effectM;h<effectM+8;h++){
            frameIds[1][h-(effectM)] = point+h;
        }
        effectM = effectM+9;//287
        popupIds[2] = effectM-1;
        for(int h=effectM;h<effectM+8;h++){
            frameIds[2][h-(effectM)] = point+h;
        }
        effectM = effectM+9;//296
        popupIds[3] = effectM-1;
        for(int h=effectM;h<effectM+8;h++){
            frameIds[3][h-(effectM)] = point+h;
        }
        // This loop sets popupIds 0 to 4 to 304 to 308, replacing the slots chosen above for
        // indexes 0 to 3; popupIds[4] is then set to 309, popupIds[8] to 310, and frame 4 takes
        // 311 to 318.
        effectM = effectM+8;//304
        for(int p=effectM;p<effectM+5;p++){
            popupIds[p-(effectM)] = point+p;
        }
        popupIds[4] = effectM+5;
        popupIds[8] = effectM+6;
        for(int p=effectM+7;p<effectM+15;p++){
            frameIds[4][p-(effectM+7)] = point+p;
        }
        // Hands the slot groups to the view so it can order them when drawing.
        gameView.setDragonZpos(dragonLayer);
        gameView.setGuiElementsZpos(guiZ);
        gameView.setFoodsZpos(foodZ);
        gameView.setEffectsZpos(effectZ);
        gameView.setBackgroundZpos(backgroundLayer);
    }
    /**
     * Clears or sets all three gesture flags at once; true blocks further move and release
     * handling until a server reply resets them.
     */
    private void setTouchFlags(boolean state){
        touchHeld = state;
        inputLocked = state;
        touchBlocked = state;
    }

    /**
     * Builds the whole sprite scene and starts the workers once per load; the loaded check keeps a
     * second focus gain from creating everything again.
     */
    public void loadScreen(){
        if (!loaded) {
            // setupSprites must come first because every sprite call below uses the slot numbers
            // it fills in.
            setupSprites();
            gameView.setBaseFPS(6);
            gameView.setHandler(countdownHandler);
            getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
            // Each worker reports through its own handler: the scheduler through commandHandler,
            // the server connection through triggerHandler, the slide animator through
            // viewPosHandler, and the view's countdown through countdownHandler.
            serverClient = new ActivityScheduler(this, commandHandler);
            serverClient.start();
            soundPlayer = new SoundPlayer(this, 10);
            soundPlayer.load();
            pvpClient = new ServerConnection(this, triggerHandler);
            pvpClient.start();
            slideAnimator = new RaceEngine(this, viewPosHandler);
            slideAnimator.initialize();
            slideAnimator.start();
            errorViews[0] = findViewById(R.id.errorMessage);
            layoutPositions = slideAnimator.getViewTypes();
            layoutCount = slideAnimator.getViewCount();
            ImageLoader decoder = new ImageLoader();
            bitmapScaler = new BitmapScaler();
            decodeOptions = new BitmapFactory.Options();
            // RGB_565 decoding without dithering or density scaling keeps the bitmaps at the
            // requested pixel size and half the memory of 32-bit colour.
            decodeOptions.inJustDecodeBounds = false;
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            decodeOptions.inDither = false;
            decodeOptions.inScaled = false;
            decodeOptions.inMutable = false;
            // Challenge popup with its bet and countdown labels.
            Bitmap challengeGraphic = decoder.decodeResourceToSize(getResources().getIdentifier("gui_challenged", "drawable", StartScreen.packageName), DensityUtil.toPx(230), DensityUtil.toPx(130), decodeOptions);
            // The challenge graphic is decoded for 230 by 130 dp and then scaled to that size in
            // dp.
            challengeGraphic = bitmapScaler.scaleBitmapDp(challengeGraphic, 230, 130, true);
            gameView.createTextSprite(guiIds[0], "popup_background_black", 2, 20);
            gameView.sprites[guiIds[0]].setBitmap(1, challengeGraphic);
            // Frame 0 covers the graphic minus its top 22 percent and is offset down by that 22
            // percent, so frame 0 and the graphic share one bottom edge.
            gameView.sprites[guiIds[0]].setFrameSize(0, Math.round(gameView.sprites[guiIds[0]].getScaledWidth(1,1)), gameView.sprites[guiIds[0]].getScaledHeight(1,1) - Math.round(gameView.sprites[guiIds[0]].getScaledHeight(1,1)*0.22f));
            // Centres the popup horizontally and parks it 10 dp above the top of the screen so it
            // stays out of sight until TriggerHandler slides it in.
            gameView.setSpriteSize(guiIds[0], StartScreen.screenWidth/2 - gameView.sprites[guiIds[0]].getScaledWidth(1,1)/2, -DensityUtil.toPx(10) - gameView.sprites[guiIds[0]].getScaledHeight(1,1));
            gameView.sprites[guiIds[0]].setOffset(0, 0, Math.round(gameView.sprites[guiIds[0]].getScaledHeight(1,1)*0.22f));
            gameView.sprites[guiIds[0]].setDrawAll(true);
            gameView.sprites[guiIds[0]].setAlphaAt(0, 0);
            gameView.sprites[guiIds[0]].setAllCentered(true);
            gameView.sprites[guiIds[0]].setDrawEnabled(true);
            gameView.createTextSprite(guiIds[1], "popup_background_black", 1, 1);
            gameView.setSpritePosition(guiIds[1], DensityUtil.toPx(50), DensityUtil.toPx(10));
            // Bet label sits at 17.16 percent of the popup width and the countdown label at 80.94
            // percent; both are lowered by 12.92 percent of the popup height and move with it.
            gameView.setSpriteSize(guiIds[1], gameView.sprites[guiIds[0]].getX() + Math.round(gameView.sprites[guiIds[0]].getScaledWidth(1,1)*0.1716f) - gameView.sprites[guiIds[1]].getWidth2()/2, gameView.sprites[guiIds[0]].getY());
            gameView.sprites[guiIds[1]].setOffsetY(0, Math.round(gameView.sprites[guiIds[0]].getScaledHeight(1,1)*0.1292f));
            gameView.sprites[guiIds[1]].addTextLine("1", Color.WHITE, 26, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
            gameView.sprites[guiIds[1]].setCentered(0, true);
            gameView.sprites[guiIds[1]].setDrawAll(true);
            gameView.sprites[guiIds[1]].setAlphaAt(0, 0);
            gameView.sprites[guiIds[1]].setDrawEnabled(true);
            gameView.createTextSprite(guiIds[2], "popup_background_black", 1, 1);
            gameView.setSpritePosition(guiIds[2], DensityUtil.toPx(50), DensityUtil.toPx(10));
            gameView.setSpriteSize(guiIds[2], gameView.sprites[guiIds[0]].getX() + Math.round(gameView.sprites[guiIds[0]].getScaledWidth(1,1)*0.8094f), gameView.sprites[guiIds[0]].getY());
            gameView.sprites[guiIds[2]].setOffsetY(0, Math.round(gameView.sprites[guiIds[0]].getScaledHeight(1,1)*0.1292f));
            gameView.sprites[guiIds[2]].addTextLine("10", Color.WHITE, 28, StartScreen.fontSemibold, 0.5f, 0.0f, 0.0f);
            gameView.sprites[guiIds[2]].setDrawAll(true);
            gameView.sprites[guiIds[2]].setAlphaAt(0, 0);
            gameView.sprites[guiIds[2]].setDrawEnabled(true);
            // Background, close button and info button.
            gameView.createTextSprite(backgroundLayer, "home_train_background", 1, 1);
            gameView.setSpritePosition(backgroundLayer, StartScreen.screenWidth, StartScreen.screenHeight);
            gameView.setSpriteSize(backgroundLayer, 0, 0);
            gameView.sprites[backgroundLayer].setDrawEnabled(true);
            gameView.createTextSprite(closeButtonId, "button_close", 1, 1);
            gameView.setSpriteOffset(closeButtonId, 60, 54);
            // The close button is right-aligned with a 5 dp margin; screenDensityDpi divided by
            // 160 gives pixels per dp.
            gameView.sprites[closeButtonId].setPosition(StartScreen.screenWidth - gameView.sprites[closeButtonId].getWidth2() - Math.round(StartScreen.screenDensityDpi/160.0f*5.0f), Math.round(StartScreen.screenDensityDpi/160.0f*5.0f));
            gameView.sprites[closeButtonId].setDrawEnabled(true);
            Bitmap infoDefault = decoder.decodeResourceToSize(getResources().getIdentifier("button_info_default", "drawable", StartScreen.packageName), DensityUtil.toPx(54), DensityUtil.toPx(54), decodeOptions);
            infoDefault = bitmapScaler.scaleBitmapDp(infoDefault, 54, 54, true);
            gameView.setSpriteBitmap(guiZ[0], infoDefault, 2, 0);
            gameView.sprites[guiZ[0]].resetFrameSize(0);
            Bitmap infoPressed = decoder.decodeResourceToSize(getResources().getIdentifier("button_info_pressed", "drawable", StartScreen.packageName), DensityUtil.toPx(54), DensityUtil.toPx(54), decodeOptions);
            infoPressed = bitmapScaler.scaleBitmapDp(infoPressed, 54, 54, true);
            gameView.sprites[guiZ[0]].setBitmap(1, infoPressed);
            gameView.sprites[guiZ[0]].resetFrameSize(1);
            gameView.sprites[guiZ[0]].setActive(1, false);
            // The info button sits left of the close button with a 3 dp gap; its frame 1 holds the
            // pressed image and starts inactive.
            gameView.sprites[guiZ[0]].setPosition(StartScreen.screenWidth - gameView.sprites[closeButtonId].getWidth2() - gameView.sprites[guiZ[0]].getWidth2() - Math.round(StartScreen.screenDensityDpi/160.0f*3.0f), Math.round(StartScreen.screenDensityDpi/160.0f*5.0f));
            gameView.sprites[guiZ[0]].setDrawEnabled(true);
            gameView.sprites[guiZ[0]].setDrawAll(true);
            // Effect cards and their icons.
            Bitmap cardGraphic = decoder.decodeResourceToSize(getResources().getIdentifier("effect_background_common_1", "drawable", StartScreen.packageName), Math.round(300 * uiScale), Math.round(98 * uiScale));
            cardGraphic = bitmapScaler.scaleBitmapDp(cardGraphic, Math.round(300 * uiScale), Math.round(98 * uiScale), true);
            bitmapCache[0][0] = cardGraphic;
            // All 120 card sprites are prepared hidden with the common level 1 background; loading
            // later swaps in the right graphic for each live card.
            for (int i = 0; i < effectZ.length; i++) {
                gameView.setSpriteBitmap(effectZ[i], bitmapCache[0][0], 1, 5);
                gameView.sprites[effectZ[i]].setTextWidthScale(0.8f);
                gameView.sprites[effectZ[i]].resetFrameSize(0);
                gameView.sprites[effectZ[i]].setDrawEnabled(false);
                gameView.sprites[effectZ[i]].setPositionDp(250, 20);
                gameView.setSpriteTextStyle(effectZ[i], "Effect Name", Color.WHITE, 32, StartScreen.fontSemibold, 1.0f, 1.4f, 0.32f);
                gameView.setSpriteTextStyle(effectZ[i], "Effect Description", Color.WHITE, 32, StartScreen.fontSemibold, 1.0f, 1.4f, 0.32f);
            }
            Bitmap iconGraphic = decoder.decodeResourceToSize(getResources().getIdentifier("effect_swiftness", "drawable", StartScreen.packageName), Math.round(51 * uiScale), Math.round(51 * uiScale));
            iconGraphic = bitmapScaler.scaleBitmapDp(iconGraphic, Math.round(51 * uiScale), Math.round(51 * uiScale), true);
            for (int i = 0; i < effectIconZ.length; i++) {
                gameView.setSpriteBitmap(effectIconZ[i], iconGraphic, 1, 1);
                gameView.sprites[effectIconZ[i]].setPositionDp(250, 20);
                gameView.setSpriteItem(1, effectIconZ[i]);
                gameView.setSpriteFrame(effectIconZ[i], 1);
                gameView.sprites[effectIconZ[i]].setDrawEnabled(false);
                gameView.sprites[effectIconZ[i]].resetFrameSize(0);
            }
            // Popups for the selected effect.
            gameView.createTextSprite(popupIds[0], "popup_background_black", 1, 5);
            gameView.setSpriteSize(popupIds[0], 0, 0);
            // Popup 0 gets the smaller of 150 dp or half the screen minus half a card minus 8 dp;
            // popups 0, 3 and 8 are drawn at alpha 165 of 255.
            gameView.setSpritePosition(popupIds[0], Math.min(DensityUtil.toPx(150), StartScreen.screenWidth/2 - gameView.sprites[effectZ[0]].getWidth2()/2 - DensityUtil.toPx(8)), 400);
            gameView.setSpriteAlpha(popupIds[0], 165);
            gameView.sprites[popupIds[0]].setDrawEnabled(false);
            gameView.createTextSprite(popupIds[3], "popup_background_black", 1, 5);
            gameView.setSpriteSize(popupIds[3], 0, 0);
            gameView.setSpriteOffset(popupIds[3], 150, 200);
            gameView.setSpriteAlpha(popupIds[3], 165);
            gameView.sprites[popupIds[3]].setDrawEnabled(false);
            // Border pieces for every frame.
            for (int f = 0; f < 5; f++) {
                // Five frames are built whether used or not; only frames 0, 3 and 4 are positioned
                // by this screen.
                gameView.createTextSprite(frameIds[f][0], "silverframe_corner_left_upper", 1, 1);
                gameView.sprites[frameIds[f][0]].setAllSizeDp(20, 20);
                gameView.sprites[frameIds[f][0]].setDrawEnabled(false);
                gameView.createTextSprite(frameIds[f][1], "silverframe_horizontal", 1, 1);
                gameView.sprites[frameIds[f][1]].setAllSizeDp(20, 20);
                gameView.sprites[frameIds[f][1]].setDrawEnabled(false);
                gameView.createTextSprite(frameIds[f][2], "silverframe_corner_right_upper", 1, 1);
                gameView.sprites[frameIds[f][2]].setAllSizeDp(20, 20);
                gameView.sprites[frameIds[f][2]].setDrawEnabled(false);
                gameView.createTextSprite(frameIds[f][3], "silverframe_vertical_right", 1, 1);
                gameView.sprites[frameIds[f][3]].setAllSizeDp(20, 20);
                gameView.sprites[frameIds[f][3]].setDrawEnabled(false);
                gameView.createTextSprite(frameIds[f][4], "silverframe_corner_right_lower", 1, 1);
                gameView.sprites[frameIds[f][4]].setAllSizeDp(20, 20);
                gameView.sprites[frameIds[f][4]].setDrawEnabled(false);
                gameView.createTextSprite(frameIds[f][5], "silverframe_horizontal_lower", 1, 1);
                gameView.sprites[frameIds[f][5]].setAllSizeDp(20, 20);
                gameView.sprites[frameIds[f][5]].setDrawEnabled(false);
                gameView.createTextSprite(frameIds[f][6], "silverframe_corner_left_lower", 1, 1);
                gameView.sprites[frameIds[f][6]].setAllSizeDp(20, 20);
                gameView.sprites[frameIds[f][6]].setDrawEnabled(false);
                gameView.createTextSprite(frameIds[f][7], "silverframe_vertical", 1, 1);
                gameView.sprites[frameIds[f][7]].setAllSizeDp(20, 20);
                gameView.sprites[frameIds[f][7]].setDrawEnabled(false);
            }
            colorFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(-200.0f);
            // Error popup.
            gameView.createTextSprite(popupIds[8], "popup_background_black", 1, 5);
            gameView.setSpriteSize(popupIds[8], 0, 0);
            gameView.setSpritePosition(popupIds[8], gameView.sprites[effectZ[0]].getWidth2(), DensityUtil.toPx(80));
            gameView.setSpriteAlpha(popupIds[8], 165);
            gameView.sprites[popupIds[8]].setDrawEnabled(false);
            gameView.setSpriteTextStyle(popupIds[8], "Error!", 0xFFB43004, 30, StartScreen.fontSemibold, 0.0f, 1.4f, 0.0f);
            // After all sprites are created, sorter state and sprites are reset before the view
            // resumes drawing.
            gameView.spriteSorter.resetAll();
            gameView.resetAllSprites();
            gameView.resume();
            if (serverClient != null) {
                serverClient.restart();
            }
            if (slideAnimator != null) {
                slideAnimator.resume();
            }
            if (pvpClient != null) {
                pvpClient.resume();
            }
            // Queues the first game log request to the server; replies arrive in TriggerHandler,
            // which keeps polling from there.
            pvpClient.resetRequest("Request");
            pvpClient.addGameLog();
            pvpClient.queueRequest();
            slideAnimator.start();
            slideAnimator.start();
            serverClient.arm();
            gameView.enableDrawing();
            pvpClient.flagRequest();
        }
    }

    /**
     * Restores state only when recreated from saved state in landscape; the layout and touch
     * wiring happen every time, while sprites are built later once the window has focus.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored landscape instance reruns app setup and below clears loaded so the sprites
        // are rebuilt for this new view.
        if (savedInstanceState != null&&landscape) {
            AppInitializer.initialize(this,true);
        }
        // Initialize the layout and hook in input handlers.
        setContentView(R.layout.activity_home_effects);
        gameView = (FullCustomView)findViewById(R.id.HomeEffectsCustomView);
        // Room for up to 500 sprites; setupSprites uses slots up to 318.
        gameView.setMaxSprites(500);
        findViewById(R.id.headframe).setOnTouchListener(new HomeTouchListener());
        RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.relativeframeeffects);
        // Bind every button in the layout to the same touch listener.
        for(int v = 0; v < relativeLayout.getChildCount(); v++) {
            View checkView = relativeLayout.getChildAt(v);
            int nameId = checkView.getId();
            String nameFull = getResources().getResourceEntryName(nameId);
            // Only children whose resource name starts with "button" get the listener; the length
            // check makes the six-character substring valid, so "buttonclose" matches and
            // "headframe" is bound separately above.
            if(nameFull.length() > 5&&nameFull.substring(0,6).equals("button")){
                checkView.setOnTouchListener(new HomeTouchListener());
            }
        }
        if (savedInstanceState != null&&landscape) {
            loaded = false;
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_default, menu);

        return true;
    }

    /**
     * The settings item is consumed without any action; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Restarts workers after a pause and queues a fresh game log request; the view is resumed only
     * if no transition away is under way.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.v("onResume","Called!");
        if (serverClient != null) {
            serverClient.restart();
        }
        if (pvpClient != null) {
            pvpClient.resume();
            pvpClient.resetRequest("Request");
            pvpClient.addGameLog();
            pvpClient.flagRequest();
        }
        if (!finishing) {
            if (gameView != null) {
                gameView.resume();
            }
        }
        if (slideAnimator != null) {
            slideAnimator.resume();
        }
        // Existing cave music is faded to 0.30 over 3 units; otherwise it is started at that
        // volume.
        if(StartScreen.soundManager != null) {
            if(StartScreen.soundManager.isPlayingClip("music","cave")) {
                StartScreen.soundManager.fadeVolume("music",3.0f,0.30f,false);
            }else{
                StartScreen.soundManager.play("music", "cave", 3.0f, 0.30f, false,0);
            }

        }
        // Reopens input for a new gesture; screenActive true is required by both the touch
        // listener and the loading path.
        touchHeld = false;
        touchBlocked = false;
        inputLocked = false;
        screenActive = true;
    }
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
    }

    /**
     * Loading runs here rather than in onCreate; with finishing set, regaining focus shuts the
     * screen down instead.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(screenActive){
            if(finishing){
                shutdown();
            }else {
                if (!loaded) {
                    // Load the stored effects and fill in their cards.
                    loadScreen();
                    SharedPreferences prefs = getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
                    float[] dataEntries = new float[4];
                    Gson gson = new Gson();
                    ImageLoader decoder = new ImageLoader();
                    Type typeEffect = new HomeEffectsLoader(this).getType();
                    // The stored value is JSON from the activeeffects preference, read with an
                    // empty map as the default.
                    activeEffectsMap = (HashMap<String, float[]>)gson.fromJson(prefs.getString("activeeffects", "{}"), typeEffect);
                    // Keys are scanned numerically from 101 up to 999, each search resuming just
                    // after the last key found, so cards come out in ascending key order; keys
                    // {"105", "230"} give 105 on the first pass and 230 on the second.
                    int searchInt = 101;
                    activeEffectCount = activeEffectsMap.size();
                    lastEffectCount =  activeEffectCount;
                    Log.v("Number of Active Effects:",String.valueOf(activeEffectCount));
                    // Icons are inset by 20 percent of the card's width and height from the card's
                    // top-left corner.
                    effectOffsetX = Math.round(gameView.sprites[effectZ[0]].getWidth2() * 0.2f);
                    effectOffsetY = Math.round(gameView.sprites[effectZ[0]].getHeight2() * 0.2f);
                    for (int i = 0; i < effectZ.length; i++) {
                        // Cards start centred horizontally at 100 times the integer dp ratio, e.g.
                        // 300 at 480 dpi; live cards are moved again by the layout loop below.
                        gameView.sprites[effectZ[i]].setPosition((Math.round(StartScreen.screenWidth / 2.0f) - gameView.sprites[effectZ[i]].getWidth2() / 2), Math.round(StartScreen.screenDensityDpi / 160) * 100);
                        gameView.sprites[effectIconZ[i]].setPosition((Math.round(StartScreen.screenWidth / 2.0f) - gameView.sprites[effectZ[i]].getWidth2() / 2) + effectOffsetX , Math.round(StartScreen.screenDensityDpi / 160) * 100 + effectOffsetY);
                    }
                    String removalEffect = "000";
                    for (int i = 0; i < activeEffectCount; i++) {
                        for (int j = searchInt; j < 1000; j++) {
                            if (activeEffectsMap.containsKey(String.valueOf(j))){
                                removalEffect = String.valueOf(j);
                                dataEntries = activeEffectsMap.get(removalEffect);
                                searchInt = j+1;
                                break;
                            }
                        }
                        int currentLevel = (int)dataEntries[0];
                        float addedDur = dataEntries[1];
                        float dataWeight = dataEntries[2];
                        // The card and icon slot numbers are stored on the effect so touch
                        // handling can reach its sprites from selectedEffect.
                        effectSlots[i] = new DragonInfo(this, removalEffect);
                        effectSlots[i].setLevel(currentLevel);
                        effectSlots[i].setRank(effectZ[i]);
                        effectSlots[i].setCount(effectIconZ[i]);
                        effectSlots[i].setSlot(i);
                        effectSlots[i].setFlagged(false);
                        effectSlots[i].setValue(addedDur);
                        effectSlots[i].setWeight(dataWeight);
                        String effectString = "effect_background";
                        int row = 0;
                        // The key's first digit picks the rarity: 1 common, 2 uncommon, 3 rare;
                        // any other digit keeps row 0 with no rarity suffix.
                        if(String.valueOf(removalEffect.charAt(0)).equals("1")) {
                            effectString = effectString+"_common";
                            row = 0;
                        }
                        else if(String.valueOf(removalEffect.charAt(0)).equals("2")) {
                            effectString = effectString+"_uncommon";
                            row = 1;
                        }
                        else if(String.valueOf(removalEffect.charAt(0)).equals("3")) {
                            effectString = effectString+"_rare";
                            row = 2;
                        }else{
                            row = 0;
                        }
                        // A key listed in storedEffectKeys is shown in the flagged state, with the
                        // taller replacement graphic and a greyed icon.
                        if(storedEffectKeys.contains("#"+effectSlots[i].getKey().substring(1))) {
                            effectSlots[i].setFlagged(true);
                            if (bitmapCache[row][6] == null) {
                                Bitmap larger = decoder.decodeResourceToSize(getResources().getIdentifier(effectString+"_replace", "drawable", StartScreen.packageName),Math.round(300 * uiScale),Math.round(123 * uiScale));
                                larger = bitmapScaler.scaleBitmapDp(larger,Math.round(300 * uiScale),Math.round(123 * uiScale),true);
                                bitmapCache[row][6] = larger;
                            }
                            Bitmap changeBitmap = bitmapCache[row][6];
                            gameView.sprites[effectZ[i]].frames[0] = changeBitmap;
                            gameView.sprites[effectZ[i]].resetFrameSize(0);
                            colorFilter= (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(-255.0f);
                            gameView.sprites[effectIconZ[i]].setColorFilterAll(colorFilter);
                        }else{
                            // Level picks one of five graphics: above 80 is _5, above 55 _4, above
                            // 35 _3, above 15 _2, else _1; key 214 at level 40 gives
                            // effect_background_uncommon_3 in cache cell [1][2].
                            String levelupString = effectString;
                            int column = 0;
                            if(effectSlots[i].level > 80) {
                                levelupString = levelupString+"_5";
                                column = 4;
                            }
                            else if(effectSlots[i].level > 55) {
                                levelupString = levelupString+"_4";
                                column = 3;
                            }
                            else if(effectSlots[i].level > 35) {
                                levelupString = levelupString+"_3";
                                column = 2;
                            }
                            else if(effectSlots[i].level > 15) {
                                levelupString = levelupString+"_2";
                                column = 1;
                            }else{
                                levelupString = levelupString+"_1";
                                column = 0;
                            }
                            // Each rarity and level graphic is decoded once, then shared by every
                            // card that needs it.
                            if(bitmapCache[row][column] == null) {
                                Bitmap smaller = decoder.decodeResourceToSize(getResources().getIdentifier(levelupString, "drawable", StartScreen.packageName),Math.round(300 * uiScale),Math.round(98 * uiScale));
                                smaller = bitmapScaler.scaleBitmapDp(smaller,Math.round(300 * uiScale),Math.round(98 * uiScale),true);
                                bitmapCache[row][column] = smaller;
                            }
                            Bitmap changeBitmap = bitmapCache[row][column];
                            gameView.sprites[effectZ[i]].frames[0] = changeBitmap;
                            gameView.sprites[effectZ[i]].resetFrameSize(0);
                            ColorMatrixColorFilter clearFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(0.0f);
                            gameView.sprites[effectIconZ[i]].setColorFilterAll(clearFilter);
                        }
                        // Name and stat text come from per-effect preferences named after the key,
                        // with fallbacks when missing.
                        String effectName = prefs.getString("e"+removalEffect+"name","Name Not Found");
                        String effectEffect1Type = prefs.getString("e"+removalEffect+"stat1type","Null")+": ";
                        // Positive weights get a plus sign; whole weights print without decimals,
                        // so 5.0 prints as "+5" and 2.5 as "+2.5".
                        if(dataWeight > 0){
                            effectEffect1Type = effectEffect1Type+"+";
                        }
                        if((dataWeight-Math.round(dataWeight)) == 0){
                            effectEffect1Type = effectEffect1Type+ Math.round(dataWeight);
                        }else{
                            effectEffect1Type = effectEffect1Type+ dataWeight;
                        }
                        effectEffect1Type = effectEffect1Type+ prefs.getString("e"+removalEffect+"stat1modtype","")+" ";
                        // Duration text appears only for effects with a stored duration above 0:
                        // values under 1 show as 1, others are cut to whole numbers, and values of
                        // 10000 or more show only the duration type.
                        Float actDuration = prefs.getFloat("e"+removalEffect+"dur",0f);
                        if(actDuration > 0){
                            if(addedDur < 10000f){
                                effectEffect1Type = effectEffect1Type + "Duration: ";
                                if(addedDur < 1) {
                                    effectEffect1Type = effectEffect1Type + "1";
                                }else{
                                    effectEffect1Type = effectEffect1Type + (int)addedDur;
                                }
                            }
                            effectEffect1Type = effectEffect1Type+ " "+prefs.getString("e"+removalEffect+"durtype","");
                        }
                        // Longer names get smaller text with wider spacing: a 16 character name
                        // uses size 24 and spacing 2.1.
                        int textSize = 30;
                        float charSpacing = 1.5f;
                        if(effectName.length() > 18){
                            textSize = 22;
                            charSpacing = 2.3f;
                        }else if(effectName.length() > 14){
                            textSize = 24;
                            charSpacing = 2.1f;
                        }
                        else if(effectName.length() > 10){
                            textSize = 26;
                            charSpacing = 1.9f;
                        }
                        // Stat line size shrinks in steps from 28: over 14 characters 26, over 22
                        // 24, over 28 22, over 36 20.
                        int clarity = 28;
                        if(effectEffect1Type.length() > 36){
                            clarity = 20;
                        }else if(effectEffect1Type.length() > 28){
                            clarity = 22;
                        }
                        else if(effectEffect1Type.length() > 22){
                            clarity = 24;
                        }
                        else if(effectEffect1Type.length() > 14){
                            clarity = 26;
                        }
                        gameView.sprites[effectZ[i]].setText(0,effectName, Color.WHITE,textSize, StartScreen.fontSemibold,charSpacing,1.4f,0.5f);
                        gameView.sprites[effectZ[i]].setText(1,effectEffect1Type, Color.WHITE,clarity,StartScreen.fontSemibold,0.5f,1.4f,0.5f);
                        gameView.sprites[effectZ[i]].setDrawEnabled(true);
                        // The icon image name is also read from preferences, with a default when
                        // missing.
                        Bitmap effectGraphic = decoder.decodeResourceToSize(getResources().getIdentifier(prefs.getString("e"+removalEffect+"image", "effects_swiftness"), "drawable", StartScreen.packageName),Math.round(51 * uiScale),Math.round(51 * uiScale));
                        effectGraphic = bitmapScaler.scaleBitmapDp(effectGraphic,Math.round(51 * uiScale),Math.round(51 * uiScale),true);
                        gameView.sprites[effectIconZ[i]].replaceFrame(0,effectGraphic);
                        gameView.sprites[effectIconZ[i]].setDrawEnabled(true);
                        // Stops at the last of the 120 card slots.
                        if(i == effectZ.length-1){
                            break;
                        }
                    }
                    // Stacks live cards from y 50 with each card directly under the previous one;
                    // with 98 pixel cards they start at 50, 148 and 246.
                    for (int i = 0; i < activeEffectCount; i++) {
                        int holdY = 50;
                        for(int h = 0;h < i;h++){
                            holdY += gameView.sprites[effectZ[h]].getHeight2();
                        }
                        gameView.sprites[effectZ[i]].setPosition(gameView.sprites[effectZ[i]].getX(),holdY);
                        gameView.sprites[effectIconZ[i]].setPosition(gameView.sprites[effectIconZ[i]].getX(),holdY+effectOffsetY);
                    }

                    // Input is opened only after every card is in place.
                    setTouchFlags(false);

                    // With no effects, a hint is shown in the message popup for 5000 ms at 35
                    // percent of the screen height.
                    if(activeEffectCount == 0){
                        String suggestion;
                        suggestion = "By combining food in different ways, your dragon can unlock genetic traits that will be listed here.";
                        showMessage(suggestion,gameView.sprites[effectZ[0]].getX(),Math.round(StartScreen.screenHeight*0.35f),34,5000,true,1f);
                    }
                    loaded = true;
                }
            }
        }
    }
    // Updates the challenge countdown and hides the challenge popup once it runs out.
    private static class CountdownHandler extends Handler{
        /**
         * Held weakly so a pending countdown message does not keep a closed screen alive.
         */
        private final WeakReference<HomeEffects> effectsRef;

        public CountdownHandler(HomeEffects effects) {
            effectsRef = new WeakReference<HomeEffects>(effects);
        }

        @Override
        public void handleMessage(Message msg) {
            HomeEffects activity = effectsRef.get();
            if (activity == null) return;
            msg.getData().getString("trigger");
            // The view counts secondTimer in milliseconds; integer division rounds toward zero, so
            // 7400 shows 7 and any value from -999 to 999 shows 0.
            int timerValue = activity.gameView.secondTimer;
            int secondsLeft = timerValue/1000;
            if(timerValue < 0){
                activity.gameView.secondTimer = 0;
            }
            // Above 10 seconds the count is white, from 6 to 10 it uses a second colour and at 5
            // or less a third.
            if(secondsLeft > 10){
                activity.gameView.sprites[activity.guiIds[2]].setText(0, String.valueOf(secondsLeft), Color.WHITE,28, StartScreen.fontSemibold,0.5f,0.0f,0.0f);
            }else if(secondsLeft > 5){
                activity.gameView.sprites[activity.guiIds[2]].setText(0, String.valueOf(secondsLeft), 0xFFE1A31F,28, StartScreen.fontSemibold,0.5f,0.0f,0.0f);
            }else{
                activity.gameView.sprites[activity.guiIds[2]].setText(0, String.valueOf(secondsLeft), 0xFFE11F1F,28, StartScreen.fontSemibold,0.5f,0.0f,0.0f);
            }
            // Only a timer at or below -1000 gives a negative count; the popup then slides back
            // off the top and, unless a request is pending, polling resumes after 2 units.
            if(secondsLeft < 0){
                activity.gameView.spriteSorter.startFollow(activity.gameView.sprites[activity.guiIds[0]],0,2,40);
                activity.gameView.spriteSorter.startWithPace(activity.gameView.sprites[activity.guiIds[0]],-DensityUtil.toPx(10)-activity.gameView.sprites[activity.guiIds[0]].getScaledHeight(1,1),40);
                activity.gameView.spriteSorter.startFollow(activity.gameView.sprites[activity.guiIds[1]],0,2,40);
                activity.gameView.spriteSorter.startWithPace(activity.gameView.sprites[activity.guiIds[1]],-DensityUtil.toPx(10)-activity.gameView.sprites[activity.guiIds[0]].getScaledHeight(1,1),40);
                activity.gameView.spriteSorter.startFollow(activity.gameView.sprites[activity.guiIds[2]],0,2,40);
                activity.gameView.spriteSorter.startWithPace(activity.gameView.sprites[activity.guiIds[2]],-DensityUtil.toPx(10)-activity.gameView.sprites[activity.guiIds[0]].getScaledHeight(1,1),40);
                if(!activity.pvpClient.pendingRequest) {
                    activity.pvpClient.resetRequest("Request");
                    activity.pvpClient.addGameLog();
                    activity.pvpClient.delayRequests(2.0f,true);
                }
            }
        }
    }
    /**
     * Receives the server connection's results as a "trigger" string: _pvpmonitor results concern
     * incoming challenges, _pvpresponse results answer this player's accept or decline, and a FAIL
     * part marks a failed request.
     */
    private static class TriggerHandler extends Handler{
        private final WeakReference<HomeEffects> effectsRef;
        public TriggerHandler(HomeEffects effects) {
            effectsRef = new WeakReference<HomeEffects>(effects);
        }

        @Override
        public void handleMessage(Message msg) {
            HomeEffects activity = effectsRef.get();
            if (activity == null) return;

            String actionType = msg.getData().getString("trigger");
            Log.v("Trigger:",actionType);
            // On success, a timeout or ERROR result means nothing arrived and polling continues; a
            // _CHALLENGED result opens the popup; either way the pending flag is cleared
            // afterwards.
            if(actionType.contains("_pvpmonitor")){
                if(!actionType.contains("FAIL")){

                    String pvpUserResult = activity.pvpClient.pvpMonitorResult;
                    if((String.valueOf(pvpUserResult).contains("timeout"))||(String.valueOf(pvpUserResult).equals("ERROR"))){

                        activity.pvpClient.resetRequest("Request");
                        activity.pvpClient.addGameLog();
                        // Polling is quicker while the screen is active: delay 2 when active, 2
                        // plus 3, so 5, otherwise.
                        float slowerP = 1;
                        if(activity.screenActive){
                            slowerP = 0;
                        }
                        activity.pvpClient.delayRequests(2+3*slowerP,true);

                    }else if(String.valueOf(pvpUserResult).contains("_CHALLENGED")){
                        // Fields are pulled from the result text by name; the _TIMER value becomes
                        // the view's countdown and must be an integer string.
                        Log.v("someone challenged you!","true");
                        activity.soundPlayer.play(activity.soundPlayer.soundChallenge, 0.7f);
                        String pvpResult = String.valueOf(activity.pvpClient.pvpMonitorResult);
                        String pvpUser = FieldParser.getFieldValue(pvpResult,"_USERNAME",0);
                        String pvpDifficulty = FieldParser.getFieldValue(pvpResult,"_DIFFICULTY",0);
                        String pvpType = FieldParser.getFieldValue(pvpResult,"_TYPE",0);
                        String pvpTimer = FieldParser.getFieldValue(pvpResult,"_TIMER",0);
                        activity.gameView.secondTimer = Integer.valueOf(pvpTimer);
                        activity.gameView.sprites[activity.guiIds[0]].setText(2, "", 0xFFE11F1F,26, StartScreen.fontSemibold,0.4f,1.4f,0.035f);
                        // Arena challenges show a difficulty line; friendly ones name the
                        // challenger; other types leave the earlier lines unchanged.
                        if(String.valueOf(pvpType).equals("arena")){
                            activity.gameView.sprites[activity.guiIds[0]].setText(0, "Challenger from the Arena!", Color.WHITE,26, StartScreen.fontSemibold,0.4f,1.4f,0.035f);
                            activity.gameView.sprites[activity.guiIds[0]].setText(1, "Difficulty: "+pvpDifficulty, Color.WHITE,26, StartScreen.fontSemibold,0.4f,1.4f,0.035f);
                        }else if(String.valueOf(pvpType).equals("friendly")){
                            activity.gameView.sprites[activity.guiIds[0]].setText(0, pvpUser+" challenges you to a duel!", Color.WHITE,26, StartScreen.fontSemibold,0.4f,1.4f,0.035f);
                        }
                        activity.gameView.sprites[activity.guiIds[2]].setText(0, pvpTimer, Color.WHITE,28, StartScreen.fontSemibold,0.5f,0.0f,0.0f);
                        // All three popup sprites slide to y 0 together so the bet and countdown
                        // labels stay on the popup.
                        activity.gameView.spriteSorter.startFollow(activity.gameView.sprites[activity.guiIds[0]],0,1,40);
                        activity.gameView.spriteSorter.startWithPace(activity.gameView.sprites[activity.guiIds[0]],0,40);
                        activity.gameView.spriteSorter.startFollow(activity.gameView.sprites[activity.guiIds[1]],0,1,40);
                        activity.gameView.spriteSorter.startWithPace(activity.gameView.sprites[activity.guiIds[1]],0,40);
                        activity.gameView.spriteSorter.startFollow(activity.gameView.sprites[activity.guiIds[2]],0,1,40);
                        activity.gameView.spriteSorter.startWithPace(activity.gameView.sprites[activity.guiIds[2]], 0, 40);
                    }
                    activity.pvpClient.setPending(false);
                }else {

                    // Authentication failures are retried, with the same slower delay when
                    // inactive, until requestRetries reaches 5, after which pending is cleared and
                    // polling stops; client and server failures are retried without such a limit
                    // here.
                    if ((String.valueOf(activity.pvpClient.authResult).equals("AUTHENTICATION_FAILED"))&&(activity.pvpClient.requestRetries < 5)) {
                        activity.pvpClient.resetRequest("Request");
                        activity.pvpClient.addGameLog();
                        float slowerPvP = 1;
                        if(activity.screenActive){
                            slowerPvP = 0;
                        }
                        activity.pvpClient.delayRequests(2+3*slowerPvP,true);
                    }
                    else if ((String.valueOf(activity.pvpClient.authResult).equals("AUTHENTICATION_FAILED"))&&(activity.pvpClient.requestRetries >= 5)) {
                        activity.pvpClient.setPending(false);
                    }
                    else if (actionType.contains("FAIL_client")) {
                        activity.pvpClient.resetRequest("Request");
                        activity.pvpClient.addGameLog();
                        float slowerPvP = 1;
                        if(activity.screenActive){
                            slowerPvP = 0;
                        }
                        activity.pvpClient.delayRequests(2+3*slowerPvP,true);
                    }
                    else if (actionType.contains("FAIL_server")) {
                        activity.pvpClient.resetRequest("Request");
                        activity.pvpClient.addGameLog();
                        float slowerPvP = 1;
                        if (activity.screenActive) {
                            slowerPvP = 0;
                        }
                        activity.pvpClient.delayRequests(2+3*slowerPvP, true);
                    }
                }
            }else if(actionType.contains("_pvpresponse")){
                // Any successful answer first slides the popup away; what happens next depends on
                // the server's reply.
                if(!actionType.contains("FAIL")){
                    String pvpServerResult = String.valueOf(activity.pvpClient.pvpResponse);
                    Log.v("server got response","true");
                    Log.v("server got response",pvpServerResult);
                    activity.gameView.spriteSorter.startFollow(activity.gameView.sprites[activity.guiIds[0]],0,2,40);
                    activity.gameView.spriteSorter.startWithPace(activity.gameView.sprites[activity.guiIds[0]],-DensityUtil.toPx(10)-activity.gameView.sprites[activity.guiIds[0]].getScaledHeight(1,1),40);
                    activity.gameView.spriteSorter.startFollow(activity.gameView.sprites[activity.guiIds[1]],0,2,40);
                    activity.gameView.spriteSorter.startWithPace(activity.gameView.sprites[activity.guiIds[1]],-DensityUtil.toPx(10)-activity.gameView.sprites[activity.guiIds[0]].getScaledHeight(1,1),40);
                    activity.gameView.spriteSorter.startFollow(activity.gameView.sprites[activity.guiIds[2]],0,2,40);
                    activity.gameView.spriteSorter.startWithPace(activity.gameView.sprites[activity.guiIds[2]], -DensityUtil.toPx(10) - activity.gameView.sprites[activity.guiIds[0]].getScaledHeight(1,1), 40);
                    // While the battle is being created, a waitingforbattle request is sent after
                    // 1.5 units and input stays locked, because the return skips the unlock at the
                    // end.
                    if (String.valueOf(pvpServerResult).equals("creatingbattle")) {
                        activity.pvpClient.resetRequest("Request");
                        activity.pvpClient.addPvpResponse("waitingforbattle");
                        activity.pvpClient.delayRequests(1.5f,true);
                        return;
                    } else if(String.valueOf(pvpServerResult).equals("created")){
                        // Once the battle exists, the screen moves to the battle screen; polling
                        // and the input unlock below still run.
                        Log.v("server got response","battle created");
                        activity.pvpClient.delayRequests(3.0f,true);
                        activity.openActivity(Battle.class,1,"LOADBATTLE");
                    } else {
                        // declined and timeout replies only change the logged text; all
                        // non-creating replies fall through to resume polling and unlock input.
                        if(String.valueOf(pvpServerResult).equals("declined")){
                            pvpServerResult = "decline";
                            Log.v("server got response",pvpServerResult);
                        }else if(String.valueOf(pvpServerResult).equals("timeout")){
                            pvpServerResult = "timeout!";
                            Log.v("server got response",pvpServerResult);
                        }
                    }
                    activity.pvpClient.resetRequest("Request");
                    activity.pvpClient.addGameLog();
                    activity.pvpClient.delayRequests(3.0f,true);
                    activity.setTouchFlags(false);
                }else{
                    // A failed response is resent with declineAction after a delay; after 5
                    // authentication failures input is unlocked and pending cleared instead.
                    if((String.valueOf(activity.pvpClient.authResult).equals("AUTHENTICATION_FAILED"))&&(activity.pvpClient.requestRetries < 5)){
                        activity.pvpClient.resetRequest("Request");
                        activity.pvpClient.addPvpResponse(activity.pvpClient.declineAction);
                        float slowerPvP = 1;
                        if (activity.screenActive) {
                            slowerPvP = 0;
                        }
                        activity.pvpClient.delayRequests(2+3*slowerPvP, true);
                    }else if((String.valueOf(activity.pvpClient.authResult).equals("AUTHENTICATION_FAILED"))&&(activity.pvpClient.requestRetries >= 5)){
                        activity.setTouchFlags(false);
                        activity.pvpClient.setPending(false);
                    }else if (actionType.contains("FAIL_client")) {
                        activity.pvpClient.resetRequest("Request");
                        activity.pvpClient.addPvpResponse(activity.pvpClient.declineAction);
                        float slowerPvP = 1;
                        if (activity.screenActive) {
                            slowerPvP = 0;
                        }
                        activity.pvpClient.delayRequests(2+3*slowerPvP, true);
                    }
                    else if (actionType.contains("FAIL_server")) {
                        activity.pvpClient.resetRequest("Request");
                        activity.pvpClient.addPvpResponse(activity.pvpClient.declineAction);
                        float slowerPvP = 1;
                        if (activity.screenActive) {
                            slowerPvP = 0;
                        }
                        activity.pvpClient.delayRequests(2+3*slowerPvP, true);
                    }
                }
            }
        }
    }

    /**
     * Fills popup 0 from selectedEffect; resetHeight runs before the frame is placed so the border
     * fits the new text height.
     */
    public void showSelectedEffect(){
        gameView.sprites[popupIds[0]].clearText();
        gameView.sprites[popupIds[0]].setText(0,selectedEffect.getName(), 0xFFF7E5A6,30, StartScreen.fontSemibold,0.4f,1.4f,0.035f);
        gameView.sprites[popupIds[0]].setText(1,selectedEffect.getLevelLabel(), Color.WHITE,24, StartScreen.fontSemibold,1f,1.4f,0.035f);
        gameView.sprites[popupIds[0]].setText(2,selectedEffect.getInfo(), Color.WHITE,24,StartScreen.fontSemibold,1f,1.4f,0.035f);
        gameView.sprites[popupIds[0]].resetHeight();
        gameView.sprites[popupIds[0]].setDrawEnabled(true);
        positionFrame(popupIds[0],0);
        // For a flagged effect whose key, minus its first character, is in activeEffectsMap, a
        // second popup 16 dp below the first shows the stored level and duration, both truncated
        // to whole numbers.
        if(selectedEffect.isFlagged()){
            gameView.setSpriteSize(popupIds[3],gameView.sprites[popupIds[0]].getX(),gameView.sprites[popupIds[0]].getY()+gameView.sprites[popupIds[0]].getHeight2()+Math.round(StartScreen.screenDensityDpi/160.0f*16));
            if(activeEffectsMap.containsKey(selectedEffect.getKey().substring(1))){
                float[] dataEntries = activeEffectsMap.get(selectedEffect.getKey().substring(1));
                int currentLevel = (int)dataEntries[0];
                int addedDur = (int)dataEntries[1];
                gameView.sprites[popupIds[3]].clearText();
                gameView.sprites[popupIds[3]].setText(0,"(Currently Active)", 0xFF8AE1EE,30, StartScreen.fontSemibold,0.4f,1.4f,0.035f);
                gameView.sprites[popupIds[3]].setText(1,"" + selectedEffect.getName(), 0xFFF7E5A6,30, StartScreen.fontSemibold,1f,1.4f,0.035f);
                gameView.sprites[popupIds[3]].setText(2,"Level: "+currentLevel, Color.WHITE,24, StartScreen.fontSemibold,1f,1.4f,0.035f);
                gameView.sprites[popupIds[3]].setText(3,"Duration: "+addedDur, Color.WHITE,24, StartScreen.fontSemibold,1f,1.4f,0.035f);
                gameView.sprites[popupIds[3]].resetHeight();
                gameView.sprites[popupIds[3]].setDrawEnabled(true);
                positionFrame(popupIds[3],3);
            }
        }

    }

    /**
     * With sprite true the text goes into popup 8 with frame 4; otherwise the errorMessage
     * TextView is used. Both start scheduler trigger 1 with durationMilli.
     */
    private void showMessage(String message, int x,int y,int size,int durationMilli,boolean sprite,float spaceB){
        if(sprite){
            gameView.sprites[popupIds[8]].setPosition(x,y);
            gameView.sprites[popupIds[8]].setText(0,message, Color.WHITE,size, StartScreen.fontPrimitive,spaceB,1.4f,0.035f);
            gameView.sprites[popupIds[8]].resetHeight();
            gameView.sprites[popupIds[8]].setCentered(0, true);
            gameView.sprites[popupIds[8]].setDrawEnabled(true);
            // Trigger 1 is handled by CommandHandler, which hides popup 8 and its frame.
            serverClient.setTrigger(1, durationMilli);
            positionFrame(popupIds[8],4);
        }else{
            findViewById(R.id.errorMessage).setX(x);
            findViewById(R.id.errorMessage).setY(y);
            ((TextView)findViewById(R.id.errorMessage)).setText(message);
            ((TextView)findViewById(R.id.errorMessage)).setTextSize(size);
            ((TextView)findViewById(R.id.errorMessage)).setTextColor(0xFFB43004);
            findViewById(R.id.errorMessage).setVisibility(View.VISIBLE);
            serverClient.setTrigger(1,durationMilli);
        }
    }
    /**
     * Moves two views in a loop: positions arrive in tenths of a pixel, so 123 places a view at
     * 12.3.
     */
    private static class ViewPosHandler extends Handler{
        private final WeakReference<HomeEffects> effectsRef;
        public ViewPosHandler(HomeEffects effects) {
            effectsRef = new WeakReference<HomeEffects>(effects);
        }
        @Override
        public void handleMessage(Message msg) {
            HomeEffects activity = effectsRef.get();
            if (activity == null) return;
            Bundle bundle = msg.getData();
            int[] newBundleArrayX = bundle.getIntArray("CurrentViewPosX");
            int[] newBundleArrayY = bundle.getIntArray("CurrentViewPosY");
            for(int i=0;i<2;i++){
                if(activity.slideViews[i] != null) {
                    activity.slideViews[i].setX((float) newBundleArrayX[i] / 10.0f);
                    activity.slideViews[i].setY((float) newBundleArrayY[i] / 10.0f);
                    if(i == 1){
                        // When a view has moved fully past the left edge (x below minus its
                        // width), it is placed right after the other view with 5 pixels of overlap
                        // and the animator is told, so the pair keeps cycling; with view 0 1000
                        // wide at 40, view 1 goes to 1035.
                        if((float) newBundleArrayX[1] / 10.0f < activity.slideViews[1].getWidth() * -1){
                            float setPos = (float) newBundleArrayX[0] / 10.0f + activity.slideViews[0].getWidth() -5.0f;
                            activity.slideViews[1].setX(setPos);
                            activity.slideAnimator.setPosition(1,setPos,0);
                        }
                    }else if(i == 0){
                        if((float) newBundleArrayX[0] / 10.0f < activity.slideViews[0].getWidth() * -1){
                            float setPos = (float) newBundleArrayX[1] / 10.0f + activity.slideViews[1].getWidth()-5.0f;
                            activity.slideViews[0].setX(setPos);
                            activity.slideAnimator.setPosition(0,setPos,0);
                        }
                    }
                }
            }
        }
    }
    // Hides popups when the scheduler's timed triggers fire.
    private static class CommandHandler extends Handler {
        private final WeakReference<HomeEffects> effectsRef;
        public CommandHandler(HomeEffects effects) {
            effectsRef = new WeakReference<HomeEffects>(effects);
        }
        @Override
        public void handleMessage(Message msg) {
            HomeEffects activity = effectsRef.get();
            if (activity == null) return;
            // The int trigger is turned into text and back; 1 hides the message popup, 2 hides the
            // effect popups, other values are ignored.
            String actionType = String.valueOf(msg.getData().getInt("trigger"));
            if(Integer.valueOf(actionType) == 1){
                activity.hideErrorPopup();
            }else if(Integer.valueOf(actionType) == 2){
                activity.hideEffectPopups();
            }
        }
    }

    /**
     * Frees the sound pool before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (soundPlayer != null) soundPlayer.pool.release();
        super.onDestroy();
    }

    /**
     * Stops input and workers as soon as the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        screenActive = false;
        touchHeld = false;
        if (serverClient != null) {
            serverClient.pause();
        }
        if (slideAnimator != null) {
            slideAnimator.pause();
        }
        if(gameView != null) {
           gameView.stopRunning();
        }
        // One 500 ms budget, slept in 10 ms steps, is shared by all three waits; if the view
        // thread needs 300 ms only 200 ms remain for the other two.
        int boatTimeDrift = 500;
        if (gameView != null) {
            while ((gameView.threadAlive) && (boatTimeDrift > 0)) {
                SystemClock.sleep(10);
                boatTimeDrift -= 10;
            }
        }
        if (serverClient != null) {
            while ((serverClient.running) && (boatTimeDrift > 0)) {
                SystemClock.sleep(10);
                boatTimeDrift -= 10;
            }
        }
        if (slideAnimator != null) {
            while ((slideAnimator.busy) && (boatTimeDrift > 0)) {
                SystemClock.sleep(10);
                boatTimeDrift -= 10;
            }
        }
        // Stop calls follow the waits so each worker has had time to leave its loop.
        if (serverClient != null) {
            serverClient.shutdown();
        }
        if (slideAnimator != null) {
            slideAnimator.stop();
        }
        if(gameView != null) {
            gameView.stopRenderLoop();
        }
        if((gameView != null)&&(gameView.getVisibility() == View.VISIBLE)){
            gameView.clearCanvas();
        }
        // Music fades to silence over 3 units instead of stopping abruptly.
        if(StartScreen.soundManager!=null) {
            StartScreen.soundManager.fadeVolume("music", 3.0f, 0.0f, false);
        }
        super.onPause();
    }
    /**
     * Full exit used by the close button and by regaining focus after a transition: halts all
     * workers, waits for them, drops queued handler messages and frees the bitmaps before
     * finishing.
     */
    private void shutdown(){
        screenActive = false;
        if((pvpClient != null)) {
            pvpClient.halt();
        }
        if((slideAnimator != null)) {
            slideAnimator.pause();
            slideAnimator.pause();

        }
        if((gameView != null)) {
            gameView.resume();

            gameView.stopRunning();

        }
        if((serverClient != null)) {
            serverClient.pause();
        }
        // Waits share a 1000 ms budget, spent in 10 ms steps across the connection, view,
        // scheduler and animator in that order.
        int boatTimeDrift = 1000;
        if((pvpClient != null)){
            while(((pvpClient.running)||(pvpClient.channel.running))&&(boatTimeDrift > 0)){
                SystemClock.sleep(10);
                boatTimeDrift-=10;
            }
        }
        if((gameView != null)){
            while((gameView.threadAlive)&&(boatTimeDrift > 0)){
                SystemClock.sleep(10);
                boatTimeDrift-=10;
            }
        }
        if((serverClient != null)){
            while((serverClient.running)&&(boatTimeDrift > 0)){
                SystemClock.sleep(10);
                boatTimeDrift-=10;
            }
        }
        if((slideAnimator != null)){
            while((slideAnimator.busy)&&(boatTimeDrift > 0)){
                SystemClock.sleep(10);
                boatTimeDrift-=10;
            }
        }
        // Only messages with what code 1 are removed from each handler.
        commandHandler.removeMessages(1);
        triggerHandler.removeMessages(1);
        countdownHandler.removeMessages(1);
        viewPosHandler.removeMessages(1);
        if((slideAnimator != null)) {
            slideAnimator.release();
        }
        if((serverClient != null)) {

            serverClient.pause();
        }
        if((gameView != null)) {
            gameView.pauseLoop();
        }
        if((pvpClient != null)) {
            pvpClient.stopAndPause();
        }
        // Bitmaps are recycled only after the waits above, and resetState then clears loaded so a
        // later visit rebuilds everything.
        gameView.recycleBitmaps();
        resetState();
        finish();
    }
    /**
     * Back is ignored; the screen is left only through the close button or a transition to another
     * screen.
     */
    @Override
    public void onBackPressed() {
    }
    /**
     * Only records the orientation; the new value takes effect in onCreate of the next recreated
     * instance.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            landscape = false;
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        }
    }
    /**
     * Hands off to another screen: slides the challenge popup away, stops and waits for every
     * worker, frees the bitmaps and starts the target with the given mode as an extra, expecting a
     * result.
     */
    protected void openActivity(Class<?> destinationClass,int requestCode,String type) {
        gameView.spriteSorter.startFollow(gameView.sprites[guiIds[0]], 0, 2, 40);
        gameView.spriteSorter.startWithPace(gameView.sprites[guiIds[0]], -DensityUtil.toPx(10) - gameView.sprites[guiIds[0]].getScaledHeight(1, 1), 40);
        gameView.spriteSorter.startFollow(gameView.sprites[guiIds[1]], 0, 2, 40);
        gameView.spriteSorter.startWithPace(gameView.sprites[guiIds[1]], -DensityUtil.toPx(10) - gameView.sprites[guiIds[0]].getScaledHeight(1, 1), 40);
        gameView.spriteSorter.startFollow(gameView.sprites[guiIds[2]], 0, 2, 40);
        gameView.spriteSorter.startWithPace(gameView.sprites[guiIds[2]], -DensityUtil.toPx(10) - gameView.sprites[guiIds[0]].getScaledHeight(1, 1), 40);
        // A running countdown with no request in flight is cancelled and polling rescheduled after
        // 2 units.
        if((gameView.secondTimer > 0)&&(!pvpClient.pendingRequest)) {
            gameView.secondTimer = 0;
            pvpClient.delayRequests(2.0f,true);
        }
        // Clearing screenActive blocks touches and future focus-driven loading while the workers
        // wind down.
        screenActive = false;
        slideAnimator.pause();
        slideAnimator.pause();
        serverClient.pause();
        pvpClient.halt();
        gameView.stopRunning();
        // Waits share a 1000 ms budget in 10 ms steps, the same as in shutdown.
        int boatTimeDrift = 1000;
        if((pvpClient != null)){
            while(((pvpClient.running)||(pvpClient.channel.running))&&(boatTimeDrift > 0)){
                SystemClock.sleep(10);
                boatTimeDrift-=10;
            }
        }
        if((gameView != null)){
            while((gameView.threadAlive)&&(boatTimeDrift > 0)){
                SystemClock.sleep(10);
                boatTimeDrift-=10;
            }
        }
        if((serverClient != null)){
            while((serverClient.running)&&(boatTimeDrift > 0)){
                SystemClock.sleep(10);
                boatTimeDrift-=10;
            }
        }
        if((slideAnimator != null)){
            while((slideAnimator.busy)&&(boatTimeDrift > 0)){
                SystemClock.sleep(10);
                boatTimeDrift-=10;
            }
        }
        slideAnimator.pause();

        slideAnimator.stop();
        serverClient.shutdown();
        pvpClient.suspend();
        // A fresh 1000 ms budget is used for the second wait after the connection is suspended.
        boatTimeDrift = 1000;
        gameView.stopRenderLoop();
        if((pvpClient != null)){
            while(((pvpClient.running)||(pvpClient.channel.running))&&(boatTimeDrift > 0)){
                SystemClock.sleep(10);
                boatTimeDrift-=10;
            }
        }
        gameView.recycleBitmaps();
        // With finishing set, onResume leaves the view stopped and the next focus gain calls
        // shutdown instead of loading.
        finishing = true;
        Intent intent = new Intent(this, destinationClass);
        intent.putExtra("mode", type);
        if(pvpClient != null){
            pvpClient.requestRetries = 0;
        }
        // Retries are reset before leaving so the next screen starts counting authentication
        // failures from 0.
        startActivityForResult(intent, requestCode);
    }
}
