import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A game object of a level. It draws itself from the shared animation tables that the level
 * loader reads from /b, keeps its place in the 96-px cell grid and in the actors list of
 * GameCanvas, and runs the behaviour of every type other than the two players (a switch on type).
 * Hero and Player2 extend it.
 *
 * Types (params[0]); 11, 22, 24, 25 and 27 have fixed meanings in GameCanvas:
 * 1 hero, 3 player shot, 4 Player2, 5 walker, 6 pickup, 7 checkpoint, 8 path node, 9 particle,
 * 10 flyer, 11 trigger, 12 barrel (blast), 13 boss, 20 puff, 22 scene (cutscene camera),
 * 23 enemy shot, 24 HUD, 25 HUD icons, 27 exit.
 *
 * params: [2] damage, [3] blast radius, [4] speed or pickup kind, [5] health, [6] next objective,
 * [7] node: sprite woken on arrival, [8] node: successor / scene: -1 ends the level lost /
 * Player2: health, [9] walker: shot interval / scene: kind, [13] sprite woken by event [14],
 * [15] notice text (triggers, nodes) or timeline group (scenes).
 */
public class Sprite {
    public static final int HERO = 1, SHOT = 3, PLAYER2 = 4, WALKER = 5, PICKUP = 6, CHECKPOINT = 7,
            NODE = 8, PARTICLE = 9, FLYER = 10, TRIGGER = 11, BARREL = 12, BOSS = 13, PUFF = 20,
            SCENE = 22, ENEMY_SHOT = 23, EXIT = 27;
    // Animation banks; bank b is drawn from image kind headers[b] of /i.
    public static final int B_HERO = 0, B_SHIP = 1, B_WALKER = 2, B_FLYER = 3, B_BOSS = 4, B_SHOT = 5,
            B_ITEM = 6, B_FLAG = 7, B_DOOR = 8, B_BARREL = 9, B_FX = 10, B_HUD = 11, B_ICONS = 12,
            B_NONE = 13, BANKS = 14;

    public static Sprite[] pool;
    public static short[] viewBounds = GameCanvas.viewBounds;
    public static short[] center = new short[2];
    public static boolean exitVisible;
    public static Sprite followerSprite, escortSprite, boss, target, linkSprite, lastSprite;
    public static int selectedIndex, layerStart, linkSlot;
    public static Object layers;
    public static byte[] headers;
    public static byte[][] modules, frameModules, frameFlags, frameRects;
    public static short[][] frameOffsets, animOffsets, animFrames;
    private static int poolCursor;

    public short id, type, posX, posY;
    public int flags, bank, variant;
    public short[] params, bounds;
    public int anim, phase, moveState, action, facing = 1, health, maxHealth, status, team, speed, drift,
            timer, emitTimer;
    public Sprite emitter, next, prev;
    public byte tileX, tileY;
    // speed and drift are the horizontal and vertical velocity of the types that move.
    /** Step in the current anim, ticks since spawn, hurt/invulnerable countdown. */
    public int frameIndex, step, hurt;
    /** Cell this sprite is linked in (row << 8 | col), -1 when in no cell list. */
    int cell = -1;
    int homeX, homeY;
    private short[] box;
    private int[] saved;

    public Sprite() {
    }

    // ---- lists: actors vector and the cell grid ----

    void join() {
        if (!GameCanvas.actors.contains(this)) {
            GameCanvas.actors.addElement(this);
        }
    }

    // Leaving at or before the index updateWorld is at makes it step back, so no actor is skipped.
    void leave() {
        int i = GameCanvas.actors.indexOf(this);
        if (i >= 0) {
            GameCanvas.actors.removeElementAt(i);
            if (i <= GameCanvas.actorCount) {
                GameCanvas.actorIndex++;
            }
        }
    }

    // The grid cell of the position (row << 8 | col), clamped into the map.
    int cellOf() {
        Sprite[][] grid = GameCanvas.cellSprites;
        return Math.max(0, Math.min(posY / 96, grid.length - 1)) << 8
                | Math.max(0, Math.min(posX / 96, grid[0].length - 1));
    }

    void link() {
        unlink();
        Sprite[][] grid = GameCanvas.cellSprites;
        if (grid == null) {
            return;
        }
        cell = cellOf();
        tileX = (byte) (cell & 255);
        tileY = (byte) (cell >> 8);
        prev = null;
        next = grid[tileY][tileX];
        if (next != null) {
            next.prev = this;
        }
        grid[tileY][tileX] = this;
    }

