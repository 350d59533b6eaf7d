import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameUtils 
{
	public static String fontChars = "ABCDEFGHIJKLMN_OPQRSTUVWXYZ0123456789+-:;=.,'_?_!()\"%  ";
	public static int[] glyphWidths = { 14, 14, 14, 14, 14, 14, 14, 14, 7, 14, 14, 14, 20, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 20, 14, 14, 14, 14, 9,
		14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 5, 5, 15, 5, 5, 5, 14, 14, 7, 7, 9, 9, 17, 7, 7 };
	public static int[] glyphAdvances = { 9, 9, 9, 9, 9, 9, 9, 9, 5, 9, 9, 11, 13, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 13, 9, 9, 9, 9, 8,
		9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 4, 4, 9, 4, 4, 4, 9, 9, 5, 5, 6, 6, 11, 5, 5 };
	private static Random random = new Random();
	/**
	 * These buffers are shared by every drawWrappedText call, so that method must not run on two
	 * threads at once.
	 */
	private static StringBuffer wordBuffer = new StringBuffer();
	private static StringBuffer lineBuffer = new StringBuffer();
	
	/*
	 * Loads a spritesheet with the given rows, format and char widths
	 */
	public static BitmapFont2 loadSpriteSheet(String filePath, int rows, String charFormat, int[] widths)
	{
		Image sheet = loadImage(filePath);
		
		if (sheet == null)
		{
			return null;
		}
		
		return new BitmapFont2(sheet, rows, charFormat, widths);
	}
	
	/*
	 * Loads a font
	 */
	public static BitmapFont loadFont(String filePath)
	{
		Image fontSheet = loadImage(filePath);
		
		if (fontSheet == null)
		{
			return null;
		}
		
		return new BitmapFont(fontSheet);
	}
	
	/*
	 * Just one method to load an image in order to unify the process
	 */
	public static Image loadImage(String filePath)
	{
		Image image = null;
		
		try 
		{
			// A missing or unreadable resource throws here. The exception is caught and null is
			// returned, which loadFont and loadSpriteSheet pass on to their callers.
			image = Image.createImage(filePath);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return image;
	}
	
	/*
	 * Creates an image where the given color becomes transparent
	 */
	public static Image makeColorTransparent(Image sourceImage, int color) 
	{
		int w = sourceImage.getWidth();
		int h = sourceImage.getHeight();
		int [] rgb = new int[w * h];
	 
		sourceImage.getRGB(rgb, 0, w, 0, 0, w, h);
	 
		// Any source alpha is discarded: pixels whose RGB equals color get alpha 0 and all others
		// get 255. For example, with color 0x000000 a pixel 0x80000000 becomes 0x00000000.
		for (int i = 0; i < rgb.length; i++)
		{
			int a = 255;
			int c=rgb[i] & 0x00FFFFFF;
	 
			if(color==c)
				a=0;
			
			rgb[i] = c + (a << 24); 
		}
	 
		return Image.createRGBImage(rgb, w, h, true);
	}
	
	/*
	 * Creates an image tiling a source image
	 */
	public static Image createTiledImage(int tiling, Image source)
	{
		// The source is four equal horizontal strips: a top piece, a middle piece, a bottom piece,
		// and a single piece used when tiling is 1. The result is tiling strips tall: a 40-pixel
		// source with tiling 5 gives 50 pixels, with middles at y 10, 20 and 30 and the bottom at
		// 40. tiling must be at least 1, because createImage rejects a zero height.
		Image image = Image.createImage(source.getWidth(), source.getHeight()*tiling/4);
		Graphics g = image.getGraphics();
		
		//draw the first
		g.drawRegion(source, 0, 0, source.getWidth(), source.getHeight()/4, Sprite.TRANS_NONE, 0, 0, 0);
		
		//draw the middle pieces
		for (int i = 0; i < (tiling - 2); ++i)
		{
			g.drawRegion(source, 0, source.getHeight()/4, source.getWidth(), source.getHeight()/4, Sprite.TRANS_NONE, 0, image.getHeight()*(i + 1)/tiling, 0);
		}
		
		//draw the last
		if (tiling > 1)
		{
			g.drawRegion(source, 0, source.getHeight()*2/4, source.getWidth(), source.getHeight()/4, Sprite.TRANS_NONE, 0, image.getHeight() - source.getHeight()/4, 0);
		}
		else
		{
			g.drawRegion(source, 0, source.getHeight()*3/4, source.getWidth(), source.getHeight()/4, Sprite.TRANS_NONE, 0, image.getHeight() - source.getHeight()/4, 0);
		}
		
		return image;
	}
	
	/*
	 * Calls the GC and waits 50 ms.
	 */
	public static final void collectGarbage()
	{
		System.gc();
		
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Returns a random number within a range (min, max)
	 */
	public static final int randomInRange(int min, int max)
	{
		// Both ends are included, and abs folds negative nextInt remainders into range: (3, 5)
		// takes a remainder in -2..2 and returns 3..5. max must be at least min; with max equal to
		// min - 1 the modulus is zero and the division throws.
		return (min + Math.abs(random.nextInt() % ((max - min) + 1)));
	}
	
	/**
	 * Needs CrazyPong.getInstance() to be set. After the swap, the tests below treat -6 as select
	 * on every device.
	 */
	public static final boolean isSelectKey(int keyCode, int gameAction)
	{
		//for Sagem devices, the soft key codes are swapped
		if (CrazyPong.getInstance().isSagemDevice())
		{
			if (keyCode == -7)
			{
				keyCode = -6;
			}
			else if (keyCode == -6)
			{
				keyCode = -7;
			}
		}
		
		return ((gameAction == 0 && keyCode == -21)
				|| ((gameAction == Integer.MIN_VALUE || gameAction == 0) && keyCode == -6)
				|| ((gameAction == Canvas.FIRE || gameAction == 0) && keyCode == -1)
				|| (gameAction == 0 && keyCode == 57345)
				|| (gameAction == Canvas.FIRE && keyCode == -6)
				|| (gameAction == 0 && keyCode == 21)
				|| (keyCode == -202)
				);
	}
	
	/**
	 * Mirrors isSelectKey: after the same swap, -7 means back on every device.
	 */
	public static final boolean isBackKey(int keyCode, int gameAction)
	{
		//for Sagem devices, the soft key codes are swapped
		if (CrazyPong.getInstance().isSagemDevice())
		{
			if (keyCode == -7)
			{
				keyCode = -6;
			}
			else if (keyCode == -6)
			{
				keyCode = -7;
			}
		}
		
		return ((gameAction == 0 && keyCode == -22)
				|| ((gameAction == Integer.MIN_VALUE || gameAction == 0) && keyCode == -7)
				|| ((gameAction == Canvas.FIRE || gameAction == 0) && keyCode == -4)
				|| (gameAction == 0 && keyCode == 57346)
				|| (gameAction == Canvas.FIRE && keyCode == -7)
				|| (gameAction == 0 && keyCode == 22)
				|| (keyCode == -203)
				);
	}
	
	/*
	 * Draws a wrapped text
	 * 
	 * g					graphics to draw on, null just measures the text
	 * text					text to draw
	 * startX				X position to start drawing
	 * startY				Y position to start drawing
	 * frameWidth			width to fit the text
	 * font					bitmap font to draw
	 * stopWhenFull			wheter stops when lines are filled
	 * linesToDraw			how much lines to draw counting from initialLine value
	 * initialLine			line where the drawing starts
	 * centerText			whether should center each line of text
	 */
	public static int drawWrappedText(Graphics g, String text, int startX, int startY, int frameWidth, BitmapFont font, boolean stopWhenFull, int linesToDraw, int initialLine, boolean centerText)
	{
		// Returns the y just below the last line, that is y after all full lines plus one line
		// height, or -1 when initialLine lies beyond the lines counted. With line height 10,
		// startY 0 and two full lines drawn, it returns 30. A null g only measures.
		int w = 0;
		int h = font.lineHeight() ;
		int x = startX;
		int y = startY;
		int index = 0;
		final int totalChars = text.length();
		boolean inWord = false;

		wordBuffer.setLength(0);
		lineBuffer.setLength(0);

		int lineCount = 0;

		// Only spaces split words. Text without a space skips wrapping and is drawn whole below,
		// however wide it is.
		if (text.indexOf(' ') != -1)
		{
			for (; index < totalChars; ++index)
			{
				char letter;

				//gather a word
				do 
				{
					//inWord is false if the last read char was a space
					letter = text.charAt(index);
					inWord = text.charAt(index++) != ' ';

					if (inWord)
					{
						wordBuffer.append(letter);
					}
				} while (inWord && index < totalChars);

				if (wordBuffer.length() != 0)
				{
					//check if the width of the word override the boundaries of the frame	
					w = font.textWidth(wordBuffer.toString());

					if (x + w > startX + frameWidth)
					{
						//new line, reset x
						x = startX;
						int lineX = startX;
						// Trimmed so the space after the last word does not shift the centring.
						String line = lineBuffer.toString().trim();

						if (centerText)
						{
							int lineWidth = font.textWidth(line);
							lineX = startX + frameWidth/2 - (lineWidth >> 1);
						}

						// Lines before initialLine are counted but neither drawn nor given height,
						// so callers scroll by raising initialLine.
						if ((lineCount >= (initialLine)))
						{
							if (g != null)
							{
								font.drawText(g, line, lineX, y);
							}

							y += h;
						}

						++lineCount;

						if (((lineCount-initialLine) == linesToDraw) && stopWhenFull)
						{
							break;
						}

						lineBuffer.setLength(0);
					}

					//add the word
					lineBuffer.append(wordBuffer);
					x += w;

				}

				if (!inWord)
				{
					//a space was read, add it unless the line is still empty
					int spaceWidth = font.getSpaceWidth();

					if (x + spaceWidth > startX + frameWidth)
					{
						//new line, reset x
						x = startX;
						int lineX = startX;
						String line = lineBuffer.toString();

						if (centerText)
						{
							w = font.textWidth(line);
							lineX = startX + frameWidth/2 - (w >> 1);
						}

						if ((lineCount >= (initialLine)))
						{
							if (g != null)
							{
								font.drawText(g, line, lineX, y);
							}

							y += h;
						}

						++lineCount;

						if (((lineCount - initialLine) == linesToDraw) && stopWhenFull)
						{
							break;
						}

						lineBuffer.setLength(0);
					}

					// No space is added at the start of a line.
					if (x != startX)
					{
						x += spaceWidth;
						lineBuffer.append(' ');
					}

					// The do-while already stepped past the space. This undoes the for loop's
					// ++index so the next word starts right after the space, not one char later.
					--index;
				}

				wordBuffer.setLength(0);

				if (((lineCount - initialLine) == linesToDraw) && stopWhenFull)
				{
					break;
				}
			}
		}

		//paint the remaining line
		if ((lineCount - initialLine) < linesToDraw)
		{
			int lineX = startX;

			// With spaces, only the unfinished last line is left to draw; without them, the whole
			// text is.
			if (text.indexOf(' ') != -1)
			{
				text = lineBuffer.toString();
			}

			if (centerText)
			{
				w = font.textWidth(text);
				lineX = startX + frameWidth/2 - (w >> 1);
			}

			if (g != null)
			{	
				font.drawText(g, text, lineX, y);
			}
		}

		if ((lineCount-initialLine) < 0)
		{	
			return -1;
		}
		else
		{	
			return y + h;
		}
	}
}
