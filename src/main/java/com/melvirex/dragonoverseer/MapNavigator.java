package com.melvirex.dragonoverseer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

/**
 * Maps the screen centre to a hex cell each frame, moves the player by its offset from the grid
 * centre, records the steps and flushes them to the server connection.
 */
public class MapNavigator 
	{
   	public PositionTracker player;
   	public HexGridRenderer gridManager;
   	boolean locked = false;
   	/**
   	 * Holds up to 50 path steps as x,y pairs; -1 marks a free slot, and slots fill in order.
   	 */
   	int[][] pathCells = new int[50][2];
   	float scale, tileWidth, tileHeight, offsetY, offsetX, slope;
   	int tileIndex, gridX, gridY, deltaX, deltaY;
   	Handler handler;
   	ServerConnection requestClient;
   	public byte[][][] terrain;
   	boolean hasPendingStep = false;
   	boolean updatePending = false;
   	boolean reachedEnd = false;
    int flipDirection = 0;
    int messageId = 23;
   	Context context;
   	String statusMessage = "";
   	PointF viewOffset = new PointF(0,0);
    
  	public MapNavigator(AnimatedSprite[] tilePool, Point gridSize, int[][] terrainData, int pivotSpriteIndex, float initialScale, Context ctx,
                        byte[][][] terrainMap, Bitmap[][] tileImages, Bitmap[][] featureImages, Bitmap[] dungeonImages,
                        Bitmap[] specialImages, Bitmap[] worldImages, Bitmap[] overlayImages, Point startPos, Handler handler, ServerConnection requestClient,
                        boolean[][] featureDensity)
  		{
        this.handler = handler;
        this.requestClient = requestClient;
        this.terrain = terrainMap;
        this.context = ctx;
        player = new PositionTracker(pivotSpriteIndex);
        player.setTarget(startPos.x,startPos.y);
        gridManager = new HexGridRenderer(tilePool, gridSize, initialScale, terrainData,
                ctx, terrainMap, tileImages, featureImages, dungeonImages, specialImages,
                worldImages, overlayImages, handler, featureDensity);
        // Centres the view on the start cell, e.g. grid width 9 and start x 20 gives origin x 16.
        gridManager.viewOrigin.x =  startPos.x - ((gridSize.x - 1)/2);
        gridManager.viewOrigin.y = startPos.y - ((gridSize.y - 1)/2);
        gridManager.wrapViewOrigin();
        for (int i = 0; i<pathCells.length; i++)
            {
            pathCells[i][0] = -1;
            pathCells[i][1] = -1;
            }
  		}

    private void wrapPosition()
        {
        // Wraps the target around the map edges, e.g. with length 100, x 100 becomes 0 and x -1
        // becomes 99.
        if (player.target.x > terrain.length - 1) player.target.x = player.target.x % terrain.length;
        else if (player.target.x < 0) player.target.x = terrain.length + player.target.x;
        if (player.target.y > terrain[0].length - 1) player.target.y = player.target.y % terrain[0].length;
        else if (player.target.y < 0) player.target.y = terrain[0].length + player.target.y;
        }

    /**
     * Returns a status text, or an empty string when there is nothing to report.
     */
    synchronized public String moveAndUpdate(AnimatedSprite[] tilePool, PointF[] terrainScrollX, float[] layerParallax, float[] spriteSetParallax,
                                             float[] parallaxFactors, String type)
        {
        statusMessage = "";
        tileIndex = tilePool[gridManager.tiles[0][0].count].trackIndex;
        scale = parallaxFactors[tileIndex];

        // The spacer is the width over 44, times 10, truncated. With width 88 it is 20, so at
        // scale 1 a column steps 68 pixels.
        int tileSpacer = (int)(((float)tilePool[gridManager.tiles[0][0].count].getWidth2()/(float)(2*22))*10);
        tileWidth = ((tilePool[gridManager.tiles[0][0].count].getWidth2() - tileSpacer)*scale);
        tileHeight = tilePool[gridManager.tiles[0][0].count].getHeight2()*scale;

        offsetX = ((tilePool[gridManager.tiles[0][0].count].getX() + layerParallax[tileIndex])+tileSpacer);

        flipDirection = 0;
        viewOffset.x = StartScreen.screenWidth/2;
        viewOffset.y = StartScreen.screenHeight/2;
        // grid column under the screen centre
        float centerX;
        // Measures the screen centre from the grid's left edge, whichever side of the screen that
        // edge lies on.
        if (offsetX <= 0) centerX = Math.abs(offsetX) + viewOffset.x;
        else centerX = viewOffset.x - Math.abs(offsetX);
        gridX = (int) (centerX/tileWidth);
        if (gridX < gridManager.gridSize.x && gridX >= 0)
            {
            offsetY = (tilePool[gridManager.tiles[gridX][0].count].getY() + spriteSetParallax[tileIndex]);
            // Set when this column is drawn lower than the next one, which decides whether
            // crossing into the next column moves the row up or down.
            if (gridX + 1 < gridManager.gridSize.x && tilePool[gridManager.tiles[gridX][0].count].getY() > tilePool[gridManager.tiles[gridX+1][0].count].getY())
                {
                flipDirection = 1;
                }
            // grid row under the screen centre
            float centerY;
            if (offsetY <= 0) centerY = Math.abs(offsetY) + viewOffset.y;
            else centerY = viewOffset.y - offsetY;
            gridY = (int) (centerY/tileHeight);
            if (gridY < gridManager.gridSize.y && gridY >= 0 && gridX < gridManager.gridSize.x && gridX >= 0)
                {
                viewOffset.x = viewOffset.x - ((tilePool[gridManager.tiles[gridX][gridY].count].getX() + layerParallax[tileIndex]) + tileSpacer);
                viewOffset.y = viewOffset.y - (tilePool[gridManager.tiles[gridX][gridY].count].getY() + spriteSetParallax[tileIndex]);
                // Run over rise of the slanted edge, e.g. spacer 20 and height 80 gives 0.5.
                slope = (float)tileSpacer/((float)tileHeight*0.5f);
                    
                // the slanted hex edge may put the centre in the next column
                if (viewOffset.x > tileWidth-tileSpacer)
                    {
                    viewOffset.x = viewOffset.x - (tileWidth - tileSpacer);
                    if (viewOffset.y <= tileHeight*0.5f)
                        {
                        // In the upper half, a point right of the slanted line lies in the next
                        // column.
                        if ((viewOffset.x) >= slope*viewOffset.y)
                            {
                            if (flipDirection < 1)
                                {
                                gridY = gridY-1;
                                }
                            gridX = gridX+1;
                            }
                        }
                    else
                        {
                        viewOffset.y = viewOffset.y - (tileHeight*0.5f);
                        if (viewOffset.x > (-slope*viewOffset.y)+tileSpacer)
                            {
                            gridX = gridX+1;
                            if (flipDirection > 0)
                                {
                                gridY= gridY+1;
                                }
                            }
                        }
                    }
                // Offset from the centre cell, e.g. grid width 9 has centre 4, so column 6 gives
                // deltaX 2.
                deltaX = gridX - ((gridManager.gridSize.x-1)/2);
                deltaY = gridY - ((gridManager.gridSize.y-1)/2);
                // String.valueOf turns a null type into "null", so a null type takes the else
                // branch.
                if(String.valueOf(type).equals("navigation"))
                    {
                    if (deltaX != 0 || deltaY != 0)
                        {
                        player.target.x = player.target.x + deltaX;
                        player.target.y= player.target.y + deltaY;
                        wrapPosition();
                        hasPendingStep = true;
                        Log.v("Dragon MAP POS:", String.valueOf(player.target.x)+":"+String.valueOf(player.target.y));
                        }
                    }
                else 
                    {
                    // Outside navigation, the player's grid position shifts against the scroll, so
                    // it stays over the same map cell.
                    player.gridPosition.x = player.gridPosition.x - deltaX;
                    player.gridPosition.y = player.gridPosition.y - deltaY;
                    }
                if (deltaX != 0 || deltaY != 0)
                    {
                    // The old highlight is dimmed before scrollBy moves the tiles; the new one is
                    // drawn after.
                    gridManager.drawDimmed(tilePool, player.gridPosition, (int) player.speed);
                    }
                gridManager.scrollBy(tilePool, deltaX, deltaY, requestClient);

                if(String.valueOf(type).equals("navigation") && (deltaX != 0 || deltaY != 0))
                    {
                    gridManager.drawHighlight(tilePool, deltaX, deltaY, player.gridPosition, (int) player.speed);
                    }
                else 
                    {
                    // Only draws the highlight while the player's grid position is within the
                    // grid.
                    if (player.gridPosition.x >= 0 && player.gridPosition.x <= gridManager.gridSize.x && player.gridPosition.y >= 0 && player.gridPosition.y <= gridManager.gridSize.y)
                        {
                        gridManager.drawHighlight(tilePool, deltaX, deltaY, player.gridPosition, (int) player.speed);
                        }
                    }

                if(String.valueOf(type).equals("navigation") && (deltaX != 0 || deltaY != 0))
                    {
                    // Records at most one step per call, in the first free slot. With no free slot
                    // the step stays pending.
                    for (int i2=0; i2<pathCells.length; i2++)
                        {
                        if (pathCells[i2][0] == -1 && hasPendingStep)
                            {
                            hasPendingStep = false;
                            pathCells[i2][0] = player.target.x;
                            pathCells[i2][1] = player.target.y;
                            // Each step costs slope points of spin, and below 1 the status reports
                            // out of MP.
                            player.spin = player.spin - (1*player.slope);
                            player.update((1*player.slope));
                            if (player.spin < 1) statusMessage = "OUT OF MP";
                            // Filling slot 30 forces an update request; filling the last slot sets
                            // reachedEnd.
                            if (i2 == 30)
                               {
                                updatePending = true;
                               }
                            else if (i2 == pathCells.length-1)
                               {
                                reachedEnd = true;
                               }

                            // Each message gets a new id, but what is always set to 1.
                            messageId++;
                            Message msg = handler.obtainMessage(messageId);
                            Bundle bundle = new Bundle();

                            bundle.putString("trigger", "ASSETS");
                            msg.setData(bundle);
                            msg.what = 1;
                            handler.sendMessage(msg);

                            break;
                            }
                        }
                    //check tile we moved over for special stuff
                    if (gridManager.worldImages.containsKey(String.valueOf(player.target.x)+":"+String.valueOf(player.target.y)))
                        {
                        int[] catchData = gridManager.worldImages.get(String.valueOf(player.target.x)+":"+String.valueOf(player.target.y));
                        messageId++;
                        Message msg = handler.obtainMessage(messageId);
                        Bundle bundle = new Bundle();
                        bundle.putString("trigger", "HUNT");
                        // Packs the catch into one int, e.g. 3 and 42 give 3000042; a negative
                        // second value gives the product, e.g. -2 and 5 give -10. A zero second
                        // value adds no catch key.
                        if (catchData[1] > 0)  bundle.putInt("catch", (catchData[1] * 1000000) + catchData[0]);
                        else if (catchData[1] < 0) bundle.putInt("catch", (catchData[1] * catchData[0]));

                        msg.setData(bundle);
                        msg.what = 1;
                        handler.sendMessage(msg);
                        // The entry is removed once reported, so the same tile does not trigger
                        // again.
                        gridManager.tiles[player.gridPosition.x][player.gridPosition.y].selected = false;
                        tilePool[gridManager.tiles[player.gridPosition.x][player.gridPosition.y].count].setActive(2, false);
                        gridManager.worldImages.remove(String.valueOf(player.target.x)+":"+String.valueOf(player.target.y));
                        }
                    else if (gridManager.overlayImages.containsKey(String.valueOf(player.target.x)+":"+String.valueOf(player.target.y)))
                        {
                        // An overlay entry on the target cell locks movement, forces an update and
                        // moves the pivot there.
                        locked = true;
                        updatePending = true;
                        player.pivot.x = player.target.x;
                        player.pivot.y= player.target.y;
                        }

                    }
                // Sends at most one request at a time. The redraw branch also asks for the food
                // map.
                if (requestClient.pendingRequest == false && gridManager.autoRedraw == true)
                    {
                    requestClient.resetRequest("Request");
                    requestClient.addMovement(pathCells.clone(), 4);
                    // A fresh array replaces pathCells instead of resetting rows in place. clone()
                    // is shallow, so the queued request still shares the old rows.
                    pathCells = new int[pathCells.length][2];
                    for (int i2 = 0; i2 < pathCells.length; i2++)
                        {
                        pathCells[i2][0] = -1;
                        pathCells[i2][1] = -1;
                        }
                    requestClient.addFoodMap(1, gridManager.spareSize.x, gridManager.spareSize.y);
                    requestClient.queueRequest();
                    gridManager.autoRedraw = false;
                    updatePending = false;
                    reachedEnd = false;
                    }
                else if (requestClient.pendingRequest == false && updatePending == true)
                    {
                    requestClient.resetRequest("Request");
                    requestClient.addCommand("UPDATEMOVEMENT");
                    // this sends updates to server saying where player has moved
                    requestClient.addMovement(pathCells.clone(), 4);
                    pathCells = new int[pathCells.length][2];
                    for (int i2 = 0; i2 < pathCells.length; i2++)
                        {
                        pathCells[i2][0] = -1;
                        pathCells[i2][1] = -1;
                        }
                    requestClient.queueRequest();
                    updatePending = false;
                    reachedEnd = false;
                    }
                }
           }
        // A locked state replaces any other status text.
        if (locked) statusMessage = "LOCKED MOVEMENT";
        return statusMessage;
        }

 	// hands the player's foodmap to the grid manager for checking movements
    public void setFoodMap(HashMap<String, int[]> foodMap)
    	{
        // A map passed before the grid manager exists is only logged and dropped.
        if (gridManager != null)
         	{
        	gridManager.setWorldImages(foodMap);
         	}
         else
          	{
        	 Log.v("Adding Foodmap to early!", "GridManager hasnt been created yet");
          	}
    	}

    public void refreshView(AnimatedSprite[] tilePool, Point gridSize, float[] terrainScrollX, float[] parallaxFactors)
    	{
    	// Tile layout and screen positions must come first; the player's grid position is found
    	// from them last.
    	gridManager.layoutTiles(tilePool);
    	gridManager.computeScreenPositions(terrainScrollX, parallaxFactors, player.target);
    	gridManager.refreshTiles(tilePool, terrain);
    	player.placeAt(tilePool[player.slot], gridSize.x, gridSize.y);
        // The player's origin is the grid's centre cell.
        player.setOrigin(((gridManager.gridSize.x - 1) / 2), ((gridManager.gridSize.y-1)/2));
        player.findGridPosition(tilePool, gridManager.gridSize, gridManager.getTileIndices(), terrainScrollX[gridManager.baseSpriteIndex], parallaxFactors[gridManager.baseSpriteIndex]);
    	}
    
    // hands the NPC map to the grid manager for checking movements
    public void setNpcMap(HashMap<String, int[]> npcMap)
    	{
        // A map passed before the grid manager exists is only logged and dropped.
        if (gridManager != null)
         	{
        	gridManager.setOverlayImages(npcMap);
         	}
         else
          	{
        	 Log.v("Adding NPC map to early!", "GridManager hasnt been created yet");
          	}
    	}
	}
