
/*
 * Runs a tile-based puzzle game on a 128 by 160 screen as a state machine keyed by screenState.
 * update() maps raw key bits to small key codes and calls the current state's update step, and
 * render() paints the same state, so each state has an update half and a paint half. The public
 * level hooks (readLevelHeader, initTiles, readTileCode, createMap, setTile, readObject) build
 * tileGrid, objectGrid and the shared UnitSet, and prepareLevel then settles units and camera over
 * two updates. During play, moveObjects turns each unit's animation motion into half-tile steps,
 * updatePlayerMove picks the player's next animation, and units created in a frame are spawned
 * only after the movement loop. Drawing is incremental: layoutObject keeps old and new bounds per
 * animation row, and drawObjects repaints the tile layer under dirty units before redrawing them;
 * progress is saved as a 62-byte record.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Extends GameEngine with the game's screen states, key mapping, unit movement rules, dirty-region
 * drawing, sound control and the public hooks that fill the level grids. A single instance is
 * stored in self so the static helpers, and other classes, can reach its instance methods and
 * fields.
 */
public final class PuzzleGame extends GameEngine
{
    /**
     * Which screen update() and render() run: 0 splash and loading, 1 menus, 2 gameplay, 3 paged
     * text, 4 panel transition, 6 ending, 7 blank while paused, 8 a full-screen message, and 9 the
     * exit message that leads to state 3.
     */
    public static int screenState;
    /**
     * Sub-step of the flow around levels: 0 makes the next gameplay update switch to the ending
     * screen, whose update then either starts the final text (1) or sets -1 and hands back to
     * gameplay.
     */
    public static int subState = 0;
    public static boolean playerCaught = false;
    public static boolean hasSleepers = true;
    public static boolean controlsLocked = false;
    public static boolean allHeartsTaken = false;
    public static boolean chestTaken = false;
    public static int heartsLeft = 0;
    public static int shotHeartsLeft = 0;
    public static int heartCount = 0;
    public static int level = 1;
    public static boolean levelStarting = false;
    public static boolean inLevel = false;
    public static int pushedUnit = 0;
    public static int powerA = 0;
    public static int powerB = 0;
    public static int powerAHearts = 0;
    public static int powerBHearts = 0;
    public static int shotsLeft = 0;
    public static int playerX;
    public static int playerY;
    public static boolean arrivalShown = false;
    public static int arrivalX = 0;
    public static int arrivalY = 0;
    public static boolean exitKeyPressed = false;
    /**
     * Animation slot of the player unit; spawnUnitAt sets it when a kind-16 unit is added, and
     * moveObjects, updatePlayerMove and handleFire address the player through it.
     */
    public static int playerRow = 48;
    public static int tileWidth;
    public static int tileHeight;
    public static int mapCols;
    public static int mapRows;
    public Camera camera;
    /**
     * Tile code per full tile, indexed [column][row] and copied from tileCodes by setTile: code 2
     * halves the animation speed of kinds 1, 3 and 16, and codes 3 and 4 are the cells power 1
     * accepts.
     */
    public static int[][] tileGrid;
    /**
     * Unit ids on the half-tile grid, indexed [column][row] with twice the tile counts: setTile
     * clears a cell to 0, one unit stores its id, and a second unit in the same cell turns it into
     * -999.
     */
    public static int[][] objectGrid;
    public Sprite[] powerASprites;
    public Sprite[] powerBSprites;
    public Sprite[] arrowSprites;
    public Sprite[] blockSprites;
    public Sprite[] sleeperSprites;
    public Sprite[] bridgeSprites;
    public Sprite[] shotSprites;
    public Sprite[] slidingBlockSprites;
    public Sprite[] blockerSprites;
    public Sprite[] emptySprites;
    public Sprite[] pitSprites;
    public Sprite[] enemyShotSprites;
    public Sprite[] exitSprites;
    public Sprite[] bombSprites;
    public Sprite[] chestSprites;
    public Sprite[] shotHeartSprites;
    public Sprite[] shooterSprites;
    public Sprite[] guardSprites;
    public Sprite[] heartSprites;
    public Sprite[] chaserSprites;
    public Sprite[] playerSprites;
    public Sprite[] rockSprites;
    public Sprite[] gazerSprites;
    public Sprite[] textSheet;
    public Sprite[] uiSheet;
    public Sprite[] overlaySprites;
    public Sprite[] backdrop;
    public Sprite[] frameImage;
    public Sprite[] titleSprites;
    public int moveDirection = 0;
    public static int playerAnim = 0;
    public int lastPlayerAnim = 0;
    public int frameDelta;
    public static UnitSet board;
    public static DialogController menu;
    public static PuzzleGame self;
    /**
     * Number of fractional bits in the fixed-point values used below: 8, so 1.0 is 256.
     */
    public static int fixedShift = 8;
    /**
     * Best completion time in seconds per level, indexed by level - 1; 19999 marks a level with no
     * recorded time, and loadProgress opens one level past the last real entry.
     */
    public short[] bestTimes = new short[30];
    public int elapsedMs = 0;
    public int elapsedSec = 0;
    public static int levelsUnlocked = 1;
    public static boolean showingResults = false;
    public static MIDlet midlet;
    public static int savedState = -1;
    public static boolean ended = false;
    public static boolean suppressSound = false;
    public int pauseDepth = 0;
    public static boolean cheatEnabled = false;
    public static boolean newBest = false;
    public static int levelInWorld;
    public static int levelLoadStep = 0;
    /**
     * Resource id of each level, indexed by level - 1; the 30 entries form six groups of five,
     * matching the world and stage numbers shown in titles and the HUD.
     */
    public static int[] levelIds = {
        21504, 21505, 21506, 21507, 21508,
        22528, 22529, 22530, 22531, 22532,
        23552, 23553, 23554, 23555, 23556,
        24576, 24577, 24578, 24579, 24580,
        25600, 25601, 25602, 25603, 25604,
        26624, 26625, 26626, 26627, 26628};
    /**
     * Per-row guard so layoutObject measures each unit at most once between calls to
     * clearLayoutFlags; sized for 48 animation rows.
     */
    public boolean[] objectDone = new boolean[48];
    public boolean playerMoved = false;
    /**
     * Filled from the player's animation state while a shooting animation plays; a nonzero first
     * entry is what releases the pending shot in moveObjects.
     */
    public short[] fireRect = new short[5];
    public int shotDir = 0;
    public int shotX = 0;
    public int shotY = 0;
    public boolean shotQueued = false;
    public int lastState = -1;
    public static int heldKey = 0;
    public static int pressedKey = 0;
    public static int releasedKey = 0;
    public static boolean playerBusy = false;
    public static boolean firePressed = false;
    public static int facing = 0;
    public boolean placementQueued = false;
    public boolean placementFlag = false;
    public int placementX = 0;
    public int placementY = 0;
    public int placementKind = 0;
    public static boolean shotReady = true;
    public static boolean guardGoingDown = false;
    /**
     * Wall-clock time of the previous gameplay update, used to run the level timer on real
     * milliseconds.
     */
    public static long lastTick = 0L;
    public int statusBarY = -1;
    public int powerAOffsetX = 0;
    public int powerAOffsetY = 0;
    public int powerBOffsetX = 0;
    public int powerBOffsetY = 0;
    public static boolean hudDirty = true;
    public static int revealTime = 0;
    public static int charsDrawn = 0;
    public static int revealedChars = 0;
    public static boolean fastForward = false;
    public int[] textBounds = new int[4];
    public int fontHeight = -1;
    public boolean saveFailed = false;
    public static String moreGamesUrl;
    public boolean stringsLoaded = false;
    public int cameraX;
    public int cameraY;
    public static boolean exiting = false;
    public static boolean forceRedraw = false;
    public static short[] scrollBounds = new short[5];
    /**
     * Panel bounds from the previous closing-transition frame, compared with the new ones so that
     * strips the panel has left can be cleared.
     */
    public static int[] scrollPrevBounds = new int[4];
    public static int animTimer = 0;
    public static int subStep = 0;
    public static String message;
    public static String titleText;
    public static String remainingText;
    public int textX = 0;
    public int textOffset = 0;
    public int[] textBoundsCache;
    private static boolean loadDone;
    public static int phase = 0;
    private Image splashImage;
    private int splashTimer;
    private int loadPercent;
    private boolean splashDrawn;
    private Sprite[] splashSprites;
    private boolean sliderReady;
    private Sprite[] logoSprites;
    private boolean transitionDone;
    private int splashW;
    private int splashH;
    private int splashX;
    private int splashY;
    private int[] logoBounds = new int[4];
    private short[] logoLayout = new short[10];
    /**
     * 100 in fixed point (25600); dividing a percentage shifted left by 16 bits by it gives a
     * fraction from 0 to 256.
     */
    public static final int scaledFull = 100 << fixedShift;
    private boolean loadingShown = false;
    public boolean pushFlag = false;
    /**
     * Enemy shots requested during a frame, at most 8, kept as pixel position and direction until
     * fireEnemyShots spawns them after the unit loop.
     */
    public int[] enemyShotXs = new int[8];
    public int[] enemyShotYs = new int[8];
    public int[] enemyShotDirs = new int[8];
    public int enemyShotCount = 0;
    public int tileSet;
    public int[] tileCodes;
    public static int viewHeight;
    public static int viewWidth;
    public static int[] overlayBounds = new int[4];
    private int sliderMax;
    private int sliderValue;
    public boolean sliderActive;
    private int sliderTrackFrame;
    private int sliderKnobFrame;
    public int sliderOffset;
    public int[] sliderBounds = new int[4];
    public short[] sliderTrack = new short[5];
    public int[] sliderKnobBounds = new int[5];
    public short[] sliderLayout;
    public int sliderPos;
    private int[] savedClip = new int[4];
    public static int scrollAccum = 0;
    /**
     * scrollAccum grows by frameDelta * scrollSpeed / 256 per frame while scrollMode is 2 or 3;
     * reaching scrollLimit moves mode 3 to 1 and mode 2 to 0, and mode 0 makes drawSoftKeys skip
     * the bar.
     */
    public static int scrollSpeed = 40;
    public static int scrollLimit = 256;
    public static int scrollMode = 1;
    public static int keyHoldTime = 0;
    public static int footerX = 0;
    public static int footerEndPad = 0;
    public static int footerSegW = 0;
    public static int footerStep = 0;
    public boolean leftArrowOn = false;
    public boolean rightArrowOn = true;
    public static boolean dirty = true;
    /**
     * 40 in fixed point (10240); scrollSlider divides frameDelta shifted by 16 bits by it, so a 40
     * ms frame gives a speed of 256, or 1.0.
     */
    public static final int scaledMinHeight = 40 << fixedShift;
    public static SoundPlayer sound;
    public static boolean soundInit = false;
    public static boolean musicPlaying = false;
    public static int currentTrack = -1;
    public static int nextTrack = -1;
    /**
     * 0 plays nothing, 1 lets only the effects channel play, 2 lets only the music channel play;
     * loaded from and saved with the progress record.
     */
    public static int soundMode;
    public static int bgmChannel = 0;
    public static int sfxChannel = 1;
    /**
     * -1 means no hold; while it is between 0 and 2999 every playSound call returns without
     * playing. A suppressed playSound sets it to 0 and setState(5) puts it back to -1.
     */
    public static int sfxCooldown = -1;

    /**
     * Keeps the MIDlet in a static field so application properties can be read during loading and
     * input handling.
     */
    public PuzzleGame(MIDlet midletArg)
    {
        super(midletArg);
        midlet = midletArg;
    }

    /**
     * Handles the engine's lifecycle codes before passing them to the superclass: 0 sets up shared
     * state, 1 pauses with a nesting count, 2 resumes, 5 restarts sound and music, 3 releases the
     * sound player; 4 and any other code only reach the superclass. The early returns pass nested
     * pauses, and a resume with no pause, straight through without touching game state.
     */
    public final void setState(int state)
    {
        if (state == 0)
        {
            requestRepaint();
            screenState = 0;
            board = new UnitSet();
            // self must be set before any static helper such as isAnimating, catchPlayer or
            // requestRedraw runs, since they all go through it.
            self = this;
            screenWidth = 160;
            screenHeight = 25;
        }
        else if (state != 4)
        {
            if (state == 1)
            {
                requestRepaint();
                // Only the first of nested pause calls saves state; later ones pass through, and
                // one resume undoes them all because it sets pauseDepth back to 0.
                if (++pauseDepth > 1)
                {
                    super.setState(state);
                    return;
                }

                // A music track id from 0 to 3 is kept in nextTrack so the code-5 branch can start
                // it again.
                if (currentTrack < 4 && currentTrack >= 0)
                    nextTrack = currentTrack;

                if (screenState != 0)
                {
                    musicPlaying = false;
                    currentTrack = -1;
                }
                else
                    frameDelta = 0;

                // savedState holds the screen to return to; the check stops a pause while already
                // paused from overwriting it with 7.
                if (screenState != 7)
                    savedState = screenState;
                screenState = 7;

                suppressSound = true;
                if (menu != null)
                {
                    menu.needsClear = true;
                    menu.needsRedraw = true;
                    menu.cursorVisible = true;
                    requestRepaint();
                }
            }
            else if (state == 2)
            {
                requestRepaint();

                if (pauseDepth == 0)
                {
                    super.setState(state);
                    return;
                }

                // Resuming inside a level always lands on the menus (state 1): a game or text
                // screen gets the pause menu script over it, while a menu that was already open is
                // just redrawn, with savedState set to 3 when ended is set and -1 otherwise.
                pauseDepth = 0;
                screenState = savedState;

                if (screenState != 0 && inLevel)
                {
                    if (screenState != 1)
                    {
                        menu.loadScript(7172);
                        DialogController.showPauseMenu();

                        if (screenState == 2)
                        {
                            if (!inLevel)
                                levelLoadStep = 0;
                            menu.popup = true;
                        }
                        else
                            menu.popup = false;
                    }
                    else
                    {
                        menu.needsRedraw = true;
                        menu.needsClear = true;
                        if (!ended)
                            savedState = -1;
                        else
                            savedState = 3;
                    }

                    // A resume onto the text screen marks the game as ended before switching to
                    // the menus.
                    if (screenState == 3)
                        ended = true;

                    screenState = 1;
                }
                else
                    savedState = -1;

                if (menu != null)
                {
                    menu.needsClear = true;
                    menu.needsRedraw = true;
                    menu.cursorVisible = true;
                }

                requestRepaint();
            }
            else if (state == 5)
            {
                if (menu != null)
                {
                    menu.needsClear = true;
                    menu.needsRedraw = true;
                    menu.cursorVisible = true;
                }

                requestRepaint();

                // A start call that arrives while still paused only reaches the superclass; sound
                // is resumed on a later start after the resume.
                if (screenState == 7)
                {
                    super.setState(state);
                    return;
                }

                // Outside the splash screen the sound player is created on first use; if it
                // already exists, suppression and the playSound hold are lifted instead.
                if (screenState != 0)
                {
                    if (!soundInit)
                    {
                        startSound(this);
                        loadSounds();
                    }
                    else
                    {
                        suppressSound = false;
                        sfxCooldown = -1;
                    }
                }

                // Music restarts only on screens that play it: gameplay, text, transition and
                // ending screens, and a menu that is not shown as a popup and not after the
                // ending; nextTrack wins over currentTrack so the track from before the pause
                // resumes.
                if (screenState == 1 && menu != null && !menu.popup && !ended ||
                        screenState == 3 ||
                        screenState == 4 ||
                        screenState == 6 ||
                        screenState == 2)
                {
                    musicPlaying = false;
                    if (nextTrack > -1)
                        playSound(bgmChannel, nextTrack);
                    else if (currentTrack > -1)
                        playSound(bgmChannel, currentTrack);
                }
            }
            else if (state == 3)
            {
                releaseSound();
            }
        }

        super.setState(state);
    }

    /**
     * Advances the unit's slot by zero time so only its running result is read. advance changes
     * moveX and moveY, so they are saved and restored to keep the motion moveObjects is in the
     * middle of spending.
     */
    public static boolean isAnimating(int id)
    {
        int ox = self.moveX;
        int oy = self.moveY;
        boolean running = self.advance(UnitSet.getRow(id), 0);
        self.moveX = ox;
        self.moveY = oy;
        return running;
    }

    /**
     * Reads the 62-byte progress record: one byte language index, one byte sound mode, then 30
     * shorts of best times. A missing or wrongly sized record is replaced in memory by defaults
     * (language 0xFF, sound mode 0, every time 19999) and parsed from there, so the reads below
     * always have a full buffer.
     */
    private void loadProgress()
    {
        byte[] data;

        if ((data = readRecord(130)) == null || data.length != 62)
        {
            // no valid record yet: build a default one
            writeBuffer = data = new byte[62];
            writePos = 0;

            writeByte((byte) 0xFF);
            writeByte((byte) 0x00);
            for (int idx = 0; idx < 30; idx++)
                writeShort((short) 19999);
        }

        readBuffer = data;
        readPos = 0;

        levelsUnlocked = 0;

        DialogController.languageIndex = readByte();
        soundMode = readByte();
        // Out-of-range values fall back: sound mode to 0 and language to -1, which makes the
        // splash flow show the language menu.
        if (soundMode != 2 && soundMode != 1)
            soundMode = 0;
        if (DialogController.languageIndex < 0 || DialogController.languageIndex >= 6)
            DialogController.languageIndex = -1;

        // levelsUnlocked ends at the index of the last level with a real time plus 2, so the level
        // after it opens: times for levels 1 to 4 give 5. Earlier gaps are not checked, so a
        // single time for level 10 gives 11.
        for (int idx = 0; idx < 30; idx++)
        {
            bestTimes[idx] = readShort();
            if (bestTimes[idx] != 19999 && bestTimes[idx] > 0)
                levelsUnlocked = idx + 2;
        }

        // With the matching CHEAT_CODE application property and cheatEnabled raised by readInput,
        // all 30 levels open.
        if ("deadbeef".equals(midlet.getAppProperty("CHEAT_CODE")) && cheatEnabled)
            levelsUnlocked = 30;

        if (levelsUnlocked == 0)
            levelsUnlocked = 1;

        // One more world opens per five unlocked levels: 5 to 9 open world index 1, 10 to 14 also
        // index 2, and world 0 is always open.
        int unlockedGroups = levelsUnlocked / 5;
        DialogController.worldOpen[0] = true;
        for (int grp = 0; grp < unlockedGroups; grp++)
            DialogController.worldOpen[grp + 1] = true;
    }

