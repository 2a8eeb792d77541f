/*
 * Runs the game on a full-screen Canvas. setState(0) starts a thread whose loop calls the
 * subclass's update() and render() into an off-screen Image, then has paint copy it, about once
 * per 40 ms. Key events arrive on the platform's thread and gather into bit masks under a lock,
 * and beginFrame hands those masks to the frame. Resources are read by id: text files become lines
 * and numbers, and animations become tables cached per resource that numbered slots play with
 * advance(). A loaded level's bytes are read bit by bit and passed to the subclass's abstract
 * callbacks in a fixed order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine the game extends: a full-screen Canvas that runs the frame loop
 * (update() then render() into a buffer that keeps what was drawn), turns keys
 * into bit masks, keeps records in the RecordStore, reads resources by id from
 * the jar (/res/ID.bin, .txt, .png or .wav), draws text with the phone's Font,
 * plays animations in slots and reads the level files.
 */
public abstract class GameEngine extends Canvas implements Runnable
{
    public int screenWidth;
    public int screenHeight;
    /**
     * At least 128 by 160 even when the Canvas reports less; the buffer is made at this size.
     */
    public int canvasWidth;
    public int canvasHeight;
    /**
     * Milliseconds since the previous beginFrame, clamped to 0..100.
     */
    public int frameTicks;
    /**
     * True while render should redraw everything; run() recomputes it after each render from
     * repaintAsked.
     */
    public boolean fullRedraw = true;
    /**
     * Set by advance to the summed moveX and moveY columns of the frames it passed; zero when
     * nothing passed.
     */
    public int moveX;
    public int moveY;
    /**
     * readByte/writeByte move the cursors over these arrays, which callers must supply;
     * clearSaveData drops them.
     */
    public byte[] readBuffer;
    public int readPos;
    public byte[] writeBuffer;
    public int writePos;

    /**
     * The last engine constructed; the static copySlot works on its slots.
     */
    private static GameEngine engine;
    private MIDlet midlet;
    private Thread loop;
    private boolean running;
    private boolean hidden;
    private boolean repaintAsked;
    private long lastFrame;
    private Image buffer;
    /**
     * pressed and released collect key bits between two beginFrame calls; held follows the keys
     * live.
     */
    private int pressed;
    private int released;
    private int held;
    private int pressedNow;
    private int releasedNow;
    /**
     * Raw codes of keys now down, with 0 marking a free place; at most 8 are tracked, and the
     * array is also the lock for all key state.
     */
    private int[] heldCodes = new int[8];
    private Hashtable strings = new Hashtable();
    private Hashtable animations = new Hashtable();
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int fontColor = 0xffffff;
    /**
     * The loaded level's bytes and the next bit readBits takes; level is null again once
     * loadLevelData has run.
     */
    private byte[] level;
    private int bitPos;

    // one animation slot a row: unit rows 0..47, the interface above them
    private static final int SLOTS = 402;
    /**
     * Per slot: resource id (0 for an empty slot), animation number, frame index, ms spent in the
     * frame, and whether it still plays.
     */
    private int[] slotRes = new int[SLOTS];
    private int[] slotAnim = new int[SLOTS];
    private int[] slotFrame = new int[SLOTS];
    private int[] slotTime = new int[SLOTS];
    private boolean[] slotRunning = new boolean[SLOTS];

    public GameEngine(MIDlet midlet)
    {
        this.midlet = midlet;
        engine = this;
        setFullScreenMode(true);
        canvasWidth = Math.max(128, getWidth());
        canvasHeight = Math.max(160, getHeight());
        // render draws into this image, which keeps its pixels between frames, so partial redraws
        // build on the last frame.
        buffer = Image.createImage(canvasWidth, canvasHeight);
    }

    public abstract void update();

    public abstract void render(Graphics g);

