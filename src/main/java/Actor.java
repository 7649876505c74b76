/*
 * Runs each pool shell once per update, by kind: effect shells (slotIndex below 0) only animate;
 * the player reads the keys, moves and counts down its timers; triggers start their zone script;
 * fish swim and meet the player. A fish that overlaps the player is eaten or costs the player a
 * life, depending on its rank against the player's growth stage. Eating updates the shared score,
 * energy, progress and combo statics, and can clear the level through changeState. canActivate
 * must come before onSpawn, because canActivate resets every field that onSpawn then fills from
 * the level record. restart is used instead of the movement code to place zone members along their
 * keyframes while a script runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One shell of GameCanvas's actor pool, and the rules of the game: the player's fish, the fish it
 * eats or flees, the zone-script triggers and the effects. Positions are 8.8 fixed point map
 * pixels.
 *
 * A level record (see GameCanvas.loadLevelHeader) is read here as: byte 2 the type, bytes 4..7 the
 * flags, 8..9 x, 10..11 y, 12 facing right when not 0, 14..21 the spawn rect. A trigger starts the
 * zone script that it is a member of when it comes into view. A fish type's row of mapData holds its speed (0), points (1), growth (2), energy (3)
 * and rank (8).
 */
public final class Actor {
    /*
     * Written by GameCanvas from the config.
     */
    static int scrollUnitX;
    static int scrollUnitY;
    static int viewHeight;
    static int tileUnitX;
    static int tileUnitY;
    static int boundX;
    static int boundY;
    static short[][] rowTable;
    static short[][] levelTable;
    static short[][] tileSpriteIds;
    static short[][] zoneRanges;
    static short[][] mapData;
    static int mapCount;
    static final int mapColumns = 14;
    static byte[] keyOrder;
    static int pendingLevel;
    static boolean tileMapFlag;
    static Actor lastActor;
    static short[] spawnList;
    static boolean[] spawnSet;
    static byte[] tileMap;
    static byte[] dataCache;
    static int bonusLevel;
    static int bonusTarget;

    /*
     * The state that the HUD and the screens read.
     */
    static Actor playerActor;
    static int score;
    static int recordScore;
    static int lives;
    static int energy;
    /**
     * Energy is refilled to this at the start and on each life lost, and eating never raises it
     * above this value.
     */
    static int maxEnergy = 100;
    static int lowEnergyMark = 30;
    static int progress;
    /**
     * The last entry of the level's zoneRanges row, set in startPlayer: progress is capped at it,
     * and reaching it clears any level but the bonus one.
     */
    static int scaleDivisor = 1;
    // The highest rank that each growth stage can eat.
    static final short[] stageRanks = {1, 2, 3, 4};
    // One more than the combo count.
    static int comboChain;
    static boolean showCombo;
    static boolean showCountdown;
    static int bonusCountdown;
    static boolean hudVisible;
    static boolean fading;
    static boolean cameraFrozen;
    static int viewOffsetX;
    static int viewOffsetY;
    static int scrollAccum;
    static int scrollDirection;
    /**
     * Scratch box for the fish in a collision test, kept apart from otherRect so that the player's
     * box does not overwrite it.
     */
    static final short[] sharedRect = new short[4];

    /**
     * Map pixels per update; updatePlayer shifts it into 8.8, giving 1024.
     */
    static final int PLAYER_SPEED = 4;
    static final int COMBO_TICKS = 40;
    static final int HURT_TICKS = 30;
    /**
     * One energy point is lost every 6th tick, so a full 100 points lasts 600 ticks without
     * eating.
     */
    static final int ENERGY_TICKS = 6;
    static final int BONUS_TICKS = 200;
    static final int TRIGGER_TYPE = 40;
    static final int INSTRUCTIONS_TEXT = 105;
    static final int ENDING_TEXT = 106;
    private static final short[] otherRect = new short[4];

    int posX;
    int posY;
    /**
     * Set per kind: -1 for triggers, 50 for the player, 10 plus rank for fish, and 100 for spawned
     * effects.
     */
    int depth;
    /**
     * -1 unless the shell belongs to a zone; restart uses it to pick the member's keyframes, and
     * updateFish skips collisions for members while a zone runs.
     */
    int zoneIndex;
    int actorClass;
    int actorId;
    /**
     * The level record index, or -1 for a shell with no record; update sends a negative value down
     * the animate-only path.
     */
    int slotIndex;
    int growthStage;
    // The player's combo timer: the combo lasts while it is not 0.
    int comboTimer;
    int animStep;
    int animTimer;
    boolean animFinished;
    boolean facingRight;
    /**
     * -1 means the frame was set directly by setFrame, and animate then leaves it alone.
     */
    private int anim;
    private int frame;
    // The player's blinking time after a hit.
    private int hurtTimer;

