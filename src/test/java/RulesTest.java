/*
 * Checks, one at a time, the pieces the menus are built on. These are the score table and saved
 * state, the language files, multi-tap name entry, the bitmap fonts, the soft-key mapping and
 * wrapped text. All tests share one MIDlet booted on in-memory record stores, so state saved by
 * one test stays visible to the others until the class ends. The grey font is loaded once and used
 * by the entry, measuring and drawing tests.
 */
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The rules the menus rest on, inside one running MIDlet (its screen is 176 x 220). */
public class RulesTest
{
    /**
     * Listed in the order the language names appear in each file, which the check at the end of
     * the language test relies on.
     */
    private static final String[] LANGUAGES = { "/es.txt", "/en.txt", "/fr.txt", "/de.txt", "/it.txt", "/pr.txt" };

    private static BitmapFont font;

    @BeforeClass
    public static void startMidlet()
    {
        Phone.boot("memory");
        font = GameUtils.loadFont("/font_grey.png");
    }

    @AfterClass
    public static void stopMidlet()
    {
        Phone.shutdown();
    }

    @Test
    public void scoreTableStartsWithCpuEntriesAndKeepsTheBestInOrder()
    {
        SaveData table = new SaveData();
        // Nothing is stored yet in this run's memory store, so the table holds the seven default
        // entries.
        assertFalse(table.loadScores());
        assertArrayEquals(new int[] { 1400, 1200, 1000, 800, 600, 400, 200 }, table.getHighScores());
        assertEquals("CPU", table.getHighScoreNames()[6]);
        // A score must beat the lowest entry: 200 ties it and is refused, while 201 gets in.
        assertFalse(table.isHighScore(200));
        assertTrue(table.isHighScore(201));

        // The new 1000 goes after the existing 1000 at index 2 and pushes 200 off the end. That
        // leaves 400 as the lowest entry, so the 200 on the next line is turned down.
        assertTrue(table.addHighScore(1000, "ANA"));
        assertFalse(table.addHighScore(200, "LOW"));

        SaveData reloaded = new SaveData();
        assertTrue(reloaded.loadScores());
        assertArrayEquals(new int[] { 1400, 1200, 1000, 1000, 800, 600, 400 }, reloaded.getHighScores());
        assertEquals("ANA", reloaded.getHighScoreNames()[3]);
    }

    @Test
    public void savedStateKeepsTheBestLevelReached()
    {
        SaveData state = new SaveData();
        state.setFirstRun(false);
        state.setLanguage(4);
        state.updateBestLevel(6);
        // A lower level does not replace the best one, so 6 is what comes back after the reload.
        state.updateBestLevel(3);
        assertTrue(state.saveState());

        SaveData reloaded = new SaveData();
        assertTrue(reloaded.loadState());
        assertFalse(reloaded.isFirstRun());
        assertEquals(4, reloaded.getLanguage());
        assertEquals(6, reloaded.getBestLevel());
    }

    @Test
    public void textResourcesReadEachLineWhereTheMenusLookForIt()
    {
        TextResources texts = new TextResources();
        texts.load("/en.txt");
        assertEquals("EXIT", texts.getLabels()[4]);
        assertArrayEquals(new String[] { "NEW GAME", "LEVELS" }, texts.getPlayLabels());
        assertEquals("LEVEL 20", texts.getLevelNames()[19]);
        assertEquals("MORE GAMES", texts.getOptionLabels()[4]);
        assertArrayEquals(new String[] { "CONTINUE", "SOUND OFF", "SOUND ON", "HELP", "MAIN MENU", "EXIT" }, texts.getPauseLabels());
        assertArrayEquals(new String[] { "NAME", "SCORE", "NEW RECORD!", "ENTER YOUR NAME" }, texts.getMessages());
        assertEquals("PLAY WITH SOUND?", texts.getSoundQuestion());
        assertEquals("DO YOU WANT TO EXIT?", texts.getExitQuestion());
        assertEquals("CRAZY PONG", texts.getFooter());
        assertEquals("GAME OVER", texts.getAlerts()[1]);
        assertEquals("OK", texts.getReplyButtons()[1]);
        assertEquals("A SOFT KEY PAUSES THE", texts.getTips()[15]);
    }

