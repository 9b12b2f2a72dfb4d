package com.melvirex.dragonoverseer;

import com.google.gson.Gson;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import com.melvirex.dragonoverseer.billing.BillingHelper;
import com.melvirex.dragonoverseer.full.R;
import java.lang.reflect.Type;
import java.util.HashMap;

// Touch handling for the feed screen: pressing, dragging and releasing items, the page and
// effect buttons, and the feeding and note-editing flows.
public class HomeFeed extends Activity implements BillingHelper.BillingListener {
    /**
     * Only debugMode is read by the touch handler. It is one of the two flags that must both be
     * set before any touch is handled.
     */
    static boolean active = true;
    public static boolean debugMode;
    int touchDownTime;
    InventoryGrid inventoryGrid;
    int touchMoveTime;
    int touchUpTime;
    InventoryGrid feedGrid;
    String[] feedArgs;
    ServerConnection backgroundLoader;
    BitmapFactory.Options decodeOptions;
    int pageAreaWidth;
    BitmapScaler bitmapScaler;
    int pageAreaHeight;
    AnimatedSprite firstSprite;
    int pageAreaX;
    AnimatedSprite dragonSprite;
    int pageAreaY;
    InventoryItem movingItem;
    InventoryItem effectsPanel;
    InventoryItem targetItem;
    DragonInfo effectItem;
    ImageView backgroundImage;
    boolean dragging;
    int dragSpriteId;
    ColorMatrixColorFilter grayFilter;
    int pageIndex;
    int effectCount;
    int effectsTimer;
    ServerConnection serverRequest;
    Activity activityContext;
    BillingHelper adLoader;
    SoundPlayer animator;
    ActivityScheduler actionHandler;
    int busyId;
    int dragonIndex;
    int closeButtonId;
    int effectZ;
    int layoutWidth;
    int layoutHeight;
    int skinPattern;
    int dragonRace;
    boolean dirty = false;
    public volatile boolean running = false;
    /**
     * running2 means "this event is still unclaimed". Each event handler sets it to true, then
     * runs its stages in order, and the first stage that claims the touch clears it so later
     * stages skip. Stage order therefore decides which target wins when sprites overlap.
     */
    volatile boolean running2 = true;
    /**
     * Set on ACTION_DOWN and cleared at the end of ACTION_UP. While it is true, further
     * ACTION_DOWN events are ignored, which keeps a second finger from restarting a gesture.
     */
    volatile boolean paused = false;
    volatile boolean busy2 = false;
    volatile boolean finished = false;
    boolean pendingUpdate = false;
    boolean hasNotes = false;
    /**
     * offsetX and scrollY hold the press position in raw screen coordinates. Release tests compare
     * against them: within 25 px in choose mode and within 12 dp in feed mode, both with a limit
     * of 150 ms.
     */
    float offsetX = 0.0F;
    float scrollY = 0.0F;
    float dragonProgress = 0.0F;
    float lastTouchY = 0.0F;
    float scale = 1.0F;
    /**
     * dimAlpha scales the effect background bitmaps. The value 0.8 gives 240 × 78 dp, since 300 ×
     * 0.8 = 240 and 98 × 0.8 = 78.4, which rounds to 78.
     */
    float dimAlpha = 0.8F;
    int panelX = 0;
    int[] slotIndices = new int[5];
    /**
     * "Choose" lets the user arrange the inventory and feed slots. "Feed" is entered by a valid
     * press of the feed button and left through that button again once the panel has finished
     * sliding.
     */
    String mode = "Choose";
    /**
     * feedText collects "#"-prefixed keys of accepted effects. It is sent as the replace-effects
     * part of UPDATEEFFECTS or UPDATEANDCLOSE and is emptied after UPDATEEFFECTS.
     */
    String feedText = "";
    int noteCount = 0;
    DragonInfo[] effects = new DragonInfo[20];
    int activeSlots = 0;
    int maxItems = 0;
    /**
     * This is the number of feed slots walked when building feedArgs and when clearing the feed
     * grid. The walk covers two columns per row, so the value must not exceed 2 × feedGrid.rows.
     * The default of 4 covers the 2 × 2 basic slots.
     */
    int backgroundVariant = 4;
    int berrySound = 42;
    /**
     * dragCount is the row of the "Choose Page" list under the finger: 0 is the blank top row, 1
     * to 5 are pages pageListOffset + 1 to pageListOffset + 5, and 6 is the blank bottom row.
     */
    int dragCount = 0;
    /**
     * This is the first page shown in the page list minus one. Release on the blank rows keeps it
     * within 0 to getPageCount() - 5, so with 8 pages the list can show pages 1–5 up to pages 4–8.
     */
    int pageListOffset = 0;
    int lastX = 0;
    /**
     * This counts items removed through "Confirm Drop". It is sent with both FEEDDRAGON and
     * UPDATEANDCLOSE.
     */
    int droppedCount = 0;
    /**
     * True only while an item sprite is being dragged. It is set once the move threshold is passed
     * and cleared on the drop release.
     */
    boolean hasPendingSelection = false;
    /**
     * True while the "Choose Page" list has the current gesture. The move handler then highlights
     * rows, and the release handler resolves the move or scroll.
     */
    boolean expanded = false;
    /**
     * Set by a press on a non-empty slot whose item is not flagged. It is cleared when a drag
     * starts or at the end of the release, so a release that still sees it was a press without a
     * drag.
     */
    boolean inTransition = false;
    volatile boolean cancelled = false;
    volatile boolean effectsOpen = false;
    boolean includeNotes = false;
    boolean animating = false;
    int[] buttonSlots = new int[15];
    int[] berryViewIds = new int[20];
    int[] choiceSlots = new int[20];
    int[] buffIconIds = new int[20];
    int[] popupIds = new int[10];
    float fadeAlpha;
    HashMap<String, float[]> activeEffects;
    /**
     * pressedRow and pressedColumn are the grid position of the pressed item. They are used after
     * the release to clear, swap or upgrade that slot, in whichever grid effectsPanel came from.
     */
    int pressedColumn;
    int pressedRow;
    /**
     * This is a cache of effect backgrounds indexed by rarity column (0–2) and strength band
     * (0–4). Each bitmap is decoded on first use, so the array needs at least 3 × 5 cells.
     */
    Bitmap[][] effectBitmaps;
    FullCustomView customView;

    /**
     * A single listener type serves every registered view. Behaviour splits first by mode
     * ("Choose" or "Feed"), then by action. Every event is consumed (true is returned), even when
     * nothing handles it.
     */
    public class HomeTouchListener implements View.OnTouchListener {