    /**
     * actorId is left as it is, because canActivate assigns it right after.
     */
    final void reset() {
        posX = 0;
        posY = 0;
        depth = -1;
        zoneIndex = -1;
        actorClass = 0;
        slotIndex = -1;
        growthStage = 0;
        comboTimer = 0;
        facingRight = false;
        anim = -1;
        frame = 0;
        hurtTimer = 0;
        animStep = 0;
        animTimer = 0;
        animFinished = false;
    }

    /**
     * A level actor whose zone script has finished stays away.
     */
    final boolean canActivate(int shellId, int id) {
        // An id of -1 is a shell with no level record, so it skips the flag check.
        if (id >= 0 && (GameCanvas.actorFlagsInt[id] & 0x40) != 0) {
            return false;
        }
        // reset sets slotIndex to -1, so both ids must be stored after it.
        reset();
        actorId = shellId;
        slotIndex = id;
        return true;
    }

    final boolean canDeactivate() {
        return true;
    }

    final void onSpawn() {
        byte[] data = GameCanvas.levelData;
        int record = GameCanvas.actorOffsets[slotIndex];
        actorClass = data[record + 2] & 0xff;
        // The cast sign-extends the 16-bit value before the shift, so 0xFFF0 becomes -16 pixels,
        // or -4096 in 8.8.
        posX = (short) GameCanvas.readBigEndian(data, record + 8, 2) << 8;
        posY = (short) GameCanvas.readBigEndian(data, record + 10, 2) << 8;
        facingRight = data[record + 12] != 0;
        bindTiles(actorClass);
        setAnim(0);
        if (actorClass == 0) {
            startPlayer();
        } else if (actorClass == TRIGGER_TYPE) {
            depth = -1;
        } else {
            // rank reads the type's mapData row, so this branch needs a fish type of 8 or more.
            depth = 10 + rank(actorClass);
        }
    }

    private void startPlayer() {
        playerActor = this;
        depth = 50;
        progress = 0;
        energy = maxEnergy;
        comboChain = 0;
        showCombo = false;
        short[] ranges = zoneRanges[GameCanvas.currentLevel];
        // With ranges {0, 20, 50, 100}, the divisor is 100, and eat grows the stage at 20 and at
        // 50.
        scaleDivisor = ranges[ranges.length - 1];
        GameCanvas.computeBarSizes();
        showCountdown = GameCanvas.currentLevel == bonusLevel;
        bonusCountdown = BONUS_TICKS;
    }

    /**
     * slotIndex is tested first, so an effect shell never takes the player, trigger or fish paths,
     * whatever its type.
     */
    final void update() {
        if (slotIndex < 0) {
            animate();
        } else if (this == playerActor) {
            updatePlayer();
        } else if (actorClass == TRIGGER_TYPE) {
            int zone = GameCanvas.findZoneOfActor(slotIndex);
            // A trigger fires only during play (state 10), when nothing is paused, no zone is
            // running and it belongs to a zone.
            if (GameCanvas.gameState == 10 && !GameCanvas.paused && GameCanvas.currentZone < 0 && zone >= 0) {
                startZone(zone, slotIndex);
            }
        } else if (isInventoryItem(actorClass)) {
            updateFish();
        }
    }

    private void updatePlayer() {
        animate();
        // Animation keeps running in other states and while paused; movement and the timers only
        // run during play.
        if (GameCanvas.gameState != 10 || GameCanvas.paused) {
            return;
        }
        if (GameCanvas.currentLevel == 0 && !GameCanvas.gameOverDone) {
            hudVisible = true;
            GameCanvas.wrapMessage(GameCanvas.configStrings[INSTRUCTIONS_TEXT]);
            GameCanvas.changeState(16);
            return;
        }
        // Left is tested before right and up before down, so when both keys of a pair are held,
        // left or up wins.
        int step = PLAYER_SPEED << 8;
        if (GameCanvas.isKeyDown(4)) {
            posX -= step;
            facingRight = false;
        } else if (GameCanvas.isKeyDown(8)) {
            posX += step;
            facingRight = true;
        }
        if (GameCanvas.isKeyDown(1)) {
            posY -= step;
        } else if (GameCanvas.isKeyDown(2)) {
            posY += step;
        }
        // Clamped to map 0's pixel size in 8.8, whichever level is loaded.
        posX = clamp(posX, 0, GameCanvas.mapPixelWidths[0] << 8);
        posY = clamp(posY, 0, GameCanvas.mapPixelHeights[0] << 8);
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        // The timer is only decremented while it is above 0, so the combo resets exactly once, on
        // the tick it reaches 0.
        if (comboTimer > 0 && --comboTimer == 0) {
            comboChain = 0;
            showCombo = false;
        }
        if (showCountdown && --bonusCountdown <= 0) {
            // The bonus level's time is up: its zone script ends it.
            showCountdown = false;
            startZone(0, GameCanvas.zoneActorIds[0][0]);
            return;
        }
        // Reaching 0 calls loseLife, which refills energy, so the next loss comes one full bar
        // later.
        if (GameCanvas.tickCounter % ENERGY_TICKS == 0 && --energy <= 0) {
            loseLife();
        }
    }

