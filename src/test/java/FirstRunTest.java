/*
 * Drives the game with Phone from a start whose second argument is true. It waits until phase is
 * 17 with DialogController's cursor on node 83, then moves through the dialogs with key codes. It
 * picks the second language, whose string 1 reads "Jouer", and checks that the game ends at the
 * main menu with soundMode 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first run: the save-failed notice, the language menu and the sound prompt. */
public class FirstRunTest
{
    @Test
    public void whenSavingFailsTheNoticeComesFirstThenLanguageAndSound() throws Exception
    {
        Phone phone = Phone.start(null, true);
        assertTrue("save-failed notice", Phone.waitFor(20000, () -> phone.getInt("PuzzleGame", "phase") == 17
                && phone.menuReady() && phone.getInt("DialogController", "cursor") == 83));
        // -7 is the code keyBits maps to bit 0x20000000.
        phone.press(-7);
        phone.await(27);
        phone.press(-7);
        phone.await(83);
        phone.press(-5);
        phone.await(50);
        phone.press(-7);
        phone.await(27);
        phone.press(-7);
        phone.await(50);
        phone.choose(50, 56);
        phone.choose(51, 53);
        phone.await(58);
        assertEquals(1, phone.getInt("DialogController", "languageIndex"));
        assertEquals("Jouer", OptionsTest.string(phone, 1));
        phone.choose(58, -2);
        phone.choose(59, -2);
        phone.choose(59, -6);
        assertTrue("main menu", Phone.waitFor(3000, () -> phone.getInt("PuzzleGame", "screenState") == 1
                && phone.getInt("DialogController", "cursor") == 1));
        assertEquals(0, phone.getInt("PuzzleGame", "soundMode"));
        phone.stop();
    }
}
