/*
 * Runs one map enemy. The constructor loads the sprite image and frame data for a kind, and spawn
 * places the enemy and sets its stats. update is then called once per tick to drive a small state
 * machine (idle, wander, attack, chase, dying); for the walking states, updateFrame does the
 * actual movement along with choosing the animation. Contact with MapScreen.hero is tested with
 * two boxes grown from getHitBox, where the wider one starts a chase and the tighter one an
 * attack. takeDamage subtracts defense, and a kill updates enemyCount, quest progress on
 * Game.loader, experience and a possible item drop. The image, sheet and half sizes are static, so
 * building an enemy of kinds 0 to 3 replaces them for every instance.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy extends Sprite {

    /**
     * Pixels moved per tick while walking or chasing; kind 2 raises it to 4 in the constructor.
     */
    private int step = 2;
    /**
     * True from spawn until the enemy leaves the screen or its death animation ends; update does
     * nothing while it is false.
     */
    public boolean alive;
    /**
     * Facing, where 1 is up, 2 is left, 3 is down and 4 is right, as the translate deltas in
     * updateFrame show. It selects the animation, the hit box and the tile that translate checks.
     */
    private byte direction;
    /**
     * Direction picked when a wander starts; advanceMove reads it to know which way to turn back,
     * while direction itself gets flipped.
     */
    private byte moveDirection;
    /**
     * Shared count of live enemies: spawn raises it, and deactivate and onKilled lower it but
     * never below 0.
     */
    public static int enemyCount = 0;
    /**
     * Divisor for the per-tick chance of starting a wander in state 0. It shrinks by one each idle
     * tick down to 1 and goes back to 50 once a wander starts.
     */
    public int   idleTimer = 50;
    /**
     * Wander leg: 0 walks out in moveDirection, 1 walks back the opposite way.
     */
    public int   movePhase;
    /**
     * Ticks spent in the current wander leg; a leg ends once it passes 4.
     */
    public int   frameCounter;
    public static Image spriteImage;
    public static ActorData spriteSheet;
    /**
     * Half the sprite size, used by translate to tell when the enemy has left the screen on the
     * left or top.
     */
    public static int halfWidth;
    public static int halfHeight;
    /**
     * Ticks left before the next hit on the hero; attackPlayer resets it to attackInterval after
     * each hit.
     */
    public int attackCooldown;
    public int attackInterval;
    /**
     * Counts dying ticks in state 5; drawBlood uses it to choose the splat frame.
     */
    private byte deathFrame;
    /**
     * Set by the first hit, and cleared once the floating damage number finishes rising or the
     * enemy is killed.
     */
    private boolean hurtShown;
    /**
     * Map y of the floating damage number; paintHealthBar moves it up one pixel per call.
     */
    private int hurtY;
    /**
     * Damage dealt by the last hit after defense, kept so paintHealthBar can draw it.
     */
    public int lastDamage = 0;

    /**
     * Sets up shared graphics and half sizes for the kind. Kinds 1 to 3 also get default stats
     * here, though spawn overwrites them. Kind 0 gets its stats only from spawn, and any other
     * kind loads nothing.
     */
    public Enemy(int enemyType) {
        kind = enemyType;
        InputStream dataStream = null;
        DataInputStream sheetStream = null;

        // Load failures are only printed, so construction carries on with whatever image or sheet
        // was left in the static fields.
        switch(kind) {
            case 0:
                halfWidth = 6;
                halfHeight = 8;

                try {
                    spriteImage = Image.createImage("/enemy1.png");
                } catch(IOException e) {
                    e.printStackTrace();
                }

                dataStream = getClass().getResourceAsStream("/enemy1.dat");
                sheetStream = new DataInputStream(dataStream);
                spriteSheet = new ActorData();

                try {
                    spriteSheet.load(sheetStream);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;

            case 1:
                dropLevel = 40;
                halfWidth = 18;
                halfHeight = 40;
                hp = 800;
                maxHp = 800;
                attack = 200;
                defense = 200;
                expReward = 400;
                attackCooldown = 10;
                attackInterval = 10;

                try {
                    spriteImage = Image.createImage("/enemy4.png");
                } catch(IOException e) {
                    e.printStackTrace();
                }

                dataStream = getClass().getResourceAsStream("/enemy4.dat");
                sheetStream = new DataInputStream(dataStream);
                spriteSheet = new ActorData();

                try {
                    spriteSheet.load(sheetStream);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;

            case 2:
                dropLevel = 15;
                halfWidth = 6;
                halfHeight = 8;
                hp = 1000;
                maxHp = 1000;
                attack = 100;
                defense = 50;
                expReward = 0;
                // Kind 2 uses the kind 0 graphics but walks twice as fast.
                step = 4;
                attackCooldown = 10;
                attackInterval = 10;

                try {
                    spriteImage = Image.createImage("/enemy1.png");
                } catch(IOException e) {
                    e.printStackTrace();
                }

                dataStream = getClass().getResourceAsStream("/enemy1.dat");
                sheetStream = new DataInputStream(dataStream);
                spriteSheet = new ActorData();

                try {
                    spriteSheet.load(sheetStream);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;

            case 3:
                dropLevel = 40;
                halfWidth = 18;
                halfHeight = 40;
                hp = 3000;
                maxHp = 3000;
                attack = 300;
                defense = 200;
                expReward = 0;
                attackCooldown = 10;
                attackInterval = 10;

                try {
                    spriteImage = Image.createImage("/enemy4.png");
                } catch(IOException e) {
                    e.printStackTrace();
                }

                dataStream = getClass().getResourceAsStream("/enemy4.dat");
                sheetStream = new DataInputStream(dataStream);
                spriteSheet = new ActorData();

                try {
                    spriteSheet.load(sheetStream);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                break;
        }

        // sheetStream stays null for kinds outside 0 to 3, so this check skips the close.
        try {
            if(sheetStream != null)
                sheetStream.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Revives a pooled enemy at a map position. enemyType only chooses the variant, while the
     * stats come from the kind set in the constructor. Calling it sets state 0 and runs
     * updateFrame, so an idle frame is ready before the first update.
     */
    public final void spawn(int enemyType, int startX, int startY) {
        alive = true;
        active = true;
        // nextInt() % 4 lies in -3..3, so its absolute value plus one gives a facing from 1 to 4.
        direction = (byte)(Math.abs(Game.random.nextInt() % 4) + 1);
        variant = 0;

        if(enemyType == 2)
            variant = 1;

        offsetX = startX;
        offsetY = startY;
        // Only kinds 0 and 1 have separate stats for variant 1. For kinds 2 and 3 the variant
        // changes just the animation offset in updateFrame.
        switch(kind) {
            case 0:
                switch(variant) {
                    default:
                        break;

                    case 0:
                        dropLevel = 5;
                        hp = 100;
                        maxHp = 100;
                        attack = 10;
                        defense = 5;
                        expReward = 20;
                        attackCooldown = 10;
                        attackInterval = 10;
                        break;

                    case 1:
                        dropLevel = 10;
                        hp = 200;
                        maxHp = 200;
                        attack = 35;
                        defense = 20;
                        expReward = 50;
                        attackCooldown = 10;
                        attackInterval = 10;
                        break;
                }
                break;

            case 1:
                switch(variant) {
                    default:
                        break;

                    case 0:
                        dropLevel = 40;
                        hp = 700;
                        maxHp = 700;
                        attack = 160;
                        defense = 150;
                        expReward = 350;
                        attackCooldown = 10;
                        attackInterval = 10;
                        break;

                    case 1:
                        dropLevel = 45;
                        hp = 800;
                        maxHp = 800;
                        attack = 200;
                        defense = 190;
                        expReward = 400;
                        attackCooldown = 10;
                        attackInterval = 10;
                        break;
                }
                break;

            case 2:
                dropLevel = 15;
                hp = 500;
                maxHp = 500;
                attack = 70;
                defense = 80;
                expReward = 500;
                attackCooldown = 10;
                attackInterval = 10;
                break;

            case 3:
                dropLevel = 50;
                hp = 1000;
                maxHp = 1000;
                attack = 180;
                defense = 160;
                expReward = 1000;
                attackCooldown = 10;
                attackInterval = 10;
                break;
        }

        // Counted even when an already alive enemy is spawned again.
        enemyCount++;
        state = 0;
        updateFrame();
    }

    /**
     * Returns {x, y, width, height} in map pixels, the same order rectsOverlap takes. For kinds 0
     * and 2 the box follows the facing, and kinds 1 and 3 use a fixed 12x24 box at the enemy's
     * offset. A facing outside 1 to 4, or any other kind, leaves all four values at 0.
     */
    public final int[] getHitBox() {
        int hitBox[] = new int[4];

        switch(kind) {
            case 0:
            case 2:
                switch(direction) {
                    default:
                        break;

                    case 1:
                        hitBox[0] = offsetX - 8;
                        hitBox[1] = offsetY - 9;
                        hitBox[2] = 22;
                        hitBox[3] = 25;
                        break;

                    case 2:
                        hitBox[0] = offsetX - 20;
                        hitBox[1] = offsetY - 5;
                        hitBox[2] = 32;
                        hitBox[3] = 15;
                        break;

                    case 3:
                        hitBox[0] = offsetX - 8;
                        hitBox[1] = offsetY - 8;
                        hitBox[2] = 16;
                        hitBox[3] = 20;
                        break;

                    case 4:
                        hitBox[0] = offsetX - 12;
                        hitBox[1] = offsetY - 5;
                        hitBox[2] = 32;
                        hitBox[3] = 15;
                        break;
                }
                break;

            case 1:
            case 3:
                hitBox[0] = offsetX;
                hitBox[1] = offsetY;
                hitBox[2] = 12;
                hitBox[3] = 24;
                break;
        }
        return hitBox;
    }

    /**
     * Runs one tick of a wander, which is five-plus ticks outward in moveDirection, a flip to the
     * opposite facing, and five-plus ticks back before going idle again. The actual stepping is
     * done by updateFrame, because state stays 1 throughout.
     */
    private void advanceMove() {
        switch(moveDirection) {
            case 1:
                // With frameCounter starting at 0, it reaches 5 on the fifth call, which ends
                // phase 0 and turns the enemy around.
                switch(movePhase) {
                    default:
                        break;

                    case 0:
                        frameCounter++;
                        if(frameCounter > 4) {
                            movePhase = 1;
                            frameCounter = 0;
                            direction = 3;
                        }
                        break;

                    case 1:
                        frameCounter++;
                        if(frameCounter > 4) {
                            frameCounter = 0;
                            state = 0;
                            movePhase = 0;
                        }
                        break;
                }
                break;

            case 2:
                switch(movePhase) {
                    default:
                        break;

                    case 0:
                        frameCounter++;
                        if(frameCounter > 4) {
                            frameCounter = 0;
                            movePhase = 1;
                            direction = 4;
                        }
                        break;

                    case 1:
                        frameCounter++;
                        if(frameCounter > 4) {
                            frameCounter = 0;
                            movePhase = 0;
                            state = 0;
                        }
                        break;
                }
                break;

            case 3:
                switch(movePhase) {
                    default:
                        break;

                    case 0:
                        frameCounter++;
                        if(frameCounter > 4) {
                            frameCounter = 0;
                            movePhase = 1;
                            direction = 1;
                        }
                        break;

                    case 1:
                        frameCounter++;
                        if(frameCounter > 4) {
                            frameCounter = 0;
                            movePhase = 1;
                            state = 0;
                        }
                        break;
                }
                break;

            case 4:
                switch(movePhase) {
                    default:
                        break;

                    case 0:
                        frameCounter++;
                        if(frameCounter > 4) {
                            frameCounter = 0;
                            movePhase = 1;
                            direction = 2;
                        }
                        break;

                    case 1:
                        frameCounter++;
                        if(frameCounter > 4) {
                            frameCounter = 0;
                            movePhase = 0;
                            state = 0;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Moves by the given delta unless the next tile in the current facing is blocked or off the
     * map. Tiles are 20 pixels and shifted by one; for example, offsetX 45 gives 45/20 - 1 = 1.
     * Negative tile indexes are clamped to 0.
     */
    public final void translate(int deltaX, int deltaY) {
        int tileX = offsetX / 20 - 1;
        int tileY = offsetY / 20 - 1;

        if(tileX < 0)
            tileX = 0;

        if(tileY < 0)
            tileY = 0;

        // Blocked when the neighbouring tile in the facing direction is occupied
        switch(direction) {
            default:
                break;

            // Only the facing is checked, not the delta's sign; updateFrame always passes a delta
            // that matches the facing.
            case 1:
                if(tileY <= 0)
                    return;
                if(MapScreen.events[tileY - 1][tileX] != 0)
                    return;
                break;

            case 2:
                if(tileX <= 0)
                    return;
                if(MapScreen.events[tileY][tileX - 1] != 0)
                    return;
                break;

            case 3:
                if(tileY + 1 >= MapScreen.events.length)
                    return;
                if(MapScreen.events[tileY + 1][tileX] != 0)
                    return;
                break;

            case 4:
                // The column limit comes from row 0, so every row of MapScreen.events is taken to
                // have the same length.
                if(tileX + 1 >= MapScreen.events[0].length)
                    return;
                if(MapScreen.events[tileY][tileX + 1] != 0)
                    return;
                break;
        }
        offsetX += deltaX;
        offsetY += deltaY;
        // Leaving the visible 128x128 area removes the enemy
        if((offsetX - MapScreen.scrollX + halfWidth < 0 || offsetX - MapScreen.scrollX > 128 || offsetY - MapScreen.scrollY + halfHeight < 0 || offsetY - MapScreen.scrollY > 128) && kind < 4)
            deactivate();
    }

    /**
     * Removes the enemy at once, with no death animation, reward or quest credit.
     */
    private void deactivate() {
        alive = false;
        active = false;
        enemyCount--;
        if(enemyCount < 0)
            enemyCount = 0;
    }

    /**
     * Called only from takeDamage at zero hp. It sets state 5, and alive stays true until update
     * finishes the six-tick death animation. Quest progress on Game.loader is keyed on kind and
     * variant.
     */
    private void onKilled() {
        enemyCount--;
        if(enemyCount < 0)
            enemyCount = 0;
        state = 5;
        active = false;

        // Advance quest kill counters
        switch(kind) {
            default:
                break;

            case 6:
                Game.nextState = 14;
                break;

            case 0:
                switch(variant) {
                    default:
                        break;

                    case 0:
                        // Counts toward the quest only while loader.quest selects this quest.
                        // Reaching questTable[row][2] kills marks it complete and sets
                        // loader.questDone.
                        if(Game.loader.quest == 1) {
                            Game.loader.kills++;
                            if(Game.loader.kills >= Game.loader.questTable[0][2]) {
                                Game.showMessage("任务\u5B8C\u6210");
                                Game.loader.scriptStates[0] = 3;
                                Game.loader.questDone = 1;
                            }
                        }
                        // counter on Game.loader goes up only while loopCounts matches this kind
                        // and variant, here [0, 0].
                        if(Game.loader.loopCounts[0] == 0 && Game.loader.loopCounts[1] == 0)
                            Game.loader.counter++;
                        break;

                    case 1:
                        if(Game.loader.quest == 2) {
                            Game.loader.kills++;
                            if(Game.loader.kills >= Game.loader.questTable[1][2]) {
                                Game.showMessage("任务\u5B8C\u6210");
                                Game.loader.scriptStates[0] = 4;
                                Game.loader.questDone = 1;
                            }
                        }
                        if(Game.loader.loopCounts[0] == 0 && Game.loader.loopCounts[1] == 1)
                            Game.loader.counter++;
                        break;
                }
                break;

            case 3:
                switch(variant) {
                    default:
                        break;

                    case 0:
                        // This branch also requires loader.questDone to be 0, so it stops counting
                        // once the quest is done.
                        if(Game.loader.quest == 4 && Game.loader.questDone == 0) {
                            Game.loader.kills++;
                            // Kind 3 variant 0 counts toward quest 4 against questTable row 3; the
                            // matching loopCounts pair is [3, 0].
                            if(Game.loader.kills >= Game.loader.questTable[3][2]) {
                                Game.showMessage("任务\u5B8C\u6210");
                                Game.loader.scriptStates[0] = 6;
                                Game.loader.questDone = 1;
                            }
                        }
                        if(Game.loader.loopCounts[0] == 3 && Game.loader.loopCounts[1] == 0)
                            Game.loader.counter++;
                        break;

                    case 1:
                        // Kind 3 variant 1 counts toward quest 5 against questTable row 4, and its
                        // loopCounts pair is [3, 1].
                        if(Game.loader.quest == 5) {
                            Game.loader.kills++;
                            if(Game.loader.kills >= Game.loader.questTable[4][2]) {
                                Game.showMessage("任务\u5B8C\u6210");
                                Game.loader.scriptStates[0] = 7;
                                Game.loader.questDone = 1;
                            }
                        }
                        if(Game.loader.loopCounts[0] == 3 && Game.loader.loopCounts[1] == 1)
                            Game.loader.counter++;
                        break;
                }
                break;

            case 4:
                // Kind 4 completes quest 3 on a single kill, without using the kill counter.
                if(Game.loader.quest == 3) {
                    Game.showMessage("任务\u5B8C\u6210");
                    Game.loader.scriptStates[0] = 5;
                    Game.loader.questDone = 1;
                }
                // The kind is reset to 0 after this kill is handled.
                kind = 0;
                break;
        }
    }

    /**
     * Grows the hit box on every side: flag 0 adds 30 pixels for the sight range and flag 1 adds 5
     * for the reach. For example, a box (100, 50, 12, 24) becomes (70, 20, 72, 84) or (95, 45, 22,
     * 34). Any other flag returns the box unchanged.
     */
    private int[] getExpandedBox(int flag) {
        int hitBox[] = getHitBox();
        switch(flag) {
            case 0:
                hitBox[0] -= 30;
                hitBox[1] -= 30;
                hitBox[2] += 60;
                hitBox[3] += 60;
                break;

            case 1:
                hitBox[0] -= 5;
                hitBox[1] -= 5;
                hitBox[2] += 10;
                hitBox[3] += 10;
                break;
        }
        return hitBox;
    }

    /**
     * Picks the next state from the hero's distance: within reach it attacks (2), within sight it
     * chases (3). When the hero is out of sight, only a chase or attack drops back to idle, so a
     * wander in progress goes on. A wander is still cut short once the hero comes into sight.
     */
    private void checkPlayerContact() {
        int enemyBox[] = getExpandedBox(0);
        int playerBox[] = MapScreen.hero.getDefaultHitbox();
        if(MapScreen.rectsOverlap(playerBox[0], playerBox[1], playerBox[2], playerBox[3], enemyBox[0], enemyBox[1], enemyBox[2], enemyBox[3])) {
            int attackBox[] = getExpandedBox(1);
            if(MapScreen.rectsOverlap(playerBox[0], playerBox[1], playerBox[2], playerBox[3], attackBox[0], attackBox[1], attackBox[2], attackBox[3]))
                state = 2;
            else
                state = 3;
        } else if(state == 3 || state == 2)
            state = 0;
    }

    /**
     * One game tick. State 0 may start a wander, 1 advances it, 2 attacks and 3 turns toward the
     * hero, and each of these then re-checks contact. State 5 counts the death frames. updateFrame
     * then runs in every case, which is where states 1 and 3 actually move.
     */
    public final void update() {
        if(!alive)
            return;
        switch(state) {
            case 0:
                if(kind < 4) {
                    // Math.abs(nextInt() % idleTimer) lies in 0..idleTimer-1, so the chance is
                    // about one in idleTimer. It rises each idle tick, and once idleTimer reaches
                    // 1 a wander starts on the next tick for certain.
                    if(Math.abs(Game.random.nextInt() % idleTimer) == 0) {
                        int newDirection = Math.abs(Game.random.nextInt() % 4) + 1;
                        direction = (byte)newDirection;
                        moveDirection = (byte)newDirection;
                        state = 1;
                        idleTimer = 50;
                        movePhase = 0;
                    } else {
                        idleTimer--;
                        if(idleTimer < 1)
                            idleTimer = 1;
                    }
                }
                checkPlayerContact();
                break;

            case 1:
                advanceMove();
                checkPlayerContact();
                break;

            case 2:
                attackPlayer();
                checkPlayerContact();
                break;

            case 3:
                approachPlayer();
                checkPlayerContact();
                break;

            case 5:
                deathFrame++;
                // deathFrame goes from 0 to 6 over six ticks in state 5, and it is reset to 0 here
                // so a later death starts from the first splat frame.
                if(deathFrame > 5) {
                    deathFrame = 0;
                    alive = false;
                }
                break;
        }
        updateFrame();
    }

    /**
     * Chooses the animation and, for states 1 and 3, moves one step in the facing. Each variant
     * owns a block of 12 animations: down uses 0 to 2, up 3 to 5, right 6 to 8 and left 9 to 11,
     * as walk, idle and attack in that order. For example, variant 1 idling to the left uses 10 +
     * 12 = 22.
     */
    private void updateFrame() {
        switch(state) {
            case 0:
                switch(direction) {
                    case 1:
                        setAnimation(4 + variant * 12, spriteSheet);
                        break;

                    case 2:
                        setAnimation(10 + variant * 12, spriteSheet);
                        break;

                    case 3:
                        setAnimation(1 + variant * 12, spriteSheet);
                        break;

                    case 4:
                        setAnimation(7 + variant * 12, spriteSheet);
                        break;
                }
                break;

            case 1:
            case 3:
                // Both wandering and chasing use the walk animations and move by step, so
                // translate's blocking and off-screen rules apply to both.
                switch(direction) {
                    case 1:
                        translate(0, -step);
                        setAnimation(3 + variant * 12, spriteSheet);
                        break;

                    case 2:
                        translate(-step, 0);
                        setAnimation(9 + variant * 12, spriteSheet);
                        break;

                    case 3:
                        setAnimation(0 + variant * 12, spriteSheet);
                        translate(0, step);
                        break;

                    case 4:
                        setAnimation(6 + variant * 12, spriteSheet);
                        translate(step, 0);
                        break;
                }
                break;

            case 2:
                switch(direction) {
                    case 1:
                        setAnimation(5 + variant * 12, spriteSheet);
                        break;

                    case 2:
                        setAnimation(11 + variant * 12, spriteSheet);
                        break;

                    case 3:
                        setAnimation(2 + variant * 12, spriteSheet);
                        break;

                    case 4:
                        setAnimation(8 + variant * 12, spriteSheet);
                        break;
                }
                break;

            // State 4 reuses the idle frames of state 0.
            case 4:
                switch(direction) {
                    case 1:
                        setAnimation(4 + variant * 12, spriteSheet);
                        break;

                    case 2:
                        setAnimation(10 + variant * 12, spriteSheet);
                        break;

                    case 3:
                        setAnimation(1 + variant * 12, spriteSheet);
                        break;

                    case 4:
                        setAnimation(7 + variant * 12, spriteSheet);
                        break;
                }
                break;
        }
    }

    /**
     * Faces the hero along whichever axis has the larger gap, with a tie going to the horizontal.
     * For example, an enemy at (100, 100) and the hero at (90, 95) give gaps of 10 and 5, so it
     * faces left (2). It then hits when the cooldown has run out; with attackInterval 10, that is
     * one hit in every 11 calls.
     */
    private void attackPlayer() {
        int deltaX = 0;
        int deltaY = 0;
        if(offsetX > MapScreen.hero.offsetX)
            deltaX = offsetX - MapScreen.hero.offsetX;
        else if(offsetX < MapScreen.hero.offsetX)
            deltaX = MapScreen.hero.offsetX - offsetX;
        // The vertical facing set here is overridden by the axis choice below whenever the
        // horizontal gap is at least as large.
        if(offsetY > MapScreen.hero.offsetY) {
            deltaY = offsetY - MapScreen.hero.offsetY;
            direction = 1;
        } else if(offsetY < MapScreen.hero.offsetY) {
            deltaY = MapScreen.hero.offsetY - offsetY;
            direction = 3;
        }
        if(deltaX >= deltaY) {
            if(offsetX > MapScreen.hero.offsetX)
                direction = 2;
            else
                direction = 4;
        } else if(offsetY > MapScreen.hero.offsetY)
            direction = 1;
        else
            direction = 3;
        if(attackCooldown <= 0) {
            MapScreen.hero.takeDamage(attack);
            attackCooldown = attackInterval;
        } else {
            attackCooldown--;
        }
    }

    /**
     * Only turns to face the player, using the same axis rule as attackPlayer, and never attacks.
     * State 3 then steps in that direction inside updateFrame.
     */
    private void approachPlayer() {
        int deltaX = 0;
        int deltaY = 0;
        if(offsetX > MapScreen.hero.offsetX)
            deltaX = offsetX - MapScreen.hero.offsetX;
        else if(offsetX <= MapScreen.hero.offsetX)
            deltaX = MapScreen.hero.offsetX - offsetX;
        if(offsetY > MapScreen.hero.offsetY)
            deltaY = offsetY - MapScreen.hero.offsetY;
        else if(offsetY <= MapScreen.hero.offsetY)
            deltaY = MapScreen.hero.offsetY - offsetY;
        // When both gaps are 0, the tie rule picks the horizontal axis and faces right (4).
        if(deltaX >= deltaY) {
            if(offsetX > MapScreen.hero.offsetX)
                direction = 2;
            else
                direction = 4;
        } else if(offsetY > MapScreen.hero.offsetY)
            direction = 1;
        else
            direction = 3;
    }

    /**
     * Ignored while dying, so a second lethal hit cannot grant experience or quest credit twice.
     * Damage is reduced by defense with a floor of 1. For example, 120 against defense 50 deals
     * 70, and 40 against 50 deals 1.
     */
    public final void takeDamage(int damage) {
        if(state == 5)
            return;
        // Only the first hit of a display run sets the start height, so later hits reuse the
        // number already rising and just change its value.
        if(!hurtShown) {
            hurtShown = true;
            hurtY = offsetY - 25;
        }
        lastDamage = damage - defense;
        if(lastDamage <= 0)
            lastDamage = 1;
        hp -= lastDamage;
        // hp is clamped at 0 so the health bar width never goes negative.
        if(hp <= 0) {
            hp = 0;
            onKilled();
            hurtShown = false;
            MapScreen.hero.addExp(expReward);
            // Math.abs(nextInt() % 5) is 0 about one time in five, and only then does the hero get
            // an item of this enemy's dropLevel.
            if(Math.abs(Game.random.nextInt() % 5) == 0)
                MapScreen.hero.addItem(dropLevel);
        }
    }

    /**
     * A dying enemy draws blood splats in place of its sprite, and every other state draws the
     * given sprite frame through Sprite.
     */
    public final void render(Graphics g, ActorData spriteSheet, Image image, int x, int y) {
        switch(state) {
            case 5:
                drawBlood(g, deathFrame);
                break;

            default:
                super.render(g, spriteSheet, image, x, y);
                break;
        }
        g.setColor(0, 0, 0);
    }

    /**
     * Draws a 21x3 frame holding a bar 2 pixels tall whose width is 20 * hp / maxHp, so maxHp must
     * be positive. For example, hp 350 of 700 gives 10 pixels. Kinds 0 and 2 place the bar at the
     * enemy's x, other kinds 5 pixels further left, and red is used for kinds below 2 and blue
     * otherwise.
     */
    public final void paintHealthBar(Graphics g) {
        switch(kind) {
            default:
                g.setColor(26, 95, 13);
                g.drawRect((offsetX - MapScreen.scrollX) - 5 - 1, (offsetY - MapScreen.scrollY) - 11, 21, 3);
                if(kind < 2)
                    g.setColor(255, 0, 0);
                else
                    g.setColor(0, 0, 255);
                g.fillRect((offsetX - MapScreen.scrollX) - 5, (offsetY - MapScreen.scrollY) - 10, (20 * hp) / maxHp, 2);
                break;

            case 0:
            case 2:
                g.setColor(26, 95, 13);
                g.drawRect((offsetX - MapScreen.scrollX) - 1, (offsetY - MapScreen.scrollY) - 11, 21, 3);
                if(kind < 2)
                    g.setColor(255, 0, 0);
                else
                    g.setColor(0, 0, 255);
                g.fillRect(offsetX - MapScreen.scrollX, (offsetY - MapScreen.scrollY) - 10, (20 * hp) / maxHp, 2);
                break;
        }
        // The number is drawn at 25 to 30 pixels above the enemy, rising one pixel per call. After
        // its sixth draw, hurtY drops below offsetY - 30 and the display ends.
        if(hurtShown) {
            Game.drawNumber(g, lastDamage, offsetX - 5 - MapScreen.scrollX, hurtY - MapScreen.scrollY);
            hurtY--;
            if(hurtY < offsetY - 30) {
                hurtY = offsetY - 25;
                hurtShown = false;
            }
        }
    }

    /**
     * Picks the splat from the death tick: below 2 it draws three pieces, at 2 a single region,
     * and from 3 on another region. All pieces are cut from MapScreen.bloodImage at offsets
     * relative to the enemy's screen position.
     */
    private void drawBlood(Graphics g, int deathState) {
        if(deathState < 2) {
            Game.drawRegion(g, MapScreen.bloodImage, offsetX - MapScreen.scrollX, offsetY - MapScreen.scrollY, 30, 0, 10, 30, 0, 0);
            Game.drawRegion(g, MapScreen.bloodImage, (offsetX - MapScreen.scrollX) - 10, (offsetY - MapScreen.scrollY) + 20, 0, 19, 14, 18, 0, 0);
            Game.drawRegion(g, MapScreen.bloodImage, (offsetX - MapScreen.scrollX) + 10, (offsetY - MapScreen.scrollY) + 20, 14, 22, 13, 35, 1, 0);
        } else
        if(deathState < 3)
            Game.drawRegion(g, MapScreen.bloodImage, offsetX - MapScreen.scrollX, offsetY - MapScreen.scrollY, 0, 7, 30, 12, 0, 0);
        else
            Game.drawRegion(g, MapScreen.bloodImage, offsetX - MapScreen.scrollX, offsetY - MapScreen.scrollY, 0, 0, 29, 7, 0, 0);
    }

    /**
     * Set with alive by spawn and cleared on removal or kill, so it goes false as soon as death
     * starts while alive stays true until the animation ends.
     */
    public boolean active;
    /**
     * Graphics and stat set chosen in the constructor: 0 to 3 load assets here, and onKilled also
     * reacts to 4 and 6.
     */
    public int kind;
    /**
     * 0 or 1, set by spawn; it selects the stat set for kinds 0 and 1 and the 12-animation block
     * in updateFrame.
     */
    public int variant;
    public int expReward;
    /**
     * Item level passed to the hero on a drop.
     */
    public int dropLevel;

    /**
     * 0 idle, 1 wandering, 2 attacking, 3 chasing, 5 dying; updateFrame also accepts 4.
     */
    public int state;

}