    public void setState(int state)
    {
        // State 0 starts the loop only while no thread exists; a later 0 only asks for a repaint.
        if (state == 0 && loop == null)
        {
            running = true;
            loop = new Thread(this);
            loop.start();
        }
        else if (state == 1)
            hidden = true;
        else if (state == 2)
            hidden = false;
        else if (state == 3)
            running = false;
        // Each state, including one with no branch here such as 5, forces a full redraw.
        requestRepaint();
    }

    public final void setNextState(int state)
    {
        setState(state);
        // Only state 3 ends the MIDlet; the loop exits after its current frame because running is
        // now false.
        if (state == 3)
            midlet.notifyDestroyed();
    }

    public final void run()
    {
        lastFrame = System.currentTimeMillis();
        while (running)
        {
            long start = System.currentTimeMillis();
            try
            {
                // repaintAsked is cleared between update and render: a request made in update
                // covers this render and fullRedraw drops to false afterwards, while one made
                // during render keeps fullRedraw true for the next frame.
                update();
                repaintAsked = false;
                render(buffer.getGraphics());
                fullRedraw = repaintAsked;
            }
            catch (RuntimeException e)
            {
                // An exception from update or render is printed and the loop goes on with the next
                // frame.
                e.printStackTrace();
            }
            repaint();
            // serviceRepaints waits until paint has copied the buffer, so the next render does not
            // draw into it mid-copy.
            serviceRepaints();
            long spent = System.currentTimeMillis() - start;
            try
            {
                // Aims at one frame per 40 ms: a frame that took 30 ms sleeps 10, one that took 60
                // ms still sleeps 5.
                Thread.sleep(Math.max(5, 40 - spent));
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the thread.
                return;
            }
        }
    }

