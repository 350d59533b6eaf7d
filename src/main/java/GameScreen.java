/*
 * Runs one Pong match on a full-screen Canvas with its own loop thread: every TICK_MS, run()
 * applies the key flags that keyPressed and keyReleased set (updateInput), advances paddles, ball
 * and items (update) and asks for a repaint. The phase field gates the work: SERVING counts down
 * before the ball appears, PLAYING moves it, and LEVEL_WON or GAME_OVER freeze play until the fire
 * key goes on to the next level or hands over to the menu. Sprites, images and fonts are loaded
 * once by loadResources and released only when neither running nor active is set. Effects play
 * only after UpdateTask reports through setSoundsReady that the players made by prepareSounds are
 * ready.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The Pong match: the player's paddle (left) against the computer's (right),
 * goals, items, score and levels.
 */
public class GameScreen extends Canvas implements Runnable
{
	// match rules
	private static final int LEVELS = 20;
	/**
	 * goal() tests with ==, so the counts must start from zero, as setupLevel makes them. The
	 * first side to reach three ends the level.
	 */
	private static final int GOALS_TO_WIN = 3;
	/**
	 * This is scaled by level + 1, so a goal is worth 100 at level 0 and 2000 at level 19.
	 */
	private static final int GOAL_POINTS = 100;
	private static final int ITEM_POINTS = 50;
	private static final int ITEM_COUNT = 3;
	/**
	 * This is the number of paddleImage copies stacked into each paddle at the start of a level.
	 * applyItem keeps the count between MIN_TILING and MAX_TILING.
	 */
	private static final int PADDLE_TILING = 4;
	private static final int MIN_TILING = 2;
	private static final int MAX_TILING = 7;
	private static final int PADDLE_SPEED = 4;
	/**
	 * This caps the speed that ITEM_FASTER raises.
	 */
	private static final int MAX_BALL_SPEED = 8;
	/**
	 * This is the largest vertical step that returnBall gives the ball.
	 */
	private static final int MAX_SLOPE = 4;
	/**
	 * Twenty ticks with a 50 ms sleep each keep the ball hidden for at least one second before it
	 * is served.
	 */
	private static final int SERVE_TICKS = 20;
	/**
	 * This sleep comes after each tick's work, so a frame takes at least this long.
	 */
	private static final int TICK_MS = 50;

	// match phases
	private static final int PLAYING = 0;
	private static final int SERVING = 1;
	private static final int LEVEL_WON = 2;
	private static final int GAME_OVER = 3;

	// item kinds, the frames of /items.png
	private static final int ITEM_LONGER = 0;
	private static final int ITEM_SHORTER = 1;
	private static final int ITEM_FASTER = 2;
	private static final int ITEM_BONUS = 3;

	// the players of the sound bank
	private static final int MUSIC = 0;
	private static final int SOUND_GOAL = 1;
	private static final int SOUND_BOUNCE = 2;
	private static final int SOUND_ITEM = 3;
	/**
	 * The array is indexed by player number. Slot 0 is null because the MUSIC player is loaded as
	 * MIDI in prepareSounds. The array length is also the player count that startNewGame
	 * allocates.
	 */
	private static final String[] effectFiles = { null, "/goal.wav", "/bounce.wav", "/item.wav" };

	private CrazyPong game;
	private SoundPlayer soundPlayer;
	private Thread thread;

	private int screenWidth;
	private int screenHeight;
	/**
	 * This is the top of the playfield, below the score row. Walls, paddles, goals and items all
	 * keep below it.
	 */
	private int fieldTop;

	// Sprites
	private Sprite ball;
	private Sprite playerPaddle;
	private Sprite cpuPaddle;
	private WipeSprite[] goals;
	private RespawnSprite[] items;

	// Images and fonts
	private Image paddleImage;
	private BitmapFont2 numbers;
	private BitmapFont yellowFont;
	private BitmapFont greyFont;

