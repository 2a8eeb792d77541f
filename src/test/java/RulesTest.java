/*
 * Plays single levels through the emulated phone to check the game's rules, reading UnitSet's unit
 * tables and PuzzleGame's fields by reflection. Each test starts a fresh phone with every level
 * open through play, walks the player with arrow keys, then finds units by kind and half-tile
 * position with stateAt or counts them with count. canWalk turns a failed one-tile walk into
 * false, so blocked moves can be asserted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the levels rest on, each family in the level that holds it. */
public class RulesTest
{
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /**
     * Each test's play call replaces this shared phone, and each test ends with stop.
     */
    private static Phone phone;

    private static void play(int level) throws Exception
    {
        phone = Phone.withAllLevels();
        phone.playLevel(level);
    }

    /**
     * A successful walk moves the player, so canWalk is only used where the move is expected to
     * fail or where the extra tile does no harm.
     */
    private static boolean canWalk(int key) throws Exception
    {
        try
        {
            // walk throws AssertionError when the player does not reach the next tile, which here
            // means the way is blocked.
            phone.walk(key, 1);
            return true;
        }
        catch (AssertionError e)
        {
            return false;
        }
    }

    /** The state of the first unit of that kind at the half-tile (col, layer), or -1. */
    private static int stateAt(int kind, int col, int layer) throws Exception
    {
        int[] ids = (int[]) phone.get("UnitSet", "unitIds");
        int[] states = (int[]) phone.get("UnitSet", "unitStates");
        for (int i = 0; i < phone.getInt("UnitSet", "unitCount"); i++)
            if ((ids[i] & 0xff) == kind && (ids[i] >> 16 & 0xff) == col && (ids[i] >>> 24) == layer)
                return states[(ids[i] & 0xfe00) >> 9] & 0xff;
        return -1;
    }

    private static int count(int kind) throws Exception
    {
        int[] ids = (int[]) phone.get("UnitSet", "unitIds");
        int n = 0;
        for (int i = 0; i < phone.getInt("UnitSet", "unitCount"); i++)
            if ((ids[i] & 0xff) == kind)
                n++;
        return n;
    }

    @Test
    public void unitsRemovedTogetherAreTheOnesQueued() throws Exception
    {
        play(4);
        phone.hide();
        // The game is hidden and in screenState 7 before units are queued by hand on the board
        // object.
        assertTrue(Phone.waitFor(2000, () -> phone.getInt("PuzzleGame", "screenState") == 7));
        Object board = phone.get("PuzzleGame", "board");
        int[] ids = (int[]) phone.get("UnitSet", "unitIds");
        // a heart, then an arrow, queued for the same frame
        for (int kind : new int[] { 10, 0 })
            for (int i = 0; i < phone.getInt("UnitSet", "unitCount"); i++)
                if ((ids[i] & 0xff) == kind)
                {
                    board.getClass().getMethod("addPending", int.class).invoke(board, ids[i]);
                    break;
                }
        // flushPending removes the queued pair in one call; the counts show that exactly those two
        // went and the kind 8 unit stayed.
        board.getClass().getMethod("flushPending").invoke(board);
        assertEquals("a heart less", 1, count(10));
        assertEquals("an arrow less", 1, count(0));
        assertEquals("the chest stays", 1, count(8));
        phone.stop();
    }

    @Test
    public void wallsAndArrowsBlockTheWay() throws Exception
    {
        play(4);
        phone.walk(RIGHT, 3);
        phone.walk(UP, 2);
        phone.walk(LEFT, 1);
        phone.walk(LEFT, 2);
        assertFalse("an arrow pointing left can't be passed going right", canWalk(RIGHT));
        phone.walk(DOWN, 2);
        assertFalse("a wall", canWalk(DOWN));
        phone.stop();
    }

    @Test
    public void blocksArePushedATileAndStopAtWalls() throws Exception
    {
        play(2);
        phone.walk(RIGHT, 5);
        phone.walk(UP, 2);
        phone.walk(LEFT, 2);
        phone.walk(UP, 2);
        phone.walk(LEFT, 1);
        // Kind 1 with state 12 is the block. Its column goes from 4 to 2 after the next push, two
        // half-tiles, which is one tile.
        assertEquals("pushed one tile", 12, stateAt(1, 4, 4));
        phone.walk(LEFT, 1);
        assertEquals("and one more", 12, stateAt(1, 2, 4));
        assertFalse("a block against a wall stays", canWalk(LEFT));
        assertEquals(12, stateAt(1, 2, 4));
        phone.stop();
    }

