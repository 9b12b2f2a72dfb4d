/*
 * Holds the state of one board: a 10 by 10 grid of text cells, a code given at construction, many
 * text fields, on/off flags and two index values, with accessors for a few of them. Beyond filling
 * the grid when it is built, it does no work of its own.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;

public class GameBoard {

    String code = "0000";
    String messageText;
    String titleText;
    String promptText;
    String infoText;
    int count = 0;
    boolean enabled = true;
    boolean visible = true;
    boolean locked = true;
    int columnIndex = -1;
    /**
     * Allocated 10 by 10 at declaration. The constructor then replaces every null entry with an
     * empty string, so reads never meet null.
     */
    String[][] cells = new String[10][10];
    int selectedIndex = -1;
    int pendingIndex = -1;
    String summaryText;
    String detailText;
    String noteText;
    String statusText;
    String warningText;
    String hintText;
    String tipText;
    String captionText;
    String subtitleText;
    String footerText;
    String bannerText;
    String leftText;
    String rightText;
    String topText;
    String bottomText;
    String startText;
    String endText;
    String helpText;

    Context context;

    public GameBoard(Context context, String code) {
        this.context = context;
        // The constructor argument replaces the default "0000".
        this.code = code;
        for (int i = 0; i < this.cells.length; i++) {
            for (int j = 0; j < this.cells[i].length; j++) {
                this.cells[i][j] = "";
            }
        }
    }

    public String getBannerText() {
        return this.bannerText;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setSelectedIndex(final int index) {
        this.selectedIndex = index;
    }

    public void setPendingIndex(final int index) {
        this.pendingIndex = index;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public boolean getVisible() {
        return this.visible;
    }

}
