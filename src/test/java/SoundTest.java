/*
 * Checks that unit sounds change currentTrack only while sound is on, and that hiding the game
 * pauses it with suppressSound set until a key brings the pause menu. Both tests drive the
 * emulated phone with menu keys and walk, switch sound on the options page at node 13, and read
 * PuzzleGame's fields by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest
{
    @Test
    public void soundsPlayOnlyWithSoundOn() throws Exception
    {
        final Phone phone = Phone.withAllLevels();
        phone.choose(1, -2);
        phone.choose(2, -5);
        phone.choose(13, -5);
        assertTrue("sound on", Phone.waitFor(2000, () -> phone.getInt("PuzzleGame", "soundMode") == 1));
        phone.choose(13, -7);
        phone.playLevel(2);
        phone.walk(-4, 5);
        phone.walk(-1, 2);
        phone.walk(-3, 1);
        // Track 10 is set when the player walks onto the heart.
        assertEquals("the heart's sound", 10, phone.getInt("PuzzleGame", "currentTrack"));
        phone.walk(-3, 1);
        phone.walk(-1, 2);
        phone.walk(-3, 1);
        // Track 7 follows the block push.
        assertEquals("the pushed block's sound", 7, phone.getInt("PuzzleGame", "currentTrack"));

        // sound off in the pause menu's options, then the level again
        phone.press(-7);
        phone.choose(29, -2);
        phone.choose(30, -2);
        phone.choose(31, -5);
        phone.choose(13, -5);
        assertTrue("sound off", Phone.waitFor(2000, () -> phone.getInt("PuzzleGame", "soundMode") == 0));
        phone.choose(13, -7);
        phone.choose(29, -2);
        phone.choose(30, -5);
        // Entries 30 and 61 bring the level back to its intro, which enterLevel skips, so the same
        // route reaches the heart again.
        phone.choose(61, -5);
        phone.enterLevel();
        phone.walk(-4, 5);
        phone.walk(-1, 2);
        phone.walk(-3, 1);
        assertEquals("heart taken", 1, phone.getInt("PuzzleGame", "heartsLeft"));
        // The heart is taken, yet currentTrack still holds 7 from the push, because no sound plays
        // with sound off.
        assertEquals("no new sound", 7, phone.getInt("PuzzleGame", "currentTrack"));
        phone.stop();
    }

    @Test
    public void hidingPausesTheGameAndAKeyBringsThePauseMenu() throws Exception
    {
        final Phone phone = Phone.start(null);
        phone.toMainMenu();
        phone.choose(1, -5);
        phone.choose(62, -5);
        phone.enterLevel();
        phone.hide();
        assertTrue(Phone.waitFor(2000, () -> phone.getInt("PuzzleGame", "screenState") == 7));
        // suppressSound is set once the game has been hidden.
        assertTrue((Boolean) phone.get("PuzzleGame", "suppressSound"));
        // a unit's sound asked for in the frame the phone hid the game
        phone.gameClass("PuzzleGame").getMethod("playSound", int.class, int.class).invoke(null, phone.getInt("PuzzleGame", "sfxChannel"), 5);
        phone.show();
        Thread.sleep(300);
        // Showing the game again keeps the black pause screen until a key is pressed; down then
        // brings the pause menu at node 29 and clears suppressSound.
        assertEquals("still the black pause screen", 7, phone.getInt("PuzzleGame", "screenState"));
        phone.press(-2);
        assertTrue("the pause menu", Phone.waitFor(3000, () -> phone.getInt("PuzzleGame", "screenState") == 1
                && phone.getInt("DialogController", "cursor") == 29));
        assertEquals(false, phone.get("PuzzleGame", "suppressSound"));
        phone.choose(29, -5);
        assertTrue("playing again", Phone.waitFor(3000, () -> phone.getInt("PuzzleGame", "screenState") == 2));
        Thread.sleep(300);
        phone.walk(-1, 3);
        phone.walk(-3, 2);
        // Track 10 after resuming shows that sounds play again once the pause is over.
        assertEquals("the heart's sound", 10, phone.getInt("PuzzleGame", "currentTrack"));
        phone.stop();
    }
}