    /**
     * Writes the layout loadProgress reads; a language of -1 is stored as byte 0xFF, matching the
     * default record. Returns writeRecord's result, which splash phase 12 turns into a
     * save-failure message.
     */
    public final boolean saveProgress()
    {
        byte[] data;
        writeBuffer = data = new byte[62];
        writePos = 0;
        writeByte((byte) DialogController.languageIndex);
        writeByte((byte) soundMode);

        for (int idx = 0; idx < 30; idx++)
            writeShort(bestTimes[idx]);

        return writeRecord(130, data);
    }

    /**
     * Formats whole seconds as m:ss with seconds padded below 10: 125 gives 2:05 and 600 gives
     * 10:00. Minutes are not capped, so 19999 gives 333:19.
     */
    public static String formatTime(int seconds)
    {
        int min = seconds / 60;
        int sec;

        if ((sec = seconds - min * 60) < 10)
            return new StringBuffer().append(min).append(":0").append(sec).toString();
        else
            return new StringBuffer().append(min).append(":").append(sec).toString();
    }

    /**
     * Ends the current level: switches to the transition screen with the level-end title and the
     * finished level's message, moves level on by one, records the time, and leaves inLevel false
     * so a later gameplay update loads the next level.
     */
    public static void completeLevel()
    {
        screenState = 4;
        self.setFrame(61, 7170, 18);
        subStep = 0;
        titleText = self.getString(178);
        // The message index uses level before the increment below, so it belongs to the finished
        // level.
        message = self.getString(136 + level - 1);

        level++;
        forceRedraw = true;
        if (levelsUnlocked < level)
            levelsUnlocked = level;
        self.elapsedSec = self.elapsedMs / 1000;
        showingResults = true;
        levelLoadStep = 0;
        inLevel = false;
        // levelInWorld still holds the finished level's stage number; subState 0 makes the next
        // gameplay update pass through the ending check in updateEnding.
        if (levelInWorld == 1)
            subState = 0;
        else
            subState = -1;

        // prev is the finished level's index after the increment: finishing level 3 makes level 4
        // and prev 2. Runs of one second or less never count, and newBest is raised only when no
        // time was recorded before.
        int prev;
        if ((prev = level - 2) >= 0 && self.elapsedMs > 1000 && self.elapsedMs / 1000 < self.bestTimes[prev])
        {
            if (self.bestTimes[prev] == 19999)
                newBest = true;
            self.bestTimes[prev] = (short) (self.elapsedMs / 1000);
            self.saveProgress();
        }

        self.commitLoad();
    }

    /**
     * Called by updateGameplay while levelLoadStep is below 100; levelLoadStep goes 0, 50, 100, so
     * the level data load and the first unit layout fall on separate updates.
     */
    private void prepareLevel()
    {
        // first pass loads the level data, second pass places the units
        if (levelLoadStep < 50)
        {
            newBest = false;
            playerBusy = false;
            elapsedMs = 0;
            board = new UnitSet();
            // Clamps level to 1..30 before it indexes levelIds.
            if (level < 1)
                level = 1;
            if (level > 30)
                level = 30;
            unloadLevel();
            // Old grids and the camera are dropped before the new resource is read, so the level
            // hooks build on fresh state.
            loadLevel(levelIds[level - 1]);
            loadLevelData(null);
            levelLoadStep = 50;
            commitLoad();
            return;
        }

        // tileCodes is only needed while tiles are read. With frameDelta 0 the calls below advance
        // no animation: they measure every unit, settle the player's pose and place the camera
        // before the first visible frame.
        tileCodes = null;
        levelStarting = true;
        frameDelta = 0;
        board.flushPending();
        moveObjects();
        updatePlayerMove();
        fireShot();
        updateCamera();

        // Stage number inside the world, 1 to 5: level 10 gives 5 and level 11 gives 1.
        levelInWorld = level % 5;
        if (levelInWorld == 0)
            levelInWorld = 5;

        levelLoadStep = 100;
        commitLoad();
    }

    /**
     * Loads the sprite set for every unit kind in two batches, each followed by commitLoad;
     * spriteSetFor maps kinds to these fields, which stay null until this runs.
     */
    private void loadSprites()
    {
        arrowSprites = loadSpriteSet(1025);
        blockSprites = loadSpriteSet(1026);
        sleeperSprites = loadSpriteSet(1027);
        bridgeSprites = loadSpriteSet(1028);
        shotSprites = loadSpriteSet(32771);
        slidingBlockSprites = loadSpriteSet(1029);
        blockerSprites = loadSpriteSet(1030);
        guardSprites = loadSpriteSet(1037);
        commitLoad();
        exitSprites = loadSpriteSet(1032);
        bombSprites = loadSpriteSet(1033);
        enemyShotSprites = loadSpriteSet(1031);
        chestSprites = loadSpriteSet(1034);
        shotHeartSprites = loadSpriteSet(1035);
        shooterSprites = loadSpriteSet(1036);
        heartSprites = loadSpriteSet(32768);
        chaserSprites = loadSpriteSet(32769);
        playerSprites = loadSpriteSet(32770);
        rockSprites = loadSpriteSet(32772);
        gazerSprites = loadSpriteSet(32773);
        overlaySprites = loadSpriteSet(32774);
        commitLoad();
    }

    /**
     * Loads three animation resources and puts fixed frames into the slots read later: 61 the text
     * panel, 51 drawn at the right end of the soft-key bar, 71 the slider track, 54 the results
     * layout, 66 the heart icon, 65 the arrival overlay and 70 the footer counter layout.
     */
    private void setupHud()
    {
        preloadAnimation(13312);
        preloadAnimation(7169);
        preloadAnimation(7170);

        setFrame(61, 7170, 21);
        setFrame(51, 7170, 28);
        setFrame(66, 6156, 0);
        setFrame(65, 6162, 0);
        setFrame(54, 7170, 36);
        setFrame(70, 7169, 3);
        setFrame(71, 7170, 38);

        commitLoad();
    }

    /**
     * Preloads every animation resource that spawnUnitAt assigns to a unit kind, plus the one used
     * by the overlay slot; it runs once during splash loading.
     */
    private void preloadUnitAnimations()
    {
        preloadAnimation(6144);
        preloadAnimation(6145);
        preloadAnimation(6146);
        preloadAnimation(6147);
        preloadAnimation(1024);
        preloadAnimation(6159);
        preloadAnimation(6148);
        preloadAnimation(6149);
        preloadAnimation(6155);
        preloadAnimation(6150);
        preloadAnimation(6151);
        preloadAnimation(6152);
        preloadAnimation(6153);
        preloadAnimation(6154);
        preloadAnimation(6156);
        preloadAnimation(6157);
        preloadAnimation(6158);
        preloadAnimation(6160);
        preloadAnimation(6161);
        preloadAnimation(6162);

        commitLoad();
    }

    /**
     * Gives slot 67, drawn as the shot-heart counter icon, its first frame.
     */
    private void setupDecor()
    {
        setFrame(67, 6153, 0);
    }

    private void clearLayoutFlags()
    {
        for (int idx = 0; idx < 48; idx++)
            objectDone[idx] = false;
    }

    /**
     * Measures where a unit's current frame lands on screen and rolls its last drawn bounds into
     * the prev arrays, so drawObjects can repaint both the area it left and the area it now
     * covers.
     */
    private static void layoutObject(int id)
    {
        int[] out = new int[4];
        int row = UnitSet.getRow(id);

        if (self.objectDone[row])
            return;

        self.objectDone[row] = true;

        // A cell sits (col + 1) half-tiles from the map edge: with tileWidth 16, col 3 and offset
        // 2 give 2 + 32 = 34 before the camera shift.
        int x = UnitSet.getOffsetXAt(id) + (UnitSet.getCol(id) + 1) * (tileWidth >> 1) - self.camera.offsetX;
        int y = UnitSet.getOffsetYAt(id) + (UnitSet.getLayer(id) + 1) * (tileHeight >> 1) - self.camera.offsetY;

        self.readFrame(self.spriteSetFor(UnitSet.kindOf(id)), row, x, y, 0, out);

        // -999 in both coordinates marks a unit never measured; its first bounds are also used as
        // the previous ones, so no stale area is repainted.
        if (UnitSet.drawnX[row] == -999 && UnitSet.drawnY[row] == -999)
        {
            UnitSet.drawnX[row] = out[0];
            UnitSet.drawnY[row] = out[1];
            UnitSet.drawnW[row] = out[2];
            UnitSet.drawnH[row] = out[3];
        }

        // keep the previous bounds so the old area can be redrawn
        UnitSet.prevX[row] = UnitSet.drawnX[row];
        UnitSet.prevY[row] = UnitSet.drawnY[row];
        UnitSet.prevW[row] = UnitSet.drawnW[row];
        UnitSet.prevH[row] = UnitSet.drawnH[row];

        UnitSet.drawnX[row] = out[0];
        UnitSet.drawnY[row] = out[1];
        UnitSet.drawnW[row] = out[2];
        UnitSet.drawnH[row] = out[3];
    }

    /**
     * Advances every unit's animation by frameDelta, turns the motion it produces into half-tile
     * steps through the unit set, and applies each kind's rules: units going off, the player's
     * shooting, powers, walking and being caught, pushed blocks, and enemies that catch the
     * player. Units whose position, frame or offset changed are re-measured and marked dirty for
     * drawObjects.
     */
    private void moveObjects()
    {
        // the player unit is swapped to the end of the list so it moves last
        int playerIdx = UnitSet.findIndexByRow(playerRow);
        int lastId = UnitSet.unitIds[UnitSet.unitCount - 1];
        UnitSet.unitIds[UnitSet.unitCount - 1] = UnitSet.unitIds[playerIdx];
        UnitSet.unitIds[playerIdx] = lastId;

        // On a full redraw every unit is re-measured and marked dirty.
        boolean wasFlushed = fullRedraw;
        clearLayoutFlags();

        for (int idx = 0; idx < UnitSet.unitCount; idx++)
        {
            int row = UnitSet.getRow(UnitSet.unitIds[idx]);
            int kind = UnitSet.kindOf(UnitSet.unitIds[idx]);
            int state = UnitSet.getStateAt(UnitSet.unitIds[idx]);
            int oldPhase = getPhase(row);
            boolean moved = false;
            boolean forced = false;
            int pushedRow = UnitSet.getRow(pushedUnit);
            boolean running;

            // A flagged unit had its state set from outside, for example by a push, and restarts
            // its animation from that state; advancing by 0 reads the first frame's motion without
            // using up time.
            if (UnitSet.hasFlagAt(UnitSet.unitIds[idx]))
            {
                forced = true;
                board.setFlagAt(UnitSet.unitIds[idx], false);
                // A kind-1 unit shown in frame 15 or 16 switches to frame 19 in state 18, and
                // otherwise to frame 20 with state 12.
                if (kind == 1 && (getAnim(row) == 16 || getAnim(row) == 15))
                {
                    if (state == 18)
                    {
                        setFrame(row, UnitSet.getAnimResAt(UnitSet.unitIds[idx]), 19);
                    }
                    else
                    {
                        setFrame(row, UnitSet.getAnimResAt(UnitSet.unitIds[idx]), 20);
                        board.setStateAt(UnitSet.unitIds[idx], 12);
                        board.setFlagAt(UnitSet.unitIds[idx], false);
                    }
                }
                else
                {
                    setFrame(row, UnitSet.getAnimResAt(UnitSet.unitIds[idx]), UnitSet.getStateAt(UnitSet.unitIds[idx]));
                }
                running = advance(row, 0);
            }
            else if (kind != 16 && kind != 1 && kind != 3
                    || tileGrid[UnitSet.getCol(UnitSet.unitIds[idx]) >> 1][UnitSet.getLayer(UnitSet.unitIds[idx]) >> 1] != 2)
            {
                // Units sit on the half-tile grid, so the tile under them is found by halving both
                // coordinates; only kinds 16, 1 and 3 standing on tile code 2 take the half-speed
                // branch.
                running = advance(row, frameDelta);
            }
            else
            {
                // units on slow tiles animate at half speed
                running = advance(row, frameDelta >> 1);
            }

            // Kinds 17, 10, 9, 2, 0 and 5 never step, and a kind-3 unit steps only while it is the
            // pushed unit; these skip the stepping below and are only re-measured when something
            // changed.
            if (kind != 17 && kind != 10 && kind != 9 && kind != 2 && kind != 0 && kind != 5
                    && (kind != 3 || row == pushedRow))
            {
                int offsetX = UnitSet.getOffsetXAt(UnitSet.unitIds[idx]);
                int offsetY = UnitSet.getOffsetYAt(UnitSet.unitIds[idx]);
                // moveX and moveY now hold the stored sub-cell offset plus this frame's motion;
                // the loops below spend them in whole half-tiles.
                moveX += offsetX;
                moveY += offsetY;

                switch (kind)
                {
                    // Kind 6: finishing state 0 moves to state 1; finishing state 1 removes the
                    // unit and catches the player if within 4 half-cells on both axes. A unit at
                    // (10, 10) catches a player at (13, 7) but not one at (14, 10).
                    case 6:
                        board.resolved = false;
                        if (UnitSet.getStateAt(UnitSet.unitIds[idx]) == 0 && !running)
                        {
                            board.setStateAt(UnitSet.unitIds[idx], 1);
                            break;
                        }
                        if (UnitSet.getStateAt(UnitSet.unitIds[idx]) == 1 && !running)
                        {
                            board.removeAt(UnitSet.getCol(UnitSet.unitIds[idx]), UnitSet.getLayer(UnitSet.unitIds[idx]));
                            if (Math.abs(playerX - UnitSet.getCol(UnitSet.unitIds[idx])) < 4
                                    && Math.abs(playerY - UnitSet.getLayer(UnitSet.unitIds[idx])) < 4)
                            {
                                catchPlayer();
                            }
                        }
                        break;
                    case 16:
                    {
                        board.resolved = false;
                        playerMoved = false;

                        // A new player animation restarts the slot and discards this frame's
                        // motion, so the pose change does not also shift the player.
                        if (playerAnim != lastPlayerAnim)
                        {
                            setFrame(playerRow, 6158, playerAnim);
                            lastPlayerAnim = playerAnim;
                            moveX = 0;
                            moveY = 0;
                            running = true;
                            forced = true;
                        }

                        int col = UnitSet.getCol(UnitSet.unitIds[idx]);
                        int layer = UnitSet.getLayer(UnitSet.unitIds[idx]);
                        int anim = getAnim(row);
                        // The low two bits of the animation number give its direction: animation
                        // 22 is a shot facing direction 2.
                        int dir = anim - (anim >> 2 << 2);
                        // While a shot animation (20 to 23) plays, the shot is queued once the
                        // player's state data reports a nonzero value; shotReady, cleared by
                        // handleFire, stops it from being queued twice.
                        if (anim <= 23 && anim >= 20)
                        {
                            readState(fireRect, playerRow, 0);
                            if (!shotReady && fireRect[0] != 0)
                            {
                                queueShot(dir, col, layer);
                                shotReady = true;
                            }
                        }
                        // A power animation (24 to 27) applies the power only once it has
                        // finished.
                        if (!running && anim <= 27 && anim >= 24)
                        {
                            usePower(dir, col, layer);
                        }

                        // Any finished animation below 28 puts the player back in the idle pose
                        // for its direction. A finished caught animation instead opens the menu
                        // script at cursor 35, resets the game and returns at once.
                        if (!running && anim < 28)
                        {
                            dir = anim - (anim >> 2 << 2);
                            playerAnim = dir;
                            playerBusy = false;
                        }
                        else if (!running && playerCaught)
                        {
                            menu.loadScript(7172);
                            DialogController.cursor = 35;
                            menu.suppressed = true;
                            menu.popup = true;
                            screenState = 1;
                            resetGame();
                            return;
                        }

                        playerX = col;
                        playerY = layer;

                        moved = false;
                        // Each whole half-tile of motion becomes one cell step, and the last loop
                        // that runs sets the direction: with tileWidth 16, moveX 19 steps two
                        // columns right and keeps 3.
                        while (moveX >= tileWidth >> 1)
                        {
                            moveX -= tileWidth >> 1;
                            col++;
                            moved = true;
                            dir = 2;
                        }
                        while (moveX <= -(tileWidth >> 1))
                        {
                            moveX += tileWidth >> 1;
                            col--;
                            moved = true;
                            dir = 3;
                        }
                        while (moveY >= tileHeight >> 1)
                        {
                            moveY -= tileHeight >> 1;
                            layer++;
                            moved = true;
                            dir = 1;
                        }
                        while (moveY <= -(tileHeight >> 1))
                        {
                            moveY += tileHeight >> 1;
                            layer--;
                            moved = true;
                            dir = 0;
                        }

                        if (moved)
                        {
                            playerMoved = true;
                            board.moveUnit(UnitSet.unitIds[idx], dir, col, layer, idx);
                            // The player stops counting as busy once it lands on an even cell
                            // along the axis it moved, that is, aligned with a full tile.
                            if ((layer & 1) == 0 && (dir == 0 || dir == 1)
                                    || (col & 1) == 0 && (dir == 3 || dir == 2))
                            {
                                playerBusy = false;
                            }
                        }
                        break;
                    }
                    default:
                    {
                        int col = UnitSet.getCol(UnitSet.unitIds[idx]);
                        int layer = UnitSet.getLayer(UnitSet.unitIds[idx]);
                        int dir = 4;
                        moved = false;
                        // Kinds 22 and 23 catch the player when an animation in states 8 to 11
                        // finishes.
                        if ((kind == 22 || kind == 23) && state >= 8 && state <= 11 && !running)
                        {
                            catchPlayer();
                        }

                        // Each half-tile step is sent to the unit set as it happens while
                        // board.resolved stays false; once it is true the remaining steps of this
                        // unit are not sent.
                        board.resolved = false;
                        while (moveX >= tileWidth >> 1)
                        {
                            moveX -= tileWidth >> 1;
                            col++;
                            moved = true;
                            dir = 2;
                            if (!board.resolved)
                                board.moveUnit(UnitSet.unitIds[idx], 2, col, layer, idx);
                        }
                        while (moveX <= -(tileWidth >> 1))
                        {
                            moveX += tileWidth >> 1;
                            col--;
                            moved = true;
                            dir = 3;
                            if (!board.resolved)
                                board.moveUnit(UnitSet.unitIds[idx], 3, col, layer, idx);
                        }
                        while (moveY >= tileHeight >> 1)
                        {
                            moveY -= tileHeight >> 1;
                            layer++;
                            moved = true;
                            dir = 1;
                            if (!board.resolved)
                                board.moveUnit(UnitSet.unitIds[idx], 1, col, layer, idx);
                        }
                        while (moveY <= -(tileHeight >> 1))
                        {
                            moveY += tileHeight >> 1;
                            layer--;
                            moved = true;
                            dir = 0;
                            if (!board.resolved)
                                board.moveUnit(UnitSet.unitIds[idx], 0, col, layer, idx);
                        }

                        // A kind-1 unit whose animation has settled goes to state 12 from states 0
                        // to 4, or is handed to addPending from states 21 and 22; a settled kind-3
                        // unit in states 0 to 4 takes state 4. setStateAt returns the id that
                        // replaces the stored one.
                        if (kind == 1 && !isAnimating(UnitSet.unitIds[idx]))
                        {
                            if (state != 21 && state != 22)
                            {
                                if (state <= 4)
                                    UnitSet.unitIds[idx] = board.setStateAt(UnitSet.unitIds[idx], 12);
                            }
                            else
                            {
                                board.addPending(UnitSet.unitIds[idx]);
                            }
                        }
                        if (kind == 3 && !isAnimating(UnitSet.unitIds[idx]) && state <= 4)
                        {
                            UnitSet.unitIds[idx] = board.setStateAt(UnitSet.unitIds[idx], 4);
                        }

                        // After a step, updateUnit runs only when the unit's stored cell differs
                        // from the computed one. Without a step, a unit still animating keeps its
                        // entry while the player has not moved; otherwise it is updated in place
                        // with direction 4.
                        if (moved)
                        {
                            if (kind == 16)
                            {
                                playerX = col;
                                playerY = layer;
                            }
                            if (col == UnitSet.getCol(UnitSet.unitIds[idx]) && layer == UnitSet.getLayer(UnitSet.unitIds[idx]))
                                break;
                            board.updateUnit(UnitSet.unitIds[idx], dir, UnitSet.getCol(UnitSet.unitIds[idx]), UnitSet.getLayer(UnitSet.unitIds[idx]));
                            break;
                        }
                        if (running && !playerMoved)
                            break;
                        board.updateUnit(UnitSet.unitIds[idx], dir, col, layer);
                        break;
                    }
                }

                // Re-measure and mark dirty only on a full redraw, a forced restart, a step, a
                // changed offset or a changed animation phase, so units that did not change cost
                // nothing in drawObjects.
                if (wasFlushed || forced || moved
                        || UnitSet.getOffsetXAt(UnitSet.unitIds[idx]) != moveX
                        || UnitSet.getOffsetYAt(UnitSet.unitIds[idx]) != moveY
                        || oldPhase != getPhase(row))
                {
                    UnitSet.setOffsetXAt(UnitSet.unitIds[idx], moveX);
                    UnitSet.setOffsetYAt(UnitSet.unitIds[idx], moveY);
                    UnitSet.slotDirty[row] = true;
                    layoutObject(UnitSet.unitIds[idx]);
                }

                // The offset is stored even when nothing changed, so the next frame starts from
                // this frame's remainder.
                UnitSet.setOffsetXAt(UnitSet.unitIds[idx], moveX);
                UnitSet.setOffsetYAt(UnitSet.unitIds[idx], moveY);
            }
            else if (wasFlushed || forced
                    || UnitSet.getOffsetXAt(UnitSet.unitIds[idx]) != moveX
                    || UnitSet.getOffsetYAt(UnitSet.unitIds[idx]) != moveY
                    || oldPhase != getPhase(row))
            {
                UnitSet.slotDirty[row] = true;
                layoutObject(UnitSet.unitIds[idx]);
            }
        }

        // Slot 65 is the arrival overlay placed where the player entered; arrivalShown drops once
        // the advance below reports it finished.
        advance(65, frameDelta);

        // Puts the player back at its original index with the same playerIdx, undoing the swap
        // made before the loop.
        lastId = UnitSet.unitIds[UnitSet.unitCount - 1];
        UnitSet.unitIds[UnitSet.unitCount - 1] = UnitSet.unitIds[playerIdx];
        UnitSet.unitIds[playerIdx] = lastId;

        if (arrivalShown)
        {
            if (!advance(65, frameDelta))
                arrivalShown = false;
            else
                requestRepaint();
        }

        // A caught player keeps the caught pose for its facing, 30 to 33.
        if (playerCaught)
            playerAnim = 30 + facing;
    }

