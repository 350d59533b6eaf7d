/*
 * Checks that a first run's choices and saved progress outlive a restart of the MIDlet. The test
 * clears the file record stores, answers the language and sound questions, and saves a best level
 * and a score. It then boots again on the same stores and reads the result back from the menu
 * screen's fields.
 */
import java.io.File;

import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** What the record stores keep from one run of the MIDlet to the next. */
public class PersistenceTest
{
    @After
    public void stopMidlet()
    {
        Phone.shutdown();
    }

    @Test
    public void languageFirstRunBestLevelAndScoresSurviveARestart()
    {
        // Removes the emulator's file store under the user's home folder, so that this boot is a
        // real first run.
        delete(new File(System.getProperty("user.home"), ".microemulator"));

        MainCanvas menu = Phone.boot("file");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // DOWN then FIRE picks the second language, English, and state 9 is the sound question;
        // the right soft key answers it with sound off.
        Phone.waitFor(() -> Phone.state() == 9);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.state() == 1);
        assertFalse(menu.isSoundOn());
        // what a won level and a name entry save
        SaveData saved = new SaveData();
        saved.loadState();
        saved.updateBestLevel(4);
        saved.saveState();
        saved.loadScores();
        saved.addHighScore(5000, "ZOE");
        // Stops the first MIDlet so that the second boot runs alone on the same stores.
        Phone.shutdown();

        menu = Phone.boot("file");
        // With the language saved, the restart goes straight to the sound question.
        assertEquals(9, Phone.state());
        assertEquals("PLAY", menu.getLanguageFile().getLabels()[0]);
        Phone.openLevels();
        Sprite[] padlocks = (Sprite[]) Phone.get(menu, "padlocks");
        // With best level 4 saved, the padlock at index 4 shows frame 1 and the one at index 5
        // stays on frame 0.
        assertEquals(1, padlocks[4].getFrame());
        assertEquals(0, padlocks[5].getFrame());

        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.state() == 1);
        Phone.openOptions();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 7);
        // The first item under Options opens state 7, whose first row is the saved entry.
        assertEquals("ZOE", ((String[]) Phone.get(menu, "nameLabels"))[0]);
        assertEquals(5000, ((int[]) Phone.get(menu, "scoreNumbers"))[0]);
    }

    /**
     * Deletes depth-first, because a folder can only be removed once it is empty.
     */
    private static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                delete(child);
            }
        }
        file.delete();
    }
}