    private void updateFish() {
        // Fish types start at 8, so a fish's mapData row is its type minus 8; the speed is in
        // pixels per update.
        int speed = mapData[actorClass - 8][0] << 8;
        posX += facingRight ? speed : -speed;
        animate();
        int x = posX >> 8;
        if (GameCanvas.inMenuLevel) {
            // The menu's fish swim across the screen and come back on the other side.
            if (x > 280) {
                posX = -40 << 8;
            } else if (x < -40) {
                posX = 280 << 8;
            }
            return;
        }
        int y = posY >> 8;
        // The window is the 240 by 320 view plus a 64 pixel margin: for example, cameraX + 240 +
        // 64 gives the 304.
        if (x < GameCanvas.cameraX - 64 || x > GameCanvas.cameraX + 304 || y < GameCanvas.cameraY - 64
                || y > GameCanvas.cameraY + 384) {
            if ((GameCanvas.actorFlagsInt[slotIndex] & 0x10) != 0) {
                // An always-active fish turns back instead of leaving.
                facingRight = x < GameCanvas.cameraX;
            } else {
                GameCanvas.deactivateActor(actorId);
            }
            return;
        }
        Actor player = playerActor;
        // && binds tighter than ||, so a zone member is skipped only while some zone is running.
        if (GameCanvas.gameState != 10 || GameCanvas.paused || player == null || zoneIndex >= 0 && GameCanvas.currentZone >= 0) {
            return;
        }
        if (overlaps(box(this, sharedRect), box(player, otherRect))) {
            // A fish of equal rank is edible; a bigger fish only hurts while the player is not
            // blinking, which gives HURT_TICKS of grace after each hit.
            if (rank(actorClass) <= stageRanks[player.growthStage]) {
                player.eat(this);
            } else if (player.hurtTimer == 0) {
                player.loseLife();
            }
        }
    }

    private void eat(Actor fish) {
        short[] row = mapData[fish.actorClass - 8];
        if (comboTimer > 0) {
            comboChain++;
            GameCanvas.restartComboOpening();
        } else {
            comboChain = 1;
        }
        comboTimer = COMBO_TICKS;
        showCombo = true;
        // The multiplier is max(1, chain - 1): the first and second fish of a combo score x1, and
        // the third scores x2, the fourth x3.
        score += row[1] * Math.max(1, comboChain - 1);
        GameCanvas.addInventory(fish.actorClass);
        energy = Math.min(maxEnergy, energy + row[3]);
        progress = Math.min(scaleDivisor, progress + row[2]);
        short[] ranges = zoneRanges[GameCanvas.currentLevel];
        // With ranges {0, 20, 50, 100} and progress 55 at stage 0, the loop runs twice, to stage
        // 2, and stops there, since the bound is length - 2 = 2.
        while (growthStage < ranges.length - 2 && progress >= ranges[growthStage + 1]) {
            growthStage++;
            setAnim(growthStage);
        }
        fish.putAway();
        // Eating a boss always clears the level; otherwise full progress clears it, except on the
        // bonus level, which ends through its countdown.
        if (isBoss(fish.actorClass) || GameCanvas.currentLevel != bonusLevel && progress >= scaleDivisor) {
            if (score > recordScore) {
                recordScore = score;
            }
            GameCanvas.changeState(32);
        }
    }

    /**
     * Frees the shell; a level actor goes dormant, so that it does not come back.
     */
    private void putAway() {
        if (slotIndex >= 0) {
            GameCanvas.actorFlagsInt[slotIndex] |= 0x400;
        }
        GameCanvas.deactivateActor(actorId);
    }

