import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class PuzzleGame extends GameEngine
{
    public static int screenState;
    public static int subState = 0;
    public static boolean bonusTriggered = false;
    public static boolean unlocked = true;
    public static boolean specialMode = false;
    public static boolean hudHidden = false;
    public static boolean paused = false;
    public static int itemsCollected = 0;
    public static int itemsUsed = 0;
    public static int turnCount = 0;
    public static int level = 1;
    public static boolean levelStarting = false;
    public static boolean inLevel = false;
    public static int targetObject = 0;
    public static int queuedActionA = 0;
    public static int queuedActionB = 0;
    public static int queuedActionADelay = 0;
    public static int queuedActionBDelay = 0;
    public static int hintCount = 0;
    public static int playerX;
    public static int playerY;
    public static boolean dragActive = false;
    public static int dragStartX = 0;
    public static int dragStartY = 0;
    public static boolean touchHeld = false;
    public static int playerCode = 48;
    public static int tileWidth;
    public static int tileHeight;
    public static int mapCols;
    public static int mapRows;
    public Camera camera;
    public static int[][] tileGrid;
    public static int[][] objectGrid;
    public Sprite[] currentSprites;
    public Sprite[] alternateSprites;
    public Sprite[] floorSprites;
    public Sprite[] wallSprites;
    public Sprite[] doorSprites;
    public Sprite[] boxSprites;
    public Sprite[] keySprites;
    public Sprite[] switchSprites;
    public Sprite[] leverSprites;
    public Sprite[] emptySprites;
    public Sprite[] pitSprites;
    public Sprite[] iceSprites;
    public Sprite[] holeSprites;
    public Sprite[] rockSprites;
    public Sprite[] flagSprites;
    public Sprite[] starSprites;
    public Sprite[] mirrorSprites;
    public Sprite[] bridgeSprites;
    public Sprite[] goalSprites;
    public Sprite[] portalSprites;
    public Sprite[] defaultSprites;
    public Sprite[] spikeSprites;
    public Sprite[] chestSprites;
    public Sprite[] textSheet;
    public Sprite[] uiSheet;
    public Sprite[] overlaySprites;
    public Sprite[] backdrop;
    public Sprite[] frameImage;
    public Sprite[] titleSprites;
    public int moveDirection = 0;
    public static int pendingMove = 0;
    public int lastBonusState = 0;
    public int frameDelta;
    public static UnitSet board;
    public static DialogController status;
    public static PuzzleGame self;
    public static int fixedShift = 8;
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
    public static int transitionTime = 0;
    public static int[] levelIds = {
        21504, 21505, 21506, 21507, 21508,
        22528, 22529, 22530, 22531, 22532,
        23552, 23553, 23554, 23555, 23556,
        24576, 24577, 24578, 24579, 24580,
        25600, 25601, 25602, 25603, 25604,
        26624, 26625, 26626, 26627, 26628};
    public boolean[] objectDone = new boolean[48];
    public boolean bumped = false;
    public short[] hitBuffer = new short[5];
    public int queuedDir = 0;
    public int queuedX = 0;
    public int queuedY = 0;
    public boolean queued = false;
    public int lastState = -1;
    public static int pointerDir = 0;
    public static int keyDir = 0;
    public static int gameDir = 0;
    public static boolean moveBlocked = false;
    public static boolean pushing = false;
    public static int facing = 0;
    public boolean pendingTap = false;
    public boolean pendingFlag = false;
    public int pendingX = 0;
    public int pendingY = 0;
    public int pendingType = 0;
    public static boolean canDrop = true;
    public static boolean holdDown = false;
    public static long lastTick = 0L;
    public int statusBarY = -1;
    public int hintOffsetX = 0;
    public int hintOffsetY = 0;
    public int altOffsetX = 0;
    public int altOffsetY = 0;
    public static boolean repaintNeeded = true;
    public static int scrollPos = 0;
    public static int scrollMark = 0;
    public static int revealedChars = 0;
    public static boolean fastForward = false;
    public int[] textBounds = new int[4];
    public int lastPanel = -1;
    public boolean hasSaved = false;
    public static String moreGamesUrl;
    public boolean iconsLoaded = false;
    public int cameraX;
    public int cameraY;
    public static boolean exiting = false;
    public static boolean forceRedraw = false;
    public static short[] scrollBounds = new short[5];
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
    public static final int scaledFull = 100 << fixedShift;
    private boolean statusShown = false;
    public boolean pushFlag = false;
    public int[] effectXs = new int[8];
    public int[] effectYs = new int[8];
    public int[] effectIds = new int[8];
    public int effectCount = 0;
    public int tileSet;
    public int[] tileCodes;
    public static int viewHeight;
    public static int viewWidth;
    public static int[] overlayBounds = new int[4];
    private int sliderMax;
    private int sliderValue;
    public boolean sliderActive;
    private int sliderIndex;
    private int sliderDrawIndex;
    public int sliderOffset;
    public int[] sliderBounds = new int[4];
    public short[] sliderBoundsShort = new short[5];
    public int[] sliderBoundsB = new int[5];
    public short[] sliderLayout;
    public int sliderPos;
    private int[] savedClip = new int[4];
    public static int scrollAccum = 0;
    public static int scrollSpeed = 40;
    public static int scrollLimit = 256;
    public static int scrollMode = 1;
    public static int footerScroll = 0;
    public static int footerX = 0;
    public static int footerEndPad = 0;
    public static int footerSegW = 0;
    public static int footerStep = 0;
    public boolean leftArrowOn = false;
    public boolean rightArrowOn = true;
    public static boolean dirty = true;
    public static final int scaledMinHeight = 40 << fixedShift;
    public static SoundPlayer sound;
    public static boolean soundInit = false;
    public static boolean musicPlaying = false;
    public static int currentTrack = -1;
    public static int nextTrack = -1;
    public static int soundMode;
    public static int bgmChannel = 0;
    public static int sfxChannel = 1;
    public static int sfxCooldown = -1;

    public PuzzleGame(MIDlet midletArg)
    {
        super(midletArg);
        midlet = midletArg;
    }

    public final void setState(int state)
    {
        if (state == 0)
        {
            requestRepaint();
            screenState = 0;
            board = new UnitSet();
            self = this;
            super.screenWidth = 160;
            super.screenHeight = 25;
        }
        else if (state != 4)
        {
            if (state == 1)
            {
                requestRepaint();
                if (++pauseDepth > 1)
                {
                    super.setState(state);
                    return;
                }

                if (currentTrack < 4 && currentTrack >= 0)
                    nextTrack = currentTrack;

                if (screenState != 0)
                {
                    musicPlaying = false;
                    currentTrack = -1;
                }
                else
                    frameDelta = 0;

                if (screenState != 7)
                    savedState = screenState;
                screenState = 7;

                suppressSound = true;
                if (status != null)
                {
                    status.needsClear = true;
                    status.needsRedraw = true;
                    status.cursorVisible = true;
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

                pauseDepth = 0;
                screenState = savedState;

                if (screenState != 0 && inLevel)
                {
                    if (screenState != 1)
                    {
                        status.loadScript(7172);
                        DialogController.showHome();

                        if (screenState == 2)
                        {
                            if (!inLevel)
                                transitionTime = 0;
                            status.popup = true;
                        }
                        else
                            status.popup = false;
                    }
                    else
                    {
                        status.needsRedraw = true;
                        status.needsClear = true;
                        if (!ended)
                            savedState = -1;
                        else
                            savedState = 3;
                    }

                    if (screenState == 3)
                        ended = true;

                    screenState = 1;
                }
                else
                    savedState = -1;

                if (status != null)
                {
                    status.needsClear = true;
                    status.needsRedraw = true;
                    status.cursorVisible = true;
                }

                requestRepaint();
            }
            else if (state == 5)
            {
                if (status != null)
                {
                    status.needsClear = true;
                    status.needsRedraw = true;
                    status.cursorVisible = true;
                }

                requestRepaint();

                if (screenState == 7)
                {
                    super.setState(state);
                    return;
                }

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

                if (screenState == 1 && status != null && !status.popup && !ended ||
                        screenState == 3 ||
                        screenState == 4 ||
                        screenState == 6 ||
                        screenState == 2)
                {
                    musicPlaying = false;
                    if (nextTrack > -1)
                        playMusic(bgmChannel, nextTrack);
                    else if (currentTrack > -1)
                        playMusic(bgmChannel, currentTrack);
                }
            }
            else if (state == 3)
            {
                releaseSound();
            }
        }

        super.setState(state);
    }

    public static boolean isTileFree(int id)
    {
        int ox = self.moveX;
        int oy = self.moveY;
        boolean finished = self.advance(UnitSet.getRow(id), 0);
        self.moveX = ox;
        self.moveY = oy;
        return finished;
    }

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

        DialogController.skinIndex = readByte();
        soundMode = readByte();
        if (soundMode != 2 && soundMode != 1)
            soundMode = 0;
        if (DialogController.skinIndex < 0 || DialogController.skinIndex >= 6)
            DialogController.skinIndex = -1;

        for (int idx = 0; idx < 30; idx++)
        {
            bestTimes[idx] = readShort();
            if (bestTimes[idx] != 19999 && bestTimes[idx] > 0)
                levelsUnlocked = idx + 2;
        }

        if ("deadbeef".equals(midlet.getAppProperty("CHEAT_CODE")) && cheatEnabled)
            levelsUnlocked = 30;

        if (levelsUnlocked == 0)
            levelsUnlocked = 1;

        int unlockedGroups = levelsUnlocked / 5;
        DialogController.disableOptions[0] = true;
        for (int grp = 0; grp < unlockedGroups; grp++)
            DialogController.disableOptions[grp + 1] = true;
    }

    public final boolean saveProgress()
    {
        byte[] data;
        writeBuffer = data = new byte[62];
        writePos = 0;
        writeByte((byte) DialogController.skinIndex);
        writeByte((byte) soundMode);

        for (int idx = 0; idx < 30; idx++)
            writeShort(bestTimes[idx]);

        return writeRecord(130, data);
    }

    public static String formatTime(int seconds)
    {
        int min = seconds / 60;
        int sec;

        if ((sec = seconds - min * 60) < 10)
            return new StringBuffer().append(min).append(":0").append(sec).toString();
        else
            return new StringBuffer().append(min).append(":").append(sec).toString();
    }

    public static void startLevel()
    {
        screenState = 4;
        self.setFrame(61, 7170, 18);
        subStep = 0;
        titleText = self.getString(178);
        message = self.getString(136 + level - 1);

        level++;
        forceRedraw = true;
        if (levelsUnlocked < level)
            levelsUnlocked = level;
        self.elapsedSec = self.elapsedMs / 1000;
        showingResults = true;
        transitionTime = 0;
        inLevel = false;
        if (levelInWorld == 1)
            subState = 0;
        else
            subState = -1;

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

    private void prepareLevel()
    {
        // first pass loads the level data, second pass places the units
        if (transitionTime < 50)
        {
            newBest = false;
            moveBlocked = false;
            elapsedMs = 0;
            board = new UnitSet();
            if (level < 1)
                level = 1;
            if (level > 30)
                level = 30;
            unloadLevel();
            loadLevel(levelIds[level - 1]);
            loadLevelData((DataInputStream) null);
            transitionTime = 50;
            commitLoad();
            return;
        }

        tileCodes = null;
        levelStarting = true;
        frameDelta = 0;
        board.flushPending();
        moveObjects();
        updatePlayerMove();
        flushBump();
        updateCamera();

        levelInWorld = level % 5;
        if (levelInWorld == 0)
            levelInWorld = 5;

        transitionTime = 100;
        commitLoad();
    }

    private void loadSprites()
    {
        floorSprites = loadSpriteSet(1025);
        wallSprites = loadSpriteSet(1026);
        doorSprites = loadSpriteSet(1027);
        boxSprites = loadSpriteSet(1028);
        keySprites = loadSpriteSet(32771);
        switchSprites = loadSpriteSet(1029);
        leverSprites = loadSpriteSet(1030);
        bridgeSprites = loadSpriteSet(1037);
        commitLoad();
        holeSprites = loadSpriteSet(1032);
        rockSprites = loadSpriteSet(1033);
        iceSprites = loadSpriteSet(1031);
        flagSprites = loadSpriteSet(1034);
        starSprites = loadSpriteSet(1035);
        mirrorSprites = loadSpriteSet(1036);
        goalSprites = loadSpriteSet(32768);
        portalSprites = loadSpriteSet(32769);
        defaultSprites = loadSpriteSet(32770);
        spikeSprites = loadSpriteSet(32772);
        chestSprites = loadSpriteSet(32773);
        overlaySprites = loadSpriteSet(32774);
        commitLoad();
    }

    private void setupHud()
    {
        releaseResource(13312);
        releaseResource(7169);
        releaseResource(7170);

        setFrame(61, 7170, 21);
        setFrame(51, 7170, 28);
        setFrame(66, 6156, 0);
        setFrame(65, 6162, 0);
        setFrame(54, 7170, 36);
        setFrame(70, 7169, 3);
        setFrame(71, 7170, 38);

        commitLoad();
    }

    private void setupObjects()
    {
        releaseResource(6144);
        releaseResource(6145);
        releaseResource(6146);
        releaseResource(6147);
        releaseResource(1024);
        releaseResource(6159);
        releaseResource(6148);
        releaseResource(6149);
        releaseResource(6155);
        releaseResource(6150);
        releaseResource(6151);
        releaseResource(6152);
        releaseResource(6153);
        releaseResource(6154);
        releaseResource(6156);
        releaseResource(6157);
        releaseResource(6158);
        releaseResource(6160);
        releaseResource(6161);
        releaseResource(6162);

        commitLoad();
    }

    private void setupDecor()
    {
        setFrame(67, 6153, 0);
    }

    private void clearLayoutFlags()
    {
        for (int idx = 0; idx < 48; idx++)
            objectDone[idx] = false;
    }

    private static void layoutObject(int id)
    {
        int[] out = new int[4];
        int row = UnitSet.getRow(id);

        if (self.objectDone[row])
            return;

        self.objectDone[row] = true;

        int x = UnitSet.getDataAt(id) + (UnitSet.getCol(id) + 1) * (tileWidth >> 1) - self.camera.offsetX;
        int y = UnitSet.getAuxAt(id) + (UnitSet.getLayer(id) + 1) * (tileHeight >> 1) - self.camera.offsetY;

        self.readFrame(self.spriteSetFor(UnitSet.kindOf(id)), row, x, y, 0, out);

        if (UnitSet.linkA[row] == -999 && UnitSet.linkB[row] == -999)
        {
            UnitSet.linkA[row] = out[0];
            UnitSet.linkB[row] = out[1];
            UnitSet.linkC[row] = out[2];
            UnitSet.linkD[row] = out[3];
        }

        // keep the previous bounds so the old area can be redrawn
        UnitSet.linkE[row] = UnitSet.linkA[row];
        UnitSet.linkF[row] = UnitSet.linkB[row];
        UnitSet.linkG[row] = UnitSet.linkC[row];
        UnitSet.linkH[row] = UnitSet.linkD[row];

        UnitSet.linkA[row] = out[0];
        UnitSet.linkB[row] = out[1];
        UnitSet.linkC[row] = out[2];
        UnitSet.linkD[row] = out[3];
    }

    private void moveObjects()
    {
        // the player unit is swapped to the end of the list so it moves last
        int playerIdx = UnitSet.findIndexByKind(playerCode);
        int lastId = UnitSet.unitIds[UnitSet.unitCount - 1];
        UnitSet.unitIds[UnitSet.unitCount - 1] = UnitSet.unitIds[playerIdx];
        UnitSet.unitIds[playerIdx] = lastId;

        boolean wasFlushed = super.fullRedraw;
        clearLayoutFlags();

        for (int idx = 0; idx < UnitSet.unitCount; idx++)
        {
            int row = UnitSet.getRow(UnitSet.unitIds[idx]);
            int kind = UnitSet.kindOf(UnitSet.unitIds[idx]);
            int state = UnitSet.getKindAt(UnitSet.unitIds[idx]);
            int oldPhase = getPhase(row);
            boolean moved = false;
            boolean forced = false;
            int targetRow = UnitSet.getRow(targetObject);
            boolean isFinished;

            if (UnitSet.hasFlagAt(UnitSet.unitIds[idx]))
            {
                forced = true;
                board.setFlagAt(UnitSet.unitIds[idx], false);
                if (kind == 1 && (getKind(row) == 16 || getKind(row) == 15))
                {
                    if (state == 18)
                    {
                        setFrame(row, UnitSet.getCountAt(UnitSet.unitIds[idx]), 19);
                    }
                    else
                    {
                        setFrame(row, UnitSet.getCountAt(UnitSet.unitIds[idx]), 20);
                        board.setKindAt(UnitSet.unitIds[idx], 12);
                        board.setFlagAt(UnitSet.unitIds[idx], false);
                    }
                }
                else
                {
                    setFrame(row, UnitSet.getCountAt(UnitSet.unitIds[idx]), UnitSet.getKindAt(UnitSet.unitIds[idx]));
                }
                isFinished = advance(row, 0);
            }
            else if (kind != 16 && kind != 1 && kind != 3
                    || tileGrid[UnitSet.getCol(UnitSet.unitIds[idx]) >> 1][UnitSet.getLayer(UnitSet.unitIds[idx]) >> 1] != 2)
            {
                isFinished = advance(row, frameDelta);
            }
            else
            {
                // units on slow tiles animate at half speed
                isFinished = advance(row, frameDelta >> 1);
            }

            if (kind != 17 && kind != 10 && kind != 9 && kind != 2 && kind != 0 && kind != 5
                    && (kind != 3 || row == targetRow))
            {
                int offsetX = UnitSet.getDataAt(UnitSet.unitIds[idx]);
                int offsetY = UnitSet.getAuxAt(UnitSet.unitIds[idx]);
                super.moveX += offsetX;
                super.moveY += offsetY;

                switch (kind)
                {
                    case 6:
                        board.resolved = false;
                        if (UnitSet.getKindAt(UnitSet.unitIds[idx]) == 0 && !isFinished)
                        {
                            board.setKindAt(UnitSet.unitIds[idx], 1);
                            break;
                        }
                        if (UnitSet.getKindAt(UnitSet.unitIds[idx]) == 1 && !isFinished)
                        {
                            board.removeAt(UnitSet.getCol(UnitSet.unitIds[idx]), UnitSet.getLayer(UnitSet.unitIds[idx]));
                            if (Math.abs(playerX - UnitSet.getCol(UnitSet.unitIds[idx])) < 4
                                    && Math.abs(playerY - UnitSet.getLayer(UnitSet.unitIds[idx])) < 4)
                            {
                                triggerBonus();
                            }
                        }
                        break;
                    case 16:
                    {
                        board.resolved = false;
                        bumped = false;

                        if (pendingMove != lastBonusState)
                        {
                            setFrame(playerCode, 6158, pendingMove);
                            lastBonusState = pendingMove;
                            super.moveX = 0;
                            super.moveY = 0;
                            isFinished = true;
                            forced = true;
                        }

                        int col = UnitSet.getCol(UnitSet.unitIds[idx]);
                        int layer = UnitSet.getLayer(UnitSet.unitIds[idx]);
                        int frameKind = getKind(row);
                        int dir = frameKind - (frameKind >> 2 << 2);
                        if (frameKind <= 23 && frameKind >= 20)
                        {
                            readState(hitBuffer, playerCode, 0);
                            if (!canDrop && hitBuffer[0] != 0)
                            {
                                queueBump(dir, col, layer);
                                canDrop = true;
                            }
                        }
                        if (!isFinished && frameKind <= 27 && frameKind >= 24)
                        {
                            tryAction(dir, col, layer);
                        }

                        if (!isFinished && frameKind < 28)
                        {
                            dir = frameKind - (frameKind >> 2 << 2);
                            pendingMove = dir;
                            moveBlocked = false;
                        }
                        else if (!isFinished && bonusTriggered)
                        {
                            status.loadScript(7172);
                            DialogController.cursor = 35;
                            status.suppressed = true;
                            status.popup = true;
                            screenState = 1;
                            resetGame();
                            return;
                        }

                        playerX = col;
                        playerY = layer;

                        moved = false;
                        while (super.moveX >= tileWidth >> 1)
                        {
                            super.moveX -= tileWidth >> 1;
                            col++;
                            moved = true;
                            dir = 2;
                        }
                        while (super.moveX <= -(tileWidth >> 1))
                        {
                            super.moveX += tileWidth >> 1;
                            col--;
                            moved = true;
                            dir = 3;
                        }
                        while (super.moveY >= tileHeight >> 1)
                        {
                            super.moveY -= tileHeight >> 1;
                            layer++;
                            moved = true;
                            dir = 1;
                        }
                        while (super.moveY <= -(tileHeight >> 1))
                        {
                            super.moveY += tileHeight >> 1;
                            layer--;
                            moved = true;
                            dir = 0;
                        }

                        if (moved)
                        {
                            bumped = true;
                            board.moveUnit(UnitSet.unitIds[idx], dir, col, layer, idx);
                            if ((layer & 1) == 0 && (dir == 0 || dir == 1)
                                    || (col & 1) == 0 && (dir == 3 || dir == 2))
                            {
                                moveBlocked = false;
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
                        if ((kind == 22 || kind == 23) && state >= 8 && state <= 11 && !isFinished)
                        {
                            triggerBonus();
                        }

                        board.resolved = false;
                        while (super.moveX >= tileWidth >> 1)
                        {
                            super.moveX -= tileWidth >> 1;
                            col++;
                            moved = true;
                            dir = 2;
                            if (!board.resolved)
                                board.moveUnit(UnitSet.unitIds[idx], 2, col, layer, idx);
                        }
                        while (super.moveX <= -(tileWidth >> 1))
                        {
                            super.moveX += tileWidth >> 1;
                            col--;
                            moved = true;
                            dir = 3;
                            if (!board.resolved)
                                board.moveUnit(UnitSet.unitIds[idx], 3, col, layer, idx);
                        }
                        while (super.moveY >= tileHeight >> 1)
                        {
                            super.moveY -= tileHeight >> 1;
                            layer++;
                            moved = true;
                            dir = 1;
                            if (!board.resolved)
                                board.moveUnit(UnitSet.unitIds[idx], 1, col, layer, idx);
                        }
                        while (super.moveY <= -(tileHeight >> 1))
                        {
                            super.moveY += tileHeight >> 1;
                            layer--;
                            moved = true;
                            dir = 0;
                            if (!board.resolved)
                                board.moveUnit(UnitSet.unitIds[idx], 0, col, layer, idx);
                        }

                        if (kind == 1 && !isTileFree(UnitSet.unitIds[idx]))
                        {
                            if (state != 21 && state != 22)
                            {
                                if (state <= 4)
                                    UnitSet.unitIds[idx] = board.setKindAt(UnitSet.unitIds[idx], 12);
                            }
                            else
                            {
                                board.addPending(UnitSet.unitIds[idx]);
                            }
                        }
                        if (kind == 3 && !isTileFree(UnitSet.unitIds[idx]) && state <= 4)
                        {
                            UnitSet.unitIds[idx] = board.setKindAt(UnitSet.unitIds[idx], 4);
                        }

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
                        if (isFinished && !bumped)
                            break;
                        board.updateUnit(UnitSet.unitIds[idx], dir, col, layer);
                        break;
                    }
                }

                if (wasFlushed || forced || moved
                        || UnitSet.getDataAt(UnitSet.unitIds[idx]) != super.moveX
                        || UnitSet.getAuxAt(UnitSet.unitIds[idx]) != super.moveY
                        || oldPhase != getPhase(row))
                {
                    UnitSet.setDataAt(UnitSet.unitIds[idx], super.moveX);
                    UnitSet.setAuxAt(UnitSet.unitIds[idx], super.moveY);
                    UnitSet.slotDirty[row] = true;
                    layoutObject(UnitSet.unitIds[idx]);
                }

                UnitSet.setDataAt(UnitSet.unitIds[idx], super.moveX);
                UnitSet.setAuxAt(UnitSet.unitIds[idx], super.moveY);
            }
            else if (wasFlushed || forced
                    || UnitSet.getDataAt(UnitSet.unitIds[idx]) != super.moveX
                    || UnitSet.getAuxAt(UnitSet.unitIds[idx]) != super.moveY
                    || oldPhase != getPhase(row))
            {
                UnitSet.slotDirty[row] = true;
                layoutObject(UnitSet.unitIds[idx]);
            }
        }

        advance(65, frameDelta);

        lastId = UnitSet.unitIds[UnitSet.unitCount - 1];
        UnitSet.unitIds[UnitSet.unitCount - 1] = UnitSet.unitIds[playerIdx];
        UnitSet.unitIds[playerIdx] = lastId;

        if (dragActive)
        {
            if (!advance(65, frameDelta))
                dragActive = false;
            else
                requestRepaint();
        }

        if (bonusTriggered)
            pendingMove = 30 + facing;
    }

    private void queueBump(int queuedDir, int queuedX, int queuedY)
    {
        this.queuedDir = queuedDir;
        this.queuedX = queuedX;
        this.queuedY = queuedY;
        queued = true;
    }

    private void flushBump()
    {
        if (queued)
        {
            queued = false;
            int ty = queuedX, tx = queuedY;
            int px, py;
            if (queuedDir == 0)
            {
                px = (ty + 1) * tileWidth >> 1;
                py = (tx - 1) * tileHeight >> 1;
            }
            else if (queuedDir == 1)
            {
                px = (1 + ty) * tileWidth >> 1;
                py = (tx + 1) * tileHeight >> 1;
            }
            else if (queuedDir == 2)
            {
                px = (ty + 2) * tileWidth >> 1;
                py = (tx + 1) * tileHeight >> 1;
            }
            else
            {
                px = (ty - 1) * tileWidth >> 1;
                py = (tx + 1) * tileHeight >> 1;
            }
            hintCount--;
            repaintNeeded = true;
            spawnEffectAt(px, py, 19, queuedDir);
            board.moveUnit(UnitSet.unitIds[UnitSet.unitCount - 1], queuedDir,
                    UnitSet.getCol(UnitSet.unitIds[UnitSet.unitCount - 1]),
                    UnitSet.getLayer(UnitSet.unitIds[UnitSet.unitCount - 1]), UnitSet.unitCount - 1);
        }
    }

    public final void update()
    {
        beginFrame();
        readInput();
        frameDelta = super.frameTicks;

        if (screenState != lastState)
        {
            dirty = true;
            repaintNeeded = true;
            requestRepaint();
        }
        lastState = screenState;

        switch (screenState)
        {
            case 0:
                startSplash(frameDelta);
                break;
            case 1:
                status.update(frameDelta);
                break;
            case 2:
                updateGameplay();
                break;
            case 3:
                updateLoading2();
                break;
            case 4:
                updateLoading();
                break;
            case 6:
                updateText();
                break;
            case 7:
                if (status != null)
                {
                    status.needsClear = true;
                    status.needsRedraw = true;
                    status.cursorVisible = true;
                }
                break;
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

    private void updateCounters()
    {
        if (!hudHidden && screenState == 2 && inLevel)
        {
            advance(67, frameDelta);
            advance(66, frameDelta);
        }

        if (scrollMode == 3 || scrollMode == 2)
        {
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

    private void readInput()
    {
        int pressed = pressedMask();
        int released = heldMask();
        int held = releasedMask();

        if (pressed != 0)
        {
            if ("deadbeef".equals(midlet.getAppProperty("CHEAT_CODE")))
            {
                if (DialogController.cursor == 16 && (pressed & 0x800000) != 0)
                {
                    cheatEnabled = true;
                    self.loadProgress();
                }
                else if (DialogController.cursor == 18 && (pressed & 0x800000) != 0)
                {
                    self.loadProgress();
                    levelsUnlocked = 16;
                    level = 16;
                }
            }

            if ((pressed & 0x400020) != 0)
                keyDir = 6;
            else if ((pressed & 0x100004) != 0)
                keyDir = 10;
            else if ((pressed & 0x40002) != 0)
                keyDir = 4;
            else if ((pressed & 0x1000040) != 0)
                keyDir = 8;
            else if ((pressed & 0x200100) == 0 && !isKeyHeld((byte) 107))
            {
                if ((pressed & 0x400) != 0)
                    keyDir = 13;
                else if ((pressed & 8) != 0)
                    keyDir = 12;
                else if ((pressed & 0x8000000) != 0)
                    keyDir = 1;
                else
                    keyDir = 0;
            }
            else
                keyDir = 3;

            if ((pressed & 0x4008010) != 0)
            {
                keyDir = 2;
                if ((pressed & 0x10) == 0 && (pressed & 0x8000) == 0)
                    touchHeld = false;
                else
                    touchHeld = true;
            }
            else
                touchHeld = false;

            if ((pressed & 0x20000000) != 0)
                keyDir = 2;
        }
        else
            keyDir = 0;

        // the two soft keys are swapped
        if (keyDir == 2)
            keyDir = 1;
        else if (keyDir == 1)
            keyDir = 2;

        if (released != 0)
        {
            if ((released & 0x400020) != 0)
                pointerDir = 6;
            else if ((released & 0x100004) != 0)
                pointerDir = 10;
            else if ((released & 0x40002) != 0)
                pointerDir = 4;
            else if ((released & 0x1000040) != 0)
                pointerDir = 8;
            else if ((released & 0x200100) == 0 && !isKeyHeld((byte) 107))
            {
                if ((released & 0x8000000) != 0)
                    pointerDir = 1;
                else if ((released & 0x20000000) != 0)
                    pointerDir = 2;
                else if ((released & 0x8010) != 0)
                    pointerDir = 2;
                else
                    pointerDir = 0;
            }
            else
                pointerDir = 3;
        }
        else
            pointerDir = 0;

        if (held != 0)
        {
            if ((held & 0x400020) != 0)
                gameDir = 6;
            else if ((held & 0x100004) != 0)
                gameDir = 10;
            else if ((held & 0x40002) != 0)
                gameDir = 4;
            else if ((held & 0x1000040) != 0)
                gameDir = 8;
            else if ((held & 0x200100) == 0 && !isKeyHeld((byte) 107))
            {
                if ((held & 0x8000000) != 0)
                    gameDir = 1;
                else if ((held & 0x20000000) != 0)
                    gameDir = 2;
                else if ((held & 0x8010) != 0)
                    gameDir = 2;
                else
                    gameDir = 0;
            }
            else
                gameDir = 3;
        }
        else
            gameDir = 0;

        if (pointerDir == 2)
        {
            pointerDir = 1;
            return;
        }
        if (pointerDir == 1)
            pointerDir = 2;
    }

    public static void triggerBonus()
    {
        if (!bonusTriggered)
        {
            stopMusic(-1);
            playMusic(sfxChannel, 14);
        }
        pendingMove = 30 + facing;
        bonusTriggered = true;
        specialMode = true;
    }

    private void flushPendingTap()
    {
        if (pendingTap)
        {
            pendingTap = false;
            if (pendingType == 6)
                spawnEffectAt(pendingX, pendingY, 6, 0);

            if (pendingType == 2 && pendingFlag)
            {
                spawnEffectAt(pendingX, pendingY, 2, 2);
                return;
            }
            if (pendingType == 2)
                spawnEffectAt(pendingX, pendingY, 2, 0);
        }
    }

    private void queueTap(int pendingX, int pendingY, int pendingType, boolean pendingFlag)
    {
        pendingTap = true;
        this.pendingX = pendingX;
        this.pendingY = pendingY;
        this.pendingType = pendingType;
        this.pendingFlag = pendingFlag;
    }

    private void tryAction(int dir, int x, int y)
    {
        if (dir == 4)
            dir = facing;

        if (dir == 0) y -= 2;
        else if (dir == 1) y += 2;
        else if (dir == 2) x += 2;
        else if (dir == 3) x -= 2;

        int px = (x + 1) * tileWidth >> 1;
        int py = (y + 1) * tileHeight >> 1;

        if (queuedActionA != 0 && queuedActionADelay <= turnCount - itemsCollected)
        {
            if (queuedActionA == 1)
                queueTap(px, py, 2, dir >> 1 == 1);
            if (queuedActionA == 2)
                queueTap(px, py, 6, true);
            if (queuedActionA == 3)
                rotateObjectAt(x, y);

            queuedActionA = 0;
            repaintNeeded = true;
            return;
        }
        if (queuedActionB != 0 && queuedActionBDelay <= turnCount - itemsCollected)
        {
            if (queuedActionB == 1)
                queueTap(px, py, 2, dir >> 1 == 1);
            if (queuedActionB == 2)
                queueTap(px, py, 6, true);
            if (queuedActionB == 3)
                rotateObjectAt(x, y);

            queuedActionB = 0;
            repaintNeeded = true;
        }
    }

    private static void rotateObjectAt(int x, int y)
    {
        for (int i = 0; i < UnitSet.unitCount; i++)
        {
            if (UnitSet.kindOf(UnitSet.unitIds[i]) == 0 && UnitSet.getCol(UnitSet.unitIds[i]) == x
                    && UnitSet.getLayer(UnitSet.unitIds[i]) == y)
            {
                int st = UnitSet.getKindAt(UnitSet.unitIds[i]);
                int rot = st;

                // the low two bits hold the orientation
                if (st - (st >> 2 << 2) == 0) rot += 2;
                else if (rot - (rot >> 2 << 2) == 1) rot += 2;
                else if (rot - (rot >> 2 << 2) == 2) rot--;
                if (rot - (rot >> 2 << 2) == 3) rot -= 3;

                board.setKindAt(UnitSet.unitIds[i], rot);
            }
        }
    }

    private void queueMoveAction(boolean first)
    {
        int x = playerX;
        int y = playerY;
        int dir;

        if ((dir = moveDirection) == 4)
            dir = facing;

        if (dir == 0) y -= 2;
        else if (dir == 1) y += 2;
        else if (dir == 2) x += 2;
        else if (dir == 3) x -= 2;

        if (first && queuedActionA == 1 && (tileGrid[x >> 1][y >> 1] == 4 || tileGrid[x >> 1][y >> 1] == 3)
                || first && queuedActionA == 2 && UnitSet.hasKindAt(x, y)
                || first && queuedActionA == 3 && UnitSet.hasEmptyAt(x, y)
                || !first && queuedActionB == 1 && (tileGrid[x >> 1][y >> 1] == 4 || tileGrid[x >> 1][y >> 1] == 3)
                || !first && queuedActionB == 2 && UnitSet.hasKindAt(x, y)
                || !first && queuedActionB == 3 && UnitSet.hasEmptyAt(x, y))
        {
            pendingMove = 24 + dir;
            moveBlocked = true;
        }
    }

    private void updatePlayerMoveIfBlocked()
    {
        if (pendingMove > 3)
            return;

        if (queuedActionA != 0 && queuedActionADelay <= turnCount - itemsCollected)
            queueMoveAction(true);
        else if (queuedActionB != 0 && queuedActionBDelay <= turnCount - itemsCollected)
            queueMoveAction(false);

        if (pendingMove >= 24 && pendingMove <= 27)
            return;

        if (canDrop && hintCount > 0 && getKind(playerCode) <= 3)
        {
            pendingMove = 20 + facing;
            moveBlocked = true;
            canDrop = false;
            playMusic(sfxChannel, 12);
        }
    }

    private void updatePlayerMove()
    {
        int x = playerX;
        int y = playerY;

        if (moveDirection != 4)
            facing = moveDirection;

        if (!specialMode && pointerDir == 4)
        {
            moveDirection = 0;
            y--;
        }
        else if (!specialMode && pointerDir == 8)
        {
            moveDirection = 1;
            y++;
        }
        else if (!specialMode && pointerDir == 10)
        {
            moveDirection = 3;
            x--;
        }
        else if (!specialMode && pointerDir == 6)
        {
            moveDirection = 2;
            x++;
        }
        else
            moveDirection = 4;

        if (keyDir == 1 && screenState == 2)
        {
            status.loadScript(7172);
            DialogController.showHome();
            status.popup = true;
            screenState = 1;
            resetGame();
        }
        else if (keyDir == 2 && screenState == 2)
        {
            nextTrack = currentTrack;
            stopMusic(-1);
            status.loadScript(7172);
            DialogController.cursor = 61;
            status.suppressed = true;
            status.popup = true;
            screenState = 1;
            resetGame();
        }
        else
        {
            if (bonusTriggered)
                return;
            pushing = !specialMode && keyDir == 3;
        }

        if (playerY > 2 && (UnitSet.kindOf(objectGrid[playerX][playerY - 1]) == 24
                || UnitSet.kindOf(objectGrid[playerX][playerY]) == 24 && holdDown
                || UnitSet.kindOf(objectGrid[playerX][playerY - 2]) == 24))
        {
            if (!board.isThreatened(UnitSet.unitIds[UnitSet.findIndexByCode(16)], 1, playerX, playerY + 2))
            {
                pendingMove = 35;
                moveBlocked = true;
            }
            else if (moveDirection == 0)
            {
                pendingMove = 0;
                moveBlocked = false;
                return;
            }
        }
        if (playerY < 2 * mapRows - 3 && (UnitSet.kindOf(objectGrid[playerX][playerY + 1]) == 24
                || UnitSet.kindOf(objectGrid[playerX][playerY]) == 24
                || UnitSet.kindOf(objectGrid[playerX][playerY + 2]) == 24))
        {
            if (!board.isThreatened(UnitSet.unitIds[UnitSet.findIndexByCode(16)], 0, playerX, playerY - 2))
            {
                pendingMove = 34;
                moveBlocked = true;
            }
            else if (moveDirection == 1)
            {
                pendingMove = 1;
                moveBlocked = false;
                return;
            }
        }

        if (pushing)
            updatePlayerMoveIfBlocked();

        if (moveBlocked && pendingMove > 3)
            return;

        if (moveDirection == 4)
        {
            moveBlocked = false;
            pendingMove = facing;
            return;
        }

        if (!board.isThreatened(UnitSet.findIdByKind(playerCode), moveDirection, x, y))
        {
            moveBlocked = true;
            pendingMove = 4 + moveDirection;
            return;
        }

        if (hasBlockerAhead(moveDirection, x, y))
        {
            if (isMoveBlocked(moveDirection, x, y))
            {
                moveBlocked = false;
                pendingMove = moveDirection;
                return;
            }

            if (targetObject == -999)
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
                        targetObject = UnitSet.unitIds[idx];
                }
            }

            moveBlocked = true;
            pendingMove = 12 + moveDirection;

            if (UnitSet.kindOf(targetObject) == 3)
            {
                if (UnitSet.getKindAt(targetObject) > 3)
                {
                    board.setKindAt(targetObject, moveDirection);
                    board.setFlagAt(targetObject, true);
                }
            }
            else if (UnitSet.getKindAt(targetObject) > 16 || UnitSet.getKindAt(targetObject) < 13)
            {
                board.setKindAt(targetObject, 13 + moveDirection);
                board.setFlagAt(targetObject, true);
            }

            int tkind;
            if ((tkind = UnitSet.kindOf(targetObject)) == 3)
            {
                playMusic(sfxChannel, 11);
                return;
            }
            if (tkind == 1)
                playMusic(sfxChannel, 7);
            return;
        }

        moveBlocked = true;
        pendingMove = moveDirection;
    }

    private void updateGameplay()
    {
        if (subState == 0)
        {
            screenState = 6;
            return;
        }

        if (!inLevel)
        {
            pointerDir = 0;
            keyDir = 0;
            gameDir = 0;
            if (transitionTime < 100)
            {
                prepareLevel();
                self.commitLoad();
                return;
            }
            self.commitLoad();
            inLevel = true;
            requestRepaint();
            return;
        }

        if (levelStarting)
        {
            levelStarting = false;
            screenState = 4;
            setFrame(61, 7170, 18);
            subStep = 0;
            titleText = new StringBuffer(String.valueOf(self.getString(14 + (level - 1) / 5))).append(" ")
                    .append(level - (level - 1) / 5 * 5).toString();
            message = self.getString(106 + level - 1);
            showingResults = false;
            return;
        }

        long now;
        if ((now = System.currentTimeMillis()) - lastTick > 0L && now - lastTick < 5000L)
            elapsedMs = (int) (elapsedMs + (now - lastTick));
        else
            elapsedMs += frameDelta;
        lastTick = now;

        scrollCamera();
        moveObjects();
        updatePlayerMove();
        board.sortUnits();
        board.flushPending();
        flushPendingTap();
        flushEffects();
        flushBump();
    }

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
                    else if (board.canStep(UnitSet.findIdByKind(playerCode), UnitSet.unitIds[idx], dir))
                        return false;
                }
            }
            return check;
        }
        return false;
    }

    private static boolean isSolidObject(int id)
    {
        int kind = UnitSet.kindOf(id);
        int state = UnitSet.getKindAt(id);

        if (kind != 3 && (kind != 1 || state != 20)
                && (kind != 1 && kind != 26 && kind != 22 && kind != 23 && kind != 25 || state < 12 || state > 16))
            return false;

        return true;
    }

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
                if (board.isThreatened(id, dir, x, y))
                    return true;

                targetObject = id;
                return false;
            }
            return true;
        }
        return true;
    }

    public final void initBanner()
    {
        if (statusBarY < 0)
        {
            statusBarY = 15;
            hintOffsetX = -tileWidth;
            hintOffsetY = 0;
            altOffsetX = tileWidth;
            altOffsetY = 0;
        }
    }

    public static void drawActions()
    {
        if (queuedActionADelay <= turnCount - itemsCollected)
        {
            if (queuedActionA == 3)
                self.setFrame(63, 6144, 16);
            else if (queuedActionA == 2)
                self.setFrame(63, 6151, 2);
            else
                self.setFrame(63, 6147, 4);
        }
        else
        {
            if (queuedActionA == 3)
                self.setFrame(63, 6144, 17);
            else if (queuedActionA == 2)
                self.setFrame(63, 6151, 3);
            else
                self.setFrame(63, 6147, 5);
        }

        if (queuedActionBDelay <= turnCount - itemsCollected)
        {
            if (queuedActionB == 3)
            {
                self.setFrame(64, 6144, 16);
                return;
            }
            if (queuedActionB == 2)
            {
                self.setFrame(64, 6151, 2);
                return;
            }
            self.setFrame(64, 6147, 4);
            return;
        }

        if (queuedActionB == 3)
        {
            self.setFrame(64, 6144, 17);
            return;
        }
        if (queuedActionB == 2)
        {
            self.setFrame(64, 6151, 3);
            return;
        }
        self.setFrame(64, 6147, 5);
    }

    private void prepareSprites()
    {
        if (currentSprites == null)
        {
            if (queuedActionA == 3)
            {
                setFrame(63, 6144, 17);
                currentSprites = floorSprites;
            }
            else if (queuedActionA == 2)
            {
                setFrame(63, 6151, 3);
                currentSprites = rockSprites;
            }
            else
            {
                setFrame(63, 6147, 5);
                currentSprites = boxSprites;
            }

            if (queuedActionB == 3)
            {
                setFrame(64, 6144, 17);
                alternateSprites = floorSprites;
                return;
            }
            if (queuedActionB == 2)
            {
                setFrame(64, 6151, 3);
                alternateSprites = rockSprites;
                return;
            }
            setFrame(64, 6147, 5);
            alternateSprites = boxSprites;
        }
    }

    private void drawAction(Graphics g, int x, int y)
    {
        prepareSprites();

        if (queuedActionA != 0)
            drawFrame(g, currentSprites, 63, x + hintOffsetX, y + hintOffsetY, 0);
        if (queuedActionB != 0)
            drawFrame(g, alternateSprites, 64, x + altOffsetX, y + altOffsetY, 0);
    }

    private void drawHud(Graphics g)
    {
        initBanner();

        if (!super.fullRedraw && !repaintNeeded)
            return;

        useImage(backdrop);
        g.setColor(-15972027);
        g.fillRect(0, 0, 128, statusBarY);

        useImage(backdrop);
        drawText(g, new StringBuffer(String.valueOf(self.getString(188))).append(1 + (level - 1) / 5).append(" - ")
                .append(level - (level - 1) / 5 * 5).toString(), 0, 0, 20);

        drawAction(g, 64, tileHeight);

        drawText(g, new StringBuffer(String.valueOf(self.getString(189))).append(String.valueOf(hintCount)).toString(),
                128, 0, 24);

        repaintNeeded = false;
    }

    private void updateText()
    {
        switch (subState)
        {
            case 0:
                if (level > 30)
                {
                    message = getString(172);
                    scrollPos = 0;
                    scrollMark = 0;
                    revealedChars = 0;
                    camera.release();
                    camera = null;
                    titleSprites = loadSpriteSet(13313);
                    inLevel = false;
                    transitionTime = 0;
                    new StringBuffer(String.valueOf(getString(32))).append(getString(41)).toString();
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

                scrollPos += frameDelta;
                while (scrollPos > 10)
                {
                    scrollPos -= 10;
                    revealedChars++;
                }

                if (keyDir == 1 && !remainingText.equals(""))
                {
                    revealedChars = 1;
                    message = "";
                    remainingText = "";
                    keyDir = 3;
                }

                if (keyDir != 3 && (keyDir != 8 || remainingText.equals("")) && (keyDir != 2 || !remainingText.equals(""))
                        && (keyDir != 1 || remainingText.equals("")))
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
                    status.loadScript(7172);
                    DialogController.cursor = 64;
                    status.popup = false;
                    subState = -1;
                    break;
                }

                message = remainingText;
                scrollPos = 0;
                scrollMark = 0;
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
        scrollPos = 0;
        scrollMark = 0;
        revealedChars = 0;
    }

    private void updateLoading2()
    {
        advance(60, frameDelta);

        scrollPos += frameDelta;
        while (scrollPos > 10)
        {
            scrollPos -= 10;
            revealedChars++;
        }

        if (message.length() <= 1 && keyDir == 2)
        {
            scrollPos = 0;
            scrollMark = 1;
            revealedChars = 1;
            message = " ";
            remainingText = "";
            keyDir = 1;
        }

        if (message.length() > 1 && keyDir == 1)
        {
            scrollPos = 0;
            scrollMark = 1;
            revealedChars = 1;
            message = " ";
            remainingText = "";
        }

        if (message.length() == 1 && keyDir == 1 || keyDir == 3 || keyDir == 8 && !remainingText.equals(""))
        {
            if (revealedChars < message.length() - remainingText.length())
            {
                revealedChars = message.length() - remainingText.length();
                return;
            }

            if (remainingText.equals("") || remainingText.equals(" "))
            {
                if (!inLevel && level % 5 == 1)
                {
                    screenState = 6;
                    subState = 0;
                    DialogController.selectedStage = 0;
                    DialogController.selectedWorld++;
                    status.loadScript(7172);
                    if (level < 30)
                    {
                        DialogController.cursor = 64;
                        status.popup = false;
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

                int prev = level - 2;
                if (!inLevel && prev >= 0 && self.elapsedMs > 1000 && self.elapsedMs / 1000 < self.bestTimes[prev])
                {
                    self.bestTimes[prev] = (short) (self.elapsedMs / 1000);
                    self.saveProgress();
                }

                showingResults = false;
                return;
            }

            message = remainingText;
            scrollPos = 0;
            scrollMark = 0;
            revealedChars = 0;
        }
    }

    private void updateLoading()
    {
        readFrame(textSheet, 61, 0, 0, 0, textBounds);

        switch (subStep)
        {
            case 0:
                if (keyDir == 3 || keyDir == 8 || keyDir == 2)
                    animTimer = 256;
                advance(61, frameDelta);
                setFrame(61, 7170, 21);
                subStep = 1;
                animTimer = 0;
                return;
            case 1:
                if (!fastForward)
                    animTimer += frameDelta * 10 >> 5;
                else
                    animTimer += 2 * (frameDelta * 10 >> 5);

                if (keyDir != 3 && keyDir != 8 && keyDir != 2 && animTimer < 256 && emptySprites != null)
                    break;

                animTimer = 0;
                scrollPos = 0;
                scrollMark = 0;
                revealedChars = 0;
                setFrame(60, 7170, 26);
                screenState = 3;
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
                if (keyDir == 3 || keyDir == 8 || keyDir == 2)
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
                    scrollPos = 0;
                    scrollMark = 0;
                    revealedChars = 0;
                    setFrame(60, 7170, 26);
                    screenState = 3;
                }
                break;
        }
    }

    private void applySkin()
    {
        loadProgress();
        if (DialogController.skinIndex == -1)
            loadSkinResource(8192);
        else
            loadSkinResource(DialogController.skins[DialogController.skinIndex]);
        iconsLoaded = true;
    }

    private void startSplash(int delta)
    {
        if (touchHeld && (phase == 15 || phase == 1 || phase == 19))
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
                releaseResource(7168);
                markResource(7168, true);
                setFrame(69, 7168, 3);
                loadProgress();
                phase = 1;
                return;
            case 1:
                if (!iconsLoaded)
                    applySkin();
                if (splashTimer > 3000)
                {
                    phase = 15;
                    splashTimer = 0;
                    releaseResource(7171);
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
                    useImage(frameImage);
                    lastPanel = getLineHeight();
                    useImage(backdrop);
                    setFrame(100, 7168, 1);
                }
                transitionDone = !advance(100, delta);
                return;
            case 3:
                textSheet = loadSpriteSet(2050);
                uiSheet = loadSpriteSet(2049);
                loadPercent += 8;
                phase = 4;
                return;
            case 4:
                moreGamesUrl = midlet.getAppProperty("GET_MORE_GAMES_ADDRESS");
                if (moreGamesUrl != null)
                    moreGamesUrl = moreGamesUrl.toUpperCase();
                new Random();
                phase = 5;
                return;
            case 5:
                status = new DialogController(this);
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
                setupObjects();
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
                status.loadScript(7172);
                tileCodes = null;
                hasSaved = !saveProgress();
                loadPercent += 10;
                phase = 13;
                return;
            case 13:
                loadLevelData((DataInputStream) null);
                phase = 14;
                setFrame(100, 7168, 2);
                return;
            case 14:
                if (sliderReady)
                {
                    sliderReady = false;
                    delta = 0;
                }
                if (!advance(100, delta))
                {
                    phase = 17;
                    if (hasSaved)
                    {
                        DialogController.cursor = 83;
                        phase = 17;
                        return;
                    }
                    if (DialogController.skinIndex == -1)
                    {
                        DialogController.gotoMarker();
                        return;
                    }
                    DialogController.jumpToEnd();
                    return;
                }
                break;
            case 15:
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
                phase = -559038801;
                screenState = 1;
                DialogController.resetCursor();
                break;
            case 17:
                status.update(delta);
                return;
            case 19:
                if (keyDir != 3 && pointerDir != 3)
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

    private void renderState(Graphics g)
    {
        switch (screenState)
        {
            case 0:
                drawSplash(g);
                return;
            case 1:
                if (super.fullRedraw)
                {
                    status.needsClear = true;
                    status.needsRedraw = true;
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                }
                if (savedState != -1)
                {
                    screenState = savedState;
                    screenState = 1;
                }
                status.paint(g);
                return;
            case 2:
                drawGame(g);
                if (!super.fullRedraw && (!inLevel || savedState != -1) || statusShown)
                    break;
                drawSoftKeys(g, -1, -1);
                return;
            case 3:
                if (super.fullRedraw || forceRedraw)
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
                if (super.fullRedraw || forceRedraw)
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
                if (!iconsLoaded)
                    applySkin();
                drawMessage(g, getString(179));
                return;
            case 9:
                if (iconsLoaded)
                    drawMessage(g, getString(182));
                else
                    drawMessage(g, "Exiting...");
                exiting = true;
                return;
            default:
                break;
        }
    }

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
            drawSubstring(g, text, start, length, x, y, anchor);
            return;
        }

        if (revealedChars <= scrollMark)
            return;

        if (revealedChars > scrollMark + length)
        {
            scrollMark += length;
            drawSubstring(g, text, start, length, x, y, anchor);
            return;
        }

        drawSubstring(g, text, start, length, x, y, anchor);
        scrollMark = revealedChars;
    }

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

    private void drawEnding(Graphics g)
    {
        short[] layout = new short[5];
        int[] bounds = new int[5];
        scrollMark = 0;
        useImage(frameImage);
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
                int left = 0;
                if (textBoundsCache[2] < 128 && textBoundsCache[2] > 0)
                    left = 128 - textBoundsCache[2] >> 1;

                if (layout[2] != 0)
                {
                    textX = layout[0];
                    textOffset = 0;
                    textX += textOffset + left;
                    readSpriteFrame(textSheet, 7170, 30, 0, bounds);
                    Math.min(160 - (2 + getLineHeight()), layout[1] + layout[3]);
                }

                useImage(frameImage);
                drawFrame(g, titleSprites, 53, textOffset + left, 0, 0);
                drawText(g, getString(176), 64 - (getLineHeight() >> 1), 80, 17);
                if (!remainingText.equals(""))
                {
                    drawSpriteFrame(g, textSheet, 7170, 31, 128, 160, 0);
                    return;
                }
                drawSpriteFrame(g, uiSheet, 7169, 4, 0, 160, 0);
            }
        }
    }

    private void drawTextScreen(Graphics g)
    {
        short[] layout = new short[15];
        scrollMark = 0;

        if (message.length() > 1)
        {
            readFrame(textSheet, 61, 0, 0, 0, textBounds);
            readState(layout, 61, 0);
            useImage(backdrop);
            drawFrame(g, textSheet, 61, DialogController.scrollX, 160, 0);
            drawText(g, titleText, layout[10] + (layout[12] >> 1) + DialogController.scrollX, layout[11] + layout[13] + 160, 33);
            useImage(frameImage);
            fillBlend(g, layout[0] + DialogController.scrollX, layout[1] + 160, layout[2], layout[3], 7721, 14154);
        }

        int[] bounds = new int[4];
        int x = layout[5] + DialogController.scrollX;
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

        remainingText = drawWrappedText(message, g, x, y, maxWidth, maxY, 20);

        if (!remainingText.equals("") && message.length() - remainingText.length() < revealedChars)
            drawFrame(g, textSheet, 60, 64, 153, 0);

        if (message.length() > 1)
            drawSpriteFrame(g, textSheet, 7170, 31, 128 - DialogController.scrollX, 160, 0);
        else
            drawSpriteFrame(g, uiSheet, 7169, 4, 0, 160, 0);

        g.setClip(0, 0, 128, 160);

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
            useImage(frameImage);
            fillBlend(g, px + layout[0], layout[1] + py, layout[2], layout[3], 7721, 14154);
            useImage(backdrop);

            String bestLine;
            if (elapsedSec >= bestTimes[level - 2] && !newBest)
                bestLine = new StringBuffer(String.valueOf(getString(173))).append("    ").append(formatTime(bestTimes[level - 2])).toString();
            else
                bestLine = getString(174);

            String timeLine = new StringBuffer(String.valueOf(getString(175))).append("    ").append(formatTime(elapsedSec)).toString();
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

    private void drawSplash(Graphics g)
    {
        if (super.fullRedraw)
        {
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
        }

        switch (phase)
        {
            case 1:
                if (!splashDrawn && !super.fullRedraw)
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
                if (super.fullRedraw)
                {
                    status.needsClear = true;
                    status.needsRedraw = true;
                }
                status.paint(g);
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

    private void drawGame(Graphics g)
    {
        if (!inLevel && !ended)
        {
            if (!inLevel && screenState != 3)
            {
                if (screenState == 4)
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    return;
                }
                drawMessage(g, getString(95));
                statusShown = true;
            }
            return;
        }

        statusShown = false;

        // centre the map view when it is smaller than the screen
        int offX;
        if (128 > viewWidth)
            offX = 128 - viewWidth >> 1;
        else
            offX = 0;
        int offY;
        if (160 - (statusBarY + 14 - 3) > viewHeight)
            offY = statusBarY + (160 - (statusBarY + 14 - 3 + viewHeight) >> 1);
        else
            offY = statusBarY;

        g.translate(offX, offY);

        if (super.fullRedraw && 160 - (statusBarY + 14 - 3) > viewHeight)
        {
            g.setColor(0);
            g.fillRect(-(128 - viewWidth >> 1), viewHeight, 128, 160 - (statusBarY + 14 - 3 + viewHeight) >> 1);
            g.fillRect(-(128 - viewWidth >> 1), -(160 - (statusBarY + 14 - 3 + viewHeight) >> 1), 128,
                    160 - (statusBarY + 14 - 3 + viewHeight) >> 1);
        }

        if (super.fullRedraw && 128 > viewWidth)
        {
            g.setColor(0);
            g.fillRect(-(128 - viewWidth >> 1), 0, 128 - viewWidth >> 1, 160 - (statusBarY + 14 - 3));
            g.fillRect(viewWidth, 0, 128 - viewWidth >> 1, 160 - (statusBarY + 14 - 3));
            if (dragActive)
            {
                int dx = dragStartX - camera.offsetX;
                int dy = dragStartY - camera.offsetY;
                int[] bounds = new int[4];
                readFrame(overlaySprites, 65, 0, 0, 0, bounds);
                if ((bounds[2] >> 1) + dx > viewWidth)
                    drawFrame(g, overlaySprites, 65, dx, dy, 0);
            }
            dirty = true;
        }

        g.setClip(-offX, -offY, 128, 160);
        if (super.fullRedraw)
            camera.draw(g);
        drawObjects(g);
        g.translate(-offX, -offY);
        g.setClip(0, 0, 128, 160);
        drawHud(g);
    }

    public final void drawMessage(Graphics g, String text)
    {
        g.setColor(0);
        g.fillRect(0, 0, super.canvasWidth, super.canvasHeight);
        int cx = super.canvasWidth >> 1;
        int cy = super.canvasHeight >> 1;
        if (backdrop != null)
            useImage(backdrop);
        else
        {
            selectFont(1);
            g.setColor(16777215);
        }
        drawText(g, text, cx, cy, 65);
    }

    private void markDirtyObjects()
    {
        for (int i = 0; i < UnitSet.unitCount; i++)
        {
            int row = UnitSet.getRow(UnitSet.unitIds[i]);
            if (UnitSet.slotDirty[row] && row != 0)
                markOverlapping(UnitSet.unitIds[i]);
            layoutObject(UnitSet.unitIds[i]);

            for (int r = 0; r < board.spare; r++)
            {
                int x = UnitSet.linkA[row];
                int y = UnitSet.linkB[row];
                int w = UnitSet.linkC[row];
                int h = UnitSet.linkD[row];
                if ((x < board.scratch[r << 3] + board.scratch[(r << 3) + 2] && board.scratch[r << 3] < x + w
                        && y < board.scratch[(r << 3) + 1] + board.scratch[(r << 3) + 3] && board.scratch[(r << 3) + 1] < y + h
                        || x < board.scratch[(r << 3) + 4] + board.scratch[(r << 3) + 6] && board.scratch[(r << 3) + 4] < x + w
                        && y < board.scratch[(r << 3) + 5] + board.scratch[(r << 3) + 7] && board.scratch[(r << 3) + 5] < y + h)
                        && !UnitSet.slotDirty[row])
                {
                    UnitSet.slotDirty[row] = true;
                    markOverlapping(UnitSet.unitIds[i]);
                }
            }
        }
    }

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

    private static boolean overlaps(int id, int otherId)
    {
        int row = UnitSet.getRow(id);
        int otherRow = UnitSet.getRow(otherId);
        int kind = UnitSet.kindOf(id);
        int x = UnitSet.linkA[row];
        int y = UnitSet.linkB[row];
        int w = UnitSet.linkC[row];
        int h = UnitSet.linkD[row];
        int oldX = UnitSet.linkE[row];
        int oldY = UnitSet.linkF[row];
        int oldW = UnitSet.linkG[row];
        int oldH = UnitSet.linkH[row];
        int x2 = UnitSet.linkA[otherRow];
        int y2 = UnitSet.linkB[otherRow];
        int w2 = UnitSet.linkC[otherRow];
        int h2 = UnitSet.linkD[otherRow];
        int oldX2 = UnitSet.linkE[otherRow];
        int oldY2 = UnitSet.linkF[otherRow];
        int oldW2 = UnitSet.linkG[otherRow];
        int oldH2 = UnitSet.linkH[otherRow];

        // moving units get a small margin around their bounds
        if (kind == 16 || kind == 28 || kind == 22 || kind == 23 || kind == 25)
        {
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

        if (x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h
                || oldX < x2 + w2 && x2 < oldX + oldW && oldY < y2 + h2 && y2 < oldY + oldH
                || x < oldX2 + oldW2 && oldX2 < x + w && y < oldY2 + oldH2 && oldY2 < y + h)
            return true;

        return false;
    }

    private void drawObjects(Graphics g)
    {
        saveClip(g);
        markDirtyObjects();

        // restore the background under every dirty unit
        for (int i = 0; i < UnitSet.unitCount; i++)
        {
            int row = UnitSet.getRow(UnitSet.unitIds[i]);
            if (UnitSet.slotDirty[row] && !super.fullRedraw && row != 0)
            {
                int clipX = Math.max(0, UnitSet.linkE[row]);
                int clipY = Math.max(0, UnitSet.linkF[row]);
                int clipW = Math.min(UnitSet.linkG[row] - clipX + UnitSet.linkE[row], viewWidth - clipX);
                int clipH = Math.min(UnitSet.linkH[row] - clipY + UnitSet.linkF[row], viewHeight - (clipY + 3));
                g.setClip(clipX, clipY, clipW, clipH);
                if (clipW > 0 && clipH > 0)
                {
                    camera.draw(g);
                    if (!dirty && clipY < 163 - (statusBarY + 14) && clipY + clipH > 163 - (statusBarY + 14))
                        dirty = true;
                }
            }
        }

        for (int i = 0; i < board.spare; i++)
        {
            System.out.println(new StringBuffer("removing kill Rect ").append(i).toString());
            int clipX = Math.max(0, board.scratch[i << 3]);
            int clipY = Math.max(0, board.scratch[(i << 3) + 1]);
            int clipW = Math.min(board.scratch[(i << 3) + 2] - clipX + board.scratch[i << 3], viewWidth - clipX);
            int clipH = Math.min(board.scratch[(i << 3) + 3] - clipY + board.scratch[(i << 3) + 1], viewHeight - (clipY + 3));
            g.setClip(clipX, clipY, clipW, clipH);
            if (clipW > 0 && clipH > 0)
            {
                camera.draw(g);
                if (!dirty && clipY < 163 - (statusBarY + 14) && clipY + clipH > 163 - (statusBarY + 14))
                    dirty = true;
            }

            int clipX2 = Math.max(0, board.scratch[(i << 3) + 4]);
            int clipY2 = Math.max(0, board.scratch[(i << 3) + 5]);
            int clipW2 = Math.min(board.scratch[(i << 3) + 6] - clipX2 + board.scratch[(i << 3) + 4], viewWidth - clipX2);
            int clipH2 = Math.min(board.scratch[(i << 3) + 7] - clipY2 + board.scratch[(i << 3) + 5], viewHeight - (clipY2 + 3));
            g.setClip(clipX2, clipY2, clipW2, clipH2);
            if (clipW2 > 0 && clipH2 > 0)
            {
                if (!dirty && clipY2 < 163 - (statusBarY + 14) && clipY2 + clipH2 > 163 - (statusBarY + 14))
                    dirty = true;
                camera.draw(g);
            }
        }
        board.spare = 0;

        g.setClip(0, 0, Math.min(128, viewWidth), Math.min(viewHeight, 163 - (statusBarY + 14)));

        // background units first, then the rest on top
        for (int i = 0; i < UnitSet.unitCount; i++)
        {
            int row = UnitSet.getRow(UnitSet.unitIds[i]);
            if (isBackgroundObject(UnitSet.unitIds[i]))
            {
                if (UnitSet.slotDirty[row] && !super.fullRedraw)
                {
                    drawObject(g, UnitSet.unitIds[i]);
                    UnitSet.slotDirty[row] = false;
                }
                else if (super.fullRedraw)
                {
                    drawObject(g, UnitSet.unitIds[i]);
                    UnitSet.slotDirty[row] = false;
                }
            }
        }

        for (int i = 0; i < UnitSet.unitCount; i++)
        {
            int row = UnitSet.getRow(UnitSet.unitIds[i]);
            if (!isBackgroundObject(UnitSet.unitIds[i]) && row != 0)
            {
                if (UnitSet.slotDirty[row] && !super.fullRedraw)
                {
                    drawObject(g, UnitSet.unitIds[i]);
                    UnitSet.slotDirty[row] = false;
                }
                else if (super.fullRedraw)
                {
                    drawObject(g, UnitSet.unitIds[i]);
                    UnitSet.slotDirty[row] = false;
                }
            }
        }

        restoreClip(g);
    }

    private Sprite[] spriteSetFor(int kind)
    {
        Sprite[] sprites;
        switch (kind)
        {
            case 0:
                sprites = floorSprites;
                break;
            case 1:
                sprites = wallSprites;
                break;
            case 2:
                sprites = boxSprites;
                break;
            case 3:
                sprites = switchSprites;
                break;
            case 4:
                sprites = pitSprites;
                break;
            case 5:
                sprites = holeSprites;
                break;
            case 6:
                sprites = rockSprites;
                break;
            case 8:
                sprites = flagSprites;
                break;
            case 9:
                sprites = starSprites;
                break;
            case 10:
                sprites = goalSprites;
                break;
            case 17:
                sprites = spikeSprites;
                break;
            case 19:
            case 21:
                sprites = keySprites;
                break;
            case 20:
                sprites = iceSprites;
                break;
            case 22:
                sprites = portalSprites;
                break;
            case 23:
                sprites = doorSprites;
                break;
            case 24:
                sprites = bridgeSprites;
                break;
            case 25:
                sprites = leverSprites;
                break;
            case 26:
                sprites = mirrorSprites;
                break;
            case 27:
                sprites = chestSprites;
                break;
            case 28:
                sprites = chestSprites;
                break;
            default:
                sprites = defaultSprites;
                break;
        }
        return sprites;
    }

    private void drawObject(Graphics g, int id)
    {
        int kind = UnitSet.kindOf(id);
        int x = UnitSet.getDataAt(id) + (UnitSet.getCol(id) + 1) * (tileWidth >> 1) - camera.offsetX;
        int y = UnitSet.getAuxAt(id) + (UnitSet.getLayer(id) + 1) * (tileHeight >> 1) - camera.offsetY;

        if (!dirty && y - 2 * tileHeight < 163 - (statusBarY + 14) && y + 2 * tileHeight > 163 - (statusBarY + 14))
            dirty = true;

        int row = UnitSet.getRow(id);
        Sprite[] sprites = spriteSetFor(kind);

        if (kind == 16 && dragActive)
        {
            int margin = 128 - viewWidth >> 1;
            int dx = dragStartX - camera.offsetX;
            int dy = dragStartY - camera.offsetY;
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

        if ((kind == 22 || kind == 23 || kind == 26 || kind == 25) && UnitSet.getKindAt(id) >= 12 && UnitSet.getKindAt(id) <= 16)
            drawFrame(g, overlaySprites, 65, x, y, 0);

        drawFrame(g, sprites, row, x, y, 0);
    }

    private static boolean isBackgroundObject(int id)
    {
        int kind = UnitSet.kindOf(id);
        int state = UnitSet.getKindAt(id);

        if (kind != 0 && kind != 2 && kind != 8 && kind != 5 && (kind != 1 || state != 18 && state != 19) && (state != 0 || kind != 9)
                && (kind != 10 || state == 12 || state == 13 || state == 18 || state == 20 || state == 21 || state == 22 || state == 23)
                && (kind == 16 || state != 18))
            return false;

        return true;
    }

    public static void queueEffect(int dir, int x, int y)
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
        self.addEffect(x, y, dir);
    }

    private void addEffect(int x, int y, int dir)
    {
        if (effectCount < 8)
        {
            effectXs[effectCount] = x;
            effectYs[effectCount] = y;
            effectIds[effectCount] = dir;
            effectCount++;
        }
    }

    private void flushEffects()
    {
        for (int i = 0; i < effectCount; i++)
            self.spawnEffectAt(effectXs[i], effectYs[i], 20, effectIds[i]);
        effectCount = 0;
    }

    public static void postEvent(int first, int second)
    {
        self.handleEvent(first, second);
    }

    private void spawnEffectAt(int x, int y, int type, int dir)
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
                setFrame(67, 6153, dir);
                return;
            case 10:
                setFrame(66, 6156, dir);
                setFrame(row, 6156, dir);
                return;
            case 16:
                playerCode = row;
                setFrame(row, 6158, 0);
                pointerDir = 0;
                keyDir = 0;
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
                setFrame(row, 6161, dir);
                break;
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
        loadLevelData((DataInputStream) null);
    }

    public final void readLevelHeader()
    {
        int mode = readBits(16);
        queuedActionA = readBits(16);
        queuedActionADelay = readBits(16);
        queuedActionB = readBits(16);
        queuedActionBDelay = readBits(16);
        hudHidden = false;
        paused = false;
        bonusTriggered = false;
        unlocked = false;
        specialMode = false;
        itemsCollected = 0;
        itemsUsed = 0;
        turnCount = 0;
        hintCount = 0;
        currentSprites = null;
        alternateSprites = null;
        canDrop = true;
        if (mode != 3 && mode != 5)
        {
            if (mode == 2)
                return;
            return;
        }
    }

    public final void initTiles(int count, int tileSet, int tileW, int tileH)
    {
        tileCodes = new int[count + 1];
        tileCodes[0] = 6;
        this.tileSet = tileSet;
        tileWidth = tileW;
        tileHeight = tileH;
    }

    public final void readTileCode(int index)
    {
        tileCodes[index] = readBits(3);
    }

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

        spawnEffectAt(0, 0, 3, 4);
    }

    public final void setTile(int x, int y, int tile)
    {
        camera.setTile(x, y, tile);
        tileGrid[x][y] = tileCodes[tile];
        objectGrid[2 * x][2 * y] = 0;
        objectGrid[1 + 2 * x][2 * y] = 0;
        objectGrid[2 * x][1 + 2 * y] = 0;
        objectGrid[1 + 2 * x][1 + 2 * y] = 0;
    }

    public final void readObject(int type, int x, int y)
    {
        switch (type)
        {
            case 0:
            {
                int state = readBits(5);
                readBits(2);
                int padding = 0;
                spawnEffectAt(x, y, type, state);
                return;
            }
            case 1:
            {
                readBits(5);
                int padding = 0;
                spawnEffectAt(x, y, type, 4);
                return;
            }
            case 2:
            {
                readBits(3);
                int padding = 0;
                spawnEffectAt(x, y, type, readBits(2));
                return;
            }
            case 3:
            {
                readBits(3);
                int padding = 0;
                spawnEffectAt(x, y, type, 4);
                return;
            }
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
                        spawnEffectAt(x, y, 26, 4 + dir);
                        return;
                    case 4:
                        spawnEffectAt(x, y, 27, 4 + dir);
                        return;
                    case 5:
                        unlocked = true;
                        spawnEffectAt(x, y, 23, 4 + dir);
                        return;
                    case 6:
                        spawnEffectAt(x, y, 24, dir);
                        return;
                    case 7:
                        spawnEffectAt(x, y, 22, dir);
                        return;
                    case 8:
                        spawnEffectAt(x, y, 28, dir);
                        return;
                    case 9:
                        spawnEffectAt(x, y, 25, dir);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 5:
                spawnEffectAt(x, y, type, readBits(4));
                return;
            case 6:
                spawnEffectAt(x, y, type, readBits(2));
                return;
            case 8:
                spawnEffectAt(x, y, type, readBits(3));
                return;
            case 9:
                spawnEffectAt(x, y, type, readBits(2));
                itemsCollected++;
                itemsUsed++;
                turnCount++;
                return;
            case 10:
                spawnEffectAt(x, y, type, readBits(5));
                itemsCollected++;
                turnCount++;
                return;
            case 16:
                playerX = 2 * x / tileWidth;
                playerY = 2 * y / tileHeight;
                spawnEffectAt(x, y, type, 0);
                dragStartX = x;
                dragStartY = y;
                dragActive = true;
                setFrame(65, 6162, 1);
                break;
            case 17:
                spawnEffectAt(x, y, type, readBits(4));
                return;
            default:
                break;
        }
    }

    public final void setupSlider(int sliderMax, int sliderValue, int sliderIndex, int maxIndex, short[] sliderLayout)
    {
        resetSlider();
        sliderOffset = 0;
        this.sliderLayout = sliderLayout;

        if (sliderMax > sliderValue)
        {
            sliderActive = true;
            this.sliderIndex = sliderIndex;
            readSpriteFrame(textSheet, 7170, this.sliderIndex, 0, sliderBounds);
            readState(sliderBoundsShort, 71, 0);
            this.sliderMax = sliderMax;
            this.sliderValue = sliderValue;

            // pick the first knob frame taller than the visible share
            int knobHeight = sliderValue * sliderValue / sliderMax;
            int[] bounds = new int[4];
            int frame;
            for (frame = 14; frame <= maxIndex; frame++)
            {
                readSpriteFrame(textSheet, 7170, frame, 0, bounds);
                if (bounds[3] > knobHeight)
                    break;
            }
            int chosen = frame > maxIndex ? maxIndex : frame;
            readSpriteFrame(textSheet, 7170, chosen, 0, sliderBoundsB);
            sliderDrawIndex = chosen;
            sliderBoundsB = bounds;
            return;
        }

        this.sliderIndex = sliderIndex + 1;
        sliderActive = false;
    }

    public final void resetInput()
    {
        // a new page or menu starts with no keys pending and no slider of the page before
        super.resetInput();
        resetSlider();
    }

    public static void resetDragFrame()
    {
        self.setFrame(65, 6162, 0);
    }

    public final void resetSlider()
    {
        sliderMax = 0;
        sliderValue = 0;
        sliderActive = false;
        sliderIndex = 0;
        sliderDrawIndex = 0;
        sliderOffset = 0;
        sliderBounds = new int[4];
        sliderBoundsShort = new short[5];
        sliderBoundsB = new int[4];
        sliderLayout = new short[5];
        sliderPos = 0;
    }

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

    public final void drawSoftKeys(Graphics g, int first, int second)
    {
        int[] bounds = new int[4];

        if (!super.fullRedraw && !dirty)
            return;

        readFrame(textSheet, 50, 0, 160, 0, bounds);
        g.setColor(0);
        useImage(backdrop);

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

            if (!hudHidden && inLevel)
            {
                short[] hud = new short[20];
                useImage(backdrop);
                readState(hud, 70, 0);
                if (itemsCollected - itemsUsed > 1)
                    drawText(g, String.valueOf(itemsCollected - itemsUsed), 64 + hud[15] + (hud[17] >> 1),
                            160 + hud[16] + (hud[18] >> 1), 17);
                if (itemsCollected - itemsUsed > 0)
                    drawFrame(g, goalSprites, 66, 64 + hud[10] + (hud[12] >> 1), 160 + hud[11] + (hud[13] >> 1), 0);
                if (itemsUsed > 0)
                    drawFrame(g, starSprites, 67, 64 + hud[0] + (hud[2] >> 1), 160 + hud[1] + (hud[3] >> 1), 0);
                if (itemsUsed > 1)
                    drawText(g, String.valueOf(itemsUsed), 64 + hud[5] + (hud[7] >> 1), 160 + hud[6] + (hud[8] >> 1), 17);
            }
        }

        drawFrame(g, uiSheet, 51, 128, 160, 0);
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
            uiSheet[rightIcon].draw(g, 128 - (uiSheet[rightIcon].pivotX << 1) - uiSheet[rightIcon].width, 160, 0);
        }
        dirty = false;
    }

    public final void drawSlider(Graphics g)
    {
        if (sliderActive)
        {
            drawSpriteFrame(g, textSheet, 7170, sliderIndex, 0, DialogController.panelRect[1] - sliderBoundsShort[1] + 3, 0);
            drawSpriteFrame(g, textSheet, 7170, sliderDrawIndex, sliderBoundsShort[0], sliderOffset + sliderLayout[1] + 3, 0);
        }
    }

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
                    int page = (sliderValue >> 2) * 3;
                    sliderPos += up ? -page : page;
                    break;
                }
                case 2:
                {
                    int step = ((lastPanel << fixedShift) * ((30 << fixedShift << fixedShift) / scaledFull) >> fixedShift) * speed >> fixedShift;
                    int padding = 0;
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

            if (sliderPos != oldPos)
                status.needsRedraw = true;

            int scaledRange = range << fixedShift;
            int ratio = (sliderPos << fixedShift << fixedShift) / scaledRange;
            sliderOffset = (sliderBoundsShort[3] - sliderBoundsB[3] << fixedShift) * ratio >> fixedShift >> fixedShift;
        }
    }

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

    public static void playMusic(int channel, int track)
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
                    stopMusic(bgmChannel);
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

    public static void stopMusic(int channel)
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

    private static void startSound(GameEngine engine)
    {
        if (!soundInit)
        {
            sound = new SoundPlayer(engine, 19);
            sound.setEnabled(true);
            soundInit = true;
        }
    }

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
            g.setColor((colorA >> 16 & 0xff) + (colorB >> 16 & 0xff) >> 1, (colorA >> 8 & 0xff) + (colorB >> 8 & 0xff) >> 1,
                    (colorA & 0xff) + (colorB & 0xff) >> 1);
            g.fillRect(x, y, w, h);
            return;
        }
    }
}
