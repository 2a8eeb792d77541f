/**
 * Keeps up to 48 board units as packed int ids in static arrays, with per-row state words, offsets
 * and rectangles, and keeps PuzzleGame.objectGrid in step as units move. addUnit builds ids
 * through spawnUnit. moveUnit asks isBlocked (tile rules in isTileBlocked, unit rules in canStep)
 * whether a step is allowed, rewrites the id's coordinates, and hands any unit already on the
 * target cell to resolveCollision. On tile-aligned steps it calls updateUnit, which picks each
 * kind's next state through the choose*Move methods. Removals are only queued with addPending and
 * take effect in flushPending, so queued units stay on the grid until then. Every instance shares
 * the static arrays, and each constructor clears them.
 */
public final class UnitSet {

    /**
     * Set while resolveCollision replays a collision with the two units swapped, so the swapped
     * call cannot swap them back and recurse without end.
     */
    public boolean reacting = false;
    /**
     * Once true, every later resolveCollision call returns at once; nothing in this class sets it
     * back to false.
     */
    public boolean resolved = false;
    /**
     * Count of valid entries at the front of pending; it stops at 16 because addPending drops ids
     * beyond that.
     */
    public int pendingCount = 0;

    /**
     * State a kind-26 unit had when a kind-19 unit hit it; chooseShooterMove puts it back once the
     * state-12 animation ends. Being static, the last such hit overwrites it.
     */
    public static int lastShooterState = 0;
    // Unit ids pack kind (bits 0-7), flag (bit 8), row (bits 9-15), column (bits 16-23) and layer (bits 24-31).
    public static int[] unitIds;
    /**
     * Live entries in unitIds. Rows in use are always 0 to unitCount-1, because addUnit gives each
     * new unit row unitCount and removeSlot moves the last row into any freed one.
     */
    public static int unitCount;
    // Per-row state: state (bits 0-7), changed flag (bit 8), animation resource (bits 16-31).
    public static int[] unitStates;
    /**
     * Per-row offsets, indexed by getRow(id); setFlagAt zeroes both whenever a state change is
     * flagged.
     */
    public static int[] unitOffsetX;
    public static int[] unitOffsetY;
    /**
     * Ids queued for removal; the same id is never stored twice.
     */
    public int[] pending = new int[16];
    public int[] clearRects = new int[128];
    public int clearRectCount = 0;
    /**
     * Per-row rectangles: spawnUnit sets every field to -999 as "nothing recorded", and removeSlot
     * carries them along when a row is moved.
     */
    public static int[] drawnX;
    public static int[] drawnY;
    public static int[] drawnW;
    public static int[] drawnH;
    public static int[] prevX;
    public static int[] prevY;
    public static int[] prevW;
    public static int[] prevH;
    /**
     * Set true whenever a row receives new contents, in spawnUnit and removeSlot.
     */
    public static boolean[] slotDirty;

    /**
     * Reinitialises the shared static arrays and unitCount, so a new UnitSet discards every unit
     * held before it.
     */
    public UnitSet() {
        initArrays();
    }

    /**
     * Writes row into bits 9-15; values above 127 lose their high bits through the mask.
     */
    private static int setRow(int value, int row) {
        return (value & ~0xfe00) | (row << 9 & 0xfe00);
    }

    /**
     * Rows 48-127 read back as 0, so every result indexes the 48-entry per-row arrays; for example
     * 0x0600 gives row 3 and 0xA000 (row 80) gives 0.
     */
    public static int getRow(int value) {
        if ((value & 0xfe00) >> 9 < 48) {
            return (value & 0xfe00) >> 9 > 0 ? (value & 0xfe00) >> 9 : 0;
        }
        return 0;
    }

    private static int setCol(int value, int col) {
        return (value & ~0xff0000) | (col << 16 & 0xff0000);
    }

    /**
     * Returns bits 16-23 as 0-255; for example 0x00050000 gives column 5.
     */
    public static int getCol(int value) {
        if ((value & 0xff0000) >> 16 < 0) {
            return ((value & 0xff0000) >> 16) + 256;
        }
        return (value & 0xff0000) >> 16;
    }

    private static int setLayer(int value, int layer) {
        return (value & ~0xff000000) | (layer << 24 & 0xff000000);
    }

    /**
     * 0xff000000 is a negative int, so the mask keeps the sign bit and >> 24 sign-extends: layer
     * 200 (0xC8000000) shifts to -56, and adding 256 gives back 200.
     */
    public static int getLayer(int value) {
        if ((value & 0xff000000) >> 24 < 0) {
            return ((value & 0xff000000) >> 24) + 256;
        }
        return (value & 0xff000000) >> 24;
    }

    /**
     * Flag bit 8 of the id itself, separate from the changed flag that setFlagAt keeps in the
     * row's state word.
     */
    private static int setFlag(int value, boolean flag) {
        return (value & ~0x100) | (flag ? 1 << 8 & 0x100 : 0);
    }

    private static int setKind(int value, int kind) {
        return (value & ~0xff) | (kind & 0xff);
    }

    /**
     * Id 0 marks an empty cell in objectGrid and reads as kind -1, which matches no kind test; any
     * nonzero id with kind bits 0 reads as kind 0.
     */
    public static int kindOf(int value) {
        if (value == 0) {
            return -1;
        }
        return (value & 0xff);
    }

    /**
     * Sets the changed flag in the row's state word, not in the id, and zeroes the row's offsets;
     * it returns id unchanged so calls can be chained as spawnUnit does.
     */
    public final int setFlagAt(int id, boolean flag) {
        unitStates[getRow(id)] = (unitStates[getRow(id)] & ~0x100) | (flag ? 1 << 8 & 0x100 : 0);
        setOffsetXAt(id, 0);
        setOffsetYAt(id, 0);
        return id;
    }

    public static boolean hasFlagAt(int id) {
        return 1 == (unitStates[getRow(id)] & 0x100) >> 8;
    }

    /**
     * The flag and offset reset happen only on a real change, so setting the same state again
     * keeps the offsets. Only the low 8 bits are kept: 260 is stored as 4.
     */
    public final int setStateAt(int id, int state) {
        if (getStateAt(id) != state) {
            setFlagAt(id, true);
        }
        unitStates[getRow(id)] = (unitStates[getRow(id)] & ~0xff) | (state & 0xff);
        return id;
    }

    public static int getStateAt(int id) {
        return (unitStates[getRow(id)] & 0xff);
    }

    /**
     * Resource goes in the upper 16 bits of the row word. getAnimResAt shifts arithmetically, so
     * values above 32767 read back negative; every value spawnUnit stores is below that.
     */
    private static int setAnimResAt(int id, int res) {
        unitStates[getRow(id)] = (unitStates[getRow(id)] & ~0xffff0000) | (res << 16 & 0xffff0000);
        return id;
    }

    public static int getAnimResAt(int id) {
        return (unitStates[getRow(id)] & 0xffff0000) >> 16;
    }

    /**
     * Returns id unchanged so it can be chained in spawnUnit and canReach.
     */
    public static int setOffsetXAt(int id, int data) {
        unitOffsetX[getRow(id)] = data;
        return id;
    }

    public static int getOffsetXAt(int id) {
        return unitOffsetX[getRow(id)];
    }

    public static int setOffsetYAt(int id, int aux) {
        unitOffsetY[getRow(id)] = aux;
        return id;
    }

    public static int getOffsetYAt(int id) {
        return unitOffsetY[getRow(id)];
    }

