/*
 * Loads a scene's tile map, keeps a 128x128 pixel view scrolled over 20-pixel tiles, moves the
 * hero, spawns and blocks against enemies, and draws the map, markers and NPCs. loadScene calls
 * loadMapData to fill the shared static tables (tiles, events and the marker arrays) and clamp the
 * scroll, then sets mapKind, the actor slots and the tile image, and finally sets needsRedraw and
 * Game.gameState 2. moveBy changes scrollX/scrollY and records the step in lastDx/lastDy. drawMap
 * then shifts the previous frame by that step and repaints one edge, and it resets lastDx/lastDy
 * to 0 when it is done. mapKind 0 enables the NPC list, and any other kind enables the three enemy
 * slots and edge spawning.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen
{
    /**
     * World-pixel position of the hero is hero.offsetX/offsetY. Screen position is that minus
     * scrollX/scrollY, and every band and edge test in moveBy and checkBlocked works on it.
     */
    public static Hero   hero;
    /**
     * Always three slots. In scene 0 clearActors leaves them all null, so update, checkBlocked and
     * the spawn path in moveBy dereference them only when mapKind is nonzero; every other scene
     * refills all three.
     */
    public static Enemy [] actors;
    /**
     * viewWidth and viewHeight are read only by drawNpcs. drawMap, spawnMonster, moveBy and the
     * scroll clamp use a fixed 128 instead.
     */
    private int      viewWidth;
    private int     viewHeight;
    /**
     * Set from the constructor, then overwritten by every loadMapData call with the loaded layer's
     * size. They bound the visible tile range and the bottom/right scroll limits in moveBy.
     */
    private int       mapCols;
    private int       mapRows;
    /**
     * A horizontal strip of 20x20 cells: id n is read from source x (n-1)*20, so id 3 comes from x
     * 40. It is nulled before each reload and stays null if the image fails to load.
     */
    public Image   mapImage;
    /**
     * Loaded only by scene 0. drawNpcs cuts 14x24 frames from it at x = id*14.
     */
    private Image   npcImage;
    /**
     * Loaded once in the constructor. It stays null if the resource cannot be read.
     */
    public static Image bloodImage;
    /**
     * Indexed as tiles[row][col] by the drawing code. mapCols is taken from the inner length and
     * mapRows from the outer one.
     */
    public static byte [][]   tiles;
    /**
     * Second map layer with the same shape as tiles. A nonzero cell blocks movement in
     * checkBlocked, cancels a spawn in spawnMonster, and is drawn over the tile by drawTile.
     */
    public static byte [][]  events;
    /**
     * Pairs of col,row in tiles, read two at a time by drawMarkers, so the length must be even. In
     * map 0 the three markers sit at tiles (11,9), (11,10) and (3,0).
     */
    public static byte []  markerPositions;
    /**
     * One entry per marker pair, filled by loadMapData next to markerPositions.
     */
    public static byte []  markerIds;
    /**
     * Filled by loadMapData with two bytes per marker in most maps.
     */
    public static byte []  markerDestinations;
    /**
     * Chooses drawTile's id mapping and which actors exist. Scene 0 uses 0, scenes 1, 3, 4 and 5
     * use 1, and scenes 2 and 6 use 2.
     */
    public static byte        mapKind;

    private Game game;

    /**
     * World pixel of the view's top-left corner. loadMapData clamps it to 0..(map size - 128) on
     * each axis.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Set by moveBy only on a step that really scrolls. drawMap uses it to shift the old frame and
     * then resets it to 0, so each scroll step is applied once.
     */
    public static int lastDx         = 0;
    public static int lastDy         = 0;
    /**
     * True after a scene load. drawMap then repaints every visible tile and clears it.
     */
    public boolean needsRedraw = true;

    /**
     * Vertical offset 0, 1 or 2 added to every marker triangle. It advances once per drawMarkers
     * call, which makes the markers bob.
     */
    private int markerFrame;

    /**
     * Elements are int[3] {col, row, id}. Only loadScene(0) creates the list, so addNpc, drawNpcs
     * and findNpcContact need that scene to have been loaded first.
     */
    private static java.util.Vector npcs;


    /**
     * Builds the hero at world pixel 64,64 and three Enemy(0) slots with animation 7, and loads
     * the blood image. An IOException only prints its trace. mapCols and mapRows here last only
     * until the first loadMapData.
     */
    public MapScreen(Game game, int mapCols, int mapRows, int viewWidth, int viewHeight)
    {
        this.game       = game;
        this.mapCols  = mapCols;
        this.mapRows  = mapRows;
        this.viewWidth  = viewWidth;
        this.viewHeight = viewHeight;

        hero = new Hero();
        hero.reset();
        // With scroll 0 this puts the hero's screen x at 64, inside the 64..68 horizontal band, so
        // a sideways step scrolls at once. Screen y 64 is below the 44..48 band, so moving up or
        // down shifts only the hero until its screen y reaches that band.
        hero.offsetX = 64;
        hero.offsetY = 64;
        hero.setAnimation(0, Hero.actorData);

        // Placeholder enemies. Every scene switch replaces them through clearActors and
        // createActors.
        actors = new Enemy[3];

        for (int i = 0; i < 3; i++)
        {
            actors[i] = new Enemy(0);
            actors[i].setAnimation(7, Enemy.spriteSheet);
        }

        try
        {
            bloodImage = Image.createImage("/blood.png");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    public static void loadHeroImage()
    {
        Hero.loadImage();
    }


    public static void unloadHeroImage()
    {
        Hero.unloadImage();
    }


    /**
     * With fade false, this first ticks the game in state 7 until a tick changes the state, then
     * runs one tick in state 6. It then loads the map, sets up the scene and ends with a tick in
     * state 2. With fade true it skips straight to loading. A sceneId outside 0..6 runs none of
     * the per-scene setup but still reaches the final state change.
     */
    public final void loadScene(int sceneId, boolean fade)
    {

        if (!fade)
        {
            // Stored before the state changes, since the transition ticks may change
            // Sprite.heroDirection.
            Game.savedDirection = Sprite.heroDirection;
            Game.gameState = 7; 

            // Returns only once game.tick has moved gameState off 7. If nothing ever does, this
            // call never returns.
            while (Game.gameState == 7){
                game.tick();
            }

            Game.gameState = 6;
            game.tick();
        }

        // Loading the map first also clamps scrollX/scrollY to the new map's size before any
        // scene-specific step runs.
        loadMapData(sceneId);
        Game.currentScene = sceneId;

        switch (sceneId)
        {
        case 0:
            // A fresh empty list replaces the old one before the scene's init script is loaded, so
            // NPCs from an earlier visit do not pile up.
            npcs = null;
            mapKind = 0;
            npcs = new Vector();
            Game.mapLoader.loadCommands("/script/wudang/init.txt");
            // Leaves all three slots null. This depends on mapKind 0, which keeps update,
            // checkBlocked and moveBy away from the slots.
            clearActors();

            // Drops the reference to the previous scene's image before loading the next one. If
            // createImage fails, mapImage stays null.
            mapImage = null;

            try
            {
                mapImage = Image.createImage("/wudangMap.png");
                // npcImage is read from this path only here, so drawNpcs has a frame source only
                // after scene 0 has loaded.
                npcImage = Image.createImage("/npc.png");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            Game.startScene(Game.scenes[0]);
            break;
        case 1:
            mapKind = 1;
            clearActors();
            // Each of the three slots gets a new Enemy of kind 0, replacing the nulls that
            // clearActors left.
            createActors(0);

            mapImage = null;

            try
            {
                mapImage = Image.createImage("/jiaowaiMap.png");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            Game.startScene(Game.scenes[1]);
            break;
        case 2:
            mapKind = 2;
            clearActors();
            createActors(0);

            mapImage = null;

            try
            {
                mapImage = Image.createImage("/shandongMap.png");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            Game.startScene(Game.scenes[2]);
            break;

        case 3:
            mapKind = 1;
            clearActors();
            createActors(0);

            // The quest check below can replace slot 2 only after createActors has filled all
            // three slots.
            mapImage = null;            

            // When Game.mapLoader.quest is 3, slot 2 is replaced with a new Enemy(2) placed by
            // spawn(1, 100, 40).
            if (Game.mapLoader.quest == 3){
                actors[2] = new Enemy(2);
                actors[2].spawn(1, 100, 40);
            }

            try
            {
                mapImage = Image.createImage("/jiaowaiMap.png");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            Game.startScene(Game.scenes[3]);
            break;
        case 4:
            mapKind = 1;
            clearActors();
            // Scenes 4 and 5 build their enemies with kind 1 on the same map image as scenes 1 and
            // 3.
            createActors(1);

            mapImage = null;

            try
            {
                mapImage = Image.createImage("/jiaowaiMap.png");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            Game.startScene(Game.scenes[4]);
            break;

        case 5:
            mapKind = 1;
            clearActors();
            createActors(1);

            mapImage = null;

            try
            {
                mapImage = Image.createImage("/jiaowaiMap.png");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            Game.startScene(Game.scenes[5]);
            break;

        case 6:
            mapKind = 2;
            clearActors();
            // Scene 6 builds its slots with kind 3. Unlike the other scenes, it calls
            // Game.startScene before the quest override and before loading the map image.
            createActors(3);

            mapImage = null;

            Game.startScene(Game.scenes[6]);
            
            // Same kind of override as scene 3, for quest 8, using Enemy(3) at 240,160 and also
            // showing a message.
            if (Game.mapLoader.quest == 8){
                actors[2] = new Enemy(3);
                actors[2].spawn(1, 240, 160);
                Game.showMessage("杀父仇人就在眼前");
            }

            try
            {
                mapImage = Image.createImage("/shandongMap.png");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            break;
        default:
            break;
        }

        // The offscreen buffer still holds the previous scene, so the next drawMap must repaint
        // every tile rather than shift the old frame.
        needsRedraw = true;
        Game.gameState = 2;
        game.tick();
    }


    /**
     * Nulls all three slots. Any later access to an actor needs createActors or a direct
     * assignment first.
     */
    private void clearActors()
    {
        for (int i = 0; i < 3; i++)
        {
            actors[i] = null;
        }
    }


    /**
     * Gives all three slots a new Enemy of the same kind, dropping whatever objects were there.
     */
    private void createActors(int which)
    {
        for (int i = 0; i < 3; i++)
            actors[i] = new Enemy(which);
    }

    /**
     * Reads the two layers for mapId through Game.mapLoader: index 0 becomes tiles and index 1
     * becomes events. It then sets that map's fixed marker tables and clamps the scroll to the new
     * map. An id outside 0..6 keeps the previous layers, and the clamp below then uses them.
     */
    public final void loadMapData(int mapId)
    {
        byte[][][] map = null;

        switch (mapId)
        {
        case 0:
            map = Game.mapLoader.loadMap("/script/wudang/wudang.txt");
            tiles = map[0];

            // Width comes from row 0, so every row of the loaded layer is taken to have that many
            // columns.
            mapCols = tiles[0].length;
            mapRows = tiles.length;

            events = map[1];

            // Each marker table is rebuilt at this map's size, so no entries from the previous map
            // remain.
            markerPositions = null;
            markerPositions = new byte[6];
            markerPositions[0] = 11;
            markerPositions[1] = 9;
            markerPositions[2] = 11;
            markerPositions[3] = 10;
            markerPositions[4] = 3;
            markerPositions[5] = 0;

            markerIds = null;
            markerIds = new byte[3];
            markerIds[0] = 1;
            markerIds[1] = 1;
            markerIds[2] = 4;

            markerDestinations = null;
            markerDestinations = new byte[6];
            markerDestinations[0] = 34;
            markerDestinations[1] = 2;
            markerDestinations[2] = 34;
            markerDestinations[3] = 2;
            markerDestinations[4] = 3;
            markerDestinations[5] = 22;
            break;
        case 1:
            map = Game.mapLoader.loadMap("/script/plain1.txt");
            tiles = map[0];

            mapCols = tiles[0].length;
            mapRows = tiles.length;

            events = map[1];


            markerPositions = null;
            markerPositions = new byte[4];
            markerPositions[0] = 34;
            markerPositions[1] = 0;
            markerPositions[2] = 1;
            markerPositions[3] = 37;

            markerIds = null;
            markerIds = new byte[2];
            markerIds[0] = 0;
            markerIds[1] = 2;

            markerDestinations = null;
            markerDestinations = new byte[4];
            markerDestinations[0] = 10;
            markerDestinations[1] = 9;
            markerDestinations[2] = 17;
            markerDestinations[3] = 2;
            break;
        case 2:
            map = Game.mapLoader.loadMap("/script/hole1.txt");
            tiles = map[0];

            mapCols = tiles[0].length;
            mapRows = tiles.length;

            events = map[1];


            markerPositions = null;
            markerPositions = new byte[4];
            markerPositions[0] = 18;
            markerPositions[1] = 1;
            markerPositions[2] = 1;
            markerPositions[3] = 18;

            markerIds = null;
            markerIds = new byte[2];
            markerIds[0] = 1;
            markerIds[1] = 3;

            markerDestinations = null;
            markerDestinations = new byte[4];
            markerDestinations[0] = 3;
            markerDestinations[1] = 37;            
            markerDestinations[2] = 12;
            markerDestinations[3] = 12;
            break;


            case 3:
            map = Game.mapLoader.loadMap("/script/plain2.txt");
            tiles = map[0];

            mapCols = tiles[0].length;
            mapRows = tiles.length;

            events = map[1];


            markerPositions = null;
            markerPositions = new byte[2];
            markerPositions[0] = 13;
            markerPositions[1] = 13;

            markerIds = null;
            markerIds = new byte[1];
            markerIds[0] = 2;

            markerDestinations = null;
            markerDestinations = new byte[4];
            markerDestinations[0] = 3;
            markerDestinations[1] = 18;
            
            break;

            case 4:
            map = Game.mapLoader.loadMap("/script/plain4.txt");
            tiles = map[0];

            mapCols = tiles[0].length;
            mapRows = tiles.length;

            events = map[1];


            markerPositions = null;
            markerPositions = new byte[4];
            markerPositions[0] = 2;
            markerPositions[1] = 23;
            markerPositions[2] = 17;
            markerPositions[3] = 0;

            markerIds = null;
            markerIds = new byte[2];
            markerIds[0] = 0;
            markerIds[1] = 6;

            markerDestinations = null;
            markerDestinations = new byte[4];
            markerDestinations[0] = 5;
            markerDestinations[1] = 2;
            markerDestinations[2] = 4;
            markerDestinations[3] = 17;
            
            break;

            case 5:
            map = Game.mapLoader.loadMap("/script/plain5.txt");
            tiles = map[0];

            mapCols = tiles[0].length;
            mapRows = tiles.length;

            events = map[1];


            markerPositions = null;
            markerPositions = new byte[4];
            markerPositions[0] = 4;
            markerPositions[1] = 19;
            markerPositions[2] = 6;
            markerPositions[3] = 1;

            markerIds = null;
            markerIds = new byte[2];
            markerIds[0] = 6;
            markerIds[1] = 9;

            markerDestinations = null;
            markerDestinations = new byte[4];
            markerDestinations[0] = 17;
            markerDestinations[1] = 3;
            markerDestinations[2] = 2;
            markerDestinations[3] = 3;
            
            break;

            case 6:
            map = Game.mapLoader.loadMap("/script/hole4.txt");
            tiles = map[0];

            mapCols = tiles[0].length;
            mapRows = tiles.length;

            events = map[1];


            markerPositions = null;
            markerPositions = new byte[2];
            markerPositions[0] = 0;
            markerPositions[1] = 3;

            markerIds = null;
            markerIds = new byte[1];
            markerIds[0] = 8;

            markerDestinations = null;
            markerDestinations = new byte[2];
            markerDestinations[0] = 6;
            markerDestinations[1] = 3;
            break;
        default:
            break;
        }

        // Map size in pixels. For example, 40 columns give maxWorldX 800.
        int maxWorldX = tiles[0].length * 20;
        int maxWorldY = tiles.length * 20;

        // Pulls the view back so its right edge lands on the map edge. With scrollX 700 and
        // maxWorldX 800, 828 exceeds 800 by 28, so scrollX becomes 672, which is 800 - 128.
        if (scrollX + 128 > maxWorldX)
        {
            scrollX -= scrollX + 128 - maxWorldX;
        }

        if (scrollY + 128 > maxWorldY)
        {
            scrollY -= (scrollY + 128 - maxWorldY);
        }

        // Runs after the upper clamp on purpose. On a map narrower than 128 pixels, say 5 columns
        // (100 px), the first clamp makes scrollX negative and this step pins it to 0.
        if (scrollX < 0)
        {
            scrollX = 0;
        }

        if (scrollY < 0)
        {
            scrollY = 0;
        }
    }


    /**
     * Moves the hero by dx,dy in the direction held in Sprite.heroDirection: 1 up, 2 left, 3 down,
     * 4 right. The view scrolls with the hero only while the hero's screen position is inside a
     * 5-pixel band, 44..48 vertically or 64..68 horizontally. Outside that band only the hero
     * moves. Nothing here checks walls; checkBlocked does that.
     */
    public final void moveBy(int dx, int dy)
    {
        int prevScrollX      = scrollX;
        int prevScrollY      = scrollY;
        int newX              = prevScrollX + dx;
        int newY              = prevScrollY + dy;
        boolean isScrolling = false;

        switch (Sprite.heroDirection)
        {
        case 1:
            // The view cannot scroll above row 0. The hero may still step up while its screen y is
            // above 0.
            if (newY < 0)
            {
                if (hero.offsetY - scrollY > 0)
                    hero.translate(0, dy);
            }
            else
            {
                // Inside the band, scrollY and hero.translate both receive the same dy. For
                // example, with screen y 46 and dy -2 the view and the hero move together.
                if (hero.offsetY - scrollY >= 44 && hero.offsetY - scrollY <= 48)
                {
                    scrollY = scrollY + dy;
                    lastDy = dy;
                    hero.translate(0, dy);
                    isScrolling = true;
                }
                else
                {
                    hero.translate(0, dy);
                }
            }

            break;
        case 2:
            if (newX < 0)
            {
                // At the left limit the hero keeps moving only while its screen x is greater than
                // 9.
                if (hero.offsetX - scrollX > 9)
                    hero.translate(dx, 0);
            }
            else
            {
                if (hero.offsetX - scrollX >= 64 && hero.offsetX - scrollX <= 68)
                {
                    scrollX = scrollX + dx;
                    lastDx = dx;
                    hero.translate(dx, 0);
                    isScrolling = true;
                }
                else
                {
                    hero.translate(dx, 0);
                }
            }

            break;
        case 3:
            // The bottom limit is 20*mapRows - 128; with 30 rows that is 472. Past it the hero
            // moves only while its screen y is below 108.
            if (newY >= 20 * mapRows - 128)
            {
                if ((hero.offsetY - scrollY) < 108)
                    hero.translate(0, dy);
            }
            else
            {
                if (hero.offsetY - scrollY >= 44 && hero.offsetY - scrollY <= 48)
                {
                    scrollY = scrollY + dy;
                    lastDy = dy;
                    hero.translate(0, dy);
                    isScrolling = true;
                }
                else
                {
                    hero.translate(0, dy);
                }
            }

            break;
        case 4:
            // The right limit is 20*mapCols - 128. Past it the hero moves only while its screen x
            // is below 119.
            if (newX >= 20 * mapCols - 128)
            {
                if ((hero.offsetX - scrollX) < 119)
                    hero.translate(dx, 0);
            }
            else
            {
                if (hero.offsetX - scrollX >= 64 && hero.offsetX - scrollX <= 68)
                {
                    scrollX = scrollX + dx;
                    lastDx = dx;
                    hero.translate(dx, 0);
                    isScrolling = true;
                }
                else
                {
                    hero.translate(dx, 0);
                }
            }

            break;
        default:
            break;
        }

        // Only a real scroll can spawn monsters, and scene 0 never spawns any. The edge code
        // passed matches the Sprite.heroDirection codes, so monsters appear on the edge being
        // revealed.
        if (isScrolling == true && mapKind != 0)
        {
            if (dx < 0)
                spawnMonster(2);

            if (dx > 0)
                spawnMonster(4);

            if (dy < 0)
                spawnMonster(1);

            if (dy > 0)
                spawnMonster(3);
        }
    }


    /**
     * Runs on each scroll step. It finds the visible tile range with a one-tile margin, as drawMap
     * does, and proceeds about one time in ten. It then picks a tile 0..5 tiles along the revealed
     * edge, gives up if that tile's event is nonzero, and otherwise places the first dead actor
     * there with a random first argument of 0..2. If all three actors are alive, nothing spawns.
     */
    private void spawnMonster(int which)

    {
        // For example, with scrollX 45: firstCol = 2 - 1 = 1 and lastCol = (45 + 147) / 20 + 1 =
        // 10.
        int firstCol = (scrollX / 20) - 1;
        int lastCol = ((scrollX + 128 + 20 - 1) / 20) + 1;
        int firstRow = (scrollY / 20) - 1;
        int lastRow = ((scrollY + 128 + 20 - 1) / 20) + 1;

        if (lastCol > mapCols)
            lastCol = mapCols;

        if (lastRow > mapRows)
            lastRow = mapRows;

        if (firstCol < 0)
            firstCol = 0;

        if (firstRow < 0)
            firstRow = 0;

        // nextInt() % 10 lies in -9..9, so its absolute value is 0..9 and equals 0 with a chance
        // of about one in ten.
        if (Math.abs(Game.random.nextInt() % 10) == 0)
        {
            switch (which)
            {
            case 1:
                // Tiles 0..5 along the top edge, counted from the first column of the range.
                int offset = Math.abs(Game.random.nextInt() % 6);
                int col = firstCol;
                // Uses the row just inside the top margin, which is the same row drawMap repaints
                // first when scrolling up.
                int row = firstRow + 1;

                // A blocked tile cancels this spawn entirely. No other tile is tried on this step.
                if (events[row][col + offset] != 0)
                    return;

                // Only the first dead slot is reused, and the break limits each call to one spawn.
                for (int i = 0; i < 3; i++)
                {
                    if (actors[i].alive == false)
                    {
                        // The tile is converted to world pixels, so column 4, row 2 gives spawn
                        // position 80,40.
                        actors[i].spawn(Math.abs(Game.random.nextInt() % 3), (col + offset) * 20, row * 20);

                        break;
                    }
                }

                break;
            case 2:
                offset = Math.abs(Game.random.nextInt() % 6);
                // On the left edge the column is fixed just inside the margin and the random
                // offset runs down the rows.
                col = firstCol + 1;
                row = firstRow;

                if (events[row + offset][col] != 0)
                    return;

                for (int i = 0; i < 3; i++)
                {
                    if (actors[i].alive == false)
                    {
                        actors[i].spawn(Math.abs(Game.random.nextInt() % 3), col * 20, (row + offset) * 20);

                        break;
                    }
                }

                break;
            case 3:
                offset = Math.abs(Game.random.nextInt() % 6);
                col = firstCol;
                // The bottom edge uses the last row of the range, which is lastRow - 1 because
                // lastRow is exclusive.
                row = lastRow - 1;

                if (events[row][col + offset] != 0)
                    return;

                for (int i = 0; i < 3; i++)
                {
                    if (actors[i].alive == false)
                    {
                        actors[i].spawn(Math.abs(Game.random.nextInt() % 3), (col + offset) * 20, row * 20);

                        break;
                    }
                }

                break;
            case 4:
                offset = Math.abs(Game.random.nextInt() % 6);
                // The right edge uses the last column of the range, lastCol - 1.
                col = lastCol - 1;
                row = firstRow;

                if (events[row + offset][col] != 0)
                    return;

                for (int i = 0; i < 3; i++)
                {
                    if (actors[i].alive == false)
                    {
                        actors[i].spawn(Math.abs(Game.random.nextInt() % 3), col * 20, (row + offset) * 20);

                        break;
                    }
                }

                break;
            default:
                break;
            }
        }
    }

    /**
     * Returns the id of the first NPC whose 14x30 box overlaps the hero's 10x23 box, but only
     * while facing up (Sprite.heroDirection 1). An overlap in any other direction returns -1
     * without checking later NPCs, and -1 also means no overlap at all.
     */
    public final int findNpcContact(){
            int npcTx;
            int npcTy;
            int[] npc = null;
    
            for (int idx = 0; idx < npcs.size(); ++idx){
                    npc = (int[])npcs.elementAt(idx);
                    // NPC tile coordinates are turned into world pixels so they compare directly
                    // with hero.offsetX/offsetY.
                    npcTx = npc[0] * 20;
                    npcTy = npc[1] * 20;
    
                    if (rectsOverlap(hero.offsetX, hero.offsetY, 10, 23, npcTx, npcTy, 14, 30)){
                            if (Sprite.heroDirection == 1)
                                    return npc[2];
                            else
                                    return -1;
                    }
            }
    
            return -1;
    }

    /**
     * Draws the cell at (col, row) to Game.offscreenGraphics at screen position sx,sy. The tile
     * layer is drawn first and the event layer over it. Ids below each kind's threshold use the
     * strip formula (n-1)*20. Higher ids reuse earlier strip cells with different values in
     * drawRegion's last two arguments.
     */
    private void drawTile(int col, int row, int sx, int sy)
    {

        int sourceX = 0;
        int tileId = 0;

        switch (mapKind)
        {
        case 0:
            // For example, tile id 3 reads source x 40.
            sourceX = (tiles[row][col] * 20) - 20;
            Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, sourceX, 0, 20, 20, 0, 0);

            // In kind 0, events below 13 use the strip formula and 13..15 reuse the cells at x 0,
            // 200 and 220.
            if (events[row][col] < 13)
            {
                sourceX = (events[row][col] * 20) - 20;
                Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, sourceX, 0, 20, 20, 0, 0);
            }
            else
            {
                switch (events[row][col])
                {
                case 13:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 0, 0, 20, 20, 1, 0);
                    break;
                case 14:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 200, 0, 20, 20, 1, 0);
                    break;
                case 15:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 220, 0, 20, 20, 1, 0);
                    break;
                default:
                    break;
                }
            }

            break;
        case 1:
            // In kind 1, tile ids 15..23 reuse only the cells at x 60, 80 and 100 (ids 4, 5 and
            // 6), varying drawRegion's last two arguments.
            if (tiles[row][col] < 15)
            {
                sourceX = (tiles[row][col] * 20) - 20;
                Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, sourceX, 0, 20, 20, 0, 0);
            }
            else
            {
                switch (tiles[row][col])
                {
                case 15:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 60, 0, 20, 20, 1, 0);
                    break;
                case 16:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 80, 0, 20, 20, 1, 0);
                    break;
                case 17:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 100, 0, 20, 20, 1, 0);
                    break;
                case 18:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 60, 0, 20, 20, 1, 90);
                    break;
                case 19:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 80, 0, 20, 20, 1, 90);
                    break;
                case 20:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 100, 0, 20, 20, 0, 90);
                    break;
                case 21:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 60, 0, 20, 20, 2, 0);
                    break;
                case 22:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 80, 0, 20, 20, 2, 0);
                    break;
                case 23:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 100, 0, 20, 20, 0, 270);
                    break;
                default:
                    break;

                }
            }

            // In kind 1 the event layer always uses the plain strip formula, with no special ids.
            sourceX = (events[row][col] * 20) - 20;
            Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, sourceX, 0, 20, 20, 0, 0);

            break;
        case 2:
            // In kind 2, tiles and events share one table: ids 16..22 map to the cells at x 0, 40,
            // 100, 180, 200, 220 and 240. Ids above 22 draw nothing.
            if (tiles[row][col] < 16)
            {
                sourceX = (tiles[row][col] * 20) - 20;
                Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, sourceX, 0, 20, 20, 0, 0);
            }
            else
            {
                switch (tiles[row][col])
                {
                case 16:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 0, 0, 20, 20, 1, 0);
                    break;
                case 17:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 40, 0, 20, 20, 1, 0);
                    break;
                case 18:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 100, 0, 20, 20, 1, 0);
                    break;
                case 19:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 180, 0, 20, 20, 1, 0);
                    break;
                case 20:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 200, 0, 20, 20, 1, 0);
                    break;
                case 21:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 220, 0, 20, 20, 1, 0);
                    break;
                case 22:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 240, 0, 20, 20, 1, 0);
                    break;
                }
            }

            if (events[row][col] < 16)
            {
                sourceX = (events[row][col] * 20) - 20;
                Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, sourceX, 0, 20, 20, 0, 0);
            }
            else
            {
                switch (events[row][col])
                {
                case 16:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 0, 0, 20, 20, 1, 0);
                    break;
                case 17:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 40, 0, 20, 20, 1, 0);
                    break;
                case 18:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 100, 0, 20, 20, 1, 0);
                    break;
                case 19:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 180, 0, 20, 20, 1, 0);
                    break;
                case 20:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 200, 0, 20, 20, 1, 0);
                    break;
                case 21:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 220, 0, 20, 20, 1, 0);
                    break;
                case 22:
                    Game.drawRegion(Game.offscreenGraphics, mapImage, sx, sy, 240, 0, 20, 20, 1, 0);
                    break;
                }

            }
            break;
        }
    }


    /**
     * Draws the visible tiles into Game.offscreenGraphics. After a scene load it draws everything.
     * Otherwise, after a scroll, it shifts the previous frame by lastDx,lastDy and redraws only
     * the tiles along the edge given by hero.facing.
     */
    public final void drawMap()
    {
        // This is the same one-tile margin as spawnMonster. With scrollX 45, columns 1 to 9 are
        // drawn, which covers visible pixels 45..172 (columns 2..8) plus one extra column each
        // side.
        int firstTileX = (scrollX / 20) - 1;
        int firstTileY = (scrollY / 20) - 1;
        int lastTileX = (((scrollX + 128) + 20) - 1) / 20 + 1;
        int lastTileY = (((scrollY + 128) + 20) - 1) / 20 + 1;

        if (lastTileX > mapCols)
        {
            lastTileX = mapCols;
        }

        if (lastTileY > mapRows)
        {
            lastTileY = mapRows;
        }

        if (firstTileX < 0)
        {
            firstTileX = 0;
        }

        if (firstTileY < 0)
        {
            firstTileY = 0;
        }

        int screenX = 0;
        int screenY = 0;

        if (needsRedraw)
        {
            for (int row = firstTileY; row < lastTileY; ++row)
            {
                for (int col = firstTileX; col < lastTileX; ++col)
                {
                    if (row < 0 || col < 0)
                        continue;

                    // World to screen. Column 3 with scrollX 45 is drawn at screen x 15.
                    screenX = col * 20 - scrollX;
                    screenY = row * 20 - scrollY;
                    drawTile(col, row, screenX, screenY);

                    if (events[row][col] != 0)
                    {
                        drawTile(col, row, screenX, screenY);
                    }
                }
            }

            needsRedraw = false;

            return;
        }

        // Both values are nonzero only after moveBy scrolled since the last frame, so a frame
        // without a scroll leaves the buffer as it is.
        if ((lastDx != 0) || (lastDy != 0))
        {
            // Copies the old frame into a new 128x128 image, offset against the scroll. With
            // lastDx 2 the content moves 2 pixels left, leaving a 2-pixel strip at the right to be
            // repainted below.
            Image backBuffer = Image.createImage(128, 128);
            backBuffer.getGraphics().drawImage(Game.offscreenImage, -lastDx, -lastDy, Graphics.LEFT | Graphics.TOP);
            Game.offscreenImage = null;
            Game.offscreenImage = backBuffer;
            Game.offscreenGraphics = Game.offscreenImage.getGraphics();
            Game.offscreenGraphics.drawImage(Game.offscreenImage, 0, 0, Graphics.LEFT | Graphics.TOP);

            int edgeRow = 0;
            int edgeCol = 0;

            // hero.facing uses the same 1..4 codes. The redrawn strip is the second row or
            // column in from that edge, plus the outermost one when the step is 4 or less.
            switch (hero.facing)
            {
            case 1:
                for (int col = firstTileX; col < lastTileX; ++col)
                {
                    // For example, with scrollY 45 the range starts at row 1, so row 2 is the
                    // strip repainted.
                    edgeRow = firstTileY + 1;
                    screenX = col * 20 - scrollX;
                    screenY = edgeRow * 20 - scrollY;
                    drawTile(col, edgeRow, screenX, screenY);

                    if (events[edgeRow][col] != 0)
                    {
                        drawTile(col, edgeRow, screenX, screenY);
                    }

                    if (lastDy <= 4)
                    {
                        edgeRow = firstTileY;
                        screenX = col * 20 - scrollX;
                        screenY = edgeRow * 20 - scrollY;
                        drawTile(col, edgeRow, screenX, screenY);

                        if (events[edgeRow][col] != 0)
                        {
                            drawTile(col, edgeRow, screenX, screenY);
                        }
                    }
                }

                break;
            case 2:
                for (int row = firstTileY; row < lastTileY; ++row)
                {
                    edgeCol = firstTileX + 1;
                    screenX = edgeCol * 20 - scrollX;
                    screenY = row * 20 - scrollY;
                    drawTile(edgeCol, row, screenX, screenY);

                    if (events[row][edgeCol] != 0)
                    {
                        drawTile(edgeCol, row, screenX, screenY);
                    }

                    if (lastDx <= 4)
                    {
                        edgeCol = firstTileX;
                        screenX = edgeCol * 20 - scrollX;
                        screenY = row * 20 - scrollY;
                        drawTile(edgeCol, row, screenX, screenY);

                        if (events[row][edgeCol] != 0)
                        {
                            drawTile(edgeCol, row, screenX, screenY);
                        }
                    }
                }

                break;
            case 3:
                for (int col = firstTileX; col < lastTileX; ++col)
                {
                    // lastTileY is exclusive, so lastTileY - 2 is the second row from the bottom
                    // of the range.
                    edgeRow = lastTileY - 2;
                    screenX = col * 20 - scrollX;
                    screenY = edgeRow * 20 - scrollY;
                    drawTile(col, edgeRow, screenX, screenY);

                    if (events[edgeRow][col] != 0)
                    {
                        drawTile(col, edgeRow, screenX, screenY);
                    }

                    if (lastDy <= 4)
                    {
                        edgeRow = lastTileY - 1;
                        screenX = col * 20 - scrollX;
                        screenY = edgeRow * 20 - scrollY;
                        drawTile(col, edgeRow, screenX, screenY);

                        if (events[edgeRow][col] != 0)
                        {
                            drawTile(col, edgeRow, screenX, screenY);
                        }
                    }
                }

                break;
            case 4:
                for (int row = firstTileY; row < lastTileY; ++row)
                {
                    // lastTileX - 2 is the second column from the right of the range, and
                    // lastTileX - 1 is the outermost one.
                    edgeCol = lastTileX - 2;
                    screenX = edgeCol * 20 - scrollX;
                    screenY = row * 20 - scrollY;
                    drawTile(edgeCol, row, screenX, screenY);

                    if (events[row][edgeCol] != 0)
                    {
                        drawTile(edgeCol, row, screenX, screenY);
                    }

                    if (lastDx <= 4)
                    {
                        edgeCol = lastTileX - 1;
                        screenX = edgeCol * 20 - scrollX;
                        screenY = row * 20 - scrollY;
                        drawTile(edgeCol, row, screenX, screenY);

                        if (events[row][edgeCol] != 0)
                        {
                            drawTile(edgeCol, row, screenX, screenY);
                        }
                    }
                }

                break;
            default:
                break;
            }
        }

        // Clears the step so the same shift is never applied twice.
        lastDx = 0;
        lastDy = 0;
    }

    /**
     * For each col,row pair in markerPositions, draws an opaque red triangle (ARGB 0xFFFF0000)
     * through DirectUtils, pointing down and offset by markerFrame. markerFrame advances once per
     * call, not once per marker.
     */
    public final void drawMarkers(Graphics g)
    {
        int px = 0;
        int py = 0;
        int xs[] = null;

        for (int i = 0; i < markerPositions.length; i = i + 2)
        {
            px = markerPositions[i] * 20;
            py = markerPositions[i + 1] * 20;

            g.setColor(0xFF, 0, 0);


            // Only while the view sits at the map origin: a marker whose screen x is below 20 also
            // gets a triangle at the fixed screen corner.
            if (scrollX == 0 && scrollY == 0 && (px - scrollX - 20 < 0))
            {
                xs = new int[] {
                        5, 15, 10
                    };

                int[] ys =
                {
                    5 + markerFrame, 5 + markerFrame,  10 + markerFrame
                };

                DirectUtils.getDirectGraphics(g).fillPolygon(xs, 0, ys, 0, xs.length, 0xFFFF0000);
            }

            // The triangle spans x+5..x+15 and y+5..y+10 within the marker's tile. At scroll 0,0,
            // tile (3,0) gives corners (65,5), (75,5) and (70,10) before markerFrame is added.
            xs = new int[] {
                    px - scrollX + 5, px - scrollX + 15, px - scrollX + 10
                };

            int[] ys =
            {
                py - scrollY + 5 + markerFrame, py - scrollY + 5 + markerFrame,  py - scrollY + 10 + markerFrame
            };

            DirectUtils.getDirectGraphics(g).fillPolygon(xs, 0, ys, 0, xs.length, 0xFFFF0000);
        }

        ++markerFrame;

        // markerFrame cycles 0, 1, 2, 0, so the triangles move down at most 2 pixels.
        if (markerFrame >= 3)
            markerFrame = 0;
    }

    /**
     * Draws each NPC in the visible range as a 14x24 frame of npcImage, taken at x = id*14. Both
     * bounds of the range are inclusive, so an NPC in column lastTileX still passes the test. Only
     * scene 0 has NPCs, so the method returns at once for any other kind.
     */
    public final void drawNpcs(Graphics g)
    {
        if (mapKind != 0)
            return;

        int firstTileX = scrollX / 20 - 1;
        int firstTileY = scrollY / 20 - 1;
        // Unlike drawMap, the far edge here comes from viewWidth and viewHeight rather than 128.
        int lastTileX = (Math.abs(scrollX) + viewWidth) / 20 + 1;
        int lastTileY = (Math.abs(scrollY) + viewHeight) / 20 + 1;

        if (lastTileX > mapCols)
            lastTileX = mapCols;

        if (lastTileY > mapRows)
            lastTileY = mapRows;

        if (firstTileX < 0)
            firstTileX = 0;

        if (firstTileY < 0)
            firstTileY = 0;

        int[] npc = null;
        int col = 0;
        int row = 0;
        int frame = 0;

        for (int idx = 0; idx < npcs.size(); ++idx){
            npc = (int[])npcs.elementAt(idx);
            col = npc[0];
            row = npc[1];


            if ((col >= firstTileX && col <= lastTileX) &&
				(row >= firstTileY && row <= lastTileY)){
				frame = npc[2] * 14;
				Game.drawRegion(g, npcImage, col * 20 - scrollX, row * 20 - scrollY, frame, 0, 14, 24, 0, 0);
            }
        }
    }

    /**
     * Boxes are given as x, y, width, height. The inequalities are strict, so touching edges do
     * not count: (0,0,10,10) and (10,0,5,5) give false because 10 < 10 fails. A box with zero
     * width or height never overlaps anything.
     */
    public static final boolean rectsOverlap(int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1)
    {

        if ((y1 + h1 > y0 && y1 < y0 + h0) && (x1 + w1 > x0 && x1 < x0 + w0))
            return true;

        return false;
    }


    /**
     * Advances only the alive enemies, and only in kinds other than 0, where the slots are filled.
     * Then it always advances the hero.
     */
    public final void update()
    {
        if (mapKind != 0)
        {
            for (int i = 0; i < 3; i++)
            {
                if (actors[i].alive == true)
                    actors[i].update();
            }
        }

        hero.updateState();
    }


    /**
     * Returns 1 when a step in the Sprite.heroDirection direction is blocked, and 0 otherwise. The
     * hero box is 10x23 starting at hero.offsetX,offsetY. Tiles are tested only when the hero is
     * within 4 pixels of a tile edge in the move direction. A nonzero event blocks, and so do the
     * map edge and the hit box of any alive, active enemy.
     */
    public final int checkBlocked()
    {
        int col = 0;
        int row = 0;

        switch (Sprite.heroDirection)
        {
        case 1:
            // The tile test runs only near the top of a tile. For example, offsetY 43 gives 43 %
            // 20 = 3, so row 2 is the hero's row and row 1 is tested under the left edge and under
            // offsetX+10.
            if (hero.offsetY % 20 <= 4)
            {
                col = hero.offsetX / 20;
                row = hero.offsetY / 20;

                // Row 0 has nothing above it, so the top of the map blocks.
                if (row <= 0)
                    return 1;

                if (events[row - 1][col] != 0)
                    return 1;

                col = (hero.offsetX + 10) / 20;
                row = hero.offsetY / 20;

                if (events[row - 1][col] != 0)
                    return 1;
            }

            if (mapKind != 0)
            {
                for (int idx = 0; idx < 3; ++idx)
                {
                    if (actors[idx].alive == true && actors[idx].active == true)
                    {
                        int[] hitbox = actors[idx].getHitBox();

                        // For an upward step only the top 5 pixels of the hero box are tested
                        // against enemies.
                        if (rectsOverlap(hero.offsetX, hero.offsetY, 10, 5, hitbox[0], hitbox[1], hitbox[2], hitbox[3]))
                        {
                            return 1;
                        }
                    }
                }
            }

            break;
        case 2:
            // For a left step, the column to the left is tested at the hero's top row and at the
            // row of its bottom edge, offsetY+23.
            if (hero.offsetX % 20 <= 4)
            {
                col = hero.offsetX / 20;
                row = hero.offsetY / 20;

                if (col <= 0)
                    return 1;

                if (events[row][col - 1] != 0)
                    return 1;

                col = hero.offsetX / 20;
                row = (hero.offsetY + 23) / 20;

                if (col <= 0)
                    return 1;

                if (events[row][col - 1] != 0)
                    return 1;
            }

            if (mapKind != 0)
            {
                for (int idx = 0; idx < 3; ++idx)
                {
                    if (actors[idx].alive == true && actors[idx].active == true)
                    {
                        int[] hitbox = actors[idx].getHitBox();

                        if (rectsOverlap(hero.offsetX, hero.offsetY, 10, 23, hitbox[0], hitbox[1], hitbox[2], hitbox[3]))
                        {
                            return 1;
                        }
                    }
                }
            }

            break;
        case 3:
            // The bottom edge is at offsetY+23. It is near the next row when the remainder is 16
            // or more. For example, offsetY 55 gives 78 % 20 = 18, so row 3 is the hero's row and
            // row 4 is tested.
            if ((hero.offsetY + 23) % 20 >= 16)
            {
                col = (hero.offsetX) / 20;
                row = (hero.offsetY + 23) / 20;

                // The last row has nothing below it, so the bottom of the map blocks.
                if (row + 1 >= events.length)
                    return 1;

                if (events[row + 1][col] != 0)
                    return 1;

                col = (hero.offsetX + 10) / 20;
                row = (hero.offsetY + 23) / 20;

                if (events[row + 1][col] != 0)
                    return 1;
            }

            if (mapKind != 0)
            {
                for (int idx = 0; idx < 3; ++idx)
                {
                    if (actors[idx].alive == true && actors[idx].active == true)
                    {
                        int[] hitbox = actors[idx].getHitBox();

                        // For a downward step the enemy test uses a 10x10 box that starts at the
                        // hero's bottom edge.
                        if (rectsOverlap(hero.offsetX, hero.offsetY + 23, 10, 10, hitbox[0], hitbox[1], hitbox[2], hitbox[3]))
                        {
                            return 1;
                        }
                    }
                }
            }

            break;
        case 4:
            // The right edge is at offsetX+10 and is near the next column when the remainder is 16
            // or more. The column to the right is tested at the top row and at the bottom-edge
            // row.
            if ((hero.offsetX + 10) % 20 >= 16)
            {
                col = (hero.offsetX + 10) / 20;
                row = (hero.offsetY) / 20;

                // events[0].length is the map width, so the last column blocks any step to the
                // right.
                if (col + 1 >= events[0].length)
                    return 1;

                if (events[row][col + 1] != 0)
                    return 1;

                col = (hero.offsetX + 10) / 20;
                row = (hero.offsetY + 23) / 20;

                if (events[row][col + 1] != 0)
                    return 1;
            }

            if (mapKind != 0)
            {
                for (int idx = 0; idx < 3; ++idx)
                {
                    if (actors[idx].alive == true && actors[idx].active == true)
                    {
                        int[] hitbox = actors[idx].getHitBox();

                        if (rectsOverlap(hero.offsetX, hero.offsetY, 10, 23, hitbox[0], hitbox[1], hitbox[2], hitbox[3]))
                        {
                            return 1;
                        }
                    }
                }
            }

            break;
        }

        return 0;
    }


    /**
     * Appends {col, row, id} to the list created by loadScene(0). Duplicates are kept;
     * findNpcContact answers for the earliest overlapping entry, and drawNpcs uses id*14 as the
     * frame's source x.
     */
    public static void addNpc(int col, int row, int id)
    {
        int npc[] = new int[3];
        npc[0] = col;
        npc[1] = row;
        npc[2] = id;
        npcs.addElement(npc);
    }


}
/*

mapKind

0 表示支持行走脚本
1 表示地面
2 表示地下排版
*/