    @Test
    public void aShotTurnsAChaserIntoAnEggForAWhile() throws Exception
    {
        play(5);
        phone.walk(UP, 3);
        // Walking over the heart on the way gives two shots, and the fire press spends one.
        assertEquals("a heart with shots", 2, phone.getInt("PuzzleGame", "shotsLeft"));
        phone.walk(UP, 1);
        phone.walk(RIGHT, 4);
        phone.press(FIRE);
        // State 12 of kind 22 at column 12, layer 4 is the egg; waiting up to eight seconds for
        // the state to change shows the egg does not last.
        assertTrue("an egg", Phone.waitFor(2000, () -> stateAt(22, 12, 4) == 12));
        assertEquals(1, phone.getInt("PuzzleGame", "shotsLeft"));
        assertTrue("hatched again", Phone.waitFor(8000, () -> stateAt(22, 12, 4) != 12));
        phone.stop();
    }

    @Test
    public void aBlockInWaterBecomesABridge() throws Exception
    {
        play(16);
        // tileGrid[4][3] is the tile at half-tile column 8, layer 6, where the block later sinks;
        // 3 is water there and 1 after the sinking.
        assertEquals("water", 3, ((int[][]) phone.get("PuzzleGame", "tileGrid"))[4][3]);
        phone.walk(RIGHT, 2);
        assertFalse("the player can't swim", canWalk(RIGHT));
        phone.walk(LEFT, 2);
        phone.walk(UP, 3);
        phone.walk(RIGHT, 1);
        phone.walk(RIGHT, 1);
        // The pushed block, kind 1, takes state 18 once it has sunk.
        assertTrue("sunk", Phone.waitFor(2000, () -> stateAt(1, 8, 6) == 18));
        assertEquals("a tile to walk on", 1, ((int[][]) phone.get("PuzzleGame", "tileGrid"))[4][3]);
        phone.walk(RIGHT, 2);
        phone.stop();
    }

    @Test
    public void sleepersWakeWhenTheLastHeartIsTaken() throws Exception
    {
        play(7);
        phone.walk(RIGHT, 5);
        phone.walk(UP, 3);
        phone.walk(RIGHT, 1);
        // Kind 23 in states 4 to 7 counts as asleep.
        assertTrue("asleep", stateAt(23, 14, 2) >= 4 && stateAt(23, 14, 2) <= 7);
        phone.walk(LEFT, 1);
        phone.walk(DOWN, 3);
        phone.walk(LEFT, 4);
        phone.walk(UP, 3);
        // Awake means a state below 4, or the unit has already moved to layer 3.
        assertTrue("awake and walking", Phone.waitFor(2000, () -> stateAt(23, 14, 2) < 4 || stateAt(23, 14, 3) >= 0));
        phone.stop();
    }

    @Test
    public void theBombPowerBlowsUpARock() throws Exception
    {
        play(14);
        phone.walk(UP, 2);
        phone.walk(UP, 1);
        // Kind 17 with state 0 at column 2, layer 4 is the rock just ahead of the player.
        assertEquals("a rock ahead", 0, stateAt(17, 2, 4));
        phone.press(FIRE);
        assertTrue("a bomb on it", Phone.waitFor(2000, () -> stateAt(6, 2, 4) >= 0));
        // The player steps back a tile, then both the rock and the bomb, kind 6, must be gone.
        // powerA at 0 shows the power was spent, and playerCaught must not be true.
        phone.walk(DOWN, 1);
        assertTrue("the rock is gone", Phone.waitFor(4000, () -> stateAt(17, 2, 4) < 0 && stateAt(6, 2, 4) < 0));
        assertEquals("the power is used", 0, phone.getInt("PuzzleGame", "powerA"));
        assertFalse(phone.get("PuzzleGame", "playerCaught").equals(Boolean.TRUE));
        phone.stop();
    }
}
