package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Activity for the feed screen. setupGraphics builds its sprites, the two item grids and the
 * background workers once.
 */
public class HomeFeed extends Activity implements com.melvirex.dragonoverseer.billing.BillingHelper.BillingListener {

    //Variables
    static boolean active = true;
    /**
     * Run-once flag for setupGraphics. It becomes true once setup has finished, and it is static,
     * so it outlives this activity instance.
     */
    public static boolean debugMode;
    InventoryGrid inventoryGrid;
    InventoryGrid feedGrid;
    ServerConnection backgroundLoader;
    BitmapFactory.Options decodeOptions;
    int gridWidth;
    BitmapScaler bitmapScaler;
    int gridHeight;
    FeedState feedState;
    ImageView backgroundImage;
    int animIndex;
    ColorMatrixColorFilter grayFilter;
    RaceEngine countdownTimer;
    ServerConnection serverRequest;
    SoundPlayer animator;
    ActivityScheduler actionHandler;
    int backgroundId;
    int dragonIndex;
    int closeButtonId;
    int effectZ;
    int cellWidth;
    int cellHeight;
    int originX;
    int columnCount;
    int selectedSlot;
    boolean busy = false;
    volatile boolean running = true;
    volatile boolean paused = false;
    volatile boolean busy2 = false;
    float fadeAlpha = 0.0f;
    float scale = 1.0f;
    float dimAlpha = 0.8f;
    int dragCount = 0;
    int[] slotIndices = new int[5];
    int pageIndex = 0;
    int backgroundVariant = 4;
    int berrySound = 42;
    int[] buttonSlots = new int[15];
    int[] berryViewIds = new int[20];
    int[] choiceSlots = new int[20];
    int[] buffIconIds = new int[20];
    int[] popupIds = new int[10];
    int[][] gridCells;
    float hungerPercent;
    float neededScoreP;
    int[][] cellIds;
    int pageCount;
    Bitmap[][] effectBitmaps;
    FullCustomView customView;
    int[] gridSize;
    int gridCount;
    View[] errorViews;
    private final PositionHandler mPositionHandler;
    private final PageHandler mPageHandler;
    private final TimerHandler mFinishedHandler;