    void unlink() {
        if (cell < 0) {
            return;
        }
        Sprite[][] grid = GameCanvas.cellSprites;
        if (prev != null) {
            prev.next = next;
        } else if (grid != null && grid[cell >> 8][cell & 255] == this) {
            grid[cell >> 8][cell & 255] = next;
        }
        if (next != null) {
            next.prev = prev;
        }
        next = prev = null;
        cell = -1;
    }

    public void remove() {
        leave();
        unlink();
        flags &= ~(8 | 0x200);
    }

    public void syncPosition() {
        if (cell >= 0 && GameCanvas.cellSprites != null && cell != cellOf()) {
            link();
        }
    }

    // A timeline shows a detached sprite again at (tileX, tileY), which it computed from the position.
    public void relink() {
        link();
    }

    // Level start: path nodes go to pendingNodes for initLevel to chain; the rest enter the grid,
    // and those with data flag 8 the actors list.
    public void setActive(boolean on) {
        if (type == NODE) {
            GameCanvas.pendingNodes.addElement(this);
            return;
        }
        homeX = posX;
        homeY = posY;
        facing = (flags & 1) != 0 ? -1 : 1;
        team = type == HERO || type == PLAYER2 || type == SHOT ? 1
                : type == WALKER || type == FLYER || type == BOSS || type == ENEMY_SHOT ? 2 : 0;
        if (team != 0 || type == BARREL) {
            flags |= 0x200000;
        }
        health = maxHealth = type == BOSS ? scaled(params[5], false) : Math.max(1, params[5]);
        link();
        if (on || (flags & 8) != 0 && this != GameCanvas.hero) {
            join();
        }
        setAnim(variant, 0, posX, posY);
    }

    // Easy gives players a quarter more health and the boss a quarter less; hard the reverse.
    static int scaled(int value, boolean player) {
        int d = GameCanvas.difficulty == 0 ? 1 : GameCanvas.difficulty == 2 ? -1 : 0;
        return value + (player ? d : -d) * (value >> 2);
    }

    // ---- checkpoints ----

    public void saveState() {
        if (saved == null) {
            saved = new int[16];
        }
        int[] s = saved;
        s[0] = posX;
        s[1] = posY;
        s[2] = flags;
        s[3] = health;
        s[4] = maxHealth;
        s[5] = action;
        s[6] = anim;
        s[7] = status;
        s[8] = speed;
        s[9] = drift;
        s[10] = timer;
        s[11] = phase;
        s[12] = facing;
        s[13] = cell >= 0 ? 1 : 0;
        s[14] = GameCanvas.actors.contains(this) ? 1 : 0;
        s[15] = team;
    }

    // GameCanvas has emptied the grid and the actors list; links from before are stale, so they
    // are dropped, not unlinked. Node links are the path chain and stay.
    public void restoreState() {
        int[] s = saved;
        if (s == null) {
            return;
        }
        posX = (short) s[0];
        posY = (short) s[1];
        flags = s[2];
        health = s[3];
        maxHealth = s[4];
        action = s[5];
        anim = s[6];
        status = s[7];
        speed = s[8];
        drift = s[9];
        timer = s[10];
        phase = s[11];
        facing = s[12];
        team = s[15];
        hurt = 0;
        if (type == NODE) {
            return;
        }
        next = prev = null;
        cell = -1;
        if (s[13] != 0) {
            link();
        }
        if (s[14] != 0) {
            join();
        }
        setAnim(anim, 0, posX, posY);
    }

    // ---- events: activate receives, fireEvent broadcasts ----

    public void activate(int cmd, int sender) {
        if (cmd == 1) {
            if (type == SCENE) {
                if (status != 1) {
                    startScene();
                }
                return;
            }
            flags |= 8 | 0x200;
            join();
            if (type == BOSS) {
                boss = this;
                flags |= 2;
                notice(27);
            }
        } else if (cmd == 2) {
            flags &= ~8;
            leave();
        } else if (cmd == 3 && type == CHECKPOINT) {
            action = 1;
            status = 1;
        }
    }

