import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CrazyPong extends MIDlet {

	private static CrazyPong instance;
	private boolean s60Device, sagemDevice;
	private SplashScreen splashScreen;
	private GameScreen gameScreen;
	private MainCanvas menuScreen;
	private int launchState;
	
	/**
	 * Both sizes stay zero until the splash screen's first paint stores the real values.
	 */
	private int width;
	private int height;
	
	public CrazyPong()
	{
	}
	
	public void startApp() {
		// platform is a fixed string here, so isS60Device and isSagemDevice both return false.
		String platform = "Generic";

		if (platform != null)
		{
			if (platform.equals("S60"))
			{
				s60Device = true;
			}
			else if (platform.equals("Sagem"))
			{
				sagemDevice = true;
			}
		}
		
		// A null menu means this is the first launch, so the splash is shown and loading starts.
		// On a resume after pauseApp, the existing menu is shown again instead.
		if (menuScreen == null)
		{
			launchState = 0;
			// This is set before the splash is created because SplashScreen reaches the display
			// and stores the screen size through getInstance.
			instance = this;
			splashScreen = new SplashScreen();
			splashScreen.startLoading();
		}
		else
		{
			Display.getDisplay(this).setCurrent(menuScreen);
		}
		
	}
	
	public void pauseApp() {
		if (menuScreen != null)
		{
			menuScreen.setSoundOn(false);
		}
		if (gameScreen != null)
		{
			gameScreen.setPaused(true);
		}
	}

	public void destroyApp(boolean unconditional) {
	}

	/*
	 * Checks if the device is an S60 one
	 */
	public boolean isS60Device()
	{
		return s60Device;
	}
	
	public boolean isSagemDevice()
	{
		return sagemDevice;
	}
	
	/*
	 * Returns the MIDlet instance
	 */
	public static CrazyPong getInstance()
	{
		return instance;
	}
	
	/*
	 * Exits completely the game
	 */
	public void exitApp()
	{
		destroyApp(false);
		notifyDestroyed();
	}
	
	/*
	 * Returns the single instance of the GameScreen
	 */
	public GameScreen getGameScreen()
	{
		if (gameScreen == null)
		{
			gameScreen = new GameScreen();
		}
		
		return gameScreen;
	}
	
	/*
	 * Returns the single instance of the Main Menu
	 */
	public MainCanvas getMenuScreen()
	{
		if (menuScreen == null)
		{
			menuScreen = new MainCanvas();
		}
		
		return menuScreen;
	}
	
	/*
	 * Returns the launch state
	 */
	public int getLaunchState()
	{
		return launchState;
	}
	
	/*
	 * Assigns the launch state
	 */
	public void setLaunchState(int state)
	{
		launchState = state;
	}
	
	/*
	 * Removes the splash screen of the memory
	 */
	public void clearSplashScreen()
	{
		// The splash is released only once another screen has replaced it; while it is still
		// current, the reference is kept.
		if ((Display.getDisplay(this).getCurrent() instanceof SplashScreen) == false)
		{
			splashScreen = null;
		}
	}
	
	/*
	 * Return the screen height
	 */
	public int getHeight()
	{
		return height;
	}
	
	/*
	 * Returns the screen width
	 */
	public int getWidth()
	{
		return width;
	}
	
	/*
	 * Sets the screen height
	 */
	
	public void setHeight(int height)
	{
		this.height = height;
	}
	
	/*
	 * Sets the screen width
	 */
	
	public void setWidth(int width)
	{
		this.width = width;
	}
}
