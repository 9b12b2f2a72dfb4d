package com.melvirex.dragonoverseer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;

import java.util.HashMap;

// ---------------------------------------------------------------------------
//  HexGridRenderer.java
//
//  Owns the circular array of sprites that builds the game's hex map.
//  Responsible for:
//    • Storing which sprites occupy each grid slot.
//    • Scrolling: when the view moves, the row/column leaving one edge of the
//      buffer is reassigned to the opposite edge (the "wrap" trick).
//    • Drawing the edge layers (3 and 4) around areas of tiles.
//    • Overlaying terrain, feature, and world-image bitmaps on each tile.
//
//  Coordinate systems used throughout:
//    column / row              →  position inside this renderer's buffer
//    worldMapColumn / Row      →  wrapped world-map coordinates (indices into mapData)
// ---------------------------------------------------------------------------
public class HexGridRenderer {

    // ---- Grid geometry ----

    // Columns and rows in the buffer.
    int gridWidth;
    int gridHeight;

    // Centre of the buffer.
    public  Point center = new Point(0, 0);

    // Layer value set by drawHighlight.
    int layer = 0;

    // Pixel position of the tile at buffer position [0][0]; layoutTiles
    // places every other tile relative to it.
    public  Point originTile = new Point(0, 0);

    public  Point spareOffset = new Point(0, 0);

    // Grid dimensions in tiles: Point(widthInTiles, heightInTiles).
    public  Point gridSize  = new Point(0, 0);

    public  Point spareSize = new Point(0, 0);

    // ---- Sprite data per tile ----

    // [col][row] → the TileInfo that owns the sprite in that buffer slot.
    SpriteState[][] tiles;

    // Snapshot of `tiles` taken before each scroll step.
    SpriteState[][] backupTiles;

    // Snapshot taken by updateOriginTile and restored by restoreTiles.
    SpriteState[][] pendingTiles;

    // Per world-map tile flags, indexed by world coordinates so they survive wrapping.
    boolean[][] occupied;

    // ---- Texture (bitmap) data arrays ----

    // [terrainType][variant] → hex-sized terrain bitmaps.
    Bitmap[][] terrainBitmaps = new Bitmap[10][10];

    // [featureGroup][variant] → tall bitmaps that span more than one hex.
    Bitmap[][] wideBitmaps = new Bitmap[8][50];

    // Feature overlays — indexed by feature ID.
    Bitmap[]   featureBitmaps = new Bitmap[100];

    // Hex border edge shapes, looked up through edgeIndexByKey.
    Bitmap[]   edgeBitmaps = new Bitmap[64];

    // Key = "_n_ne_s" etc. (the sides that get a border), value = index into edgeBitmaps.
    static HashMap<String, Integer> edgeIndexByKey = new HashMap<>();

    // World item images; the index for a tile is read from SharedPreferences (prefs).
    Bitmap[]  worldBitmaps = new Bitmap[100];

    // Overlay images, selected by element [2] of the tile's overlayImages entry.
    Bitmap[]  overlayBitmaps = new Bitmap[2];

    // ---- Overlay / ownership maps ----

    boolean autoRedraw = false;

    boolean initialized = false;

    // Keyed by "x:y" world-map coordinates.
    HashMap<String, int[]>       worldImages   = new HashMap<>();

    // Keyed by "x:y" world-map coordinates.
    HashMap<String, int[]> overlayImages = new HashMap<>();

    // Android context used to access SharedPreferences for world-image lookups.
    Context  context;

    // baseIndex of the sprite at indices[0][0].
    public  int baseSpriteIndex;

    // Dimensions of one full hex tile in pixels.
    int hexWidth;
    /**
     * Columns overlap by (int)(hexWidth / 44f * 10) px throughout this class, 20 for hexWidth 88.
     * Rows are spaced by hexHeight, with alternate columns offset by hexHeight / 2.
     */
    int hexHeight;

    // World map data: [x][y][0] = terrain code, [x][y][1] = feature / variant code.
    byte[][][] mapData;

    /**
     * Holds the "StoredInfo" file opened in the constructor. World image numbers are read from it
     * under the key entry[0] + "worldimagenumber".
     */
    SharedPreferences prefs;
    Handler handler;

    // World-map coordinate of the tile at buffer position [0][0].
    Point viewOrigin = new Point(0,0);

    // --------------------------------------------------------------------------
    //  Constructor
    //  Stores references to the sprites and bitmaps, builds the three TileInfo
    //  buffers and computes the pixel size of one hex tile.
    //
    //  sprites[]    — the AnimatedSprite array holding the tile sprites.
    //  size         — grid dimensions: Point(widthInTiles, heightInTiles)
    //  spareOffsetF — not used.
    //  indices      — [col][row] map of which AnimatedSprite indices to claim.
    //  mapData      — world map data (terrain type, feature, etc.).
    //  edges        — all edge-border bitmaps.
    //  occupied     — [worldX][worldY] flag array.
    // --------------------------------------------------------------------------
    public HexGridRenderer(AnimatedSprite[] sprites, Point size, float spareOffsetF, int[][] indices, Context context,
                    byte[][][] mapData, Bitmap[][] terrainBitmaps, Bitmap[][] wideBitmaps, Bitmap[] featureBitmaps, Bitmap[] edges,
                    Bitmap[] worldBitmaps, Bitmap[] overlayBitmaps, Handler handler, boolean[][] occupied) {
        populateEdgeIndex();
        this.context = context;
        this.handler = handler;
        this.mapData = mapData;
        // gridSize keeps the caller's Point by reference. Changing it elsewhere would
        // desynchronise the loops that read it from gridWidth, gridHeight and the buffers sized
        // below.
        this.gridSize = size;

        this.gridWidth = gridSize.x;
        this.gridHeight = gridSize.y;

        //Centre of the grid
        this.center.x = (this.gridWidth + 1) / 2;
        // Integer division: width 9 gives centre 5, and width 10 also gives 5.
        this.center.y = (this.gridHeight + 1) / 2;
        //Load in a reference to the terrain bitmaps
        this.terrainBitmaps = terrainBitmaps;
        //Load in a reference to the wide bitmaps
        this.wideBitmaps = wideBitmaps;
        //Load a reference to the occupied array
        this.occupied = occupied;

        // Reads terrainBitmaps[1..5][1], so those entries must be non-null or construction throws
        // NullPointerException.
        for(int x = 1; x < 6; x++) {
            Log.v("Checking Width of Bmp", String.valueOf(this.terrainBitmaps[x][1].getWidth()));
        }

        //Load a reference to the edges bitmaps
        this.edgeBitmaps = edges;

        //Load a reference to the features bitmaps
        this.featureBitmaps = featureBitmaps;

        //Load a reference to the world bitmaps
        this.worldBitmaps = worldBitmaps;

        //Load a reference to the overlay bitmaps
        this.overlayBitmaps = overlayBitmaps;

        //initialize the tiles array
        tiles = new SpriteState[gridWidth][gridHeight];

        //initialize the backup tiles array (serves to store values during scrolling operations)
        backupTiles = new SpriteState[gridWidth][gridHeight];

        //initialize the pending tiles array
        pendingTiles = new SpriteState[gridWidth][gridHeight];

        //Base index of the new tile array
        baseSpriteIndex = sprites[indices[0][0]].trackIndex;

        //Width of hex in px
        hexWidth = Math.round(sprites[indices[0][0]].getWidth2());

        //Height of hex in px
        hexHeight = Math.round(sprites[indices[0][0]].getHeight2());

        // hexWidth and hexHeight come from the sprite at indices[0][0] and drive all placement
        // maths, so every tile sprite is expected to share that size.
        Log.v("HexWidth:", String.valueOf(hexWidth));
        Log.v("HexHeight:", String.valueOf(hexHeight));

        //Assign the sprites into each slot of the three buffers
        for (int x = 0; x < gridWidth; x++) {
            // The three buffers hold separate TileInfo objects that start on the same sprites.
            // Later code moves state between them with copyFrom rather than sharing objects.
            for (int y = 0; y < gridHeight; y++) {
                tiles[x][y] = new SpriteState(sprites[indices[x][y]], indices[x][y], DensityUtil.toDp(hexWidth), DensityUtil.toDp(hexHeight));
                backupTiles[x][y] = new SpriteState(sprites[indices[x][y]], indices[x][y], DensityUtil.toDp(hexWidth), DensityUtil.toDp(hexHeight));
                pendingTiles[x][y] = new SpriteState(sprites[indices[x][y]], indices[x][y], DensityUtil.toDp(hexWidth), DensityUtil.toDp(hexHeight));

            }
        }

        //Connect to the shared preferences file for loading back stored world image numbers
        prefs = this.context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
    }

    //----------------------------------------------------------------------
    //  wrapPoint(int offsetX, int offsetY)
    //
    //  Converts a buffer offset (relative to viewOrigin) into an absolute,
    //  wrapped world-map point.  This lets edge helpers look up neighbours
    //  across the wrap boundary.
    //----------------------------------------------------------------------
    private Point wrapPoint(int offsetX, int offsetY) {
        // This applies a single wrap. With width 40 and viewOrigin.x 38, offset 5 gives 43 % 40 =
        // 3, and a sum of -2 gives 38. Inputs must keep the sum within one map length of the valid
        // range.
        Point point = new Point(0,0);
        point.x = viewOrigin.x + offsetX;
        point.y = viewOrigin.y + offsetY;
        if(point.x > mapData.length - 1) {
            point.x = point.x % mapData.length;
        } else if (point.x < 0) {
            point.x = mapData.length + point.x;
        }
        if(point.y > mapData[0].length - 1) {
            point.y = point.y % mapData[0].length;
        } else if (point.y < 0) {
            point.y = mapData[0].length + point.y;
        }
        return point;
    }