    /**
     * Runs only while debugMode is false and sets it to true as its last step, so each later call
     * does nothing. Because debugMode is static, this guard applies to the whole process, not to
     * one activity instance. The order matters: SoundPlayer, ServerConnection and
     * RaceEngine are created first, then every sprite, then the grids, and only at the end are the
     * timer, drawing and requests switched on.
     */
    public void setupGraphics() {
        if (!debugMode) {
            Log.v("Start Setup Graphics", "Graphics Start Graphic Creation");
//Preload--------------------------------------------------------------------------------------------------------------------------------------------------------------------
            initZPositions();

            customView.setBaseFPS(50);
            customView.setHandler(mFinishedHandler);
            customView.setTransparentBackground(true);
            // The dragon's race, pattern and colors all come from this preferences file.
            SharedPreferences sprefs = getSharedPreferences("StoredInfo", MODE_PRIVATE);

            animator = new SoundPlayer(this, 10);
            animator.load();
            animator.start();
            animator.start();

            backgroundLoader = new ServerConnection(HomeFeed.this, mPageHandler);
            backgroundLoader.start();

            countdownTimer = new RaceEngine(HomeFeed.this, mPositionHandler);
            countdownTimer.initialize();
            countdownTimer.start();

            // errorViews must already be allocated with at least one slot.
            errorViews[0] = findViewById(com.melvirex.dragonoverseer.full.R.id.errorMessage);

            // These values are read only after prepare has run on the timer.
            gridSize = countdownTimer.getViewTypes();
            gridCount = countdownTimer.getViewCount();

//Graphics-------------------------------------------------------------------------------------------------------------------------------------------------------------------

            ImageLoader bitmapLoader = new ImageLoader();
            bitmapScaler = new BitmapScaler();
            Bitmap bitmap;
            int myId;
            decodeOptions = new BitmapFactory.Options();
            decodeOptions.inJustDecodeBounds = false;
            // RGB_565 stores 2 bytes per pixel and has no alpha channel, so everything decoded
            // with these options loses transparency. With inScaled false, the decoder applies no
            // density scaling, so sizes come only from the explicit targets.
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            decodeOptions.inDither = false;
            decodeOptions.inScaled = false;
            decodeOptions.inMutable = false;

            //Game Effect popup
            bitmap = bitmapLoader.decodeResourceToSize(getResources().getIdentifier("gui_challenged", "drawable", StartScreen.packageName), DensityUtil.toPx(230), DensityUtil.toPx(130), decodeOptions);
            Bitmap guiChallenged = bitmapScaler.scaleBitmapDp(bitmap,230,130,true);

            // slotIndices 0 to 2 form the game effect popup: its background and two counters.
            customView.createTextSprite(slotIndices[0], "popup_background_black", 2, 20);
            customView.sprites[slotIndices[0]].setBitmap(1, guiChallenged);
            // Frame 0 is 22% shorter than frame 1 and is shifted down by the same 22% below. For
            // example a 130 px height gives round(28.6) = 29, so frame 0 is 101 px tall.
            customView.sprites[slotIndices[0]].setFrameSize(0, Math.round(customView.sprites[slotIndices[0]].getScaledWidth(1,1)),
                customView.sprites[slotIndices[0]].getScaledHeight(1,1) - Math.round(customView.sprites[slotIndices[0]].getScaledHeight(1,1) * 0.22f));
            // Centered horizontally and placed fully above the top edge, 10 dp plus its own
            // height, so the popup starts off screen. All three popup sprites start at alpha 0.
            customView.setSpriteSize(slotIndices[0], StartScreen.screenWidth/2 - customView.sprites[slotIndices[0]].getScaledWidth(1,1)/2,
                    -DensityUtil.toPx(10) - customView.sprites[slotIndices[0]].getScaledHeight(1,1));
            customView.sprites[slotIndices[0]].setOffset(0,0,Math.round(customView.sprites[slotIndices[0]].getScaledHeight(1,1) * 0.22f));
            customView.sprites[slotIndices[0]].setDrawAll(true);
            customView.sprites[slotIndices[0]].setAlphaAt(0, 0);
            customView.sprites[slotIndices[0]].setAllCentered(true);
            customView.sprites[slotIndices[0]].setDrawEnabled(true);

            customView.createTextSprite(slotIndices[1], "popup_background_black", 1, 1);
            customView.setSpritePosition(slotIndices[1],DensityUtil.toPx(50),DensityUtil.toPx(10));
            // The first counter is centered at 17.16% of the popup width. For a 690 px popup,
            // round(118.4) = 118 px from its left edge.
            customView.setSpriteSize(slotIndices[1], customView.sprites[slotIndices[0]].getX() + Math.round(customView.sprites[slotIndices[0]].getScaledWidth(1,1) * 0.1716f)
                            - customView.sprites[slotIndices[1]].getWidth2()/2, customView.sprites[slotIndices[0]].getY());
            // Both counters drop by 12.92% of the popup height. For 390 px that is round(50.4) =
            // 50.
            customView.sprites[slotIndices[1]].setOffsetY(0, Math.round(customView.sprites[slotIndices[0]].getScaledHeight(1,1) * 0.1292f));
            customView.sprites[slotIndices[1]].addTextLine("1",Color.WHITE, 26,StartScreen.fontSemibold,0.5f,0.0f,0.0f);
            customView.sprites[slotIndices[1]].setCentered(0,true);
            customView.sprites[slotIndices[1]].setDrawAll(true);
            customView.sprites[slotIndices[1]].setAlphaAt(0, 0);
            customView.sprites[slotIndices[1]].setDrawEnabled(true);

            customView.createTextSprite(slotIndices[2], "popup_background_black", 1, 1);
            customView.setSpritePosition(slotIndices[2],DensityUtil.toPx(50),DensityUtil.toPx(10));
            // The second counter sits at 80.94% of the popup width. For a 690 px popup that is
            // round(558.49) = 558 px.
            customView.setSpriteSize(slotIndices[2], customView.sprites[slotIndices[0]].getX() + Math.round(customView.sprites[slotIndices[0]].getScaledWidth(1,1) * 0.8094f),
                    customView.sprites[slotIndices[0]].getY());
            customView.sprites[slotIndices[2]].setOffsetY(0, Math.round(customView.sprites[slotIndices[0]].getScaledHeight(1,1) * 0.1292f));
            customView.sprites[slotIndices[2]].addTextLine("10",Color.WHITE, 28,StartScreen.fontSemibold,0.5f,0.0f,0.0f);
            customView.sprites[slotIndices[2]].setDrawAll(true);
            customView.sprites[slotIndices[2]].setAlphaAt(0, 0);
            customView.sprites[slotIndices[2]].setDrawEnabled(true);

            //Load Background
            // Taller screens than 16:9 get a wider background
            float scaleFactor = Math.max(0.0f, (float)StartScreen.screenHeight/StartScreen.screenWidth - 0.5625f) * 2.0f + 1.0f;
            // Truncates twice. 1920 * 1.41 = 2707.2 becomes 2707, times 1.0 stays 2707. 1024 *
            // 1.41 = 1443.84 becomes 1443, times 1.375 = 1984.1 becomes 1984.
            int bgWidth = (int)((int)(StartScreen.screenWidth * 1.41d) * scaleFactor);
            int bgHeight = StartScreen.screenHeight;

            bitmap = bitmapLoader.decodeResourceToSize(getResources().getIdentifier("home_feed_background", "drawable", StartScreen.packageName), bgWidth, bgHeight, decodeOptions);
            Bitmap feedBackground = bitmapScaler.scaleBitmapPx(bitmap,bgWidth,bgHeight,true);
            customView.setSpriteBitmap(backgroundId, feedBackground, 1, 1);
            customView.sprites[backgroundId].resetFrameSize(0);
            customView.setSpriteSize(backgroundId,0 , 0);
            // The sprite copy of the background is never drawn. The feedbackground ImageView is
            // resized to the same bgWidth x bgHeight below and shows it instead.
            customView.sprites[backgroundId].setDrawEnabled(false);

            backgroundImage = (ImageView)findViewById(com.melvirex.dragonoverseer.full.R.id.feedbackground);
            ViewGroup.LayoutParams params = backgroundImage.getLayoutParams();
            params.width = bgWidth;
            params.height = bgHeight;
            backgroundImage.setLayoutParams(params);
            backgroundImage.setVisibility(View.VISIBLE);

            //Dragon
            originX = sprefs.getInt("patterntype",1);
            columnCount = sprefs.getInt("race",1);
            bitmap = bitmapLoader.decodeResourceToSize(getResources().getIdentifier("dragonrace" + String.valueOf(columnCount), "drawable", StartScreen.packageName), DensityUtil.toPx(4608), DensityUtil.toPx(137), decodeOptions);
            // A 4608 dp strip split into 24 columns gives 192 dp per frame.
            Bitmap imgRun = bitmapScaler.scaleBitmapDp(bitmap,4608,137,true);
            // The dragon sprite has four layers: 0 skin run, 1 pattern run, 2 skin eat, 3 pattern
            // eat. The color filters below address them by these indices.
            customView.setSpriteBitmap(dragonIndex, imgRun, 5, 0);
            customView.sprites[dragonIndex].setFrameDelay(customView.fps,25);
            customView.sprites[dragonIndex].setActive(0,true);
            customView.sprites[dragonIndex].setFrameRange(0,24);
            customView.sprites[dragonIndex].resetFrameSize(0);
            if(originX > 0) {
                bitmap = bitmapLoader.decodeResourceToSize(getResources().getIdentifier("skinpattern" + String.valueOf(originX), "drawable", StartScreen.packageName), DensityUtil.toPx(4608), DensityUtil.toPx(137), decodeOptions);
                Bitmap imgRun2 = bitmapScaler.scaleBitmapDp(bitmap,4608,137,true);
                customView.sprites[dragonIndex].setBitmap(1, imgRun2);
                customView.sprites[dragonIndex].setActive(1, true);
                customView.sprites[dragonIndex].setFrameRange(1, 24);
                customView.sprites[dragonIndex].resetFrameSize(1);
            } else {
                myId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);

                customView.sprites[dragonIndex].setBitmap(1, BitmapFactory.decodeResource(getResources(),myId,decodeOptions));
                customView.sprites[dragonIndex].setFrameSizeDp(1,0,0);
                customView.sprites[dragonIndex].setActive(1, false);
            }

// Feed Animation
            Log.v("DRAGON Graphics", "Graphics eat-pattern loading...");
            myId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);

