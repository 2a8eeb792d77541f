/*
 * Drives the main menu through the emulated phone. Each test starts the MIDlet and passes the
 * first-run menus with toMainMenu. It then waits for cursor nodes and presses keys with choose,
 * await and moveCursor. The jad line given to Phone.start decides whether the More games entry
 * exists, and the tests read requested and destroyed to see what the game asked of the platform.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu and "More games" (keys: -1 up, -2 down, -5 fire, -6 select, -7 back, 50 '2', 53 '5', 56 '8'). */
public class MainMenuTest
{
    static final String MORE = "GET_MORE_GAMES_ADDRESS: http://games.example/more\n";

    @Test
    public void eachEntryOpensItsPageAndBackOnTheMainMenuAsksBeforeTheGameEnds() throws Exception
    {
        Phone phone = Phone.start(MORE);
        phone.toMainMenu();
        // entry, the node it opens, the key that chooses it, the entry that back returns to
        int[][] entries = { { 2, 13, -5, 1 }, { 3, 18, 53, 1 }, { 4, 11, -6, 4 }, { 5, 16, -5, 5 }, { 6, 85, 53, 6 }, { 7, 27, -6, 7 } };
        for (int[] entry : entries)
        {
            // One press per node until the cursor reaches the entry: even targets are reached with
            // down and odd ones with '8', so both ways of moving down are tried.
            while (phone.getInt("DialogController", "cursor") < entry[0])
                phone.choose(phone.getInt("DialogController", "cursor"), entry[0] % 2 == 0 ? -2 : 56);
            phone.choose(entry[0], entry[2]);
            phone.await(entry[1]);
            phone.press(-7);
            phone.await(entry[3]);
        }
        // Down on the last entry leaves the cursor on 7, and '2' moves up just as the up key does.
        phone.choose(7, -2);
        phone.await(7);
        phone.choose(7, -1);
        phone.choose(6, 50);
        // Back on the main menu opens node 27 from entry 5, and back there returns to entry 7
        // without ending the game.
        phone.choose(5, -7);
        phone.choose(27, -7);
        phone.await(7);
        assertFalse(phone.destroyed);
        phone.press(-7);
        phone.choose(27, -5);
        assertTrue("the game ends", Phone.waitFor(3000, () -> phone.destroyed));
        assertEquals(null, phone.requested);
    }

    @Test
    public void withoutItsAddressMoreGamesIsNotShown() throws Exception
    {
        Phone phone = Phone.start(null);
        phone.toMainMenu();
        phone.moveCursor(1, 5);
        // Without the address entry 6 is missing, so down from entry 5 lands on 7.
        phone.choose(5, -2);
        phone.await(7);
        phone.stop();
    }

    @Test
    public void moreGamesOpensTheAddressThenTheGameEnds() throws Exception
    {
        Phone phone = Phone.start(MORE);
        phone.toMainMenu();
        phone.moveCursor(1, 6);
        phone.choose(6, -5);
        // Back from node 85 makes no request; fire on it requests the jad's address and then the
        // game ends.
        phone.choose(85, -7);
        phone.choose(6, -5);
        phone.choose(85, -5);
        assertTrue("the game ends", Phone.waitFor(3000, () -> phone.destroyed));
        assertEquals("http://games.example/more", phone.requested);
    }
}
