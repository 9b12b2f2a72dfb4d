package com.melvirex.dragonoverseer;

import com.google.gson.Gson;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.melvirex.dragonoverseer.billing.BillingHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * This screen feeds the dragon and shows its active effect panels. Server replies reach it through
 * FeedHandler.
 */
public class HomeFeed extends Activity implements BillingHelper.BillingListener {

    static boolean active = true;

    public static boolean started;

    boolean dirty = false;

    InventoryGrid inventoryGrid;

    InventoryGrid feedGrid;

    String[] feedArgs;

    BitmapScaler bitmapScaler;

    int pageIndex;

    InventoryItem movingItem;

    InventoryItem effectsPanel;

    InventoryItem extraItem;

    ColorMatrixColorFilter grayFilter;

    int effectCount;
    int lastEffectCount;

    /**
     * The size 20 matches choiceSlots and buffIconIds. The parse loop fills at most that many
     * entries.
     */
    DragonInfo[] effects = new DragonInfo[20];

    public volatile boolean stopped = false;

    volatile boolean running2 = true;

    volatile boolean touchDown = false;
    volatile boolean dragging = false;
    volatile boolean dropping = false;

    boolean menuOpen = false;
    boolean notesOpen = false;

    ServerConnection serverRequest;

    SoundPlayer animator;

    ActivityScheduler actionHandler;

    int backgroundId;
    int dragonIndex;
    int closeButtonId;
    int effectZ;

    int touchIndex = 0;
    int tapCount = 0;

    int[] slotIndices = new int[5];

    String mode = "Choose";
    String feedTitle = "";
    String feedText = "";

    int rowOffset = 0;

    /**
     * This is overwritten by the "feedslots" value on FEEDDATA. It also sets how many feed grid
     * cells the failure path walks.
     */
    int backgroundVariant = 4;
    int berrySound = 42;
    int droppedCount = 0;

    boolean includeNotes = false;
    boolean animating = false;

    int[] buttonSlots = new int[15];
    int[] choiceSlots = new int[20];
    int[] buffIconIds = new int[20];
    int[] popupIds = new int[10];

    int[][] cellGrid;

    float hungerPercent;
    float fadeAlpha;

    int[][] cellIds;

    HashMap<String, float[]> activeEffects;

    Bitmap[][] effectBitmaps;

    int[] gridSize;

    /**
     * FeedHandler holds the activity only through a weak reference, so queued replies do not keep
     * the activity alive.
     */
    private static class FeedHandler extends Handler {
        private final WeakReference<HomeFeed> feedRef;