        /**
         * Nothing is handled unless both debugMode and cancelled are true. Otherwise the event is
         * consumed without effect.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (debugMode && cancelled) {
                if (String.valueOf(mode).equals("Choose")) {
                    // Touches are only handled while the inventory panel rests in place
                    if (customView.sprites[buttonSlots[1]].getX() == panelX) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN && Boolean.valueOf(paused).equals(false)) {
                            paused = true;
                            running2 = true;
                            float x = event.getRawX();
                            float y = event.getRawY();
                            offsetX = x;
                            scrollY = y;
                            dragonProgress = x;
                            lastTouchY = y;
                            // The timestamps are truncated to int, but the differences taken later
                            // are still correct. Int subtraction wraps, so any gap under about 24
                            // days comes out exact, for example the 150 ms tap and 250 ms hover
                            // tests.
                            touchDownTime = (int) System.currentTimeMillis();
                            hideCloseButton();
                            // A press outside both popups closes them through hideFrameButtons. A
                            // press inside either one leaves them open so the release handler can
                            // act on the tapped line.
                            if (customView.sprites[popupIds[1]].containsPoint(Math.round(x), Math.round(y)) && customView.sprites[popupIds[1]].isDrawing()) {
                                // touching an open popup keeps the popups open
                            } else if (customView.sprites[popupIds[2]].containsPoint(Math.round(x), Math.round(y)) && customView.sprites[popupIds[2]].isDrawing()) {
                                // touching an open popup keeps the popups open
                            } else {
                                hideFrameButtons();
                            }
                            // A press inside frame 1 of the battle request dialog claims the
                            // touch. Its stepper, accept and decline areas act only on a short
                            // release.
                            if (customView.sprites[slotIndices[0]].hitsFrame(1, (int) x, (int) y, false)) {
                                running2 = false;
                            }
                            if (running2) {
                                if (customView.sprites[popupIds[1]].isDrawing() && customView.sprites[popupIds[1]].containsPoint(Math.round(x), Math.round(y))) {
                                    running2 = false;

                                    // Using a popup line clears trigger 2, which every popup
                                    // opening here arms with 3f.
                                    actionHandler.clearTrigger(2);

                                    int index = customView.sprites[popupIds[1]].getTextIndexAt(Math.round(x), Math.round(y));
                                    if (customView.sprites[popupIds[1]].getLabel().equals("pagemenu")) {
                                        if (index == 0) {
                                            // A nonzero counterO opens the page-name editor
                                            // directly. Zero shows the "Custom Item Notes &
                                            // Pagenames" unlock offer instead.
                                            getSharedPreferences("StoredInfo", 0);
                                            if (StartScreen.counterO.getInt(1) != 0) {
                                                setChildrenState(findViewById(R.id.changePageNamelayout), "Relative", false, true, true, false);
                                                findViewById(R.id.pagename).requestFocus();
                                                // The sprite view stops rendering and hides while
                                                // the native page-name layout is on screen. The save
                                                // handler hides the keyboard, shows the view again
                                                // and resumes it.
                                                customView.stopRenderLoop();
                                                customView.setVisibility(View.INVISIBLE);
                                                backgroundImage.setVisibility(View.INVISIBLE);
                                                for (int i = 0; i < buttonSlots.length; i++) {
                                                    if (customView.sprites[buttonSlots[i]] != null) {
                                                        customView.sprites[buttonSlots[i]].setDrawEnabled(false);
                                                    }
                                                }
                                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.toggleSoftInput(R.id.pagename, 1);

                                            } else {
                                                customView.sprites[popupIds[1]].setDrawEnabled(false);
                                                customView.sprites[popupIds[2]].setLabel("CustomNotesPagenames");
                                                // The unlock popup takes 60 % × 80 % of the screen
                                                // and is centred below. On a 1080 × 1920 screen that
                                                // is 648 × 1536 px.
                                                customView.sprites[popupIds[2]].setFrameSize(0, Math.round(StartScreen.screenWidth * 0.6f), Math.round(StartScreen.screenHeight * 0.8f));
                                                // Frame 2 holds the button of the notes offer and
                                                // frame 1 that of the sorting offer. Only the
                                                // matching one is made active.
                                                customView.sprites[popupIds[2]].setActive(1, false);
                                                customView.sprites[popupIds[2]].setActive(2, true);
                                                hideGroup(1);
                                                // This moves the recorded press origin to x = -100.
                                                // The release that ends this same press is then at
                                                // least 100 px from the origin, so unless 12 dp
                                                // exceeds that, it fails the tap test in the popup's
                                                // release handler. This keeps the finger lifting
                                                // inside the freshly centred popup from firing its
                                                // details or unlock action.
                                                offsetX = -100;
                                                hasNotes = false;
                                                customView.sprites[popupIds[2]].clearText();
                                                customView.sprites[popupIds[2]].setText(0, "Custom Item Notes & Pagenames", 0xfff7e5a6, 36, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                                customView.sprites[popupIds[2]].setText(1, "Enables you to add personal notes for each kind of food. A great tool to remember your findings. It also enables you to choose your own names for all inventory pages. [Click here for details]", 0xffffffff, 24, StartScreen.fontSemibold, 1.0f, 1.4f, 0.035f);
                                                customView.sprites[popupIds[2]].setText(2, " ", 0xffffffff, 30, StartScreen.fontSemibold, 1.5f, 15f, 0.035f);
                                                customView.sprites[popupIds[2]].setText(3, "Unlock Now", 0xffffd544, 40, StartScreen.fontSemibold, 0.5f, 1.4f, 0.035f);
                                                customView.sprites[popupIds[2]].setCentered(3, true);
                                                customView.sprites[popupIds[2]].resetHeight();
                                                int h = customView.sprites[popupIds[2]].lineOffsets[3] - customView.sprites[popupIds[2]].lineOffsets[2];
                                                customView.sprites[popupIds[2]].setFrameSize(2, Math.round(h * 1.54f), h);
                                                customView.sprites[popupIds[2]].setOffsetDirect(2, (customView.sprites[popupIds[2]].widths[0] - customView.sprites[popupIds[2]].widths[2]) / 2, customView.sprites[popupIds[2]].lineOffsets[2]);
                                                customView.sprites[popupIds[2]].setPosition((StartScreen.screenWidth / 2) - customView.sprites[popupIds[2]].getWidth2() / 2, (StartScreen.screenHeight / 2) - customView.sprites[popupIds[2]].getHeight2() / 2);
                                                customView.sprites[popupIds[2]].setDrawEnabled(true);
                                                positionHandles(popupIds[2], 2);

                                            }
                                        } else if (index == 1) {

                                            // A counterP value of 1 opens the sorting-style
                                            // chooser next to the page menu. Any other value shows
                                            // the sorting unlock offer.
                                            if (StartScreen.counterP.getInt(1) == 1) {

                                                customView.sprites[popupIds[2]].setLabel("Sorting Style");

                                                customView.sprites[popupIds[2]].setFrameSize(0, DensityUtil.toPx(100), DensityUtil.toPx(100));
                                                // The chooser is placed against the right edge of
                                                // the page menu, at the menu's top.
                                                customView.sprites[popupIds[2]].setPosition(customView.sprites[popupIds[1]].getX() + customView.sprites[popupIds[1]].getWidth2(), customView.sprites[popupIds[1]].getY());

                                                customView.sprites[popupIds[2]].clearText();
                                                customView.setSpriteText(popupIds[2], 0, "Style:", 0xffffffff, 34, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                                customView.setSpriteText(popupIds[2], 1, "Tight", 0xffffffff, 38, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                                                customView.setSpriteText(popupIds[2], 2, "Seperate", 0xffffffff, 38, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);

                                                customView.sprites[popupIds[2]].resetHeight();
                                                customView.sprites[popupIds[2]].setCentered(3, false);
                                                customView.sprites[popupIds[2]].setActive(1, false);
                                                customView.sprites[popupIds[2]].setActive(2, false);
                                                customView.sprites[popupIds[2]].setDrawEnabled(true);
                                                positionHandles(popupIds[2], 2);
                                                actionHandler.setTrigger(2, 3f);
                                            } else {

                                                customView.sprites[popupIds[1]].setDrawEnabled(false);
                                                customView.sprites[popupIds[2]].setLabel("Sorting Style");

                                                customView.sprites[popupIds[2]].setFrameSize(0, Math.round(StartScreen.screenWidth * 0.6f), Math.round(StartScreen.screenHeight * 0.8f));
                                                customView.sprites[popupIds[2]].setActive(1, true);
                                                customView.sprites[popupIds[2]].setActive(2, false);
                                                hideGroup(1);
                                                offsetX = -100;
                                                hasNotes = false;
                                                customView.sprites[popupIds[2]].clearText();
                                                customView.sprites[popupIds[2]].setText(0, "Automatic Item Sorting", 0xfff7e5a6, 36, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                                customView.sprites[popupIds[2]].setText(1, "Perfectly sort all items in your inventory by type, quality and rarity. Unlimited uses. [Click here for details]", 0xffffffff, 24, StartScreen.fontSemibold, 1.0f, 1.4f, 0.035f);
                                                customView.sprites[popupIds[2]].setText(2, " ", 0xffffffff, 30, StartScreen.fontSemibold, 1.5f, 15f, 0.035f);
                                                customView.sprites[popupIds[2]].setText(3, "Unlock Now", 0xffffd544, 40, StartScreen.fontSemibold, 0.5f, 1.4f, 0.035f);
                                                customView.sprites[popupIds[2]].setCentered(3, true);
                                                customView.sprites[popupIds[2]].resetHeight();
                                                int h = customView.sprites[popupIds[2]].lineOffsets[3] - customView.sprites[popupIds[2]].lineOffsets[2];
                                                customView.sprites[popupIds[2]].setFrameSize(1, Math.round(h * 1.54f), h);
                                                customView.sprites[popupIds[2]].setOffsetDirect(1, (customView.sprites[popupIds[2]].widths[0] - customView.sprites[popupIds[2]].widths[1]) / 2, customView.sprites[popupIds[2]].lineOffsets[2]);
                                                customView.sprites[popupIds[2]].setPosition((StartScreen.screenWidth / 2) - customView.sprites[popupIds[2]].getWidth2() / 2, (StartScreen.screenHeight / 2) - customView.sprites[popupIds[2]].getHeight2() / 2);
                                                customView.sprites[popupIds[2]].setDrawEnabled(true);
                                                positionHandles(popupIds[2], 2);

                                            }

                                        }

                                    } else if (customView.sprites[popupIds[1]].getLabel().equals("itemmenu") && index == 0) {
                                        // "Move to" acts on the press, not the release. The page
                                        // list opens while the finger is still down, so the same
                                        // finger can slide onto a row and lift there; the move
                                        // handler highlights the row and the release handler moves
                                        // the item.
                                        pageListOffset = 0;

                                        customView.sprites[popupIds[2]].clearText();
                                        customView.sprites[popupIds[2]].setLabel("Choose Page");
                                        customView.sprites[popupIds[2]].setFrameSize(0, DensityUtil.toPx(100), DensityUtil.toPx(100));
                                        customView.setSpriteText(popupIds[2], 0, " ", 0xffffffff, 30, StartScreen.fontSemibold, 2.0f, 1.4f, 0.035f);
                                        for (int g = 1; g <= 5; g++) {
                                            customView.setSpriteText(popupIds[2], g, inventoryGrid.getPageName(g), 0xffffffff, 36, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                        }
                                        customView.setSpriteText(popupIds[2], 6, " ", 0xffffffff, 30, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                        customView.sprites[popupIds[2]].resetHeight();
                                        // keep the page list inside the inventory panel
                                        if ((customView.sprites[popupIds[1]].getY() + customView.sprites[popupIds[2]].getHeight2()) > (customView.sprites[buttonSlots[0]].getHeight2() + customView.sprites[buttonSlots[0]].getY())) {
                                            customView.sprites[popupIds[2]].setPosition(customView.sprites[popupIds[1]].getX() + customView.sprites[popupIds[1]].getWidth2(), (customView.sprites[buttonSlots[0]].getHeight2() + customView.sprites[buttonSlots[0]].getY()) - customView.sprites[popupIds[2]].getHeight2());
                                        } else {
                                            customView.sprites[popupIds[2]].setPosition(customView.sprites[popupIds[1]].getX() + customView.sprites[popupIds[1]].getWidth2(), customView.sprites[popupIds[1]].getY());
                                        }
                                        customView.sprites[popupIds[2]].setCentered(3, false);
                                        customView.sprites[popupIds[2]].setActive(1, false);
                                        customView.sprites[popupIds[2]].setActive(2, false);
                                        customView.sprites[popupIds[2]].setDrawEnabled(true);

                                        // popupIds[5] sits on the list's top edge, and popupIds[6]
                                        // sits so that it ends at the list's bottom, using
                                        // popupIds[5]'s height for both.
                                        customView.sprites[popupIds[5]].setPosition(customView.sprites[popupIds[2]].getX(), customView.sprites[popupIds[2]].getY());
                                        customView.sprites[popupIds[6]].setPosition(customView.sprites[popupIds[2]].getX(), customView.sprites[popupIds[2]].getY() + customView.sprites[popupIds[2]].getHeight2() - customView.sprites[popupIds[5]].getHeight2());
                                        customView.sprites[popupIds[5]].setDrawEnabled(true);
                                        customView.sprites[popupIds[6]].setDrawEnabled(true);
                                        positionHandles(popupIds[2], 2);
                                        expanded = true;
                                    }

                                } else if (customView.sprites[popupIds[2]].isDrawing() && customView.sprites[popupIds[2]].containsPoint(Math.round(x), Math.round(y))) {
                                    running2 = false;
                                    if (customView.sprites[popupIds[2]].getTextIndexAt(Math.round(x), Math.round(y)) != -1
                                            && !customView.sprites[popupIds[2]].getLabel().equals("Set Page")
                                            && customView.sprites[popupIds[2]].getLabel() == "Choose Page") {
                                        actionHandler.clearTrigger(2);
                                        // The row is read at the list's x + 50, so only the
                                        // finger's y decides the row, even when the finger is
                                        // outside the list sideways. Rows 0 and 6 are the blank
                                        // top and bottom lines, and rows 1 to 5 are pages.
                                        dragCount = customView.sprites[popupIds[2]].getTextIndexAt(customView.sprites[popupIds[2]].getX() + 50, Math.round(event.getRawY()));
                                        expanded = true;
                                    }
                                }
                            }

                            // The feed grid is tested before the inventory grid, and the first
                            // slot containing the point wins.
                            if (running2) {
                                int index = 0;
                                for (int g = 0; g < feedGrid.rows; g++) {
                                    for (int i = 0; i < feedGrid.columns; i++) {
                                        if (customView.sprites[feedGrid.items[g][i].getSlotId()].containsPoint(Math.round(x), Math.round(y))) {
                                            running2 = false;
                                            effectsPanel = feedGrid.items[g][i];
                                            pressedRow = g;
                                            pressedColumn = i;
                                            offsetX = x;
                                            scrollY = y;
                                            index = 1;
                                            break;
                                        }
                                    }
                                    if (index != 0) {
                                        break;
                                    }
                                }

                                if (index == 0) {
                                    for (int g = 0; g < inventoryGrid.rows; g++) {
                                        for (int i = 0; i < inventoryGrid.columns; i++) {
                                            if (customView.sprites[inventoryGrid.items[g][i].getSlotId()].containsPoint(Math.round(x), Math.round(y))) {
                                                running2 = false;
                                                effectsPanel = inventoryGrid.items[g][i];
                                                // The category picks the sound played later on drag,
                                                // move and drop. An unknown category, or a feed-grid
                                                // item, leaves noteCount as it was.
                                                if (effectsPanel.getCategory().equals("Food - Fish")) {
                                                    noteCount = animator.fishSound;
                                                }
                                                if (effectsPanel.getCategory().equals("Food - Intrails")) {
                                                    noteCount = animator.intrailsSound;
                                                }
                                                if (effectsPanel.getCategory().equals("Food - Fruit")) {
                                                    noteCount = animator.fruitSound;
                                                }
                                                if (effectsPanel.getCategory().equals("Food - Meat")) {
                                                    noteCount = animator.meatSound;
                                                }
                                                if (effectsPanel.getCategory().equals("Food - Greens")) {
                                                    noteCount = animator.greensSound;
                                                }
                                                if (effectsPanel.getCategory().equals("Food - Berries")) {
                                                    noteCount = animator.berriesSound;
                                                }
                                                if (effectsPanel.getCategory().equals("Food - Egg")) {
                                                    noteCount = animator.eggSound;
                                                }
                                                pressedRow = g;
                                                pressedColumn = i;
                                                offsetX = x;
                                                scrollY = y;
                                                index = 1;
                                                break;
                                            }
                                        }
                                        if (index != 0) {
                                            break;
                                        }
                                    }
                                }

                                // Quality 0 marks an empty slot, because cleared slots are written
                                // with quality 0, so empty slots open no popup.
                                if (index != 0 && effectsPanel.getQuality() != 0) {
                                    if (String.valueOf(effectsPanel.getInventory()).equals("inventory")) {
                                        // The item popup goes at the panel's left edge for
                                        // inventory items and at its right edge for feed items.
                                        customView.setSpriteSize(popupIds[0], customView.sprites[buttonSlots[1]].getX(), customView.sprites[buttonSlots[1]].getY());
                                    } else {
                                        customView.setSpriteSize(popupIds[0], customView.sprites[buttonSlots[1]].getX() + customView.sprites[buttonSlots[1]].getWidth2(), customView.sprites[buttonSlots[1]].getY());
                                    }
                                    showItemPopup();
                                    // Flagged items still show the popup but can be neither
                                    // dragged nor given the item menu.
                                    if (!effectsPanel.isFlagged()) {
                                        inTransition = true;
                                    }
                                }
                            }

                            // Page buttons are matched by the touched view's id. Next works only
                            // below the last page, and previous only above page 1.
                            if (running2) {
                                int buttonId = view.getId();
                                switch (buttonId) {
                                    case R.id.buttonnextinventorypage:
                                        if (inventoryGrid.getCurrentPage() < inventoryGrid.getPageCount()) {
                                            showNumber(1);
                                        }
                                        break;
                                    case R.id.buttonpreviousinventorypage:
                                        if (inventoryGrid.getCurrentPage() > 1) {
                                            showNumber(-1);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            return true;
                        }
                        if (event.getAction() == MotionEvent.ACTION_MOVE && Boolean.valueOf(finished).equals(false)) {
                            touchMoveTime = (int) System.currentTimeMillis();

                            // start dragging the pressed item once the finger has moved far enough
                            if (Boolean.valueOf(inTransition)) {
                                // A drag starts once the finger moves a third of a berry slot's
                                // width on either axis. For a 150 px slot that is more than 50 px.
                                if (Math.abs(event.getRawX() - offsetX) > (customView.sprites[berryViewIds[0]].getWidth2() / 3) || Math.abs(event.getRawY() - scrollY) > (customView.sprites[berryViewIds[0]].getWidth2() / 3)) {
                                    inTransition = false;
                                    stopAll();
                                    // The drag always starts from effectsPanel, so later on
                                    // movingItem and effectsPanel name the same item.
                                    movingItem = effectsPanel;
                                    customView.setSpriteLabel(dragSpriteId, movingItem.getImage());
                                    customView.sprites[dragSpriteId].setDrawEnabled(true);
                                    // The source slot sprite stays hidden for the whole drag.
                                    // Every release path that does not move the item must
                                    // re-enable it, as the page-change branches below do.
                                    customView.sprites[effectsPanel.getSlotId()].setDrawEnabled(false);
                                    // stopAll runs before the drag sprite takes the item's rarity
                                    // frame count and replaces the slot sprite.
                                    animator.play(noteCount, 0.7f);

                                    hasPendingSelection = true;
                                }
                            }

                            if (Boolean.valueOf(hasPendingSelection).equals(true)) {
                                // The drag sprite is drawn one frame height above the finger so
                                // the finger does not cover it.
                                customView.sprites[dragSpriteId].setPosition(Math.round(event.getRawX()), Math.round(event.getRawY()) - customView.sprites[dragSpriteId].heights[0]);
                            }
                            // highlight the page under the finger in the page list
                            if (expanded && touchMoveTime - touchDownTime > 250) {
                                dragCount = customView.sprites[popupIds[2]].getTextIndexAt(customView.sprites[popupIds[2]].getX() + 50, Math.round(event.getRawY()));
                                if (dragCount >= 0 && dragCount <= 6) {

                                    if (dragCount == 0) {
                                        // The highlight covers the row under the finger. Row 0
                                        // spans from the list top to offset 1, and row n spans
                                        // from offset n to offset n + 1.
                                        customView.sprites[popupIds[7]].setAllSize(customView.sprites[popupIds[7]].getWidth2(), Math.round(customView.sprites[popupIds[2]].getLineOffset(dragCount + 1)));
                                        customView.sprites[popupIds[7]].setPosition(customView.sprites[popupIds[2]].getX(), customView.sprites[popupIds[2]].getY());
                                    } else if (dragCount >= 1 && dragCount <= 6) {
                                        customView.sprites[popupIds[7]].setAllSize(customView.sprites[popupIds[7]].getWidth2(), Math.round(customView.sprites[popupIds[2]].getLineOffset(dragCount + 1) - customView.sprites[popupIds[2]].getLineOffset(dragCount)));
                                        customView.sprites[popupIds[7]].setPosition(customView.sprites[popupIds[2]].getX(), (int) customView.sprites[popupIds[2]].getLineOffset(dragCount) + customView.sprites[popupIds[2]].getY());
                                    }
                                    customView.sprites[popupIds[7]].setText(0, customView.sprites[popupIds[2]].getText(dragCount), 0xffffffff, 36, StartScreen.fontSemibold, 0f, 1.4f, 0.035f);
                                    customView.sprites[popupIds[7]].setDrawEnabled(true);
                                }

                                // Triggers 5 and 6 are armed only if not already set, so resting
                                // on a blank row does not restart them. Hovering over a page row
                                // clears both.
                                if (dragCount == 0) {
                                    if (!actionHandler.isTriggerSet(5)) {
                                        actionHandler.setTrigger(5, 0.01f);
                                    }
                                } else if (dragCount == 6) {
                                    if (!actionHandler.isTriggerSet(6)) {
                                        actionHandler.setTrigger(6, 0.01f);
                                    }
                                } else if (dragCount >= 1 && dragCount <= 5) {
                                    pageIndex = 0;
                                    actionHandler.clearTrigger(5);
                                    actionHandler.clearTrigger(6);
                                }
                            }
                            return true;
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP && Boolean.valueOf(busy2).equals(false)) {

                            running2 = true;
                            touchUpTime = (int) System.currentTimeMillis();
                            stopAll();

                            // The drag sprite is hidden on every release, whatever the release
                            // then does.
                            customView.sprites[dragSpriteId].setDrawEnabled(false);
                            float x = event.getRawX();
                            float y = event.getRawY();
                            int touchX = (int) x;
                            int touchY = (int) y;

                            // tap on the battle request dialog
                            if (customView.sprites[slotIndices[0]].hitsFrame(1, touchX, touchY, false)) {
                                if (touchUpTime - touchDownTime < 150 && Math.abs(x - offsetX) < 25 && Math.abs(y - scrollY) < 25) {
                                    // Horizontal zones use the press x (offsetX), and vertical
                                    // zones use the release y. Stepper: left 40 % and top 26 %.
                                    // Accept: left 40 % and below 70 %. Decline: right of 60 % and
                                    // below 70 %. For a dialog at x = 100 that is 500 px wide, the
                                    // left zone is x < 300 and the right zone is x > 400.
                                    if (offsetX < (customView.sprites[slotIndices[0]].getX() + Math.round(customView.sprites[slotIndices[0]].getScaledWidth(1, 1) * 0.4f))) {
                                        if (y < (customView.sprites[slotIndices[0]].getY() + Math.round(customView.sprites[slotIndices[0]].getScaledHeight(1, 1) * 0.26f))) {
                                            int version = backgroundLoader.clientVersion;
                                            getSharedPreferences("StoredInfo", 0);
                                            // The stepper value stays within 0 to
                                            // counterM.getInt(1) + 3. With counterM at 2, the
                                            // limit is 5, so a step up from 5 only plays the full
                                            // sound and shows the limit text.
                                            int currentLimit = StartScreen.counterM.getInt(1) + 3;

                                            // A press on the right half of slotIndices[1] steps
                                            // up, and anywhere else in the stepper zone steps
                                            // down.
                                            if (offsetX > (customView.sprites[slotIndices[1]].getX() + (customView.sprites[slotIndices[1]].getWidth2() / 2))) {
                                                int previousVersion = version + 1;
                                                if (previousVersion > currentLimit) {
                                                    animator.play(animator.pageFullSound, 0.9f);
                                                    customView.sprites[slotIndices[0]].setText(2, "This is your dragons current limit.", 0xffffffff, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
                                                }
                                                if (previousVersion <= currentLimit && previousVersion >= 0) {
                                                    animator.play(animator.selectSound, 0.4f);
                                                    version = previousVersion;
                                                }

                                            } else {
                                                int previousVersion = version - 1;
                                                if (previousVersion <= currentLimit && previousVersion >= 0) {
                                                    animator.play(animator.deselectSound, 0.6f);
                                                    version = previousVersion;
                                                }

                                            }
                                            backgroundLoader.clientVersion = version;
                                            customView.sprites[slotIndices[1]].setText(0, String.valueOf(backgroundLoader.clientVersion), 0xffffffff, 26, StartScreen.fontSemibold, 0.5f, 0f, 0f);
                                        }
                                    }

                                    if (offsetX < (customView.sprites[slotIndices[0]].getX() + Math.round(customView.sprites[slotIndices[0]].getScaledWidth(1, 1) * 0.4f))) {
                                        if (y > (customView.sprites[slotIndices[0]].getY() + Math.round(customView.sprites[slotIndices[0]].getScaledHeight(1, 1) * 0.7f))) {
                                            Log.v("Pressed:", "accept");

                                            SharedPreferences settings2 = getSharedPreferences("StoredInfo", 0);
                                            int battlepoints = settings2.getInt("battlepoints", 0);
                                            int version = backgroundLoader.clientVersion;
                                            String refusal = null;
                                            // Accepting needs at least as many stored battle
                                            // points as the stepper value. A value of 0 instead
                                            // needs one whole unit in slot 1 of the "XXX" entry of
                                            // activeeffects.
                                            if (battlepoints >= version) {
                                                // a 0 BP battle uses up one fighting spirit
                                                if (version == 0) {
                                                    new HashMap<>();
                                                    Gson itemDetails = new Gson();
                                                    Type mapType = new HomeFeedStatsType(this).getType();
                                                    HashMap currentFxData = (HashMap) itemDetails.fromJson(settings2.getString("activeeffects", "{}"), mapType);
                                                    if (currentFxData.containsKey("XXX")) {
                                                        float[] storedValues = (float[]) currentFxData.get("XXX");
                                                        // For example, a stored 2.0 becomes 1.0 and the
                                                        // request goes out, while a stored 0.5 refuses.
                                                        // commit() writes synchronously, so the deduction is
                                                        // stored before the request is queued.
                                                        if (storedValues[1] >= 1.0f) {
                                                            storedValues[1] -= 1.0f;
                                                            currentFxData.remove("XXX");
                                                            currentFxData.put("XXX", storedValues);
                                                            SharedPreferences.Editor settingEdit = settings2.edit();
                                                            settingEdit.putString("activeeffects", itemDetails.toJson(currentFxData));
                                                            settingEdit.commit();
                                                        } else {
                                                            refusal = "0 BP requires fighting spirit.";
                                                        }
                                                    } else {
                                                        refusal = "0 BP requires fighting spirit.";
                                                    }
                                                }
                                            } else {
                                                refusal = "Not enough Battle Points.";
                                            }
                                            if (refusal == null) {
                                                animator.play(animator.confirmSound, 0.9f);
                                                backgroundLoader.resetRequest("Request");
                                                backgroundLoader.addPvpResponse("accept");
                                                backgroundLoader.queueRequest();
                                                setLocked(true);
                                                actionHandler.setTrigger(20, StartScreen.requestDelay);
                                            } else {
                                                customView.sprites[slotIndices[0]].setText(2, refusal, 0xffe11f1f, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
                                            }
                                        }
                                    }

                                    if (offsetX > (customView.sprites[slotIndices[0]].getX() + Math.round(customView.sprites[slotIndices[0]].getScaledWidth(1, 1) * 0.6f))) {
                                        if (y > (customView.sprites[slotIndices[0]].getY() + Math.round(customView.sprites[slotIndices[0]].getScaledHeight(1, 1) * 0.7f))) {
                                            animator.play(animator.resetSound, 0.7f);
                                            Log.v("Pressed:", "decline");

                                            backgroundLoader.resetRequest("Request");
                                            backgroundLoader.addPvpResponse("decline");
                                            backgroundLoader.queueRequest();

                                            actionHandler.setTrigger(20, StartScreen.requestDelay);
                                        }
                                    }

                                    // Any release inside the dialog frame is consumed here, even
                                    // when it was not a tap.
                                    running2 = false;
                                }
                            }

                            if (running2 && expanded) {
                                // release over the page list: move the item to the chosen page or scroll the list
                                running2 = false;
                                int page = dragCount;
                                actionHandler.clearTrigger(5);
                                actionHandler.clearTrigger(6);
                                actionHandler.setTrigger(2, 3f);
                                // Rows 1 to 5 target page pageListOffset + row, which must exist.
                                // On success the source slot is emptied in whichever grid it came
                                // from, and a full page leaves everything in place.
                                if (page >= 1 && page <= 5) {
                                    if (pageListOffset + page <= inventoryGrid.getPageCount() && page + pageListOffset > 0) {
                                        if (inventoryGrid.addItemToPage(pageListOffset + page, effectsPanel.getQuality(), effectsPanel.getCode())) {
                                            animator.play(noteCount, 0.7f);
                                            if (String.valueOf(effectsPanel.getInventory()).equals("inventory")) {
                                                inventoryGrid.clearSlot(inventoryGrid.getCurrentPage(), pressedRow, pressedColumn);
                                            } else {
                                                feedGrid.setItem(pressedRow, pressedColumn, 0, "000");
                                            }
                                            hideFrameButtons();
                                            actionHandler.clearTrigger(2);
                                        } else {
                                            showMessage("<- Page Full", customView.sprites[popupIds[2]].getX() + customView.sprites[popupIds[2]].getWidth2(), (int) customView.sprites[popupIds[2]].getLineOffset(page) + customView.sprites[popupIds[2]].getY(), 26, 3, true, 0.5f);
                                        }
                                    } else {
                                        showMessage("<- Page dont exist", customView.sprites[popupIds[2]].getX() + customView.sprites[popupIds[2]].getWidth2(), (int) customView.sprites[popupIds[2]].getLineOffset(page) + customView.sprites[popupIds[2]].getY(), 26, 3, true, 0.5f);
                                    }
                                } else if (page == 0 || page == 6) {
                                    // The blank rows scroll by one page, bounded to 0 to
                                    // getPageCount() - 5, and the five page names are rewritten
                                    // from the new offset.
                                    if (page == 0 && pageListOffset > 0) {
                                        pageListOffset--;
                                    } else if (page == 6 && pageListOffset < inventoryGrid.getPageCount() - 5) {
                                        pageListOffset++;
                                    }
                                    customView.setSpriteText(popupIds[2], 0, " ", 0xffffffff, 30, StartScreen.fontSemibold, 2.0f, 1.4f, 0.035f);
                                    for (int g = 1; g <= 5; g++) {
                                        customView.setSpriteText(popupIds[2], g, inventoryGrid.getPageName(pageListOffset + g), 0xffffffff, 36, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                    }
                                    customView.setSpriteText(popupIds[2], 6, " ", 0xffffffff, 30, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                }
                                // The page-list state is reset on every release over the list,
                                // whether or not the move succeeded.
                                dragCount = 0;
                                customView.sprites[popupIds[7]].setDrawEnabled(false);
                                expanded = false;
                            } else if (running2 && Boolean.valueOf(hasPendingSelection).equals(true)) {
                                // drop of a dragged item
                                running2 = false;
                                hasPendingSelection = false;
                                // The drop point is taken a quarter of the drag sprite's size to
                                // the right of and above the finger. For a 120 × 120 sprite, a
                                // release at (500, 800) is tested at (530, 770).
                                float dropX = customView.sprites[dragSpriteId].getWidth2() / 4.0f + x;
                                float dropY = y - customView.sprites[dragSpriteId].getHeight2() / 4.0f;
                                int found = 0;
                                int targetColumn = 0;
                                int targetRow = 0;
                                for (int g = 0; g < feedGrid.rows; g++) {
                                    for (int i = 0; i < feedGrid.columns; i++) {
                                        if (customView.sprites[feedGrid.items[g][i].getSlotId()].containsPoint(Math.round(dropX), Math.round(dropY))) {
                                            targetItem = feedGrid.items[g][i];
                                            targetRow = g;
                                            targetColumn = i;
                                            found = 1;
                                            break;
                                        }
                                    }
                                    if (found != 0) {
                                        break;
                                    }
                                }
                                if (found == 0) {
                                    for (int g = 0; g < inventoryGrid.rows; g++) {
                                        for (int i = 0; i < inventoryGrid.columns; i++) {
                                            if (customView.sprites[inventoryGrid.items[g][i].getSlotId()].containsPoint(Math.round(dropX), Math.round(dropY))) {
                                                // A flagged inventory slot under the drop point ends
                                                // the search without a target. The drop is then
                                                // handled as a drop outside all slots, that is, as
                                                // the page-change zone or a plain return.
                                                targetItem = inventoryGrid.items[g][i];
                                                if (!targetItem.isFlagged()) {
                                                    targetRow = g;
                                                    targetColumn = i;
                                                    found = 1;
                                                }
                                                break;
                                            }
                                        }
                                        if (found != 0) {
                                            break;
                                        }
                                    }
                                }
                                if (found != 0) {
                                    Log.v("Item was released ON!", "true");
                                    animator.play(noteCount, 0.7f);
                                    // swap the pressed item with the item it was dropped on
                                    if (String.valueOf(effectsPanel.getInventory()).equals("inventory")) {
                                        inventoryGrid.setItem(pressedRow, pressedColumn, targetItem.getQuality(), targetItem.getCode());
                                        if (String.valueOf(targetItem.getInventory()).equals("inventory")) {
                                            inventoryGrid.setItem(targetRow, targetColumn, effectsPanel.getQuality(), effectsPanel.getCode());
                                        } else {
                                            feedGrid.setItem(targetRow, targetColumn, effectsPanel.getQuality(), effectsPanel.getCode());
                                        }
                                    } else {
                                        feedGrid.setItem(pressedRow, pressedColumn, targetItem.getQuality(), targetItem.getCode());
                                        if (String.valueOf(targetItem.getInventory()).equals("inventory")) {
                                            inventoryGrid.setItem(targetRow, targetColumn, effectsPanel.getQuality(), effectsPanel.getCode());
                                        } else {
                                            feedGrid.setItem(targetRow, targetColumn, effectsPanel.getQuality(), effectsPanel.getCode());
                                        }
                                    }
                                    // Only the current inventory page is saved here.
                                    inventoryGrid.savePage(inventoryGrid.getCurrentPage());
                                } else {
                                    // dropped on the left or right half of the page header: move to the neighbouring page
                                    if (dropX >= pageAreaX && dropX <= pageAreaX + pageAreaWidth
                                            && dropY <= customView.sprites[buttonSlots[0]].getY() + customView.sprites[buttonSlots[0]].getHeight2()
                                            && dropY >= pageAreaY + pageAreaHeight) {
                                        int direction;
                                        if (dropX > pageAreaX + pageAreaWidth / 2) {
                                            direction = 1;
                                        } else {
                                            direction = -1;
                                        }
                                        // There is no wrap-around: forward from the last page or
                                        // back from page 1 is refused with a message.
                                        if (inventoryGrid.getCurrentPage() == inventoryGrid.getPageCount() && direction == 1
                                                || inventoryGrid.getCurrentPage() == 1 && direction == -1) {
                                            showMessage("Cant move item to a page that dont exist", touchX, touchY - customView.sprites[popupIds[8]].getHeight2() / 2, 20, 3, true, 1.0f);
                                            customView.sprites[effectsPanel.getSlotId()].setDrawEnabled(true);
                                        } else if (inventoryGrid.addItemToPage(inventoryGrid.getCurrentPage() + direction, movingItem.getQuality(), movingItem.getCode())) {
                                            animator.play(noteCount, 0.7f);
                                            if (String.valueOf(effectsPanel.getInventory()).equals("inventory")) {
                                                inventoryGrid.clearSlot(inventoryGrid.getCurrentPage(), pressedRow, pressedColumn);
                                            } else {
                                                feedGrid.setItem(pressedRow, pressedColumn, 0, "0");
                                            }
                                        } else {
                                            showMessage("Page Full", touchX, touchY - customView.sprites[popupIds[8]].getHeight2() / 2, 20, 3, true, 1.0f);
                                            customView.sprites[effectsPanel.getSlotId()].setDrawEnabled(true);
                                        }
                                    } else {
                                        customView.sprites[effectsPanel.getSlotId()].setDrawEnabled(true);
                                    }
                                }
                            } else if (running2 && customView.sprites[popupIds[1]].isDrawing() && customView.sprites[popupIds[1]].containsPoint(Math.round(x), Math.round(y))) {
                                running2 = false;
                                int index = customView.sprites[popupIds[1]].getTextIndexAt(Math.round(x), Math.round(y));
                                // Item menu rows: 0 "Move to" (handled on press), 1 "Drop", 2 "Add
                                // note" and 3 "Upgrade". Any row hides the page-list highlight and
                                // the markers.
                                if (!customView.sprites[popupIds[1]].getLabel().equals("pagemenu")
                                        && customView.sprites[popupIds[1]].getLabel().equals("itemmenu") && index != -1) {
                                    customView.sprites[popupIds[7]].setDrawEnabled(false);
                                    customView.sprites[popupIds[5]].setDrawEnabled(false);
                                    customView.sprites[popupIds[6]].setDrawEnabled(false);
                                    if (index == 1) {

                                        customView.sprites[popupIds[2]].setLabel("Confirm Drop");

                                        customView.sprites[popupIds[2]].setFrameSize(0, DensityUtil.toPx(100), DensityUtil.toPx(100));
                                        customView.sprites[popupIds[2]].setPosition(customView.sprites[popupIds[1]].getX() + customView.sprites[popupIds[1]].getWidth2(), customView.sprites[popupIds[1]].getY());

                                        customView.sprites[popupIds[2]].clearText();
                                        customView.setSpriteText(popupIds[2], 0, "Are you sure?", 0xffffffff, 30, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                        customView.setSpriteText(popupIds[2], 1, "Yes", 0xffffffff, 46, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                                        customView.setSpriteText(popupIds[2], 2, "Cancel", 0xffffffff, 46, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                                        customView.sprites[popupIds[2]].resetHeight();
                                        customView.sprites[popupIds[2]].setActive(1, false);
                                        customView.sprites[popupIds[2]].setActive(2, false);
                                        customView.sprites[popupIds[2]].setDrawEnabled(true);
                                        positionHandles(popupIds[2], 2);
                                        actionHandler.setTrigger(2, 3f);

                                    } else if (index == 2) {
                                        getSharedPreferences("StoredInfo", 0);
                                        // A zero counterN shows the notes unlock offer, and any
                                        // other value opens the note editor.
                                        if (StartScreen.counterN.getInt(1) == 0) {
                                            customView.sprites[popupIds[1]].setDrawEnabled(false);
                                            customView.sprites[popupIds[2]].setLabel("CustomNotesPagenames");
                                            customView.sprites[popupIds[2]].setFrameSize(0, Math.round(StartScreen.screenWidth * 0.6f), Math.round(StartScreen.screenHeight * 0.8f));
                                            customView.sprites[popupIds[2]].setActive(1, false);
                                            customView.sprites[popupIds[2]].setActive(2, true);
                                            hideGroup(1);
                                            offsetX = -100;
                                            hasNotes = false;
                                            customView.sprites[popupIds[2]].clearText();
                                            customView.sprites[popupIds[2]].setText(0, "Custom Item Notes & Pagenames", 0xfff7e5a6, 36, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                            customView.sprites[popupIds[2]].setText(1, "Enables you to add personal notes for each kind of food. A great tool to remember your findings. It also enables you to choose your own names for all inventory pages. [Click here for details]", 0xffffffff, 24, StartScreen.fontSemibold, 1.0f, 1.4f, 0.035f);
                                            customView.sprites[popupIds[2]].setText(2, " ", 0xffffffff, 30, StartScreen.fontSemibold, 1.5f, 15f, 0.035f);
                                            customView.sprites[popupIds[2]].setText(3, "Unlock Now", 0xffffd544, 40, StartScreen.fontSemibold, 0.5f, 1.4f, 0.035f);
                                            customView.sprites[popupIds[2]].setCentered(3, true);
                                            customView.sprites[popupIds[2]].resetHeight();
                                            int h = customView.sprites[popupIds[2]].lineOffsets[3] - customView.sprites[popupIds[2]].lineOffsets[2];
                                            customView.sprites[popupIds[2]].setFrameSize(2, Math.round(h * 1.54f), h);
                                            customView.sprites[popupIds[2]].setOffsetDirect(2, (customView.sprites[popupIds[2]].widths[0] - customView.sprites[popupIds[2]].widths[2]) / 2, customView.sprites[popupIds[2]].lineOffsets[2]);
                                            customView.sprites[popupIds[2]].setPosition((StartScreen.screenWidth / 2) - customView.sprites[popupIds[2]].getWidth2() / 2, (StartScreen.screenHeight / 2) - customView.sprites[popupIds[2]].getHeight2() / 2);
                                            customView.sprites[popupIds[2]].setDrawEnabled(true);
                                            positionHandles(popupIds[2], 2);

                                        } else {
                                            prepareNoteEditor();
                                        }
                                    } else if (index == 3) {
                                        // an upgrade needs three foods of the same type and quality
                                        int count = 0;
                                        for (int i = 0; i < inventoryGrid.items.length; i++) {
                                            for (int j = 0; j < inventoryGrid.items[0].length; j++) {
                                                InventoryItem current = inventoryGrid.items[i][j];
                                                if (current.getCode().equals(effectsPanel.getCode()) && current.getQuality() == effectsPanel.getQuality()) {
                                                    count++;
                                                }
                                            }
                                        }
                                        // Quality 6 is the highest, so an item above 5 cannot be
                                        // upgraded.
                                        if (effectsPanel.getQuality() > 5) {

                                            showMessage("Already highest quality!", customView.sprites[popupIds[1]].getX() + customView.sprites[popupIds[1]].getWidth2(), customView.sprites[popupIds[1]].getY(), 26, 5, true, 1.0f);

                                        } else if (count < 3) {
                                            showMessage("3 foods of the same quality and type required", customView.sprites[popupIds[1]].getX() + customView.sprites[popupIds[1]].getWidth2(), customView.sprites[popupIds[1]].getY(), 26, 5, true, 1.0f);

                                        } else {
                                            customView.sprites[popupIds[2]].setLabel("Confirm Upgrade");

                                            customView.sprites[popupIds[2]].setFrameSize(0, DensityUtil.toPx(100), DensityUtil.toPx(100));
                                            customView.sprites[popupIds[2]].setPosition(customView.sprites[popupIds[1]].getX() + customView.sprites[popupIds[1]].getWidth2(), customView.sprites[popupIds[1]].getY());

                                            customView.sprites[popupIds[2]].clearText();
                                            customView.setSpriteText(popupIds[2], 0, "Are you sure?", 0xffffffff, 30, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                            customView.setSpriteText(popupIds[2], 1, "Yes", 0xffffffff, 46, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                                            customView.setSpriteText(popupIds[2], 2, "Cancel", 0xffffffff, 46, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                                            customView.sprites[popupIds[2]].resetHeight();
                                            customView.sprites[popupIds[2]].setCentered(3, false);
                                            customView.sprites[popupIds[2]].setActive(1, false);
                                            customView.sprites[popupIds[2]].setActive(2, false);
                                            customView.sprites[popupIds[2]].setDrawEnabled(true);
                                            positionHandles(popupIds[2], 2);
                                            actionHandler.setTrigger(2, 3f);
                                        }
                                    }
                                }
                            } else if (running2 && customView.sprites[popupIds[2]].isDrawing() && customView.sprites[popupIds[2]].containsPoint(Math.round(x), Math.round(y))) {
                                running2 = false;
                                int index = customView.sprites[popupIds[2]].getTextIndexAt(Math.round(x), Math.round(y));
                                if (index != -1) {
                                    if (customView.sprites[popupIds[2]].getLabel().equals("Sorting Style")) {

                                        // Tight sorting always applies. Separate sorting can fail
                                        // for lack of space, which leaves the page as it was and
                                        // shows a message.
                                        if (StartScreen.counterP.getInt(1) == 1) {
                                            boolean sorted = true;
                                            if (index == 1) {
                                                inventoryGrid.sortItems(false, false);
                                                // The page number is saved and zeroed, then passed
                                                // back to loadPage, so the same page is loaded again
                                                // with its sorted contents. Keep the zeroing before
                                                // the call.
                                                int old = inventoryGrid.currentPage;
                                                inventoryGrid.currentPage = 0;
                                                inventoryGrid.loadPage(old, buttonSlots[4]);
                                                hideFrameButtons();
                                            } else if (index == 2) {
                                                if (!inventoryGrid.sortItems(false, true)) {
                                                    showMessage("Not enough inventory space, try tight sorting", touchX, touchY - customView.sprites[popupIds[8]].getHeight2() / 2, 20, 3, true, 1.0f);
                                                } else {
                                                    int old = inventoryGrid.currentPage;
                                                    inventoryGrid.currentPage = 0;
                                                    inventoryGrid.loadPage(old, buttonSlots[4]);
                                                    hideFrameButtons();
                                                }
                                            } else {
                                                sorted = false;
                                            }
                                            if (sorted) {
                                                animator.play(animator.menuSound, 0.7f);
                                            }

                                        } else {
                                            // A tap is a release within 12 dp of the press,
                                            // measured on x only.
                                            if (index == 1 && hasNotes == false && Math.abs(x - offsetX) < DensityUtil.toPx(12)) {
                                                hasNotes = true;
                                                customView.sprites[popupIds[2]].setText(1, "Perfectly organize your inventory items by placing the same type of items next to eachother, the feature will also sort the qualities for each item, very helpful when upgrading items. It leaves any remaining free inventory space at the start of your inventory, room for your next hunt. There are also two sorting styles, tight and seperate. Items are grouped from the lowest to the highest rarity. When unlocked, this feature is available for any dragon on your device for unlimited uses.", 0xffffffff, 24, StartScreen.fontSemibold, 1.0f, 1.4f, 0.035f);
                                                customView.sprites[popupIds[2]].setActive(1, false);
                                                customView.sprites[popupIds[2]].setActive(2, false);
                                                customView.sprites[popupIds[2]].setText(2, "", 0xffffd544, 40, StartScreen.fontSemibold, 0f, 0f, 0.035f);
                                                customView.sprites[popupIds[2]].resetHeight();
                                                positionHandles(popupIds[2], 2);
                                            } else if (Math.abs(x - offsetX) < DensityUtil.toPx(12)) {
                                                // Builds other than the "full" package go through
                                                // adLoader with the feature key. The full build
                                                // opens a mail draft that carries the device id.
                                                if (String.valueOf(getPackageName()).equals("com.melvirex.dragonoverseer.full") == false) {
                                                    if (adLoader != null && adLoader.isInitialized()) {
                                                        adLoader.purchase(activityContext, "item_sorting");
                                                    }
                                                } else {
                                                    // the paid version is unlocked by mail
                                                    String androidId = Settings.Secure.getString(getApplicationContext().
                                                                    getContentResolver(),
                                                            Settings.Secure.ANDROID_ID);
                                                    // ANDROID_ID can be null, so placeholder text keeps
                                                    // the mail body complete.
                                                    if (androidId == null) {
                                                        androidId = "[No Device ID found]";
                                                    }

                                                    Intent i = new Intent(Intent.ACTION_SENDTO);
                                                    String uriText =
                                                            "mailto:" + Uri.encode("support@game.example") +
                                                                    "?subject=" + Uri.encode("Unlock all premium content") +
                                                                    "&body=" + Uri.encode("You have bought the premium version, enter your order number and send this mail to unlock your premium content (normally unlocked within 12 hours)\n\nEnter your order ID: [ENTER ORDER ID HERE AND SEND]\n\n Your Google Play order number/id can be found in your purchase confirmation email. If you cannot find this email, you can navigate to https://payments.google.com/, log into your Google account, and select the relevant purchase. You can find the Transaction ID near the bottom of the receipt.\n\nDevice ID: " + androidId + "");

                                                    i.setData(Uri.parse(uriText));

                                                    // ACTION_SENDTO with a mailto URI is sent through a
                                                    // chooser, so only mail apps are offered.
                                                    startActivity(Intent.createChooser(i, "Send mail..."));
                                                }
                                            }
                                        }
                                    } else if (customView.sprites[popupIds[2]].getLabel().equals("CustomNotesPagenames")) {

                                        if (index == 1 && hasNotes == false && Math.abs(x - offsetX) < DensityUtil.toPx(12)) {
                                            hasNotes = true;
                                            customView.sprites[popupIds[2]].setText(1, "Enables you to add up to 4 notes of max 20 characters for every kind of food. It also enables you to put a custom name for all pages of your inventory (max 10 characters). The notes & pagenames may contain: letters, numbers along with these characters:  #()&?!*+-  When unlocked, this feature is available for any dragon on your device for unlimited uses.", 0xffffffff, 24, StartScreen.fontSemibold, 1.0f, 1.4f, 0.035f);
                                            customView.sprites[popupIds[2]].setActive(1, false);
                                            customView.sprites[popupIds[2]].setActive(2, false);
                                            customView.sprites[popupIds[2]].setText(2, "", 0xffffd544, 40, StartScreen.fontSemibold, 0f, 0f, 0.035f);
                                            customView.sprites[popupIds[2]].resetHeight();
                                            positionHandles(popupIds[2], 2);
                                        } else if (Math.abs(x - offsetX) < DensityUtil.toPx(12)) {
                                            if (String.valueOf(getPackageName()).equals("com.melvirex.dragonoverseer.full") == false) {
                                                if (adLoader != null && adLoader.isInitialized()) {
                                                    adLoader.purchase(activityContext, "custom_notes");
                                                }
                                            } else {
                                                String androidId = Settings.Secure.getString(getApplicationContext().
                                                                getContentResolver(),
                                                        Settings.Secure.ANDROID_ID);
                                                if (androidId == null) {
                                                    androidId = "[No Device ID found]";
                                                }

                                                Intent i = new Intent(Intent.ACTION_SENDTO);
                                                String uriText =
                                                        "mailto:" + Uri.encode("support@game.example") +
                                                                "?subject=" + Uri.encode("Unlock all premium content") +
                                                                "&body=" + Uri.encode("You have bought the premium version, enter your order number and send this mail to unlock your premium content (normally unlocked within 12 hours)\n\nEnter your order ID: [ENTER ORDER ID HERE AND SEND]\n\n Your Google Play order number/id can be found in your purchase confirmation email. If you cannot find this email, you can navigate to https://payments.google.com/, log into your Google account, and select the relevant purchase. You can find the Transaction ID near the bottom of the receipt.\n\nDevice ID: " + androidId + "");

                                                i.setData(Uri.parse(uriText));

                                                startActivity(Intent.createChooser(i, "Send mail..."));
                                            }
                                        }

                                    } else if (customView.sprites[popupIds[2]].getLabel() == "Confirm Drop") {
                                        // Row 1 ("Yes") removes the item and counts it in
                                        // droppedCount, and row 2 ("Cancel") only closes.
                                        if (index == 1) {
                                            if (String.valueOf(effectsPanel.getInventory()).equals("inventory")) {
                                                inventoryGrid.clearSlot(inventoryGrid.getCurrentPage(), pressedRow, pressedColumn);
                                            } else {
                                                feedGrid.setItem(pressedRow, pressedColumn, 0, "000");
                                            }
                                            droppedCount++;
                                            hideFrameButtons();

                                            animator.play(animator.dropSound, 0.7f);

                                        } else if (index == 2) {
                                            hideFrameButtons();
                                        }

                                    } else if (customView.sprites[popupIds[2]].getLabel() == "Confirm Upgrade") {
                                        if (index == 1) {
                                            // Only an item pressed in the inventory grid is
                                            // upgraded. For a feed-grid item the confirmation only
                                            // closes the popups.
                                            if (String.valueOf(effectsPanel.getInventory()).equals("inventory")) {
                                                // raise the pressed item and remove two matching items
                                                int count = 0;
                                                for (int i = 0; i < inventoryGrid.items.length; i++) {
                                                    for (int j = 0; j < inventoryGrid.items[0].length; j++) {
                                                        InventoryItem current = inventoryGrid.items[i][j];
                                                        if (current.getCode().equals(effectsPanel.getCode()) && current.getQuality() == effectsPanel.getQuality()) {
                                                            // The pressed slot gains one quality, and the first
                                                            // two other matches in row order are cleared. For
                                                            // example, three quality-2 items of one code end as
                                                            // a single quality-3 item.
                                                            if (i == pressedRow && j == pressedColumn) {
                                                                inventoryGrid.setItem(i, j, effectsPanel.getQuality() + 1, effectsPanel.getCode());
                                                            } else {
                                                                if (count <= 1) {
                                                                    inventoryGrid.clearSlot(inventoryGrid.getCurrentPage(), i, j);
                                                                    count++;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                inventoryGrid.savePage(inventoryGrid.getCurrentPage());
                                                animator.play(animator.upgradeSound, 0.7f);
                                            }

                                            hideFrameButtons();

                                        } else if (index == 2) {
                                            hideFrameButtons();
                                        }
                                    }
                                }
                            } else if (running2) {
                                if (Boolean.valueOf(inTransition) && !effectsPanel.isFlagged()) {
                                    running2 = false;
                                    // a short tap on an item opens the item menu
                                    if (touchUpTime - touchDownTime < 150) {
                                        animator.play(animator.resetSound, 0.5f);
                                        customView.sprites[popupIds[1]].setLabel("itemmenu");

                                        customView.sprites[popupIds[1]].setAllSizeDp(110, 100);

                                        customView.sprites[popupIds[1]].clearText();
                                        customView.setSpriteTextStyle(popupIds[1], "Move to", 0xffffffff, 40, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                        customView.setSpriteTextStyle(popupIds[1], "Drop", 0xffffffff, 40, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                                        customView.setSpriteTextStyle(popupIds[1], "Add note", 0xffffffff, 40, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                                        customView.setSpriteTextStyle(popupIds[1], "Upgrade", 0xffffffff, 40, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                                        customView.sprites[popupIds[1]].resetHeight();
                                        // The item menu opens against the right edge of the
                                        // pressed slot.
                                        customView.sprites[popupIds[1]].setPosition(customView.sprites[effectsPanel.getSlotId()].getX() + customView.sprites[effectsPanel.getSlotId()].getWidth2(), customView.sprites[effectsPanel.getSlotId()].getY());
                                        positionHandles(popupIds[1], 1);

                                        customView.sprites[popupIds[1]].setDrawEnabled(true);
                                        actionHandler.setTrigger(2, 3f);
                                    }
                                } else if (Boolean.valueOf(customView.sprites[buttonSlots[0]].containsPoint(Math.round(x), Math.round(y))).equals(true)
                                        && Math.round(y) <= pageAreaY) {
                                    // a tap on the page header opens the page menu
                                    animator.play(animator.resetSound, 0.5f);
                                    running2 = false;
                                    customView.sprites[popupIds[1]].setLabel("pagemenu");
                                    customView.sprites[popupIds[1]].setAllSizeDp(155, 100);
                                    customView.setSpriteSize(popupIds[1], customView.sprites[buttonSlots[0]].getX() + Math.round(customView.sprites[buttonSlots[0]].getWidth2() * 0.7f), customView.sprites[buttonSlots[0]].getY() + Math.round(customView.sprites[buttonSlots[0]].getHeight2() * 0.06f));
                                    customView.sprites[popupIds[1]].clearText();
                                    customView.sprites[popupIds[1]].addTextLine("Change Title", 0xffffffff, 40, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                    customView.sprites[popupIds[1]].addTextLine("Sort Items", 0xffffffff, 40, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                                    customView.sprites[popupIds[1]].resetHeight();
                                    customView.sprites[popupIds[1]].setDrawEnabled(true);
                                    positionHandles(popupIds[1], 1);
                                    actionHandler.setTrigger(2, 3f);
                                }
                            }
                            view.getTag();

                            // the feed button
                            if (running2) {
                                if (customView.sprites[buttonSlots[3]].isDrawing()) {
                                    if (customView.sprites[buttonSlots[3]].containsPoint(Math.round(x), Math.round(y))) {
                                        running2 = false;
                                        getSharedPreferences("StoredInfo", 0);

                                        feedArgs = new String[8];
                                        for (int i = 0; i < feedArgs.length; i++) {
                                            feedArgs[i] = "0000000";
                                        }

                                        String text;

                                        // A feeding needs all four slots of the top-left 2 × 2
                                        // block filled, and no filled slot may share its code with
                                        // another slot. Either failure keeps the mode "Choose" and
                                        // shows the failing rule.
                                        if (feedGrid.items[0][0].getQuality() != 0 && feedGrid.items[0][1].getQuality() != 0 && feedGrid.items[1][0].getQuality() != 0 && feedGrid.items[1][1].getQuality() != 0) {
                                            mode = "Feed";
                                            text = "Choose what food you wish to give your dragon";
                                            for (int i = 0; i < feedGrid.rows; i++) {
                                                for (int g = 0; g < feedGrid.columns; g++) {
                                                    if (feedGrid.items[i][g].getQuality() != 0) {
                                                        for (int h = 0; h < feedGrid.rows; h++) {
                                                            for (int m = 0; m < feedGrid.columns; m++) {
                                                                if ((g != m || i != h) && String.valueOf(feedGrid.items[i][g].getCode()).equals(feedGrid.items[h][m].getCode())) {
                                                                    mode = "Choose";
                                                                    text = "Only one of the same food type allowed per feeding";
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            text = "The four basic foodslots must be used";
                                        }

                                        if (String.valueOf(mode).equals("Feed")) {
                                            // Input is locked before FEEDDRAGON is queued, and the
                                            // response is awaited through trigger 20 after
                                            // requestDelay.
                                            setLocked(true);
                                            int count = 1;
                                            int column = 0;
                                            int row = 0;
                                            // The loop walks two columns per row: count 1 is
                                            // (0,0), 2 is (0,1), 3 is (1,0) and 4 is (1,1). Each
                                            // filled slot gives quality followed by code, so
                                            // quality 3 with code "abc" becomes "3abc". Entries
                                            // after backgroundVariant keep the "0000000" default.
                                            while (count <= backgroundVariant) {
                                                if (feedGrid.items[row][column].getQuality() != 0) {
                                                    feedArgs[count - 1] = String.valueOf(feedGrid.items[row][column].getQuality()) + feedGrid.items[row][column].getCode();
                                                    // Fed slots get the -200 saturation filter. Leaving
                                                    // feed mode applies the 0 filter to them again.
                                                    grayFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(-200.0f);

                                                    customView.sprites[feedGrid.items[row][column].getSlotId()].setColorFilterAll(grayFilter);
                                                } else {
                                                    feedArgs[count - 1] = "0000000";
                                                }
                                                column++;
                                                column = column % 2;
                                                if (column == 0) {
                                                    row++;
                                                }

                                                count++;
                                            }

                                            serverRequest.resetRequest("Request");
                                            serverRequest.addCommand("FEEDDRAGON");
                                            serverRequest.addFeed(inventoryGrid.itemCodes, feedArgs, droppedCount);
                                            serverRequest.queueRequest();

                                            actionHandler.setTrigger(20, StartScreen.requestDelay);

                                            // load the eating animation once
                                            if (customView.sprites[dragonIndex].tag.contains("EATLOADED") == false) {
                                                // The resource name is "dragonrace" plus the race
                                                // number plus "_eat". getIdentifier returns 0 when
                                                // no such drawable exists.
                                                int drawableId = getResources().getIdentifier("dragonrace" + String.valueOf(dragonRace) + "_eat", "drawable", StartScreen.packageName);

                                                ImageLoader loader = new ImageLoader();
                                                // The strip is decoded at 9870 × 147 dp in pixels,
                                                // then scaled to the same dp size.
                                                Bitmap original = loader.decodeResourceToSize(drawableId, DensityUtil.toPx(9870), DensityUtil.toPx(147), decodeOptions);
                                                Bitmap b = bitmapScaler.scaleBitmapDp(original, 9870, 147, true);
                                                customView.sprites[dragonIndex].replaceFrame(2, b);
                                                customView.sprites[dragonIndex].resetFrameSize(2);

                                                if (skinPattern > 0) {
                                                    original = loader.decodeResourceToSize(getResources().getIdentifier("skinpattern" + String.valueOf(skinPattern) + "_eat", "drawable", StartScreen.packageName), DensityUtil.toPx(9870), DensityUtil.toPx(147), decodeOptions);
                                                    b = bitmapScaler.scaleBitmapDp(original, 9870, 147, true);
                                                    customView.sprites[dragonIndex].replaceFrame(3, b);
                                                    customView.sprites[dragonIndex].resetFrameSize(3);
                                                }
                                                customView.sprites[dragonIndex].tag = "EATLOADED";
                                            }
                                            return true;
                                        }
                                        showMessage(text, customView.sprites[buttonSlots[3]].getX(), customView.sprites[buttonSlots[3]].getY(), 22, 5, true, 1.0f);
                                    }
                                }
                            }

                            // getX and getY are relative to the touched view, so a button only
                            // fires when the release lands inside the view that got the press.
                            if (running2 && event.getX() >= 0 && event.getX() <= view.getWidth() && event.getY() >= 0 && event.getY() <= view.getHeight()) {
                                switch (view.getId()) {

                                    case R.id.buttonSaveNotes: {
                                        submitNotes();
                                        break;
                                    }

                                    case R.id.buttonSavePageName: {
                                        final TextView l = (TextView) findViewById(R.id.pagename);

                                        // Names of 1 to 10 characters are accepted only if every
                                        // character is in the allowed set. An empty field closes
                                        // the editor without renaming, and a longer name shows a
                                        // message.
                                        if (String.valueOf(l.getText()).length() <= 10 && String.valueOf(l.getText()).length() > 0) {

                                            if (String.valueOf(l.getText()).matches("^[a-zA-Z0-9:#()&?!*+-]+")) {
                                                animator.play(animator.saveSound, 0.7f);
                                                // This marks the page names as changed, so the close
                                                // request sends them.
                                                animating = true;
                                                setChildrenState(findViewById(R.id.changePageNamelayout), "Relative", false, true, false, true);
                                                for (int i = 0; i < buttonSlots.length; i++) {
                                                    if (customView.sprites[buttonSlots[i]] != null) {
                                                        customView.sprites[buttonSlots[i]].setDrawEnabled(true);
                                                    }
                                                }
                                                // After all buttons are restored, buttonSlots[5]
                                                // stays hidden, and buttonSlots[6] stays hidden on
                                                // pages below 10.
                                                customView.sprites[buttonSlots[5]].setDrawEnabled(false);
                                                if (inventoryGrid.getCurrentPage() < 10) {
                                                    customView.sprites[buttonSlots[6]].setDrawEnabled(false);
                                                }
                                                customView.setVisibility(View.VISIBLE);
                                                customView.resume();
                                                backgroundImage.setVisibility(View.VISIBLE);
                                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(l.getWindowToken(), 0);
                                                inventoryGrid.setPageName(inventoryGrid.getCurrentPage(), String.valueOf(l.getText()));
                                                inventoryGrid.setPageLabel(inventoryGrid.getCurrentPage(), buttonSlots[4]);
                                                l.setText("");
                                                // The touch listener is set on headframe again when
                                                // the editor closes.
                                                findViewById(R.id.headframe).setOnTouchListener(new HomeTouchListener());
                                                break;
                                            }
                                            showMessage("Some characters are not approved", Math.round(l.getX()), Math.round(l.getY() - Math.round(StartScreen.screenDensityDpi / 160 * 35)), 20, 3, false, 1.0f);

                                        } else if (String.valueOf(l.getText()).equals("")) {

                                            animator.play(animator.saveSound, 0.7f);
                                            setChildrenState(findViewById(R.id.changePageNamelayout), "Relative", false, true, false, true);
                                            for (int i = 0; i < buttonSlots.length; i++) {
                                                if (customView.sprites[buttonSlots[i]] != null) {
                                                    customView.sprites[buttonSlots[i]].setDrawEnabled(true);
                                                }
                                            }
                                            customView.sprites[buttonSlots[5]].setDrawEnabled(false);
                                            if (inventoryGrid.getCurrentPage() < 10) {
                                                customView.sprites[buttonSlots[6]].setDrawEnabled(false);
                                            }
                                            customView.setVisibility(View.VISIBLE);
                                            customView.resume();
                                            backgroundImage.setVisibility(View.VISIBLE);
                                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(l.getWindowToken(), 0);
                                            l.setText("");
                                            findViewById(R.id.headframe).setOnTouchListener(new HomeTouchListener());
                                            break;

                                        } else {
                                            showMessage("Maxlength: 10 characters", Math.round(l.getX()), Math.round(l.getY() - Math.round(StartScreen.screenDensityDpi / 160 * 20)), 20, 3, false, 1.0f);
                                        }
                                        break;
                                    }

                                    case R.id.buttonclose: {
                                        grayFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(-255.0f);

                                        customView.sprites[closeButtonId].setColorFilterAt(0, grayFilter);

                                        animator.play(animator.resetSound, 0.7f);
                                        SharedPreferences settings2 = getSharedPreferences("StoredInfo", 0);
                                        String previousItemNotes = settings2.getString("itemnotes1", "");
                                        String previousPageNames = settings2.getString("pagenames", "NONE");

                                        serverRequest.resetRequest("Request");
                                        serverRequest.addCommand("UPDATEANDCLOSE");
                                        // The close request carries the item codes, droppedCount
                                        // and feedText, plus notes and page names only when
                                        // flagged. Trigger 20 fires with no delay, unlike the
                                        // other requests.
                                        serverRequest.addItemsUpdate(inventoryGrid.itemCodes, droppedCount);

                                        serverRequest.addReplaceEffects(feedText);

                                        if (includeNotes) {
                                            serverRequest.setItemNotes(previousItemNotes);
                                        }
                                        // animating is set only by a successful page rename, so
                                        // page names are sent only when one changed. includeNotes
                                        // plays the same role for item notes.
                                        if (animating) {
                                            serverRequest.setPageNames(previousPageNames);
                                        }
                                        serverRequest.queueRequest();

                                        actionHandler.setTrigger(20, 0f);

                                        break;
                                    }
                                    case R.id.buttoneffects: {
                                        animator.play(animator.menuSound, 0.7f);

                                        Class paramClass = HomeEffects.class;
                                        int paramId = 1;

                                        openScreen(paramClass, paramId);
                                        break;
                                    }

                                    case R.id.buttoninfo: {

                                        animator.play(animator.infoSound, 0.7f);

                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://game.example/modes/#feed"));
                                        startActivity(browserIntent);

                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }

                            // These resets run only if the release handler gets this far; earlier
                            // returns skip them.
                            inTransition = false;
                            paused = false;

                        }

                        return true;
                    }
                }
                if (String.valueOf(mode).equals("Feed")) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN && Boolean.valueOf(paused).equals(false)) {
                        paused = true;
                        running2 = true;
                        float x = event.getRawX();
                        float y = event.getRawY();
                        offsetX = x;
                        scrollY = y;
                        dragonProgress = x;
                        lastTouchY = y;
                        touchDownTime = (int) System.currentTimeMillis();
                        hideCloseButton();

                        // The battle dialog claims presses in feed mode too.
                        if (customView.sprites[slotIndices[0]].hitsFrame(1, (int) x, (int) y, false)) {
                            running2 = false;
                        }
                        if (running2) {
                            if (customView.sprites[popupIds[1]].isDrawing()) {
                                if (customView.sprites[popupIds[1]].containsPoint(Math.round(x), Math.round(y))) {
                                    // A press on the feed-mode popup only claims the touch, and
                                    // its "Add note" line acts on release.
                                    running2 = false;
                                    customView.sprites[popupIds[1]].getTextIndexAt(Math.round(x), Math.round(y));
                                }
                            }
                        }

                        if (running2) {
                            int index = 0;
                            for (int g = 0; g < feedGrid.rows; g++) {
                                for (int i = 0; i < feedGrid.columns; i++) {
                                    if (customView.sprites[feedGrid.items[g][i].getSlotId()].containsPoint(Math.round(x), Math.round(y))) {
                                        running2 = false;
                                        effectsPanel = feedGrid.items[g][i];
                                        index = 1;
                                        break;
                                    }
                                }
                                if (index != 0) {
                                    break;
                                }
                            }

                            // In feed mode only feed-grid slots respond to a press, and the popup
                            // opens at the panel's right edge.
                            if (index != 0 && effectsPanel.getQuality() != 0) {
                                customView.setSpriteSize(popupIds[0], customView.sprites[buttonSlots[1]].getX() + customView.sprites[buttonSlots[1]].getWidth2(), customView.sprites[buttonSlots[1]].getY());
                                showItemPopup();

                                inTransition = true;
                            }
                        }
                        // While the effects panel is closed, any otherwise unclaimed press resets
                        // effectsTimer, arms trigger 3 at once and ends handling of this press.
                        if (running2 && effectsOpen == false) {
                            running2 = false;
                            effectsTimer = 0;
                            actionHandler.setTrigger(3, 0f);
                        }
                        if (running2) {
                            int index = 0;
                            for (int i = 0; i < effectCount; i++) {
                                if (customView.sprites[choiceSlots[i]].isDrawing()) {
                                    if (customView.sprites[choiceSlots[i]].containsPoint(Math.round(x), Math.round(y))) {
                                        running2 = false;
                                        effectItem = effects[i];
                                        index = 1;
                                        break;
                                    }
                                }
                            }
                            if (index != 0) {
                                // The effect popup sits left of the effect column, separated by 5
                                // % of its own width. For example, a 200 px popup lands 210 px
                                // left of choiceSlots[0].
                                customView.setSpriteSize(popupIds[0], customView.sprites[choiceSlots[0]].getX() - Math.round(customView.sprites[popupIds[0]].getWidth2() * 1.05f), customView.sprites[buttonSlots[1]].getY());
                                showEffectPopup();

                                // dragging marks a press that began on an effect. Moves then
                                // scroll the list, and a short release may accept or deny the
                                // effect.
                                dragging = true;
                            }
                            return true;
                        }
                        return true;

                    }
                    if (event.getAction() == MotionEvent.ACTION_MOVE && Boolean.valueOf(finished).equals(false)) {
                        // scroll the effect list, clamped to its top and bottom
                        if (Boolean.valueOf(dragging)) {

                            int offset = Math.round(event.getRawY() - scrollY);
                            // With no visible effect, firstVisible and lastVisible both stay 0.
                            int firstVisible = 0;
                            for (int g = 0; g < effectCount; g++) {
                                if (effects[g].isVisible()) {
                                    firstVisible = g;
                                    break;
                                }
                            }
                            // 50 dp is the lowest the first entry may be pulled down to. The list
                            // restacks from there with no gaps.
                            int v = DensityUtil.toPx(50);
                            // The icon-to-slot gap is read from entry 0 and applied to every
                            // entry.
                            int spritesOffset = customView.sprites[buffIconIds[0]].getY() - customView.sprites[choiceSlots[0]].getY();
                            int lastVisible = 0;
                            for (int g = effectCount - 1; g >= 0; g--) {
                                if (effects[g].isVisible()) {
                                    lastVisible = g;
                                    break;
                                }
                            }
                            // For example, with 50 dp = 150 px, the first entry at y = 140 and a
                            // pull of +20, it would reach 160, so the visible entries are
                            // restacked from 150 instead.
                            if (customView.sprites[choiceSlots[firstVisible]].getY() + offset > DensityUtil.toPx(50) && offset >= 0) {
                                for (int g = 0; g < effectCount; g++) {
                                    if (effects[g].isVisible()) {

                                        customView.sprites[choiceSlots[g]].setPosition(customView.sprites[choiceSlots[g]].getX(), v);
                                        customView.sprites[buffIconIds[g]].setPosition(customView.sprites[buffIconIds[g]].getX(), v + spritesOffset);

                                        // Sprite and tracker positions are set together; keep them
                                        // in step.
                                        customView.spriteSorter.setPositionY(choiceSlots[g], v);
                                        customView.spriteSorter.setPositionY(buffIconIds[g], v + spritesOffset);
                                        v = v + customView.sprites[choiceSlots[g]].getHeight2();
                                    }
                                }
                                return true;
                            }
                            // Scrolling up stops when the last entry's bottom would rise above the
                            // panel bottom. The entries are then stacked upward from whichever is
                            // higher, the current bottom or the panel bottom.
                            if (customView.sprites[choiceSlots[lastVisible]].getY() + customView.sprites[choiceSlots[lastVisible]].getHeight2() + offset < customView.sprites[buttonSlots[0]].getY() + customView.sprites[buttonSlots[0]].getHeight2() && offset < 0) {

                                if (customView.sprites[choiceSlots[lastVisible]].getY() + customView.sprites[choiceSlots[lastVisible]].getHeight2() < customView.sprites[buttonSlots[0]].getY() + customView.sprites[buttonSlots[0]].getHeight2()) {
                                    v = customView.sprites[choiceSlots[lastVisible]].getY() + customView.sprites[choiceSlots[lastVisible]].getHeight2();
                                } else {
                                    v = customView.sprites[buttonSlots[0]].getY() + customView.sprites[buttonSlots[0]].getHeight2();
                                }
                                for (int g = effectCount - 1; g >= 0; g--) {
                                    if (effects[g].isVisible()) {

                                        v = v - customView.sprites[choiceSlots[g]].getHeight2();

                                        customView.sprites[choiceSlots[g]].setPosition(customView.sprites[choiceSlots[g]].getX(), v);
                                        customView.sprites[buffIconIds[g]].setPosition(customView.sprites[buffIconIds[g]].getX(), v + spritesOffset);

                                        customView.spriteSorter.setPositionY(choiceSlots[g], v);
                                        customView.spriteSorter.setPositionY(buffIconIds[g], v + spritesOffset);
                                    }
                                }
                                return true;
                            }

                            for (int g = 0; g < effectCount; g++) {
                                if (effects[g].isVisible()) {

                                    customView.sprites[choiceSlots[g]].setPosition(customView.sprites[choiceSlots[g]].getX(), customView.sprites[choiceSlots[g]].getY() + offset);
                                    customView.sprites[buffIconIds[g]].setPosition(customView.sprites[buffIconIds[g]].getX(), customView.sprites[buffIconIds[g]].getY() + offset);

                                    customView.spriteSorter.setPositionY(choiceSlots[g], customView.spriteSorter.getPositionY(choiceSlots[g]) + offset);
                                    customView.spriteSorter.setPositionY(buffIconIds[g], customView.spriteSorter.getPositionY(buffIconIds[g]) + offset);
                                }
                            }

                            // The reference point moves with every event, so each move applies
                            // only the distance since the previous event. For example, with
                            // scrollY = 600 and rawY = 585, the offset is -15.
                            scrollY = event.getRawY();
                            offsetX = event.getRawX();
                            return true;
                        }

                        return true;
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP && Boolean.valueOf(busy2).equals(false)) {

                        running2 = true;
                        touchUpTime = (int) System.currentTimeMillis();

                        stopAll();

                        float x = event.getRawX();
                        float y = event.getRawY();

                        if (customView.sprites[slotIndices[0]].hitsFrame(1, (int) x, (int) y, false)) {
                            // Feed-mode taps on the dialog allow 12 dp of movement instead of 25
                            // px.
                            if (touchUpTime - touchDownTime < 150 && Math.abs(x - offsetX) < DensityUtil.toPx(12) && Math.abs(y - scrollY) < DensityUtil.toPx(12)) {
                                if (offsetX < (customView.sprites[slotIndices[0]].getX() + Math.round(customView.sprites[slotIndices[0]].getScaledWidth(1, 1) * 0.4f))) {
                                    if (y < (customView.sprites[slotIndices[0]].getY() + Math.round(customView.sprites[slotIndices[0]].getScaledHeight(1, 1) * 0.26f))) {
                                        int version = backgroundLoader.clientVersion;
                                        getSharedPreferences("StoredInfo", 0);
                                        int currentLimit = StartScreen.counterM.getInt(1) + 3;

                                        if (offsetX > (customView.sprites[slotIndices[1]].getX() + (customView.sprites[slotIndices[1]].getWidth2() / 2))) {
                                            int previousVersion = version + 1;
                                            if (previousVersion > currentLimit) {
                                                animator.play(animator.pageFullSound, 0.9f);
                                                customView.sprites[slotIndices[0]].setText(2, "This is your dragons current limit.", 0xffffffff, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
                                            }
                                            if (previousVersion <= currentLimit && previousVersion >= 0) {
                                                animator.play(animator.selectSound, 0.4f);
                                                version = previousVersion;
                                            }

                                        } else {
                                            int previousVersion = version - 1;
                                            if (previousVersion <= currentLimit && previousVersion >= 0) {
                                                animator.play(animator.deselectSound, 0.6f);
                                                version = previousVersion;
                                            }

                                        }
                                        backgroundLoader.clientVersion = version;
                                        customView.sprites[slotIndices[1]].setText(0, String.valueOf(backgroundLoader.clientVersion), 0xffffffff, 26, StartScreen.fontSemibold, 0.5f, 0f, 0f);
                                    }
                                }

                                if (offsetX < (customView.sprites[slotIndices[0]].getX() + Math.round(customView.sprites[slotIndices[0]].getScaledWidth(1, 1) * 0.4f))) {
                                    if (y > (customView.sprites[slotIndices[0]].getY() + Math.round(customView.sprites[slotIndices[0]].getScaledHeight(1, 1) * 0.7f))) {
                                        Log.v("Pressed:", "accept");

                                        SharedPreferences settings2 = getSharedPreferences("StoredInfo", 0);
                                        int battlepoints = settings2.getInt("battlepoints", 0);
                                        int version = backgroundLoader.clientVersion;
                                        String refusal = null;
                                        if (battlepoints >= version) {
                                            // a 0 BP battle uses up one fighting spirit
                                            if (version == 0) {
                                                new HashMap<>();
                                                Gson itemDetails = new Gson();
                                                Type mapType = new HomeFeedScoreType(this).getType();
                                                HashMap currentFxData = (HashMap) itemDetails.fromJson(settings2.getString("activeeffects", "{}"), mapType);
                                                if (currentFxData.containsKey("XXX")) {
                                                    float[] storedValues = (float[]) currentFxData.get("XXX");
                                                    if (storedValues[1] >= 1.0f) {
                                                        storedValues[1] -= 1.0f;
                                                        currentFxData.remove("XXX");
                                                        currentFxData.put("XXX", storedValues);
                                                        SharedPreferences.Editor settingEdit = settings2.edit();
                                                        settingEdit.putString("activeeffects", itemDetails.toJson(currentFxData));
                                                        settingEdit.commit();
                                                    } else {
                                                        refusal = "0 BP requires fighting spirit.";
                                                    }
                                                } else {
                                                    refusal = "0 BP requires fighting spirit.";
                                                }
                                            }
                                        } else {
                                            refusal = "Not enough Battle Points.";
                                        }
                                        if (refusal == null) {
                                            animator.play(animator.confirmSound, 0.9f);
                                            backgroundLoader.resetRequest("Request");
                                            backgroundLoader.addPvpResponse("accept");
                                            backgroundLoader.queueRequest();
                                            setLocked(true);
                                            actionHandler.setTrigger(20, StartScreen.requestDelay);
                                        } else {
                                            customView.sprites[slotIndices[0]].setText(2, refusal, 0xffe11f1f, 22, StartScreen.fontSemibold, 0.6f, 1.4f, 0.035f);
                                        }
                                    }
                                }

                                if (offsetX > (customView.sprites[slotIndices[0]].getX() + Math.round(customView.sprites[slotIndices[0]].getScaledWidth(1, 1) * 0.6f))) {
                                    if (y > (customView.sprites[slotIndices[0]].getY() + Math.round(customView.sprites[slotIndices[0]].getScaledHeight(1, 1) * 0.7f))) {
                                        animator.play(animator.resetSound, 0.7f);
                                        Log.v("Pressed:", "decline");

                                        backgroundLoader.resetRequest("Request");
                                        backgroundLoader.addPvpResponse("decline");
                                        backgroundLoader.queueRequest();

                                        actionHandler.setTrigger(20, StartScreen.requestDelay);
                                    }
                                }

                                running2 = false;
                            }
                        }
                        if (running2) {

                            // buttonSlots[5] sends the same close request as the close button.
                            if (customView.sprites[buttonSlots[5]].isDrawing()) {
                                if (customView.sprites[buttonSlots[5]].containsPoint(Math.round(x), Math.round(y))) {
                                    grayFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(-255.0f);

                                    customView.sprites[closeButtonId].setColorFilterAt(0, grayFilter);

                                    animator.play(animator.menuSound, 0.7f);
                                    Log.v("Clicked on done!", "DONE! ?");

                                    SharedPreferences settings2 = getSharedPreferences("StoredInfo", 0);
                                    String previousItemNotes = settings2.getString("itemnotes1", "");
                                    String previousPageNames = settings2.getString("pagenames", "NONE");

                                    serverRequest.resetRequest("Request");
                                    serverRequest.addCommand("UPDATEANDCLOSE");
                                    serverRequest.addItemsUpdate(inventoryGrid.itemCodes, droppedCount);

                                    serverRequest.addReplaceEffects(feedText);

                                    if (includeNotes) {
                                        serverRequest.setItemNotes(previousItemNotes);
                                    }
                                    if (animating) {
                                        serverRequest.setPageNames(previousPageNames);
                                    }
                                    serverRequest.queueRequest();

                                    actionHandler.setTrigger(20, 0f);
                                    return true;
                                }
                            }

                            // leaving feed mode once the panel has reached its target
                            if (customView.spriteSorter.getPositionX(buttonSlots[1]) == customView.spriteSorter.target[buttonSlots[1]].x && effectsOpen) {
                                if (customView.sprites[buttonSlots[3]].isDrawing()) {
                                    if (customView.sprites[buttonSlots[3]].containsPoint(Math.round(x), Math.round(y))) {
                                        mode = "Choose";
                                        effectsOpen = false;
                                        maxItems = 0;

                                        serverRequest.resetRequest("Request");
                                        serverRequest.addCommand("UPDATEEFFECTS");
                                        serverRequest.addReplaceEffects(feedText);
                                        serverRequest.queueRequest();

                                        // UPDATEEFFECTS is queued with the accepted effects before
                                        // feedText is emptied; keep that order.
                                        actionHandler.setTrigger(20, StartScreen.requestDelay);
                                        feedText = "";
                                        int count = 1;
                                        int column = 0;
                                        int row = 0;
                                        while (count <= backgroundVariant) {
                                            if (feedGrid.items[row][column].getQuality() != 0) {
                                                grayFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(0.0f);

                                                customView.sprites[feedGrid.items[row][column].getSlotId()].setColorFilterAll(grayFilter);
                                                // Fed slots are emptied here, and their filter is
                                                // reset first.
                                                feedGrid.setItem(row, column, 0, "000");
                                            }
                                            column++;
                                            column = column % 2;
                                            if (column == 0) {
                                                row++;
                                            }
                                            count++;
                                        }
                                        feedGrid.layoutSlots();
                                        feedGrid.drawItems();
                                        customView.spriteSorter.stop(buttonSlots[5]);
                                        customView.sprites[buttonSlots[5]].setDrawEnabled(false);
                                        customView.sprites[busyId].setDrawEnabled(true);
                                        for (int i = 0; i < customView.sprites.length; i++) {
                                            // Every drawn sprite except the close button, effectZ,
                                            // buttonSlots[8] and [9] and the three battle-dialog
                                            // sprites slides right by the panel's width.
                                            if (i != closeButtonId && i != effectZ && i != buttonSlots[8] && i != slotIndices[0] && i != buttonSlots[9] && i != slotIndices[1] && i != slotIndices[2]
                                                    && customView.sprites[i] != null && customView.sprites[i].isDrawing()) {
                                                customView.spriteSorter.startFollow(customView.sprites[i], 1, 0, 40);
                                                customView.spriteSorter.startAtSpriteX(customView.sprites[i], (int) customView.spriteSorter.getPositionX(i) + customView.sprites[buttonSlots[0]].getWidth2());
                                            }
                                        }
                                        // The feed button is switched back to frame 0.
                                        customView.sprites[buttonSlots[3]].setActive(0, true);
                                        customView.sprites[buttonSlots[3]].setActive(1, false);
                                    }
                                }
                            }
                            if (customView.sprites[popupIds[1]].isDrawing() && customView.sprites[popupIds[1]].containsPoint(Math.round(x), Math.round(y))) {
                                running2 = false;
                                int index = customView.sprites[popupIds[1]].getTextIndexAt(Math.round(x), Math.round(y));
                                // In feed mode the popup has the single line "Add note", so only
                                // row 0 acts.
                                if (index != -1 && index == 0) {
                                    getSharedPreferences("StoredInfo", 0);
                                    if (StartScreen.counterN.getInt(1) == 0) {
                                        customView.sprites[popupIds[1]].setDrawEnabled(false);
                                        customView.sprites[popupIds[2]].setLabel("CustomNotesPagenames");
                                        customView.sprites[popupIds[2]].setFrameSize(0, Math.round(StartScreen.screenWidth * 0.6f), Math.round(StartScreen.screenHeight * 0.8f));
                                        customView.sprites[popupIds[2]].setActive(1, false);
                                        customView.sprites[popupIds[2]].setActive(2, true);
                                        hideGroup(1);
                                        offsetX = -100;
                                        hasNotes = false;
                                        customView.sprites[popupIds[2]].clearText();
                                        customView.sprites[popupIds[2]].setText(0, "Custom Item Notes & Pagenames", 0xfff7e5a6, 36, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                                        customView.sprites[popupIds[2]].setText(1, "Enables you to add personal notes for each kind of food. A great tool to remember your findings. It also enables you to choose your own names for all inventory pages. [Click here for details]", 0xffffffff, 24, StartScreen.fontSemibold, 1.0f, 1.4f, 0.035f);
                                        customView.sprites[popupIds[2]].setText(2, " ", 0xffffffff, 30, StartScreen.fontSemibold, 1.5f, 15f, 0.035f);
                                        customView.sprites[popupIds[2]].setText(3, "Unlock Now", 0xffffd544, 40, StartScreen.fontSemibold, 0.5f, 1.4f, 0.035f);
                                        customView.sprites[popupIds[2]].setCentered(3, true);
                                        customView.sprites[popupIds[2]].resetHeight();
                                        int h = customView.sprites[popupIds[2]].lineOffsets[3] - customView.sprites[popupIds[2]].lineOffsets[2];
                                        customView.sprites[popupIds[2]].setFrameSize(2, Math.round(h * 1.54f), h);
                                        customView.sprites[popupIds[2]].setOffsetDirect(2, (customView.sprites[popupIds[2]].widths[0] - customView.sprites[popupIds[2]].widths[2]) / 2, customView.sprites[popupIds[2]].lineOffsets[2]);
                                        customView.sprites[popupIds[2]].setPosition((StartScreen.screenWidth / 2) - customView.sprites[popupIds[2]].getWidth2() / 2, (StartScreen.screenHeight / 2) - customView.sprites[popupIds[2]].getHeight2() / 2);
                                        customView.sprites[popupIds[2]].setDrawEnabled(true);
                                        positionHandles(popupIds[2], 2);

                                    } else {
                                        prepareNoteEditor();
                                    }
                                }
                            } else {
                                // Any release outside popup 1 closes the popups in feed mode.
                                hideFrameButtons();
                            }

                            // a short tap on the lower part of a flagged effect accepts (left half) or denies (right half) it
                            if (Boolean.valueOf(dragging)) {
                                // Deciding needs a press that began on an effect, a release within
                                // 150 ms, and an effect that is flagged and not locked. The
                                // release must land below 66 % of the effect sprite's height, and
                                // its x picks the half.
                                if (touchUpTime - touchDownTime < 150 && effectItem.isFlagged() && !effectItem.isLocked()) {
                                    if (y > customView.sprites[effectItem.getRank()].getY() + Math.round(customView.sprites[effectItem.getRank()].getHeight2() * 0.66f)) {
                                        int firstVisible = 0;
                                        for (int g = 0; g < effectCount; g++) {
                                            if (effects[g].isVisible()) {
                                                firstVisible = g;
                                                break;
                                            }
                                        }
                                        int lastVisible = 0;
                                        for (int g = effectCount - 1; g >= 0; g--) {
                                            if (effects[g].isVisible()) {
                                                lastVisible = g;
                                                break;
                                            }
                                        }

                                        if (x < customView.sprites[effectItem.getRank()].getX() + Math.round(customView.sprites[effectItem.getRank()].getWidth2() * 0.5f)) {

                                            Log.v("Accept", "true");

                                            for (int i = 0; i < effectCount && !String.valueOf(effects[i].getKey()).equals(effectItem.getKey()); i++) {
                                                effects[i].isFlagged();
                                            }
                                            // The key's first character is dropped: a key "x17"
                                            // adds "#17" to feedText and is stored in
                                            // activeEffects under "17".
                                            feedText = feedText + "#" + effectItem.getKey().substring(1);

                                            activeEffects.remove(effectItem.getKey().substring(1));

                                            float[] theseEffects = new float[4];
                                            theseEffects[0] = effectItem.getLevel();
                                            theseEffects[1] = effectItem.getValue();
                                            theseEffects[2] = effectItem.getWeight();
                                            // An accepted effect with a value of 0 or less is only
                                            // removed from activeEffects, not stored again. Slot 3
                                            // of the stored array stays 0.
                                            if (theseEffects[1] > 0.0f) {
                                                activeEffects.put(effectItem.getKey().substring(1), theseEffects);
                                            }
                                            String baseEffectValues = new Gson().toJson(activeEffects);
                                            SharedPreferences.Editor coreedit3 = getSharedPreferences("StoredInfo", 0).edit();
                                            coreedit3.putString("activeeffects", baseEffectValues);
                                            // commit() writes synchronously, so the stored map is
                                            // updated before the sprite changes below.
                                            coreedit3.commit();
                                            effectItem.setFlagged(false);

                                            int previousHeight = customView.sprites[effectItem.getRank()].getHeight2();
                                            // background by rarity (second character of the code) and strength
                                            String backgroundAddon = "effect_background";
                                            int spriteOffset2;
                                            // The second character of typeCode picks the rarity:
                                            // '1' common, '2' uncommon, '3' rare. Any other value
                                            // gives a name without a rarity part and cache column
                                            // 0.
                                            if (String.valueOf(effectItem.typeCode.charAt(1)).equals("1")) {
                                                backgroundAddon = backgroundAddon + "_common";
                                                spriteOffset2 = 0;
                                            } else if (String.valueOf(effectItem.typeCode.charAt(1)).equals("2")) {
                                                backgroundAddon = backgroundAddon + "_uncommon";
                                                spriteOffset2 = 1;
                                            } else if (String.valueOf(effectItem.typeCode.charAt(1)).equals("3")) {
                                                backgroundAddon = backgroundAddon + "_rare";
                                                spriteOffset2 = 2;
                                            } else {
                                                spriteOffset2 = 0;
                                            }
                                            int strength = effectItem.strength;
                                            String backgroundName;
                                            int offset;
                                            // Strength bands: above 80 gives _5, above 55 gives
                                            // _4, above 35 gives _3, above 15 gives _2, otherwise
                                            // _1. A strength of 60 gives "_4" at cache index 3.
                                            if (strength > 80) {
                                                backgroundName = backgroundAddon + "_5";
                                                offset = 4;
                                            } else if (strength > 55) {
                                                backgroundName = backgroundAddon + "_4";
                                                offset = 3;
                                            } else if (strength > 35) {
                                                backgroundName = backgroundAddon + "_3";
                                                offset = 2;
                                            } else if (strength > 15) {
                                                backgroundName = backgroundAddon + "_2";
                                                offset = 1;
                                            } else {
                                                backgroundName = backgroundAddon + "_1";
                                                offset = 0;
                                            }

                                            // Each background is decoded once per rarity and band
                                            // and reused for later effects.
                                            if (effectBitmaps[spriteOffset2][offset] == null) {
                                                Bitmap original = new ImageLoader().decodeResourceToSize(getResources().getIdentifier(backgroundName, "drawable", StartScreen.packageName), DensityUtil.toPx(Math.round(dimAlpha * 300.0f)), DensityUtil.toPx(Math.round(dimAlpha * 98.0f)));

                                                Bitmap b = bitmapScaler.scaleBitmapDp(original, Math.round(dimAlpha * 300.0f), Math.round(dimAlpha * 98.0f), true);
                                                effectBitmaps[spriteOffset2][offset] = b;
                                            }

                                            customView.sprites[effectItem.getRank()].replaceFrame(0, effectBitmaps[spriteOffset2][offset]);
                                            customView.sprites[effectItem.getRank()].resetFrameSize(0);
                                            ColorMatrixColorFilter filter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(0.0f);
                                            // The count sprite gets the 0 saturation filter once
                                            // its effect is accepted.
                                            customView.sprites[effectItem.getCount()].setColorFilterAll(filter);
                                            // close the gap the smaller effect leaves
                                            if (customView.sprites[choiceSlots[lastVisible]].getY() + customView.sprites[choiceSlots[lastVisible]].getHeight2() - (previousHeight - customView.sprites[effectItem.getRank()].getHeight2()) <= customView.sprites[buttonSlots[0]].getY() + customView.sprites[buttonSlots[0]].getHeight2()
                                                    && customView.sprites[choiceSlots[firstVisible]].getY() <= 0) {
                                                for (int g = 0; g <= effectItem.getSlot(); g++) {
                                                    if (effects[g].isVisible()) {
                                                        customView.spriteSorter.startAtPoint(customView.sprites[choiceSlots[g]], customView.spriteSorter.getPositionX(choiceSlots[g]), customView.spriteSorter.getPositionY(choiceSlots[g]) + (previousHeight - customView.sprites[effectItem.getRank()].getHeight2()));
                                                        customView.spriteSorter.startAtPoint(customView.sprites[buffIconIds[g]], customView.spriteSorter.getPositionX(buffIconIds[g]), customView.spriteSorter.getPositionY(buffIconIds[g]) + (previousHeight - customView.sprites[effectItem.getRank()].getHeight2()));
                                                    }
                                                }
                                            } else {
                                                for (int g = effectItem.getSlot() + 1; g < effectCount; g++) {
                                                    if (effects[g].isVisible()) {
                                                        customView.spriteSorter.startAtPoint(customView.sprites[choiceSlots[g]], customView.spriteSorter.getPositionX(choiceSlots[g]), customView.spriteSorter.getPositionY(choiceSlots[g]) - (previousHeight - customView.sprites[effectItem.getRank()].getHeight2()));
                                                        customView.spriteSorter.startAtPoint(customView.sprites[buffIconIds[g]], customView.spriteSorter.getPositionX(buffIconIds[g]), customView.spriteSorter.getPositionY(buffIconIds[g]) - (previousHeight - customView.sprites[effectItem.getRank()].getHeight2()));
                                                    }
                                                }
                                            }

                                        } else {
                                            Log.v("Deny", "true");

                                            // A denied effect is hidden and taken off screen for
                                            // both sprite and tracker, and it is marked invisible
                                            // so the scroll and hit tests skip it.
                                            effectItem.setFlagged(false);
                                            customView.spriteSorter.stop(effectItem.getRank());
                                            customView.spriteSorter.stop(effectItem.getCount());
                                            customView.sprites[effectItem.getRank()].setDrawEnabled(false);
                                            customView.sprites[effectItem.getCount()].setDrawEnabled(false);

                                            customView.spriteSorter.setOnScreen(effectItem.getRank(), false);
                                            customView.spriteSorter.setOnScreen(effectItem.getCount(), false);
                                            effectItem.setVisible(false);
                                            // This is where the list's bottom will be once the
                                            // removed entry's height is taken out.
                                            int spritesOffset4 = customView.sprites[choiceSlots[lastVisible]].getY() + customView.sprites[choiceSlots[lastVisible]].getHeight2() - customView.sprites[effectItem.getRank()].getHeight2();

                                            // close the gap the removed effect leaves
                                            if (spritesOffset4 <= customView.sprites[buttonSlots[0]].getY() + customView.sprites[buttonSlots[0]].getHeight2()
                                                    && customView.sprites[choiceSlots[firstVisible]].getY() <= 0) {
                                                for (int g = 0; g <= effectItem.getSlot(); g++) {
                                                    if (effects[g].isVisible()) {
                                                        customView.spriteSorter.startAtPoint(customView.sprites[choiceSlots[g]], customView.spriteSorter.getPositionX(choiceSlots[g]), customView.spriteSorter.getPositionY(choiceSlots[g]) + customView.sprites[effectItem.getRank()].getHeight2());
                                                        customView.spriteSorter.startAtPoint(customView.sprites[buffIconIds[g]], customView.spriteSorter.getPositionX(buffIconIds[g]), customView.spriteSorter.getPositionY(buffIconIds[g]) + customView.sprites[effectItem.getRank()].getHeight2());
                                                    }
                                                }
                                            } else {
                                                for (int g = effectItem.getSlot() + 1; g < effectCount; g++) {
                                                    if (effects[g].isVisible()) {
                                                        customView.spriteSorter.startAtPoint(customView.sprites[choiceSlots[g]], customView.spriteSorter.getPositionX(choiceSlots[g]), customView.spriteSorter.getPositionY(choiceSlots[g]) - customView.sprites[effectItem.getRank()].getHeight2());
                                                        customView.spriteSorter.startAtPoint(customView.sprites[buffIconIds[g]], customView.spriteSorter.getPositionX(buffIconIds[g]), customView.spriteSorter.getPositionY(buffIconIds[g]) - customView.sprites[effectItem.getRank()].getHeight2());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // getX and getY are relative to the touched view, so only a release
                            // inside that view fires its button. A press that slides off the view
                            // before lifting does nothing.
                            if (event.getX() >= 0 && event.getX() <= view.getWidth() && event.getY() >= 0 && event.getY() <= view.getHeight()) {
                                switch (view.getId()) {

                                    case R.id.buttonSaveNotes: {
                                        submitNotes();
                                        break;
                                    }

                                    case R.id.buttonclose: {
                                        grayFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(-255.0f);

                                        customView.sprites[closeButtonId].setColorFilterAt(0, grayFilter);

                                        animator.play(animator.resetSound, 0.7f);
                                        SharedPreferences settings2 = getSharedPreferences("StoredInfo", 0);
                                        String previousItemNotes = settings2.getString("itemnotes1", "");
                                        String previousPageNames = settings2.getString("pagenames", "NONE");

                                        serverRequest.resetRequest("Request");
                                        serverRequest.addCommand("UPDATEANDCLOSE");
                                        serverRequest.addItemsUpdate(inventoryGrid.itemCodes, droppedCount);

                                        serverRequest.addReplaceEffects(feedText);

                                        if (includeNotes) {
                                            serverRequest.setItemNotes(previousItemNotes);
                                        }
                                        if (animating) {
                                            serverRequest.setPageNames(previousPageNames);
                                        }
                                        serverRequest.queueRequest();

                                        actionHandler.setTrigger(20, 0f);

                                        break;
                                    }
                                    case R.id.buttoneffects: {
                                        animator.play(animator.menuSound, 0.7f);

                                        Class paramClass = HomeEffects.class;
                                        int paramId = 1;

                                        openScreen(paramClass, paramId);
                                        break;
                                    }
                                    case R.id.buttoninfo: {
                                        animator.play(animator.infoSound, 0.7f);

                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://game.example/modes/#feed"));
                                        startActivity(browserIntent);

                                        break;
                                    }
                                    default:
                                        break;
                                }

                                // a short tap on a feed item offers to add a note
                                if (Boolean.valueOf(inTransition)) {
                                    if (touchUpTime - touchDownTime < 150) {

                                        animator.play(animator.resetSound, 0.5f);

                                        customView.sprites[popupIds[1]].clearText();
                                        customView.setSpriteTextStyle(popupIds[1], "Add note", 0xffffffff, 40, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                                        customView.sprites[popupIds[1]].resetHeight();
                                        customView.sprites[popupIds[1]].setPosition(customView.sprites[effectsPanel.getSlotId()].getX() + customView.sprites[effectsPanel.getSlotId()].getWidth2(), customView.sprites[effectsPanel.getSlotId()].getY());
                                        customView.sprites[popupIds[1]].setDrawEnabled(true);
                                        positionHandles(popupIds[1], 1);

                                        actionHandler.setTrigger(2, 3f);
                                    }
                                }
                            }
                        }
                        // In feed mode the press state is reset on every release that reaches this
                        // point.
                        inTransition = false;
                        dragging = false;
                        paused = false;
                        return true;
                    }
                }
            }
            return true;
        }
    }
}
