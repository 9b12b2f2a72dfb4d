package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;

import com.melvirex.dragonoverseer.billing.BillingHelper;

/**
 * The home feed screen. It draws everything through sprites in a custom view and receives billing
 * callbacks.
 */
public class HomeFeed extends Activity implements BillingHelper.BillingListener {
    public static boolean debugMode = false;

    private final FeedHandler dropListener;
    private final CleanupHandler cleanupHandler;

    ServerConnection serverRequest;
    ActivityScheduler actionHandler;
    SoundPlayer animator;
    FullCustomView customView;
    ColorMatrixColorFilter grayFilter;

    boolean busy = false;
    /**
     * The volatile flags are read and written across threads, and volatile keeps each write
     * visible to the other threads without locking.
     */
    public volatile boolean running = false;
    volatile boolean running2 = true;
    volatile boolean paused = false;
    volatile boolean busy2 = false;
    volatile boolean finished = false;
    volatile boolean cancelled = false;
    static boolean active = true;
    boolean dirty = false;
    boolean hasNotes = false;

    //Inventory info
    InventoryGrid inventoryGrid;
    InventoryItem movingItem, effectsPanel;

    // Feed info
    InventoryGrid feedGrid;

    float offsetX = 0, lastTouchY = 0;
    int cursorX, pageIndex, gridWidth, gridHeight, cellWidth, originX;
    int selectedSlot;
    BitmapFactory.Options decodeOptions;
    BitmapScaler bitmapScaler;
    float scale=1, dimAlpha=0.8f;

    int dragCount=0;
    int[] slotIndices = new int[5];
    int dragonIndex, animIndex;
    String feedTitle="", feedText="";

    /**
     * The effects array holds up to 20 entries. The first effectCount of them are in use.
     */
    DragonInfo[] effects= new DragonInfo[20];
    int activeSlots=0;

    int backgroundVariant = 4;

    int effectCount, effectZ;
    /**
     * Of buttonSlots, indices 0 to 10 are filled here. choiceSlots, berryViewIds and buffIconIds
     * are all looped over in full, so every entry must name an existing sprite.
     */
    int[] buttonSlots= new int[15], berryViewIds = new int[20], choiceSlots = new int[20], buffIconIds = new int[20];
    int[][] gridCells; //Frame sprite ids per grid cell
    int closeButtonId, backgroundId;

    // 1: slot menu pop up, 2: premium pop up, 5/6: arrows, 8: error pop up
    int[] popupIds = new int[10];