    /**
     * Stores the shot's direction and the player's cell so fireShot can spawn it after
     * moveObjects, outside the loop that walks the unit list.
     */
    private void queueShot(int shotDir, int shotX, int shotY)
    {
        this.shotDir = shotDir;
        this.shotX = shotX;
        this.shotY = shotY;
        shotQueued = true;
    }

    /**
     * Spawns a pending player shot (kind 19) next to the player, starts it moving in its direction
     * and uses up one shot. The pixel point picked per direction is turned back into a cell by
     * spawnUnitAt: with 16-pixel tiles and the player at column 4 facing direction 2, px is 48 and
     * the shot starts at column 5.
     */
    private void fireShot()
    {
        if (shotQueued)
        {
            shotQueued = false;
            int x = shotX, y = shotY;
            int px, py;
            if (shotDir == 0)
            {
                px = (x + 1) * tileWidth >> 1;
                py = (y - 1) * tileHeight >> 1;
            }
            else if (shotDir == 1)
            {
                px = (1 + x) * tileWidth >> 1;
                py = (y + 1) * tileHeight >> 1;
            }
            else if (shotDir == 2)
            {
                px = (x + 2) * tileWidth >> 1;
                py = (y + 1) * tileHeight >> 1;
            }
            else
            {
                px = (x - 1) * tileWidth >> 1;
                py = (y + 1) * tileHeight >> 1;
            }
            shotsLeft--;
            hudDirty = true;
            spawnUnitAt(px, py, 19, shotDir);
            board.moveUnit(UnitSet.unitIds[UnitSet.unitCount - 1], shotDir,
                    UnitSet.getCol(UnitSet.unitIds[UnitSet.unitCount - 1]),
                    UnitSet.getLayer(UnitSet.unitIds[UnitSet.unitCount - 1]), UnitSet.unitCount - 1);
        }
    }

    /**
     * Runs one frame: reads keys, takes frameTicks as this frame's time, marks screen and HUD
     * dirty when the screen state changed since the last frame, runs the current state's update,
     * then the counters.
     */
    public final void update()
    {
        beginFrame();
        readInput();
        frameDelta = frameTicks;

        if (screenState != lastState)
        {
            dirty = true;
            hudDirty = true;
            requestRepaint();
        }
        lastState = screenState;

        switch (screenState)
        {
            case 0:
                updateSplash(frameDelta);
                break;
            case 1:
                menu.update(frameDelta);
                break;
            case 2:
                updateGameplay();
                break;
            case 3:
                updateTextScreen();
                break;
            case 4:
                updateTransition();
                break;
            case 6:
                updateEnding();
                break;
            case 7:
                if (menu != null)
                {
                    menu.needsClear = true;
                    menu.needsRedraw = true;
                    menu.cursorVisible = true;
                }
                break;
            // Exit state: render shows the exit message and sets exiting, so the switch to state 3
            // happens only on an update after that message was painted.
            case 9:
                beginFrame();
                resetGame();
                if (exiting)
                    setNextState(3);
                break;
            default:
                break;
        }

        updateCounters();
    }

    /**
     * Runs the heart counter icons only during play while hearts remain, and moves the soft-key
     * bar's timed mode on.
     */
    private void updateCounters()
    {
        if (!allHeartsTaken && screenState == 2 && inLevel)
        {
            advance(67, frameDelta);
            advance(66, frameDelta);
        }

        if (scrollMode == 3 || scrollMode == 2)
        {
            // With a 50 ms frame and scrollSpeed 40, scrollAccum gains 2000 / 256 = 7 per frame,
            // so the limit of 256 is reached after about 37 frames.
            scrollAccum += frameDelta * scrollSpeed >> 8;
            if (scrollAccum >= scrollLimit)
            {
                scrollAccum = 0;
                if (scrollMode == 3)
                {
                    scrollMode = 1;
                    return;
                }
                scrollMode = 0;
            }
        }
    }

    /**
     * Turns the engine's key bit masks into small codes: 4, 8, 10 and 6 are the directions
     * updatePlayerMove reads as up, down, left and right, 3 is fire, 1 and 2 are the soft keys,
     * and 12 and 13 two more pressed-only keys. Earlier tests win, so a direction bit outranks
     * fire.
     */
    private void readInput()
    {
        int pressed = pressedMask();
        int held = heldMask();
        int released = releasedMask();

        if (pressed != 0)
        {
            // With the matching CHEAT_CODE application property, the key with bit 0x800000 on menu
            // cursor 16 enables opening all levels, and on cursor 18 jumps to level 16.
            if ("deadbeef".equals(midlet.getAppProperty("CHEAT_CODE")))
            {
                if (DialogController.cursor == 16 && (pressed & 0x800000) != 0)
                {
                    cheatEnabled = true;
                    loadProgress();
                }
                else if (DialogController.cursor == 18 && (pressed & 0x800000) != 0)
                {
                    loadProgress();
                    levelsUnlocked = 16;
                    level = 16;
                }
            }

            // Pressed-key mapping; the soft-key bits tested after this chain override whatever it
            // chose.
            if ((pressed & 0x400020) != 0)
                pressedKey = 6;
            else if ((pressed & 0x100004) != 0)
                pressedKey = 10;
            else if ((pressed & 0x40002) != 0)
                pressedKey = 4;
            else if ((pressed & 0x1000040) != 0)
                pressedKey = 8;
            else if ((pressed & 0x200100) == 0 && !isKeyHeld((byte) 107))
            {
                if ((pressed & 0x400) != 0)
                    pressedKey = 13;
                else if ((pressed & 8) != 0)
                    pressedKey = 12;
                else if ((pressed & 0x8000000) != 0)
                    pressedKey = 1;
                else
                    pressedKey = 0;
            }
            else
                pressedKey = 3;

            // These bits all give code 2; exitKeyPressed is raised only for 0x10 or 0x8000, and
            // updateSplash uses it to leave during the splash.
            if ((pressed & 0x4008010) != 0)
            {
                pressedKey = 2;
                if ((pressed & 0x10) == 0 && (pressed & 0x8000) == 0)
                    exitKeyPressed = false;
                else
                    exitKeyPressed = true;
            }
            else
                exitKeyPressed = false;

            if ((pressed & 0x20000000) != 0)
                pressedKey = 2;
        }
        else
            pressedKey = 0;

        // the two soft keys are swapped
        if (pressedKey == 2)
            pressedKey = 1;
        else if (pressedKey == 1)
            pressedKey = 2;

        // Held and released keys use the same mapping, except that the soft keys come from
        // 0x8000000 (1) and from 0x20000000 or 0x8010 (2).
        if (held != 0)
        {
            if ((held & 0x400020) != 0)
                heldKey = 6;
            else if ((held & 0x100004) != 0)
                heldKey = 10;
            else if ((held & 0x40002) != 0)
                heldKey = 4;
            else if ((held & 0x1000040) != 0)
                heldKey = 8;
            else if ((held & 0x200100) == 0 && !isKeyHeld((byte) 107))
            {
                if ((held & 0x8000000) != 0)
                    heldKey = 1;
                else if ((held & 0x20000000) != 0)
                    heldKey = 2;
                else if ((held & 0x8010) != 0)
                    heldKey = 2;
                else
                    heldKey = 0;
            }
            else
                heldKey = 3;
        }
        else
            heldKey = 0;

        if (released != 0)
        {
            if ((released & 0x400020) != 0)
                releasedKey = 6;
            else if ((released & 0x100004) != 0)
                releasedKey = 10;
            else if ((released & 0x40002) != 0)
                releasedKey = 4;
            else if ((released & 0x1000040) != 0)
                releasedKey = 8;
            else if ((released & 0x200100) == 0 && !isKeyHeld((byte) 107))
            {
                if ((released & 0x8000000) != 0)
                    releasedKey = 1;
                else if ((released & 0x20000000) != 0)
                    releasedKey = 2;
                else if ((released & 0x8010) != 0)
                    releasedKey = 2;
                else
                    releasedKey = 0;
            }
            else
                releasedKey = 3;
        }
        else
            releasedKey = 0;

        // The held soft-key codes are swapped as well, matching the pressed ones.
        if (heldKey == 2)
        {
            heldKey = 1;
            return;
        }
        if (heldKey == 1)
            heldKey = 2;
    }

    /**
     * Puts the player into the caught pose and locks the controls; all sound is stopped and effect
     * 14 played only on the first catch, so later calls stay silent.
     */
    public static void catchPlayer()
    {
        if (!playerCaught)
        {
            stopSound(-1);
            playSound(sfxChannel, 14);
        }
        playerAnim = 30 + facing;
        playerCaught = true;
        controlsLocked = true;
    }

    /**
     * Spawns the unit a power asked for this frame, after the unit loop: kind 6 with direction 0,
     * or kind 2 with direction 2 when placementFlag is set and 0 otherwise.
     */
    private void flushPlacement()
    {
        if (placementQueued)
        {
            placementQueued = false;
            if (placementKind == 6)
                spawnUnitAt(placementX, placementY, 6, 0);

            if (placementKind == 2 && placementFlag)
            {
                spawnUnitAt(placementX, placementY, 2, 2);
                return;
            }
            if (placementKind == 2)
                spawnUnitAt(placementX, placementY, 2, 0);
        }
    }

    /**
     * Only one placement is held; a second call before flushPlacement replaces the first.
     */
    private void queuePlacement(int placementX, int placementY, int placementKind, boolean placementFlag)
    {
        placementQueued = true;
        this.placementX = placementX;
        this.placementY = placementY;
        this.placementKind = placementKind;
        this.placementFlag = placementFlag;
    }

    /**
     * Applies a power to the cell one full tile (two half-cells) ahead: power 1 asks for a kind-2
     * unit, flagged when the direction is 2 or 3, power 2 asks for a kind-6 unit, power 3 turns
     * the arrow there. Power A wins when both are usable and is cleared on use; a power is usable
     * once collected hearts, heartCount - heartsLeft, reach its cost, so 3 hearts with 1 left
     * allow a cost of 2.
     */
    private void usePower(int dir, int x, int y)
    {
        if (dir == 4)
            dir = facing;

        if (dir == 0) y -= 2;
        else if (dir == 1) y += 2;
        else if (dir == 2) x += 2;
        else if (dir == 3) x -= 2;

        // A half-cell x becomes the pixel (x + 1) * tileWidth / 2, which spawnUnitAt maps back to
        // column x: x 6 with tileWidth 16 gives 56, and (112 - 3) / 16 is 6.
        int px = (x + 1) * tileWidth >> 1;
        int py = (y + 1) * tileHeight >> 1;

        if (powerA != 0 && powerAHearts <= heartCount - heartsLeft)
        {
            if (powerA == 1)
                queuePlacement(px, py, 2, dir >> 1 == 1);
            if (powerA == 2)
                queuePlacement(px, py, 6, true);
            if (powerA == 3)
                turnArrowAt(x, y);

            powerA = 0;
            hudDirty = true;
            return;
        }
        if (powerB != 0 && powerBHearts <= heartCount - heartsLeft)
        {
            if (powerB == 1)
                queuePlacement(px, py, 2, dir >> 1 == 1);
            if (powerB == 2)
                queuePlacement(px, py, 6, true);
            if (powerB == 3)
                turnArrowAt(x, y);

            powerB = 0;
            hudDirty = true;
        }
    }

    /**
     * Turns every arrow (kind 0) at the half-cell by changing the low two bits of its state while
     * the higher bits stay: state 4 becomes 6 and state 6 becomes 5.
     */
    private static void turnArrowAt(int x, int y)
    {
        for (int i = 0; i < UnitSet.unitCount; i++)
        {
            if (UnitSet.kindOf(UnitSet.unitIds[i]) == 0 && UnitSet.getCol(UnitSet.unitIds[i]) == x
                    && UnitSet.getLayer(UnitSet.unitIds[i]) == y)
            {
                int st = UnitSet.getStateAt(UnitSet.unitIds[i]);
                int rot = st;

                // the low two bits hold the orientation
                if (st - (st >> 2 << 2) == 0) rot += 2;
                else if (rot - (rot >> 2 << 2) == 1) rot += 2;
                else if (rot - (rot >> 2 << 2) == 2) rot--;
                if (rot - (rot >> 2 << 2) == 3) rot -= 3;

                board.setStateAt(UnitSet.unitIds[i], rot);
            }
        }
    }