    public void fireEvent(int event, int source) {
        if (type == SCENE && event == 1 && GameCanvas.sceneActor == this) {
            // A checkpoint taken during this scene restarts it.
            startScene();
            return;
        }
        if (type == NODE && event == 2 && params[15] >= 0) {
            notice(params[15]);
        }
        if (event == params[14] && params[13] >= 0) {
            GameCanvas.sprites[params[13]].activate(1, id);
        }
    }

    public void setTriggered(boolean on) {
        if (on && status != 1) {
            if (type == TRIGGER && params[15] >= 0) {
                notice(params[15]);
            }
            GameCanvas.advanceRequested = true;
        }
        status = on ? 1 : 0;
        if (on && type == TRIGGER) {
            flags &= ~0x10;
        }
    }

    // End of this sprite's cutscene: done as an objective, and off. A story box (kind 4) leaves the
    // screen shut; it opens again from here.
    public void endScene(boolean done) {
        if (params[9] == 4) {
            GameCanvas.letterboxDirection = 1;
        }
        setTriggered(done);
        flags &= ~8;
        leave();
    }

    // The ending scene after its timeline: the credits graphic must exist for drawHud and state 14.
    public void advance(int a, int b) {
        loadLogo();
    }

    public void stop() {
        speed = drift = 0;
    }

    public void emit() {
    }

    public void updateInactive() {
    }

    public void setAction(int a) {
        action = a;
    }

    void startScene() {
        short[][] keys = GameCanvas.timelineGroups[params[15]];
        // Text keys past the loaded 0x8400 table would break drawHud; they are dropped.
        int texts = GameCanvas.extTextOffsets == null ? 0 : GameCanvas.extTextOffsets.length - 1;
        for (int t = 0; t < keys.length; t++) {
            for (int k = 1; k + 3 < keys[t].length; k += 4) {
                if ((keys[t][k] >> 9 & 0x7f) >= texts) {
                    keys[t][k + 3] &= ~0x1000;
                }
            }
        }
        GameCanvas.sceneActor = this;
        GameCanvas.eventTable = keys;
        GameCanvas.sceneTicks = 0;
        GameCanvas.timelineEnded = false;
        GameCanvas.inCutscene = true;
        GameCanvas.levelReady = true;
        GameCanvas.hudFlags[4] = -1;
        // Story boxes (kind 4) and the ending (5) scroll their text in from below.
        GameCanvas.textScroll = params[9] >= 4 ? -56 : 0;
        if (params[9] == 4) {
            // The story box draws the title graphic, which the level load has unloaded.
            GameCanvas.loadMenuResources(2);
        }
        GameCanvas.setMode((byte) 4, 0);
        if (params[9] == 5) {
            // The ending: after its text the credits graphic rises.
            loadLogo();
            GameCanvas.fitsVertically = false;
            GameCanvas.carryOffsetY = 176;
        }
    }

    // Read the way GameCanvas.openResource (private) reads: the MIDlet loader serves the path.
    static void loadLogo() {
        if (GameCanvas.logo != null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/splash.gli"));
            Effect logo = new Effect();
            logo.load(in);
            logo.buildImages(0, 1);
            in.close();
            GameCanvas.logo = logo;
        } catch (Exception e) {
        }
    }

    static void notice(int text) {
        Sprite p = controlled();
        GameCanvas.hudFlags[0] = text;
        GameCanvas.noticeTicks = 30;
        if (p != null) {
            GameCanvas.noticePosition[0] = p.posX;
            GameCanvas.noticePosition[1] = p.posY - 40;
        }
    }

    static Sprite controlled() {
        return GameCanvas.altPlayerMode ? GameCanvas.player : GameCanvas.hero;
    }

    // ---- geometry and map ----

    public short[] getBounds() {
        if (box == null) {
            box = new short[4];
        }
        box[0] = (short) (posX + bounds[0]);
        box[1] = (short) (posY + bounds[1]);
        box[2] = (short) (posX + bounds[2]);
        box[3] = (short) (posY + bounds[3]);
        return box;
    }

    public void updateCenter(boolean b) {
        center[0] = (short) (posX + (bounds[0] + bounds[2] >> 1));
        center[1] = (short) (posY + (bounds[1] + bounds[3] >> 1));
    }

    boolean touches(Sprite s) {
        return s != null && s != this && (s.flags & 0x200) != 0
                && GameCanvas.rectsOverlap(getBounds(), s.getBounds());
    }

    static boolean solid(int x, int y) {
        return GameCanvas.getMaskValue(x, y, true, 1) != 0;
    }