    Bitmap[][] effectBitmaps;

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Nothing happens on a focus change unless cancelled is set. A rebuild additionally needs
        // dirty.
        if (cancelled) {
            if (dirty) {
                //Reload all sprite bitmaps
                if(actionHandler != null)actionHandler.clearTrigger(20);
                if(customView != null) if (customView.sprites[selectedSlot] != null) customView.sprites[selectedSlot].setDrawEnabled(false);

                SharedPreferences prefs = this.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);

                ImageLoader bitLoad = new ImageLoader();

                // getIdentifier returns 0 when no drawable has that name in the package.
                int backgroundResource = getResources().
                        getIdentifier("home_feed_background", "drawable", StartScreen.packageName);

                // The background is 1.41 times the screen width. A 1080 px wide screen gives (int)
                // 1522.8 = 1522 px.
                Bitmap artBitmap = bitLoad.decodeResourceToSize(backgroundResource, (int) (StartScreen.screenWidth * 1.41), StartScreen.screenHeight, decodeOptions);
                Bitmap scaledBitmap = bitmapScaler.scaleBitmapPx(artBitmap, (int) (StartScreen.screenWidth * 1.41), StartScreen.screenHeight, true);
                customView.sprites[backgroundId].frames[0] = scaledBitmap;

                int patternIndex = prefs.getInt("patterntype", 1);
                int raceIndex = prefs.getInt("race", 1);

                int dragonResource = getResources().
                        getIdentifier("dragonrace" + String.valueOf(raceIndex),
                                "drawable",
                                StartScreen.packageName);

                artBitmap = bitLoad.decodeResourceToSize(dragonResource, DensityUtil.toPx(4608), DensityUtil.toPx(137), decodeOptions);
                scaledBitmap = bitmapScaler.scaleBitmapDp(artBitmap, 4608, 137, true);
                customView.sprites[dragonIndex].frames[0] = scaledBitmap;

                // A pattern type of 0 means no pattern. Frame 1 then holds the black image, and no
                // pattern colour filter is applied to frames 1 and 3. The preference defaults are
                // 1, so a missing key loads "skinpattern1".
                if (patternIndex > 0) {
                    int patternResource = getResources().
                            getIdentifier("skinpattern" + String.valueOf(patternIndex),
                                    "drawable",
                                    StartScreen.packageName);
                    artBitmap = bitLoad.decodeResourceToSize(patternResource, DensityUtil.toPx(4608), DensityUtil.toPx(137), decodeOptions);
                    scaledBitmap = bitmapScaler.scaleBitmapDp(artBitmap, 4608, 137, true);
                    customView.sprites[dragonIndex].frames[1] = scaledBitmap;
                } else {
                    int blackResource = getResources().
                            getIdentifier("popup_background_black",
                                    "drawable",
                                    StartScreen.packageName);
                    artBitmap = BitmapFactory.decodeResource(getResources(), blackResource, decodeOptions);
                    customView.sprites[dragonIndex].frames[1] = artBitmap;
                }

                // Frames 2 and 3 start black. Filters follow the frame pairs: 0 and 2 take the
                // skin colour, 1 and 3 the pattern colour.
                customView.sprites[dragonIndex].tag = "";

                //Choosing correct resource from identifier
                int blackResource = getResources().
                        getIdentifier("popup_background_black",
                                "drawable",
                                StartScreen.packageName);
                artBitmap = BitmapFactory.decodeResource(getResources(), blackResource, decodeOptions);

                customView.sprites[dragonIndex].frames[2] = artBitmap;
                customView.sprites[dragonIndex].frames[3] = artBitmap;

                // grayFilter is reused as scratch throughout this method. After a reload it holds
                // whichever filter was created last.
                grayFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(prefs.getInt("skincolorbri", 1), prefs.getInt("skincolorcon", 1), prefs.getInt("skincolorsat", 1), prefs.getInt("skincolorhue", 1));
                customView.sprites[dragonIndex].setColorFilterAt(0, grayFilter);

                if (patternIndex > 0) {
                    grayFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(prefs.getInt("patterncolorbri", 1),
                            prefs.getInt("patterncolorcon", 1),
                            prefs.getInt("patterncolorsat", 1),
                            prefs.getInt("patterncolorhue", 1));
                    customView.sprites[dragonIndex].setColorFilterAt(1, grayFilter);
                }

                grayFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(prefs.getInt("skincolorbri", 1), prefs.getInt("skincolorcon", 1), prefs.getInt("skincolorsat", 1), prefs.getInt("skincolorhue", 1));
                customView.sprites[dragonIndex].setColorFilterAt(2, grayFilter);

                if (patternIndex > 0) {
                    grayFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(prefs.getInt("patterncolorbri", 1),
                            prefs.getInt("patterncolorcon", 1),
                            prefs.getInt("patterncolorsat", 1),
                            prefs.getInt("patterncolorhue", 1));
                    customView.sprites[dragonIndex].setColorFilterAt(3, grayFilter);
                }

                blackResource = getResources().
                        getIdentifier("popup_background_black",
                                "drawable",
                                StartScreen.packageName);
                artBitmap = BitmapFactory.decodeResource(getResources(), blackResource, decodeOptions);
                customView.sprites[slotIndices[0]].frames[0] = artBitmap;
                customView.sprites[slotIndices[1]].frames[0] = artBitmap;
                customView.sprites[slotIndices[2]].frames[0] = artBitmap;
                customView.sprites[buttonSlots[4]].frames[0] = artBitmap;
                customView.sprites[buttonSlots[4]].frames[0] = artBitmap;

                //Choosing correct resource from identifier
                int resource = getResources().
                        getIdentifier("gui_challenged",
                                "drawable",
                                StartScreen.packageName);
                artBitmap = bitLoad.decodeResourceToSize(resource, DensityUtil.toPx(230), DensityUtil.toPx(130), decodeOptions);

                scaledBitmap = bitmapScaler.scaleBitmapDp(artBitmap, 230, 130, true);
                customView.sprites[slotIndices[0]].frames[1] = scaledBitmap;

                //Inventory background
                int bgResource = getResources().
                        getIdentifier("home_feed_inventory_background_normal_xhdpi",
                                "drawable",
                                StartScreen.packageName);
                // Inventory and panel art is loaded at the activity's scale factor with the decode
                // options' dither and scaling flags.
                Bitmap background = bitLoad.loadBitmap(bgResource, decodeOptions.inDither, decodeOptions.inScaled, scale, scale, "PC", true);
                customView.sprites[buttonSlots[0]].frames[0] = background;

                //Feed panel background
                bgResource = getResources().
                        getIdentifier("home_feed_feedwindow_background_" + backgroundVariant + "_normal_xhdpi",
                                "drawable",
                                StartScreen.packageName);
                background = bitLoad.loadBitmap(bgResource, decodeOptions.inDither, decodeOptions.inScaled, scale, scale, "PC", true);
                customView.sprites[buttonSlots[1]].frames[0] = background;

                //Feed button
                resource = getResources().
                        getIdentifier("home_feed_button_feed_default",
                                "drawable",
                                StartScreen.packageName);

                Bitmap tabBitmap = bitLoad.loadBitmap(resource, decodeOptions.inDither, decodeOptions.inScaled, scale, scale, "PC", true);
                customView.sprites[buttonSlots[3]].frames[0] = tabBitmap;

                // The back art is decoded to the exact pixel size of the feed button's frame 0, so
                // the feed button must be loaded first (at 198/199).
                artBitmap = bitLoad.decodeResourceToSize(
                        getResources().getIdentifier("back_default",
                                "drawable",
                                StartScreen.packageName),
                        customView.sprites[buttonSlots[3]].frames[0].getWidth(),
                        customView.sprites[buttonSlots[3]].frames[0].getHeight(),
                        decodeOptions);
                scaledBitmap = bitmapScaler.scaleBitmapPx(artBitmap, customView.sprites[buttonSlots[3]].frames[0].getWidth(), customView.sprites[buttonSlots[3]].frames[0].getHeight(), true);
                customView.sprites[buttonSlots[3]].frames[1] = scaledBitmap;

                //Choosing correct resource from identifier
                resource = getResources().
                        getIdentifier("training_score_button_done",
                                "drawable",
                                StartScreen.packageName);
                artBitmap = bitLoad.loadBitmap(resource, decodeOptions.inDither, decodeOptions.inScaled, scale, scale, "PC", true);
                customView.sprites[buttonSlots[5]].frames[0] = artBitmap;

                // The current page is drawn as two digit sprites. Page 27 gives tens 2 and ones 7,
                // which load "text_numbers_2" and "text_numbers_7". This split covers pages 0 to
                // 99.
                int tensNumber = inventoryGrid.getCurrentPage() / 10, onesNumber = inventoryGrid.getCurrentPage() % 10;

                resource = getResources().
                        getIdentifier("text_numbers_" + String.valueOf(tensNumber),
                                "drawable",
                                StartScreen.packageName);
                // The digits are drawn 8% larger than the other art.
                Bitmap numberBitmap = bitLoad.loadBitmap(resource, decodeOptions.inDither, decodeOptions.inScaled, scale * 1.08f, scale * 1.08f, "PC", true);
                customView.sprites[buttonSlots[6]].frames[0] = numberBitmap;

                resource = getResources().
                        getIdentifier("text_numbers_" + String.valueOf(onesNumber),
                                "drawable",
                                StartScreen.packageName);
                numberBitmap = bitLoad.loadBitmap(resource, decodeOptions.inDither, decodeOptions.inScaled, scale * 1.08f, scale * 1.08f, "PC", true);
                customView.sprites[buttonSlots[7]].frames[0] = numberBitmap;

                //Getting the hunger bar
                resource = getResources().
                        getIdentifier("gui_hunger",
                                "drawable",
                                StartScreen.packageName);
                // The hunger bar ignores the decode option's density scaling.
                artBitmap = bitLoad.loadBitmap(resource,
                        decodeOptions.inDither, false, scale, scale, "PC", true);
                customView.sprites[buttonSlots[8]].frames[0] = artBitmap;

                //Getting the info button
                resource = getResources().
                        getIdentifier("button_info_default",
                                "drawable",
                                StartScreen.packageName);
                artBitmap = bitLoad.loadBitmap(resource, decodeOptions.inDither, decodeOptions.inScaled, scale, scale, "PC", true);
                customView.sprites[buttonSlots[9]].frames[0] = artBitmap;

                //Getting the combo chart
                resource = getResources().
                        getIdentifier("feed_combochart_" + backgroundVariant,
                                "drawable",
                                StartScreen.packageName);
                artBitmap = bitLoad.loadBitmap(resource, decodeOptions.inDither, decodeOptions.inScaled, scale, scale, "PC", true);
                customView.sprites[buttonSlots[10]].frames[0] = artBitmap;

                //Getting the close button
                resource = getResources().
                        getIdentifier("button_close",
                                "drawable",
                                StartScreen.packageName);
                artBitmap = bitLoad.loadBitmap(resource, decodeOptions.inDither, decodeOptions.inScaled, scale, scale, "PC", true);
                customView.sprites[closeButtonId].frames[0] = artBitmap;

                //Getting the effects panel button
                resource = getResources().
                        getIdentifier("button_effects_small",
                                "drawable",
                                StartScreen.packageName);
                artBitmap = bitLoad.loadBitmap(resource, decodeOptions.inDither, decodeOptions.inScaled, scale, scale, "PC", true);
                customView.sprites[effectZ].frames[0] = artBitmap;

                //Getting the effect panel default background
                resource = getResources().
                        getIdentifier("effect_background_common_1",
                                "drawable",
                                StartScreen.packageName);
                // This default panel is copied into every effect choice slot and then replaced by
                // the cached effectBitmaps[0][0] further down.
                background = bitLoad.loadBitmap(resource, decodeOptions.inDither, true, scale, scale, "PC", true);
                for (int i = 0; i < choiceSlots.length; i++) {
                    customView.sprites[choiceSlots[i]].frames[0] = background;
                }

                //Getting the swiftness icon default
                int iconResource = getResources().
                        getIdentifier("effect_swiftness",
                                "drawable",
                                StartScreen.packageName);
                background = bitLoad.loadBitmap(iconResource, decodeOptions.inDither, true, scale, scale, "PC", true);
                for (int i = 0; i < buffIconIds.length; i++) {
                    customView.sprites[buffIconIds[i]].frames[0] = background;
                }

                // The popup sizes take the feed panel sprite's x and y (buttonSlots[1]), so that
                // sprite's frame must be set before these calls.
                customView.createTextSprite(popupIds[0], "popup_background_black", 1, 10);
                customView.setSpriteSize(popupIds[0], customView.sprites[buttonSlots[1]].getX(), customView.sprites[buttonSlots[1]].getY());
                customView.setSpriteOffset(popupIds[0], 165, 200);
                customView.setSpriteAlpha(popupIds[0], 165);
                customView.sprites[popupIds[0]].setDrawEnabled(false);

                customView.createTextSprite(popupIds[1], "popup_background_black", 1, 10);
                customView.setSpriteSize(popupIds[1], customView.sprites[buttonSlots[1]].getX(), customView.sprites[buttonSlots[1]].getY());
                customView.setSpriteOffset(popupIds[1], 130, 120);
                customView.setSpriteAlpha(popupIds[1], 165);
                customView.sprites[popupIds[1]].setDrawEnabled(false);

                customView.setSpriteTextStyle(popupIds[1], "Move to", Color.WHITE, 40, StartScreen.fontSemibold, 0.4f, 1.4f, 0.035f);
                customView.setSpriteTextStyle(popupIds[1], "Drop", Color.WHITE, 40, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                customView.setSpriteTextStyle(popupIds[1], "Add note", Color.WHITE, 40, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                customView.setSpriteTextStyle(popupIds[1], "Upgrade", Color.WHITE, 40, StartScreen.fontSemibold, 0.8f, 1.4f, 0.035f);
                // Re-measures the height after the four menu lines are added.
                customView.sprites[popupIds[1]].resetHeight();

                customView.createTextSprite(popupIds[2], "popup_background_black", 3, 10);
                customView.setSpriteSize(popupIds[2], customView.sprites[buttonSlots[1]].getX(), customView.sprites[buttonSlots[1]].getY());
                // Frame 0 of the premium popup is 60% of the screen width and 120 dp high. The two
                // premium images in frames 1 and 2 stay inactive until they are switched on.
                customView.sprites[popupIds[2]].setFrameSizeDp(0, Math.round(StartScreen.screenWidth * 0.6f), 120);
                customView.sprites[popupIds[2]].setAlphaAt(0, 165);

                artBitmap = bitLoad.decodeResourceToSize(getResources().
                        getIdentifier("premium_sorting",
                                "drawable",
                                StartScreen.packageName), DensityUtil.toPx(320), DensityUtil.toPx(208), decodeOptions);
                scaledBitmap = bitmapScaler.scaleBitmapDp(artBitmap, 320, 208, true);
                customView.sprites[popupIds[2]].setBitmap(1, scaledBitmap);
                customView.sprites[popupIds[2]].setActive(1, false);
                customView.sprites[popupIds[2]].setActive(2, false);
                customView.sprites[popupIds[2]].resetFrameSize(1);
                customView.sprites[popupIds[2]].setOffsetDirect(1, ((customView.sprites[popupIds[2]].widths[0] - customView.sprites[popupIds[2]].widths[1]) / 2), customView.sprites[popupIds[2]].lineOffsets[2]);

                artBitmap = bitLoad.decodeResourceToSize(getResources().
                        getIdentifier("premium_notes",
                                "drawable",
                                StartScreen.packageName), DensityUtil.toPx(320), DensityUtil.toPx(208), decodeOptions);
                scaledBitmap = bitmapScaler.scaleBitmapDp(artBitmap, 320, 208, true);
                customView.sprites[popupIds[2]].setBitmap(2, scaledBitmap);
                customView.sprites[popupIds[2]].setActive(2, false);
                customView.sprites[popupIds[2]].resetFrameSize(2);

                customView.sprites[popupIds[2]].setDrawAll(true);
                customView.sprites[popupIds[2]].setDrawEnabled(false);

                customView.createTextSprite(popupIds[3], "popup_background_black", 1, 10);
                customView.setSpriteSize(popupIds[3], customView.sprites[buttonSlots[1]].getX(), customView.sprites[buttonSlots[1]].getY());
                customView.setSpriteOffset(popupIds[3], 165, 200);
                customView.setSpriteAlpha(popupIds[3], 165);
                customView.sprites[popupIds[3]].setDrawEnabled(false);

                // Builds the 8 frame pieces for each of 5 frames, clockwise from the upper left
                // corner. Every row of gridCells needs at least 8 entries, and the array needs at
                // least 5 rows.
                for (int i = 0; i < 5; i++) {
                    customView.createTextSprite(gridCells[i][0], "silverframe_corner_left_upper", 1, 1);
                    customView.sprites[gridCells[i][0]].setAllSizeDp(20, 20);
                    customView.sprites[gridCells[i][0]].setDrawEnabled(false);
                    customView.createTextSprite(gridCells[i][1], "silverframe_horizontal", 1, 1);
                    customView.sprites[gridCells[i][1]].setAllSizeDp(20, 20);
                    customView.sprites[gridCells[i][1]].setDrawEnabled(false);
                    customView.createTextSprite(gridCells[i][2], "silverframe_corner_right_upper", 1, 1);
                    customView.sprites[gridCells[i][2]].setAllSizeDp(20, 20);
                    customView.sprites[gridCells[i][2]].setDrawEnabled(false);
                    customView.createTextSprite(gridCells[i][3], "silverframe_vertical_right", 1, 1);
                    customView.sprites[gridCells[i][3]].setAllSizeDp(20, 20);
                    customView.sprites[gridCells[i][3]].setDrawEnabled(false);
                    customView.createTextSprite(gridCells[i][4], "silverframe_corner_right_lower", 1, 1);
                    customView.sprites[gridCells[i][4]].setAllSizeDp(20, 20);
                    customView.sprites[gridCells[i][4]].setDrawEnabled(false);
                    customView.createTextSprite(gridCells[i][5], "silverframe_horizontal_lower", 1, 1);
                    customView.sprites[gridCells[i][5]].setAllSizeDp(20, 20);
                    customView.sprites[gridCells[i][5]].setDrawEnabled(false);
                    customView.createTextSprite(gridCells[i][6], "silverframe_corner_left_lower", 1, 1);
                    customView.sprites[gridCells[i][6]].setAllSizeDp(20, 20);
                    customView.sprites[gridCells[i][6]].setDrawEnabled(false);
                    customView.createTextSprite(gridCells[i][7], "silverframe_vertical", 1, 1);
                    customView.sprites[gridCells[i][7]].setAllSizeDp(20, 20);
                    customView.sprites[gridCells[i][7]].setDrawEnabled(false);
                }

                // A saturation of -200 greys out both arrows. They are created hidden, like every
                // popup here.
                grayFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(-200.0F);
                customView.createTextSprite(popupIds[5], "arrowup", 1, 1);
                customView.setSpriteOffset(popupIds[5], 60, 30);
                customView.sprites[popupIds[5]].setDrawEnabled(false);
                customView.setSpriteFilter(grayFilter, popupIds[5]);

                customView.createTextSprite(popupIds[6], "arrowdown", 1, 1);
                customView.setSpriteOffset(popupIds[6], 60, 30);
                customView.sprites[popupIds[6]].setDrawEnabled(false);
                customView.setSpriteFilter(grayFilter, popupIds[6]);

                customView.createTextSprite(popupIds[7], "popup_background_grey", 1, 5);
                customView.setSpriteOffset(popupIds[7], 100, 120);
                customView.setSpriteAlpha(popupIds[7], 165);
                customView.sprites[popupIds[7]].setDrawEnabled(false);

                //Pop up error message
                customView.createTextSprite(popupIds[8], "popup_background_black", 1, 5);
                customView.setSpriteSize(popupIds[8], customView.sprites[buttonSlots[1]].getX(), customView.sprites[buttonSlots[1]].getY());
                customView.setSpriteOffset(popupIds[8], 120, 80);
                customView.setSpriteAlpha(popupIds[8], 165);
                customView.sprites[popupIds[8]].setDrawEnabled(false);

                customView.setSpriteTextStyle(popupIds[8], "Error!", Color.rgb(180, 48, 4), 30, StartScreen.fontSemibold, 0, 1.4f, 0);

                //Updating inventory bitmaps
                resource = getResources().getIdentifier("items_food_berries_cloudberries", "drawable", StartScreen.packageName);
                // The inventory cell size here uses this activity's gridWidth and gridHeight,
                // while the slot loop below uses inventoryGrid's own.
                artBitmap = bitLoad.decodeResourceToSize(resource, gridWidth / inventoryGrid.columns, gridHeight / inventoryGrid.rows);
                background = bitmapScaler.scaleBitmapPx(artBitmap, gridWidth / inventoryGrid.columns, gridHeight / inventoryGrid.rows, true);

                for (int i = 0; i < berryViewIds.length; i++) {
                    customView.sprites[berryViewIds[i]].frames[0] = background;
                }

                resource = getResources().getIdentifier("items_food_berries_cloudberries", "drawable", StartScreen.packageName);
                artBitmap = bitLoad.decodeResourceToSize(resource, gridWidth / inventoryGrid.columns, gridHeight / inventoryGrid.rows);
                background = bitmapScaler.scaleBitmapPx(artBitmap, gridWidth / inventoryGrid.columns, gridHeight / inventoryGrid.rows, true);
                customView.sprites[animIndex].frames[0] = background;
                // Flagged slots show the "slotlock" image. Quality 0 marks an empty slot, which is
                // hidden. Any other slot shows the image name stored under the item code plus
                // "image". Cell size uses integer division; for example, 600 px over 5 columns
                // gives 120.
                for (int r = 0; r < inventoryGrid.rows; r++) {
                    for (int c = 0; c < inventoryGrid.columns; c++) {
                        if (inventoryGrid.items[r][c].isFlagged()) {
                            customView.sprites[inventoryGrid.slotIds[r][c]].setImageWithLayout("slotlock", false, false, inventoryGrid.gridWidth / inventoryGrid.columns, inventoryGrid.gridHeight / inventoryGrid.rows, "PX", true);
                            customView.sprites[inventoryGrid.slotIds[r][c]].setDrawEnabled(true);
                        } else if (inventoryGrid.items[r][c].quality == 0) {
                            customView.sprites[inventoryGrid.slotIds[r][c]].setDrawEnabled(false);
                        } else {
                            customView.sprites[inventoryGrid.slotIds[r][c]].setImageWithLayout(prefs.getString(inventoryGrid.items[r][c].code + "image", "Non found"), false, false, inventoryGrid.gridWidth / inventoryGrid.columns, inventoryGrid.gridHeight / inventoryGrid.rows, "PX", true);
                            customView.sprites[inventoryGrid.slotIds[r][c]].setDrawEnabled(true);
                        }
                    }
                }

                for (int r = 0; r < feedGrid.rows; r++) {
                    for (int c = 0; c < feedGrid.columns; c++) {
                        // Writes each cell's own quality and code back through setItem, so
                        // whatever setItem does on assignment runs again after the reload.
                        feedGrid.setItem(r, c, feedGrid.items[r][c].quality, feedGrid.items[r][c].code);
                    }
                }

                //Choosing correct resource from identifier
                effectBitmaps = new Bitmap[3][7];
                artBitmap = bitLoad.decodeResourceToSize(
                        getResources().getIdentifier("effect_background_common_1",
                                "drawable",
                                StartScreen.packageName),
                        DensityUtil.toPx(Math.round(300 * dimAlpha)),
                        DensityUtil.toPx(Math.round(98 * dimAlpha)));
                // With dimAlpha 0.8 this is round(240.0) = 240 by round(78.4) = 78 dp. It is
                // decoded in px first, then scaled in dp to the same size.
                scaledBitmap = bitmapScaler.scaleBitmapDp(artBitmap, Math.round(300 * dimAlpha), Math.round(98 * dimAlpha), true);
                effectBitmaps[0][0] = scaledBitmap;

                Bitmap currentPanel = effectBitmaps[0][0];
                for (int i = 0; i < choiceSlots.length; i++) {
                    customView.sprites[choiceSlots[i]].frames[0] = effectBitmaps[0][0];
                }

                // Each effect picks a panel from the cache by rarity (first index) and state or
                // level (second index). effectCount must not exceed 20, the length of effects and
                // buffIconIds. Flagged effects use column 5 when locked (the "_fail" art) and
                // column 6 otherwise (the "_replace" art). Unflagged effects use columns 0 to 4 by
                // level.
                for (int i = 0; i < effectCount; i++) {
                    String prefix = "effect_background";
                    // Rarity picks the row of the cache, the level or state picks the column
                    int rarity = 0;
                    // The second character of the key sets the rarity: '1' is common (row 0), '2'
                    // is uncommon (row 1), '3' is rare (row 2). Any other character leaves the
                    // bare "effect_background" prefix with row 0. A key shorter than two
                    // characters throws StringIndexOutOfBoundsException here.
                    if (String.valueOf(effects[i].key.charAt(1)).equals("1")) {
                        prefix += "_common";
                        rarity = 0;
                    } else if (String.valueOf(effects[i].key.charAt(1)).equals("2")) {
                        prefix += "_uncommon";
                        rarity = 1;
                    } else if (String.valueOf(effects[i].key.charAt(1)).equals("3")) {
                        prefix += "_rare";
                        rarity = 2;
                    }
                    if (effects[i].flagged) {
                        String name;
                        int row;
                        if (effects[i].isLocked()) {
                            name = prefix + "_fail";
                            row = 5;
                        } else {
                            name = prefix + "_replace";
                            row = 6;
                        }
                        // Each slot is decoded only the first time an effect needs it, so effects
                        // sharing rarity and column share one bitmap. Flagged panels are taller:
                        // with dimAlpha 0.8 they are 240 x 98 dp, against 240 x 78 dp for level
                        // panels.
                        if (effectBitmaps[rarity][row] == null) {
                            artBitmap = bitLoad.decodeResourceToSize(
                                    getResources().getIdentifier(name,
                                            "drawable",
                                            StartScreen.packageName),
                                    DensityUtil.toPx(Math.round(300 * dimAlpha)),
                                    DensityUtil.toPx(Math.round(123 * dimAlpha)));
                            scaledBitmap = bitmapScaler.scaleBitmapDp(artBitmap, Math.round(300 * dimAlpha), Math.round(123 * dimAlpha), true);
                            effectBitmaps[rarity][row] = scaledBitmap;
                        }
                        currentPanel = effectBitmaps[rarity][row];
                        customView.sprites[effects[i].getRank()].frames[0] = currentPanel;
                        customView.sprites[effects[i].getRank()].resetFrameSize(0);

                        // Flagged effects have their icon fully desaturated. Unflagged ones get a
                        // saturation of 0.
                        grayFilter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(-255.0F);
                        customView.sprites[buffIconIds[i]].setColorFilterAll(grayFilter);
                    } else {
                        String name;
                        int row;
                        // The level thresholds are strict. 81 and up gives "_5" (column 4), 56 to
                        // 80 gives "_4" (column 3), 36 to 55 "_3", 16 to 35 "_2", and 15 or less
                        // "_1". For example, a level of 60 with key rarity '2' loads
                        // "effect_background_uncommon_4" into effectBitmaps[1][3].
                        if (effects[i].level > 80) {
                            name = prefix + "_5";
                            row = 4;
                        } else if (effects[i].level > 55) {
                            name = prefix + "_4";
                            row = 3;
                        } else if (effects[i].level > 35) {
                            name = prefix + "_3";
                            row = 2;
                        } else if (effects[i].level > 15) {
                            name = prefix + "_2";
                            row = 1;
                        } else {
                            name = prefix + "_1";
                            row = 0;
                        }
                        if (effectBitmaps[rarity][row] == null) {
                            artBitmap = bitLoad.decodeResourceToSize(
                                    getResources().getIdentifier(name,
                                            "drawable",
                                            StartScreen.packageName),
                                    DensityUtil.toPx(Math.round(300 * dimAlpha)),
                                    DensityUtil.toPx(Math.round(98 * dimAlpha)));
                            scaledBitmap = bitmapScaler.scaleBitmapDp(artBitmap, Math.round(300 * dimAlpha), Math.round(98 * dimAlpha), true);
                            effectBitmaps[rarity][row] = scaledBitmap;
                        }
                        currentPanel = effectBitmaps[rarity][row];

                        customView.sprites[effects[i].getRank()].frames[0] = currentPanel;
                        customView.sprites[effects[i].getRank()].resetFrameSize(0);
                        ColorMatrixColorFilter filter = (ColorMatrixColorFilter) ColorFilters.createSaturationFilter(0.0F);
                        customView.sprites[buffIconIds[i]].setColorFilterAll(filter);
                    }

                    // The icon name comes from the effect key plus "image", with
                    // "effects_swiftness" as the fallback. The icon is loaded at scale 1.0 with
                    // dithering and scaling on.
                    iconResource = getResources().
                            getIdentifier(prefs.getString(effects[i].key + "image", "effects_swiftness"),
                                    "drawable",
                                    StartScreen.packageName);

                    background = bitLoad.loadBitmap(iconResource,
                            true,
                            true,
                            1.0f,
                            1.0f,
                            "", true);
                    customView.sprites[buffIconIds[i]].frames[0] = background;
                }

                //Loading sprite
                customView.createSprite(selectedSlot, "loading_icon_spritesheet", false, false, 1, 0, 960f, 64f, "DP", true);
                customView.setSpriteItem(15, selectedSlot);
                customView.setSpriteFrame(selectedSlot, 15);
                customView.sprites[selectedSlot].resetFrameSize(0);
                customView.sprites[selectedSlot].setPosition(StartScreen.screenWidth / 2 - customView.sprites[selectedSlot].getWidth2() / 2, StartScreen.screenHeight / 2 - customView.sprites[selectedSlot].getHeight2() / 2);
                customView.sprites[selectedSlot].setDrawEnabled(false);

                // The sprites are reset and the view resumed only after every frame is replaced.
                // Clearing dirty then limits the rebuild to once per dirty flag.
                customView.resetAllSprites();
                customView.resume();
                dirty = false;
            }
            // The worker threads start only once. Setting running to true at the end makes later
            // focus changes skip this block.
            if(!running) {
                serverRequest = new ServerConnection(this, dropListener);
                serverRequest.start();
                actionHandler = new ActivityScheduler(this, cleanupHandler);
                actionHandler.start();
                // The request is built in this order: reset, command, queries, then queue. It is
                // flagged only after the scheduler trigger is set and the connection is resumed.
                serverRequest.resetRequest("Request");
                serverRequest.addCommand("FEEDDATA");
                serverRequest.addItemsQuery();
                serverRequest.addInventorySlotsQuery();
                serverRequest.addActiveEffects();
                serverRequest.addMaturityQuery();
                serverRequest.addMoodQuery();
                serverRequest.queueRequest();
                if(actionHandler != null) {
                    actionHandler.setTrigger(20, 0.0F);
                }
                if(serverRequest != null) {
                    serverRequest.resume();
                }
                serverRequest.flagRequest();

                running = true;
            }
        }
    }

}