	// Match state
	private int level;
	private int score;
	private int playerGoals;
	private int cpuGoals;
	private int phase;
	private int serveTicks;
	private boolean serveToPlayer;
	private boolean lastHitByPlayer;
	private int ballDx;
	private int ballDy;
	private int ballSpeed;
	private int cpuSpeed;
	private int playerTiling;
	private int cpuTiling;
	/**
	 * The value -1 means no effect has been started yet.
	 */
	private int activePlayer = -1;

	// Booleans
	private boolean running;
	/**
	 * Both flags must be false before releaseResources runs. setActive and the end of run() each
	 * check for that.
	 */
	private boolean active;
	private boolean soundsReady;
	/**
	 * The key event thread sets these flags and the loop thread reads them. pause and fire are
	 * cleared once handled, while up and down stay set until the key is released.
	 */
	private boolean upPressed;
	private boolean downPressed;
	private boolean firePressed;
	private boolean pausePressed;

	public GameScreen()
	{
		setFullScreenMode(true);

		game = CrazyPong.getInstance();
		screenWidth = game.getWidth();
		screenHeight = game.getHeight();
		soundPlayer = new SoundPlayer();
	}

	/*
	 * Starts a match: at the first level for launch state -1, else at the launch state's level
	 */
	public void startNewGame()
	{
		// The launch state is read before setupLevel runs, because setupLevel needs it to choose
		// the level.
		int launchState = game.getLaunchState();

		// loadResources returns early if the resources are already loaded. It must run before
		// setupLevel, which uses the paddles, items and ball.
		loadResources();
		soundPlayer.allocate(effectFiles.length);
		// Effects stay silent until UpdateTask reports ready through setSoundsReady.
		soundsReady = false;
		activePlayer = -1;
		score = 0;
		active = true;
		// A launch state of -1 means level index 0. Any other value is used directly as the
		// zero-based level index.
		setupLevel((launchState == -1) ? 0 : launchState);
		// start() shows the screen and starts the loop thread.
		start();
	}

	/*
	 * Shows the screen and goes on with the match where it stopped
	 */
	public void start()
	{
		// These flags are cleared so that keys pressed while the menu was shown do not move the
		// paddle or pause again on return.
		upPressed = false;
		downPressed = false;
		firePressed = false;
		pausePressed = false;

		Display.getDisplay(game).setCurrent(this);

		// A new thread is made only when running is false. After a pause, a fresh loop thread
		// replaces the one that ended.
		if (!running)
		{
			running = true;
			thread = new Thread(this);
			thread.start();
		}

		if (game.getMenuScreen().isSoundOn())
		{
			// UpdateTask is queued on the display's event thread rather than run on the caller's
			// thread.
			Display.getDisplay(game).callSerially(new UpdateTask(this));
		}
	}

	/*
	 * Pausing stops the match and its sounds and opens the pause menu
	 */
	public void setPaused(boolean paused)
	{
		// A call with false does nothing. Resuming goes through start() instead.
		if (paused && running)
		{
			running = false;
			// Both the music and the last effect are stopped, so nothing plays behind the pause
			// menu.
			soundPlayer.stopPlayer(soundPlayer.getMusicPlayer());
			soundPlayer.stopPlayer(activePlayer);

			MainCanvas menu = game.getMenuScreen();
			menu.setState(2);
			menu.start();
		}
	}

	/*
	 * An inactive screen has no match: its resources are released
	 */
	public void setActive(boolean active)
	{
		this.active = active;

		// If the loop is still running, run() does the release when its loop ends and finds active
		// false.
		if (!active && !running)
		{
			releaseResources();
		}
	}

	public void run()
	{
		while (running)
		{
			// Input is handled first so that a pause clears running before update could move
			// anything.
			updateInput();

			// This check is repeated because updateInput may just have paused or ended the match.
			// The frame is then repainted without being advanced.
			if (running)
			{
				update();
			}

			repaint();

			try
			{
				Thread.sleep(TICK_MS);
			}
			catch (InterruptedException e)
			{
				// An interrupt is only printed. The loop goes on while running is true.
				e.printStackTrace();
			}
		}

		// After endMatch, active is false and the resources are freed here. After a pause, active
		// is still true, so they are kept for the resume.
		if (!active)
		{
			releaseResources();
		}
	}