    // Solid ground, or the top pixel row of a one-way platform (mask bit 2).
    static boolean floor(int x, int y) {
        int m = GameCanvas.getMaskValue(x, y, true, 3);
        return (m & 1) != 0 || m == 2 && y % GameCanvas.tileSize == 0;
    }

    // posY is the row under the feet; the box spans bounds[0]..bounds[2]-1 across.
    boolean onFloor() {
        return floor(posX + bounds[0] + 1, posY) || floor(posX + bounds[2] - 2, posY);
    }

    // Moves pixel by pixel; true when a wall stopped it.
    boolean moveX(int dx) {
        int d = dx < 0 ? -1 : 1;
        for (int n = Math.abs(dx); n > 0; n--) {
            int edge = posX + d + (d < 0 ? bounds[0] : bounds[2] - 1);
            if (solid(edge, posY - 1)) {
                return true;
            }
            for (int y = posY + bounds[1]; y < posY; y += 4) {
                if (solid(edge, y)) {
                    return true;
                }
            }
            posX += d;
        }
        return false;
    }

    // Falls or rises pixel by pixel; true (and drift 0) when the floor or a ceiling stopped it.
    boolean moveY(int dy) {
        int d = dy < 0 ? -1 : 1;
        for (int n = Math.abs(dy); n > 0; n--) {
            int top = posY + bounds[1] - 1;
            if (d > 0 ? onFloor() : solid(posX + bounds[0], top) || solid(posX + bounds[2] - 1, top)) {
                drift = 0;
                return true;
            }
            posY += d;
        }
        return false;
    }

    void fall() {
        drift = Math.min(drift + 1, 8);
        moveY(drift);
    }

    void face(int dir) {
        facing = dir;
        flags = dir < 0 ? flags | 1 : flags & ~1;
    }

    // ---- behaviour of the non-player types ----

    public void update() {
        step++;
        if (hurt > 0) {
            hurt--;
        }
        Sprite p = controlled();
        int rate = 2;
        switch (type) {
        case WALKER:
            fall();
            if (drift == 0 && (moveX(facing * params[4]) || !floor(posX + facing * (bounds[2] + 1), posY))) {
                face(-facing);
            }
            if (params[9] > 0 && step % params[9] == 0 && p != null && Math.abs(p.posX - posX) < 100
                    && Math.abs(p.posY - posY) < 40) {
                face(p.posX < posX ? -1 : 1);
                shoot(1, facing * 3, 0, posY - 6);
            }
            anim = hurt > 0 ? 1 : 0;
            contact(p);
            break;
        case FLYER:
            if (GameCanvas.freeCamera) {
                posX -= params[4];
                if (posX < GameCanvas.cameraX - 30) {
                    remove();
                    return;
                }
            } else {
                posX += facing * params[4];
                if (Math.abs(posX - homeX) > 40) {
                    face(posX < homeX ? 1 : -1);
                }
            }
            posY = (short) (homeY + (GameCanvas.sineScaled(step * 8) >> 7));
            if (step % 50 == 25 && p != null && GameCanvas.rectsOverlap(GameCanvas.viewBounds, getBounds())) {
                shoot(1, p.posX < posX ? -3 : 3, p.posY < posY - 8 ? -1 : p.posY > posY + 8 ? 1 : 0, posY);
            }
            anim = hurt > 0 ? 1 : 0;
            contact(p);
            break;
        case BOSS:
            updateBoss(p);
            break;
        case SHOT:
        case ENEMY_SHOT:
            posX += speed;
            posY += drift;
            Sprite hit = team == 1 ? target() : touches(p) ? p : null;
            if (hit != null) {
                hit.takeDamage(this, 1);
            }
            if (hit != null || --timer < 0 || solid(posX, posY)) {
                // Removed first: with the pool full the puff may take this very sprite.
                remove();
                puff(0);
                return;
            }
            break;
        case PUFF:
        case PARTICLE:
            posX += speed;
            posY += drift;
            rate = 1;
            if (--timer < 0) {
                remove();
                return;
            }
            break;
        case PICKUP:
            anim = params[4];
            if (touches(p)) {
                collect(p);
                return;
            }
            break;
        case CHECKPOINT:
            if (action == 0 && p != null && (GameCanvas.altPlayerMode ? p.posX >= posX : touches(p))) {
                activate(3, id);
                p.health = p.maxHealth;
                GameCanvas.drawHudBar(7, 0);
                notice(19);
                GameCanvas.saveGameState(id);
            }
            anim = action;
            break;
        case EXIT:
            // Reached only counts while the hero stands in the door; asked again now and then, as
            // the door may become the objective while the hero waits in it.
            boolean at = touches(p);
            status = at ? 1 : 0;
            if (at && (step & 7) == 0) {
                GameCanvas.advanceRequested = true;
            }
            anim = isObjective() ? 1 : 0;
            break;
        }
        setAnim(anim, step >> rate, posX, posY);
        syncPosition();
    }