    private void loseLife() {
        lives--;
        hurtTimer = HURT_TICKS;
        energy = maxEnergy;
        comboTimer = 0;
        comboChain = 0;
        // Lives are held at 0; the name entry (53) is chosen only when the score beats bestScore,
        // and the fail screen (37) otherwise.
        if (lives <= 0) {
            lives = 0;
            GameCanvas.changeState(score > GameCanvas.bestScore ? 53 : 37);
        }
    }

    /**
     * Pausing stops the player, fish and trigger logic while the zone script runs.
     */
    private static void startZone(int zone, int pending) {
        GameCanvas.currentZone = zone;
        GameCanvas.pendingActor = pending;
        GameCanvas.paused = true;
    }

    /**
     * Places a zone member for the script's current step, between the keyframes around it. A
     * keyframe's byte 0 is the step it is reached at; flag 4 on the last one removes the member.
     */
    final void restart() {
        byte[] keys = GameCanvas.zoneKeyframes[GameCanvas.currentZone][zoneIndex];
        int step = GameCanvas.zoneStep;
        int count = keys.length / 8;
        int k = 0;
        // Finds the last keyframe whose step is at or below the current step; the first one is
        // used when none is.
        while (k + 1 < count && (keys[(k + 1) * 8] & 0xff) <= step) {
            k++;
        }
        int at = k * 8;
        int x = GameCanvas.packShort(keys[at + 3], keys[at + 4]);
        int y = GameCanvas.packShort(keys[at + 5], keys[at + 6]);
        if (k + 1 < count) {
            int next = at + 8;
            int from = keys[at] & 0xff;
            int span = (keys[next] & 0xff) - from;
            // With x 100 at step 10, x 200 at step 20 and a current step of 15, this gives 100 +
            // 100 * 5 / 10 = 150; integer division truncates.
            x += (GameCanvas.packShort(keys[next + 3], keys[next + 4]) - x) * (step - from) / span;
            y += (GameCanvas.packShort(keys[next + 5], keys[next + 6]) - y) * (step - from) / span;
        } else if ((keys[at + 7] & 4) != 0) {
            putAway();
            return;
        }
        posX = x << 8;
        posY = y << 8;
        facingRight = (keys[at + 7] & 1) != 0;
        setFrame(keys[at + 1] & 0xff);
    }

    final void render(Graphics graphics) {
        // Bit 1 of the countdown hides the player for two ticks and shows it for two: 30 is
        // hidden, 29 and 28 are shown, 27 and 26 are hidden.
        if (this == playerActor && (hurtTimer & 2) != 0) {
            return;
        }
        GameCanvas.actorTemplates[actorClass].drawSprite(0, frame, (posX >> 8) - GameCanvas.cameraX, (posY >> 8) - GameCanvas.cameraY,
                facingRight, false);
        if (this == playerActor && GameCanvas.gameState == 16 && hudVisible) {
            drawMessage(120);
        }
    }

    final void setAnim(int n) {
        anim = n;
        animStep = 0;
        animTimer = 0;
        animFinished = false;
        Sprite sprite = GameCanvas.actorTemplates[actorClass];
        // A missing or empty group keeps the previous frame.
        if (n < sprite.groupLengths.length && sprite.groupLengths[n] > 0) {
            frame = sprite.groupFrames[n][0] & 0xff;
        }
    }

    /**
     * A group holds (frame, ticks) pairs; bit 0 of its parameter makes it loop.
     */
    final void animate() {
        Sprite sprite = GameCanvas.actorTemplates[actorClass];
        if (anim < 0 || anim >= sprite.groupLengths.length || sprite.groupLengths[anim] <= 0) {
            return;
        }
        byte[] group = sprite.groupFrames[anim];
        // Each step lasts its ticks value; at the end, a looping group starts again, and any other
        // group holds its last frame and sets animFinished.
        if (++animTimer >= group[animStep * 2 + 1]) {
            animTimer = 0;
            if (animStep + 1 < sprite.groupLengths[anim]) {
                animStep++;
            } else if ((sprite.groupParams[anim] & 1) != 0) {
                animStep = 0;
            } else {
                animFinished = true;
            }
        }
        frame = group[animStep * 2] & 0xff;
    }

    final void setFrame(int f) {
        anim = -1;
        frame = f;
    }

    static Actor spawnActor(int type, int group, int x, int y, boolean right) {
        // activateActor may return null when no shell is free; the caller then gets null.
        Actor actor = GameCanvas.activateActor(-1, false);
        if (actor != null) {
            actor.actorClass = type;
            actor.posX = x << 8;
            actor.posY = y << 8;
            actor.facingRight = right;
            actor.depth = 100;
            bindTiles(type);
            actor.setAnim(group);
        }
        return actor;
    }