    //----------------------------------------------------------------------
    //  applyEdgeOverlay(sprites[], column, row)
    //
    //  For a tile whose world coordinate is flagged in occupied[], builds the
    //  key of the sides whose neighbour is not flagged and shows the matching
    //  edge bitmap on layer 4.  flags[1] records whether that layer is shown.
    //----------------------------------------------------------------------
    private void applyEdgeOverlay(AnimatedSprite[] sprites, int column, int row) {
        // Only tiles whose own world coordinate is occupied are touched. Other tiles keep their
        // layer 4 frame and visibility as they were.
        Point pointCheck = wrapPoint(column, row);
        if(occupied[pointCheck.x][pointCheck.y]) {
            // Odd/even column affects which neighbours sit above and below.
            int oddEvenLoop = (column % 2 + viewOrigin.x) % 2;
            // Sides must be appended in the order n, ne, se, s, sw, nw to match the keys in
            // populateEdgeIndex. A key with no entry makes get return null, and unboxing that into
            // an int throws NullPointerException.
            String keyOwned = "";

            // oddEvenLoop is the parity of the world column; for example column 3 with
            // viewOrigin.x 4 gives 1. layoutTiles draws odd world columns half a hex higher. For
            // them NE/NW sit one row up and SE/SW on the same row; for even columns NE/NW are on
            // the same row and SE/SW one row down.
            if (!occupied[wrapPoint(column, row - 1 < 0 ? row - 1 + gridSize.y : row - 1).x][wrapPoint(column, row - 1 < 0 ? row - 1 + gridSize.y : row - 1).y]) {
                keyOwned = keyOwned + '_' + 'n';
            }
            // A neighbour offset that leaves the buffer wraps to the opposite buffer edge before
            // wrapPoint adds viewOrigin. The callers in this class pass only columns and rows
            // 1..size-2, where that wrap never happens.
            if (!occupied[wrapPoint(column + 1 >= gridSize.x ? column+1 - gridSize.x : column + 1, row - oddEvenLoop < 0 ? row - oddEvenLoop + gridSize.y :  row - oddEvenLoop).x][wrapPoint(column + 1 >= gridSize.x ? column+1 - gridSize.x : column + 1, row - oddEvenLoop < 0 ? row - oddEvenLoop + gridSize.y :  row - oddEvenLoop).y]) {
                keyOwned = keyOwned + '_' + 'n' + 'e';
            }
            if (!occupied[wrapPoint(column + 1 >= gridSize.x ? column+1 - gridSize.x : column + 1, row + 1 - oddEvenLoop >= gridSize.y ? row + 1 - oddEvenLoop - gridSize.y :  row + 1 - oddEvenLoop).x][wrapPoint(column + 1 >= gridSize.x ? column+1 - gridSize.x : column + 1, row + 1 - oddEvenLoop >= gridSize.y ? row + 1 - oddEvenLoop - gridSize.y :  row + 1 - oddEvenLoop).y]) {
                keyOwned = keyOwned + '_' + 's' + 'e';
            }

            if (!occupied[wrapPoint(column, row + 1 >= gridSize.y ? row + 1 - gridSize.y : row + 1).x][wrapPoint(column, row + 1 >= gridSize.y ? row + 1 - gridSize.y : row + 1).y]) {
                keyOwned = keyOwned + '_' + 's';
            }

            if (!occupied[wrapPoint(column - 1 < 0 ? column - 1 + gridSize.x : column - 1, row + 1 - oddEvenLoop < 0 ? row + 1 - oddEvenLoop + gridSize.y : row + 1 - oddEvenLoop >= gridSize.y ? row + 1 - oddEvenLoop - gridSize.y : row + 1 - oddEvenLoop).x][wrapPoint(column - 1 < 0 ? column - 1 + gridSize.x : column - 1, row + 1 - oddEvenLoop < 0 ? row + 1 - oddEvenLoop + gridSize.y : row + 1 - oddEvenLoop >= gridSize.y ? row + 1 - oddEvenLoop - gridSize.y : row + 1 - oddEvenLoop).y]) {
                keyOwned = keyOwned + '_' + 's' + 'w';
            }

            if (!occupied[wrapPoint(column - 1 < 0 ? column - 1 + gridSize.x : column - 1, row - oddEvenLoop < 0 ? row - oddEvenLoop + gridSize.y :  row - oddEvenLoop).x][wrapPoint(column - 1 < 0 ? column - 1 + gridSize.x : column - 1, row - oddEvenLoop < 0 ? row - oddEvenLoop + gridSize.y :  row - oddEvenLoop).y]) {
                keyOwned = keyOwned + '_' + 'n' + 'w';
            }

            //If any side needs a border
            if (!keyOwned.equals("")) {
                //Look up the bitmap for this key in the edges array
                int index = edgeIndexByKey.get(keyOwned);
                // flags[1] marks this tile as showing a border on layer 4. applyEdgeLayers ignores
                // neighbours with that flag set when building keys.
                sprites[tiles[column][row].count].replaceFrame(4, edgeBitmaps[index]);
                //Apply the edges layer to the tile
                sprites[tiles[column][row].count].setActive(4, true);
                tiles[column][row].flags[1] = true;
            } else {
                //Remove the edges layer from the tile
                sprites[tiles[column][row].count].setActive(4, false);
                tiles[column][row].flags[1] = false;
            }
        }
    }

    //----------------------------------------------------------------------
    //  applyEdgeLayers(sprites[], column, row, outline)
    //
    //  Builds edge keys from the neighbours whose layer 3 / layer 4 is active
    //  while their matching flag is not set, and updates this tile's layers.
    //  With outline == true only layer 4 is examined.
    //
    //  The array flags[] holds two booleans per tile:
    //    flags[0] — layer 3 edge assigned
    //    flags[1] — layer 4 edge assigned
    //----------------------------------------------------------------------
    private void applyEdgeLayers(AnimatedSprite[] sprites, int column, int row, boolean outline) {

        //Offset for the staggered columns
        int oddEvenLoop = (column % 2 + viewOrigin.x) % 2;

        //[0] = key for layer 3, [1] = key for layer 4
        String[] edgeKeys = new String[2];
        edgeKeys[0] = "";
        edgeKeys[1] = "";

        //Loop through layer 3 and layer 4
        for (int line = outline == true ? 4:3; line <= 4; line++) {
            // Unlike applyEdgeOverlay, this reads buffer slots, not world data. A side counts when
            // that neighbour's layer (3 or 4) is active and its matching flag is still false.
            // Neighbours off the buffer wrap to the opposite buffer edge.
            if (sprites[tiles[column][row - 1 < 0 ? row - 1 + gridSize.y : row - 1].count].isActive(line) && (tiles[column][row - 1 < 0 ? row - 1 + gridSize.y : row - 1].flags[line - 3] == false)) {
                edgeKeys[line - 3] = edgeKeys[line - 3] + '_' + 'n';
            }

            if (sprites[tiles[column + 1 >= gridSize.x ? column + 1 - gridSize.x : column + 1][row - oddEvenLoop < 0 ? row - oddEvenLoop + gridSize.y : row - oddEvenLoop].count].isActive(line) && (tiles[column + 1 >= gridSize.x ? column + 1 - gridSize.x : column + 1][row - oddEvenLoop < 0 ? row - oddEvenLoop + gridSize.y : row - oddEvenLoop].flags[line - 3] == false)) {
                edgeKeys[line - 3] = edgeKeys[line - 3] + '_' + 'n' + 'e';
            }
            if (sprites[tiles[column + 1 >= gridSize.x ? column + 1 - gridSize.x : column + 1][row - oddEvenLoop + 1 >= gridSize.y ? row - oddEvenLoop + 1 - gridSize.y : row - oddEvenLoop + 1].count].isActive(line) && (tiles[column + 1 >= gridSize.x ? column + 1 - gridSize.x : column + 1][row - oddEvenLoop + 1 >= gridSize.y ? row - oddEvenLoop + 1 - gridSize.y : row - oddEvenLoop + 1].flags[line - 3] == false)) {
                edgeKeys[line - 3] = edgeKeys[line - 3] + '_' + 's' + 'e';
            }
            if (sprites[tiles[column][row + 1 >= gridSize.y ? row + 1 - gridSize.y : row + 1].count].isActive(line) && (tiles[column][row + 1 >= gridSize.y ? row + 1 - gridSize.y : row + 1].flags[line - 3] == false)) {
                edgeKeys[line - 3] = edgeKeys[line - 3] + '_' + 's';
            }

            if (sprites[tiles[column - 1 < 0 ? column - 1 + gridSize.x : column - 1][row - oddEvenLoop + 1 < 0 ? row - oddEvenLoop + 1 + gridSize.y : row - oddEvenLoop + 1 >= gridSize.y ? row - oddEvenLoop + 1 - gridSize.y : row - oddEvenLoop + 1].count].isActive(line) && (tiles[column - 1 < 0 ? column - 1 + gridSize.x : column - 1][row - oddEvenLoop + 1 < 0 ? row - oddEvenLoop + 1 + gridSize.y : row - oddEvenLoop + 1 >= gridSize.y ? row - oddEvenLoop + 1 - gridSize.y : row - oddEvenLoop + 1].flags[line - 3] == false)) {
                edgeKeys[line - 3] = edgeKeys[line - 3] + '_' + 's' + 'w';
            }
            if (sprites[tiles[column - 1 < 0 ? column - 1 + gridSize.x : column - 1][row - oddEvenLoop < 0 ? row - oddEvenLoop + gridSize.y : row - oddEvenLoop].count].isActive(line) && (tiles[column - 1 < 0 ? column - 1 + gridSize.x : column - 1][row - oddEvenLoop < 0 ? row - oddEvenLoop + gridSize.y : row - oddEvenLoop].flags[line - 3] == false)) {
                edgeKeys[line - 3] = edgeKeys[line - 3] + '_' + 'n' + 'w';
            }
        }
        //Is this an outline or not?
        if (!outline) {
            // This method only ever sets layer 3. A tile with no layer-3 sides keeps its previous
            // frame and flags[0].
            if (!edgeKeys[0].equals("")) {
                //Look up the bitmap for this key in the edges array
                sprites[tiles[column][row].count].replaceFrame(3, edgeBitmaps[edgeIndexByKey.get(edgeKeys[0])]);
                tiles[column][row].flags[0] = true;
            }
        }

        //check layer 4 key
        if (!edgeKeys[1].equals("")) {
            sprites[tiles[column][row].count].replaceFrame(4, edgeBitmaps[edgeIndexByKey.get(edgeKeys[1])]);
            tiles[column][row].flags[1] = true;
        } else {
            //Remove the edges layer from the tile
            sprites[tiles[column][row].count].setActive(4, false);
            tiles[column][row].flags[1] = false;
        }
    }