    // True when the unit cannot move in dir onto (x, y): outside the map, a blocking tile or a blocking unit.
    public final boolean isBlocked(int unit, int dir, int x, int y) {
        // Coordinates are half-tile units, since tileGrid is indexed with x >> 1, and a unit
        // covers x..x+1 and y..y+1. The bounds keep x in 1 to 2*mapCols-2, so x-1 and x+1 index
        // the grids safely; with mapCols 10, x runs from 1 to 18.
        if (x <= 0 || x >= 2 * PuzzleGame.mapCols - 1 || y <= 0 || y >= 2 * PuzzleGame.mapRows - 1) {
            return true;
        } else {
            // Each direction checks the two tiles under the leading edge and six neighbouring
            // cells for a blocking unit; any single hit blocks.
            switch (dir) {

                // Dir 0 moves toward smaller y: it checks tiles of row y>>1 at columns x>>1 and
                // (x+1)>>1, and cells of rows y and y-1 across x-1..x+1. With x=3 the tile columns
                // are 1 and 2.
                case 0:
                    if (!isTileBlocked(unit, PuzzleGame.tileGrid[x >> 1][y >> 1])
                            && !isTileBlocked(unit, PuzzleGame.tileGrid[x + 1 >> 1][y >> 1])
                            && !hasUnitAt(unit, dir, x, y)
                            && !hasUnitAt(unit, dir, x + 1, y)
                            && !hasUnitAt(unit, dir, x - 1, y)
                            && !hasUnitAt(unit, dir, x, y - 1)
                            && !hasUnitAt(unit, dir, x + 1, y - 1)
                            && !hasUnitAt(unit, dir, x - 1, y - 1)) {
                        return false;
                    } else {
                        return true;
                    }

                // Dir 1 moves toward larger y: it checks tiles of row (y+1)>>1, and cells of rows
                // y and y+1.
                case 1:
                    if (!isTileBlocked(unit, PuzzleGame.tileGrid[x >> 1][y + 1 >> 1])
                            && !isTileBlocked(unit, PuzzleGame.tileGrid[x + 1 >> 1][y + 1 >> 1])
                            && !hasUnitAt(unit, dir, x, y)
                            && !hasUnitAt(unit, dir, x + 1, y)
                            && !hasUnitAt(unit, dir, x - 1, y)
                            && !hasUnitAt(unit, dir, x, y + 1)
                            && !hasUnitAt(unit, dir, x + 1, y + 1)
                            && !hasUnitAt(unit, dir, x - 1, y + 1)) {
                        return false;
                    } else {
                        return true;
                    }

                // Dir 2 moves toward larger x: it checks tiles of column (x+1)>>1 in rows y and
                // y+1, and cells of columns x and x+1 across y-1..y+1.
                case 2:
                    if (!isTileBlocked(unit, PuzzleGame.tileGrid[x + 1 >> 1][y >> 1])
                            && !isTileBlocked(unit, PuzzleGame.tileGrid[x + 1 >> 1][y + 1 >> 1])
                            && !hasUnitAt(unit, dir, x, y - 1)
                            && !hasUnitAt(unit, dir, x, y)
                            && !hasUnitAt(unit, dir, x, y + 1)
                            && !hasUnitAt(unit, dir, x + 1, y - 1)
                            && !hasUnitAt(unit, dir, x + 1, y)
                            && !hasUnitAt(unit, dir, x + 1, y + 1)) {
                        return false;
                    } else {
                        return true;
                    }

                // Dir 3 moves toward smaller x: it checks tiles of column x>>1, and cells of
                // columns x and x-1.
                case 3:
                    if (!isTileBlocked(unit, PuzzleGame.tileGrid[x >> 1][y >> 1])
                            && !isTileBlocked(unit, PuzzleGame.tileGrid[x >> 1][y + 1 >> 1])
                            && !hasUnitAt(unit, dir, x, y)
                            && !hasUnitAt(unit, dir, x, y + 1)
                            && !hasUnitAt(unit, dir, x, y - 1)
                            && !hasUnitAt(unit, dir, x - 1, y)
                            && !hasUnitAt(unit, dir, x - 1, y + 1)
                            && !hasUnitAt(unit, dir, x - 1, y - 1)) {
                        return false;
                    } else {
                        return true;
                    }
            }
            // Any other dir, such as 4, counts as unblocked once the position is inside the
            // bounds.
            return false;
        }
    }

