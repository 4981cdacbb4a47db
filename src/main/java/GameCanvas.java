/*
 * Runs the whole game on one Canvas. run() is queued through Display.callSerially, calls tick()
 * once per frame of at least 66 ms, and ends with repaint(), whose paint() queues the next run().
 * tick() folds the key bits gathered by keyPressed and keyReleased into keysDown and then
 * dispatches on gameState: boot loading, menus, the step-by-step level loader runLoadStep, play
 * through updateWorld with its camera, actor, path and cutscene logic, and the result screens.
 * changeState records prevState and loads or drops resources on entry. paint() draws the matching
 * screen from the same static state, using a wrapping tile back buffer, the draw list that
 * updateVisibleSprites builds and byte-coded text tables read from /t. Progress, scores and
 * settings live in a 106-byte record-store buffer, and music is MIDI played through one
 * javax.microedition.media Player.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Set by loadSprite to the sprite whose flags carry both 4096 and 16384; it is the controlled
     * sprite while altPlayerMode is on and feeds HUD layout 4.
     */
    public static Player2 player;
    /**
     * Set by loadSprite to the sprite whose flags carry both 4096 and 8192; the camera follows it,
     * and the world loop updates it after the other actors when the camera is not free.
     */
    public static Hero hero;
    /**
     * Last sprite of type 14 read from the shared list in /b by runLoadStep.
     */
    public static Sprite anchorSprite;
    /** Actor whose parameters 11 and 12 limit the horizontal camera range. */
    public static Sprite boundsActor;
    /**
     * Type 68 sprite from /b, taken with flag 8192 on levels whose id is below 100; in Hero.mode 1
     * the camera frames it together with the locked or current target.
     */
    public static Sprite leader;
    /**
     * Type 56 sprite from /b, picked by the same flag tests as leader and hudIconsSprite; cleared
     * with the level.
     */
    public static Sprite bossObject;
    /** Actor followed by the camera while a cutscene runs. */
    public static Sprite sceneActor;
    /**
     * Type 24 sprite from /b whose animations 1 to 3 build the HUD bar and whose animation 0 marks
     * the view's corner in drawScene.
     */
    public static Sprite hudSprite;
    /**
     * Type 25 sprite from /b that supplies HUD icons, score digits and the edge arrows of
     * drawTargetArrow.
     */
    public static Sprite hudIconsSprite;
    public static Sprite altSprite;
    public static Sprite enemyE;
    /** Actor whose timer is shown on screen until it runs out. */
    public static Sprite carrySprite;
    /**
     * Row shift that getMaskValue applies while carrySprite has flag 0x800; drawHud also uses it
     * as the logo's y position in scene type 5, and entering state 5 resets it to 0.
     */
    public static int carryOffsetY;
    /**
     * While this is non-null, HUD layouts 1 and 4 leave the bar untouched.
     */
    public static Sprite overlaySprite = null;
    public static int stageIndex;
    /**
     * Boss health seen on the last HUD draw; a change starts the 5-tick white flash of the boss
     * bar.
     */
    public static int shownBossHealth;
    public static int healthFlashTicks;
    public static int frameCounter = 0;
    /**
     * 0 is normal play, 4 runs the cutscene timeline in eventTable, 5 shows the level-end banner
     * and 6 waits for the keys held in bannerTimer; setMode stops it from dropping to a lower
     * value above 1.
     */
    public static byte sceneMode;
    /**
     * Countdown of the level-end banner in mode 5, starting at 20 and going negative while it
     * waits, or the key mask that ends mode 6.
     */
    public static int bannerTimer;
    /**
     * Level sprites read from /a, indexed by their id; sprite parameters and checkpoint slots
     * refer to other sprites by this index.
     */
    public static Sprite[] sprites;
    public static int gridWidth;
    public static int gridHeight;
    /**
     * One byte per grid cell, row by row; getMaskAt reads its low 4 bits and setRegionBits sets or
     * clears bits over pixel rectangles.
     */
    public static byte[] mapData;
    /**
     * Tile edge in pixels: 10 for level indices 2, 5 and 9 and 8 for the others, whatever the
     * level header holds.
     */
    public static int tileSize;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * Read from /a after the level's sprites as lists of byte arrays, each prefixed by a short
     * length, and cleared with the level.
     */
    public static byte[][] levelLayers;
    public static byte[][] collisionLayers;
    public static short cameraTargetX;
    public static short cameraTargetY;
    /**
     * Top-left of the view in map pixels, kept within 0..maxCameraX and 0..maxCameraY by
     * updateCamera, except that the lower limit on Y is lifted during cutscenes.
     */
    public static short cameraX;
    public static short cameraY;
    /**
     * Largest camera offsets: the map size in pixels minus the 132x142 view, set by runLoadStep.
     */
    public static short maxCameraX;
    public static short maxCameraY;
    // left, top, right, bottom of the visible area
    /** Visible area: left, top, right, bottom. */
    public static short[] viewBounds = new short[4];
    public static int levelState;
    /**
     * Sprite whose emitTimer drives particle spawning in updateWorld; cleared once the timer runs
     * out.
     */
    public static Sprite emitterSprite;
    /**
     * Sprites updated by the world loop; the vector is trimmed every 512 logic frames.
     */
    public static Vector actors = new Vector( 24 );
    /**
     * Reset to 0 before each actor update; updateWorld steps its loop index back by this amount
     * afterwards, so entries that shift down during the update are not skipped.
     */
    public static int actorIndex;
    public static int actorCount;
    /**
     * Path nodes gathered while a level loads; initLevel links them through params[8] and then
     * empties the vector.
     */
    public static Vector pendingNodes = new Vector(8);
    /**
     * Path node the level currently waits on; updateProgress moves it along next links.
     */
    public static Sprite currentSprite;
    public static Sprite homeSprite;
    /**
     * Left and top edges of the 96-pixel cells that bucket sprites for drawing, triggers and
     * blasts; cellSprites holds each cell's list, chained through Sprite.next.
     */
    public static short[] cellXs;
    public static short[] cellYs;
    public static Sprite[][] cellSprites;
    /**
     * Draw list of at most 60 sprites, rebuilt on each update; visibleNext links indices in draw
     * order and -1 ends a chain.
     */
    public static Sprite[] visibleSprites;
    public static short[] visibleNext;
    public static short firstEntity = -1;
    /**
     * Set while the path waits to check the current node's condition sprites; trigger tests in
     * updateVisibleSprites are suspended while it is set.
     */
    public static boolean advanceRequested;
    /**
     * Path progress: 3 right after loading, 0 while waiting, 2 while stepping to the next node, 1
     * after a win and -1 after a loss, since endLevel stores its result here.
     */
    public static int progressState;
    public static Random random = new Random();
    public static int prevState;
    public static int gameState = 0;
    /**
     * Two fonts from /f: fonts[0] draws with a 1-pixel glyph gap, fonts[1], chosen by font flag
     * 4096, with none.
     */
    public static Effect[] fonts;
    /**
     * Splash image effect, loaded by the constructor and again at boot tick 11, and released when
     * the title screens end or the end scene closes.
     */
    public static Effect logo;
    public static int currentLevel;
    /**
     * Text block index read at the end of a level's /a data and loaded by loadDataBlock once the
     * level has finished loading.
     */
    public static int dialogIndex;
    /**
     * Frame tick used by the boot sequence, blinking, key-release timing and small arrow
     * animations.
     */
    public static int tickCount = 0;
    /**
     * 132x18 off-screen image of the bottom HUD bar; drawHudBar draws into it through hudGraphics
     * and drawHud copies it to y 158.
     */
    public static Image bottomBarImage;
    public static Graphics hudGraphics;
    public static boolean paused = false;
    public static boolean running = true;
    public static int actionDelay;
    /**
     * Requests a full redraw of the tile back buffer on the next drawMap.
     */
    public static boolean mapDirty;
    /**
     * True while the loaded level is the extra one at index levelCount.
     */
    public static boolean forceExit;
    /**
     * Must be true for a finished timeline to close the cutscene in updateWorld; skipping a scene
     * sets it.
     */
    public static boolean levelReady = true;
    /**
     * Wrapping back buffer of viewWidth x viewHeight pixels that holds the drawn tiles; drawMap
     * fills only rows and columns that newly enter the view.
     */
    public static Image backgroundImage;
    public static Graphics backgroundGraphics;
    /**
     * Number of regular levels: one less than the ids read from /c, so levelIds[levelCount] is the
     * extra level that state 22 loads after the last page.
     */
    public static int levelCount;
    public static short[] levelIds;
    /**
     * Images and animations of the level, indexed by image kind and filled by loadSpriteImages.
     */
    public static Image[] imageCache;
    public static Effect[] animations;
    /**
     * Text tables: each entry is a run of glyph bytes ending in -1, and offsets[i]..offsets[i+1]
     * bound entry i.
     */
    public static byte[] textData;
    public static byte[] extTextData;
    public static short[] textOffsets;
    public static short[] extTextOffsets;
    /**
     * Sprite templates from /c: flags, bank, variant, four bounds, then default parameters.
     */
    public static short[][] spriteTemplates;
    /**
     * Two tile layers with one byte per cell, an index into that layer's tileset image or -1 for
     * none.
     */
    public static byte[][] tileLayers;
    /**
     * Back buffer size: the view rounded up to whole tiles plus one tile; with tileSize 8 that is
     * 144x152.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Flip bits for the tile layers: one nibble per cell, two cells per byte, two bits per layer.
     */
    public static byte[] tileFlipFlags;
    /**
     * Text block 1, used instead of the extended table while gameState is 8.
     */
    public static byte[] altTextData;
    public static short[] altTextOffsets;
    /**
     * Span of the line given to the last stepLine call.
     */
    public static int deltaX;
    public static int deltaY;
    // Progress of the step-by-step level loader
    public static int loadStep = 0;
    public static int flashTicks;
    /**
     * Height of the cutscene bars in steps of 0..24; letterboxDirection 2 grows them, 1 shrinks
     * them and 0 holds them.
     */
    public static int letterboxHeight;
    public static int letterboxDirection;
    /**
     * Streams kept open across runLoadStep calls so that one file can be read over several frames.
     */
    public static InputStream resourceStream;
    public static DataInputStream dataStream;
    /**
     * Bit k selects image kind k (imageKindMask) or sprite bank k (spriteBankMask) for the level
     * being loaded.
     */
    public static int imageKindMask;
    public static int spriteBankMask;
    /**
     * Entries loaded so far in the current multi-step loader phase.
     */
    public static int loadIndex;
    /**
     * Logic frames counted since fpsStart and reset every second; updateWorld spawns particles on
     * its even values.
     */
    public static int fpsCounter;
    public static long fpsStart;
    /**
     * Ticks left for the HUD notice held in hudFlags[0]; noticePosition is its map position while
     * the camera is free.
     */
    public static int noticeTicks;
    public static int[] noticePosition;
    /**
     * Per-level counters cleared by initLevel.
     */
    public static int comboCount;
    public static int hitCount;
    public static int bonusCount;
    public static int levelCounter;
    /**
     * Items collected in the level; recordLevelScore counts 1000 points for each.
     */
    public static int itemCount;
    public static int sceneCounter;
    /**
     * Chosen by the home node's params[1] == 1: the level is then played with player (Player2)
     * instead of hero.
     */
    public static boolean altPlayerMode;
    /**
     * While set, the camera scrolls on its own at cameraSpeedX and cameraSpeedY, and sprites left
     * far behind are removed.
     */
    public static boolean freeCamera;
    public static int menuSelection;
    /**
     * Horizontal offset of the level name on the intro screens; it starts at -79 and each paint
     * moves it 8 pixels toward 0.
     */
    private static int nameSlide;
    /**
     * Address opened with platformRequest when the app exits, set by the links menu.
     */
    public static String exitUrl;
    /**
     * Scratch box reaching 100 pixels around a blast source.
     */
    public static short[] blastBounds;
    /**
     * While set, updateCamera jumps straight to its target and updateWorld skips its off-screen
     * culling.
     */
    public static boolean snapCamera;
    /**
     * Song to resume after the pause menu or after the canvas was hidden, -1 for none.
     */
    public static int resumeSongId;
    public Display display;
    public static long lastFrameTime;
    /**
     * Event id taken from the current node's params[10] when the path advances.
     */
    public static int pendingEventId;
    /**
     * While set, constrainCamera limits the per-frame camera movement; prevCameraX and prevCameraY
     * hold last frame's position.
     */
    public static boolean cameraEasing;
    public static short prevCameraX;
    public static short prevCameraY;
    /**
     * Free-camera speeds that creep toward targetSpeedX and targetSpeedY; cameraStepInterval
     * spaces both the creep and the movement.
     */
    public static int cameraSpeedX;
    public static int targetSpeedX;
    public static int cameraSpeedY;
    public static int targetSpeedY;
    public static int cameraStepInterval;
    /**
     * Camera movement wanted this frame, which moveCamera reduces to the step it applies.
     */
    public static int cameraDeltaX;
    public static int cameraDeltaY;
    /**
     * Camera pan state: offsets applied this frame, distance still to cover, step per tick and
     * ticks left.
     */
    private static int panOffsetX;
    private static int panOffsetY;
    private static int panRemainingX;
    private static int panRemainingY;
    private static int panStepX;
    private static int panStepY;
    public static int panTicks;
    /**
     * HUD state: [0] notice text id or -1, [1] nonzero to redraw the top and bottom HUD strips,
     * [3] banner, 1 for a win, 2 for a loss, 0 for none, [4] cutscene caption text id or -1.
     */
    public static int[] hudFlags;
    /**
     * While set, the map scrolls in a loop: drawScene moves scrollPosition by the target speed and
     * wraps it at scrollWrap when horizontal or at 142 when vertical, offset from scrollBase.
     */
    public static boolean scrollingBackground;
    public static int scrollBase;
    public static int scrollPosition;
    public static int scrollWrap;
    public static final int[] timerFrameX;
    public static final int[] timerFrameY;
    /**
     * Colour used by drawSmallArrow.
     */
    public static int arrowColor;
    /**
     * Scroll offset in pixels for text blocks; drawWrappedText shifts the block up by it, so a
     * negative value starts the text below the box top.
     */
    public static int textScroll;
    public static boolean scrollLocked;
    public static boolean fitsVertically;
    /**
     * Style bits 0..7 of the last byte decoded by decodeGlyph.
     */
    private static int tagStyle;
    /**
     * 401-byte buffer for composed text, ended by -1; text reference -2 draws it.
     */
    public static byte[] outputBuffer;
    /**
     * Write position in outputBuffer shared by writeNumber, appendString and addGlyph.
     */
    public static int digitPosition;
    /**
     * Scratch for writeNumber, filled from its end.
     */
    public static byte[] digitBuffer;
    /**
     * Difficulty page shown on the high-score screen, 0..2.
     */
    public static int shownDifficulty;
    public static final int[] bandColors;
    public static final int[] bandWidths;
    // Title, menu background and star effects, loaded lazily from their own .gli files
    public static Effect titleMenu;
    public static Effect mainMenu;
    public static Effect starIcons;
    /**
     * Text of the pending confirm prompt, or -1; promptAnswer is 0 or 1 once a key has answered it
     * and -1 otherwise.
     */
    public static int promptText;
    public static int promptAnswer;
    private static int effectId;
    /**
     * Stored in checkpoint slot 3 and reset to 0 by restoreGameState.
     */
    public static int cursorBuffer;
    /**
     * Bit n set makes image kind 12 use palette 1 on level n.
     */
    public static int altPaletteLevels;
    /**
     * Per tileset: palette, image file path and list of frame indices, filled by runLoadStep and
     * consumed when the tile images are built.
     */
    public static int[] tilesetPalettes;
    public static String[] imagePaths;
    public static short[][] imageIndexTables;
    public static Image[] tileImages;
    /**
     * Timeline groups read from /a; each entry is a list of timelines in the form applyTimeline
     * reads.
     */
    public static short[][][] timelineGroups;
    /**
     * State of the HUD message set by drawHudBar layouts 2 and 5.
     */
    private static boolean messageActive;
    private static int messageTimer;
    private static int messageScroll;
    private static int messageId;
    private static int messageType;
    private static int messageDelay;
    /**
     * Text currently drawn in the HUD message; drawHudBar skips the redraw when asked for the same
     * id, and layout 7 sets it to -2.
     */
    public static int shownMessageId;
    public static boolean musicEnabled;
    /**
     * One player slot for the current song; currentSongId is -1 when nothing plays.
     */
    public static Player[] musicPlayers;
    public static int currentSongId;
    /**
     * MIDI data of every song, read once from /s.
     */
    public static byte[][] songData;
    /**
     * Tile range currently held in backgroundImage.
     */
    public static int drawnFirstTileX;
    public static int drawnLastTileX;
    public static int drawnFirstTileY;
    public static int drawnLastTileY;
    /**
     * 0, 1 or 2, stored in save byte 3; it selects the high-score column and scales the player's
     * maximum health in HUD layout 4.
     */
    public static int difficulty;
    /**
     * Save record: byte 0 is set to -1 when no record exists, byte 2 is 0 without a game, 1 with
     * one and 2 once all levels are done, byte 3 holds the difficulty, byte 4 the furthest
     * unlocked level, byte 5 is set when the links menu first opens; scores start at byte 7 and
     * ranks at byte 73.
     */
    public static final byte[] saveBuffer;
    /**
     * Score that calcStars counts as 100 %, per level.
     */
    public static short[] levelMaxScores;
    /**
     * Best score and star rank per difficulty and level, indexed difficulty * levelCount + level.
     */
    public static short[] highScores;
    public static byte[] highRanks;
    /**
     * Score parts of the last finished level, shown by the result screen.
     */
    public static int baseScore;
    public static int rank;
    public static int totalScore;
    public static int healthScore;
    public static int itemScore;
    public static boolean newRecord;
    /**
     * Key bits held this frame, built by updateInput from the pending press and release bits that
     * the key callbacks set.
     */
    public static int keysDown;
    public static int keysPressedPending;
    public static int keysReleasedPending;
    /**
     * Keys released recently, kept until more than 5 ticks have passed since lastReleaseFrame.
     */
    public static int lastReleasedKeys;
    public static int keysReleased;
    public static int lastReleaseFrame;
    /**
     * When set, the next release is not recorded in lastReleasedKeys.
     */
    public static boolean skipNextRelease;
    /**
     * 23-slot checkpoint written by saveGameState and read back by restoreGameState.
     */
    public static short[] checkpointState;
    public static boolean stateSaved;
    /**
     * Timelines run by scene mode 4, one frame per update, with sceneTicks as the frame.
     */
    public static short[][] eventTable;
    public static int sceneTicks;
    /**
     * Set by applyTimeline when a scene sprite has run past its last key.
     */
    public static boolean timelineEnded;
    public static boolean inCutscene;
    /**
     * Typewriter state of cutscene captions: characters revealed, ticks counted and the text
     * shown.
     */
    public static int typedChars;
    public static int typeTicks;
    public static int currentTextId;
    /**
     * Sine of 0..90 degrees scaled by 1024 and rounded.
     */
    private static final short[] SIN;
    public static final int[][] cheatSequences;
    /**
     * Key bits freshly pressed since handleCheats last ran; repeats are not added.
     */
    public static int newPresses;
    /**
     * True when the links menu has something to show, as decided by loadAppProperties.
     */
    public static boolean moreGamesEnabled;
    /**
     * Number of enabled links-menu pages; the side arrows appear when it is above 1.
     */
    public static int maxMenuSize;
    /**
     * Usable entries on link pages 3 and 4.
     */
    public static int linkUrlCount;
    public static int modUrlCount;
    /**
     * Current links-menu page, 0..6.
     */
    public static int menuIndex;
    /**
     * Nine images from /igp for the links menu.
     */
    public static Image[] menuImages;
    public static Image fn;
    /**
     * Cursor and scroll row on link pages 3 and 4; linkEntries maps list rows to property slots.
     */
    public static int linkCursor;
    public static int[][] linkEntries;
    public static int linkScroll;
    /**
     * Property values of the 13 link slots; null when absent, blank or "no".
     */
    public static String[] linkUrls;

    /**
     * Runs one frame of logic: merges queued key events, lets a pending confirm prompt take its
     * answer, then runs the handler for gameState. Handlers switch screens through changeState,
     * which records prevState. Any exception from a handler is swallowed so the frame loop in
     * run() carries on.
     */
    private static void tick() {
        // tickCount wraps at 10000. The boot sequence in case 0 depends on its exact values 2, 4, 5
        // and above 10, and resets it to 0 when it finishes.
        if( ++tickCount > 10000 ) {
            tickCount = 0;
        }

        try {
            updateInput();

            // While a prompt is up, code -4 (0x20000) answers yes and code -1 (0x10000) no.
            // keysDown is then replaced by the one bit that leads back into the branch that called
            // askConfirm: 0x10000 in state 20, and 0x20000 elsewhere, where it is part of the
            // select mask 0x60200. That branch keeps calling askConfirm each frame until an answer
            // arrives.
            if (promptText >= 0) {
                if (consumePressed( 0x020000, true ) ) {
                    promptAnswer = 0;
                } else if (consumePressed( 0x010000, true ) ) {
                    promptAnswer = 1;
                }

                if (gameState != 20) {
                    keysDown = 0x20000;
                } else {
                    keysDown = 0x10000;
                }
            }


            switch (gameState) {

                case 0:
                    if( tickCount == 2) {
                        // Tick 2 builds the pool of 40 sprites, reads the save record and loads
                        // the level table before initTables, which sizes the score tables by
                        // levelCount.
                        Sprite.pool = new Sprite[40];

                        for(int i = 0; i < 40; ++i) {
                            Sprite.pool[i] = new Sprite();
                        }

                        // Loading fills saveBuffer from the record store; without a record it only
                        // sets byte 0 to -1, so difficulty below reads the buffer's zero default.
                        saveLoadRecord( false );

                        difficulty = getSaveByte( 3 );

                        loadLevelTable();

                        initTables();

                        // -1 reads all song data from /s without starting playback.
                        loadSong( -1 );
                        break;
                    }

                    if( tickCount == 4) {
                        try {
                            loadFonts();
                        } catch (Exception exc) {
                        }

                        break;
                    }

                    if( tickCount == 5) {
                        // Mask 14 asks for all three lazily loaded effects: title (2), menu (4)
                        // and stars (8).
                        loadMenuResources( 14 );

                        break;
                    }


                    // From tick 11 the splash is reloaded, text blocks 2 and 3 are read, and state
                    // 2 begins with textScroll -156, which puts the first line at the bottom edge
                    // of its 156-pixel box.
                    if( tickCount > 10) {
                        logo.release();
                        logo = null;

                        loadSplash();

                        loadDataBlock( 2 );
                        loadDataBlock( 3 );

                        textScroll = -156;

                        changeState( 2 );

                        tickCount = 0;
                    }

                    break;


                case 2:
                    // The boot text scrolls 2 pixels per tick; the select mask 0x60200 (codes -26
                    // and -4 and KEY_NUM5) or the text leaving the top of its box ends it.
                    textScroll += 2;

                    if( consumePressed(0x60200, true ) || fitsVertically) {
                        textScroll = 0;

                        changeState( 3 );
                    }

                    break;

                case 3:
                    // Code -4 answers the sound question with yes and code -1 with no.
                    if( consumePressed(0x20000, true ) ) {
                        musicEnabled = true;
                        playSong( 7 );

                        changeState( 4 );
                    } else if( consumePressed(0x10000, true ) ) {
                        musicEnabled = false;

                        changeState( 4 );
                    }

                    break;

                case 4:
                    // Any held key leaves the press-a-key screen; the splash effect is released
                    // first.
                    if( consumeAnyPressed() ) {
                        logo.release();
                        logo = null;

                        changeState( 5 );
                    }

                    break;

                case 5: {
                    // Without a save (byte 2 is 0) there are 7 entries and offset 1, so action 0
                    // (state 13) cannot be reached and menuSelection 0 maps to action 1. With a save
                    // there are 8 entries and offset 0.
                    int count = 7;
                    int offset = 1;

                    if( getSaveByte( 2 ) != 0 ) {
                        ++count;

                        offset = 0;
                    }

                    // 0x1002 (KEY_NUM8 and code -60) moves down and 65 (KEY_NUM2 and code -59)
                    // moves up; every list in this switch uses the same pair.
                    if( consumePressed( 0x1002, true ) ) {
                        ++menuSelection;

                        menuSelection %= count;

                        // Without more games, the entry whose action is 2 is stepped over in
                        // either direction. With offset 1, menuSelection 1 is skipped.
                        if( !moreGamesEnabled && menuSelection + offset == 2 ) {
                            ++menuSelection;

                            menuSelection %= count;
                        }
                    } else if( consumePressed( 65, true ) ) {
                        --menuSelection;

                        if( menuSelection < 0 ) {
                            menuSelection = count - 1;
                        }

                        if( !moreGamesEnabled && menuSelection + offset == 2 ) {
                            --menuSelection;

                            if( menuSelection < 0 ) {
                                menuSelection = count - 1;
                            }
                        }
                    }
                    else if( consumePressed( 0x60200, true ) ) {
                        // Adding offset turns the visible row into a fixed action number, so
                        // actions keep their numbers whether or not the continue row is shown.
                        switch( menuSelection + offset ) {
                            case 0:

                                changeState( 13 );

                                break;

                            case 1:

                                // With a save present a new game needs confirmation; it then
                                // clears the furthest level (byte 4) and the game flag (byte 2),
                                // writes the record and starts the intro text 116 pixels down, at
                                // the bottom of its box.
                                if( offset == 0 ) {
                                    if( askConfirm( 1047 ) ) {
                                        setSaveByte( 4, 0 );
                                        setSaveByte( 2, 0 );

                                        saveLoadRecord( true );

                                        textScroll = -116;

                                        changeState( 24 );
                                    }
                                } else {
                                    textScroll = -116;

                                    changeState( 24 );
                                }

                                break;

                            case 2:

                                // Action 2 opens the links menu; initMenuEntries then counts the
                                // usable link entries.
                                changeState( 8 );

                                initMenuEntries();

                                break;

                            case 3:

                                changeState( 7 );

                                menuSelection = 0;

                                break;

                            case 4:

                                textScroll = -116;

                                changeState( 9 );

                                break;

                            case 5:

                                // The high-score screen opens on the current difficulty's page.
                                shownDifficulty = difficulty;

                                changeState( 6 );

                                break;

                            case 6:

                                textScroll = -116;

                                changeState( 11 );

                                break;

                            case 7:

                                // Action 7 quits after confirmation; state 17 releases everything
                                // and stops the loop.
                                if( askConfirm( 38 ) ) {
                                    changeState( 17 );
                                }

                                break;
                        }
                    }

                    // Cheat sequences are checked only here and during play.
                    handleCheats();

                    break;
                }

                case 6:
                    // 0x104 (KEY_NUM4 and code -61) and 0x408 (KEY_NUM6 and code -62) flip between
                    // the three difficulty pages; code -1 goes back.
                    if( consumePressed( 0x104, true ) ) {
                        --shownDifficulty;

                        // shownDifficulty cycles through 0..2 in both directions.
                        shownDifficulty = shownDifficulty < 0 ? 2 : shownDifficulty;
                    } else if( consumePressed( 0x408, true ) ) {
                        ++shownDifficulty;

                        shownDifficulty = shownDifficulty > 2 ? 0 : shownDifficulty;
                    } else if( consumePressed( 0x10000, true ) ) {
                        changeState( 5 );
                    }

                    break;

                case 7:
                    if( consumePressed( 0x1002, true ) ) {
                        ++menuSelection;

                        menuSelection %= 2;
                    } else if( consumePressed( 65, true ) ) {
                        --menuSelection;

                        if( menuSelection < 0 ) {
                            menuSelection = 1;
                        }
                    }
                    else if( consumePressed( 0x60200, true ) ) {
                        switch( menuSelection ) {
                            case 0:

                                // Option 0 toggles music: turning it off closes the player and
                                // turning it on starts song 7.
                                musicEnabled = !musicEnabled;

                                if( !musicEnabled ) {
                                    stopSong( 0 );
                                } else {
                                    playSong( 7 );
                                }

                                break;

                            case 1:

                                // Option 1 wipes scores and progress after confirmation.
                                if( askConfirm( 38 ) ) {
                                    resetSave();
                                }

                                break;
                        }
                    }
                    else if( consumePressed( 0x10000, true ) ) {
                        changeState( 5 );
                    }

                    break;

                case 8:
                    handleMenuInput();

                    break;

                case 9:
                    // Code -1 leaves the help text and returns to whichever state opened it.
                    if( consumePressed( 0x10000, true ) ) {
                        textScroll = 0;

                        // Returning to state 18 also sets hudFlags[1] to 1.
                        if( prevState == 18 ) {
                            hudFlags[1] = 1;
                        }

                        changeState( prevState );
                    }
                    else {
                        // Holding 0x40200 (code -26 or KEY_NUM5) scrolls three times as fast;
                        // passing false keeps the bit, so the key acts for as long as it is held.
                        if( consumePressed( 0x40200, false ) ) {
                            textScroll += 3;
                        } else {
                            ++textScroll;
                        }

                        // Once the last line has scrolled above the box, the text starts again
                        // from the box bottom.
                        if( fitsVertically ) {
                            textScroll = -116;
                        }
                    }

                    break;

                case 11:
                    // Opened from the main menu, the text closes with code -1; opened after the
                    // last level, code -4 frees the songs and moves on to state 23.
                    if( prevState == 5 ) {
                        if( consumePressed( 0x10000, true ) ) {
                            textScroll = 0;

                            changeState( 5 );

                            break;
                        }
                    }
                    else if( consumePressed( 0x20000, true ) ) {
                        textScroll = 0;

                        releaseSongs();

                        changeState( 23 );

                        break;
                    }

                    if( consumePressed( 0x40200, false ) ) {
                        textScroll += 3;
                    } else {
                        ++textScroll;
                    }

                    if( fitsVertically ) {
                        textScroll = -116;
                    }

                    break;

                case 12:
                    if( consumePressed( 0x1002, true ) ) {
                        ++menuSelection;

                        menuSelection %= 3;
                    }
                    else if( consumePressed( 65, true ) ) {
                        --menuSelection;

                        if( menuSelection < 0 ) {
                            menuSelection = 2;
                        }
                    }
                    else if( consumePressed( 0x60200, true ) ) {
                        // The difficulty chosen here is stored in save byte 3, and byte 2 marks
                        // that a game exists.
                        difficulty = menuSelection;

                        setSaveByte( 2, 1 );
                        setSaveByte( 3, difficulty );

                        saveLoadRecord( true );

                        // The level intro (state 21) slides the level name in from 79 pixels to
                        // the left.
                        nameSlide = -79;

                        changeState( 21 );

                        textScroll = 0;
                        menuSelection = 0;

                        break;
                    }
                    else if( consumePressed( 0x10000, true ) ) {
                        changeState( 5 );
                    }

                    break;

                case 13: {
                    // Only levels up to the furthest one saved in byte 4 can be picked, so byte 4
                    // = 3 allows levels 0..3; a finished game (byte 2 is 2) opens all 11.
                    int count = getSaveByte( 4 ) + 1;

                    if( getSaveByte( 2 ) == 2 ) {
                        count = 11;
                    }

                    if( consumePressed( 0x1002, true ) ) {
                        ++currentLevel;
                        currentLevel %= count;
                    }
                    else if( consumePressed( 65, true ) ) {
                        --currentLevel;

                        if( currentLevel < 0 ) {
                            currentLevel = count - 1;
                        }
                    }
                    else if( consumePressed( 0x60200, true ) ) {
                        nameSlide = -79;

                        changeState( 21 );

                        break;
                    }
                    else if( consumePressed( 0x10000, true ) ) {
                        changeState( 5 );
                    }

                    break;
                }

                case 14:
                    // In a type 5 scene select ends the game: the level is freed and state 11
                    // scrolls its text up from the box bottom.
                    if( sceneActor != null && sceneActor.params[9] == 5 && consumePressed( 0x60200, true ) ) {
                        logo.release();

                        logo = null;

                        releaseLevel();

                        loadMenuResources( 6 );

                        textScroll = -116;

                        changeState( 11 );

                        break;
                    }

                    // Code -4 pauses unless cutscene bars are on screen or a type 2 scene runs; in
                    // a type 4 scene it is turned into the 0x40200 scroll keys instead. The world
                    // is not updated on the frame the pause opens.
                    if( consumePressed( 0x20000, true ) && letterboxHeight == 0 && ( sceneActor == null || sceneActor.params[9] != 2 ) ) {
                        if( sceneActor != null && sceneActor.params[9] == 4 ) {
                            keysDown |= 0x40200;
                        } else {
                            openPauseMenu();
                        }
                    } else {
                        updateWorld();
                        countFrames();
                    }

                    handleCheats();

                    break;

                case 15:
                    // In progressState 1 the next page loads through state 21 until currentLevel reaches
                    // levelCount. Then it resets and the boss load (state 22) runs.
                    if( progressState == 1 ) {
                        ++currentLevel;

                        if( currentLevel < levelCount ) {
                            nameSlide = -79;

                            changeState( 21 );
                        }
                        else {
                            currentLevel = 0;

                            changeState( 22 );
                        }
                    }
                    else {
                        changeState( 5 );

                        playSong( 7 );
                    }

                    break;

                case 16:
                    // Restarts from the last checkpoint: the song is stopped and the world is
                    // rebuilt from checkpointState.
                    stopSong( 0 );

                    // snapCamera stays set across the rebuild and first update. This disables
                    // the left-edge culling in updateWorld until the camera has been placed.
                    snapCamera = true;

                    restoreGameState();

                    // The camera is copied from cameraX/cameraY only when not freeCamera.
                    if( !freeCamera ) {
                        cameraTargetX = cameraX;
                        cameraTargetY = cameraY;
                    }

                    updateWorld();

                    snapCamera = false;

                    // The bars then open from height 6 down to 0 over the next frames.
                    letterboxDirection = 1;
                    letterboxHeight = 6;

                    break;

                case 17:
                    // Frees songs and menu assets, then the level; with running false, run() calls
                    // exitApp on the next frame.
                    prepareExit();

                    releaseLevel();

                    running = false;

                    break;

                case 18:
                    // Pause menu with six options, using the same up, down and select keys as the
                    // main menu.
                    if( consumePressed( 0x1002, true ) ) {
                        ++menuSelection;

                        menuSelection %= 6;
                    }
                    else if( consumePressed( 65, true ) ) {
                        --menuSelection;

                        if( menuSelection < 0 ) {
                            menuSelection = 5;
                        }
                    }
                    else if( consumePressed( 0x60200, true ) ) {
                        switch( menuSelection ) {
                            case 0:

                                if( resumeSongId >= 0 ) {
                                    try {
                                        // A 150 ms pause comes before the stored song resumes.
                                        // resumeSongId is then cleared so the song resumes only
                                        // once.
                                        Thread.sleep( 150L );
                                    } catch (InterruptedException exc) {
                                    }

                                    playSong( resumeSongId );

                                    resumeSongId = -1;
                                }

                                // Resuming returns to play with a HUD redraw.
                                changeState( 14 );

                                hudFlags[1] = 1;

                                clearInput();

                                // 16777215 sets every key bit in the release queue, so the next
                                // updateInput drops any key still held from the menu.
                                keysReleasedPending = 16777215;

                                break;

                            case 1:

                                if( askConfirm( 38 ) ) {
                                    // Option 1 restarts from the checkpoint and forgets the stored
                                    // song.
                                    resumeSongId = -1;

                                    changeState( 16 );
                                }

                                break;

                            case 2:

                                if( askConfirm( 38 ) ) {
                                    // Option 2 abandons the level and returns to the main menu
                                    // with the menu song.
                                    effectId = 0;
                                    resumeSongId = -1;

                                    releaseLevel();

                                    playSong( 7 );

                                    changeState( 5 );
                                }

                                break;

                            case 3:

                                // Option 3 shows help; leaving it back to this menu sets
                                // hudFlags[1] so the HUD is redrawn.
                                textScroll = -116;

                                changeState( 9 );

                                break;

                            case 4:

                                // Option 4 toggles music; turning it on here starts song 6.
                                musicEnabled = !musicEnabled;

                                if( !musicEnabled ) {
                                    stopSong( 0 );
                                } else {
                                    playSong( 6 );
                                }

                                break;

                            case 5:

                                if( askConfirm( 38 ) ) {
                                    changeState( 17 );
                                }

                                break;
                        }
                    }
                    else if( consumePressed( 0x10000, true ) ) {
                        // Code -1 also resumes play, redrawing the default HUD bar first.
                        changeState( 14 );

                        drawHudBar( 7, 0 );

                        clearInput();

                        keysReleasedPending = 16777215;

                        if( resumeSongId >= 0 ) {
                            try {
                                Thread.sleep( 150L );
                            } catch (InterruptedException exc3) {
                            }

                            playSong( resumeSongId );

                            resumeSongId = -1;
                        }
                    }

                    break;

                case 19:
                    // runLoadStep does one step per tick, so the loading screen's bar (loadStep
                    // out of 100) keeps updating.
                    runLoadStep( currentLevel );

                    // Loading finishes only when loadStep is exactly 100. It is reset to 0 so
                    // the next load starts from scratch.
                    if( loadStep == 100 ) {
                        unloadMenuResources( 14 );

                        // The level's own dialog block goes into the extended text table after the
                        // menu effects are freed.
                        loadDataBlock( dialogIndex );

                        loadStep = 0;

                        updateWorld();

                        snapCamera = false;
                        mapDirty = true;

                        changeState( 14 );
                    }

                    break;

                case 20:
                    // frameCounter times the result screen: scores appear after 5, 10, 15 and 20,
                    // stars after 25 and the rest after 30.
                    ++frameCounter;

                    // Before 30, code -26 or KEY_NUM5 skips the count-up to 31.
                    if( frameCounter < 30 && consumePressed( 0x40200, true ) ) {
                        frameCounter = 31;
                    }

                    if( frameCounter > 30 && consumePressed( 0x60200, true ) ) {
                        changeState( 15 );
                    }
                    else if( currentLevel != levelCount - 1 &&
                            consumePressed( 0x10000, true ) && askConfirm( 38 ) ) {
                        currentLevel = 0;

                        changeState( 5 );

                        playSong( 7 );
                    }

                    break;

                case 21:
                    // Select starts loading the level; code -1 goes back, except when the intro
                    // follows a result screen (state 15).
                    if( consumePressed( 0x60200, true ) ) {
                        nameSlide = 0;

                        changeState( 19 );
                    }
                    else if( prevState != 15 && consumePressed( 0x10000, true ) ) {
                        nameSlide = 0;

                        changeState( prevState );
                    }

                    break;

                case 22:
                    // The extra level at index levelCount loads through the same steps as a
                    // regular one.
                    runLoadStep( levelCount );

                    if( loadStep == 100 ) {
                        unloadMenuResources( 14 );
                        // Block 3 goes into the extended text table instead of a level dialog.
                        loadDataBlock( 3 );

                        loadStep = 0;

                        snapCamera = true;

                        updateWorld();

                        snapCamera = false;
                        mapDirty = true;

                        changeState( 14 );

                        // A textScroll of -56 starts text at the bottom edge of a 56-pixel box.
                        textScroll = -56;
                    }

                    break;

                case 23:
                    if( consumePressed( 0x60200, true ) ) {
                        // With links available the closing screen leads to the links menu;
                        // otherwise back to the main menu with the menu song.
                        if( moreGamesEnabled ) {
                            releaseSongs();

                            initMenuEntries();

                            changeState( 8 );
                        } else {
                            changeState( 5 );

                            playSong( 7 );
                        }
                    }

                    break;

                case 24:
                    // The new-game intro leads on to the difficulty choice (state 12) or back to
                    // the menu.
                    if( consumePressed( 0x60200, true ) ) {
                        changeState( 12 );

                        textScroll = 0;
                    }
                    else if( consumePressed( 0x10000, true ) ) {
                        changeState( 5 );

                        textScroll = 0;
                    }

                    textScroll++;

                    if( fitsVertically ) {
                        textScroll = -116;
                    }

                    break;
            }
        }
        catch( Exception exc ) {
        }
    }

    /**
     * Counts logic frames and restarts the count each second; the particle emitter reads only its
     * parity.
     */
    private static void countFrames() {
        ++fpsCounter;

        if( System.currentTimeMillis() - fpsStart > 1000L ) {
            fpsCounter = 0;

            fpsStart = System.currentTimeMillis();
        }
    }

    /**
     * Switches scene mode and sets bannerTimer, which is a countdown in mode 5 and a key mask in
     * mode 6. A lower mode above 1 is refused, so the end banner (5) cannot be replaced by a
     * cutscene (4). Mode 0 clears the caption and restores the default HUD bar, and every accepted
     * call requests a HUD redraw.
     */
    public static void setMode( byte newMode, int fadeValue ) {
        if( newMode < sceneMode && newMode > 1 ) {
            return;
        }

        if( newMode == 0 ) {
            hudFlags[4] = -1;

            drawHudBar( 7, 0 );
        }

        sceneMode = newMode;
        bannerTimer = fadeValue;

        hudFlags[1] = 1;
    }

    /**
     * Advances the world one frame: the scene mode decides whether game logic runs, then actors
     * update, the camera moves, the draw list is rebuilt and path progress is checked. Modes 4, 5
     * and 6 hold logic back unless their own rules let it through.
     */
    private static void updateWorld() {
        boolean skipLogic = false;

        if( sceneMode != 0 ) {
            skipLogic = true;

            switch (sceneMode) {
                case 4:

                    // Outside a cutscene, mode 4 lets the world keep running unless the scene type
                    // is 3.
                    if( !inCutscene && sceneActor.params[9] != 3 ) {
                        skipLogic = false;
                    }

                    if( eventTable != null ) {
                        // Skipping is allowed only in progressState 3 or once sceneTicks is past 10.
                        // It then runs events until timelineEnded is set.
                        if( inCutscene && consumePressed( 0x40200, true ) && ( progressState == 3 || sceneTicks > 10 ) ) {
                            levelReady = true;

                            while( !timelineEnded ) {
                                applyTimelines( eventTable, sceneTicks++ );
                            }
                        }
                        else if( !timelineEnded ) {
                            applyTimelines( eventTable, sceneTicks++ );
                        }

                        if( timelineEnded && sceneActor.params[9] == 5 ) {
                            // A type 5 scene keeps going after its timeline ends: the actor
                            // advances and the next timeline frame is applied.
                            sceneActor.advance(1, -1 );

                            applyTimelines( eventTable, sceneTicks++ );

                            break;
                        }

                        if( timelineEnded && levelReady ) {
                            // A type 4 scene closes with the bars at full height and its text
                            // scrolled back to the top.
                            if( sceneActor.params[9] == 4 ) {
                                letterboxHeight = 24;
                                letterboxDirection = 0;

                                textScroll = 0;
                            }

                            if( inCutscene && freeCamera ) {
                                updateCamera();
                            }

                            // The sprite is kept in a local first because sceneActor is nulled
                            // below.
                            Sprite scene = sceneActor;

                            sceneTicks = -1;

                            // setMode 0 clears the caption and restores the HUD bar before the
                            // scene sprite is dropped.
                            setMode( (byte) 0, -1 );

                            sceneActor = null;

                            eventTable = null;

                            inCutscene = true;

                            // The scene fires events 2 and 3 with its own id, then endScene(true)
                            // runs.
                            scene.fireEvent(2, scene.id );
                            scene.fireEvent(3, scene.id );

                            scene.endScene(true);

                            // params[8] == -1 hands control to endLevel and skips the rest of
                            // the cleanup.
                            if( scene.params[8] == -1 ) {
                                endLevel( scene, -1 );

                                break;
                            }

                            if( hero != null ) {
                                // Except after type 1 scenes, the hero's facing is restored from
                                // flag bit 1 and, unless Hero.mode is 2, its input is cleared and
                                // its action restarts at 1; the camera then snaps to it.
                                hero.setAnim(true, hero.anim );

                                if( scene.params[9] != 1 ) {
                                    hero.facing = (hero.flags & 1) != 0 ? -1 : 1;

                                    if( Hero.mode != 2 ) {
                                        clearInput();

                                        hero.action = 1;
                                        hero.phase = 0;

                                        hero.restart();
                                    }

                                    snapCamera = true;

                                    updateCamera();

                                    snapCamera = false;
                                }
                            }

                            // Type 2 scenes open their bars over the following frames.
                            if( scene.params[9] == 2 ) {
                                letterboxDirection = 1;
                                letterboxHeight = 6;
                            }

                            // All scene types but 1 and 3 force a full tile redraw.
                            if( scene.params[9] != 1 && scene.params[9] != 3 ) {
                                mapDirty = true;
                            }
                        }
                    }

                    break;

                case 5:
                    // bannerTimer counts down once per update. Once it is at or below 0, progressState 1
                    // leaves on confirm or timeout. Other modes leave only on timeout, when it
                    // drops below -30 with music on or -10 with music off.
                    if( bannerTimer <= 0 ) {
                        if( progressState == 1 ) {
                            if( consumePressed( 0x60200, true ) || bannerTimer < ( musicEnabled ? -30 : -10 ) ) {
                                recordLevelScore();

                                releaseLevel();

                                changeState( 20 );

                                return;
                            }
                        }
                        else {
                            if( bannerTimer < ( musicEnabled ? -30 : -10 ) ) {
                                changeState( 16 );

                                return;
                            }
                        }
                    } else if( consumePressed( 0x60200, true ) && bannerTimer < 20 && bannerTimer > 0 ) {
                        bannerTimer = 0;
                    }

                    bannerTimer--;

                    if( bannerTimer > 20 && bannerTimer % 5 == 1 ) {
                        skipLogic = false;
                    }

                    break;

                case 6:
                    // In mode 6, bannerTimer holds the key mask that ends the wait.
                    if( consumePressed( bannerTimer, false ) ) {
                        setMode( (byte) 0, 0 );

                        skipLogic = false;
                    }

                    break;
            }
        }

        if( !skipLogic ) {
            for( int i = 0; i < actors.size(); i++ ) {
                actorIndex = 0;
                actorCount = i;

                Sprite sprite = (Sprite)actors.elementAt( i );

                // hero is left out of the loop and updated separately after it, and only
                // when not freeCamera.
                if( sprite != hero ) {
                    if( freeCamera ) {
                        // While freeCamera, a sprite more than 100 units left of cameraX is removed
                        // unless it is one of the listed kinds. With cameraX = 400 the cut-off is
                        // 300. No culling happens while snapCamera is set.
                        if( (!snapCamera && sprite.posX < cameraX - 100) && (
                                sprite != player &&
                                        sprite.type != Sprite.BARREL && sprite.type != Sprite.FLYER &&
                                        sprite.type != 62 && sprite.type != 28 &&
                                        sprite.type != 30 && sprite.type != 55 &&
                                        sprite.type != 54) ) {
                            sprite.remove();
                        }
                    } else {
                        // When not freeCamera, culling is looser and narrower. Only shots, exits, puffs
                        // and enemy shots are removed, and only beyond 264 units left; cameraX = 400
                        // gives a cut-off of 136.
                        if( (!snapCamera && sprite.posX < cameraX - 264) && (
                                sprite.type == Sprite.SHOT || sprite.type == Sprite.EXIT || sprite.type == Sprite.PUFF ||
                                        sprite.type == Sprite.ENEMY_SHOT ) ) {
                            sprite.remove();
                        }
                    }

                    // Only sprites with flag 8 set and flags 0x20000 and 0x20000000 clear run
                    // update(); the others get updateInactive().
                    if( (sprite.flags & 0x20000) == 0 && ( sprite.flags & 8 ) != 0 && ( sprite.flags & 0x20000000) == 0 ) {
                        sprite.update();

                        if( freeCamera ) {
                            // While the camera scrolls itself, moving heroes, type 14 sprites and
                            // dead type 29 and walker sprites are carried along with it.
                            if( sprite.type == Sprite.HERO && sprite.speed != 0 ||
                                    sprite.type == 14 ||
                                    sprite.type == 29 &&
                                            sprite.health <= 0 ||
                                    sprite.type == Sprite.WALKER &&
                                            sprite.health <= 0) {
                                // The zero check keeps the modulo from dividing by zero. Otherwise
                                // the push is applied once every cameraStepInterval updates; cameraStepInterval 3
                                // moves on frameCounter values 0, 3, 6 and so on.
                                if( cameraStepInterval == 0 || frameCounter % cameraStepInterval == 0 ) {
                                    sprite.posX += cameraSpeedX;
                                    sprite.posY += cameraSpeedY;

                                    sprite.syncPosition();
                                }
                            }
                        }
                    } else {
                        sprite.updateInactive();
                    }

                    // removals during the pass shift later elements back
                    i -= actorIndex;
                }
            }

            if( !freeCamera && hero != null ) {
                hero.update();
            }

            // The emitter spawns one particle every other frame (even fpsCounter) at a random
            // point of Sprite.viewBounds, for as long as emitTimer lasts.
            if( emitterSprite != null ) {
                if( emitterSprite.emitTimer > 0 ) {
                    emitterSprite.emitTimer--;

                    if( ( fpsCounter & 1 ) == 0 ) {
                        emitterSprite.emitter.emit();

                        short minX = Sprite.viewBounds[0];
                        short minY = Sprite.viewBounds[1];

                        int spanX = Sprite.viewBounds[2] - minX;
                        int spanY = Sprite.viewBounds[3] - minY;

                        // The unsigned shift keeps the random value non-negative before the
                        // modulo; with bounds 100..232 spawnX falls in 100..231.
                        short spawnX = (short)( minX + ( random.nextInt() >>> 1 ) % spanX );
                        short spawnY = (short)( minY + ( random.nextInt() >>> 1 ) % spanY );

                        Sprite item = emitterSprite.spawn( Sprite.PARTICLE, 0, 1, 1, spawnX, spawnY );

                        item.drift = -2;
                    }
                } else {
                    emitterSprite = null;
                }
            }
        }

        // In mode 5 the camera stays where the level ended.
        if( sceneMode != 5 ) {
            updateCamera();
        }

        // The draw list is rebuilt even while logic is held back, so timeline moves in cutscenes
        // are drawn.
        updateVisibleSprites();

        if( !skipLogic ) {
            updateProgress();

            // frameCounter advances once per logic update, and the actor vector is trimmed every
            // 512 of them.
            if( ( ++frameCounter & 0x1ff ) == 0 ) {
                actors.trimToSize();
            }
        }
    }

