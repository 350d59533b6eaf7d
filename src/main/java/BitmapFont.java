import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Bitmap font drawn from a strip image: the characters of GameUtils.fontChars stand
 * side by side, each glyphWidths wide, and each one moves the pen glyphAdvances on.
 */
public class BitmapFont
{
	private Image image;
	private int[] glyphX;

	public BitmapFont(Image image)
	{
		this.image = image;
		glyphX = new int[GameUtils.glyphWidths.length];

		for (int i = 1; i < glyphX.length; i++)
		{
			glyphX[i] = glyphX[i - 1] + GameUtils.glyphWidths[i - 1];
		}
	}

	/*
	 * Draws the text with its top left corner at (x, y)
	 */
	public void drawText(Graphics g, String text, int x, int y)
	{
		int len = text.length();

		for (int i = 0; i < len; i++)
		{
			int index = glyphIndex(text.charAt(i));

			if (index != -1)
			{
				g.drawRegion(image, glyphX[index], 0, GameUtils.glyphWidths[index], image.getHeight(), Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
				x += GameUtils.glyphAdvances[index];
			}
		}
	}

	/*
	 * Width of the text in pixels
	 */
	public int textWidth(String text)
	{
		int width = 0;

		for (int i = 0; i < text.length(); i++)
		{
			int index = glyphIndex(text.charAt(i));

			if (index != -1)
			{
				width += GameUtils.glyphAdvances[index];
			}
		}

		return width;
	}

	public int lineHeight()
	{
		return image.getHeight();
	}

	public int getSpaceWidth()
	{
		return GameUtils.glyphAdvances[glyphIndex(' ')];
	}

	public void release()
	{
		image = null;
		glyphX = null;
	}

	// characters missing from the font are skipped
	private int glyphIndex(char c)
	{
		int index = GameUtils.fontChars.indexOf(c);

		return (index < glyphX.length) ? index : -1;
	}
}
