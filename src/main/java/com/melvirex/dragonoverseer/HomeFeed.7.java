package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.melvirex.dragonoverseer.billing.BillingHelper.BillingListener;

import java.lang.ref.WeakReference;

public class HomeFeed extends Activity implements BillingListener {
    FullCustomView customView;
    float offsetX = 0f, scrollY = 0f;
    // Loop control
    volatile boolean running2 = true;
    volatile boolean finished = false;
    AnimatedSprite itemTarget;
    AnimatedSprite firstSprite;
    int pageIndex;
    RaceEngine countdownTimer;
    SoundPlayer animator;
    ActivityScheduler actionHandler;
    /**
     * This array is paired slot by slot with choiceSlots. Both hold sprite indices into
     * customView.sprites.
     */
    int[] buffIconIds = new int[20];
    int[] choiceSlots = new int[20];
    InventoryGrid inventoryGrid;
    InventoryGrid feedGrid;
    int[] buttonSlots = new int[15];


    static boolean active = true;
    public static boolean isGamePaused;
    boolean busy = false;
    ServerConnection serverRequest;


    int[] popupIds = new int[10];


    int inventoryPageOffset = 0; //first shown entry of the scrolling list


    InventoryItem movingItem;
    InventoryItem swapItem;


    int dragonIndex;

    int effectCount;
    int lastEffectCount;
    /**
     * Counts the reveal steps that shifted the shown icons up instead of placing the new ones
     * directly.
     */
    int maxItems = 0;
    int cellWidth;
    int cellHeight;
    int selectedSlot;

    int eggSound = 0;
    boolean expanded = false;

    /**
     * Number of icon pairs placed so far in the current reveal.
     */
    int activeSlots = 0;


    volatile boolean effectsOpen = false;


    /**
     * PositionHandler reads only entries 0 and 1, the two views that take turns scrolling.
     */
    View[] buttonViews;

    View[] errorViews;

    float fadeAlpha;

    /**
     * Holds the activity only weakly, so a queued message does not keep it alive. It does not
     * override handleMessage.
     */
    private static class FeedHandler extends Handler {
        private final WeakReference<HomeFeed> feedRef;

        public FeedHandler(HomeFeed activity) {
            feedRef = new WeakReference<HomeFeed>(activity);
        }
    }

    // Moves the two scrolling views and wraps each one behind the other once it leaves the screen
    private static class PositionHandler extends Handler {
        private final WeakReference<HomeFeed> feedRef;

        public PositionHandler(HomeFeed activity) {
            feedRef = new WeakReference<HomeFeed>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HomeFeed home = feedRef.get();

            Bundle data = msg.getData();
            int[] CurrentViewPosX = data.getIntArray("CurrentViewPosX");
            int[] CurrentViewPosY = data.getIntArray("CurrentViewPosY");

            for (int i = 0;i<2; i++) {
                if (home.buttonViews[i] != null) {
                    home.buttonViews[i].setX(CurrentViewPosX[i]/10f);
                    home.buttonViews[i].setY(CurrentViewPosY[i]/10f);

                    if (i == 1) {
                        // Positions arrive in tenths of a pixel. Once a view has moved a full
                        // width off the left edge, it jumps behind the other view with a 5 px
                        // overlap. For example, a width of 800 and a raw x of −8010 gives −801, so
                        // it wraps.
                        if (CurrentViewPosX[1]/10f < home.buttonViews[1].getWidth() * -1) {
                            float pos = home.buttonViews[0].getWidth() + (CurrentViewPosX[0]/10f) - 5;
                            home.buttonViews[1].setX(pos);
                            // Keeps the countdownTimer entry with the same index in step with the
                            // wrapped view.
                            home.countdownTimer.setPosition(1, pos, 0);
                        }
                    } else if (i == 0) {
                        if (CurrentViewPosX[0]/10f < home.buttonViews[0].getWidth() * -1) {
                            float pos = home.buttonViews[1].getWidth() + (CurrentViewPosX[1]/10f) - 5;
                            home.buttonViews[0].setX(pos);
                            home.countdownTimer.setPosition(0, pos, 0);
                        }
                    }
                }
            }
        }
    }