    /**
     * Starts the power animation 24 + direction only when the cell one tile ahead suits the chosen
     * power: tile code 3 or 4 for power 1, a rock for power 2, an arrow for power 3. Otherwise
     * nothing changes and handleFire goes on to shooting.
     */
    private void startPower(boolean first)
    {
        int x = playerX;
        int y = playerY;
        int dir;

        // Direction 4 means standing still, so the facing direction is used instead.
        if ((dir = moveDirection) == 4)
            dir = facing;

        if (dir == 0) y -= 2;
        else if (dir == 1) y += 2;
        else if (dir == 2) x += 2;
        else if (dir == 3) x -= 2;

        // The tile grid is indexed by halving the half-cell coordinates.
        if (first && powerA == 1 && (tileGrid[x >> 1][y >> 1] == 4 || tileGrid[x >> 1][y >> 1] == 3)
                || first && powerA == 2 && UnitSet.hasRockAt(x, y)
                || first && powerA == 3 && UnitSet.hasArrowAt(x, y)
                || !first && powerB == 1 && (tileGrid[x >> 1][y >> 1] == 4 || tileGrid[x >> 1][y >> 1] == 3)
                || !first && powerB == 2 && UnitSet.hasRockAt(x, y)
                || !first && powerB == 3 && UnitSet.hasArrowAt(x, y))
        {
            playerAnim = 24 + dir;
            playerBusy = true;
        }
    }

    /**
     * Runs on a fire press and only from an idle pose (animation 0 to 3). A usable power, A before
     * B, is tried first; if none started, a shot starts when one is ready, shots remain and the
     * player's slot shows an idle pose, clearing shotReady until moveObjects queues the shot.
     */
    private void handleFire()
    {
        if (playerAnim > 3)
            return;

        if (powerA != 0 && powerAHearts <= heartCount - heartsLeft)
            startPower(true);
        else if (powerB != 0 && powerBHearts <= heartCount - heartsLeft)
            startPower(false);

        if (playerAnim >= 24 && playerAnim <= 27)
            return;

        if (shotReady && shotsLeft > 0 && getAnim(playerRow) <= 3)
        {
            playerAnim = 20 + facing;
            playerBusy = true;
            shotReady = false;
            playSound(sfxChannel, 12);
        }
    }

    /**
     * Turns this frame's keys into the player's next animation: soft keys open menus, a guard
     * above or below forces a move, fire goes to handleFire, and a direction either walks, pushes
     * a solid unit or just faces a wall. moveObjects plays the chosen animation on the next
     * update.
     */
    private void updatePlayerMove()
    {
        int x = playerX;
        int y = playerY;

        // facing takes the previous frame's direction before this frame's keys are read, so it
        // keeps the last real direction while the player stands still.
        if (moveDirection != 4)
            facing = moveDirection;

        if (!controlsLocked && heldKey == 4)
        {
            moveDirection = 0;
            y--;
        }
        else if (!controlsLocked && heldKey == 8)
        {
            moveDirection = 1;
            y++;
        }
        else if (!controlsLocked && heldKey == 10)
        {
            moveDirection = 3;
            x--;
        }
        else if (!controlsLocked && heldKey == 6)
        {
            moveDirection = 2;
            x++;
        }
        else
            moveDirection = 4;

        // Soft key 1 opens the pause menu over the level; soft key 2 stops sound, keeps the track
        // in nextTrack and opens the menu at cursor 61.
        if (pressedKey == 1 && screenState == 2)
        {
            menu.loadScript(7172);
            DialogController.showPauseMenu();
            menu.popup = true;
            screenState = 1;
            resetGame();
        }
        else if (pressedKey == 2 && screenState == 2)
        {
            nextTrack = currentTrack;
            stopSound(-1);
            menu.loadScript(7172);
            DialogController.cursor = 61;
            menu.suppressed = true;
            menu.popup = true;
            screenState = 1;
            resetGame();
        }
        else
        {
            if (playerCaught)
                return;
            // Fire counts only on the frame the key is pressed and while the controls are
            // unlocked.
            firePressed = !controlsLocked && pressedKey == 3;
        }

        // A guard (kind 24) one or two half-cells above the player, or in the same cell while
        // guardGoingDown is set, forces the player down (animation 35) when the way down is free;
        // if it is not free and the player tries to move up, the player stops facing up. playerY >
        // 2 keeps playerY - 2 inside the grid.
        if (playerY > 2 && (UnitSet.kindOf(objectGrid[playerX][playerY - 1]) == 24
                || UnitSet.kindOf(objectGrid[playerX][playerY]) == 24 && guardGoingDown
                || UnitSet.kindOf(objectGrid[playerX][playerY - 2]) == 24))
        {
            if (!board.isBlocked(UnitSet.unitIds[UnitSet.findIndexByKind(16)], 1, playerX, playerY + 2))
            {
                playerAnim = 35;
                playerBusy = true;
            }
            else if (moveDirection == 0)
            {
                playerAnim = 0;
                playerBusy = false;
                return;
            }
        }
        // The same check below the player forces a move up (animation 34); the bound keeps playerY
        // + 2 inside the 2 * mapRows half-cell rows.
        if (playerY < 2 * mapRows - 3 && (UnitSet.kindOf(objectGrid[playerX][playerY + 1]) == 24
                || UnitSet.kindOf(objectGrid[playerX][playerY]) == 24
                || UnitSet.kindOf(objectGrid[playerX][playerY + 2]) == 24))
        {
            if (!board.isBlocked(UnitSet.unitIds[UnitSet.findIndexByKind(16)], 0, playerX, playerY - 2))
            {
                playerAnim = 34;
                playerBusy = true;
            }
            else if (moveDirection == 1)
            {
                playerAnim = 1;
                playerBusy = false;
                return;
            }
        }

        if (firePressed)
            handleFire();

        // A running walk, push, shot or power animation is not interrupted by new input.
        if (playerBusy && playerAnim > 3)
            return;

        if (moveDirection == 4)
        {
            playerBusy = false;
            playerAnim = facing;
            return;
        }

        // isBlocked returning false means the way is open, and the player walks with animation 4 +
        // direction.
        if (!board.isBlocked(UnitSet.findIdByRow(playerRow), moveDirection, x, y))
        {
            playerBusy = true;
            playerAnim = 4 + moveDirection;
            return;
        }

        // Blocked by a solid unit: when what lies beyond it is blocked too the player only faces
        // that way, otherwise a push starts with animation 12 + direction.
        if (hasBlockerAhead(moveDirection, x, y))
        {
            if (isMoveBlocked(moveDirection, x, y))
            {
                playerBusy = false;
                playerAnim = moveDirection;
                return;
            }

            // isMoveBlocked stores -999 when the cell ahead holds several units; the unit list is
            // then searched for a solid unit in that cell, the last match winning.
            if (pushedUnit == -999)
            {
                int tx = x;
                int ty = y;

                if (moveDirection == 0) ty--;
                else if (moveDirection == 1) ty++;

                if (moveDirection == 2) tx++;
                if (moveDirection == 3) tx--;

                for (int idx = 0; idx < UnitSet.unitCount; idx++)
                {
                    if (UnitSet.getCol(UnitSet.unitIds[idx]) == tx && UnitSet.getLayer(UnitSet.unitIds[idx]) == ty
                            && isSolidObject(UnitSet.unitIds[idx]))
                        pushedUnit = UnitSet.unitIds[idx];
                }
            }

            playerBusy = true;
            playerAnim = 12 + moveDirection;

            // A kind-3 unit in a state above 3 takes the push direction as its state; any other
            // unit not already in a push state 13 to 16 takes 13 + direction. The flag makes
            // moveObjects restart its animation on its next pass.
            if (UnitSet.kindOf(pushedUnit) == 3)
            {
                if (UnitSet.getStateAt(pushedUnit) > 3)
                {
                    board.setStateAt(pushedUnit, moveDirection);
                    board.setFlagAt(pushedUnit, true);
                }
            }
            else if (UnitSet.getStateAt(pushedUnit) > 16 || UnitSet.getStateAt(pushedUnit) < 13)
            {
                board.setStateAt(pushedUnit, 13 + moveDirection);
                board.setFlagAt(pushedUnit, true);
            }

            int tkind;
            if ((tkind = UnitSet.kindOf(pushedUnit)) == 3)
            {
                playSound(sfxChannel, 11);
                return;
            }
            if (tkind == 1)
                playSound(sfxChannel, 7);
            return;
        }

        playerBusy = true;
        playerAnim = moveDirection;
    }

    /**
     * Runs one gameplay frame: hands over to the ending check when subState is 0, finishes loading
     * the level when needed, shows the level's opening transition once, then updates the timer,
     * camera and every unit.
     */
    private void updateGameplay()
    {
        if (subState == 0)
        {
            screenState = 6;
            return;
        }

        // While the level is not ready, input is discarded and prepareLevel runs one step per
        // update; the update after levelLoadStep reaches 100 sets inLevel.
        if (!inLevel)
        {
            heldKey = 0;
            pressedKey = 0;
            releasedKey = 0;
            if (levelLoadStep < 100)
            {
                prepareLevel();
                commitLoad();
                return;
            }
            commitLoad();
            inLevel = true;
            requestRepaint();
            return;
        }

        // The first update of a ready level shows the transition with its title, a world name
        // string plus the stage: level 7 gives string 15 followed by " 2".
        if (levelStarting)
        {
            levelStarting = false;
            screenState = 4;
            setFrame(61, 7170, 18);
            subStep = 0;
            titleText = new StringBuffer(getString(14 + (level - 1) / 5)).append(" ")
                    .append(level - (level - 1) / 5 * 5).toString();
            message = getString(106 + level - 1);
            showingResults = false;
            return;
        }

        // Real elapsed milliseconds are added when the gap since the last update is between 1 and
        // 4999 ms; otherwise, for example on the first frame or after a long stall, only
        // frameDelta counts.
        long now;
        if ((now = System.currentTimeMillis()) - lastTick > 0L && now - lastTick < 5000L)
            elapsedMs = (int) (elapsedMs + (now - lastTick));
        else
            elapsedMs += frameDelta;
        lastTick = now;

        // The camera follows last frame's position, units move, then the player's new input is
        // read and the list re-sorted; units created this frame (pending, placed, enemy shots and
        // the player's shot) join after the loop.
        scrollCamera();
        moveObjects();
        updatePlayerMove();
        board.sortUnits();
        board.flushPending();
        flushPlacement();
        fireEnemyShots();
        fireShot();
    }

    /**
     * Says whether a solid unit occupies the half-cell one step in dir. A single unit in
     * objectGrid decides alone; a cell marked -999 is searched, and a non-solid unit the player
     * may step onto ends the search with false before any later solid unit is seen. Border cells
     * and cells outside count as free.
     */
    private static boolean hasBlockerAhead(int dir, int x, int y)
    {
        if (dir == 0) y--;
        else if (dir == 1) y++;

        if (dir == 2) x++;
        if (dir == 3) x--;

        if (x > 0 && x < 2 * mapCols - 1 && y > 0 && y < 2 * mapRows - 1)
        {
            int id;
            if ((id = objectGrid[x][y]) != -999)
                return isSolidObject(id);

            boolean check = false;
            for (int idx = 0; idx < UnitSet.unitCount; idx++)
            {
                if (UnitSet.getCol(UnitSet.unitIds[idx]) == x && UnitSet.getLayer(UnitSet.unitIds[idx]) == y)
                {
                    if (isSolidObject(UnitSet.unitIds[idx]))
                        check = true;
                    else if (board.canStep(UnitSet.findIdByRow(playerRow), UnitSet.unitIds[idx], dir))
                        return false;
                }
            }
            return check;
        }
        return false;
    }

    /**
     * Solid units for walking and pushing: every kind 3, kind 1 in state 20, and kinds 1, 26, 22,
     * 23 and 25 in states 12 to 16.
     */
    private static boolean isSolidObject(int id)
    {
        int kind = UnitSet.kindOf(id);
        int state = UnitSet.getStateAt(id);

        if (kind != 3 && (kind != 1 || state != 20)
                && (kind != 1 && kind != 26 && kind != 22 && kind != 23 && kind != 25 || state < 12 || state > 16))
            return false;

        return true;
    }