// Collects the sprites of the cells around the view into visibleSprites and links them
    // through visibleNext in draw order: background layer, normal layer, then front layer.
    private static void updateVisibleSprites() {
        Sprite.exitVisible = false;
        for (int i = 0; i < visibleSprites.length; i++) {
            visibleSprites[i] = null;
            visibleNext[i] = -1;
        }
        // Cells are scanned from 100 pixels beyond each edge of the view, so sprites slightly
        // off-screen still run their trigger checks; with viewBounds[0] = 250 the first column is
        // (250 - 100) / 96 = 1.
        int row;
        if ((row = (viewBounds[1] - 100) / 96) < 0) {
            row = 0;
        }
        int startCol;
        if ((startCol = (viewBounds[0] - 100) / 96) < 0) {
            startCol = 0;
        }
        short count = 0;
        short plainHead = -1;
        short plainTail = -1;
        short backHead = -1;
        short backTail = -1;
        short frontHead = -1;
        short frontTail = -1;
        for (; row < cellYs.length && cellYs[row] <= viewBounds[3] + 100; row++) {
            for (int col = startCol; col < cellXs.length && cellXs[col] <= viewBounds[2] + 100; col++) {
                Sprite node = cellSprites[row][col];
                while (node != null) {
                    Sprite sprite = node;
                    node = node.next;
                    // Scene sprites are driven by timelines and are not drawn from the cells.
                    if (sprite.type == Sprite.SCENE) {
                        continue;
                    }
                    // Type 21 sprites are triggered when the controlled sprite's position lies in
                    // their bounds while flag 0x10 is set, and they are never drawn.
                    if (sprite.type == 21) {
                        Sprite controlled = altPlayerMode ? player : hero;
                        if ((sprite.flags & 0x10) == 16 && controlled != null && (0 == sceneMode || !inCutscene) && containsPoint(sprite.getBounds(), controlled.posX, controlled.posY)) {
                            sprite.setTriggered(true);
                        }
                        continue;
                    }
                    // An inactive type 2 sprite with params[8] == 1 is activated when the hero
                    // stands in it while path progress is idle; it still goes on to the draw
                    // checks below.
                    if (!altPlayerMode && sprite.type == 2 && sprite.params[8] == 1 && (sprite.flags & 8) == 0) {
                        if (progressState == 0 && !advanceRequested && (0 == sceneMode || !inCutscene) && containsPoint(sprite.getBounds(), hero.posX, hero.posY)) {
                            sprite.activate(1, hero.id);
                            sprite.fireEvent(3, sprite.id);
                        }
                    } else {
                        // Trigger sprites are triggers only and never reach the draw list. Any
                        // exception during their checks just skips that sprite.
                        if (sprite.type == Sprite.TRIGGER) {
                            try {
                                Sprite controlled = altPlayerMode ? player : hero;
                                if (progressState == 0 && !advanceRequested && (0 == sceneMode || !inCutscene) && controlled != null && (sprite.flags & 0x10) == 16
                                        && (containsPoint(sprite.getBounds(), controlled.posX, controlled.posY)
                                        || !altPlayerMode && Sprite.followerSprite != null && containsPoint(sprite.getBounds(), Sprite.followerSprite.posX, Sprite.followerSprite.posY)
                                        || (sprite.flags & 0x100) != 0 && rectsOverlap(viewBounds, sprite.getBounds())
                                        || !altPlayerMode && Sprite.escortSprite != null && containsPoint(sprite.getBounds(), Sprite.escortSprite.posX, Sprite.escortSprite.posY) && rectsOverlap(viewBounds, sprite.getBounds()))) {
                                    sprite.setTriggered(true);
                                    sprite.fireEvent(1, sprite.id);
                                    sprite.fireEvent(3, sprite.id);
                                }
                                continue;
                            } catch (Exception ex) {
                                continue;
                            }
                        }
                        // Sprites with flag 0x100 wake when their bounds first touch the view; the
                        // bit is dropped so this happens once, and they are left out of this
                        // frame's list.
                        if ((0 == sceneMode || !inCutscene) && (sprite.flags & 0x100) != 0 && rectsOverlap(viewBounds, sprite.getBounds())) {
                            sprite.activate(1, sprite.id);
                            sprite.flags &= ~0x100;
                            continue;
                        }
                    }
                    // Flag 0x200 marks a sprite as visible; timelines set and clear it.
                    if ((sprite.flags & 0x200) == 0) {
                        continue;
                    }
                    if (sprite.type == Sprite.EXIT && rectsOverlap(viewBounds, sprite.getBounds())) {
                        Sprite.exitVisible = true;
                    }
                    // Past 60 entries sprites are skipped, after the exit test so exitVisible
                    // still sees them.
                    if (count >= 60) {
                        continue;
                    }
                    visibleSprites[count] = sprite;
                    // Flag 0x40 puts a sprite in the back list, flag 0x80 in the front list, the
                    // rest in the middle list; the lists are joined back, middle, front, so later
                    // lists draw on top.
                    if ((sprite.flags & 0x40) != 0) {
                        if (backHead < 0) {
                            visibleNext[count] = -1;
                            backHead = count;
                            backTail = count;
                        } else if (sprite.type == 66) {
                            short head = backHead;
                            if (sprite.params[9] != 0) {
                                if (sprite.params[9] == 1) {
                                    if (visibleSprites[head].type == 66 && visibleSprites[head].params[9] != 0) {
                                        visibleNext[count] = head;
                                        backHead = count;
                                    } else {
                                        if (visibleNext[head] < 0) {
                                            backTail = count;
                                        }
                                        visibleNext[count] = visibleNext[head];
                                        visibleNext[head] = count;
                                    }
                                } else {
                                    short oldTail = backTail;
                                    backTail = count;
                                    visibleNext[oldTail] = count;
                                    visibleNext[count] = -1;
                                }
                            } else {
                                visibleNext[count] = head;
                                backHead = count;
                            }
                        } else {
                            short oldTail = backTail;
                            backTail = count;
                            visibleNext[oldTail] = count;
                            visibleNext[count] = -1;
                        }
                    } else if ((sprite.flags & 0x80) != 0) {
                        if (frontTail < 0) {
                            visibleNext[count] = -1;
                            frontHead = count;
                            frontTail = count;
                        } else if (!altPlayerMode && sprite == hero) {
                            visibleNext[count] = frontHead;
                            frontHead = count;
                        } else if (sprite.type == 69) {
                            if (visibleSprites[frontHead] == hero) {
                                visibleNext[count] = visibleNext[frontHead];
                                visibleNext[frontHead] = count;
                                if (frontTail == frontHead) {
                                    frontTail = count;
                                }
                            } else {
                                visibleNext[count] = frontHead;
                                frontHead = count;
                            }
                        } else if (altPlayerMode && (sprite.type == 56 || sprite.type == 14)) {
                            visibleNext[count] = frontHead;
                            frontHead = count;
                        } else {
                            visibleNext[count] = -1;
                            visibleNext[frontTail] = count;
                            frontTail = count;
                        }
                    } else if (plainHead < 0) {
                        visibleNext[count] = -1;
                        plainHead = count;
                        plainTail = count;
                    } else {
                        visibleNext[count] = -1;
                        visibleNext[plainTail] = count;
                        plainTail = count;
                    }
                    count++;
                }
            }
        }
        // The tails are linked on: back to middle and middle to front; with an empty middle list
        // the back tail links straight to the front head.
        firstEntity = -1;
        short backLast = -1;
        if (backHead != -1) {
            firstEntity = backHead;
            backLast = backTail;
            visibleNext[backLast] = plainHead;
        }
        if (plainHead != -1) {
            if (firstEntity == -1) {
                firstEntity = plainHead;
            }
            visibleNext[plainTail] = frontHead;
        } else if (firstEntity != -1) {
            visibleNext[backLast] = frontHead;
        }
        if (frontHead != -1 && firstEntity == -1) {
            firstEntity = frontHead;
        }
    }

    // Damages the damageable sprites of other teams within the source's radius.
    public static void applyBlast(Sprite source) {
        // Targets need flags 8 and 0x200000 and a centre within params[3] of the source by
        // approxLength; a source on team 4 or on the target's team hurts nobody. The source gets
        // flag 0x80, which puts it in the front draw list. Example: a centre offset of (30, 20)
        // measures 37, which a radius of 40 reaches.
        short radius = source.params[3];
        short damage = source.params[2];
        source.flags |= 0x80;
        blastBounds[0] = (short) (source.posX - 100);
        blastBounds[2] = (short) (source.posX + 100);
        blastBounds[1] = (short) (source.posY - 100);
        blastBounds[3] = (short) (source.posY + 100);
        int row;
        // Only cells meeting a box 100 pixels around the source are searched, starting at its
        // top-left clamped to 0; rows stop once a cell starts below the box.
        if ((row = blastBounds[1] / 96) < 0) {
            row = 0;
        }
        int startCol;
        if ((startCol = blastBounds[0] / 96) < 0) {
            startCol = 0;
        }
        for (; row < cellYs.length; row++) {
            if (cellYs[row] > blastBounds[3]) {
                return;
            }
            for (int col = startCol; col < cellXs.length && cellXs[col] <= blastBounds[2]; col++) {
                Sprite node = cellSprites[row][col];
                while (node != null) {
                    Sprite target = node;
                    node = node.next;
                    if ((target.flags & 8) != 0 && (target.flags & 0x200000) != 0) {
                        target.updateCenter(true);
                        if (approxLength(Sprite.center[0] - source.posX, Sprite.center[1] - source.posY) < radius && source.team != target.team && source.team != 4) {
                            target.takeDamage(source, damage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called when the canvas is hidden: keys are dropped, a song from id 7 up is stopped and
     * remembered in resumeSongId, and play opens the pause menu unless a scene of type 4 or above
     * runs.
     */
    public final void hideNotify() {
        paused = true;
        keysDown = 0;
        if (currentSongId >= 7) {
            resumeSongId = currentSongId;
            stopSong(0);
        }
        if (gameState == 14 && (sceneActor == null || sceneActor.params[9] < 4)) {
            openPauseMenu();
        }
        if (gameState == 18 && promptText < 0) {
            menuSelection = 0;
        }
    }

    /**
     * On return, a remembered song is left for the pause menu to resume while that menu, or help
     * opened from it, is showing. Otherwise it resumes after 150 ms when the previous state was
     * not play, in state 11, or in a scene of type 4 or 5.
     */
    public final void showNotify() {
        paused = false;
        keysDown = 0;
        if (resumeSongId >= 0) {
            if (prevState == 18 && gameState == 9 || gameState == 18) {
                return;
            }
            if (prevState != 14 || gameState == 11 || sceneActor != null && (sceneActor.params[9] == 4 || sceneActor.params[9] == 5)) {
                try {
                    Thread.sleep(150L);
                } catch (InterruptedException ex) {}
                playSong(resumeSongId);
                resumeSongId = -1;
            }
        }
    }

    /**
     * Makes this canvas current and queues the first run(); later frames are queued from paint().
     */
    public final void show() {
        this.display = Display.getDisplay(GloftAMAR.instance);
        this.display.setCurrent(this);
        this.display.callSerially(this);
    }

    /**
     * Opens exitUrl through the platform when set, ignoring failures, then destroys the MIDlet.
     */
    private static void exitApp() {
        if (exitUrl != null) {
            try {
                GloftAMAR.instance.platformRequest(exitUrl);
            } catch (Exception ex) {}
        }
        GloftAMAR.instance.destroyApp(true);
    }

    /**
     * One frame: tick, sleep up to a 66 ms frame time, then repaint. While paused it returns
     * without repainting, so no new frame is queued until paint runs again. Once running is false
     * it exits the app.
     */
    public final void run() {
        // Cleared so the next paint may queue another run().
        frameQueued = false;
        if (paused) {
            Thread.yield();
            return;
        }
        if (running) {
            try {
                tick();
                try {
                    long elapsed = 0L;
                    Thread.yield();
                    long currentTimeMillis;
                    // A clock that went backwards counts as no time elapsed.
                    if ((currentTimeMillis = System.currentTimeMillis()) > lastFrameTime) {
                        elapsed = currentTimeMillis - lastFrameTime;
                    }
                    // frames last at least 66 ms
                    if (elapsed < 66L) {
                        Thread.sleep(66L - elapsed);
                    } else {
                        Thread.sleep(1L);
                    }
                } catch (Exception ex) {}
                lastFrameTime = System.currentTimeMillis();
            } catch (Exception ex) {}
            // repaint() leads to paint(), which queues the next run() through callSerially.
            this.repaint();
            return;
        }
        exitApp();
    }

    /**
     * The rectangle order is left, top, right, bottom, as in viewBounds.
     */
    public static void setRegionBitsFromArray(short[] rect, int bits, boolean clear) {
        setRegionBits(rect[0], rect[1], rect[2], rect[3], bits, clear);
    }

    // Sets or clears the given bits in every mask cell covered by the pixel rectangle.
    private static void setRegionBits(int left, int top, int right, int bottom, int bits, boolean clear) {
        // Both pixel edges are inclusive: with tileSize 8, left 10 and right 25 cover columns
        // 1..3. Cells outside the grid are skipped, so the rectangle may hang over the map edge.
        int startCol = left / tileSize;
        int row = top / tileSize;
        int endCol = right / tileSize;
        int endRow = bottom / tileSize;
        int rowOffset = gridWidth * row + startCol;
        // Clearing inverts the bits into an AND mask.
        if (clear) {
            bits ^= 0xffffffff;
        }
        for (; row <= endRow; row++) {
            int index = rowOffset;
            for (int col = startCol; col <= endCol; col++) {
                if (col >= 0 && col < gridWidth && row >= 0 && row < gridHeight) {
                    if (clear) {
                        mapData[index] &= bits;
                    } else {
                        mapData[index] |= bits;
                    }
                }
                index++;
            }
            rowOffset += gridWidth;
        }
    }

    /**
     * Reads mapData at a cell, or at a pixel position when inPixels, masked by bitMask; positions
     * outside the grid give 0. While carrySprite has flag 0x800 the row is shifted up by
     * carryOffsetY, in pixels or whole tiles, and clamped to 0: with tileSize 8 and carryOffsetY
     * 16, pixel row 40 reads tile row 3.
     */
    public static byte getMaskValue(int col, int row, boolean inPixels, int bitMask) {
        if (carrySprite != null && (carrySprite.flags & 0x800) != 0) {
            if (inPixels) {
                if ((row -= carryOffsetY) < 0) {
                    row = 0;
                }
            } else if ((row -= carryOffsetY / tileSize) < 0) {
                row = 0;
            }
        }
        if (inPixels) {
            col /= tileSize;
            row /= tileSize;
        }
        if (col >= 0 && col < gridWidth && row >= 0 && row < gridHeight) {
            return (byte) (mapData[row * gridWidth + col] & bitMask);
        }
        return 0;
    }

    /**
     * Low four mask bits of a cell given in tile coordinates.
     */
    public static int getMaskAt(int col, int row) {
        return getMaskValue(col, row, false, 15);
    }

    /**
     * Prepares a freshly loaded level: resets scores and camera, builds the 96-pixel cell grid
     * over the map, deactivates the sprites, links the path nodes, picks the control mode and
     * centres the camera on the controlled sprite. It needs the grid, sprites and pendingNodes
     * that runLoadStep has read.
     */
    private static void initLevel() throws Exception {
        baseScore = 0;
        newRecord = false;
        scrollingBackground = false;
        cameraX = 0;
        cameraY = 0;
        panTicks = 0;
        setMode((byte) 0, 0);
        pendingEventId = -1;
        // Cell counts round up: a map 800 pixels wide gives 799 / 96 + 1 = 9 columns.
        short cols = (short) ((gridWidth * tileSize - 1) / 96 + 1);
        short rows = (short) ((gridHeight * tileSize - 1) / 96 + 1);
        cellXs = new short[cols];
        cellYs = new short[rows];
        cellSprites = new Sprite[rows][cols];
        for (int i = 0; i < cellXs.length; i++) {
            cellXs[i] = (short) (i * 96);
        }
        for (int i = 0; i < cellYs.length; i++) {
            cellYs[i] = (short) (i * 96);
        }
        visibleSprites = new Sprite[60];
        visibleNext = new short[60];
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null) {
                sprites[i].setActive(false);
            }
        }
        // link the path nodes; the one without a predecessor index is the home node
        for (int i = 0; i < pendingNodes.size(); i++) {
            Sprite node;
            short linkIndex;
            if ((linkIndex = (node = (Sprite) pendingNodes.elementAt(i)).params[8]) >= 0) {
                sprites[linkIndex].prev = node;
                node.next = sprites[linkIndex];
            } else {
                homeSprite = node;
            }
        }
        pendingNodes.removeAllElements();
        pendingNodes.trimToSize();
        // The node without a successor index is taken first; walking back along prev links then
        // reaches the start of the chain.
        while (homeSprite.prev != null) {
            homeSprite = homeSprite.prev;
        }
        currentSprite = homeSprite;
        // progressState 3 makes the first updateProgress arm advanceRequested.
        progressState = 3;
        timelineEnded = false;
        altPlayerMode = homeSprite.params[1] == 1;
        backgroundImage = Image.createImage(viewWidth, viewHeight);
        backgroundGraphics = backgroundImage.getGraphics();
        if (altPlayerMode) {
            // 66 and 71 are half the 132x142 view; the hero view also leans by -3 or +11 pixels
            // depending on facing.
            cameraX = (short) (player.posX - 66);
            cameraY = (short) (player.posY - 71);
        } else {
            cameraX = cameraTargetX = (short) (hero.posX - 66 + (hero.facing == -1 ? -3 : 11));
            cameraY = cameraTargetY = (short) (hero.posY - 71);
        }
        drawHudBar(7, 0);
        bonusCount = 0;
        hitCount = 0;
        comboCount = 0;
        Sprite.selectedIndex = -1;
        // Pooled sprites lose flag 8 and their links, so none carries over from an earlier level.
        for (int i = 0; i < 40; i++) {
            Sprite.pool[i].flags &= ~8;
            Sprite.pool[i].next = null;
            Sprite.pool[i].prev = null;
        }
    }

    /**
     * Scores a finished level: health left scaled to 1000, 1000 per item, plus baseScore. Example:
     * baseScore 1200, 2 items and 30 of 40 health give 1200 + 2000 + 750 = 3950, which against
     * 5000 is 79 %, 3 stars. A better total is stored with its rank, then progress advances and
     * the record is written.
     */
    private static void recordLevelScore() {
        Sprite controlled = altPlayerMode ? player : hero;
        // When the hero rides a vehicle in Hero.mode 2, the vehicle's health counts.
        if (!altPlayerMode && Hero.vehicle != null && Hero.mode == 2) {
            controlled = Hero.vehicle;
        }
        healthScore = 1000 * controlled.health / controlled.maxHealth;
        itemScore = itemCount * 1000;
        totalScore = baseScore + itemScore + healthScore;
        rank = calcStars(totalScore);
        if (totalScore > highScores[difficulty * levelCount + currentLevel]) {
            highScores[difficulty * levelCount + currentLevel] = (short) totalScore;
            highRanks[difficulty * levelCount + currentLevel] = (byte) rank;
            saveCell(currentLevel, difficulty);
            newRecord = true;
        }
        advanceLevel(currentLevel);
        saveLoadRecord(true);
    }

    /**
     * Drops every level reference so the memory can be collected: scene state, sprites, map, cell
     * grid, sprite bank tables, back buffer, tile images, image cache, animations and the HUD bar
     * image.
     */
    private static void releaseLevel() {
        resetSceneState();
        hudFlags[3] = 0;
        emitterSprite = null;
        sprites = null;
        levelLayers = null;
        collisionLayers = null;
        mapData = null;
        pendingNodes.removeAllElements();
        pendingNodes.trimToSize();
        currentSprite = null;
        homeSprite = null;
        cellXs = null;
        cellYs = null;
        cellSprites = null;
        firstEntity = -1;
        visibleSprites = null;
        visibleNext = null;
        player = null;
        hero = null;
        frameCounter = 0;
        hudSprite = null;
        hudIconsSprite = null;
        bossObject = null;
        leader = null;
        anchorSprite = null;
        Sprite.frameModules = null;
        Sprite.frameFlags = null;
        Sprite.animOffsets = null;
        Sprite.modules = null;
        Sprite.frameRects = null;
        Sprite.headers = null;
        Sprite.frameOffsets = null;
        Sprite.animFrames = null;
        // A released level's boss must not keep its bar on the next level's HUD.
        Sprite.boss = null;
        backgroundImage = null;
        backgroundGraphics = null;
        tileLayers = null;
        tileFlipFlags = null;
        for (int i = 0; i < 2; i++) {
            tileImages[i] = null;
        }
        if (imageCache != null) {
            for (int i = 0; i < imageCache.length; i++) {
                imageCache[i] = null;
            }
            imageCache = null;
        }
        if (animations != null) {
            for (int i = 0; i < animations.length; i++) {
                if (animations[i] != null) {
                    animations[i].release();
                    animations[i] = null;
                }
            }
            animations = null;
        }
        bottomBarImage = null;
        hudGraphics = null;
        System.gc();
    }

    /**
     * Moves along the path chain. State 3 arms advanceRequested. When armed, the sprites chained
     * from the current node through params[6] are checked: any with status -1 loses the level, any
     * not at 1 keeps the path waiting, and if all are 1 the node fires events 1 and 2 and state 2
     * steps on at the next update, or the level is won when no next node exists.
     */
    private static void updateProgress() {
        if (sceneMode == 5) {
            return;
        }
        if (progressState == 3) {
            progressState = 0;
            advanceRequested = true;
            return;
        }
        if (progressState == 2) {
            // Stepping: the old node fires event 3, a looping background stops, nodes with
            // negative params[6] are passed over, the sprite named by params[7] is activated and
            // params[10] becomes the pending event.
            currentSprite = currentSprite.next;
            currentSprite.prev.fireEvent(3, currentSprite.prev.id);
            mirrorScene(false);
            if (currentSprite != null) {
                while (currentSprite.params[6] < 0) {
                    currentSprite = currentSprite.next;
                }
                if (currentSprite.params[7] >= 0) {
                    sprites[currentSprite.params[7]].activate(1, 0);
                }
                pendingEventId = currentSprite.params[10];
                progressState = 0;
                return;
            }
        } else if (advanceRequested) {
            advanceRequested = false;
            progressState = 2;
            for (short index = currentSprite.params[6]; index >= 0; index = sprites[index].params[6]) {
                int status;
                if ((status = sprites[index].status) == -1) {
                    endLevel(sprites[index], -1);
                    break;
                }
                if (status != 1) {
                    progressState = 0;
                }
            }
            if (progressState == 2) {
                if (currentSprite != homeSprite) {
                    currentSprite.fireEvent(1, currentSprite.id);
                    currentSprite.fireEvent(2, currentSprite.id);
                }
                if (currentSprite.next == null) {
                    endLevel(player, 1);
                    return;
                }
            }
            return;
        }
    }

    // result 1 means the level is won, -1 that it is lost
    public static void endLevel(Sprite sprite, int result) {
        // The mode 5 guard makes endLevel act only once per level. hudFlags[3] becomes 1 on a
        // win and 2 on a loss.
        if (sceneMode == 5) {
            return;
        }
        if (sprite != null) {
            // The camera pans over 4 ticks to centre the sprite that ended the level.
            startCameraPan(sprite.posX, sprite.posY, 4);
        }
        hudFlags[3] = result == 1 ? 1 : 2;
        progressState = result;
        stopSong(0);
        // Song 8 plays on a win outside altPlayerMode and song 9 on a loss.
        if (result == 1) {
            if (!altPlayerMode) {
                playSong(8);
            }
            if (altPlayerMode) {
                // In altPlayerMode a win goes straight to the results without the banner.
                recordLevelScore();
                releaseLevel();
                changeState(20);
                return;
            }
            setMode((byte) 5, 20);
            return;
        }
        if (result == -1) {
            playSong(9);
            setMode((byte) 5, 20);
        }
    }

    /**
     * Reads /c: a short count of level ids, the ids as shorts, then the sprite templates as an
     * unsigned-byte group count, each group an unsigned-byte length followed by shorts. levelCount
     * ends one below the id count. Read errors leave what was filled so far.
     */
    private static void loadLevelTable() {
        try {
            DataInputStream stream;
            levelCount = readTypedValue(stream = new DataInputStream(openResource("/c")), 1);
            levelIds = new short[levelCount];
            for (int i = 0; i < levelCount; i++) {
                levelIds[i] = (short) readTypedValue(stream, 1);
            }
            levelCount--;
            int groupCount;
            spriteTemplates = new short[groupCount = readTypedValue(stream, 3)][];
            for (int i = 0; i < groupCount; i++) {
                int size = readTypedValue(stream, 3);
                spriteTemplates[i] = new short[size];
                for (int j = 0; j < size; j++) {
                    spriteTemplates[i][j] = (short) readTypedValue(stream, 1);
                }
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Pauses play: a song from id 7 up is stopped and remembered for resuming, and the pause menu
     * opens on its first option.
     */
    private static void openPauseMenu() {
        menuSelection = 0;
        if (currentSongId >= 7) {
            resumeSongId = currentSongId;
            stopSong(0);
        }
        changeState(18);
    }

    // Limits the camera movement since the last frame to a few pixels per axis.
    public static void constrainCamera(boolean start) {
        // The limit is 2 pixels in altPlayerMode and 4 otherwise, so dx = 10 becomes +4 this
        // frame. A start call only arms easing; easing ends once both axes moved within the limit.
        int step = altPlayerMode ? 2 : 4;
        if (start && !cameraEasing) {
            cameraEasing = true;
        } else {
            int dx = cameraX - prevCameraX;
            int dy = cameraY - prevCameraY;
            if (Math.abs(dx) > step) {
                cameraX = (short) (prevCameraX + step * dx / Math.abs(dx));
            }
            if (Math.abs(dy) > step) {
                cameraY = (short) (prevCameraY + step * dy / Math.abs(dy));
            }
            if (Math.abs(dx) <= step && Math.abs(dy) <= step) {
                cameraEasing = false;
            }
        }
        prevCameraX = cameraX;
        prevCameraY = cameraY;
    }

    // Moves the camera by half its velocity, scaled so that no axis exceeds maxStep.
    private static void moveCamera(int maxStep) {
        // Example: delta (30, 8) with maxStep 10 halves to (15, 4); the longer axis is capped at
        // 10 and the other scaled to 10 * 4 / 15 = 2, so the camera moves (10, 2). A delta of 1 is
        // applied whole.
        int absDx = Math.abs(cameraDeltaX);
        int absDy = Math.abs(cameraDeltaY);
        int stepX = absDx > 1 ? absDx >> 1 : absDx;
        int stepY = absDy > 1 ? absDy >> 1 : absDy;
        if (stepX >= stepY) {
            if (stepX > maxStep) {
                stepY = maxStep * stepY / stepX;
                stepX = maxStep;
            }
        } else if (stepY > maxStep) {
            stepX = maxStep * stepX / stepY;
            stepY = maxStep;
        }
        cameraDeltaX = cameraDeltaX < 0 ? -stepX : stepX;
        cameraDeltaY = cameraDeltaY < 0 ? -stepY : stepY;
        cameraX += cameraDeltaX;
        cameraY += cameraDeltaY;
    }

/**
     * Moves the camera for this frame. The view is 132x142 pixels, so the
     * offsets 66 and 71 center the camera on a point.
     */
    private static void updateCamera() {
        // Priority: a cutscene actor, then an active pan, then the free-scrolling camera, then
        // framing the leader in Hero.mode 1, and otherwise following the hero. Limits and clamping
        // follow, and viewBounds is updated last.
        if (sceneActor != null && inCutscene || panTicks > 0) {
            if (sceneActor != null && inCutscene) {
                cameraX = (short) (sceneActor.posX - 66);
                cameraY = (short) (sceneActor.posY - 71);
            } else {
                if (panTicks >= 0) {
                    // Each pan tick adds its step to the camera, clamped to the map, until
                    // panTicks reaches 0.
                    panOffsetX += panStepX;
                    panOffsetY += panStepY;
                    panRemainingX -= panStepX;
                    panRemainingY -= panStepY;
                    panTicks--;
                    if (panTicks == 0) {
                        panStepX = panRemainingX / 2 << 1;
                        panStepY = panRemainingY / 2 << 1;
                    }
                }
                if (panOffsetX != 0) {
                    panOffsetX += cameraX;
                    panOffsetX = Math.min(maxCameraX, panOffsetX);
                    panOffsetX = Math.max(panOffsetX, 0);
                    cameraX = (short) panOffsetX;
                    panOffsetX = 0;
                }
                if (panOffsetY != 0) {
                    panOffsetY += cameraY;
                    panOffsetY = Math.min(maxCameraY, panOffsetY);
                    panOffsetY = Math.max(panOffsetY, 0);
                    cameraY = (short) panOffsetY;
                    panOffsetY = 0;
                }
            }
        } else if (freeCamera) {
            if (!scrollingBackground) {
                // Speeds approach their targets one step every few frames.
                if (cameraSpeedX < targetSpeedX) {
                    // Speeds change by 1 on frames divisible by cameraStepInterval + 3, and the
                    // camera moves on frames divisible by cameraStepInterval, or every frame at 0:
                    // with interval 2 speeds change every 5th frame and the camera moves every
                    // other one. prevCamera moves too, so constrainCamera does not undo the
                    // scroll.
                    if (frameCounter % (cameraStepInterval + 3) == 0) {
                        cameraSpeedX++;
                    }
                } else if (cameraSpeedX > targetSpeedX && frameCounter % (cameraStepInterval + 3) == 0) {
                    cameraSpeedX--;
                }
                if (cameraSpeedY < targetSpeedY) {
                    if (frameCounter % (cameraStepInterval + 3) == 0) {
                        cameraSpeedY++;
                    }
                } else if (cameraSpeedY > targetSpeedY && frameCounter % (cameraStepInterval + 3) == 0) {
                    cameraSpeedY--;
                }
                if (cameraStepInterval == 0 || frameCounter % cameraStepInterval == 0) {
                    cameraX += cameraSpeedX;
                    prevCameraX += cameraSpeedX;
                    cameraY += cameraSpeedY;
                    prevCameraY += cameraSpeedY;
                }
            }
        } else if (Hero.mode == 1) {
            if (Hero.lockedTarget != null) {
                // Mode 1 centres between the leader and the locked or current target: leader x 200
                // and target x 260 give (460 >> 1) - 66 = 164.
                cameraX = (short) ((leader.posX + hero.posX >> 1) - 66);
                cameraY = (short) ((leader.posY + hero.posY >> 1) - 71);
            } else if (Sprite.target != null) {
                cameraX = (short) ((leader.posX + Sprite.target.posX >> 1) - 66);
                cameraY = (short) ((leader.posY + Sprite.target.posY >> 1) - 71);
            } else {
                cameraX = (short) (leader.posX - 66);
                cameraY = (short) (leader.posY - 71);
            }
        } else {
            if (Hero.mode == 2) {
                // In Hero.mode 2 the target is posX - 6, which places the view 60 pixels further
                // toward positive x than centring would.
                cameraTargetX = (short) (hero.posX - 66 + 60);
            } else if (hero.action == 20) {
                cameraTargetX = (short) (hero.getHitbox(true)[0] - 66 + (hero.facing == -1 ? 0 : 11));
            } else if (hero.moveState == 0 && !snapCamera && Hero.lockedTarget == null) {
                if (Hero.companion != null) {
                    cameraTargetX = (short) ((hero.posX * 6 + Hero.companion.posX * 4) / 10 - 66);
                }
            } else {
                cameraTargetX = (short) (hero.posX - 66 + (hero.facing == -1 ? -3 : 11));
            }
            int height;
            // The lift is the hero's box height plus tileSize, at least 10.
            int lift = (height = hero.bounds[3] - hero.bounds[1] + tileSize) < 10 ? 10 : height;
            // While the hero jumps the vertical target keeps its last value.
            if (!hero.isJumping()) {
                if (Hero.mode == 2) {
                    cameraTargetY = (short) (hero.posY - lift - 71);
                } else if (Hero.companion != null) {
                    cameraTargetY = (short) ((hero.posY - lift + Hero.companion.posY) / 2 - 71);
                } else if (hero.isDucking()) {
                    cameraTargetY = (short) (hero.posY - 71);
                } else {
                    cameraTargetY = (short) (hero.posY - lift - 71);
                }
            }
            if (snapCamera) {
                cameraX = cameraTargetX;
                cameraY = cameraTargetY;
            } else {
                cameraDeltaX = cameraTargetX - cameraX;
                cameraDeltaY = cameraTargetY - cameraY;
                // Action 15 lets the camera move up to 18 pixels per frame instead of 10.
                if (!freeCamera && hero.action == 15) {
                    moveCamera(18);
                } else {
                    moveCamera(10);
                }
            }
        }
        // Outside cutscenes, params[11] and params[12] of boundsActor, when not negative, keep
        // cameraX within that many pixels left and right of centring the actor.
        if (boundsActor != null && (sceneActor == null || !inCutscene)) {
            short leftLimit;
            if ((leftLimit = boundsActor.params[11]) >= 0) {
                cameraX = (short) Math.max(cameraX, boundsActor.posX - 66 - leftLimit);
            }
            short rightLimit;
            if ((rightLimit = boundsActor.params[12]) >= 0) {
                cameraX = (short) Math.min(cameraX, boundsActor.posX - 66 + rightLimit);
            }
        }
        if (cameraEasing) {
            constrainCamera(false);
        }
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > maxCameraY && (sceneActor == null || !inCutscene)) {
            cameraY = maxCameraY;
        }
        viewBounds[0] = cameraX;
        viewBounds[1] = cameraY;
        viewBounds[2] = (short) (cameraX + 132);
        viewBounds[3] = (short) (cameraY + 142);
    }

    /**
     * Starts moving the camera so that the given point ends up centered after
     * the given number of frames.
     */
    private static void startCameraPan(int targetX, int targetY, int ticks) {
        if (progressState == -1) {
            return;
        }
        if (ticks > 0) {
            // Distances aim at centring the point, and steps are rounded toward zero to an even
            // number: 50 pixels over 4 ticks gives 50 / 4 / 2 << 1 = 12 per tick. With
            // progressState -1 no pan starts, and ticks of 0 or less change nothing.
            panRemainingX = targetX - cameraX - 66;
            panRemainingY = targetY - cameraY - 71;
            panTicks = ticks;
            panStepX = panRemainingX / panTicks / 2 << 1;
            panStepY = panRemainingY / panTicks / 2 << 1;
        }
    }

    /**
     * Draws play: the map, looping when scrollingBackground is set, the draw list, the target
     * arrow, the carry timer, the HUD, a border flash, the corner marker and the cutscene bars.
     * While paused (state 18) the scroll, carry timer and bars stand still.
     */
    private static void drawScene(Graphics graphics) {
        if (!scrollingBackground) {
            drawMap(graphics);
        } else if (targetSpeedX > 0) {
            if (gameState != 18) {
                scrollPosition += targetSpeedX;
            }
            if (scrollPosition >= scrollWrap) {
                scrollPosition = 0;
            }
            // The looping map is drawn from a temporary camera position scrollBase +
            // scrollPosition, then the real camera is restored for the sprites.
            short savedX = cameraX;
            cameraX = (short) (scrollBase + scrollPosition);
            drawMap(graphics);
            cameraX = savedX;
        } else {
            if (gameState != 18) {
                scrollPosition += targetSpeedY;
            }
            if (scrollPosition >= 142) {
                scrollPosition = 0;
            }
            short savedY = cameraY;
            cameraY = (short) (scrollBase - scrollPosition);
            drawMap(graphics);
            cameraY = savedY;
        }
        graphics.setClip(0, 16, 132, 142);
        // The draw list is a linked list through visibleNext that starts at firstEntity. A
        // negative index ends it.
        for (short index = firstEntity; index >= 0; index = visibleNext[index]) {
            visibleSprites[index].draw(graphics);
        }
        if (Hero.mode == 1) {
            drawTargetArrow(graphics, Hero.findNearest(leader, true), leader);
        }
        // The carry sprite's timer counts down once per frame outside pause; when it passes below
        // 0 the sprite named by its params[9] is activated with code 3.
        if (carrySprite != null && sceneMode != 5) {
            if ((carrySprite.flags & 0x800) != 0 && hudFlags[3] <= 0) {
                drawTimer(graphics, carrySprite.timer);
            }
            if (gameState != 18) {
                carrySprite.timer--;
            }
            if (carrySprite.timer < 0) {
                Sprite expired = carrySprite;
                carrySprite = null;
                if (expired.params[9] >= 0) {
                    sprites[expired.params[9]].activate(3, expired.id);
                }
            }
        }
        drawHud(graphics);
        if (flashTicks > 0) {
            graphics.setClip(0, 16, 132, 142);
            // Odd flash ticks draw a 2-pixel white frame round the play area.
            if ((flashTicks & 1) == 1) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 16, 132, 2);
                graphics.fillRect(0, 156, 132, 2);
                graphics.fillRect(0, 18, 2, 138);
                graphics.fillRect(130, 18, 2, 138);
            }
            if (flashTicks > 0) {
                flashTicks--;
            }
        }
        // The corner marker is hidden in pause and in scenes of type 2, 4 and 5.
        if (gameState != 18 && (sceneMode != 4 || sceneActor.params[9] != 2 && sceneActor.params[9] != 4 && sceneActor.params[9] != 5)) {
            hudSprite.setAnim(0, 0, cameraX + 132 - 5, cameraY + 142);
            hudSprite.draw(graphics, false);
        }
        if (letterboxDirection == 2 && gameState != 18) {
            letterboxHeight++;
            if (letterboxHeight >= 24) {
                letterboxHeight = 24;
                letterboxDirection = 0;
            }
        } else if (letterboxDirection == 1 && gameState != 18) {
            letterboxHeight--;
            if (letterboxHeight <= 0) {
                letterboxHeight = 0;
                letterboxDirection = 0;
            }
        }
        if (letterboxHeight > 0) {
            hudFlags[1] = 1;
            graphics.setClip(0, 0, 132, 176);
            graphics.setColor(0);
            // Bars scale 0..24 to 0..88 pixels, so at 24 they meet at the screen middle; height 6
            // gives 22-pixel bars.
            int barHeight = letterboxHeight * 88 / 24;
            graphics.fillRect(0, 0, 132, barHeight);
            graphics.fillRect(0, 176 - barHeight, 132, barHeight);
        }
    }

    /**
     * Draws the remaining time as minutes and seconds.
     */
    private static void drawTimer(Graphics graphics, int seconds) {
        // Writes minutes and seconds as two digits each with glyph 22 between them into
        // outputBuffer, so 125 seconds gives 02 and 05. Text 18 is also drawn on even frames while
        // the camera is not free.
        graphics.setClip(0, 0, 132, 176);
        int minutes = seconds / 60;
        int remainder = seconds % 60;
        digitPosition = 0;
        if (minutes < 10) {
            writeNumber(0);
        }
        writeNumber(minutes);
        addGlyph(22);
        if (remainder < 10) {
            writeNumber(0);
        }
        writeNumber(remainder);
        graphics.setColor(4339761);
        graphics.drawLine(timerFrameX[0] + 1, timerFrameY[0] - 1 + 9, timerFrameX[1] - 2, timerFrameY[1] - 1 + 9);
        graphics.drawLine(timerFrameX[0], timerFrameY[0] + 9, timerFrameX[3], timerFrameY[3] - 1 + 9);
        graphics.setColor(9733755);
        graphics.drawLine(timerFrameX[3] + 1, timerFrameY[3] + 9, timerFrameX[2] - 2, timerFrameY[2] + 9);
        graphics.drawLine(timerFrameX[1] - 1, timerFrameY[1] + 9, timerFrameX[2] - 1, timerFrameY[2] - 1 + 9);
        // The last two minutes blink.
        if (seconds > 120 || (frameCounter & 4) == 0) {
            drawTextLine(graphics, -2, 67, 26, 17, 1, 2);
        }
        if (!freeCamera && (frameCounter & 1) == 0) {
            drawTextLine(graphics, 18, 67, 36, 17, 1, 2);
        }
    }

    /**
     * Draws an arrow at the screen edge pointing from the origin towards the
     * target, unless the two are close together.
     */
    private static void drawTargetArrow(Graphics graphics, Sprite target, Sprite origin) {
        // Direction code 0 points toward smaller y and codes grow clockwise. Codes 0, 1 and 7
        // place the arrow at the top, 2 and 6 at mid height, 3 to 5 at the bottom; 1 to 3 at the
        // right, 0 and 4 centred, 5 to 7 at the left, 15 pixels in from the edge. Targets closer
        // than 10 get no arrow.
        if (target == null) {
            return;
        }
        int dx = target.posX - origin.posX;
        int dy = target.posY - origin.posY;
        if (approxLength(dx, dy) < 10) {
            return;
        }
        if (hudIconsSprite != null) {
            byte direction;
            int arrowY;
            if ((direction = computeDirectionCode(8, dx, dy)) != 0 && direction != 1 && direction != 7) {
                if (direction != 2 && direction != 6) {
                    arrowY = viewBounds[3] - 15;
                } else {
                    arrowY = viewBounds[1] + 88;
                }
            } else {
                arrowY = viewBounds[1] + 15;
            }
            int arrowX;
            if (direction != 1 && direction != 2 && direction != 3) {
                if (direction != 0 && direction != 4) {
                    arrowX = viewBounds[0] + 15;
                } else {
                    arrowX = viewBounds[0] + 66;
                }
            } else {
                arrowX = viewBounds[2] - 15;
            }
            hudIconsSprite.setAnim(direction, 0, arrowX, arrowY);
            hudIconsSprite.draw(graphics);
        }
    }

    /**
     * Draws a small triangle pointing up (0), down (1), left (2) or right (3).
     */
    private static void drawSmallArrow(Graphics graphics, int x, int y, int direction) {
        // Each arrow is four lines widening from a 1-pixel tip to 7 pixels, with the tip 2 pixels
        // from (x, y).
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(arrowColor);
        switch (direction) {
            case 0:
                graphics.drawLine(x, y - 2, x, y - 2);
                graphics.drawLine(x - 1, y - 1, x + 1, y - 1);
                graphics.drawLine(x - 2, y, x + 2, y);
                graphics.drawLine(x - 3, y + 1, x + 3, y + 1);
                return;
            case 1:
                graphics.drawLine(x, y + 2, x, y + 2);
                graphics.drawLine(x - 1, y + 1, x + 1, y + 1);
                graphics.drawLine(x - 2, y, x + 2, y);
                graphics.drawLine(x - 3, y - 1, x + 3, y - 1);
                return;
            case 2:
                graphics.drawLine(x + 1, y - 3, x + 1, y + 3);
                graphics.drawLine(x, y - 2, x, y + 2);
                graphics.drawLine(x - 1, y - 1, x - 1, y + 1);
                graphics.drawLine(x - 2, y, x - 2, y);
                break;
            case 3:
                graphics.drawLine(x - 1, y - 3, x - 1, y + 3);
                graphics.drawLine(x, y - 2, x, y + 2);
                graphics.drawLine(x + 1, y - 1, x + 1, y + 1);
                graphics.drawLine(x + 2, y, x + 2, y);
                return;
            default:
                break;
        }
    }

    /**
     * Draws the overlays: the notice, the boss bar, a black screen at the first cutscene tick, the
     * win or loss banner, the cutscene screens and captions, and on request the top and bottom HUD
     * strips.
     */
    private static void drawHud(Graphics graphics) {
        if (freeCamera) {
            if (hudFlags[0] >= 0) {
                // With a free camera the notice is drawn in the world at noticePosition with a
                // 1-pixel shadow, skipped on ticks divisible by 3.
                if (noticeTicks > 0) {
                    if (noticeTicks % 3 != 0) {
                        graphics.setClip(0, 16, 132, 142);
                        drawTextLine(graphics, hudFlags[0], noticePosition[0] - cameraX + 1, noticePosition[1] - cameraY + 16, 17, 0, 0);
                        drawTextLine(graphics, hudFlags[0], noticePosition[0] - cameraX, noticePosition[1] - cameraY + 16, 17, 0, 2);
                    }
                    noticeTicks--;
                } else {
                    hudFlags[0] = -1;
                }
            }
        } else if (hudFlags[0] >= 0) {
            if (noticeTicks > 0) {
                // Otherwise the notice goes into the HUD bar as a boxed message, notice 8 showing
                // text 17; when it runs out the default bar returns, except during a running
                // cutscene.
                drawHudBar(5, hudFlags[0] == 8 ? 17 : hudFlags[0]);
                noticeTicks--;
            } else {
                hudFlags[0] = -1;
                if (sceneMode != 4 || !inCutscene) {
                    drawHudBar(7, 0);
                }
            }
        }
        // Health bar of the current boss.
        if (Sprite.boss != null && (Sprite.boss.flags & 2) != 0) {
            int barLength;
            // The bar is 66 pixels at full health and keeps 1 pixel while alive: 30 of 90 gives 22
            // pixels, 29 of 90 gives 21 in the red colours, as 29 is under a third.
            if ((barLength = 66 * Sprite.boss.health / Sprite.boss.maxHealth) == 0 && Sprite.boss.health > 0) {
                barLength = 1;
            }
            int lowHealth = Sprite.boss.health < Sprite.boss.maxHealth / 3 ? 1 : 0;
            if (Sprite.boss.health == Sprite.boss.maxHealth) {
                shownBossHealth = Sprite.boss.health;
                healthFlashTicks = 0;
            } else if (shownBossHealth != Sprite.boss.health) {
                healthFlashTicks = 5;
                shownBossHealth = Sprite.boss.health;
            }
            graphics.setClip(0, 16, 132, 142);
            graphics.setColor(0);
            graphics.drawLine(33, 18, 99, 18);
            graphics.drawLine(33, 22, 99, 22);
            graphics.drawLine(32, 19, 32, 21);
            graphics.drawLine(100, 19, 100, 21);
            graphics.setColor(12105912);
            graphics.drawLine(33, 19, 99, 19);
            graphics.setColor(8684676);
            graphics.drawLine(33, 20, 99, 20);
            graphics.setColor(7039851);
            graphics.drawLine(33, 21, 99, 21);
            if (barLength > 0) {
                // A change starts 5 flash ticks, and the odd counts 5, 3 and 1 draw white.
                if (healthFlashTicks != 0 && (healthFlashTicks-- & 1) != 0) {
                    graphics.setColor(16777215);
                    graphics.drawLine(33, 19, 33 + barLength, 19);
                    graphics.drawLine(33, 20, 33 + barLength, 20);
                    graphics.drawLine(33, 21, 33 + barLength, 21);
                } else if (lowHealth != 0) {
                    graphics.setColor(16724787);
                    graphics.drawLine(33, 19, 33 + barLength, 19);
                    graphics.setColor(14680064);
                    graphics.drawLine(33, 20, 33 + barLength, 20);
                    graphics.setColor(11928323);
                    graphics.drawLine(33, 21, 33 + barLength, 21);
                } else {
                    graphics.setColor(8452372);
                    graphics.drawLine(33, 19, 33 + barLength, 19);
                    graphics.setColor(7334672);
                    graphics.drawLine(33, 20, 33 + barLength, 20);
                    graphics.setColor(3257859);
                    graphics.drawLine(33, 21, 33 + barLength, 21);
                }
            }
        }
        if (sceneTicks == 0 && inCutscene) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 132, 176);
            graphics.fillRect(0, 0, 132, 176);
        }
        if (hudFlags[3] > 0) {
            int bannerText = hudFlags[3] == 1 ? 36 : 35;
            graphics.setClip(0, 0, 132, 176);
            int bannerHeight;
            // The banner grows as bannerTimer falls: 5 pixels high at 20, 14 at 11, then 15. Its
            // text slides from x -66 at 20 through 0 at 10 to 66 at 0, where it stays.
            if (bannerTimer > 10) {
                bannerHeight = 25 - bannerTimer;
            } else {
                bannerHeight = 15;
            }
            int bannerTop = 88 - (bannerHeight >> 1);
            graphics.setColor(4802365);
            graphics.fillRect(0, bannerTop, 132, bannerHeight);
            graphics.setColor(14136637);
            graphics.drawLine(0, bannerTop - 1, 132, bannerTop - 1);
            graphics.drawLine(0, bannerTop + bannerHeight, 132, bannerTop + bannerHeight);
            graphics.setColor(0);
            graphics.drawLine(0, bannerTop - 2, 132, bannerTop - 2);
            graphics.drawLine(0, bannerTop + bannerHeight + 1, 132, bannerTop + bannerHeight + 1);
            if (bannerTimer < 25) {
                int textX;
                if (bannerTimer >= 0) {
                    textX = (20 - (bannerTimer << 1)) * 66 / 20;
                } else {
                    textX = 66;
                }
                int savedScroll = textScroll;
                textScroll = 0;
                drawTextBlock(graphics, bannerText, 0, textX - 64, 80, 128, 25, 3, 3, 4096, 1);
                textScroll = savedScroll;
            }
        }
        if (sceneMode == 4 && inCutscene) {
            int textId = -1;
            if (hudFlags[4] > 0) {
                textId = hudFlags[4];
            }
            // Scene types choose the layout: 4 shows text in a window with held-key scrolling, 5
            // shows end text and then the logo, other types but 2 show text between letterbox
            // bands, and type 2 shows typed captions.
            if (sceneActor == null || sceneActor.params[9] != 2) {
                if (sceneActor != null && sceneActor.params[9] == 4) {
                    graphics.setClip(0, 0, 132, 176);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 132, 37);
                    graphics.fillRect(0, 79, 132, 97);
                    titleMenu.paint(graphics, 0, 2, 10, 0);
                    graphics.setColor(11571203);
                    graphics.drawLine(0, 8, 132, 8);
                    graphics.drawLine(0, 22, 132, 22);
                    drawTextBlock(graphics, textId, 0, 16, 100, 100, 50, 8, 3, 4096, 0);
                    arrowColor = 11635200;
                    // Holding 4098 (KEY_NUM8 and code -60) scrolls 5 pixels per frame until the
                    // text end is inside the box; 65 scrolls back toward 0.
                    if (consumePressed(4098, false)) {
                        if (!scrollLocked) {
                            textScroll += 5;
                        }
                    } else if (consumePressed(65, false) && textScroll > 0) {
                        textScroll -= 5;
                    }
                    drawSoftKeys(graphics, -1, 31);
                    return;
                }
                if (sceneActor != null && sceneActor.params[9] == 5) {
                    graphics.setClip(0, 0, 132, 176);
                    graphics.setColor(0);
                    graphics.fillRect(0, 100, 132, 76);
                    graphics.fillRect(0, 0, 132, 16);
                    // Type 5 text scrolls one pixel per frame; once it has passed the box top, the
                    // logo moves up 2 pixels per frame while its y, kept in carryOffsetY, is above
                    // 127.
                    if (!fitsVertically) {
                        drawTextBlock(graphics, 1086, 0, 0, 110, 132, 56, 3, 17, 0, 0);
                        textScroll++;
                    } else {
                        if (carryOffsetY > 127) {
                            carryOffsetY -= 2;
                        }
                        graphics.setClip(0, 110, 132, 56);
                        logo.paint(graphics, 0, 22, carryOffsetY, 0);
                    }
                    drawSoftKeys(graphics, -1, 32);
                    return;
                }
                graphics.setClip(0, 0, 132, 176);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 132, 25);
                graphics.fillRect(0, 151, 132, 25);
                graphics.setColor(-14973696);
                graphics.drawLine(0, 23, 132, 23);
                graphics.drawLine(0, 151, 132, 151);
                if (sceneTicks > 10) {
                    drawTextLine(graphics, 34, 66, 5, 17, 0, 1);
                }
                drawTextBlock(graphics, textId, 0, 0, 151, 124, 25, 3, 3, 0, 1);
                return;
            }
            graphics.setClip(0, 0, 132, 176);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 132, 25);
            graphics.fillRect(0, 151, 132, 25);
            if (sceneTicks > 10) {
                drawTextLine(graphics, 34, 66, 156, 17, 0, 1);
            }
            // A new caption restarts the typewriter; -1 keeps the current caption.
            if (textId != -1 && currentTextId != textId) {
                typeTicks = 0;
                typedChars = 0;
            }
            if (textId == -1) {
                textId = currentTextId;
            } else {
                currentTextId = textId;
            }
            if (textId >= 0) {
                int textLength = 0;
                short[] offsets;
                // The caption length comes from the table its id selects, so the typewriter stops
                // one past its end.
                if ((textId & 0x8400) != 0) {
                    offsets = extTextOffsets;
                    textId &= 0x3ff;
                } else {
                    offsets = textOffsets;
                }
                if (offsets != null) {
                    textLength = offsets[textId + 1] - offsets[textId];
                }
                // Reveals the text one character per frame.
                if (typedChars <= textLength && gameState != 18 && ++typeTicks % 1 == 0) {
                    typedChars++;
                    if (typedChars == 0) {
                        currentTextId = -1;
                    }
                }
                // A negative count shows the whole caption, up to the 400-byte cap.
                int visibleChars = typedChars;
                if (typedChars < 0) {
                    visibleChars = 400;
                }
                if (currentTextId != -1) {
                    // Drawn twice, one pixel apart, for a style 3 shadow under style 0 text.
                    drawWrappedText(graphics, currentTextId, 0, 6, 29, 110, 20, 1, 20, 0, 3, visibleChars);
                    drawWrappedText(graphics, currentTextId, 0, 5, 28, 110, 20, 1, 20, 0, 0, visibleChars);
                    return;
                }
            }
        } else if (hudFlags[1] > 0) {
            // The HUD strips are redrawn only while hudFlags[1] is set: the top strip gets the
            // title effect, loaded here if missing, and the bottom strip the HUD bar image; the
            // flag is then cleared.
            graphics.setClip(0, 0, 132, 16);
            try {
                if (titleMenu == null) {
                    DataInputStream stream = new DataInputStream(openResource("/title.gli"));
                    titleMenu = new Effect();
                    titleMenu.load(stream);
                    titleMenu.buildImages(0, 0);
                    titleMenu.imageData = null;
                    stream.close();
                }
            } catch (Exception ignored) {}
            graphics.setColor(0);
            graphics.fillRect(0, 0, 132, 16);
            titleMenu.paint(graphics, 0, 2, 3, 0);
            graphics.setColor(11571203);
            graphics.drawLine(0, 0, 132, 0);
            graphics.drawLine(0, 15, 132, 15);
            graphics.setClip(0, 158, 132, 18);
            graphics.drawImage(bottomBarImage, 0, 158, Graphics.LEFT | Graphics.TOP);
            hudFlags[1] = 0;
        }
    }

    /**
     * Draws the labels of the left and right soft keys; they sit higher while
     * a dialog is open.
     */
    private static void drawSoftKeys(Graphics graphics, int leftLabel, int rightLabel) {
        // Labels are text ids and -1 draws nothing. Alignment 20 anchors left and 24 right, using
        // the Graphics anchor bits.
        int top = 164;
        if (promptText >= 0) {
            top = 107;
        }
        graphics.setClip(0, top, 132, 176 - top);
        drawTextLine(graphics, leftLabel, 5, top, 20, 0, 0);
        drawTextLine(graphics, rightLabel, 127, top, 24, 0, 0);
    }

