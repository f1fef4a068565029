package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite played through AnimationData: a map object (the player among them), a battle unit or
 * an effect. Map object i is read from its record in the scene data (SpriteDrawer.sceneData at
 * spriteOffsets[i]) and runs script i. Record, big-endian, offsets from its start:
 * <pre>
 *  0 u16 record size - 6 (16)
 *  2 s8  block: 0 plain, 2 keeps its record place after a battle, 17 gone once used (flag 16)
 *  3 s8  trigger: -1 none, 0 confirm while facing it, 1 touch, 2 entering the map
 *  4 s16 animation id (in the scene's preload list)
 *  6 s16 x, 8 s16 y: world pixels of the feet
 * 10 s8  facing: 0 down, 1 up, 2 left, 3 right
 * 11 u8  start flags: 8 passable, 16 hidden, 128 no script
 * 12 s8  moveMode: 0 still, 1 walked by the keys (the player), 2 as 1, updated twice at speed 2
 * 13 s8  speed, pixels per update
 * 14 s16 x4 bounds: x, y, height, width (spriteRects)
 * </pre>
 * A map sprite plays action 0..3 standing and 4..7 walking, by facing. Its collision box is the
 * frame's anchors (left, top, right, bottom from the feet), at most one 16 px tile each way.
 */
public final class Actor {

    /** The object the direction keys walk. */
    public static Actor player;

    // down, up, left, right
    private static final int[] KEYS = {2056, 260, 513, 1026};
    /**
     * These are indexed by facing in the order of KEYS. A step moves speed pixels along one axis
     * only.
     */
    private static final int[] DX = {0, 0, -1, 1};
    private static final int[] DY = {1, -1, 0, 0};
    /** Walking updates on a map with a level range before a random battle. */
    private static final int ENCOUNTER_STEPS = 200;

    /** Slot in SpriteDrawer.actors; -1 marks an unused pool slot. */
    public int poolIndex;
    /** Map object index (its script slot), or the battle slot BattleScreen gives. */
    public int id;
    /** World pixels of the feet on the map, screen pixels in battle. */
    public int x, y;
    /** Ground y of a map object, used for the camera and the iso sort; moves keep it equal to y. */
    public int groundY;
    public int centerX, centerY, depth, sortX, sortY, scale = 1;
    /** Object type (record block) and facing (restored after a battle). */
    public int objectType, facing, moveMode, animationId;
    public short[] bounds = new short[4];
    public AnimationData animation;
    public Image[] partImages;
    public boolean finished;
    public Stats stats;
    /** The object whose script the player started last (script op 22 marks it defeated). */
    public Actor lastTriggered;

    private int state, trigger, speed;
    private boolean loop, onMap;
    private Actor touched;
    // frame, action, step, tick: AnimationData.advance state
    private final int[] anim = new int[4];

    /** Builds map object i from its scene record; facing, flags and place as the record says. */
    public void init(int i) {
        byte[] d = SpriteDrawer.sceneData;
        int o = SpriteDrawer.spriteOffsets[i];
        reset();
        poolIndex = id = i;
        onMap = true;
        objectType = d[o + 2];
        trigger = d[o + 3];
        setAnimation(s16(d, o + 4));
        x = s16(d, o + 6);
        y = groundY = s16(d, o + 8);
        facing = d[o + 10];
        state = d[o + 11] & 0xff;
        moveMode = d[o + 12];
        speed = d[o + 13];
        for (int k = 0; k < 4; k++) {
            bounds[k] = SpriteDrawer.spriteRects[i * 4 + k];
        }
        setAction(facing, true);
        // A gone-once-used object that was already used starts hidden, so it does not come back
        // when the map is rebuilt.
        if (objectType == 17 && SpriteDrawer.objectLifes[i] != 0) {
            state |= 16;
        }
        // Any object that moves becomes the player and replaces one set before.
        if (moveMode != 0) {
            // Random encounters need a level range set again on every map entry (script op 23).
            player = lastTriggered = this;
            SpriteDrawer.levelRange = null;
        }
    }

    /** Sets up a pool or free sprite playing action param of animation animationId. */
    public Actor init(int poolIndex, int animationId, int param) {
        reset();
        this.poolIndex = id = poolIndex;
        setAnimation(animationId);
        setAction(param, true);
        return this;
    }

    /** Makes the sprite live and visible. */
    public void activate() {
        // 80 is 16 | 64, so this clears used and removed and leaves the other flags as they were.
        state &= ~80;
    }

    /** Empties the slot; the caller sets partImages and poolIndex. */
    public void reset() {
        state = objectType = 0;
        animation = null;
        finished = onMap = false;
        lastTriggered = touched = null;
        stats = null;
    }

    /** Flags: 4 inactive (no turn), 8 passable, 16 used (hidden), 64 removed, 128 no script. */
    public void setFlag(int mask, boolean on) {
        state = on ? state | mask : state & ~mask;
        // A defeated enemy stays defeated when the map is rebuilt after a battle.
        if (objectType == 17 && (mask & 16) != 0) {
            SpriteDrawer.objectLifes[id] = on ? 1 : 0;
        }
    }

    public boolean hasFlag(int mask) {
        return (state & mask) != 0;
    }

    /** Plays sequence action from its start; finished is set when it ends (each loop ends it). */
    public void setAction(int action, boolean loop) {
        // The sequence restarts at the frame of its step 0.
        anim[0] = animation.getFrameIndex(action, 0);
        anim[1] = action;
        anim[2] = anim[3] = 0;
        this.loop = loop;
        finished = false;
    }

    public int getAction() {
        return anim[1];
    }

    /** Advances the animation one tick. */
    public void animate() {
        // advance returns true when the sequence ends. finished then stays set until the next
        // setAction.
        if (animation != null && animation.advance(anim, loop)) {
            finished = true;
        }
    }

    /** Per-frame tick: animation, and for map objects the entry trigger and the player's walk. */
    public void update() {
        animate();
        depth = y;
        // Pool and battle sprites and inactive map objects only animate, though depth still
        // follows y.
        if (!onMap || hasFlag(4)) {
            return;
        }
        sortX = centerX = x;
        sortY = groundY;
        // The centre is one 16 px tile above the feet.
        centerY = groundY - 16;
        // The entry trigger waits while another script runs. It fires once, because -1 stops it
        // starting again.
        if (trigger == 2 && !SpriteDrawer.scriptRunning) {
            trigger = -1;
            start(this);
        }
        if (this == player) {
            walk();
        }
    }

    /** Draws at the position minus the camera; hidden objects are skipped. */
    public void draw(Graphics g) {
        if (!hasFlag(16)) {
            drawAt(g, x - SpriteDrawer.cameraX, y - SpriteDrawer.cameraY, false, false);
        }
    }

    public void drawAt(Graphics g, int x, int y, boolean mirror, boolean flip) {
        if (animation != null && (animation.version & 1) == 0) {
            animation.draw(g, partImages, x, y, anim[0], mirror, flip);
        }
    }

    public int getSpeed() {
        return speed;
    }

    /** Sets pixels per update; with limit the speed stays at least 1. */
    public void setSpeed(int speed, boolean limit) {
        this.speed = limit && speed < 1 ? 1 : speed;
    }

    /** Script op 8 on this object: plays action n once, then lets the script go on. */
    public void performCommand(int n) {
        // The first tick starts the action once. Later ticks wait for it to end, then return to
        // standing (action = facing) and release the script.
        if (SpriteDrawer.commandFirstTick) {
            SpriteDrawer.commandFirstTick = false;
            setAction(n, false);
        } else if (finished) {
            setAction(facing, true);
            SpriteDrawer.advanceCommand();
        }
    }

    private void setAnimation(int aid) {
        animationId = aid;
        animation = SpriteDrawer.animations[aid];
        partImages = new Image[animation.partIndices.length];
        for (int k = 0; k < partImages.length; k++) {
            partImages[k] = SpriteDrawer.animImages[animation.partIndices[k]];
        }
    }

    // Keys walk the player; confirm talks to the object in front, touching runs touch scripts.
    private void walk() {
        if (SpriteDrawer.scriptRunning || SpriteDrawer.mainMenuOpen || SpriteDrawer.taskScreenOpen
                || SpriteDrawer.getInstance().fadingIn) {
            return;
        }
        if (SpriteDrawer.encounterPending) {
            encounter();
            return;
        }
        if (SpriteDrawer.isPressed(144)) {
            // The probe is 8 px past the feet in the facing direction, and only confirm-triggered
            // objects start from it.
            Actor o = hit(x + DX[facing] * 8, y + DY[facing] * 8);
            if (o != null && o.trigger == 0) {
                start(o);
                return;
            }
        }
        // Keys are tested right, left, up, down. The first one held wins, so a diagonal press
        // walks along x.
        int d = 3;
        while (d >= 0 && !SpriteDrawer.isHeld(KEYS[d])) {
            d--;
        }
        if (d < 0) {
            // Clearing touched lets the same touch object trigger again once the player has
            // stopped.
            touched = null;
            if (getAction() != facing) {
                setAction(facing, true);
            }
            return;
        }
        facing = d;
        // Facing and place survive a battle (SpriteDrawer.initGame restores them).
        SpriteDrawer.objectTimers[id] = d;
        // The action is changed only when it differs, because restarting it every tick would
        // freeze the walk on its first frame.
        if (getAction() != 4 + d) {
            setAction(4 + d, true);
        }
        int nx = x + DX[d] * speed;
        int ny = y + DY[d] * speed;
        Actor o = hit(nx, ny);
        // A passable object does not stop the step, but its touch script still runs below.
        if ((o == null || o.hasFlag(8)) && !blocked(nx, ny)) {
            x = nx;
            y = groundY = ny;
            // Wind walk (speed raised by 8) meets no enemies.
            if (SpriteDrawer.levelRange != null && speed < 8
                    && ++SpriteDrawer.encounterSteps > ENCOUNTER_STEPS) {
                // This is set on the 201st counted step. The next walk call starts the battle
                // before any key is read.
                SpriteDrawer.encounterPending = true;
            }
        }
        // A touch script fires once per contact, only when the object is not the one touched on
        // the last update.
        if (o != null && o != touched && o.trigger == 1) {
            start(o);
        }
        touched = o;
    }

    private static void start(Actor o) {
        // Objects with flag 128 never run a script and never become lastTriggered.
        if (!o.hasFlag(128)) {
            if (player != null) {
                player.lastTriggered = o;
            }
            SpriteDrawer.startScript(o.id);
        }
    }

    // Starts a random battle the way script op 22 does in random mode.
    private static void encounter() {
        int n = SpriteDrawer.objectCount;
        // Every map object's position is copied into fresh arrays before the scene change.
        SpriteDrawer.pendingPlayerX = SpriteDrawer.pendingPlayerY = -1;
        SpriteDrawer.savedActorX = new int[n];
        SpriteDrawer.savedActorY = new int[n];
        for (int i = 0; i < n; i++) {
            SpriteDrawer.savedActorX[i] = SpriteDrawer.actors[i].x;
            SpriteDrawer.savedActorY[i] = SpriteDrawer.actors[i].y;
        }
        SpriteDrawer.battleBackground = 0;
        SpriteDrawer.battleMode = 0;
        // Scene 29 is the battle.
        SpriteDrawer.getInstance().startScene(29, 7, null);
    }

    // Anchor k of the current frame: 0 left, 1 top, 2 right, 3 bottom, from the feet.
    private int box(int k) {
        return animation.getAnchor(anim[0], k, false);
    }

    // True if a corner of the box at (nx, ny) is off the map or on a layer-3 cell other than 0.
    private boolean blocked(int nx, int ny) {
        for (int k = 0; k < 4; k++) {
            // Bit 0 of k picks the left or right edge, and k < 2 picks the top edge. Right and
            // bottom are exclusive, so a box from -6 to 6 at nx 100 tests px 94 and 105.
            int px = nx + ((k & 1) == 0 ? box(0) : box(2) - 1);
            int py = ny + (k < 2 ? box(1) : box(3) - 1);
            // Corners off the map block, so the box never leaves the map.
            if (px < 0 || py < 0 || px >= SpriteDrawer.mapPixelWidth
                    || py >= SpriteDrawer.mapPixelHeight
                    || SpriteDrawer.getTileAt(px, py, 3, SpriteDrawer.smallMap, false) >= 0) {
                return true;
            }
        }
        return false;
    }

    // The first other shown map object whose box meets this box placed at (nx, ny).
    private Actor hit(int nx, int ny) {
        for (int i = 0; i < SpriteDrawer.objectCount; i++) {
            Actor o = SpriteDrawer.actors[i];
            // Hidden objects and pool sprites never collide. Each width is the box's right minus
            // its left.
            if (o != this && o.onMap && !o.hasFlag(16) && RectUtil.intersects(
                    nx + box(0), ny + box(1), box(2) - box(0), box(3) - box(1),
                    o.x + o.box(0), o.y + o.box(1), o.box(2) - o.box(0), o.box(3) - o.box(1))) {
                return o;
            }
        }
        return null;
    }

    private static int s16(byte[] d, int o) {
        // The short cast sign-extends the result, and the low byte is masked so it stays unsigned.
        return (short) (d[o] << 8 | d[o + 1] & 0xff);
    }
}
