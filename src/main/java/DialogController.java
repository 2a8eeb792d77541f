import javax.microedition.lcdui.Graphics;

public final class DialogController
{
    public DialogController(PuzzleGame game)
    {
        int[] slots = { -1, -1, -1, -1, -1, -1, -1 };
        prevViewport = new int[4];
        buttonRect = new short[5];
        textRect = new int[4];
        lastCursorRect = new int[4];
        core = game;
    }

    public final void loadScript(int resId)
    {
        if(script == null)
        {
            byte abyte0[] = ((GameEngine) core).loadResource(resId);
            int count = abyte0.length >> 2;
            script = new int[count];
            for(int n = count - 1; n >= 0; n--)
            {
                int i = n << 2;
                script[n] = ((abyte0[i] & 0xff) << 24) + ((abyte0[i + 1] & 0xff) << 16) + ((abyte0[i + 2] & 0xff) << 8) + 
                (abyte0[i + 3] & 0xff);
            }

            setNodeFlags(101, false, false);
            if(PuzzleGame.moreGamesUrl == null)
                setNodeFlags(97, false, false);
            setNodeFlags(104, false, false);
        }
        ((GameEngine) core).setFrame(400, 7170, 4);
        int ai[] = new int[4];
        ready = false;
        waiting = false;
        buttonSettled = true;
        pendingCommand = -1;
        cursor = 0;
        lastOp = -1;
        core.resetInput();
        needsClear = true;
        needsRedraw = true;
        if((script[cursor] & 0x2000000) == 0)
            cursor++;
        if(cursor - 1 >= 0 && (script[cursor - 1] & 0x2000000) == 0 && cursor + 1 < script.length && (script[cursor + 1] & 0x2000000) == 0)
            ((GameEngine) core).setFrame(401, 7170, 35);
        else
        if((script[cursor] & 0x800000) == 0 && (cursor - 1 < 0 || (script[cursor - 1] & 0x2000000) != 0))
            ((GameEngine) core).setFrame(401, 7170, 13);
        else
            ((GameEngine) core).setFrame(401, 7170, 14);
        ((GameEngine) core).readState(buttonRect, 401, 0);
        ((GameEngine) core).readFrame(core.textSheet, 401, 0, 0, 0, textRect);
        ((GameEngine) core).setFrame(50, 7169, 1);
        ((GameEngine) core).readFrame(core.uiSheet, 50, 0, 160, 0, ai);
        PuzzleGame.footerX = ai[2];
        ((GameEngine) core).setFrame(51, 7169, 0);
        ((GameEngine) core).readFrame(core.uiSheet, 51, 0, 160, 0, ai);
        PuzzleGame.footerEndPad = ai[2];
        ((GameEngine) core).setFrame(52, 7169, 2);
        ((GameEngine) core).readFrame(core.uiSheet, 52, 0, 160, 0, ai);
        PuzzleGame.footerStep = ai[2];
        currentBlock = 0;
        pendingState = 0;
    }

    public static void showMainMenu()
    {
        cursor = 0;
        if((script[cursor] & 0x2000000) == 0)
            cursor = 1;
    }

    public static void showPauseMenu()
    {
        cursor = 29;
        PuzzleGame.nextTrack = PuzzleGame.currentTrack;
        PuzzleGame.stopSound(-1);
        ((GameEngine) core).setFrame(400, 7170, 6);
    }

    public static void showSoundPrompt()
    {
        cursor = 57;
        cursor++;
    }

    public static void showLanguageMenu()
    {
        cursor = 50;
    }

    private static int findNextWithFlag(int i, int j)
    {
        int k = i;
        while(i < script.length && (script[i] & 0x400000) == 0)
        {
            i++;
            if((script[i] & j) != 0)
                return i;
            if((script[i] & 0x400000) != 0)
                return k;
        }
        return k;
    }

    private static int findPrevWithFlag(int i, int j)
    {
        int k = i;
        do
        {
            if((script[i] & 0x800000) == 0)
            {
                i--;
                if((script[i] & j) != 0)
                    k = i;
            }
            if((script[i] & 0x800000) != 0 && (script[i] & j) == 0)
                return k;
        } while((script[i] & j) == 0);
        return k;
    }

