/*
 * Draws a black full-screen canvas with an image, and on its first paint stores the screen size in
 * the MIDlet for later screens. startLoading makes it the current display and starts run on a
 * thread. run shows the first image for introDelayMs, swaps in the second one, and keeps it for at
 * least minDisplayMs counting its load time. It then builds the menu and game screens, starts the
 * menu, and asks the MIDlet to drop its splash reference.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Canvas implements Runnable {

	private Thread loaderThread;
	private Image splashImage;
	private int introDelayMs = 1500, minDisplayMs = 1500;
	private boolean firstPaint = true;
	
	public SplashScreen() {
		setFullScreenMode(true);
		splashImage = GameUtils.loadImage("/kitmaker.png");
	}
	
	protected void paint(Graphics g)
	{
		//in the first repaint, collect the main width and height of the screen
		if (firstPaint)
		{
			firstPaint = false;
			
			int w = getWidth();
			int h = getHeight();
			
			CrazyPong.getInstance().setWidth(w);
			CrazyPong.getInstance().setHeight(h);
		}
		
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		if (splashImage != null)
		{
			g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void run() {
		
		long start = 0;
		long elapsed = 0;
		int totalWaitTime = 0;
		
		try {
			Thread.sleep(introDelayMs);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		splashImage = null;
		
		GameUtils.collectGarbage();
		
		start = System.currentTimeMillis();
		splashImage = GameUtils.loadImage("/caratula.png");
		repaint(); 
		elapsed = System.currentTimeMillis() - start;
		
		try {
			// Load time counts toward the minimum: a 400 ms load leaves a 1100 ms wait, and a load
			// longer than 1500 ms skips the wait.
			totalWaitTime = minDisplayMs - (int)elapsed;
			if(totalWaitTime > 0)
			{
				Thread.sleep(totalWaitTime);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		splashImage = null;
		loaderThread = null;
		
		GameUtils.collectGarbage();
		
		MainCanvas menuScreen = CrazyPong.getInstance().getMenuScreen();
		// Creates the game screen ahead of time; the returned value is not needed here.
		CrazyPong.getInstance().getGameScreen();
		menuScreen.start();
		// Runs after menuScreen.start(), because CrazyPong drops the splash reference only when
		// the splash is no longer the current display.
		CrazyPong.getInstance().clearSplashScreen();
		
	}
	
	public void startLoading()
	{
		Display.getDisplay(CrazyPong.getInstance()).setCurrent(this);
		
		loaderThread = new Thread(this);
		loaderThread.start();
	}

}