    private static void bindTiles(int type) {
        GameCanvas.actorTemplates[type].tileSet = GameCanvas.gliTiles[type];
    }

    private static int rank(int type) {
        return mapData[type - 8][8];
    }

    private static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    /**
     * The actor's box in map pixels, {left, top, right, bottom}, mirrored with the sprite. The
     * player's box grows with its stage.
     */
    private static short[] box(Actor actor, short[] rect) {
        short[] boxes = GameCanvas.actorTemplates[actor.actorClass].boxes;
        // Four shorts per stage; a stage past the last box uses the last one.
        int at = Math.min(actor.growthStage, boxes.length / 4 - 1) * 4;
        int x = actor.posX >> 8;
        int y = actor.posY >> 8;
        // Mirroring swaps and negates the x offsets: with offsets -10 and 12 at x 100, the box
        // spans 90 to 112 facing left and 88 to 110 facing right.
        rect[0] = (short) (actor.facingRight ? x - boxes[at + 2] : x + boxes[at]);
        rect[2] = (short) (actor.facingRight ? x - boxes[at] : x + boxes[at + 2]);
        rect[1] = (short) (y + boxes[at + 1]);
        rect[3] = (short) (y + boxes[at + 3]);
        return rect;
    }

    private static boolean overlaps(short[] a, short[] b) {
        // The comparisons are strict, so boxes that only touch at an edge do not overlap.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /**
     * Parses config rows of comma-separated numbers.
     */
    static short[][] loadMatrix(int first, int rows) {
        short[][] matrix = new short[rows][];
        for (int r = 0; r < rows; r++) {
            String text = GameCanvas.configStrings[first + r];
            int count = 1;
            // Fields are commas plus one, so "3, -2,70" gives three values, and trim drops the
            // spaces.
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == ',') {
                    count++;
                }
            }
            matrix[r] = new short[count];
            int start = 0;
            for (int c = 0; c < count; c++) {
                int end = text.indexOf(',', start);
                if (end < 0) {
                    end = text.length();
                }
                // A blank field makes parseInt throw NumberFormatException; the short cast keeps
                // only the low 16 bits of a larger value.
                matrix[r][c] = (short) Integer.parseInt(text.substring(start, end).trim());
                start = end + 1;
            }
        }
        return matrix;
    }

    /**
     * A type whose template is not meant for the current level.
     */
    static boolean isLocked(int type) {
        // One mask bit per level, using a long shift, so up to 64 levels; an out-of-range type
        // also counts as locked.
        return type < 0 || type >= GameCanvas.templateCount || (Sprite.levelMasks[type] & 1L << GameCanvas.currentLevel) == 0L;
    }

    static boolean isInventoryItem(int type) {
        return type >= 8 && type <= 36;
    }

    /**
     * The bosses.
     */
    static boolean isBoss(int type) {
        return type >= 33 && type <= 36;
    }

    /**
     * Scales the colour of each pixel to amount percent, keeping its alpha.
     */
    static Image recolor(int[] pixels, int width, int height, int amount) {
        // The array is changed in place; at an amount of 50, a channel of 200 becomes 100.
        for (int i = 0; i < width * height; i++) {
            int p = pixels[i];
            int r = (p >> 16 & 0xff) * amount / 100;
            int g = (p >> 8 & 0xff) * amount / 100;
            int b = (p & 0xff) * amount / 100;
            pixels[i] = p & 0xff000000 | r << 16 | g << 8 | b;
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    static void drawOverlay() {
        Graphics graphics = GameCanvas.screen;
        // Black bars 30 pixels high across the top and bottom of the 240 by 320 screen.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 30);
        graphics.fillRect(0, 290, 240, 30);
    }

    private static void drawMessage(int y) {
        Graphics graphics = GameCanvas.screen;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0x103050);
        graphics.fillRect(10, y - 10, 220, 110);
        GameCanvas.drawWrappedText(GameCanvas.wrappedLines[GameCanvas.messagePage], 0, 120, y, 1, 0, 0, true, 0, 0, false);
    }

    static void startEnding() {
        hudVisible = true;
        GameCanvas.wrapMessage(GameCanvas.configStrings[ENDING_TEXT]);
    }

    /**
     * The ending: the last level goes on behind the closing words and the final score.
     */
    static void drawEnding() {
        // Actors are updated on each call, so the level keeps moving behind the text.
        GameCanvas.updateActors();
        GameCanvas.paintGame(GameCanvas.screen);
        drawMessage(100);
        GameCanvas.drawNumber(GameCanvas.digitImage, score, 120, 230, 1, 2, GameCanvas.screen);
    }
}
