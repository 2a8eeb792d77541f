/*
 * Runs a menu screen driven by a table of packed int entries: loadScript decodes the table, update
 * turns key presses into cursor moves or queued commands, and paint draws the block of entries
 * around the cursor inside an animated panel. Each entry keeps an op in its top six bits, a jump
 * target in bits 8 to 15 and a string id in the low byte. Four flag bits mark it as drawn
 * (0x1000000), able to hold the cursor (0x2000000), first in its block (0x800000) or last in its
 * block (0x400000). A command goes through sendCommand, which starts panel animation 400 and
 * clears ready; update then calls processCommand each frame until the animation ends, and
 * processCommand applies the command once. Cursor moves work the same way through startCursorMove
 * and updateCursor, so the cursor index changes only after the button animation settles. Much of
 * the state is static and shared with the PuzzleGame held in core, which does the drawing,
 * strings, animation frames and input.
 */
import javax.microedition.lcdui.Graphics;

public final class DialogController
{
    /**
     * Stores the game in the static core field, so every static method here uses the game passed
     * to the most recent constructor call. The scratch arrays receive the rectangles that
     * readFrame and readState fill.
     */
    public DialogController(PuzzleGame game)
    {
        prevViewport = new int[4];
        buttonRect = new short[5];
        textRect = new int[4];
        lastCursorRect = new int[4];
        core = game;
    }

    /**
     * Decodes the table only while script is null, so once a table exists resId is not used. Every
     * call resets the transition state: ready and waiting become false, so later update calls run
     * processCommand until animation 400 finishes.
     */
    public final void loadScript(int resId)
    {
        if(script == null)
        {
            byte bytes[] = core.loadResource(resId);
            // Four bytes make one entry and trailing bytes that do not fill a group are dropped;
            // for example, 10 bytes give 2 entries.
            int count = bytes.length >> 2;
            script = new int[count];
            for(int n = count - 1; n >= 0; n--)
            {
                int offset = n << 2;
                // The bytes are read big-endian. For example, bytes 04 00 01 05 give 0x04000105,
                // which is op 1, target 1 and string id 5.
                script[n] = ((bytes[offset] & 0xff) << 24) + ((bytes[offset + 1] & 0xff) << 16) + ((bytes[offset + 2] & 0xff) << 8) + 
                (bytes[offset + 3] & 0xff);
            }

            // Hides every entry with string id 101 or 104, and with id 97 when no more-games URL
            // is set, and removes its cursor bit. This sits inside the null check, so it runs once
            // per decoded table.
            setNodeFlags(101, false, false);
            if(PuzzleGame.moreGamesUrl == null)
                setNodeFlags(97, false, false);
            setNodeFlags(104, false, false);
        }
        core.setFrame(400, 7170, 4);
        int bounds[] = new int[4];
        ready = false;
        waiting = false;
        buttonSettled = true;
        pendingCommand = -1;
        cursor = 0;
        lastOp = -1;
        core.resetInput();
        needsClear = true;
        needsRedraw = true;
        // If entry 0 cannot hold the cursor, the menu starts on entry 1, the same rule
        // showMainMenu applies.
        if((script[cursor] & 0x2000000) == 0)
            cursor++;
        // Chooses the first button frame from the neighbours. Frame 35 is used when the entries on
        // both sides cannot hold the cursor. Frame 13 is used when the cursor entry does not start
        // a block and is either at index 0 or follows an entry that can hold the cursor. Frame 14
        // is used in every other case.
        if(cursor - 1 >= 0 && (script[cursor - 1] & 0x2000000) == 0 && cursor + 1 < script.length && (script[cursor + 1] & 0x2000000) == 0)
            core.setFrame(401, 7170, 35);
        else
        if((script[cursor] & 0x800000) == 0 && (cursor - 1 < 0 || (script[cursor - 1] & 0x2000000) != 0))
            core.setFrame(401, 7170, 13);
        else
            core.setFrame(401, 7170, 14);
        // Caches the button and text rectangles of animation 401, which drawCursor uses to place
        // the highlight.
        core.readState(buttonRect, 401, 0);
        core.readFrame(core.textSheet, 401, 0, 0, 0, textRect);
        // Copies into PuzzleGame's footer fields the widths of frame 1 of animation 50, frame 0 of
        // animation 51 and frame 2 of animation 52.
        core.setFrame(50, 7169, 1);
        core.readFrame(core.uiSheet, 50, 0, 160, 0, bounds);
        PuzzleGame.footerX = bounds[2];
        core.setFrame(51, 7169, 0);
        core.readFrame(core.uiSheet, 51, 0, 160, 0, bounds);
        PuzzleGame.footerEndPad = bounds[2];
        core.setFrame(52, 7169, 2);
        core.readFrame(core.uiSheet, 52, 0, 160, 0, bounds);
        PuzzleGame.footerStep = bounds[2];
        // paint recomputes currentBlock from the cursor. pendingState 0 matches none of the states
        // updateCursor acts on.
        currentBlock = 0;
        pendingState = 0;
    }

    /**
     * Moves the cursor only and leaves ready, waiting and the animations unchanged.
     */
    public static void showMainMenu()
    {
        cursor = 0;
        if((script[cursor] & 0x2000000) == 0)
            cursor = 1;
    }

    /**
     * Stores the playing track in nextTrack before calling stopSound(-1), then switches animation
     * 400 to frame 6. The cursor is placed on entry 29 directly, with no search for an entry that
     * can hold it.
     */
    public static void showPauseMenu()
    {
        cursor = 29;
        PuzzleGame.nextTrack = PuzzleGame.currentTrack;
        PuzzleGame.stopSound(-1);
        core.setFrame(400, 7170, 6);
    }

    public static void showSoundPrompt()
    {
        cursor = 58;
    }

    public static void showLanguageMenu()
    {
        cursor = 50;
    }

    /**
     * Scans forward from pos and returns the first later index whose entry has a bit of mask. It
     * returns pos unchanged when pos already ends its block, or when the block end is reached
     * without a match. The end entry is tested against mask before the end test, so it can itself
     * be returned. Example: if 11 lacks mask and 12 has it, a search from 10 gives 12; if 12
     * lacked mask and ended the block, the result would be 10.
     */
    private static int findNextWithFlag(int pos, int mask)
    {
        int start = pos;
        while(pos < script.length && (script[pos] & 0x400000) == 0)
        {
            pos++;
            if((script[pos] & mask) != 0)
                return pos;
            if((script[pos] & 0x400000) != 0)
                return start;
        }
        return start;
    }

    /**
     * Steps backward from pos one entry per pass and returns the nearest earlier index whose entry
     * has a bit of mask. Stepping stops at an entry flagged 0x800000. If pos starts its block and
     * has the mask, pos is returned straight away.
     */
    private static int findPrevWithFlag(int pos, int mask)
    {
        int found = pos;
        do
        {
            if((script[pos] & 0x800000) == 0)
            {
                pos--;
                if((script[pos] & mask) != 0)
                    found = pos;
            }
            // Reaching the block's first entry without a match returns found, which at that point
            // still equals the starting pos.
            if((script[pos] & 0x800000) != 0 && (script[pos] & mask) == 0)
                return found;
        } while((script[pos] & mask) == 0);
        return found;
    }

