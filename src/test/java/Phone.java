import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.MIDletBridge;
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
    public interface Check
    {
        boolean done() throws Exception;
    }

    private final Common emulator;

    private Phone(String jad) throws Exception
    {
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        emulator = (Common) field.get(new Headless());
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        args.add("--appclasspath");
        args.add(new File("target/classes").getAbsolutePath());
        args.add("PuzzleMidlet");
        if (jad != null)
        {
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
        emulator.initMIDlet(true);
    }

    /** Starts the game; jad lines (such as "CHEAT_CODE: deadbeef\n") may be given. */
    public static Phone start(String jad) throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        return new Phone(jad);
    }

    /** Ends the game as the phone does and starts it again, with the same records. */
    public void restart() throws Exception
    {
        MIDletBridge.getMIDletAccess().destroyApp(true);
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
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    public Object get(String className, String fieldName) throws Exception
    {
        Field field = gameClass(className).getField(fieldName);
        return field.get(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : get("PuzzleGame", "self"));
    }

    public int getInt(String className, String fieldName) throws Exception
    {
        return ((Number) get(className, fieldName)).intValue();
    }

    /** True when the menu on screen has settled and takes keys. */
    public boolean menuReady() throws Exception
    {
        Object status = get("PuzzleGame", "status");
        Class<?> menu = gameClass("DialogController");
        return status != null && menu.getField("ready").getBoolean(status) && menu.getField("inputEnabled").getBoolean(status);
    }

    /** Waits for the menu to settle on the node, then presses the key. */
    public void choose(final int node, int code) throws Exception
    {
        if (!waitFor(5000, () -> menuReady() && getInt("DialogController", "cursor") == node))
            throw new AssertionError("the menu is not on node " + node + " but " + getInt("DialogController", "cursor"));
        press(code);
    }

    public void set(String className, String fieldName, Object value) throws Exception
    {
        gameClass(className).getField(fieldName).set(null, value);
    }

    /** Starts the phone with the cheat code, answers the first-run menus and opens every level with the cheat (key 7 on the records page). */
    public static Phone withAllLevels() throws Exception
    {
        final Phone phone = start("CHEAT_CODE: deadbeef\n");
        if (!waitFor(20000, () -> phone.getInt("PuzzleGame", "phase") == 17))
            throw new AssertionError("the game did not start");
        phone.choose(50, -5);
        phone.choose(58, -5);
        for (int node = 1; node < 5; node++)
            phone.choose(node, -2);
        phone.choose(5, -5);
        phone.choose(16, '7');
        phone.choose(16, -7);
        for (int node = 5; node > 1; node--)
            phone.choose(node, -1);
        return phone;
    }

    /** From the main menu, chooses the level (1-30) in level select and plays on until the player can move. */
    public void playLevel(int level) throws Exception
    {
        int world = (level - 1) / 5;
        int stage = (level - 1) % 5;
        choose(1, -5);
        for (int node = 37; node < 37 + world; node++)
            choose(node, -2);
        choose(37 + world, -5);
        for (int node = 44; node < 44 + stage; node++)
            choose(node, -2);
        choose(44 + stage, -5);
        if (stage == 0)
            choose(62, -5);
        enterLevel();
    }

    /** Skips the level's intro and waits until the player can move. */
    public void enterLevel() throws Exception
    {
        if (!waitFor(10000, () -> getInt("PuzzleGame", "screenState") == 3))
            throw new AssertionError("no level intro");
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
        final int target = getInt("PuzzleGame", axis) + (key == -1 || key == -3 ? -2 : 2) * tiles;
        keyDown(key);
        boolean moved = waitFor(1500 * tiles, () -> Math.abs(getInt("PuzzleGame", axis) - target) <= 1);
        keyUp(key);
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
        return check.done();
    }
}
