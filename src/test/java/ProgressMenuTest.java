/*
 * Tests the cheat key, the records page and the level select, starting the game with or without
 * the CHEAT_CODE jad line. cheat presses key 7 on records and on the first help topic and checks
 * levelsUnlocked after each. records opens the records page and returns its text on one line.
 * selectable reads a flag bit in the menu's script array, and footerText counts white pixels at
 * the bottom of the game's drawing buffer to tell whether a best time is drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The cheat key (7, key code 55), the records and the level select, with the progress the cheat gives. */
public class ProgressMenuTest
{
    static final String CHEAT = "CHEAT_CODE: deadbeef\n";

    static boolean selectable(Phone phone, int node) throws Exception
    {
        // Bit 0x2000000 of a node's script word marks it as choosable; the tests read it for world
        // nodes 37 to 42 and stage nodes 44 to 48.
        return (((int[]) phone.get("DialogController", "script"))[node] & 0x2000000) != 0;
    }

    /** Key 7 on records (node 16), then on the first help topic (node 18); back to the main menu. */
    static void cheat(Phone phone, int records, int help) throws Exception
    {
        phone.moveCursor(1, 5);
        phone.choose(5, -5);
        // Without the cheat code levelsUnlocked stays 1; with it the records page raises it to 30.
        phone.choose(16, 55);
        assertEquals(records, phone.getInt("PuzzleGame", "levelsUnlocked"));
        phone.press(-7);
        phone.moveCursor(5, 3);
        phone.choose(3, -5);
        // With the cheat code, the help topic then brings levelsUnlocked from 30 down to 16, and
        // level follows to 16.
        phone.choose(18, 55);
        assertEquals(help, phone.getInt("PuzzleGame", "levelsUnlocked"));
        phone.press(-7);
        phone.await(1);
    }

    static String records(Phone phone) throws Exception
    {
        phone.moveCursor(1, 5);
        phone.choose(5, -5);
        phone.await(16);
        Phone.waitFor(1000, () -> ((String) phone.get("DialogController", "text")).length() > 0);
        return ((String) phone.get("DialogController", "text")).replace("\n", " ");
    }

    /** White (text) pixels in the rows of the best-time footer under the stages. */
    static int footerText(Phone phone) throws Exception
    {
        // The pause gives the game time to draw a frame after the last key.
        Thread.sleep(300);
        // The region is 128 pixels wide and 25 rows tall from row 115, so 128 * 25 = 3200 values;
        // only pure white counts, whatever the alpha.
        int[] rgb = new int[128 * 25];
        ((Image) phone.get("GameEngine", "buffer")).getRGB(rgb, 0, 128, 0, 115, 128, 25);
        int n = 0;
        for (int pixel : rgb)
            n += (pixel & 0xffffff) == 0xffffff ? 1 : 0;
        return n;
    }

    @Test
    public void key7UnlocksOnRecordsAndOnTheFirstHelpTopicOnlyWithTheCheatCode() throws Exception
    {
        Phone phone = Phone.start(null);
        phone.toMainMenu();
        cheat(phone, 1, 1);
        phone.stop();
        phone = Phone.start(CHEAT);
        phone.toMainMenu();
        cheat(phone, 30, 16);
        assertEquals(16, phone.getInt("PuzzleGame", "level"));
        phone.stop();
    }

    @Test
    public void recordsShowTheCodeOfEachFinishedWorld() throws Exception
    {
        Phone phone = Phone.start(CHEAT);
        phone.toMainMenu();
        // With no progress the page shows six XXXXX placeholders. split with limit -1 keeps
        // trailing empty pieces, so the count is the number of pieces minus one.
        assertEquals(6, records(phone).split("XXXXX", -1).length - 1);
        phone.press(-7);
        phone.moveCursor(5, 1);
        cheat(phone, 30, 16);
        String text = records(phone);
        // After cheat levelsUnlocked is 16, which shows the first three world codes and three
        // placeholders.
        assertTrue(text, text.matches(".*BLOOM.*TIMBER.*DUNES.*XXXXX.*XXXXX.*XXXXX.*") && !text.contains("RIPPLE"));
        phone.stop();
    }

    @Test
    public void worldsAndStagesOpenAsFarAsTheProgressAndAStageStartsItsLevel() throws Exception
    {
        Phone phone = Phone.start(CHEAT);
        phone.toMainMenu();
        // no progress: play opens the first world's story
        phone.choose(1, -5);
        phone.choose(62, -7);
        cheat(phone, 30, 16);
        // With progress, select on play opens the world list at node 37 instead of the story node
        // 62.
        phone.choose(1, -6);
        for (int world = 0; world < 6; world++)
            assertEquals("world " + world, world < 4, selectable(phone, 37 + world));
        phone.choose(37, 56);
        phone.moveCursor(38, 40);
        // Down on world 40, the last open one, leaves the cursor there; fire then opens its
        // stages, where only stage 44, level 16, is open.
        phone.choose(40, -2);
        phone.choose(40, -5);
        for (int stage = 0; stage < 5; stage++)
            assertEquals("stage " + stage, stage == 0, selectable(phone, 44 + stage));
        phone.choose(44, -2);
        phone.choose(44, -7);

        // as when level 16 was finished in 17 s, which opens level 17 too
        ((short[]) phone.get("PuzzleGame", "bestTimes"))[15] = 17;
        // Index 15 of bestTimes is level 16; levelsUnlocked 17 makes stage 45, level 17, choosable
        // but not stage 46.
        phone.set("PuzzleGame", "levelsUnlocked", 17);
        phone.moveCursor(37, 40);
        phone.choose(40, -5);
        phone.await(44);
        assertTrue(selectable(phone, 45) && !selectable(phone, 46));
        assertTrue("the best time is shown", footerText(phone) > 0);
        phone.choose(44, -2);
        phone.await(45);
        // Level 17 has no best time, so no white pixels appear in the footer rows.
        assertEquals("no best time", 0, footerText(phone));

        // the first stage: the world's story, then level 16
        phone.choose(45, -1);
        phone.choose(44, -6);
        // The first stage of a world passes through the story node 62 before its level, as
        // playLevel does for levels 1, 6, 11 and so on.
        phone.choose(62, -5);
        assertTrue("level 16", Phone.waitFor(3000, () -> phone.getInt("PuzzleGame", "screenState") == 2
                && phone.getInt("PuzzleGame", "level") == 16));
        phone.stop();
    }
}
