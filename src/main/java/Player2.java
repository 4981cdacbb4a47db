import javax.microedition.lcdui.Graphics;

/**
 * The character of the alt levels (id >= 100): a small ship in a level that scrolls by itself
 * (GameCanvas.freeCamera). It rides along with the view, flies in four directions and fires to
 * the right; GameCanvas updates it in the actors loop. Run-long counters: power = weapon power
 * (1..3 shots), shield = shield hits, rapidFire = faster fire, score = enemies downed (HUD digits).
 * Actions: 1 flying, 6 destroyed.
 */
public class Player2 extends Sprite {
    public static int power, score, shield, rapidFire, absJumpCount;
    /** Camera x seen last frame; the ship moves by the same amount. MIN_VALUE = not yet seen. */
    private int lastCameraX = Integer.MIN_VALUE;

    // Cheat 3: full health on top of the maxed counters.
    public static void refillHealth() {
        if (GameCanvas.player != null) {
            GameCanvas.player.health = GameCanvas.player.maxHealth;
        }
    }

    public void setActive(boolean on) {
        super.setActive(on);
        GameCanvas.freeCamera = true;
        GameCanvas.targetSpeedX = 1;
        health = maxHealth = scaled(params[8], true);
    }

    public void restoreState() {
        super.restoreState();
        lastCameraX = Integer.MIN_VALUE;
        GameCanvas.playSong(6);
    }

    // 1 = (re)spawn at the checkpoint: full health, a moment of safety.
    public void setAction(int a) {
        action = a;
        if (a == 1) {
            health = maxHealth;
            hurt = 30;
            lastCameraX = Integer.MIN_VALUE;
            GameCanvas.drawHudBar(7, 0);
        }
    }

    public void update() {
        step++;
        if (action == 6) {
            posY += 2;
            setAnim(1, 0, posX, posY);
            syncPosition();
            return;
        }
        if (hurt > 0) {
            hurt--;
        }
        if (phase > 0) {
            phase--;
        }
        int cx = GameCanvas.cameraX;
        if (lastCameraX != Integer.MIN_VALUE) {
            posX += cx - lastCameraX;
        }
        lastCameraX = cx;
        fly((GameCanvas.consumePressed(0x408, false) ? 3 : 0) - (GameCanvas.consumePressed(0x104, false) ? 3 : 0), 0);
        fly(0, (GameCanvas.consumePressed(0x1002, false) ? 3 : 0) - (GameCanvas.consumePressed(0x41, false) ? 3 : 0));
        posX = (short) Math.max(cx + 10, Math.min(posX, cx + 122));
        posY = (short) Math.max(GameCanvas.cameraY + 8, Math.min(posY, GameCanvas.cameraY + 136));
        if (blocked(posX, posY)) {
            takeDamage(null, 2);
        }
        if (phase == 0 && GameCanvas.consumePressed(0x40200, false)) {
            phase = 8 - 2 * Math.min(rapidFire, 2);
            for (int k = 0; k < Math.max(1, power); k++) {
                Sprite shot = spawn(SHOT, 0, 1, 6, posX + 10, posY);
                shot.drift = (k + 1) / 2 * (k % 2 == 0 ? 1 : -1);
            }
        }
        setAnim(0, step >> 1, posX, posY);
        syncPosition();
    }

    // Moves unless that runs into rock; once inside rock (pushed by the scroll) it may move out.
    private void fly(int dx, int dy) {
        if (!blocked(posX + dx, posY + dy) || blocked(posX, posY)) {
            posX += dx;
            posY += dy;
        }
    }

    private boolean blocked(int x, int y) {
        return solid(x + bounds[0], y + bounds[1]) || solid(x + bounds[2] - 1, y + bounds[1])
                || solid(x + bounds[0], y + bounds[3] - 1) || solid(x + bounds[2] - 1, y + bounds[3] - 1);
    }

    public void takeDamage(Sprite src, int amount) {
        if (hurt > 0 || action == 6 || GameCanvas.sceneMode == 5) {
            return;
        }
        hurt = 24;
        GameCanvas.flashTicks = 4;
        if (shield > 0) {
            shield--;
            return;
        }
        loseHealth(amount);
    }

    public void draw(Graphics g) {
        drawBlinking(g);
    }
}