    /**
     * Handles one frame of menu logic, in a fixed order. A pending level start is handled first.
     * Then the cursor animation is advanced. Then either the panel transition runs, while ready is
     * false, or input is read. Input is read only while both waiting (set when animation 400
     * ended) and inputEnabled (set when the cursor animation settled) are true.
     */
    public final void update(int ms)
    {
        if(levelRequested)
        {
            // Builds a 1-based level number; for example, world 2 and stage 3 give 2*5+3+1 = 14.
            // pendingReturn overrides this with levelsUnlocked, as set by an op 25 page when level
            // is 30 or more.
            PuzzleGame.level = selectedWorld * 5 + selectedStage + 1;
            if(pendingReturn)
            {
                PuzzleGame.level = PuzzleGame.levelsUnlocked;
                pendingReturn = false;
            }
            // Hands control to screen state 2 with the level load starting at step 0. The flag is
            // cleared so this branch runs only once per request.
            PuzzleGame.inLevel = false;
            PuzzleGame.levelLoadStep = 0;
            PuzzleGame.screenState = 2;
            needsClear = true;
            needsRedraw = true;
            levelRequested = false;
            return;
        }
        updateCursor(ms);
        if(!ready)
        {
            processCommand(ms);
            return;
        }
        // savedViewport holds the viewport as it was at the start of this input frame.
        savedViewport[0] = viewport[0];
        savedViewport[1] = viewport[1];
        savedViewport[2] = viewport[2];
        savedViewport[3] = viewport[3];
        if(inputEnabled && waiting)
        {
            int start = cursor;
            int node = script[cursor];
            // op comes from a signed shift of the top six bits, and target from bits 8 to 15, both
            // as packed by loadScript.
            int op = node >> 26;
            int target = node >> 8 & 0xff;
            // In a popup, an entry with no target goes to entry 29, unless
            // PuzzleGame.suppressSound is set.
            if(target == 0 && popup && !PuzzleGame.suppressSound)
                target = 29;
            int key = PuzzleGame.pressedKey;
            // Keys 1 and 2 are ignored while core's matching arrow flag is off.
            if(key == 1 && !core.leftArrowOn)
                key = 0;
            if(key == 2 && !core.rightArrowOn)
                key = 0;
            switch(op)
            {
            // These are jump entries. Keys 2 and 3 both activate them, and on activation the page
            // text is discarded.
            case 0:
            case 17:
            case 23:
                text = null;
                if(key != 3 && key != 2)
                    break;
                // Entry 37 leads to the world list, which is skipped while only one level is
                // unlocked. In that case, if string 166 is non-empty, the cursor goes to 62 with
                // command 10 and argument 3. Otherwise command 12 with argument 3 starts the level
                // at once.
                if(target == 37)
                {
                    if(PuzzleGame.levelsUnlocked == 1)
                    {
                        if(!core.getString(166).equals(""))
                        {
                            targetIndex = 62;
                            commitTarget();
                            sendCommand(10, 3);
                            return;
                        }
                        sendCommand(12, 3);
                        return;
                    }
                    // Enables world entry 37+n when levelsUnlocked >= 5n+1. For example,
                    // levelsUnlocked 11 enables entries 37 to 39 and disables entries 40 to 42.
                    for(int n = 0; n < 6; n++)
                        if(PuzzleGame.levelsUnlocked >= 5 * n + 1)
                            script[37 + n] |= 0x2000000;
                        else
                            script[37 + n] &= 0xfdffffff;

                }
                // Op 23 opens one world's stage list. The world index is the string id minus 14.
                // Stage entries 44 to 48 are enabled for levels below levelsUnlocked. Example: for
                // world 1 with levelsUnlocked 8, levels 5, 6 and 7 pass the test, so three stages
                // are enabled and two are disabled.
                if(op == 23)
                {
                    pendingReturn = false;
                    selectedWorld = (node & 0xff) - 14;
                    int unlocked = 0;
                    for(int n = 0; n < 5; n++)
                        if(PuzzleGame.levelsUnlocked > 5 * selectedWorld + n)
                        {
                            script[44 + n] |= 0x2000000;
                            unlocked++;
                        } else
                        {
                            script[44 + n] &= 0xfdffffff;
                        }

                    // When only one stage is open, the button gets frame 35, the same frame
                    // loadScript uses when neither neighbour can hold the cursor.
                    if(unlocked == 1)
                    {
                        core.setFrame(401, 7170, 35);
                        core.readState(buttonRect, 401, 0);
                    }
                }
                targetIndex = target;
                commitTarget();
                sendCommand(10, -1);
                break;

            // Toggles soundMode between 0 and 1 and leaves mode 2 unchanged. The redraw and the
            // reset of suppressSound and sfxCooldown happen in every mode.
            case 1:
                if(key != 3 && key != 2)
                    break;
                needsRedraw = true;
                switch(PuzzleGame.soundMode)
                {
                case 0:
                    PuzzleGame.soundMode = 1;
                    PuzzleGame.stopSound(-1);
                    break;

                case 1:
                    PuzzleGame.soundMode = 0;
                    PuzzleGame.stopSound(-1);
                    break;

                default:
                    break;
                }
                PuzzleGame.suppressSound = false;
                PuzzleGame.sfxCooldown = -1;
                break;

            case 3:
                if(key == 2 || key == 3)
                {
                    // Stage entries have string ids starting at 21, so id 23 is stage 2. level is
                    // set here without the +1 that update adds when it handles levelRequested.
                    // Stage 0 jumps to the entry's target first when the world's string 166+world
                    // is non-empty. Every other stage starts the level through command 12 with
                    // argument 3.
                    selectedStage = (node & 0xff) - 21;
                    PuzzleGame.level = selectedWorld * 5 + selectedStage;
                    if((node & 0xff) == 21 && !core.getString(166 + selectedWorld).equals(""))
                    {
                        targetIndex = target;
                        commitTarget();
                        sendCommand(10, 3);
                    } else
                    {
                        sendCommand(12, 3);
                    }
                }
                break;

            case 4:
                // Only the op 4 entry with string id 31 scrolls. Its slider is set up once,
                // guarded by viewportValid, which key 1 clears.
                if((node & 0xff) == 31)
                {
                    if(!viewportValid)
                    {
                        core.setupSlider(36, panelRect[3] - 8, 12, 23, panelRect);
                        viewportValid = true;
                        core.useFont(core.backdrop);
                    }
                    // Releasing key 4 or 8 after less than 300 ms of holding scrolls one step and
                    // consumes the release. While the key is held, frameDelta is added each frame,
                    // and from 300 ms on the slider scrolls two steps per frame. Example: with 50
                    // ms frames, the sixth held frame reaches 300.
                    if(PuzzleGame.releasedKey == 4)
                    {
                        if(PuzzleGame.keyHoldTime < 300)
                        {
                            core.scrollSlider(true, 1);
                            PuzzleGame.releasedKey = 0;
                        }
                        PuzzleGame.keyHoldTime = 0;
                    } else
                    if(PuzzleGame.releasedKey == 8)
                    {
                        if(PuzzleGame.keyHoldTime < 300)
                        {
                            core.scrollSlider(false, 1);
                            PuzzleGame.releasedKey = 0;
                        }
                        PuzzleGame.keyHoldTime = 0;
                    } else
                    if(PuzzleGame.heldKey == 4)
                    {
                        PuzzleGame.keyHoldTime += core.frameDelta;
                        if(PuzzleGame.keyHoldTime >= 300)
                            core.scrollSlider(true, 2);
                    } else
                    if(PuzzleGame.heldKey == 8)
                    {
                        PuzzleGame.keyHoldTime += core.frameDelta;
                        if(PuzzleGame.keyHoldTime >= 300)
                            core.scrollSlider(false, 2);
                    }
                }
                break;

            case 5:
            case 6:
            case 24:
            case 25:
            case 26:
            case 27:
                // The page text is built only on the first frame with this op, while lastOp still
                // differs; later frames handle scrolling and activation. Key 1 sets lastOp back to
                // -1, so the page is built again the next time it is shown.
                if(lastOp != op)
                {
                    String pageText;
                    if(op == 5)
                    {
                        // Op 5 appends the application property GAME_VERSION after strings 94 and
                        // 92, and uses a built-in string when that property is absent.
                        if(PuzzleGame.midlet.getAppProperty("GAME_VERSION") != null)
                        {
                            pageText = new StringBuffer(core.getString(94)).append(core.getString(92)).append(PuzzleGame.midlet.getAppProperty("GAME_VERSION")).append(" ").toString();
                        } else
                        {
                            System.out.println("jad property not found");
                            pageText = new StringBuffer(core.getString(94)).append(core.getString(92)).append("0.8.97").append(" ").toString();
                        }
                    } else
                    if(op == 24)
                        pageText = core.getString(166 + PuzzleGame.level / 5);
                    else
                    if(op == 25)
                        pageText = new StringBuffer(core.getString(32)).append("\n\n\n").append(core.getString(35 + PuzzleGame.level / 5)).toString();
                    else
                    if(op == 26)
                    {
                        // Op 26 builds a summary: string 33, then string 34 with a separator and
                        // string 35. After that comes one line per world, with string 14+world
                        // followed by string 36+world once the next world's first level is
                        // unlocked, and XXXXX before that. For example, levelsUnlocked 11 fills in
                        // worlds 0 and 1.
                        StringBuffer stringbuffer = new StringBuffer();
                        stringbuffer.append(core.getString(33));
                        stringbuffer.append("\n\n");
                        // Only language code 14336 uses the separator with a space before the
                        // colon; every other code uses a plain colon.
                        if(languages[languageIndex] == 14336)
                            stringbuffer.append(new StringBuffer(core.getString(34)).append(" : ").toString());
                        else
                            stringbuffer.append(new StringBuffer(core.getString(34)).append(": ").toString());
                        stringbuffer.append(core.getString(35));
                        for(int world = 0; world < 6; world++)
                        {
                            stringbuffer.append('\n');
                            if(languages[languageIndex] == 14336)
                                stringbuffer.append(new StringBuffer(core.getString(14 + world)).append(" : ").toString());
                            else
                                stringbuffer.append(new StringBuffer(core.getString(14 + world)).append(": ").toString());
                            if(PuzzleGame.levelsUnlocked >= (world + 1) * 5 + 1)
                                stringbuffer.append(core.getString(36 + world));
                            else
                                stringbuffer.append("XXXXX");
                        }

                        pageText = stringbuffer.toString();
                    } else
                    {
                        pageText = core.getString(script[cursor] & 0xff);
                    }
                    // The knob frame is read once, while its width is still 0, because the
                    // narrower re-wrap below needs that width.
                    if(core.sliderKnobBounds[2] == 0)
                        core.readSpriteFrame(core.textSheet, 7170, 12, 0, core.sliderKnobBounds);
                    // Wraps the text to the panel width minus the 8-pixel border. If the result is
                    // taller than the inner height, it is wrapped again, narrower by the knob
                    // width, and the slider is set up for the new wrapped height.
                    text = wrapText(pageText, panelRect[2] - 8);
                    if(wrappedHeight > panelRect[3] - 8)
                    {
                        text = wrapText(pageText, (panelRect[2] - 8) - core.sliderKnobBounds[2]);
                        // On block 81, a break inside E-MAIL is moved: the newline after E- is
                        // dropped and a newline is placed before E-, so E-MAIL stays on one line.
                        if(currentBlock == 81)
                        {
                            int emailPos = text.indexOf("E-\nMAIL");
                            if(emailPos != -1)
                            {
                                int len = text.length();
                                text = new StringBuffer(text.substring(0, emailPos)).append("\n").append(text.substring(emailPos, emailPos + 2)).append(text.substring(emailPos + 3, len)).toString();
                            }
                        }
                        core.setupSlider(wrappedHeight, panelRect[3] - 8, 12, 21, panelRect);
                    }
                } else
                if(PuzzleGame.releasedKey == 4)
                {
                    if(PuzzleGame.keyHoldTime < 300)
                    {
                        core.scrollSlider(true, 1);
                        PuzzleGame.releasedKey = 0;
                    }
                    PuzzleGame.keyHoldTime = 0;
                } else
                if(PuzzleGame.releasedKey == 8)
                {
                    if(PuzzleGame.keyHoldTime < 300)
                    {
                        core.scrollSlider(false, 1);
                        PuzzleGame.releasedKey = 0;
                    }
                    PuzzleGame.keyHoldTime = 0;
                } else
                if(PuzzleGame.heldKey == 4)
                {
                    PuzzleGame.keyHoldTime += core.frameDelta;
                    if(PuzzleGame.keyHoldTime >= 300)
                        core.scrollSlider(true, 2);
                } else
                if(PuzzleGame.heldKey == 8)
                {
                    PuzzleGame.keyHoldTime += core.frameDelta;
                    if(PuzzleGame.keyHoldTime >= 300)
                        core.scrollSlider(false, 2);
                } else
                if(op == 25 && (key == 2 || key == 3))
                {
                    // Activating an op 25 page goes to entry 0 and sets pendingReturn from level
                    // 30 on; below that it follows the entry's target. When string 166 is empty
                    // and the target is not 0, the level starts at once. For example, level 12
                    // gives world 2, so the level request then computes 2*5+0+1 = 11.
                    if(PuzzleGame.level >= 30)
                    {
                        targetIndex = 0;
                        pendingReturn = true;
                    } else
                    {
                        targetIndex = target;
                    }
                    selectedStage = 0;
                    selectedWorld = PuzzleGame.level / 5;
                    commitTarget();
                    if(core.getString(166).equals("") && targetIndex != 0)
                        sendCommand(12, 3);
                    else
                        sendCommand(10, -1);
                } else
                if(op == 24 && (key == 2 || key == 3))
                {
                    // Activating an op 24 page starts stage 0 of the world that contains the
                    // current level.
                    selectedStage = 0;
                    selectedWorld = PuzzleGame.level / 5;
                    sendCommand(12, 3);
                }
                lastOp = op;
                break;

            // Ops 11 and 13 send command 12 with argument 11, which processCommand turns into a
            // return to the saved screen state.
            case 11:
            case 13:
                if(key == 2 || key == 3)
                {
                    sendCommand(12, 11);
                    PuzzleGame.ended = false;
                }
                break;

            case 12:
                if(key == 2 || key == 3)
                {
                    targetIndex = target;
                    commitTarget();
                    sendCommand(10, -1);
                }
                break;

            // Activating op 14 depends on the block. Blocks 61 and 35 send argument 22. Block 83
            // goes to entry 50 when languageIndex is -1 and to 58 otherwise. Block 66 sends
            // argument 12, which rebuilds the menu. Block 85 sends argument 28, which opens the
            // more-games address. Block 27 sends the value that processCommand maps to screen
            // state 9.
            case 14:
                if(currentBlock == 61 || currentBlock == 35)
                {
                    if(key == 2 || key == 3)
                        sendCommand(12, 22);
                } else
                if(currentBlock == 83)
                {
                    if(key == 2 || key == 3)
                    {
                        if(languageIndex == -1)
                        {
                            targetIndex = 50;
                        } else
                        {
                            targetIndex = 58;
                        }
                        commitTarget();
                        sendCommand(10, -1);
                    }
                } else
                if(currentBlock == 66)
                {
                    if(key == 2 || key == 3)
                    {
                        PuzzleGame.ended = false;
                        sendCommand(12, 12);
                    }
                } else
                if(currentBlock == 85)
                {
                    if(key == 2 || key == 3)
                        sendCommand(12, 28);
                } else
                if(currentBlock == 27 && (key == 2 || key == 3))
                    sendCommand(12, -559042549);
                break;

            // Steps through the six language codes, going from 5 back to 0. It saves progress and
            // reloads strings, and forces a full clear and redraw for the new text.
            case 16:
                if(key == 2 || key == 3)
                {
                    needsRedraw = true;
                    needsClear = true;
                    languageIndex++;
                    if(languageIndex >= 6)
                        languageIndex = 0;
                    core.saveProgress();
                    core.loadStrings(languages[languageIndex]);
                }
                break;

            // Language entries have string ids starting at 6, so id 8 selects languages[2].
            case 18:
                if(key == 2 || key == 3)
                {
                    languageIndex = (node & 0xff) - 6;
                    core.saveProgress();
                    core.loadStrings(languages[languageIndex]);
                    targetIndex = target;
                    commitTarget();
                    sendCommand(10, -1);
                }
                break;

            // Ops 19, 20 and 21 set soundMode to 2, 1 and 0. selectOption queues the command that
            // sets phase 16 and calls loadScript(7172).
            case 19:
                if(key == 2 || key == 3)
                {
                    selectOption(2);
                    showMainMenu();
                    commitTarget();
                }
                break;

            case 20:
                if(key == 2 || key == 3)
                {
                    selectOption(1);
                    showMainMenu();
                    commitTarget();
                }
                break;

            case 21:
                if(key == 2 || key == 3)
                {
                    selectOption(0);
                    showMainMenu();
                    commitTarget();
                }
                break;

            default:
                break;
            }
            // Key 1 leaves the current block for a fixed parent chosen by currentBlock. It first
            // clears lastOp, the slider guard and the input state.
            if(key == 1)
            {
                lastOp = -1;
                viewportValid = false;
                core.resetInput();
                if(currentBlock == 1)
                {
                    targetIndex = 27;
                    commitTarget();
                    sendCommand(10, -1);
                } else
                if(currentBlock == 64 || currentBlock == 62)
                {
                    // Pages 62 and 64 go to entry 0 at level 1, and otherwise to the stage list at
                    // 44. In the second case the argument carries a marker in its upper bits that
                    // tells processCommand to rebuild the world and stage flags.
                    if(PuzzleGame.level == 1)
                    {
                        targetIndex = 0;
                        commitTarget();
                        sendCommand(10, -1);
                    } else
                    {
                        targetIndex = 44;
                        commitTarget();
                        sendCommand(10, 2004287488 + currentBlock);
                    }
                } else
                if(currentBlock == 27)
                {
                    // returnNode is used once as a return address. Blocks 83, 50, 57 and 58 store
                    // themselves in it before going to 27, and leaving 27 uses the stored value
                    // and then clears it.
                    if(returnNode != -1)
                    {
                        targetIndex = returnNode;
                        commitTarget();
                        sendCommand(10, -1);
                        returnNode = -1;
                    } else
                    {
                        targetIndex = target;
                        commitTarget();
                        sendCommand(10, -1);
                    }
                } else
                if(currentBlock == 83 || currentBlock == 50 || currentBlock == 57 || currentBlock == 58)
                {
                    returnNode = currentBlock;
                    targetIndex = 27;
                    commitTarget();
                    sendCommand(10, -1);
                } else
                if(currentBlock == 37)
                {
                    targetIndex = 0;
                    commitTarget();
                    sendCommand(10, -1);
                } else
                if(currentBlock == 44)
                {
                    targetIndex = 37;
                    commitTarget();
                    sendCommand(10, -1);
                } else
                if(currentBlock == 0 || currentBlock == 29 || (node & 0xff) == 28 && suppressed)
                {
                    sendCommand(12, 11);
                    suppressed = false;
                } else
                {
                    // Block 35 closes the popup and stops sound. For blocks 13, 61, 18 and 66, the
                    // parent is 29 when savedState is 3 or 4, or when screen state is 1 and either
                    // a popup is open or the game has ended. Otherwise the parent is 0.
                    if(currentBlock == 35)
                    {
                        popup = false;
                        PuzzleGame.stopSound(-1);
                    } else
                    if(currentBlock == 13 || currentBlock == 61 || currentBlock == 18 || currentBlock == 66)
                        target = PuzzleGame.savedState != 3 && PuzzleGame.savedState != 4 && (PuzzleGame.screenState != 1 || !popup && !PuzzleGame.ended) ? 0 : 29;
                    targetIndex = target;
                    commitTarget();
                    int arg = -1;
                    // Argument 35 makes processCommand give the button frame 14 after leaving
                    // block 35.
                    if(currentBlock == 35)
                        arg = 35;
                    sendCommand(10, arg);
                }
            }
            // Key 4 moves to the previous entry in the block that can hold the cursor. The move is
            // refused when the cursor entry starts a block, when the entry before the cursor has
            // op 14, or when no target exists; in that case targetIndex is put back. An accepted
            // move only starts animation 16, and the cursor changes when updateCursor sees that
            // animation settle.
            if(key == 4)
            {
                int fallback = start;
                targetIndex = findPrevWithFlag(start, 0x2000000);
                int prevOp = cursor - 1 >= 0 ? script[cursor - 1] >> 26 : -1;
                if((node & 0x800000) == 0 && prevOp != 14 && targetIndex != start)
                {
                    inputEnabled = false;
                    startCursorMove(16);
                    cursorVisible = true;
                } else
                {
                    targetIndex = fallback;
                }
            }
            // Key 8 works like key 4 but uses animation 17, and it refuses a target whose op is 14
            // or 4.
            if(key == 8)
            {
                int fallback = start;
                targetIndex = findNextWithFlag(start, 0x2000000);
                int nextOp = script[targetIndex] >> 26;
                if(nextOp != 14 && nextOp != 4 && targetIndex != start)
                {
                    inputEnabled = false;
                    startCursorMove(17);
                    cursorVisible = true;
                    return;
                }
                targetIndex = fallback;
            }
        }
    }

