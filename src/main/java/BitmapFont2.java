/*
 * Draws strings from a single grid image of glyphs. The constructor derives the grid geometry from
 * the image size, the row count and the character map. drawText then looks up each character's
 * cell and moves the pen by that character's own width plus the spacing. Glyphs are laid out row
 * by row in map order, so map position i sits at column i % columns and row i / columns.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Bitmap font drawn from a grid image, with a width for each character.
 */
public class BitmapFont2
{
    private Image image;
    private String charMap;
    private int rows;
    private int columns;
    private int cellWidth;
    private int cellHeight;
    private int[] charWidths;
    private int spacing;
  
    public BitmapFont2(Image image, int rows, String charMap, int[] charWidths)
    {
        this.charMap = charMap;
        this.image = image;
        this.rows = rows;  
        // Both are integer divisions: a 60-character map over 3 rows gives 20 columns, and each
        // cell is the image width divided by 20.
        this.columns = (charMap.length() / rows);
        this.cellWidth = (image.getWidth() / columns);
        this.cellHeight = (image.getHeight() / rows);
        this.charWidths = charWidths;
        this.spacing = 0;
    }

    public void drawText(Graphics graphics, String text, int x, int y, int anchor)
    {
        int len = text.length();
        
        for (int i = 0; i < len; i++)
        {
            int index = charMap.indexOf(text.charAt(i));
            int column = index % columns;
            int row = index / columns;

            // characters missing from the map take no width
            int charWidth = (index != -1) ? charWidths[index] : 0;
            // Centres the narrower glyph inside its cell: a 12-pixel cell holding a 6-pixel glyph
            // skips 3 pixels from the cell's left edge.
            int offset = (cellWidth - charWidth) / 2;

            if (index != -1)
            {
                int imageX = (cellWidth * column);
                int imageY = (cellHeight * row);
                
                graphics.drawRegion(image, imageX + offset, imageY, cellWidth - offset, cellHeight, Sprite.TRANS_NONE, x, y, anchor);
            }
            
            x += (charWidth + spacing);
        }
    }

    public void release()
    {
        this.image = null;
        this.charMap = null;
        this.charWidths = null;
    }

    public void setSpacing(int spacing)
    {
        this.spacing = spacing;
    }
}
