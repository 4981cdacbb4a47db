import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  public static Player2 player;
  public static AltPlayer audioPlayer;
  public static Sprite weatherSprite;
  public static Sprite monsterSprite;
  public static Sprite bossSprite;
  public static Sprite player3;
  public static Sprite targetSprite;
  public static Sprite staticSprites;
  public static Sprite stage2;
  public static Sprite activeSprite;
  public static int loadCount;
  public static Sprite pendingSprite = null;
  public static int stepCount;
  public static Sprite[] sprites;
  public static byte[] bodyMap;
  public static byte[][] itemMap;
  public static byte[][] animMap;
  public static short mapWidth;
  public static short cameraX2;
  public static short cameraY2;
  public static int loadedLevel;
  public static Vector spriteList = new Vector(24);
  public static int mapIndex;
  public static Sprite carry;
  public static Sprite homeSprite;
  public static short[] eventData;
  public static Sprite[][] monsters;
  public static boolean doTalk;
  public static int frameIndex;
  public static int previousMode;
  public static int mode = 0;
  public static Entity[] entities;
  public static Entity entity;
  public static int setTimer;
  public static int tickCount = 0;
  public static boolean forceRefresh;
  public static int viewMode;
  public static byte[] word1a;
  public static byte[] word3a;
  public static short[] word1b;
  public static short[] word3b;
  public static byte[] word2a;
  public static short[] word2b;
  public static int worldX;
  public static int worldY;
  public static int idleCount = 0;
  public static int waitTicks;
  public static int fadeLevel;
  public static int fadeTarget;
  public static InputStream is;
  public static DataInputStream dis;
  public static int loadStep;
  public static int defaultRingHealth;
  public static int sceneCounter;
  public static boolean loadsave;
  public static int paintTimer;
  public static String flags;
  public static boolean gameStatic;
  public static boolean mapLoaded;
  public static short cameraZ;
  public static short cameraX3;
  public static int cursorImageHeight;
  public static int cursorOffsetX;
  public static int cursorIndex;
  public static int itemIndex;
  public static int dialog;
  public static int cursorPriority;
  public static int[] eventSlots;
  public static boolean stage4;
  public static int cameraX;
  public static int cameraY;
  public static int fontBaseX;
  public static int startIndex;
  public static int selectedMenuEntry;
  public static int cursorBuffer;
  public static short[] itemFile;
  public static boolean stateSaved;
  public static short[][] logoHeight;
  public static int logoFrame;
  public static boolean timelineEnded;
  public static boolean sceneReset;
  private static final short[] SIN;
  public static final int[][] effectParams;
  public static int allPresses;
  public static boolean edited;
  public static int maxMenuSize;
  public static int linkUrlCount;
  public static int modUrlCount;
  public static int menuIndex;
  public static Image[] res;
  public static Image fn;
  public static int linkCursor;
  public static int[][] hasEntries;
  public static int linkScroll;
  public static String[] selectedLevelPtr;
  
  public static void saveGameState(int spriteIndex) {
    // Slot layout: 0 is the checkpoint, 1 carry, 2 player3, 5 staticSprites and 8 weatherSprite.
    // Absent sprites are stored as -1. Slot 16 is cursorIndex and slot 17 is cursorOffsetX, and
    // restoreGameState reads them back the same way.
    itemFile[0] = (short)spriteIndex;
    itemFile[1] = carry.index;
    if (player3 != null) {
      itemFile[2] = player3.index;
    } else {
      itemFile[2] = -1;
    }
    itemFile[3] = (short)cursorBuffer;
    itemFile[4] = (short)defaultRingHealth;
    itemFile[5] = staticSprites == null ? (short)-1 : staticSprites.index;
    itemFile[8] = weatherSprite == null ? (short)-1 : weatherSprite.index;
    itemFile[9] = (short)(stage4 ? 1 : 0);
    itemFile[10] = (short)cameraX;
    itemFile[11] = (short)cameraY;
    itemFile[14] = (short)dialog;
    itemFile[15] = (short)cursorImageHeight;
    itemFile[17] = (short)cursorOffsetX;
    itemFile[16] = (short)cursorIndex;
    itemFile[18] = (short)itemIndex;
    itemFile[19] = cameraX2;
    itemFile[20] = cameraY2;
    itemFile[21] = cameraZ;
    itemFile[22] = cameraX3;
    stateSaved = true;
    for (int i = 0; i < sprites.length; i++) {
      if (sprites[i] != null) {
        sprites[i].saveState();
      }
    }
  }
  
  private static void restoreGameState() {
    if (!stateSaved) {
      return;
    }
    // The scene is cleared before the sprites restore themselves, so links set up during
    // restoreGameState are not wiped afterwards.
    resetSceneState();
    for (int row = 0; row < monsters.length; row++) {
      for (int col = 0; col < monsters[row].length; col++) {
        monsters[row][col] = null;
      }
    }
    for (int i = 0; i < sprites.length; i++) {
      if (sprites[i] != null) {
        sprites[i].restoreState();
      }
    }
    if (monsterSprite != null) {
      monsterSprite.linkedSprite = null;
      monsterSprite.linkedData = null;
    }
    carry = sprites[itemFile[1]];
    frameIndex = 0;
    eventSlots[0] = -1;
    eventSlots[3] = 0;
    forceRefresh = true;
    mode = 14;
    setMode((byte) 0, 0);
    // When carrying the home sprite, the sprite linked to it is carried instead, and player3 is
    // not restored.
    if (carry == homeSprite) {
      carry = homeSprite.linkedSprite;
    } else if (itemFile[2] >= 0) {
      player3 = sprites[itemFile[2]];
      player3.setState(1, player3.index);
    }
    // cursorBuffer is saved but always restarts at 0.
    cursorBuffer = 0;
    defaultRingHealth = itemFile[4];
    staticSprites = itemFile[5] >= 0 ? sprites[itemFile[5]] : null;
    if (itemFile[8] >= 0) {
      weatherSprite = sprites[itemFile[8]];
    }
    stage4 = itemFile[9] == 1;
    cameraX = itemFile[10];
    cameraY = itemFile[11];
    dialog = itemFile[14];
    cursorImageHeight = itemFile[15];
    cursorOffsetX = itemFile[17];
    cursorIndex = itemFile[16];
    itemIndex = itemFile[18];
    cameraX2 = itemFile[19];
    cameraY2 = itemFile[20];
    cameraZ = itemFile[21];
    cameraX3 = itemFile[22];
    if (player != null) {
      setScreen(4, player.nextState);
    }
    if (itemFile[0] >= 0) {
      Sprite checkpoint;
      (checkpoint = sprites[itemFile[0]]).activate(3, itemFile[0]);
      // With loadsave set, the player is moved onto the checkpoint sprite.
      if (loadsave) {
        player.posX = checkpoint.x;
        player.posY = checkpoint.y;
        player.actionState = 1;
        player.setAction(1);
      }
    }
  }
  
  private static void resetSceneState() {
    mapLoaded = false;
    sceneReset = true;
    player3 = null;
    logoFrame = -1;
    logoHeight = null;
    pendingSprite = null;
    weatherSprite = null;
    spriteList.removeAllElements();
    spriteList.trimToSize();
    sceneCounter = 0;
    stage2 = null;
    doTalk = false;
    Sprite.linkSprite = null;
    Sprite.lastSprite = null;
    Sprite.layers = null;
    Sprite.layerStart = -1;
    AltPlayer.interval = 0;
    Player2.absJumpCount = 0;
    defaultRingHealth = 0;
    staticSprites = null;
    stage4 = false;
    cursorOffsetX = 0;
    cursorImageHeight = 0;
    itemIndex = 0;
    cursorIndex = 0;
    dialog = 0;
    cursorPriority = 0;
    activeSprite = null;
    Sprite.linkSlot = -1;
    if (Sprite.payload != null) {
      for (int i = 0; i < 40; i++) {
        // This clears bit 3 (value 8) on all 40 payload entries.
        Sprite.payload[i].flags &= -9;
        Sprite.payload[i].linkedSprite = null;
        Sprite.payload[i].linkedData = null;
      }
    }
  }
  
  private static void applyTimelines(short[][] timelines, int frame) {
    for (int i = 0; i < timelines.length; i++) {
      applyTimeline(timelines[i], frame);
    }
  }

  // After the sprite id, keyframes follow as four shorts: frame (low 9 bits), x, y, flags.
  private static void applyTimeline(short[] timeline, int frame) {
    // A set top bit in the sprite id word disables the whole timeline, and the sprite is left
    // untouched.
    if ((timeline[0] & 0x8000) != 0) return;
    Sprite sprite = sprites[timeline[0]];
    int current = -1;
    int next = -1;
    // This scan leaves current at the last keyframe whose frame is at or before the given frame,
    // and next at the first one after it. next stays -1 once the last key has passed.
    for (int key = 1; key < timeline.length; key += 4) {
      if (frame < (timeline[key + 0] & 0x1ff)) { next = key; break; }
      current = key;
    }
    short keyFlags;
    if (((keyFlags = timeline[current + 3]) & 0x4000) != 0) {
      sprite.stop();
      return;
    }
    if ((keyFlags & 0x8000) != 0) {
      sprite.flags &= ~0x200;
    } else {
      sprite.flags |= 0x200;
      if ((sprite.flags & 0x20000) != 0) {
        // Tile coordinates use 96 units per tile and are recomputed only when the sprite becomes
        // visible again.
        sprite.tileY = (byte)(sprite.y / 96);
        sprite.tileX = (byte)(sprite.x / 96);
        sprite.updateFacing();
      }
    }
    if ((keyFlags & 0x2000) != 0) sprite.flags |=  1;
    else sprite.flags &= ~1;
    int posX = sprite.x;
    int posY = sprite.y;
    int anim = timeline[current + 3] & 0xff;
    int elapsed = frame - (timeline[current + 0] & 0x1ff);
    if ((sprite.flags & 0x20) != 0 && next > 0) {
      // Each frame moves the sprite by the remaining distance divided by the frames left, so it
      // lands exactly on the next key's position. For example, x 10 with target 40 due at key
      // frame 13, at frame 10, gives 10 + 30 / 3 = 20. Integer division truncates toward zero, and
      // the final frame closes any leftover gap.
      posX += (timeline[next + 1] - posX) / ((timeline[next + 0] & 0x1ff) - frame);
      posY += (timeline[next + 2] - posY) / ((timeline[next + 0] & 0x1ff) - frame);
      // On the frame just before the next key, that key's animation is taken early, so it is
      // already showing when the key's position is reached.
      if (frame + 1 == (timeline[next + 0] & 0x1ff))
        anim = timeline[next + 3] & 0xff;
    }
    sprite.setMoveTarget(anim, elapsed, posX, posY);
    sprite.updatePosition();
    if ((keyFlags & 0x1000) != 0)
      eventSlots[4] = timeline[current + 0] >> 9 & 0x7f | 0x8400;
    if (sprite.type == 22) {
      if (next < 0) { timelineEnded = true; return; }
      // For a type 22 sprite, keys one frame apart or less force a refresh. Running past the last
      // key ends the timeline.
      if ((timeline[next + 0] & 0x1ff) - (timeline[current + 0] & 0x1ff) <= 1) forceRefresh = true;
    }
  }
  
  public static void mirrorScene(boolean flip) {
    if (!stage4) return;
    // This only acts while stage4 is set and clears it, so a second call does nothing. Flipping
    // negates itemIndex and copies the result to cursorIndex.
    if (flip) cursorIndex = itemIndex = -itemIndex;
    else cursorImageHeight = cursorOffsetX;
    stage4 = false;
    updateCamera(true);
  }
  
  private static void loadDataBlock(int block) {
    // Blocks other than 1 and 2 share word3a and word3b. These are dropped first, so they stay
    // null if loading fails. Any read error is swallowed and leaves the target arrays unchanged.
    if (block != 2 && block != 1) { word3a = null; word3b = null; }
    try {
      DataInputStream inputStream = new DataInputStream(openResource("/t"));
      // The file starts with a block count and then a size and entry count for every block. The
      // block bodies follow back to back, so a block's start is the sum of the sizes before it.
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
      // Entries inside a block are separated by -1 bytes. indexArray[k] holds where entry k
      // starts. The final byte is not scanned, so a trailing separator opens no empty entry.
      for (short i = 0; i < blockSizes[block] - 1; i++) {
        if (tempBuffer[i] == -1) { indexArray[arrayIndex] = (short)(i + 1); arrayIndex++; }
      }
      // The last slot holds the block size, so entry k always spans indexArray[k] up to
      // indexArray[k + 1].
      indexArray[blockOffsets[block]] = blockSizes[block];
      if (block == 1) { word2a = tempBuffer; word2b = indexArray; }
      else if (block == 2) { word1a = tempBuffer; word1b = indexArray; }
      else { word3a = tempBuffer; word3b = indexArray; }
      inputStream.close();
      if (block == 3) decodeHeader();
    } catch (Exception e) { }
  }

  private static void changeState(int newState) {
    previousMode = mode;
    mode = newState;
    if (newState == 5) {
      loadCount = 0;
      paintTimer = 0;
      // Menu text and resources are reloaded only when not arriving from mode 4 or 20, because
      // mode 20 has already loaded them.
      if (previousMode != 4 && previousMode != 20) { loadDataBlock(3); loadMenuResources(14); }
      loadAppProperties();
    } else if (newState == 12) {
      paintTimer = 1;
      setTimer = 0;
      Player2.direction = 1;
      Player2.frame = 0;
    } else if (newState == 20) {
      loadDataBlock(3);
      loadMenuResources(14);
    } else if (newState == 13) {
      if (previousMode != 21) setTimer = getSaveByte(4);
      Player2.direction = 1;
      Player2.frame = 0;
      startIndex = 0;
    } else if (newState == 14) {
      clearInput();
    } else if (newState == 19) {
      gameStatic = true;
      stopSong(0);
      unloadMenuResources(8);
      if (res != null) releaseMenuImages();
      loadDataBlock(0);
    }
    else if (newState == 8) loadMenuImages();
  }

  public static int sineScaled(int angle) {
    int sign = angle < 0 ? -1 : 1;
    // Java's % keeps the sign of the dividend, so the absolute value is taken and the sign is
    // applied separately, since sin(-a) = -sin(a). The table covers only 0 to 90 degrees, and the
    // other quadrants are mirrored from it. For example, 200 degrees gives -SIN[20], and -30
    // degrees gives -SIN[30].
    int absAngle = Math.abs(angle % 360);
    if (absAngle <= 90) return SIN[absAngle] * sign;
    else if (absAngle <= 180) return SIN[180 - absAngle] * sign;
    else if (absAngle <= 270) return -SIN[absAngle - 180] * sign;
    return -SIN[360 - absAngle] * sign;
  }
  
  public static int cosineScaled(int angle) { return sineScaled(angle + 90); }
  
  /**
   * The result is the sine-to-cosine ratio multiplied by 256.
   */
  public static final int tangentScaled(int angle) { return sineScaled(angle) * 256 / cosineScaled(angle); }
  
  // Each row is a key sequence; slot 0 holds the position reached so far.
  private static void handleTriggers() {
    if (allPresses == 0) return;
    for (int sequenceIndex = 0; sequenceIndex < effectParams.length; sequenceIndex++) {
      int keyIndex = effectParams[sequenceIndex][0];
      // Slot 0 indexes the next key mask expected, starting at 1. A matching press advances it,
      // and any other press restarts it at 1. A completed sequence fires once and then restarts.
      // In mode 5 only sequence 0 has an effect.
      if ((allPresses & effectParams[sequenceIndex][keyIndex]) != 0) { keyIndex++; if (keyIndex == effectParams[sequenceIndex].length) {
        if (mode == 5) { if (sequenceIndex == 0) { setSaveByte(4, 10); setSaveByte(2, 1); } }
        else switch (sequenceIndex) {
          case 1: setGameState((Sprite) null, 1); break;
          case 2:
            if (player != null) player.nextState = player.currentState;
            else if (audioPlayer != null) audioPlayer.nextState = audioPlayer.currentState;
            if (Sprite.lastSprite != null) Sprite.lastSprite.nextState = Sprite.lastSprite.currentState; break;
          case 3:
            if (player != null) {
              Player2.direction = 3;
              Player2.reset();
              Player2.frame = 2;
              Player2.anim = 2;
              Player2.timer = 12;
              setScreen(7, 0);
            } break;
          default: break;
        }
        keyIndex = 1;
      } } else keyIndex = 1;
      effectParams[sequenceIndex][0] = keyIndex;
    }
    // Presses are consumed here, so each one counts toward a sequence at most once.
    allPresses = 0;
  }

  private static void loadAppProperties() {
    if (selectedLevelPtr != null) return;
    String[] propertyKeys = { "URL-BRAR", "URL-MDPL", "URL-AS44", "URL-WH-SCDA", "URL-WH-GANG", "URL-WH-NBCO", "URL-WH", "URL-BS-RF06", "URL-BS-RSVE", "URL-BS-ASP3", "URL-BS", "URL-ACTION", "URL-OPERATOR" };
    selectedLevelPtr = new String[13];
    edited = false;
    for (int index = 0; index < 13; index++) {
      String propertyValue = ((MIDlet)GloftAMAR.midlet).getAppProperty(propertyKeys[index]);
      if (propertyValue != null) {
        propertyValue = propertyValue.trim();
        // A blank value or "no" counts as absent. "DEL" is kept, so menus can hide that entry, but
        // it does not set edited. Any other value sets edited, as does a missing value in one of
        // the first three slots.
        if (propertyValue.length() == 0) propertyValue = null;
        else if (propertyValue.equals("no")) propertyValue = null;
        else if (!propertyValue.equals("DEL")) edited = true;
      }
      if (propertyValue == null && index <= 2) edited = true;
      selectedLevelPtr[index] = propertyValue;
    }
  }

  private static String getUrl(int menuOption, int itemIndex) {
    if (menuOption >= 0 && menuOption <= 2) return selectedLevelPtr[menuOption];
    if (menuOption == 5) return selectedLevelPtr[11];
    if (menuOption == 6) return selectedLevelPtr[12];
    // Option 3 maps to properties 3 to 6 and option 4 to properties 7 to 10, indexed by itemIndex.
    if (menuOption == 3) return selectedLevelPtr[3 + itemIndex];
    if (menuOption == 4) return selectedLevelPtr[7 + itemIndex];
    return null;
  }
  
  private static void loadMenuImages() {
    if (res != null) return;
    res = new Image[9];
    is = openResource("/igp");
    dis = new DataInputStream(is);
    int lowByte = 0;
    try {
      for (lowByte = 0; lowByte < 9; lowByte++) {
        int lowByteUnsigned;
        // Each of the 9 images is preceded by a 16-bit length stored low byte first. For example,
        // bytes 0x34 then 0x02 give 0x234, which is 564 bytes. A read error stops loading and
        // leaves the remaining entries of res null.
        int imageSize = (lowByteUnsigned = readTypedValue(dis, 3) & 0xFF) | (readTypedValue(dis, 3) & 0xFF) << 8;
        byte[] imageData = readByteArray(dis, imageSize);
        res[lowByte] = Image.createImage(imageData, 0, imageSize);
      }
      dis.close();
      dis = null;
      is = null;
    } catch (Exception e) { }
    loadDataBlock(1);
  }

  private static void initMenuEntries() {
    if (getSaveByte(5) == 0) {
      setSaveByte(5, 1); saveLoadRecord(true);
      fn = null;
    }
    menuIndex = 0;
    while (!isEntryEnabled(menuIndex)) {
      menuIndex++;
      menuIndex %= 7;
      linkCursor = 0;
      linkScroll = 0;
    }
    maxMenuSize = 0;
    for (int i = 0; i < 7; i++) if (isEntryEnabled(i)) maxMenuSize++;
    hasEntries = new int[2][];
    hasEntries[0] = new int[4]; hasEntries[1] = new int[4];
    int entryIndexA = 0;
    linkUrlCount = 4;
    // hasEntries packs the indices of usable links to the front, and linkUrlCount counts them. The
    // list cursor indexes this packed list rather than the property slots.
    for (int i = 0; i < 4; i++) {
      String entryA;
      if ((entryA = getUrl(3, i)) == null || entryA.equals("DEL")) { linkUrlCount--; }
      else hasEntries[0][entryIndexA++] = i;
    }
    int entryIndexB = 0;
    modUrlCount = 4;
    for (int i = 0; i < 4; i++) {
      String entryB;
      if ((entryB = getUrl(4, i)) == null || entryB.equals("DEL")) { modUrlCount--; }
      else hasEntries[1][entryIndexB++] = i;
    }
  }

  private static void releaseMenuImages() {
    res = null;
    word2a = null;
    word2b = null;
    hasEntries = null;
  }

  private static boolean isEntryEnabled(int menuOption) {
    Object entryUrl = null;
    if (menuOption == 3 || menuOption == 4) {
      for (int i = 0; i < 4; i++) {
        String url;
        if ((url = getUrl(menuOption, i)) != null && !url.equals("DEL")) return true;
      }
    } else if (menuOption == 6 || (menuOption >= 0 && menuOption <= 2)) {
      String url;
      // Options 0 to 2 and 6 stay enabled even with no URL, and only "DEL" hides them. The other
      // options need a real URL.
      if ((url = getUrl(menuOption, 0)) == null || !url.equals("DEL")) return true;
    } else {
      String url;
      if ((url = getUrl(menuOption, 0)) != null && !url.equals("DEL")) return true;
    }
    return false;
  }

  private static void handleMenuInput() {
    if (consumePressed(65536, true)) {
      if (previousMode != 5) playSong(7);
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
      Object entryUrl = null;
      if (menuIndex == 3 || menuIndex == 4) {
        entryUrl = getUrl(menuIndex, hasEntries[menuIndex - 3][linkCursor]);
      } else entryUrl = getUrl(menuIndex, 0);
      String url;
      if ((url = (String)entryUrl) == null) return;
      if (consumePendingKey(38)) {
        flags = url;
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
        // This keeps the cursor inside a window of four visible rows. For example, moving to row 4
        // with scroll 0 scrolls to 1.
        if (linkCursor - linkScroll >= 4) linkScroll++;
      }
    }
  }
  
  private static void paintMenu(Graphics g) {
    int menuPaintX = -1;
    int menuPaintY = 0;
    int selectionColour = -1;
    g.setClip(0, 0, 132, 176);
    fillGradient(g, 0, 0, 132, 176, menuIndex == 5 ? 0x1F0000 : 0, menuIndex == 5 ? 0x8A0100 : 0xFA);
    boolean entryEnabled = true;
    if (menuIndex >= 0 && menuIndex <= 2) {
      String url;
      if ((url = getUrl(menuIndex, 0)) == null) entryEnabled = false;
      int position = menuIndex - 0;
      menuPaintY = 15;
      int textY = 15 + res[4 + position].getHeight();
      menuPaintX = 4 + position;
      drawTextBlock(g, 1026 + position, 0, 0, textY, 132, 176, 3, 1, 0, 0);
      selectionColour = 1024;
    } else if (menuIndex == 3 || menuIndex == 4) {
      menuPaintY = 4;
      menuPaintX = 0;
      int linkUrlLimit = menuIndex == 3 ? linkUrlCount : modUrlCount;
      int itemsPerPage = linkUrlLimit > 4 ? 4 : linkUrlLimit;
      // Rows are 22 pixels apart and centred on y 88. With 4 rows, the first is at 55 and the rows
      // follow at 55, 77, 99 and 121.
      int firstItemY = 88 - (itemsPerPage - 1) * 11;
      int urlY = firstItemY;
      drawTextLine(g, menuIndex == 3 ? 1029 : 1034, 66, 28, 17, 0, 2);
      int urlMsg = menuIndex == 3 ? 1030 : 1035;
      int slot = menuIndex == 3 ? 0 : 1;
      for (int page = linkScroll; page < linkScroll + itemsPerPage; page++) {
        int hasUrl;
        if ((hasUrl = hasEntries[menuIndex - 3][page]) != 3) {
          g.setClip(18, urlY - 5, 11, 11);
          // res[7] is a strip of 11-pixel cells. The clip selects column hasUrl and row slot, and
          // index 3 uses the separate image res[8].
          g.drawImage(res[7], 18 - hasUrl * 11, urlY - 5 - slot * 11, 20);
        } else {
          g.setClip(0, 0, 132, 176);
          g.drawImage(res[8], 18, urlY, 6);
        }
        drawTextBlock(g, urlMsg + hasUrl, 0, 33, urlY - 12, 132, 24, 2, 6, 0, hasUrl == 3 ? 2 : 0);
        urlY += 22;
      }
      g.setClip(0, 0, 132, 176);
      int textLines;
      int textYPos;
      if ((textLines = linkCursor - linkScroll) == 0 || textLines == 1) textYPos = 101; else textYPos = 103;
      int itemIndicatorY = firstItemY - 11 + 22 * textLines;
      g.setColor(0xFF0000);
      g.drawRect(15, itemIndicatorY, textYPos, 20);
      fontBaseX = 0xFFFF;
      if (linkScroll > 0) paintDirectionMark(g, 66, firstItemY - 14, 0);
      if (linkScroll + itemsPerPage < linkUrlLimit) paintDirectionMark(g, 66, firstItemY - 14 + 22 * itemsPerPage, 1);
    } else if (menuIndex == 5) {
      menuPaintY = 10;
      menuPaintX = 1;
      selectionColour = 1025;
      drawTextLine(g, 1040, 66, 65, 17, 0, 0);
      drawTextLine(g, 1041, 66, 77, 17, 0, 2);
    } else if (menuIndex == 6) {
      String url;
      if ((url = getUrl(menuIndex, 0)) == null) entryEnabled = false;
      selectionColour = 1025;
      menuPaintX = 0;
      menuPaintY = 4;
      paintInfoScreen(g);
    }
    g.setClip(0, 0, 132, 176);
    if (menuPaintX >= 0) g.drawImage(res[menuPaintX], 66, menuPaintY, 17);
    if (selectedMenuEntry >= 0) return;
    // The highlight blinks, showing only during the second half of each second.
    if (entryEnabled && selectionColour >= 0 && System.currentTimeMillis() % 1000L > 500L) {
      int selectionHeight;
      int selectionWidth;
      int selectionX;
      int selectionY;
      if (selectionColour == 1025) { selectionWidth = 88; selectionHeight = 14; selectionX = 22; selectionY = 142; }
      else { selectionWidth = 84; selectionHeight = 25; selectionX = 24; selectionY = 76; }
      g.setColor(16711680);
      g.fillRect(selectionX, selectionY, selectionWidth, selectionHeight);
      drawTextBlock(g, selectionColour, 0, 0, selectionY + 0, 132, 176, 3, 17, 0, 0);
    }
    if (maxMenuSize > 1) {
      g.setClip(0, 0, 132, 176);
      // This yields 1, 0, 1 in 100 ms steps, so the side arrows bounce by one pixel.
      int diff = Math.abs(Math.abs((int)System.currentTimeMillis()) / 100 % 3 - 1) - 0;
      g.drawImage(res[2], 2 + diff, 88, 6);
      g.drawImage(res[3], 130 - diff, 88, 10);
    }
    if (entryEnabled) paintBars(g, 3, 2);
    else paintBars(g, 3, -1);
  }
  
  private static void paintInfoScreen(Graphics g) {
    drawTextLine(g, 1042, 66, 28, 17, 0, 2);
    drawTextLine(g, 1040, 66, 65, 17, 0, 0);
    drawTextLine(g, 1043, 66, 77, 17, 0, 2);
    drawTextBlock(g, 1044, 0, 0, 89, 132, 176, 5, 17, 0, 0);
  }
}
