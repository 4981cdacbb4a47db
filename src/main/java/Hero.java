/*
 * Runs the hero each tick: update turns the pad into a direction, a jump and a shot, moves against
 * the map mask, then derives action and animation from the ground, duck and cooldown state.
 * takeDamage starts a 24-tick hurt counter that blocks further hits and, for its first six ticks,
 * all input. jumpY and jumpDir carry the take-off height and the sideways direction from the jump
 * tick into the air.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The platform hero of the normal levels. GameCanvas updates it after the other actors: it walks
 * (left/right or 4/6), jumps (up or 2; 1 and 3 jump sideways), ducks (down or 8) and shoots (fire
 * or 5) against the map mask, and gives the camera its inputs (action, moveState, isJumping,
 * isDucking, facing). Actions: 1 ground, 2 air, 3 duck, 4 attack, 5 hurt, 6 dead.
 */
public class Hero extends Sprite {
    /**
     * shownItems mirrors GameCanvas.itemCount so the HUD item bar is redrawn only when the count
     * changes; setActive clears it and mode.
     */
    public static int mode, shownItems, interval;
    public static Sprite vehicle, companion, lockedTarget;
    public int charges;
    /** Feet height at take-off: the camera keeps its height while the hero is above it. */
    private int jumpY;
    private int jumpDir;

    /**
     * Scans GameCanvas.actors for the closest sprite off team 1 with flag 0x200000; with live set
     * it also needs flag 8 and health above 0. The strict < keeps the earlier actor on a tie, and
     * null comes back when none qualifies.
     */
    public static Sprite findNearest(Sprite from, boolean live) {
        Sprite best = null;
        int bestLength = Integer.MAX_VALUE;
        for (int i = 0; i < GameCanvas.actors.size(); i++) {
            Sprite s = (Sprite) GameCanvas.actors.elementAt(i);
            int length = GameCanvas.approxLength(s.posX - from.posX, s.posY - from.posY);
            if (s.team != 1 && (s.flags & 0x200000) != 0 && (!live || (s.flags & 8) != 0 && s.health > 0)
                    && length < bestLength) {
                best = s;
                bestLength = length;
            }
        }
        return best;
    }

    public void setActive(boolean on) {
        super.setActive(on);
        GameCanvas.freeCamera = false;
        mode = 0;
        shownItems = 0;
        vehicle = companion = lockedTarget = null;
        health = maxHealth = scaled(params[5], true);
    }

    public void restoreState() {
        super.restoreState();
        jumpY = posY;
        GameCanvas.playSong(6);
    }

    public void restart() {
        action = 1;
        speed = drift = 0;
        jumpY = posY;
    }

    public void setAnim(boolean force, int a) {
        if (force || a != anim) {
            setAnim(a, 0, posX, posY);
        }
    }

    public short[] getHitbox(boolean world) {
        return world ? getBounds() : bounds;
    }

    public boolean isJumping() {
        // Airborne and not yet below the take-off height; y grows downward.
        return action == 2 && posY <= jumpY;
    }

    public boolean isDucking() {
        return action == 3;
    }

    public void update() {
        step++;
        if (shownItems != GameCanvas.itemCount) {
            shownItems = GameCanvas.itemCount;
            GameCanvas.drawHudBar(7, 0);
        }
        if (action == 6) {
            fall();
            setAnim(6, 0, posX, posY);
            syncPosition();
            return;
        }
        if (hurt > 0) {
            hurt--;
        }
        if (phase > 0) {
            phase--;
        }
        boolean ground = onFloor();
        boolean duck = false;
        // Knocked back for the first frames after a hit: no control.
        if (hurt < 18) {
            int dir = GameCanvas.consumePressed(0x104, false) ? -1 : GameCanvas.consumePressed(0x408, false) ? 1 : 0;
            int side = GameCanvas.consumePressed(32, true) ? -1 : GameCanvas.consumePressed(128, true) ? 1 : 0;
            duck = ground && GameCanvas.consumePressed(0x1002, false);
            if (ground) {
                jumpDir = 0;
                jumpY = posY;
                // jumpDir keeps a sideways jump's direction and stands in for dir on later ticks
                // when no direction is held.
                if (GameCanvas.consumePressed(0x41, true) || side != 0) {
                    drift = -9;
                    jumpY = posY;
                    jumpDir = side;
                    ground = duck = false;
                }
            }
            if (dir == 0) {
                dir = jumpDir;
            }
            if (dir != 0) {
                face(dir);
            }
            speed = duck ? 0 : dir * 3;
            // phase is a 6-tick cooldown; the shot starts 8 px ahead and 6 (ducking) or 12 px
            // above the feet.
            if (phase == 0 && GameCanvas.consumePressed(0x40200, true)) {
                phase = 6;
                Sprite shot = spawn(SHOT, 0, 1, facing * 6, posX + facing * 8, posY - (duck ? 6 : 12));
                shot.timer = 14;
            }
        }
        bounds[1] = (short) (duck ? -12 : -20);
        if (speed != 0) {
            moveX(speed);
        }
        fall();
        ground = onFloor();
        if (ground && GameCanvas.getMaskValue(posX, posY, true, 4) != 0) {
            takeDamage(null, 1);
        }
        // Clearing hurt stops takeDamage from returning early, so a fall 24 px past the map bottom
        // removes all health.
        if (posY - 24 > GameCanvas.mapPixelHeight) {
            hurt = 0;
            takeDamage(null, health);
        }
        moveState = speed != 0 || !ground ? 1 : 0;
        action = action == 6 ? 6 : !ground ? 2 : duck ? 3 : phase > 0 ? 4 : 1;
        // Anim 5 shows the knock-back; action 1 splits into anim 0 standing and anim 1 walking.
        int a = action == 6 ? 6 : hurt >= 18 ? 5 : !ground ? 2 : duck ? 3 : phase > 0 ? 4 : speed != 0 ? 1 : 0;
        setAnim(a, step >> 1, posX, posY);
        syncPosition();
    }

    public void takeDamage(Sprite src, int amount) {
        if (hurt > 0 || action == 6 || GameCanvas.sceneMode == 5) {
            return;
        }
        hurt = 24;
        drift = -5;
        // Knock-back away from src: a source to the right gives speed -3.
        speed = src == null ? 0 : src.posX > posX ? -3 : 3;
        GameCanvas.flashTicks = 4;
        loseHealth(amount);
    }

    public void draw(Graphics g) {
        drawBlinking(g);
    }
}
