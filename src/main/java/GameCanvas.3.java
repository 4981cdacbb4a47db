import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static Engine engine;
    public static Hero hero;
    /** Actor whose parameters 11 and 12 limit the horizontal camera range. */
    public static Sprite boundsActor;
    public static Sprite leader;
    public static Sprite selectedActor;
    /** Actor followed by the camera while a cutscene runs. */
    public static Sprite sceneActor;
    public static Sprite cornerSprite;
    public static Sprite arrowSprite;
    public static Sprite previewActor;
    /** Actor whose timer is shown on screen until it runs out. */
    public static Sprite timedActor;
    public static int scrollOffset;
    public static int stageIndex;
    public static int shownBossHealth;
    public static int healthFlashTicks;
    public static int frameCounter = 0;
    public static byte sceneMode;
    public static int bannerTimer;
    public static Sprite[] actorTable;
    public static byte[] stageData;
    public static int cameraHeightOffset;
    public static short cameraTargetX;
    public static short cameraTargetY;
    public static short cameraX;
    public static short cameraY;
    public static short maxCameraX;
    public static short maxCameraY;
    /** Visible area: left, top, right, bottom. */
    public static short[] viewRect = new short[4];
    public static int actorCount;
    public static Sprite[] drawList;
    public static short[] nextDrawIndex;
    public static short firstDrawIndex = -1;
    public static int currentMap;
    public static int gameState = 0;
    public static Animation creditsAnimation;
    public static int mapColumns;
    public static int mapRows;
    public static int tickCount = 0;
    public static Image bottomBarImage;
    public static short[] textOffsets;
    public static short[] altTextOffsets;
    public static int loadStep = 0;
    public static int flashTicks;
    public static int letterboxHeight;
    public static int letterboxDirection;
    public static int fadeLevel;
    public static int noticeTicks;
    public static int[] noticePosition;
    public static boolean freeCamera;
    public static boolean snapCamera;
    public static boolean adjustCamera;
    public static short cameraDriftX;
    public static short cameraDriftY;
    public static int cameraSpeedX;
    public static int targetSpeedX;
    public static int cameraSpeedY;
    public static int targetSpeedY;
    public static int cameraStepInterval;
    public static int cameraDeltaX;
    public static int cameraDeltaY;
    private static int panOffsetX;
    private static int panOffsetY;
    private static int panRemainingX;
    private static int panRemainingY;
    private static int panStepX;
    private static int panStepY;
    public static int panTicks;
    public static int[] hudFlags;
    public static boolean scrollingBackground;
    public static int scrollBase;
    public static int scrollPosition;
    public static int scrollWrap;
    public static final int[] timerFrameX;
    public static final int[] timerFrameY;
    public static int arrowColor;
    public static int textScroll;
    public static boolean scrollLocked;
    public static boolean creditsStarted;
    public static int digitCursor;
    public static Animation titleAnimation;
    public static int dialogIndex;
    public static int sceneTicks;
    public static boolean inCutscene;
    public static int typedChars;
    public static int typeTicks;
    public static int currentTextId;

    /**
     * Moves the camera for this frame. The view is 132x142 pixels, so the
     * offsets 66 and 71 center the camera on a point.
     */
    private static void updateCamera() {
        // A running cutscene with a scene actor, or an active pan, takes priority over every other
        // camera mode.
        if (sceneActor != null && inCutscene || panTicks > 0) {
            if (sceneActor != null && inCutscene) {
                cameraX = (short) (sceneActor.posX - 66);
                cameraY = (short) (sceneActor.posY - 71);
            } else {
                if (panTicks >= 0) {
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
                // The offset is turned into an absolute position, clamped to the map, and then
                // reset. That way each frame adds only one step.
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
            // With a scrolling background the camera stays still; drawScene moves the background
            // instead.
            if (!scrollingBackground) {
                // Speeds approach their targets one step every few frames.
                if (cameraSpeedX < targetSpeedX) {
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
                // The zero test short-circuits, so an interval of 0 moves the camera every frame
                // instead of taking a modulo by zero.
                if (cameraStepInterval == 0 || frameCounter % cameraStepInterval == 0) {
                    cameraX += cameraSpeedX;
                    // The drift fields add up all free-camera movement separately from the clamped
                    // camera position.
                    cameraDriftX += cameraSpeedX;
                    cameraY += cameraSpeedY;
                    cameraDriftY += cameraSpeedY;
                }
            }
        } else if (Hero.mode == 1) {
            if (Hero.lockedTarget != null) {
                // The camera centers on the midpoint of the two actors; the shift by one halves
                // their summed position.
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
                // This mode keeps the hero 60 pixels left of center, leaving view space to the
                // right.
                cameraTargetX = (short) (hero.posX - 66 + 60);
            } else if (hero.action == 20) {
                cameraTargetX = (short) (hero.getHitbox(true)[0] - 66 + (hero.facing == -1 ? 0 : 11));
            } else if (((Sprite) hero).moveState == 0 && !snapCamera && Hero.lockedTarget == null) {
                if (Hero.companion != null) {
                    int blendedX;
                    // The hero weighs 60% and the companion 40%. A hero at 100 and a companion at
                    // 200 blend to 140.
                    cameraTargetX = (short) ((blendedX = (hero.posX * 6 + Hero.companion.posX * 4) / 10) - 66);
                }
            } else {
                // The view leads by 11 pixels when facing right and trails by 3 when facing left.
                cameraTargetX = (short) (hero.posX - 66 + (hero.facing == -1 ? -3 : 11));
            }
            int height;
            // The lift is the hero's box height plus cameraHeightOffset, at least 10.
            int lift = (height = ((Sprite) hero).bounds[3] - ((Sprite) hero).bounds[1] + cameraHeightOffset) < 10 ? 10 : height;
            // While jumping the target Y is frozen, so the camera does not follow the jump arc.
            if (!hero.isJumping()) {
                if (Hero.mode == 2) {
                    cameraTargetY = (short) (hero.posY - lift - 71);
                } else if (Hero.companion != null) {
                    int blendedY;
                    cameraTargetY = (short) ((blendedY = (hero.posY - lift + Hero.companion.posY) / 2) - 71);
                } else if (hero.isDucking()) {
                    // Ducking drops the lift and centers on the hero's position itself.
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
                if (!freeCamera && hero.action == 15) {
                    approachCamera(18);
                } else {
                    approachCamera(10);
                }
            }
        }
        // Parameters 11 and 12 cap how far the view may sit left or right of centering on the
        // bounds actor; a negative value turns that side off.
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
        if (adjustCamera) {
            constrainCamera(false);
        }
        // These final clamps run after every mode, so the view never leaves the map horizontally.
        // The lower Y clamp is skipped in cutscenes, so a scene actor near the bottom can still be
        // centered.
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
        // The visible rectangle is written last so that it holds the clamped camera.
        viewRect[0] = cameraX;
        viewRect[1] = cameraY;
        viewRect[2] = (short) (cameraX + 132);
        viewRect[3] = (short) (cameraY + 142);
    }

    /**
     * Starts moving the camera so that the given point ends up centered after
     * the given number of frames.
     */
    private static void panCamera(int targetX, int targetY, int ticks) {
        // A current map of -1 ignores pan requests.
        if (currentMap == -1) {
            return;
        }
        // Zero or negative ticks are ignored, which also keeps the division below from dividing by
        // zero.
        if (ticks > 0) {
            panRemainingX = targetX - cameraX - 66;
            panRemainingY = targetY - cameraY - 71;
            panTicks = ticks;
            // Steps are rounded toward zero to an even count, so the pan can stop short of the
            // target. With cameraX 100, target 300 and 10 ticks, 134 pixels remain, the step is
            // 12, and the camera moves 120.
            panStepX = panRemainingX / panTicks / 2 << 1;
            panStepY = panRemainingY / panTicks / 2 << 1;
        }
    }

    private static void drawScene(Graphics graphics) {
        if (!scrollingBackground) {
            drawBackground(graphics);
        } else if (targetSpeedX > 0) {
            // State 18 stops the scrolling but still draws.
            if (gameState != 18) {
                scrollPosition += targetSpeedX;
            }
            if (scrollPosition >= scrollWrap) {
                scrollPosition = 0;
            }
            // The camera is swapped only for the background draw and restored afterwards. Other
            // code keeps seeing the real camera.
            short savedX = cameraX;
            cameraX = (short) (scrollBase + scrollPosition);
            drawBackground(graphics);
            cameraX = (short) savedX;
        } else {
            if (gameState != 18) {
                scrollPosition += targetSpeedY;
            }
            // Vertical scrolling wraps after 142 pixels, one view height.
            if (scrollPosition >= 142) {
                scrollPosition = 0;
            }
            short savedY = cameraY;
            cameraY = (short) (scrollBase - scrollPosition);
            drawBackground(graphics);
            cameraY = (short) savedY;
        }
        // The play area is 132x142, from row 16 to the bottom bar at row 158.
        graphics.setClip(0, 16, 132, 142);
        // The draw list is a linked list through nextDrawIndex that starts at firstDrawIndex. A
        // negative index ends it.
        for (short index = firstDrawIndex; index >= 0; index = nextDrawIndex[index]) {
            Sprite actor;
            (actor = drawList[index]).draw(graphics);
        }
        if (Hero.mode == 1) {
            drawTargetArrow(graphics, Hero.findNearest(leader, true), leader);
        }
        if (timedActor != null && sceneMode != 5) {
            // The timer is hidden while the banner is up, but it keeps counting down.
            if ((timedActor.flags & 0x800) != 0 && hudFlags[3] <= 0) {
                drawTimer(graphics, timedActor.timer);
            }
            if (gameState != 18) {
                timedActor.timer--;
            }
            // The timed actor is cleared before its expiry event is sent, so the event fires once.
            // A negative parameter 9 means no actor is told.
            if (timedActor.timer < 0) {
                Sprite expired = timedActor;
                timedActor = null;
                if (expired.params[9] >= 0) {
                    actorTable[expired.params[9]].sendEvent(3, expired.tag);
                }
            }
        }
        drawHud(graphics);
        if (flashTicks > 0) {
            graphics.setClip(0, 16, 132, 142);
            // The two-pixel white frame around the play area shows on odd ticks only, so it
            // blinks.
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
        // When sceneMode is 4 this reads sceneActor, so a scene actor must be set in that mode.
        // Scene kinds 2, 4 and 5 hide the corner sprite.
        if (gameState != 18 && (sceneMode != 4 || sceneActor.params[9] != 2 && sceneActor.params[9] != 4 && sceneActor.params[9] != 5)) {
            cornerSprite.setFrame(0, 0, cameraX + 132 - 5, cameraY + 142);
            cornerSprite.render(graphics, false);
        }
        // Direction 2 grows the letterbox to 24 and direction 1 shrinks it to 0. Both go back to 0
        // once they reach the end.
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
            // Asks drawHud to repaint the top and bottom bars once the letterbox has drawn over
            // them.
            hudFlags[1] = 1;
            graphics.setClip(0, 0, 132, 176);
            graphics.setColor(0);
            // A height of 24 makes each bar 88 pixels, so the two bars cover the whole 176-pixel
            // screen. A height of 12 gives bars of 44.
            int barHeight = letterboxHeight * 88 / 24;
            graphics.fillRect(0, 0, 132, barHeight);
            graphics.fillRect(0, 176 - barHeight, 132, barHeight);
        }
    }

    /**
     * Draws the remaining time as minutes and seconds.
     */
    private static void drawTimer(Graphics graphics, int seconds) {
        graphics.setClip(0, 0, 132, 176);
        int minutes = seconds / 60;
        int remainder = seconds % 60;
        digitCursor = 0;
        // A leading zero keeps two digits: 125 seconds becomes 0, 2, glyph 22, 0, 5.
        if (minutes < 10) {
            addDigits(0);
        }
        addDigits(minutes);
        addGlyph(22);
        if (remainder < 10) {
            addDigits(0);
        }
        addDigits(remainder);
        graphics.setColor(4339761);
        graphics.drawLine(timerFrameX[0] + 1, timerFrameY[0] - 1 + 9, timerFrameX[1] - 2, timerFrameY[1] - 1 + 9);
        graphics.drawLine(timerFrameX[0], timerFrameY[0] + 9, timerFrameX[3], timerFrameY[3] - 1 + 9);
        graphics.setColor(9733755);
        graphics.drawLine(timerFrameX[3] + 1, timerFrameY[3] + 9, timerFrameX[2] - 2, timerFrameY[2] + 9);
        graphics.drawLine(timerFrameX[1] - 1, timerFrameY[1] + 9, timerFrameX[2] - 1, timerFrameY[2] - 1 + 9);
        // The last two minutes blink.
        if (seconds > 120 || (frameCounter & 4) == 0) {
            drawText(graphics, -2, 67, 26, 17, 1, 2);
        }
        // Outside free camera this label is drawn every other frame.
        if (!freeCamera && (frameCounter & 1) == 0) {
            drawText(graphics, 18, 67, 36, 17, 1, 2);
        }
    }

    /**
     * Draws an arrow at the screen edge pointing from the origin towards the
     * target, unless the two are close together.
     */
    private static void drawTargetArrow(Graphics graphics, Sprite target, Sprite origin) {
        if (target == null) {
            return;
        }
        int dx = target.posX - origin.posX;
        int dy = target.posY - origin.posY;
        int range;
        // Targets closer than 10 get no arrow.
        if ((range = distance(dx, dy)) < 10) {
            return;
        }
        if (arrowSprite != null) {
            byte direction;
            int arrowY;
            // Directions run clockwise from 0: 0, 1 and 7 put the arrow near the top edge, 2 and 6
            // at row 88, and the rest near the bottom.
            if ((direction = directionOf(8, dx, dy)) != 0 && direction != 1 && direction != 7) {
                if (direction != 2 && direction != 6) {
                    arrowY = viewRect[3] - 15;
                } else {
                    arrowY = viewRect[1] + 88;
                }
            } else {
                arrowY = viewRect[1] + 15;
            }
            int arrowX;
            // Directions 1 to 3 put the arrow at the right edge, 0 and 4 at the center, and 5 to 7
            // at the left edge.
            if (direction != 1 && direction != 2 && direction != 3) {
                if (direction != 0 && direction != 4) {
                    arrowX = viewRect[0] + 15;
                } else {
                    arrowX = viewRect[0] + 66;
                }
            } else {
                arrowX = viewRect[2] - 15;
            }
            arrowSprite.setFrame(0 + direction, 0, arrowX, arrowY);
            arrowSprite.draw(graphics);
        }
    }

    /**
     * Draws a small triangle pointing up (0), down (1), left (2) or right (3).
     */
    private static void drawSmallArrow(Graphics graphics, int x, int y, int direction) {
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(arrowColor);
        // An unknown direction draws nothing but still changes the clip and color.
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

    private static void drawHud(Graphics graphics) {
        if (freeCamera) {
            if (hudFlags[0] >= 0) {
                if (noticeTicks > 0) {
                    if (noticeTicks % 3 != 0) {
                        graphics.setClip(0, 16, 132, 142);
                        // The notice sits at a map position, converted to screen space below the
                        // 16-pixel top bar. It skips every third tick to blink, and the offset
                        // copy is drawn first as a shadow.
                        drawText(graphics, hudFlags[0], noticePosition[0] - cameraX + 1, noticePosition[1] - cameraY + 16, 17, 0, 0);
                        drawText(graphics, hudFlags[0], noticePosition[0] - cameraX, noticePosition[1] - cameraY + 16, 17, 0, 2);
                    }
                    noticeTicks--;
                } else {
                    hudFlags[0] = -1;
                }
            }
        } else if (hudFlags[0] >= 0) {
            if (noticeTicks > 0) {
                // Notice 8 is shown as status 17. When the notice runs out, status 7 replaces it,
                // except during a mode 4 cutscene.
                showStatus(5, hudFlags[0] == 8 ? 17 : hudFlags[0]);
                noticeTicks--;
            } else {
                hudFlags[0] = -1;
                if (sceneMode != 4 || !inCutscene) {
                    showStatus(7, 0);
                }
            }
        }
        // Health bar of the current boss.
        if (Sprite.boss != null && (Sprite.boss.flags & 2) != 0) {
            int barLength;
            // A full bar is 66 pixels; 10 of 30 health gives 22. A living boss always shows at
            // least 1 pixel. maxHealth must not be zero here.
            if ((barLength = 66 * Sprite.boss.health / Sprite.boss.maxHealth) == 0 && Sprite.boss.health > 0) {
                barLength = 1;
            }
            // Below one third of maximum health the bar turns red.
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
                // The post-decrement means the white flash shows on odd counts. The count only
                // runs down while a bar is drawn.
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
            if (bannerTimer > 10) {
                // The banner grows from 1 pixel at timer 24 to 15 at timer 10 and stays centered
                // on row 88.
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
                    // The text slides in from the left: timer 10 gives 0, timer 5 gives 33, and
                    // timer 0 or below gives the center, 66.
                    textX = (20 - (bannerTimer << 1)) * 66 / 20;
                } else {
                    textX = 66;
                }
                // The banner text must not inherit the dialog scroll, so the scroll is zeroed only
                // for this draw.
                int savedScroll = textScroll;
                textScroll = 0;
                drawTextBox(graphics, bannerText, 0, textX - 64, 80, 128, 25, 3, 3, 4096, 1);
                textScroll = savedScroll;
            }
        }
        if (sceneMode == 4 && inCutscene) {
            int textId = -1;
            if (hudFlags[4] > 0) {
                textId = hudFlags[4];
            }
            if (sceneActor == null || sceneActor.params[9] != 2) {
                if (sceneActor != null && sceneActor.params[9] == 4) {
                    graphics.setClip(0, 0, 132, 176);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 132, 37);
                    graphics.fillRect(0, 79, 132, 97);
                    titleAnimation.draw(graphics, 0, 2, 10, 0);
                    graphics.setColor(11571203);
                    graphics.drawLine(0, 8, 132, 8);
                    graphics.drawLine(0, 22, 132, 22);
                    drawTextBox(graphics, textId, 0, 16, 100, 100, 50, 8, 3, 4096, 0);
                    arrowColor = 11635200;
                    // Holding the key scrolls 5 pixels per frame. Scrolling back only happens
                    // while the scroll is above 0, and scrollLocked blocks further forward
                    // scrolling.
                    if (isKeyPressed(4098, false)) {
                        if (!scrollLocked) {
                            textScroll += 5;
                        }
                    } else if (isKeyPressed(65, false) && textScroll > 0) {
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
                    if (!creditsStarted) {
                        drawTextBox(graphics, 1086, 0, 0, 110, 132, 56, 3, 17, 0, 0);
                        // Before the credits start, the intro text scrolls up 1 pixel per frame.
                        textScroll++;
                    } else {
                        // The credits animation rises 2 pixels per frame until it reaches 127.
                        if (scrollOffset > 127) {
                            scrollOffset -= 2;
                        }
                        graphics.setClip(0, 110, 132, 56);
                        creditsAnimation.draw(graphics, 0, 22, scrollOffset, 0);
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
                    drawText(graphics, 34, 66, 5, 17, 0, 1);
                }
                drawTextBox(graphics, textId, 0, 0, 151, 124, 25, 3, 3, 0, 1);
                return;
            }
            graphics.setClip(0, 0, 132, 176);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 132, 25);
            graphics.fillRect(0, 151, 132, 25);
            if (sceneTicks > 10) {
                drawText(graphics, 34, 66, 156, 17, 0, 1);
            }
            // A new text id restarts the typing. An id of -1 keeps the current text.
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
                // Ids with any of the 0x8400 bits set index the alternate table by their low 10
                // bits.
                if ((textId & 0x8400) != 0) {
                    offsets = altTextOffsets;
                    textId &= 0x3ff;
                } else {
                    offsets = textOffsets;
                }
                if (offsets != null) {
                    // The length is the gap between consecutive offsets, so each table needs one
                    // more entry than it has texts.
                    textLength = offsets[textId + 1] - offsets[textId];
                }
                // Reveals the text one character per frame.
                if (typedChars <= textLength && gameState != 18 && ++typeTicks % 1 == 0) {
                    typedChars++;
                    // A count that climbs from -1 to 0 clears the current text, which stops
                    // drawing it.
                    if (typedChars == 0) {
                        currentTextId = -1;
                    }
                }
                int visibleChars = typedChars;
                // A negative count shows the text in full, up to 400 characters.
                if (typedChars < 0) {
                    visibleChars = 400;
                }
                if (currentTextId != -1) {
                    // The copy drawn one pixel down and right goes first, as a shadow.
                    drawTypedText(graphics, currentTextId, 0, 6, 29, 110, 20, 1, 20, 0, 3, visibleChars);
                    drawTypedText(graphics, currentTextId, 0, 5, 28, 110, 20, 1, 20, 0, 0, visibleChars);
                    return;
                }
            }
        } else if (hudFlags[1] > 0) {
            graphics.setClip(0, 0, 132, 16);
            try {
                // The title animation is loaded once and its raw data dropped after preparing. A
                // failed load is ignored.
                if (titleAnimation == null) {
                    DataInputStream stream = new DataInputStream(openResource("/title.gli"));
                    titleAnimation = new Animation();
                    titleAnimation.load(stream);
                    titleAnimation.prepare(0, 0);
                    titleAnimation.data = null;
                    stream.close();
                }
            } catch (Exception ignored) {}
            graphics.setColor(0);
            graphics.fillRect(0, 0, 132, 16);
            titleAnimation.draw(graphics, 0, 2, 3, 0);
            graphics.setColor(11571203);
            graphics.drawLine(0, 0, 132, 0);
            graphics.drawLine(0, 15, 132, 15);
            graphics.setClip(0, 158, 132, 18);
            graphics.drawImage(bottomBarImage, 0, 158, 20);
            // The bars are repainted only once per request.
            hudFlags[1] = 0;
        }
    }

    /**
     * Draws the labels of the left and right soft keys; they sit higher while
     * a dialog is open.
     */
    private static void drawSoftKeys(Graphics graphics, int leftLabel, int rightLabel) {
        int top = 164;
        // While a dialog is open, the labels move up to row 107.
        if (dialogIndex >= 0) {
            top = 107;
        }
        graphics.setClip(0, top, 132, 176 - top);
        // The anchors are TOP|LEFT and TOP|RIGHT, so the labels sit 5 pixels inside each edge.
        drawText(graphics, leftLabel, 5, top, 20, 0, 0);
        drawText(graphics, rightLabel, 127, top, 24, 0, 0);
    }
}
