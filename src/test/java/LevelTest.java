/*
 * Plays levels through Phone with key codes. The first test walks level 1 to its hearts, the chest
 * and the exit, checks that level 2 follows with a best time saved, and after a restart checks
 * that the unlock survived and that the script marks stage 2 choosable but not stage 3. The second
 * test starts with every level open and uses the pause menu to resume, restart and quit, with a
 * caught player restarting from the level's start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest
{
    /**
     * Negative key codes; GameEngine turns them into game-action bits through getGameAction.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    @Test
    public void levelOneIsPlayedToItsEndAndTheNextBegins() throws Exception
    {
        final Phone phone = Phone.start(null);
        phone.toMainMenu();
        phone.choose(1, -5);
        phone.choose(62, -5);
        phone.enterLevel();
        assertEquals(1, phone.getInt("PuzzleGame", "level"));
        phone.walk(UP, 3);
        phone.walk(LEFT, 2);
        phone.walk(RIGHT, 3);
        assertEquals("both hearts taken", 0, phone.getInt("PuzzleGame", "heartsLeft"));
        phone.walk(DOWN, 2);
        phone.walk(LEFT, 2);
        assertTrue("the chest opened the exit", (Boolean) phone.get("PuzzleGame", "chestTaken"));
        phone.walk(UP, 4);
        assertTrue("results", Phone.waitFor(3000, () -> phone.getInt("PuzzleGame", "screenState") == 3
                && (Boolean) phone.get("PuzzleGame", "showingResults")));
        assertEquals(2, phone.getInt("PuzzleGame", "level"));
        assertTrue(((short[]) phone.get("PuzzleGame", "bestTimes"))[0] < 19999);
        phone.press(-7);
        assertTrue("level 1-2 begins", Phone.waitFor(8000, () -> phone.getInt("PuzzleGame", "screenState") == 3
                && !(Boolean) phone.get("PuzzleGame", "showingResults")));

        // After the restart, levelsUnlocked comes back from what was saved before it.
        phone.restart();
        assertTrue(Phone.waitFor(20000, () -> phone.getInt("PuzzleGame", "phase") == 17));
        phone.choose(58, -5);
        assertEquals("level 1-2 is open after a restart", 2, phone.getInt("PuzzleGame", "levelsUnlocked"));
        phone.choose(1, -5);
        phone.choose(37, -5);
        // Bit 0x2000000 of a script entry marks a node as choosable; entries 45 and 46 are stages
        // 2 and 3.
        assertTrue("stage 2 can be chosen", Phone.waitFor(3000, () -> (((int[]) phone.get("DialogController", "script"))[45] & 0x2000000) != 0));
        assertEquals("stage 3 is locked", 0, ((int[]) phone.get("DialogController", "script"))[46] & 0x2000000);
        phone.stop();
    }

    @Test
    public void thePauseMenuResumesRestartsAndQuitsAndDyingOffersATry() throws Exception
    {
        final Phone phone = Phone.withAllLevels();
        phone.playLevel(23);
        phone.walk(UP, 2);
        phone.press(-7);
        phone.choose(29, -5);
        assertTrue("resumed", Phone.waitFor(3000, () -> phone.getInt("PuzzleGame", "screenState") == 2));
        // Resuming keeps the position reached: 14 at the start, minus the two steps up.
        assertEquals("where it was", 10, phone.getInt("PuzzleGame", "playerY"));

        phone.press(-7);
        phone.choose(29, -2);
        phone.choose(30, -5);
        phone.choose(61, -5);
        phone.enterLevel();
        assertEquals("back at the start", 14, phone.getInt("PuzzleGame", "playerY"));

        // the gazer of level 5-3 sees a player who walks into its columns
        phone.walk(UP, 2);
        phone.keyDown(RIGHT);
        assertTrue("caught", Phone.waitFor(5000, () -> phone.getInt("DialogController", "cursor") == 35));
        phone.keyUp(RIGHT);
        phone.choose(35, -5);
        phone.enterLevel();
        assertEquals(14, phone.getInt("PuzzleGame", "playerY"));

        phone.press(-7);
        // Moves down through nodes 29 to 32 to reach node 33.
        for (int node = 29; node < 33; node++)
            phone.choose(node, -2);
        phone.choose(33, -5);
        phone.choose(66, -5);
        assertTrue("main menu", Phone.waitFor(3000, () -> phone.getInt("DialogController", "cursor") == 1
                && !(Boolean) phone.get("PuzzleGame", "inLevel")));
        phone.stop();
    }
}