// textRef -1 is empty, -2 is the output buffer, refs with 0x8400 set index the extended text table
	private static int measureText(int textRef, int style) {
		// Width in pixels of a text entry up to its -1 terminator or 400 bytes; -2 measures
		// outputBuffer from its start.
		if (textRef == -1) {
			return 0;
		}

		byte[] data;
		short[] offsets = null;
		int start = 0;
		int end = 400;

		if (textRef == -2) {
			data = outputBuffer;
		} else if ((textRef & 0x8400) != 0) {
			data = extTextData;
			offsets = extTextOffsets;
			textRef &= 0x3ff;
		} else {
			data = textData;
			offsets = textOffsets;
		}

		if (offsets != null) {
			start += offsets[textRef];
			end += offsets[textRef];
		}

		int width = 0;
		for (int i = start; i < end && data[i] != -1; ++i) {
			width += charWidth(data[i], style);
		}
		return width;
	}

	/**
	 * Counts the lines drawWrappedText would make for maxWidth with the same break rules: -2
	 * forces a break, 39 takes no width, 63 marks where a line may be split, and a 63 just before
	 * 36 breaks early when the pair would not fit. With flags bit 2 a plain first pass over forced
	 * breaks and overflows adds to the count.
	 */
	private static int countWrappedLines(int textRef, int maxWidth, int flags, int style) {
		if (textRef == -1) {
			scrollLocked = true;
			fitsVertically = true;
			return 0;
		}

		byte[] data;
		short[] offsets;
		int index = textRef;

		if ((textRef & 0x8400) != 0) {
			data = extTextData;
			offsets = extTextOffsets;
			index = textRef & 0x3ff;
			if (gameState == 8) {
				data = altTextData;
				offsets = altTextOffsets;
			}
		} else {
			data = textData;
			offsets = textOffsets;
		}

		short start = offsets[index];
		int end = offsets[index + 1];
		int len = end - 1 - start;
		int lineCount = 0;
		int width = 0;
		int splitPos = 0;
		int lineStart = 0;

		if ((flags & 2) != 0) {
			for (int i = 0; i <= len; ++i) {
				byte c = data[start + i];
				if (c == -2) {
					++lineCount;
					width = 0;
				} else if (c != 39) {
					width += charWidth(c, style);
				}

				if (width >= maxWidth) {
					++lineCount;
					width = 0;
				}
			}
			width = 0;
		}

		for (int i = 0; i <= len; ++i) {
			byte c = data[start + i];
			boolean wrap = false;
			if (c == 63) {
				byte next = data[start + i + 1];
				if (next == 36 && width + charWidth(next, style) + charWidth((byte) 63, style) > maxWidth) {
					wrap = true;
				} else {
					splitPos = i;
				}
			}

			if (c == -2) {
				wrap = true;
				splitPos = i;
			} else if (c == 39) {
				++lineStart;
			} else {
				width += charWidth(c, style);
			}

			if (width >= maxWidth) {
				wrap = true;
			}

			if (!wrap && c == -1) {
				wrap = true;
				splitPos = i + 1;
			}

			if (wrap) {
				// With no split point since the line start, the line is cut at the current
				// character.
				if (splitPos < lineStart) {
					splitPos = i;
				}

				++lineCount;
				width = 0;
				i = splitPos;
				lineStart = splitPos + 1;
			}
		}
		return lineCount;
	}

	/**
	 * Draws a whole text entry wrapped into the clip box; the entry length comes from the table
	 * the id selects, block 1 while in the links menu.
	 */
	private static void drawTextBlock(Graphics graphics, int textRef, int x, int clipX, int clipY, int clipW,
			int clipH, int lineGap, int align, int fontFlags, int highlight) {
		if (textRef == -1) {
			scrollLocked = true;
			fitsVertically = true;
			return;
		}

		short[] offsets;
		int index = textRef;
		if ((textRef & 0x8400) != 0) {
			offsets = extTextOffsets;
			index = textRef & 0x3ff;
			if (gameState == 8) {
				offsets = altTextOffsets;
			}
		} else {
			offsets = textOffsets;
		}

		short start = offsets[index];
		int end = offsets[index + 1];

		drawWrappedText(graphics, textRef, x, clipX, clipY, clipW, clipH, lineGap, align, fontFlags, highlight,
				end - 1 - start);
	}

	/**
	 * Draws up to len characters of a text entry, wrapped to clipW, clipped to the box and shifted
	 * up by textScroll. align uses Graphics anchor bits: HCENTER (1) and RIGHT (8) set each line's
	 * x origin and VCENTER (2) centres the block. A line starting below the box ends the drawing
	 * early; lines above the box are counted but not drawn.
	 */
	private static void drawWrappedText(Graphics graphics, int textRef, int x, int clipX, int clipY, int clipW, int clipH, int lineGap,
			int align, int fontFlags, int highlight, int len) {
		if (textRef == -1) {
			scrollLocked = true;
			fitsVertically = true;
			return;
		}

		byte[] data;
		short[] offsets;
		int index = textRef;

		if ((textRef & 0x8400) != 0) {
			data = extTextData;
			offsets = extTextOffsets;
			index = textRef & 0x3ff;
			if (gameState == 8) {
				data = altTextData;
				offsets = altTextOffsets;
			}
		} else {
			data = textData;
			offsets = textOffsets;
		}

		short start = offsets[index];
		int end = offsets[index + 1];
		int lastIndex = end - 1 - start;
		int currentY = clipY;
		int regionHeight = clipH;
		graphics.setClip(clipX, clipY, clipW, clipH);
		// clipY and clipH are widened by textScroll for scrolling, while currentY and
		// regionHeight keep the box for the visibility tests.
		clipY -= textScroll;
		clipH += textScroll;
		int width = 0;
		int lineStart = 0;
		int splitPos = 0;
		int lineIndex = 0;
		int offsetX = 0;
		int paddingTop = 0;
		// Lines are 10 pixels high with font flag 1 and 7 otherwise.
		int lineHeight = (fontFlags & 1) != 0 ? 10 : 7;

		if ((align & 1) != 0) {
			offsetX = clipW >> 1;
		} else if ((align & 8) != 0) {
			offsetX = clipW;
		}

		int drawY = 0;
		if ((align & 2) != 0) {
			// count lines first to centre the block vertically
			int lineCount = 0;
			for (int i = 0; i <= lastIndex; ++i) {
				byte c = data[start + i];
				if (c == 63) {
					splitPos = i;
				}

				if (c == -2) {
					++lineCount;
					width = 0;
					splitPos = i;
					lineStart = i + 1;
				} else if (c != 39) {
					width += charWidth(c, fontFlags);
				}

				if (width >= clipW) {
					++lineCount;
					width = 0;
					// with no break since the line start the line ends here, as when it is drawn
					if (splitPos < lineStart) {
						splitPos = i;
					}
					// the loop's ++i resumes after the split, as the drawing loop does
					i = splitPos;
					lineStart = splitPos + 1;
				}
			}
			// Example: a 44-pixel box, 2 lines of 7 pixels and a gap of 2 give (44 - (14 + 2)) >>
			// 1 = 14, then 10 after the small-font correction.
			paddingTop = clipH - (lineHeight * (lineCount + 1) + lineCount * lineGap) >> 1;
			if ((fontFlags & 1) == 0) {
				paddingTop -= 4;
			}
			width = 0;
			splitPos = 0;
			lineStart = 0;
		}

		for (int i = 0; i <= lastIndex; ++i) {
			byte c = data[start + i];
			boolean wrap = false;
			if (c == 63) {
				byte next = data[start + i + 1];
				if (next == 36 && width + charWidth(next, fontFlags) + charWidth((byte) 63, fontFlags) > clipW) {
					wrap = true;
				} else {
					splitPos = i;
				}
			}

			if (c == -2) {
				wrap = true;
				splitPos = i;
			} else if (c == 39) {
				// Byte 39 toggles the highlight style for what follows and takes no width.
				highlight = highlight == 0 ? 1 : 0;
				++lineStart;
			} else {
				width += charWidth(c, fontFlags);
			}

			if (width >= clipW) {
				wrap = true;
			}

			if (!wrap && c == -1) {
				wrap = true;
				splitPos = i + 1;
			}

			if (wrap) {
				if (splitPos < lineStart) {
					splitPos = i;
				}

				drawY = x + clipY + paddingTop + lineIndex * (lineHeight + lineGap);
				if (drawY > currentY + regionHeight) {
					scrollLocked = false;
					fitsVertically = false;
					return;
				}

				// A line at least partly in the box is drawn, cut at len so the typewriter shows
				// only revealed characters.
				if (drawY + lineHeight >= currentY && lineStart <= len) {
					int endIndex = splitPos > len ? len : splitPos;
					drawStyledText(graphics, textRef, lineStart, endIndex, clipX + offsetX, drawY, align, fontFlags,
							highlight);
				}

				lineStart = splitPos + 1;
				i = splitPos;
				width = 0;
				++lineIndex;
			}
		}
		// scrollLocked means the last line ends inside the box; fitsVertically means it ends above
		// the box top.
		scrollLocked = drawY + lineHeight < currentY + regionHeight;
		fitsVertically = drawY + lineHeight < currentY;
	}

	/**
	 * Width of one character in pixels including the glyph gap; glyph 63 and codes outside 0..126
	 * count as 4.
	 */
	private static int charWidth(byte c, int fontFlags) {
		int spacing = 1;
		Effect font;
		if ((fontFlags & 4096) != 0) {
			// Bit 4096 selects fonts[1] with no gap between glyphs, otherwise fonts[0] with a
			// 1-pixel gap.
			font = fonts[1];
			spacing = 0;
		} else {
			font = fonts[0];
		}

		int glyph;
		if ((glyph = decodeGlyph(c, fontFlags)) >= 0 && glyph < 127 && glyph != 63) {
			return font.glyphWidth(glyph) + spacing;
		}
		return 4;
	}

	// strips the style bits from a text byte into tagStyle and returns the glyph index
	private static int decodeGlyph(byte c, int fontFlags) {
		// Bytes with either top bit set carry a style in bits 5-7 and keep 5 glyph bits, or 6 for
		// bytes 248 and 228: byte 0xA3 gives tagStyle 5 and glyph 3. With font flag 1, glyphs
		// below 36 move up by 68.
		if ((c & 192) != 0) {
			tagStyle = (c & 224) >> 5;
			if ((c & 255) != 248 && (c & 255) != 228) {
				c &= 31;
			} else {
				c &= 63;
			}
		} else {
			tagStyle = 0;
		}

		if (c < 36 && (fontFlags & 1) != 0) {
			return c + 68;
		}
		return c;
	}

	/**
	 * Appends the decimal digits of a non-negative value as glyphs 26 + digit and ends the buffer
	 * with -1: 305 gives glyphs 29, 26, 31 and moves digitPosition by 3.
	 */
	private static void writeNumber(int value) {
		int pos = 12;
		while (value >= 10) {
			digitBuffer[--pos] = (byte) (value % 10 + 26);
			value /= 10;
		}
		digitBuffer[--pos] = (byte) (value + 26);
		System.arraycopy(digitBuffer, pos, outputBuffer, digitPosition, 12 - pos);
		digitPosition += 12 - pos;
		outputBuffer[digitPosition] = -1;
	}

	/**
	 * Appends a text entry to outputBuffer; digitPosition lands on the copied -1 terminator, so
	 * the next append or glyph overwrites it.
	 */
	private static void appendString(int textRef) {
		int length = 0;
		if ((textRef & 0x8400) != 0) {
			int index = textRef & 1023;
			length = extTextOffsets[index + 1] - extTextOffsets[index];
			System.arraycopy(extTextData, extTextOffsets[index], outputBuffer, digitPosition, length);
		} else {
			length = textOffsets[textRef + 1] - textOffsets[textRef];
			System.arraycopy(textData, textOffsets[textRef], outputBuffer, digitPosition, length);
		}
		digitPosition += length - 1;
	}

	/**
	 * Draws a whole entry on one line, up to 400 bytes, without wrapping.
	 */
	private static int drawTextLine(Graphics graphics, int textRef, int x, int y, int align, int fontFlags,
			int style) {
		return drawStyledText(graphics, textRef, 0, 400, x, y, align, fontFlags, style);
	}

	/**
	 * Draws bytes from..to of an entry, or of outputBuffer for -2, starting at x with HCENTER or
	 * RIGHT alignment, and returns the x after the last glyph plus the gap. Style tags add mark
	 * glyphs from markBase: tag 7 on glyphs 2 or 70 puts mark markBase + 3 below, tag 7 on other
	 * glyphs draws the glyph lower in mode 3, and other tags draw mark markBase + tag - 2 above.
	 */
	private static int drawStyledText(Graphics graphics, int textRef, int from, int to, int x, int y, int align,
			int fontFlags, int style) {
		if (textRef == -1) {
			return x;
		}

		byte[] data;
		short[] offsets = null;

		if (textRef == -2) {
			data = outputBuffer;
			to = 400;
		} else if ((textRef & 0x8400) != 0) {
			data = extTextData;
			offsets = extTextOffsets;
			textRef &= 0x3ff;
			if (gameState == 8) {
				data = altTextData;
				offsets = altTextOffsets;
			}
		} else {
			data = textData;
			offsets = textOffsets;
		}

		if (offsets != null) {
			from += offsets[textRef];
			to += offsets[textRef];
		}

		if (data == null) {
			return x;
		}

		int spacing = 1;
		Effect font;
		if ((fontFlags & 4096) != 0) {
			font = fonts[1];
			spacing = 0;
		} else {
			font = fonts[0];
		}

		int specialDx;
		int specialDy;
		int specialOffX;
		int specialOffY;
		int markBase;
		if ((fontFlags & 1) != 0) {
			if ((fontFlags & 4096) != 0) {
				specialDx = 1;
				specialDy = -3;
				specialOffX = 0;
				specialOffY = 1;
			} else {
				specialDx = 1;
				specialDy = -1;
				specialOffX = 0;
				specialOffY = 1;
			}
			markBase = 110;
		} else {
			if ((fontFlags & 4096) != 0) {
				specialDx = 1;
				specialDy = -3;
				specialOffX = -1;
				specialOffY = 2;
			} else {
				specialDx = 0;
				specialDy = 2;
				specialOffX = 0;
				specialOffY = 1;
			}
			markBase = 104;
		}

		int cursorX = x;
		if ((align & 9) != 0) {
			int textWidth = 0;
			for (int i = from; i < to && data[i] != -1; ++i) {
				textWidth += charWidth(data[i], fontFlags);
			}
			if ((align & 1) != 0) {
				// Centred text moves left by half its width, rounded up.
				cursorX -= textWidth + 1 >> 1;
			} else {
				cursorX -= textWidth;
			}
		}

		// style selects the font palette for the whole line.
		font.setPalette(style);
		for (int i = from; i < to && data[i] != -1; ++i) {
			int glyph;
			if ((glyph = decodeGlyph(data[i], fontFlags)) < 0 || glyph >= font.glyphCount || glyph == 63) {
				cursorX += 4;
			} else if (tagStyle == 7) {
				if (glyph == 2 || glyph == 70) {
					int glyphHeight = (fontFlags & 1) != 0 ? 10 : 7;
					font.paint(graphics, glyph, cursorX, y, 0);
					font.paint(graphics, markBase + 3, cursorX + specialDx + specialOffX, y + specialDy + specialOffY + glyphHeight, 0);
					cursorX += font.glyphWidth(glyph) + spacing;
				} else {
					int shiftY;
					if ((fontFlags & 4096) != 0) {
						shiftY = 0;
					} else {
						shiftY = 4;
					}
					tagStyle = 0;
					font.paint(graphics, glyph, cursorX, y + shiftY, 3);
					cursorX += font.glyphWidth(glyph) + spacing;
				}
			} else {
				font.paint(graphics, glyph, cursorX, y, 0);
				if (tagStyle > 0) {
					tagStyle -= 2;
					font.paint(graphics, markBase + tagStyle, cursorX + specialDx, y + specialDy, 0);
				}
				cursorX += font.glyphWidth(glyph) + spacing;
			}
		}
		return cursorX + spacing;
	}

	/**
	 * Draws a 4-pixel-thick bar: the filled part first, from the left or from the bottom, then a
	 * grey outline of the full length.
	 */
	public static void drawBar(Graphics graphics, int x, int y, int length, int filled, int color, int horizontal) {
		graphics.setClip(0, 16, 132, 142);
		graphics.setColor(color);
		if (horizontal == 0) {
			graphics.fillRect(x, y, filled, 4);
		} else {
			graphics.fillRect(x, y + length - filled, 4, filled);
		}
		graphics.setColor(-7829368);
		if (horizontal == 0) {
			graphics.drawRect(x, y, length, 4);
		} else {
			graphics.drawRect(x, y, 4, length);
		}
	}

	/**
	 * High-score page for shownDifficulty: 11 rows of place, score and rank + 1 star icons, then
	 * the rating line.
	 */
	private static void drawHighScores(Graphics graphics) {
		paintMenuScreen(graphics, -1);

		arrowColor = 11184810;

		// The side arrows sway 0..3 pixels with tickCount.
		drawSmallArrow(graphics, 30 + tickCount % 4, 31, 2);
		drawSmallArrow(graphics, 102 - tickCount % 4, 31, 3);

		// 1056 has bit 0x400 set, so it names extended entry 32 + shownDifficulty.
		drawTextLine(graphics, 1056 + shownDifficulty, 66, 28, 17, 4096, 0);
		drawStripes(graphics, 40, 0);
		for (int i = 0; i < 11; ++i) {
			digitPosition = 0;
			writeNumber(i + 1);
			drawTextLine(graphics, -2, 22, 38 + 8 * (i + 1), 20, 0, 0);

			digitPosition = 0;
			writeNumber(highScores[i + shownDifficulty * 11] & 65535);
			drawTextLine(graphics, -2, 70, 38 + 8 * (i + 1), 24, 0, 0);

			byte stars = highRanks[i + shownDifficulty * 11];
			graphics.setClip(0, 0, 132, 176);
			for (int star = stars + 1; star > 0; --star) {
				starIcons.paint(graphics, 0, 126 - star * 7, 38 + 8 * (i + 1) + 4, 0);
			}
		}

		// The rating line is text 1075, glyph 63 as a 4-pixel gap, then the rating text from
		// calcRating.
		digitPosition = 0;
		appendString(1075);
		outputBuffer[digitPosition++] = 63;
		appendString(calcRating(shownDifficulty));
		drawTextLine(graphics, -2, 66, 140, 17, 0, 0);
		drawSoftKeys(graphics, 3, -1);
	}

	/**
	 * Result screen: level number and name, five labels, then values revealed as frameCounter
	 * grows.
	 */
	private static void drawResultScreen(Graphics graphics) {
		paintMenuScreen(graphics, -1);

		// While promptText is not -1 only the menu is drawn and frameCounter is decremented.
		if (promptText != -1) {
			--frameCounter;
			return;
		}

		digitPosition = 0;
		writeNumber(currentLevel + 1);
		// Level names are extended entries from 0 on, since 1024 is 0x400.
		appendString(1024 + currentLevel);
		drawTextLine(graphics, -2, 66, 30, 17, 4096, 0);
		drawTextLine(graphics, 1067, 66, 45, 17, 4096, 1);

		drawTextLine(graphics, 1069, 10, 57, 20, 0, 0);
		drawTextLine(graphics, 1070, 10, 67, 20, 0, 0);
		drawTextLine(graphics, 1071, 10, 77, 20, 0, 0);
		drawTextLine(graphics, 1072, 10, 100, 20, 0, 0);
		drawTextLine(graphics, 1073, 10, 112, 20, 0, 0);

		// values appear one after another as the frame counter grows
		if (frameCounter > 5) {
			digitPosition = 0;
			writeNumber(baseScore);
			drawTextLine(graphics, -2, 125, 57, 24, 0, 0);
		}
		if (frameCounter > 10) {
			digitPosition = 0;
			writeNumber(itemScore);
			drawTextLine(graphics, -2, 125, 67, 24, 0, 0);
		}
		if (frameCounter > 15) {
			digitPosition = 0;
			writeNumber(healthScore);
			drawTextLine(graphics, -2, 125, 77, 24, 0, 0);
		}
		if (frameCounter > 20) {
			digitPosition = 0;
			writeNumber(totalScore);
			drawTextLine(graphics, -2, 125, 100, 24, 0, 0);
		}

		graphics.setClip(0, 0, 132, 176);
		if (frameCounter > 25) {
			// Rank 0..4 shows 1..5 stars.
			for (int i = rank + 1; i > 0; --i) {
				starIcons.paint(graphics, 0, 125 - i * 7, 116, 0);
			}
		}

		drawStripes(graphics, 95, 0);
		if (frameCounter > 30) {
			if (newRecord && (frameCounter & 1) == 1) {
				drawTextLine(graphics, 1074, 66, 123, 17, 0, 2);
			}

			digitPosition = 0;
			appendString(1075);
			outputBuffer[digitPosition++] = 63;
			appendString(calcRating(difficulty));
			drawTextLine(graphics, -2, 66, 135, 17, 0, 0);
		}

		int barMode = 3;
		// The page before levelCount gets bar mode -1.
		if (currentLevel == levelCount - 1) {
			barMode = -1;
		}

		if (frameCounter > 30) {
			drawSoftKeys(graphics, barMode, 31);
		} else {
			drawSoftKeys(graphics, barMode, -1);
		}
	}

	// draws the colour bands left to right, then mirrored
	private static void drawStripes(Graphics graphics, int y, int startX) {
		int cursorX = startX;
		graphics.setClip(0, 0, 132, 176);
		for (int i = 0; i < bandColors.length; ++i) {
			graphics.setColor(bandColors[i]);
			graphics.drawLine(cursorX, y, cursorX + bandWidths[i] - 1, y);
			cursorX += bandWidths[i];
		}
		for (int i = bandColors.length - 1; i >= 0; --i) {
			graphics.setColor(bandColors[i]);
			graphics.drawLine(cursorX, y, cursorX + bandWidths[i] - 1, y);
			cursorX += bandWidths[i];
		}
	}

	/**
	 * Opens a packaged resource through Class.getResourceAsStream on String's class, so the path
	 * must start with /.
	 */
	private static InputStream openResource(String path) {
		return path.getClass().getResourceAsStream(path);
	}

	/**
	 * Returns null when the image cannot be created.
	 */
	private static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Fills a gradient tied to screen rows when drawn from row 0: colorTop at y 0, blending to
	 * colorBottom at row 88 and back toward colorTop at 176. With colorTop 0 and colorBottom 0xFA,
	 * blue is 125 at rows 44 and 132. The area is cut to the 132x176 screen.
	 */
	private static void fillGradient(Graphics graphics, int x, int y, int width, int height, int colorTop, int colorBottom) {
		int r1 = colorTop >> 16;
		int g1 = colorTop >> 8 & 255;
		int b1 = colorTop & 255;
		int r2 = colorBottom >> 16;
		int g2 = colorBottom >> 8 & 255;
		int b2 = colorBottom & 255;
		if (y + height > 176) {
			height = 176 - y;
		}

		if (x + width > 132) {
			width = 132 - x;
		}

		int dr = r2 - r1;
		int dg = g2 - g1;
		int db = b2 - b1;
		int r = r1;
		int g = g1;
		int b = b1;
		int step = 0;

		for (int i = y; i < y + height; ++i) {
			if (i < 88) {
				step = i;
			} else if (i == 88) {
				r = r2;
				g = g2;
				b = b2;
				step = 0;
			} else {
				step = 88 - i;
			}

			int cr = r + dr * step / 88;
			int cg = g + dg * step / 88;
			int cb = b + db * step / 88;
			graphics.setColor(cr, cg, cb);

			graphics.drawLine(x, i, x + width, i);
		}
	}

	/**
	 * Cohen-Sutherland region bits with y growing downward: 1 below, 2 above, 4 right, 8 left of
	 * the box.
	 */
	private static int computeOutcode(int x, int y, int left, int top, int right, int bottom) {
		int code = 0;
		if (y > bottom) {
			code = 1;
		}

		if (y < top) {
			code |= 2;
		}

		if (x > right) {
			code |= 4;
		}

		if (x < left) {
			code |= 8;
		}

		return code;
	}

	/**
	 * Clips the segment to the box by moving an outside end onto the crossed edge until both ends
	 * are inside or share an outside side. Returns whether any part is inside; out receives the
	 * clipped first point.
	 */
	public static boolean clipLine(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom, int[] out) {
		int outcode0 = computeOutcode(x1, y1, left, top, right, bottom);
		int outcode1 = computeOutcode(x2, y2, left, top, right, bottom);
		int x = 0;
		int y = 0;
		int outcode2;
		while (true) {
			if ((outcode0 | outcode1) == 0) {
				if (out != null) {
					out[0] = x1;
					out[1] = y1;
				}
				return true;
			}

			if ((outcode0 & outcode1) != 0) {
				return false;
			}

			if (((outcode2 = outcode0 != 0 ? outcode0 : outcode1) & 1) != 0) {
				x = x1 + (x2 - x1) * (bottom - y1) / (y2 - y1);
				y = bottom;
			} else if ((outcode2 & 2) != 0) {
				x = x1 + (x2 - x1) * (top - y1) / (y2 - y1);
				y = top;
			} else if ((outcode2 & 4) != 0) {
				y = y1 + (y2 - y1) * (right - x1) / (x2 - x1);
				x = right;
			} else if ((outcode2 & 8) != 0) {
				y = y1 + (y2 - y1) * (left - x1) / (x2 - x1);
				x = left;
			}

			if (outcode2 == outcode0) {
				x1 = x;
				y1 = y;
				outcode0 = computeOutcode(x1, y1, left, top, right, bottom);
			} else {
				x2 = x;
				y2 = y;
				outcode1 = computeOutcode(x2, y2, left, top, right, bottom);
			}
		}
	}

	// walks the line in 4.12 fixed point and stops at the first cell whose mask value matches
	public static boolean stepLine(int x1, int y1, int x2, int y2, int threshold, int flags, int[] out) {
		// Flag 128 switches from mask above threshold to mask equal to threshold. The probe count
		// is twice the longer span in tiles plus one: (0,0) to (40,0) with tileSize 8 takes 11
		// probes of 40 * 4096 / 11 each. The first probe uses mask 15, later ones the given flags.
		// On a hit out holds the probe point in pixels, otherwise the end point.
		int mode = (flags & 128) != 0 ? 1 : 0;
		flags &= ~128;
		deltaX = x2 - x1;
		deltaY = y2 - y1;
		int steps = Math.max(Math.abs(deltaX) / tileSize, Math.abs(deltaY) / tileSize);
		steps <<= 1;
		int x = x1 << 12;
		int y = y1 << 12;
		++steps;
		out[0] = x;
		out[1] = y;
		int xi = (deltaX << 12) / steps;
		int yi = (deltaY << 12) / steps;
		int nextX = x + xi;
		int nextY = y + yi;
		out[0] += xi;
		out[1] += yi;
		byte matchedMask;
		if ((((matchedMask = getMaskValue(nextX >> 12, nextY >> 12, true, 15)) > threshold && mode == 0) || mode != 0 && matchedMask == threshold)) {
			out[0] >>= 12;
			out[1] >>= 12;
			return true;
		}
		for (int i = 0; i < steps - 1; ++i) {
			nextX += xi;
			nextY += yi;
			out[0] += xi;
			out[1] += yi;
			if (((matchedMask = getMaskValue(nextX >> 12, nextY >> 12, true, flags)) > threshold && mode == 0) || mode != 0 && matchedMask == threshold) {
				out[0] >>= 12;
				out[1] >>= 12;
				return true;
			}
		}
		out[0] = x2;
		out[1] = y2;
		return false;
	}

