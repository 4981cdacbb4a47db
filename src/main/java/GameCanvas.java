import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static Player  player;
    public static Stage   audioPlayer;
    public static Sprite bossObject;
    public static Sprite  activeSprite;
    public static Sprite  enemyB;
    public static Sprite  attackerSprite;
    public static Sprite  altSprite;
    public static Sprite  enemyE;
    public static Sprite carrySprite;
    public static int            elapsedTicks;
    public static Sprite         selectedSprite = null;
    public static int     frameCounter;
    public static int     frameCounter2 = 0;
    public static byte mode;
    public static int           fadeStep2;
    public static byte[]         mapData;
    public static byte[][]         tileLayers;
    public static byte[][]         collisionLayers;
    public static short     cameraX;
    public static short     cameraY;
    public static short     cameraX2;
    public static short     cameraY2;
    public static int                 shakeTimer;
    public static Sprite activeSprite2;
    public static Vector actors = new Vector( 24 );
    public static int    actorIndex;
    public static int    actorCount;
    public static Sprite[][]       spriteGrid;
    public static int         playMode;
    public static Random         random = new Random();
    public static int       returnState;
    public static int       currentMode = 0;
    public static Effect logo;
    public static int          pageIndex;
    public static int               dialogIndex;
    public static int            animTick = 0;
    public static boolean running = true;
    public static int               actionDelay;
    public static boolean          mapDirty;
    public static int                 bossLevelId;
    public static boolean           levelReady = true;
    public static int           cursorX2;
    public static int            idleCounter = 0;
    public static int           ambientTimer;
    public static int             phaseTimer;
    public static int             fadeDirection;
    public static int            experience;
    public static int            fpsCounter;
    public static long            fpsStart;
    public static boolean            dirty;
    public static int            loadPhase;
    private static int               pendingChoice;
    public static boolean        levelLoading;
    public static int lastSpriteIndex;
    public static int             accelX;
    public static int          accelY;
    public static int                 bonusCount;
    public static int[]                 alertTimers;
    public static int             drawOffsetX;
    public static boolean        fitsVertically;
    public static int             heroIndex;
    public static int            bonusTimer;
    public static int         lastStep;
    private static int  effectId;
    public static boolean        musicEnabled;
    public static int              chosenLevel;
    public static int           hideCounter;
    public static int            fadeColor;
    public static short[][]       eventTable;
    public static int           activeEvent;
    public static boolean        autoSave;
    public static boolean        inCutscene;
    public static boolean          confirmed;

    private static void tick() {
        // animTick wraps at 10000. The boot sequence in case 0 depends on its exact values 2, 4, 5
        // and above 10, and resets it to 0 when it finishes.
        if( ++animTick > 10000 ) {
            animTick = 0;
        }

        // Any exception thrown during a tick is swallowed. The state is left as it was, so the
        // same step runs again on the next tick.
        try {
            updateInput();

            if ((bonusTimer) >= 0) {
                if (consumePressed( 0x020000, true ) ) {
                    lastStep = 0;
                } else if (consumePressed( 0x010000, true ) ) {
                    lastStep = 1;
                }

                if (currentMode != 20) {
                    hideCounter = 0x20000;
                } else {
                    hideCounter = 0x10000;
                }
            }


            switch (currentMode) {

                // Boot work is split across ticks 2, 4, 5 and 11+, so each step runs on its own
                // tick. The pool of 40 sprites and the save record must exist before the level and
                // tables are reset.
                case 0: // '\0'
                    if( animTick == 2) {
                        Sprite.pool = new Sprite[40];

                        for(int i = 0; i < 40; ++i) {
                            Sprite.pool[i] = new Sprite();
                        }

                        saveLoadRecord( false );

                        chosenLevel = getSaveByte( 3 );

                        resetLevel();

                        initTables();

                        loadSong( -1 );
                        break;
                    }

                    if( animTick == 4) {
                        try {
                            loadSpriteSets();
                        } catch (Exception exc) {
                        }

                        break;
                    }

                    if( animTick == 5) {
                        loadMenuResources( 14 );

                        break;
                    }


                    if( animTick > 10) {
                        // This requires logo to be set already. It is replaced here by the splash
                        // effect, which states 2 to 4 show.
                        logo.release();
                        logo = null;

                        try {
                            DataInputStream stream = new DataInputStream( openResource("/splash.gli" ) );
                            logo = new Effect();
                            logo.load( stream );
                            logo.start( 0, 1 );
                            stream.close();
                        } catch (Exception exc) {
                        }

                        loadDataBlock( 2 );
                        loadDataBlock( 3 );

                        drawOffsetX = -156;

                        changeState( 2 );

                        animTick = 0;
                    }

                    break;


                case 2: // '\002'
                    drawOffsetX += 2;

                    if( consumePressed(0x60200, true ) || fitsVertically) {
                        drawOffsetX = 0;

                        changeState( 3 );
                    }

                    break;

                case 3: // '\003'
                    if( consumePressed(0x20000, true ) ) {
                        musicEnabled = true;
                        playSong( 7 );

                        changeState( 4 );
                    } else if( consumePressed(0x10000, true ) ) {
                        musicEnabled = false;

                        changeState( 4 );
                    }

                    break;

                case 4: // '\004'
                    if( consumeAnyPressed() ) {
                        logo.release();
                        logo = null;

                        changeState( 5 );
                    }

                    break;

                case 5: {
                    // Without a save (byte 2 is 0) there are 7 entries and offset 1, so action 0
                    // (state 13) cannot be reached and loadPhase 0 maps to action 1. With a save
                    // there are 8 entries and offset 0.
                    int count = 7;
                    int offset = 1;

                    if( getSaveByte( 2 ) != 0 ) {
                        ++count;

                        offset = 0;
                    }

                    if( consumePressed( 0x1002, true ) ) {
                        ++loadPhase;

                        loadPhase %= count;

                        // While not confirmed, the entry whose action is 2 is stepped over in
                        // either direction. With offset 1, loadPhase 1 is skipped.
                        if( !confirmed && loadPhase + offset == 2 ) {
                            ++loadPhase;

                            loadPhase %= count;
                        }
                    } else if( consumePressed( 65, true ) ) {
                        --loadPhase;

                        if( loadPhase < 0 ) {
                            loadPhase = count - 1;
                        }

                        if( !confirmed && loadPhase + offset == 2 ) {
                            --loadPhase;

                            if( loadPhase < 0 ) {
                                loadPhase = count - 1;
                            }
                        }
                    }
                    else if( consumePressed( 0x60200, true ) ) {
                        switch( loadPhase + offset ) {
                            case 0: // '\0'

                                changeState( 13 );

                                break;

                            case 1: // '\001'

                                // With a save present, starting over needs confirmation first. It
                                // then clears save bytes 4 and 2 and writes the record before
                                // leaving.
                                if( offset == 0 ) {
                                    if( consumePendingKey( 1047 ) ) {
                                        setSaveByte( 4, 0 );
                                        setSaveByte( 2, 0 );

                                        saveLoadRecord( true );

                                        drawOffsetX = -116;

                                        changeState( 24 );
                                    }
                                } else {
                                    drawOffsetX = -116;

                                    changeState( 24 );
                                }

                                break;

                            case 2: // '\002'

                                changeState( 8 );

                                resetCounters();

                                break;

                            case 3: // '\003'

                                changeState( 7 );

                                loadPhase = 0;

                                break;

                            case 4: // '\004'

                                drawOffsetX = -116;

                                changeState( 9 );

                                break;

                            case 5: // '\005'

                                heroIndex = chosenLevel;

                                changeState( 6 );

                                break;

                            case 6: // '\006'

                                drawOffsetX = -116;

                                changeState( 11 );

                                break;

                            case 7: // '\007'

                                if( consumePendingKey( 38 ) ) {
                                    changeState( 0x11 );
                                }

                                break;
                        }
                    }

                    handleTriggers();

                    break;
                }

                case 6: // '\006'
                    if( consumePressed( 0x104, true ) ) {
                        --heroIndex;

                        // heroIndex cycles through 0..2 in both directions.
                        heroIndex = heroIndex < 0 ? 2 : heroIndex;
                    } else if( consumePressed( 0x408, true ) ) {
                        ++heroIndex;

                        heroIndex = heroIndex > 2 ? 0 : heroIndex;
                    } else if( consumePressed( 0x10000, true ) ) {
                        changeState( 5 );
                    }

                    break;

                case 7: // '\007'
                    if( consumePressed( 0x1002, true ) ) {
                        ++loadPhase;

                        loadPhase %= 2;
                    } else if( consumePressed( 65, true ) ) {
                        --loadPhase;

                        if( loadPhase < 0 ) {
                            loadPhase = 1;
                        }
                    }
                    else if( consumePressed( 0x60200, true ) ) {
                        switch( loadPhase ) {
                            case 0: // '\0'

                                musicEnabled = !musicEnabled;

                                if( !musicEnabled ) {
                                    stopSong( 0 );
                                } else {
                                    playSong( 7 );
                                }

                                break;

                            case 1: // '\001'

                                if( consumePendingKey( 38 ) ) {
                                    resetSave();
                                }

                                break;
                        }
                    }
                    else if( consumePressed( 0x10000, true ) ) {
                        changeState( 5 );
                    }

                    break;

                case 8: // '\b'
                    tickSummary();

                    break;

                case 9: // '\t'
                    if( consumePressed( 0x10000, true ) ) {
                        drawOffsetX = 0;

                        // Returning to state 18 also sets alertTimers[1] to 1.
                        if( returnState == 18 ) {
                            alertTimers[1] = 1;
                        }

                        changeState( returnState );
                    }
                    else {
                        // While 0x40200 reports pressed the text scrolls 3 per tick, otherwise 1.
                        // It restarts at -116 once fitsVertically is set.
                        if( consumePressed( 0x40200, false ) ) {
                            drawOffsetX += 3;
                        } else {
                            ++drawOffsetX;
                        }

                        if( fitsVertically ) {
                            drawOffsetX = -116;
                        }
                    }

                    break;

                case 11: // '\013'
                    if( returnState == 5 ) {
                        if( consumePressed( 0x10000, true ) ) {
                            drawOffsetX = 0;

                            changeState( 5 );

                            break;
                        }
                    }
                    else if( consumePressed( 0x20000, true ) ) {
                        drawOffsetX = 0;

                        releaseSongs();

                        changeState( 23 );

                        break;
                    }

                    if( consumePressed( 0x40200, false ) ) {
                        drawOffsetX += 3;
                    } else {
                        ++drawOffsetX;
                    }

                    if( fitsVertically ) {
                        drawOffsetX = -116;
                    }

                    break;

                case 12: // '\f'
                    if( consumePressed( 0x1002, true ) ) {
                        ++loadPhase;

                        loadPhase %= 3;
                    }
                    else if( consumePressed( 65, true ) ) {
                        --loadPhase;

                        if( loadPhase < 0 ) {
                            loadPhase = 2;
                        }
                    }
                    else if( consumePressed( 0x60200, true ) ) {
                        chosenLevel = loadPhase;

                        // Byte 2 = 1 marks that a save exists and byte 3 holds the chosen level.
                        // Both are written together with saveLoadRecord(true).
                        setSaveByte( 2, 1 );
                        setSaveByte( 3, chosenLevel );

                        saveLoadRecord( true );

                        // This is set to -79 before every entry to state 21. Both exits of state
                        // 21 reset it to 0.
                        pendingChoice = -79;

                        changeState( 21 );

                        drawOffsetX = 0;
                        loadPhase = 0;

                        break;
                    }
                    else if( consumePressed( 0x10000, true ) ) {
                        changeState( 5 );
                    }

                    break;

                case 13: { // '\r'
                    // The page count is save byte 4 plus one, or always 11 when byte 2 equals 2.
                    int count = getSaveByte( 4 ) + 1;

                    if( getSaveByte( 2 ) == 2 ) {
                        count = 11;
                    }

                    if( consumePressed( 0x1002, true ) ) {
                        ++pageIndex;
                        pageIndex %= count;
                    }
                    else if( consumePressed( 65, true ) ) {
                        --pageIndex;

                        if( pageIndex < 0 ) {
                            pageIndex = count - 1;
                        }
                    }
                    else if( consumePressed( 0x60200, true ) ) {
                        pendingChoice = -79;

                        changeState( 21 );

                        break;
                    }
                    else if( consumePressed( 0x10000, true ) ) {
                        changeState( 5 );
                    }

                    break;
                }

                case 14: // '\016'
                    if( activeSprite != null && activeSprite.props[9] == 5 && consumePressed( 0x60200, true ) ) {
                        logo.release();

                        logo = null;

                        releaseLevel();

                        loadMenuResources( 6 );

                        drawOffsetX = -116;

                        changeState( 11 );

                        break;
                    }

                    if( consumePressed( 0x20000, true ) && phaseTimer == 0 && ( activeSprite == null || activeSprite.props[9] != 2 ) ) {
                        if( activeSprite != null && activeSprite.props[9] == 4 ) {
                            hideCounter |= 0x40200;
                        } else {
                            startGame();
                        }
                    } else {
                        updateWorld();
                        countFrames();
                    }

                    handleTriggers();

                    break;

                case 15: // '\017'
                    // In playMode 1 the next page loads through state 21 until pageIndex reaches
                    // bossLevelId. Then it resets and the boss load (state 22) runs.
                    if( playMode == 1 ) {
                        ++pageIndex;

                        if( pageIndex < bossLevelId ) {
                            pendingChoice = -79;

                            changeState( 21 );
                        }
                        else {
                            pageIndex = 0;

                            changeState( 22 );
                        }
                    }
                    else {
                        changeState( 5 );

                        playSong( 7 );
                    }

                    break;

                case 16: // '\020'
                    stopSong( 0 );

                    // levelLoading stays set across the rebuild and first update. This disables
                    // the left-edge culling in updateWorld until the camera has been placed.
                    levelLoading = true;

                    rebuildScene();

                    // The camera is copied from cameraX2/cameraY2 only when not dirty.
                    if( !dirty ) {
                        cameraX = cameraX2;
                        cameraY = cameraY2;
                    }

                    updateWorld();

                    levelLoading = false;

                    fadeDirection = 1;
                    phaseTimer = 6;

                    break;

                case 17: // '\021'
                    prepareExit();

                    releaseLevel();

                    running = false;

                    break;

                case 18: // '\022'
                    if( consumePressed( 0x1002, true ) ) {
                        ++loadPhase;

                        loadPhase %= 6;
                    }
                    else if( consumePressed( 65, true ) ) {
                        --loadPhase;

                        if( loadPhase < 0 ) {
                            loadPhase = 5;
                        }
                    }
                    else if( consumePressed( 0x60200, true ) ) {
                        switch( loadPhase ) {
                            case 0: // '\0'

                                if( lastSpriteIndex >= 0 ) {
                                    try {
                                        // A 150 ms pause comes before the stored song resumes.
                                        // lastSpriteIndex is then cleared so the song resumes only
                                        // once.
                                        Thread.sleep( 150L );
                                    } catch (InterruptedException exc) {
                                    }

                                    playSong( lastSpriteIndex );

                                    lastSpriteIndex = -1;
                                }

                                changeState( 14 );

                                alertTimers[1] = 1;

                                clearInput();

                                fadeColor = 16777215;

                                break;

                            case 1: // '\001'

                                if( consumePendingKey( 38 ) ) {
                                    lastSpriteIndex = -1;

                                    changeState( 16 );
                                }

                                break;

                            case 2: // '\002'

                                if( consumePendingKey( 38 ) ) {
                                    effectId = 0;
                                    lastSpriteIndex = -1;

                                    releaseLevel();

                                    playSong( 7 );

                                    changeState( 5 );
                                }

                                break;

                            case 3: // '\003'

                                drawOffsetX = -116;

                                changeState( 9 );

                                break;

                            case 4: // '\004'

                                musicEnabled = !musicEnabled;

                                if( !musicEnabled ) {
                                    stopSong( 0 );
                                } else {
                                    playSong( 6 );
                                }

                                break;

                            case 5: // '\005'

                                if( consumePendingKey( 38 ) ) {
                                    changeState( 0x11 );
                                }

                                break;
                        }
                    }
                    else if( consumePressed( 0x10000, true ) ) {
                        changeState( 14 );

                        setScreen( 7, 0 );

                        clearInput();

                        fadeColor = 16777215;

                        if( lastSpriteIndex >= 0 ) {
                            try {
                                Thread.sleep( 150L );
                            } catch (InterruptedException exc3) {
                            }

                            playSong( lastSpriteIndex );

                            lastSpriteIndex = -1;
                        }
                    }

                    break;

                case 19: // '\023'
                    runLoadStep( pageIndex );

                    // Loading finishes only when idleCounter is exactly 100. It is reset to 0 so
                    // the next load starts from scratch.
                    if( idleCounter == 100 ) {
                        unloadMenuResources( 14 );

                        loadDataBlock( dialogIndex );

                        idleCounter = 0;

                        updateWorld();

                        levelLoading = false;
                        mapDirty = true;

                        changeState( 14 );
                    }

                    break;

                case 20: // '\024'
                    ++frameCounter2;

                    // Pressing 0x40200 before 30 updates jumps the counter to 31, so confirm is
                    // accepted straight away. At exactly 30 neither branch fires.
                    if( frameCounter2 < 30 && consumePressed( 0x40200, true ) ) {
                        frameCounter2 = 31;
                    }

                    if( frameCounter2 > 30 && consumePressed( 0x60200, true ) ) {
                        changeState( 15 );
                    }
                    else if( pageIndex != bossLevelId - 1 &&
                            consumePressed( 0x10000, true ) && consumePendingKey( 38 ) ) {
                        pageIndex = 0;

                        changeState( 5 );

                        playSong( 7 );
                    }

                    break;

                case 21: // '\025'
                    if( consumePressed( 0x60200, true ) ) {
                        pendingChoice = 0;

                        changeState( 19 );
                    }
                    else if( returnState != 15 && consumePressed( 0x10000, true ) ) {
                        pendingChoice = 0;

                        changeState( returnState );
                    }

                    break;

                case 22: // '\026'
                    runLoadStep( bossLevelId );

                    if( idleCounter == 100 ) {
                        unloadMenuResources( 14 );
                        loadDataBlock( 3 );

                        idleCounter = 0;

                        levelLoading = true;

                        updateWorld();

                        levelLoading = false;
                        mapDirty = true;

                        changeState( 14 );

                        drawOffsetX = -56;
                    }

                    break;

                case 23: // '\027'
                    if( consumePressed( 0x60200, true ) ) {
                        if( confirmed ) {
                            releaseSongs();

                            resetCounters();

                            changeState( 8 );
                        } else {
                            changeState( 5 );

                            playSong( 7 );
                        }
                    }

                    break;

                case 24: // '\030'
                    if( consumePressed( 0x60200, true ) ) {
                        changeState( 12 );

                        drawOffsetX = 0;
                    }
                    else if( consumePressed( 0x10000, true ) ) {
                        changeState( 5 );

                        drawOffsetX = 0;
                    }

                    drawOffsetX++;

                    if( fitsVertically ) {
                        drawOffsetX = -116;
                    }

                    break;
            }
        }
        catch( Exception exc ) {
        }
    }

    /**
     * The counter restarts after more than 1000 ms, so it only counts frames within the current
     * window. Its low bit also paces the emitter in updateWorld.
     */
    private static void countFrames() {
        ++fpsCounter;

        if( System.currentTimeMillis() - fpsStart > 1000L ) {
            fpsCounter = 0;

            fpsStart = System.currentTimeMillis();
        }
    }

    public static void setMode( byte newMode, int fadeValue ) {
        // Modes 0 and 1 are always accepted. Any other mode lower than the current one is ignored,
        // so mode 4 cannot replace mode 5, but an equal or higher mode can.
        if( newMode < mode && newMode > 1 ) {
            return;
        }

        if( newMode == 0 ) {
            alertTimers[4] = -1;

            setScreen( 7, 0 );
        }

        mode = newMode;
        fadeStep2 = fadeValue;

        alertTimers[1] = 1;
    }

    private static void updateWorld() {
        boolean skipLogic = false;

        // Any nonzero mode skips actor logic unless a case below clears skipLogic.
        if( mode != 0 ) {
            skipLogic = true;

            switch (mode) {
                case 4:

                    if( !inCutscene && activeSprite.props[9] != 3 ) {
                        skipLogic = false;
                    }

                    if( eventTable != null ) {
                        // Skipping is allowed only in playMode 3 or once activeEvent is past 10.
                        // It then runs events until autoSave is set.
                        if( inCutscene && consumePressed( 0x40200, true ) && ( playMode == 3 || activeEvent > 10 ) ) {
                            levelReady = true;

                            while( !autoSave ) {
                                applyTimelines( eventTable, activeEvent++ );
                            }
                        }
                        else if( !autoSave ) {
                            applyTimelines( eventTable, activeEvent++ );
                        }

                        if( autoSave && activeSprite.props[9] == 5 ) {
                            activeSprite.advance(1, -1 );

                            applyTimelines( eventTable, activeEvent++ );

                            break;
                        }

                        if( autoSave && levelReady ) {
                            if( activeSprite.props[9] == 4 ) {
                                phaseTimer = 24;
                                fadeDirection = 0;

                                drawOffsetX = 0;
                            }

                            if( inCutscene && dirty ) {
                                updateCamera();
                            }

                            // The sprite is kept in a local first because activeSprite is nulled
                            // below. This local shadows the static player field inside this block.
                            Sprite player = activeSprite;

                            activeEvent = -1;

                            // Mode 0 always passes the guard in setMode, so this reset cannot be
                            // refused.
                            setMode( (byte) 0, -1 );

                            activeSprite = null;

                            eventTable = null;

                            inCutscene = true;

                            player.apply(2, player.script );
                            player.apply(3, player.script );

                            player.refresh(true);

                            // props[8] == -1 hands control to setGameState and skips the rest of
                            // the cleanup.
                            if( player.props[8] == -1 ) {
                                setGameState( player, -1 );

                                break;
                            }

                            if( audioPlayer != null ) {
                                audioPlayer.setAnim(true, ((Sprite) audioPlayer).anim );

                                if( player.props[9] != 1 ) {
                                    // Bit 0 of flags selects facing: set gives -1, clear gives 1.
                                    audioPlayer.facing = (audioPlayer.flags & 1) != 0 ? -1 : 1;

                                    if( Stage.controlMode != 2 ) {
                                        clearInput();

                                        audioPlayer.action = 1;
                                        ((Sprite) audioPlayer).phase = 0;

                                        audioPlayer.restart();
                                    }

                                    levelLoading = true;

                                    updateCamera();

                                    levelLoading = false;
                                }
                            }

                            if( player.props[9] == 2 ) {
                                fadeDirection = 1;
                                phaseTimer = 6;
                            }

                            if( player.props[9] != 1 && player.props[9] != 3 ) {
                                mapDirty = true;
                            }
                        }
                    }

                    break;

                case 5:
                    // fadeStep2 counts down once per update. Once it is at or below 0, playMode 1
                    // leaves on confirm or timeout. Other modes leave only on timeout, when it
                    // drops below -30 with music on or -10 with music off.
                    if( fadeStep2 <= 0 ) {
                        if( playMode == 1 ) {
                            if( consumePressed( 0x60200, true ) || fadeStep2 < ( musicEnabled ? -30 : -10 ) ) {
                                clearLevelState();

                                releaseLevel();

                                changeState( 20 );

                                return;
                            }
                        }
                        else {
                            if( fadeStep2 < ( musicEnabled ? -30 : -10 ) ) {
                                changeState( 0x10 );

                                return;
                            }
                        }
                    } else if( consumePressed( 0x60200, true ) && fadeStep2 < 20 && fadeStep2 > 0 ) {
                        fadeStep2 = 0;
                    }

                    fadeStep2--;

                    // Above 20, logic runs only when the value mod 5 is 1 (26, 31, 36...), so the
                    // world moves on every fifth update.
                    if( fadeStep2 > 20 && fadeStep2 % 5 == 1 ) {
                        skipLogic = false;
                    }

                    break;

                case 6: // '\006'
                    // In mode 6, fadeStep2 holds the key mask that ends the wait.
                    if( consumePressed( fadeStep2, false ) ) {
                        setMode( (byte) 0, 0 );

                        skipLogic = false;
                    }

                    break;
            }
        }

        if( !skipLogic ) {
            for( int i = 0; i < actors.size(); i++ ) {
                // actorIndex is zeroed before each element, so the step-back after the body counts
                // only removals made while this element was handled. actorCount exposes the index
                // being processed.
                actorIndex = 0;
                actorCount = i;

                Sprite sprite = (Sprite)actors.elementAt( i );

                // audioPlayer is left out of the loop and updated separately after it, and only
                // when not dirty.
                if( sprite != audioPlayer ) {
                    if( dirty ) {
                        // While dirty, a sprite more than 100 units left of cameraX2 is removed
                        // unless it is one of the listed kinds. With cameraX2 = 400 the cut-off is
                        // 300. No culling happens while levelLoading is set.
                        if( (!levelLoading && sprite.posX < cameraX2 - 100) && (
                                sprite != player &&
                                        sprite.kind != 12 && sprite.kind != 0xa &&
                                        sprite.kind != 0x3e && sprite.kind != 0x1c &&
                                        sprite.kind != 0x1e && sprite.kind != 0x37 &&
                                        sprite.kind != 0x36) ) {
                            sprite.remove();
                        }
                    } else {
                        // When not dirty, culling is looser and narrower. Only kinds 3, 0x1b, 20
                        // and 0x17 are removed, and only beyond 264 units left; cameraX2 = 400
                        // gives a cut-off of 136.
                        if( (!levelLoading && sprite.posX < cameraX2 - 264) && (
                                sprite.kind == 3 || sprite.kind == 0x1b || sprite.kind == 20 ||
                                        sprite.kind == 0x17 ) ) {
                            sprite.remove();
                        }
                    }

                    // A sprite is updated only when bit 8 is set and bits 0x20000 and 0x20000000
                    // are clear. Any other sprite goes through updateInactive.
                    if( (sprite.flags & 0x20000) == 0 && ( sprite.flags & 8 ) != 0 && ( sprite.flags & 0x20000000) == 0 ) {
                        sprite.update();

                        if( dirty ) {
                            if( sprite.kind == 1 && sprite.speed != 0 ||
                                    sprite.kind == 0xE ||
                                    sprite.kind == 29 &&
                                            sprite.life <= 0 ||
                                    sprite.kind == 5 &&
                                            sprite.life <= 0) {
                                // The zero check keeps the modulo from dividing by zero. Otherwise
                                // the push is applied once every bonusCount updates; bonusCount 3
                                // moves on frameCounter2 values 0, 3, 6 and so on.
                                if( bonusCount == 0 || frameCounter2 % bonusCount == 0 ) {
                                    sprite.posX += accelX;
                                    sprite.posY += accelY;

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

            if( !dirty && audioPlayer != null ) {
                audioPlayer.update();
            }

            if( activeSprite2 != null ) {
                if( activeSprite2.emitTimer > 0 ) {
                    activeSprite2.emitTimer--;

                    // Emission happens only on even fpsCounter values, so every other counted
                    // frame.
                    if( ( fpsCounter & 1 ) == 0 ) {
                        activeSprite2.emitter.emit();

                        short minX = Sprite.viewBounds[0];
                        short minY = Sprite.viewBounds[1];

                        int spanX = Sprite.viewBounds[2] - minX;
                        int spanY = Sprite.viewBounds[3] - minY;

                        // The unsigned shift makes the random value non-negative, so the modulo
                        // stays in 0..spanX-1. For example, bounds 10..110 give spanX 100 and
                        // spawnX 10..109. A zero span throws ArithmeticException, which the catch
                        // in tick swallows.
                        short spawnX = (short)( minX + ( random.nextInt() >>> 1 ) % spanX );
                        short spawnY = (short)( minY + ( random.nextInt() >>> 1 ) % spanY );

                        Sprite item = activeSprite2.spawn( 9, 0, 1, 1, spawnX, spawnY );

                        item.drift = -2;
                    }
                } else {
                    activeSprite2 = null;
                }
            }
        }

        // The camera is held still during mode 5.
        if( mode != 5 ) {
            updateCamera();
        }

        updateEffects();

        if( !skipLogic ) {
            updateActors();

            // frameCounter2 advances once per logic update, and the actor vector is trimmed every
            // 512 of them.
            if( ( ++frameCounter2 & 0x1ff ) == 0 ) {
                actors.trimToSize();
            }
        }
    }
}