	/*
	 * Called by UpdateTask: false while the sounds are prepared again, true once they are ready
	 */
	public void setSoundsReady(boolean ready)
	{
		soundsReady = ready;
	}

	public SoundPlayer getSoundPlayer()
	{
		return soundPlayer;
	}

	/*
	 * Returns the effect player started last by the match
	 */
	public int getActivePlayer()
	{
		return activePlayer;
	}

	/*
	 * Loads the match's music and effects that are not loaded yet
	 */
	public void prepareSounds()
	{
		// The MUSIC slot holds the MIDI. Effects fill slots 1 to 3, matching the SOUND_ constants.
		soundPlayer.loadMidi("/game.mid", MUSIC);

		for (int i = SOUND_GOAL; i < effectFiles.length; i++)
		{
			soundPlayer.loadWav(effectFiles[i], i);
		}

		// the player that UpdateTask starts again
		soundPlayer.setMusicPlayer(MUSIC);
	}

	private void playEffect(int index)
	{
		// Both conditions must hold: the players must be ready and sound must be on in the menu.
		if (soundsReady && game.getMenuScreen().isSoundOn())
		{
			// Only one effect plays at a time, because the previous one is stopped first.
			soundPlayer.stopPlayer(activePlayer);
			// a player that has ended is loaded again
			soundPlayer.loadWav(effectFiles[index], index);
			soundPlayer.startPlayer(index);
			// The index is recorded so that a pause or the next effect can stop this player.
			activePlayer = index;
		}
	}

	private void loadResources()
	{
		// A non-null ball means everything below is loaded. releaseResources sets ball to null, so
		// the next startNewGame loads everything again.
		if (ball != null)
		{
			return;
		}

		fieldTop = 14;
		paddleImage = GameUtils.loadImage("/paddle.png");
		ball = new Sprite(GameUtils.loadImage("/ball.png"));
		// Each paddle gets its own tiled image. retile replaces it when the length changes.
		playerPaddle = new Sprite(GameUtils.createTiledImage(PADDLE_TILING, paddleImage));
		cpuPaddle = new Sprite(GameUtils.createTiledImage(PADDLE_TILING, paddleImage));
		playerPaddle.setPosition(4, fieldTop);
		// Both paddles sit 4 px in from their edge of the screen.
		cpuPaddle.setPosition(screenWidth - 4 - cpuPaddle.getWidth(), fieldTop);

		// The 11 widths match the 11 characters, and the colon is half as wide as a digit.
		numbers = GameUtils.loadSpriteSheet("/numbers.png", 1, "0123456789:", new int[] { 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4 });
		yellowFont = GameUtils.loadFont("/font_yellow.png");
		greyFont = GameUtils.loadFont("/font_grey.png");

		// the goals: the left one wipes to the right, the right one to the left
		goals = new WipeSprite[2];

		for (int i = 0; i < goals.length; i++)
		{
			// Each goal is 16 px wide and as tall as the field.
			goals[i] = new WipeSprite(Image.createImage(16, screenHeight - fieldTop));
			goals[i].setColor((i == 0) ? 0xFFCC00 : 0x00CCFF);
			goals[i].setMargin(4);
			goals[i].setDirection((i == 0) ? 2 : 1);
		}

		goals[0].setPosition(0, fieldTop);
		goals[1].setPosition(screenWidth - goals[1].getWidth(), fieldTop);

		// the items, kept off each other and off the paddles
		Image strip = GameUtils.loadImage("/items.png");
		Image sheet = GameUtils.loadImage("/item_hit.png");
		Image[] frames = new Image[4];
		// Item frames are square, with a side equal to the strip's height. Frame i is cut at x = i
		// * size, and its index matches the ITEM_ constants.
		int size = strip.getHeight();

		for (int i = 0; i < frames.length; i++)
		{
			frames[i] = Image.createImage(strip, i * size, 0, size, size, Sprite.TRANS_NONE);
		}

		Sprite[] obstacles = { playerPaddle, cpuPaddle };
		items = new RespawnSprite[ITEM_COUNT];

		for (int i = 0; i < items.length; i++)
		{
			// For a 176 px screen, the first four coordinates run from x 44 to x 132. The index i,
			// the siblings and the obstacles are also given to each item.
			items[i] = new RespawnSprite(frames, sheet, i, screenWidth / 4, fieldTop + 4, screenWidth * 3 / 4, screenHeight - 4);
			items[i].setSiblings(items);
			items[i].setObstacles(obstacles);
		}
	}

