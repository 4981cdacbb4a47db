import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  public static PlayerSprite playerSprite;
  public static EnemySprite enemySprite;
  public static Sprite menuSprite;
  public static Sprite hudSprite;
  public static Sprite hudIconsSprite;
  public static Sprite fontSprite;
  public static Sprite effectSprite;
  public static Sprite overlaySprite = null;
  public static int gameState;
  public static int nextGameState;
  public static int previousGameState;
  public static int stateTimer = 0;
  public static int levelIndex;
  public static int gridWidth;
  public static int gridHeight;
  public static byte[] levelData;
  public static int mapScale;
  public static byte[][] levelLayers;
  public static byte[][] collisionLayers;
  public static short mapId;
  public static short cameraX;
  public static short cameraY;
  public static short[] viewBounds = new short[4];
  public static Vector entities = new Vector(24);
  public static Sprite[][] spriteGroups;
  public static boolean levelLoaded;
  public static Random random = new Random();
  public static int tick = 0;
  public static int currentLevel;
  public static int currentStage;
  public static int frameCounter = 0;
  public static Graphics hudGraphics;
  public static int hudOffset;
  public static boolean mapDirty;
  public static Image backBuffer2;
  public static Graphics backGraphics2;
  public static int slotCount;
  public static short[][] spriteTemplates;
  public static byte[][] tileLayers;
  public static int mapPixelWidth2;
  public static int mapPixelHeight2;
  public static byte[] tileFlipFlags;
  public static boolean playerHudMode;
  public static int scrollMode;
  public static int[] hudFlags;
  public static boolean mirrored;
  public static int cursorX;
  public static int msgPage;
  public static Image[] tileImages;
  private static boolean messageActive;
  private static int messageTimer;
  private static int messageScroll;
  private static int messageId;
  private static int messageType;
  private static int messageDelay;
  public static int shownMessageId;
  public static boolean soundEnabled;
  public static Player[] musicPlayers;
  public static int currentSongId;
  public static byte[][] songData;
  public static int drawnFirstTileX;
  public static int drawnLastTileX;
  public static int drawnFirstTileY;
  public static int drawnLastTileY;
  public static int difficulty;
  public static final byte[] saveBuffer;
  public static short[] levelMaxScores;
  public static short[] slotValues;
  public static byte[] slotMeta;
  public static int keysDown;
  public static int keysPressedPending;
  public static int keysReleasedPending;
  public static int lastReleasedKeys;
  public static int keysReleased;
  public static int lastReleaseFrame;
  public static boolean skipNextRelease;
  public static int newPresses;

  /**
   * Each key gets its own bit so several can be held at once. Unknown keys give 0 and set nothing.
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
   * With clear, the bit stays off until updateInput sees a new press.
   */
  public static boolean consumePressed(int mask, boolean clear) {
    boolean pressed = (keysDown & mask) != 0;
    if (pressed && clear) {
      keysDown &= ~mask;
    }
    return pressed;
  }

  public static boolean consumeReleased(int mask) {
    boolean released = (keysReleased & mask) != 0;
    keysReleased &= ~mask;
    return released;
  }

  public static boolean consumeAnyPressed() {
    if (keysDown != 0) {
      keysDown = 0;
      return true;
    }
    return false;
  }

  /**
   * Reads one sprite record. Two one-byte fields (template index, presence bits) come first.
   * Presence bit 7 adds flags, bit 6 a variant and bit 5 four bounds; otherwise the template
   * supplies them. Position follows, and bytesRead then counts what is left for parameter
   * overrides.
   */
  private static Sprite loadSprite(int spriteId, DataInputStream dis, int bytesRead) throws Exception {
    int templateIndex = readValue(dis, 3);
    int presenceFlags = readValue(dis, 3);
    bytesRead -= 2;
    short flags;
    // The -128 mask tests bit 7 and every higher bit. Each readValue(dis, 1) is counted as two
    // bytes.
    if ((presenceFlags & -128) != 0) { flags = (short) readValue(dis, 1); bytesRead -= 2; }
    else { flags = spriteTemplates[templateIndex][0]; }
    Sprite s;
    // Flag 4096 with 8192 marks the enemy, and with 16384 the player. The static reference is
    // overwritten, so the last such sprite loaded is the one kept.
    if ((flags & 4096) != 0 && (flags & 8192) != 0) s = enemySprite = new EnemySprite();
    else if ((flags & 4096) != 0 && (flags & 16384) != 0) s = playerSprite = new PlayerSprite();
    else s = new Sprite();

    s.id = (short) spriteId;
    s.flags = flags & 65535;
    s.frameCount = spriteTemplates[templateIndex][1] & 255;
    if ((presenceFlags & 64) != 0) { s.variant = readValue(dis, 3); bytesRead--; }
    else { s.variant = spriteTemplates[templateIndex][2]; }

    s.bounds = new short[4];
    if ((presenceFlags & 32) != 0) {
      s.bounds[0] = (short) readValue(dis, 1);
      s.bounds[1] = (short) readValue(dis, 1);
      s.bounds[2] = (short) readValue(dis, 1);
      s.bounds[3] = (short) readValue(dis, 1);
      bytesRead -= 8;
    } else {
      s.bounds[0] = spriteTemplates[templateIndex][3];
      s.bounds[1] = spriteTemplates[templateIndex][4];
      s.bounds[2] = spriteTemplates[templateIndex][5];
      s.bounds[3] = spriteTemplates[templateIndex][6];
    }
    s.posX = (short) readValue(dis, 1);
    s.posY = (short) readValue(dis, 1);
    bytesRead -= 4;

    // The first seven template shorts are flags, frame count, variant and four bounds; the rest
    // are default parameters.
    int n = spriteTemplates[templateIndex].length - 7;
    s.params = new short[n];
    System.arraycopy(spriteTemplates[templateIndex], 7, s.params, 0, n);

    // each override: bits 11-14 parameter index, bits 0-10 value, bit 15 sign
    n = bytesRead >> 1;
    for (int i = 0; i < n;++i) {
      int d = (short) readValue(dis, 1);
      int p = ((d & 30720) >> 11);
      s.params[p]  =(short) ((d & 2047) >> 0);
      if ((d & -32768) != 0) {
        s.params[p] = (short) (-s.params[p]);
      }
    }

    s.baseParam = s.params[0];
    return s;
  }


  /**
   * Draws the 132x18 HUD strip. Every id except 6, and 5 repeating the same message, ends by
   * setting hudFlags[1].
   */
  public static void setScreen(int screenId, int param) {
    // These screens end any running message.
    if (screenId == 7 || screenId == 4 || screenId == 1) {
      messageActive = false;
      messageScroll = 0;
    }
    if ((screenId == 5 || screenId == 2) && shownMessageId != param) {
      messageTimer = 0;
      messageDelay = 2;
    }
    switch (screenId) {
      case 0: setScreen(6, 0); break;
      case 1: {
        // The enemy bar is drawn only with no overlay and a negative hudFlags[0].
        if (overlaySprite != null || hudFlags[0] >= 0) break;
        setScreen(6, 0);
        hudSprite.setAnim(1, 0, 64, 0);
        hudSprite.draw(hudGraphics, true);
        int lastSituation = enemySprite.HP;
        int lastDamage = enemySprite.maxHP;
        if ((EnemySprite.kind == 2 && EnemySprite.summon != null)) {
          lastSituation = EnemySprite.summon.HP;
          lastDamage = EnemySprite.summon.maxHP;
        }
        // The bar is 52 pixels at full health: 30 of 60 HP gives 26. Screen 7 skips this when
        // maxHP is 0.
        int u = ((lastSituation * 52) / lastDamage);
        int color = (lastSituation <= (lastDamage >> 2)) ? 16711680 : 65280;
        hudGraphics.setColor(color); // red when a quarter or less is left
        hudGraphics.fillRect(21, 2, u, 2); // health bar
        hudSprite.setAnim(2, 0, 64, 0);
        hudSprite.draw(hudGraphics, true);

        int frame = 10;
        int subframe = 8;
        int alternativeInv = EnemySprite.inRange;
        int frameInc = 3;
        if (EnemySprite.kind == 1) {
          frame = 11;
          subframe = 9;
          frameInc = 5;
        } else if (EnemySprite.kind == 3) {
          frame = 13;
          subframe = 14;
          alternativeInv = enemySprite.charges;
          frameInc = 4;
        } else if (EnemySprite.kind == 2) {
          frame = 15;
          subframe = 14;
          // Parsed as (1 + inRange) >> 1: 3 in range shows 2 icons.
          alternativeInv = 1 + EnemySprite.inRange >> 1;
          frameInc = 4;
        }
        hudIconsSprite.setAnim(frame, 0, 64, 0);
        hudIconsSprite.draw(hudGraphics, true);
        if (alternativeInv > 0) {
          for (int icon = 0; icon < alternativeInv;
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
        // The text is redrawn only when the message changes; the animated icon is redrawn on every
        // call.
        if (param != shownMessageId) {
          shownMessageId = param;
          setScreen(6, 0);
          hudGraphics.setColor(-14973696);
          hudGraphics.drawLine(0, 0, 131, 0);
          hudGraphics.drawLine(0, 17, 131, 17);
          drawTextBlock(hudGraphics, param, 0, 22, 0, 110, 18, 0, 6, 0, 1);
        }
        hudSprite.setAnim(3, frameCounter, 0, 0);
        hudSprite.draw(hudGraphics, true);
        break;
      }
      case 4: {
        if (overlaySprite != null) break;
        setScreen(6, 0);
        hudSprite.setAnim(1, 0, 64, 0);
        hudSprite.draw(hudGraphics, true);
        hudIconsSprite.setAnim(1, 0, 64, 0);
        hudIconsSprite.draw(hudGraphics, true);
        int maxHp = playerSprite.params[8];
        // Easy adds a quarter and hard takes one away: 40 becomes 50 or 30.
        if (difficulty == 0) maxHp += (maxHp >> 2);
        else if (difficulty == 2) maxHp -= (maxHp >> 2);
        int u = (playerSprite.HP * 52) / maxHp;
        int color = (playerSprite.HP <= (maxHp >> 2)) ? 16711680 : 65280;
        hudGraphics.setColor(color);
        hudGraphics.fillRect(21, 2, u, 2);
        hudSprite.setAnim(2, 0, 64, 0);
        hudSprite.draw(hudGraphics, true);

        int level = PlayerSprite.score;
        int tens = -1;
        int offU;
        int offH = 0;
        // A single digit shifts 5 pixels left to sit where the two digits would.
        if (level < 10) {
          offU = level;
          offH = -5;
        } else {
          tens = (level / 10);
          offU = (level % 10);
        }
        if (tens > 0) {
          hudIconsSprite.setAnim(0, tens, 69, 8);
          hudIconsSprite.draw(hudGraphics, true);
        }
        if (offU >= 0) {
          hudIconsSprite.setAnim(0, offU, 74 + offH, 8);
          hudIconsSprite.draw(hudGraphics, true);
        }
        level = PlayerSprite.level;
        hudIconsSprite.setAnim(0, level, 114, 8);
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
        setScreen(6, 0);
        hudGraphics.setColor(-14973696);
        hudGraphics.drawRect(0, 0, 131, 17);
        drawTextBlock(hudGraphics, param, 0, 8, 0, 116, 18, 0, 3, 0, 1);
        break;
      }
      case 6: {
        hudGraphics.setClip(0, 0, 132, 18);
        hudGraphics.setColor(param);
        hudGraphics.fillRect(0, 0, 132, 18);
        return;
      }
      case 7: {
        // A cleared id makes the next message redraw its text.
        shownMessageId = -2;
        setScreen(0, 0);
        if (playerHudMode) {
          if (playerSprite != null)
            setScreen(4, playerSprite.HP);
        }
        else {
          if (enemySprite == null || enemySprite.maxHP == 0) break;
          setScreen(1, 0);
        }
        break;
      }
      default:
        break;
    }
    hudFlags[1] = 1;
  }


  /**
   * Index -1 loads the whole bank from "/s"; that must happen before any index is played. Failures
   * are swallowed, which leaves the player null.
   */
  private static void loadSong(int i) {
    try {
      DataInputStream dis = null;
      if (i > -1) {
        ByteArrayInputStream mStream = new ByteArrayInputStream(songData[i - 0]);
        musicPlayers[0] = Manager.createPlayer(mStream, "audio/midi");
        musicPlayers[0].realize();
        mStream.close();
        musicPlayers[0].addPlayerListener(GloftAMAR.canvas);
      } else {
        // song bank: count byte, then length-prefixed MIDI data
        dis = new DataInputStream(openResource("/s"));
        int i3 = dis.readUnsignedByte();
        musicPlayers = new Player[1];
        songData = new byte[(i3 - 0)][];
        for (int j = 0; j < i3; j++) {
          int songLen = readValue(dis, 1);
          songData[(j - 0)] = new byte[songLen];
          dis.readFully(songData[(j - 0)]);
        }
        dis.close();
      }
    } catch (Exception e) {
    }
  }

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
   * Restarts only when there is no player, a higher id is asked for, or the current song has
   * stopped. A lower id never interrupts a playing song.
   */
  public static void playSong(int idSong) {
    try {
      if (!soundEnabled || idSong < 0)
        return;
      if (musicPlayers[0] == null || idSong > currentSongId
          || (idSong <= currentSongId && musicPlayers[0].getState() != Player.STARTED)) {
        stopSong(0);
        loadSong(idSong);
        VolumeControl control;
        control = (VolumeControl) ((Controllable) musicPlayers[0]).getControl("VolumeControl");
        control.setLevel(100);
        musicPlayers[0].start();
        currentSongId = idSong;
      }
    } catch (Exception ex) {
    }
  }

  public final void playerUpdate(Player player, String event, Object eventData) {
    try {
      if ((event == PlayerListener.END_OF_MEDIA) || (event == PlayerListener.STOPPED)) {
        // Resetting the id lets the next playSong call start music again.
        currentSongId = -1;
      }
    } catch (Exception e) {
    }
  }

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
   * The back buffer holds the map wrapped modulo its pixel size. Only tiles that scrolled into
   * view are drawn, then the 132x142 view is copied to the screen at y=16.
   */
  private static void drawMap(Graphics G) {
    short camX = cameraX;
    short camY = cameraY;
    int firstXIndex = (camX / mapScale);
    // Java division truncates toward zero, so negative cameras are floored by hand. Example: camX
    // -5 with scale 16 gives 0, corrected to -1.
    if (camX < 0)
      if ((camX % mapScale) != 0)
        firstXIndex--;
    // Covers the 132-pixel width. Scale 16 gives (132 + 15) / 16 = 8 extra columns, so tiles 0..8.
    int lastXIndex = firstXIndex + (132 + mapScale - 1) / mapScale;

    int firstYIndex = (camY / mapScale);
    if (camY < 0)
      if ((camY % mapScale) != 0)
        firstYIndex--;
    int lastYIndex = firstYIndex + (142 + mapScale - 1) / mapScale;

    if (mapDirty) {
      mapDirty = false;
      drawTiles(backGraphics2, firstXIndex, firstYIndex, lastXIndex, lastYIndex);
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
      drawTiles(backGraphics2, from, firstYIndex, to, lastYIndex);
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
      drawTiles(backGraphics2, firstXIndex, from, lastXIndex, to);
      drawnFirstTileY = firstYIndex;
      drawnLastTileY = lastYIndex;
    }
    // Adding the buffer size first keeps the result non-negative for cameras down to minus one
    // buffer width.
    int srcX = (camX + mapPixelWidth2) % mapPixelWidth2;
    int srcY = (camY + mapPixelHeight2) % mapPixelHeight2;
    int endX = (camX + 132) % mapPixelWidth2;
    int endY = (camY + 142) % mapPixelHeight2;
    // When the right edge lands past the start, the view does not wrap. Example: width 160, camX
    // 100 gives srcX 100 and endX 72, so 60 pixels come from the right end and 72 from the left.
    if (endX > srcX) {
      if (endY > srcY) {
        blitBuffer(G, srcX, srcY, 132, 142, 0, 16);
        return;
      }
      blitBuffer(G, srcX, srcY, 132, 142 - endY, 0, 16);
      // 158 is the bottom of the view: 16 + 142.
      blitBuffer(G, srcX, 0, 132, endY, 0, 158 - endY);
      return;
    }
    if (endY > srcY) {
      blitBuffer(G, srcX, srcY, 132 - endX, 142, 0, 16);
      blitBuffer(G, 0, srcY, endX, 142, 132 - endX, 16);
      return;
    }
    // view wraps in both directions
    blitBuffer(G, srcX, srcY, 132 - endX, 142 - endY, 0, 16);
    blitBuffer(G, srcX, 0, 132 - endX, endY, 0, 158 - endY);
    blitBuffer(G, 0, srcY, endX, 142 - endY, 132 - endX, 16);
    blitBuffer(G, 0, 0, endX, endY, 132 - endX, 158 - endY);
  }

  /**
   * Tile positions advance modulo the buffer size, matching the wrapping in drawMap. Cells outside
   * the grid are filled black.
   */
  private static void drawTiles(Graphics g, int firstTileX, int firstTileY, int lastTileX, int lastTileY) {
    int draw_index = 0;
    int posX_temp = (firstTileX * mapScale + mapPixelWidth2) % mapPixelWidth2;
    int posY_temp = (firstTileY * mapScale + mapPixelHeight2) % mapPixelHeight2;
    int remapStart = 0;
    int remapEnd = 0;

    // When mirrored, columns past remapEnd repeat from remapStart. Example: scale 16, cursorX 32,
    // msgPage 64 gives start 2 and end 6, so column 7 draws column 3.
    if (mirrored) {
      if (scrollMode > 0) {
        remapStart = cursorX / mapScale;
        remapEnd = (cursorX + msgPage) / mapScale;
      } else {
        remapStart = (cursorX + 142) / mapScale;
        remapEnd = cursorX / mapScale;
      }
    }

    for (int y = firstTileY; y <= lastTileY; y++) {
      int posX = posX_temp;
      for (int x = firstTileX; x <= lastTileX; x++) {
        int i5;
        if (x >= 0 && x < gridWidth && y >= 0 && y < gridHeight) {
          if (mirrored) {
            if (scrollMode > 0) {
              int x2 = x;
              if (x >= remapEnd)
                x2 = remapStart + (x - remapEnd);
              i5 = y * gridWidth + x2;
            } else {
              int y3 = y;
              if (y <= remapEnd)
                y3 = remapStart - (remapEnd - y);
              i5 = y3 * gridWidth + x;
            }
          } else
            i5 = y * gridWidth + x;
        } else {
          i5 = -1; // outside the map
        }
        g.setClip(posX, posY_temp, mapScale, mapScale);
        if (i5 >= 0) {
          int draw_flip = tileFlipFlags[i5 >> 1]; // flip data for two tiles per byte
          for (int layer = 0; layer <= 1; layer++) {
            byte draw_index_temp = tileLayers[layer][i5];
            if (draw_index_temp != -1) {
              draw_index = draw_index_temp & 255;
              // The tile sheet is 8 tiles wide.
              int i16 = ((draw_index / 8) * mapScale); // row in the tile sheet
              int xx = ((draw_index % 8) * mapScale); // column in the tile sheet
              int flipTemp = 0;
              // Each flip byte holds two tiles: an even index uses bits 7-4 and an odd index bits
              // 3-0. Within a nibble, layer 0 takes the upper pair and layer 1 the lower pair.
              // Example: even index, layer 1 gives bits 5 and 4.
              int a15 = 1 << (5 - ((i5 & 1) << 2) + ((1 - layer) << 1));
              if ((draw_flip & a15) != 0) flipTemp = 1; // TRANS_MIRROR_ROT180
              if ((draw_flip & (a15 >> 1)) != 0) flipTemp |= 2; // TRANS_MIRROR
              g.setClip(posX, posY_temp, mapScale, mapScale);
              g.drawRegion(tileImages[layer], xx, i16, mapScale, mapScale, flipTemp, posX, posY_temp, Graphics.LEFT | Graphics.TOP);
            } else {
              // Only the background layer fills black, so an empty foreground tile leaves the
              // background visible.
              if (layer == 0) { // empty background tile
                g.setColor(0);
                g.fillRect(posX, posY_temp, mapScale, mapScale);
              }
            }
          }
        } else {
          g.setColor(0);
          g.fillRect(posX, posY_temp, mapScale, mapScale);
        }
        posX += mapScale;
        if (posX >= mapPixelWidth2)
          posX -= mapPixelWidth2;
      }
      posY_temp += mapScale;
      if (posY_temp >= mapPixelHeight2)
        posY_temp -= mapPixelHeight2;
    }
  }

  /**
   * Draws the whole buffer offset so (srcX, srcY) lands at the destination; the clip limits it to
   * the rectangle.
   */
  private static void blitBuffer(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
    graphics.setClip(destX, destY, width, height);
    graphics.drawImage(backBuffer2, destX - srcX, destY - srcY, Graphics.LEFT | Graphics.TOP);
  }

  private static void setSaveByte(int offset, int value) {
    saveBuffer[offset] = (byte) value;
  }

  private static byte getSaveByte(int offset) {
    return saveBuffer[offset];
  }

  private static void setSaveShort(int offset, int value) {
    saveBuffer[offset] = (byte) (value & 255); // low byte (little endian)
    saveBuffer[offset + 1] = (byte) ((value >> 8) & 255); // high byte
  }

  /**
   * Little endian and signed: bytes FF FF read back as -1.
   */
  private static short getSaveShort(int offset) {
    return (short) ((saveBuffer[offset] & 0xFF) + ((saveBuffer[offset + 1] & 0xFF) << 8));
  }

  /**
   * Values start at byte 7 with 22 bytes per column and metadata at byte 73 with 11 per column.
   * Three columns end at byte 106, the record size, so slotCount must be at most 11.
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
   * Clears the whole save except byte 5, then writes it out at once.
   */
  private static void resetSave() {
    byte keptByte = getSaveByte(5);
    for (int idx = 0; idx < 106; ++idx) {
      saveBuffer[idx] = 0;
    }
    for (int idx = 0; idx < slotValues.length; ++idx) {
      slotValues[idx] = 0;
    }
    for (int idx = 0; idx < slotMeta.length; ++idx) {
      slotMeta[idx] = 0;
    }
    setSaveByte(5, keptByte);
    saveLoadRecord(true);
  }

  /**
   * Uses record 1 only, 106 bytes. Loading with no record marks byte 0 as -1 and returns false.
   * Any exception is swallowed and still returns true.
   */
  private static boolean saveLoadRecord(boolean save) {
    try {
      RecordStore store = RecordStore.openRecordStore("AA_SAVE", true);
      if (store.getNumRecords() <= 0) {
        if (!save) {
          store.closeRecordStore();
          setSaveByte(0, -1);
          return (false);
        }
        store.addRecord(saveBuffer, 0, 106);
      } else if (save) {
        store.setRecord(1, saveBuffer, 0, 106);
      } else {
        store.getRecord(1, saveBuffer, 0);
      }
      store.closeRecordStore();
    } catch (Exception e) {
    }
    return (true);
  }


  /**
   * Sums meta + 1 over one column's slots. Example: totals 10 and 11 both give 1076, and 12 gives
   * 1077.
   */
  private static int calcRating(int idx) {
    int total = 0;
    for (int slot = 0; slot < slotCount; ++slot) {
      total += slotMeta[idx * slotCount + slot] + 1;
    }
    int rating = (total - 1) / 5;
    if (total == 11) {
      --rating;
    }
    return (1076 + rating - 1);
  }

  /**
   * Copies saved cells into flat arrays indexed col * slotCount + row. It needs slotCount set and
   * the buffer already loaded.
   */
  private static void initTables() {
    slotValues = new short[slotCount * 3];
    slotMeta = new byte[slotCount * 3];
    for (int col = 0; col < 3; ++col) {
      for (int row = 0; row < slotCount; ++row) {
        slotValues[col * slotCount + row] = getCellValue(row, col);
        slotMeta[col * slotCount + row] = getCellMeta(row, col);
      }
    }
  }

  private static void saveCell(int row, int col) {
    setCellValue(row, col, slotValues[col * slotCount + row]);
    setCellMeta(row, col, slotMeta[col * slotCount + row]);
  }

  /**
   * Byte 4 only moves forward. Finishing level 10 or above resets it to 0 and sets byte 2 to 2.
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
   * Example: 45 of a maximum 60 is 75%, which gives 3 stars.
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
   * newPresses collects presses; nothing here clears it.
   */
  public final void keyPressed(int keyCode) {
    int mask = keyToMask(keyCode);
    keysPressedPending |= mask;
    newPresses |= mask;
  }

  /**
   * Repeats only keep a key held; they do not count as new presses.
   */
  public final void keyRepeated(int keyCode) {
    keysPressedPending |= keyToMask(keyCode);
  }

  public final void keyReleased(int keyCode) {
    int mask = keyToMask(keyCode);
    keysReleasedPending |= mask;
  }

  private static void clearInput() {
    keysDown = 0;
    keysPressedPending = 0;
    keysReleasedPending = 0;
    lastReleasedKeys = 0;
    keysReleased = 0;
  }

  /**
   * Called once per frame. A tap stays in keysReleasedPending, so its release is reported on the
   * following update rather than in the same frame.
   */
  private static void updateInput() {
    // keys both pressed and released since the last update count as held for one frame
    int tapped = keysPressedPending & keysReleasedPending;
    keysDown |= keysPressedPending;
    keysDown &= ~keysReleasedPending;
    keysDown |= tapped;
    keysPressedPending = 0;
    keysReleased = keysReleasedPending;
    keysReleasedPending = tapped;
    // A remembered release expires once more than 5 frames have passed.
    if (lastReleasedKeys != 0 && frameCounter - lastReleaseFrame > 5) {
      lastReleasedKeys = 0;
      lastReleaseFrame = frameCounter;
    }
    if (keysReleased != 0) {
      // Swallows one release for lastReleasedKeys only; keysReleased still reports it this frame.
      if (skipNextRelease) {
        lastReleasedKeys = 0;
        skipNextRelease = false;
        return;
      }
      lastReleasedKeys = keysReleased;
      lastReleaseFrame = frameCounter;
    }
  }
}
