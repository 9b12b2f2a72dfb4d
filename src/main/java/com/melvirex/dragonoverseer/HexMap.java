/*
 * Shows a fixed window of hexagonal cells onto a larger world map that wraps at both edges. Each
 * cell is drawn through a GuiElement in a shared layout array, whose layers hold the terrain tile
 * (0), an overlay or extra image (1), a world or bonus image (2), an edge mask (3) and an edge
 * sprite (4). Three parallel SpriteState grids are kept: cells is the live arrangement, nextCells
 * a per-step snapshot used while scrolling rotates states, and savedCells a checkpoint. offset
 * holds the world coordinate shown at cells[0][0], and map lookups add it and wrap into mapData's
 * bounds. loadMap fills the window, scrollBy and scrollGrid shift it one cell per step and reload
 * only the entering edge, and paintRing marks hex-shaped regions by toggling layers 3 and 4 and
 * the shared blocked array.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;

public class HexMap{

	/**
	 * Static, so one map is shared by every instance; each constructor refills it with the same
	 * keys, so repeated construction only overwrites entries.
	 */
	static HashMap<String, Integer> edgeTileIndex = new HashMap<String, Integer>();
	/**
	 * Keyed by world coordinates as "x:y"; element [0] of the value is prefixed to
	 * "worldimagenumber" to form the SharedPreferences key whose int picks the worldBitmaps entry.
	 */
	HashMap<String, int[]> worldImageTiles = new HashMap<String, int[]>();
	/**
	 * Keyed like worldImageTiles; element [2] indexes bonusBitmaps and element [0] above 1 selects
	 * a ColorTable tint for layer 2.
	 */
	HashMap<String, int[]> bonusTiles = new HashMap<String, int[]>();
	/**
	 * First index is the first decimal digit of a map cell's layer-0 value, second the tile
	 * variant taken from a small negative layer-1 value, or 1 by default.
	 */
	Bitmap[][] tileBitmaps = new Bitmap[10][10];
	/**
	 * Indexed by the overlay number derived from the first two digits of layer 0, then by the
	 * layer-1 value itself (2 to 50).
	 */
	Bitmap[][] overlayBitmaps = new Bitmap[8][50];
	Bitmap[] extraBitmaps = new Bitmap[100], edgeBitmaps = new Bitmap[64], worldBitmaps = new Bitmap[100], bonusBitmaps = new Bitmap[2];
	/**
	 * Three grids of the same size holding separate SpriteState objects per position; each state's
	 * count is the index of its GuiElement in layout, and scrolling rotates these states so count
	 * no longer follows the construction order.
	 */
	SpriteState[][] cells, nextCells, savedCells;
	public int rootIndex;
	public Point gridSize = new Point(0,0), extent = new Point(0,0), center = new Point(0,0), origin = new Point(0,0), pivot = new Point(0,0);
	/**
	 * World data indexed [x][y][layer]; its first two dimensions set the wrap length for every
	 * coordinate computation.
	 */
	byte[][][] mapData;
	/**
	 * Same world coordinates as mapData; the array is kept by reference, so paintRing's writes to
	 * it are seen by whoever passed it in.
	 */
	boolean[][] blocked; 
	boolean animating = false, paused = false;
	Handler handler;
	Context context;
	SharedPreferences prefs; 
	/**
	 * World column and row shown at cells[0][0]; kept inside mapData's bounds by wrapOffset.
	 */
	Point offset = new Point(0,0);
	int cols, rows, hexWidth, hexHeight, cursor=0;		
	
	/**
	 * Requires cellList to be at least cols by rows with valid layout indices, and
	 * tileBitmaps[1..5][1] to be non-null because their widths are read for logging.
	 */
	public HexMap(GuiElement[] layout, Point gridSize, float leftOffset, int[][] cellList, Context context, byte[][][] mapData, Bitmap[][] tileBitmaps, Bitmap[][] overlayBitmaps, Bitmap[] extraBitmaps, Bitmap[] edgeBitmaps, Bitmap[] worldBitmaps, Bitmap[] bonusBitmaps, Handler handler, boolean[][] blocked){
		initEdgeIndexMap();
		this.context = context;
		this.handler = handler;
		this.mapData = mapData;
		this.gridSize = gridSize;
		cols = this.gridSize.x;
		rows = this.gridSize.y;	
		// Rounded-up half of the grid: a 9 by 7 grid gives a center of (5, 4).
		center.x = (this.gridSize.x + 1) / 2;
		center.y = (this.gridSize.y + 1) / 2;
		this.tileBitmaps = tileBitmaps;
		this.overlayBitmaps = overlayBitmaps;
		this.blocked = blocked;
		for(int i = 1; i < 6; i++){
			Log.v("Checking Width of Bmp", String.valueOf(this.tileBitmaps[i][1].getWidth()));
		}
		this.edgeBitmaps = edgeBitmaps;
		this.extraBitmaps = extraBitmaps;
		this.worldBitmaps = worldBitmaps;
		this.bonusBitmaps = bonusBitmaps;
		cells = new SpriteState[cols][rows];
		nextCells = new SpriteState[cols][rows];
		savedCells = new SpriteState[cols][rows];
		// Root index and hex size come from the GuiElement of the first cell in cellList; hexWidth
		// and hexHeight taken here set the spacing of every cell.
		rootIndex = layout[cellList[0][0]].deltaIndex;			
		hexWidth = Math.round(layout[cellList[0][0]].getWidth2());		
		hexHeight = Math.round(layout[cellList[0][0]].getHeight2());
		Log.v("HexWidth:", String.valueOf(hexWidth));
		Log.v("HexHeight:", String.valueOf(hexHeight));
		for(int x = 0; x < cols; x++){
			for(int y = 0; y < rows; y++){			
				// Each grid gets its own SpriteState object for the same GuiElement, so copyFrom
				// between grids moves state without sharing the objects.
				cells[x][y] = new SpriteState(layout[cellList[x][y]], cellList[x][y], DensityUtil.toDp(hexWidth), DensityUtil.toDp(hexHeight));
				nextCells[x][y] = new SpriteState(layout[cellList[x][y]], cellList[x][y], DensityUtil.toDp(hexWidth), DensityUtil.toDp(hexHeight));
				savedCells[x][y] = new SpriteState(layout[cellList[x][y]], cellList[x][y], DensityUtil.toDp(hexWidth), DensityUtil.toDp(hexHeight));
			}
		}
		prefs = this.context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
	}

	/**
	 * Maps a window cell to world coordinates by adding offset and wrapping once per axis. With a
	 * 100-column map, offset.x 98 and gridX 5 give 103 % 100 = 3, while offset.x 2 and gridX -3
	 * give -1 + 100 = 99.
	 */
	private Point wrappedPosition(int gridX, int gridY) {
		Point tempPoint = new Point(0,0);
		tempPoint.x = offset.x + gridX;
		tempPoint.y = offset.y + gridY;
		if(tempPoint.x > mapData.length - 1)
			tempPoint.x = tempPoint.x % mapData.length;
		else if(tempPoint.x < 0)
			tempPoint.x = mapData.length + tempPoint.x;
		if(tempPoint.y > mapData[0].length - 1)
			tempPoint.y = tempPoint.y % mapData[0].length;
		else if(tempPoint.y < 0)
			tempPoint.y = mapData[0].length + tempPoint.y;
		return tempPoint;
	}

	/**
	 * Chooses the layer-4 edge sprite for a blocked window cell from which of its six neighbours
	 * are unblocked in the world. Neighbour indices wrap around the window itself before
	 * wrappedPosition adds offset, so on the outermost rows and columns they point at the opposite
	 * side of the window rather than the adjoining world cell; the callers here pass only inner
	 * cells.
	 */
	private void updateEdgeSprites(GuiElement[] layout, int centerX, int centerY) {
		Point tempPoint = wrappedPosition(centerX, centerY);
		// Only blocked world cells are updated; an unblocked cell keeps its current layer 4.
		if(blocked[tempPoint.x][tempPoint.y]) {
			// Column parity, decides which rows hold the diagonal neighbours
			int dx = (offset.x + centerX % 2) % 2;
			// Direction key built from the open neighbours
			String fullDir = "";
			// Checking north cell
			if(centerY - 1 >= 0) {
				tempPoint = wrappedPosition(centerX, centerY - 1);
				if(!blocked[tempPoint.x][tempPoint.y])
					fullDir += "_n";
			} else {
				// North of the top row wraps to the bottom row of the window.
				tempPoint = wrappedPosition(centerX, centerY + gridSize.y - 1);
				if(!blocked[tempPoint.x][tempPoint.y])
					fullDir += "_n";
			}
			// Checking northeast cell
			int tcx1 = centerX + 1 < gridSize.x ? centerX + 1 : centerX + 1 - gridSize.x;
			// dx picks the rows of the diagonal neighbours: with dx 1 the north-east neighbour is
			// at centerY - 1 and the south-east at centerY, with dx 0 they are at centerY and
			// centerY + 1. For example offset.x 0 and centerX 3 give dx 1, so cell (3, 4) looks at
			// (4, 3) and (4, 4).
			int tcy1 = centerY - dx >= 0 ? centerY - dx : gridSize.y + centerY - dx;
			tempPoint = wrappedPosition(tcx1, tcy1);
			if(!blocked[tempPoint.x][tempPoint.y])
				fullDir += "_ne";
			// Checking southeast cell
			tcx1 = centerX + 1 < gridSize.x ? centerX + 1 : centerX + 1 - gridSize.x;
			tcy1 = centerY - dx + 1 < gridSize.y ? centerY - dx + 1 : centerY - dx + 1 - gridSize.y;
			tempPoint = wrappedPosition(tcx1, tcy1);
			if(!blocked[tempPoint.x][tempPoint.y])
				fullDir += "_se";
			// Checking south cell
			int tcx2 = centerX;
			int tcy2 = centerY + 1 < gridSize.y ? centerY + 1 : centerY + 1 - gridSize.y;
			tempPoint = wrappedPosition(tcx2, tcy2);
			if(!blocked[tempPoint.x][tempPoint.y])
				fullDir += "_s";
			// Checking southwest cell
			int tcx3 = centerX - 1 >= 0 ? centerX - 1 : centerX - 1 + gridSize.x;
			int tcy3 = centerY - dx + 1 >= 0 ? centerY - dx + 1 : centerY - dx + 1 + gridSize.y;
			tempPoint = wrappedPosition(tcx3, tcy3);
			// Row centerY - dx + 1 can only reach gridSize.y, for the bottom row with dx 0; then
			// gridSize.y - tcy3 is 0 and the neighbour is taken from the top row.
			if(tcy3 < gridSize.y && tcy3 < gridSize.y) {
				if(!blocked[tempPoint.x][tempPoint.y])
					fullDir += "_sw";
			} else {
				tempPoint = wrappedPosition(tcx3, gridSize.y - tcy3);
				if(!blocked[tempPoint.x][tempPoint.y])
					fullDir += "_sw";
			}
			// Checking northwest cell
			int tcx4 = centerX - 1 >= 0 ? centerX - 1 : gridSize.x - 1;
			int tcy4 = centerY - dx >= 0 ? centerY - dx : centerY - dx + gridSize.y;
			tempPoint = wrappedPosition(tcx4, tcy4);
			if(!blocked[tempPoint.x][tempPoint.y])
				fullDir += "_nw";
			// Updating the tile's edge sprites based on the string value of direction!
			if(!String.valueOf(fullDir).equals("")) {
				// Every key built this way must be present in edgeTileIndex, since a null from get
				// cannot be unboxed to an index; flags[1] records that this cell shows an edge
				// sprite, which paintRing and updateCellOverlays read.
				layout[cells[centerX][centerY].count].replaceBitmap(4, edgeBitmaps[edgeTileIndex.get(fullDir)]);
				layout[cells[centerX][centerY].count].setActive(4, true);
				cells[centerX][centerY].flags[1] = true;
			} else {
				// All six neighbours are blocked, so layer 4 is hidden and flags[1] cleared.
				layout[cells[centerX][centerY].count].setActive(4, false);
				cells[centerX][centerY].flags[1] = false;
			}
		}
	}

	/**
	 * Builds mask and sprite keys for a window cell from its window neighbours: a direction is
	 * added for layer i when that neighbour's layer i is active and its flags[i - 3] is false, so
	 * neighbours already carrying their own mask or sprite do not contribute. Unlike
	 * updateEdgeSprites it never reads blocked, and uses offset only for the column parity.
	 */
	private void updateCellOverlays(GuiElement[] layout, int centerX, int centerY, boolean critMove) {
		// Column parity, decides which rows hold the diagonal neighbours
		int dx = (offset.x + centerX % 2) % 2;
		// Direction keys: [0] for layer 3, [1] for layer 4
		String fullDir[] = new String[2];
		fullDir[0] = "";
		fullDir[1] = "";
		// Checking for borders or neighbor claims
		int startingLayer = 3;
		// With critMove only layer 4 is examined, fullDir[0] stays empty, and the layer-3 mask is
		// left as it is.
		if(critMove)
			startingLayer = 4;
		for(int i = startingLayer; i <= 4; i++) {
			// Checking north cell
			int tcx = centerX;
			int tcy = centerY - 1 >= 0 ? centerY - 1 : centerY - 1 + gridSize.y;
			// Neighbour indices wrap around the window, as in updateEdgeSprites.
			if(layout[cells[tcx][tcy].count].isActive(i)) {
				if(!cells[tcx][tcy].flags[i - 3])
					fullDir[i - 3] += "_n";
			}
			// Checking northeast cell
			int tcx1 = centerX + 1 < gridSize.x ? centerX + 1 : centerX + 1 - gridSize.x;
			int tcy1 = centerY - dx >= 0 ? centerY - dx : gridSize.y + centerY - dx;
			if(layout[cells[tcx1][tcy1].count].isActive(i)) {
				if(!cells[tcx1][tcy1].flags[i - 3])
					fullDir[i - 3] += "_ne";
			}
			// Checking southeast cell
			tcx1 = centerX + 1 < gridSize.x ? centerX + 1 : centerX + 1 - gridSize.x;
			tcy1 = centerY - dx + 1 < gridSize.y ? centerY - dx + 1 : centerY - dx + 1 - gridSize.y;
			if(layout[cells[tcx1][tcy1].count].isActive(i)) {
				if(!cells[tcx1][tcy1].flags[i - 3])
					fullDir[i - 3] += "_se";
			}
			// Checking south cell
			tcx = centerX;
			tcy = centerY + 1 < gridSize.y ? centerY + 1 : centerY + 1 - gridSize.y;
			if(layout[cells[tcx][tcy].count].isActive(i)) {
				if(!cells[tcx][tcy].flags[i - 3])
					fullDir[i - 3] += "_s";
			}
			// Checking southwest cell
			int tcx3 = centerX - 1 >= 0 ? centerX - 1 : centerX - 1 + gridSize.x;
			int tcy3 = centerY - dx + 1 >= 0 ? centerY - dx + 1 : centerY - dx + 1 + gridSize.y;
			if(tcy3 < gridSize.y && tcy3 < gridSize.y) {
				if(layout[cells[tcx3][tcy3].count].isActive(i)) {
					if(!cells[tcx3][tcy3].flags[i - 3])
						fullDir[i - 3] += "_sw";
				}
			} else {
				// Same bottom-row case as in updateEdgeSprites: tcy3 equals gridSize.y and the top
				// row is used.
				if(layout[cells[tcx3][gridSize.y - tcy3].count].isActive(i)) {
					if(!cells[tcx3][gridSize.y - tcy3].flags[i - 3])
						fullDir[i - 3] += "_sw";
				}
			}
			// Checking northwest cell
			tcx3 = centerX - 1 >= 0 ? centerX - 1 : centerX - 1 + gridSize.x;
			tcy3 = centerY - dx >= 0 ? centerY - dx : centerY - dx + gridSize.y;
			if(layout[cells[tcx3][tcy3].count].isActive(i)) {
				if(!cells[tcx3][tcy3].flags[i - 3])
					fullDir[i - 3] += "_nw";
			}
		}
		// Updating the tile's edge mask based on the string value of direction!
		if(!critMove && !String.valueOf(fullDir[0]).equals("")) {
			layout[cells[centerX][centerY].count].replaceBitmap(3, edgeBitmaps[edgeTileIndex.get(fullDir[0])]);
			cells[centerX][centerY].flags[0] = true;
		}
		// Layer 4 is rewritten or hidden here in both modes, including when critMove is set.
		if(!String.valueOf(fullDir[1]).equals("")) {
			layout[cells[centerX][centerY].count].replaceBitmap(4, edgeBitmaps[edgeTileIndex.get(fullDir[1])]);
			cells[centerX][centerY].flags[1] = true;
		} else {
			layout[cells[centerX][centerY].count].setActive(4, false);
			cells[centerX][centerY].flags[1] = false;
		}
	}

	/**
	 * Snapshots every cell into nextCells so scrollGrid can fill cells in place while reading the
	 * arrangement from before the step.
	 */
	private void copyNextCells() {
		for(int x = 0; x < gridSize.x; x++) {
			for(int y = 0; y < gridSize.y; y++) {
				nextCells[x][y].copyFrom(cells[x][y]);
			}
		}
	}
	
	/**
	 * Keys list open directions in the order n, ne, se, s, sw, nw, the same order in which
	 * updateEdgeSprites and updateCellOverlays append them, so a combination is found only when
	 * written in that order.
	 */
	private void initEdgeIndexMap(){
		// Not a direction key; edgeBitmaps[0] is the bitmap that clearEdges, paintRing and
		// scrolling use to reset layers 3 and 4.
		edgeTileIndex.put("_1", 0);			
		edgeTileIndex.put("_n_ne_nw", 1);			
		edgeTileIndex.put("_n_ne_s_nw", 2);			
		edgeTileIndex.put("_n_ne_s_sw_nw", 3);			
		edgeTileIndex.put("_n_ne_s_sw", 4);			
		edgeTileIndex.put("_n_ne_s", 5);		
		edgeTileIndex.put("_n_ne_se_nw", 6);			
		edgeTileIndex.put("_n_ne_se_s_nw", 7);			
		edgeTileIndex.put("_n_ne_se_s_sw", 8);			
		edgeTileIndex.put("_n_ne_se_s", 9);			
		edgeTileIndex.put("_n_ne_se_sw_nw", 10);	
		edgeTileIndex.put("_n_ne_se_sw", 11);	
		edgeTileIndex.put("_n_ne_se", 12);
		edgeTileIndex.put("_n_ne_sw_nw", 13);	   	
		edgeTileIndex.put("_n_ne_sw", 14);
		edgeTileIndex.put("_n_ne", 15);	
		edgeTileIndex.put("_n_nw", 16);			
		edgeTileIndex.put("_n_s_nw", 17);			
		edgeTileIndex.put("_n_s_sw", 18);			
		edgeTileIndex.put("_n_s", 19);		
		edgeTileIndex.put("_n_se_nw", 20);			
		edgeTileIndex.put("_n_se_s_sw_nw", 21);			
		edgeTileIndex.put("_n_se_s", 22);			
		edgeTileIndex.put("_n_se_sw", 23);			
		edgeTileIndex.put("_n_se", 24);		
		edgeTileIndex.put("_n_sw_nw", 25);			
		edgeTileIndex.put("_n_sw", 26);		
		edgeTileIndex.put("_n", 27);	
		edgeTileIndex.put("_ne_nw", 28);			
		edgeTileIndex.put("_ne_s_nw", 29);			
		edgeTileIndex.put("_ne_s_sw", 30);			
		edgeTileIndex.put("_ne_s", 31);			
		edgeTileIndex.put("_ne_se_nw", 32);			
		edgeTileIndex.put("_ne_se_s_sw_nw", 33);			
		edgeTileIndex.put("_ne_se_s", 34);			
		edgeTileIndex.put("_ne_se_sw", 35);			
		edgeTileIndex.put("_ne_se", 36);					
		edgeTileIndex.put("_ne_sw_nw", 37);			
		edgeTileIndex.put("_ne_sw", 38);			
		edgeTileIndex.put("_ne", 39);			
		edgeTileIndex.put("_nw", 40);			
		edgeTileIndex.put("_s_nw", 41);			
		edgeTileIndex.put("_s_sw_nw", 42);			
		edgeTileIndex.put("_s_sw", 43);			
		edgeTileIndex.put("_s", 44);		
		edgeTileIndex.put("_se_nw", 45);			
		edgeTileIndex.put("_se_s_nw", 46);			
		edgeTileIndex.put("_se_s_sw", 47);			
		edgeTileIndex.put("_se_s", 48);		
		edgeTileIndex.put("_se_sw_nw", 49);			
		edgeTileIndex.put("_se_sw", 50);	
		edgeTileIndex.put("_se", 51);
		edgeTileIndex.put("_sw_nw", 52);
		edgeTileIndex.put("_sw", 53);
		edgeTileIndex.put("_n_ne_se_s_sw_nw", 54);
		edgeTileIndex.put("_ne_s_sw_nw", 55);
		edgeTileIndex.put("_ne_se_sw_nw", 56);
		edgeTileIndex.put("_ne_se_s_nw", 57);
		edgeTileIndex.put("_ne_se_s_sw", 58);
		edgeTileIndex.put("_n_s_sw_nw", 59);
		edgeTileIndex.put("_se_s_sw_nw", 60);
		edgeTileIndex.put("_n_se_sw_nw", 61);
		edgeTileIndex.put("_n_se_s_nw", 63);
		edgeTileIndex.put("_n_se_s_sw", 62);
	}
	
	/**
	 * Stores the given map itself, so later changes by the caller show through on the next scroll
	 * or updateWorldImages.
	 */
	public void setWorldImageTiles(HashMap<String, int[]> worldTiles) {
		worldImageTiles = worldTiles;
	}
	
	/**
	 * Writes only the root entry of the two offset arrays, placing the grid so its middle column
	 * falls on the screen centre; only centerPoint.x is read, to choose the vertical half-hex
	 * shift.
	 */
	public void placeCellOnScreen(float[] offsetX, float[] offsetY, Point centerPoint) {
		float centerGridX, centerGridY, bonusOffY;	
		centerGridX = gridSize.x / 2f;
		centerGridY = gridSize.y / 2f;			
		// Half a hex is subtracted when centerPoint.x is even, e.g. hexHeight 38 gives 19;
		// hexHeight / 2 is integer division.
		bonusOffY = ((centerPoint.x + 1) % 2) * (hexHeight / 2);
		// Adjacent hex columns overlap by 10/44 of the hex width: a width of 44 gives colOffset 10
		// and a column step of 34.
		int colOffset = (int)((hexWidth / 44f) * 10f);
		int totalHexWidth = hexWidth - colOffset;		
		// With 9 columns and width 44, centerGridX is 4.5 and the middle of column 4 lies 4 * 34 +
		// 22 = 158 pixels from the grid's left edge, so the root is placed 158 pixels left of the
		// screen centre.
		offsetX[rootIndex] = (StartScreen.screenWidth / 2f) - (((centerGridX - 0.5f) * totalHexWidth) + (hexWidth * 0.5f));
		offsetY[rootIndex] = (StartScreen.screenHeight / 2f) - (centerGridY * hexHeight) - bonusOffY; 
	}
	
	/**
	 * Places each cell from origin: column x starts at x * (hexWidth - colOffset) because
	 * totalXOffset has grown by colOffset for each earlier column, and alternate columns drop by
	 * half a hex.
	 */
	public void positionCells(GuiElement[] layout) {
		// Columns whose offset.x + x is even drop by half a hex: offset.x even gives bonusOffY 1
		// and drops even window columns, offset.x odd drops odd ones; this matches the dx rule in
		// updateEdgeSprites.
		int bonusOffY = (offset.x + 1) % 2;
		int totalXOffset = 0;
		for(int x = 0; x < cols; x++) {
			int totalYOffset = ((x + bonusOffY) % 2) * (hexHeight / 2);
			for(int y = 0; y < rows; y++) {
				cells[x][y].moveSprite(layout[cells[x][y].count], origin.x + (x * hexWidth) - totalXOffset, origin.y + (y * hexHeight) + totalYOffset);
			}			
			int colOffset = (int)((hexWidth / 44f) * 10f);
			totalXOffset += colOffset;
		}
	}

	/**
	 * Scrolls the window |signedAmount| cells along dir ('X' or 'Y'), one cell per loop pass. Each
	 * pass moves offset, snapshots cells, shifts every other state by sign, and recycles the state
	 * that left the far edge (index iNext) into the entering edge (index iCur), reloading its
	 * layers from mapData and placing its sprite one step beyond the old edge. scrollBy supplies
	 * matching iCur, iNext and sign; with signedAmount 0 the loop does not run.
	 */
	public void scrollGrid(GuiElement[] layout, int signedAmount, char dir, int iCur, int iNext, int sign, DragonServerConnection serverCon) {
		Log.v("GridSteps!", String.valueOf(signedAmount));
		for(int i = 0; i < Math.abs(signedAmount); i++) {
			if(Character.valueOf(dir).equals('X')) {
				// signedAmount / |signedAmount| is the step direction, +1 or -1, and wrapOffset
				// keeps offset inside the map.
				offset.x += signedAmount / Math.abs(signedAmount);
				wrapOffset();
			} else if(Character.valueOf(dir).equals('Y')) {
				offset.y+= signedAmount / Math.abs(signedAmount);
				wrapOffset();
			}
			// Start re-sorting the cell info after those offsets have been updated:
			int offsetXWrapped = offset.x;
			int cursorPointX = (gridSize.x - 1) / 2;
			int offsetYWrapped = offset.y;
			int cursorPointY = (gridSize.y - 1) / 2;
			// Must run after offset changes and before the loop below, which overwrites cells
			// while still reading the old arrangement from nextCells.
			copyNextCells();
			for(int x = 0; x < gridSize.x; x++) {
				for(int y = 0; y < gridSize.y; y++) {
					// Wrapped getX and getY positions w/ respect to world map:
					int getX = offset.x + x, getY = offset.y + y;
					// Same single wrap as wrappedPosition, giving the world cell now shown at
					// window position (x, y).
					if(getX > mapData.length - 1)
						getX = getX % mapData.length;
					else if(getX < 0)
						getX = mapData.length + getX;
					if(getY > mapData[0].length - 1)
						getY = getY % mapData[0].length;
					else if(getY < 0)
						getY = mapData[0].length + getY;
					// First handle horizontal shifting:
					if(Character.valueOf(dir).equals('X')) {
						// Only the entering column is reloaded; every other column takes the state
						// from x + sign in the snapshot, so with sign 1 column 0 gets old column
						// 1, and the old column 0 state, via iNext 0, becomes the new last column.
						if(x == iCur) {
							cells[x][y].copyFrom(nextCells[iNext][y]);
							cells[x][y].reset();
							// Resets both edge layers to edgeBitmaps[0] and unlocks the cell, so
							// highlight state from its previous position is dropped; layer 4 stays
							// visible only for unblocked world cells.
							layout[cells[x][y].count].replaceBitmap(4, edgeBitmaps[0]);
							layout[cells[x][y].count].replaceBitmap(3, edgeBitmaps[0]);
							layout[cells[x][y].count].setActive(3, true);
							cells[x][y].locked = false;
							if(!blocked[getX][getY])
								layout[cells[x][y].count].setActive(4, true);
							else
								layout[cells[x][y].count].setActive(4, false);
							// Tile row is the first decimal digit of |layer 0|, e.g. 23 or -23
							// give 2.
							int col0 = Integer.valueOf(String.valueOf(Math.abs(mapData[getX][getY][0])).substring(0, 1));
							int col1 = 1;
							// Layer-1 values -1 to -19 choose a tile variant (e.g. -4 gives
							// variant 4); all other values use variant 1.
							if(mapData[getX][getY][1] < 0 && mapData[getX][getY][1] > -20)
								col1 = Math.abs(mapData[getX][getY][1]);
							cells[x][y].assignBitmap(0, layout[cells[x][y].count], tileBitmaps[col0][col1]);
			   				// Layer-1 values above 50 pick extraBitmaps[value - 51] with no
			   				// offset, e.g. 60 gives index 9.
			   				if(mapData[getX][getY][1] > 50) {
			   					layout[cells[x][y].count].setOffsetRaw(1, 0, 0);
			   					layout[cells[x][y].count].setActive(1, true);
			   					cells[x][y].assignBitmap(1, layout[cells[x][y].count], extraBitmaps[mapData[getX][getY][1] - 51]);
			   				}
			   				else if(mapData[getX][getY][1] < -20) {
			   					// Values below -20 continue after index 62: -25 gives 62 + 5 = 67.
			   					int overlay = 113 - 51 + (Math.abs(mapData[getX][getY][1]) - 20);
			   					layout[cells[x][y].count].setOffsetRaw(1, 0, 0);
			   					layout[cells[x][y].count].setActive(1, true);
			   					cells[x][y].assignBitmap(1, layout[cells[x][y].count], extraBitmaps[overlay]);
			   				} else {
			   					// From -20 to 1 there is no layer-1 image, including the values
			   					// that chose a tile variant.
			   					if(mapData[getX][getY][1] <= 1) {
			   						layout[cells[x][y].count].setActive(1, false);
			   					} else {
			   						// Overlay set from the first two digits d0 and d1 of |layer 0|
			   						// as (d0 - 2) * 3 + d1 - 1, e.g. 23 gives 0 * 3 + 3 - 1 = 2;
			   						// layer 0 therefore needs at least two digits on this path.
			   						int overlayNum = (Integer.valueOf(String.valueOf(Math.abs(mapData[getX][getY][0])).substring(0, 1)) - 2) * 3 + Integer.valueOf(String.valueOf(Math.abs(mapData[getX][getY][0])).substring(1, 2)) - 1;
				   					// Values 18 to 50 shift the overlay up and left by one tile
				   					// step (with a 44-wide tile and shift 10, by 34 pixels and one
				   					// tile height); values 2 to 17 shift by two steps, 68 pixels
				   					// and two heights.
				   					if(mapData[getX][getY][1] > 17) {
				   						int tempShift = (int)((hexWidth / 44f) * 10f);
				   						layout[cells[x][y].count].setActive(1, true);
				   						layout[cells[x][y].count].setOffsetRaw(1, -(tileBitmaps[1][1].getWidth() - tempShift), -tileBitmaps[1][1].getHeight());
				   						cells[x][y].assignBitmap(1, layout[cells[x][y].count], overlayBitmaps[overlayNum][mapData[getX][getY][1]]);
				   					} else if(mapData[getX][getY][1] > 1) {
				   						int tempShift = (int)((hexWidth / 44f) * 10f);
				   						layout[cells[x][y].count].setActive(1, true);
				   						layout[cells[x][y].count].setOffsetRaw(1, -((2 * tileBitmaps[1][1].getWidth()) - (2 * tempShift)), (-2 * tileBitmaps[1][1].getHeight()));
				   						cells[x][y].assignBitmap(1, layout[cells[x][y].count], overlayBitmaps[overlayNum][mapData[getX][getY][1]]);
				   					}
			   					}
			   				}
			   				// World images take precedence over bonus images for layer 2, and
			   				// clear any tint left by a bonus.
			   				if(worldImageTiles.containsKey(String.valueOf(getX) + ":" + String.valueOf(getY))) {
			   					layout[cells[x][y].count].clearFilter(2);
						    	// The SharedPreferences int under value[0] + "worldimagenumber"
						    	// selects the bitmap, 0 when absent.
						    	cells[x][y].assignBitmap(2, layout[cells[x][y].count], worldBitmaps[prefs.getInt(worldImageTiles.get(String.valueOf(getX) + ":" + String.valueOf(getY))[0] + "worldimagenumber", 0)]);
						    } else if(bonusTiles.containsKey(String.valueOf(getX) + ":" + String.valueOf(getY))) {
						    	cells[x][y].assignBitmap(2, layout[cells[x][y].count], bonusBitmaps[bonusTiles.get(String.valueOf(getX) + ":" + String.valueOf(getY))[2]]);
						    	int[] bonusVals = bonusTiles.get(String.valueOf(getX) + ":" + String.valueOf(getY));
						    	// A selector above 1 tints the bonus image with a filter built
						    	// from entries 1 to 4 of row 1 of its ColorTable matrix; 0 or 1
						    	// clears the tint.
						    	if(bonusVals[0] > 1) {
							    	int[][] colorTableMorph = ColorTable.getColorMatrix(bonusVals[0]);
							    	ColorMatrixColorFilter filter = (ColorMatrixColorFilter)ColorFilters.createCombinedFilter(colorTableMorph[1][1], colorTableMorph[1][2], colorTableMorph[1][3], colorTableMorph[1][4]);
							    	layout[cells[x][y].count].setFilterAtIndex(2, filter);
							    } else {
							    	layout[cells[x][y].count].clearFilter(2);
							    }
						    	// Bonus images are switched on only for blocked world cells;
						    	// otherwise layer 2's visibility is left as it was.
						    	if(blocked[getX][getY])
						    		layout[cells[x][y].count].setActive(2, true);
						    } else {
			   					layout[cells[x][y].count].setActive(2, false);
			   				}
							if(serverCon.pending) {
							}
							// New X sits one column step beyond the old edge column, while Y is
							// copied from the column two steps back (x - sign in the snapshot),
							// which has the same half-hex stagger; with sign 1 the new last column
							// lines up with the old column last - 1.
							cells[x][y].moveSprite(layout[cells[x][y].count], layout[nextCells[x][y].count].getPosX() + ((hexWidth - (int)((hexWidth / 44f) * 10f)) * sign), layout[nextCells[x - sign][y].count].getPosY());
						} else 
							cells[x][y].copyFrom(nextCells[x + sign][y]);
					} else if(Character.valueOf(dir).equals('Y')) {
						// Second handle vertical shifting: y value is now between 0 and gridSize.y - 1 (inclusive)
						if(y == iCur) {
							// Vertical scrolling repeats the horizontal reload for the entering
							// row iCur; other rows take the state from y + sign in the snapshot.
							cells[x][y].copyFrom(nextCells[x][iNext]);
							cells[x][y].reset();
							layout[cells[x][y].count].replaceBitmap(4, edgeBitmaps[0]);
							layout[cells[x][y].count].replaceBitmap(3, edgeBitmaps[0]);
							layout[cells[x][y].count].setActive(3, true);
							cells[x][y].locked = false;
							if(!blocked[getX][getY])
								layout[cells[x][y].count].setActive(4, true);
							else
								layout[cells[x][y].count].setActive(4, false);
							int col0 = Integer.valueOf(String.valueOf(Math.abs(mapData[getX][getY][0])).substring(0, 1));
							int col1 = 1;
							if(mapData[getX][getY][1] < 0 && mapData[getX][getY][1] > -20)
								col1 = Math.abs(mapData[getX][getY][1]);
							cells[x][y].assignBitmap(0, layout[cells[x][y].count], tileBitmaps[col0][col1]);
			   				if(mapData[getX][getY][1] > 50) {
			   					layout[cells[x][y].count].setOffsetRaw(1, 0, 0);
			   					layout[cells[x][y].count].setActive(1, true);
			   					cells[x][y].assignBitmap(1, layout[cells[x][y].count], extraBitmaps[mapData[getX][getY][1] - 51]);
			   				} else if(mapData[getX][getY][1] < -20) {
			   					int overlay = 113 - 51 + (Math.abs(mapData[getX][getY][1]) - 20);
			   					layout[cells[x][y].count].setOffsetRaw(1, 0, 0);
			   					layout[cells[x][y].count].setActive(1, true);
			   					cells[x][y].assignBitmap(1, layout[cells[x][y].count], extraBitmaps[overlay]);
			   				} else {
			   					if(mapData[getX][getY][1] <= 1) {
			   						layout[cells[x][y].count].setActive(1, false);
			   					} else {
			   						int overlayNum = (Integer.valueOf(String.valueOf(Math.abs(mapData[getX][getY][0])).substring(0, 1)) - 2) * 3 + Integer.valueOf(String.valueOf(Math.abs(mapData[getX][getY][0])).substring(1, 2)) - 1;
				   					if(mapData[getX][getY][1] > 17) {
				   						int tempShift = (int)((hexWidth / 44f) * 10f);
				   						layout[cells[x][y].count].setActive(1, true);
				   						layout[cells[x][y].count].setOffsetRaw(1, -(tileBitmaps[1][1].getWidth() - tempShift), -tileBitmaps[1][1].getHeight());
				   						cells[x][y].assignBitmap(1, layout[cells[x][y].count], overlayBitmaps[overlayNum][mapData[getX][getY][1]]);
				   					} else if(mapData[getX][getY][1] > 1) {
				   						int tempShift = (int)((hexWidth / 44f) * 10f);
				   						layout[cells[x][y].count].setActive(1, true);
				   						layout[cells[x][y].count].setOffsetRaw(1, -((2 * tileBitmaps[1][1].getWidth()) - (2 * tempShift)), (-2 * tileBitmaps[1][1].getHeight()));
				   						cells[x][y].assignBitmap(1, layout[cells[x][y].count], overlayBitmaps[overlayNum][mapData[getX][getY][1]]);
				   					}
			   					}
			   				}				   				
						    if(worldImageTiles.containsKey(String.valueOf(getX) + ":" + String.valueOf(getY))) {
						    	layout[cells[x][y].count].clearFilter(2);
						    	cells[x][y].assignBitmap(2, layout[cells[x][y].count], worldBitmaps[prefs.getInt(worldImageTiles.get(String.valueOf(getX) + ":" + String.valueOf(getY))[0] + "worldimagenumber", 0)]);
						    } else if(bonusTiles.containsKey(String.valueOf(getX) + ":" + String.valueOf(getY))) {
						    	cells[x][y].assignBitmap(2, layout[cells[x][y].count], bonusBitmaps[bonusTiles.get(String.valueOf(getX) + ":" + String.valueOf(getY))[2]]);
						    	int[] bonusVals = bonusTiles.get(String.valueOf(getX) + ":" + String.valueOf(getY));
						    	if(bonusVals[0] > 1) {
							    	int[][] colorTableMorph = ColorTable.getColorMatrix(bonusVals[0]);
							    	ColorMatrixColorFilter filter = (ColorMatrixColorFilter)ColorFilters.createCombinedFilter(colorTableMorph[1][1], colorTableMorph[1][2], colorTableMorph[1][3], colorTableMorph[1][4]);
							    	layout[cells[x][y].count].setFilterAtIndex(2, filter);
							    } else {
							    	layout[cells[x][y].count].clearFilter(2);
							    }
						    	if(blocked[getX][getY])
						    		layout[cells[x][y].count].setActive(2, true);
						    } else {
						    	layout[cells[x][y].count].setActive(2, false);
						    }
							if(serverCon.pending) {
								
							}
							// X stays the recycled sprite's own, and Y goes one hex height past
							// the old edge row in the same column.
							cells[x][y].moveSprite(layout[cells[x][y].count], layout[cells[x][y].count].getPosX(), layout[nextCells[x][y].count].getPosY() + (hexHeight * sign));
						} else 
							cells[x][y].copyFrom(nextCells[x][y + sign]);
					}
				}	
			}
			// Edge neighbor crossing crit check
			if(Character.valueOf(dir).equals('X')) {
				// After each step only the column or row just inside the entering edge gets new
				// edge sprites, from index 1 to size - 2; the entering edge itself is skipped,
				// since its neighbour indices would wrap across the window.
				if(signedAmount > 0)
					for(int y = 1; y < gridSize.y - 1; y++)
						updateEdgeSprites(layout, gridSize.x - 2, y);
				else
					for(int y = 1; y < gridSize.y - 1; y++)
						updateEdgeSprites(layout, 1, y);
			} else if(Character.valueOf(dir).equals('Y')) {
				if(signedAmount > 0)
					for(int x = 1; x < gridSize.x - 1; x++)
						updateEdgeSprites(layout, x, gridSize.y - 2);
				else
					for(int x = 1; x < gridSize.x - 1; x++)
						updateEdgeSprites(layout, x, 1);
			}			
		}
	}

	/**
	 * Stores newCursor and marks a hex of radius range - 1 around tile with three paintRing
	 * passes.
	 */
	public void highlightAt(GuiElement[] layout, int newCursor, int extra, Point tile, int range) {		
		cursor = newCursor;
		int centerX = tile.x;
		int centerY = tile.y;
		// First pass locks the region, hides its masks and edge sprites and shows world images;
		// second pass marks the outline blocked and rebuilds its mask and sprite; third pass, one
		// ring wider, only refreshes edge sprites of flagged cells on that outer outline.
		paintRing(layout, tile.x, tile.y, range, 255, true, false);
		paintRing(layout, tile.x, tile.y, range, 255, true, true);
		paintRing(layout, tile.x, tile.y, range + 1, 255, false, true);
	}
	
	/**
	 * Vertical movement is applied before horizontal; the entering edge is the side the window
	 * moves toward, e.g. iy 2 reloads the bottom row twice with iNext 0 and sign 1.
	 */
	public void scrollBy(GuiElement[] layout, int ix, int iy, DragonServerConnection serverCon) {
		// Use this method to move the map one cell at a time:
		int iCur, iNext, sign;
		if(iy < 0) {
			iCur = 0;
			iNext = gridSize.y - 1;
			sign = -1;
			scrollGrid(layout, iy, 'Y', iCur, iNext, sign, serverCon);
		} else if(iy > 0) {
			iCur = gridSize.y - 1;
			iNext = 0;
			sign = 1;
			scrollGrid(layout, iy, 'Y', iCur, iNext, sign, serverCon);
		}				
		// Returns early when ix is 0, so iCur, iNext and sign only need values for a horizontal
		// move.
		if(ix < 0) {
			iCur = 0;
			iNext = gridSize.x - 1;
			sign = -1;
		} else if(ix > 0 ) {
			iCur = gridSize.x - 1;
			iNext = 0;
			sign = 1;
		} else
			return;
		scrollGrid(layout, ix, 'X', iCur, iNext, sign, serverCon);
	}
	
	/**
	 * Clears the region painted by highlightAt's first pass: layer-3 masks reset and shown,
	 * flags[0] cleared, world images hidden and cells unlocked.
	 */
	public void unhighlightAt(GuiElement[] layout, Point tile, int range) {
		paintRing(layout, tile.x, tile.y, range, 170, false, false);
	}
	
	/**
	 * Reloads layers 0 and 1 and the layer-4 visibility of every window cell from data at the
	 * current offset, then recomputes edge sprites for inner cells; layers 2 and 3 are not
	 * touched.
	 */
	public void loadMap(GuiElement[] layout, byte[][][] data) {
		for(int x = 0; x < gridSize.x; x++) {
			for(int y = 0; y < gridSize.y; y++) {
				// Wrapping uses the bounds of data while blocked and updateEdgeSprites use the
				// same coordinates, so data, mapData and blocked need matching dimensions.
				int getX = offset.x + x, getY = offset.y + y;
				if(getX > data.length - 1)
					getX = getX % data.length;
				else if(getX < 0)
					getX = data.length + getX;
				if(getY > data[0].length - 1)
					getY = getY % data[0].length;
				else if(getY < 0)
					getY = data[0].length + getY;
				// Reset before assigning bitmaps; the decoding of layers 0 and 1 below matches
				// scrollGrid.
				cells[x][y].reset();
				int col0 = Integer.valueOf(String.valueOf(Math.abs(data[getX][getY][0])).substring(0, 1));
				int col1 = 1;
				if(data[getX][getY][1] < 0 && data[getX][getY][1] > -20)
					col1 = Math.abs(data[getX][getY][1]);
				cells[x][y].assignBitmap(0, layout[cells[x][y].count], tileBitmaps[col0][col1]);
				if(data[getX][getY][1] > 50) {
					layout[cells[x][y].count].setOffsetRaw(1, 0, 0);
					layout[cells[x][y].count].setActive(1, true);
					cells[x][y].assignBitmap(1, layout[cells[x][y].count], extraBitmaps[data[getX][getY][1] - 51]);
				} else if(data[getX][getY][1] < -20) {
					int overlay = 113 - 51 + (Math.abs(data[getX][getY][1]) - 20);
					layout[cells[x][y].count].setOffsetRaw(1, 0, 0);
					layout[cells[x][y].count].setActive(1, true);
					cells[x][y].assignBitmap(1, layout[cells[x][y].count], extraBitmaps[overlay]);
				} else {
					if(data[getX][getY][1] <= 1) {
						layout[cells[x][y].count].setActive(1, false);
					} else {
						int overlayNum = (Integer.valueOf(String.valueOf(Math.abs(data[getX][getY][0])).substring(0, 1)) - 2) * 3 + Integer.valueOf(String.valueOf(Math.abs(data[getX][getY][0])).substring(1, 2)) - 1;
						if(data[getX][getY][1] > 17) {
							int tempShift = (int)((hexWidth / 44f) * 10f);
							layout[cells[x][y].count].setActive(1, true);
							layout[cells[x][y].count].setOffsetRaw(1, -(tileBitmaps[1][1].getWidth() - tempShift), -tileBitmaps[1][1].getHeight());
							cells[x][y].assignBitmap(1, layout[cells[x][y].count], overlayBitmaps[overlayNum][data[getX][getY][1]]);
						} else if(data[getX][getY][1] > 1) {
							int tempShift = (int)((hexWidth / 44f) * 10f);
							layout[cells[x][y].count].setActive(1, true);
							layout[cells[x][y].count].setOffsetRaw(1, -((2 * tileBitmaps[1][1].getWidth()) - (2 * tempShift)), (-2 * tileBitmaps[1][1].getHeight()));
							cells[x][y].assignBitmap(1, layout[cells[x][y].count], overlayBitmaps[overlayNum][data[getX][getY][1]]);
						}
					}
				}
				if(!blocked[getX][getY])
					layout[cells[x][y].count].setActive(4, true);
				else
					layout[cells[x][y].count].setActive(4, false);
			}
		}
		// Edge sprites for every inner cell
		for(int x = 1; x < gridSize.x - 1; x++)
			for(int y = 1; y < gridSize.y - 1; y++)
				updateEdgeSprites(layout, x, y);
	}
	
	/**
	 * Stores the given map itself, so later changes by the caller show through on the next scroll
	 * or updateBonusImages.
	 */
	public void setBonusTiles(HashMap<String, int[]> bonusTiles) {
		this.bonusTiles = bonusTiles;
	}
	
	/**
	 * Walks a hex of radius ring - 1 around (centerX, centerY) column by column and updates each
	 * window cell in it according to drawing and critCheck; returns false without changes when the
	 * centre or the column to its right is outside the window. Column lengths run ring, ring + 1,
	 * up to 2 * ring - 1 at the centre, then shrink back to ring. For example ring 2 at (4, 4)
	 * with checkPoint 0 covers (3,3), (3,4), (4,3), (4,4), (4,5), (5,3) and (5,4).
	 */
	public boolean paintRing(GuiElement[] layout, int centerX, int centerY, int ring, int alpha, boolean drawing, boolean critCheck) {		
		int ax = centerX - (ring - 1);
		int ay = centerY - (ring - 1);
		if(centerX >= 0 && centerX + 1 < gridSize.x && centerY >= 0 && centerY < gridSize.y) {
			// 1 when this column sits lower on screen than the next one
			int checkPoint = layout[cells[centerX][0].count].getPosY() > layout[cells[centerX + 1][0].count].getPosY() ? 1 : 0;
			// ay starts ring - 1 rows above the centre and drops by one on every second column
			// between ax and the centre, the stagger deciding which ones; checkPoint ends holding
			// the alternation for column ax.
			for(int a = 1; a < ring; a++) {
				ay += checkPoint;
				checkPoint ^= 1;
			}
			int adir = 0, adiff = -1, asign = 1, colLength = ring;
			// adir counts columns from the leftmost; after each column the start row rises by one
			// on alternate columns until the centre and falls on alternate columns after it, with
			// checkPoint carrying the alternation and adiff its direction.
			while(adir < (2 * ring) - 1) {
				// walks the columns of the ring, drawing accordingly
				for(int x = 0; x < colLength; x++) {
					// Cells outside the window are skipped, so regions near the edge are clipped
					// rather than wrapped.
					if(ax + adir >= 0 && ax + adir < gridSize.x) {
						if(ay + x >= 0 && ay + x < gridSize.y) {
							// World coordinates for blocked and the image maps, wrapped once as in
							// wrappedPosition.
							int xval = offset.x + ax + adir;
							int yval = offset.y + ay + x;
							if(xval > mapData.length - 1)
								xval = xval % mapData.length;
							else if(xval < 0)
								xval = xval + mapData.length;
							if(yval > mapData[0].length - 1)
								yval = yval % mapData[0].length;
							else if(yval < 0)
								yval = yval + mapData[0].length;
							if(critCheck) {
								// Only the outline: first or last column, or top or bottom cell of
								// a column.
								if(adir == 0 || adir == (2 * ring) - 2 || x == 0 || x == colLength - 1) {
									if(drawing) {
										// The outline cell is marked blocked in the shared world
										// array and its edge sprite shown when it was open or
										// already had one; its layer-3 and layer-4 keys are then
										// rebuilt and the mask shown.
										if(!blocked[xval][yval] || cells[ax + adir][ay + x].flags[1]) {
											blocked[xval][yval] = true;
											layout[cells[ax + adir][ay + x].count].setActive(4, true);
										}
										updateCellOverlays(layout, ax + adir, ay + x, false);
										layout[cells[ax + adir][ay + x].count].setActive(3, true);
									} else {
										// Only cells already showing an edge sprite get their
										// layer-4 key recomputed; masks are left alone.
										if(cells[ax + adir][ay + x].flags[1]) {
											updateCellOverlays(layout, ax + adir, ay + x, true);
										}
									}
								}
							} else {
								// Clearing puts the layer-3 mask back to edgeBitmaps[0] and drops
								// flags[0].
								if(!drawing) {
									layout[cells[ax + adir][ay + x].count].replaceBitmap(3, edgeBitmaps[0]);
									cells[ax + adir][ay + x].flags[0] = false;
								}
								// Drawing hides layer 4 on every cell of the region; inner cells
								// also lose flags[1], while outline cells keep it for the
								// critCheck pass that follows in highlightAt.
								if(drawing && (adir == 0 || adir == (2 * ring) - 2 || x == 0 || x == colLength - 1)) {
									layout[cells[ax + adir][ay + x].count].setActive(4, false);
								} else if(drawing) {
									cells[ax + adir][ay + x].flags[1] = false;
									layout[cells[ax + adir][ay + x].count].setActive(4, false);
								}
		    					// Masks are hidden while drawing and shown while clearing; world
		    					// images follow drawing, while bonus images are only ever switched
		    					// on here.
		    					layout[cells[ax + adir][ay + x].count].setActive(3, !drawing);
		    					if(worldImageTiles.containsKey(String.valueOf(xval) + ":" + String.valueOf(yval))) {
		    						layout[cells[ax + adir][ay + x].count].setActive(2, drawing);
		    					} else if(bonusTiles.containsKey(String.valueOf(xval) + ":" + String.valueOf(yval)) && drawing) {
		    						layout[cells[ax + adir][ay + x].count].setActive(2, drawing);
		    					}
		    					// locked marks cells inside a painted region; scrollGrid clears it
		    					// on entering cells.
		    					cells[ax + adir][ay + x].locked = drawing;					
							}
						}
					}
				}
				// At the centre column the start row switches from rising to falling (adiff 1) and
				// column lengths start shrinking (asign -1).
				if((ax + adir) == centerX) {
					if(checkPoint != 0)
						checkPoint = 1;
					adiff = 1;
					asign = -1;
				} else if(checkPoint != 0) {
					checkPoint = 0;
				} else {
					checkPoint = adiff;
				}
				ay += checkPoint;
				colLength += asign;
				adir++;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Layout indices in the current arrangement, which after scrolling differ from the cellList
	 * order given to the constructor.
	 */
	public int[][] getCellIds() {
		int[][] cellIds = new int[gridSize.x][gridSize.y];
		for(int x = 0; x < gridSize.x; x++)
			for(int y = 0; y < gridSize.y; y++)
				cellIds[x][y] = cells[x][y].count;
		return cellIds;
	}
	
	/**
	 * Copies the saved states back into cells with copyFrom; origin and layout positions are not
	 * changed here.
	 */
	public void restoreCells() {
		for(int x = 0; x < gridSize.x; x++)
			for(int y = 0; y < gridSize.y; y++)
				cells[x][y].copyFrom(savedCells[x][y]);
	}
	
	/**
	 * Records the screen position of cells[0][0] as the origin positionCells lays out from, then
	 * checkpoints every cell.
	 */
	public void saveCellState(GuiElement[] layout) {
		origin.x = layout[cells[0][0].getCount()].getPosX();
		origin.y = layout[cells[0][0].getCount()].getPosY();
		for(int x = 0; x < gridSize.x; x++)
			for(int y = 0; y < gridSize.y; y++)
				savedCells[x][y].copyFrom(cells[x][y]);
	}
	
	/**
	 * Wraps each axis once, which covers the single-step changes made in scrollGrid.
	 */
	public void wrapOffset() {
		if(offset.x > mapData.length - 1)
			offset.x = offset.x % mapData.length;
		else if(offset.x < 0)
			offset.x = mapData.length + offset.x;
		if(offset.y > mapData[0].length - 1)
			offset.y = offset.y % mapData[0].length;
		else if(offset.y < 0)
			offset.y = mapData[0].length + offset.y;
	}
	
	/**
	 * Resets both edge layers to edgeBitmaps[0] and shows layer 3 on every cell; flags and layer-4
	 * visibility are unchanged.
	 */
	public void clearEdges(GuiElement[] layout) {
		for(int x = 0; x < gridSize.x; x++) {
			for(int y = 0; y < gridSize.y; y++) {
				layout[cells[x][y].count].setActive(3, true);
				layout[cells[x][y].count].replaceBitmap(3, edgeBitmaps[0]);
				layout[cells[x][y].count].replaceBitmap(4, edgeBitmaps[0]);
			}
		}
	}
	
	/**
	 * Refreshes layer 2 for world-image cells and hides it on cells with neither image; bonus
	 * cells are left to updateBonusImages.
	 */
	public void updateWorldImages(GuiElement[] layout) {
		for(int i = 0; i < gridSize.x; i++) {
	    	for(int j = 0; j < gridSize.y; j++) {
	    		int getX = offset.x + i, getY = offset.y + j;
				if(getX > mapData.length - 1)
					getX = getX % mapData.length;
				else if(getX < 0)
					getX = mapData.length + getX;
				if(getY > mapData[0].length - 1)
					getY = getY % mapData[0].length;
				else if(getY < 0)
					getY = mapData[0].length + getY;
	    		if(worldImageTiles.containsKey(String.valueOf(getX) + ":" + String.valueOf(getY))) {
	    			layout[cells[i][j].count].clearFilter(2);
	    			cells[i][j].assignBitmap(2, layout[cells[i][j].count], worldBitmaps[prefs.getInt(worldImageTiles.get(String.valueOf(getX) + ":" + String.valueOf(getY))[0] + "worldimagenumber", 0)]);
	    		} else if(!bonusTiles.containsKey(String.valueOf(getX) + ":" + String.valueOf(getY))) {
	    			layout[cells[i][j].count].setActive(2, false);
	    		}
	    	}
	    }
	}
	
	/**
	 * Counterpart of updateWorldImages for bonus images: assigns the bitmap and tint, switches it
	 * on for blocked cells, and hides layer 2 only where no world image exists either.
	 */
	public void updateBonusImages(GuiElement[] layout) {
		for(int i = 0; i < gridSize.x; i++) {
    		for(int j = 0; j < gridSize.y; j++) {
    			int getX = offset.x + i, getY = offset.y + j;
    			if(getX > mapData.length - 1)
    				getX = getX % mapData.length;
    			else if(getX < 0)
    				getX = mapData.length + getX;
    			if(getY > mapData[0].length - 1)
    				getY = getY % mapData[0].length;
    			else if(getY < 0)
    				getY = mapData[0].length + getY;
    			if(bonusTiles.containsKey(String.valueOf(getX) + ":" + String.valueOf(getY))) {
    				cells[i][j].assignBitmap(2, layout[cells[i][j].count], bonusBitmaps[bonusTiles.get(String.valueOf(getX) + ":" + String.valueOf(getY))[2]]);
    				int[] bonusVals = bonusTiles.get(String.valueOf(getX) + ":" + String.valueOf(getY));
					if(bonusVals[0] > 1) {
				    	int[][] colorTableMorph = ColorTable.getColorMatrix(bonusVals[0]);
				    	ColorMatrixColorFilter filter = (ColorMatrixColorFilter)ColorFilters.createCombinedFilter(colorTableMorph[1][1], colorTableMorph[1][2], colorTableMorph[1][3], colorTableMorph[1][4]);
				    	layout[cells[i][j].count].setFilterAtIndex(2, filter);
				    } else {
				    	layout[cells[i][j].count].clearFilter(2);
				    }
		    		if(blocked[getX][getY])
		    			layout[cells[i][j].count].setActive(2, true);
				} else if(!worldImageTiles.containsKey(String.valueOf(getX) + ":" + String.valueOf(getY))) {
    				layout[cells[i][j].count].setActive(2, false);
    			}
    		}
		}		
	}
}
