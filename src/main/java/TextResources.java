/*
 * Loads a UTF-8 text resource of 56 lines and spreads them by fixed position into arrays of
 * interface strings. load reads every line into rawLines through readRecords, copies the lines
 * into the arrays, then drops rawLines; the getters return those arrays directly. Several records
 * are reused in more than one array. The pause menu gains an extra entry on screens taller than
 * 140 pixels.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The class that opens and reads the text resources file and provides access to the data.
 */
public class TextResources
{
    private String[] rawLines;
    /**
     * The highest record load uses is 55, so the resource must supply records 0 to 55.
     */
    private final int recordCount = 56;
    /**
     * This is the maximum number of characters per line: readLine fills a buffer of this size, and
     * for a longer line it returns null.
     */
    private final int bufferSize = 512;

    // actual data is stored in all the variables below
    private String resourcePath;
    private String[] labels;
    private String[] pauseLabels;
    private String[] playLabels;
    private String[] levelNames;
    private String[] optionLabels;
    private String[] aboutLines;
    private String[] messages;
    private String[] tips;
    private String[] languageNames;
    private String[] playDescriptions;
    private String[] replyButtons;
    private String[] alerts;
    private String soundQuestion;
    private String footer;
    private String exitQuestion;

    public TextResources()
    {
    }

    /**
     * Loads the text file located at @param resourcePath.
     * @param resourcePath the path to the text resource file
     */
    public void load(String resourcePath)
    {
        int height = CrazyPong.getInstance().getHeight();

        // Fresh arrays are allocated on each call. If the resource cannot be read, they stay
        // filled with nulls.
        clear();
        labels = new String[5];

        if (height > 140)
        {
            pauseLabels = new String[6];
        }
        else
        {
            pauseLabels = new String[5];
        }
            
        playLabels = new String[2];
        levelNames = new String[20];
        optionLabels = new String[5];
        aboutLines = new String[4];
        messages = new String[4];
        tips = new String[17];
        languageNames = new String[6];
        playDescriptions = new String[2];
        replyButtons = new String[2];
        alerts = new String[2];
        
        this.resourcePath = resourcePath;

        // A missing resource gives a null stream; rawLines then stays null after clear, so no
        // strings are assigned.
        InputStream stream = getClass().getResourceAsStream(resourcePath);

        if (stream != null)
        {
            readRecords(stream, bufferSize, recordCount);
        }

        if (rawLines != null)
        {
            for (int i = 0; i < labels.length; i++)
            {
                labels[i] = rawLines[i];
            }

            playLabels[0] = rawLines[5];
            playLabels[1] = rawLines[6];

            for (int i = 0; i < levelNames.length; i++)
            {
                // Each level name is record 7 followed by its 1-based number: if record 7 reads
                // Level, index 2 becomes Level 3.
                levelNames[i] = rawLines[7] + " " + String.valueOf(i + 1);
            }

            for (int i = 0; i < optionLabels.length; i++)
            {
                optionLabels[i] = rawLines[i + 8];
            }

            // The pause menu mixes its own record 13 with records 1 and 2 from the labels and
            // record 9 from the options. The shorter-screen variant drops record 9 and moves
            // records 14 and 15 up one place.
            pauseLabels[0] = rawLines[13];
            pauseLabels[1] = rawLines[1];
            pauseLabels[2] = rawLines[2];

            if (height > 140)
            {
                pauseLabels[3] = rawLines[9];
                pauseLabels[4] = rawLines[14];
                pauseLabels[5] = rawLines[15];
            }
            else
            {
                pauseLabels[3] = rawLines[14];
                pauseLabels[4] = rawLines[15];
            }

            for (int i = 0; i < aboutLines.length; i++)
            {
                aboutLines[i] = rawLines[i + 29];
            }

            // The first three messages come from records 16 to 18 and the last one from record 28.
            for (int i = 0; i < messages.length - 1; i++)
            {
                messages[i] = rawLines[i + 16];
            }

            messages[messages.length - 1] = rawLines[28];

            for (int i = 0; i < tips.length; i++)
            {
                tips[i] = rawLines[i + 33];
            }
            
            soundQuestion = rawLines[26];
            exitQuestion = rawLines[27];

            for (int i = 0; i < languageNames.length; i++)
            {
                languageNames[i] = rawLines[i + 20];
            }

            playDescriptions[0] = rawLines[52];
            playDescriptions[1] = rawLines[53];
            replyButtons[0] = rawLines[54];
            replyButtons[1] = rawLines[55];
            alerts[0] = rawLines[50];
            alerts[1] = rawLines[51];
            
            // The footer reuses record 29, the same string as aboutLines[0].
            footer = rawLines[29];
            
            // rawLines is released after copying; the arrays keep the same String objects.
            rawLines = null;
        }
    }

    // this reads the text resources file
    public boolean readRecords(InputStream stream, int bufSize, int recordCount)
    {
        boolean success = true;

        try
        {
            Reader reader = new InputStreamReader(stream,"UTF-8");
            char[] buf = new char[bufSize];
            rawLines = new String[recordCount];

            try
            {
                // Exactly recordCount lines are read. Past the end of the stream, readLine returns
                // null, so a short file leaves the later entries null.
                for (int i = 0; i < recordCount; i++)
                {
                    rawLines[i] = readLine(reader, buf);
                }
            }
            catch (Exception e)
            {
                success = false;
            }
            finally
            {
                try
                {
                    reader.close();
                }
                catch (Exception e)
                {
                }

                reader = null;
            }
        }
        catch (Exception e)
        {
        }

        return success;
    }

    /**
     * Reads one character at a time up to a newline or the end of the stream, dropping carriage
     * returns, so CRLF and LF files give the same lines. The reader is left just past the newline.
     * An empty line, the end of the stream or a read error all give null rather than an empty
     * string.
     */
    public static String readLine(Reader reader, char[] buf)
    {
        String line = null;

        try
        {
            boolean readLine = true;
            int len = 0;

            do
            {
                int b = reader.read();

                if (b != '\n'  && b != -1)
                {
                    if (b != '\r')
                        buf[len++] = (char) b;
                }
                else
                {
                    readLine = false;
                }
            }
            while (readLine);

            if (len == 0)
                line = null;
            else
                line = new String(buf, 0, len);
        }
        catch (Exception e)
        {
        }

        return line;
    }

    // release most of the loaded data
    public void clear()
    {
        rawLines = null;
        resourcePath = null;
        levelNames = null;
        pauseLabels = null;
        optionLabels = null;
        playLabels = null;
        labels = null;
        aboutLines = null;
        messages = null;
        tips = null;
        soundQuestion = null;
    }

    public String[] getLevelNames()
    {
        return levelNames;
    }

    public String[] getPauseLabels()
    {
        return pauseLabels;
    }

    public String[] getOptionLabels()
    {
        return optionLabels;
    }

    public String[] getPlayLabels()
    {
        return playLabels;
    }

    public String[] getLabels()
    {
        return labels;
    }

    public String[] getAboutLines()
    {
        return aboutLines;
    }

    public String[] getTips()
    {
        return tips;
    }
    
    public String[] getMessages()
    {
        return messages;
    }

    public String[] getLanguageNames()
    {
        return languageNames;
    }

    public String[] getPlayDescriptions()
    {
        return playDescriptions;
    }

    public String[] getAlerts()
    {
        return alerts;
    }

    public String[] getReplyButtons()
    {
        return replyButtons;
    }
    
    public String getSoundQuestion()
    {
        return soundQuestion;
    }

    public String getFooter()
    {
        return footer;
    }

    public String getExitQuestion()
    {
        return exitQuestion;
    }
}