	private void releaseResources()
	{
		soundPlayer.closeAll();
		// This is reset after the players are closed so that playEffect cannot start one of them.
		soundsReady = false;

		// The fonts are null after an earlier release, so this guard lets releaseResources run
		// more than once.
		if (yellowFont != null)
		{
			yellowFont.release();
			greyFont.release();
			numbers.release();
		}

		ball = null;
		playerPaddle = null;
		cpuPaddle = null;
		goals = null;
		items = null;
		paddleImage = null;
		numbers = null;
		yellowFont = null;
		greyFont = null;
		thread = null;
		GameUtils.collectGarbage();
	}

	private void setupLevel(int newLevel)
	{
		level = newLevel;
		playerGoals = 0;
		cpuGoals = 0;
		// Speeds grow with the level. Ball speed is 3 at level 0, 4 from level 5 and 6 at level
		// 19. Computer speed is 2 at level 0, 3 from level 6 and 5 at level 18 and 19.
		ballSpeed = 3 + level / 5;
		cpuSpeed = 2 + level / 6;
		// Lengths changed by items in the last level are dropped.
		playerTiling = PADDLE_TILING;
		cpuTiling = PADDLE_TILING;
		retile(playerPaddle, playerTiling);
		retile(cpuPaddle, cpuTiling);

		for (int i = 0; i < items.length; i++)
		{
			// 1 + level / 7 items are active: one for levels 0–6, two for 7–13 and three for
			// 14–19. This never exceeds ITEM_COUNT.
			items[i].setActive(i < 1 + level / 7);
			items[i].randomizeFrame();
		}

		// Every level's first serve goes right, toward the computer's paddle.
		serveToPlayer = false;
		startServe();
	}

	// the ball waits in the middle while the goals wipe
	private void startServe()
	{
		phase = SERVING;
		serveTicks = SERVE_TICKS;
		// While the ball is hidden, moveBall is not called, and the computer paddle returns to the
		// middle.
		ball.setVisible(false);
	}

	private void serve()
	{
		// The ball is centred across the screen and halfway between fieldTop and the bottom.
		ball.setPosition(screenWidth / 2 - ball.getWidth() / 2, (fieldTop + screenHeight) / 2 - ball.getHeight() / 2);
		ball.setVisible(true);
		// The ball goes left when serveToPlayer is set and right otherwise.
		ballDx = serveToPlayer ? -ballSpeed : ballSpeed;
		ballDy = GameUtils.randomInRange(-2, 2);
		phase = PLAYING;
	}

	private void updateInput()
	{
		// A pause takes priority over fire. Fire only acts in the two end phases, and any other
		// fire press is dropped.
		if (pausePressed)
		{
			pausePressed = false;
			setPaused(true);
		}
		else if (firePressed)
		{
			firePressed = false;

			// The last level has index 19. Winning it ends the match instead of opening level 20.
			if (phase == LEVEL_WON && level < LEVELS - 1)
			{
				setupLevel(level + 1);
			}
			else if (phase == LEVEL_WON || phase == GAME_OVER)
			{
				// endMatch clears running, so run() skips update, leaves its loop and releases the
				// resources.
				endMatch();
			}
		}
	}

