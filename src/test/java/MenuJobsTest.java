/*
 * Runs the menus' jobs end to end through Phone: it launches or boots the MIDlet, presses keys,
 * and waits for the current Displayable or the menu's state number. Saved settings are checked
 * with a fresh SaveData, and levels, labels and scroll positions are read from MainCanvas fields
 * by name.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The menus' jobs, run through the MIDlet as the phone starts it. */
public class MenuJobsTest
{
    @After
    public void stopMidlet()
    {
        // The MIDlet is stopped after each test so that launches do not overlap.
        Phone.shutdown();
    }

    @Test
    public void startShowsBothSplashImagesThenTheMenu()
    {
        Phone.launch("memory");
        // The colour sampled from a painted frame tells which splash image is on screen.
        Phone.waitFor(() -> Phone.current() instanceof SplashScreen && pixel(Phone.current()) == 0x1F3A93); // kitmaker.png
        Phone.waitFor(() -> Phone.current() instanceof SplashScreen && pixel(Phone.current()) == 0x8E1F2F); // caratula.png
        Phone.waitFor(() -> Phone.current() instanceof MainCanvas);
    }

    @Test
    public void firstRunChoosesTheLanguageSavesItAndAsksForSound()
    {
        MainCanvas menu = Phone.boot("memory");
        // A first run opens on the language menu, which has six entries.
        assertEquals(10, Phone.state());
        assertEquals(6, ((String[]) Phone.get(menu, "activeLabels")).length);

        Phone.press(Phone.DOWN);
        // The second language entry is the English one, as the "PLAY" label shows. It is saved as
        // language 1, and the first-run flag is cleared.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 9);
        assertEquals("PLAY", menu.getLanguageFile().getLabels()[0]);
        SaveData saved = new SaveData();
        assertTrue(saved.loadState());
        assertEquals(1, saved.getLanguage());
        assertFalse(saved.isFirstRun());

        Phone.press(Phone.FIRE);
        // Confirming the sound question turns the sound on.
        Phone.waitFor(() -> Phone.state() == 1);
        assertTrue(menu.isSoundOn());
    }

    @Test
    public void mainMenuTogglesSoundAndAsksBeforeExit()
    {
        MainCanvas menu = Phone.bootToMainMenu();
        Sprite[] items = (Sprite[]) Phone.get(menu, "mainItems");

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse(menu.isSoundOn());
        // Items 1 and 2 are the sound-on and sound-off icons. Only one of them is visible at a
        // time.
        assertTrue(items[2].isVisible() && !items[1].isVisible());
        Phone.press(Phone.FIRE);
        assertTrue(menu.isSoundOn());
        assertTrue(items[1].isVisible() && !items[2].isVisible());

        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 11);
        // The soft right key declines the exit prompt, so the MIDlet stays alive.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.state() == 1);
        assertFalse(Phone.destroyed());

        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 11);
        // Fire at the same prompt confirms the exit.
        Phone.press(Phone.FIRE);
        Phone.waitFor(Phone::destroyed);
    }

    @Test
    public void playMenuDescribesTheSelectedItemAndGoesBack()
    {
        MainCanvas menu = Phone.bootToMainMenu();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 3);
        assertTrue((Boolean) Phone.get(menu, "showingPlayDescription"));
        assertEquals("START FROM THE FIRST LEVEL", description(menu));
        Phone.press(Phone.DOWN);
        // The description follows the selected entry as DOWN moves the selection.
        assertEquals("PLAY ANY OPEN LEVEL", description(menu));

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.state() == 1);
        assertFalse((Boolean) Phone.get(menu, "showingPlayDescription"));
    }

    @Test
    public void levelMenuOpensTheLevelsReachedAndStartsOnlyThose()
    {
        // a later run, in English, with the third level reached
        Phone.launch("memory");
        // The later-run state is written right after launch, and the test then waits for the menu.
        SaveData saved = new SaveData();
        saved.setFirstRun(false);
        saved.setLanguage(1);
        saved.updateBestLevel(2);
        saved.saveState();
        Phone.waitFor(() -> Phone.current() instanceof MainCanvas && Phone.state() == 9);
        MainCanvas menu = Phone.menu();
        Phone.openLevels();

        Sprite[] padlocks = (Sprite[]) Phone.get(menu, "padlocks");
        assertEquals(20, padlocks.length);
        // Frame 1 marks the open levels, indexes 0 to 2. Frame 0 marks the closed ones from index
        // 3.
        assertEquals(1, padlocks[2].getFrame());
        assertEquals(0, padlocks[3].getFrame());

        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Selecting the closed level at index 3 leaves the level menu in place.
        assertEquals(4, Phone.state());
        assertTrue(Phone.current() instanceof MainCanvas);

        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.current() instanceof GameScreen);
        // Moving up to index 2 starts the match at that level.
        assertEquals(2, Phone.get(Phone.game(), "level"));
    }

    @Test
    public void optionsShowScoresHelpAboutAndChangeTheLanguage()
    {
        MainCanvas menu = Phone.bootToMainMenu();
        Phone.openOptions();

        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 7);
        String[] names = (String[]) Phone.get(menu, "nameLabels");
        assertEquals("CPU", names[0]);
        // The score table is filled with CPU entries from the first to the last.
        assertEquals("CPU", names[names.length - 1]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.state() == 5);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 8);
        Phone.hold(Phone.DOWN, 600);
        // Holding down scrolls the help. The longer up hold brings scrollOffset back to 0 and no
        // further.
        assertTrue((Integer) Phone.get(menu, "scrollOffset") > 2);
        Phone.hold(Phone.UP, 1500);
        assertEquals(0, Phone.get(menu, "scrollOffset"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.state() == 5);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 6);
        assertTrue((Boolean) Phone.get(menu, "showingAbout"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.state() == 5);

        // a won level 3, which the language choice must keep
        SaveData saved = new SaveData();
        saved.loadState();
        // The best level is saved before the language is changed, so the assertions below show the
        // change kept it.
        saved.updateBestLevel(3);
        saved.saveState();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 10);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 5);
        assertEquals("JOUER", menu.getLanguageFile().getLabels()[0]);
        saved = new SaveData();
        saved.loadState();
        // The third language entry is saved as language 2 and shows French labels.
        assertEquals(2, saved.getLanguage());
        assertFalse(saved.isFirstRun());
        assertEquals(3, saved.getBestLevel());
    }

    @Test
    public void moreGamesAsksForTheGamesPageThenQuits()
    {
        Phone.bootToMainMenu();
        Phone.openOptions();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // The more-games entry is reached by moving up from the first option, and it ends the
        // MIDlet.
        Phone.waitFor(Phone::destroyed);
    }

    private static String description(MainCanvas menu)
    {
        // The description text is the one at the menu's selected index.
        return ((String[]) Phone.get(menu, "playDescriptions"))[(Integer) Phone.get(menu, "selected")];
    }

    // the colour the screen paints near its top left corner
    private static int pixel(Displayable screen)
    {
        // The frame is painted into a 176x220 image. The alpha byte of the pixel at (10, 10) is
        // masked off so it can be compared with plain RGB values.
        Image image = Image.createImage(176, 220);
        Phone.call(screen, "paint", image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 10, 10, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