    protected void paint(Graphics g)
    {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void beginFrame()
    {
        long now = System.currentTimeMillis();
        // A stall of 500 ms counts as 100, and a clock that goes back counts as 0.
        frameTicks = (int) Math.min(100, Math.max(0, now - lastFrame));
        lastFrame = now;
        // Uses the key handlers' lock, so a press landing between the copy and the clear is not
        // lost.
        synchronized (heldCodes)
        {
            pressedNow = pressed;
            releasedNow = released;
            pressed = 0;
            released = 0;
        }
    }

    public final void requestRepaint()
    {
        fullRedraw = true;
        repaintAsked = true;
    }

    // the phone shows or hides the game (a call, another application): the game pauses and comes back
    protected void showNotify()
    {
        // The base setState has no branch for 5, so here it only requests a full redraw.
        setState(5);
    }

    protected void hideNotify()
    {
        setState(1);
    }

    // keys: game action a gives 1 << a, digit n gives 1 << (16 + n), the soft keys and clear their own bits
    private int keyBits(int code)
    {
        // '3' gives 1 << 19 plus the bit of whatever game action the phone maps to that key.
        if (code >= '0' && code <= '9')
            return 1 << (16 + code - '0') | actionBit(code);
        // -6, -7 and -8 give bits 27, 29 and 26.
        if (code == -6)
            return 0x8000000;
        if (code == -7)
            return 0x20000000;
        if (code == -8)
            return 0x4000000;
        return actionBit(code);
    }

    private int actionBit(int code)
    {
        try
        {
            int action = getGameAction(code);
            // getGameAction returns 0 for a code without an action, which adds no bit.
            return action > 0 ? 1 << action : 0;
        }
        catch (IllegalArgumentException e)
        {
            return 0;
        }
    }

    protected void keyPressed(int code)
    {
        int bits = keyBits(code);
        synchronized (heldCodes)
        {
            pressed |= bits;
            held |= bits;
            // The code takes the first free place; with all 8 taken it is not recorded, though its
            // bits still are.
            for (int i = 0; i < heldCodes.length; i++)
                if (heldCodes[i] == 0)
                {
                    heldCodes[i] = code;
                    break;
                }
        }
        // hidden is set by state 1, which hideNotify and the MIDlet's pauseApp send.
        if (hidden && isShown())
        {
            // a key on the black pause screen resumes the game, which is then shown again
            setState(2);
            setState(5);
        }
    }

    protected void keyReleased(int code)
    {
        int bits = keyBits(code);
        synchronized (heldCodes)
        {
            released |= bits;
            // Clears the key's bits from held even when another held key shares a bit, such as a
            // digit and a key with the same game action.
            held &= ~bits;
            // Every place holding this code is freed.
            for (int i = 0; i < heldCodes.length; i++)
                if (heldCodes[i] == code)
                    heldCodes[i] = 0;
        }
    }

    public final int pressedMask()
    {
        return pressedNow;
    }

    public final int releasedMask()
    {
        return releasedNow;
    }

    public final int heldMask()
    {
        return held;
    }

    /**
     * Compares raw key codes, so only codes within byte range can match.
     */
    public final boolean isKeyHeld(byte code)
    {
        for (int i = 0; i < heldCodes.length; i++)
            if (heldCodes[i] == code)
                return true;
        return false;
    }

    public void resetInput()
    {
        // Clears only the latched masks; held and the bits gathered since the last beginFrame
        // stay.
        pressedNow = 0;
        releasedNow = 0;
    }

    public void resetGame()
    {
        resetInput();
        requestRepaint();
    }

    // the records live in their own stores; this only lets go of the buffers that carried them
    public final void clearSaveData()
    {
        readBuffer = null;
        writeBuffer = null;
        readPos = 0;
        writePos = 0;
    }

    // nothing posts events yet: PuzzleGame.postEvent is the only way in
    public void handleEvent(int type, int value)
    {
    }

    public final byte[] readRecord(int id)
    {
        try
        {
            // Each id has its own store, "rec" plus the id, with one record, number 1; a missing
            // store throws and gives null.
            RecordStore store = RecordStore.openRecordStore("rec" + id, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public final boolean writeRecord(int id, byte[] data)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("rec" + id, true);
            // The first write adds record 1; later writes overwrite it.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            return true;
        }
        catch (Exception e)
        {
            // The store is closed on failure too, ignoring a failing close; the caller only sees
            // false.
            try
            {
                if (store != null)
                    store.closeRecordStore();
            }
            catch (Exception closing)
            {
            }
            return false;
        }
    }

    public final byte readByte()
    {
        // There is no bounds check, so reading past the array throws
        // ArrayIndexOutOfBoundsException.
        return readBuffer[readPos++];
    }

    public final short readShort()
    {
        // Big-endian: Java evaluates the left readByte first, so bytes 0x01 0x02 give 258, and the
        // cast keeps the sign, so 0xFF 0xFE give -2.
        return (short) (readByte() << 8 | readByte() & 0xff);
    }

    public final void writeByte(byte value)
    {
        writeBuffer[writePos++] = value;
    }

    public final void writeShort(short value)
    {
        // High byte first, the order readShort expects.
        writeByte((byte) (value >> 8));
        writeByte((byte) value);
    }

    public static InputStream openResource(String name)
    {
        // Resource names are relative to /res/ in the jar; a missing one gives null.
        return GameEngine.class.getResourceAsStream("/res/" + name);
    }

    // the raw bytes of a resource: ID.bin (the script, the levels)
    public final byte[] loadResource(int id)
    {
        return read(id + ".bin");
    }

    private static byte[] read(String name)
    {
        InputStream in = openResource(name);
        if (in == null)
            throw new RuntimeException("no resource " + name);
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(chunk)) > 0)
                out.write(chunk, 0, n);
            in.close();
            return out.toByteArray();
        }
        catch (java.io.IOException e)
        {
            throw new RuntimeException("cannot read resource " + name);
        }
    }

    // a text resource split in lines, without the comment lines that start with #
    private String[] loadLines(int id)
    {
        String text;
        try
        {
            // UTF-8 first; if the platform lacks it, the default encoding.
            text = new String(read(id + ".txt"), "UTF-8");
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            text = new String(read(id + ".txt"));
        }
        int count = 0;
        // There is at most one line per character plus one, so this array cannot overflow.
        String[] lines = new String[text.length() + 1];
        int start = 0;
        // <= takes the text after the last newline as well; when the text ends in a newline, that
        // extra empty piece is dropped below.
        while (start <= text.length())
        {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            String line = text.substring(start, end);
            // Strips the carriage return of CRLF line ends.
            if (line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            if (line.length() > 0 && line.charAt(0) != '#')
                lines[count++] = line;
            start = end + 1;
        }
        String[] result = new String[count];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    // the numbers of a line (decimal, or hex after 0x), leaving out words and a "quoted label"
    private static int[] numbers(String line)
    {
        // Everything from the first quote on is the label, not numbers.
        if (line.indexOf('"') >= 0)
            line = line.substring(0, line.indexOf('"'));
        // There is at most one number per character.
        int[] values = new int[line.length()];
        int count = 0;
        int start = 0;
        for (int i = 0; i <= line.length(); i++)
        {
            // Space, tab and '|' separate words; the last word is closed when i reaches the end.
            if (i < line.length() && line.charAt(i) != ' ' && line.charAt(i) != '\t' && line.charAt(i) != '|')
                continue;
            String word = line.substring(start, i);
            start = i + 1;
            try
            {
                // Words that do not parse, including the empty ones between two separators, throw
                // and are skipped: "12 0x1f | 3 run" gives 12, 31, 3.
                values[count] = word.startsWith("0x") ? Integer.parseInt(word.substring(2), 16) : Integer.parseInt(word);
                count++;
            }
            catch (NumberFormatException e)
            {
            }
        }
        int[] result = new int[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    public final Image loadImage(int id)
    {
        try
        {
            return Image.createImage("/res/" + id + ".png");
        }
        catch (java.io.IOException e)
        {
            throw new RuntimeException("no image " + id);
        }
    }

    // a sprite set: "colour 0xRRGGBB", then a line a sprite: width height offsetX offsetY [outline] ["label"]
    public final Sprite[] loadSpriteSet(int id)
    {
        String[] lines = loadLines(id);
        // The first number on the first line is the colour; numbers skips the word before it.
        int color = numbers(lines[0])[0];
        Sprite[] sprites = new Sprite[lines.length - 1];
        for (int i = 1; i < lines.length; i++)
        {
            int[] v = numbers(lines[i]);
            String label = null;
            int quote = lines[i].indexOf('"');
            if (quote >= 0)
                label = lines[i].substring(quote + 1, lines[i].lastIndexOf('"'));
            // "outline" counts only when found after the start of the line.
            sprites[i - 1] = new Sprite(v[0], v[1], v[2], v[3], color, label, lines[i].indexOf("outline") > 0);
        }
        return sprites;
    }

    // animations are read when first used; these only read them ahead
    public final void preloadAnimation(int id)
    {
        animation(id);
    }

    public final void markResource(int id, boolean keep)
    {
        // markResource with keep false does nothing.
        if (keep)
            animation(id);
    }

    public final void commitLoad()
    {
    }

    public final void loadStrings(int id)
    {
        // A new table replaces the previous language's strings entirely.
        strings.clear();
        String[] lines = loadLines(id);
        for (int i = 0; i < lines.length; i++)
        {
            // Lines without a tab are skipped; the text before the tab, trimmed, is parsed as the
            // decimal id.
            int tab = lines[i].indexOf('\t');
            if (tab < 0)
                continue;
            StringBuffer text = new StringBuffer();
            String raw = lines[i].substring(tab + 1);
            for (int c = 0; c < raw.length(); c++)
            {
                // The two characters backslash and n become a newline; any other backslash is
                // kept.
                if (raw.charAt(c) == '\\' && c + 1 < raw.length() && raw.charAt(c + 1) == 'n')
                {
                    text.append('\n');
                    c++;
                }
                else
                    text.append(raw.charAt(c));
            }
            strings.put(new Integer(Integer.parseInt(lines[i].substring(0, tab).trim())), text.toString());
        }
    }

    public final String getString(int id)
    {
        String s = (String) strings.get(new Integer(id));
        // An unknown id gives an empty string.
        return s == null ? "" : s;
    }

    // text is drawn with the phone's font, in the colour of the sheet chosen last
    public final void useFont(Sprite[] sheet)
    {
        // The colour is that of the sheet's first sprite; a null or empty sheet leaves it
        // unchanged.
        if (sheet != null && sheet.length > 0)
            fontColor = sheet[0].color;
    }

    public final void selectFont(int id)
    {
        // The id plays no part; this resets the colour to white.
        fontColor = 0xffffff;
    }

    public final void drawText(Graphics g, String s, int x, int y, int anchor)
    {
        drawSubstring(g, s, 0, s.length(), x, y, anchor);
    }

    public final void drawSubstring(Graphics g, String s, int start, int len, int x, int y, int anchor)
    {
        // An empty or out-of-range piece draws nothing instead of throwing.
        if (len <= 0 || start < 0 || start + len > s.length())
            return;
        // The caller's colour is restored afterwards.
        int color = g.getColor();
        g.setFont(font);
        g.setColor(fontColor);
        g.drawSubstring(s, start, len, x, y, anchor);
        g.setColor(color);
    }

    public final int stringWidth(String s)
    {
        return font.stringWidth(s);
    }

    public final int charWidth(char c)
    {
        return font.charWidth(c);
    }

    public final int measureChars(char[] chars, int offset, int length)
    {
        return font.charsWidth(chars, offset, length);
    }

    public final int getLineHeight()
    {
        return font.getHeight();
    }

    /*
     * An animation resource: "anim N [loop]" starts animation N, then a line a frame:
     * ms sprite x y moveX moveY [| x y w h v]... (sprite -1 draws nothing; each
     * "|" group is one of the frame's rectangles).
     */
    private int[][][] animation(int res)
    {
        // Tables are cached per resource id, so each file is parsed once.
        Integer key = new Integer(res);
        int[][][] anims = (int[][][]) animations.get(key);
        if (anims != null)
            return anims;
        String[] lines = loadLines(res);
        int count = 0;
        // The first pass sizes the table by the highest animation number; numbers absent from the
        // file stay null, and frames() treats them as empty.
        for (int i = 0; i < lines.length; i++)
            if (lines[i].startsWith("anim"))
                count = Math.max(count, numbers(lines[i])[0] + 1);
        anims = new int[count][][];
        int current = -1;
        for (int i = 0; i < lines.length; i++)
        {
            if (lines[i].startsWith("anim"))
            {
                current = numbers(lines[i])[0];
                int frames = 0;
                // Counts the frame lines up to the next "anim" line or the end.
                while (i + 1 + frames < lines.length && !lines[i + 1 + frames].startsWith("anim"))
                    frames++;
                anims[current] = new int[frames + 1][];
                // Row 0 holds the loop flag: 1 when "loop" appears after the start of the line.
                anims[current][0] = new int[] { lines[i].indexOf("loop") > 0 ? 1 : 0 };
                for (int f = 1; f <= frames; f++)
                    anims[current][f] = numbers(lines[i + f]);
                // Skips past the frame lines just read.
                i += frames;
            }
        }
        animations.put(key, anims);
        return anims;
    }

    // the frames of an animation: [0] holds the loop flag, [1..] the frames
    private int[][] frames(int res, int anim)
    {
        int[][][] anims = animation(res);
        // An unknown or absent animation gives only a non-looping flag row, which callers treat as
        // having no frames.
        if (anim < 0 || anim >= anims.length || anims[anim] == null)
            return new int[][] { { 0 } };
        return anims[anim];
    }

    private int[] currentFrame(int slot)
    {
        if (slotRes[slot] == 0)
            return null;
        int[][] frames = frames(slotRes[slot], slotAnim[slot]);
        return frames.length > 1 ? frames[1 + slotFrame[slot]] : null;
    }

    public final void setFrame(int slot, int res, int anim)
    {
        slotRes[slot] = res;
        slotAnim[slot] = anim;
        slotFrame[slot] = 0;
        slotTime[slot] = 0;
        // A slot runs only when its animation has at least one frame.
        slotRunning[slot] = frames(res, anim).length > 1;
    }

    // plays ms of the slot's animation; moveX/moveY get the motion of the frames played. True while it runs.
    public final boolean advance(int slot, int ms)
    {
        moveX = 0;
        moveY = 0;
        if (slotRes[slot] == 0 || !slotRunning[slot])
            return false;
        int[][] frames = frames(slotRes[slot], slotAnim[slot]);
        boolean loop = frames[0][0] == 1;
        slotTime[slot] += ms;
        // Each pass consumes the current frame once its time has elapsed: with 100 ms frames of
        // moveX 2, advance(slot, 250) consumes two frames and leaves slotTime 50 and moveX 4.
        while (slotRunning[slot] && slotTime[slot] >= frames[1 + slotFrame[slot]][0])
        {
            int[] frame = frames[1 + slotFrame[slot]];
            // A looping animation stops advancing at a frame of 0 ms or less, which keeps a loop
            // of such frames from spinning here forever; a one-shot animation passes them at once.
            if (frame[0] <= 0 && loop)
                break;
            slotTime[slot] -= frame[0];
            moveX += frame[4];
            moveY += frame[5];
            // A next frame exists while slotFrame + 2 < frames.length. At the end a loop restarts
            // at 0, while a one-shot stops on its last frame, which currentFrame keeps returning.
            if (slotFrame[slot] + 2 < frames.length)
                slotFrame[slot]++;
            else if (loop)
                slotFrame[slot] = 0;
            else
                slotRunning[slot] = false;
        }
        return slotRunning[slot];
    }

    public final int getAnim(int slot)
    {
        return slotAnim[slot];
    }

    public final int getPhase(int slot)
    {
        return slotFrame[slot];
    }

    public static void copySlot(int fromSlot, int toSlot)
    {
        // Works on the last engine constructed.
        engine.slotRes[toSlot] = engine.slotRes[fromSlot];
        engine.slotAnim[toSlot] = engine.slotAnim[fromSlot];
        engine.slotFrame[toSlot] = engine.slotFrame[fromSlot];
        engine.slotTime[toSlot] = engine.slotTime[fromSlot];
        engine.slotRunning[toSlot] = engine.slotRunning[fromSlot];
    }

    // the rectangles of the slot's current frame, 5 shorts each; the rest of out is cleared
    public final int readState(short[] out, int slot, int frame)
    {
        int[] f = currentFrame(slot);
        // The numbers after the first six are rectangles of five: a frame of 16 numbers gives 2,
        // copied to out[0..9].
        int count = f == null ? 0 : (f.length - 6) / 5;
        for (int i = 0; i < out.length; i++)
            out[i] = (short) (i < count * 5 ? f[6 + i] : 0);
        return count;
    }

    private static void bounds(int[] frame, Sprite[] sheet, int x, int y, int[] out)
    {
        // Without a valid sprite, out becomes (x, y, 0, 0).
        Sprite s = frame == null || sheet == null || frame[1] < 0 || frame[1] >= sheet.length ? null : sheet[frame[1]];
        // Adds the frame's offset and the sprite's pivot: the same top-left corner Sprite.draw
        // fills when draw passes x + frame[2].
        out[0] = s == null ? x : x + frame[2] + s.pivotX;
        out[1] = s == null ? y : y + frame[3] + s.pivotY;
        out[2] = s == null ? 0 : s.width;
        out[3] = s == null ? 0 : s.height;
    }

    public final void readFrame(Sprite[] sheet, int slot, int x, int y, int flags, int[] out)
    {
        bounds(currentFrame(slot), sheet, x, y, out);
    }

    public final void readSpriteFrame(Sprite[] sheet, int res, int anim, int frame, int[] out)
    {
        int[][] frames = frames(res, anim);
        // A frame index past the end gives empty bounds at the origin.
        bounds(frames.length > 1 + frame ? frames[1 + frame] : null, sheet, 0, 0, out);
    }

    private static void draw(Graphics g, int[] frame, Sprite[] sheet, int x, int y, int flags)
    {
        if (frame != null && sheet != null && frame[1] >= 0 && frame[1] < sheet.length)
            sheet[frame[1]].draw(g, x + frame[2], y + frame[3], flags);
    }

    public final void drawFrame(Graphics g, Sprite[] sheet, int slot, int x, int y, int flags)
    {
        draw(g, currentFrame(slot), sheet, x, y, flags);
    }

    public final void drawSpriteFrame(Graphics g, Sprite[] sheet, int res, int anim, int x, int y, int flags)
    {
        int[][] frames = frames(res, anim);
        // Only the first frame is drawn, whatever the slot state.
        draw(g, frames.length > 1 ? frames[1] : null, sheet, x, y, flags);
    }

    public static void drawRegion(Image image, int sx, int sy, int w, int h, Graphics g, int x, int y)
    {
        // No transform, anchored at the top left.
        g.drawRegion(image, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void loadLevel(int id)
    {
        level = loadResource(id);
        // The next readBits starts at the first bit of the new level.
        bitPos = 0;
    }

    /*
     * Reads the level that loadLevel loaded, once (every caller passes null: the
     * stream is the loaded level's bytes, already read by loadLevel): the header
     * (PuzzleGame's readLevelHeader), the tile count, tile set image id, tile width
     * and height, each tile's code, the map's columns and rows, a tile a cell row by
     * row, then the objects: type, x and y in pixels and what readObject reads.
     */
    public final void loadLevelData(DataInputStream in)
    {
        // Also returns on a second call, since level is cleared at the end.
        if (level == null)
            return;
        readLevelHeader();
        int count = readBits(8);
        int tileSet = readBits(16);
        int tileW = readBits(8);
        initTiles(count, tileSet, tileW, readBits(8));
        // Tile codes are numbered from 1 to count.
        for (int i = 1; i <= count; i++)
            readTileCode(i);
        int cols = readBits(8);
        int rows = readBits(8);
        createMap(cols, rows);
        // Row by row with x inner, 8 bits a cell, so tile values run 0..255.
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++)
                setTile(x, y, readBits(8));
        int objects = readBits(8);
        for (int i = 0; i < objects; i++)
        {
            // Each object is a 5-bit type, a 16-bit x, then a 16-bit y; readObject then reads its
            // own bits.
            int type = readBits(5);
            int x = readBits(16);
            readObject(type, x, readBits(16));
        }
        level = null;
    }

    public final int readBits(int n)
    {
        int value = 0;
        for (int i = 0; i < n; i++, bitPos++)
            value = value << 1 | level[bitPos >> 3] >> 7 - (bitPos & 7) & 1;
        return value;
    }

    public abstract void readLevelHeader();

    public abstract void initTiles(int count, int tileSet, int tileW, int tileH);

    public abstract void readTileCode(int index);

    public abstract void createMap(int cols, int rows);

    public abstract void setTile(int x, int y, int tile);

    public abstract void readObject(int type, int x, int y);

    public final void openUrl(String url)
    {
        try
        {
            // platformRequest hands the URL to the phone; a failure is only printed.
            midlet.platformRequest(url);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
