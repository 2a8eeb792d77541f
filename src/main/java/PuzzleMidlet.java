import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: creates the game, shows it and passes the phone's
 * start, pause and end on to it.
 */
public final class PuzzleMidlet extends MIDlet
{
    private PuzzleGame game;

    protected void startApp()
    {
        if (game == null)
        {
            game = new PuzzleGame(this);
            game.setState(0);
        }
        Display.getDisplay(this).setCurrent(game);
        game.setState(5);
    }

    protected void pauseApp()
    {
        game.setState(1);
    }

    protected void destroyApp(boolean unconditional)
    {
        game.setState(3);
    }
}
