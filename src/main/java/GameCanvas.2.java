import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
        extends Canvas
        implements Runnable, PlayerListener {
    public static Player2 rotateHeadSprite;
    public static Stage npcAttackSprite;
    public static Sprite anchorSprite;
    public static Sprite monsterSprite;
    public static Sprite bossSprite;
    public static Sprite bossObject;
    public static Sprite activeSprite;
    public static Sprite enemyB;
    public static Sprite attackerSprite;
    public static Sprite altSprite;
    public static Sprite enemyE;
    public static Sprite carrySprite;
    public static int carryOffsetY;
    public static Sprite selectedSprite = null;
    public static int frameCounter;
    public static int cellCount;
    public static int frameCounter2 = 0;
    public static byte mode;
    public static Sprite[] sprites;
    public static int maskCols;
    public static int maskRows;
    public static byte[] mapData;
    public static int tileSize;
    public static byte[][] tileLayers;
    public static byte[][] tileFlags;
    public static short cameraStartX;
    public static short cameraStartY;
    public static short cameraX;
    public static short cameraY;
    // left, top, right, bottom of the visible area
    public static short[] viewBounds = new short[4];
    public static int levelState;
    public static Sprite activeSprite2;
    public static int stageCounter;
    public static Vector pendingNodes = new Vector(8);
    public static Sprite currentSprite;
    public static Sprite homeSprite;
    public static short[] cellXs;
    public static short[] cellYs;
    public static Sprite[][] cellSprites;
    public static Sprite[] visibleSprites;
    /**
     * Index of the next sprite to draw in visibleSprites, -1 at the end of the list.
     */
    public static short[] visibleNext;
    /**
     * Head of the draw list, -1 when no sprite is drawn.
     */
    public static short firstEntity = -1;
    public static boolean advanceRequested;
    public static int progressState;
    public static int prevState;
    public static int gameState = 0;
    public static int levelIndex;
    public static Image overlayImage;
    public static Graphics overlayGraphics;
    public static boolean paused = false;
    public static boolean running = true;
    public static Image backgroundImage;
    public static Graphics backgroundGraphics;
    public static int levelCount;
    public static short[] levelIds;
    public static Image[] loadedImages;
    public static Effect[] effects;
    public static short[][] levelGroups;
    public static byte[][] sceneData;
    public static int viewWidth;
    public static int viewHeight;
    public static byte[] sceneBytes;
    public static int comboCount;
    public static int hitCount;
    public static int bonusCount;
    public static int levelCounter;
    public static int itemCount;
    public static boolean altPlayerMode;
    public static int pauseMenuIndex;
    public static String exitUrl;
    public static short[] blastBounds;
    public static int resumeSongId;
    public Display display;
    public static long lastFrameTime;
    public static int pendingEventId;
    public static boolean cameraEasing;
    public static short prevCameraX;
    public static short prevCameraY;
    public static int cameraDx;
    public static int cameraDy;
    public static int sceneTimer;
    public static int[] levelStats;
    public static boolean levelEventFlag;
    public static int menuTimer;
    public static Image[] sprBtnList;
    public static int currentSongId;
    public static int chapterIndex;
    public static short[] highScores;
    public static byte[] highRanks;
    public static int baseScore;
    public static int rank;
    public static int totalScore;
    public static int healthScore;
    public static int itemScore;
    public static boolean newRecord;
    public static int heldKeys;
    public static boolean introDone;
    public static boolean inCutscene;

    // Collects the sprites of the cells around the view into visibleSprites and links them
    // through visibleNext in draw order: background layer, normal layer, then front layer.
    private static void updateVisibleSprites() {
        Sprite.exitVisible = false;
        for (int i = 0; i < visibleSprites.length; i++) {
            visibleSprites[i] = null;
            visibleNext[i] = -1;
        }
        int row;
        // Cells are 96 px squares. A 100 px margin on each side also reaches sprites that start
        // off screen but may reach into it. Java division truncates toward zero, so only results
        // below zero need clamping.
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
                    if (sprite.type == 22) {
                        continue;
                    }
                    // Type 21 sprites are never drawn; they only flip to triggered when the player
                    // stands in their area.
                    if (sprite.type == 21) {
                        Sprite player = altPlayerMode ? rotateHeadSprite : npcAttackSprite;
                        if ((sprite.flags & 0x10) == 16 && player != null && (0 == mode || !inCutscene) && triggerAreaHitCheck(sprite.getBounds(), player.x, player.y)) {
                            sprite.setTriggered(true);
                        }
                        continue;
                    }
                    if (!altPlayerMode && sprite.type == 2 && sprite.params[8] == 1 && (sprite.flags & 8) == 0) {
                        if (progressState == 0 && !advanceRequested && (0 == mode || !inCutscene) && triggerAreaHitCheck(sprite.getBounds(), npcAttackSprite.x, npcAttackSprite.y)) {
                            sprite.activate(1, npcAttackSprite.id);
                            sprite.fireEvent(3, sprite.id);
                        }
                    } else {
                        // Type 11 sprites are triggers only and never reach the draw list. Any
                        // exception during their checks just skips that sprite.
                        if (sprite.type == 11) {
                            try {
                                Sprite player = altPlayerMode ? rotateHeadSprite : npcAttackSprite;
                                if (progressState == 0 && !advanceRequested && (0 == mode || !inCutscene) && player != null && (sprite.flags & 0x10) == 16
                                        && (triggerAreaHitCheck(sprite.getBounds(), player.x, player.y)
                                        || !altPlayerMode && Sprite.followerSprite != null && triggerAreaHitCheck(sprite.getBounds(), Sprite.followerSprite.x, Sprite.followerSprite.y)
                                        || (sprite.flags & 0x100) != 0 && rectsOverlap(viewBounds, sprite.getBounds())
                                        || !altPlayerMode && Sprite.escortSprite != null && triggerAreaHitCheck(sprite.getBounds(), Sprite.escortSprite.x, Sprite.escortSprite.y) && rectsOverlap(viewBounds, sprite.getBounds()))) {
                                    sprite.setTriggered(true);
                                    sprite.fireEvent(1, sprite.id);
                                    sprite.fireEvent(3, sprite.id);
                                }
                                continue;
                            } catch (Exception ex) {
                                continue;
                            }
                        }
                        // One-shot activation when the sprite first enters the view. The flag is
                        // cleared so it fires only once, and the sprite is not drawn this frame.
                        if ((0 == mode || !inCutscene) && (sprite.flags & 0x100) != 0 && rectsOverlap(viewBounds, sprite.getBounds())) {
                            sprite.activate(1, sprite.id);
                            sprite.flags &= ~0x100;
                            continue;
                        }
                    }
                    if ((sprite.flags & 0x200) == 0) {
                        continue;
                    }
                    // Checked before the cap, so the exit is noticed even when the draw list is
                    // full.
                    if (sprite.type == 27 && rectsOverlap(viewBounds, sprite.getBounds())) {
                        Sprite.exitVisible = true;
                    }
                    // 60 is the size of visibleSprites and visibleNext. Sprites past the cap still
                    // get their trigger and exit checks above, but are not drawn.
                    if (count >= 60) {
                        continue;
                    }
                    visibleSprites[count] = sprite;
                    // Back layer (flag 0x40) ordering: type 66 with params[9] 0 goes to the head,
                    // and with params[9] 1 it goes before a head that is itself a non-zero type 66
                    // or else right after the head. Other params[9] values and all other back
                    // sprites go to the tail.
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
                        } else if (!altPlayerMode && sprite == npcAttackSprite) {
                            visibleNext[count] = frontHead;
                            frontHead = count;
                        } else if (sprite.type == 69) {
                            if (visibleSprites[frontHead] == npcAttackSprite) {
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
        // Chains the three layers into one list: back tail to plain head, plain tail to front
        // head. firstEntity is the first non-empty head, or -1 when nothing is drawn.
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
            // With no plain sprites, the back tail set above to -1 is relinked straight to the
            // front layer.
            visibleNext[backLast] = frontHead;
        }
        if (frontHead != -1 && firstEntity == -1) {
            firstEntity = frontHead;
        }
    }

    // Damages the damageable sprites of other teams within the source's radius.
    public static void applyBlast(Sprite source) {
        short radius = source.params[3];
        short damage = source.params[2];
        // Sets the front-layer flag so the source is drawn over the normal layer.
        source.flags |= 0x80;
        blastBounds[0] = (short) (source.x - 100);
        blastBounds[2] = (short) (source.x + 100);
        blastBounds[1] = (short) (source.y - 100);
        blastBounds[3] = (short) (source.y + 100);
        int row;
        // Unlike the view, no margin is subtracted, so only cells whose start lies within the 100
        // px box around the source are searched.
        if ((row = blastBounds[1] / 96) < 0) {
            row = 0;
        }
        int startCol;
        if ((startCol = blastBounds[0] / 96) < 0) {
            startCol = 0;
        }
        for (; row < cellYs.length; row++) {
            // Rows are in ascending y, so once a row starts below the box nothing further can be
            // hit.
            if (cellYs[row] > blastBounds[3]) {
                return;
            }
            for (int col = startCol; col < cellXs.length && cellXs[col] <= blastBounds[2]; col++) {
                Sprite node = cellSprites[row][col];
                while (node != null) {
                    Sprite target = node;
                    node = node.next;
                    // Only sprites with both flag 8 and flag 0x200000 can take damage.
                    if ((target.flags & 8) != 0 && (target.flags & 0x200000) != 0) {
                        target.updateCenter(true);
                        // Same-team targets are spared, and a source on team 4 never deals damage.
                        if (approxLength(Sprite.center[0] - source.x, Sprite.center[1] - source.y) < radius && source.team != target.team && source.team != 4) {
                            target.takeDamage(source, damage);
                        }
                    }
                }
            }
        }
    }

    public final void hideNotify() {
        paused = true;
        // Clears held keys because releases are not seen while the canvas is hidden.
        heldKeys = 0;
        // Only songs with id 7 or above are remembered for resuming.
        if (currentSongId >= 7) {
            resumeSongId = currentSongId;
            stopSong(0);
        }
        // Opens the pause menu during play unless the active sprite's params[9] is 4 or more.
        if (gameState == 14 && (activeSprite == null || activeSprite.params[9] < 4)) {
            openPauseMenu();
        }
        if (gameState == 18 && menuTimer < 0) {
            pauseMenuIndex = 0;
        }
    }

    public final void showNotify() {
        paused = false;
        heldKeys = 0;
        if (resumeSongId >= 0) {
            // No music resumes while the pause menu is showing, or just after it has led to state
            // 9.
            if (prevState == 18 && gameState == 9 || gameState == 18) {
                return;
            }
            if (prevState != 14 || gameState == 11 || activeSprite != null && (activeSprite.params[9] == 4 || activeSprite.params[9] == 5)) {
                try {
                    // Waits briefly after the canvas is shown before restarting the song.
                    Thread.sleep(150L);
                } catch (InterruptedException ex) {}
                playSong(resumeSongId);
                resumeSongId = -1;
            }
        }
    }

    public final void show() {
        this.display = Display.getDisplay(GloftAMAR.instance);
        this.display.setCurrent(this);
        this.display.callSerially(this);
    }

    private static void exitApp() {
        // Failures of the platform request are ignored so the app still exits.
        if (exitUrl != null) {
            try {
                ((MIDlet) GloftAMAR.instance).platformRequest(exitUrl);
            } catch (Exception ex) {}
        }
        GloftAMAR.instance.destroyApp(true);
    }

    public final void run() {
        if (paused) {
            Thread.yield();
            return;
        }
        if (running) {
            try {
                updateGame();
                try {
                    long elapsed = 0L;
                    Thread.yield();
                    long currentTimeMillis;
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
            this.repaint();
            return;
        }
        exitApp();
    }

    public static void setRegionBitsFromArray(short[] rect, int bits, boolean clear) {
        setRegionBits(rect[0], rect[1], rect[2], rect[3], bits, clear);
    }

    // Sets or clears the given bits in every mask cell covered by the pixel rectangle.
    private static void setRegionBits(int left, int top, int right, int bottom, int bits, boolean clear) {
        int startCol = left / tileSize;
        int row = top / tileSize;
        int endCol = right / tileSize;
        int endRow = bottom / tileSize;
        int rowOffset = maskCols * row + startCol;
        if (clear) {
            // When clearing, the bits are inverted and ANDed, so only the given bits are reset.
            bits ^= 0xffffffff;
        }
        for (; row <= endRow; row++) {
            int index = rowOffset;
            for (int col = startCol; col <= endCol; col++) {
                // Out-of-map cells are skipped, but index still advances so it stays aligned with
                // col. right and bottom are inclusive. Example with 16 px tiles: x 10 to 40 covers
                // columns 0 to 2.
                if (col >= 0 && col < maskCols && row >= 0 && row < maskRows) {
                    if (clear) {
                        mapData[index] &= bits;
                    } else {
                        mapData[index] |= bits;
                    }
                }
                index++;
            }
            rowOffset += maskCols;
        }
    }

    public static byte getMaskValue(int col, int row, boolean inPixels, int bitMask) {
        // While a sprite with flag 0x800 is carried, lookups are shifted up by carryOffsetY
        // pixels, converted to cells when the input is in cells, and clamped at row 0.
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
        if (col >= 0 && col < maskCols && row >= 0 && row < maskRows) {
            return (byte) (mapData[row * maskCols + col] & bitMask);
        }
        // Positions outside the map read as 0.
        return 0;
    }

    public static int getMaskAt(int col, int row) {
        // Only the low four bits of the cell are returned.
        return getMaskValue(col, row, false, 15);
    }

    private static void initLevel() throws Exception {
        baseScore = 0;
        newRecord = false;
        levelEventFlag = false;
        cameraX = 0;
        cameraY = 0;
        sceneTimer = 0;
        setMode((byte) 0, 0);
        pendingEventId = -1;
        // Number of 96 px cells needed to cover the map, rounded up. Example: 40 tiles of 16 px
        // give 640 px, so (639 / 96) + 1 = 7 cells.
        short cols = (short) ((maskCols * tileSize - 1) / 96 + 1);
        short rows = (short) ((maskRows * tileSize - 1) / 96 + 1);
        cellXs = new short[cols];
        cellYs = new short[rows];
        cellSprites = new Sprite[rows][cols];
        for (int i = 0; i < cellXs.length; i++) {
            cellXs[i] = (short) (i * 96);
        }
        for (int i = 0; i < cellYs.length; i++) {
            cellYs[i] = (short) (i * 96);
        }
        // 60 must match the draw cap in updateVisibleSprites.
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
                // params[8] of a node is the sprite index of its successor.
                sprites[linkIndex].prev = node;
                node.next = sprites[linkIndex];
            } else {
                homeSprite = node;
            }
        }
        pendingNodes.removeAllElements();
        pendingNodes.trimToSize();
        // Walks back through prev so homeSprite ends up at the head of the chain. At least one
        // pending node must have a negative params[8], or homeSprite is null here.
        while (homeSprite.prev != null) {
            homeSprite = homeSprite.prev;
        }
        currentSprite = homeSprite;
        progressState = 3;
        introDone = false;
        altPlayerMode = homeSprite.params[1] == 1;
        backgroundImage = Image.createImage(viewWidth, viewHeight);
        backgroundGraphics = backgroundImage.getGraphics();
        if (altPlayerMode) {
            cameraX = (short) (rotateHeadSprite.x - 66);
            cameraY = (short) (rotateHeadSprite.y - 71);
        } else {
            // Puts the player 66 px from the left and 71 px from the top of the view. In normal
            // mode this is shifted by -3 when facing -1 and by +11 otherwise.
            cameraX = cameraStartX = (short) (npcAttackSprite.x - 66 + (npcAttackSprite.facing == -1 ? -3 : 11));
            cameraY = cameraStartY = (short) (npcAttackSprite.y - 71);
        }
        setScreen(7, 0);
        bonusCount = 0;
        hitCount = 0;
        comboCount = 0;
        Sprite.selectedIndex = -1;
        // Resets all 40 pooled sprites so none keeps flag 8 or links from the previous level.
        for (int i = 0; i < 40; i++) {
            Sprite.pool[i].flags &= ~8;
            Sprite.pool[i].next = null;
            Sprite.pool[i].prev = null;
        }
    }

    private static void recordLevelScore() {
        Sprite player = altPlayerMode ? rotateHeadSprite : npcAttackSprite;
        if (!altPlayerMode && Stage.vehicle != null && Stage.vehicleState == 2) {
            player = Stage.vehicle;
        }
        // Health share out of 1000. Example: 30 of 40 health gives 750. maxHealth must not be
        // zero.
        healthScore = 1000 * player.health / player.maxHealth;
        itemScore = itemCount * 1000;
        totalScore = baseScore + itemScore + healthScore;
        rank = computeRank(totalScore);
        // Scores are indexed per chapter using levelCount, which loadLevelTable leaves one less
        // than the number of ids read. Only a strictly higher total replaces the record.
        if (totalScore > highScores[chapterIndex * levelCount + levelIndex]) {
            highScores[chapterIndex * levelCount + levelIndex] = (short) totalScore;
            highRanks[chapterIndex * levelCount + levelIndex] = (byte) rank;
            setCell(levelIndex, chapterIndex);
            newRecord = true;
        }
        advanceLevel(levelIndex);
        saveLoadRecord(true);
    }

    private static void releaseLevel() {
        resetSceneState();
        levelStats[3] = 0;
        activeSprite2 = null;
        sprites = null;
        tileLayers = (byte[][]) null;
        tileFlags = (byte[][]) null;
        mapData = null;
        pendingNodes.removeAllElements();
        pendingNodes.trimToSize();
        currentSprite = null;
        homeSprite = null;
        cellXs = null;
        cellYs = null;
        cellSprites = (Sprite[][]) null;
        firstEntity = -1;
        visibleSprites = null;
        visibleNext = null;
        rotateHeadSprite = null;
        npcAttackSprite = null;
        frameCounter2 = 0;
        enemyB = null;
        attackerSprite = null;
        bossObject = null;
        bossSprite = null;
        anchorSprite = null;
        Sprite.animData = (byte[][]) null;
        Sprite.frameData = (byte[][]) null;
        Sprite.frameRects = (short[][]) null;
        Sprite.moduleData = (byte[][]) null;
        Sprite.moduleFlags = (byte[][]) null;
        Sprite.spriteImages = null;
        backgroundImage = null;
        backgroundGraphics = null;
        sceneData = (byte[][]) null;
        sceneBytes = null;
        // Only the first two button images are dropped.
        for (int i = 0; i < 2; i++) {
            sprBtnList[i] = null;
        }
        if (loadedImages != null) {
            for (int i = 0; i < loadedImages.length; i++) {
                loadedImages[i] = null;
            }
            loadedImages = null;
        }
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i] != null) {
                    effects[i].release();
                    effects[i] = null;
                }
            }
            effects = null;
        }
        overlayImage = null;
        overlayGraphics = null;
        // Run after every reference is dropped so the level data can be reclaimed together.
        System.gc();
    }

    private static void updateProgress() {
        // Mode 5 is set by endLevel; progress is frozen until the level ends.
        if (mode == 5) {
            return;
        }
        // progressState 3 is set by initLevel, so the first update starts an advance straight
        // away.
        if (progressState == 3) {
            progressState = 0;
            advanceRequested = true;
            return;
        }
        // Second step of an advance: move to the next node, then skip nodes with no objectives
        // (params[6] < 0). A node with objectives must follow, or the skip loop reaches a null
        // next.
        if (progressState == 2) {
            currentSprite = currentSprite.next;
            currentSprite.prev.fireEvent(3, currentSprite.prev.id);
            updateNodes(false);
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
            // Walks the objective chain linked through params[6]. Any status -1 loses the level at
            // once. Any status other than 1 keeps progressState at 0, and because advanceRequested
            // has already been cleared, another request is needed.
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
                // No node after the current one means every step is done and the level is won.
                if (currentSprite.next == null) {
                    endLevel(rotateHeadSprite, 1);
                    return;
                }
            }
            return;
        }
    }

    // result 1 means the level is won, -1 that it is lost
    public static void endLevel(Sprite sprite, int result) {
        // The mode 5 guard makes endLevel act only once per level. levelStats[3] becomes 1 on a
        // win and 2 on a loss.
        if (mode == 5) {
            return;
        }
        if (sprite != null) {
            startCameraPan(sprite.x, sprite.y, 4);
        }
        levelStats[3] = result == 1 ? 1 : 2;
        progressState = result;
        stopSong(0);
        if (result == 1) {
            if (!altPlayerMode) {
                playSong(8);
            }
            // In alt mode a win records the score and frees the level at once; no win song is
            // played.
            if (altPlayerMode) {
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

    private static void loadLevelTable() {
        try {
            DataInputStream stream;
            levelCount = readTypedValue(stream = new DataInputStream(openResource("/c")), 1);
            levelIds = new short[levelCount];
            for (int i = 0; i < levelCount; i++) {
                levelIds[i] = (short) readTypedValue(stream, 1);
            }
            // From here on levelCount is one less than the length of levelIds.
            levelCount--;
            int groupCount;
            levelGroups = new short[groupCount = readTypedValue(stream, 3)][];
            for (int i = 0; i < groupCount; i++) {
                int size = readTypedValue(stream, 3);
                levelGroups[i] = new short[size];
                for (int j = 0; j < size; j++) {
                    levelGroups[i][j] = (short) readTypedValue(stream, 1);
                }
            }
            stream.close();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void openPauseMenu() {
        pauseMenuIndex = 0;
        if (currentSongId >= 7) {
            resumeSongId = currentSongId;
            stopSong(0);
        }
        changeState(18);
    }

    // Limits the camera movement since the last frame to a few pixels per axis.
    public static void updateCamera(boolean start) {
        int step = altPlayerMode ? 2 : 4;
        // On the first eased frame the jump is not limited. After that, each frame moves at most
        // step px per axis; example: from 100 toward 110 with step 4 gives 104.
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
            // Easing ends once both axes are within one step of the target.
            if (Math.abs(dx) <= step && Math.abs(dy) <= step) {
                cameraEasing = false;
            }
        }
        prevCameraX = cameraX;
        prevCameraY = cameraY;
    }

    // Moves the camera by half its velocity, scaled so that no axis exceeds maxStep.
    private static void moveCamera(int maxStep) {
        // Halves the velocity, leaving 1 as 1, then scales both axes together so the larger one is
        // at most maxStep. Example: dx 20, dy -6 gives 10 and 3; with maxStep 4 that becomes 4 and
        // -1.
        int absDx = Math.abs(cameraDx);
        int absDy = Math.abs(cameraDy);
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
        // The velocity is replaced by this step, so repeated calls decay it; a component of 1
        // keeps moving the camera 1 px per call.
        cameraDx = cameraDx < 0 ? -stepX : stepX;
        cameraDy = cameraDy < 0 ? -stepY : stepY;
        cameraX += cameraDx;
        cameraY += cameraDy;
    }
}