	private void update()
	{
		// The goal wipes keep animating in the end phases so that a wipe that has started can
		// finish.
		for (int i = 0; i < goals.length; i++)
		{
			goals[i].nextFrame();
		}

		if (phase == LEVEL_WON || phase == GAME_OVER)
		{
			return;
		}

		if (upPressed)
		{
			// When both keys are held, up wins.
			movePaddle(playerPaddle, -PADDLE_SPEED);
		}
		else if (downPressed)
		{
			movePaddle(playerPaddle, PADDLE_SPEED);
		}

		// the computer follows the ball coming past its line, nearer with each level, or waits in the middle
		int target = (fieldTop + screenHeight) / 2;

		// The computer tracks the ball only while it moves right and is past 3/4 of the width less
		// 3 px per level. On a 176 px screen that line is at x 132 at level 0 and at x 75 at level
		// 19.
		if (ball.isVisible() && ballDx > 0 && ball.getX() > screenWidth * 3 / 4 - level * 3)
		{
			target = ball.getY() + ball.getHeight() / 2;
		}

		// The step is the distance between the centres, clamped to the computer's speed. A gap of
		// 10 with cpuSpeed 2 moves the paddle 2.
		int step = target - (cpuPaddle.getY() + cpuPaddle.getHeight() / 2);
		movePaddle(cpuPaddle, Math.max(-cpuSpeed, Math.min(cpuSpeed, step)));

		if (phase == SERVING)
		{
			// The pre-decrement makes the serve happen on the twentieth tick after startServe.
			if (--serveTicks == 0)
			{
				serve();
			}
		}
		else
		{
			moveBall();
		}

		// a hidden ball hits nothing, but the items go on respawning
		for (int i = 0; i < items.length; i++)
		{
			// The item's frame index tells its kind, so it can be passed straight to applyItem.
			if (items[i].checkHit(ball))
			{
				applyItem(items[i].getFrameIndex());
			}
		}
	}

	private void movePaddle(Sprite paddle, int dy)
	{
		// The paddle's top is clamped between fieldTop and screenHeight minus its height. retile
		// calls this with dy 0 only to apply the clamp.
		int y = Math.max(fieldTop, Math.min(screenHeight - paddle.getHeight(), paddle.getY() + dy));
		paddle.setPosition(paddle.getX(), y);
	}

	private void moveBall()
	{
		// The ball moves first and is then corrected. Walls come before paddles, so returnBall
		// uses the corrected y.
		ball.move(ballDx, ballDy);

		// walls
		if (ball.getY() < fieldTop)
		{
			// Snapping back onto the wall means a ball that went past it is not reversed again on
			// the next tick. For example, y 15 with dy -4 reaches 11, is set to 14 and goes on
			// with dy 4.
			ball.setPosition(ball.getX(), fieldTop);
			ballDy = -ballDy;
			playEffect(SOUND_BOUNCE);
		}
		else if (ball.getY() + ball.getHeight() > screenHeight)
		{
			ball.setPosition(ball.getX(), screenHeight - ball.getHeight());
			ballDy = -ballDy;
			playEffect(SOUND_BOUNCE);
		}

		// paddles
		if (ballDx < 0 && ball.collidesWith(playerPaddle, false))
		{
			// The ball is placed at the player paddle's right edge.
			returnBall(playerPaddle, playerPaddle.getX() + playerPaddle.getWidth());
			lastHitByPlayer = true;
		}
		else if (ballDx > 0 && ball.collidesWith(cpuPaddle, false))
		{
			// The ball is placed so that its right edge touches the computer paddle's left edge.
			returnBall(cpuPaddle, cpuPaddle.getX() - ball.getWidth());
			lastHitByPlayer = false;
		}

		// goals
		if (ball.getX() + ball.getWidth() < 0)
		{
			goal(false);
		}
		else if (ball.getX() > screenWidth)
		{
			goal(true);
		}
	}

