/*
 * Holds one game configuration: an Android context, a code that defaults to "0000" until the
 * constructor replaces it, row, column and last indices that start at -1, on/off flags that start
 * true, a set of text fields and a 10 by 10 text grid, read and written through a few getters and
 * setters.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;

public class GameConfig {
    Context context;
    String code 		    = "0000";
    String tag;

    int lastIndex			= -1;
    int rowIndex   			= -1;
    int columnIndex   		= -1;
    int count			    = 0;

    boolean enabled         = true;
    boolean visible         = true;
    boolean active          = true;

    String title; String subject; String hint; String prefix; String suffix;
    String summary; String description; String detail; String heading;
    String caption2; String note;  String footnote; String extra;
    String keyName; String altText; String tooltip; String placeholder;
    String lineText; String memo; String remark; String subtitle;

    String[][] grid   = new String[10][10];


    public GameConfig(Context context, String code) {
        this.context = context;
        this.code = code;


        // Fills every cell of the 10 by 10 grid with an empty string, so readers of grid never
        // meet null; title and the other text fields are not set here and stay null.
        for (int i=0;i<grid.length;i++) {

            for (int j=0; j<grid[i].length; j++) {
                grid[i][j] = "";
            }
        }

    }

    public String getCode() {
        return code;
    }

    public void setRowIndex(int index) { rowIndex = index; }

    public void setEnabled(boolean flag) { enabled = flag; }

    public String getTitle() { return title; }

    public void setColumnIndex(int index) { columnIndex = index; }
    public boolean isEnabled() { return enabled; }
    public boolean isVisible() { return visible; }


}
