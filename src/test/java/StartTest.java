/*
 * Walks a Phone through a first launch by polling game and dialog fields, read by name, until each
 * expected screen shows. It picks the language entry, then the sound entry, and checks the stored
 * language index and sound mode. It then restarts and expects the sound prompt to reappear with
 * the language index unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void firstRunAsksLanguageAndSoundThenShowsMainMenuAndRemembersLanguage() throws Exception
    {
        final Phone phone = Phone.start(null);
        // Startup gets a 20000 ms limit, against 3000 ms for later screen changes.
        assertTrue("language menu", Phone.waitFor(20000, () -> phone.getInt("PuzzleGame", "phase") == 17
                && phone.getInt("DialogController", "cursor") == 50 && phone.getInt("PuzzleGame", "screenState") == 0));
        phone.choose(50, -5);
        assertTrue("sound prompt", Phone.waitFor(3000, () -> phone.getInt("DialogController", "cursor") == 58));
        assertEquals(0, phone.getInt("DialogController", "languageIndex"));
        phone.choose(58, -5);
        assertTrue("main menu", Phone.waitFor(3000, () -> phone.getInt("PuzzleGame", "screenState") == 1
                && phone.getInt("DialogController", "cursor") == 1));
        assertEquals(1, phone.getInt("PuzzleGame", "soundMode"));

        phone.restart();
        // Cursor 58 here, not 50, means the language menu is skipped after the restart.
        assertTrue("sound prompt again, the language kept", Phone.waitFor(20000, () -> phone.getInt("PuzzleGame", "phase") == 17
                && phone.getInt("DialogController", "cursor") == 58));
        assertEquals(0, phone.getInt("DialogController", "languageIndex"));
        phone.stop();
    }
}
