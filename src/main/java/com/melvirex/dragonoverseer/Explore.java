package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melvirex.dragonoverseer.full.R;

import java.lang.ref.WeakReference;

/**
 * The world map, opened by HomeDefault's Explore button (switchActivity: no extras, no result).
 * It downloads the map and the dragon's position, builds the hex grid of ExploreCustomView around
 * that cell and lets the dragon walk: MapNavigator spends a movement point per step and sends the
 * steps to the server in batches. Close finishes the screen, which returns to HomeDefault.
 */
public class Explore extends Activity {

    /** The map version sent with "_worldmap"; nothing in the client keeps one. */
    static final int MAP_VERSION = 1;

    private final NetworkHandler networkHandler = new NetworkHandler(this);
    private final EngineHandler engineHandler = new EngineHandler(this);

    ExploreCustomView exploreView;
    TextView movementText;
    ServerConnection connection;
    /** 1 downloads the whole map (ServerConnection saves it to data.txt), 0 only the visited cells. */
    int mapMode = 1;
    /** A tap keeps the map scrolling until the dragon has taken its step. */
    boolean touching = false, stepped = false;

    /**
     * Results of connection. The map request starts the engine; a movement reply unlocks a
     * movement locked on an NPC cell and brings the food map the engine asked for. Failures are
     * retried the way the other screens retry, and 5 authentication failures restart the app.
     */
    private static class NetworkHandler extends Handler {
        private final WeakReference<Explore> exploreRef;

        public NetworkHandler(Explore activity) {
            exploreRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            Explore explore = exploreRef.get();
            if (explore == null) return;
            ServerConnection connection = explore.connection;
            String trigger = inputMessage.getData().getString("trigger");
            if (trigger.contains("FAIL")) {
                if (String.valueOf(connection.authResult).equals("AUTHENTICATION_FAILED") && connection.requestRetries < 5) {
                    explore.repeatRequest(trigger);
                    connection.delayRequests(0.2f + connection.requestRetries * 0.45f, true);
                    return;
                } else if (String.valueOf(connection.authResult).equals("AUTHENTICATION_FAILED") && connection.requestRetries >= 5) {
                    connection.setPending(false);
                    explore.onPause();
                    AppRestarter.restartApp(explore);
                    return;
                }
                if (trigger.contains("FAIL_client")) {
                    explore.repeatRequest(trigger);
                    connection.delayRequests(trigger.contains("FAIL_client_broken") ? 0.5f : 1.5f, true);
                    return;
                }
                // FAIL_server is not retried.
                connection.setPending(false);
                return;
            }
            if (trigger.contains("_worldmap")) {
                explore.startEngine();
            }
            if (trigger.contains("_movement")) {
                explore.exploreView.engine.locked = false;
                explore.exploreView.sprites[explore.exploreView.loadingIconZ].setDrawEnabled(false);
                // readFoodMap made a new map, so the engine gets it again.
                if (trigger.contains("_foodmap")) {
                    explore.exploreView.engine.setFoodMap(connection.getFoodMap());
                    explore.exploreView.layoutRequested = true;
                }
            }
            // MapNavigator sends its next batch only while nothing is pending.
            connection.setPending(false);
        }
    }

    /**
     * Messages MapNavigator posts from the render thread: "ASSETS" after each recorded step,
     * "HUNT" when that step took food or a creature off the map. Each step goes to the server as
     * an "UPDATEMOVEMENT" batch; after a catch the engine sends its path with a new food map
     * around the dragon instead.
     */
    private static class EngineHandler extends Handler {
        private final WeakReference<Explore> exploreRef;

        public EngineHandler(Explore activity) {
            exploreRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            Explore explore = exploreRef.get();
            if (explore == null) return;
            MapNavigator engine = explore.exploreView.engine;
            String trigger = inputMessage.getData().getString("trigger");
            if (String.valueOf(trigger).equals("ASSETS")) {
                explore.movementText.setText(String.valueOf((int) engine.player.spin));
                engine.updatePending = true;
                // The view switches to lookaround on "OUT OF MP" for one pass only; this keeps it.
                if (engine.player.spin < 1) {
                    explore.exploreView.setMode("lookaround");
                }
                explore.stepped = true;
                if (!explore.touching) {
                    explore.exploreView.spriteManager.stopMoving(0);
                }
            } else if (String.valueOf(trigger).equals("HUNT")) {
                engine.gridManager.spareSize.set(engine.player.target.x, engine.player.target.y);
                engine.gridManager.autoRedraw = true;
            }
        }
    }

