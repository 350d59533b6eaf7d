/*
 * Holds a bank of MMAPI Player objects addressed by index, each loaded from a bundled MIDI or WAV
 * resource and realized on load. Callers allocate the bank first, then load sounds into slots,
 * then start, stop, deallocate or close them by index. For most calls, an out-of-range or empty
 * slot means nothing happens and the call reports false. The class also remembers the last index
 * passed to startPlayer and an index chosen as the music player, which other code reads back to
 * restart playback.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The class the manages and provide access to media sounds and sound effects.
 */
public class SoundPlayer
{
    /**
     * Null until allocate runs; each slot is either null or holds a player that has been realized.
     */
    private Player players[];
    private int musicPlayer;
    /**
     * Stays -1 until the first startPlayer call; it is set even when the start fails or the index
     * is invalid.
     */
    private int lastStarted = -1;
    private boolean forceStop = false;

    public SoundPlayer()
    {
    }

    /**
     * resize the sound effects bank
     * @param playerCount
     */
    public void allocate(int playerCount)
    {
        // when set, stopPlayer() stops the player whatever state it reports
        forceStop = CrazyPong.getInstance().isS60Device();
        
        // Every player in the old bank is closed before the bank is replaced, so resizing releases
        // their resources.
        closeAll();
        players = new Player[playerCount];
    }

    public void loadMidi(String path, int index)
    {
        InputStream stream = getClass().getResourceAsStream(path);

        if (players != null)
        {
            // A slot whose player is in any state other than realized, prefetched or started, such
            // as closed, is cleared so it can be reloaded. A slot that already holds a usable
            // player is kept, and the new resource is not loaded.
            if (getState(index) == -1)
            {
                players[index] =  null;
            }
        
            if (players[index] == null)
            {    
                try
                {
                    players[index] = Manager.createPlayer(stream, "audio/midi");
                    // Realizing here lets later start calls skip that step. On any failure the
                    // slot is left empty.
                    players[index].realize();
                }
                catch (Exception e)
                {
                    players[index] = null;
                }
                finally
                {
                    stream = null;
                }
            }
        }
    }

    public void loadWav(String path, int index)
    {
        InputStream stream = getClass().getResourceAsStream(path);

        if (players != null)
        {
            if (getState(index) == -1)
            {
                players[index] =  null;
            }

            if (players[index] == null)
            {
                try
                {
                    players[index] = Manager.createPlayer(stream, "audio/x-wav");
                    players[index].realize();
                }
                catch (Exception e)
                {
                    players[index] = null;
                }
                finally
                {
                    stream = null;
                }
            }
        }
    }
    
    /**
     * release sound player resources
     * @param index the player index
     * @return true on success
     */
    public boolean closePlayer(int index)
    {
        boolean success = false;

        if (players != null)
        {
            if (index > -1 && index < players.length && players[index] != null)
            {
                try
                {
                    players[index].close();
                    success = true;
                }
                catch (Exception e)
                {
                    success = false;
                }
                finally
                {
                    // The slot is cleared even when close throws, so a failed close never leaves a
                    // stale player behind.
                    players[index] = null;
                }
            }
        }

        return success;
    }
    
    public boolean deallocatePlayer(int index)
    {
        boolean success = false;

        if (players != null)
        {
            if (index > -1 && index < players.length && players[index] != null)
            {
                // Only a prefetched player is deallocated, which returns it to the realized state;
                // in any other state the call reports false.
                if (players[index].getState() == Player.PREFETCHED)
                {
                    try
                    {
                        players[index].deallocate();
                        success = true;
                    }
                    catch (Exception e)
                    {
                        success = false;
                    }
                }
            }
        }

        return success;
    }
    
    /**
     * start the selected player
     * @param index the player index
     * @return true on success
     */
    public boolean startPlayer(int index)
    {
        lastStarted = index;
        
        boolean success = false;

        if (players != null)
        {
            if (index > -1 && index < players.length && players[index] != null)
            {
                try
                {
                    players[index].start();
                    success = true;
                }
                catch (Exception e)
                {
                    success = false;
                }
            }
        }

        return success;
    }
    
    /**
     * returns the current status of the selected player
     * 1 = REALIZED
     * 2 = STARTED
     * 0 = PREFETCHED
     * @param index the player index
     * @return 1, 2, 0 or -1 (meaning unknown)
     */
    public byte getState(int index)
    {
        // Maps MMAPI states to short codes: realized is 1, prefetched is 0 and started is 2. Any
        // other state, or an empty or out-of-range slot, gives -1.
        int state = -1;
        
        if (players != null)
        {
            if (index > -1 && index < players.length && players[index] != null)
            {
                int playerState = players[index].getState();
                
                switch (playerState)
                {
                    case Player.REALIZED: state = 1; break;
                    case Player.PREFETCHED: state = 0; break;
                    case Player.STARTED: state = 2; break;
                    default: state = -1; break;
                }
            }
        }

        return (byte)state;
    }

    public boolean stopPlayer(int index)
    {
        boolean success = false;
        
        // In this mode, stop and rewind run without the bank, range or state checks. Any
        // exception, including one from a bad index, is reported as false.
        if (forceStop)
        {
            try
            {
                players[index].stop();
                // A negative media time is clipped to zero, so this rewinds the player to its
                // start for the next play.
                players[index].setMediaTime(-1L);
                success = true;
            }
            catch (Exception e)
            {
                success = false;
            }
        }
        else
        {

            if (players != null)
            {
                if (index > -1 && index < players.length && players[index] != null)
                {
                    // Only a started player is stopped, so stopping an idle player reports false.
                    if (players[index].getState() == Player.STARTED)
                    {
                        try
                        {
                            players[index].stop();
                            players[index].setMediaTime(-1L);
                            success = true;
                        }
                        catch (Exception e)
                        {
                            success = false;
                        }
                    }
                }
            }
        }
        
        return success;
    }

    public void closeAll()
    {
        if (players != null)
        {
            for (int i = 0; i < players.length; i++)
            {
                if (players[i] != null)
                {
                    players[i].close();
                    players[i] = null;
                }
            }
        }
    }

    public int getMusicPlayer()
    {
        return musicPlayer;
    }

    public void setMusicPlayer(int musicPlayer)
    {
        this.musicPlayer = musicPlayer;
    }

    public int getLastStarted()
    {
        return lastStarted;
    }

    public int getPlayerCount()
    {
        // Requires allocate to have run first, since it reads the bank's length directly.
        return players.length;
    }

}
