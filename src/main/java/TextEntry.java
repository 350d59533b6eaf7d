import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Multi-tap entry: the same key within multiTapTimeout replaces the last letter with that key's
 * next letter. Any other key appends a new letter, up to maxLength.
 */
public class TextEntry 
{
	//maximum characters of the text entry
	private final static int maxLength = 5;
	
	//time to wait to replace the entered letter
	private final static int multiTapTimeout = 800;

	//buffer that holds current text
	private StringBuffer text;
	
	private BitmapFont font;
	
	//coordinates where the text entry should be drawn
	private int originX;
	private int originY;

	// last key pressed
	private int lastKey;
	
	//characters related to the keypad keys (there are only the used ones for this project)
	final public static  char[] key2 = { 'A', 'B', 'C' };
	final public static  char[] key3 = { 'D', 'E', 'F' };
	final public static  char[] key4 = { 'G', 'H', 'I' };
	final public static  char[] key5 = { 'J', 'K', 'L' };
	final public static  char[] key6 = { 'M', 'N', 'O' };
	final public static  char[] key7 = { 'P', 'Q', 'R', 'S' };
	final public static  char[] key8 = { 'T', 'U', 'V' };
	final public static  char[] key9 = { 'W', 'X', 'Y', 'Z' };

	private boolean cycling;
	private int charIndex;
	private int elapsedMs;
	private long lastKeyTime;

	/*
	 * TextEntry constructor, needs the coordinates of the drawing position
	 * of the text entry and the font to use
	 */
	public TextEntry(BitmapFont font, int originX, int originY)
	{
		if (font != null)
		{
			this.font = font;
		}
		else
		{
			// This may also be null, in which case draw paints nothing.
			this.font = GameUtils.loadFont("/font_grey.png");
		}
		
		text = new StringBuffer();
		lastKeyTime = System.currentTimeMillis();
		this.originX = originX;
		this.originY = originY;
	}

	/*
	 * Needed to delegate the keyPressed of a screen to the entry text
	 */
	public void onKeyPressed(int keyCode, int gameAction) {

		if (GameUtils.isBackKey(keyCode, gameAction))
		{
			deleteLast();
		}
		else
		{
			processKey(keyCode);
		}
	}

	/*
	 * In this method is where the new chars are added, and also tests when a new
	 * key is pressed and when not to create a new character
	 */
	private void processKey(int keyCode) {
		// support phone keypad for text entry 
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			switch (keyCode) {

			case Canvas.KEY_NUM2:
				pressKey(2, key2);
				break;
			case Canvas.KEY_NUM3:
				pressKey(3, key3);
				break;
			case Canvas.KEY_NUM4:
				pressKey(4, key4);
				break;
			case Canvas.KEY_NUM5:
				pressKey(5, key5);
				break;
			case Canvas.KEY_NUM6:
				pressKey(6, key6);
				break;
			case Canvas.KEY_NUM7:
				pressKey(7, key7);
				break;
			case Canvas.KEY_NUM8:
				pressKey(8, key8);
				break;
			case Canvas.KEY_NUM9:
				pressKey(9, key9);
				break;
			// KEY_NUM0 and KEY_NUM1 end here and are ignored.
			default:
				break;

			}

		} else {
			switch (keyCode) {

			// Codes 2 and 5 only restart the cycle timer. lastKey is kept, so the same digit
			// within the timeout sets the last letter to its key's first letter.
			case 2:
				resetCycle();
				break;

			case 5:
				resetCycle();
				break;

			default:
				break;

			}
		}

	}

	/*
	 * Deletes the last character entered if there's one
	 */
	private void deleteLast() {
		if (text.length() > 0) {
			text.deleteCharAt(text.length() - 1);
		}
		// the next key starts a new letter
		lastKey = 0;
	}

	/*
	 * Determines if a new char should be added to the buffer or not
	 */
	private void pressKey(int key, char[] letters) {
		// time since the last key, also when no letter is being cycled yet
		elapsedMs = (int) (System.currentTimeMillis() - lastKeyTime);

		// Check if the same key was pressed
		if (key == lastKey && elapsedMs <= multiTapTimeout) {
			// Cycle through letters, update the most recent Key in the buffer
			cycling = true;
			// text never exceeds maxLength, so this branch only replaces the last letter.
			if (text.length() > 0) {
				if (text.length() <= maxLength) {
					text.setCharAt(text.length() - 1, letters[charIndex]);
				}
			} else {
				text.append(letters[charIndex]);
			}
		} else {
			// Different key, add to most recent Key buffer and update time
			charIndex = 0;

			// reset cycling var
			cycling = false; // we're not cycling letters for this key

			if (text.length() < maxLength) {
				text.append(letters[charIndex]);
			} else {
				// full: this key gave no letter to cycle
				key = 0;
			}

		}
		// Reset idle timer & last char pressed
		elapsedMs = 0;
		lastKeyTime = System.currentTimeMillis();
		// charIndex now names the letter the next tap of this key shows, so key 7 cycles P, Q, R,
		// S, then P again.
		charIndex++;

		// if charIndex goes out of bounds, reset it to zero
		if (charIndex > letters.length - 1)
			charIndex = 0;

		lastKey = key;

	}
	
	/*
	 * Called from the screen draws the text entry at [originX, originY]
	 */
	public void draw(Graphics g)
	{
		if (font != null)
		{
			font.drawText(g, text.toString(), originX, originY);
		}
	}
	
	/*
	 * Releases the buffer and the font
	 */
	public void dispose()
	{
		// After dispose the entry must not be used: text is null and getText would throw.
		text.setLength(0);
		text = null;
		
		if (font != null)
		{
			font.release();
		}
		font = null;
	}
	
	/*
	 * Resets the multi-tap cycle
	 */
	private void resetCycle()
	{
		charIndex = 0;
		cycling = false; 
		elapsedMs = 0; 
		lastKeyTime = System.currentTimeMillis();
	}
	
	/*
	 * Returns the text inside the buffer
	 */
	public String getText()
	{
		return text.toString();
	}
	
	/*
	 * Used to move the Text Entry
	 */
	public void setOrigin(int x, int y)
	{
		originX = x;
		originY = y;
	}
}