    /**
     * Dragging or holding scrolls the map (animator entry 0) away from the finger, so the dragon,
     * fixed in the middle, heads toward it, faster the farther from the centre. In navigation
     * mode each cell crossed is a step.
     */
    public class ExploreTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (exploreView.engine == null || exploreView.engine.locked) {
                return true;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touching = true;
                    stepped = false;
                    // and on as a move
                case MotionEvent.ACTION_MOVE:
                    // Direction 1 adds to the offset, 2 subtracts.
                    float dx = event.getX() - StartScreen.screenWidth / 2f;
                    float dy = event.getY() - StartScreen.screenHeight / 2f;
                    exploreView.spriteManager.startMoving(0, dx > 0 ? 2 : 1, dy > 0 ? 2 : 1, Math.round(Math.abs(dx)), Math.round(Math.abs(dy)));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touching = false;
                    if (stepped || !String.valueOf(exploreView.requestedMode).equals("navigation")) {
                        exploreView.spriteManager.stopMoving(0);
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * The position, the map, the NPC map and the dragon's points in one request. With
     * "mapdownloaded" set, the map is read from data.txt and only the visited cells are downloaded.
     */
    void requestMap() {
        FileStore fileStore = new FileStore();
        if (String.valueOf(fileStore.getValue(this, "mapdownloaded")).equals("true")) {
            connection.mapData = new Gson().fromJson(fileStore.getValueFromFile(this, "map", "data.txt"), byte[][][].class);
            mapMode = 0;
        }
        connection.resetRequest("Request");
        addMapRequest();
        connection.queueRequest();
        connection.flagRequest();
    }

    private void addMapRequest() {
        connection.addPositionQuery();
        connection.addWorldMap(MAP_VERSION, mapMode);
        connection.addNpcMap(0);
        connection.requestPoints();
    }

    /**
     * Builds the failed request again from its trigger; the movement batch is the one the engine
     * handed over.
     */
    void repeatRequest(String trigger) {
        connection.resetRequest("Request");
        if (trigger.contains("_worldmap")) {
            addMapRequest();
        }
        if (trigger.contains("_UPDATEMOVEMENT")) {
            connection.addCommand("UPDATEMOVEMENT");
        }
        if (trigger.contains("_movement")) {
            connection.addMovement(connection.movementRequest, 4);
        }
        if (trigger.contains("_foodmap")) {
            connection.addFoodMap(1, connection.foodPoint.x, connection.foodPoint.y);
        }
    }

    /**
     * Lays out the sprites, builds the engine on the downloaded map and starts the render loop.
     * Slots 0.. are the hexagons (slot 0 must be one: onDraw takes the layer count from it), then
     * the dragon and the loading icon.
     */
    void startEngine() {
        float pickedScale = StartScreen.screenDensityDpi / 160f;
        ImageLoader loader = new ImageLoader();
        Bitmap tile = loader.loadBitmap(getResources().getIdentifier("explore_terrain_plains_1", "drawable", StartScreen.packageName), false, false, pickedScale, pickedScale, "PC", false);
        Bitmap fog = loader.loadBitmap(getResources().getIdentifier("explore_terrain_fog_1", "drawable", StartScreen.packageName), false, false, pickedScale, pickedScale, "PC", false);
        // Odd sizes keep the dragon's cell in the middle, with two spare cells beyond each edge of
        // the screen. Columns step by the width less the overlap HexGridRenderer uses.
        Point gridSize = new Point((StartScreen.screenWidth / (tile.getWidth() - (int) (tile.getWidth() / 44f * 10)) + 4) | 1, (StartScreen.screenHeight / tile.getHeight() + 4) | 1);
        int[][] hexagonZ = new int[gridSize.x][gridSize.y];
        for (int x = 0; x < gridSize.x; x++) {
            for (int y = 0; y < gridSize.y; y++) {
                // Layers: 0 terrain (shown from the start), 1 feature, 2 food or creature, 3 fog,
                // 4 edge of the explored area. Fog stands on 3 and 4 until HexGridRenderer sets
                // the edges.
                hexagonZ[x][y] = x * gridSize.y + y;
                exploreView.addSprite(hexagonZ[x][y], tile, 5, 1);
                exploreView.sprites[hexagonZ[x][y]].replaceFrame(3, fog);
                exploreView.sprites[hexagonZ[x][y]].replaceFrame(4, fog);
                exploreView.sprites[hexagonZ[x][y]].setActive(3, true);
                // Drawn shifted by the scroll of animator entry 0.
                exploreView.sprites[hexagonZ[x][y]].setDeltaMode(0, true);
                exploreView.sprites[hexagonZ[x][y]].setDrawEnabled(true);
            }
        }
        int dragonZ = gridSize.x * gridSize.y;
        exploreView.addNamedSprite(dragonZ, "explore_dragon", 1, 1);
        exploreView.sprites[dragonZ].setAllSize(tile.getHeight(), tile.getHeight());
        exploreView.sprites[dragonZ].setDrawEnabled(true);
        // Shown by the view on "LOCKED MOVEMENT", hidden again by the movement reply.
        exploreView.addNamedSprite(dragonZ + 1, "loading_icon_spritesheet", 1, 1);
        exploreView.setSpriteFrame(15, dragonZ + 1);
        exploreView.sprites[dragonZ + 1].setAllSizeDp(48, 48);
        exploreView.sprites[dragonZ + 1].setPosition(StartScreen.screenWidth / 2 - exploreView.sprites[dragonZ + 1].getWidth2() / 2, StartScreen.screenHeight / 2 - exploreView.sprites[dragonZ + 1].getHeight2() / 2);
        // onDraw draws only sprites whose isPaused() is true.
        exploreView.refreshSpriteParameters();
        exploreView.setHexagonsZpos(hexagonZ);
        exploreView.setDragonZpos(dragonZ);
        exploreView.setLoadingIconZpos(dragonZ + 1);

        // startingPoint is where PositionTracker.placeAt puts the dragon, in pixels: the middle
        // of the screen, where MapNavigator looks for the dragon's cell.
        Point dragonCorner = new Point(StartScreen.screenWidth / 2 - exploreView.sprites[dragonZ].getWidth2() / 2, StartScreen.screenHeight / 2 - exploreView.sprites[dragonZ].getHeight2() / 2);
        exploreView.initEngine(gridSize, pickedScale, dragonCorner, connection.getMapData(), connection.position, connection, connection.mapVisited);

        // What the view never sets.
        MapNavigator engine = exploreView.engine;
        engine.player.spin = getSharedPreferences("StoredInfo", MODE_PRIVATE).getInt("movementpoints", 0);
        // Movement points per step: one.
        engine.player.slope = 1;
        // The light radius in cells, from the dragon's data.
        engine.player.speed = getSharedPreferences("StoredInfo", MODE_PRIVATE).getFloat("lightradius", 2);
        // The engine's first pass sends its (empty) path with a food-map request around the
        // dragon's cell.
        engine.gridManager.spareSize.set(connection.position.x, connection.position.y);
        engine.gridManager.autoRedraw = true;
        engine.setFoodMap(connection.getFoodMap());
        engine.setNpcMap(connection.getNpcMap());
        exploreView.layoutRequested = true;
        exploreView.terrainRefreshRequested = true;
        movementText.setText(String.valueOf((int) engine.player.spin));

        exploreView.restart();
        exploreView.requestUpdate();
        exploreView.setMode(engine.player.spin < 1 ? "lookaround" : "navigation");
    }

    /**
     * Stops the render loop and the connection and returns to HomeDefault. shutdown needs the
     * engine (it recycles its bitmaps).
     */
    void exitExplore() {
        if (exploreView.engine != null) {
            exploreView.shutdown();
        }
        connection.halt();
        connection.stopAndPause();
        engineHandler.removeMessages(1);
        finish();
    }

    /**
     * Back is ignored, so the close button is the only way out.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore);

        exploreView = (ExploreCustomView) findViewById(R.id.ExploreCustomView);
        // Below the window, so the movement points and the close button show over the map.
        exploreView.setZOrderOnTop(false);
        exploreView.setHandler(engineHandler);
        exploreView.setOnTouchListener(new ExploreTouchListener());
        movementText = (TextView) findViewById(R.id.movementpoints);
        findViewById(R.id.buttonclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitExplore();
            }
        });

        connection = new ServerConnection(this, networkHandler);
        connection.start();
    }

    @Override
    protected void onPause() {
        exploreView.pauseAndWait();
        connection.halt();
        connection.suspend();
        super.onPause();
    }

    /**
     * The map is requested here, again after a pause that cut its download off.
     */
    @Override
    protected void onResume() {
        super.onResume();
        connection.resume();
        if (exploreView.engine == null) {
            if (!connection.pendingRequest) {
                requestMap();
            }
        } else {
            exploreView.restart();
            exploreView.requestUpdate();
        }
    }
}