// Collision
    public static boolean containsPoint(short[] objRect, int x, int y) {
        // Edges are inclusive; rectangles are left, top, right, bottom.
        if (x < objRect[0]) {
            return false;
        }
        if (x > objRect[2]) {
            return false;
        }
        if (y < objRect[1]) {
            return false;
        }
        if (y > objRect[3]) {
            return false;
        }
        return true;
    }

    /**
     * Rectangles that only touch count as overlapping.
     */
    public static boolean rectsOverlap(short[] a, short[] b) {
        if (a[2] < b[0]) {
            return false;
        }
        if (a[0] > b[2]) {
            return false;
        }
        if (a[3] < b[1]) {
            return false;
        }
        if (a[1] > b[3]) {
            return false;
        }
        return true;
    }

    // Returns a 0-based direction code for the line (dx, dy), quantized into 8 or 16 directions.
    public static byte computeDirectionCode(int bits, int dx, int dy) {
        // Code 0 points toward smaller y and codes grow clockwise, so 2 points toward larger x.
        // ratio is |dy| / |dx| times 256, and the thresholds are the tangents of the sector edges,
        // 106 for 22.5 and 618 for 67.5 degrees with 8 directions. Example: dx 10, dy 5 gives 128,
        // code 3.
        byte code = 0;
        if (dx == 0) {
            if (dy > 0) {
                code = (byte) (bits >> 1);
            } else {
                code = 0;
            }
        } else if (dy == 0) {
            if (dx > 0) {
                code = (byte) (bits >> 2);
            } else {
                code = (byte) ((bits >> 1) + (bits >> 2));
            }
        } else {
            int ratio = (Math.abs(dy) << (bits == 16 ? 8 : bits)) / Math.abs(dx);
            if (bits == 8) {
                if (ratio < 106) {
                    if (dx > 0) {
                        code = 2;
                    } else {
                        code = 6;
                    }
                } else if (ratio < 618) {
                    if (dx > 0) {
                        if (dy > 0) {
                            code = 3;
                        } else {
                            code = 1;
                        }
                    } else if (dy < 0) {
                        code = 7;
                    } else {
                        code = 5;
                    }
                } else if (dy > 0) {
                    code = 4;
                } else {
                    code = 0;
                }
            } else if (bits == 16) {
                if (ratio < 51) {
                    if (dx > 0) {
                        code = 4;
                    } else {
                        code = 12;
                    }
                } else if (ratio < 171) {
                    if (dx > 0) {
                        if (dy > 0) {
                            code = 5;
                        } else {
                            code = 3;
                        }
                    } else if (dy > 0) {
                        code = 11;
                    } else {
                        code = 13;
                    }
                } else if (ratio < 383) {
                    if (dx > 0) {
                        if (dy > 0) {
                            code = 6;
                        } else {
                            code = 2;
                        }
                    } else if (dy > 0) {
                        code = 10;
                    } else {
                        code = 14;
                    }
                } else if (ratio < 1287) {
                    if (dx > 0) {
                        if (dy > 0) {
                            code = 7;
                        } else {
                            code = 1;
                        }
                    } else if (dy > 0) {
                        code = 9;
                    } else {
                        code = 15;
                    }
                } else if (dy > 0) {
                    code = 8;
                } else {
                    code = 0;
                }
            }
        }
        return code;
    }

    // Approximate vector length without a square root: |dx| + |dy| - min/2 - min/4 + min/8.
    public static int approxLength(int dx, int dy) {
        // Example (30, 40): 70 - 15 - 7 + 3 = 51, against a true length of 50.
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int min = Math.min(absX, absY);
        return absX + absY - (min >> 1) - (min >> 2) + (min >> 3);
    }

    // === Stream helpers ===
    // Reads an integer of the given type: 0 byte, 1 short, 2 int, 3 unsigned byte, else unsigned short
    private static int readTypedValue(DataInputStream stream, int type) throws Exception {
        if (type == 0) {
            return stream.readByte();
        }
        if (type == 1) {
            return stream.readShort();
        }
        if (type == 2) {
            return stream.readInt();
        }
        if (type == 3) {
            return stream.readUnsignedByte();
        }
        return stream.readUnsignedShort();
    }

    // Reads a length of the given type, then that many bytes
    private static byte[] readSizedBytes(DataInputStream stream, int sizeType) throws Exception {
        return readByteArray(stream, readTypedValue(stream, sizeType));
    }

    /**
     * Allocates length bytes and fills them with one read call.
     */
    private static byte[] readByteArray(DataInputStream stream, int length) throws Exception {
        byte[] bytes = new byte[length];
        stream.read(bytes);
        return bytes;
    }

    // Loads the two effects stored in /f, reusing the existing objects if present
    private static void loadFonts() {
        // /f holds the two fonts back to back; existing font objects are released and loaded again
        // in place.
        try {
            if (fonts != null) {
                fonts[0].release();
                fonts[1].release();
            } else {
                fonts = new Effect[2];
                fonts[0] = new Effect();
                fonts[1] = new Effect();
            }
            DataInputStream stream = new DataInputStream(openResource("/f"));
            fonts[0].load(stream);
            fonts[1].load(stream);
            stream.close();
            fonts[0].buildImages(0, 30);
            fonts[1].buildImages(0, 30);
        } catch (Exception ignored) {
        }
    }

    // Lazily loads the title (flag 2), menu (flag 4) and star (flag 8) effects and
    // drops their source data once the images are built.
    public static void loadMenuResources(int flags) {
        // Returns at once when all three effects are loaded, whatever flags asks for.
        if (titleMenu != null && starIcons != null && mainMenu != null) {
            return;
        }
        try {
            if (titleMenu == null && (flags & 2) != 0) {
                DataInputStream stream = new DataInputStream(openResource("/title.gli"));
                titleMenu = new Effect();
                titleMenu.load(stream);
                titleMenu.buildImages(0, 0);
                titleMenu.imageData = null;
                stream.close();
            }
            if (mainMenu == null && (flags & 4) != 0) {
                DataInputStream stream = new DataInputStream(openResource("/menu.gli"));
                mainMenu = new Effect();
                mainMenu.load(stream);
                mainMenu.buildImages(0, 0);
                mainMenu.buildImages(1, 0);
                mainMenu.imageData = null;
                stream.close();
            }
            if (starIcons == null && (flags & 8) != 0) {
                DataInputStream stream = new DataInputStream(openResource("/star.gli"));
                starIcons = new Effect();
                starIcons.load(stream);
                starIcons.buildImages(0, 0);
                starIcons.imageData = null;
                stream.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Releases the effects selected by the same bits as loadMenuResources: 2 title, 4 menu, 8
     * stars.
     */
    private static void unloadMenuResources(int flags) {
        if (titleMenu != null && (flags & 2) != 0) {
            titleMenu.release();
            titleMenu = null;
        }
        if (mainMenu != null && (flags & 4) != 0) {
            mainMenu.release();
            mainMenu = null;
        }
        if (starIcons != null && (flags & 8) != 0) {
            starIcons.release();
            starIcons = null;
        }
    }

    // Writes the MIDlet version digits over the digit placeholders of text entry 41
    private static void applyVersionToScript() {
        // The first bytes 23, 49, 23 in entry 41 mark the spot; the version characters at indices
        // 0, 2 and 4 become glyph 26 + digit at offsets 0, 2 and 4, so the character '3' becomes
        // glyph 29.
        String version;
        if ((version = GloftAMAR.instance.getAppProperty("MIDlet-Version")) != null) {
            short start;
            for (int i = start = extTextOffsets[41]; extTextData[i] != -1; i++) {
                if (extTextData[i] == 23 && extTextData[i + 1] == 49
                        && extTextData[i + 2] == 23) {
                    extTextData[i] = (byte) (26 + (version.charAt(0) - 48));
                    extTextData[i + 2]
                            = (byte) (26 + (version.charAt(2) - 48));
                    extTextData[i + 4]
                            = (byte) (26 + (version.charAt(4) - 48));
                    return;
                }
            }
        }
    }

    // Draws an 11-pixel strip of the menu background in its second palette at the given offset
    private static void paintScrollItems(Graphics graphics, int index, boolean visible) {
        if (visible) {
            // The background repeats every 22 pixels: index 48 gives a strip of rows 46..56 in the
            // band at 44, while index 60 starts at 58, so its last 3 rows come from the next band.
            int row = (index - 2) / 22;
            int offsetInRow = (index - 2) % 22;
            int rowTop = 22 * row;
            graphics.setClip(0, rowTop + offsetInRow, 132, 11);
            mainMenu.setPalette(1);
            mainMenu.paint(graphics, 0, 0, rowTop, 0);
            int remaining;
            if ((remaining = 22 - offsetInRow) < 11) {
                graphics.setClip(0, rowTop + 22, 132, 11 - remaining);
                mainMenu.paint(graphics, 0, 0, rowTop + 22, 0);
            }
        }
        graphics.setClip(0, 0, 132, 176);
    }

    // Paints the menu screen onto the given graphics context
    private static void paintMenuScreen(Graphics graphics, int selected) {
        // The menu background is 8 bands of 22 pixels filling 176 rows in palette 0; without it
        // the screen is black. A title id other than -1 gets a header tab: a bright box ending 20
        // pixels past the text, a 13-pixel slope and a dark bar to the right.
        graphics.setClip(0, 0, 132, 176);
        if (mainMenu == null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 132, 176);
        }
        if (mainMenu != null) {
            mainMenu.setPalette(0);
            for (int i = 0; i < 8; i++) {
                mainMenu.paint(graphics, 0, 0, i * 22, 0);
            }
        }
        if (titleMenu != null) {
            titleMenu.paint(graphics, 0, 2, 10, 0);
        }
        graphics.setColor(11571203);
        graphics.drawLine(0, 8, 132, 8);
        graphics.drawLine(0, 22, 132, 22);
        if (selected != -1) {
            int textWidth = measureText(selected, 4097);
            graphics.setColor(3680768);
            graphics.fillRect(textWidth + 20, 26, 132 - (20 + textWidth), 13);
            graphics.setColor(15316224);
            graphics.fillRect(0, 26, 20 + textWidth, 13);
            for (int i = 0; i < 13; i++) {
                graphics.drawLine(20 + textWidth, 26 + i, 20 + textWidth + i, 26 + i);
            }
            graphics.drawLine(20 + textWidth, 38, 132, 38);
            drawTextLine(graphics, selected, 10, 28, 20, 4097, 0);
        }
    }

    // Paints the divider band behind item boxes
    private static void paintDividerBand(Graphics graphics) {
        // Black band from row 57 to 118 with a coloured line at each edge, behind the pause menu
        // and prompts.
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(0);
        graphics.fillRect(0, 57, 132, 62);
        graphics.setColor(11636740);
        graphics.drawLine(0, 57, 132, 57);
        graphics.drawLine(0, 118, 132, 118);
    }

    // Returns true when the pending answer is 0 (yes); while none is pending, shows the prompt text.
    private static boolean askConfirm(int text) {
        // A value of 0 or more marks a pending result. Both pending branches reset promptText and
        // promptAnswer to -1.
        if (promptAnswer >= 0) {
            promptText = -1;
            if (promptAnswer == 0) {
                promptAnswer = -1;
                return true;
            }
            promptAnswer = -1;
        } else {
            promptText = text;
        }
        return false;
    }

    // Runs one step of the level loader; loadStep holds the progress up to 100.
    private static void runLoadStep(int levelIndex) {
        // Each call does one step and sleeps 10 ms; steps 1..7 only move the bar. Order: find the
        // level in /m and read its header, two tile layers, flip bits and mask, tileset names and
        // frame lists, tileset images, view sizes, image kinds from /i, sprite banks and template
        // sprites from /b, the level's sprites and timelines from /a, then initLevel and a
        // snapshot. An exception leaves loadStep as it was.
        fn = null;
        stepLoop:
        {
            try {
                if (loadStep < 1) {
                    bottomBarImage = null;
                    hudGraphics = null;
                    loadStep = 1;
                } else if (loadStep < 8) {
                    loadStep++;
                } else {
                    if (loadStep < 10) {
                        resourceStream = openResource("/m");
                        dataStream = new DataInputStream(resourceStream);
                        while (true) {
                            // /m entries are an id byte and a short size; entries for other ids
                            // are skipped whole.
                            int id = readTypedValue(dataStream, 0) & 0xff;
                            int size = readTypedValue(dataStream, 1) & 0xffff;
                            if (id == levelIds[levelIndex]) {
                                loadStep = 10;
                                break stepLoop;
                            }
                            dataStream.skip(size);
                        }
                    }
                    if (loadStep < 12) {
                        imageKindMask = readTypedValue(dataStream, 2);
                        spriteBankMask = readTypedValue(dataStream, 2);
                        gridWidth = readTypedValue(dataStream, 1);
                        gridHeight = readTypedValue(dataStream, 1);
                        int tileSizeValue = readTypedValue(dataStream, 1);
                        readTypedValue(dataStream, 1);
                        tileSize = tileSizeValue;
                        if (levelIndex != 2 && levelIndex != 5 && levelIndex != 9) {
                            tileSize = 8;
                        } else {
                            tileSize = 10;
                        }
                        tileLayers = new byte[2][];
                        loadStep = 12;
                    } else if (loadStep < 19) {
                        int count = gridWidth * gridHeight;
                        if (loadStep == 14) {
                            tileLayers[0] = readByteArray(dataStream, count);
                        } else if (loadStep == 16) {
                            tileLayers[1] = readByteArray(dataStream, count);
                        } else if (loadStep == 17) {
                            // Flip data is half a byte per cell, rounded up: 25 cells need 13
                            // bytes.
                            tileFlipFlags = readByteArray(dataStream, (count >> 1) + count % 2);
                        }
                        if (loadStep == 18) {
                            readTypedValue(dataStream, 0);
                            mapData = readByteArray(dataStream, count);
                            mapPixelWidth = gridWidth * tileSize;
                            mapPixelHeight = gridHeight * tileSize;
                        }
                        loadStep++;
                    } else if (loadStep < 21) {
                        for (int i = 0; i < 2; i++) {
                            tilesetPalettes[i] = readTypedValue(dataStream, 0);
                            String name = dataStream.readUTF();
                            imagePaths[i] = "/" + name + ".gli";
                            // The stored count is in bytes, so it is halved to get the number of
                            // shorts.
                            int count = readTypedValue(dataStream, 1) >> 1;
                            imageIndexTables[i] = new short[count];
                            for (int j = 0; j < count; j++) {
                                imageIndexTables[i][j] = dataStream.readShort();
                            }
                        }
                        if (dataStream != null) {
                            dataStream.close();
                            dataStream = null;
                        }
                        resourceStream = null;
                        loadStep = 21;
                    } else if (loadStep < 28) {
                        int i;
                        // Steps 22 and 24 build tilesets 0 and 1; the other steps in this range
                        // only move the bar.
                        if (loadStep % 2 == 0 && (i = (loadStep - 21) / 2) >= 0 && i < 2) {
                            int cellSize = 8 * tileSize;
                            // Tiles go 8 per row: 20 tiles of size 8 make an image 64 wide and
                            // ((20 + 7) >> 3) * 8 = 24 high.
                            int rows = ((imageIndexTables[i].length + 7) >> 3) * tileSize;
                            int[] pixels = new int[cellSize * rows];
                            DataInputStream stream = new DataInputStream(openResource(imagePaths[i]));
                            Effect loader;
                            (loader = new Effect()).load(stream);
                            loader.setPalette(tilesetPalettes[i]);
                            stream.close();
                            int x = 0;
                            int y = 0;
                            for (int j = 0; j < imageIndexTables[i].length; j++) {
                                loader.copyFrameRgb(pixels, imageIndexTables[i][j] & 0xff, x, y, cellSize);
                                if ((x += tileSize) >= cellSize) {
                                    x = 0;
                                    y += tileSize;
                                }
                            }
                            loader.release();
                            if (cellSize > 0 && rows > 0) {
                                tileImages[i] = Image.createRGBImage(pixels, cellSize, rows, true);
                            }
                            imageIndexTables[i] = null;
                        }
                        loadStep++;
                    } else if (loadStep < 30) {
                        // With tileSize 8 the buffer is 144 x 152, and a map 100 tiles wide gives
                        // maxCameraX 800 - 132 = 668.
                        viewWidth = ((132 + tileSize - 1) / tileSize * tileSize) + tileSize;
                        viewHeight = ((142 + tileSize - 1) / tileSize * tileSize) + tileSize;
                        maxCameraX = (short) ((gridWidth * tileSize) - 132);
                        maxCameraY = (short) ((gridHeight * tileSize) - 142);
                        loadStep = 30;
                    } else if (loadStep < 35) {
                        resourceStream = openResource("/i");
                        dataStream = new DataInputStream(resourceStream);
                        loadStep = 35;
                    } else if (loadStep < 36) {
                        int kinds = readTypedValue(dataStream, 1);
                        if (imageCache == null) {
                            imageCache = new Image[kinds];
                        }
                        if (animations == null) {
                            animations = new Effect[kinds];
                        }
                        loadStep = 36;
                    } else if (loadStep < 60) {
                        // The bar runs from 36 to 59 in proportion to the entries loaded over the
                        // number of kinds.
                        loadStep = 36 + ((24 * ++loadIndex) / imageCache.length);
                        loadStep = (loadStep > 59 ? 59 : loadStep);
                        if (!loadSpriteImages(imageKindMask, dataStream)) {
                            if (dataStream != null) {
                                dataStream.close();
                            }
                            dataStream = null;
                            resourceStream = null;
                            loadIndex = 0;
                            loadStep = 60;
                            bottomBarImage = Image.createImage(132, 18);
                            hudGraphics = bottomBarImage.getGraphics();
                        }
                    } else if (loadStep < 61) {
                        resourceStream = openResource("/b");
                        dataStream = new DataInputStream(resourceStream);
                        int count = readTypedValue(dataStream, 1);
                        if (Sprite.modules == null) {
                            Sprite.headers = new byte[count];
                            Sprite.modules = new byte[count][];
                            Sprite.frameModules = new byte[count][];
                            Sprite.animFrames = new short[count][];
                            Sprite.frameOffsets = new short[count][];
                            Sprite.animOffsets = new short[count][];
                            Sprite.frameRects = new byte[count][];
                            Sprite.frameFlags = new byte[count][];
                        }
                        loadIndex = 0;
                        loadStep = 61;
                    } else if (loadStep < 93) {
                        loadIndex++;
                        // Banks load one per step without moving the bar, until the end marker.
                        if (!loadSpriteBank(spriteBankMask, dataStream)) {
                            loadIndex = 0;
                            loadStep = 93;
                        }
                    } else if (loadStep < 94) {
                        int spriteTotal = readTypedValue(dataStream, 1);
                        for (int i = 0; i < spriteTotal; i++) {
                            int spriteSize = readTypedValue(dataStream, 3);
                            Sprite sprite;
                            short type = (sprite = loadSprite(-1, dataStream, spriteSize)).type;
                            // Level ids from 100 up pick the HUD icon and boss sprites by flag
                            // 16384; lower ids use flag 8192 and also pick the leader.
                            if (levelIds[levelIndex] >= 100) {
                                if ((sprite.flags & 16384) != 0) {
                                    if (type == 25) {
                                        hudIconsSprite = sprite;
                                    } else if (type == 56) {
                                        bossObject = sprite;
                                    }
                                }
                            } else if ((sprite.flags & 8192) != 0) {
                                if (type == 68) {
                                    leader = sprite;
                                } else if (type == 25) {
                                    hudIconsSprite = sprite;
                                } else if (type == 56) {
                                    bossObject = sprite;
                                }
                            }
                            if (type == 14) {
                                anchorSprite = sprite;
                            } else if (type == 24) {
                                hudSprite = sprite;
                            }
                        }
                        if (dataStream != null) {
                            dataStream.close();
                        }
                        dataStream = null;
                        resourceStream = null;
                        loadStep = 94;
                    } else {
                        if (loadStep < 95) {
                            Runtime.getRuntime().freeMemory();
                            resourceStream = openResource("/a");
                            dataStream = new DataInputStream(resourceStream);
                            while (true) {
                                int id = readTypedValue(dataStream, 3);
                                int size = readTypedValue(dataStream, 4);
                                if (id == levelIds[levelIndex]) {
                                    int spriteCount;
                                    sprites = new Sprite[spriteCount = readTypedValue(dataStream, 1)];
                                    for (int i = 0; i < spriteCount; i++) {
                                        int spriteSize = readTypedValue(dataStream, 3);
                                        sprites[i] = loadSprite(i, dataStream, spriteSize);
                                    }
                                    loadStep = 95;
                                    break stepLoop;
                                }
                                dataStream.skip(size);
                            }
                        }
                        if (loadStep < 98) {
                            // The short after the sprite list is read and not used.
                            readTypedValue(dataStream, 1);
                            loadStep = 98;
                        } else if (loadStep < 99) {
                            int tileCount;
                            levelLayers = new byte[tileCount = readTypedValue(dataStream, 1)][];
                            for (int i = 0; i < tileCount; i++) {
                                levelLayers[i] = readSizedBytes(dataStream, 1);
                            }
                            int collisionCount;
                            collisionLayers
                                            = new byte[collisionCount = readTypedValue(dataStream, 1)][];
                            for (int i = 0; i < collisionCount; i++) {
                                collisionLayers[i]
                                        = readSizedBytes(dataStream, 1);
                            }
                            int groupCount;
                            timelineGroups
                                            = new short[groupCount = readTypedValue(dataStream, 3)][][];
                            for (int i = 0; i < groupCount; i++) {
                                int boxCount = readTypedValue(dataStream, 3);
                                timelineGroups[i] = new short[boxCount][];
                                for (int j = 0; j < boxCount; j++) {
                                    int shortCount = readTypedValue(dataStream, 4) >> 1;
                                    timelineGroups[i][j] = new short[shortCount];
                                    for (int k = 0; k < shortCount; k++) {
                                        timelineGroups[i][j][k] = dataStream.readShort();
                                    }
                                }
                            }
                            dialogIndex = readTypedValue(dataStream, 3);
                            if (dataStream != null) {
                                dataStream.close();
                            }
                            dataStream = null;
                            resourceStream = null;
                            loadStep = 99;
                        } else {
                            // The -1 snapshot taken next lets a later restart (state 16) rebuild
                            // the level as first loaded, with no checkpoint sprite to activate.
                            initLevel();
                            mapDirty = true;
                            if (levelIndex == levelCount) {
                                forceExit = true;
                            } else {
                                forceExit = false;
                            }
                            // Saving with -1 happens before restoring. Both run once, after
                            // mapDirty is set.
                            saveGameState(-1);
                            restoreGameState();
                            loadStep = 100;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        try {
            Thread.sleep(10L);
        } catch (Exception ignored) {
        }
    }

    // Reads the next image entry; returns false at the end marker or on error
    private static boolean loadSpriteImages(int mask, DataInputStream stream) {
        // Entry layout: unsigned-byte kind, 255 ending the list, unsigned-byte format,
        // unsigned-short length, then the data. Format 1 is an effect, format 5 a palette of ints
        // with one index byte per pixel, and any other format encoded image bytes. Kinds not in
        // mask are skipped and their slots cleared; mask 9 keeps kinds 0 and 3.
        try {
            int kind;
            if ((kind = readTypedValue(stream, 3)) == 255) {
                return false;
            }
            int format = readTypedValue(stream, 3);
            int length = readTypedValue(stream, 4);
            if ((1 << kind & mask) != 0) {
                if (format == 1) {
                    animations[kind] = new Effect();
                    animations[kind].load(stream);
                    // Kind 3 builds 20 frames and other kinds build 5. Kind 12 picks palette 1
                    // when bit currentLevel of altPaletteLevels is set.
                    int frames = 5;
                    if (kind == 3) {
                        frames = 20;
                    }
                    if (kind == 12) {
                        if ((altPaletteLevels & 1 << currentLevel) != 0) {
                            animations[kind].setPalette(1);
                        } else {
                            animations[kind].setPalette(0);
                        }
                    }
                    if (frames > 0) {
                        animations[kind].buildImages(0, frames);
                    }
                } else if (format == 5) {
                    int width = readTypedValue(stream, 4);
                    int height = readTypedValue(stream, 4);
                    int paletteSize;
                    int[] palette = new int[paletteSize = readTypedValue(stream, 3)];
                    for (int i = 0; i < paletteSize; i++) {
                        palette[i] = readTypedValue(stream, 2);
                    }
                    int pixelCount = width * height;
                    byte[] indices = readByteArray(stream, pixelCount);
                    int[] pixels = new int[pixelCount];
                    for (int i = 0; i < pixelCount; i++) {
                        // Palette indices are read unsigned, so up to 256 colours can be used.
                        pixels[i] = palette[indices[i] & 0xff];
                    }
                    imageCache[kind] = Image.createRGBImage(pixels, width, height, true);
                    System.gc();
                } else {
                    byte[] data = new byte[length];
                    stream.read(data);
                    imageCache[kind] = Image.createImage(data, 0, data.length);
                    System.gc();
                }
            } else {
                stream.skip(length);
                animations[kind] = null;
                imageCache[kind] = null;
            }
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    // Reads the next sprite data entry into Sprite's shared tables; returns false at the end marker or on error
    private static boolean loadSpriteBank(int mask, DataInputStream stream) {
        // Bank layout after kind and length: header byte, 4-byte modules, per-frame module counts
        // turned into running offsets of 4 bytes each, module data, frame flags, optional 4-byte
        // frame rects, then animation frame counts as running offsets and the frame list.
        try {
            int kind;
            if ((kind = readTypedValue(stream, 3)) == 255) {
                return false;
            }
            int length = readTypedValue(stream, 4);
            if ((1 << kind & mask) != 0) {
                Sprite.headers[kind] = (byte) readTypedValue(stream, 3);
                int blockCount = readTypedValue(stream, 3);
                Sprite.modules[kind] = readByteArray(stream, blockCount << 2);
                int offsetCount = readTypedValue(stream, 4);
                Sprite.frameOffsets[kind] = new short[(offsetCount + 1)];
                int total = 0;
                for (int i = 1; i <= offsetCount; i++) {
                    total += readTypedValue(stream, 3) * 4;
                    Sprite.frameOffsets[kind][i] = (short) total;
                }
                Sprite.frameModules[kind] = readByteArray(stream, total);
                Sprite.frameFlags[kind] = new byte[offsetCount];
                for (int i = 0; i < offsetCount; i++) {
                    Sprite.frameFlags[kind][i] = (byte) readTypedValue(stream, 3);
                }
                int extraLength;
                if ((extraLength = readTypedValue(stream, 3) * 4) > 0) {
                    Sprite.frameRects[kind] = readByteArray(stream, extraLength);
                }
                int indexCount = readTypedValue(stream, 3);
                Sprite.animOffsets[kind] = new short[(indexCount + 1)];
                int valueTotal = 0;
                for (int i = 1; i <= indexCount; i++) {
                    valueTotal += readTypedValue(stream, 3);
                    Sprite.animOffsets[kind][i] = (short) valueTotal;
                }
                Sprite.animFrames[kind] = new short[valueTotal];
                for (int i = 0; i < valueTotal; i++) {
                    Sprite.animFrames[kind][i] = (short) readTypedValue(stream, 4);
                }
            } else {
                stream.skip(length);
                Sprite.modules[kind] = null;
                Sprite.frameOffsets[kind] = null;
                Sprite.frameModules[kind] = null;
                Sprite.animOffsets[kind] = null;
                Sprite.animFrames[kind] = null;
            }
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

  /**
   * Each key maps to its own bit, so several can be held at once; other codes map to 0 and are
   * ignored.
   */
  private static int keyToMask(int keyCode) {
    // negative codes are device-specific soft and direction keys
    switch (keyCode) {
      case -62:
        return 8;
      case -61:
        return 4;
      case -60:
        return 2;
      case -59:
        return 1;
      case -26:
        return 262144;
      case -4:
        return 131072;
      case -1:
        return 65536;
      case KEY_POUND:
        return 32768;
      case KEY_STAR:
        return 16384;
      case KEY_NUM0:
        return 16;
      case KEY_NUM1:
        return 32;
      case KEY_NUM2:
        return 64;
      case KEY_NUM3:
        return 128;
      case KEY_NUM4:
        return 256;
      case KEY_NUM5:
        return 512;
      case KEY_NUM6:
        return 1024;
      case KEY_NUM7:
        return 2048;
      case KEY_NUM8:
        return 4096;
      case KEY_NUM9:
        return 8192;
      default:
        return 0;
    }
  }

  /**
   * True if any key in mask is down; clear drops those bits so one press acts once, while false
   * lets a held key act every frame.
   */
  public static boolean consumePressed(int mask, boolean clear) {
    boolean pressed = (keysDown & mask) != 0;
    if (pressed && clear) {
      keysDown &= ~mask;
    }
    return pressed;
  }

  /**
   * Reports and clears the mask's bits among this frame's releases.
   */
  public static boolean consumeReleased(int mask) {
    boolean released = (keysReleased & mask) != 0;
    keysReleased &= ~mask;
    return released;
  }

  /**
   * Consumes every held key at once.
   */
  public static boolean consumeAnyPressed() {
    if (keysDown != 0) {
      keysDown = 0;
      return true;
    }
    return false;
  }

  /**
   * bytesRead starts as the entry size; each field read is subtracted from it and the rest is read
   * as 2-byte parameter overrides. Presence bits: any bit from 128 up means explicit flags, 64 an
   * explicit variant and 32 explicit bounds; the template supplies the rest.
   */
  private static Sprite loadSprite(int spriteId, DataInputStream dis, int bytesRead) throws Exception {
    int templateIndex = readTypedValue(dis, 3);
    int presenceFlags = readTypedValue(dis, 3);
    bytesRead -= 2;
    short flags;
    // The -128 mask tests bit 7 and every higher bit. Each readTypedValue(dis, 1) is counted as two
    // bytes.
    if ((presenceFlags & -128) != 0) { flags = (short) readTypedValue(dis, 1); bytesRead -= 2; }
    else { flags = spriteTemplates[templateIndex][0]; }
    Sprite s;
    // Flag pairs pick the class: 4096 with 8192 makes the Hero and 4096 with 16384 the Player2,
    // and the new object is also stored in hero or player.
    if ((flags & 4096) != 0 && (flags & 8192) != 0) s = hero = new Hero();
    else if ((flags & 4096) != 0 && (flags & 16384) != 0) s = player = new Player2();
    else s = new Sprite();

    s.id = (short) spriteId;
    s.flags = flags & 65535;
    s.bank = spriteTemplates[templateIndex][1] & 255;
    if ((presenceFlags & 64) != 0) { s.variant = readTypedValue(dis, 3); bytesRead--; }
    else { s.variant = spriteTemplates[templateIndex][2]; }

    s.bounds = new short[4];
    if ((presenceFlags & 32) != 0) {
      s.bounds[0] = (short) readTypedValue(dis, 1);
      s.bounds[1] = (short) readTypedValue(dis, 1);
      s.bounds[2] = (short) readTypedValue(dis, 1);
      s.bounds[3] = (short) readTypedValue(dis, 1);
      bytesRead -= 8;
    } else {
      s.bounds[0] = spriteTemplates[templateIndex][3];
      s.bounds[1] = spriteTemplates[templateIndex][4];
      s.bounds[2] = spriteTemplates[templateIndex][5];
      s.bounds[3] = spriteTemplates[templateIndex][6];
    }
    s.posX = (short) readTypedValue(dis, 1);
    s.posY = (short) readTypedValue(dis, 1);
    bytesRead -= 4;

    // The first seven template shorts are flags, animation bank, variant and four bounds; the rest
    // are default parameters.
    int n = spriteTemplates[templateIndex].length - 7;
    s.params = new short[n];
    System.arraycopy(spriteTemplates[templateIndex], 7, s.params, 0, n);

    // each override: bits 11-14 parameter index, bits 0-10 value, bit 15 sign
    n = bytesRead >> 1;
    for (int i = 0; i < n;++i) {
      // Example: 0x9805 sets parameter 3 to -5.
      int d = (short) readTypedValue(dis, 1);
      int p = ((d & 30720) >> 11);
      s.params[p] = (short) (d & 2047);
      if ((d & -32768) != 0) {
        s.params[p] = (short) (-s.params[p]);
      }
    }

    // params[0] also serves as the sprite's type.
    s.type = s.params[0];
    return s;
  }


  /**
   * Draws into the bottom HUD image by layout: 0 and 6 fill it, black or colour param; 1 draws the
   * hero's health and item icons, 2 a message with an animated icon, 4 the Player2 health, score
   * and power, 5 a boxed message, and 7 resets to the default bar for the current mode. Layouts 2
   * and 5 redraw text only when param differs from shownMessageId.
   */
  public static void drawHudBar(int layout, int param) {
    // These layouts end any running message.
    if (layout == 7 || layout == 4 || layout == 1) {
      messageActive = false;
      messageScroll = 0;
    }
    if ((layout == 5 || layout == 2) && shownMessageId != param) {
      messageTimer = 0;
      messageDelay = 2;
    }
    switch (layout) {
      case 0: drawHudBar(6, 0); break;
      case 1: {
        // Layout 1 is skipped while an overlay sprite or a notice shows.
        if (overlaySprite != null || hudFlags[0] >= 0) break;
        drawHudBar(6, 0);
        hudSprite.setAnim(1, 0, 64, 0);
        hudSprite.draw(hudGraphics, true);
        int health = hero.health;
        int maxHealth = hero.maxHealth;
        if ((Hero.mode == 2 && Hero.vehicle != null)) {
          health = Hero.vehicle.health;
          maxHealth = Hero.vehicle.maxHealth;
        }
        // The health bar is 52 pixels when full: 30 of 40 gives 39 pixels in green, 10 of 40 gives
        // 13 in red, since 10 is a quarter.
        int barWidth = ((health * 52) / maxHealth);
        int color = (health <= (maxHealth >> 2)) ? 16711680 : 65280;
        hudGraphics.setColor(color); // red when a quarter or less is left
        hudGraphics.fillRect(21, 2, barWidth, 2); // health bar
        hudSprite.setAnim(2, 0, 64, 0);
        hudSprite.draw(hudGraphics, true);

        // Icon rows differ per Hero.mode in frame, icon frame, spacing and count, which is items
        // or, in mode 3, charges.
        int frame = 10;
        int subframe = 8;
        int iconCount = Hero.shownItems;
        int frameInc = 3;
        if (Hero.mode == 1) {
          frame = 11;
          subframe = 9;
          frameInc = 5;
        } else if (Hero.mode == 3) {
          frame = 13;
          subframe = 14;
          iconCount = hero.charges;
          frameInc = 4;
        } else if (Hero.mode == 2) {
          frame = 15;
          subframe = 14;
          // Parsed as (1 + shownItems) >> 1: 3 items show 2 icons.
          iconCount = 1 + Hero.shownItems >> 1;
          frameInc = 4;
        }
        hudIconsSprite.setAnim(frame, 0, 64, 0);
        hudIconsSprite.draw(hudGraphics, true);
        if (iconCount > 0) {
          for (int icon = 0; icon < iconCount;
              ++icon) {
            hudIconsSprite.setAnim(subframe, 0, 22 + icon * frameInc, 8);
            hudIconsSprite.draw(hudGraphics, true);
          }
        }
        break;
      }
      case 2: {
        messageActive = true;
        messageId = param;
        messageType = 2;
        messageTimer = 0;
        if (param != shownMessageId) {
          shownMessageId = param;
          drawHudBar(6, 0);
          hudGraphics.setColor(-14973696);
          hudGraphics.drawLine(0, 0, 131, 0);
          hudGraphics.drawLine(0, 17, 131, 17);
          drawTextBlock(hudGraphics, param, 0, 22, 0, 110, 18, 0, 6, 0, 1);
        }
        hudSprite.setAnim(3, tickCount, 0, 0);
        hudSprite.draw(hudGraphics, true);
        break;
      }
      case 4: {
        if (overlaySprite != null) break;
        drawHudBar(6, 0);
        hudSprite.setAnim(1, 0, 64, 0);
        hudSprite.draw(hudGraphics, true);
        hudIconsSprite.setAnim(1, 0, 64, 0);
        hudIconsSprite.draw(hudGraphics, true);
        int maxHp = player.params[8];
        // Difficulty 0 raises the maximum by a quarter and 2 lowers it, so params[8] = 40 gives 50
        // or 30.
        if (difficulty == 0) maxHp += (maxHp >> 2);
        else if (difficulty == 2) maxHp -= (maxHp >> 2);
        int barWidth = (player.health * 52) / maxHp;
        int color = (player.health <= (maxHp >> 2)) ? 16711680 : 65280;
        hudGraphics.setColor(color);
        hudGraphics.fillRect(21, 2, barWidth, 2);
        hudSprite.setAnim(2, 0, 64, 0);
        hudSprite.draw(hudGraphics, true);

        int value = Player2.score;
        int tens = -1;
        int units;
        int unitsShift = 0;
        // Scores below 10 show one digit moved 5 pixels left; 23 shows digit 2 at x 69 and 3 at x
        // 74.
        if (value < 10) {
          units = value;
          unitsShift = -5;
        } else {
          tens = (value / 10);
          units = (value % 10);
        }
        if (tens > 0) {
          hudIconsSprite.setAnim(0, tens, 69, 8);
          hudIconsSprite.draw(hudGraphics, true);
        }
        if (units >= 0) {
          hudIconsSprite.setAnim(0, units, 74 + unitsShift, 8);
          hudIconsSprite.draw(hudGraphics, true);
        }
        value = Player2.power;
        hudIconsSprite.setAnim(0, value, 114, 8);
        hudIconsSprite.draw(hudGraphics, true);
        break;
      }
      case 5: {
        messageActive = true;
        messageId = param;
        messageType = 5;
        messageTimer = 0;
        if (param == shownMessageId) return;
        shownMessageId = param;
        drawHudBar(6, 0);
        hudGraphics.setColor(-14973696);
        hudGraphics.drawRect(0, 0, 131, 17);
        drawTextBlock(hudGraphics, param, 0, 8, 0, 116, 18, 0, 3, 0, 1);
        break;
      }
      // Fills the whole bar with colour param and returns without requesting a redraw.
      case 6: {
        hudGraphics.setClip(0, 0, 132, 18);
        hudGraphics.setColor(param);
        hudGraphics.fillRect(0, 0, 132, 18);
        return;
      }
      case 7: {
        // shownMessageId -2 makes the next message redraw whatever its id.
        shownMessageId = -2;
        drawHudBar(0, 0);
        if (altPlayerMode) {
          if (player != null)
            drawHudBar(4, player.health);
        }
        else {
          if (hero == null || hero.maxHealth == 0) break;
          drawHudBar(1, 0);
        }
        break;
      }
      default:
        break;
    }
    hudFlags[1] = 1;
  }


  /**
   * With -1, reads the song bank /s, an unsigned-byte count then short-length MIDI blobs, and sets
   * up one player slot. With an id, creates and realizes a MIDI player for that song in slot 0 and
   * registers the canvas as its listener. Errors are swallowed.
   */
  private static void loadSong(int i) {
    try {
      DataInputStream dis = null;
      if (i > -1) {
        ByteArrayInputStream mStream = new ByteArrayInputStream(songData[i]);
        musicPlayers[0] = Manager.createPlayer(mStream, "audio/midi");
        musicPlayers[0].realize();
        mStream.close();
        musicPlayers[0].addPlayerListener(GloftAMAR.canvas);
      } else {
        // song bank: count byte, then length-prefixed MIDI data
        dis = new DataInputStream(openResource("/s"));
        int count = dis.readUnsignedByte();
        musicPlayers = new Player[1];
        songData = new byte[count][];
        for (int j = 0; j < count; j++) {
          int songLen = readTypedValue(dis, 1);
          songData[j] = new byte[songLen];
          dis.readFully(songData[j]);
        }
        dis.close();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Stops and closes every player and drops the song data.
   */
  private static void releaseSongs() {
    if (musicPlayers != null) {
      stopSong(0);
      for (int i = 0; i < musicPlayers.length; i++) {
        if (null != musicPlayers[i])
          musicPlayers[i].close();
        musicPlayers[i] = null;
      }
      musicPlayers = null;
      songData = null;
    }
  }

  /**
   * Starts a song when music is on and the slot is empty, the id is higher than the current one,
   * or the current song is not playing; a lower or equal id leaves a playing song alone. Volume is
   * set to 100 on each start.
   */
  public static void playSong(int idSong) {
    try {
      if (!musicEnabled || idSong < 0)
        return;
      if (musicPlayers[0] == null || idSong > currentSongId
          || (idSong <= currentSongId && musicPlayers[0].getState() != Player.STARTED)) {
        stopSong(0);
        loadSong(idSong);
        VolumeControl control;
        control = (VolumeControl) musicPlayers[0].getControl("VolumeControl");
        control.setLevel(100);
        musicPlayers[0].start();
        currentSongId = idSong;
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Clears currentSongId when playback ends or stops, so the next playSong starts afresh.
   */
  public final void playerUpdate(Player player, String event, Object eventData) {
    try {
      if ((event == PlayerListener.END_OF_MEDIA) || (event == PlayerListener.STOPPED)) {
        currentSongId = -1;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Stops a started player, then closes and drops it; only slot 0 exists.
   */
  private static void stopSong(int idSong) {
    try {
      if (idSong < 0 || musicPlayers == null || musicPlayers[idSong] == null)
        return;
      try {
        if (musicPlayers[idSong].getState() == Player.STARTED)
          musicPlayers[idSong].stop();
      } catch (MediaException e) {
      }
      musicPlayers[idSong].close();
      musicPlayers[idSong] = null;
      currentSongId = -1;
    } catch (Exception e) {
    }
  }

  /**
   * Draws the map from the wrapping back buffer. Tile indices are floored, so camX -5 with
   * tileSize 8 gives first column -1. Only columns or rows that entered the view since the last
   * draw are rendered, then the buffer is copied in up to four pieces where the view wraps.
   */
  private static void drawMap(Graphics g) {
    short camX = cameraX;
    short camY = cameraY;
    int firstXIndex = (camX / tileSize);
    if (camX < 0)
      if ((camX % tileSize) != 0)
        firstXIndex--;
    int lastXIndex = firstXIndex + (132 + tileSize - 1) / tileSize;

    int firstYIndex = (camY / tileSize);
    if (camY < 0)
      if ((camY % tileSize) != 0)
        firstYIndex--;
    int lastYIndex = firstYIndex + (142 + tileSize - 1) / tileSize;

    if (mapDirty) {
      mapDirty = false;
      drawTiles(backgroundGraphics, firstXIndex, firstYIndex, lastXIndex, lastYIndex);
      drawnFirstTileX = firstXIndex;
      drawnFirstTileY = firstYIndex;
      drawnLastTileX = lastXIndex;
      drawnLastTileY = lastYIndex;
    }
    // only the newly exposed columns and rows are redrawn into the wrapping back buffer
    if (drawnFirstTileX != firstXIndex) {
      int from;
      int to;
      if (drawnFirstTileX < firstXIndex) {
        from = drawnLastTileX + 1;
        to = lastXIndex;
      } else {
        from = firstXIndex;
        to = drawnFirstTileX - 1;
      }
      drawTiles(backgroundGraphics, from, firstYIndex, to, lastYIndex);
      drawnFirstTileX = firstXIndex;
      drawnLastTileX = lastXIndex;
    }
    if (drawnFirstTileY != firstYIndex) {
      int from;
      int to;
      if (drawnFirstTileY < firstYIndex) {
        from = drawnLastTileY + 1;
        to = lastYIndex;
      } else {
        from = firstYIndex;
        to = drawnFirstTileY - 1;
      }
      drawTiles(backgroundGraphics, firstXIndex, from, lastXIndex, to);
      drawnFirstTileY = firstYIndex;
      drawnLastTileY = lastYIndex;
    }
    // Example: viewWidth 144 and camX 100 give srcX 100 and endX 88, so the view wraps: 44 columns
    // from 100 go to screen x 0 and 88 columns from 0 go to x 44.
    int srcX = (camX + viewWidth) % viewWidth;
    int srcY = (camY + viewHeight) % viewHeight;
    int endX = (camX + 132) % viewWidth;
    int endY = (camY + 142) % viewHeight;
    if (endX > srcX) {
      if (endY > srcY) {
        blitBuffer(g, srcX, srcY, 132, 142, 0, 16);
        return;
      }
      blitBuffer(g, srcX, srcY, 132, 142 - endY, 0, 16);
      blitBuffer(g, srcX, 0, 132, endY, 0, 158 - endY);
      return;
    }
    if (endY > srcY) {
      blitBuffer(g, srcX, srcY, 132 - endX, 142, 0, 16);
      blitBuffer(g, 0, srcY, endX, 142, 132 - endX, 16);
      return;
    }
    // view wraps in both directions
    blitBuffer(g, srcX, srcY, 132 - endX, 142 - endY, 0, 16);
    blitBuffer(g, srcX, 0, 132 - endX, endY, 0, 158 - endY);
    blitBuffer(g, 0, srcY, endX, 142 - endY, 132 - endX, 16);
    blitBuffer(g, 0, 0, endX, endY, 132 - endX, 158 - endY);
  }

  /**
   * Renders tiles into the back buffer at positions that wrap at viewWidth and viewHeight, so each
   * tile keeps a fixed place in the buffer; cells outside the map are black.
   */
  private static void drawTiles(Graphics g, int firstTileX, int firstTileY, int lastTileX, int lastTileY) {
    int tile = 0;
    int firstX = (firstTileX * tileSize + viewWidth) % viewWidth;
    int posY = (firstTileY * tileSize + viewHeight) % viewHeight;
    int remapStart = 0;
    int remapEnd = 0;

    // When mirrored, columns past remapEnd repeat from remapStart. Example: scale 16, scrollBase 32,
    // scrollWrap 64 gives start 2 and end 6, so column 7 draws column 3.
    if (scrollingBackground) {
      if (targetSpeedX > 0) {
        remapStart = scrollBase / tileSize;
        remapEnd = (scrollBase + scrollWrap) / tileSize;
      } else {
        remapStart = (scrollBase + 142) / tileSize;
        remapEnd = scrollBase / tileSize;
      }
    }

    for (int y = firstTileY; y <= lastTileY; y++) {
      int posX = firstX;
      for (int x = firstTileX; x <= lastTileX; x++) {
        int cell;
        if (x >= 0 && x < gridWidth && y >= 0 && y < gridHeight) {
          if (scrollingBackground) {
            if (targetSpeedX > 0) {
              int mapX = x;
              if (x >= remapEnd)
                mapX = remapStart + (x - remapEnd);
              cell = y * gridWidth + mapX;
            } else {
              int mapY = y;
              if (y <= remapEnd)
                mapY = remapStart - (remapEnd - y);
              cell = mapY * gridWidth + x;
            }
          } else
            cell = y * gridWidth + x;
        } else {
          cell = -1; // outside the map
        }
        g.setClip(posX, posY, tileSize, tileSize);
        if (cell >= 0) {
          // Even cells use bits 7 and 6 for layer 0 and bits 5 and 4 for layer 1, odd cells bits
          // 3..0 in the same order. The higher bit of a pair gives transform 1 and the lower adds
          // 2, so both give 3 (TRANS_ROT180).
          int flipBits = tileFlipFlags[cell >> 1]; // flip data for two tiles per byte
          for (int layer = 0; layer <= 1; layer++) {
            byte tileByte = tileLayers[layer][cell];
            if (tileByte != -1) {
              tile = tileByte & 255;
              // The tileset holds 8 tiles per row: tile 19 at tileSize 8 is read from (24, 16).
              int sheetY = ((tile / 8) * tileSize); // row in the tile sheet
              int sheetX = ((tile % 8) * tileSize); // column in the tile sheet
              int transform = 0;
              int flipBit = 1 << (5 - ((cell & 1) << 2) + ((1 - layer) << 1));
              if ((flipBits & flipBit) != 0) transform = 1; // TRANS_MIRROR_ROT180
              if ((flipBits & (flipBit >> 1)) != 0) transform |= 2; // TRANS_MIRROR
              g.setClip(posX, posY, tileSize, tileSize);
              g.drawRegion(tileImages[layer], sheetX, sheetY, tileSize, tileSize, transform, posX, posY, Graphics.LEFT | Graphics.TOP);
            } else {
              // An empty layer 1 tile leaves layer 0 showing; an empty layer 0 tile is painted
              // black.
              if (layer == 0) { // empty background tile
                g.setColor(0);
                g.fillRect(posX, posY, tileSize, tileSize);
              }
            }
          }
        } else {
          g.setColor(0);
          g.fillRect(posX, posY, tileSize, tileSize);
        }
        posX += tileSize;
        if (posX >= viewWidth)
          posX -= viewWidth;
      }
      posY += tileSize;
      if (posY >= viewHeight)
        posY -= viewHeight;
    }
  }

  /**
   * Positions the whole buffer so that (srcX, srcY) lands at the destination and clips to the
   * piece.
   */
  private static void blitBuffer(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
    graphics.setClip(destX, destY, width, height);
    graphics.drawImage(backgroundImage, destX - srcX, destY - srcY, Graphics.LEFT | Graphics.TOP);
  }

  private static void setSaveByte(int offset, int value) {
    saveBuffer[offset] = (byte) value;
  }

  private static byte getSaveByte(int offset) {
    return saveBuffer[offset];
  }

  /**
   * Example: 1234 (0x04D2) is stored as 0xD2 then 0x04.
   */
  private static void setSaveShort(int offset, int value) {
    saveBuffer[offset] = (byte) (value & 255); // low byte (little endian)
    saveBuffer[offset + 1] = (byte) ((value >> 8) & 255); // high byte
  }

  /**
   * Callers mask the result with 65535 to read it unsigned.
   */
  private static short getSaveShort(int offset) {
    return (short) ((saveBuffer[offset] & 0xFF) + ((saveBuffer[offset + 1] & 0xFF) << 8));
  }

  /**
   * Values start at byte 7 with 22 bytes per column and metadata at byte 73 with 11 per column.
   * Three columns end at byte 106, the record size, so levelCount must be at most 11.
   */
  private static void setCellValue(int row, int col, int value) {
    setSaveShort(7 + 22 * col + row * 2, value); // 2 bytes per cell
  }

  private static short getCellValue(int row, int col) {
    return getSaveShort(7 + 22 * col + row * 2);
  }

  private static void setCellMeta(int row, int col, int value) {
    setSaveByte(73 + 11 * col + row, value);
  }

  private static byte getCellMeta(int row, int col) {
    return getSaveByte(73 + 11 * col + row);
  }

  /**
   * Zeroes the record and both score tables, keeping byte 5, then writes the record.
   */
  private static void resetSave() {
    byte keptByte = getSaveByte(5);
    for (int idx = 0; idx < 106; ++idx) {
      saveBuffer[idx] = 0;
    }
    for (int idx = 0; idx < highScores.length; ++idx) {
      highScores[idx] = 0;
    }
    for (int idx = 0; idx < highRanks.length; ++idx) {
      highRanks[idx] = 0;
    }
    setSaveByte(5, keptByte);
    saveLoadRecord(true);
  }

  /**
   * Record 1 holds the 106 bytes. Loading without a record sets byte 0 to -1 and returns false;
   * saving adds the record the first time. Store errors are swallowed and reported as true.
   */
  private static boolean saveLoadRecord(boolean save) {
    try {
      RecordStore store = RecordStore.openRecordStore("AA_SAVE", true);
      // closed on every way out, a failed read or write too
      try {
        if (store.getNumRecords() <= 0) {
          if (!save) {
            setSaveByte(0, -1);
            return (false);
          }
          store.addRecord(saveBuffer, 0, 106);
        } else if (save) {
          store.setRecord(1, saveBuffer, 0, 106);
        } else {
          store.getRecord(1, saveBuffer, 0);
        }
      } finally {
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
    return (true);
  }


  /**
   * Adds rank + 1 over every level at that difficulty, so 11 unrated levels total 11: (11 - 1) / 5
   * gives 2, reduced to 1 at exactly 11, and the text is 1076 + rating - 1. Eleven 4-star ranks
   * total 55, giving 10 and text 1085.
   */
  private static int calcRating(int idx) {
    int total = 0;
    for (int slot = 0; slot < levelCount; ++slot) {
      total += highRanks[idx * levelCount + slot] + 1;
    }
    int rating = (total - 1) / 5;
    if (total == 11) {
      --rating;
    }
    return (1076 + rating - 1);
  }

  /**
   * Copies saved cells into flat arrays indexed col * levelCount + row. It needs levelCount set and
   * the buffer already loaded.
   */
  private static void initTables() {
    highScores = new short[levelCount * 3];
    highRanks = new byte[levelCount * 3];
    for (int col = 0; col < 3; ++col) {
      for (int row = 0; row < levelCount; ++row) {
        highScores[col * levelCount + row] = getCellValue(row, col);
        highRanks[col * levelCount + row] = getCellMeta(row, col);
      }
    }
  }

  /**
   * Copies one level's best score and rank back into saveBuffer; saveLoadRecord writes it out.
   */
  private static void saveCell(int row, int col) {
    setCellValue(row, col, highScores[col * levelCount + row]);
    setCellMeta(row, col, highRanks[col * levelCount + row]);
  }

  /**
   * Unlocks the next level when the finished one is the furthest; finishing level 10 resets byte 4
   * and sets byte 2 to 2, which opens all 11 levels in level select.
   */
  private static void advanceLevel(int level) {
    if (level >= getSaveByte(4)) {
      if (level < 10) {
        setSaveByte(4, level + 1);
      } else {
        setSaveByte(4, 0);
        setSaveByte(2, 2);
      }
    }
  }

  /**
   * Stars from the percentage of levelMaxScores: from 90 gives 4, 70 gives 3, 50 gives 2, 30 gives
   * 1, below that 0.
   */
  private static int calcStars(int result) {
    int percent = result * 100 / levelMaxScores[currentLevel];
    int stars = 0;
    if (percent >= 90) {
      stars = 4;
    } else if (percent >= 70) {
      stars = 3;
    } else if (percent >= 50) {
      stars = 2;
    } else if (percent >= 30) {
      stars = 1;
    }
    return (stars);
  }

  /**
   * Key callbacks only set pending bits; updateInput applies them at the start of the next tick.
   */
  public final void keyPressed(int keyCode) {
    int mask = keyToMask(keyCode);
    keysPressedPending |= mask;
    newPresses |= mask;
  }

  /**
   * Repeats refresh the held bit but are not fresh presses for handleCheats.
   */
  public final void keyRepeated(int keyCode) {
    keysPressedPending |= keyToMask(keyCode);
  }

  public final void keyReleased(int keyCode) {
    int mask = keyToMask(keyCode);
    keysReleasedPending |= mask;
  }

  /**
   * Forgets held, pending and released keys.
   */
  private static void clearInput() {
    keysDown = 0;
    keysPressedPending = 0;
    keysReleasedPending = 0;
    lastReleasedKeys = 0;
    keysReleased = 0;
  }

  /**
   * Applies pending presses and releases to keysDown and exposes this frame's releases in
   * keysReleased. Example: a key pressed and released between two ticks is down for one frame, and
   * its release is applied on the following update.
   */
  private static void updateInput() {
    // keys both pressed and released since the last update count as held for one frame
    int tapped = keysPressedPending & keysReleasedPending;
    keysDown |= keysPressedPending;
    keysDown &= ~keysReleasedPending;
    keysDown |= tapped;
    keysPressedPending = 0;
    keysReleased = keysReleasedPending & ~tapped;
    keysReleasedPending = tapped;
    // A remembered release is forgotten once more than 5 ticks old.
    if (lastReleasedKeys != 0 && tickCount - lastReleaseFrame > 5) {
      lastReleasedKeys = 0;
      lastReleaseFrame = tickCount;
    }
    if (keysReleased != 0) {
      if (skipNextRelease) {
        lastReleasedKeys = 0;
        skipNextRelease = false;
        return;
      }
      lastReleasedKeys = keysReleased;
      lastReleaseFrame = tickCount;
    }
  }

  
  /**
   * Snapshot for checkpoints: sprites are stored by id, every level sprite saves its own state,
   * and stateSaved enables restoreGameState.
   */
  public static void saveGameState(int spriteIndex) {
    // Slot layout: 0 is the checkpoint, 1 carry, 2 sceneActor, 5 altSprite and 8 boundsActor.
    // Absent sprites are stored as -1. Slot 16 is cameraSpeedY and slot 17 is targetSpeedX, and
    // restoreGameState reads them back the same way.
    checkpointState[0] = (short)spriteIndex;
    checkpointState[1] = currentSprite.id;
    if (sceneActor != null) {
      checkpointState[2] = sceneActor.id;
    } else {
      checkpointState[2] = -1;
    }
    checkpointState[3] = (short)cursorBuffer;
    checkpointState[4] = (short)itemCount;
    checkpointState[5] = altSprite == null ? -1 : altSprite.id;
    checkpointState[8] = boundsActor == null ? -1 : boundsActor.id;
    checkpointState[9] = (short)(scrollingBackground ? 1 : 0);
    checkpointState[10] = (short)scrollBase;
    checkpointState[11] = (short)scrollWrap;
    checkpointState[14] = (short)cameraStepInterval;
    checkpointState[15] = (short)cameraSpeedX;
    checkpointState[17] = (short)targetSpeedX;
    checkpointState[16] = (short)cameraSpeedY;
    checkpointState[18] = (short)targetSpeedY;
    checkpointState[19] = cameraX;
    checkpointState[20] = cameraY;
    checkpointState[21] = prevCameraX;
    checkpointState[22] = prevCameraY;
    stateSaved = true;
    for (int i = 0; i < sprites.length; i++) {
      if (sprites[i] != null) {
        sprites[i].saveState();
      }
    }
  }
  
  /**
   * Rebuilds play from the snapshot: scene state is reset, the cell lists emptied, each sprite
   * restored and gameState set to 14 directly, so prevState is left as it was and changeState's
   * entry action is not run.
   */
  private static void restoreGameState() {
    if (!stateSaved) {
      return;
    }
    resetSceneState();
    for (int row = 0; row < cellSprites.length; row++) {
      for (int col = 0; col < cellSprites[row].length; col++) {
        cellSprites[row][col] = null;
      }
    }
    for (int i = 0; i < sprites.length; i++) {
      if (sprites[i] != null) {
        sprites[i].restoreState();
      }
    }
    if (leader != null) {
      leader.next = null;
      leader.prev = null;
    }
    currentSprite = sprites[checkpointState[1]];
    progressState = 0;
    hudFlags[0] = -1;
    hudFlags[3] = 0;
    mapDirty = true;
    gameState = 14;
    setMode((byte) 0, 0);
    // When carrying the home sprite, the sprite linked to it is carried instead, and sceneActor is
    // not restored.
    if (currentSprite == homeSprite) {
      currentSprite = homeSprite.next;
    } else if (checkpointState[2] >= 0) {
      sceneActor = sprites[checkpointState[2]];
      sceneActor.fireEvent(1, sceneActor.id);
    }
    cursorBuffer = 0;
    itemCount = checkpointState[4];
    altSprite = checkpointState[5] >= 0 ? sprites[checkpointState[5]] : null;
    if (checkpointState[8] >= 0) {
      boundsActor = sprites[checkpointState[8]];
    }
    scrollingBackground = checkpointState[9] == 1;
    scrollBase = checkpointState[10];
    scrollWrap = checkpointState[11];
    cameraStepInterval = checkpointState[14];
    cameraSpeedX = checkpointState[15];
    targetSpeedX = checkpointState[17];
    cameraSpeedY = checkpointState[16];
    targetSpeedY = checkpointState[18];
    cameraX = checkpointState[19];
    cameraY = checkpointState[20];
    prevCameraX = checkpointState[21];
    prevCameraY = checkpointState[22];
    if (player != null) {
      drawHudBar(4, player.health);
    }
    // A checkpoint sprite recorded in slot 0 is activated with code 3.
    if (checkpointState[0] >= 0) {
      Sprite checkpoint;
      (checkpoint = sprites[checkpointState[0]]).activate(3, checkpointState[0]);
      // With altPlayerMode set, the player is moved onto the checkpoint sprite.
      if (altPlayerMode) {
        player.posX = checkpoint.posX;
        player.posY = checkpoint.posY;
        player.action = 1;
        player.setAction(1);
      }
    }
  }
  
  /**
   * Clears scene, scrolling-camera and helper state between levels and restarts, and unlinks the
   * 40 pooled sprites.
   */
  private static void resetSceneState() {
    cameraEasing = false;
    inCutscene = true;
    sceneActor = null;
    sceneTicks = -1;
    eventTable = null;
    overlaySprite = null;
    boundsActor = null;
    actors.removeAllElements();
    actors.trimToSize();
    sceneCounter = 0;
    enemyE = null;
    advanceRequested = false;
    Sprite.linkSprite = null;
    Sprite.lastSprite = null;
    Sprite.layers = null;
    Sprite.layerStart = -1;
    Hero.interval = 0;
    Player2.absJumpCount = 0;
    itemCount = 0;
    altSprite = null;
    scrollingBackground = false;
    targetSpeedX = 0;
    cameraSpeedX = 0;
    targetSpeedY = 0;
    cameraSpeedY = 0;
    cameraStepInterval = 0;
    panTicks = 0;
    carrySprite = null;
    Sprite.linkSlot = -1;
    if (Sprite.pool != null) {
      for (int i = 0; i < 40; i++) {
        // This clears bit 3 (value 8) on all 40 pooled sprites.
        Sprite.pool[i].flags &= ~8;
        Sprite.pool[i].next = null;
        Sprite.pool[i].prev = null;
      }
    }
  }
  
  /**
   * Applies one frame of each timeline in the list.
   */
  private static void applyTimelines(short[][] timelines, int frame) {
    for (int i = 0; i < timelines.length; i++) {
      applyTimeline(timelines[i], frame);
    }
  }

  // After the sprite id, keyframes follow as four shorts: frame (low 9 bits), x, y, flags.
  private static void applyTimeline(short[] timeline, int frame) {
    // A sprite id with the top bit set disables the timeline. current becomes the last key at or
    // before frame and next the first key after it.
    if ((timeline[0] & 0x8000) != 0) return;
    Sprite sprite = sprites[timeline[0]];
    int current = -1;
    int next = -1;
    for (int key = 1; key < timeline.length; key += 4) {
      if (frame < (timeline[key] & 0x1ff)) { next = key; break; }
      current = key;
    }
    short keyFlags;
    // Key flags: 0x4000 stops the sprite, 0x8000 hides it, otherwise it is shown and, with sprite
    // flag 0x20000, moved to its 96-pixel cell; 0x2000 sets flag bit 1, and the low 8 bits pick
    // the animation.
    if (((keyFlags = timeline[current + 3]) & 0x4000) != 0) {
      sprite.stop();
      return;
    }
    if ((keyFlags & 0x8000) != 0) {
      sprite.flags &= ~0x200;
    } else {
      sprite.flags |= 0x200;
      if ((sprite.flags & 0x20000) != 0) {
        sprite.tileY = (byte)(sprite.posY / 96);
        sprite.tileX = (byte)(sprite.posX / 96);
        sprite.relink();
      }
    }
    if ((keyFlags & 0x2000) != 0) sprite.flags |=  1;
    else sprite.flags &= ~1;
    int posX = sprite.posX;
    int posY = sprite.posY;
    int anim = timeline[current + 3] & 0xff;
    int elapsed = frame - (timeline[current] & 0x1ff);
    // Sprites with flag 0x20 move toward the next key by an equal share each frame: at x 100 with
    // the next key at x 160 on frame 30, frame 20 moves 6 pixels.
    if ((sprite.flags & 0x20) != 0 && next > 0) {
      posX += (timeline[next + 1] - posX) / ((timeline[next] & 0x1ff) - frame);
      posY += (timeline[next + 2] - posY) / ((timeline[next] & 0x1ff) - frame);
      if (frame + 1 == (timeline[next] & 0x1ff))
        anim = timeline[next + 3] & 0xff;
    }
    sprite.setAnim(anim, elapsed, posX, posY);
    sprite.syncPosition();
    // Key flag 0x1000 shows a caption: bits 9-15 of the key's frame short become an extended text
    // id with 0x8400.
    if ((keyFlags & 0x1000) != 0)
      hudFlags[4] = timeline[current] >> 9 & 0x7f | 0x8400;
    if (sprite.type == Sprite.SCENE) {
      if (next < 0) { timelineEnded = true; return; }
      // For a scene sprite, keys one frame apart or less force a refresh. Running past the last
      // key ends the timeline.
      if ((timeline[next] & 0x1ff) - (timeline[current] & 0x1ff) <= 1) mapDirty = true;
    }
  }
  
  /**
   * Ends a looping background: flip reverses the vertical speed, otherwise the horizontal speed
   * jumps to its target; camera easing then limits the jump.
   */
  public static void mirrorScene(boolean flip) {
    if (!scrollingBackground) return;
    // This only acts while scrollingBackground is set and clears it, so a second call does nothing. Flipping
    // negates targetSpeedY and copies the result to cameraSpeedY.
    if (flip) cameraSpeedY = targetSpeedY = -targetSpeedY;
    else cameraSpeedX = targetSpeedX;
    scrollingBackground = false;
    constrainCamera(true);
  }
  
  private static void loadDataBlock(int block) {
    // Blocks other than 1 and 2 share extTextData and extTextOffsets. These are dropped first, so they stay
    // null if loading fails. Any read error is swallowed and leaves the target arrays unchanged.
    if (block != 2 && block != 1) { extTextData = null; extTextOffsets = null; }
    try {
      // /t holds a short block count, a size and entry count per block, then the blocks back to
      // back. Offsets come from the -1 terminators: bytes a, -1, b, c, -1 with 2 entries give
      // offsets 0, 2, 5.
      DataInputStream inputStream = new DataInputStream(openResource("/t"));
      short blockCount = inputStream.readShort();
      int skipBytes = 0;
      short[] blockSizes = new short[blockCount];
      short[] blockOffsets = new short[blockCount];
      for (int index = 0; index < blockCount; index++) {
        blockSizes[index] = inputStream.readShort();
        blockOffsets[index] = inputStream.readShort();
        if (index < block) skipBytes += blockSizes[index];
      }
      byte[] tempBuffer = new byte[blockSizes[block]];
      short[] indexArray = new short[blockOffsets[block] + 1];
      inputStream.skip(skipBytes);
      inputStream.readFully(tempBuffer);
      indexArray[0] = 0;
      short arrayIndex = 1;
      for (short i = 0; i < blockSizes[block] - 1; i++) {
        if (tempBuffer[i] == -1) { indexArray[arrayIndex] = (short)(i + 1); arrayIndex++; }
      }
      indexArray[blockOffsets[block]] = blockSizes[block];
      if (block == 1) { altTextData = tempBuffer; altTextOffsets = indexArray; }
      else if (block == 2) { textData = tempBuffer; textOffsets = indexArray; }
      else { extTextData = tempBuffer; extTextOffsets = indexArray; }
      inputStream.close();
      if (block == 3) applyVersionToScript();
    } catch (Exception e) { }
  }

  /**
   * Records prevState and runs entry actions: 5 loads menu text and effects unless coming from
   * states 4 or 20, plus the link properties; 12 and 13 reset Player2 power and shield; 20 reloads
   * menu assets; 14 clears input; 19 frees star icons and menu images and loads text block 0; 8
   * loads the links menu images.
   */
  private static void changeState(int newState) {
    prevState = gameState;
    gameState = newState;
    if (newState == 5) {
      carryOffsetY = 0;
      menuSelection = 0;
      if (prevState != 4 && prevState != 20) { loadDataBlock(3); loadMenuResources(14); }
      loadAppProperties();
    } else if (newState == 12) {
      menuSelection = 1;
      currentLevel = 0;
      Player2.power = 1;
      Player2.shield = 0;
    } else if (newState == 20) {
      loadDataBlock(3);
      loadMenuResources(14);
    } else if (newState == 13) {
      // Level select starts at the furthest level, unless returning from the intro.
      if (prevState != 21) currentLevel = getSaveByte(4);
      Player2.power = 1;
      Player2.shield = 0;
      textScroll = 0;
    } else if (newState == 14) {
      clearInput();
    } else if (newState == 19) {
      snapCamera = true;
      stopSong(0);
      unloadMenuResources(8);
      if (menuImages != null) releaseMenuImages();
      loadDataBlock(0);
    }
    else if (newState == 8) loadMenuImages();
  }

  /**
   * Degrees to sine times 1024 from the quarter table: 210 gives -SIN[30] = -512, and -30 gives
   * -512 as well.
   */
  public static int sineScaled(int angle) {
    int sign = angle < 0 ? -1 : 1;
    int absAngle = Math.abs(angle % 360);
    if (absAngle <= 90) return SIN[absAngle] * sign;
    else if (absAngle <= 180) return SIN[180 - absAngle] * sign;
    else if (absAngle <= 270) return -SIN[absAngle - 180] * sign;
    return -SIN[360 - absAngle] * sign;
  }
  
  /**
   * Cosine through the 90-degree shift.
   */
  public static int cosineScaled(int angle) { return sineScaled(angle + 90); }
  
  /**
   * Tangent scaled by 256: 45 gives 724 * 256 / 724 = 256.
   */
  public static final int tangentScaled(int angle) { return sineScaled(angle) * 256 / cosineScaled(angle); }
  
  // Each row is a key sequence; slot 0 holds the position reached so far.
  private static void handleCheats() {
    // A matching fresh press advances a row's position and any other press resets it to 1;
    // completing a row acts and restarts it. In the main menu only row 0 acts, elsewhere rows 1 to
    // 3.
    if (newPresses == 0) return;
    for (int sequenceIndex = 0; sequenceIndex < cheatSequences.length; sequenceIndex++) {
      int keyIndex = cheatSequences[sequenceIndex][0];
      if ((newPresses & cheatSequences[sequenceIndex][keyIndex]) != 0) { keyIndex++; if (keyIndex == cheatSequences[sequenceIndex].length) {
        if (gameState == 5) { if (sequenceIndex == 0) { setSaveByte(4, 10); setSaveByte(2, 1); } }
        else switch (sequenceIndex) {
          case 1: endLevel(null, 1); break;
          case 2:
            if (player != null) player.health = player.maxHealth;
            else if (hero != null) hero.health = hero.maxHealth;
            if (Sprite.lastSprite != null) Sprite.lastSprite.health = Sprite.lastSprite.maxHealth; break;
          case 3:
            if (player != null) {
              Player2.power = 3;
              Player2.refillHealth();
              Player2.shield = 2;
              Player2.rapidFire = 2;
              Player2.score = 12;
              drawHudBar(7, 0);
            } break;
          default: break;
        }
        keyIndex = 1;
      } } else keyIndex = 1;
      cheatSequences[sequenceIndex][0] = keyIndex;
    }
    newPresses = 0;
  }

  private static void loadAppProperties() {
    // Reads the 13 link slots from the application properties once; a non-null linkUrls marks them
    // read.
    if (linkUrls != null) return;
    String[] propertyKeys = { "URL-BRAR", "URL-MDPL", "URL-AS44", "URL-WH-SCDA", "URL-WH-GANG", "URL-WH-NBCO", "URL-WH", "URL-BS-RF06", "URL-BS-RSVE", "URL-BS-ASP3", "URL-BS", "URL-ACTION", "URL-OPERATOR" };
    linkUrls = new String[13];
    moreGamesEnabled = false;
    for (int index = 0; index < 13; index++) {
      String propertyValue = GloftAMAR.instance.getAppProperty(propertyKeys[index]);
      if (propertyValue != null) {
        propertyValue = propertyValue.trim();
        // A blank value or "no" counts as absent. "DEL" is kept, so menus can hide that entry, but
        // it does not set moreGamesEnabled. Any other value sets moreGamesEnabled, as does a missing value in one of
        // the first three slots.
        if (propertyValue.length() == 0) propertyValue = null;
        else if (propertyValue.equals("no")) propertyValue = null;
        else if (!propertyValue.equals("DEL")) moreGamesEnabled = true;
      }
      if (propertyValue == null && index <= 2) moreGamesEnabled = true;
      linkUrls[index] = propertyValue;
    }
  }

  /**
   * Options 0..2 map to slots 0..2, page 3 items to slots 3..6, page 4 items to 7..10, option 5 to
   * slot 11 and option 6 to slot 12.
   */
  private static String getUrl(int menuOption, int itemIndex) {
    if (menuOption >= 0 && menuOption <= 2) return linkUrls[menuOption];
    if (menuOption == 5) return linkUrls[11];
    if (menuOption == 6) return linkUrls[12];
    if (menuOption == 3) return linkUrls[3 + itemIndex];
    if (menuOption == 4) return linkUrls[7 + itemIndex];
    return null;
  }
  
  private static void loadMenuImages() {
    // Loads once per visit; releaseMenuImages drops them when a level starts loading.
    if (menuImages != null) return;
    menuImages = new Image[9];
    resourceStream = openResource("/igp");
    dataStream = new DataInputStream(resourceStream);
    int index = 0;
    try {
      for (index = 0; index < 9; index++) {
        // Each of the 9 images is preceded by a 16-bit length stored low byte first. For example,
        // bytes 0x34 then 0x02 give 0x234, which is 564 bytes. A read error stops loading and
        // leaves the remaining entries of menuImages null.
        int imageSize = readTypedValue(dataStream, 3) & 0xFF | (readTypedValue(dataStream, 3) & 0xFF) << 8;
        byte[] imageData = readByteArray(dataStream, imageSize);
        menuImages[index] = Image.createImage(imageData, 0, imageSize);
      }
      dataStream.close();
      dataStream = null;
      resourceStream = null;
    } catch (Exception e) { }
    loadDataBlock(1);
  }

  private static void initMenuEntries() {
    // On the first visit save byte 5 is set and written.
    if (getSaveByte(5) == 0) {
      setSaveByte(5, 1); saveLoadRecord(true);
      fn = null;
    }
    menuIndex = 0;
    // The menu opens on the first enabled page.
    while (!isEntryEnabled(menuIndex)) {
      menuIndex++;
      menuIndex %= 7;
      linkCursor = 0;
      linkScroll = 0;
    }
    maxMenuSize = 0;
    for (int i = 0; i < 7; i++) if (isEntryEnabled(i)) maxMenuSize++;
    linkEntries = new int[2][];
    linkEntries[0] = new int[4]; linkEntries[1] = new int[4];
    int entryIndexA = 0;
    linkUrlCount = 4;
    // linkEntries packs the indices of usable links to the front, and linkUrlCount counts them. The
    // list cursor indexes this packed list rather than the property slots.
    for (int i = 0; i < 4; i++) {
      String url;
      if ((url = getUrl(3, i)) == null || url.equals("DEL")) { linkUrlCount--; }
      else linkEntries[0][entryIndexA++] = i;
    }
    int entryIndexB = 0;
    modUrlCount = 4;
    for (int i = 0; i < 4; i++) {
      String url;
      if ((url = getUrl(4, i)) == null || url.equals("DEL")) { modUrlCount--; }
      else linkEntries[1][entryIndexB++] = i;
    }
  }

  private static void releaseMenuImages() {
    menuImages = null;
    altTextData = null;
    altTextOffsets = null;
    linkEntries = null;
  }

  private static boolean isEntryEnabled(int menuOption) {
    if (menuOption == 3 || menuOption == 4) {
      for (int i = 0; i < 4; i++) {
        String url;
        if ((url = getUrl(menuOption, i)) != null && !url.equals("DEL")) return true;
      }
    } else if (menuOption == 6 || (menuOption >= 0 && menuOption <= 2)) {
      String url;
      if ((url = getUrl(menuOption, 0)) == null || !url.equals("DEL")) return true;
    } else {
      String url;
      if ((url = getUrl(menuOption, 0)) != null && !url.equals("DEL")) return true;
    }
    return false;
  }

  private static void handleMenuInput() {
    if (consumePressed(65536, true)) {
      if (prevState != 5) playSong(7);
      changeState(5);
    } else if (consumePressed(1032, true)) {
      do {
        menuIndex++;
        menuIndex %= 7;
        linkCursor = 0;
        linkScroll = 0;
      } while (!isEntryEnabled(menuIndex));
    } else if (consumePressed(260, true)) {
      do {
        menuIndex--;
        menuIndex = menuIndex < 0 ? 6 : menuIndex;
        linkCursor = 0;
        linkScroll = 0;
      } while (!isEntryEnabled(menuIndex));
    } else if (consumePressed(393728, true)) {
      String url;
      if (menuIndex == 3 || menuIndex == 4) {
        url = getUrl(menuIndex, linkEntries[menuIndex - 3][linkCursor]);
      } else url = getUrl(menuIndex, 0);
      if (url == null) return;
      if (askConfirm(38)) {
        exitUrl = url;
        changeState(17);
      }
    }
    if (menuIndex == 3 || menuIndex == 4) {
      int linkUrlLimit = menuIndex == 3 ? linkUrlCount : modUrlCount;
      if (consumePressed(65, true)) {
        linkCursor--; linkCursor = linkCursor < 0 ? 0 : linkCursor;
        if (linkCursor < linkScroll) { linkScroll--; return; }
      } else if (consumePressed(4098, true)) {
        linkCursor++; linkCursor = linkCursor > linkUrlLimit - 1 ? linkUrlLimit - 1 : linkCursor;
        if (linkCursor - linkScroll >= 4) linkScroll++;
      }
    }
  }
  
  private static void paintMenu(Graphics g) {
    int imageIndex = -1;
    int imageY = 0;
    int selectionText = -1;
    g.setClip(0, 0, 132, 176);
    fillGradient(g, 0, 0, 132, 176, menuIndex == 5 ? 0x1F0000 : 0, menuIndex == 5 ? 0x8A0100 : 0xFA);
    boolean entryEnabled = true;
    if (menuIndex >= 0 && menuIndex <= 2) {
      if (getUrl(menuIndex, 0) == null) entryEnabled = false;
      int position = menuIndex;
      imageY = 15;
      int textY = 15 + menuImages[4 + position].getHeight();
      imageIndex = 4 + position;
      drawTextBlock(g, 1026 + position, 0, 0, textY, 132, 176, 3, 1, 0, 0);
      selectionText = 1024;
    } else if (menuIndex == 3 || menuIndex == 4) {
      imageY = 4;
      imageIndex = 0;
      int linkUrlLimit = menuIndex == 3 ? linkUrlCount : modUrlCount;
      int itemsPerPage = linkUrlLimit > 4 ? 4 : linkUrlLimit;
      int firstItemY = 88 - (itemsPerPage - 1) * 11;
      int urlY = firstItemY;
      drawTextLine(g, menuIndex == 3 ? 1029 : 1034, 66, 28, 17, 0, 2);
      int entryText = menuIndex == 3 ? 1030 : 1035;
      int slot = menuIndex == 3 ? 0 : 1;
      for (int row = linkScroll; row < linkScroll + itemsPerPage; row++) {
        int entry;
        if ((entry = linkEntries[menuIndex - 3][row]) != 3) {
          g.setClip(18, urlY - 5, 11, 11);
          // menuImages[7] is a strip of 11-pixel cells. The clip selects column entry and row slot, and
          // index 3 uses the separate image menuImages[8].
          g.drawImage(menuImages[7], 18 - entry * 11, urlY - 5 - slot * 11, Graphics.LEFT | Graphics.TOP);
        } else {
          g.setClip(0, 0, 132, 176);
          g.drawImage(menuImages[8], 18, urlY, Graphics.LEFT | Graphics.VCENTER);
        }
        drawTextBlock(g, entryText + entry, 0, 33, urlY - 12, 132, 24, 2, 6, 0, entry == 3 ? 2 : 0);
        urlY += 22;
      }
      g.setClip(0, 0, 132, 176);
      int cursorRow;
      int cursorWidth;
      if ((cursorRow = linkCursor - linkScroll) == 0 || cursorRow == 1) cursorWidth = 101; else cursorWidth = 103;
      int itemIndicatorY = firstItemY - 11 + 22 * cursorRow;
      g.setColor(0xFF0000);
      g.drawRect(15, itemIndicatorY, cursorWidth, 20);
      arrowColor = 0xFFFF;
      if (linkScroll > 0) drawSmallArrow(g, 66, firstItemY - 14, 0);
      if (linkScroll + itemsPerPage < linkUrlLimit) drawSmallArrow(g, 66, firstItemY - 14 + 22 * itemsPerPage, 1);
    } else if (menuIndex == 5) {
      imageY = 10;
      imageIndex = 1;
      selectionText = 1025;
      drawTextLine(g, 1040, 66, 65, 17, 0, 0);
      drawTextLine(g, 1041, 66, 77, 17, 0, 2);
    } else if (menuIndex == 6) {
      if (getUrl(menuIndex, 0) == null) entryEnabled = false;
      selectionText = 1025;
      imageIndex = 0;
      imageY = 4;
      paintInfoScreen(g);
    }
    g.setClip(0, 0, 132, 176);
    if (imageIndex >= 0) g.drawImage(menuImages[imageIndex], 66, imageY, Graphics.HCENTER | Graphics.TOP);
    if (promptText >= 0) return;
    if (entryEnabled && selectionText >= 0 && System.currentTimeMillis() % 1000L > 500L) {
      int selectionHeight;
      int selectionWidth;
      int selectionX;
      int selectionY;
      if (selectionText == 1025) { selectionWidth = 88; selectionHeight = 14; selectionX = 22; selectionY = 142; }
      else { selectionWidth = 84; selectionHeight = 25; selectionX = 24; selectionY = 76; }
      g.setColor(16711680);
      g.fillRect(selectionX, selectionY, selectionWidth, selectionHeight);
      drawTextBlock(g, selectionText, 0, 0, selectionY, 132, 176, 3, 17, 0, 0);
    }
    if (maxMenuSize > 1) {
      g.setClip(0, 0, 132, 176);
      int bounce = Math.abs(Math.abs((int)System.currentTimeMillis()) / 100 % 3 - 1);
      g.drawImage(menuImages[2], 2 + bounce, 88, Graphics.LEFT | Graphics.VCENTER);
      g.drawImage(menuImages[3], 130 - bounce, 88, Graphics.RIGHT | Graphics.VCENTER);
    }
    if (entryEnabled) drawSoftKeys(g, 3, 2);
    else drawSoftKeys(g, 3, -1);
  }
  
  private static void paintInfoScreen(Graphics g) {
    drawTextLine(g, 1042, 66, 28, 17, 0, 2);
    drawTextLine(g, 1040, 66, 65, 17, 0, 0);
    drawTextLine(g, 1043, 66, 77, 17, 0, 2);
    drawTextBlock(g, 1044, 0, 0, 89, 132, 176, 5, 17, 0, 0);
  }

    // The blank finals: save record size, sine table, frame and stripe layouts, cheat sequences.
    static {
        saveBuffer = new byte[106];
        SIN = new short[91];
        for (int i = 0; i <= 90; i++) {
            SIN[i] = (short) (Math.sin(Math.toRadians(i)) * 1024 + 0.5);
        }
        // Corners top-left, top-right, bottom-right, bottom-left; Y is stored 9 above the line.
        timerFrameX = new int[] { 38, 97, 97, 38 };
        timerFrameY = new int[] { 14, 14, 38, 38 };
        // The widths add up to 66, half the screen; the bands are mirrored to fill it.
        bandColors = new int[] { 0x423831, 0x94867B, 0xB39003, 0xE9B600 };
        bandWidths = new int[] { 6, 10, 20, 30 };
        // Key masks: * 16384, # 32768, digit d 16 << d. Slot 0 is the progress, starting at 1.
        // Only keys that neither move nor select: 0, 7, 9, * and #.
        cheatSequences = new int[][] {
            { 1, 32768, 16, 32768, 16 },    // # 0 # 0 in the main menu: every level open
            { 1, 16384, 2048, 2048 },       // * 7 7 in play: win now
            { 1, 16384, 8192, 8192 },       // * 9 9: health refilled
            { 1, 16384, 16, 16 }            // * 0 0: Player2 boost
        };
    }

    // Set while a run() is queued, so a system repaint does not start a second frame loop.
    private boolean frameQueued;

    public GameCanvas() {
        setFullScreenMode(true);
        // -1 means no prompt, no answer, no song and no HUD notice.
        promptText = -1;
        promptAnswer = -1;
        resumeSongId = -1;
        currentSongId = -1;
        currentTextId = -1;
        hudFlags = new int[5];
        hudFlags[0] = -1;
        hudFlags[4] = -1;
        noticePosition = new int[2];
        blastBounds = new short[4];
        outputBuffer = new byte[401];
        digitBuffer = new byte[12];
        tilesetPalettes = new int[2];
        imagePaths = new String[2];
        imageIndexTables = new short[2][];
        tileImages = new Image[2];
        checkpointState = new short[23];
        // Best possible total per level slot, the 100 % mark of calcStars.
        levelMaxScores = new short[12];
        for (int i = 0; i < 12; i++) {
            levelMaxScores[i] = 5000;
        }
        // The boot screen shows this until tick 11 replaces it.
        loadSplash();
    }

    private static void loadSplash() {
        try {
            DataInputStream stream = new DataInputStream( openResource("/splash.gli" ) );
            logo = new Effect();
            logo.load( stream );
            logo.buildImages( 0, 1 );
            stream.close();
        } catch (Exception exc) {
        }
    }

    protected final void paint(Graphics g) {
        // run() ends in repaint(), so each paint queues the next frame.
        if (!frameQueued) {
            frameQueued = true;
            display.callSerially(this);
        }
        g.setClip(0, 0, 132, 176);
        switch (gameState) {
            case 0:
            case 2:
            case 3:
            case 4:
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                if (logo != null) {
                    logo.paint(g, 0, 66 - (logo.glyphWidth(0) >> 1), 20, 0);
                }
                if (gameState == 3) {
                    drawTextBlock(g, 1055, 0, 0, 90, 132, 40, 2, 3, 0, 0);
                    drawSoftKeys(g, 1, 0);
                } else if (gameState == 4 && (tickCount & 4) == 0) {
                    drawTextLine(g, 1059, 66, 120, 17, 0, 0);
                } else if (gameState == 2) {
                    // The scrolling text is the last block drawn, so fitsVertically ends the splash.
                    drawTextBlock(g, 1054, 0, 0, 10, 132, 156, 2, 17, 0, 0);
                }
                break;
            case 5: {
                int count = getSaveByte(2) != 0 ? 8 : 7;
                int offset = 8 - count;
                paintMenuScreen(g, 1044);
                for (int i = 0; i < count; i++) {
                    int y = 48 + i * 13;
                    paintScrollItems(g, y, i == menuSelection);
                    // The links entry stays grey while it cannot be chosen.
                    drawTextLine(g, 1036 + i + offset, 66, y, 17, 0, i == menuSelection ? 1 : (!moreGamesEnabled && i + offset == 2 ? 2 : 0));
                }
                drawSoftKeys(g, -1, 2);
                break;
            }
            case 6:
                drawHighScores(g);
                break;
            case 7:
                paintMenuScreen(g, 1039);
                for (int i = 0; i < 2; i++) {
                    paintScrollItems(g, 60 + i * 16, i == menuSelection);
                    digitPosition = 0;
                    appendString(1045 + i);
                    if (i == 0) {
                        outputBuffer[digitPosition++] = 63;
                        appendString(musicEnabled ? 1060 : 1061);
                    }
                    drawTextLine(g, -2, 66, 60 + i * 16, 17, 0, i == menuSelection ? 1 : 0);
                }
                drawSoftKeys(g, 3, 2);
                break;
            case 8:
                paintMenu(g);
                break;
            case 9:
            case 11:
            case 24:
                // Help is plain text, reachable from the pause menu while a level block is loaded.
                paintMenuScreen(g, gameState == 9 ? 7 : gameState == 11 ? 1042 : 1037);
                if (gameState == 24) {
                    drawSoftKeys(g, 3, 31);
                } else {
                    drawSoftKeys(g, gameState == 9 || prevState == 5 ? 3 : -1, gameState == 11 && prevState != 5 ? 31 : -1);
                }
                drawTextBlock(g, gameState == 9 ? 11 : gameState == 11 ? 1065 : 1048, 0, 0, 42, 132, 116, 2, 17, 0, 0);
                break;
            case 12:
                paintMenuScreen(g, 1049);
                for (int i = 0; i < 3; i++) {
                    paintScrollItems(g, 64 + i * 16, i == menuSelection);
                    drawTextLine(g, 1056 + i, 66, 64 + i * 16, 17, 0, i == menuSelection ? 1 : 0);
                }
                drawSoftKeys(g, 3, 2);
                break;
            case 13:
            case 21: {
                paintMenuScreen(g, gameState == 13 ? 1050 : 1063);
                // The level name slides in from the left on the intro screen.
                if (nameSlide < 0) {
                    nameSlide = Math.min(0, nameSlide + 8);
                }
                digitPosition = 0;
                writeNumber(currentLevel + 1);
                appendString(1024 + currentLevel);
                drawTextLine(g, -2, 66 + nameSlide, 66, 17, 4096, 0);
                if (gameState == 13) {
                    arrowColor = 0xFFFFFF;
                    drawSmallArrow(g, 66, 56 - tickCount % 3, 0);
                    drawSmallArrow(g, 66, 82 + tickCount % 3, 1);
                    int score = highScores[difficulty * levelCount + currentLevel] & 65535;
                    digitPosition = 0;
                    appendString(1064);
                    outputBuffer[digitPosition++] = 63;
                    writeNumber(score);
                    drawTextLine(g, -2, 66, 100, 17, 0, 0);
                    g.setClip(0, 0, 132, 176);
                    if (score > 0) {
                        for (int i = highRanks[difficulty * levelCount + currentLevel] + 1; i > 0; --i) {
                            starIcons.paint(g, 0, 66 + 17 - i * 7, 112, 0);
                        }
                    }
                    drawSoftKeys(g, 3, 2);
                } else {
                    drawTextBlock(g, 1051, 0, 0, 84, 132, 70, 2, 17, 0, 0);
                    drawSoftKeys(g, prevState != 15 ? 3 : -1, 31);
                }
                break;
            }
            case 14:
                drawScene(g);
                break;
            case 18:
                drawScene(g);
                paintDividerBand(g);
                for (int i = 0; i < 6; i++) {
                    digitPosition = 0;
                    appendString(4 + i);
                    if (i == 4) {
                        outputBuffer[digitPosition++] = 63;
                        appendString(musicEnabled ? 12 : 13);
                    }
                    drawTextLine(g, -2, 66, 59 + i * 10, 17, 0, i == menuSelection ? 1 : 0);
                }
                drawSoftKeys(g, 3, 2);
                break;
            case 19:
            case 22:
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                drawTextLine(g, 14, 66, 70, 17, 0, 0);
                drawBar(g, 16, 90, 100, loadStep, 0xE9B600, 0);
                break;
            case 20:
                drawResultScreen(g);
                break;
            case 23:
                paintMenuScreen(g, -1);
                drawTextBlock(g, 1052, 0, 0, 42, 132, 116, 2, 19, 0, 0);
                drawSoftKeys(g, -1, 31);
                break;
        }
        // The confirm prompt: left soft key no, right soft key yes.
        if (promptText >= 0) {
            paintDividerBand(g);
            drawTextBlock(g, promptText, 0, 0, 60, 132, 44, 2, 3, 0, 0);
            drawSoftKeys(g, 1, 0);
        }
    }

    // Frees what is not level data before the MIDlet ends; it must not throw.
    private static void prepareExit() {
        stopSong(0);
        releaseSongs();
        unloadMenuResources(14);
        releaseMenuImages();
    }

    // Appends one glyph to the output buffer, as writeNumber does with digits.
    private static void addGlyph(int glyph) {
        outputBuffer[digitPosition++] = (byte) (glyph + 26);
        outputBuffer[digitPosition] = -1;
    }
}