            customView.sprites[dragonIndex].setBitmap(2, BitmapFactory.decodeResource(getResources(),myId,decodeOptions));
            customView.sprites[dragonIndex].setActive(2, false);
            // The eat layers use 42 columns, against 24 for the run layers. They start inactive.
            customView.sprites[dragonIndex].setFrameRange(2, 42);
            customView.sprites[dragonIndex].resetFrameSize(2);
            customView.sprites[dragonIndex].setScaledOffset(2, -22, -5);

            if(originX > 0) {
                myId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);

                customView.sprites[dragonIndex].setBitmap(3, BitmapFactory.decodeResource(getResources(), myId, decodeOptions));
                customView.sprites[dragonIndex].setActive(3, false);
                customView.sprites[dragonIndex].setFrameRange(3, 42);
                customView.sprites[dragonIndex].resetFrameSize(3);
                customView.sprites[dragonIndex].setScaledOffset(3, -22, -5);
            } else {
                myId = getResources().getIdentifier("popup_background_black", "drawable", StartScreen.packageName);

                customView.sprites[dragonIndex].setBitmap(3, BitmapFactory.decodeResource(getResources(), myId, decodeOptions));
                customView.sprites[dragonIndex].setFrameSizeDp(3,0,0);
                customView.sprites[dragonIndex].setActive(3, false);
            }

            customView.setSpriteFrame(dragonIndex, 25);
            // The dragon sits at 39.5% x 37.5% of the background size. For a 2707 x 1080
            // background that is (1069, 405). This ties it to bgWidth rather than to the screen
            // width.
            customView.setSpriteSize(dragonIndex, Math.round(bgWidth * 0.395f), Math.round(bgHeight * 0.375f));
            customView.spriteSorter.setMode(dragonIndex,1);
            customView.sprites[dragonIndex].setDrawEnabled(true);
            customView.sprites[dragonIndex].resetFrames(0, 1);
            customView.sprites[dragonIndex].setDrawAll(true);

            // grayFilter is reused as a scratch variable. Layers 0 and 2 get the skin filter, and
            // layers 1 and 3 get the pattern filter only when a pattern is set. Each preference
            // defaults to 1.
            grayFilter = (ColorMatrixColorFilter)ColorFilters.createCombinedFilter(sprefs.getInt("skincolorbri", 1), sprefs.getInt("skincolorcon", 1), sprefs.getInt("skincolorsat", 1), sprefs.getInt("skincolorhue", 1));
            customView.sprites[dragonIndex].setColorFilterAt(0,grayFilter);

            if(originX > 0) {
                grayFilter = (ColorMatrixColorFilter)ColorFilters.createCombinedFilter(sprefs.getInt("patterncolorbri", 1), sprefs.getInt("patterncolorcon", 1), sprefs.getInt("patterncolorsat", 1), sprefs.getInt("patterncolorhue", 1));
                customView.sprites[dragonIndex].setColorFilterAt(1,grayFilter);
            }
            grayFilter = (ColorMatrixColorFilter)ColorFilters.createCombinedFilter(sprefs.getInt("skincolorbri", 1), sprefs.getInt("skincolorcon", 1), sprefs.getInt("skincolorsat", 1), sprefs.getInt("skincolorhue", 1));
            customView.sprites[dragonIndex].setColorFilterAt(2,grayFilter);

            if(originX > 0) {
                grayFilter = (ColorMatrixColorFilter)ColorFilters.createCombinedFilter(sprefs.getInt("patterncolorbri", 1), sprefs.getInt("patterncolorcon", 1), sprefs.getInt("patterncolorsat", 1), sprefs.getInt("patterncolorhue", 1));
                customView.sprites[dragonIndex].setColorFilterAt(3,grayFilter);
            }