    @Test
    public void everyLanguageFileHas56LinesInTheFontsCharacters() throws Exception
    {
        for (String path : LANGUAGES)
        {
            // Reads each file raw as UTF-8, line by line, with the same reader the game uses. It
            // expects exactly 56 lines, each made only of characters the bitmap font can draw, and
            // then a null at the end.
            Reader reader = new InputStreamReader(getClass().getResourceAsStream(path), "UTF-8");
            char[] buffer = new char[512];
            for (int i = 0; i < 56; i++)
            {
                String line = TextResources.readLine(reader, buffer);
                assertNotNull(path + " line " + i, line);
                for (int c = 0; c < line.length(); c++)
                {
                    assertTrue(path + ": " + line, GameUtils.fontChars.indexOf(line.charAt(c)) != -1);
                }
            }
            assertEquals(path, null, TextResources.readLine(reader, buffer));

            TextResources texts = new TextResources();
            texts.load(path);
            // Each file lists every language under its own name in one shared order, so the
            // language menu reads the same whatever the current language is.
            assertArrayEquals(path, new String[] { "ESPANOL", "ENGLISH", "FRANCAIS", "DEUTSCH", "ITALIANO", "PORTUGUES" }, texts.getLanguageNames());
            assertEquals(path, "CRAZY PONG", texts.getFooter());
        }
    }

    @Test
    public void multiTapCyclesAKeysLettersAndBackDeletes()
    {
        TextEntry entry = new TextEntry(font, 0, 0);
        // The fourth tap on key 2 wraps back round to A.
        for (int i = 0; i < 4; i++)
        {
            entry.onKeyPressed(Canvas.KEY_NUM2, 0);
        }
        assertEquals("A", entry.getText());
        // A different key starts a new letter, and its three taps give R.
        entry.onKeyPressed(Canvas.KEY_NUM7, 0);
        entry.onKeyPressed(Canvas.KEY_NUM7, 0);
        entry.onKeyPressed(Canvas.KEY_NUM7, 0);
        assertEquals("AR", entry.getText());
        entry.onKeyPressed(Phone.SOFT_RIGHT, 0);
        assertEquals("A", entry.getText());
        // after a deletion the same key starts a new letter
        entry.onKeyPressed(Canvas.KEY_NUM7, 0);
        assertEquals("AP", entry.getText());

        // past the time out the same key starts a new letter, after one tap or more
        entry.onKeyPressed(Canvas.KEY_NUM2, 0);
        Phone.sleep(900);
        entry.onKeyPressed(Canvas.KEY_NUM2, 0);
        entry.onKeyPressed(Canvas.KEY_NUM2, 0);
        Phone.sleep(900);
        entry.onKeyPressed(Canvas.KEY_NUM2, 0);
        assertEquals("APABA", entry.getText());

        // a full entry still cycles its last letter, and takes no new one
        entry.onKeyPressed(Canvas.KEY_NUM2, 0);
        entry.onKeyPressed(Canvas.KEY_NUM3, 0);
        entry.onKeyPressed(Canvas.KEY_NUM3, 0);
        assertEquals("APABB", entry.getText());
    }