    //----------------------------------------------------------------------
    //  populateEdgeIndex()
    //
    //  Fills edgeIndexByKey (String → edgeBitmaps index) so applyEdgeOverlay
    //  and applyEdgeLayers can do a single HashMap lookup.
    //
    //  Key format: "_n_ne_se_s_sw_nw" etc.
    //----------------------------------------------------------------------
    private void populateEdgeIndex() {

        // The map is static, so every constructor refills it with the same pairs. The edge helpers
        // never build "_1". Index 0 is what this class uses as the blank edge frame, and indices
        // 1..63 hold one key for each non-empty set of sides.
        edgeIndexByKey.put("_1", 0);

        edgeIndexByKey.put("_n_ne_nw", 1);

        edgeIndexByKey.put("_n_ne_s_nw", 2);

        edgeIndexByKey.put("_n_ne_s_sw_nw", 3);

        edgeIndexByKey.put("_n_ne_s_sw", 4);

        edgeIndexByKey.put("_n_ne_s", 5);

        edgeIndexByKey.put("_n_ne_se_nw", 6);

        edgeIndexByKey.put("_n_ne_se_s_nw", 7);

        edgeIndexByKey.put("_n_ne_se_s_sw", 8);

        edgeIndexByKey.put("_n_ne_se_s", 9);

        edgeIndexByKey.put("_n_ne_se_sw_nw", 10);

        edgeIndexByKey.put("_n_ne_se_sw", 11);

        edgeIndexByKey.put("_n_ne_se", 12);

        edgeIndexByKey.put("_n_ne_sw_nw", 13);

        edgeIndexByKey.put("_n_ne_sw", 14);

        edgeIndexByKey.put("_n_ne", 15);

        edgeIndexByKey.put("_n_nw", 16);

        edgeIndexByKey.put("_n_s_nw", 17);

        edgeIndexByKey.put("_n_s_sw", 18);

        edgeIndexByKey.put("_n_s", 19);

        edgeIndexByKey.put("_n_se_nw", 20);

        edgeIndexByKey.put("_n_se_s_sw_nw", 21);

        edgeIndexByKey.put("_n_se_s", 22);

        edgeIndexByKey.put("_n_se_sw", 23);

        edgeIndexByKey.put("_n_se", 24);

        edgeIndexByKey.put("_n_sw_nw", 25);

        edgeIndexByKey.put("_n_sw", 26);

        edgeIndexByKey.put("_n", 27);

        edgeIndexByKey.put("_ne_nw", 28);

        edgeIndexByKey.put("_ne_s_nw", 29);

        edgeIndexByKey.put("_ne_s_sw", 30);

        edgeIndexByKey.put("_ne_s", 31);

        edgeIndexByKey.put("_ne_se_nw", 32);

        edgeIndexByKey.put("_ne_se_s_sw_nw", 33);

        edgeIndexByKey.put("_ne_se_s", 34);

        edgeIndexByKey.put("_ne_se_sw", 35);

        edgeIndexByKey.put("_ne_se", 36);

        edgeIndexByKey.put("_ne_sw_nw", 37);

        edgeIndexByKey.put("_ne_sw", 38);

        edgeIndexByKey.put("_ne", 39);

        edgeIndexByKey.put("_nw", 40);

        edgeIndexByKey.put("_s_nw", 41);

        edgeIndexByKey.put("_s_sw_nw", 42);

        edgeIndexByKey.put("_s_sw", 43);

        edgeIndexByKey.put("_s", 44);

        edgeIndexByKey.put("_se_nw", 45);

        edgeIndexByKey.put("_se_s_nw", 46);

        edgeIndexByKey.put("_se_s_sw", 47);

        edgeIndexByKey.put("_se_s", 48);

        edgeIndexByKey.put("_se_sw_nw", 49);

        edgeIndexByKey.put("_se_sw", 50);

        edgeIndexByKey.put("_se", 51);

        edgeIndexByKey.put("_sw_nw", 52);

        edgeIndexByKey.put("_sw", 53);

        edgeIndexByKey.put("_n_ne_se_s_sw_nw", 54);

        edgeIndexByKey.put("_ne_s_sw_nw", 55);

        edgeIndexByKey.put("_ne_se_sw_nw", 56);

        edgeIndexByKey.put("_ne_se_s_nw", 57);

        edgeIndexByKey.put("_ne_se_s_sw", 58);

        edgeIndexByKey.put("_n_s_sw_nw", 59);

        edgeIndexByKey.put("_se_s_sw_nw", 60);

        edgeIndexByKey.put("_n_se_sw_nw", 61);

        edgeIndexByKey.put("_n_se_s_sw", 62);

        edgeIndexByKey.put("_n_se_s_nw", 63);
    }

    //----------------------------------------------------------------------
    //  saveTiles()
    //
    //  Copies every TileInfo in the buffer into backupTiles so that a scroll
    //  step can read the previous layout while overwriting tiles[].
    //----------------------------------------------------------------------
    private void saveTiles() {
        for (int x = 0; x < gridSize.x; x++) {
            for (int y = 0; y < gridSize.y; y++) {
                // This copies into the existing backup objects instead of swapping references, so
                // tiles and backupTiles never share a TileInfo.
                backupTiles[x][y].copyFrom(tiles[x][y]);
            }
        }
    }

    //----------------------------------------------------------------------
    //  setWorldImages(worldImages)
    //
    //  Setter: replaces the world image map entirely.
    //----------------------------------------------------------------------
    public void setWorldImages(HashMap<String, int[]> worldImages) {
        this.worldImages = worldImages;
    }

    //----------------------------------------------------------------------
    //  computeScreenPositions(xPos[], yPos[], oddEvenLoop)
    //
    //  Determines where on-screen the grid's first sprite should be placed so
    //  the grid is centred on the screen.  Columns overlap by hexWidth/44*10
    //  pixels; when oddEvenLoop.x is even the grid is raised by half a hex.
    //----------------------------------------------------------------------
    public void computeScreenPositions(float[] xPos, float[] yPos, Point oddEvenLoop) {

        float gridX = gridSize.x / 2.0f;
        float gridY = gridSize.y / 2.0f;
        // With hexWidth 88 the overlap is 20 and the column step 68. A 10-wide grid on a 1080 px
        // screen starts at 540 - (4.5 * 68 + 44) = 190.
        xPos[baseSpriteIndex] = (StartScreen.screenWidth / 2f) - ( (gridX - 0.5f) * (hexWidth - ((int)(hexWidth / 44f * 10) )) + (0.5f * hexWidth) );
        // hexHeight / 2 is integer division. (oddEvenLoop.x + 1) % 2 is 1 for even non-negative x,
        // raising the grid half a hex, and 0 for odd x. Only the entry at baseSpriteIndex is
        // written.
        yPos[baseSpriteIndex] = (StartScreen.screenHeight / 2f) - (gridY * hexHeight) - (hexHeight/2 * ((oddEvenLoop.x + 1) % 2));
    }

    //----------------------------------------------------------------------
    //  layoutTiles(sprites[])
    //
    //  Positions every sprite in the buffer relative to originTile, shifting
    //  alternate columns down by half a hex and overlapping the columns.
    //----------------------------------------------------------------------
    public void layoutTiles(AnimatedSprite[] sprites) {

        int placementOffset = 0;

        int oddEvenLoop = (viewOrigin.x + 1) % 2;

        for (int x = 0; x < gridWidth; x++) {

            // oddEven is 1 for even world columns, which are drawn half a hex lower. viewOrigin.x
            // is non-negative after wrapViewOrigin, so % yields only 0 or 1.
            int oddEven = (x + oddEvenLoop) % 2;

            for (int y = 0; y < gridHeight; y++) {
                tiles[x][y].moveSprite(sprites[tiles[x][y].count], originTile.x + (hexWidth * x) - placementOffset, originTile.y + (hexHeight * y) + (hexHeight/2 * oddEven));
            }

            // Each column sits one overlap further left than plain hexWidth spacing; with hexWidth
            // 88, column 2 lands at originTile.x + 176 - 40 = +136. The offset grows after a
            // column is placed, so column 0 has none.
            placementOffset += ((int)(hexWidth / 44f * 10));
        }

    }

