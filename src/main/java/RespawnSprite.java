/*
 * Shows a sprite at a random free spot inside a bounding box, lets another sprite hit it, plays a
 * vanishing animation on a three-frame sheet, keeps it hidden for a delay, then brings it back
 * with a random frame somewhere else. The caller shares one array of sibling sprites (which holds
 * this one at selfIndex) and one array of obstacles, and must set both before relocate runs while
 * active. checkHit is meant to be called each tick; it either reports a new hit or drives
 * tickRespawn.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class RespawnSprite extends Sprite{

	private Image sheetImage;
	private Image[] frames;
	private int currentFrame;
	private int hiddenTicks;
	private int respawnDelay = 20;
	private int selfIndex;
	private int minX, minY, maxX, maxY;
	private RespawnSprite[] siblings;
	private Sprite[] obstacles;
	private boolean wasHit, active, placementFailed;
	private int hitCount;
	
	public RespawnSprite(Image[] frames, Image sheetImage, int selfIndex, int minX, int minY, int maxX, int maxY) {
		super(frames[0]);
		
		this.sheetImage = sheetImage;
		this.frames = frames;
		this.minY = minY;
		this.selfIndex = selfIndex;
		this.minX = minX;
		this.maxX = maxX;
		this.maxY = maxY;
		
		defineReferencePixel(getWidth()/2, getHeight()/2);
		
	}
	
	public void applySheetImage()
	{
		// Keeps the centre where it was when switching to the sheet, whose frames are a third of
		// its width wide. For example, a 20-pixel frame and a 90-pixel sheet (30-pixel frames)
		// give x + 10 - 15, so x moves 5 to the left.
		setPosition(getX() + frames[currentFrame].getWidth()/2 - sheetImage.getWidth()/6, getY() + frames[currentFrame].getHeight()/2 - sheetImage.getHeight()/6);
		setImage(sheetImage, sheetImage.getWidth()/3, sheetImage.getHeight());
	}
	
	// randomize frame, relocate itself
	public void randomizeFrame()
	{
		// get the random frame
		currentFrame = GameUtils.randomInRange(0, frames.length - 1);
		Image image = frames[currentFrame];
		setImage(image, image.getWidth(), image.getHeight());
		
		// relocate it in another position
		relocate();
		
	}
	
	// tick the hitCount, and return true when the given sprite hits this one
	public boolean checkHit(Sprite checkSprite)
	{
		
		if (isActive())
		{
			// After ten blocked placements the sprite stays hidden, and every second call retries
			// relocate.
			if (placementFailed)
			{
				++hitCount;
				if (hitCount == 2)
				{
					relocate();
					hitCount = 0;
				}
			}
			
			if (checkSprite != null)
			{
				// The hit test is pixel-level, and wasHit blocks a second hit until respawn has
				// finished.
				if (!wasHit && checkSprite.collidesWith(this, true))
				{
					wasHit = true;	
					applySheetImage();
					return true;
				}
				else if (wasHit)
				{
					tickRespawn();
				}
			}
		}
		else
		{
			setVisible(false);
		}
		
		return false;
	}

	public boolean tickRespawn()
	{
		// while dissapearing, don't detect hit and disable it
		if (isVisible())
		{
			nextFrame();
			
			// nextFrame wraps to frame 0 after the last sheet frame, so with three frames the
			// sprite hides after three calls.
			if (getFrame() == 0)
			{
				setVisible(false);
			}
		}
		else
		{
			++hiddenTicks;
			
			// Stays hidden for respawnDelay ticks (20), then randomizeFrame picks a new image and
			// spot and clears wasHit, so it can be hit again.
			if (hiddenTicks == respawnDelay)
			{
				randomizeFrame();
				hiddenTicks = 0;
				wasHit = false;
				return true;
			}
		}
		
		return false;
	}
	
	public void relocate()
	{
		if (active)
		{
			//random new pos
			int x, y;
			boolean placementFinished = false;
			int retry = 0;
			placementFailed = false;
			
			setVisible(true);
			
			// Tries at most 10 random spots. The upper bounds subtract the sprite size, so the
			// sprite stays fully inside minX..maxX and minY..maxY.
			while (retry != 10 && !placementFinished)
			{
				x = GameUtils.randomInRange(minX, maxX - getWidth());
				y = GameUtils.randomInRange(minY, maxY - getHeight());
				
				setPosition(x, y);
				
				//check collision against siblings
				boolean collides = false;
				
				for (int i = 0; i < siblings.length; ++i)
				{
					if (i != selfIndex)
					{
						// Uses a bounding-box test and skips its own slot. Inactive siblings don't
						// block.
						if (siblings[i].collidesWith(this, false) && siblings[i].isActive())
						{
							//collides, don't allow !
							collides = true;
							break;
						}
					}
				}
				
				if (!collides)
				{
					for (int i = 0; i < obstacles.length; ++i)
					{
						if (obstacles[i].collidesWith(this, false) && obstacles[i].isVisible())
						{
							//collides, don't allow !
							collides = true;
							break;
						}
					}
				}
				
				if (!collides)
				{
					placementFinished = true;
				}
				else
				{
					placementFinished = false;
				}
				
				++retry;
				
				// Resetting retry alone would not end the loop; placementFinished does, and
				// placementFailed lets checkHit retry later.
				if (retry == 10)
				{
					// no free place found, hide it until the next retry
					retry = 0;
					placementFinished = true;
					placementFailed = true;
					setVisible(false);
				}
			}
			
			
		}
		
	}
	
	public void setSiblings(RespawnSprite[] siblings)
	{
		this.siblings = siblings;
	}
	
	public void setObstacles(Sprite[] obstacles)
	{
		this.obstacles = obstacles;
	}
	
	public boolean isActive()
	{
		return active;
	}
	
	public void setActive(boolean active)
	{
		// Clears any transform left from earlier use and shows or hides the sprite to match the
		// flag.
		setTransform(TRANS_NONE);
		setVisible(active);
		this.active = active;
	}
	
	public int getFrameIndex()
	{
		return currentFrame;
	}
}
