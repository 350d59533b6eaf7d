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
    private final int recordCount = 56;
    private final int bufferSize = 512;

    // actual data is stored in all the variables below
    private String resourcePath;
    private String[] labels;
    private String[] buttons;
    private String[] titles;
    private String[] levelNames;
    private String[] menuItems;
    private String[] hints;
    private String[] messages;
    private String[] tips;
    private String[] options;
    private String[] replies;
    private String[] replyButtons;
    private String[] alerts;
    private String title;
    private String footer;
    private String credits;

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

        clear();
        labels = new String[5];

        if (height > 140)
        {
            buttons = new String[6];
        }
        else
        {
            buttons = new String[5];
        }
            
        titles = new String[2];
        levelNames = new String[20];
        menuItems = new String[5];
        hints = new String[4];
        messages = new String[4];
        tips = new String[17];
        options = new String[6];
        replies = new String[2];
        replyButtons = new String[2];
        alerts = new String[2];
        
        this.resourcePath = resourcePath;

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

            titles[0] = rawLines[5];
            titles[1] = rawLines[6];

            for (int i = 0; i < levelNames.length; i++)
            {
                levelNames[i] = rawLines[7] + " " + (String.valueOf(i + 1));
            }

            for (int i = 0; i < menuItems.length; i++)
            {
                menuItems[i] = rawLines[i + 8];
            }

            buttons[0] = rawLines[13];
            buttons[1] = rawLines[1];
            buttons[2] = rawLines[2];

            if (height > 140)
            {
                buttons[3] = rawLines[9];
                buttons[4] = rawLines[14];
                buttons[5] = rawLines[15];
            }
            else
            {
                buttons[3] = rawLines[14];
                buttons[4] = rawLines[15];
            }

            for (int i = 0; i < hints.length; i++)
            {
                hints[i] = rawLines[i + 29];
            }

            for (int i = 0; i < messages.length - 1; i++)
            {
                messages[i] = rawLines[i + 16];
            }

            messages[messages.length - 1] = rawLines[28];

            for (int i = 0; i < tips.length; i++)
            {
                tips[i] = rawLines[i + 33];
            }
            
            title = rawLines[26];
            credits = rawLines[27];

            for (int i = 0; i < options.length; i++)
            {
                options[i] = rawLines[i + 20];
            }

            replies[0] = rawLines[52];
            replies[1] = rawLines[53];
            replyButtons[0] = rawLines[54];
            replyButtons[1] = rawLines[55];
            alerts[0] = rawLines[50];
            alerts[1] = rawLines[51];
            
            footer = rawLines[29];
            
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
        buttons = null;
        menuItems = null;
        titles = null;
        labels = null;
        hints = null;
        messages = null;
        tips = null;
        title = null;
    }

    public String[] getLevelNames()
    {
        return levelNames;
    }

    public String[] getButtons()
    {
        return buttons;
    }

    public String[] getMenuItems()
    {
        return menuItems;
    }

    public String[] getTitles()
    {
        return titles;
    }

    public String[] getLabels()
    {
        return labels;
    }

    public String[] getHints()
    {
        return hints;
    }

    public String[] getTips()
    {
        return tips;
    }
    
    public String[] getMessages()
    {
        return messages;
    }

    public String[] getOptions()
    {
        return options;
    }

    public String[] getReplies()
    {
        return replies;
    }

    public String[] getAlerts()
    {
        return alerts;
    }

    public String[] getReplyButtons()
    {
        return replyButtons;
    }
    
    public String getTitle()
    {
        return title;
    }

    public String getFooter()
    {
        return footer;
    }

    public String getCredits()
    {
        return credits;
    }
}