    /**
     * An objectGrid cell holds 0, a single id, or -999 when it is shared. 0 and single ids go
     * straight to canStep; 0 has kind -1 and so blocks nothing.
     */
    private boolean hasUnitAt(int unit, int dir, int col, int y) {
        if (PuzzleGame.objectGrid[col][y] != -999) {
            return canStep(unit, PuzzleGame.objectGrid[col][y], dir);
        }
        // Shared cell: every unit whose column and layer equal the cell is tested, and the first
        // one that blocks decides.
        for (int id = 0; id < unitCount; id++) {
            if (getCol(unitIds[id]) == col && getLayer(unitIds[id]) == y && canStep(unit, unitIds[id], dir)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the low two bits as a direction, so facing states also work: state 5 (1 plus 4) gives
     * 0. The pairs are 0 and 1, and 2 and 3.
     */
    private static int oppositeDir(int init) {
        if ((init & 3) == 0) {
            return 1;
        }
        if ((init & 3) == 1) {
            return 0;
        }
        if ((init & 3) == 2) {
            return 3;
        }
        return 2;
    }

    /**
     * Tests the unit at its own current cell, not at a target.
     */
    private boolean isFree(int id, int dir) {
        if (isBlocked(id, dir, getCol(id), getLayer(id))) {
            return false;
        }
        return true;
    }

    // True when unit id is blocked by unit id2 while moving in dir.
    public final boolean canStep(int id, int id2, int dir) {
        // id2 can be 0 for an empty cell, giving kind2 -1.
        int kind1 = kindOf(id);
        int kind2 = kindOf(id2);
        // Four rule sets: kinds 1, 3 and 16; kind 19, which nothing blocks; kinds 20 and 21; and
        // all other kinds.
        switch (kind1) {
            case 1:
            case 3:
            case 16:
                // A kind-16 unit is not blocked by PuzzleGame.pushedUnit while playerAnim is 12-15
                // and the two are at Manhattan distance 0 or 1; for example, player at (4,6) and
                // pushed unit at (5,6).
                if (kind1 == 16 && id2 == PuzzleGame.pushedUnit && PuzzleGame.playerAnim >= 12 && PuzzleGame.playerAnim <= 15 && Math.abs(getCol(id2) - getCol(id)) + Math.abs(getLayer(id2) - getLayer(id)) < 2) {
                    return false;
                }
                // Checked before any kind test, so a unit in state 18 never blocks these three
                // kinds.
                if (getStateAt(id2) == 18) {
                    return false;
                }
                if (kind2 == 17 || kind2 == 26 || kind2 == 22 || kind2 == 23 || kind2 == 24) {
                    return true;
                }
                if (kind2 == 16) {
                    return true;
                }
                if (kind2 == 28) {
                    return true;
                }
                // Kinds 8, 9 and 10 block only kinds 1 and 3, so a kind-16 unit can enter them and
                // resolveCollision handles the contact.
                if (kind2 == 9 && (kind1 == 1 || kind1 == 3)) {
                    return true;
                }
                if (kind2 == 10 && (kind1 == 1 || kind1 == 3)) {
                    return true;
                }
                if (kind2 == 8 && (kind1 == 1 || kind1 == 3)) {
                    return true;
                }
                if (kind2 == 25 || kind2 == 27) {
                    return true;
                }
                // && binds before ||, so there are two separate cases. Before chestTaken, kind 5
                // blocks unless its state is 2, 12 or 14. After it, kind 5 blocks only kinds 1 and
                // 3, and only outside states 3, 13 and 15, so kind 16 can reach it.
                if (kind2 == 5 && (!PuzzleGame.chestTaken && getStateAt(id2) != 2 && getStateAt(id2) != 12 && getStateAt(id2) != 14
                        || PuzzleGame.chestTaken && (kind1 == 1 || kind1 == 3) && getStateAt(id2) != 3 && getStateAt(id2) != 13 && getStateAt(id2) != 15)) {
                    return true;
                }
                if (kind2 == 3) {
                    return true;
                }
                // Kind 1 blocks unless its state is 17.
                if (kind2 == 1 && getStateAt(id2) != 17) {
                    return true;
                }
                // Kind 0 blocks only kind 16, and only when dir is the opposite of its state's
                // direction: a kind-0 unit in state 0 blocks a player moving in dir 1.
                if (kind2 == 0) {
                    if (kind1 == 16 && oppositeDir(getStateAt(id2)) == dir) {
                        return true;
                    }
                    return false;
                }
                return false;

            case 19:
                return false;

            // Kind 16 is not in this list, so kinds 20 and 21 can move onto the player, and
            // resolveCollision then catches.
            case 20:
            case 21:
                if (kind2 == 17 || kind2 == 26 || kind2 == 22 || kind2 == 23 || kind2 == 24 || kind2 == 8) {
                    return true;
                }
                if (kind2 == 25) {
                    return true;
                }
                if (kind2 == 10) {
                    return true;
                }
                if (kind2 == 9) {
                    return true;
                }
                if (kind2 == 5 && getStateAt(id2) != 2 && getStateAt(id2) != 12 && getStateAt(id2) != 14) {
                    return true;
                }
                if (kind2 == 3) {
                    return true;
                }
                if (kind2 == 1) {
                    return true;
                }
                return false;

            default:
                if (kind2 == 17 || kind2 == 26 || kind2 == 22 || kind2 == 23 || kind2 == 24 || kind2 == 8) {
                    return true;
                }
                if (kind2 == 25) {
                    return true;
                }
                // A kind-24 unit is blocked by kind 16 only when that unit could itself move in
                // dir from its own cell and sits on a different layer.
                if (kind2 == 16 && kind1 == 24 && isFree(id2, dir) && Math.abs(getLayer(id) - getLayer(id2)) > 0) {
                    return true;
                }
                if (kind2 == 16 && kind1 == 25) {
                    return true;
                }
                if (kind2 == 10) {
                    return true;
                }
                if (kind2 == 9) {
                    return true;
                }
                if (kind2 == 27) {
                    return true;
                }
                // Kind 5 blocks every kind here unless its state is one of 2, 3, 12, 13, 14 or 15.
                if (kind2 == 5 && (getStateAt(id2) != 2 && getStateAt(id2) != 3 && getStateAt(id2) != 12 && getStateAt(id2) != 13 && getStateAt(id2) != 14 && getStateAt(id2) != 15)) {
                    return true;
                }
                if (kind2 == 28) {
                    return true;
                }
                if (kind2 == 3) {
                    return true;
                }
                if (kind2 == 1) {
                    return true;
                }
                return false;
        }
    }

    /**
     * Tile codes 0-6 have rules; any other code blocks. The state comes from the moving unit's
     * row.
     */
    private boolean isTileBlocked(int id, int tile) {
        int kind = kindOf(id);
        int state = getStateAt(id);
        switch (tile) {
            // Tiles 0 and 2 block only kind 1 in states 8-11.
            case 0:
                if (kind == 1 && (state == 8 || state == 9 || state == 11 || state == 10)) {
                    return true;
                } else {
                    return false;
                }
            // Tile 1 blocks only kinds 22, 23, 24, 25 and 28.
            case 1:
                if (kind == 22 || kind == 23 || kind == 24 || kind == 25 || kind == 28) {
                    return true;
                } else {
                    return false;
                }
            case 2:
                if (kind == 1 && (state == 8 || state == 9 || state == 11 || state == 10)) {
                    return true;
                } else {
                    return false;
                }
            // Taken together, tile 3 blocks every unit except kinds 1, 19, 20 and 21 and units in
            // state 12; kind 24 is blocked even in state 12.
            case 3:
                if (kind != 19 && kind != 20 && kind != 21 && state != 12 && kind != 1
                        && (state != 8 && state != 9 && state != 11 && state != 10 || kind != 1) || kind == 24) {
                    return true;
                } else {
                    return false;
                }
            // Tile 4 lets through kinds 19, 20 and 21, and units other than kind 1 that are in
            // state 12.
            case 4:
                if (kind == 19 || kind == 20 || kind == 21 || state == 12 && kind != 1) {
                    return false;
                }
                return true;
            // Tile 5 lets through only kinds 20 and 21, and tile 6 blocks every unit.
            case 5:
                if (kind == 20 || kind == 21) {
                    return false;
                }
                return true;
            case 6:
                return true;
            default:
                break;
        }
        return true;
    }

    /**
     * Decides the id's bit-8 flag at spawn time.
     */
    private static boolean isSpecialKind(int kind) {
        if (kind == 1 || kind == 3 || kind == 4 || kind == 17) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 when no unit uses the row, which kindOf reads as empty.
     */
    public static int findIdByRow(int row) {
        for (int i = 0; i < unitCount; i++) {
            if (getRow(unitIds[i]) == row) {
                return unitIds[i];
            }
        }
        return 0;
    }

    /**
     * Returns a slot index into unitIds, or 0 when none matches, the same value as a match in slot
     * 0.
     */
    public static int findIndexByRow(int row) {
        for (int i = 0; i < unitCount; i++) {
            if (getRow(unitIds[i]) == row) {
                return i;
            }
        }
        return 0;
    }

    /**
     * First slot holding the kind, or 0 when there is none; resolveCollision uses it to find the
     * kind-8 and kind-5 units.
     */
    public static int findIndexByKind(int kind) {
        for (int i = 0; i < unitCount; i++) {
            if (kindOf(unitIds[i]) == kind) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Only queues; the units stay on the board and in objectGrid until flushPending.
     */
    public final void removeAt(int col, int layer) {
        for (int i = 0; i < unitCount; i++) {
            if (getCol(unitIds[i]) == col && getLayer(unitIds[i]) == layer) {
                addPending(unitIds[i]);
            }
        }
    }

    /**
     * Exact cell match on kind 17, scanning every live unit.
     */
    public static boolean hasRockAt(int col, int layer) {
        for (int i = 0; i < unitCount; i++) {
            if (kindOf(unitIds[i]) == 17 && getCol(unitIds[i]) == col && getLayer(unitIds[i]) == layer) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact cell match on kind 0, scanning every live unit.
     */
    public static boolean hasArrowAt(int col, int layer) {
        for (int i = 0; i < unitCount; i++) {
            if (kindOf(unitIds[i]) == 0 && getCol(unitIds[i]) == col && getLayer(unitIds[i]) == layer) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the id from 0; setRow comes before setStateAt and the offset setters because those
     * index per-row arrays by getRow(id). setStateAt compares with whatever state the row last
     * held, so the changed flag is set only if it differs.
     */
    private int spawnUnit(int col, int layer, int row, boolean flag, int kind, int state) {
        int id = setOffsetYAt(setOffsetXAt(setStateAt(setKind(setFlag(setRow(setLayer(setCol(0, col), layer), row), flag), kind), state), 0), 0);
        // -999 means "no rectangle recorded" for the fresh row.
        drawnX[row] = -999;
        drawnY[row] = -999;
        drawnW[row] = -999;
        drawnH[row] = -999;
        prevX[row] = -999;
        prevY[row] = -999;
        prevW[row] = -999;
        prevH[row] = -999;
        slotDirty[row] = true;
        // Animation resource per kind: kinds 19 and 21 share one value, and so do 27 and 28.
        switch (kind) {
            case 0:
                setAnimResAt(id, 6144);
                break;
            case 1:
                setAnimResAt(id, 6145);
                break;
            case 2:
                setAnimResAt(id, 6147);
                // Kind 2 also rewrites the tile under it to code 0, which blocks only kind 1 in
                // states 8-11.
                PuzzleGame.tileGrid[col >> 1][layer >> 1] = 0;
                break;
            case 3:
                setAnimResAt(id, 6148);
                break;
            case 5:
                setAnimResAt(id, 6150);
                break;
            case 6:
                setAnimResAt(id, 6151);
                break;
            case 8:
                setAnimResAt(id, 6152);
                break;
            case 9:
                setAnimResAt(id, 6153);
                break;
            case 10:
                setAnimResAt(id, 6156);
                break;
            case 16:
                setAnimResAt(id, 6158);
                break;
            case 17:
                setAnimResAt(id, 6160);
                break;
            case 19:
            case 21:
                setAnimResAt(id, 6159);
                break;
            case 20:
                setAnimResAt(id, 1024);
                break;
            case 22:
                setAnimResAt(id, 6157);
                break;
            case 23:
                setAnimResAt(id, 6146);
                break;
            case 24:
                setAnimResAt(id, 6155);
                break;
            case 25:
                setAnimResAt(id, 6149);
                break;
            case 26:
                setAnimResAt(id, 6154);
                break;
            case 27:
            case 28:
                setAnimResAt(id, 6161);
                break;
        }
        return id;
    }

    // Stores the single unit on a cell, or -999 when several units share it.
    private static void updateTileIndex(int col, int layer) {
        // Starts from 0 so a cell left with no units reads empty. With two units on it, the first
        // id is stored, the second turns the cell to -999, and the scan stops.
        PuzzleGame.objectGrid[col][layer] = 0;
        for (int id = 0; id < unitCount; id++) {
            if (getCol(unitIds[id]) == col && getLayer(unitIds[id]) == layer) {
                if (PuzzleGame.objectGrid[col][layer] != 0) {
                    PuzzleGame.objectGrid[col][layer] = -999;
                    return;
                } else {
                    PuzzleGame.objectGrid[col][layer] = unitIds[id];
                }
            }
        }
    }

    /**
     * slot is the unit's index in unitIds, not its row; the two can differ once sortUnits has run.
     * id still carries the old coordinates on entry.
     */
    public final void moveUnit(int id, int dir, int xTarget, int yTarget, int slot) {
        int oldX = getCol(id);
        int oldY = getLayer(id);
        int kind = kindOf(id);
        int state = getStateAt(id);
        // Both coordinates even means the unit is aligned to a tile: (6,4) is aligned, (7,4) is
        // not.
        if (kind == 3 && (xTarget & 1) == 0 && (yTarget & 1) == 0) {
            setStateAt(id, 4);
            if (PuzzleGame.currentTrack == 11) {
                PuzzleGame.stopSound(PuzzleGame.sfxChannel);
            }
        }
        // Kind 1 enters state 12 on alignment, and the sound stops if track 7 is playing.
        if (kind == 1) {
            if ((xTarget & 1) == 0 && (yTarget & 1) == 0) {
                setStateAt(id, 12);
                if (PuzzleGame.currentTrack == 7) {
                    PuzzleGame.stopSound(PuzzleGame.sfxChannel);
                }
            }
        } else if (kind != 24 && state > 12 && state <= 16 && (xTarget & 1) == 0 && (yTarget & 1) == 0) {
            setStateAt(id, 12);
        }
        if (!isBlocked(id, dir, xTarget, yTarget)) {
            // With a single occupant the old cell is simply cleared. Otherwise the new id is
            // written to the slot before updateTileIndex, so the rescan sees this unit at its new
            // cell and keeps only the others on the old one.
            if (PuzzleGame.objectGrid[oldX][oldY] != -999) {
                PuzzleGame.objectGrid[oldX][oldY] = 0;
                id = setLayer(setCol(id, xTarget), yTarget);
            } else {
                id = setLayer(setCol(id, xTarget), yTarget);
                unitIds[slot] = id;
                updateTileIndex(oldX, oldY);
            }
            // Contact is resolved before the target cell is rewritten; an occupant of -999 makes
            // resolveCollision check each unit there.
            if (PuzzleGame.objectGrid[xTarget][yTarget] != 0) {
                resolveCollision(id, PuzzleGame.objectGrid[xTarget][yTarget]);
            }
            // Units queued for removal during the collision still count here, so the cell becomes
            // -999 when anything else remains on it.
            if (PuzzleGame.objectGrid[xTarget][yTarget] == 0) {
                PuzzleGame.objectGrid[xTarget][yTarget] = id;
            } else {
                PuzzleGame.objectGrid[xTarget][yTarget] = -999;
            }
            unitIds[slot] = id;
            if (kind == 16) {
                PuzzleGame.playerX = xTarget;
                PuzzleGame.playerY = yTarget;
            }
            // Kinds 24 and 28 update after every step; others update only when aligned on the axis
            // of motion. For example, dir 0 with yTarget 6 updates, and yTarget 7 does not.
            if (kind == 28 || kind == 24 || ((yTarget & 1) == 0 && (dir == 0 || dir == 1)) || ((xTarget & 1) == 0 && (dir == 3 || dir == 2))) {
                updateUnit(id, dir, xTarget, yTarget);
            }
        } else if (kind == 16) {
            PuzzleGame.playerBusy = false;
            if (PuzzleGame.playerAnim == 35) {
                setStateAt(id, 1);
                PuzzleGame.playerAnim = 1;
            }
            if (PuzzleGame.playerAnim == 34) {
                setStateAt(id, 0);
                PuzzleGame.playerAnim = 0;
            }
            unitIds[slot] = id;
            PuzzleGame.playerX = xTarget;
            PuzzleGame.playerY = yTarget;
        } else if (kind == 3) {
            setStateAt(id, 4);
            if (PuzzleGame.currentTrack == 11) {
                PuzzleGame.stopSound(PuzzleGame.sfxChannel);
            }
        } else {
            // A blocked kind-19 or kind-20 unit is queued for removal.
            if (kind == 19 || kind == 20) {
                addPending(id);
            }
        }
        // Uses the state read before the move, so it applies whether or not the move happened.
        if ((kind == 25 || kind == 22 || kind == 23 || kind == 26) && state >= 13 && state <= 16) {
            setStateAt(id, 12);
        }
        // Runs whether or not the move happened. When aligned, both corners fall in one tile:
        // (4,6) checks tile (2,3) twice, while (5,6) checks (2,3) and (3,3). Both corners must be
        // code 3 or 4.
        if (kind == 1 && (PuzzleGame.tileGrid[xTarget >> 1][yTarget >> 1] == 3 || PuzzleGame.tileGrid[xTarget >> 1][yTarget >> 1] == 4) && (PuzzleGame.tileGrid[xTarget + 1 >> 1][yTarget + 1 >> 1] == 3 || PuzzleGame.tileGrid[xTarget + 1 >> 1][yTarget + 1 >> 1] == 4)) {
            setStateAt(id, 18);
            PuzzleGame.tileGrid[xTarget >> 1][yTarget >> 1] = 1;
        }
    }

    /**
     * Per-kind update at a tile-aligned moment; a dir of 4 is turned into a facing by the kind-23
     * branch and by chooseEnemyMove.
     */
    public final void updateUnit(int id, int dir, int xTarget, int yTarget) {
        // Units in state 18 are queued once their animation stops, except kind 1, which stays.
        if (getStateAt(id) == 18) {
            if (!PuzzleGame.isAnimating(id) && kindOf(id) != 1) {
                addPending(id);
            }
            return;
        }
        // Kinds 24, 27 and 28 use states 13-16 for their own moves, so only other kinds fall back
        // to 12 here, and only after the animation ends.
        if (kindOf(id) != 28 && kindOf(id) != 27 && kindOf(id) != 24 && getStateAt(id) >= 13 && getStateAt(id) <= 16) {
            if (PuzzleGame.isAnimating(id)) {
                return;
            }
            setStateAt(id, 12);
            return;
        }
        switch (kindOf(id)) {
            case 20:
                // Catches when the player is within one half-tile on both axes, diagonals
                // included.
                if (Math.abs(PuzzleGame.playerX - xTarget) <= 1 && Math.abs(PuzzleGame.playerY - yTarget) <= 1) {
                    addPending(id);
                    PuzzleGame.catchPlayer();
                    return;
                }
                break;
            case 1:
                // State 17 over a code-3 tile becomes 18 and turns the tile into code 1; anywhere
                // else the unit is queued.
                if (getStateAt(id) == 17) {
                    if (PuzzleGame.tileGrid[xTarget >> 1][yTarget >> 1] == 3) {
                        setStateAt(id, 18);
                        PuzzleGame.tileGrid[xTarget >> 1][yTarget >> 1] = 1;
                    } else {
                        addPending(id);
                    }
                }
                // Once not animating, every state from 0 to 16 ends as 12: this test covers 0-14,
                // and the next covers 15 and 16 and returns.
                if (!PuzzleGame.isAnimating(id) && (getStateAt(id) == 13 || getStateAt(id) <= 14)) {
                    id = setStateAt(id, 12);
                }
                if (!PuzzleGame.isAnimating(id) && (getStateAt(id) == 16 || getStateAt(id) <= 15)) {
                    setStateAt(id, 12);
                    return;
                }
                break;
            case 22:
            case 23:
            case 25:
            case 26:
                // Waits while a state-12 animation is still running.
                if (getStateAt(id) == 12 && PuzzleGame.isAnimating(id)) {
                    return;
                }
                // State 17 becomes 18 when its animation ends.
                if (getStateAt(id) == 17) {
                    if (!PuzzleGame.isAnimating(id)) {
                        setStateAt(id, 18);
                    }
                    return;
                }
                // Before every heart is taken, kind 23 idles in state 4+dir, with a dir of 4
                // counted as 0.
                if (!PuzzleGame.allHeartsTaken && kindOf(id) == 23) {
                    if (dir == 4) {
                        dir = 0;
                    }
                    setStateAt(id, 4 + dir);
                    return;
                }
                if (kindOf(id) == 26) {
                    chooseShooterMove(id, dir, xTarget, yTarget);
                    return;
                } else if (!(kindOf(id) == 25 && getStateAt(id) >= 8 && getStateAt(id) <= 11)
                        && getStateAt(id) != 18 && !(getStateAt(id) >= 13 && getStateAt(id) <= 16)) {
                    // All remaining cases of these kinds choose a move, except kind 25 in states
                    // 8-11 and units in states 18 or 13-16.
                    chooseEnemyMove(id, dir, xTarget, yTarget);
                    return;
                }
                break;
            case 27:
            case 28:
                chooseGazerMove(id, dir, xTarget, yTarget);
                return;
            case 24:
                chooseGuardMove(id, dir, xTarget, yTarget);
                break;
        }
    }

    /**
     * Vertical moves need three half-tiles of clearance ahead, sideways moves only one.
     */
    private void chooseGuardMove(int id, int dir, int xTarget, int yTarget) {
        boolean playerAbove = PuzzleGame.playerY - yTarget < 0;
        boolean playerBelow = PuzzleGame.playerY - yTarget > 0;
        boolean canUp = !isBlocked(id, 0, xTarget, yTarget - 2) && !isBlocked(id, 0, xTarget, yTarget - 1) && !isBlocked(id, 0, xTarget, yTarget - 3);
        boolean canDown = !isBlocked(id, 1, xTarget, yTarget + 2) && !isBlocked(id, 1, xTarget, yTarget + 3) && !isBlocked(id, 1, xTarget, yTarget + 1);
        boolean canRight = !isBlocked(id, 2, xTarget + 1, yTarget);
        boolean canLeft = !isBlocked(id, 3, xTarget - 1, yTarget);
        // States of 12 and up are shifted down by one, so 13-16 map to 12-15, and the next line
        // takes the value mod 4. For example, state 14 becomes 13 and then 1, and state 6 becomes
        // 2.
        int facing = getStateAt(id) >= 12 ? getStateAt(id) - 1 : getStateAt(id);
        facing -= facing >> 2 << 2;
        // In the player's column the guard moves toward the player, 13 up or 14 down, or stops
        // facing that way (4 or 5). A player on the same cell gives 5. guardGoingDown records the
        // vertical direction.
        if (PuzzleGame.playerX - xTarget == 0) {
            if (playerAbove && canUp) {
                setStateAt(id, 13);
                PuzzleGame.guardGoingDown = false;
            } else {
                if (playerAbove) {
                    setStateAt(id, 4);
                    PuzzleGame.guardGoingDown = false;
                } else {
                    if (playerBelow && canDown) {
                        setStateAt(id, 14);
                        PuzzleGame.guardGoingDown = true;
                    } else {
                        setStateAt(id, 5);
                        PuzzleGame.guardGoingDown = true;
                    }
                }
            }
        } else {
            // Within Manhattan distance 3 the guard stops, facing the way it already faces.
            if (Math.abs(PuzzleGame.playerX - xTarget) + Math.abs(PuzzleGame.playerY - yTarget) <= 3) {
                setStateAt(id, 4 + facing);
            } else {
                // It keeps its facing if it can, then tries fixed fallbacks. Facing 0 tries up,
                // right, left, down, else 4.
                if (facing == 0) {
                    if (canUp) {
                        setStateAt(id, 0);
                    } else {
                        if (canRight) {
                            setStateAt(id, 2);
                        } else {
                            if (canLeft) {
                                setStateAt(id, 3);
                            } else {
                                if (canDown) {
                                    setStateAt(id, 1);
                                } else {
                                    setStateAt(id, 4);
                                }
                            }
                        }
                    }
                } else {
                    // Facing 1 tries down, left, right, up, else 5.
                    if (facing == 1) {
                        if (canDown) {
                            setStateAt(id, 1);
                        } else {
                            if (canLeft) {
                                setStateAt(id, 3);
                            } else {
                                if (canRight) {
                                    setStateAt(id, 2);
                                } else {
                                    if (canUp) {
                                        setStateAt(id, 0);
                                    } else {
                                        setStateAt(id, 5);
                                    }
                                }
                            }
                        }
                    } else {
                        // Facing 2 tries right, down, up, left, else 6.
                        if (facing == 2) {
                            if (canRight) {
                                setStateAt(id, 2);
                            } else {
                                if (canDown) {
                                    setStateAt(id, 1);
                                } else {
                                    if (canUp) {
                                        setStateAt(id, 0);
                                    } else {
                                        if (canLeft) {
                                            setStateAt(id, 3);
                                        } else {
                                            setStateAt(id, 6);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Facing 3 tries left, up, down, right, else 7.
                            if (canLeft) {
                                setStateAt(id, 3);
                            } else {
                                if (canUp) {
                                    setStateAt(id, 0);
                                } else {
                                    if (canDown) {
                                        setStateAt(id, 1);
                                    } else {
                                        if (canRight) {
                                            setStateAt(id, 2);
                                        } else {
                                            setStateAt(id, 7);
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    private void chooseGazerMove(int id, int dir, int xTarget, int yTarget) {
        // States 8-11 return to the idle states 4-7 on the next update.
        if (getStateAt(id) >= 8 && getStateAt(id) <= 11) {
            setStateAt(id, getStateAt(id) - 4);
            return;
        }
        // Looks in the order up, down, right, left; the first clear line sets state 8+dir and
        // catches the player.
        if (canReach(0, xTarget, yTarget)) {
            setStateAt(id, 8);
            PuzzleGame.catchPlayer();
            return;
        }
        if (canReach(1, xTarget, yTarget)) {
            setStateAt(id, 9);
            PuzzleGame.catchPlayer();
            return;
        }
        if (canReach(2, xTarget, yTarget)) {
            setStateAt(id, 10);
            PuzzleGame.catchPlayer();
            return;
        }
        if (canReach(3, xTarget, yTarget)) {
            setStateAt(id, 11);
            PuzzleGame.catchPlayer();
            return;
        }
        // Kind 28 keeps dir while it can, otherwise reverses; a dir outside 0-3 leaves the state
        // as it is.
        if (kindOf(id) == 28) {
            boolean canUp = !isBlocked(id, 0, xTarget, yTarget - 1);
            boolean canDown = !isBlocked(id, 1, xTarget, yTarget + 1);
            boolean canRight = !isBlocked(id, 2, xTarget + 1, yTarget);
            boolean canLeft = !isBlocked(id, 3, xTarget - 1, yTarget);
            switch (dir) {
                case 0:
                    if (canUp) {
                        setStateAt(id, 0);
                    } else {
                        setStateAt(id, 1);
                    }
                    return;
                case 1:
                    if (canDown) {
                        setStateAt(id, 1);
                    } else {
                        setStateAt(id, 0);
                    }
                    return;
                case 2:
                    if (canRight) {
                        setStateAt(id, 2);
                    } else {
                        setStateAt(id, 3);
                    }
                    return;
                case 3:
                    if (canLeft) {
                        setStateAt(id, 3);
                    } else {
                        setStateAt(id, 2);
                    }
                    return;
            }
        } else if (kindOf(id) == 27) {
            // Kind 27 turns 13 or 14 when within one column of the player, otherwise 15 or 16 when
            // within one row; with neither, the state is left as it is.
            boolean playerAbove = PuzzleGame.playerY - yTarget < 0;
            boolean playerRight = PuzzleGame.playerX - xTarget > 0;
            if (Math.abs(PuzzleGame.playerX - xTarget) <= 1) {
                if (playerAbove) {
                    setStateAt(id, 13);
                    return;
                } else {
                    setStateAt(id, 14);
                    return;
                }
            } else if (Math.abs(PuzzleGame.playerY - yTarget) <= 1) {
                if (playerRight) {
                    setStateAt(id, 15);
                    return;
                } else {
                    setStateAt(id, 16);
                    return;
                }
            }
        }
    }

    // True when the path from (xTarget, yTarget) to the player in dir is clear.
    private boolean canReach(int dir, int xTarget, int yTarget) {
        // Probe id of kind 21 in row 0, so isBlocked applies kind 21's rules: tiles of code 3, 4
        // and 5 pass, and canStep's kind-20/21 list decides which units block.
        int target = setOffsetYAt(setOffsetXAt(setKind(setLayer(setCol(0, xTarget), yTarget), 21), 0), 0);
        switch (dir) {
            case 0:
                // Up: the player must be within one column and not below. Each y from yTarget down
                // to playerY+1 is tested: yTarget 10 and playerY 6 tests 10, 9, 8, 7. On the same
                // row the loop is empty and the result is true.
                if (1 < Math.abs(PuzzleGame.playerX - xTarget) || yTarget < PuzzleGame.playerY) {
                    return false;
                }
                for (int i = yTarget; i > PuzzleGame.playerY; i--) {
                    if (isBlocked(target, 0, xTarget, i)) {
                        return false;
                    }
                }
                return true;
            // Down mirrors this: y runs from yTarget to playerY-1.
            case 1:
                if (Math.abs(PuzzleGame.playerX - xTarget) > 1 || yTarget > PuzzleGame.playerY) {
                    return false;
                }
                for (int i = yTarget; i < PuzzleGame.playerY; i++) {
                    if (isBlocked(target, 1, xTarget, i)) {
                        return false;
                    }
                }
                return true;
            // Right: the player must be within one row and not to the left; x runs from xTarget to
            // playerX-1.
            case 2:
                if (1 < Math.abs(PuzzleGame.playerY - yTarget) || xTarget > PuzzleGame.playerX) {
                    return false;
                }
                for (int i = xTarget; i < PuzzleGame.playerX; i++) {
                    if (isBlocked(target, 2, i, yTarget)) {
                        return false;
                    }
                }
                return true;
            // Left: x runs from xTarget down to playerX+1.
            case 3:
                if (Math.abs(PuzzleGame.playerY - yTarget) > 1 || xTarget < PuzzleGame.playerX) {
                    return false;
                }
                for (int i = xTarget; i > PuzzleGame.playerX; i--) {
                    if (isBlocked(target, 3, i, yTarget)) {
                        return false;
                    }
                }
                return true;
        }
        return false;
    }

    /**
     * Facing is the state mod 4, so state 6 faces 2.
     */
    private void chooseShooterMove(int id, int dir, int xTarget, int yTarget) {
        int facing = getStateAt(id) - (getStateAt(id) >> 2 << 2);
        // State 12 is the stunned state set by resolveCollision; when its animation ends the saved
        // lastShooterState comes back.
        if (getStateAt(id) == 12) {
            if (!PuzzleGame.isAnimating(id)) {
                setStateAt(id, lastShooterState);
                return;
            }
        } else if (getStateAt(id) >= 8 && getStateAt(id) <= 11) {
            // Firing states 8-11 return to 0-3 once the animation ends.
            if (!PuzzleGame.isAnimating(id)) {
                setStateAt(id, getStateAt(id) - 8);
                return;
            }
        } else {
            // Before every heart is taken, the shooter idles in state 4+facing.
            if (!PuzzleGame.allHeartsTaken) {
                setStateAt(id, 4 + facing);
                return;
            }
            // Fires only when the player is exactly on its line and in front of it; distance and
            // walls are not checked here. For example, facing 2 with the player further right on
            // the same y gives state 10 and queues a shot.
            switch (facing) {
                case 0:
                    if (PuzzleGame.playerY - yTarget < 0 && PuzzleGame.playerX - xTarget == 0) {
                        setStateAt(id, 8);
                        PuzzleGame.queueEnemyShot(facing, xTarget, yTarget);
                        return;
                    }
                    setStateAt(id, 0);
                    return;
                case 1:
                    if (PuzzleGame.playerY - yTarget > 0 && PuzzleGame.playerX - xTarget == 0) {
                        setStateAt(id, 9);
                        PuzzleGame.queueEnemyShot(facing, xTarget, yTarget);
                        return;
                    }
                    setStateAt(id, 1);
                    return;
                case 2:
                    if (PuzzleGame.playerX - xTarget > 0 && PuzzleGame.playerY - yTarget == 0) {
                        setStateAt(id, 10);
                        PuzzleGame.queueEnemyShot(facing, xTarget, yTarget);
                        return;
                    }
                    setStateAt(id, 2);
                    return;
                case 3:
                    if (PuzzleGame.playerX - xTarget < 0 && PuzzleGame.playerY - yTarget == 0) {
                        setStateAt(id, 11);
                        PuzzleGame.queueEnemyShot(facing, xTarget, yTarget);
                        return;
                    }
                    setStateAt(id, 3);
                    return;
            }
        }
    }

    private void chooseEnemyMove(int id, int dir, int xTarget, int yTarget) {
        boolean playerAbove = PuzzleGame.playerY - yTarget < 0;
        boolean playerRight = PuzzleGame.playerX - xTarget > 0;
        // Each probe looks one half-tile away.
        boolean canUp = !isBlocked(id, 0, xTarget, yTarget - 1);
        boolean canDown = !isBlocked(id, 1, xTarget, yTarget + 1);
        boolean canRight = !isBlocked(id, 2, xTarget + 1, yTarget);
        boolean canLeft = !isBlocked(id, 3, xTarget - 1, yTarget);
        // Kinds 22 and 23 keep attack states 8-11.
        if ((kindOf(id) == 22 || kindOf(id) == 23) && getStateAt(id) >= 8 && getStateAt(id) <= 11) {
            return;
        }
        // 4 is the fallback idle state; each direction below has its own idle 4+dir.
        int newState = 4;
        // A dir of 4 means the current facing: state 6 gives 2.
        if (dir == 4) {
            dir = getStateAt(id) - (getStateAt(id) >> 2 << 2);
        }
        // Kind 22 keeps states 21 (right) and 22 (left) while the way stays clear.
        if (kindOf(id) == 22 && getStateAt(id) == 21 && canRight) {
            newState = 21;
        } else if (kindOf(id) == 22 && getStateAt(id) == 22 && canLeft) {
            newState = 22;
        } else {
            switch (dir) {

                // Up: with the player above it tries up, then right if the player is right, left,
                // right, down, else 4. Otherwise it first steps toward the player sideways, then
                // up, right, left, down.
                case 0:
                    if (playerAbove) {
                        if (canUp) {
                            newState = 0;
                            break;
                        } else if (playerRight && canRight) {
                            if (PuzzleGame.playerY - yTarget == 0 && kindOf(id) == 22) {
                                newState = 21;
                            } else {
                                newState = 2;
                            }
                            break;
                        } else if (canLeft) {
                            if (!playerRight && PuzzleGame.playerY - yTarget == 0 && kindOf(id) == 22) {
                                newState = 22;
                            } else {
                                newState = 3;
                            }
                            break;
                        } else if (canRight) {
                            newState = 2;
                            break;
                        } else if (canDown) {
                            newState = 1;
                            break;
                        }
                        newState = 4;
                    } else {
                        if (playerRight && canRight) {
                            if (PuzzleGame.playerY - yTarget == 0 && kindOf(id) == 22) {
                                newState = 21;
                            } else {
                                newState = 2;
                            }
                            break;
                        } else if (!playerRight && canLeft) {
                            if (PuzzleGame.playerY - yTarget == 0 && kindOf(id) == 22) {
                                newState = 22;
                            } else {
                                newState = 3;
                            }
                            break;
                        } else if (canUp) {
                            newState = 0;
                            break;
                        } else if (canRight) {
                            newState = 2;
                            break;
                        } else if (canLeft) {
                            newState = 3;
                            break;
                        } else if (canDown) {
                            newState = 1;
                            break;
                        }
                        newState = 4;
                    }

                    break;

                // Down is the mirror; "not above" includes the player's own row, and a kind-22
                // unit sideways on that row uses 21 or 22.
                case 1:
                    if (!playerAbove) {
                        if (canDown) {
                            newState = 1;
                            break;
                        } else if (playerRight && canRight) {
                            if (PuzzleGame.playerY - yTarget == 0 && kindOf(id) == 22) {
                                newState = 21;
                            } else {
                                newState = 2;
                            }
                            break;
                        } else if (canLeft) {
                            if (!playerRight && PuzzleGame.playerY - yTarget == 0 && kindOf(id) == 22) {
                                newState = 22;
                            } else {
                                newState = 3;
                            }
                            break;
                        } else if (canRight) {
                            newState = 2;
                            break;
                        } else if (canUp) {
                            newState = 0;
                            break;
                        }
                        newState = 5;
                    } else {
                        if (playerRight && canRight) {
                            if (PuzzleGame.playerY - yTarget == 0 && kindOf(id) == 22) {
                                newState = 21;
                            } else {
                                newState = 2;
                            }
                            break;
                        } else if (!playerRight && canLeft) {
                            if (!playerRight && PuzzleGame.playerY - yTarget == 0 && kindOf(id) == 22) {
                                newState = 22;
                            } else {
                                newState = 3;
                            }
                            break;
                        } else if (canDown) {
                            newState = 1;
                            break;
                        } else if (canRight) {
                            newState = 2;
                            break;
                        } else if (canLeft) {
                            newState = 3;
                            break;
                        } else if (canUp) {
                            newState = 0;
                            break;
                        }
                        newState = 5;
                    }

                    break;

                // Right: with the player to the right it tries right, up if the player is above,
                // down, up, left, else 6. Otherwise it turns vertically toward the player first.
                case 2:
                    if (playerRight) {
                        if (canRight) {
                            newState = 2;
                            break;
                        } else if (playerAbove && canUp) {
                            newState = 0;
                            break;
                        } else if (canDown) {
                            newState = 1;
                            break;
                        } else if (canUp) {
                            newState = 0;
                            break;
                        } else if (canLeft) {
                            newState = 3;
                            break;
                        }
                        newState = 6;
                    } else {
                        if (playerAbove && canUp) {
                            newState = 0;
                            break;
                        } else if (!playerAbove && canDown) {
                            newState = 1;
                            break;
                        } else if (canRight) {
                            newState = 2;
                            break;
                        } else if (canDown) {
                            newState = 1;
                            break;
                        } else if (canUp) {
                            newState = 0;
                            break;
                        } else if (canLeft) {
                            newState = 3;
                            break;
                        }
                        newState = 6;
                    }

                    break;

                // Left mirrors the right case, with stop state 7.
                case 3:
                    if (!playerRight) {
                        if (canLeft) {
                            newState = 3;
                            break;
                        } else if (playerAbove && canUp) {
                            newState = 0;
                            break;
                        } else if (canDown) {
                            newState = 1;
                            break;
                        } else if (canUp) {
                            newState = 0;
                            break;
                        } else if (canRight) {
                            newState = 2;
                            break;
                        }
                        newState = 7;
                    } else {
                        if (playerAbove && canUp) {
                            newState = 0;
                            break;
                        } else if (!playerAbove && canDown) {
                            newState = 1;
                            break;
                        } else if (canLeft) {
                            newState = 3;
                            break;
                        } else if (canDown) {
                            newState = 1;
                            break;
                        } else if (canUp) {
                            newState = 0;
                            break;
                        } else if (canRight) {
                            newState = 2;
                            break;
                        }
                        newState = 7;
                    }

                    break;

            }
        }
        // Near kind 25 (distance 2 or less) attacks along the longer axis, ties going vertical: dx
        // -2, dy 0 gives 11; dx 1, dy 1 gives 9.
        if (kindOf(id) == 25 && Math.abs(PuzzleGame.playerX - xTarget) + Math.abs(PuzzleGame.playerY - yTarget) <= 2) {
            if (Math.abs(PuzzleGame.playerY - yTarget) < Math.abs(PuzzleGame.playerX - xTarget) && PuzzleGame.playerX - xTarget > 0) {
                newState = 10;
            } else {
                if (Math.abs(PuzzleGame.playerY - yTarget) < Math.abs(PuzzleGame.playerX - xTarget)) {
                    newState = 11;
                } else {
                    if (PuzzleGame.playerY - yTarget > 0) {
                        newState = 9;
                    } else {
                        newState = 8;
                    }
                }
            }
        }
        // Kinds 22 and 23 next to the player (distance 1 or less) attack in state 8+dir, using dir
        // after any dir-4 replacement.
        if ((kindOf(id) == 22 || kindOf(id) == 23) && Math.abs(PuzzleGame.playerX - xTarget) + Math.abs(PuzzleGame.playerY - yTarget) <= 1) {
            newState = 8 + dir;
        }
        // setStateAt flags the row only if newState differs.
        setStateAt(id, newState);
    }

    /**
     * Turns idle kind-23 states 4-7 back into 0-3; resolveCollision calls it when the last heart
     * is taken, if hasSleepers is set.
     */
    private void wakeSleepers() {
        for (int i = 0; i < unitCount; i++) {
            if (kindOf(unitIds[i]) == 23 && getStateAt(unitIds[i]) >= 4 && getStateAt(unitIds[i]) <= 7) {
                setStateAt(unitIds[i], getStateAt(unitIds[i]) - 4);
            }
        }
    }

    private void resolveCollision(int unit1, int unit2) {
        // Queued units are matched by row, so a unit already queued for removal takes part in no
        // further collisions.
        if (resolved || isQueuedForRemoval(unit1) || isQueuedForRemoval(unit2)) {
            return;
        }
        int kind1 = kindOf(unit1);
        int kind2 = kindOf(unit2);
        // -999 means the cell is shared: unit1 is resolved against each other unit on its own
        // cell, and each call stops once resolved is set.
        if (unit2 == -999) {
            int xRef = getCol(unit1);
            int yRef = getLayer(unit1);
            for (int k = 0; k < unitCount; k++) {
                if (getCol(unitIds[k]) == xRef && getLayer(unitIds[k]) == yRef && unitIds[k] != unit1) {
                    resolveCollision(unit1, unitIds[k]);
                }
            }
            return;
        }
        switch (kind1) {
            case 20:
            case 21:
                // Kinds 20 and 21 remove themselves on hitting the player, after catching, or on
                // hitting any listed kind; other kinds leave the switch without the swapped retry.
                if (kind2 == 16) {
                    PuzzleGame.catchPlayer();
                    addPending(unit1);
                    resolved = true;
                    return;
                } else {
                    if (kind2 == 17 || kind2 == 3 || kind2 == 1 || kind2 == 10 || kind2 == 9 || kind2 == 27 || kind2 == 23 || kind2 == 22 || kind2 == 25 || kind2 == 26 || kind2 == 28 || kind2 == 8) {
                        addPending(unit1);
                        resolved = true;
                        return;
                    }
                }
                break;
            case 16:
                // Heart pickups, kinds 9 and 10, are removed and each lowers heartsLeft. Kind 9
                // plays sound 5, lowers shotHeartsLeft and later adds 2 to shotsLeft. Kind 10
                // plays sound 10 only while hearts remain.
                if (kind2 == 9 || kind2 == 10) {
                    resolved = true;
                    PuzzleGame.requestRedraw();
                    PuzzleGame.dirty = true;
                    PuzzleGame.hudDirty = true;
                    addPending(unit2);
                    PuzzleGame.heartsLeft--;
                    if (kind2 == 9) {
                        PuzzleGame.playSound(PuzzleGame.sfxChannel, 5);
                        PuzzleGame.shotHeartsLeft--;
                    } else if (kind2 == 10) {
                        if (PuzzleGame.heartsLeft >= 1) {
                            PuzzleGame.playSound(PuzzleGame.sfxChannel, 10);
                        }
                    }
                    PuzzleGame.updatePowerIcons();
                    // On the last heart the kind-8 unit goes from state 0 to 4, or to 3 from any
                    // other state, and sleepers wake.
                    if (PuzzleGame.heartsLeft < 1) {
                        PuzzleGame.allHeartsTaken = true;
                        if (getStateAt(unitIds[findIndexByKind(8)]) == 0) {
                            setStateAt(unitIds[findIndexByKind(8)], 4);
                        } else {
                            setStateAt(unitIds[findIndexByKind(8)], 3);
                        }
                        if (PuzzleGame.hasSleepers) {
                            wakeSleepers();
                        }
                        PuzzleGame.playSound(PuzzleGame.sfxChannel, 4);
                    }
                    if (kind2 == 9) {
                        PuzzleGame.shotsLeft += 2;
                    }
                }
                // Kind 8 is collected only after every heart, and it advances the kind-5 unit's
                // state by one, for example from 2 to 3, which changes canStep's rule for it.
                if (kind2 == 8 && PuzzleGame.allHeartsTaken) {
                    resolved = true;
                    addPending(unit2);
                    PuzzleGame.chestTaken = true;
                    setStateAt(unitIds[findIndexByKind(5)], getStateAt(unitIds[findIndexByKind(5)]) + 1);
                    PuzzleGame.playSound(PuzzleGame.sfxChannel, 13);
                }
                // Reaching kind 5 after chestTaken completes the level and opens world
                // (level-1)/5: level 7 opens index 1, and level 5 opens index 0.
                if (kind2 == 5 && PuzzleGame.chestTaken) {
                    PuzzleGame.completeLevel();
                    resolved = true;
                    DialogController.worldOpen[(PuzzleGame.level - 1) / 5] = true;
                }
                // Kinds 20, 22 and 23 catch the player unless they are in state 18; kind 20 is
                // also removed.
                if ((kind2 == 22 || kind2 == 23 || kind2 == 20) && getStateAt(unit2) != 18) {
                    if (kind2 == 20) {
                        addPending(unit2);
                    }
                    PuzzleGame.catchPlayer();
                    resolved = true;
                }
                // The player case always returns, so it is never retried with the roles swapped.
                PuzzleGame.playerBusy = false;
                return;
            case 19:
                // && binds before ||, so the state range applies only to kind 25: kind 25 counts
                // only outside states 8-11.
                if (kind2 == 1 || kind2 == 23 || kind2 == 22 || kind2 == 25 && (getStateAt(unit2) < 8 || getStateAt(unit2) > 11) || kind2 == 26) {
                    // A target in state 12 is knocked to 21 if it is kind 1, otherwise to 17 with
                    // a sound, and unit1 is used up.
                    if (getStateAt(unit2) == 12) {
                        if (kind2 == 1) {
                            setStateAt(unit2, 21);
                        } else {
                            setStateAt(unit2, 17);
                            if (kind2 == 25) {
                                PuzzleGame.playSound(PuzzleGame.sfxChannel, 15);
                            } else {
                                PuzzleGame.playSound(PuzzleGame.sfxChannel, 8);
                            }
                        }
                        addPending(unit1);
                        resolved = true;
                        return;
                    } else {
                        // A kind-1 target goes from state 0 to 21, from any other state to 0, and
                        // is left alone in state 18.
                        if (kind2 == 1) {
                            if (getStateAt(unit2) == 0) {
                                setStateAt(unit2, 21);
                                addPending(unit1);
                                resolved = true;
                                return;
                            } else {
                                if (getStateAt(unit2) == 18) {
                                    break;
                                } else {
                                    setStateAt(unit2, 0);
                                    addPending(unit1);
                                    resolved = true;
                                    return;
                                }
                            }
                        } else {
                            // Targets in state 17 or 18 are left alone, and unit1 stays.
                            if (getStateAt(unit2) == 18 || getStateAt(unit2) == 17) {
                                if (kind2 == 1 || getStateAt(unit2) == 17 || getStateAt(unit2) == 18) {
                                    break;
                                } else {
                                    addPending(unit1);
                                    resolved = true;
                                    return;
                                }
                            } else {
                                // Any other target is stunned to state 12; a kind-26 target's
                                // state is saved first so chooseShooterMove can restore it.
                                if (kind2 == 26) {
                                    lastShooterState = getStateAt(unit2);
                                }
                                setStateAt(unit2, 12);
                                PuzzleGame.arrivalShown = false;
                                PuzzleGame.resetOverlay();
                                addPending(unit1);
                                resolved = true;
                                if (kind2 == 25) {
                                    PuzzleGame.playSound(PuzzleGame.sfxChannel, 15);
                                } else {
                                    PuzzleGame.playSound(PuzzleGame.sfxChannel, 9);
                                }
                                return;
                            }
                        }
                    }
                } else {
                    // Kinds 28, 24, 25 (in states 8-11), 17, 10 and 3 absorb unit1; it is used up
                    // with no effect on them.
                    if (kind2 != 28 && kind2 != 24 && kind2 != 25 && kind2 != 17 && kind2 != 10 && kind2 != 3) {
                        break;
                    }
                    addPending(unit1);
                    resolved = true;
                    return;
                }
            default:
                // Every other mover hands the contact to the target's rules once, for example a
                // kind-17 unit moving onto the player runs the player case against kind 17.
                if (!reacting) {
                    reacting = true;
                    resolveCollision(unit2, unit1);
                    reacting = false;
                }
        }
    }

    /**
     * The new unit takes row unitCount; coord is used as its initial state. At 48 units nothing is
     * added and -1 is returned.
     */
    public final int addUnit(int col, int layer, int kind, int coord) {
        if (unitCount < 48) {
            int id = spawnUnit(col, layer, unitCount, isSpecialKind(kind), kind, coord);
            unitIds[unitCount] = id;
            unitCount++;
            return id;
        }
        return -1;
    }

    /**
     * An exact id that is already queued is skipped; past 16 entries new ids are dropped without
     * notice.
     */
    public final void addPending(int id) {
        for (int i = 0; i < pendingCount; i++) {
            if (pending[i] == id) {
                return;
            }
        }
        if (pendingCount < 16) {
            pending[pendingCount] = id;
            pendingCount++;
        }
    }

    /**
     * Compares rows only, so a queued unit still matches after its coordinates change.
     */
    private boolean isQueuedForRemoval(int id) {
        for (int i = 0; i < pendingCount; i++) {
            if (getRow(id) == getRow(pending[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * removeSlot rewrites the rows of pending ids it moves, so later entries in this loop still
     * find their units.
     */
    public final void flushPending() {
        for (int i = 0; i < pendingCount; i++) {
            removeUnit(pending[i]);
        }
        pendingCount = 0;
    }

    /**
     * Finds the unit by row, so a queued id with stale coordinates is still removed; an unmatched
     * row does nothing.
     */
    private void removeUnit(int id) {
        int row = getRow(id);
        for (int i = 0; i < unitCount; i++) {
            if (row == getRow(unitIds[i])) {
                int oldX = getCol(unitIds[i]);
                int oldY = getLayer(unitIds[i]);
                PuzzleGame.requestRedraw();
                removeSlot(i);
                // removeSlot changes the row bits of the moved unit's id, so any cell still
                // holding its old single id no longer matches and is rebuilt.
                for (int j = 0; j < unitCount; j++) {
                    int x = getCol(unitIds[j]);
                    int y = getLayer(unitIds[j]);
                    if (PuzzleGame.objectGrid[x][y] != -999 && PuzzleGame.objectGrid[x][y] != unitIds[j]) {
                        updateTileIndex(x, y);
                    }
                }
                // Rebuilds the removed unit's old cell last, so the unit no longer appears there.
                updateTileIndex(oldX, oldY);
                return;
            }
        }
    }

    // Moves the unit in the last row into the freed row and drops the slot from the id list.
    private void removeSlot(int slot) {
        // Rows are 0 to unitCount-1, so this is the slot of the unit in the highest row, the one
        // that moves into the freed row.
        int idx = findIndexByRow(unitCount - 1);
        int row = getRow(unitIds[slot]);
        // Every per-row value of the last row is copied into the freed row, so the moved unit
        // keeps its data under its new row.
        drawnX[row] = drawnX[unitCount - 1];
        drawnY[row] = drawnY[unitCount - 1];
        drawnW[row] = drawnW[unitCount - 1];
        drawnH[row] = drawnH[unitCount - 1];
        prevX[row] = prevX[unitCount - 1];
        prevY[row] = prevY[unitCount - 1];
        prevW[row] = prevW[unitCount - 1];
        prevH[row] = prevH[unitCount - 1];
        slotDirty[row] = true;
        // The moved unit's id goes into the removed unit's slot and is relabelled with the freed
        // row; its old entry at idx is dropped by the shift below.
        unitIds[slot] = unitIds[idx];
        unitStates[row] = unitStates[unitCount - 1];
        unitOffsetX[row] = unitOffsetX[unitCount - 1];
        unitOffsetY[row] = unitOffsetY[unitCount - 1];

        PuzzleGame.copySlot(unitCount - 1, row);

        unitIds[slot] = setRow(unitIds[slot], row);
        PuzzleGame.isAnimating(unitIds[row]);
        // Pending ids that pointed at the last row now point at the freed row, so flushPending can
        // still find them.
        for (int i = 0; i < pendingCount; i++) {
            if (getRow(pending[i]) == unitCount - 1) {
                pending[i] = setRow(pending[i], row);
            }
        }
        // The moved unit may be the player, so playerRow follows it.
        if (kindOf(unitIds[slot]) == 16) {
            PuzzleGame.playerRow = row;
        }
        // Closing the gap at idx keeps the other slots in order; when slot equals idx, the removed
        // unit is simply dropped.
        for (int i = idx; i < unitCount - 1; i++) {
            unitIds[i] = unitIds[i + 1];
        }
        unitIds[unitCount - 1] = 0;
        unitCount--;
    }

    /**
     * Capacity 48 matches the row limit in getRow and the cap in addUnit.
     */
    private static void initArrays() {
        unitCount = 0;
        unitIds = new int[48];
        unitStates = new int[48];
        unitOffsetX = new int[48];
        unitOffsetY = new int[48];
        drawnX = new int[48];
        drawnY = new int[48];
        drawnW = new int[48];
        drawnH = new int[48];
        prevX = new int[48];
        prevY = new int[48];
        prevW = new int[48];
        prevH = new int[48];
        slotDirty = new boolean[48];
    }

    /**
     * Sorts the ids as signed ints, so the top byte (layer) decides first, then column, row, flag
     * and kind; layers of 128 and up make the id negative and come first. Rows stay the same; slot
     * positions change.
     */
    public static void sortUnits() {
        combSort(unitIds);
    }

    // Comb sort over the first unitCount entries.
    private static void combSort(int[] ids) {
        int n = unitCount;
        int h = n - 1;
        boolean swapped = false;
        // Repeats until the gap has reached 1 and a full pass makes no swap.
        while (h > 1 || swapped) {
            if (h > 1) {
                // Each round shrinks the gap by 197/256, about division by 1.3. With 20 units the
                // gaps are 14, 11 (from 10), 8, 6, 4, 3, 2 and 1.
                h = h * 197 >> 8;
                // Gaps of 9 or 10 become 11, following the comb sort 11 rule.
                if (h == 10 || h == 9) {
                    h = 11;
                }
            }
            swapped = false;
            for (int i = 0; i + h < n; i++) {
                if (ids[i] > ids[i + h]) {
                    int temp = ids[i];
                    ids[i] = ids[i + h];
                    ids[i + h] = temp;
                    swapped = true;
                }
            }
        }
    }
}