    /**
     * Sets soundMode and resets suppressSound and sfxCooldown, as op 1 does. It then queues
     * command 12 with the argument that processCommand maps to phase 16 and loadScript(7172).
     */
    private void selectOption(int mode)
    {
        PuzzleGame.soundMode = mode;
        PuzzleGame.suppressSound = false;
        PuzzleGame.sfxCooldown = -1;
        sendCommand(12, -559038801);
    }

    /**
     * Changes every entry whose low byte equals id, so all duplicates change together. Each flag
     * is set or cleared on its own. The masks 0xfeffffff and 0xfdffffff clear exactly bit 24 and
     * bit 25.
     */
    private static void setNodeFlags(int id, boolean visible, boolean enabled)
    {
        int count = script.length;
        for(int k = 0; k < count; k++)
            if((script[k] & 0xff) == id)
            {
                if(visible)
                    script[k] |= 0x1000000;
                else
                    script[k] &= 0xfeffffff;
                if(enabled)
                    script[k] |= 0x2000000;
                else
                    script[k] &= 0xfdffffff;
            }

    }

    /**
     * Draws one frame: background and panel, then the soft keys, then, only when ready, the cursor
     * highlight and the drawn entries of the block around the cursor. Rows are the line height
     * plus 2; for example, a 10-pixel font gives 12-pixel rows, and a panel 68 high leaves a
     * 60-pixel area that fits five rows.
     */
    public final void paint(Graphics g)
    {
        if(cursor >= 44 && cursor < 50)
            core.readState(panelRect, 400, 0);
        if(viewport == null)
            viewport = new int[4];
        if(prevViewport == null)
            prevViewport = new int[4];
        if(panelRect == null)
            panelRect = new short[10];
        // While a level start is pending, only the message in string 95 is drawn.
        if(levelRequested)
        {
            core.drawMessage(g, core.getString(95));
            return;
        }
        core.initBanner();
        if(viewport[2] == 0)
            core.readFrame(core.textSheet, 400, 0, 0, 0, viewport);
        scrollX = 0;
        // Centres the viewport, plus 14 pixels, in the space of the 160-pixel screen below the
        // status bar; the subtraction binds before >>. Example: viewport y 30, height 100 and
        // statusBarY 10 give topMargin (160-124)>>1 = 18, so scrollY = -(30-28) = -2.
        int topMargin = 160 - (viewport[3] + 14 + core.statusBarY) >> 1;
        scrollY = -(viewport[1] - (core.statusBarY + topMargin));
        g.translate(scrollX, scrollY);
        // count visible and hidden entries above the cursor within the current block
        int pos = cursor;
        int visibleAbove = 0;
        int hiddenAbove = 0;
        // Walks back to the block's first entry, counting drawn entries as visibleAbove and
        // undrawn op 0 or op 23 entries as hiddenAbove. pos 1 always takes one more step so that
        // index 0 is reached.
        while(pos == 1 || pos > 1 && (script[pos] & 0x800000) == 0)
        {
            pos--;
            if((script[pos] & 0x1000000) != 0)
            {
                visibleAbove++;
                continue;
            }
            int kind = script[pos] >> 26;
            if(kind != 0 && kind != 23)
                continue;
            hiddenAbove++;
        }
        int hiddenBelow = 0;
        // hiddenBelow counts undrawn op 0 and op 23 entries from the cursor to the block end. The
        // row arithmetic for cursorOnLastRow and for scrolling subtracts these counts.
        for(int n = cursor; n < script.length && (script[n] & 0x400000) == 0; n++)
            if((script[n] & 0x1000000) == 0 && (script[n] >> 26 == 0 || script[n] >> 26 == 23))
                hiddenBelow++;

        lineHeight = core.getLineHeight();
        int rowHeight = lineHeight + 2;
        int areaHeight = panelRect[3] - 8;
        int rows = 0;
        int firstOverflow = 0;
        int blockStart = cursor;
        // Stepping back once for each drawn entry above the cursor reaches the first drawn entry
        // of the block.
        for(int n = 0; n < visibleAbove; n++)
            blockStart = findPrevWithFlag(blockStart, 0x1000000);

        int scan = blockStart;
        int lastVisible = blockStart;
        // Counts the drawn rows, leaving out op 4 and op 14 entries. firstOverflow records the row
        // before the first one whose bottom passes areaHeight+8, and lastVisible records the last
        // drawn index. Example: with 12-pixel rows and areaHeight 60, row 6 ends at 72, which is
        // past 68, so firstOverflow is 5.
        while(true)
        {
            if((script[scan] & 0x1000000) != 0 && script[scan] >> 26 != 4 && script[scan] >> 26 != 14)
            {
                rows++;
                if(rows * rowHeight > areaHeight + 8 && firstOverflow == 0)
                    firstOverflow = rows - 1;
            }
            if((script[scan] & 0x1000000) != 0)
                lastVisible = scan;
            if((script[scan] & 0x400000) != 0)
                break;
            scan++;
        }
        // The cursor is on the last fitting row when its offset in the block, minus the hidden
        // entries, equals firstOverflow-1.
        boolean cursorOnLastRow = firstOverflow - 1 == cursor - (currentBlock + hiddenAbove + hiddenBelow) && firstOverflow != 0;
        int heightToCursor = rowHeight * (visibleAbove + 1) + 4;
        int innerHeight = panelRect[3] - 8;
        // Forces a full background redraw, with needsRedraw set for the call and then restored.
        // This happens when the rows up to the cursor or the previous frame's blockHeight exceed
        // the inner panel height, or when the cursor is on the last fitting row.
        if(panelRect[3] > 0 && innerHeight > 0 && ready && (heightToCursor > innerHeight || blockHeight > innerHeight || cursorOnLastRow))
        {
            boolean savedRedraw = needsRedraw;
            needsRedraw = true;
            drawBackground(g);
            needsRedraw = savedRedraw;
        }
        // blockHeight holds this frame's height up to the cursor, so the next frame can compare
        // against it.
        blockHeight = heightToCursor;
        currentBlock = blockStart;
        int block = blockStart;
        lineWidth = 0;
        int titlePos = blockStart;
        // Measures the title, which is the first op 4 entry at or after blockStart. Title id 12 is
        // replaced by the per-world string 14+level/5.
        do
        {
            if(script[titlePos] >> 26 == 4)
            {
                String title;
                int titleId = script[titlePos] & 0xff;
                if(titleId == 12)
                    title = core.getString(14 + PuzzleGame.level / 5);
                else
                    title = core.getString(titleId);
                textWidth = core.stringWidth(title);
            }
            titlePos++;
        } while(titlePos < script.length && script[titlePos - 1] >> 26 != 4);
        drawBackground(g);
        int rightIcon = -1;
        int leftIcon = -1;
        // The blocks listed here show only the right icon. Block 64 drops the right icon from
        // level 31 on. Every other block shows both icons.
        switch(block)
        {
        case 11:
        case 16:
        case 67:
        case 69:
        case 71:
        case 73:
        case 75:
        case 77:
        case 79:
        case 81:
        case 87:
            rightIcon = 0;
            break;

        case 64:
            if(PuzzleGame.level < 31)
            {
                leftIcon = 1;
                rightIcon = 0;
                break;
            }
            leftIcon = 1;
            break;

        case 85:
            leftIcon = 1;
            rightIcon = 0;
            break;

        default:
            leftIcon = 1;
            rightIcon = 0;
            break;
        }
        // Soft keys are drawn in plain screen coordinates with a full 128x160 clip, and the scroll
        // translation is restored afterwards.
        g.translate(-scrollX, -scrollY);
        core.saveClip(g);
        g.setClip(0, 0, 128, 160);
        core.drawSoftKeys(g, rightIcon, leftIcon);
        core.restoreClip(g);
        g.translate(scrollX, scrollY);
        // During a transition only the background and the soft keys are drawn.
        if(!ready)
            return;
        lineWidth = 128 < lineWidth ? 128 : lineWidth;
        // When the rows overflow, the first firstOverflow rows are centred in areaHeight+8.
        // Otherwise all rows are centred in the panel and moved down 1 pixel. Example: 3 rows of
        // 12 in a panel 68 high at y 40 give ((68-36)>>1)+40 = 56, then 57.
        if(firstOverflow * rowHeight > areaHeight)
        {
            textY = (areaHeight + 8 - firstOverflow * rowHeight >> 1) + panelRect[1];
        } else
        {
            textY = (panelRect[3] - rows * rowHeight >> 1) + panelRect[1];
            if(textY >= panelRect[1] + 1)
                textY++;
        }
        g.setColor(0, 0, 255);
        int drawPos = block;
        int targetPos = targetIndex;
        // Scrolls the list by moving drawPos one index forward for each row that reaches the
        // bottom of the area. It measures from the target when the move is downward and from the
        // cursor otherwise.
        if(targetIndex >= cursor)
        {
            for(; (targetPos - block - (hiddenAbove + hiddenBelow)) * rowHeight + (textY - panelRect[1]) >= areaHeight; targetPos--)
                drawPos++;
        } else
        {
            for(int c = cursor; (c - block - (hiddenAbove + hiddenBelow)) * rowHeight + (textY - panelRect[1]) >= areaHeight; c--)
                drawPos++;
        }
        g.setClip(0, 0, 128, 160);
        int firstDrawPos = drawPos;
        // These blocks show the wrapped page text, clipped to the panel minus the slider track and
        // shifted up by sliderPos; only block 11 centres each line. The clip is then opened to the
        // full screen height so the slider can be drawn.
        switch(block)
        {
        case 11:
        case 16:
        case 62:
        case 64:
        case 67:
        case 69:
        case 71:
        case 73:
        case 75:
        case 77:
        case 79:
        case 81:
        case 87:
            if(text != null)
            {
                core.saveClip(g);
                g.setClip(panelRect[0] + 4, panelRect[1] + 4, (panelRect[2] - 4 - 2) - core.sliderTrack[2], panelRect[3] - 8);
                if(currentBlock != 11)
                    drawLines(g, text, 2, panelRect[0] + 4, (panelRect[1] - core.sliderPos) + 4, (panelRect[2] - 8) - core.sliderTrack[2], core.frameImage, false);
                else
                    drawLines(g, text, 2, panelRect[0] + 4, (panelRect[1] - core.sliderPos) + 4, (panelRect[2] - 8) - core.sliderTrack[2], core.frameImage, true);
                core.restoreClip(g);
                g.translate(0, -scrollY);
                g.setClip(g.getClipX(), 0, g.getClipWidth(), 160);
                g.translate(0, scrollY);
                core.drawSlider(g);
                core.restoreClip(g);
            }
            break;

        // Block 27 centres its wrapped text vertically in the panel's inner height.
        case 27:
            if(text != null)
            {
                int offsetY = (panelRect[3] - 8 >> 1) - (wrappedHeight >> 1);
                g.setClip(panelRect[0] + 4, panelRect[1] + offsetY, panelRect[2] - 8, panelRect[3]);
                drawLines(g, text, 2, panelRect[0] + 4, panelRect[1] + offsetY, panelRect[2] - 8, core.frameImage, true);
            }
            break;

        default:
            break;
        }
        // The first pass moves textY one row for each drawn entry and paints the highlight behind
        // the cursor's row. The labels come in the second pass, so they are drawn over the
        // highlight.
        boolean more;
        do
        {
            if((script[drawPos] & 0x1000000) != 0)
            {
                if(rows > 0 && drawPos == cursor && (script[cursor] & 0x2000000) != 0 && cursorVisible)
                {
                    g.setClip(0, -scrollY, 128, 160);
                    drawCursor(g, textY);
                }
                textY += rowHeight;
            }
            if(more = drawPos < lastVisible)
                drawPos = findNextWithFlag(drawPos, 0x1000000);
        } while(more);
        drawPos = firstDrawPos;
        // textY is recomputed exactly as in the first pass, so the label pass starts on the same
        // first row.
        if(firstOverflow * rowHeight > areaHeight)
        {
            textY = (areaHeight + 8 - firstOverflow * rowHeight >> 1) + panelRect[1];
        } else
        {
            textY = (panelRect[3] - rows * rowHeight >> 1) + panelRect[1];
            if(textY >= panelRect[1] + 1)
                textY++;
        }
        do
        {
            int entry = script[drawPos];
            int kind = entry >> 26;
            // An entry is drawn while it is flagged as drawn and its row starts no lower than the
            // area bottom plus 4; op 4 titles are drawn in every case. The && binds before the ||.
            if((entry & 0x1000000) != 0 && textY < panelRect[1] + areaHeight + 4 || kind == 4)
            {
                int strId = entry & 0xff;
                String label = core.getString(strId);
                if(strId == 12)
                    label = core.getString(14 + PuzzleGame.level / 5);
                int k7;
                switch(kind)
                {
                case 0:
                case 3:
                case 11:
                case 12:
                case 13:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 23:
                    // Labels are centred in the viewport and clipped to the panel, and they move
                    // left by the knob width while the slider is active. Anchor 20 is TOP|LEFT.
                    k7 = core.measureChars(label.toCharArray(), 0, label.length());
                    textX = (viewport[2] >> 1) - (k7 >> 1) + viewport[0];
                    core.saveClip(g);
                    g.setClip(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
                    if(core.sliderActive)
                        textX -= core.sliderKnobBounds[2];
                    core.drawText(g, label, textX, textY, 20);
                    textY += rowHeight;
                    core.restoreClip(g);
                    // locked entries get a lock icon
                    if((kind == 3 || kind == 23) && (entry & 0x2000000) == 0)
                    {
                        // The lock sprite is centred on textX and placed at the textY that was
                        // already advanced, which is the top of the next row.
                        int lockBounds[] = new int[4];
                        core.readSpriteFrame(core.textSheet, 7170, 27, 0, lockBounds);
                        int lockX = textX - (lockBounds[2] >> 1);
                        int lockY = textY;
                        core.drawSpriteFrame(g, core.textSheet, 7170, 27, lockX, lockY, 0);
                    }
                    break;

                case 1:
                    // The separator gains a space when string 46 contains U+00C0. The value after
                    // it is string 99, 100 or 101 for sound modes 0, 1 and 2.
                    String separator = core.getString(46).indexOf("\u00c0") >= 0 ? " : " : ": ";
                    switch(PuzzleGame.soundMode)
                    {
                    case 0:
                        label = new StringBuffer(label).append(separator).append(core.getString(99)).toString();
                        break;

                    case 1:
                        label = new StringBuffer(label).append(separator).append(core.getString(100)).toString();
                        break;

                    case 2:
                        label = new StringBuffer(label).append(separator).append(core.getString(101)).toString();
                        break;

                    default:
                        break;
                    }
                    k7 = core.measureChars(label.toCharArray(), 0, label.length());
                    textX = (viewport[2] >> 1) - (k7 >> 1) + viewport[0];
                    core.drawText(g, label, textX, textY, 20);
                    break;

                case 4:
                    core.useFont(core.backdrop);
                    // Titles are centred in the title box stored in panelRect[5] to [8] as x, y,
                    // width and height. They use anchor 17 (HCENTER|TOP) and a clip that fits just
                    // around the text.
                    k7 = panelRect[5] + (panelRect[7] >> 1);
                    int titleY = panelRect[6] + (panelRect[8] >> 1) - (rowHeight >> 1);
                    textWidth = core.stringWidth(label);
                    g.setClip(k7 - (textWidth >> 1), titleY, textWidth, rowHeight);
                    core.drawText(g, label, k7, titleY, 17);
                    break;

                case 14:
                    // Op 14 text is wrapped on every frame and centred vertically using the
                    // wrappedHeight that wrapText has just set. Blocks 35 and 61 get a clip 4
                    // pixels wider on each side.
                    String wrapped = wrapText(label, (panelRect[2] - 8) - core.sliderKnobBounds[2]);
                    int x = panelRect[0] + 4;
                    int y = panelRect[1] + 4 + (panelRect[3] - 8 >> 1) - (wrappedHeight >> 1);
                    int width = panelRect[2] - 8;
                    int height = panelRect[3] - 8;
                    core.saveClip(g);
                    if(currentBlock != 35 && currentBlock != 61)
                        g.setClip(x, y, width, height);
                    else
                        g.setClip(x - 4, y, width + 8, height);
                    textY += drawLines(g, wrapped, 2, x, y, width, core.frameImage, true);
                    core.restoreClip(g);
                    break;

                case 16:
                    // The language name is string strId+languageIndex, drawn one row below the
                    // current row.
                    String langName = core.getString(strId + languageIndex);
                    k7 = core.measureChars(langName.toCharArray(), 0, langName.length());
                    textX = (viewport[2] >> 1) - (k7 >> 1) + viewport[0];
                    core.drawText(g, langName, textX, textY + rowHeight, 20);
                    break;

                default:
                    break;
                }
            }
            if(more = drawPos < lastVisible)
                drawPos = findNextWithFlag(drawPos, 0x1000000);
        } while(more);
        g.translate(-scrollX, -scrollY);
        // With needsRedraw false, drawCursor erases only the previous highlight on later frames
        // instead of relying on a full panel fill.
        needsRedraw = false;
    }

    /**
     * Queues a command. Clearing ready makes update call processCommand each frame, and animation
     * 400 is switched to the frame numbered by command; that animation must finish before command
     * and arg are applied.
     */
    private void sendCommand(int command, int arg)
    {
        waiting = false;
        ready = false;
        pendingCommand = command;
        pendingArg = arg;
        core.setFrame(400, 7170, command);
    }

    /**
     * Works in two phases. While animation 400 runs (waiting false), it steps animations 400, 50
     * and 51 and rereads the panel and the viewport. On the first call after the animation ends
     * (waiting true), it sets ready and applies the queued command once.
     */
    private void processCommand(int ms)
    {
        if(waiting)
        {
            // For the stage list (block 44), the panel is shortened by the time box height minus
            // scrollY. ready is set right after, so this happens once per transition.
            if(currentBlock == 44 && !ready)
            {
                if(timeBoxBounds == null)
                {
                    timeBoxBounds = new int[4];
                    core.readSpriteFrame(core.textSheet, 7170, 29, 0, timeBoxBounds);
                }
                panelRect[3] -= timeBoxBounds[3] - scrollY;
            }
            ready = true;
            text = "";
            PuzzleGame.forceRedraw = true;
            // Commands 11 and 12 dispatch on arg. Argument 3 only raises levelRequested, which
            // update handles on its next call.
            if(pendingCommand == 12 || pendingCommand == 11)
            {
                if(pendingArg == 3)
                {
                    levelRequested = true;
                } else
                if(pendingArg == 11)
                {
                    // Clears save data, then returns to savedState, or to screen state 2 when
                    // savedState is -1 or 1. savedState is set back to -1 in both cases.
                    core.clearSaveData();
                    if(PuzzleGame.ended)
                        PuzzleGame.resetText();
                    PuzzleGame.ended = false;
                    if(PuzzleGame.savedState == -1 || PuzzleGame.savedState == 1)
                    {
                        PuzzleGame.screenState = 2;
                        PuzzleGame.savedState = -1;
                    } else
                    {
                        PuzzleGame.screenState = PuzzleGame.savedState;
                        PuzzleGame.savedState = -1;
                    }
                    needsClear = true;
                    needsRedraw = true;
                } else
                if(pendingArg == 12)
                {
                    // Runs core.reset before loadScript(-1); loadScript reads a resource only
                    // while script is null.
                    popup = false;
                    PuzzleGame.savedState = -1;
                    core.reset();
                    loadScript(-1);
                    needsClear = true;
                    needsRedraw = true;
                } else
                if(pendingArg == -559038801)
                {
                    PuzzleGame.phase = 16;
                    loadScript(7172);
                    needsClear = true;
                    needsRedraw = true;
                } else
                if(pendingArg == 22)
                {
                    // Leaves the menu for screen state 2 with the level load at step 0 and save
                    // data cleared.
                    PuzzleGame.levelLoadStep = 0;
                    PuzzleGame.inLevel = false;
                    PuzzleGame.savedState = -1;
                    PuzzleGame.screenState = 2;
                    core.clearSaveData();
                    needsClear = true;
                    needsRedraw = true;
                    PuzzleGame.ended = false;
                } else
                if(pendingArg == -559042549)
                {
                    PuzzleGame.screenState = 9;
                    needsClear = true;
                    needsRedraw = true;
                } else
                if(pendingArg == 28)
                {
                    // Opens the address in the application property GET_MORE_GAMES_ADDRESS, then
                    // sets next state 3.
                    core.openUrl(PuzzleGame.midlet.getAppProperty("GET_MORE_GAMES_ADDRESS"));
                    core.setNextState(3);
                }
            } else
            if(pendingCommand == 9 || pendingCommand == 10)
                if((pendingArg & ~0xffff) == 2004287488)
                {
                    // Comparing the upper 16 bits detects the marker that key 1 adds to the block
                    // number on pages 62 and 64. The world and stage flags are then rebuilt for
                    // the world of the current level, with the same rules ops 0 and 23 use.
                    for(int j = 0; j < 6; j++)
                        if(PuzzleGame.levelsUnlocked >= j * 5 + 1)
                            script[37 + j] |= 0x2000000;
                        else
                            script[37 + j] &= 0xfdffffff;

                    int world = PuzzleGame.level / 5;
                    selectedWorld = world;
                    selectedStage = 0;
                    int unlocked = 0;
                    for(int stage = 0; stage < 5; stage++)
                        if(PuzzleGame.levelsUnlocked > world * 5 + stage)
                        {
                            script[44 + stage] |= 0x2000000;
                            unlocked++;
                        } else
                        {
                            script[44 + stage] &= 0xfdffffff;
                        }

                    if(unlocked == 1)
                    {
                        core.setFrame(401, 7170, 35);
                        core.readState(buttonRect, 401, 0);
                    }
                    needsClear = true;
                    needsRedraw = true;
                } else
                if(pendingArg == 35)
                {
                    core.setFrame(401, 7170, 14);
                    core.readState(buttonRect, 401, 0);
                    needsClear = true;
                    needsRedraw = true;
                } else
                {
                    // In the default case, the button gets frame 35 when the next entry cannot
                    // hold the cursor and no later one can, or, in block 37, whenever the next
                    // entry cannot hold it. It gets frame 14 when the cursor starts a block or
                    // follows an entry that cannot hold the cursor. Otherwise the frame is left as
                    // it is.
                    int nextPos = findNextWithFlag(cursor, 0x2000000);
                    if(cursor + 1 < script.length && (script[cursor + 1] & 0x2000000) == 0 && nextPos == cursor || currentBlock == 37 && cursor + 1 < script.length && (script[cursor + 1] & 0x2000000) == 0)
                    {
                        core.setFrame(401, 7170, 35);
                        core.readState(buttonRect, 401, 0);
                    } else
                    if((script[cursor] & 0x800000) != 0 || cursor - 1 >= 0 && (script[cursor - 1] & 0x2000000) == 0)
                    {
                        core.setFrame(401, 7170, 14);
                        core.readState(buttonRect, 401, 0);
                    }
                    core.resetInput();
                }
            // targetIndex is reset to 0 after every applied command.
            PuzzleGame.dirty = true;
            targetIndex = 0;
            return;
        }
        // waiting becomes true once core.advance(400, ms) returns false. Animations 50 and 51 are
        // stepped along with it.
        waiting = !core.advance(400, ms);
        core.advance(50, ms);
        core.advance(51, ms);
        // A read that returns less than 1 leaves an all-zero panel, which makes the redraw test in
        // paint fail because panelRect[3] is 0.
        if(core.readState(panelRect, 400, 0) < 1)
            panelRect = new short[10];
        // The old viewport is kept so drawBackground can clear the side strips left when a popup
        // shrinks.
        prevViewport[0] = viewport[0];
        prevViewport[1] = viewport[1];
        prevViewport[2] = viewport[2];
        prevViewport[3] = viewport[3];
        core.readFrame(core.textSheet, 400, 0, 0, 0, viewport);
        needsRedraw = true;
        needsClear = true;
    }

    /**
     * Clears and repaints the panel according to needsClear and needsRedraw, then draws the
     * best-time box for stage entries. needsClear is always false when it returns.
     */
    private void drawBackground(Graphics g)
    {
        g.setColor(0);
        if(popup)
        {
            if(needsClear)
            {
                g.setClip(viewport[0], viewport[1], viewport[2], viewport[3]);
                g.fillRect(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
            }
        } else
        if(needsClear)
        {
            // The fill starts at -scrollY, so in translated coordinates it covers the screen from
            // its top edge.
            g.fillRect(0, -scrollY, 128, 160 - scrollY);
            PuzzleGame.dirty = true;
        }
        // When a popup shrinks from wider than viewWidth, the strips outside the centred viewWidth
        // are blacked out over the previous viewport's rows. Example: viewWidth 100 gives strips
        // of (128-100)>>1 = 14 pixels on each side.
        if(popup && needsRedraw && (viewport[2] > PuzzleGame.viewWidth || prevViewport[2] > PuzzleGame.viewWidth) && (prevViewport[2] > viewport[2] || prevViewport[3] > viewport[3]))
        {
            int sideWidth = 128 - PuzzleGame.viewWidth >> 1;
            core.saveClip(g);
            g.setClip(-scrollX, prevViewport[1], sideWidth, prevViewport[3]);
            g.fillRect(-scrollX, prevViewport[1], sideWidth, prevViewport[3]);
            g.setClip(128 - sideWidth - scrollX, prevViewport[1], sideWidth, prevViewport[3]);
            g.fillRect(128 - sideWidth - scrollX, prevViewport[1], sideWidth, prevViewport[3]);
            core.restoreClip(g);
        }
        if(needsRedraw)
        {
            core.drawFrame(g, core.textSheet, 400, 0, 0, 0);
            g.setColor(730647);
            g.fillRect(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
        }
        if(ready && !popup && needsRedraw)
        {
            core.useFont(core.backdrop);
            // Title string 177 is centred at x 64 on the 128-pixel screen, halfway between the
            // screen top and the panel top, using anchor 33 (HCENTER|BASELINE).
            int titleY = panelRect[1] - scrollY >> 1;
            g.translate(-scrollX, 0);
            core.drawText(g, core.getString(177), 64, titleY, 33);
            g.translate(scrollX, 0);
        }
        needsClear = false;
        // String ids 21 to 25 are stage entries, so the time box sprite is drawn under the panel
        // for them. The time text is skipped when the stored value is 19999. Example: world 1 with
        // id 23 reads bestTimes[7].
        if(ready && (script[cursor] & 0xff) >= 21 && (script[cursor] & 0xff) <= 25)
        {
            int bounds[] = new int[4];
            core.readSpriteFrame(core.textSheet, 7170, 29, 0, bounds);
            core.drawSpriteFrame(g, core.textSheet, 7170, 29, viewport[0], panelRect[1] + panelRect[3], 0);
            int levelIndex;
            if((levelIndex = selectedWorld * 5 + ((script[cursor] & 0xff) - 21)) >= 0 && core.bestTimes[levelIndex] != 19999)
            {
                String bestText = new StringBuffer(core.getString(173)).append("    ").append(PuzzleGame.formatTime(core.bestTimes[levelIndex])).toString();
                int centreX = viewport[0] + bounds[0] + (bounds[2] >> 1);
                int baseY = (panelRect[1] + panelRect[3] + bounds[3]) - (bounds[3] >> 1) - (core.getLineHeight() >> 1);
                core.drawText(g, bestText, centreX, baseY - bounds[3], 17);
            }
        }
    }

    /**
     * Moves the cursor to targetIndex. If that entry cannot hold the cursor or is not drawn, it
     * searches forward (for a forward move or at index 0) or backward for an entry that can hold
     * it; these searches test only the cursor bit.
     */
    private void commitTarget()
    {
        if(cursor != targetIndex)
        {
            boolean forward = targetIndex > cursor;
            cursor = targetIndex;
            if((script[cursor] & 0x2000000) == 0 || (script[cursor] & 0x1000000) == 0)
                if(forward || cursor == 0)
                    cursor = findNextWithFlag(targetIndex, 0x2000000);
                else
                    cursor = findPrevWithFlag(targetIndex, 0x2000000);
        }
    }

    /**
     * Starts button animation anim and marks it unsettled. updateCursor steps it and completes the
     * move once it ends.
     */
    private void startCursorMove(int anim)
    {
        buttonSettled = false;
        pendingState = anim;
        cursorVisible = true;
        core.setFrame(401, 7170, anim);
        core.readState(buttonRect, 401, 0);
    }

    /**
     * While the button animation runs, this steps it and refreshes the cached rectangles. Once the
     * animation settles, it turns input back on. For a finished move (16 after key 4, 17 after key
     * 8) it commits targetIndex and picks the resting frame. Pending states 13 and 35 only start
     * that animation.
     */
    private void updateCursor(int ms)
    {
        if(buttonSettled)
        {
            inputEnabled = true;
            if(pendingState == 16)
            {
                commitTarget();
                buttonSettled = true;
                // Frame 13 is used when the cursor does not start a block and an entry above it
                // can hold the cursor; frame 14 is used otherwise.
                int prevPos = findPrevWithFlag(cursor, 0x2000000);
                if((script[cursor] & 0x800000) == 0 && prevPos != cursor)
                    core.setFrame(401, 7170, 13);
                else
                    core.setFrame(401, 7170, 14);
                core.readState(buttonRect, 401, 0);
                core.readFrame(core.textSheet, 401, 0, 0, 0, textRect);
                pendingState = -1;
                cursorVisible = true;
                return;
            }
            if(pendingState == 17)
            {
                commitTarget();
                buttonSettled = true;
                int nextPos = findNextWithFlag(cursor, 0x2000000);
                // Frame 15 is used in any of these cases: the cursor ends its block, the next
                // entry has op 4 (read with an unsigned shift), no later entry can hold the
                // cursor, or the cursor is in the world list 37 to 43 and the next entry cannot
                // hold it. Frame 13 is used otherwise.
                if((script[cursor] & 0x400000) != 0 || cursor + 1 < script.length && script[cursor + 1] >>> 26 == 4 || nextPos == cursor)
                    core.setFrame(401, 7170, 15);
                else
                if(cursor >= 37 && cursor < 44 && cursor + 1 < script.length && (script[cursor + 1] & 0x2000000) == 0)
                    core.setFrame(401, 7170, 15);
                else
                    core.setFrame(401, 7170, 13);
                core.readState(buttonRect, 401, 0);
                core.readFrame(core.textSheet, 401, 0, 0, 0, textRect);
                pendingState = -1;
                cursorVisible = true;
                return;
            }
            if(pendingState == 13 || pendingState == 35)
            {
                core.setFrame(401, 7170, pendingState);
                buttonSettled = false;
                pendingState = -1;
                cursorVisible = true;
            }
        } else
        {
            buttonSettled = !core.advance(401, ms);
            core.readState(buttonRect, 401, 0);
            core.readFrame(core.textSheet, 401, 0, 0, 0, textRect);
        }
    }

    /**
     * Unless the whole panel is being redrawn, the previous highlight area, grown by one pixel, is
     * first refilled with the panel colour. The new highlight is a blended fill behind button
     * frame 401, and its rectangle is saved for the next erase. y moves up by half the difference
     * between the text rectangle height and the line height minus 4.
     */
    private void drawCursor(Graphics g, int y)
    {
        int boxHeight = core.getLineHeight() - 4;
        y -= textRect[3] - boxHeight >> 1;
        if(!needsRedraw)
        {
            core.saveClip(g);
            g.setClip(lastCursorRect[0], lastCursorRect[1] - 1, lastCursorRect[2] + 1, lastCursorRect[3] + 1);
            g.setColor(730647);
            g.fillRect(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
            core.restoreClip(g);
        }
        PuzzleGame.fillBlend(g, buttonRect[0] - 1, y + buttonRect[1], buttonRect[2] + 1, buttonRect[3], 12606, 1072987);
        core.drawFrame(g, core.textSheet, 401, -1, y, 0);
        core.readFrame(core.textSheet, 401, -1, y, 0, lastCursorRect);
    }

    /**
     * Draws text line by line at a row pitch of line height plus spacing and returns the height
     * used. A line ends at each newline and at the last character, which is included in that line;
     * for example, ab, a newline and cd give two lines and two rows. An empty text draws nothing
     * and returns 0. The backdrop font is restored afterwards.
     */
    private static int drawLines(Graphics g, String text, int spacing, int x, int y, int width, Sprite font[], boolean centred)
    {
        core.useFont(font);
        int lineStart = 0;
        int len = text.length();
        int rowHeight = core.getLineHeight() + spacing;
        int drawnHeight = 0;
        for(int pos = 0; pos < len; pos++)
            if(text.charAt(pos) == '\n' || pos == len - 1)
            {
                int end = pos == len - 1 ? pos + 1 : pos;
                int offsetX = 0;
                if(centred)
                {
                    char chars[] = text.substring(lineStart, end).toCharArray();
                    offsetX = (width >> 1) - (core.measureChars(chars, 0, chars.length) >> 1);
                }
                core.drawSubstring(g, text, lineStart, end - lineStart, x + offsetX, y + drawnHeight, 20);
                lineStart = pos + 1;
                drawnHeight += rowHeight;
            }

        core.useFont(core.backdrop);
        return drawnHeight;
    }

    /**
     * Greedy word wrap using the frameImage font widths. It breaks at the last space, or just
     * after ., @, \, / or - when one of those comes later. As a side effect it sets wrappedHeight,
     * adding line height plus 2 for each line ended by a newline and plain line height once for
     * the last line. For example, three lines at 10 pixels give 12+12+10 = 34.
     */
    private static String wrapText(String text, int maxWidth)
    {
        StringBuffer stringbuffer = new StringBuffer();
        int len = text.length();
        int pos = 0;
        int width = 0;
        int breakAt = 0;
        int punctAt = 0;
        int lineStart = 0;
        wrappedHeight = 0;
        core.useFont(core.frameImage);
        for(; pos < len; pos++)
        {
            char c = text.charAt(pos);
            // Spaces at the start of a line are skipped and add no width.
            if(width == 0 && c == ' ')
            {
                lineStart = pos + 1;
                continue;
            }
            // indexOf gives a result above 0 only for a space, so spaces are recorded as break
            // points here and newlines are not.
            if("\n ".indexOf(c) > 0)
                breakAt = pos;
            // An ellipsis is handled as one unit: pos jumps to its third dot and two dot widths
            // are added here, while the third dot's width is added below.
            if(c == '.' || c == '@' || c == '\\' || c == '/' || c == '-')
                if(pos + 2 < len && c == '.' && text.charAt(pos + 1) == '.' && text.charAt(pos + 2) == '.')
                {
                    punctAt = pos + 2;
                    pos = punctAt;
                    width += 2 * core.charWidth('.');
                } else
                {
                    punctAt = pos;
                }
            char next = pos + 1 >= len ? '\0' : text.charAt(pos + 1);
            // A newline adds no width, and neither does a space placed just before ;, :, ! or ?.
            if(c != '\n' && (c != ' ' || next != ';' && next != ':' && next != '!' && next != '?'))
                width += core.charWidth(c);
            // Passing the width on ;, :, ! or ? does not break the line, so these characters never
            // begin a line.
            if((width < maxWidth || c == ':' || c == ';' || c == '!' || c == '?') && c != '\n')
                continue;
            boolean keepBreakChar = false;
            // When the line has no space, the break falls just after the last punctuation mark and
            // the character at the break is kept rather than dropped. A newline breaks exactly
            // where it stands.
            if(lineStart > breakAt || c == '\n')
                if(c != '\n')
                {
                    keepBreakChar = true;
                    breakAt = punctAt != 0 ? punctAt + 1 : breakAt;
                } else
                {
                    breakAt = pos;
                }
            if(punctAt > breakAt)
            {
                breakAt = punctAt + 1;
                if(breakAt < len && text.charAt(breakAt) != '\n')
                    keepBreakChar = true;
            }
            // With no usable break point, the line is cut right after the current character.
            if(breakAt < lineStart)
                breakAt = pos + 1;
            if(text.charAt(lineStart) == ' ')
                lineStart++;
            stringbuffer.append(text.substring(lineStart, breakAt));
            // A newline is added unless the buffer already has one just before its last character.
            if(stringbuffer.length() < 2 || stringbuffer.charAt(stringbuffer.length() - 2) != '\n')
                stringbuffer.append('\n');
            if(stringbuffer.charAt(stringbuffer.length() - 1) == '\n')
                wrappedHeight += core.getLineHeight() + 2;
            // The scan resumes after the break character, or on it when keepBreakChar is set; the
            // loop's pos++ moves on from breakAt.
            lineStart = breakAt + 1;
            pos = breakAt;
            if(keepBreakChar)
                lineStart = breakAt;
            width = 0;
        }

        // Whatever remains after the last break is appended without wrapping.
        if(len > lineStart)
            stringbuffer.append(text.substring(lineStart, len));
        wrappedHeight += core.getLineHeight();
        core.useFont(core.backdrop);
        return stringbuffer.toString();
    }

    /**
     * Shared by every static method and set by the constructor.
     */
    public static PuzzleGame core;
    /**
     * The decoded entry table. setNodeFlags and the world and stage loops change entries in place,
     * and the table is kept across loadScript calls.
     */
    public static int[] script;
    /**
     * Index of the entry that holds the cursor; it is static so the show methods can set it.
     */
    public static int cursor = 0;
    /**
     * The wrapped page text, set to null by jump entries and to empty by processCommand.
     */
    private String text;
    private int textWidth = 0;
    public boolean popup = false;
    /**
     * The block to go back to when leaving block 27, or -1 when none is stored.
     */
    public int returnNode = -1;
    public static boolean pendingReturn = false;
    public boolean needsClear = true;
    public boolean needsRedraw = true;
    public boolean cursorVisible = true;
    public boolean inputEnabled = true;
    /**
     * World and stage chosen in the menu; update combines them into a 1-based level.
     */
    public static int selectedWorld = -1;
    public static int selectedStage = -1;
    public int lastOp = -1;
    public boolean viewportValid = false;
    public boolean suppressed = false;
    private int currentBlock;
    public static int languageIndex = 0;
    /**
     * Values passed to core.loadStrings, indexed by languageIndex.
     */
    public static int languages[] = {
        8192, 14336, 16384, 18432, 15360, 17408
    };
    /**
     * The translation paint applies so the viewport sits centred below the status bar.
     */
    public static int scrollX;
    public static int scrollY;
    public int blockHeight = -1;
    private int lineHeight = 0;
    public int lineWidth;
    public int textX;
    public int textY;
    public static boolean[] worldOpen = new boolean[7];
    /**
     * True once the panel transition has ended and the queued command has been applied.
     */
    public boolean ready;
    /**
     * True once animation 400 has finished for the current transition.
     */
    private boolean waiting;
    public static int[] viewport = new int[4];
    public static int[] savedViewport = new int[4];
    /**
     * Panel rectangle read from animation 400: indices 0 to 3 hold x, y, width and height, and
     * indices 5 to 8 hold the title box.
     */
    public static short[] panelRect = new short[10];
    public int pendingCommand;
    public int pendingArg;
    public static boolean levelRequested = false;
    /**
     * Time box sprite bounds, read the first time the stage list is shown.
     */
    public static int timeBoxBounds[] = null;
    private int prevViewport[];
    private int pendingState;
    private int targetIndex;
    /**
     * False while a cursor-move animation is still running.
     */
    private static boolean buttonSettled = false;
    private short buttonRect[];
    private int textRect[];
    private int lastCursorRect[];
    /**
     * Height of the last wrapText result, set as a side effect of that call.
     */
    public static int wrappedHeight;

}