        @Override
        public void handleMessage(Message inputMessage) {
            HomeFeed feed = feedRef.get();
            String url = inputMessage.getData().getString("trigger");

            if (feed.actionHandler != null) {
                // Trigger 20 is cleared on every reply. Each retry branch arms it again after
                // queuing its resend.
                feed.actionHandler.clearTrigger(20);
            }

            if (feed.customView != null) {
                if (feed.customView.sprites[feed.selectedSlot] != null) {
                    feed.customView.sprites[feed.selectedSlot].setDrawEnabled(false);
                }
            }

            // Replies are told apart only by substrings of the "trigger" text, so the order of
            // these tests matters. A failed purchase reply contains both "_PURCHASE" and "FAIL",
            // so the purchase branch has to be tested before the general "FAIL" branch.
            if (url.contains("_PURCHASE")) {
                if (url.contains("FAIL")) {
                    // Authentication failures are resent while requestRetries is below 5. From 5
                    // retries on, the pending flag is cleared and the user is sent to login.
                    if (String.valueOf(feed.serverRequest.authResult).equals("AUTHENTICATION_FAILED") && feed.serverRequest.requestRetries < 5) {

                        feed.serverRequest.resetRequest("Request");
                        feed.serverRequest.addCommand("PURCHASE");
                        feed.serverRequest.addPurchase(feed.serverRequest.purchases);
                        // The retry delay grows with the number of retries. Retries 0 gives 0.2
                        // and retries 4 gives 2.0.
                        feed.serverRequest.delayRequests(0.2f + 0.45f * feed.serverRequest.requestRetries, true);
                        feed.setLocked(true);
                        return;
                    } else if (String.valueOf(feed.serverRequest.authResult).equals("AUTHENTICATION_FAILED") && feed.serverRequest.requestRetries >= 5) {
                        feed.serverRequest.setPending(false);
                        // onPause is called directly before leaving for login.
                        feed.onPause();
                        AppRestarter.restartApp(feed);
                        return;
                    } else if (url.contains("FAIL_client")) {

                        feed.serverRequest.resetRequest("Request");
                        feed.serverRequest.addCommand("PURCHASE");
                        feed.serverRequest.addPurchase(feed.serverRequest.purchases);

                        // "FAIL_client_broken" also contains "FAIL_client", so it can only be
                        // checked inside the client branch. It gets the shorter 0.5 delay, and
                        // other client failures get 1.5.
                        if (url.contains("FAIL_client_broken")) {

                            feed.serverRequest.delayRequests(0.5f, true);
                        } else {
                            feed.serverRequest.delayRequests(1.5f, true);
                        }

                        feed.setLocked(true);
                        return;
                    } else if (url.contains("FAIL_server")) {
                        feed.serverRequest.setPending(false);
                    } else {
                        // Any other purchase failure returns here, which leaves the request
                        // pending and the lock state unchanged.
                        return;
                    }
                } else {
                    boolean movedOn = true;

                    // A success reply can still mark single purchases as "failed". Any one of them
                    // causes the whole purchase list to be resent.
                    for (int s = 0; s < feed.serverRequest.purchaseResults.length; s++) {
                        if (String.valueOf(feed.serverRequest.purchaseResults[s][1]).equals("failed")) {

                            feed.serverRequest.resetRequest("Request");
                            feed.serverRequest.addCommand("PURCHASE");
                            feed.serverRequest.addPurchase(feed.serverRequest.purchases);
                            feed.serverRequest.delayRequests(0.2f + 0.45f * feed.serverRequest.requestRetries, true);
                            feed.setLocked(true);
                            movedOn = false;
                            break;
                        }
                    }

                    if (!movedOn) {
                        return;
                    }

                    feed.animator.play(feed.animator.clickSound, 0.8f);
                    feed.serverRequest.setPending(false);
                    feed.customView.sprites[feed.popupIds[2]].setDrawEnabled(false);
                    feed.hideGroup(2);
                }
                // This point is reached only after a full purchase success or a "FAIL_server"
                // reply.
                feed.setLocked(false);
            } else if (url.contains("FAIL")) {
                if (url.contains("FEEDDATA")) {
                    if (String.valueOf(feed.serverRequest.authResult).equals("AUTHENTICATION_FAILED") && feed.serverRequest.requestRetries < 5) {
                        feed.serverRequest.resetRequest("Request");
                        feed.serverRequest.addCommand("FEEDDATA");
                        feed.serverRequest.addItemsQuery();
                        feed.serverRequest.addInventorySlotsQuery();
                        feed.serverRequest.addActiveEffects();
                        feed.serverRequest.addMaturityQuery();
                        feed.serverRequest.addMoodQuery();
                        feed.serverRequest.delayRequests(0.2f + 0.45f * feed.serverRequest.requestRetries, true);
                        feed.actionHandler.setTrigger(20, 0);
                    } else if (String.valueOf(feed.serverRequest.authResult).equals("AUTHENTICATION_FAILED") && feed.serverRequest.requestRetries >= 5) {
                        feed.serverRequest.setPending(false);
                        feed.onPause();
                        AppRestarter.restartApp(feed);
                    } else if (url.contains("FAIL_client")) {
                        feed.serverRequest.resetRequest("Request");
                        feed.serverRequest.addCommand("FEEDDATA");
                        feed.serverRequest.addItemsQuery();
                        feed.serverRequest.addInventorySlotsQuery();
                        feed.serverRequest.addActiveEffects();
                        feed.serverRequest.addMaturityQuery();
                        feed.serverRequest.addMoodQuery();
                        if (url.contains("FAIL_client_broken")) {
                            feed.serverRequest.delayRequests(0.5f, true);
                        } else {
                            feed.serverRequest.delayRequests(1.5f, true);
                        }
                        feed.actionHandler.setTrigger(20, 0);
                    } else if (url.contains("FAIL_server")) {
                        feed.serverRequest.setPending(false);
                    }
                } else if (url.contains("UPDATEEFFECTS")) {
                    Log.v("Failed to get results from:", "updateEffects");
                    feed.serverRequest.setPending(false);
                    feed.setLocked(false);
                } else if (url.contains("UPDATEANDCLOSE")) {
                    if (String.valueOf(feed.serverRequest.authResult).equals("AUTHENTICATION_FAILED") && feed.serverRequest.requestRetries < 5) {
                        // The resend is rebuilt from the current state. Notes are added only when
                        // includeNotes is set, and page names only when animating is set.
                        SharedPreferences settings = feed.getSharedPreferences("StoredInfo", 0);
                        String itemNotes = settings.getString("itemnotes1", "");
                        String paperNode = settings.getString("pagenames", "NONE");
                        feed.serverRequest.resetRequest("Request");
                        feed.serverRequest.addCommand("UPDATEANDCLOSE");
                        feed.serverRequest.addItemsUpdate(feed.inventoryGrid.itemCodes, feed.droppedCount);
                        feed.serverRequest.addReplaceEffects(feed.feedText);
                        if (feed.includeNotes) {
                            feed.serverRequest.setItemNotes(itemNotes);
                        }
                        if (feed.animating) {
                            feed.serverRequest.setPageNames(paperNode);
                        }
                        feed.serverRequest.delayRequests(0.2f + 0.45f * feed.serverRequest.requestRetries, true);
                        feed.actionHandler.setTrigger(20, 0);
                    } else if (String.valueOf(feed.serverRequest.authResult).equals("AUTHENTICATION_FAILED") && feed.serverRequest.requestRetries >= 5) {
                        feed.serverRequest.setPending(false);
                        feed.onPause();
                        AppRestarter.restartApp(feed);
                    } else if (url.contains("FAIL_client")) {
                        SharedPreferences settings = feed.getSharedPreferences("StoredInfo", 0);
                        String itemNotes = settings.getString("itemnotes1", "");
                        String paperNode = settings.getString("pagenames", "NONE");
                        feed.serverRequest.resetRequest("Request");
                        feed.serverRequest.addCommand("UPDATEANDCLOSE");
                        feed.serverRequest.addItemsUpdate(feed.inventoryGrid.itemCodes, feed.droppedCount);
                        feed.serverRequest.addReplaceEffects(feed.feedText);
                        if (feed.includeNotes) {
                            feed.serverRequest.setItemNotes(itemNotes);
                        }
                        if (feed.animating) {
                            feed.serverRequest.setPageNames(paperNode);
                        }
                        if (url.contains("FAIL_client_broken")) {
                            feed.serverRequest.delayRequests(0.5f, true);
                        } else {
                            feed.serverRequest.delayRequests(1.5f, true);
                        }
                        feed.actionHandler.setTrigger(20, 0);
                    } else if (url.contains("FAIL_server")) {
                        feed.serverRequest.setPending(false);
                        feed.setLocked(false);
                    }
                } else if (url.contains("FEEDDRAGON")) {
                    if (String.valueOf(feed.serverRequest.authResult).equals("AUTHENTICATION_FAILED") && feed.serverRequest.requestRetries < 5) {
                        feed.serverRequest.resetRequest("Request");
                        feed.serverRequest.addCommand("FEEDDRAGON");
                        // The "_retry" suffix is added when the reply carries "_retry" or is a
                        // broken client failure.
                        if (url.contains("_retry")) {
                            feed.serverRequest.requestBody += "_retry";
                        } else if (url.contains("FAIL_client_broken")) {
                            feed.serverRequest.requestBody += "_retry";
                        }

                        feed.serverRequest.addFeed(feed.inventoryGrid.itemCodes, feed.feedArgs, feed.droppedCount);
                        feed.serverRequest.delayRequests(0.2f + 0.45f * feed.serverRequest.requestRetries, true);
                        feed.actionHandler.setTrigger(20, 0);
                    } else if (url.contains("FAIL_client")) {
                        feed.serverRequest.resetRequest("Request");
                        feed.serverRequest.addCommand("FEEDDRAGON");
                        if (url.contains("_retry")) {
                            feed.serverRequest.requestBody += "_retry";
                        } else if (url.contains("FAIL_client_broken")) {
                            feed.serverRequest.requestBody += "_retry";
                        }

                        feed.serverRequest.addFeed(feed.inventoryGrid.itemCodes, feed.feedArgs, feed.droppedCount);

                        if (url.contains("FAIL_client_broken")) {
                            feed.serverRequest.delayRequests(0.5f, true);
                        } else {
                            // Client failures of this request wait 1.0, not the 1.5 used by the
                            // other requests.
                            feed.serverRequest.delayRequests(1.0f, true);
                        }

                        feed.actionHandler.setTrigger(20, 0);
                    } else {

                        feed.mode = "Choose";

                        // This walks the feed grid two columns wide, row by row. With
                        // backgroundVariant 4 it visits [0][0], [0][1], [1][0] and [1][1], and it
                        // filters every item whose quality is not 0.
                        int x = 0;
                        int y = 0;
                        for (int r = 1; r <= feed.backgroundVariant; r++) {

                            if (feed.feedGrid.items[y][x].getQuality() != 0) {
                                feed.grayFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(0.0f);
                                feed.customView.sprites[feed.feedGrid.items[y][x].getSlotId()].setColorFilterAll(feed.grayFilter);
                            }

                            x += 1;
                            x %= 2;
                            if (x == 0) {
                                y += 1;
                            }
                        }

                        feed.serverRequest.setPending(false);
                        feed.setLocked(false);
                    }
                }
            } else if (url.contains("NOTALLOWED")) {
                feed.serverRequest.setPending(false);
                feed.setLocked(false);
                // A not-allowed reply to UPDATEANDCLOSE still closes everything after unlocking.
                if (url.contains("UPDATEANDCLOSE")) {

                    feed.stopAll();

                }
            } else if (url.contains("FEEDDATA")) {
                feed.cellIds = feed.serverRequest.itemTable;

                feed.hungerPercent = NumberRounder.round(feed.serverRequest.moodValues[0], 2);

                SharedPreferences settings = feed.getSharedPreferences("StoredInfo", 0);

                // Both counts default to 0 when the key is missing, and that forces the re-query
                // below.
                feed.backgroundVariant = settings.getInt("feedslots", 0);
                feed.berrySound =  settings.getInt("inventoryslotstotal", 0);

                feed.activeEffects =  feed.serverRequest.activeEffects;

                // A stored slot count of 0, which is also the default when the key is missing,
                // starts a maturity-only re-query after 2.0 delay. The view stays hidden until
                // both counts are non-zero.
                if (feed.backgroundVariant == 0 || feed.berrySound == 0) {
                    feed.serverRequest.resetRequest("Request");
                    feed.serverRequest.addCommand("FEEDDATA");
                    feed.serverRequest.addMaturityQuery();
                    feed.serverRequest.delayRequests(2.0f, true);
                    feed.actionHandler.setTrigger(20, 0);
                    return;
                }

                feed.serverRequest.setPending(false);

                feed.findViewById(com.melvirex.dragonoverseer.full.R.id.HomeFeedCustomView).setVisibility(View.VISIBLE);

                feed.setupGraphics();

            } else if (url.contains("FEEDDRAGON")) {
                feed.droppedCount = 0;
                ImageLoader bitmapLoader = new ImageLoader();

                SharedPreferences settings = feed.getSharedPreferences("StoredInfo", 0);

                // feedResults holds three parts: [0] is the effects text, [1] is the title that
                // lists the keys being replaced, and [2] is the field text holding the HUNGER
                // values.
                String newEffects = feed.serverRequest.feedResults[0];
                feed.feedTitle = feed.serverRequest.feedResults[1];

                String hungerBase = FieldParser.getFieldValue(feed.serverRequest.feedResults[2], "HUNGER", 0);
                String hungerIncr = FieldParser.getFieldValue(feed.serverRequest.feedResults[2], "HUNGER", 1);

                feed.hungerPercent = Float.valueOf(hungerBase);
                feed.fadeAlpha = Float.valueOf(hungerIncr);

                String digits = "";

                if (hungerIncr.length() < 2) {
                    digits = ".00";
                } else if (hungerIncr.length() < 4) {
                    digits = "0";
                }

                feed.customView.sprites[feed.buttonSlots[8]].setText(0, feed.hungerPercent + "%", Color.rgb(247, 229, 166), 34, StartScreen.fontSemibold, 2.2f, 0, 0.175f);
                feed.customView.sprites[feed.buttonSlots[8]].setText(1, "-" + feed.fadeAlpha + digits, Color.rgb(54, 209, 76), 28, StartScreen.fontSemibold, 0, 0, 0.38f);

                // Effect "107" loses one from values[1] on each feeding and is dropped once that
                // value reaches 0 or below.
                if (feed.activeEffects.containsKey("107")) {
                    float[] values = feed.activeEffects.get("107");
                    values[1] -= 1;
                    feed.activeEffects.remove("107");

                    if (values[1] > 0) {
                        feed.activeEffects.put("107", values);
                    }
                }

                // The effects text starts with a two-digit count, so "03#..." gives 3. A text
                // shorter than two characters or with a non-numeric start throws here.
                feed.effectCount = Integer.valueOf(newEffects.substring(0, 2));

                Log.v("Number of Effecfts:", String.valueOf(feed.effectCount));
                feed.lastEffectCount = feed.effectCount;

                Log.v("Replace Effects: ", String.valueOf(feed.feedTitle));

                // All choice panels and icons are parked at the same start position, offset by the
                // width of buttonSlots[0]. That is the same offset the slide-in below uses.
                int startXCoor = (StartScreen.screenWidth + feed.customView.sprites[feed.buttonSlots[0]].getWidth2()) - feed.customView.sprites[feed.choiceSlots[0]].getWidth2();
                for (int p = 0; p < feed.choiceSlots.length; p++) {

                    feed.customView.sprites[feed.choiceSlots[p]].setPosition(startXCoor, Math.round( StartScreen.screenHeight));

                    feed.customView.sprites[feed.buffIconIds[p]].setPosition(startXCoor + feed.cellWidth, Math.round( StartScreen.screenHeight) + feed.cellHeight);
                }

                for (int e = 0; e < feed.effectCount; e++) {

                    feed.customView.spriteSorter.setOnScreen(feed.choiceSlots[e], true);
                    feed.customView.spriteSorter.setOnScreen(feed.buffIconIds[e], true);

                    // Next entry: #key:level:effect:weight:
                    int startVar = newEffects.indexOf("#") + 1;
                    int endVar = newEffects.indexOf(":", startVar);
                    String effectKey = newEffects.substring(startVar, endVar);

                    startVar = endVar + 1;
                    endVar = newEffects.indexOf(":", startVar);
                    int theLevel = Integer.valueOf(newEffects.substring(startVar, endVar));

                    startVar = endVar + 1;
                    endVar = newEffects.indexOf(":", startVar);
                    float theEffect = Float.valueOf(newEffects.substring(startVar, endVar));

                    startVar = endVar + 1;
                    endVar = newEffects.indexOf(":", startVar);
                    float theWeight = Float.valueOf(newEffects.substring(startVar, endVar));

                    newEffects = newEffects.substring(endVar + 1);

                    // A weight above 10000 marks the entry as locked. At exactly 10000 the entry
                    // is not locked, and the duration number below is still left out because that
                    // test is weight < 10000.
                    final boolean permEffect = theWeight > 10000;

                    feed.effects[e] = new DragonInfo(feed, effectKey);

                    feed.effects[e].setLevel(theLevel);
                    feed.effects[e].setRank(feed.choiceSlots[e]);
                    feed.effects[e].setCount(feed.buffIconIds[e]);
                    feed.effects[e].setSlot(e);
                    feed.effects[e].setFlagged(false);

                    // The fourth field goes to setValue and the third field goes to setWeight, so
                    // the setter names do not follow the field order of the entry.
                    feed.effects[e].setValue(theWeight);
                    feed.effects[e].setLocked(permEffect);
                    feed.effects[e].setWeight(theEffect);

                    Bitmap tempBitmap = feed.effectBitmaps[0][0];

                    String effectRaw = "effect_background";
                    int bgPos = 0;
                    // The first character of the key picks the rarity row of effectBitmaps: '1'
                    // gives 0, '2' gives 1 and '3' gives 2. Any other character keeps row 0 and
                    // the plain "effect_background" name.
                    if (String.valueOf(effectKey.charAt(0)).equals("1")) {
                        effectRaw = effectRaw + "_common";
                        bgPos = 0;
                    } else if (String.valueOf(effectKey.charAt(0)).equals("2")) {
                        effectRaw = effectRaw + "_uncommon";
                        bgPos = 1;
                    } else if (String.valueOf(effectKey.charAt(0)).equals("3")) {
                        effectRaw = effectRaw + "_rare";
                        bgPos = 2;
                    }

                    /////////// Effect Panels
                    if (feed.feedTitle.contains("#" + feed.effects[e].getKey().substring(1))) {
                        feed.effects[e].setFlagged(true);

                        if (feed.effects[e].isLocked()) {
                            effectRaw = effectRaw + "_fail";
                            // In effectBitmaps, columns 0 to 4 cache the level panels, column 5
                            // the "_fail" panel and column 6 the "_replace" panel. Each one is
                            // decoded once and then reused. At dimAlpha 0.8 this panel is 240 x 98
                            // dp.
                            if (feed.effectBitmaps[bgPos][5] == null) {
                                Bitmap bitmap = bitmapLoader.
                                        decodeResourceScaled(feed.getResources().getIdentifier(effectRaw, "drawable", StartScreen.packageName), DensityUtil.toPx(Math.round(300 * feed.dimAlpha)), DensityUtil.toPx(Math.round(123 * feed.dimAlpha)));

                                Bitmap scaledBitmap = feed.bitmapScaler.scaleBitmapDp(bitmap, Math.round(300 * feed.dimAlpha), Math.round(123 * feed.dimAlpha), true);

                                feed.effectBitmaps[bgPos][5] = scaledBitmap;
                            }

                            tempBitmap = feed.effectBitmaps[bgPos][5];

                        } else {
                            effectRaw = effectRaw + "_replace";

                            if (feed.effectBitmaps[bgPos][6] == null) {
                                Bitmap bitmap = bitmapLoader.
                                        decodeResourceScaled(feed.getResources().getIdentifier(effectRaw, "drawable", StartScreen.packageName), DensityUtil.toPx(Math.round(300 * feed.dimAlpha)), DensityUtil.toPx(Math.round(123 * feed.dimAlpha)));

                                Bitmap scaledBitmap = feed.bitmapScaler.scaleBitmapDp(bitmap, Math.round(300 * feed.dimAlpha), Math.round(123 * feed.dimAlpha), true);

                                feed.effectBitmaps[bgPos][6] = scaledBitmap;
                            }

                            tempBitmap = feed.effectBitmaps[bgPos][6];

                        }

                        feed.customView.sprites[feed.choiceSlots[e]].replaceFrame(0, tempBitmap);

                        feed.customView.sprites[feed.choiceSlots[e]].resetFrameSize(0);

                        feed.grayFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(-255.0f);
                        feed.customView.sprites[feed.buffIconIds[e]].setColorFilterAll(feed.grayFilter);

                    } else {
                        // The array order is {level, weight, effect, 0}. Only a weight above 0
                        // adds or overwrites the stored entry, and a weight of 0 or less leaves
                        // any existing entry for the key in place.
                        float[] tempArray = {theLevel, theWeight, theEffect, 0};

                        if (tempArray[1] > 0) {
                            if (feed.activeEffects.containsKey(effectKey)) {
                                feed.activeEffects.remove(effectKey);
                            }
                            feed.activeEffects.put(effectKey, tempArray);
                        }

                        int levelPos;
                        // Level tiers are as follows: above 80 is "_5", 56-80 is "_4", 36-55 is
                        // "_3", 16-35 is "_2", and 15 or below is "_1". Level 40 gives "_3" and
                        // column 2.
                        if (feed.effects[e].level > 80) {
                            effectRaw = effectRaw + "_5";
                            levelPos = 4;

                        } else if (feed.effects[e].level > 55) {
                            effectRaw = effectRaw + "_4";
                            levelPos = 3;
                        } else if (feed.effects[e].level > 35) {
                            effectRaw = effectRaw + "_3";
                            levelPos = 2;
                        } else if (feed.effects[e].level > 15) {
                            effectRaw = effectRaw + "_2";
                            levelPos = 1;
                        } else {
                            effectRaw = effectRaw + "_1";
                            levelPos = 0;
                        }

                        // Level panels are shorter than the replace and fail panels. At dimAlpha
                        // 0.8 they are 240 x 78 dp, not 240 x 98.
                        if (feed.effectBitmaps[bgPos][levelPos] == null) {
                            Bitmap bitmap = bitmapLoader.
                                    decodeResourceScaled(feed.getResources().getIdentifier(effectRaw, "drawable", StartScreen.packageName), DensityUtil.toPx(Math.round(300 * feed.dimAlpha)), DensityUtil.toPx(Math.round(98 * feed.dimAlpha)));

                            Bitmap scaledBitmap = feed.bitmapScaler.scaleBitmapDp(bitmap, Math.round(300 * feed.dimAlpha), Math.round(98 * feed.dimAlpha), true);

                            feed.effectBitmaps[bgPos][levelPos] = scaledBitmap;
                        }

                        tempBitmap = feed.effectBitmaps[bgPos][levelPos];

                        feed.customView.sprites[feed.choiceSlots[e]].replaceFrame(0, tempBitmap);

                        feed.customView.sprites[feed.choiceSlots[e]].resetFrameSize(0);

                        ColorMatrixColorFilter colorFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(0.0f);
                        feed.customView.sprites[feed.buffIconIds[e]].setColorFilterAll(colorFilter);

                    }

                    String effectName = settings.getString("e" + effectKey + "name", "Name Not Found");
                    String effectDesc = settings.getString("e" + effectKey + "stat1type", "Null") + ": ";
                    // Only positive values get a "+", since negative values carry their own sign
                    // and 0 gets none.
                    if (theEffect > 0) {
                        effectDesc += "+";
                    }

                    // It's an int
                    if ((theEffect - Math.round(theEffect)) == 0) {
                        // For example, 3.0 prints as "3" and 2.5 prints as "2.5".
                        effectDesc += String.valueOf(Math.round(theEffect));

                    } else {
                        effectDesc += theEffect;
                    }
                    effectDesc += settings.getString("e" + effectKey + "stat1modtype", "") + " ";

                    // The duration text appears only when the stored "dur" value is above 0. The
                    // number shown is at least 1, so a weight of 0.4 shows 1.
                    if (Float.valueOf(settings.getFloat("e" + effectKey + "dur", 0.0f)) > 0) {
                        if (theWeight < 10000) {
                            effectDesc += "Duration: ";
                            effectDesc += Math.max(1, (int) theWeight);
                        }
                        effectDesc += " " + settings.getString("e" + effectKey + "durtype", "");
                    }

                    int effectFontSize = 30;
                    float resizeSpacing = 1.5f;
                    // Longer names get a smaller font. A 16-character name uses 24, which becomes
                    // 19 at dimAlpha 0.8.
                    if (effectName.length() > 18) {
                        effectFontSize = 22;
                        resizeSpacing = 2.3f;
                    } else if (effectName.length() > 14) {
                        effectFontSize = 24;
                        resizeSpacing = 2.1f;
                    } else if (effectName.length() > 10) {
                        effectFontSize = 26;
                        resizeSpacing = 1.9f;
                    }

                    effectFontSize = Math.round(effectFontSize * feed.dimAlpha);
                    resizeSpacing = resizeSpacing * feed.dimAlpha;

                    int descFontSize = 28;

                    // A description of 30 characters uses 22, which becomes 18 at dimAlpha 0.8.
                    if (effectDesc.length() > 36) {
                        descFontSize = 20;
                    } else if (effectDesc.length() > 28) {
                        descFontSize = 22;
                    } else  if (effectDesc.length() > 22) {
                        descFontSize = 24;
                    } else if (effectDesc.length() > 14) {
                        descFontSize = 26;
                    }

                    descFontSize = Math.round(descFontSize * feed.dimAlpha);
                    feed.customView.sprites[feed.choiceSlots[e]].setText(0, effectName, Color.WHITE, effectFontSize, StartScreen.fontSemibold, resizeSpacing, 1.4f, 0.5f);
                    feed.customView.sprites[feed.choiceSlots[e]].setText(1, effectDesc, Color.WHITE, descFontSize, StartScreen.fontSemibold, 0.5f, 1.4f, 0.5f);
                    feed.customView.sprites[feed.choiceSlots[e]].setDrawEnabled(true);

                    feed.customView.sprites[feed.buffIconIds[e]].setImage(settings.getString("e" + effectKey + "image", "effects_swiftness"));
                    feed.customView.sprites[feed.buffIconIds[e]].setAllSizeDp(Math.round(51 * feed.dimAlpha), Math.round(51 * feed.dimAlpha));
                    feed.customView.sprites[feed.buffIconIds[e]].setDrawEnabled(true);
                    // Entries stop after the last choice slot, so at most 20 are shown. A count of
                    // 25 still fills only slots 0 to 19 and the effects array.
                    if (e == feed.choiceSlots.length - 1) {
                        break;
                    }
                }

                // activeEffects is written under "activeeffects" with commit, which writes
                // synchronously. Its result is not checked.
                Gson converter = new Gson();
                String json = converter.toJson(feed.activeEffects);
                SharedPreferences.Editor edits = settings.edit();
                edits.putString("activeeffects", json);
                edits.commit();
                feed.actionHandler.setTrigger(3, 0.5f);

                int subrace = settings.getInt("patterntype", 1);
                settings.getInt("race", 1);

                int startFrame = feed.customView.sprites[feed.dragonIndex].getCurrentFrame();

                // A common frame of -1 skips the layer restart. Layers 1 and 3 are restarted only
                // when patterntype is above 0.
                if (startFrame > -1) {
                    feed.customView.sprites[feed.dragonIndex].setFrameFlag(0, -1, startFrame, false);

                    if (subrace > 0) {
                        feed.customView.sprites[feed.dragonIndex].setFrameFlag(1, -1, startFrame, false);
                    }

                    feed.customView.sprites[feed.dragonIndex].setFrameFlag(2, -1, startFrame, false);

                    if (subrace > 0) {
                        feed.customView.sprites[feed.dragonIndex].setFrameFlag(3, -1, startFrame, false);
                    }
                }

                feed.animator.play(feed.animator.feedSound, 0.50f);

                feed.customView.sprites[feed.backgroundId].setDrawEnabled(true);

                // Slide the visible sprites in
                for (int o = 0; o < feed.customView.sprites.length; o++) {
                    // The close button, effectZ, buttonSlots 8 and 9, and the first three
                    // slotIndices are left out of the slide-in.
                    if (o != feed.closeButtonId && o != feed.effectZ && o != feed.buttonSlots[8] && o != feed.buttonSlots[9] && o != feed.slotIndices[0] && o != feed.slotIndices[1] && o != feed.slotIndices[2]) {
                        if (feed.customView.sprites[o] != null && feed.customView.sprites[o].isDrawing()) {
                            feed.customView.spriteSorter.setOnScreen(o, true);
                            feed.customView.spriteSorter.startFollow(feed.customView.sprites[o], 2, 0, 15);
                            feed.customView.spriteSorter.startAtSpriteX(feed.customView.sprites[o], feed.customView.sprites[o].getX() - feed.customView.sprites[feed.buttonSlots[0]].getWidth2());
                        }
                    }
                }

                feed.serverRequest.setPending(false);
                feed.setLocked(false);
            } else if (url.contains("UPDATEEFFECTS")) {
                feed.serverRequest.setPending(false);
                feed.setLocked(false);
            } else if (url.contains("UPDATEANDCLOSE")) {
                feed.serverRequest.setPending(false);
                feed.stopAll();
            }
        }
    }

    float offsetX = 0;
    float scrollY = 0;

    float dragonProgress = 0;

    float scale = 1.0f;

    /**
     * This scales panel sizes and font sizes. For example, a 300 dp panel width becomes 240.
     */
    float dimAlpha = 0.8f;

    int selectedSlot;

    int cellWidth;
    int cellHeight;

    int originX;

    FullCustomView customView;

    View[] errorViews;

}