    /**
     * Looks past the unit one step in dir: returns true when that unit's cell or the cell beyond
     * it is on the border or outside, or when the unit set reports the unit blocked there;
     * otherwise records the unit as pushedUnit and returns false.
     */
    private static boolean isMoveBlocked(int dir, int x, int y)
    {
        if (dir == 0) y--;
        else if (dir == 1) y++;

        if (dir == 2) x++;
        if (dir == 3) x--;

        if (x > 0 && x < 2 * mapCols - 1 && y > 0 && y < 2 * mapRows - 1)
        {
            int id = objectGrid[x][y];

            if (dir == 0) y--;
            else if (dir == 1) y++;

            if (dir == 2) x++;
            if (dir == 3) x--;

            if (x > 0 && x < 2 * mapCols - 1 && y > 0 && y < 2 * mapRows - 1)
            {
                if (board.isBlocked(id, dir, x, y))
                    return true;

                pushedUnit = id;
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Sets the status bar height and puts the power icons one tile either side of the HUD centre;
     * statusBarY below 0 means not done yet, so later calls keep the values.
     */
    public final void initBanner()
    {
        if (statusBarY < 0)
        {
            statusBarY = 15;
            powerAOffsetX = -tileWidth;
            powerAOffsetY = 0;
            powerBOffsetX = tileWidth;
            powerBOffsetY = 0;
        }
    }

    /**
     * Switches HUD slots 63 and 64 between the usable and the locked frame of each power (16 or 17
     * for power 3, 2 or 3 for power 2, 4 or 5 otherwise) by comparing its heart cost with the
     * hearts collected.
     */
    public static void updatePowerIcons()
    {
        if (powerAHearts <= heartCount - heartsLeft)
        {
            if (powerA == 3)
                self.setFrame(63, 6144, 16);
            else if (powerA == 2)
                self.setFrame(63, 6151, 2);
            else
                self.setFrame(63, 6147, 4);
        }
        else
        {
            if (powerA == 3)
                self.setFrame(63, 6144, 17);
            else if (powerA == 2)
                self.setFrame(63, 6151, 3);
            else
                self.setFrame(63, 6147, 5);
        }

        if (powerBHearts <= heartCount - heartsLeft)
        {
            if (powerB == 3)
            {
                self.setFrame(64, 6144, 16);
                return;
            }
            if (powerB == 2)
            {
                self.setFrame(64, 6151, 2);
                return;
            }
            self.setFrame(64, 6147, 4);
            return;
        }

        if (powerB == 3)
        {
            self.setFrame(64, 6144, 17);
            return;
        }
        if (powerB == 2)
        {
            self.setFrame(64, 6151, 3);
            return;
        }
        self.setFrame(64, 6147, 5);
    }

    /**
     * On the first HUD draw of a level (readLevelHeader clears both sprite sets) picks each
     * power's sprite set and starts it on the locked frame; updatePowerIcons switches frames
     * later.
     */
    private void preparePowerIcons()
    {
        if (powerASprites == null)
        {
            if (powerA == 3)
            {
                setFrame(63, 6144, 17);
                powerASprites = arrowSprites;
            }
            else if (powerA == 2)
            {
                setFrame(63, 6151, 3);
                powerASprites = bombSprites;
            }
            else
            {
                setFrame(63, 6147, 5);
                powerASprites = bridgeSprites;
            }

            if (powerB == 3)
            {
                setFrame(64, 6144, 17);
                powerBSprites = arrowSprites;
                return;
            }
            if (powerB == 2)
            {
                setFrame(64, 6151, 3);
                powerBSprites = bombSprites;
                return;
            }
            setFrame(64, 6147, 5);
            powerBSprites = bridgeSprites;
        }
    }

    /**
     * Draws only the powers still held, since a used power is 0.
     */
    private void drawPowerIcons(Graphics g, int x, int y)
    {
        preparePowerIcons();

        if (powerA != 0)
            drawFrame(g, powerASprites, 63, x + powerAOffsetX, y + powerAOffsetY, 0);
        if (powerB != 0)
            drawFrame(g, powerBSprites, 64, x + powerBOffsetX, y + powerBOffsetY, 0);
    }

    /**
     * Draws the status bar: a filled strip statusBarY high, the world and stage on the left, the
     * power icons in the centre and the remaining shots on the right. It is skipped unless a full
     * redraw runs or hudDirty is set.
     */
    private void drawHud(Graphics g)
    {
        initBanner();

        if (!fullRedraw && !hudDirty)
            return;

        useFont(backdrop);
        g.setColor(-15972027);
        g.fillRect(0, 0, 128, statusBarY);

        useFont(backdrop);
        // Anchor 20 is TOP|LEFT in MIDP Graphics; level 12 prints string 188 followed by "3 - 2".
        drawText(g, new StringBuffer(getString(188)).append(1 + (level - 1) / 5).append(" - ")
                .append(level - (level - 1) / 5 * 5).toString(), 0, 0, 20);

        drawPowerIcons(g, 64, tileHeight);

        // Anchor 24 is TOP|RIGHT, so the count ends at the screen's right edge.
        drawText(g, new StringBuffer(getString(189)).append(shotsLeft).toString(),
                128, 0, 24);

        hudDirty = false;
    }

    /**
     * Runs the ending screen: subState 0 decides whether the game is over, subState 1 reveals the
     * ending text page by page and then returns to the menus at cursor 64; any other subState goes
     * straight to the menus.
     */
    private void updateEnding()
    {
        switch (subState)
        {
            case 0:
                // Only after the last level, when level is past 30, does the ending text start;
                // otherwise subState -1 hands straight back to gameplay.
                if (level > 30)
                {
                    message = getString(172);
                    revealTime = 0;
                    charsDrawn = 0;
                    revealedChars = 0;
                    camera.release();
                    camera = null;
                    titleSprites = loadSpriteSet(13313);
                    inLevel = false;
                    levelLoadStep = 0;
                    setFrame(53, 13312, 0);
                    setFrame(60, 7170, 26);
                    subState = 1;
                    return;
                }
                subState = -1;
                screenState = 2;
                return;
            case 1:
            {
                advance(60, frameDelta);
                advance(53, frameDelta);

                revealTime += frameDelta;
                // Text is revealed at one character per 10 ms: a 35 ms frame reveals 3 and carries
                // 5.
                while (revealTime > 10)
                {
                    revealTime -= 10;
                    revealedChars++;
                }

                // Soft key 1 while pages remain skips the whole ending text.
                if (pressedKey == 1 && !remainingText.equals(""))
                {
                    revealedChars = 1;
                    message = "";
                    remainingText = "";
                    pressedKey = 3;
                }

                // Continue only on fire, on key 8 while pages remain, or on a soft key once the
                // last page is reached; the first such press completes the page's reveal, the next
                // shows the following page or leaves.
                if (pressedKey != 3 && (pressedKey != 8 || remainingText.equals("")) && (pressedKey != 2 || !remainingText.equals(""))
                        && (pressedKey != 1 || remainingText.equals("")))
                    return;

                if (revealedChars < message.length() - remainingText.length())
                {
                    revealedChars = message.length() - remainingText.length();
                    return;
                }

                if (remainingText.equals(""))
                {
                    screenState = 2;
                    subStep = 6;
                    titleSprites = null;
                    menu.loadScript(7172);
                    DialogController.cursor = 64;
                    menu.popup = false;
                    subState = -1;
                    break;
                }

                message = remainingText;
                revealTime = 0;
                charsDrawn = 0;
                revealedChars = 0;
                return;
            }
            default:
                break;
        }

        screenState = 1;
    }

    public final void reset()
    {
        // quit to the main menu: the level is left and the menus take over
        inLevel = false;
        ended = false;
        screenState = 1;
        resetGame();
    }

    public static void resetText()
    {
        revealTime = 0;
        charsDrawn = 0;
        revealedChars = 0;
    }

    /**
     * Pages through message on screen 3 with the same 10 ms reveal. When the last page is
     * dismissed it picks the next screen: after a world's last stage the menus (or, past level 30,
     * the ending), after any other finished level the next level, and for a text shown before play
     * the closing transition.
     */
    private void updateTextScreen()
    {
        advance(60, frameDelta);

        revealTime += frameDelta;
        while (revealTime > 10)
        {
            revealTime -= 10;
            revealedChars++;
        }

        // A message of one character or less is closed by soft key 2, which is turned into key 1;
        // a longer one is skipped by key 1, which replaces it with a single space.
        if (message.length() <= 1 && pressedKey == 2)
        {
            revealTime = 0;
            charsDrawn = 1;
            revealedChars = 1;
            message = " ";
            remainingText = "";
            pressedKey = 1;
        }

        if (message.length() > 1 && pressedKey == 1)
        {
            revealTime = 0;
            charsDrawn = 1;
            revealedChars = 1;
            message = " ";
            remainingText = "";
        }

        // Dismissal keys: key 1 on a one-character message, fire, or key 8 while pages remain. The
        // first press completes the current page's reveal.
        if (message.length() == 1 && pressedKey == 1 || pressedKey == 3 || pressedKey == 8 && !remainingText.equals(""))
        {
            if (revealedChars < message.length() - remainingText.length())
            {
                revealedChars = message.length() - remainingText.length();
                return;
            }

            if (remainingText.equals("") || remainingText.equals(" "))
            {
                // level was already moved on, so level % 5 == 1 means a world's last stage was
                // finished: finishing level 5 gives 6. After level 30, level is 31 and the ending
                // screen (6, subState 0) stays.
                if (!inLevel && level % 5 == 1)
                {
                    screenState = 6;
                    subState = 0;
                    DialogController.selectedStage = 0;
                    DialogController.selectedWorld++;
                    menu.loadScript(7172);
                    if (level < 30)
                    {
                        DialogController.cursor = 64;
                        menu.popup = false;
                        screenState = 1;
                        resetGame();
                    }
                }
                else if (!inLevel)
                    screenState = 2;
                else
                {
                    screenState = 4;
                    subStep = 6;
                    setFrame(61, 7170, 21);
                }

                // Same best-time rule as completeLevel, applied again for the finished level.
                int prev = level - 2;
                if (!inLevel && prev >= 0 && elapsedMs > 1000 && elapsedMs / 1000 < bestTimes[prev])
                {
                    bestTimes[prev] = (short) (elapsedMs / 1000);
                    saveProgress();
                }

                showingResults = false;
                return;
            }

            message = remainingText;
            revealTime = 0;
            charsDrawn = 0;
            revealedChars = 0;
        }
    }

    /**
     * Runs the panel transition by subStep: 0 opens the panel, 1 waits before the text screen, 6
     * waits before closing, 7 plays the closing animation and returns to play, and values above 7
     * wait like step 1.
     */
    private void updateTransition()
    {
        readFrame(textSheet, 61, 0, 0, 0, textBounds);

        switch (subStep)
        {
            case 0:
                if (pressedKey == 3 || pressedKey == 8 || pressedKey == 2)
                    animTimer = 256;
                advance(61, frameDelta);
                setFrame(61, 7170, 21);
                subStep = 1;
                animTimer = 0;
                return;
            case 1:
                // animTimer grows by frameDelta * 10 / 32 per frame, 10 for a 32 ms frame, and
                // twice that with fastForward; 256 ends the wait, about 26 frames at 32 ms.
                if (!fastForward)
                    animTimer += frameDelta * 10 >> 5;
                else
                    animTimer += 2 * (frameDelta * 10 >> 5);

                // Fire, key 8 or soft key 2 end the wait early, and so does a null emptySprites.
                if (pressedKey != 3 && pressedKey != 8 && pressedKey != 2 && animTimer < 256 && emptySprites != null)
                    break;

                animTimer = 0;
                revealTime = 0;
                charsDrawn = 0;
                revealedChars = 0;
                setFrame(60, 7170, 26);
                screenState = 3;
                return;
            case 2:
            case 3:
            case 4:
            case 5:
                return;
            case 6:
                if (pressedKey == 3 || pressedKey == 8 || pressedKey == 2)
                {
                    animTimer = 256;
                    subStep = 7;
                }

                if (!fastForward)
                    animTimer += frameDelta * 10 >> 5;
                else
                    animTimer += 2 * (frameDelta * 10 >> 5);

                if (animTimer < 256 && emptySprites != null)
                    break;

                setFrame(61, 7170, 23);
                subStep = 7;
                animTimer = 0;
                return;
            // Closing animation: back to play when it finishes or the timer is full, with subStep
            // reset to 1.
            case 7:
                if (advance(61, frameDelta) && animTimer < 256)
                    break;

                screenState = 2;
                subStep = 1;
                animTimer = 0;
                return;
            default:
                if (!fastForward)
                    animTimer += frameDelta * 10 >> 5;
                else
                    animTimer += 2 * (frameDelta * 10 >> 5);

                if (animTimer >= 256)
                {
                    animTimer = 0;
                    revealTime = 0;
                    charsDrawn = 0;
                    revealedChars = 0;
                    setFrame(60, 7170, 26);
                    screenState = 3;
                }
                break;
        }
    }

    /**
     * Reads the progress record first so the saved language is known; -1 loads string resource
     * 8192, otherwise the chosen language's resource.
     */
    private void loadLanguage()
    {
        loadProgress();
        if (DialogController.languageIndex == -1)
            loadStrings(8192);
        else
            loadStrings(DialogController.languages[DialogController.languageIndex]);
        stringsLoaded = true;
    }

    /**
     * Runs the start-up sequence one phase per update so loading is spread over frames: splash
     * image (1), intro animation (15), logo (2), loading steps 3 to 13 that fill the progress bar,
     * the logo outro (14), then the first menus (17). Phase 19 waits for fire and returns to 1,
     * and phase 20 waits for drawSplash to set loadDone and returns to 0.
     */
    private void updateSplash(int delta)
    {
        // The exit key leaves through state 9 only during phases 1, 15 and 19.
        if (exitKeyPressed && (phase == 15 || phase == 1 || phase == 19))
        {
            screenState = 9;
            return;
        }

        switch (phase)
        {
            case 0:
                splashImage = loadImage(5120);
                splashSprites = loadSpriteSet(2051);
                splashDrawn = true;
                logoSprites = loadSpriteSet(2048);
                preloadAnimation(7168);
                markResource(7168, true);
                setFrame(69, 7168, 3);
                loadProgress();
                phase = 1;
                return;
            case 1:
                if (!stringsLoaded)
                    loadLanguage();
                // The splash image stays for more than 3000 ms of summed frame time.
                if (splashTimer > 3000)
                {
                    phase = 15;
                    splashTimer = 0;
                    preloadAnimation(7171);
                    setFrame(100, 7171, 0);
                    return;
                }
                splashTimer += delta;
                return;
            case 2:
                if (transitionDone)
                {
                    phase = 3;
                    sliderReady = true;
                    splashImage = null;
                    splashSprites = null;
                    frameImage = loadSpriteSet(4096);
                    backdrop = frameImage;
                    useFont(frameImage);
                    fontHeight = getLineHeight();
                    useFont(backdrop);
                    setFrame(100, 7168, 1);
                }
                // transitionDone lags one update behind the animation's end, so the switch to
                // phase 3 happens on the following update.
                transitionDone = !advance(100, delta);
                return;
            case 3:
                textSheet = loadSpriteSet(2050);
                uiSheet = loadSpriteSet(2049);
                loadPercent += 8;
                phase = 4;
                return;
            case 4:
                // The more-games address is read from the application properties and upper-cased
                // when present.
                moreGamesUrl = midlet.getAppProperty("GET_MORE_GAMES_ADDRESS");
                if (moreGamesUrl != null)
                    moreGamesUrl = moreGamesUrl.toUpperCase();
                phase = 5;
                return;
            case 5:
                menu = new DialogController(this);
                loadPercent += 8;
                phase = 6;
                return;
            case 6:
                loadPercent += 40;
                phase = 7;
                return;
            case 7:
                startSound(this);
                loadSounds();
                loadPercent += 10;
                phase = 8;
                return;
            case 8:
                loadSprites();
                loadPercent += 2;
                phase = 9;
                return;
            case 9:
                loadUiSheets();
                phase = 10;
                return;
            case 10:
                preloadUnitAnimations();
                loadPercent += 5;
                phase = 11;
                return;
            case 11:
                setupHud();
                loadPercent += 5;
                phase = 12;
                return;
            case 12:
                setupDecor();
                menu.loadScript(7172);
                tileCodes = null;
                saveFailed = !saveProgress();
                loadPercent += 10;
                phase = 13;
                return;
            case 13:
                loadLevelData(null);
                phase = 14;
                setFrame(100, 7168, 2);
                return;
            case 14:
                if (sliderReady)
                {
                    sliderReady = false;
                    // The first update of this phase advances by 0, so the time spent loading does
                    // not skip the start of the outro.
                    delta = 0;
                }
                // When the outro ends: a failed save shows message cursor 83, a missing language
                // shows the language menu, and otherwise the sound prompt follows.
                if (!advance(100, delta))
                {
                    phase = 17;
                    if (saveFailed)
                    {
                        DialogController.cursor = 83;
                        return;
                    }
                    if (DialogController.languageIndex == -1)
                    {
                        DialogController.showLanguageMenu();
                        return;
                    }
                    DialogController.showSoundPrompt();
                    return;
                }
                break;
            case 15:
                // splashTimer is not reset when the animation ends, so the phase ends 3000 ms
                // after it began or when the animation finishes, whichever is later.
                if (!advance(100, delta))
                {
                    if (splashTimer > 3000)
                    {
                        phase = 2;
                        setFrame(100, 7168, 0);
                        return;
                    }
                    splashTimer += delta;
                    return;
                }
                splashTimer += delta;
                return;
            case 16:
                splashImage = null;
                splashSprites = null;
                // A phase no case handles, so later splash updates do nothing.
                phase = -559038801;
                screenState = 1;
                DialogController.showMainMenu();
                break;
            case 17:
                menu.update(delta);
                return;
            case 19:
                if (pressedKey != 3 && heldKey != 3)
                    break;
                phase = 1;
                return;
            case 20:
                if (loadDone)
                {
                    phase = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Centres the camera on the player with a lead towards the facing direction, clamps it to the
     * map and scrolls there at once. With 16-pixel tiles, viewWidth 128 and playerX 20 facing
     * right, x is 160 - 56 + 16 = 120.
     */
    private void updateCamera()
    {
        boolean faceRight = facing == 2;
        boolean faceLeft = facing == 3;
        boolean faceUp = facing == 0;

        int px = playerX * (tileWidth >> 1);
        int py = playerY * (tileHeight >> 1);
        // centre on the player, shifted towards where it faces
        int x = px - (viewWidth - tileWidth >> 1) + (faceRight ? tileWidth : 0) - (faceLeft ? tileWidth << 1 : 0);
        int y = py - (viewHeight - tileHeight >> 1) + (faceUp ? -tileHeight : 0);
        cameraX = x;
        cameraY = y;

        if (cameraX > tileWidth * mapCols - viewWidth)
            cameraX = tileWidth * mapCols - viewWidth;
        if (cameraY > tileHeight * mapRows - viewHeight)
            cameraY = tileHeight * mapRows - viewHeight;
        if (cameraY < 0)
            cameraY = 0;
        if (cameraX < 0)
            cameraX = 0;

        requestRepaint();
        camera.scrollTo(cameraX, cameraY);
    }

    /**
     * Scrolls by a quarter of the view when the player's screen position enters the outer quarter
     * on a side; only the first matching side moves per frame, and the result is clamped. With
     * viewWidth 128, a player 20 pixels from the left edge moves the camera 32 pixels left.
     */
    private void scrollCamera()
    {
        int x = playerX * (tileWidth >> 1) - cameraX;
        int y = playerY * (tileHeight >> 1) - cameraY;

        if (x < viewWidth >> 2 && cameraX > 0)
        {
            cameraX -= viewWidth >> 2;
            if (cameraX < 0)
                cameraX = 0;
            requestRepaint();
        }
        else if (x > 3 * (viewWidth >> 2) && cameraX < tileWidth * mapCols - viewWidth)
        {
            cameraX += viewWidth >> 2;
            if (cameraX > tileWidth * mapCols - viewWidth)
                cameraX = tileWidth * mapCols - viewWidth;
            requestRepaint();
        }
        else if (y < viewHeight >> 2 && cameraY > 0)
        {
            cameraY -= viewHeight >> 2;
            if (cameraY < 0)
                cameraY = 0;
            requestRepaint();
        }
        else if (y > 3 * (viewHeight >> 2) && cameraY < tileHeight * mapRows - viewHeight)
        {
            cameraY += viewHeight >> 2;
            if (cameraY > tileHeight * mapRows - viewHeight)
                cameraY = tileHeight * mapRows - viewHeight;
            requestRepaint();
        }

        camera.scrollTo(cameraX, cameraY);
    }

    public final void render(Graphics g)
    {
        renderState(g);
    }

    /**
     * Paints the current screen state; the menu, text and soft-key painters rely on fullRedraw to
     * decide whether to clear first.
     */
    private void renderState(Graphics g)
    {
        switch (screenState)
        {
            case 0:
                drawSplash(g);
                return;
            case 1:
                if (fullRedraw)
                {
                    menu.needsClear = true;
                    menu.needsRedraw = true;
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                }
                menu.paint(g);
                return;
            case 2:
                drawGame(g);
                // Soft keys are painted on a full redraw, or in a running level with no paused
                // state saved, but never over the loading message.
                if (!fullRedraw && (!inLevel || savedState != -1) || loadingShown)
                    break;
                drawSoftKeys(g, -1, -1);
                return;
            case 3:
                // On a full or forced redraw the text screen first repaints what lies under it:
                // black behind the results panel, otherwise the game and the soft keys.
                if (fullRedraw || forceRedraw)
                {
                    if (showingResults)
                    {
                        g.setColor(0);
                        g.fillRect(0, 0, 128, 160);
                    }
                    else
                    {
                        drawGame(g);
                        drawSoftKeys(g, -1, -1);
                    }
                    forceRedraw = false;
                }
                drawTextScreen(g);
                return;
            case 4:
                dirty = true;
                if (fullRedraw || forceRedraw)
                    forceRedraw = false;
                drawTransition(g);
                return;
            case 6:
                drawEnding(g);
                return;
            case 7:
                g.setClip(0, 0, 128, 160);
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                break;
            case 8:
                if (!stringsLoaded)
                    loadLanguage();
                drawMessage(g, getString(179));
                return;
            case 9:
                if (stringsLoaded)
                    drawMessage(g, getString(182));
                else
                    drawMessage(g, "Exiting...");
                // Raising exiting here lets an update leave state 9 only after this message was
                // painted.
                exiting = true;
                return;
            default:
                break;
        }
    }

    /**
     * Paints the panel transition: subStep 0 draws the game and the panel in its opening frame,
     * subStep 7 draws the closing panel after clearing what it no longer covers. The panel in slot
     * 61 is anchored at y 160, shifted by DialogController.scrollX, and its inner area is filled
     * with a blend colour.
     */
    private void drawTransition(Graphics g)
    {
        short[] layout = new short[5];

        switch (subStep)
        {
            case 0:
                saveClip(g);
                g.setClip(0, 160, 128, 62);
                drawGame(g);
                dirty = true;
                drawSoftKeys(g, -1, -1);
                g.setClip(DialogController.scrollX, 98, 128, 62);
                if (message.length() > 1)
                {
                    drawFrame(g, textSheet, 61, DialogController.scrollX, 160, 0);
                    readState(layout, 61, 0);
                    fillBlend(g, layout[0] + DialogController.scrollX, layout[1] + 160, layout[2], layout[3], 7721, 14154);
                }
                restoreClip(g);
                return;
            case 7:
            {
                saveClip(g);
                readState(layout, 61, 0);
                readState(scrollBounds, 61, 0);
                int[] prev = new int[4];
                prev[0] = scrollPrevBounds[0];
                prev[1] = scrollPrevBounds[1];
                prev[2] = scrollPrevBounds[2];
                prev[3] = scrollPrevBounds[3];
                readFrame(textSheet, 61, 0, 0, 0, scrollPrevBounds);
                // clear what the shrinking panel no longer covers
                if (prev[3] > scrollPrevBounds[3])
                {
                    g.setColor(0);
                    g.fillRect(0, 160 + prev[1], 128, prev[3]);
                }
                else if (prev[2] > scrollPrevBounds[2])
                {
                    g.setColor(0);
                    g.fillRect(0, 160 + prev[1], 128, scrollPrevBounds[3]);
                }
                g.setColor(0);
                g.fillRect(textBounds[0], 160 + textBounds[1], textBounds[2], textBounds[3]);
                g.setClip(DialogController.scrollX, 160, 128, 62);
                requestRepaint();
                drawGame(g);
                dirty = true;
                drawSoftKeys(g, -1, -1);
                g.setClip(DialogController.scrollX, 98, 128, 62);
                drawFrame(g, textSheet, 61, DialogController.scrollX, 160, 0);
                fillBlend(g, layout[0] + DialogController.scrollX, layout[1] + 160, layout[2], layout[3], 7721, 14154);
                restoreClip(g);
                break;
            }
            default:
                break;
        }
    }

    private void drawRevealedText(Graphics g, String text, int start, int length, int x, int y, int anchor)
    {
        if (screenState != 6 && screenState != 3)
        {
            drawSubstring(g, text, start, length, x, y, anchor);
            return;
        }

        if (revealedChars <= charsDrawn)
            return;

        if (revealedChars > charsDrawn + length)
        {
            charsDrawn += length;
            drawSubstring(g, text, start, length, x, y, anchor);
            return;
        }

        drawSubstring(g, text, start, length, x, y, anchor);
        charsDrawn = revealedChars;
    }

    /**
     * Draws as many wrapped lines as fit between y and maxY and returns what is left ("" when
     * everything was drawn), which becomes the next page. Each line is measured character by
     * character up to maxWidth, leading spaces and newlines are skipped, and it breaks at the last
     * space, newline or hyphen (the hyphen stays on the line); the rest is drawn recursively one
     * line height lower.
     */
    private String drawWrappedText(String text, Graphics g, int x, int y, int maxWidth, int maxY, int anchor)
    {
        boolean hyphen = false;
        int width = 0;
        int breakAt = 0;
        int pos = 0;
        int skip = 0;
        int length = text.length();

        for (; width < maxWidth && pos < length; pos++)
        {
            if (width <= 0 && (text.charAt(pos) == '\n' || text.charAt(pos) == ' '))
            {
                skip++;
            }
            else
            {
                char ch = text.charAt(pos);
                // keep trailing punctuation on the same line
                if (((width += charWidth(ch)) >= maxWidth || ch == ' ') && pos + 1 < length
                        && (text.charAt(pos + 1) == '!' || text.charAt(pos + 1) == ':'
                        || text.charAt(pos + 1) == ';' || text.charAt(pos + 1) == '?'))
                {
                    pos++;
                }
                if (text.charAt(pos) == '\n')
                {
                    breakAt = pos;
                    hyphen = false;
                    break;
                }
                if (text.charAt(pos) == ' ')
                {
                    breakAt = pos;
                    hyphen = false;
                }
                else if (text.charAt(pos) == '-')
                {
                    breakAt = pos;
                    hyphen = true;
                }
            }
        }

        // Past the bottom limit nothing is drawn and the whole remainder is returned.
        if (y >= maxY)
            return text;

        if (pos >= length)
        {
            drawRevealedText(g, text, skip, pos - skip, x, y, anchor);
            return "";
        }

        if (hyphen)
            drawRevealedText(g, text, skip, breakAt + 1, x, y, anchor);
        else
            drawRevealedText(g, text, skip, breakAt, x, y, anchor);

        return drawWrappedText(text.substring(breakAt + 1, text.length()), g, x, y + getLineHeight(), maxWidth, maxY, anchor);
    }

    /**
     * Paints the ending screen in subState 1: a black screen, the title image centred at the top,
     * string 176 and a corner icon; other sub-states leave the screen black.
     */
    private void drawEnding(Graphics g)
    {
        short[] layout = new short[5];
        int[] bounds = new int[5];
        charsDrawn = 0;
        useFont(frameImage);
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setColor(16777215);

        if (subState != 0 && subState != -1)
        {
            if (subState == 1)
            {
                readState(layout, 53, 0);
                if (textBoundsCache == null)
                {
                    textBoundsCache = new int[4];
                    readFrame(titleSprites, 53, 0, 0, 0, textBoundsCache);
                }
                // Centres the title image: a frame 100 pixels wide gets left 14.
                int left = 0;
                if (textBoundsCache[2] < 128 && textBoundsCache[2] > 0)
                    left = 128 - textBoundsCache[2] >> 1;

                if (layout[2] != 0)
                {
                    textX = layout[0];
                    textOffset = 0;
                    textX += textOffset + left;
                    readSpriteFrame(textSheet, 7170, 30, 0, bounds);
                }

                useFont(frameImage);
                drawFrame(g, titleSprites, 53, textOffset + left, 0, 0);
                drawText(g, getString(176), 64 - (getLineHeight() >> 1), 80, 17);
                // The icon from textSheet is shown while ending text remains, otherwise the one
                // from uiSheet.
                if (!remainingText.equals(""))
                {
                    drawSpriteFrame(g, textSheet, 7170, 31, 128, 160, 0);
                    return;
                }
                drawSpriteFrame(g, uiSheet, 7169, 4, 0, 160, 0);
            }
        }
    }

    /**
     * Paints the paged text screen: the titled panel when message is longer than one character,
     * the wrapped text of the current page, the corner icons, and the results panel with this
     * run's time and the best time after a level.
     */
    private void drawTextScreen(Graphics g)
    {
        short[] layout = new short[15];
        charsDrawn = 0;

        if (message.length() > 1)
        {
            readFrame(textSheet, 61, 0, 0, 0, textBounds);
            readState(layout, 61, 0);
            useFont(backdrop);
            drawFrame(g, textSheet, 61, DialogController.scrollX, 160, 0);
            drawText(g, titleText, layout[10] + (layout[12] >> 1) + DialogController.scrollX, layout[11] + layout[13] + 160, 33);
            useFont(frameImage);
            fillBlend(g, layout[0] + DialogController.scrollX, layout[1] + 160, layout[2], layout[3], 7721, 14154);
        }

        int[] bounds = new int[4];
        int x = layout[5] + DialogController.scrollX;
        // Text starts layout[8] plus one line above the bottom; maxWidth leaves room for the
        // corner icon, and maxY keeps two rows of frame 9's height free at the bottom.
        int y = 160 - layout[8] - getLineHeight();
        short boxWidth = layout[7];
        int bottom = 160 - getLineHeight();
        int maxWidth;
        if (message.length() > 1)
        {
            readSpriteFrame(textSheet, 7170, 31, 0, bounds);
            maxWidth = boxWidth - bounds[2];
        }
        else
        {
            readSpriteFrame(uiSheet, 7169, 4, 0, bounds);
            maxWidth = boxWidth - bounds[2];
        }
        readSpriteFrame(textSheet, 7170, 9, 0, bounds);
        int maxY = bottom - 2 * bounds[3];

        // remainingText is recomputed on every paint, and the update code reads it to page
        // forward.
        remainingText = drawWrappedText(message, g, x, y, maxWidth, maxY, 20);

        // The continue marker appears once the reveal has passed the end of the text on this page.
        if (!remainingText.equals("") && message.length() - remainingText.length() < revealedChars)
            drawFrame(g, textSheet, 60, 64, 153, 0);

        if (message.length() > 1)
            drawSpriteFrame(g, textSheet, 7170, 31, 128 - DialogController.scrollX, 160, 0);
        else
            drawSpriteFrame(g, uiSheet, 7169, 4, 0, 160, 0);

        g.setClip(0, 0, 128, 160);

        // The results panel is centred in the area above the text panel, or in the full screen
        // when there is no panel.
        if (showingResults)
        {
            int[] panel = new int[4];
            int[] box = new int[4];
            readSpriteFrame(textSheet, 7170, 25, 0, panel);
            readFrame(textSheet, 61, 0, 0, 0, box);
            int areaHeight = message.length() > 1 ? 160 - box[3] : 160;
            int px = 64 - (panel[2] >> 1);
            int py = (areaHeight >> 1) - (panel[3] >> 1);
            drawSpriteFrame(g, textSheet, 7170, 25, px, py, 0);
            readState(layout, 54, 0);
            useFont(frameImage);
            fillBlend(g, px + layout[0], layout[1] + py, layout[2], layout[3], 7721, 14154);
            useFont(backdrop);

            String bestLine;
            // completeLevel already stored a better time, so a record run shows string 173 with
            // its own time; string 174 appears on the first recorded time for the level (newBest)
            // or when the stored best is still lower than this run, as after a run of one second
            // or less.
            if (elapsedSec >= bestTimes[level - 2] && !newBest)
                bestLine = new StringBuffer(getString(173)).append("    ").append(formatTime(bestTimes[level - 2])).toString();
            else
                bestLine = getString(174);

            String timeLine = new StringBuffer(getString(175)).append("    ").append(formatTime(elapsedSec)).toString();
            // A time line wider than layout[5] is split onto two centred lines half a line above
            // and below.
            if (stringWidth(timeLine) > layout[5])
            {
                drawText(g, getString(175), 64, layout[6] + py - (getLineHeight() >> 1), 17);
                drawText(g, formatTime(elapsedSec), 64, layout[6] + py + (getLineHeight() >> 1), 17);
            }
            else
                drawText(g, timeLine, 64, layout[6] + py, 17);

            drawText(g, bestLine, 64, layout[6] + layout[8] + py, 33);
        }
    }

    /**
     * Paints the splash phase that updateSplash is in: the splash image, the intro animation, the
     * logo, the loading bar, or the menus from phase 17.
     */
    private void drawSplash(Graphics g)
    {
        if (fullRedraw)
        {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
        }

        switch (phase)
        {
            case 1:
                if (!splashDrawn && !fullRedraw)
                    break;
                splashW = splashImage.getWidth();
                splashH = splashImage.getHeight();
                splashX = 64 - (splashW >> 1);
                splashY = 80 - (splashH >> 1);
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                GameEngine.drawRegion(splashImage, 0, 0, splashW, splashH, g, splashX, splashY);
                splashDrawn = false;
                return;
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                readFrame(logoSprites, 100, 0, 0, 0, logoBounds);
                readState(logoLayout, 100, 0);
                fillBlend(g, logoLayout[0] + 64, logoLayout[1] + 160, logoLayout[2], logoLayout[3], 9007, 15698);
                drawFrame(g, logoSprites, 100, 64, 160, 0);
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            {
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                fillBlend(g, logoLayout[0] + 64, logoLayout[1] + 160, logoLayout[2], logoLayout[3], 9007, 15698);
                drawFrame(g, logoSprites, 100, 64, 160, 0);
                int textY = logoLayout[6] + 160;
                drawText(g, getString(95), 64, textY, 17);
                short[] bar = new short[5];
                readState(bar, 69, 0);
                drawSpriteFrame(g, logoSprites, 7168, 0, 64, 160, 0);

                // loading bar fill in fixed point
                int progress;
                // Fills the loading bar in fixed point: loadPercent 48 gives 48 * 256 / 100 = 122,
                // and a bar 102 pixels wide is then filled (100 * 122) / 256 = 47 pixels, clipped
                // over a row of repeated frames.
                if ((progress = loadPercent << fixedShift) != 0)
                    progress = (progress << fixedShift) / scaledFull;
                int fillWidth = (bar[2] - 2) * progress >> fixedShift;

                saveClip(g);
                g.setClip(64 + bar[0], 160 + bar[1], fillWidth, bar[3]);
                short step = logoSprites[2].width;
                for (int i = 0; i < bar[2]; i += step)
                {
                    int bx = 1 + i + 64 - (bar[2] >> 1);
                    logoSprites[2].draw(g, bx, bar[1] + 160 + 1, 0);
                }
                restoreClip(g);
                return;
            }
            case 14:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                readFrame(logoSprites, 100, 0, 0, 0, logoBounds);
                if (readState(logoLayout, 100, 0) > 0)
                    fillBlend(g, 64 + logoLayout[0], logoLayout[1] + 160, logoLayout[2], logoLayout[3], 9007, 15698);
                drawFrame(g, logoSprites, 100, 64, 160, 0);
                return;
            case 15:
                g.setColor(0);
                g.fillRect(0, 0, 128, 160);
                drawFrame(g, splashSprites, 100, 64, 80, 0);
                return;
            case 17:
                if (fullRedraw)
                {
                    menu.needsClear = true;
                    menu.needsRedraw = true;
                }
                menu.paint(g);
                break;
            case 20:
                drawMessage(g, "");
                loadDone = true;
                return;
            default:
                break;
        }
    }

    public static void requestRedraw()
    {
        self.requestRepaint();
    }

    /**
     * Paints the game area and HUD, or the loading message while no level is in play; the map view
     * is centred in the space between the status bar and the soft-key bar.
     */
    private void drawGame(Graphics g)
    {
        if (!inLevel && !ended)
        {
            if (screenState != 3)
            {
                if (screenState == 4)
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    return;
                }
                drawMessage(g, getString(95));
                loadingShown = true;
            }
            return;
        }

        loadingShown = false;

        // centre the map view when it is smaller than the screen
        int offX;
        // A map narrower than the screen is centred: viewWidth 96 gives offX 16.
        if (128 > viewWidth)
            offX = 128 - viewWidth >> 1;
        else
            offX = 0;
        int offY;
        // The free height is 160 - (statusBarY + 11), 134 with statusBarY 15; a view 96 high is
        // placed at 15 + 19 = 34.
        if (160 - (statusBarY + 14 - 3) > viewHeight)
            offY = statusBarY + (160 - (statusBarY + 14 - 3 + viewHeight) >> 1);
        else
            offY = statusBarY;

        g.translate(offX, offY);

        // On a full redraw the margins around a small view are filled black, using coordinates
        // relative to the translated origin.
        if (fullRedraw && 160 - (statusBarY + 14 - 3) > viewHeight)
        {
            g.setColor(0);
            g.fillRect(-(128 - viewWidth >> 1), viewHeight, 128, 160 - (statusBarY + 14 - 3 + viewHeight) >> 1);
            g.fillRect(-(128 - viewWidth >> 1), -(160 - (statusBarY + 14 - 3 + viewHeight) >> 1), 128,
                    160 - (statusBarY + 14 - 3 + viewHeight) >> 1);
        }

        if (fullRedraw && 128 > viewWidth)
        {
            g.setColor(0);
            g.fillRect(-(128 - viewWidth >> 1), 0, 128 - viewWidth >> 1, 160 - (statusBarY + 14 - 3));
            g.fillRect(viewWidth, 0, 128 - viewWidth >> 1, 160 - (statusBarY + 14 - 3));
            if (arrivalShown)
            {
                int dx = arrivalX - camera.offsetX;
                int dy = arrivalY - camera.offsetY;
                int[] bounds = new int[4];
                readFrame(overlaySprites, 65, 0, 0, 0, bounds);
                if ((bounds[2] >> 1) + dx > viewWidth)
                    drawFrame(g, overlaySprites, 65, dx, dy, 0);
            }
            dirty = true;
        }

        // After translate, drawing is relative to the view. The tile layer is only repainted whole
        // on a full redraw; otherwise drawObjects repaints it just under dirty units.
        g.setClip(-offX, -offY, 128, 160);
        if (fullRedraw)
            camera.draw(g);
        drawObjects(g);
        g.translate(-offX, -offY);
        g.setClip(0, 0, 128, 160);
        drawHud(g);
    }

    /**
     * Centres text on the canvas with anchor 65, BASELINE|HCENTER in MIDP Graphics; before any
     * sprite font is loaded, font 1 is used in white.
     */
    public final void drawMessage(Graphics g, String text)
    {
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        int cx = canvasWidth >> 1;
        int cy = canvasHeight >> 1;
        if (backdrop != null)
            useFont(backdrop);
        else
        {
            selectFont(1);
            g.setColor(16777215);
        }
        drawText(g, text, cx, cy, 65);
    }

    /**
     * Marks units for repaint: a dirty unit spreads dirtiness to units it overlaps, and a clean
     * unit overlapping a clear rectangle becomes dirty too. Row 0 does not spread dirtiness.
     */
    private void markDirtyObjects()
    {
        for (int i = 0; i < UnitSet.unitCount; i++)
        {
            int row = UnitSet.getRow(UnitSet.unitIds[i]);
            if (UnitSet.slotDirty[row] && row != 0)
                markOverlapping(UnitSet.unitIds[i]);
            layoutObject(UnitSet.unitIds[i]);

            // Each clear rectangle takes 8 ints, two rectangles of x, y, width and height;
            // overlapping either one counts.
            for (int r = 0; r < board.clearRectCount; r++)
            {
                int x = UnitSet.drawnX[row];
                int y = UnitSet.drawnY[row];
                int w = UnitSet.drawnW[row];
                int h = UnitSet.drawnH[row];
                if ((x < board.clearRects[r << 3] + board.clearRects[(r << 3) + 2] && board.clearRects[r << 3] < x + w
                        && y < board.clearRects[(r << 3) + 1] + board.clearRects[(r << 3) + 3] && board.clearRects[(r << 3) + 1] < y + h
                        || x < board.clearRects[(r << 3) + 4] + board.clearRects[(r << 3) + 6] && board.clearRects[(r << 3) + 4] < x + w
                        && y < board.clearRects[(r << 3) + 5] + board.clearRects[(r << 3) + 7] && board.clearRects[(r << 3) + 5] < y + h)
                        && !UnitSet.slotDirty[row])
                {
                    UnitSet.slotDirty[row] = true;
                    markOverlapping(UnitSet.unitIds[i]);
                }
            }
        }
    }

    /**
     * Spreads dirtiness from a unit to every clean unit within 5 half-cells on both axes whose
     * bounds overlap it, then from each of those in turn; only clean units are visited, so each
     * unit is marked once and the recursion ends.
     */
    private void markOverlapping(int id)
    {
        int col = UnitSet.getCol(id);
        int layer = UnitSet.getLayer(id);

        for (int i = 0; i < UnitSet.unitCount; i++)
        {
            int otherCol = UnitSet.getCol(UnitSet.unitIds[i]);
            int otherLayer = UnitSet.getLayer(UnitSet.unitIds[i]);
            if (Math.abs(otherCol - col) < 5 && Math.abs(otherLayer - layer) < 5)
            {
                int row = UnitSet.getRow(UnitSet.unitIds[i]);
                if (!UnitSet.slotDirty[row])
                {
                    layoutObject(UnitSet.unitIds[i]);
                    if (overlaps(id, UnitSet.unitIds[i]))
                    {
                        UnitSet.slotDirty[row] = true;
                        markOverlapping(UnitSet.unitIds[i]);
                    }
                }
            }
        }
    }

    /**
     * Tests whether two units' current or previous screen bounds meet, so a moved unit repaints
     * what it covered and what covers it.
     */
    private static boolean overlaps(int id, int otherId)
    {
        int row = UnitSet.getRow(id);
        int otherRow = UnitSet.getRow(otherId);
        int kind = UnitSet.kindOf(id);
        int x = UnitSet.drawnX[row];
        int y = UnitSet.drawnY[row];
        int w = UnitSet.drawnW[row];
        int h = UnitSet.drawnH[row];
        int oldX = UnitSet.prevX[row];
        int oldY = UnitSet.prevY[row];
        int oldW = UnitSet.prevW[row];
        int oldH = UnitSet.prevH[row];
        int x2 = UnitSet.drawnX[otherRow];
        int y2 = UnitSet.drawnY[otherRow];
        int w2 = UnitSet.drawnW[otherRow];
        int h2 = UnitSet.drawnH[otherRow];
        int oldX2 = UnitSet.prevX[otherRow];
        int oldY2 = UnitSet.prevY[otherRow];
        int oldW2 = UnitSet.prevW[otherRow];
        int oldH2 = UnitSet.prevH[otherRow];

        // moving units get a small margin around their bounds
        if (kind == 16 || kind == 28 || kind == 22 || kind == 23 || kind == 25)
        {
            // The left and top edges move out 2 pixels while the right and bottom edges stay put,
            // since the size grows by the same 2.
            x -= 2;
            y -= 2;
            w += 2;
            h += 2;
            oldX -= 2;
            oldY -= 2;
            oldW += 2;
            oldH += 2;
        }

        int otherKind;
        if ((otherKind = UnitSet.kindOf(otherId)) == 16 || otherKind == 28 || otherKind == 22 || otherKind == 23 || otherKind == 25)
        {
            x2 -= 2;
            y2 -= 2;
            w2 += 2;
            h2 += 2;
            oldX2 -= 2;
            oldY2 -= 2;
            oldW2 += 2;
            oldH2 += 2;
        }

        // Current bounds are tested against the other's current, own old bounds against the
        // other's current, and own current against the other's old; edges that only touch do not
        // count.
        if (x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h
                || oldX < x2 + w2 && x2 < oldX + oldW && oldY < y2 + h2 && y2 < oldY + oldH
                || x < oldX2 + oldW2 && oldX2 < x + w && y < oldY2 + oldH2 && oldY2 < y + h)
            return true;

        return false;
    }

    /**
     * Repaints the play area incrementally: works out dirty units, redraws the tile layer inside
     * each dirty unit's previous bounds and inside each clear rectangle, then draws background
     * units and then the others, clearing each unit's dirty flag once it is drawn.
     */
    private void drawObjects(Graphics g)
    {
        saveClip(g);
        markDirtyObjects();

        // restore the background under every dirty unit
        for (int i = 0; i < UnitSet.unitCount; i++)
        {
            int row = UnitSet.getRow(UnitSet.unitIds[i]);
            if (UnitSet.slotDirty[row] && !fullRedraw && row != 0)
            {
                int clipX = Math.max(0, UnitSet.prevX[row]);
                int clipY = Math.max(0, UnitSet.prevY[row]);
                int clipW = Math.min(UnitSet.prevW[row] - clipX + UnitSet.prevX[row], viewWidth - clipX);
                int clipH = Math.min(UnitSet.prevH[row] - clipY + UnitSet.prevY[row], viewHeight - (clipY + 3));
                g.setClip(clipX, clipY, clipW, clipH);
                if (clipW > 0 && clipH > 0)
                {
                    camera.draw(g);
                    if (!dirty && clipY < 163 - (statusBarY + 14) && clipY + clipH > 163 - (statusBarY + 14))
                        dirty = true;
                }
            }
        }

        for (int i = 0; i < board.clearRectCount; i++)
        {
            System.out.println(new StringBuffer("removing kill Rect ").append(i).toString());
            int clipX = Math.max(0, board.clearRects[i << 3]);
            int clipY = Math.max(0, board.clearRects[(i << 3) + 1]);
            int clipW = Math.min(board.clearRects[(i << 3) + 2] - clipX + board.clearRects[i << 3], viewWidth - clipX);
            int clipH = Math.min(board.clearRects[(i << 3) + 3] - clipY + board.clearRects[(i << 3) + 1], viewHeight - (clipY + 3));
            g.setClip(clipX, clipY, clipW, clipH);
            if (clipW > 0 && clipH > 0)
            {
                camera.draw(g);
                if (!dirty && clipY < 163 - (statusBarY + 14) && clipY + clipH > 163 - (statusBarY + 14))
                    dirty = true;
            }

            int clipX2 = Math.max(0, board.clearRects[(i << 3) + 4]);
            int clipY2 = Math.max(0, board.clearRects[(i << 3) + 5]);
            int clipW2 = Math.min(board.clearRects[(i << 3) + 6] - clipX2 + board.clearRects[(i << 3) + 4], viewWidth - clipX2);
            int clipH2 = Math.min(board.clearRects[(i << 3) + 7] - clipY2 + board.clearRects[(i << 3) + 5], viewHeight - (clipY2 + 3));
            g.setClip(clipX2, clipY2, clipW2, clipH2);
            if (clipW2 > 0 && clipH2 > 0)
            {
                if (!dirty && clipY2 < 163 - (statusBarY + 14) && clipY2 + clipH2 > 163 - (statusBarY + 14))
                    dirty = true;
                camera.draw(g);
            }
        }
        // Clear rectangles are used up by one paint.
        board.clearRectCount = 0;

        // Units are clipped to the view above the soft-key bar line.
        g.setClip(0, 0, Math.min(128, viewWidth), Math.min(viewHeight, 163 - (statusBarY + 14)));

        // background units first, then the rest on top
        for (int i = 0; i < UnitSet.unitCount; i++)
        {
            int row = UnitSet.getRow(UnitSet.unitIds[i]);
            if (isBackgroundObject(UnitSet.unitIds[i]))
            {
                if (UnitSet.slotDirty[row] && !fullRedraw)
                {
                    drawObject(g, UnitSet.unitIds[i]);
                    UnitSet.slotDirty[row] = false;
                }
                else if (fullRedraw)
                {
                    drawObject(g, UnitSet.unitIds[i]);
                    UnitSet.slotDirty[row] = false;
                }
            }
        }

        for (int i = 0; i < UnitSet.unitCount; i++)
        {
            int row = UnitSet.getRow(UnitSet.unitIds[i]);
            // Row 0 is left out of this pass and of the background repaint above.
            if (!isBackgroundObject(UnitSet.unitIds[i]) && row != 0)
            {
                if (UnitSet.slotDirty[row] && !fullRedraw)
                {
                    drawObject(g, UnitSet.unitIds[i]);
                    UnitSet.slotDirty[row] = false;
                }
                else if (fullRedraw)
                {
                    drawObject(g, UnitSet.unitIds[i]);
                    UnitSet.slotDirty[row] = false;
                }
            }
        }

        restoreClip(g);
    }

    /**
     * Maps a unit kind to its sprite set; kinds 19 and 21 share shotSprites, 27 and 28 share
     * gazerSprites, and any kind not listed, the player's 16 among them, uses playerSprites.
     */
    private Sprite[] spriteSetFor(int kind)
    {
        Sprite[] sprites;
        switch (kind)
        {
            case 0:
                sprites = arrowSprites;
                break;
            case 1:
                sprites = blockSprites;
                break;
            case 2:
                sprites = bridgeSprites;
                break;
            case 3:
                sprites = slidingBlockSprites;
                break;
            case 4:
                sprites = pitSprites;
                break;
            case 5:
                sprites = exitSprites;
                break;
            case 6:
                sprites = bombSprites;
                break;
            case 8:
                sprites = chestSprites;
                break;
            case 9:
                sprites = shotHeartSprites;
                break;
            case 10:
                sprites = heartSprites;
                break;
            case 17:
                sprites = rockSprites;
                break;
            case 19:
            case 21:
                sprites = shotSprites;
                break;
            case 20:
                sprites = enemyShotSprites;
                break;
            case 22:
                sprites = chaserSprites;
                break;
            case 23:
                sprites = sleeperSprites;
                break;
            case 24:
                sprites = guardSprites;
                break;
            case 25:
                sprites = blockerSprites;
                break;
            case 26:
                sprites = shooterSprites;
                break;
            case 27:
            case 28:
                sprites = gazerSprites;
                break;
            default:
                sprites = playerSprites;
                break;
        }
        return sprites;
    }

    /**
     * Draws one unit at its cell position plus sub-cell offset minus the camera, with overlays
     * where needed.
     */
    private void drawObject(Graphics g, int id)
    {
        int kind = UnitSet.kindOf(id);
        int x = UnitSet.getOffsetXAt(id) + (UnitSet.getCol(id) + 1) * (tileWidth >> 1) - camera.offsetX;
        int y = UnitSet.getOffsetYAt(id) + (UnitSet.getLayer(id) + 1) * (tileHeight >> 1) - camera.offsetY;

        // A unit within two tiles of the soft-key bar line sets dirty so the bar is repainted over
        // it.
        if (!dirty && y - 2 * tileHeight < 163 - (statusBarY + 14) && y + 2 * tileHeight > 163 - (statusBarY + 14))
            dirty = true;

        int row = UnitSet.getRow(id);
        Sprite[] sprites = spriteSetFor(kind);

        // The player draws the arrival overlay first; when three quarters of the overlay's width
        // would pass the view's right side, a black strip is filled to the right of the view
        // before the overlay is drawn.
        if (kind == 16 && arrivalShown)
        {
            int margin = 128 - viewWidth >> 1;
            int dx = arrivalX - camera.offsetX;
            int dy = arrivalY - camera.offsetY;
            readFrame(overlaySprites, 65, 0, 0, 0, overlayBounds);
            int reach = dx + (overlayBounds[2] >> 2) * 3;
            int edge = margin + viewWidth;
            pushFlag = false;
            if (reach > edge)
                pushFlag = true;
            if (pushFlag)
            {
                g.setClip(0, 0, 128, 160);
                g.translate(-16, 0);
                g.setColor(0);
                g.fillRect(margin + viewWidth, 0, margin, 160);
                g.translate(16, 0);
            }
            drawFrame(g, overlaySprites, 65, dx, dy, 0);
        }

        // Kinds 22, 23, 26 and 25 in states 12 to 16 get the slot-65 overlay frame drawn under
        // them.
        if ((kind == 22 || kind == 23 || kind == 26 || kind == 25) && UnitSet.getStateAt(id) >= 12 && UnitSet.getStateAt(id) <= 16)
            drawFrame(g, overlaySprites, 65, x, y, 0);

        drawFrame(g, sprites, row, x, y, 0);
    }

    /**
     * Background units, drawn before all others: kinds 0, 2, 8 and 5 always, kind 1 in states 18
     * and 19, kind 9 in state 0, kind 10 outside states 12, 13, 18 and 20 to 23, and any kind
     * other than 16 in state 18.
     */
    private static boolean isBackgroundObject(int id)
    {
        int kind = UnitSet.kindOf(id);
        int state = UnitSet.getStateAt(id);

        if (kind != 0 && kind != 2 && kind != 8 && kind != 5 && (kind != 1 || state != 18 && state != 19) && (state != 0 || kind != 9)
                && (kind != 10 || state == 12 || state == 13 || state == 18 || state == 20 || state == 21 || state == 22 || state == 23)
                && (kind == 16 || state != 18))
            return false;

        return true;
    }

    /**
     * Converts a shooter's half-cell and direction into the pixel point of the cell beside it and
     * queues a kind-20 shot, so it is spawned only after the unit loop.
     */
    public static void queueEnemyShot(int dir, int x, int y)
    {
        switch (dir)
        {
            case 0:
                x = (x + 1) * tileWidth >> 1;
                y = y * tileHeight >> 1;
                break;
            case 1:
                x = (x + 1) * tileWidth >> 1;
                y = (y + 2) * tileHeight >> 1;
                break;
            case 2:
                x = (x + 2) * tileWidth >> 1;
                y = (y + 1) * tileHeight >> 1;
                break;
            case 3:
                x = x * tileWidth >> 1;
                y = (y + 1) * tileHeight >> 1;
                break;
            default:
                break;
        }
        self.addEnemyShot(x, y, dir);
    }

    /**
     * Holds at most 8 shots per frame; further requests are dropped.
     */
    private void addEnemyShot(int x, int y, int dir)
    {
        if (enemyShotCount < 8)
        {
            enemyShotXs[enemyShotCount] = x;
            enemyShotYs[enemyShotCount] = y;
            enemyShotDirs[enemyShotCount] = dir;
            enemyShotCount++;
        }
    }

    /**
     * Spawns the shots queued this frame and empties the queue.
     */
    private void fireEnemyShots()
    {
        for (int i = 0; i < enemyShotCount; i++)
            spawnUnitAt(enemyShotXs[i], enemyShotYs[i], 20, enemyShotDirs[i]);
        enemyShotCount = 0;
    }

    /**
     * Lets other classes pass an event pair to the instance's handleEvent through self.
     */
    public static void postEvent(int first, int second)
    {
        self.handleEvent(first, second);
    }

    /**
     * Adds a unit of a kind at a pixel point, records it in objectGrid and starts its animation
     * slot on the kind's resource with the direction as frame. The point maps to a half-cell by (2
     * * x - 3) / tileWidth: x 24 with tileWidth 16 gives 45 / 16 = 2, and createMap's point (0, 0)
     * gives -3 / 16 = 0, since Java division truncates toward zero.
     */
    private void spawnUnitAt(int x, int y, int type, int dir)
    {
        int col = (2 * x - 3) / tileWidth;
        int layer = (2 * y - 3) / tileHeight;
        int id;
        int row = UnitSet.getRow(id = board.addUnit(col, layer, type, dir));

        // a cell holding more than one unit is marked with -999
        if (objectGrid[col][layer] == 0)
            objectGrid[col][layer] = id;
        else
            objectGrid[col][layer] = -999;

        switch (type)
        {
            case 0:
                setFrame(row, 6144, dir);
                return;
            case 1:
                setFrame(row, 6145, dir);
                return;
            case 2:
                setFrame(row, 6147, dir);
                return;
            case 3:
                setFrame(row, 6148, dir);
                return;
            case 4:
                return;
            case 5:
                setFrame(row, 6150, dir);
                return;
            case 6:
                setFrame(row, 6151, dir);
                return;
            case 8:
                setFrame(row, 6152, dir);
                return;
            case 9:
                setFrame(row, 6153, dir);
                // Hearts also set the matching HUD counter icon, slot 67 or 66, to the same frame.
                setFrame(67, 6153, dir);
                return;
            case 10:
                setFrame(66, 6156, dir);
                setFrame(row, 6156, dir);
                return;
            case 16:
                // Remembers the player's slot and drops keys held from before the level.
                playerRow = row;
                setFrame(row, 6158, 0);
                heldKey = 0;
                pressedKey = 0;
                return;
            case 17:
                setFrame(row, 6160, dir);
                return;
            case 19:
            case 21:
                setFrame(row, 6159, dir);
                return;
            case 20:
                setFrame(row, 1024, dir);
                return;
            case 22:
                setFrame(row, 6157, dir);
                return;
            case 23:
                setFrame(row, 6146, dir);
                return;
            case 24:
                setFrame(row, 6155, dir);
                return;
            case 25:
                setFrame(row, 6149, dir);
                return;
            case 26:
                setFrame(row, 6154, dir);
                return;
            case 27:
            case 28:
                setFrame(row, 6161, dir);
                return;
            default:
                break;
        }
    }

    private void loadUiSheets()
    {
        textSheet = loadSpriteSet(2050);
        uiSheet = loadSpriteSet(2049);
        commitLoad();
    }

    /**
     * Drops the level grids and releases the camera so the next level is built from nothing;
     * loadLevelData(null) is called as in prepareLevel and the splash loader.
     */
    public final void unloadLevel()
    {
        tileCodes = null;
        tileGrid = null;
        objectGrid = null;
        if (camera != null)
        {
            camera.release();
            camera = null;
        }
        loadLevelData(null);
    }

    /**
     * Reads a level's five 16-bit header fields and resets every per-level counter and flag;
     * hearts start at 0 and readObject raises them as units are read.
     */
    public final void readLevelHeader()
    {
        readBits(16); // the level's mode, which no rule reads
        powerA = readBits(16);
        powerAHearts = readBits(16);
        powerB = readBits(16);
        powerBHearts = readBits(16);
        allHeartsTaken = false;
        chestTaken = false;
        playerCaught = false;
        hasSleepers = false;
        controlsLocked = false;
        heartsLeft = 0;
        shotHeartsLeft = 0;
        heartCount = 0;
        shotsLeft = 0;
        powerASprites = null;
        powerBSprites = null;
        shotReady = true;
    }

    /**
     * Allocates one tile code per tile index plus entry 0, which is set to code 6; readTileCode
     * fills the others. Also records the tile set resource and tile size used by createMap.
     */
    public final void initTiles(int count, int tileSet, int tileW, int tileH)
    {
        tileCodes = new int[count + 1];
        tileCodes[0] = 6;
        this.tileSet = tileSet;
        tileWidth = tileW;
        tileHeight = tileH;
    }

    /**
     * Each code is 3 bits, 0 to 7.
     */
    public final void readTileCode(int index)
    {
        tileCodes[index] = readBits(3);
    }

    /**
     * Sizes the view to the space between the status bar and the soft-key bar, shrunk to the map
     * when smaller: with statusBarY 15 the height starts at 160 - 26 = 134, and a 6-row map of
     * 16-pixel tiles gives 96. A fresh camera and both grids are built, then a kind-3 unit is
     * placed at half-cell (0, 0).
     */
    public final void createMap(int cols, int rows)
    {
        mapCols = cols;
        mapRows = rows;
        initBanner();
        viewWidth = 128;
        viewHeight = 160 - (statusBarY + 14 - 3);
        viewWidth = Math.min(viewWidth, tileWidth * cols);
        viewHeight = Math.min(viewHeight, tileHeight * rows);

        if (camera != null)
        {
            camera.release();
            camera = null;
        }
        camera = Camera.create(viewWidth, viewHeight);
        camera.init(cols, rows, loadImage(tileSet), tileWidth, tileHeight);

        // units live on a grid twice as fine as the tiles
        tileGrid = new int[cols][];
        objectGrid = new int[2 * cols][];
        for (int i = 0; i < cols; i++)
        {
            tileGrid[i] = new int[rows];
            objectGrid[2 * i] = new int[2 * rows];
            objectGrid[1 + 2 * i] = new int[2 * rows];
        }

        spawnUnitAt(0, 0, 3, 4);
    }

    /**
     * Stores the tile in the camera and its code in tileGrid, and clears the four half-cells it
     * covers in objectGrid to 0.
     */
    public final void setTile(int x, int y, int tile)
    {
        camera.setTile(x, y, tile);
        tileGrid[x][y] = tileCodes[tile];
        objectGrid[2 * x][2 * y] = 0;
        objectGrid[1 + 2 * x][2 * y] = 0;
        objectGrid[2 * x][1 + 2 * y] = 0;
        objectGrid[1 + 2 * x][1 + 2 * y] = 0;
    }

    /**
     * Reads an object's extra bits from the level stream and spawns its unit; the bit count per
     * type must match the data, or every later field is misread. Hearts (types 9 and 10) raise the
     * counters that the HUD and the powers read.
     */
    public final void readObject(int type, int x, int y)
    {
        switch (type)
        {
            case 0:
            {
                int state = readBits(5);
                readBits(2);
                            spawnUnitAt(x, y, type, state);
                return;
            }
            case 1:
            {
                readBits(5);
                            spawnUnitAt(x, y, type, 4);
                return;
            }
            case 2:
            {
                readBits(3);
                            spawnUnitAt(x, y, type, readBits(2));
                return;
            }
            case 3:
            {
                readBits(3);
                            spawnUnitAt(x, y, type, 4);
                return;
            }
            // Type 4 holds a 4-bit variant and a 2-bit direction: variants 0 to 3 give kind 26,
            // then 27, 23 (which sets hasSleepers), 24, 22, 28 and 25; some kinds start at state 4
            // + direction, and variants above 9 spawn nothing.
            case 4:
            {
                int variant = readBits(4);
                int dir = readBits(2);
                switch (variant)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        spawnUnitAt(x, y, 26, 4 + dir);
                        return;
                    case 4:
                        spawnUnitAt(x, y, 27, 4 + dir);
                        return;
                    case 5:
                        hasSleepers = true;
                        spawnUnitAt(x, y, 23, 4 + dir);
                        return;
                    case 6:
                        spawnUnitAt(x, y, 24, dir);
                        return;
                    case 7:
                        spawnUnitAt(x, y, 22, dir);
                        return;
                    case 8:
                        spawnUnitAt(x, y, 28, dir);
                        return;
                    case 9:
                        spawnUnitAt(x, y, 25, dir);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 5:
                spawnUnitAt(x, y, type, readBits(4));
                return;
            case 6:
                spawnUnitAt(x, y, type, readBits(2));
                return;
            case 8:
                spawnUnitAt(x, y, type, readBits(3));
                return;
            // Type 9 counts both as a heart and as a shot heart.
            case 9:
                spawnUnitAt(x, y, type, readBits(2));
                heartsLeft++;
                shotHeartsLeft++;
                heartCount++;
                return;
            case 10:
                spawnUnitAt(x, y, type, readBits(5));
                heartsLeft++;
                heartCount++;
                return;
            case 16:
                // The player's half-cell: x 40 with 16-pixel tiles gives 5; the arrival overlay
                // starts at the same pixel point.
                playerX = 2 * x / tileWidth;
                playerY = 2 * y / tileHeight;
                spawnUnitAt(x, y, type, 0);
                arrivalX = x;
                arrivalY = y;
                arrivalShown = true;
                setFrame(65, 6162, 1);
                break;
            case 17:
                spawnUnitAt(x, y, type, readBits(4));
                return;
            default:
                break;
        }
    }

    /**
     * Prepares the scroll bar for a page of height sliderValue in content of height sliderMax:
     * when the content does not fit, reads the track frame and layout and picks a knob frame;
     * otherwise keeps track frame + 1 and leaves the slider inactive.
     */
    public final void setupSlider(int sliderMax, int sliderValue, int sliderTrackFrame, int maxIndex, short[] sliderLayout)
    {
        resetSlider();
        sliderOffset = 0;
        this.sliderLayout = sliderLayout;

        if (sliderMax > sliderValue)
        {
            sliderActive = true;
            this.sliderTrackFrame = sliderTrackFrame;
            readSpriteFrame(textSheet, 7170, this.sliderTrackFrame, 0, sliderBounds);
            readState(sliderTrack, 71, 0);
            this.sliderMax = sliderMax;
            this.sliderValue = sliderValue;

            // pick the first knob frame taller than the visible share
            int knobHeight = sliderValue * sliderValue / sliderMax;
            // knobHeight is the visible share of the visible height: sliderValue 100 in sliderMax
            // 400 gives 25, so the first frame from 14 taller than 25 pixels is chosen, capped at
            // maxIndex.
            int[] bounds = new int[4];
            int frame;
            for (frame = 14; frame <= maxIndex; frame++)
            {
                readSpriteFrame(textSheet, 7170, frame, 0, bounds);
                if (bounds[3] > knobHeight)
                    break;
            }
            int chosen = frame > maxIndex ? maxIndex : frame;
            readSpriteFrame(textSheet, 7170, chosen, 0, sliderKnobBounds);
            sliderKnobFrame = chosen;
            sliderKnobBounds = bounds;
            return;
        }

        this.sliderTrackFrame = sliderTrackFrame + 1;
        sliderActive = false;
    }

    public final void resetInput()
    {
        // a new page or menu starts with no keys pending and no slider of the page before
        super.resetInput();
        resetSlider();
    }

    public static void resetOverlay()
    {
        self.setFrame(65, 6162, 0);
    }

    /**
     * Clears every slider value and gives each layout array a fresh zeroed buffer.
     */
    public final void resetSlider()
    {
        sliderMax = 0;
        sliderValue = 0;
        sliderActive = false;
        sliderTrackFrame = 0;
        sliderKnobFrame = 0;
        sliderOffset = 0;
        sliderBounds = new int[4];
        sliderTrack = new short[5];
        sliderKnobBounds = new int[4];
        sliderLayout = new short[5];
        sliderPos = 0;
    }

    /**
     * Only one clip is held; a save before the matching restore replaces it.
     */
    public final void saveClip(Graphics g)
    {
        savedClip[0] = g.getClipX();
        savedClip[1] = g.getClipY();
        savedClip[2] = g.getClipWidth();
        savedClip[3] = g.getClipHeight();
    }

    public final void restoreClip(Graphics g)
    {
        g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    /**
     * Paints the soft-key bar: the background strip, a repeated footer frame with a centre piece
     * during play, the heart counters in a level, and the left and right key icons chosen by the
     * screen state. It is skipped unless a full redraw runs or dirty is set, and clears dirty when
     * it finishes.
     */
    public final void drawSoftKeys(Graphics g, int first, int second)
    {
        int[] bounds = new int[4];

        if (!fullRedraw && !dirty)
            return;

        readFrame(textSheet, 50, 0, 160, 0, bounds);
        g.setColor(0);
        useFont(backdrop);

        if (scrollMode == 0)
            return;

        g.setColor(-15972027);
        g.fillRect(0, 146, 128, 14);

        if (screenState != 1 && screenState != 0)
        {
            if (screenState != 2 && screenState != 3 && screenState != 4)
            {
                first = 0;
                second = 1;
            }
            else
            {
                first = 3;
                second = 2;
            }
        }

        // The left icon comes from second and the right icon from first.
        int leftIcon = second;
        int rightIcon = first;

        if (screenState != 2 && screenState != 3 && screenState != 4)
        {
            for (int fx = footerX; fx < 128 - footerEndPad; fx += footerStep)
                drawFrame(g, uiSheet, 52, fx, 160, 0);
        }
        else
        {
            int[] center = new int[4];
            readSpriteFrame(uiSheet, 7169, 3, 0, center);
            footerSegW = center[2];
            for (int fx = footerX; fx < 64 - (footerSegW >> 1); fx += footerStep)
                drawFrame(g, uiSheet, 52, fx, 160, 0);
            drawSpriteFrame(g, uiSheet, 7169, 3, 64, 160, 0);
            for (int fx = 64 + (footerSegW >> 1); fx < 128 + footerEndPad; fx += footerStep)
                drawFrame(g, uiSheet, 52, fx, 160, 0);

            if (!allHeartsTaken && inLevel)
            {
                short[] hud = new short[20];
                useFont(backdrop);
                readState(hud, 70, 0);
                // Plain hearts are heartsLeft - shotHeartsLeft; each counter's icon shows while it
                // is above 0 and its number only above 1.
                if (heartsLeft - shotHeartsLeft > 1)
                    drawText(g, String.valueOf(heartsLeft - shotHeartsLeft), 64 + hud[15] + (hud[17] >> 1),
                            160 + hud[16] + (hud[18] >> 1), 17);
                if (heartsLeft - shotHeartsLeft > 0)
                    drawFrame(g, heartSprites, 66, 64 + hud[10] + (hud[12] >> 1), 160 + hud[11] + (hud[13] >> 1), 0);
                if (shotHeartsLeft > 0)
                    drawFrame(g, shotHeartSprites, 67, 64 + hud[0] + (hud[2] >> 1), 160 + hud[1] + (hud[3] >> 1), 0);
                if (shotHeartsLeft > 1)
                    drawText(g, String.valueOf(shotHeartsLeft), 64 + hud[5] + (hud[7] >> 1), 160 + hud[6] + (hud[8] >> 1), 17);
            }
        }

        drawFrame(g, uiSheet, 51, 128, 160, 0);
        // rightArrowOn records that the left icon was drawn, and leftArrowOn that the right one
        // was.
        leftArrowOn = false;
        rightArrowOn = false;

        if (screenState == 2 && levelStarting || screenState == 3 || screenState == 4)
        {
            leftIcon = -1;
            rightIcon = -1;
        }
        if (leftIcon != -1)
        {
            rightArrowOn = true;
            uiSheet[leftIcon].draw(g, 0, 160, 0);
        }
        if (rightIcon != -1)
        {
            leftArrowOn = true;
            // The right icon is placed flush with the screen's right edge using its pivot and
            // width.
            uiSheet[rightIcon].draw(g, 128 - (uiSheet[rightIcon].pivotX << 1) - uiSheet[rightIcon].width, 160, 0);
        }
        dirty = false;
    }

    /**
     * Draws the track and the knob only while the slider is active, with the knob sliderOffset
     * pixels down its layout.
     */
    public final void drawSlider(Graphics g)
    {
        if (sliderActive)
        {
            drawSpriteFrame(g, textSheet, 7170, sliderTrackFrame, 0, DialogController.panelRect[1] - sliderTrack[1] + 3, 0);
            drawSpriteFrame(g, textSheet, 7170, sliderKnobFrame, sliderTrack[0], sliderOffset + sliderLayout[1] + 3, 0);
        }
    }

    /**
     * Moves the slider position by a page (mode 1) or by a time-scaled line step (mode 2) and
     * recomputes the knob offset along the track. Positions are clamped to 0..sliderMax -
     * sliderValue, which is above 0 whenever the slider is active, so the divisions below never
     * divide by zero.
     */
    public final void scrollSlider(boolean up, int mode)
    {
        if (sliderActive)
        {
            int range = sliderMax - sliderValue;
            int oldPos = sliderPos;
            int speed = (frameDelta << fixedShift << fixedShift) / scaledMinHeight;

            switch (mode)
            {
                case 1:
                {
                    // A page is three quarters of the visible height: sliderValue 100 moves 75.
                    int page = (sliderValue >> 2) * 3;
                    sliderPos += up ? -page : page;
                    break;
                }
                case 2:
                {
                    // 30 / 100 in fixed point is 76, about 0.30; with fontHeight 12 and a 40 ms
                    // frame (speed 256) the step is 3072 * 76 / 256 = 912, kept at 912 by the
                    // speed, and 912 / 256 gives 3 pixels.
                    int step = ((fontHeight << fixedShift) * ((30 << fixedShift << fixedShift) / scaledFull) >> fixedShift) * speed >> fixedShift;
                                    int delta = step >> fixedShift;
                    sliderPos += up ? -delta : delta;
                    break;
                }
                default:
                    break;
            }

            if (sliderPos < 0)
                sliderPos = 0;
            else if (sliderPos > range)
                sliderPos = range;

            // A change of position asks the menu to repaint.
            if (sliderPos != oldPos)
                menu.needsRedraw = true;

            // ratio is position over range in fixed point: position 50 of 200 gives 64, and with a
            // 100-pixel track and a 20-pixel knob the offset is 80 * 64 / 256 = 20.
            int scaledRange = range << fixedShift;
            int ratio = (sliderPos << fixedShift << fixedShift) / scaledRange;
            sliderOffset = (sliderTrack[3] - sliderKnobBounds[3] << fixedShift) * ratio >> fixedShift >> fixedShift;
        }
    }

    /**
     * Loads the game's sound effects into the player's slots when the player exists, and always
     * lifts sound suppression.
     */
    private static void loadSounds()
    {
        if (soundInit)
        {
            sound.load(4, 10240, 1, 0);
            sound.load(5, 10241, 1, 0);
            sound.load(7, 27649, 1, 0);
            sound.load(9, 28672, 1, 0);
            sound.load(8, 28673, 1, 0);
            sound.load(10, 28674, 1, 0);
            sound.load(11, 29696, 1, 0);
            sound.load(12, 31744, 1, 0);
            sound.load(13, 30720, 1, 0);
            sound.load(14, 31745, 1, 0);
            sound.load(15, 29698, 1, 0);
        }
        suppressSound = false;
    }

    /**
     * Plays a track on a channel if the sound mode allows it: the effects channel plays only in
     * mode 1, the music channel only in mode 2, stopping any music first. While suppressed the
     * call only starts the hold in sfxCooldown; with sound off a track below 4 is still remembered
     * as currentTrack, so it can be resumed later.
     */
    public static void playSound(int channel, int track)
    {
        if (suppressSound)
        {
            sfxCooldown = 0;
            return;
        }

        if (sfxCooldown >= 0 && sfxCooldown < 3000)
            return;

        if (soundMode != 0 && track != -1)
        {
            if (channel == sfxChannel && soundMode == 1)
            {
                sound.play(track);
                currentTrack = track;
            }
            if (channel == bgmChannel && soundMode == 2)
            {
                if (musicPlaying)
                    stopSound(bgmChannel);
                sound.play(track);
                musicPlaying = true;
                currentTrack = track;
                nextTrack = track;
                return;
            }
        }
        else if (track < 4)
        {
            currentTrack = track;
        }
    }

    /**
     * Stops playback for a channel only in the mode that channel plays in; channel -1 stops
     * everything in any mode. Nothing happens before the sound player exists.
     */
    public static void stopSound(int channel)
    {
        if (soundInit)
        {
            if (channel == sfxChannel && soundMode == 1)
            {
                sound.stop();
                return;
            }
            if (channel == bgmChannel && soundMode == 2)
            {
                sound.stop();
                musicPlaying = false;
                return;
            }
            if (channel == -1)
            {
                sound.stop();
                musicPlaying = false;
            }
        }
    }

    /**
     * Creates the sound player once; soundInit guards every later use.
     */
    private static void startSound(GameEngine engine)
    {
        if (!soundInit)
        {
            sound = new SoundPlayer(engine, 19);
            sound.setEnabled(true);
            soundInit = true;
        }
    }

    /**
     * Releases the sound player and clears soundInit, so startSound can create a new one.
     */
    private static void releaseSound()
    {
        if (soundInit)
        {
            sound.release();
            soundInit = false;
        }
    }

    public static void fillBlend(Graphics g, int x, int y, int w, int h, int colorA, int colorB)
    {
        // fills with the average of the two colours
        if (w != 0 && h != 0)
        {
            // Each channel is the average of the two colours' channels: 0x102030 and 0x305070 give
            // 0x203850. A zero width or height draws nothing.
            g.setColor((colorA >> 16 & 0xff) + (colorB >> 16 & 0xff) >> 1, (colorA >> 8 & 0xff) + (colorB >> 8 & 0xff) >> 1,
                    (colorA & 0xff) + (colorB & 0xff) >> 1);
            g.fillRect(x, y, w, h);
        }
    }
}
