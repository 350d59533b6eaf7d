/*
 * Redraws its own image each frame as a curtain-like wipe: a straight line while idle or disabled,
 * or a half ellipse that grows or shrinks while animating. direction 1 and 2 sweep horizontally, 4
 * and 8 vertically. Each nextFrame moves step between 0 and maxSteps and then calls renderFrame.
 * Drawing happens on black, and black is then made transparent, so a wipe colour of pure black
 * leaves nothing visible.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class WipeSprite extends Sprite{

	private int color;
	private Image frameImage;
	private int step ;
	private int margin;
	private int maxSteps = 4;
	// 1 and 2 wipe horizontally, 4 and 8 vertically
	private int direction = 2;
	private Graphics offscreen;
	private boolean reversing, animating;
	private int sweep = 1;
	private boolean enabled = true;
	
	public WipeSprite(Image image) {
		super(image);
		frameImage = image;
		step = 0;
		color = 0x000000;
	}
	
	public void renderFrame()
	{
		// Each render reuses the size of the previous frame image, so the sprite size never
		// changes.
		Image image = Image.createImage(frameImage.getWidth(), frameImage.getHeight());
		offscreen = image.getGraphics();
		
		offscreen.setColor(0x000000);
		offscreen.fillRect(0, 0, getWidth(), getHeight());
		
		offscreen.setColor(color);
		
		if (!animating || !enabled)
		{
			int axis = 0;

			// The idle line sits on the right edge for 1, on the bottom for 4, and at 0 for 2 and
			// 8.
			if (direction == 1)
			{
				axis = getWidth() - 1;
			}
			
			if (direction == 4)
			{
				axis = getHeight() - 1;
			}
			
			if (direction == 2 || direction == 1)
			{
				offscreen.drawLine(axis, margin, axis, getHeight() - margin);
			}
			else
			{
				offscreen.drawLine(margin, axis, getWidth() - margin, axis);
			}
			
		}
		else if (direction == 1 || direction == 2)
		{
			
			int width = 0;
			
			if (direction == 1)
			{
				width = getWidth() * (maxSteps - step) / maxSteps;
			}
			else if (direction == 2)
			{
				// For example, a 40-pixel width at step 1 of 4 gives an ellipse 10 wide starting
				// at x = -5. A sweep of -180 from 90 degrees draws its right half, which bulges 5
				// pixels into view.
				width = getWidth() * step / maxSteps;
			}
			
			int arcX = -width/2;
			
			if (direction == 1)
			{
				// For direction 1 the ellipse is centred on the right edge and a +180 sweep draws
				// its left half, bulging inward.
				arcX += getWidth() - 1;
			}
			
			if (direction == 1)
			{
				sweep = 1;
			}
			else if (direction == 2)
			{
				sweep = -1;
			}
			
			offscreen.drawArc(arcX, margin, width, getHeight() - margin - margin, 90, 180 * sweep);
			
		}
		else
		{
			
			int height = 0;
			
			if (direction == 4)
			{
				height = getHeight() * (maxSteps - step) / maxSteps;
			}
	
			if (direction == 8)
			{
				height = getHeight() * step / maxSteps;
			}
			
			int arcY = -height/2;
			
			if (direction == 4)
			{
				arcY += getHeight() - 1;
			}

			if (direction == 4)
			{
				sweep = 1;
			}
			else if (direction == 8)
			{
				sweep = -1;
			}
			
			offscreen.drawArc(margin, arcY, getWidth() - margin - margin, height, 0, 180 * sweep);
			
		}
		
		frameImage = GameUtils.makeColorTransparent(image, 0x000000);
		this.setImage(frameImage, frameImage.getWidth(), frameImage.getHeight());

	}
	
	public void startAnimation()
	{
		animating = true;
	}
	
	public void nextFrame()
	{
		if (animating && enabled)
		{
			if (!reversing)
			{
				
				// Directions 2 and 8 grow by 1 and shrink by maxSteps/2. For example, 0,1,2,3,4
				// then clamp and reverse, then 2,0, then stop at 0.
				if (direction == 2 || direction == 8)
				{
					++step;
				}
				else
				{
					step += maxSteps/2;
				}
				
				if (step > maxSteps)
				{
					step = maxSteps;
					reversing = true;
					// Directions 1 and 4 start at maxSteps while reversing. They shrink by 1 to 0,
					// grow by 2 past maxSteps, and stop there.
					if (direction == 1 || direction == 4)
					{
						animating = false;
					}
				}
				
			}
			else
			{
				
				if (direction == 1 || direction == 4)
				{
					--step;
				}
				else
				{
					step -= maxSteps/2;
				}
				
				if (step < 0)
				{
					step = 0;
					reversing = false;
					if (direction == 2 || direction == 8)
					{
						animating = false;
					}
				}
				
			}
		}
		
		renderFrame();
	}
	
	public void setColor(int wipeColor)
	{
		color = wipeColor;
	}
	
	public void setDirection(int direction)
	{
		// Sets the starting step for the new wipe: 0 for a wipe that grows first, maxSteps for one
		// that shrinks first.
		if (direction == 2 || direction == 8)
		{
			step = 0;
			reversing = false;
		}
		else if (direction == 1 || direction == 4)
		{
			step = maxSteps;
			reversing = true;
		}
		
		renderFrame();
		
		this.direction = direction;
	}
	
	public boolean isAnimating()
	{
		return animating;
	}
	
	public boolean isReversing()
	{
		return reversing;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void setEnabled(boolean enabled)
	{
		if (direction == 2 || direction == 8)
		{
			step = 0;
			reversing = false;
		}
		else if (direction == 1 || direction == 4)
		{
			step = maxSteps;
			reversing = true;
		}
		
		renderFrame();
		
		this.enabled = enabled;
	}
	
	public void setMargin(int margin)
	{
		this.margin = margin;
	}

}