//Load GUI
            //Button Panel
            Log.v ("GUI Graphics", "GUI Creation");
            myId = getResources().getIdentifier("home_feed_inventory_background_normal_xhdpi", "drawable", StartScreen.packageName);
            // Every GUI bitmap below shares this one scale. It maps a 712-unit layout onto 95% of
            // the screen height. For example 1080 * 0.95 / 712 = 1.441.
            scale = StartScreen.screenHeight*0.95f/712.0f;
            Bitmap buttonPanel =
                    bitmapLoader.loadBitmap(myId,decodeOptions.inDither,decodeOptions.inScaled, scale,
                                            scale,"PC",true);
            customView.setSpriteBitmap(buttonSlots[0],buttonPanel,1,1);
            customView.moveSprite(buttonSlots[0],5,5);
            customView.sprites[buttonSlots[0]].setDrawEnabled(true);

            //Page
            myId = getResources().getIdentifier("home_feed_feedwindow_background_" + backgroundVariant + "_normal_xhdpi", "drawable", StartScreen.packageName);
            Bitmap feedWindow =
                    bitmapLoader.loadBitmap(myId,decodeOptions.inDither,decodeOptions.inScaled, scale,
                            scale,"PC",true);
            customView.setSpriteBitmap(buttonSlots[1],feedWindow,1,1);
            customView.moveSprite(buttonSlots[1],225,40);
            customView.sprites[buttonSlots[1]].setDrawEnabled(true);
            dragCount = customView.sprites[buttonSlots[1]].getX();

            //Page Button
            myId = getResources().getIdentifier("home_feed_button_feed_default","drawable",StartScreen.packageName);
            Bitmap backImg =
                    bitmapLoader.loadBitmap(myId,decodeOptions.inDither,decodeOptions.inScaled, scale,
                            scale,"PC",true);
            customView.setSpriteBitmap(buttonSlots[3],backImg,2,1);
            customView.sprites[buttonSlots[3]].setActive(0,true);

            // The back image is decoded to the exact size of frame 0, so both frames of this
            // button match.
            bitmap = bitmapLoader.decodeResourceToSize(getResources().getIdentifier("back_default", "drawable", StartScreen.packageName),
                    customView.sprites[buttonSlots[3]].frames[0].getWidth(),
                    customView.sprites[buttonSlots[3]].frames[0].getHeight(), decodeOptions);
            Bitmap scaledBackImg = bitmapScaler.scaleBitmapPx(bitmap,
                    customView.sprites[buttonSlots[3]].frames[0].getWidth(),
                    customView.sprites[buttonSlots[3]].frames[0].getHeight(),true);
            customView.sprites[buttonSlots[3]].setBitmap(1, scaledBackImg);
            customView.sprites[buttonSlots[3]].setActive(1,false);

            customView.sprites[buttonSlots[3]].setDrawAll(true);

            // The button is centered under the feed window, 10 px below its bottom edge.
            customView.setSpriteSize(buttonSlots[3],customView.sprites[buttonSlots[1]].getX()
                    + (customView.sprites[buttonSlots[1]].getWidth2()/2)
                    - (customView.sprites[buttonSlots[3]].getWidth2()/2),
                    customView.sprites[buttonSlots[1]].getY() + customView.sprites[buttonSlots[1]].getHeight2() + 10);

            // Keep the button on screen
            if(customView.sprites[buttonSlots[3]].getY() > StartScreen.screenHeight -
                    customView.sprites[buttonSlots[3]].getHeight2()) {
                customView.sprites[buttonSlots[3]].setPosition(customView.sprites[buttonSlots[3]].getX(),
                        StartScreen.screenHeight -
                        customView.sprites[buttonSlots[3]].getHeight2());
            }
            customView.sprites[buttonSlots[3]].setDrawEnabled(true);

            //Page Text
            customView.createTextSprite(buttonSlots[4],"popup_background_black",1,5);
            customView.sprites[buttonSlots[4]].setPosition(customView.sprites[buttonSlots[0]].getX()
                            + Math.round(customView.sprites[buttonSlots[0]].getWidth2() * 0.141f),
                    customView.sprites[buttonSlots[0]].getY()  +
                            Math.round(customView.sprites[buttonSlots[0]].getHeight2() * 0.03f));

            customView.setSpriteOffset(buttonSlots[4],115,25);
            customView.setSpriteAlpha(buttonSlots[4],0);
            customView.sprites[buttonSlots[4]].setDrawEnabled(true);
            customView.setSpriteTextStyle(buttonSlots[4], "Page 1", Color.WHITE, 32, StartScreen.fontSemibold, 0.0f, 1.4f, 0.035f);
            customView.sprites[buttonSlots[4]].setCentered(0,true);

            myId = getResources().getIdentifier("training_score_button_done", "drawable", StartScreen.packageName);
            Bitmap pageDoneImg =
                    bitmapLoader.loadBitmap(myId,decodeOptions.inDither,decodeOptions.inScaled, scale,
                            scale,"PC",true);
            customView.setSpriteBitmap(buttonSlots[5],pageDoneImg,1,1);
            customView.setSpriteOffset(buttonSlots[5],180,60);
            // The done button takes the page button's position and stays hidden until it replaces
            // that button.
            customView.sprites[buttonSlots[5]].setPosition(customView.sprites[buttonSlots[3]].getX(),customView.sprites[buttonSlots[3]].getY());
            customView.sprites[buttonSlots[5]].setDrawEnabled(false);

            //Page Number
            myId = getResources().getIdentifier("text_numbers_1","drawable",StartScreen.packageName);
            // The page number is drawn 8% larger than the other GUI images.
            Bitmap pageNumberImg = bitmapLoader.loadBitmap(myId,decodeOptions.inDither,decodeOptions.inScaled,scale*1.08f,
                    scale*1.08f,"PC",true);
            customView.setSpriteBitmap(buttonSlots[6],pageNumberImg,1,1);
            customView.setSpriteSize(buttonSlots[6], customView.sprites[buttonSlots[0]].getWidth2()/2
                + customView.sprites[buttonSlots[0]].getX() - customView.sprites[buttonSlots[6]].getWidth2()/2,
            customView.sprites[buttonSlots[0]].getY() + Math.round (customView.sprites[buttonSlots[0]].getHeight2() * 0.85f));
            customView.sprites[buttonSlots[6]].setDrawEnabled(false);

            // Slots 6 and 7 share the page number bitmap and position. Only 7 starts visible.
            customView.setSpriteBitmap(buttonSlots[7],pageNumberImg,1,1);
            customView.setSpriteSize(buttonSlots[7], customView.sprites[buttonSlots[0]].getWidth2()/2
                    + customView.sprites[buttonSlots[0]].getX() - customView.sprites[buttonSlots[7]].getWidth2()/2,
                    customView.sprites[buttonSlots[0]].getY() + Math.round (customView.sprites[buttonSlots[0]].getHeight2() * 0.85f));
            customView.sprites[buttonSlots[7]].setDrawEnabled(true);

            //Close
            myId = getResources().getIdentifier("button_close","drawable",StartScreen.packageName);
            Bitmap closeImg =
                    bitmapLoader.loadBitmap(myId,decodeOptions.inDither,decodeOptions.inScaled,scale,
                            scale,"PC",true);
            customView.setSpriteBitmap(closeButtonId,closeImg,1,1);
            customView.setSpriteOffset(closeButtonId,60, 54);

            // screenDensityDpi / 160 is the dp-to-px factor, so this is a 5 dp margin. At 480 dpi
            // it is 15 px.
            customView.sprites[closeButtonId].setPosition(StartScreen.screenWidth - customView.sprites[closeButtonId].getWidth2() -
                    Math.round(StartScreen.screenDensityDpi/160f * 5f),
                    Math.round(StartScreen.screenDensityDpi/160f * 5f));

            customView.sprites[closeButtonId].setDrawEnabled(true);

            //Info
            myId = getResources().getIdentifier("button_info_default","drawable",StartScreen.packageName);
            Bitmap infoImg =
                    bitmapLoader.loadBitmap(myId,decodeOptions.inDither,decodeOptions.inScaled,scale,
                                                                                scale,"PC",true);
            customView.setSpriteBitmap(buttonSlots[9],infoImg,1,0);
            customView.setSpriteOffset(buttonSlots[9],54, 54);
            // The info button sits left of the close button with a 3 dp gap. This needs the close
            // sprite to be positioned first.
            customView.sprites[buttonSlots[9]].setPosition(StartScreen.screenWidth -
                    customView.sprites[closeButtonId].getWidth2() -
                    customView.sprites[buttonSlots[9]].getWidth2() -
                    Math.round(StartScreen.screenDensityDpi/160f * 3f),
                    Math.round(StartScreen.screenDensityDpi/160f * 5f));
            customView.sprites[buttonSlots[9]].setDrawEnabled(true);

            //Combo Chart
            myId = getResources().getIdentifier("feed_combochart_" + backgroundVariant,"drawable",StartScreen.packageName);
            Bitmap comboChart =
                    bitmapLoader.loadBitmap(myId,decodeOptions.inDither,decodeOptions.inScaled,scale,
                        scale,"PC",true);
            customView.setSpriteBitmap(buttonSlots[10],comboChart,1,0);
            customView.sprites[buttonSlots[10]].setPosition(customView.sprites[buttonSlots[1]].getX(),customView.sprites[buttonSlots[1]].getY());
            customView.sprites[buttonSlots[10]].setDrawEnabled(true);

            //Effects
            myId = getResources().getIdentifier("button_effects_small","drawable",StartScreen.packageName);
            Bitmap effectsImg =
                    bitmapLoader.loadBitmap(myId,decodeOptions.inDither,decodeOptions.inScaled,scale,
                                                                                scale,"PC",true);
            customView.setSpriteBitmap(effectZ,effectsImg,1,1);
            customView.setSpriteOffset(effectZ,100,50);
            // The effects button sits left of both the close and info buttons. Its width reads the
            // sizes already set on those two sprites.
            customView.sprites[effectZ].setPosition(StartScreen.screenWidth - customView.sprites[closeButtonId].getWidth2() -
                    customView.sprites[buttonSlots[9]].getWidth2() -
                    customView.sprites[effectZ].getWidth2() -
                    Math.round(StartScreen.screenDensityDpi/160f * 12f),
                    Math.round(StartScreen.screenDensityDpi/160f * 7f));
            customView.sprites[effectZ].setDrawEnabled(true);

            //Hunger
            myId = getResources().getIdentifier("gui_hunger","drawable",StartScreen.packageName);
            Bitmap hungerBar = bitmapLoader.loadBitmap(myId,false,true,scale,
                    scale,"PC",true);
            customView.setSpriteBitmap(buttonSlots[8],hungerBar,1,2);
            customView.sprites[buttonSlots[8]].setAllSizeDp(182,39);
            customView.sprites[buttonSlots[8]].scale *= 2;
            // The hunger bar sits 3 dp left of the effects button on the same row, so that button
            // must be placed first.
            customView.sprites[buttonSlots[8]].setPosition(customView.sprites[effectZ].getX() -
                    (customView.sprites[buttonSlots[8]].getWidth2() + DensityUtil.toPx(3)),
                    customView.sprites[effectZ].getY());

            //Hunger Percent
            customView.setSpriteTextStyle(buttonSlots[8], String.valueOf(hungerPercent) + "%", 0xFFF7E5A6, 34, StartScreen.fontSemibold,2.2f, 0.0f, 0.175f);
            customView.setSpriteTextStyle(buttonSlots[8]," ", 0xFF36D14C, 28, StartScreen.fontSemibold,0.0f, 0.0f, 0.415f);
            customView.sprites[buttonSlots[8]].setDrawEnabled(true);

            //My Box / Feed Box Choice Background
            bitmap = bitmapLoader.decodeResourceToSize(
                getResources().getIdentifier("effect_background_common_1", "drawable", StartScreen.packageName), DensityUtil.toPx(Math.round(dimAlpha * 300f)), DensityUtil.toPx(Math.round(dimAlpha * 98f)));
            // dimAlpha doubles as a size factor here. 300 x 98 dp times 0.8 gives 240 x 78 dp,
            // since 78.4 rounds to 78.
            Bitmap choiceBG = bitmapScaler.scaleBitmapDp(bitmap,Math.round(dimAlpha * 300f),Math.round(dimAlpha * 98f),true);
            effectBitmaps[0][0] = choiceBG;

            // All 20 choice sprites share the single bitmap held in effectBitmaps[0][0].
            // effectBitmaps must already have that slot allocated.
            for(int i = 0; i < choiceSlots.length;++i) {
                customView.setSpriteBitmap(choiceSlots[i], effectBitmaps[0][0], 1, 5);
                customView.sprites[choiceSlots[i]].setTextWidthScale(0.8f);
                customView.sprites[choiceSlots[i]].resetFrameSize(0);
                customView.sprites[choiceSlots[i]].setDrawEnabled(false);
                customView.sprites[choiceSlots[i]].setPositionDp(250, 20);

                //Choice Name
                customView.setSpriteTextStyle(choiceSlots[i], "Effect Name", Color.WHITE, 32,StartScreen.fontSemibold, 1.0f, 1.4f, 0.25f);
                //Choice Description
                customView.setSpriteTextStyle(choiceSlots[i], "Effect Description", Color.WHITE, 32, StartScreen.fontSemibold,1.0f, 1.4f, 0.25f);
            }
            // The cell size is taken from the first choice sprite, so choiceSlots must not be
            // empty.
            cellWidth = Math.round(customView.sprites[choiceSlots[0]].getWidth2() * 0.2f);
            cellHeight = Math.round(customView.sprites[choiceSlots[0]].getHeight2() * 0.2f);

            for(int i = 0; i < buffIconIds.length;++i) {
                customView.createTextSprite(buffIconIds[i], "effect_swiftness", 1, 1);
                customView.setSpriteItem(1,buffIconIds[i]);
                // 51 dp times 0.8 = 40.8, which rounds to 41 dp square.
                customView.sprites[buffIconIds[i]].setAllSizeDp(Math.round(dimAlpha * 51f),Math.round(dimAlpha * 51f));
                customView.setSpriteFrame(buffIconIds[i], 1);
                customView.sprites[buffIconIds[i]].setDrawEnabled(false);
            }

            //Feed Choice
            customView.createTextSprite(popupIds[0], "popup_background_black", 1, 10);
            customView.setSpriteSize(popupIds[0],customView.sprites[buttonSlots[1]].getX(),
                customView.sprites[buttonSlots[1]].getY());
            customView.setSpriteOffset(popupIds[0],165,200);
            customView.setSpriteAlpha(popupIds[0],165);
            customView.sprites[popupIds[0]].setDrawEnabled(false);

            //Controls
            customView.createTextSprite(popupIds[1],"popup_background_black",1,10);
            customView.setSpriteSize(popupIds[1],customView.sprites[buttonSlots[1]].getX(),
                customView.sprites[buttonSlots[1]].getY());
            customView.setSpriteOffset(popupIds[1],130,120);
            customView.setSpriteAlpha(popupIds[1],165);
            customView.sprites[popupIds[1]].setDrawEnabled(false);

            customView.setSpriteTextStyle(popupIds[1],"Move to", Color.WHITE,40,StartScreen.fontSemibold,0.4f,1.4f,0.035f);
            customView.setSpriteTextStyle(popupIds[1],"Drop",Color.WHITE,40,StartScreen.fontSemibold,0.8f,1.4f,0.035f);
            customView.setSpriteTextStyle(popupIds[1],"Add note",Color.WHITE,40,StartScreen.fontSemibold,0.8f,1.4f,0.035f);
            customView.setSpriteTextStyle(popupIds[1],"Upgrade",Color.WHITE,40,StartScreen.fontSemibold,0.8f,1.4f,0.035f);

            customView.sprites[popupIds[1]].resetHeight();

            //Premium Choices
            customView.createTextSprite(popupIds[2],"popup_background_black",3,10);
            customView.setSpriteSize(popupIds[2],customView.sprites[buttonSlots[1]].getX(),
                customView.sprites[buttonSlots[1]].getY());
            customView.sprites[popupIds[2]].setFrameSizeDp(0,Math.round(StartScreen.screenWidth * 0.6F),120);
            customView.sprites[popupIds[2]].setAlphaAt(0,165);
            bitmap = bitmapLoader.decodeResourceToSize(getResources().getIdentifier("premium_sorting","drawable",StartScreen.packageName),DensityUtil.toPx(320),DensityUtil.toPx(208),decodeOptions);
            Bitmap sorting = bitmapScaler.scaleBitmapDp(bitmap,320,208,true);
            customView.sprites[popupIds[2]].setBitmap(1,sorting);
            customView.sprites[popupIds[2]].setActive(1,false);
            customView.sprites[popupIds[2]].setActive(2,false);
            customView.sprites[popupIds[2]].resetFrameSize(1);

            bitmap = bitmapLoader.decodeResourceToSize(getResources().getIdentifier("premium_notes","drawable",StartScreen.packageName),DensityUtil.toPx(172),DensityUtil.toPx(208),decodeOptions);
            Bitmap notes = bitmapScaler.scaleBitmapDp(bitmap,172,208,true);
            customView.sprites[popupIds[2]].setBitmap(2,notes);
            customView.sprites[popupIds[2]].setActive(2,false);
            customView.sprites[popupIds[2]].resetFrameSize(2);
            customView.sprites[popupIds[2]].setDrawAll(true);
            customView.sprites[popupIds[2]].setDrawEnabled(false);

            customView.createTextSprite(popupIds[3],"popup_background_black",1,10);
            customView.setSpriteSize(popupIds[3],customView.sprites[buttonSlots[1]].getX(),
                customView.sprites[buttonSlots[1]].getY());
            customView.setSpriteOffset(popupIds[3],165,200);
            customView.setSpriteAlpha(popupIds[3],165);
            customView.sprites[popupIds[3]].setDrawEnabled(false);

            //Silver frames
            for(int i = 0; i < 5; ++i) {
                //Left Upper Corner
                customView.createTextSprite(gridCells[i][0], "silverframe_corner_left_upper", 1, 1);
                customView.sprites[gridCells[i][0]].setAllSizeDp(20, 20);
                customView.sprites[gridCells[i][0]].setDrawEnabled(false);

                //Upper
                customView.createTextSprite(gridCells[i][1], "silverframe_horizontal", 1, 1);
                customView.sprites[gridCells[i][1]].setAllSizeDp(20, 20);
                customView.sprites[gridCells[i][1]].setDrawEnabled(false);

                //Right Upper Corner
                customView.createTextSprite(gridCells[i][2], "silverframe_corner_right_upper", 1, 1);
                customView.sprites[gridCells[i][2]].setAllSizeDp(20, 20);
                customView.sprites[gridCells[i][2]].setDrawEnabled(false);

                //Right
                customView.createTextSprite(gridCells[i][3], "silverframe_vertical_right", 1, 1);
                customView.sprites[gridCells[i][3]].setAllSizeDp(20, 20);
                customView.sprites[gridCells[i][3]].setDrawEnabled(false);

                //Right Lower Corner
                customView.createTextSprite(gridCells[i][4], "silverframe_corner_right_lower", 1, 1);
                customView.sprites[gridCells[i][4]].setAllSizeDp(20, 20);
                customView.sprites[gridCells[i][4]].setDrawEnabled(false);

                //Lower
                customView.createTextSprite(gridCells[i][5], "silverframe_horizontal_lower", 1, 1);
                customView.sprites[gridCells[i][5]].setAllSizeDp(20, 20);
                customView.sprites[gridCells[i][5]].setDrawEnabled(false);

                //Left Lower Corner
                customView.createTextSprite(gridCells[i][6], "silverframe_corner_left_lower", 1, 1);
                customView.sprites[gridCells[i][6]].setAllSizeDp(20, 20);
                customView.sprites[gridCells[i][6]].setDrawEnabled(false);

                //Left
                customView.createTextSprite(gridCells[i][7], "silverframe_vertical", 1, 1);
                customView.sprites[gridCells[i][7]].setAllSizeDp(20, 20);
                customView.sprites[gridCells[i][7]].setDrawEnabled(false);
            }
            // grayFilter is reassigned here, after the dragon layers already hold their own
            // filters. A saturation of -200 grays out the two scroll arrows that follow.
            grayFilter = (ColorMatrixColorFilter)ColorFilters.createSaturationFilter(-200.0f);
            //Scroll Up
            customView.createTextSprite(popupIds[5], "arrowup", 1, 1);
            customView.setSpriteOffset(popupIds[5],60,30);
            customView.sprites[popupIds[5]].setDrawEnabled(false);
            customView.setSpriteFilter(grayFilter,popupIds[5]);

            //Scroll Down
            customView.createTextSprite(popupIds[6], "arrowdown", 1, 1);
            customView.setSpriteOffset(popupIds[6],60,30);
            customView.sprites[popupIds[6]].setDrawEnabled(false);
            customView.setSpriteFilter(grayFilter,popupIds[6]);

            customView.createTextSprite(popupIds[7], "popup_background_grey", 1, 5);
            customView.setSpriteOffset(popupIds[7],100,120);
            customView.setSpriteAlpha(popupIds[7],165);
            customView.sprites[popupIds[7]].setDrawEnabled(false);

            //Error
            customView.createTextSprite(popupIds[8], "popup_background_black", 1, 5);
            customView.setSpriteSize(popupIds[8],
                customView.sprites[buttonSlots[1]].getX(),
                customView.sprites[buttonSlots[1]].getY());
            customView.setSpriteOffset(popupIds[8],120,80);
            customView.setSpriteAlpha(popupIds[8],165);
            customView.sprites[popupIds[8]].setDrawEnabled(false);
            customView.setSpriteTextStyle(popupIds[8], "Error!", 0xFFB43004, 30, StartScreen.fontSemibold, 0.0f, 1.4f, 0.0f);

            // Sorting must follow the creation of all sprites and the priority set on the dragon,
            // or the draw order will not include them.
            customView.spriteSorter.resetAll();

            // The inventory is 4 columns by 3 rows, 12 cells, using berryViewIds[0] to
            // berryViewIds[11]. The feed box below starts at index 12, so the two ranges must not
            // overlap.
            inventoryGrid = new InventoryGrid(HomeFeed.this, "inventory", customView, 4, 3, berryViewIds[0], berryViewIds[11]);
            inventoryGrid.setItemCodes(cellIds);

            // The feed box is backgroundVariant/2 columns by 2 rows and uses berryViewIds[12] to
            // berryViewIds[backgroundVariant + 11]. With 4 that is 2x2 = 4 cells, ids 12 to 15.
            // berryViewIds holds 20 entries, so backgroundVariant must stay at 8 or below.
            feedGrid = new InventoryGrid(HomeFeed.this, "feedbox", customView, backgroundVariant/2, 2, berryViewIds[12], berryViewIds[backgroundVariant + 11]);

            // These layout calls must run before the berry is decoded, because gridWidth and
            // gridHeight size the berry bitmap.
            layoutPanel();
            layoutBackground();

            //Load berry bitmap.
            myId = getResources().getIdentifier("items_food_berries_cloudberries","drawable",StartScreen.packageName);
            // One berry fills one inventory cell, using integer division. For example a grid 800
            // px wide with 4 columns gives 200 px. The rows and columns must not be zero.
            bitmap = bitmapLoader.decodeResourceToSize(myId,gridWidth/inventoryGrid.columns,gridHeight/inventoryGrid.rows, decodeOptions);
            Bitmap berry = bitmapScaler.scaleBitmapPx(bitmap,gridWidth/inventoryGrid.columns,gridHeight/inventoryGrid.rows,true);

            // All 20 berry sprites share one bitmap and start hidden.
            for(int i = 0; i < berryViewIds.length; ++i) {
                customView.setSpriteBitmap(berryViewIds[i],berry,1,1);
                customView.sprites[berryViewIds[i]].setDrawEnabled(false);
            }

            customView.setSpriteBitmap(animIndex, berry, 1, 1);
            customView.sprites[animIndex].setDrawEnabled(false);

            //Loading
            customView.createSprite(selectedSlot,"loading_icon_spritesheet",false,false,1,0,64f*15f,64f,"DP",true);
            customView.setSpriteItem(15,selectedSlot);
            customView.setSpriteFrame(selectedSlot,15);
            customView.sprites[selectedSlot].resetFrameSize(0);
            customView.sprites[selectedSlot].setPosition((StartScreen.screenWidth/2) - customView.sprites[selectedSlot].getWidth2()/2,
                (StartScreen.screenHeight/2) - customView.sprites[selectedSlot].getHeight2()/2);
            customView.sprites[selectedSlot].setDrawEnabled(false);

            inventoryGrid.drawItems();

            // Fraction left after dividing into pages of 12 (4 x 3). For example 42 / 12 = 3.5
            // leaves 0.5, which gives extraPage 1. An exact multiple gives 0, and only a negative
            // count gives -1.
            float pageRemainder = berrySound / 12.0f - (int)(berrySound / 12.0f);
            int extraPage = pageRemainder > 0.0f ? 1 : pageRemainder == 0.0f ? 0 : -1;

            // The page count is computed after the inventory items are drawn.
            inventoryGrid.computePageCount();

            feedGrid.drawItems();

            inventoryGrid.lockExtraSlots();

            // Page 1 is loaded last. Its label is written into the page text sprite,
            // buttonSlots[4].
            inventoryGrid.loadPage(1, buttonSlots[4]);

            View im = findViewById(com.melvirex.dragonoverseer.full.R.id.loadingicon);
            im.clearAnimation();
            // The XML loading icon is hidden only after its animation is cleared, once the sprites
            // are ready.
            findViewById(com.melvirex.dragonoverseer.full.R.id.loadingicon).setVisibility(View.INVISIBLE);

            customView.resetAllSprites();

            if (actionHandler != null) actionHandler.restart();

            if(backgroundLoader != null) {
                backgroundLoader.resume();
            }

            // The request is reset, logged and queued in this order. It is flagged only after
            // drawing is enabled.
            backgroundLoader.resetRequest("Request");
            backgroundLoader.addGameLog();

            backgroundLoader.queueRequest();
//**********************************************************************************************************************************************************************
            countdownTimer.start();
            countdownTimer.resume();
            actionHandler.arm();
            customView.enableDrawing();
            backgroundLoader.flagRequest();

            debugMode = true;
        }
    }
}
