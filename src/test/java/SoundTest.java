import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;
import javax.sound.sampled.Clip;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Music and effects, played here through the silent sound device of stubs/. */
public class SoundTest
{
    /**
     * Values of the player state read through getState(0), which is the music player.
     */
    private static final int STARTED = 2;
    private static final int STOPPED = 0;

    @After
    public void stopMidlet()
    {
        Phone.shutdown();
    }

    @Test
    public void soundOffStopsTheMenuMusicAndSoundOnStartsIt()
    {
        // Boots with sound on and waits until the menu music is actually playing.
        MainCanvas menu = Phone.bootToMainMenu();
        Phone.waitFor(() -> playing(menu));
        soundOffThenOn(menu);

        // the pause menu's
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.current() instanceof GameScreen);
        Phone.pauseMatch();
        Phone.waitFor(() -> playing(menu));
        soundOffThenOn(menu);
    }

    @Test
    public void pauseStopsTheMatchMusicAndContinueRestartsItThroughUpdateTask()
    {
        GameScreen game = Phone.startNewGame();
        SoundPlayer sounds = game.getSoundPlayer();
        Phone.waitFor(() -> playing(sounds) && (Boolean) Phone.get(game, "soundsReady"));

        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.current() instanceof MainCanvas);
        assertTrue(stopped(sounds));

        // only UpdateTask makes the sounds ready again
        Phone.set(game, "soundsReady", false);
        // FIRE picks Continue, which comes first in the pause menu.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> playing(sounds) && (Boolean) Phone.get(game, "soundsReady"));
    }

    @Test
    public void aGoalPlaysItsEffectOnlyWhileSoundIsOn()
    {
        GameScreen game = Phone.startNewGame();
        SoundPlayer sounds = game.getSoundPlayer();
        Phone.waitFor(() -> (Boolean) Phone.get(game, "soundsReady"));
        Phone.pauseMatch();

        // Called directly while paused, so the match loop cannot start sounds in between; effect 1
        // has to be the one started, with its clip running.
        Phone.call(game, "goal", true);
        assertEquals(1, sounds.getLastStarted());
        Player effect = ((Player[]) Phone.get(sounds, "players"))[1];
        assertTrue(((Clip) Phone.get(effect, "clip")).isRunning());

        // DOWN then FIRE picks Sound off in the pause menu; after that, the second goal leaves the
        // last started sound at 1.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.call(game, "goal", false);
        assertEquals(1, sounds.getLastStarted());
    }

    // Sound off under the selected item stops the music, Sound on starts it
    private static void soundOffThenOn(MainCanvas menu)
    {
        // Needs the sound item to sit one step below the current selection; the first FIRE turns
        // sound off and the second turns it back on.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(stopped((SoundPlayer) Phone.get(menu, "soundPlayer")));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> playing(menu));
    }

    private static boolean playing(MainCanvas menu)
    {
        return playing((SoundPlayer) Phone.get(menu, "soundPlayer"));
    }

    // the player says STARTED, and its sequencer, which has a line to play into, runs
    private static boolean playing(SoundPlayer sounds)
    {
        // The player may not exist yet while the screen is still starting, so null counts as not
        // playing.
        if (sounds == null || sounds.getState(0) != STARTED)
        {
            return false;
        }
        Sequencer sequencer = (Sequencer) Phone.get(((Player[]) Phone.get(sounds, "players"))[0], "sequencer");
        return sequencer != null && sequencer.isRunning();
    }

    private static boolean stopped(SoundPlayer sounds)
    {
        // Stopped needs both the player state and the sequencer to agree, so a stopped player
        // whose sequencer still runs does not pass.
        Sequencer sequencer = (Sequencer) Phone.get(((Player[]) Phone.get(sounds, "players"))[0], "sequencer");
        return sounds.getState(0) == STOPPED && !sequencer.isRunning();
    }
}