    void updateBoss(Sprite p) {
        boolean angry = health * 2 < maxHealth;
        face(p != null && p.posX < posX ? -1 : 1);
        phase = (phase + 1) % 90;
        if (phase < 50) {
            moveX(facing * (angry ? 2 : 1));
        }
        if (phase == 50 && onFloor()) {
            drift = -10;
        }
        if (phase == 70 || angry && phase == 80) {
            for (int k = -1; k <= 1; k++) {
                shoot(2, facing * 3, k, posY - 14);
            }
        }
        fall();
        anim = hurt > 0 ? 2 : phase >= 65 && phase < 85 ? 1 : 0;
        contact(p);
    }

    void contact(Sprite p) {
        if (touches(p)) {
            p.takeDamage(this, params[2]);
        }
    }

    void shoot(int shotAnim, int vx, int vy, int y) {
        Sprite s = spawn(ENEMY_SHOT, shotAnim, 2, vx, posX + (vx < 0 ? -8 : 8), y);
        s.drift = vy;
        s.timer = 40;
    }

    void puff(int fxAnim) {
        Sprite s = spawn(PUFF, fxAnim, 0, 0, posX, posY + (bounds[1] + bounds[3] >> 1));
        s.timer = 6;
    }

    // The first damageable sprite of another team overlapping this one, from the 3x3 cells around.
    Sprite target() {
        Sprite[][] grid = GameCanvas.cellSprites;
        short[] me = getBounds();
        for (int r = Math.max(0, tileY - 1); r <= tileY + 1 && r < grid.length; r++) {
            for (int c = Math.max(0, tileX - 1); c <= tileX + 1 && c < grid[r].length; c++) {
                for (Sprite s = grid[r][c]; s != null; s = s.next) {
                    if ((s.flags & 0x200008) == 0x200008 && s.team != team && s.health > 0
                            && GameCanvas.rectsOverlap(me, s.getBounds())) {
                        return s;
                    }
                }
            }
        }
        return null;
    }

    // Whether this sprite is in the objective chain of the current path node.
    boolean isObjective() {
        Sprite n = GameCanvas.currentSprite;
        for (int i = n == null ? -1 : n.params[6]; i >= 0; i = GameCanvas.sprites[i].params[6]) {
            if (i == id) {
                return true;
            }
        }
        return false;
    }

    // Kinds (params[4]): 0 gem, 1 health, 2 weapon power, 3 key.
    void collect(Sprite p) {
        int kind = params[4];
        if (kind == 1) {
            p.health = Math.min(p.maxHealth, p.health + (p.maxHealth + 1 >> 1));
            notice(24);
        } else if (kind == 2) {
            Player2.power = Math.min(3, Player2.power + 1);
            notice(20);
        } else {
            GameCanvas.itemCount++;
            notice(kind == 3 ? 21 : 20);
        }
        GameCanvas.drawHudBar(7, 0);
        setTriggered(true);
        fireEvent(3, id);
        remove();
    }

    public void takeDamage(Sprite src, int amount) {
        if (health <= 0) {
            return;
        }
        if (type == BARREL) {
            health = 0;
            flags &= ~0x200000;
            GameCanvas.applyBlast(this);
            spawn(PUFF, 2, 0, 0, posX, posY - 6).timer = 6;
            remove();
            return;
        }
        health -= amount;
        hurt = 6;
        if (health > 0) {
            return;
        }
        // Down: an objective done, points, and gone.
        status = 1;
        GameCanvas.baseScore += type == BOSS ? 1000 : 250;
        GameCanvas.hitCount++;
        if (GameCanvas.altPlayerMode) {
            Player2.score = Math.min(99, Player2.score + 1);
            GameCanvas.drawHudBar(7, 0);
        }
        if (this == boss) {
            flags &= ~2;
            notice(29);
        }
        puff(2);
        GameCanvas.advanceRequested = true;
        fireEvent(3, id);
        remove();
    }