    @Test
    public void bitmapFontMeasuresWithTheGlyphAdvances()
    {
        // The width of a string is the sum of its glyphs' advances.
        assertEquals(9 + 11 + 9 + 9, font.textWidth("PLAY"));
        assertEquals(5 + 13, font.textWidth("IM"));
        // A character that is not in the font adds no width.
        assertEquals(font.textWidth("AB"), font.textWidth("AxB"));
        assertEquals(5, font.getSpaceWidth());
        assertEquals(14, font.lineHeight());

        // the match's numbers, drawn at an ordinary anchor
        Image screen = Image.createImage(176, 220);
        screen.getGraphics().fillRect(0, 0, 176, 220);
        // The digit sheet has eleven glyphs: ten digits 8 pixels wide and a colon 4 pixels wide.
        BitmapFont2 numbers = GameUtils.loadSpriteSheet("/numbers.png", 1, "0123456789:", new int[] { 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4 });
        numbers.drawText(screen.getGraphics(), "10", 0, 0, Graphics.TOP | Graphics.LEFT);
        // The screen was filled first, so any glyph pixel stands out from the colour in the
        // bottom-right corner.
        assertTrue(painted(screen, 0));
    }

    @Test
    public void selectAndBackKeysAreTheSoftKeysSwappedOnSagemPhones()
    {
        assertTrue(GameUtils.isSelectKey(Phone.SOFT_LEFT, 0));
        assertFalse(GameUtils.isSelectKey(Phone.SOFT_RIGHT, 0));
        assertTrue(GameUtils.isBackKey(Phone.SOFT_RIGHT, 0));
        assertFalse(GameUtils.isBackKey(Phone.FIRE, Canvas.FIRE));
        // A key code that is not a soft key still selects when its game action is FIRE, but FIRE
        // never counts as a back key.
        assertTrue(GameUtils.isSelectKey(-202, Canvas.FIRE));

        // The flag is put back in finally so that a failed assertion cannot leave the keys swapped
        // for the other tests.
        Phone.set(CrazyPong.getInstance(), "sagemDevice", true);
        try
        {
            assertTrue(GameUtils.isSelectKey(Phone.SOFT_RIGHT, 0));
            assertTrue(GameUtils.isBackKey(Phone.SOFT_LEFT, 0));
        }
        finally
        {
            Phone.set(CrazyPong.getInstance(), "sagemDevice", false);
        }
    }

    @Test
    public void wrappedTextDrawsTheLinesAskedForFromTheLineAskedFor()
    {
        // each word fills a line of 30 pixels
        String text = "AAA BBB CCC";
        assertEquals(3 * 14, GameUtils.drawWrappedText(null, text, 0, 0, 30, font, false, 5, 0, true));
        assertEquals(2 * 14, GameUtils.drawWrappedText(null, text, 0, 0, 30, font, true, 5, 1, false));
        assertEquals(-1, GameUtils.drawWrappedText(null, text, 0, 0, 30, font, true, 5, 3, false));
        // At 176 pixels wide, all three words fit on one line, so the result is 10 + 14.
        assertEquals(10 + 14, GameUtils.drawWrappedText(null, text, 0, 10, 176, font, false, 5, 0, true));

        // the last of the lines asked for is painted too, also where the drawing stops
        Image screen = Image.createImage(176, 220);
        // With a count of 2, the second line, at y 14, is painted as well.
        GameUtils.drawWrappedText(screen.getGraphics(), "AAA BBB", 0, 0, 30, font, false, 2, 0, true);
        assertTrue(painted(screen, 14));
        screen = Image.createImage(176, 220);
        // The three-line text stops after two lines, leaving row 28 blank.
        GameUtils.drawWrappedText(screen.getGraphics(), text, 0, 0, 30, font, true, 2, 0, false);
        assertTrue(painted(screen, 14));
        assertFalse(painted(screen, 28));
    }

    /** Whether the line of 14 pixels from top holds anything but the background, the colour of the last pixel. */
    private static boolean painted(Image screen, int top)
    {
        // One text row: the full width of 176 pixels and one line height of 14.
        int[] pixels = new int[176 * 14];
        screen.getRGB(pixels, 0, 176, 0, top, 176, 14);
        int[] background = new int[1];
        screen.getRGB(background, 0, 1, 175, 219, 1, 1);
        for (int pixel : pixels)
        {
            if (pixel != background[0])
            {
                return true;
            }
        }
        return false;
    }
}
