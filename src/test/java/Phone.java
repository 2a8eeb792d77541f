import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The handset for the tests: MicroEmulator without a display runs the MIDlet as a
 * phone does, in its own class loader. Keys go in through the phone's display;
 * the game's fields are read through the MIDlet's class loader.
 */
public final class Phone
{
    /**
     * A condition polled by waitFor. It may throw, as reading the game's fields by reflection can.
     */
    public interface Check
    {
        boolean done() throws Exception;
    }

    private final Common emulator;
    /** The address the MIDlet gave platformRequest, if any. */
    public volatile String requested;
    /** True once the MIDlet has ended itself (notifyDestroyed). */
    public volatile boolean destroyed;

    private Phone(String jad, boolean recordsFail) throws Exception
    {
        // The Common that Headless builds is kept in a private field, so it is read by reflection.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        emulator = (Common) field.get(new Headless());
        List<String> args = new ArrayList<String>();
        // Records are kept in memory. restart reuses this emulator and so keeps them.
        args.add("--rms");
        args.add("memory");
        args.add("--appclasspath");
        args.add(new File("target/classes").getAbsolutePath());
        args.add("PuzzleMidlet");
        if (jad != null)
        {
            // The emulator takes the jad as a file path, so the lines go to a temporary file that
            // is deleted on exit.
            File file = File.createTempFile("game", ".jad");
            file.deleteOnExit();
            FileWriter out = new FileWriter(file);
            out.write(jad);
            out.close();
            args.add("--propertiesjad");
            args.add(file.getAbsolutePath());
        }
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Every method whose name ends in RecordStore throws, so each open fails. Other calls get
        // "broken" for a String, 0 for an int and null otherwise.
        if (recordsFail)
            emulator.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                    new Class<?>[] { RecordStoreManager.class }, (proxy, method, a) -> {
                        if (method.getName().endsWith("RecordStore"))
                            throw new RecordStoreException("the phone's memory is broken");
                        return method.getReturnType() == String.class ? "broken" : method.getReturnType() == int.class ? 0 : null;
                    }));
        // the phone as the MIDlet sees it: notes what it asks of the platform
        final Common real = emulator;
        // Installed before initMIDlet, so the MIDlet's platform calls pass through it from the
        // start.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                new Class<?>[] { MicroEmulator.class }, (proxy, method, a) -> {
                    if (method.getName().equals("platformRequest"))
                    {
                        // Noted and answered false without being passed on, so nothing is opened
                        // on the host.
                        requested = (String) a[0];
                        return false;
                    }
                    // Noted, then still passed on, so the emulator ends the MIDlet as usual.
                    if (method.getName().equals("notifyDestroyed"))
                        destroyed = true;
                    try
                    {
                        return method.invoke(real, a);
                    }
                    catch (InvocationTargetException e)
                    {
                        // Rethrown unwrapped so the MIDlet sees the exception type the emulator
                        // raised.
                        throw e.getCause();
                    }
                }));
        emulator.initMIDlet(true);
    }

    /** Starts the game; jad lines (such as "CHEAT_CODE: deadbeef\n") may be given. */
    public static Phone start(String jad) throws Exception
    {
        return start(jad, false);
    }

    /** Starts the game, with a RecordStore that fails every open when recordsFail. */
    public static Phone start(String jad, boolean recordsFail) throws Exception
    {
        // Set before the emulator is built, since AWT reads it when it is first used.
        System.setProperty("java.awt.headless", "true");
        return new Phone(jad, recordsFail);
    }

    /** Ends the game as the phone does and starts it again, with the same records. */
    public void restart() throws Exception
    {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        // Gives the destroyed MIDlet time to wind down before a new one starts.
        Thread.sleep(200);
        emulator.initMIDlet(true);
    }

    public void stop() throws Exception
    {
        MIDletBridge.getMIDletAccess().destroyApp(true);
    }

    public void hide()
    {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    public void show() throws Exception
    {
        MIDletBridge.getMIDletAccess().startApp();
    }

    public void keyDown(int code)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    public void keyUp(int code)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** Presses and lets go of a key, giving the game a few frames for each. */
    public void press(int code) throws Exception
    {
        keyDown(code);
        Thread.sleep(120);
        keyUp(code);
        Thread.sleep(120);
    }

    public Class<?> gameClass(String name) throws Exception
    {
        // Game classes must come from the MIDlet's own loader. The test's loader would give
        // separate classes with their own static fields.
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    /** A field of the game, private ones too; instance fields of DialogController are the menu's, others the game's. */
    public Object get(String className, String fieldName) throws Exception
    {
        Class<?> type = gameClass(className);
        Field field;
        try
        {
            // getField finds public fields, inherited ones too. Private ones need getDeclaredField
            // and setAccessible.
            field = type.getField(fieldName);
        }
        catch (NoSuchFieldException e)
        {
            field = type.getDeclaredField(fieldName);
            field.setAccessible(true);
        }
        if (java.lang.reflect.Modifier.isStatic(field.getModifiers()))
            return field.get(null);
        // Instance fields are read off PuzzleGame's self, or off its menu for DialogController, so
        // that field must already be set.
        return field.get(get("PuzzleGame", className.equals("DialogController") ? "menu" : "self"));
    }

    public int getInt(String className, String fieldName) throws Exception
    {
        return ((Number) get(className, fieldName)).intValue();
    }

    /** True when the menu on screen has settled and takes keys. */
    public boolean menuReady() throws Exception
    {
        Object menu = get("PuzzleGame", "menu");
        Class<?> type = gameClass("DialogController");
        // menu is null until the first menu exists. Both flags must be set before keys are taken.
        return menu != null && type.getField("ready").getBoolean(menu) && type.getField("inputEnabled").getBoolean(menu);
    }

    /** Waits for the menu to settle on the node, then presses the key. */
    public void choose(int node, int code) throws Exception
    {
        await(node);
        press(code);
    }

    /** Waits for the menu to settle on the node. */
    public void await(final int node) throws Exception
    {
        // Waits five seconds at most. The error names the node the menu is actually on.
        if (!waitFor(5000, () -> menuReady() && getInt("DialogController", "cursor") == node))
            throw new AssertionError("the menu is not on node " + node + " but " + getInt("DialogController", "cursor"));
    }

    /** Moves the cursor entry by entry with up or down, from node to node. */
    public void moveCursor(int from, int to) throws Exception
    {
        // Presses down (-2) toward higher nodes and up (-1) toward lower ones, one press per node.
        // moveCursor(1, 4) presses down on 1, 2 and 3, then waits on 4. The entries must be
        // numbered in screen order.
        for (int node = from; node != to; node += from < to ? 1 : -1)
            choose(node, from < to ? -2 : -1);
        await(to);
    }

    /** Goes through the first run's language menu (English) and sound prompt (with sound) to the main menu. */
    public void toMainMenu() throws Exception
    {
        // Allows 20 s for the splash to reach phase 17 with a settled menu.
        if (!waitFor(20000, () -> getInt("PuzzleGame", "phase") == 17 && menuReady()))
            throw new AssertionError("no menu after the splash");
        // The language menu (50) comes only when no language is stored. Otherwise the sound prompt
        // (58) is first.
        if (getInt("DialogController", "cursor") == 50)
            choose(50, -5);
        choose(58, -5);
        if (!waitFor(3000, () -> getInt("PuzzleGame", "screenState") == 1 && getInt("DialogController", "cursor") == 1))
            throw new AssertionError("no main menu");
    }

    public void set(String className, String fieldName, Object value) throws Exception
    {
        // Only public static fields: getField with a null target.
        gameClass(className).getField(fieldName).set(null, value);
    }

    /** Starts the phone with the cheat code, answers the first-run menus and opens every level with the cheat (key 7 on the records page). */
    public static Phone withAllLevels() throws Exception
    {
        Phone phone = start("CHEAT_CODE: deadbeef\n");
        phone.toMainMenu();
        phone.moveCursor(1, 5);
        phone.choose(5, -5);
        // '7' is char code 55, the key ProgressMenuTest sends as 55.
        phone.choose(16, '7');
        phone.choose(16, -7);
        phone.moveCursor(5, 1);
        return phone;
    }

    /** From the main menu, chooses the level (1-30) in level select and plays on until the player can move. */
    public void playLevel(int level) throws Exception
    {
        choose(1, -5);
        // Worlds are nodes from 37 on and stages nodes 44 to 48, five levels to a world. Level 16
        // is world node 40, stage node 44. Level 7 is 38 and 45.
        moveCursor(37, 37 + (level - 1) / 5);
        press(-5);
        moveCursor(44, 44 + (level - 1) % 5);
        press(-5);
        // The first stage of a world shows the world's story (node 62) first.
        if ((level - 1) % 5 == 0)
            choose(62, -5);
        enterLevel();
    }

    /** Skips the level's intro and waits until the player can move. */
    public void enterLevel() throws Exception
    {
        if (!waitFor(10000, () -> getInt("PuzzleGame", "screenState") == 3))
            throw new AssertionError("no level intro");
        // A short wait so that the intro takes the skip key.
        Thread.sleep(300);
        press(-7);
        if (!waitFor(5000, () -> getInt("PuzzleGame", "screenState") == 2 && (Boolean) get("PuzzleGame", "inLevel")))
            throw new AssertionError("the level did not start");
        Thread.sleep(300);
    }

    /** Walks (or pushes) tiles tiles with an arrow key, letting go inside the last tile so the player stops there. */
    public void walk(int key, int tiles) throws Exception
    {
        final boolean across = key == -3 || key == -4;
        final String axis = across ? "playerX" : "playerY";
        // A tile is two units on the axis, and up and left count down. With playerX 10, walking
        // right 3 tiles targets 16.
        final int target = getInt("PuzzleGame", axis) + (key == -1 || key == -3 ? -2 : 2) * tiles;
        keyDown(key);
        // The key is let go once within one unit of the target, inside the last tile. The limit is
        // 1.5 s per tile.
        boolean moved = waitFor(1500 * tiles, () -> Math.abs(getInt("PuzzleGame", axis) - target) <= 1);
        keyUp(key);
        // After letting go, the player must settle exactly on the target.
        if (!moved || !waitFor(1000, () -> getInt("PuzzleGame", axis) == target))
            throw new AssertionError(axis + " is " + getInt("PuzzleGame", axis) + ", not " + target);
        Thread.sleep(100);
    }

    /** Waits up to ms for the check to hold; false when it never did. */
    public static boolean waitFor(long ms, Check check) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end)
        {
            if (check.done())
                return true;
            Thread.sleep(20);
        }
        // One last check after the deadline, so a condition met right at the end still counts.
        return check.done();
    }
}