    // A pool sprite: a = team, b = horizontal speed. Never null: with the pool full the sprite after
    // the last one handed out is taken back.
    public Sprite spawn(int type, int anim, int a, int b, int x, int y) {
        Sprite s = null;
        int i = 0;
        for (; i < 40 && s == null; i++) {
            if ((pool[(poolCursor + i) % 40].flags & 8) == 0) {
                s = pool[(poolCursor + i) % 40];
            }
        }
        if (s == null) {
            s = pool[poolCursor];
            s.remove();
            i = 1;
        }
        poolCursor = (poolCursor + i) % 40;
        if (s.params == null) {
            s.params = new short[16];
            s.bounds = new short[] { -2, -2, 2, 2 };
        }
        s.params[13] = -1;
        s.cell = -1;
        s.next = s.prev = null;
        s.id = -1;
        s.type = (short) type;
        s.bank = type == SHOT || type == ENEMY_SHOT ? B_SHOT : B_FX;
        s.team = a;
        s.speed = b;
        s.drift = 0;
        s.timer = 20;
        s.step = 0;
        s.status = 0;
        s.health = s.maxHealth = 1;
        s.flags = 8 | 0x200 | 0x80 | (b < 0 ? 1 : 0);
        s.setAnim(anim, 0, x, y);
        s.join();
        s.link();
        return s;
    }

    // ---- animation and drawing ----

    int animStart() {
        short[] o = animOffsets == null ? null : animOffsets[bank];
        return o == null || anim + 1 >= o.length ? -1 : o[anim];
    }

    int animLength() {
        int start = animStart();
        return start < 0 ? 0 : animOffsets[bank][anim + 1] - start;
    }

    public void setAnim(int a, int frame, int x, int y) {
        anim = a;
        posX = (short) x;
        posY = (short) y;
        int n = animLength();
        frameIndex = n > 0 ? (frame % n + n) % n : 0;
    }

    public void draw(Graphics g) {
        draw(g, false);
    }

    // The players blink while hurt (hurt counts down their safe time).
    void drawBlinking(Graphics g) {
        if ((hurt & 2) == 0 || action == 6) {
            draw(g, false);
        }
    }

    // A player's loss: the HUD follows the health, and at 0 the level is lost.
    void loseHealth(int amount) {
        health = Math.max(0, health - amount);
        GameCanvas.drawHudBar(7, 0);
        if (health == 0) {
            action = 6;
            GameCanvas.endLevel(this, -1);
        }
    }

    // Placements are (module, dx, dy, transform) from the anchor; modules (x, y, w, h) in the image,
    // or byte 0 the frame of an Effect bank. Flag 1 mirrors the frame about the anchor.
    public void draw(Graphics g, boolean screen) {
        int b = bank;
        if (animLength() == 0 || frameModules[b] == null) {
            return;
        }
        int f = animFrames[b][animStart() + frameIndex] & 0x3ff;
        int k = headers[b] & 0xff;
        Image img = GameCanvas.imageCache != null && k < GameCanvas.imageCache.length ? GameCanvas.imageCache[k] : null;
        Effect fx = img == null && GameCanvas.animations != null && k < GameCanvas.animations.length
                ? GameCanvas.animations[k] : null;
        int x = posX;
        int y = posY;
        if (!screen) {
            x -= GameCanvas.cameraX;
            y += 16 - GameCanvas.cameraY;
        }
        byte[] mods = modules[b];
        byte[] place = frameModules[b];
        for (int i = frameOffsets[b][f]; i < frameOffsets[b][f + 1]; i += 4) {
            int m = (place[i] & 0xff) << 2;
            int w = mods[m + 2] & 0xff;
            int dx = place[i + 1];
            int tr = place[i + 3];
            if ((flags & 1) != 0) {
                dx = -dx - w;
                tr ^= 2;
            }
            if (img != null) {
                g.drawRegion(img, mods[m] & 0xff, mods[m + 1] & 0xff, w, mods[m + 3] & 0xff, tr,
                        x + dx, y + place[i + 2], Graphics.TOP | Graphics.LEFT);
            } else if (fx != null) {
                fx.paint(g, mods[m] & 0xff, x + dx, y + place[i + 2], tr);
            }
        }
    }
}