    // Runs the step named by the "trigger" value of the message
    private static class CleanupHandler extends Handler {
        private final WeakReference<HomeFeed> feedRef;

        public CleanupHandler(HomeFeed activity) {
            feedRef = new WeakReference<HomeFeed>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HomeFeed home = feedRef.get();

            Bundle data = msg.getData();
            // A missing "trigger" reads as 0, which matches no branch, so the message does
            // nothing.
            int cleanupValue = data.getInt("trigger");

            if (Integer.valueOf(cleanupValue) == 1) {
                home.hideCloseButton();
                home.errorViews[0].setVisibility(View.INVISIBLE);
            } else if (Integer.valueOf(cleanupValue) == 2) {
                home.hideFrameButtons();
            } else if (Integer.valueOf(cleanupValue) == 3) {
                //if there are any more effects left to add / show then requeue handlers
                if (home.lastEffectCount > 0) {
                    home.firstSprite = home.customView.sprites[home.choiceSlots[home.activeSlots]];
                    home.itemTarget = home.customView.sprites[home.buffIconIds[home.activeSlots]];
                    // This local eggSound is separate from the field of the same name. It starts
                    // at the 50 dp top margin and grows by the heights of the icons already
                    // placed.
                    int eggSound = DensityUtil.toPx(50);

                    //add the heights of the icons already placed
                    for (int i = 0; i < home.activeSlots; i++) {
                        eggSound += home.customView.sprites[home.choiceSlots[i]].getHeight2();
                    }

                    //place the new icons directly while nothing was shifted yet and they still fit in the frame
                    if (home.maxItems == 0 &&
                            home.customView.sprites[home.choiceSlots[home.activeSlots]].getHeight2()
                                    + eggSound
                                    <= home.customView.sprites[home.buttonSlots[0]].getY()
                                        + home.customView.sprites[home.buttonSlots[0]].getHeight2()) {
                        // The buff icon always sits cellHeight below its choice icon.
                        home.customView.spriteSorter.startFollow(
                                home.firstSprite,
                                2, 2, 15);
                        home.customView.spriteSorter.startAtPoint(home.firstSprite,
                                home.customView.spriteSorter.getPositionX(home.choiceSlots[home.activeSlots]),
                                eggSound);

                        home.customView.spriteSorter.startFollow(
                                home.itemTarget,
                                2, 2, 15);
                        home.customView.spriteSorter.startAtPoint(home.itemTarget,
                                home.customView.spriteSorter.getPositionX(home.buffIconIds[home.activeSlots]),
                                eggSound + home.cellHeight);
                    } else {
                        //line the new icons up with the bottom of the last ones and shift the shown ones up
                        eggSound = (home.customView.sprites[home.choiceSlots[home.activeSlots-1]].getY()
                                    + home.customView.sprites[home.choiceSlots[home.activeSlots-1]].getHeight2())
                                - home.customView.sprites[home.choiceSlots[home.activeSlots]].getHeight2();

                        home.customView.spriteSorter.startFollow(home.firstSprite,
                                2, 2, 15);
                        home.customView.spriteSorter.startAtPoint(home.firstSprite,
                                home.customView.spriteSorter.getPositionX(home.choiceSlots[home.activeSlots]),
                                eggSound);

                        home.customView.spriteSorter.startFollow(home.itemTarget,
                                2, 2, 15);
                        home.customView.spriteSorter.startAtPoint(home.itemTarget,
                                home.customView.spriteSorter.getPositionX(home.buffIconIds[home.activeSlots]),
                                eggSound + home.cellHeight);

                        for (int i = 0; i < home.activeSlots; i++) {
                            home.customView.spriteSorter.startAtPoint(home.customView.sprites[home.choiceSlots[i]],
                                    home.customView.spriteSorter.getPositionX(home.choiceSlots[i]),
                                    home.customView.spriteSorter.getPositionY(home.choiceSlots[i])
                                            - home.customView.sprites[home.choiceSlots[home.activeSlots]].getHeight2());

                            home.customView.spriteSorter.startAtPoint(home.customView.sprites[home.buffIconIds[i]],
                                    home.customView.spriteSorter.getPositionX(home.buffIconIds[i]),
                                    home.customView.spriteSorter.getPositionY(home.buffIconIds[i])
                                            - home.customView.sprites[home.choiceSlots[home.activeSlots]].getHeight2());
                        }
                        home.maxItems += 1;
                    }

                    home.activeSlots += 1;
                    home.lastEffectCount = home.lastEffectCount - 1;
                    // One pair is revealed per step. When none are left, step 4 runs at once to
                    // lay out the full list.
                    home.actionHandler.setTrigger(3, 4f);
                    home.animator.play(home.animator.expanded, .7f);
                } else {
                    home.actionHandler.setTrigger(4, 0f);
                }
            } else if (Integer.valueOf(cleanupValue) == 4) {
                float xp = home.customView.spriteSorter.getPositionX(home.choiceSlots[0]);
                float gems = home.customView.spriteSorter.getPositionX(home.buffIconIds[0]);

                // The first four icon heights plus the 50 dp top margin are checked against the
                // bottom of the frame sprite, so at least four entries of choiceSlots must point
                // at sprites; if they overflow, only the first three stay in view.
                boolean insufficient = (home.customView.sprites[home.choiceSlots[0]].getHeight2()
                        + home.customView.sprites[home.choiceSlots[1]].getHeight2()
                        + home.customView.sprites[home.choiceSlots[2]].getHeight2()
                        + home.customView.sprites[home.choiceSlots[3]].getHeight2()
                        + DensityUtil.toPx(50)
                               > home.customView.sprites[home.buttonSlots[0]].getY()
                                + home.customView.sprites[home.buttonSlots[0]].getHeight2());

                home.eggSound = 0;
                int startIndex = 4;
                if (insufficient) {
                    startIndex = 3;
                }

                // The shift equals the heights of every icon past the ones kept in view. For
                // example, six icons 60 px tall with no overflow give a shift of 2 × 60 = 120.
                for (int i = startIndex; i < home.effectCount; i++) {
                    home.eggSound += home.customView.sprites[home.choiceSlots[i]].getHeight2();
                }
                for (int i = 0; i < home.effectCount; i++) {
                    int prior = DensityUtil.toPx(50);
                    for (int z = 0; z < i; z++) {
                        prior += home.customView.sprites[home.choiceSlots[z]].getHeight2();
                    }

                    home.customView.spriteSorter.startFollow(home.customView.sprites[home.choiceSlots[i]],
                            2, 2, 15);

                    home.customView.spriteSorter.startFollow(home.customView.sprites[home.buffIconIds[i]],
                            2, 2, 15);

                    // Each pair is stacked under the top margin and the icons before it, then
                    // raised by the shift. With a 100 px margin, the sixth 60 px icon lands at 100
                    // + 300 − 120 = 280.
                    home.customView.spriteSorter.startAtPoint(home.customView.sprites[home.choiceSlots[i]], xp, prior - home.eggSound);
                    home.customView.spriteSorter.startAtPoint(home.customView.sprites[home.buffIconIds[i]], gems, prior + home.cellHeight - home.eggSound);

                    // The target is set to the position just given, so the sprite stays where it
                    // was laid out.
                    home.customView.spriteSorter.setTarget(home.choiceSlots[i],
                            home.customView.sprites[home.choiceSlots[i]].getX(),
                            Math.round(home.customView.spriteSorter.getPositionY(home.choiceSlots[i])));

                    home.customView.spriteSorter.setTarget(home.buffIconIds[i],
                            home.customView.sprites[home.buffIconIds[i]].getX(),
                            Math.round(home.customView.spriteSorter.getPositionY(home.buffIconIds[i])));
                }

                home.customView.sprites[home.buttonSlots[3]].setActive(0, false);
                home.customView.sprites[home.buttonSlots[3]].setActive(1, true);

                int currentFrameForParticles = home.customView.sprites[home.dragonIndex].getCurrentFrame();
                // show the dragon's current frame on its first four layers
                if (currentFrameForParticles > -1) {
                    home.customView.sprites[home.dragonIndex].setFrameFlag(0, 1, currentFrameForParticles, false);
                    home.customView.sprites[home.dragonIndex].setFrameFlag(1, 1, currentFrameForParticles, false);

                    home.customView.sprites[home.dragonIndex].setFrameFlag(2, 1, currentFrameForParticles, false);
                    home.customView.sprites[home.dragonIndex].setFrameFlag(3, 1, currentFrameForParticles, false);
                }

                // Resets the reveal counter so the next run of step 3 starts from the first slot.
                home.activeSlots = 0;
                home.effectsOpen = true;
            } else if (Integer.valueOf(cleanupValue) == 5) {
                // Scrolling stops at the top. Returning without rescheduling ends the repeat
                // chain.
                if (home.inventoryPageOffset <= 0) {
                    return;
                }
                home.inventoryPageOffset -= 1;

                home.customView.setSpriteText(home.popupIds[2],
                        0, " ", Color.WHITE, 30, StartScreen.fontSemibold, 2f, 1.4f, .035f);
                // Rows 1 to 5 show the labels after inventoryPageOffset. Rows 0 and 6 are blank
                // spacers.
                for (int i = 1; i <= 5; i++) {
                    home.customView.setSpriteText(home.popupIds[2],
                            i, home.inventoryGrid.getPageName(home.inventoryPageOffset + i),
                            Color.WHITE, 36, StartScreen.fontSemibold, .4f, 1.4f, .035f);
                }

                home.customView.setSpriteText(home.popupIds[2], 6,
                        " ", Color.WHITE, 30, StartScreen.fontSemibold, .4f, 1.4f, .035f);

                // The delay shrinks as pageIndex grows, so a held scroll speeds up: 0.14 for the
                // first three steps, then 0.1, 0.07 and finally 0.05.
                if (home.pageIndex < 3) {
                    home.actionHandler.setTrigger(5, .14f);
                } else if (home.pageIndex < 10) {
                    home.actionHandler.setTrigger(5, .1f);
                } else if (home.pageIndex < 18) {
                    home.actionHandler.setTrigger(5, .07f);
                } else {
                    home.actionHandler.setTrigger(5, .05f);
                }
                home.pageIndex += 1;
            } else if (Integer.valueOf(cleanupValue) == 6) {
                // Stops once the last five entries are shown.
                if (home.inventoryPageOffset >= home.inventoryGrid.getPageCount() - 5) {
                    return;
                }

                home.inventoryPageOffset += 1;

                home.customView.setSpriteText(home.popupIds[2], 0, " ",
                        Color.WHITE, 30, StartScreen.fontSemibold, 2f, 1.4f, .035f);
                for (int i = 1; i <= 5; i++) {
                    home.customView.setSpriteText(home.popupIds[2], i,
                            home.inventoryGrid.getPageName(home.inventoryPageOffset + i),
                            Color.WHITE, 36, StartScreen.fontSemibold, .4f, 1.4f, .035f);
                }

                home.customView.setSpriteText(home.popupIds[2], 6, " ",
                        Color.WHITE, 30, StartScreen.fontSemibold, .4f, 1.4f, .035f);

                if (home.pageIndex < 3) {
                    home.actionHandler.setTrigger(6, .14f);
                } else if (home.pageIndex < 10) {
                    home.actionHandler.setTrigger(6, .1f);
                } else if (home.pageIndex < 18) {
                    home.actionHandler.setTrigger(6, .07f);
                } else {
                    home.actionHandler.setTrigger(6, .05f);
                }
                home.pageIndex += 1;
            } else if (Integer.valueOf(cleanupValue) == 10) {
                Log.v("Setting Server to not busy", "making it ready for another request");
                // Clears the pending flag so another server request can be sent.
                home.serverRequest.setPending(false);
            } else if (Integer.valueOf(cleanupValue) == 20) {
                if (home.customView == null) {
                    return;
                }
                if (!(home.customView.sprites[home.selectedSlot] == null)) {
                    home.customView.sprites[home.selectedSlot].setDrawEnabled(true);
                }
            }
        }
    }
}