    public final void update(int i)
    {
        if(levelRequested)
        {
            PuzzleGame.level = selectedWorld * 5 + selectedStage + 1;
            if(pendingReturn)
            {
                PuzzleGame.level = PuzzleGame.levelsUnlocked;
                pendingReturn = false;
            }
            PuzzleGame.inLevel = false;
            PuzzleGame.levelLoadStep = 0;
            PuzzleGame.screenState = 2;
            needsClear = true;
            needsRedraw = true;
            levelRequested = false;
            return;
        }
        updateCursor(i);
        if(!ready)
        {
            processCommand(i);
            return;
        }
        savedViewport[0] = viewport[0];
        savedViewport[1] = viewport[1];
        savedViewport[2] = viewport[2];
        savedViewport[3] = viewport[3];
        if(inputEnabled && waiting)
        {
            int start = cursor;
            int node = script[cursor];
            int op = node >> 26;
            int target = node >> PuzzleGame.fixedShift & 0xff;
            if(target == 0 && popup && !PuzzleGame.suppressSound)
                target = 29;
            int key = PuzzleGame.pressedKey;
            if(key == 1 && !core.leftArrowOn)
                key = 0;
            if(key == 2 && !core.rightArrowOn)
                key = 0;
            switch(op)
            {
            case 0: // '\0'
            case 17: // '\021'
            case 23: // '\027'
                text = null;
                if(key != 3 && key != 2)
                    break;
                if(target == 37)
                {
                    if(PuzzleGame.levelsUnlocked == 1)
                    {
                        if(!((GameEngine) core).getString(166).equals(""))
                        {
                            targetIndex = 62;
                            commitTarget();
                            sendCommand(10, 3);
                            return;
                        }
                        sendCommand(12, 3);
                        return;
                    }
                    for(int n = 0; n < 6; n++)
                        if(PuzzleGame.levelsUnlocked >= 5 * n + 1)
                            script[37 + n] |= 0x2000000;
                        else
                            script[37 + n] &= 0xfdffffff;

                }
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

                    if(unlocked == 1)
                    {
                        ((GameEngine) core).setFrame(401, 7170, 35);
                        ((GameEngine) core).readState(buttonRect, 401, 0);
                    }
                }
                targetIndex = target;
                commitTarget();
                sendCommand(10, -1);
                break;

            case 1: // '\001'
                if(key != 3 && key != 2)
                    break;
                needsRedraw = true;
                switch(PuzzleGame.soundMode)
                {
                case 0: // '\0'
                    PuzzleGame.soundMode = 1;
                    PuzzleGame.stopSound(-1);
                    break;

                case 1: // '\001'
                    PuzzleGame.soundMode = 0;
                    PuzzleGame.stopSound(-1);
                    break;

                default:
                    break;
                }
                PuzzleGame.suppressSound = false;
                PuzzleGame.sfxCooldown = -1;
                break;

            case 3: // '\003'
                if(key == 2 || key == 3)
                {
                    selectedStage = (node & 0xff) - 21;
                    PuzzleGame.level = selectedWorld * 5 + selectedStage;
                    if((node & 0xff) == 21 && !((GameEngine) core).getString(166 + selectedWorld).equals(""))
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

            case 4: // '\004'
                if((node & 0xff) == 31)
                {
                    if(!viewportValid)
                    {
                        core.setupSlider(36, panelRect[3] - 8, 12, 23, panelRect);
                        viewportValid = true;
                        ((GameEngine) core).useFont(core.backdrop);
                    }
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

            case 5: // '\005'
            case 6: // '\006'
            case 24: // '\030'
            case 25: // '\031'
            case 26: // '\032'
            case 27: // '\033'
                if(lastOp != op)
                {
                    String s;
                    if(op == 5)
                    {
                        if(PuzzleGame.midlet.getAppProperty("GAME_VERSION") != null)
                        {
                            s = (new StringBuffer(String.valueOf(((GameEngine) core).getString(94)))).append(((GameEngine) core).getString(92)).append(PuzzleGame.midlet.getAppProperty("GAME_VERSION")).append(" ").toString();
                        } else
                        {
                            System.out.println("jad property not found");
                            s = (new StringBuffer(String.valueOf(((GameEngine) core).getString(94)))).append(((GameEngine) core).getString(92)).append("0.8.97").append(" ").toString();
                        }
                    } else
                    if(op == 24)
                        s = ((GameEngine) core).getString(166 + PuzzleGame.level / 5);
                    else
                    if(op == 25)
                        s = (new StringBuffer(String.valueOf(((GameEngine) core).getString(32)))).append("\n\n\n").append(((GameEngine) core).getString(35 + PuzzleGame.level / 5)).toString();
                    else
                    if(op == 26)
                    {
                        StringBuffer stringbuffer = new StringBuffer();
                        stringbuffer.append(((GameEngine) core).getString(33));
                        stringbuffer.append("\n\n");
                        if(languages[languageIndex] == 14336)
                            stringbuffer.append((new StringBuffer(String.valueOf(((GameEngine) core).getString(34)))).append(" : ").toString());
                        else
                            stringbuffer.append((new StringBuffer(String.valueOf(((GameEngine) core).getString(34)))).append(": ").toString());
                        stringbuffer.append(((GameEngine) core).getString(35));
                        for(int l1 = 0; l1 < 6; l1++)
                        {
                            stringbuffer.append('\n');
                            if(languages[languageIndex] == 14336)
                                stringbuffer.append((new StringBuffer(String.valueOf(((GameEngine) core).getString(14 + l1)))).append(" : ").toString());
                            else
                                stringbuffer.append((new StringBuffer(String.valueOf(((GameEngine) core).getString(14 + l1)))).append(": ").toString());
                            if(PuzzleGame.levelsUnlocked >= (l1 + 1) * 5 + 1)
                                stringbuffer.append(((GameEngine) core).getString(36 + l1));
                            else
                                stringbuffer.append("XXXXX");
                        }

                        s = stringbuffer.toString();
                    } else
                    {
                        s = ((GameEngine) core).getString(script[cursor] & 0xff);
                    }
                    if(core.sliderKnobBounds[2] == 0)
                        ((GameEngine) core).readSpriteFrame(core.textSheet, 7170, 12, 0, core.sliderKnobBounds);
                    text = wrapText(s, panelRect[2] - 8);
                    if(wrappedHeight > panelRect[3] - 8)
                    {
                        text = wrapText(s, (panelRect[2] - 8) - core.sliderKnobBounds[2]);
                        if(currentBlock == 81)
                        {
                            int j1 = text.indexOf("E-\nMAIL");
                            if(j1 != -1)
                            {
                                int k2 = text.length();
                                text = (new StringBuffer(String.valueOf(text.substring(0, j1)))).append("\n").append(text.substring(j1, j1 + 2)).append(text.substring(j1 + 3, k2)).toString();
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
                    if(((GameEngine) core).getString(166).equals("") && targetIndex != 0)
                        sendCommand(12, 3);
                    else
                        sendCommand(10, -1);
                } else
                if(op == 24 && (key == 2 || key == 3))
                {
                    selectedStage = 0;
                    selectedWorld = PuzzleGame.level / 5;
                    sendCommand(12, 3);
                }
                lastOp = op;
                break;

            case 11: // '\013'
            case 13: // '\r'
                if(key == 2 || key == 3)
                {
                    sendCommand(12, 11);
                    PuzzleGame.ended = false;
                }
                break;

            case 12: // '\f'
                if(key == 2 || key == 3)
                {
                    targetIndex = target;
                    commitTarget();
                    sendCommand(10, -1);
                }
                break;

            case 14: // '\016'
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
                            targetIndex = 57;
                            targetIndex++;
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

            case 16: // '\020'
                if(key == 2 || key == 3)
                {
                    needsRedraw = true;
                    needsClear = true;
                    languageIndex++;
                    if(languageIndex >= 6)
                        languageIndex = 0;
                    core.saveProgress();
                    ((GameEngine) core).loadStrings(languages[languageIndex]);
                }
                break;

            case 18: // '\022'
                if(key == 2 || key == 3)
                {
                    languageIndex = (node & 0xff) - 6;
                    core.saveProgress();
                    ((GameEngine) core).loadStrings(languages[languageIndex]);
                    targetIndex = target;
                    commitTarget();
                    sendCommand(10, -1);
                }
                break;

            case 19: // '\023'
                if(key == 2 || key == 3)
                {
                    selectOption(2);
                    showMainMenu();
                    commitTarget();
                }
                break;

            case 20: // '\024'
                if(key == 2 || key == 3)
                {
                    selectOption(1);
                    showMainMenu();
                    commitTarget();
                }
                break;

            case 21: // '\025'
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
                    if(PuzzleGame.level == 1)
                    {
                        targetIndex = 0;
                        commitTarget();
                        sendCommand(10, -1);
                    } else
                    if(PuzzleGame.level >= 29)
                    {
                        targetIndex = 44;
                        commitTarget();
                        sendCommand(10, 2004287488 + currentBlock);
                    } else
                    {
                        targetIndex = 44;
                        commitTarget();
                        sendCommand(10, 2004287488 + currentBlock);
                    }
                } else
                if(currentBlock == 27)
                {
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
                    if(currentBlock == 35)
                    {
                        popup = false;
                        PuzzleGame.stopSound(-1);
                    } else
                    if(currentBlock == 13 || currentBlock == 61 || currentBlock == 18 || currentBlock == 66)
                        target = PuzzleGame.savedState != 3 && PuzzleGame.savedState != 4 && (PuzzleGame.screenState != 1 || !popup && !PuzzleGame.ended) ? 0 : 29;
                    targetIndex = target;
                    commitTarget();
                    int j3 = -1;
                    if(currentBlock == 35)
                        j3 = 35;
                    sendCommand(10, j3);
                }
            }
            if(key == 4)
            {
                int l3 = start;
                targetIndex = findPrevWithFlag(start, 0x2000000);
                int k4 = cursor - 1 >= 0 ? script[cursor - 1] >> 26 : -1;
                if((node & 0x800000) == 0 && k4 != 14 && targetIndex != start)
                {
                    inputEnabled = false;
                    startCursorMove(16);
                    cursorVisible = true;
                } else
                {
                    targetIndex = l3;
                }
            }
            if(key == 8)
            {
                int i4 = start;
                targetIndex = findNextWithFlag(start, 0x2000000);
                int l4 = script[targetIndex] >> 26;
                if(l4 != 14 && l4 != 4 && targetIndex != start)
                {
                    inputEnabled = false;
                    startCursorMove(17);
                    cursorVisible = true;
                    return;
                }
                targetIndex = i4;
            }
        }
    }

    private void selectOption(int i)
    {
        PuzzleGame.soundMode = i;
        PuzzleGame.suppressSound = false;
        PuzzleGame.sfxCooldown = -1;
        sendCommand(12, -559038801);
    }

    private static void setNodeFlags(int i, boolean flag, boolean flag1)
    {
        int j = script.length;
        for(int k = 0; k < j; k++)
            if((script[k] & 0xff) == i)
            {
                if(flag)
                    script[k] |= 0x1000000;
                else
                    script[k] &= 0xfeffffff;
                if(flag1)
                    script[k] |= 0x2000000;
                else
                    script[k] &= 0xfdffffff;
            }

    }

    public final void paint(Graphics g)
    {
        if(cursor >= 44 && cursor < 50)
            ((GameEngine) core).readState(panelRect, 400, 0);
        if(viewport == null)
            viewport = new int[4];
        if(prevViewport == null)
            prevViewport = new int[4];
        if(panelRect == null)
            panelRect = new short[10];
        if(levelRequested)
        {
            core.drawMessage(g, ((GameEngine) core).getString(95));
            return;
        }
        core.initBanner();
        if(viewport[2] == 0)
            ((GameEngine) core).readFrame(core.textSheet, 400, 0, 0, 0, viewport);
        scrollX = 0;
        int i = 160 - (viewport[3] + 14 + core.statusBarY) >> 1;
        scrollY = -(viewport[1] - (core.statusBarY + i));
        g.translate(scrollX, scrollY);
        // count visible and hidden entries above the cursor within the current block
        int pos = cursor;
        int visibleAbove = 0;
        int hiddenAbove = 0;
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
        for(int j2 = cursor; j2 < script.length && (script[j2] & 0x400000) == 0; j2++)
            if((script[j2] & 0x1000000) == 0 && (script[j2] >> 26 == 0 || script[j2] >> 26 == 23))
                hiddenBelow++;

        lineHeight = ((GameEngine) core).getLineHeight();
        int l1 = lineHeight + 2;
        int i2 = panelRect[3] - 8;
        int rows = 0;
        int firstOverflow = 0;
        int blockStart = cursor;
        for(int j3 = 0; j3 < visibleAbove; j3++)
            blockStart = findPrevWithFlag(blockStart, 0x1000000);

        int scan = blockStart;
        int lastVisible = blockStart;
        while(true)
        {
            if((script[scan] & 0x1000000) != 0 && script[scan] >> 26 != 4 && script[scan] >> 26 != 14)
            {
                rows++;
                if(rows * l1 > i2 + 8 && firstOverflow == 0)
                    firstOverflow = rows - 1;
            }
            if((script[scan] & 0x1000000) != 0)
                lastVisible = scan;
            if((script[scan] & 0x400000) != 0)
                break;
            scan++;
        }
        boolean flag = firstOverflow - 1 == cursor - (currentBlock + hiddenAbove + hiddenBelow) && firstOverflow != 0;
        int l3 = l1 * (visibleAbove + 1) + 4;
        int i4 = panelRect[3] - 8;
        if(panelRect[3] > 0 && i4 > 0 && ready && (l3 > i4 || blockHeight > i4 || flag))
        {
            boolean flag1 = needsRedraw;
            needsRedraw = true;
            drawBackground(g);
            needsRedraw = flag1;
        }
        blockHeight = l3;
        currentBlock = blockStart;
        int block = blockStart;
        lineWidth = 0;
        int k5 = blockStart;
        do
        {
            if(script[k5] >> 26 == 4)
            {
                String s1;
                int k2 = script[k5] & 0xff;
                if(k2 == 12)
                    s1 = ((GameEngine) core).getString(14 + PuzzleGame.level / 5);
                else
                    s1 = ((GameEngine) core).getString(k2);
                textWidth = ((GameEngine) core).stringWidth(s1);
            }
            k5++;
        } while(k5 < script.length && script[k5 - 1] >> 26 != 4);
        drawBackground(g);
        int k3 = -1;
        int l4 = -1;
        switch(block)
        {
        case 11: // '\013'
        case 16: // '\020'
        case 67: // 'C'
        case 69: // 'E'
        case 71: // 'G'
        case 73: // 'I'
        case 75: // 'K'
        case 77: // 'M'
        case 79: // 'O'
        case 81: // 'Q'
        case 87: // 'W'
            k3 = 0;
            break;

        case 64: // '@'
            if(PuzzleGame.level < 31)
            {
                l4 = 1;
                k3 = 0;
                break;
            }
            l4 = 1;
            break;

        case 85: // 'U'
            l4 = 1;
            k3 = 0;
            break;

        default:
            l4 = 1;
            k3 = 0;
            break;
        }
        g.translate(-scrollX, -scrollY);
        core.saveClip(g);
        g.setClip(0, 0, 128, 160);
        core.drawSoftKeys(g, k3, l4);
        core.restoreClip(g);
        g.translate(scrollX, scrollY);
        if(!ready)
            return;
        lineWidth = 128 < lineWidth ? 128 : lineWidth;
        if(firstOverflow * l1 > i2)
        {
            textY = (i2 + 8 - firstOverflow * l1 >> 1) + panelRect[1];
        } else
        {
            textY = (panelRect[3] - rows * l1 >> 1) + panelRect[1];
            if(textY >= panelRect[1] + 1)
                textY++;
        }
        g.setColor(0, 0, 255);
        int j6 = block;
        int k6 = targetIndex;
        if(targetIndex >= cursor)
        {
            for(; (k6 - block - (hiddenAbove + hiddenBelow)) * l1 + (textY - panelRect[1]) >= i2; k6--)
                j6++;
        } else
        {
            for(int c = cursor; (c - block - (hiddenAbove + hiddenBelow)) * l1 + (textY - panelRect[1]) >= i2; c--)
                j6++;
        }
        g.setClip(0, 0, 128, 160);
        int l5 = j6;
        switch(block)
        {
        case 11: // '\013'
        case 16: // '\020'
        case 62: // '>'
        case 64: // '@'
        case 67: // 'C'
        case 69: // 'E'
        case 71: // 'G'
        case 73: // 'I'
        case 75: // 'K'
        case 77: // 'M'
        case 79: // 'O'
        case 81: // 'Q'
        case 87: // 'W'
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

        case 27: // '\033'
            if(text != null)
            {
                int i7 = (panelRect[3] - 8 >> 1) - (wrappedHeight >> 1);
                g.setClip(panelRect[0] + 4, panelRect[1] + i7, panelRect[2] - 8, panelRect[3]);
                drawLines(g, text, 2, panelRect[0] + 4, panelRect[1] + i7, panelRect[2] - 8, core.frameImage, true);
            }
            break;

        default:
            break;
        }
        boolean flag4;
        do
        {
            if((script[j6] & 0x1000000) != 0)
            {
                if(rows > 0 && j6 == cursor && (script[cursor] & 0x2000000) != 0 && cursorVisible)
                {
                    g.setClip(0, -scrollY, 128, 160);
                    drawCursor(g, textY);
                }
                textY += l1;
            }
            if(flag4 = j6 < lastVisible)
                j6 = findNextWithFlag(j6, 0x1000000);
        } while(flag4);
        j6 = l5;
        if(firstOverflow * l1 > i2)
        {
            textY = (i2 + 8 - firstOverflow * l1 >> 1) + panelRect[1];
        } else
        {
            textY = (panelRect[3] - rows * l1 >> 1) + panelRect[1];
            if(textY >= panelRect[1] + 1)
                textY++;
        }
        do
        {
            int entry = script[j6];
            int j7 = entry >> 26;
            if((entry & 0x1000000) != 0 && textY < panelRect[1] + i2 + 4 || j7 == 4)
            {
                int i5 = entry & 0xff;
                String s = ((GameEngine) core).getString(i5);
                if(i5 == 12)
                    s = ((GameEngine) core).getString(14 + PuzzleGame.level / 5);
                int k7;
                switch(j7)
                {
                case 0: // '\0'
                case 3: // '\003'
                case 11: // '\013'
                case 12: // '\f'
                case 13: // '\r'
                case 17: // '\021'
                case 18: // '\022'
                case 19: // '\023'
                case 20: // '\024'
                case 21: // '\025'
                case 23: // '\027'
                    k7 = ((GameEngine) core).measureChars(s.toCharArray(), 0, s.length());
                    textX = (viewport[2] >> 1) - (k7 >> 1) + viewport[0];
                    core.saveClip(g);
                    g.setClip(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
                    if(core.sliderActive)
                        textX -= core.sliderKnobBounds[2];
                    ((GameEngine) core).drawText(g, s, textX, textY, 20);
                    textY += l1;
                    core.restoreClip(g);
                    // locked entries get a lock icon
                    if((j7 == 3 || j7 == 23) && (entry & 0x2000000) == 0)
                    {
                        int ai2[] = new int[4];
                        ((GameEngine) core).readSpriteFrame(core.textSheet, 7170, 27, 0, ai2);
                        int j8 = textX - (ai2[2] >> 1);
                        int l7 = textY;
                        ((GameEngine) core).drawSpriteFrame(g, core.textSheet, 7170, 27, j8, l7, 0);
                    }
                    break;

                case 1: // '\001'
                    String s5 = ((GameEngine) core).getString(46).indexOf("\u00c0") >= 0 ? " : " : ": ";
                    switch(PuzzleGame.soundMode)
                    {
                    case 0: // '\0'
                        s = (new StringBuffer(String.valueOf(s))).append(s5).append(((GameEngine) core).getString(99)).toString();
                        break;

                    case 1: // '\001'
                        s = (new StringBuffer(String.valueOf(s))).append(s5).append(((GameEngine) core).getString(100)).toString();
                        break;

                    case 2: // '\002'
                        s = (new StringBuffer(String.valueOf(s))).append(s5).append(((GameEngine) core).getString(101)).toString();
                        break;

                    default:
                        break;
                    }
                    k7 = ((GameEngine) core).measureChars(s.toCharArray(), 0, s.length());
                    textX = (viewport[2] >> 1) - (k7 >> 1) + viewport[0];
                    ((GameEngine) core).drawText(g, s, textX, textY, 20);
                    break;

                case 4: // '\004'
                    ((GameEngine) core).useFont(core.backdrop);
                    k7 = panelRect[5] + (panelRect[7] >> 1);
                    int l6 = panelRect[6] + (panelRect[8] >> 1) - (l1 >> 1);
                    textWidth = ((GameEngine) core).stringWidth(s);
                    g.setClip(k7 - (textWidth >> 1), l6, textWidth, l1);
                    ((GameEngine) core).drawText(g, s, k7, l6, 17);
                    break;

                case 14: // '\016'
                    String s3 = wrapText(s, (panelRect[2] - 8) - core.sliderKnobBounds[2]);
                    int x = panelRect[0] + 4;
                    int l7 = panelRect[1] + 4 + (panelRect[3] - 8 >> 1) - (wrappedHeight >> 1);
                    int k8 = panelRect[2] - 8;
                    int l8 = panelRect[3] - 8;
                    core.saveClip(g);
                    if(currentBlock != 35 && currentBlock != 61)
                        g.setClip(x, l7, k8, l8);
                    else
                        g.setClip(x - 4, l7, k8 + 8, l8);
                    textY += drawLines(g, s3, 2, x, l7, k8, core.frameImage, true);
                    core.restoreClip(g);
                    break;

                case 16: // '\020'
                    String s2 = ((GameEngine) core).getString(i5 + languageIndex);
                    k7 = ((GameEngine) core).measureChars(s2.toCharArray(), 0, s2.length());
                    textX = (viewport[2] >> 1) - (k7 >> 1) + viewport[0];
                    ((GameEngine) core).drawText(g, s2, textX, textY + l1, 20);
                    break;

                default:
                    break;
                }
            }
            if(flag4 = j6 < lastVisible)
                j6 = findNextWithFlag(j6, 0x1000000);
        } while(flag4);
        g.translate(-scrollX, -scrollY);
        needsRedraw = false;
    }

    private void sendCommand(int i, int j)
    {
        waiting = false;
        ready = false;
        pendingCommand = i;
        pendingArg = j;
        ((GameEngine) core).setFrame(400, 7170, i);
    }

    private void processCommand(int i)
    {
        if(waiting)
        {
            if(currentBlock == 44 && !ready)
            {
                if(timeBoxBounds == null)
                {
                    timeBoxBounds = new int[4];
                    ((GameEngine) core).readSpriteFrame(core.textSheet, 7170, 29, 0, timeBoxBounds);
                }
                panelRect[3] -= timeBoxBounds[3] - scrollY;
            }
            ready = true;
            text = "";
            PuzzleGame.forceRedraw = true;
            if(pendingCommand == 12 || pendingCommand == 11)
            {
                if(pendingArg == 3)
                {
                    levelRequested = true;
                } else
                if(pendingArg == 11)
                {
                    ((GameEngine) core).clearSaveData();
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
                    PuzzleGame.levelLoadStep = 0;
                    PuzzleGame.inLevel = false;
                    PuzzleGame.savedState = -1;
                    PuzzleGame.screenState = 2;
                    ((GameEngine) core).clearSaveData();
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
                    ((GameEngine) core).openUrl(PuzzleGame.midlet.getAppProperty("GET_MORE_GAMES_ADDRESS"));
                    ((GameEngine) core).setNextState(3);
                }
            } else
            if(pendingCommand == 9 || pendingCommand == 10)
                if((pendingArg & ~0xffff) == 2004287488)
                {
                    for(int j = 0; j < 6; j++)
                        if(PuzzleGame.levelsUnlocked >= j * 5 + 1)
                            script[37 + j] |= 0x2000000;
                        else
                            script[37 + j] &= 0xfdffffff;

                    int world = PuzzleGame.level / 5;
                    selectedWorld = world;
                    selectedStage = 0;
                    int i1 = 0;
                    for(int k1 = 0; k1 < 5; k1++)
                        if(PuzzleGame.levelsUnlocked > world * 5 + k1)
                        {
                            script[44 + k1] |= 0x2000000;
                            i1++;
                        } else
                        {
                            script[44 + k1] &= 0xfdffffff;
                        }

                    if(i1 == 1)
                    {
                        ((GameEngine) core).setFrame(401, 7170, 35);
                        ((GameEngine) core).readState(buttonRect, 401, 0);
                    }
                    needsClear = true;
                    needsRedraw = true;
                } else
                if(pendingArg == 35)
                {
                    ((GameEngine) core).setFrame(401, 7170, 14);
                    ((GameEngine) core).readState(buttonRect, 401, 0);
                    needsClear = true;
                    needsRedraw = true;
                } else
                {
                    int j2 = findNextWithFlag(cursor, 0x2000000);
                    if(cursor + 1 < script.length && (script[cursor + 1] & 0x2000000) == 0 && j2 == cursor || currentBlock == 37 && cursor + 1 < script.length && (script[cursor + 1] & 0x2000000) == 0)
                    {
                        ((GameEngine) core).setFrame(401, 7170, 35);
                        ((GameEngine) core).readState(buttonRect, 401, 0);
                    } else
                    if((script[cursor] & 0x800000) != 0 || cursor - 1 >= 0 && (script[cursor - 1] & 0x2000000) == 0)
                    {
                        ((GameEngine) core).setFrame(401, 7170, 14);
                        ((GameEngine) core).readState(buttonRect, 401, 0);
                    }
                    core.resetInput();
                }
            PuzzleGame.dirty = true;
            targetIndex = 0;
            return;
        }
        waiting = !((GameEngine) core).advance(400, i);
        ((GameEngine) core).advance(50, i);
        ((GameEngine) core).advance(51, i);
        if(((GameEngine) core).readState(panelRect, 400, 0) < 1)
            panelRect = new short[10];
        prevViewport[0] = viewport[0];
        prevViewport[1] = viewport[1];
        prevViewport[2] = viewport[2];
        prevViewport[3] = viewport[3];
        ((GameEngine) core).readFrame(core.textSheet, 400, 0, 0, 0, viewport);
        needsRedraw = true;
        needsClear = true;
    }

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
            g.fillRect(0, -scrollY, 128, 160 - scrollY);
            PuzzleGame.dirty = true;
        }
        if(popup && needsRedraw && (viewport[2] > PuzzleGame.viewWidth || prevViewport[2] > PuzzleGame.viewWidth) && (prevViewport[2] > viewport[2] || prevViewport[3] > viewport[3]))
        {
            int i = 128 - PuzzleGame.viewWidth >> 1;
            core.saveClip(g);
            g.setClip(0 - scrollX, prevViewport[1], i, prevViewport[3]);
            g.fillRect(0 - scrollX, prevViewport[1], i, prevViewport[3]);
            g.setClip((0 + 128) - i - scrollX, prevViewport[1], i, prevViewport[3]);
            g.fillRect((0 + 128) - i - scrollX, prevViewport[1], i, prevViewport[3]);
            core.restoreClip(g);
        }
        if(needsRedraw)
        {
            ((GameEngine) core).drawFrame(g, core.textSheet, 400, 0, 0, 0);
            g.setColor(730647);
            g.fillRect(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
        }
        if(ready && !popup && needsRedraw)
        {
            ((GameEngine) core).useFont(core.backdrop);
            int j = panelRect[1] - scrollY >> 1;
            g.translate(-scrollX, 0);
            ((GameEngine) core).drawText(g, ((GameEngine) core).getString(177), 0 + (128 >> 1), j, 33);
            g.translate(scrollX, 0);
        }
        needsClear = false;
        if(ready && (script[cursor] & 0xff) >= 21 && (script[cursor] & 0xff) <= 25)
        {
            int ai[] = new int[4];
            ((GameEngine) core).readSpriteFrame(core.textSheet, 7170, 29, 0, ai);
            ((GameEngine) core).drawSpriteFrame(g, core.textSheet, 7170, 29, viewport[0], panelRect[1] + panelRect[3], 0);
            int j1;
            if((j1 = selectedWorld * 5 + ((script[cursor] & 0xff) - 21)) >= 0 && core.bestTimes[j1] != 19999)
            {
                String s = (new StringBuffer(String.valueOf(((GameEngine) core).getString(173)))).append("    ").append(PuzzleGame.formatTime(core.bestTimes[j1])).toString();
                int i1 = viewport[0] + ai[0] + (ai[2] >> 1);
                int k1 = (panelRect[1] + panelRect[3] + ai[3]) - (ai[3] >> 1) - (((GameEngine) core).getLineHeight() >> 1);
                ((GameEngine) core).drawText(g, s, i1, k1 - ai[3], 17);
            }
        }
    }

    private void commitTarget()
    {
        if(cursor != targetIndex)
        {
            boolean flag = targetIndex > cursor;
            cursor = targetIndex;
            if((script[cursor] & 0x2000000) == 0 || (script[cursor] & 0x1000000) == 0)
                if(flag || cursor == 0)
                    cursor = findNextWithFlag(targetIndex, 0x2000000);
                else
                    cursor = findPrevWithFlag(targetIndex, 0x2000000);
        }
    }

    private void startCursorMove(int i)
    {
        buttonSettled = false;
        pendingState = i;
        cursorVisible = true;
        ((GameEngine) core).setFrame(401, 7170, i);
        ((GameEngine) core).readState(buttonRect, 401, 0);
    }

    private void updateCursor(int i)
    {
        if(buttonSettled)
        {
            inputEnabled = true;
            if(pendingState == 16)
            {
                commitTarget();
                buttonSettled = true;
                int j = findPrevWithFlag(cursor, 0x2000000);
                if((script[cursor] & 0x800000) == 0 && j != cursor)
                    ((GameEngine) core).setFrame(401, 7170, 13);
                else
                    ((GameEngine) core).setFrame(401, 7170, 14);
                ((GameEngine) core).readState(buttonRect, 401, 0);
                ((GameEngine) core).readFrame(core.textSheet, 401, 0, 0, 0, textRect);
                pendingState = -1;
                cursorVisible = true;
                return;
            }
            if(pendingState == 17)
            {
                commitTarget();
                buttonSettled = true;
                int k = findNextWithFlag(cursor, 0x2000000);
                if((script[cursor] & 0x400000) != 0 || cursor + 1 < script.length && script[cursor + 1] >>> 26 == 4 || k == cursor)
                    ((GameEngine) core).setFrame(401, 7170, 15);
                else
                if(cursor >= 37 && cursor < 44 && cursor + 1 < script.length && (script[cursor + 1] & 0x2000000) == 0)
                    ((GameEngine) core).setFrame(401, 7170, 15);
                else
                    ((GameEngine) core).setFrame(401, 7170, 13);
                ((GameEngine) core).readState(buttonRect, 401, 0);
                ((GameEngine) core).readFrame(core.textSheet, 401, 0, 0, 0, textRect);
                pendingState = -1;
                cursorVisible = true;
                return;
            }
            if(pendingState == 13 || pendingState == 35)
            {
                ((GameEngine) core).setFrame(401, 7170, pendingState);
                buttonSettled = false;
                pendingState = -1;
                cursorVisible = true;
            }
        } else
        {
            buttonSettled = !((GameEngine) core).advance(401, i);
            ((GameEngine) core).readState(buttonRect, 401, 0);
            ((GameEngine) core).readFrame(core.textSheet, 401, 0, 0, 0, textRect);
        }
    }

    private void drawCursor(Graphics g, int i)
    {
        int j = ((GameEngine) core).getLineHeight() - 4;
        i -= textRect[3] - j >> 1;
        if(!needsRedraw)
        {
            core.saveClip(g);
            g.setClip(lastCursorRect[0], lastCursorRect[1] - 1, lastCursorRect[2] + 1, lastCursorRect[3] + 1);
            g.setColor(730647);
            g.fillRect(panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
            core.restoreClip(g);
        }
        PuzzleGame.fillBlend(g, buttonRect[0] - 1, i + buttonRect[1], buttonRect[2] + 1, buttonRect[3], 12606, 1072987);
        ((GameEngine) core).drawFrame(g, core.textSheet, 401, -1, i, 0);
        ((GameEngine) core).readFrame(core.textSheet, 401, -1, i, 0, lastCursorRect);
    }

    private static int drawLines(Graphics g, String s, int i, int j, int k, int l, Sprite asprite[], boolean flag)
    {
        ((GameEngine) core).useFont(asprite);
        int i1 = 0;
        int j1 = s.length();
        int k1 = ((GameEngine) core).getLineHeight() + i;
        int l1 = 0;
        for(int i2 = 0; i2 < j1; i2++)
            if(s.charAt(i2) == '\n' || i2 == j1 - 1)
            {
                int end = i2 == j1 - 1 ? i2 + 1 : i2;
                int j2 = 0;
                if(flag)
                {
                    char ac[] = s.substring(i1, end).toCharArray();
                    j2 = (l >> 1) - (((GameEngine) core).measureChars(ac, 0, ac.length) >> 1);
                }
                ((GameEngine) core).drawSubstring(g, s, i1, end - i1, j + j2, k + l1, 20);
                i1 = i2 + 1;
                l1 += k1;
            }

        ((GameEngine) core).useFont(core.backdrop);
        return l1;
    }

    private static String wrapText(String s, int i)
    {
        StringBuffer stringbuffer = new StringBuffer();
        int l = s.length();
        int i1 = 0;
        int width = 0;
        int j = 0;
        int k1 = 0;
        int j1 = 0;
        wrappedHeight = 0;
        ((GameEngine) core).useFont(core.frameImage);
        for(; i1 < l; i1++)
        {
            char char0 = s.charAt(i1);
            if(width == 0 && char0 == ' ')
            {
                j1 = i1 + 1;
                continue;
            }
            if("\n ".indexOf(char0) > 0)
                j = i1;
            if(char0 == '.' || char0 == '@' || char0 == '\\' || char0 == '/' || char0 == '-')
                if(i1 + 2 < l && char0 == '.' && s.charAt(i1 + 1) == '.' && s.charAt(i1 + 2) == '.')
                {
                    k1 = i1 + 2;
                    i1 = k1;
                    width += 2 * ((GameEngine) core).charWidth('.');
                } else
                {
                    k1 = i1;
                }
            char char2 = i1 + 1 >= l ? '\0' : s.charAt(i1 + 1);
            if(char0 != '\n' && (char0 != ' ' || char2 != ';' && char2 != ':' && char2 != '!' && char2 != '?'))
                width += ((GameEngine) core).charWidth(char0);
            if((width < i || char0 == ':' || char0 == ';' || char0 == '!' || char0 == '?') && char0 != '\n')
                continue;
            boolean flag = false;
            if(j1 > j || char0 == '\n')
                if(char0 != '\n')
                {
                    flag = true;
                    j = k1 != 0 ? k1 + 1 : j;
                } else
                {
                    j = i1;
                }
            if(k1 > j)
            {
                j = k1 + 1;
                if(j < l && s.charAt(j) != '\n')
                    flag = true;
            }
            if(j < j1)
                j = i1 + 1;
            if(s.charAt(j1) == ' ')
                j1++;
            stringbuffer.append(s.substring(j1, j));
            if(stringbuffer.length() < 2 || stringbuffer.charAt(stringbuffer.length() - 2) != '\n')
                stringbuffer.append('\n');
            if(stringbuffer.charAt(stringbuffer.length() - 1) == '\n')
                wrappedHeight += ((GameEngine) core).getLineHeight() + 2;
            j1 = j + 1;
            i1 = j;
            if(flag)
                j1 = j;
            width = 0;
        }

        if(l > j1)
            stringbuffer.append(s.substring(j1, l));
        wrappedHeight += ((GameEngine) core).getLineHeight();
        ((GameEngine) core).useFont(core.backdrop);
        return stringbuffer.toString();
    }

    public static PuzzleGame core;
    public static int[] script;
    public static int cursor = 0;
    private String text;
    private int textWidth = 0;
    public boolean popup = false;
    public int returnNode = -1;
    public static boolean pendingReturn = false;
    public boolean needsClear = true;
    public boolean needsRedraw = true;
    public boolean cursorVisible = true;
    public boolean inputEnabled = true;
    public static int selectedWorld = -1;
    public static int selectedStage = -1;
    public int lastOp = -1;
    public boolean viewportValid = false;
    public boolean suppressed = false;
    private int currentBlock;
    public static int languageIndex = 0;
    public static int languages[] = {
        8192, 14336, 16384, 18432, 15360, 17408
    };
    public static int scrollX;
    public static int scrollY;
    public int blockHeight = -1;
    private int lineHeight = 0;
    public int lineWidth;
    public int textX;
    public int textY;
    public static boolean[] worldOpen = new boolean[7];
    public boolean ready;
    private boolean waiting;
    public static int[] viewport = new int[4];
    public static int[] savedViewport = new int[4];
    public static short[] panelRect = new short[10];
    public int pendingCommand;
    public int pendingArg;
    public static boolean levelRequested = false;
    public static int timeBoxBounds[] = null;
    private int prevViewport[];
    private int pendingState;
    private int targetIndex;
    private static boolean buttonSettled = false;
    private short buttonRect[];
    private int textRect[];
    private int lastCursorRect[];
    public static int wrappedHeight;

}