	// the farther from the paddle's middle, the steeper the ball goes back
	private void returnBall(Sprite paddle, int x)
	{
		// A positive offset means the ball's centre is below the paddle's centre.
		int offset = (ball.getY() + ball.getHeight() / 2) - (paddle.getY() + paddle.getHeight() / 2);

		ballDx = -ballDx;
		// The slope is the offset scaled so that half the paddle height maps to MAX_SLOPE, with
		// integer division truncating toward zero. A 6 px ball at y 100 against a 32 px paddle at
		// y 100 gives an offset of -13, so -13 * 4 / 16 = -3.
		ballDy = Math.max(-MAX_SLOPE, Math.min(MAX_SLOPE, offset * MAX_SLOPE / (paddle.getHeight() / 2)));
		ball.setPosition(x, ball.getY());
		playEffect(SOUND_BOUNCE);
	}

	private void goal(boolean byPlayer)
	{
		// A goal by the player animates the right goal, index 1. A goal by the computer animates
		// the left one.
		goals[byPlayer ? 1 : 0].startAnimation();
		playEffect(SOUND_GOAL);
		ball.setVisible(false);

		if (byPlayer)
		{
			playerGoals++;
			score += GOAL_POINTS * (level + 1);
		}
		else
		{
			cpuGoals++;
		}

		if (playerGoals == GOALS_TO_WIN)
		{
			levelWon();
		}
		else if (cpuGoals == GOALS_TO_WIN)
		{
			phase = GAME_OVER;
		}
		else
		{
			// the side that lost the goal gets the ball
			serveToPlayer = !byPlayer;
			// The ball stays hidden through the new serve countdown.
			startServe();
		}
	}

	// the level menu opens the next level
	private void levelWon()
	{
		phase = LEVEL_WON;

		// The saved state is loaded first so that the other fields stored with it are kept. The
		// value passed is the next level index, capped at LEVELS - 1.
		SaveData record = new SaveData();
		record.loadState();
		record.updateBestLevel(Math.min(level + 1, LEVELS - 1));
		record.saveState();
	}

	// items work for the side that hit the ball last
	private void applyItem(int kind)
	{
		// The sound plays for every item, including a bonus taken for the computer, which scores
		// nothing.
		playEffect(SOUND_ITEM);

		if (kind == ITEM_LONGER || kind == ITEM_SHORTER)
		{
			int change = (kind == ITEM_LONGER) ? 1 : -1;

			if (lastHitByPlayer)
			{
				// The paddle length stays between 2 and 7 copies. From 4, four shorter items reach
				// 2, not 0.
				playerTiling = Math.max(MIN_TILING, Math.min(MAX_TILING, playerTiling + change));
				retile(playerPaddle, playerTiling);
			}
			else
			{
				cpuTiling = Math.max(MIN_TILING, Math.min(MAX_TILING, cpuTiling + change));
				retile(cpuPaddle, cpuTiling);
			}
		}
		else if (kind == ITEM_FASTER)
		{
			ballSpeed = Math.min(MAX_BALL_SPEED, ballSpeed + 1);
			// The ball keeps its direction. With a speed of 3 and ballDx -3, the result is speed 4
			// and ballDx -4.
			ballDx = (ballDx < 0) ? -ballSpeed : ballSpeed;
		}
		else if (kind == ITEM_BONUS && lastHitByPlayer)
		{
			score += ITEM_POINTS * (level + 1);
		}
	}

	// a paddle's length is the tiling of its image, kept around its middle
	private void retile(Sprite paddle, int tiling)
	{
		// The centre is read before the image changes, so the paddle grows or shrinks around it.
		int middle = paddle.getY() + paddle.getHeight() / 2;
		Image image = GameUtils.createTiledImage(tiling, paddleImage);

		paddle.setImage(image, image.getWidth(), image.getHeight());
		paddle.setPosition(paddle.getX(), middle - image.getHeight() / 2);
		// A paddle grown near a wall is pushed back into the field.
		movePaddle(paddle, 0);
	}

	/*
	 * The match is over: the score table, with a name first for a high score, and the menu
	 */
	private void endMatch()
	{
		// This runs on the loop thread through updateInput. With both flags false, run() leaves
		// its loop after this tick and releases the resources.
		active = false;
		running = false;
		soundPlayer.closeAll();

		MainCanvas menu = game.getMenuScreen();
		SaveData record = new SaveData();
		// The scores must be loaded before isHighScore can compare against them.
		record.loadScores();

		if (record.isHighScore(score))
		{
			menu.showScoreEntry(score);
		}
		else
		{
			menu.showResults();
		}

		record.reset();
		menu.requestRestart();
		menu.start();
	}