    //----------------------------------------------------------------------
    //  scrollGrid(sprites[], steps, axis, edgeLine, backupLine, direction, serverConnection)
    //
    //  The core scroll/wrap algorithm.  For each step viewOrigin moves by one
    //  tile, every tile is shifted by one slot, and the row/column at the
    //  entering edge takes the data from the opposite edge and is redrawn
    //  from mapData.
    //
    //  steps         → tiles to move (sign gives the direction)
    //  axis          → 'X' for horizontal (column) scrolling, 'Y' for vertical (row) scrolling
    //  edgeLine      → the buffer row/col index at the entering edge
    //  backupLine    → the backup-array index of the exiting row/col
    //  direction     → +1 or -1, the offset of the source line for all other tiles
    //
    //  After every step applyEdgeOverlay recalculates the borders of the
    //  line next to the entering edge.
    //----------------------------------------------------------------------
    public void scrollGrid(AnimatedSprite[] sprites, int steps, char axis, int edgeLine, int backupLine, int direction, ServerConnection serverConnection) {

        Log.v("GridSteps!", String.valueOf(steps));

        // Each pass moves viewOrigin by exactly one tile, because steps / Math.abs(steps) is +1 or
        // -1. With steps == 0 the loop body never runs, so that division is never reached.
        for (int z = 0; z < Math.abs(steps); z++) {

            if (Character.valueOf(axis).equals('X')) {
                //move viewport coordinates.
                viewOrigin.x = viewOrigin.x + (steps / Math.abs(steps));
                wrapViewOrigin();
            } else if (Character.valueOf(axis).equals('Y')) {
                //move viewport coordinates.
                viewOrigin.y = viewOrigin.y + (steps / Math.abs(steps));
                wrapViewOrigin();
            }

            // Order matters here. viewOrigin has already moved by one tile, and saveTiles must run
            // before any slot is overwritten. Every slot then reads its neighbour's old entry from
            // backupTiles while tiles is rewritten in place.
            int viewOriginX = viewOrigin.x;
            int centerX = ((gridSize.x - 1) / 2);
            int viewOriginY = viewOrigin.y;
            int centerY = ((gridSize.y - 1) / 2);
            //Backup the recorded tiles
            saveTiles();
            //Loop through all tiles in the grids array, shifting each tile's data one slot
            for (int x = 0; x < gridSize.x; x++) {
                for (int y = 0; y < gridSize.y; y++) {

                    //Locally store row and column of current tile's world map coordinate

                    int worldMapColumn = viewOrigin.x + x;

                    int worldMapRow = viewOrigin.y + y;

                    //Handle array bounds wrapping around the viewport
                    if (worldMapColumn > mapData.length - 1) {
                        // This is the same single wrap as wrapViewOrigin. viewOrigin is in range
                        // and x is below gridSize.x, so the sum is at most one map length too
                        // large as long as the grid is no wider than the map.
                        worldMapColumn = worldMapColumn % mapData.length;
                    } else if (worldMapColumn < 0) {
                        worldMapColumn = mapData.length + worldMapColumn;
                    }
                    if (worldMapRow > mapData[0].length - 1) {
                        worldMapRow = worldMapRow % mapData[0].length;
                    } else if (worldMapRow < 0) {
                        worldMapRow = mapData[0].length + worldMapRow;
                    }

                    // Only the slot at edgeLine would index outside the buffer with x + direction,
                    // so edgeLine, backupLine and direction must be paired the way scrollBy pairs
                    // them. Example, width 10, scrolling right: slots 0..8 take old slots 1..9,
                    // and slot 9 takes over old slot 0's entry and is reloaded from mapData.
                    if (Character.valueOf(axis).equals('X') == true) {
                        //The tile on the entering edge gets a fresh pull
                        if (x == edgeLine) {
                            //Take over the tile from the exiting edge
                            tiles[x][y].copyFrom(backupTiles[backupLine][y]);

                            //Reset the metadata for the fresh pull tile
                            tiles[x][y].reset();
                            //Wipe Border
                            sprites[tiles[x][y].count].replaceFrame(4, edgeBitmaps[0]);
                            // The recycled sprite still shows the frames it had at the exiting
                            // edge. Both edge layers are therefore blanked to edgeBitmaps[0] and
                            // layer 3 is made visible.
                            sprites[tiles[x][y].count].replaceFrame(3, edgeBitmaps[0]);
                            sprites[tiles[x][y].count].setActive(3, true);

                            //Set the fresh pull tile's locked variable to false, unlocking it.
                            tiles[x][y].locked = false;

                            // Layer 4 is shown when the world tile is not occupied and hidden when
                            // it is. Its frame was just blanked, so it stays blank until a border
                            // pass replaces it.
                            if (!occupied[worldMapColumn][worldMapRow]) {
                                //Apply the edges layer to the tile
                                sprites[tiles[x][y].count].setActive(4, true);
                            } else {
                                sprites[tiles[x][y].count].setActive(4, false);
                            }

                            //Replace the terrain frame with one from terrainBitmaps
                            int bmpsColVal = Integer.valueOf(String.valueOf(Math.abs(mapData[worldMapColumn][worldMapRow][0])).substring(0, 1));
                            // The terrain row is the first decimal digit of |code[0]|, e.g. 42
                            // gives 4 and -7 gives 7. The column is |code[1]| when code[1] is in
                            // -19..-1, otherwise 1, so each terrainBitmaps row needs 20 entries if
                            // such codes occur.
                            tiles[x][y].assignBitmap(0, sprites[tiles[x][y].count], terrainBitmaps[bmpsColVal][(mapData[worldMapColumn][worldMapRow][1] < 0 && mapData[worldMapColumn][worldMapRow][1] > -20) ? Math.abs(mapData[worldMapColumn][worldMapRow][1]) : 1]);

                            //Assign feature, wide, or reset
                            if (mapData[worldMapColumn][worldMapRow][1] > 50) {
                                //move sprite layer to origin
                                sprites[tiles[x][y].count].setOffsetDirect(1, 0, 0);
                                //make turn on
                                sprites[tiles[x][y].count].setActive(1, true);
                                //replace the frame with one from featureBitmaps
                                tiles[x][y].assignBitmap(1, sprites[tiles[x][y].count], featureBitmaps[mapData[worldMapColumn][worldMapRow][1] - 51]);
                            } else if (mapData[worldMapColumn][worldMapRow][1] < -20) {
                                // Codes -128..-21 give objCategory 1..108 and featureBitmaps index
                                // objCategory + 62; e.g. -25 gives 5, then 67. Codes above 50 take
                                // featureBitmaps[code - 51], codes -20..1 hide layer 1, and 2..50
                                // use wideBitmaps.
                                int objCategory = Math.abs(mapData[worldMapColumn][worldMapRow][1]) - 20;
                                //Which bitmap number are we grabbing?
                                int gridBoxSelect = 113 + objCategory - 51;
                                //Make position static
                                sprites[tiles[x][y].count].setOffsetDirect(1, 0, 0);
                                //Turn this sprs layer on
                                sprites[tiles[x][y].count].setActive(1, true);
                                tiles[x][y].assignBitmap(1, sprites[tiles[x][y].count], featureBitmaps[gridBoxSelect]);
                            } else if (mapData[worldMapColumn][worldMapRow][1] <= 1) {
                                //no feature bitmap
                                sprites[tiles[x][y].count].setActive(1, false);
                            } else {
                                //Group from the first digit of the terrain code
                                int gridBoxSelect = (Integer.valueOf(String.valueOf(Math.abs(mapData[worldMapColumn][worldMapRow][0])).substring(0, 1))) - 2;
                                //Variant from the second digit of the terrain code
                                int varSelect = Integer.valueOf(String.valueOf(Math.abs(mapData[worldMapColumn][worldMapRow][0])).substring(1, 2)) - 1;
                                // Index = (first digit - 2) * 3 + (second digit - 1), so terrain
                                // 42 gives 2 * 3 + 1 = 7. The terrain code needs at least two
                                // digits here, or substring(1, 2) throws
                                // StringIndexOutOfBoundsException.
                                gridBoxSelect = gridBoxSelect * 3 + varSelect;
                                // Codes 18..50 are shifted up one image height and left by one
                                // column step, codes 2..17 by two of each. With an 88 x 76 base
                                // bitmap and hexWidth 88 the overlap is 20, giving offsets (-68,
                                // -76) or (-136, -152). wideBitmaps is indexed by the raw code.
                                if (mapData[worldMapColumn][worldMapRow][1] > 17) {
                                    int width = terrainBitmaps[1][1].getWidth();
                                    int stdHeight = terrainBitmaps[1][1].getHeight();
                                    int reduction = (int) (hexWidth / 44f * 10);

                                    //turn this sprs layer on
                                    sprites[tiles[x][y].count].setActive(1, true);
                                    //Shift the layer up by one image height
                                    sprites[tiles[x][y].count].setOffsetDirect(1, -(width - reduction), (-stdHeight));
                                    tiles[x][y].assignBitmap(1, sprites[tiles[x][y].count], wideBitmaps[gridBoxSelect][mapData[worldMapColumn][worldMapRow][1]]);
                                } else if (mapData[worldMapColumn][worldMapRow][1] > 1) {
                                    int width = terrainBitmaps[1][1].getWidth();
                                    int stdHeight = terrainBitmaps[1][1].getHeight();
                                    int reduction = (int) (hexWidth / 44f * 10);

                                    //turn this sprs layer on
                                    sprites[tiles[x][y].count].setActive(1, true);
                                    //Shift the layer up by two image heights
                                    sprites[tiles[x][y].count].setOffsetDirect(1, -(2 * width - 2 * reduction), (-stdHeight * 2));
                                    tiles[x][y].assignBitmap(1, sprites[tiles[x][y].count], wideBitmaps[gridBoxSelect][mapData[worldMapColumn][worldMapRow][1]]);
                                }
                            }

                            //Does this tile belong to a world image?  If so, apply it to the square.
                            if (worldImages.containsKey(String.valueOf(worldMapColumn) + ":" + String.valueOf(worldMapRow))) {
                                // The tint is cleared first because the recycled sprite may still
                                // carry an overlay filter. The prefs key is entry[0] followed by
                                // "worldimagenumber", and a missing key yields worldBitmaps[0]. A
                                // world image takes precedence over an overlay at the same
                                // coordinate, and layer 2 visibility is not changed in this
                                // branch.
                                sprites[tiles[x][y].count].clearColorFilter(2);
                                //assign bitmap based on stored pref value
                                tiles[x][y].assignBitmap(2, sprites[tiles[x][y].count], worldBitmaps[prefs.getInt((worldImages.get(String.valueOf(worldMapColumn) + ":" + String.valueOf(worldMapRow)))[0] + "worldimagenumber", 0)]);
                            } else if (overlayImages.containsKey(String.valueOf(worldMapColumn) + ":" + String.valueOf(worldMapRow))) {
                                //assign bitmap based on element [2] of the entry
                                tiles[x][y].assignBitmap(2, sprites[tiles[x][y].count], overlayBitmaps[overlayImages.get(String.valueOf(worldMapColumn) + ":" + String.valueOf(worldMapRow))[2]]);
                                //element [0] selects the color
                                int[] overlayData = overlayImages.get(String.valueOf(worldMapColumn) + ":" + String.valueOf(worldMapRow));
                                // Colour values above 1 tint layer 2 through ColorTable; 1 or less
                                // clears any tint. Layer 2 is switched on only for occupied tiles;
                                // otherwise its visibility is left unchanged.
                                if (overlayData[0] > 1) {
                                    int[][] colorValues = ColorTable.getColorMatrix(overlayData[0]);
                                    ColorMatrixColorFilter filter1 = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(colorValues[1][1], colorValues[1][2], colorValues[1][3], colorValues[1][4]);
                                    //Apply to overlay
                                    sprites[tiles[x][y].count].setFilterAt(2, filter1);
                                } else {
                                    sprites[tiles[x][y].count].clearColorFilter(2);
                                }
                                if (occupied[worldMapColumn][worldMapRow]) {
                                    //turn this sprs layer on
                                    sprites[tiles[x][y].count].setActive(2, true);
                                }
                            } else {
                                //turn this sprs layer off
                                sprites[tiles[x][y].count].setActive(2, false);
                            }

                            if (serverConnection.pendingRequest == true) {
                                // The entering sprite is placed one column step beyond the old
                                // edge sprite's x. The step is hexWidth minus the overlap,
                                // truncated, e.g. 68 for hexWidth 88. Its y is taken from the old
                                // column one step in from the edge, in the same row.
                                tiles[x][y].moveSprite(sprites[tiles[x][y].count], sprites[backupTiles[x][y].count].getX() + ((hexWidth - (int) (hexWidth / 44f * 10)) * direction), sprites[backupTiles[x - direction][y].count].getY());
                            } else {
                                tiles[x][y].moveSprite(sprites[tiles[x][y].count], sprites[backupTiles[x][y].count].getX() + ((hexWidth - (int) (hexWidth / 44f * 10)) * direction), sprites[backupTiles[x - direction][y].count].getY());
                            }
                        } else {
                            //Take over the neighbouring tile, shifting it one slot
                            tiles[x][y].copyFrom(backupTiles[x + direction][y]);
                        }
                    }
                    else if (Character.valueOf(axis).equals('Y') == true) {
                        //The tile on the entering edge gets a fresh pull
                        if (y == edgeLine) {
                            //Take over the tile from the exiting edge
                            tiles[x][y].copyFrom(backupTiles[x][backupLine]);

                            //Reset the metadata for the fresh pull tile
                            tiles[x][y].reset();
                            //Wipe Border
                            sprites[tiles[x][y].count].replaceFrame(4, edgeBitmaps[0]);
                            sprites[tiles[x][y].count].replaceFrame(3, edgeBitmaps[0]);
                            sprites[tiles[x][y].count].setActive(3, true);

                            //Set the fresh pull tile's locked variable to false, unlocking it.
                            tiles[x][y].locked = false;

                            if (!occupied[worldMapColumn][worldMapRow]) {
                                //Apply the edges layer to the tile
                                sprites[tiles[x][y].count].setActive(4, true);
                            } else {
                                sprites[tiles[x][y].count].setActive(4, false);
                            }

                            //Replace the terrain frame with one from terrainBitmaps
                            int gridBoxSelect = Integer.valueOf(String.valueOf(Math.abs(mapData[worldMapColumn][worldMapRow][0])).substring(0, 1));
                            // Same code mapping as the horizontal branch: terrain row from the
                            // first digit, column from code[1] in -19..-1.
                            tiles[x][y].assignBitmap(0, sprites[tiles[x][y].count], terrainBitmaps[gridBoxSelect][(mapData[worldMapColumn][worldMapRow][1] < 0 && mapData[worldMapColumn][worldMapRow][1] > -20) ? Math.abs(mapData[worldMapColumn][worldMapRow][1]) : 1]);
                            //Assign feature, wide, or reset
                            if (mapData[worldMapColumn][worldMapRow][1] > 50) {
                                //move sprite layer to origin
                                sprites[tiles[x][y].count].setOffsetDirect(1, 0, 0);
                                //make turn on
                                sprites[tiles[x][y].count].setActive(1, true);
                                //replace the frame with one from featureBitmaps
                                tiles[x][y].assignBitmap(1, sprites[tiles[x][y].count], featureBitmaps[mapData[worldMapColumn][worldMapRow][1] - 51]);
                            } else if (mapData[worldMapColumn][worldMapRow][1] < -20) {
                                int objCategory = Math.abs(mapData[worldMapColumn][worldMapRow][1]) - 20;
                                //Which bitmap number are we grabbing?
                                int gridBoxSelect1 = 113 + objCategory - 51;
                                //Make position static
                                sprites[tiles[x][y].count].setOffsetDirect(1, 0, 0);
                                //Turn this sprs layer on
                                sprites[tiles[x][y].count].setActive(1, true);
                                tiles[x][y].assignBitmap(1, sprites[tiles[x][y].count], featureBitmaps[gridBoxSelect1]);
                            } else if (mapData[worldMapColumn][worldMapRow][1] <= 1) {
                                //no feature bitmap
                                sprites[tiles[x][y].count].setActive(1, false);
                            } else {
                                //Group from the first digit of the terrain code
                                int groupSelect = (Integer.valueOf(String.valueOf(Math.abs(mapData[worldMapColumn][worldMapRow][0])).substring(0, 1))) - 2;
                                //Variant from the second digit of the terrain code
                                int varSelect = Integer.valueOf(String.valueOf(Math.abs(mapData[worldMapColumn][worldMapRow][0])).substring(1, 2)) - 1;
                                groupSelect = groupSelect * 3 + varSelect;
                                if (mapData[worldMapColumn][worldMapRow][1] > 17) {
                                    int width = terrainBitmaps[1][1].getWidth();
                                    int stdHeight = terrainBitmaps[1][1].getHeight();
                                    int reduction = (int) (hexWidth / 44f * 10);

                                    //turn this sprs layer on
                                    sprites[tiles[x][y].count].setActive(1, true);
                                    //Shift the layer up by one image height
                                    sprites[tiles[x][y].count].setOffsetDirect(1, -(width - reduction), (-stdHeight));
                                    tiles[x][y].assignBitmap(1, sprites[tiles[x][y].count], wideBitmaps[groupSelect][mapData[worldMapColumn][worldMapRow][1]]);
                                } else if (mapData[worldMapColumn][worldMapRow][1] > 1) {
                                    int width = terrainBitmaps[1][1].getWidth();
                                    int stdHeight = terrainBitmaps[1][1].getHeight();
                                    int reduction = (int) (hexWidth / 44f * 10);

                                    //turn this sprs layer on
                                    sprites[tiles[x][y].count].setActive(1, true);
                                    //Shift the layer up by two image heights
                                    sprites[tiles[x][y].count].setOffsetDirect(1, -(2 * width - 2 * reduction), (-stdHeight * 2));
                                    tiles[x][y].assignBitmap(1, sprites[tiles[x][y].count], wideBitmaps[groupSelect][mapData[worldMapColumn][worldMapRow][1]]);
                                }
                            }

                            //Does this tile belong to a world image?  If so, apply it to the square.
                            if (worldImages.containsKey(String.valueOf(worldMapColumn) + ":" + String.valueOf(worldMapRow))) {
                                sprites[tiles[x][y].count].clearColorFilter(2);
                                //assign bitmap based on stored pref value
                                tiles[x][y].assignBitmap(2, sprites[tiles[x][y].count], worldBitmaps[prefs.getInt((worldImages.get(String.valueOf(worldMapColumn) + ":" + String.valueOf(worldMapRow)))[0] + "worldimagenumber", 0)]);
                            } else if (overlayImages.containsKey(String.valueOf(worldMapColumn) + ":" + String.valueOf(worldMapRow))) {
                                //assign bitmap based on element [2] of the entry
                                tiles[x][y].assignBitmap(2, sprites[tiles[x][y].count], overlayBitmaps[overlayImages.get(String.valueOf(worldMapColumn) + ":" + String.valueOf(worldMapRow))[2]]);
                                //element [0] selects the color
                                int[] overlayData = overlayImages.get(String.valueOf(worldMapColumn) + ":" + String.valueOf(worldMapRow));
                                if (overlayData[0] > 1) {
                                    int[][] colorValues = ColorTable.getColorMatrix(overlayData[0]);
                                    ColorMatrixColorFilter filter1 = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(colorValues[1][1], colorValues[1][2], colorValues[1][3], colorValues[1][4]);
                                    //Apply to overlay
                                    sprites[tiles[x][y].count].setFilterAt(2, filter1);
                                } else {
                                    sprites[tiles[x][y].count].clearColorFilter(2);
                                }
                                if (occupied[worldMapColumn][worldMapRow]) {
                                    //turn this sprs layer on
                                    sprites[tiles[x][y].count].setActive(2, true);
                                }
                            } else {
                                //turn this sprs layer off
                                sprites[tiles[x][y].count].setActive(2, false);
                            }

                            if (serverConnection.pendingRequest == true) {
                                // Vertical case: the recycled sprite keeps its own x, since it
                                // comes from the same column. It is placed one hexHeight beyond
                                // the old edge sprite of that column.
                                tiles[x][y].moveSprite(sprites[tiles[x][y].count], sprites[tiles[x][y].count].getX(), sprites[backupTiles[x][y].count].getY() + (hexHeight * direction));
                            } else {
                                tiles[x][y].moveSprite(sprites[tiles[x][y].count], sprites[tiles[x][y].count].getX(), sprites[backupTiles[x][y].count].getY() + (hexHeight * direction));
                            }
                        } else {
                            //Take over the neighbouring tile, shifting it one slot
                            tiles[x][y].copyFrom(backupTiles[x][y + direction]);
                        }


                    }
                }


            }
            //If scrolling along x
            if (Character.valueOf(axis).equals('X') == true) {
                //If scrolling right
                if (steps > 0) {
                    // Borders are recomputed on the line one in from the entering edge, whose
                    // outer neighbours are now the freshly loaded tiles; the first and last rows
                    // are skipped. The entering line itself only had layer 4 switched from
                    // occupied above.
                    for (int y = 1; y < gridSize.y - 1; y++) {

                        applyEdgeOverlay(sprites, gridSize.x - 2, y);
                    }
                } else {
                    for (int y = 1; y < gridSize.y - 1; y++) {

                        applyEdgeOverlay(sprites, 1, y);
                    }
                }
                //Else if a Y scroll op
            } else if (Character.valueOf(axis).equals('Y') == true) {
                //If scrolling down / Y
                if (steps > 0) {
                    for (int x = 1; x < gridSize.x - 1; x++) {

                        applyEdgeOverlay(sprites, x, gridSize.y - 2);
                    }
                } else {
                    for (int x = 1; x < gridSize.x - 1; x++) {

                        applyEdgeOverlay(sprites, x, 1);
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------
    //  drawHighlight(sprites[], layer, renderLevel, renderCenter, renderSize)
    //
    //  Stores the layer value and runs updateRing three times: two passes
    //  with outline=true over renderSize (without and with partialOutline),
    //  then an outline=false, partialOutline=true pass at renderSize + 1.
    //----------------------------------------------------------------------
    public void drawHighlight(AnimatedSprite[] sprites, int layer, int renderLevel, Point renderCenter, int renderSize) {

        //Switching layer
        this.layer = layer;

        // Pass order matters. This first pass hides layers 3 and 4 in the area, clears flags[1] of
        // interior tiles and locks every tile. That way interior tiles no longer count as
        // neighbours with an active edge layer when the second pass builds border keys.
        updateRing(sprites, renderCenter.x, renderCenter.y, renderSize, 255, true, false);

        // Second pass: border tiles that are unoccupied or already flagged are marked occupied and
        // get layer 4 shown. Every border tile then has its edge layers rebuilt and layer 3 shown.
        updateRing(sprites, renderCenter.x, renderCenter.y, renderSize, 255, true, true);
        //Make the outline a tad larger
        updateRing(sprites, renderCenter.x, renderCenter.y, renderSize + 1, 255, false, true);
    }

    //----------------------------------------------------------------------
    //  scrollBy(sprites[], column, row, serverConnection)
    //
    //  Scrolls the grid by the given number of tiles vertically and/or
    //  horizontally.  Picks the edge lines and source lines for each axis
    //  so scrollGrid knows which backup row/col to pull from.
    //
    //  negative column → axis 'X', direction -1;  positive → direction +1
    //  negative row    → axis 'Y', direction -1;  positive → direction +1
    //----------------------------------------------------------------------
    public void scrollBy(AnimatedSprite[] sprites, int column, int row, ServerConnection serverConnection) {
        // Vertical scrolling runs before horizontal. Each call pairs the entering edge with the
        // opposite backup line and a direction that keeps x + direction inside the buffer for
        // every other slot.
        if (row < 0) {
            scrollGrid(sprites, row, 'Y', 0, gridSize.y - 1, -1, serverConnection);
        } else if(row > 0) {
            scrollGrid(sprites, row, 'Y', gridSize.y - 1, 0, 1, serverConnection);
        }
        if (column < 0) {
            scrollGrid(sprites, column, 'X', 0,  gridSize.x - 1, -1, serverConnection);
        } else if(column > 0) {
            scrollGrid(sprites, column, 'X', gridSize.x - 1, 0, 1, serverConnection);
        }
    }

    //----------------------------------------------------------------------
    //  drawDimmed(sprites[], renderCenter, renderSize)
    //
    //  Calls updateRing with alpha=170, outline=false, partialOutline=false.
    //----------------------------------------------------------------------
    public void drawDimmed(AnimatedSprite[] sprites, Point renderCenter, int renderSize) {

        updateRing(sprites, renderCenter.x, renderCenter.y, renderSize, 170, false, false);

    }

    //----------------------------------------------------------------------
    //  refreshTiles(sprites[], mapData)
    //
    //  Full refresh: re-reads every tile from mapData[X][Y][] and then
    //  recalculates the edge overlays of the inner tiles.
    //
    //  occupied[][] is left unchanged here — the caller must update it
    //  before calling this so the edge overlay calculation below uses the
    //  current state.
    //----------------------------------------------------------------------
    public void refreshTiles(AnimatedSprite[] sprites, byte[][][] mapData) {

        for (int x = 0; x < gridSize.x; x++) {
            for (int y = 0; y < gridSize.y; y++) {
                //Locally store row and column of current tile's world map coordinate
                int worldMapColumn = viewOrigin.x + x;
                // The wrap here uses the lengths of the mapData argument, while applyEdgeOverlay
                // wraps with the field, so both must have the same dimensions.
                int worldMapRow = viewOrigin.y + y;
                //Handle array bounds wrapping around the viewport
                if (worldMapColumn > mapData.length - 1) {
                    worldMapColumn = worldMapColumn % mapData.length;
                } else if (worldMapColumn < 0) {
                    worldMapColumn = mapData.length + worldMapColumn;
                }
                if (worldMapRow > mapData[0].length - 1) {
                    worldMapRow = worldMapRow % mapData[0].length;
                } else if (worldMapRow < 0) {
                    worldMapRow = mapData[0].length + worldMapRow;
                }
                // Layers 2 and 3 are not touched here; only terrain, layer 1 and layer 4
                // visibility are rebuilt.
                tiles[x][y].reset();

                //Replace the terrain frame with one from terrainBitmaps
                int gridBoxSelect = Integer.valueOf(String.valueOf(Math.abs(mapData[worldMapColumn][worldMapRow][0])).substring(0, 1));
                tiles[x][y].assignBitmap(0, sprites[tiles[x][y].count], terrainBitmaps[gridBoxSelect][(mapData[worldMapColumn][worldMapRow][1] < 0 && mapData[worldMapColumn][worldMapRow][1] > -20) ? Math.abs(mapData[worldMapColumn][worldMapRow][1]) : 1]);
                //Assign feature, wide, or reset
                if (mapData[worldMapColumn][worldMapRow][1] > 50) {
                    //move sprite layer to origin
                    sprites[tiles[x][y].count].setOffsetDirect(1, 0, 0);
                    //make turn on
                    sprites[tiles[x][y].count].setActive(1, true);
                    //replace the frame with one from featureBitmaps
                    tiles[x][y].assignBitmap(1, sprites[tiles[x][y].count], featureBitmaps[mapData[worldMapColumn][worldMapRow][1] - 51]);
                } else if (mapData[worldMapColumn][worldMapRow][1] < -20) {
                    int objCategory = Math.abs(mapData[worldMapColumn][worldMapRow][1]) - 20;
                    //Which bitmap number are we grabbing?
                    int gridBoxSelect1 = 113 + objCategory - 51;
                    //Make position static
                    sprites[tiles[x][y].count].setOffsetDirect(1, 0, 0);
                    //Turn this sprs layer on
                    sprites[tiles[x][y].count].setActive(1, true);
                    tiles[x][y].assignBitmap(1, sprites[tiles[x][y].count], featureBitmaps[gridBoxSelect1]);
                } else if (mapData[worldMapColumn][worldMapRow][1] <= 1) {
                    //no feature bitmap
                    sprites[tiles[x][y].count].setActive(1, false);
                } else {
                    //Group from the first digit of the terrain code
                    int groupSelect = (Integer.valueOf(String.valueOf(Math.abs(mapData[worldMapColumn][worldMapRow][0])).substring(0, 1))) - 2;
                    //Variant from the second digit of the terrain code
                    int varSelect = Integer.valueOf(String.valueOf(Math.abs(mapData[worldMapColumn][worldMapRow][0])).substring(1, 2)) - 1;
                    groupSelect = groupSelect * 3 + varSelect;
                    if (mapData[worldMapColumn][worldMapRow][1] > 17) {
                        int width = terrainBitmaps[1][1].getWidth();
                        int stdHeight = terrainBitmaps[1][1].getHeight();
                        int reduction = (int)(hexWidth / 44f * 10);

                        //turn this sprs layer on
                        sprites[tiles[x][y].count].setActive(1, true);
                        //Shift the layer up by one image height
                        sprites[tiles[x][y].count].setOffsetDirect(1, -(width - reduction), (-stdHeight));
                        tiles[x][y].assignBitmap(1, sprites[tiles[x][y].count], wideBitmaps[groupSelect][mapData[worldMapColumn][worldMapRow][1]]);
                    } else if (mapData[worldMapColumn][worldMapRow][1] > 1) {
                        int width = terrainBitmaps[1][1].getWidth();
                        int stdHeight = terrainBitmaps[1][1].getHeight();
                        int reduction = (int)(hexWidth / 44f * 10);

                        //turn this sprs layer on
                        sprites[tiles[x][y].count].setActive(1, true);
                        //Shift the layer up by two image heights
                        sprites[tiles[x][y].count].setOffsetDirect(1, -(2 * width - 2 * reduction), (-stdHeight * 2));
                        tiles[x][y].assignBitmap(1, sprites[tiles[x][y].count], wideBitmaps[groupSelect][mapData[worldMapColumn][worldMapRow][1]]);
                    }
                }
                if (!occupied[worldMapColumn][worldMapRow]) {
                    //Apply the edges layer to the tile
                    sprites[tiles[x][y].count].setActive(4, true);
                } else {
                    sprites[tiles[x][y].count].setActive(4, false);
                }
            }
        }
        // This loop must follow the full reload. The first loop sets layer 4 from occupied for
        // every tile, and this one then gives occupied inner tiles a border frame or hides their
        // layer 4. Edge rows and columns are skipped.
        for (int x = 1; x < gridSize.x -1; x++) {
            for (int y = 1; y < gridSize.y -1; y++) {
                applyEdgeOverlay(sprites, x, y);
            }
        }
    }

    //----------------------------------------------------------------------
    //  updateRing(sprites[], centerX, centerY, renderSize, alpha, outline, partialOutline)
    //
    //  Walks every tile of the hexagonal area of radius renderSize around the
    //  centre tile, column by column, following the stagger of the columns.
    //
    //  partialOutline == true:  only the border tiles of the area are touched;
    //    with outline they are flagged in occupied[] and their edge layers are
    //    rebuilt, without outline only tiles with flags[1] are rebuilt.
    //  partialOutline == false: every tile of the area has its edge layers,
    //    world/overlay layer and locked state set according to outline.
    //
    //  Returns false if the centre lies outside the grid, true otherwise.
    //----------------------------------------------------------------------
    public boolean updateRing(AnimatedSprite[] sprites, int centerX, int centerY, int renderSize, int alpha, boolean outline, boolean partialOutline) {

        //Starting tile: left-most column of the area
        int edgePlacementX = centerX - (renderSize - 1);
        int edgePlacementY = centerY - (renderSize - 1);

        // The stagger is read from column centerX + 1, hence the stricter bound on the column.
        // Outside these bounds nothing is changed and false is returned.
        if (centerX >= 0 && centerX + 1 < gridSize.x && centerY >= 0 && centerY < gridSize.y) {
            //1 when the centre column is drawn lower than the column to its right
            int oddEvenLoop = (sprites[tiles[centerX][0].count].getY() > sprites[tiles[centerX + 1][0].count].getY()) ? 1 : 0;

            //Find the top row of the first column, following the stagger
            for (int x = 1; x < renderSize; x++) {
                // Walks the stagger back over renderSize - 1 columns to find the top row of the
                // first column. Example: renderSize 3, centre (5,5), oddEvenLoop 1 gives top row 3
                // + 1 + 0 = 4, and oddEvenLoop ends at 1.
                edgePlacementY += oddEvenLoop;
                oddEvenLoop ^= 1;
            }

            int verticalMarker = -1;
            int widthStep = 1;
            int perimeterWidth = renderSize;

            //Loop for each column of the area
            for (int rect = 0; rect < (renderSize * 2) - 1; rect++) {
                // Columns grow by one row up to the centre column and shrink after it. In the
                // example, columns 3..7 cover rows 4-6, 4-7, 3-7, 4-7 and 4-6, which is 3*3*3 -
                // 3*3 + 1 = 19 tiles.
                for (int x = 0; x < perimeterWidth; x++) {
                    int column = edgePlacementX + rect;
                    //If the placement marker is on the grid, otherwise ignore
                    if (column >= 0 && column < gridSize.x) {
                        int row = edgePlacementY + x;
                        if (row >= 0 && row < gridSize.y) {
                            int worldMapColumn = viewOrigin.x + edgePlacementX + rect;
                            int worldMapRow = viewOrigin.y + edgePlacementY + x;
                            //Handle array bounds wrapping around the viewport
                            if (worldMapColumn > mapData.length - 1) {
                                worldMapColumn = worldMapColumn % mapData.length;
                            } else if (worldMapColumn < 0) {
                                worldMapColumn = mapData.length + worldMapColumn;
                            }
                            if (worldMapRow > mapData[0].length - 1) {
                                worldMapRow = worldMapRow % mapData[0].length;
                            } else if (worldMapRow < 0) {
                                worldMapRow = mapData[0].length + worldMapRow;
                            }

                            //Is this tile on the border of the area?
                            boolean border = rect == 0 || rect == (renderSize * 2) - 2 || x == 0 || x == perimeterWidth - 1;

                            // A border tile is in the first or last column of the area, or is the
                            // top or bottom tile of its column.
                            if (partialOutline) {
                                if (border) {
                                    if (outline) {
                                        if (!occupied[worldMapColumn][worldMapRow] || tiles[column][row].flags[1]) {
                                            // This writes into the occupied array the constructor
                                            // received, so the caller's array changes too.
                                            occupied[worldMapColumn][worldMapRow] = true;
                                            sprites[tiles[column][row].count].setActive(4, true);
                                        }
                                        applyEdgeLayers(sprites, column, row, false);
                                        sprites[tiles[column][row].count].setActive(3, true);
                                    } else if (tiles[column][row].flags[1]) {
                                        applyEdgeLayers(sprites, column, row, true);
                                    }
                                }
                            } else {
                                // Full pass: with outline false, layer 3 is reset to the blank
                                // frame and shown. With outline true, layers 3 and 4 are hidden,
                                // and interior tiles lose flags[1] while border tiles keep it.
                                if (!outline) {
                                    sprites[tiles[column][row].count].replaceFrame(3, edgeBitmaps[0]);
                                    tiles[column][row].flags[0] = false;
                                }
                                if (outline && border) {
                                    sprites[tiles[column][row].count].setActive(4, false);
                                } else if (outline) {
                                    tiles[column][row].flags[1] = false;
                                    sprites[tiles[column][row].count].setActive(4, false);
                                }
                                sprites[tiles[column][row].count].setActive(3, !outline);
                                // World-image tiles show layer 2 only while outlined. Overlay
                                // tiles are switched on when outlined but are not switched off
                                // here. locked mirrors outline.
                                if (worldImages.containsKey(String.valueOf(worldMapColumn) + ":" + String.valueOf(worldMapRow))) {
                                    sprites[tiles[column][row].count].setActive(2, outline);
                                } else if (overlayImages.containsKey(String.valueOf(worldMapColumn) + ":" + String.valueOf(worldMapRow)) && outline) {
                                    sprites[tiles[column][row].count].setActive(2, outline);
                                }
                                tiles[column][row].locked = outline;
                            }
                        }
                    }
                }
                //Move the marker to the top of the next column
                if (edgePlacementX + rect == centerX) {
                    //Past the centre column the columns shrink again
                    if (oddEvenLoop != 0) {
                        // At the centre column the top row stops rising. verticalMarker becomes +1
                        // and the width starts shrinking, and a non-zero parity is forced to 1 so
                        // the next step moves the top down.
                        oddEvenLoop = 1;
                    }
                    verticalMarker = 1;
                    widthStep = -1;
                } else if (oddEvenLoop != 0) {
                    oddEvenLoop = 0;
                } else {
                    // Away from the centre, the top moves on every second column, alternating 0
                    // with verticalMarker (-1 before the centre, +1 after). In the example the top
                    // goes 4, 4, 3 and then back to 4, 4.
                    oddEvenLoop = verticalMarker;
                }
                edgePlacementY += oddEvenLoop;
                perimeterWidth += widthStep;
            }
            return true;
        }
        return false;
    }

    //----------------------------------------------------------------------
    //  getTileIndices()
    //
    //  Returns a snapshot [col][row] array of the sprite index currently
    //  assigned to each tile.
    //----------------------------------------------------------------------
    public int[][] getTileIndices() {
        // Returns a new array in the same [col][row] form that the constructor's indices parameter
        // takes.
        int[][] indices = new int[gridSize.x][gridSize.y];
        for (int x = 0; x < gridSize.x; x++) {
            for (int y = 0; y < gridSize.y; y++) {
                indices[x][y] = tiles[x][y].count;
            }
        }
        return indices;
    }

    //----------------------------------------------------------------------
    //  wrapViewOrigin()
    //
    //  Wraps viewOrigin back into [0, mapData.length) and
    //  [0, mapData[0].length), keeping scrolling seamless across the wrap
    //  boundary.
    //----------------------------------------------------------------------
    public void wrapViewOrigin() {
        // One wrap suffices because scrollGrid moves viewOrigin by one tile between calls; with
        // width 40, 40 becomes 0 and -1 becomes 39. Keeping viewOrigin non-negative keeps the
        // parity sums in layoutTiles and the edge helpers at 0 or 1.
        if (viewOrigin.x > mapData.length - 1) {
            viewOrigin.x = viewOrigin.x % mapData.length;
        } else if (viewOrigin.x < 0) {
            viewOrigin.x = mapData.length + viewOrigin.x;
        }
        if (viewOrigin.y > mapData[0].length - 1) {
            viewOrigin.y = viewOrigin.y % mapData[0].length;
        } else if (viewOrigin.y < 0) {
            viewOrigin.y = mapData[0].length + viewOrigin.y;
        }
    }

    //----------------------------------------------------------------------
    //  setOverlayImages(overlayImages)
    //
    //  Setter: replaces the overlay image map entirely.
    //----------------------------------------------------------------------
    public void setOverlayImages(HashMap<String, int[]> overlayImages) {
        this.overlayImages = overlayImages;
    }

    //----------------------------------------------------------------------
    //  restoreTiles()
    //
    //  Copies tiles[] back FROM pendingTiles[], the snapshot taken by
    //  updateOriginTile.
    //----------------------------------------------------------------------
    public void restoreTiles() {
        for (int x = 0; x < gridSize.x; x++) {
            for (int y = 0; y < gridSize.y; y++) {
                // pendingTiles holds the layout from construction until updateOriginTile first
                // fills it.
                tiles[x][y].copyFrom(pendingTiles[x][y]);
            }
        }
    }

    //----------------------------------------------------------------------
    //  updateWorldImages(sprites[])
    //
    //  Re-draws world-item bitmaps on the visible buffer tiles using the
    //  current worldImages HashMap.
    //----------------------------------------------------------------------
    public void updateWorldImages(AnimatedSprite[] sprites) {
        for (int x = 0; x < gridSize.x; x++) {
            for (int y = 0; y < gridSize.y; y++) {
                int worldMapColumn = viewOrigin.x + x;
                int worldMapRow = viewOrigin.y + y;
                //Handle array bounds wrapping around the viewport
                if (worldMapColumn > mapData.length - 1) {
                    worldMapColumn = worldMapColumn % mapData.length;
                } else if (worldMapColumn < 0) {
                    worldMapColumn = mapData.length + worldMapColumn;
                }
                if (worldMapRow > mapData[0].length - 1) {
                    worldMapRow = worldMapRow % mapData[0].length;
                } else if (worldMapRow < 0) {
                    worldMapRow = mapData[0].length + worldMapRow;
                }
                // Only world images are applied here. Tiles without one or an overlay have layer 2
                // hidden.
                if (worldImages.containsKey(String.valueOf(worldMapColumn) + ":" + String.valueOf(worldMapRow))) {
                    sprites[tiles[x][y].count].clearColorFilter(2);
                    tiles[x][y].assignBitmap(2, sprites[tiles[x][y].count], worldBitmaps[prefs.getInt((worldImages.get(String.valueOf(worldMapColumn) + ":" + String.valueOf(worldMapRow)))[0] + "worldimagenumber", 0)]);
                } else if (!overlayImages.containsKey(String.valueOf(worldMapColumn) + ":" + String.valueOf(worldMapRow))) {
                    sprites[tiles[x][y].count].setActive(2, false);
                }
            }
        }
    }

    //----------------------------------------------------------------------
    //  resetTileLayers(sprites[])
    //
    //  Sweeps every tile in the buffer and clears the edge layers:
    //    layer 3 → re-activate, revert to blank edge
    //    layer 4 → revert to blank edge
    //----------------------------------------------------------------------
    public void resetTileLayers(AnimatedSprite[] sprites) {
        for (int x = 0; x < gridSize.x; x++) {
            for (int y = 0; y < gridSize.y; y++) {
                // Both edge layers are blanked and shown; the flags[] values are left as they are.
                sprites[tiles[x][y].count].setActive(3, true);
                sprites[tiles[x][y].count].replaceFrame(3, edgeBitmaps[0]);
                sprites[tiles[x][y].count].replaceFrame(4, edgeBitmaps[0]);
            }
        }
    }

    //----------------------------------------------------------------------
    //  updateOverlayImages(sprites[])
    //
    //  Re-draws overlay bitmaps on the visible buffer tiles using the
    //  current overlayImages HashMap.
    //----------------------------------------------------------------------
    public void updateOverlayImages(AnimatedSprite[] sprites) {
        for (int x = 0; x < gridSize.x; x++) {
            for (int y = 0; y < gridSize.y; y++) {
                int worldMapColumn = viewOrigin.x + x;
                int worldMapRow = viewOrigin.y + y;
                //Handle array bounds wrapping around the viewport
                if (worldMapColumn > mapData.length - 1) {
                    worldMapColumn = worldMapColumn % mapData.length;
                } else if (worldMapColumn < 0) {
                    worldMapColumn = mapData.length + worldMapColumn;
                }
                if (worldMapRow > mapData[0].length - 1) {
                    worldMapRow = worldMapRow % mapData[0].length;
                } else if (worldMapRow < 0) {
                    worldMapRow = mapData[0].length + worldMapRow;
                }
                // Tiles with neither an overlay nor a world image get layer 2 hidden. Whichever of
                // updateWorldImages and updateOverlayImages runs last decides what layer 2 shows.
                if (overlayImages.containsKey(String.valueOf(worldMapColumn) + ":" + String.valueOf(worldMapRow))) {
                    //assign bitmap based on element [2] of the entry
                    tiles[x][y].assignBitmap(2, sprites[tiles[x][y].count], overlayBitmaps[overlayImages.get(String.valueOf(worldMapColumn) + ":" + String.valueOf(worldMapRow))[2]]);
                    //element [0] selects the color
                    int[] overlayData = overlayImages.get(String.valueOf(worldMapColumn) + ":" + String.valueOf(worldMapRow));
                    if (overlayData[0] > 1) {
                        int[][] colorValues = ColorTable.getColorMatrix(overlayData[0]);
                        ColorMatrixColorFilter filter1 = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(colorValues[1][1], colorValues[1][2], colorValues[1][3], colorValues[1][4]);
                        //Apply to overlay
                        sprites[tiles[x][y].count].setFilterAt(2, filter1);
                    } else {
                        sprites[tiles[x][y].count].clearColorFilter(2);
                    }
                    if (occupied[worldMapColumn][worldMapRow]) {
                        //turn this sprs layer on
                        sprites[tiles[x][y].count].setActive(2, true);
                    }
                } else if (!worldImages.containsKey(String.valueOf(worldMapColumn) + ":" + String.valueOf(worldMapRow))) {
                    //turn this sprs layer off
                    sprites[tiles[x][y].count].setActive(2, false);
                }
            }
        }
    }

    //----------------------------------------------------------------------
    //  updateOriginTile(sprites[])
    //
    //  Sets originTile to the current on-screen position of the tile at
    //  buffer [0][0] and refreshes the pendingTiles[][] snapshot.
    //----------------------------------------------------------------------
    public void updateOriginTile(AnimatedSprite[] sprites){

        // layoutTiles places every tile relative to originTile, so calling this first keeps the
        // grid where it is on screen. pendingTiles then matches that layout for restoreTiles.
        originTile.x = sprites[tiles[0][0].getCount()].getX();
        originTile.y = sprites[tiles[0][0].getCount()].getY();

        //Update the snapshot tiles to match the current tiles
        for (int x = 0; x < gridSize.x; x++) {
            for (int y = 0; y < gridSize.y; y++) {
                pendingTiles[x][y].copyFrom(tiles[x][y]);
            }
        }
    }
}
