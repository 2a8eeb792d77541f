/*
 * Checks the options and the help and about pages by pressing keys on the emulated phone and
 * reading the game's fields by reflection through the MIDlet's class loader. string calls the
 * game's getString so texts can be compared in the current language, and slider reads the scroll
 * position of a long page. The language test restarts the MIDlet with the same in-memory records
 * to see that the choice outlasts a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** Options (sound, language) and the text pages of help and about. */
public class OptionsTest
{
    static String string(Phone phone, int id) throws Exception
    {
        // getString is looked up on GameEngine but invoked on the object in PuzzleGame.self, so
        // that object must be a GameEngine for invoke to succeed.
        return (String) phone.gameClass("GameEngine").getMethod("getString", int.class).invoke(phone.get("PuzzleGame", "self"), id);
    }

    static int slider(Phone phone) throws Exception
    {
        return phone.getInt("PuzzleGame", "sliderPos");
    }

    @Test
    public void soundSwitchesAndTheLanguageStepsThroughSixAndIsKept() throws Exception
    {
        Phone phone = Phone.start(null);
        phone.toMainMenu();
        phone.choose(1, -2);
        phone.choose(2, -5);
        phone.choose(13, -5);
        // toMainMenu leaves sound on; fire on node 13 switches soundMode to 0 and select sets it
        // back to 1.
        assertTrue("sound off", Phone.waitFor(1000, () -> phone.getInt("PuzzleGame", "soundMode") == 0));
        phone.choose(13, -6);
        assertTrue("sound on", Phone.waitFor(1000, () -> phone.getInt("PuzzleGame", "soundMode") == 1));

        phone.choose(13, 56);
        String[] play = { "Jouer", "Spielen", "Jugar", "Gioca", "Jogar", "Play", "Jouer" };
        for (int n = 0; n < play.length; n++)
        {
            // Each press adds one to languageIndex, wrapping from 5 to 0. From English at 0 the
            // seven presses give 1, 2, 3, 4, 5, 0, 1, so the loop ends in French.
            phone.choose(14, n % 2 == 0 ? -5 : 53);
            final int language = (n + 1) % 6;
            assertTrue("language " + language, Phone.waitFor(1000, () -> phone.getInt("DialogController", "languageIndex") == language));
            assertEquals(play[n], string(phone, 1));
        }
        // The records survive the restart, so the game comes back at the sound prompt, node 58,
        // rather than the language menu, and French is still chosen.
        phone.restart();
        assertTrue("the sound prompt, in French", Phone.waitFor(20000, () -> phone.getInt("PuzzleGame", "phase") == 17
                && phone.getInt("DialogController", "cursor") == 58));
        assertEquals(1, phone.getInt("DialogController", "languageIndex"));
        assertEquals("Jouer", string(phone, 1));
        phone.stop();
    }

    @Test
    public void longHelpScrollsAStepAPressAndOnWhileHeldAndAboutShowsTheVersion() throws Exception
    {
        Phone phone = Phone.start("GAME_VERSION: 9.8.7\n");
        phone.toMainMenu();
        phone.choose(1, -2);
        phone.choose(2, -5);
        // Down moves from sound to language, and five fire presses take languageIndex from 0 to 5,
        // Portuguese.
        phone.choose(13, -2);
        for (int n = 0; n < 5; n++)
            phone.choose(14, -5);
        phone.choose(14, -7);
        assertEquals(5, phone.getInt("DialogController", "languageIndex"));
        phone.moveCursor(1, 3);
        phone.choose(3, -5);
        // each topic's page shows its text, in Portuguese, where "Enemies" is a little longer than the panel
        for (int node = 18; node < 24; node++)
        {
            phone.choose(node, -5);
            // Topic nodes 18 to 23 open pages 67, 69 and so on to 77; node 20, for example, opens
            // 67 + 2 * 2 = 71.
            phone.await(67 + 2 * (node - 18));
            assertTrue("page " + node, Phone.waitFor(1000, () -> ((String) phone.get("DialogController", "text")).length() > 0));
            phone.press(-7);
            phone.choose(node, -2);
        }
        phone.choose(24, -5);
        phone.await(79);
        assertTrue("slider", Phone.waitFor(1000, () -> (Boolean) phone.get("PuzzleGame", "sliderActive")));
        // A press scrolls three times a quarter of sliderValue, rounded down: with sliderValue 40
        // that is (40 >> 2) * 3 = 30. The last position, end, is sliderMax minus sliderValue.
        int step = (phone.getInt("PuzzleGame", "sliderValue") >> 2) * 3;
        int end = phone.getInt("PuzzleGame", "sliderMax") - phone.getInt("PuzzleGame", "sliderValue");
        assertTrue("longer than a step: " + end, end > step);
        assertEquals(0, slider(phone));
        // Down and '8' scroll forward one step each and up scrolls back, each press moving exactly
        // one step.
        phone.press(-2);
        assertEquals(step, slider(phone));
        phone.press(-1);
        assertEquals(0, slider(phone));
        phone.press(56);
        assertEquals(step, slider(phone));
        // Holding down keeps scrolling: after half a second the page is past one step but short of
        // the end, and it stops exactly at end.
        phone.keyDown(-2);
        Thread.sleep(500);
        int held = slider(phone);
        assertTrue("on and on: " + held, step < held && held < end);
        assertTrue("to the end", Phone.waitFor(5000, () -> slider(phone) == end));
        phone.keyUp(-2);

        phone.choose(79, -7);
        phone.choose(24, -7);
        phone.moveCursor(1, 4);
        phone.choose(4, -5);
        phone.await(11);
        Phone.waitFor(1000, () -> ((String) phone.get("DialogController", "text")).length() > 0);
        String about = ((String) phone.get("DialogController", "text")).replace("\n", " ");
        // The about text holds string 92, trimmed, followed by the GAME_VERSION value from the
        // jad.
        assertTrue(about, about.contains(string(phone, 92).trim() + " 9.8.7"));
        // a text whose first line is empty or a character long wraps as it stands
        Method wrap = phone.gameClass("DialogController").getDeclaredMethod("wrapText", String.class, int.class);
        wrap.setAccessible(true);
        // wrapText is static, hence the null target; with width 100 neither text gets an extra
        // break.
        assertEquals("\nabc", wrap.invoke(null, "\nabc", 100));
        assertEquals("a\nbc", wrap.invoke(null, "a\nbc", 100));
        phone.stop();
    }
}