	protected void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// When ball is null, the resources are not loaded or have been released, so only the black
		// background is drawn.
		if (ball == null)
		{
			return;
		}

		// the middle line
		g.setColor(0x606060);

		// The centre line is drawn as 4 px dashes every 8 px.
		for (int y = fieldTop; y < screenHeight; y += 8)
		{
			g.fillRect(screenWidth / 2 - 1, y, 2, 4);
		}

		goals[0].paint(g);
		goals[1].paint(g);

		for (int i = 0; i < items.length; i++)
		{
			items[i].paint(g);
		}

		playerPaddle.paint(g);
		cpuPaddle.paint(g);
		ball.paint(g);

		// score, goals and level
		String goalText = playerGoals + ":" + cpuGoals;
		String levelText = String.valueOf(level + 1);
		numbers.drawText(g, String.valueOf(score), 2, 2, 0);
		// The goal text is centred on 8 px per character. For "3:1", it starts 12 px left of the
		// centre.
		numbers.drawText(g, goalText, screenWidth / 2 - goalText.length() * 4, 2, 0);
		// The level number is right-aligned 2 px from the edge. A two-digit level starts 18 px in.
		numbers.drawText(g, levelText, screenWidth - 2 - levelText.length() * 8, 2, 0);

		// the alert and its reply button
		if (phase == LEVEL_WON || phase == GAME_OVER)
		{
			TextResources texts = game.getMenuScreen().getLanguageFile();
			// Index 0 is for a won level and 1 for a lost game. The same index picks both the
			// alert text and its reply button.
			int message = (phase == LEVEL_WON) ? 0 : 1;
			String reply = texts.getReplyButtons()[message];
			// The dark box starts two font lines above the centre, with 4 px of padding, and is
			// four lines plus 8 px tall.
			int y = screenHeight / 2 - yellowFont.lineHeight() * 2;

			g.setColor(0x202020);
			g.fillRect(0, y - 4, screenWidth, yellowFont.lineHeight() * 4 + 8);
			// The y value returned by drawWrappedText places the reply half a line below the alert
			// text.
			y = GameUtils.drawWrappedText(g, texts.getAlerts()[message], 0, y, screenWidth, yellowFont, false, 2, 0, true);
			greyFont.drawText(g, reply, screenWidth / 2 - greyFont.textWidth(reply) / 2, y + yellowFont.lineHeight() / 2);
		}
	}

	protected void keyPressed(int keyCode)
	{
		int action = 0;

		try
		{
			// For these two codes, action stays 0, so only isSelectKey or isBackKey on the raw
			// code can match.
			if ((keyCode != -6) && (keyCode != -7)) // SOFTKEYS
			{
				action = getGameAction(keyCode);
			}
		}
		catch (Exception e)
		{
		}

		// In the end phases, select or fire answers the alert. During play, select or back pauses
		// instead.
		boolean alert = (phase == LEVEL_WON || phase == GAME_OVER);

		if (alert && (GameUtils.isSelectKey(keyCode, action) || action == Canvas.FIRE))
		{
			firePressed = true;
		}
		else if (GameUtils.isSelectKey(keyCode, action) || GameUtils.isBackKey(keyCode, action))
		{
			pausePressed = true;
		}
		else if (action == Canvas.UP)
		{
			upPressed = true;
		}
		else if (action == Canvas.DOWN)
		{
			downPressed = true;
		}
	}

	protected void keyReleased(int keyCode)
	{
		int action = 0;

		try
		{
			action = getGameAction(keyCode);
		}
		catch (Exception e)
		{
		}

		// Only up and down are tracked on release. The pause and fire flags are cleared when
		// updateInput handles them.
		if (action == Canvas.UP)
		{
			upPressed = false;
		}
		else if (action == Canvas.DOWN)
		{
			downPressed = false;
		}
	}
}
