/*
 * Keeps one MMAPI Player per slot, built from the resource id plus ".wav" through
 * GameEngine.openResource and realized when loaded. play rewinds the slot's player and starts it
 * after stopping whatever played before, and playing remembers that slot for the next stop. Sounds
 * stay silent until setEnabled(true), because enabled starts false.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds: an MMAPI Player a slot, made from a sound resource. One
 * sound plays at a time; where the phone has no audio, playing fails quietly.
 */
public final class SoundPlayer
{
    private Player[] players;
    private boolean enabled;
    private int playing = -1;

    public SoundPlayer(GameEngine engine, int slots)
    {
        players = new Player[slots];
    }

    public final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public final void load(int slot, int res, int loops, int type)
    {
        InputStream in = null;
        try
        {
            in = GameEngine.openResource(res + ".wav");
            if (in == null)
                return;
            players[slot] = Manager.createPlayer(in, "audio/x-wav");
            // Loop count as passed; MMAPI treats -1 as endless.
            players[slot].setLoopCount(loops);
            players[slot].realize();
        }
        catch (Exception e)
        {
            // On failure the partly built player and the stream are closed, and the slot is left
            // empty.
            try
            {
                if (players[slot] != null)
                    players[slot].close();
                in.close();
            }
            catch (Exception closing)
            {
            }
            players[slot] = null;
        }
    }

    public final void play(int slot)
    {
        if (!enabled || slot < 0 || slot >= players.length || players[slot] == null)
            return;
        // Stopping first keeps only one sound playing.
        stop();
        try
        {
            // Rewinds so that a sound played again starts from the beginning.
            players[slot].setMediaTime(0);
            players[slot].start();
            playing = slot;
        }
        catch (Exception e)
        {
            playing = -1;
        }
    }

    public final void stop()
    {
        if (playing >= 0 && players[playing] != null)
        {
            try
            {
                players[playing].stop();
            }
            catch (Exception e)
            {
            }
        }
        playing = -1;
    }

    public final void release()
    {
        stop();
        for (int i = 0; i < players.length; i++)
            if (players[i] != null)
            {
                players[i].close();
                players[i] = null;
            }
    }
}
