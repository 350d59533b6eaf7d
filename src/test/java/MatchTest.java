/*
 * Checks GameScreen's rules by driving it through Phone, which reads and writes its private fields
 * and calls its private methods by name. Most tests pause the match first so that the loop thread
 * is stopped, then place the ball with playing() and step moveBall, update or applyItem by hand.
 * The end-of-match tests instead resume so the thread scores the deciding goal, then follow the
 * key presses into the menus and check the saved records and score tables.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The match, started from the menus. Its rules are checked with the match paused,
 * stepping its own methods by hand; its ends by letting it run on.
 */
public class MatchTest
{
    /**
     * These constants must stay equal to GameScreen's phase values, because they are written into
     * its phase field.
     */
    private static final int PLAYING = 0;
    private static final int SERVING = 1;
    private static final int LEVEL_WON = 2;
    private static final int GAME_OVER = 3;

    private GameScreen game;

    @After
    public void stopMidlet()
    {
        // Each test ends the MIDlet so the next one starts from a fresh launch.
        Phone.shutdown();
    }

    @Test
    public void newGameStartsAtTheFirstLevelAndThePaddleFollowsTheKeys()
    {
        game = Phone.startNewGame();
        assertEquals(0, Phone.get(game, "level"));
        assertEquals(0, Phone.get(game, "score"));
        Sprite ball = (Sprite) Phone.get(game, "ball");
        // The ball is hidden during the serve countdown, so the test waits until it appears.
        Phone.waitFor(ball::isVisible);
        int x = ball.getX();
        // 200 ms is about four ticks, enough for the served ball to have moved.
        Phone.sleep(200);
        assertNotEquals(x, ball.getX());

        Sprite paddle = (Sprite) Phone.get(game, "playerPaddle");
        Phone.hold(Phone.DOWN, 500);
        int low = paddle.getY();
        // The paddle has left its starting row at fieldTop, 14.
        assertTrue(low > 14);
        Phone.hold(Phone.UP, 300);
        assertTrue(paddle.getY() < low);
    }

    @Test
    public void ballBouncesOffTheWallsAndThePaddles()
    {
        game = Phone.startNewGame();
        Phone.pauseMatch();
        // With the match paused, no loop thread races the hand-called moveBall.
        Sprite ball = playing(80, 15, 3, -4);
        // Moving 15 - 4 = 11 crosses fieldTop, so the ball is set back to 14 and dy flips to 4.
        Phone.call(game, "moveBall");
        assertEquals(14, ball.getY());
        assertEquals(4, Phone.get(game, "ballDy"));

        playing(80, 213, 3, 4);
        // Moving 213 + 4 = 217 puts the 6 px ball past the 220 px bottom, so it is set back to 214
        // and dy flips.
        Phone.call(game, "moveBall");
        assertEquals(214, ball.getY());
        assertEquals(-4, Phone.get(game, "ballDy"));

        // near the top of the player's paddle: back to the right, upwards
        Sprite paddle = (Sprite) Phone.get(game, "playerPaddle");
        paddle.setPosition(paddle.getX(), 100);
        // The ball starts 1 px right of the paddle and moves -3 into it. Its centre at 103 against
        // the paddle's centre at 116 gives a slope of -3.
        playing(paddle.getX() + paddle.getWidth() + 1, 100, -3, 0);
        Phone.call(game, "moveBall");
        assertEquals(3, Phone.get(game, "ballDx"));
        assertEquals(-3, Phone.get(game, "ballDy"));
        assertEquals(paddle.getX() + paddle.getWidth(), ball.getX());
        assertTrue((Boolean) Phone.get(game, "lastHitByPlayer"));

        // the middle of the computer's paddle: straight back
        Sprite cpu = (Sprite) Phone.get(game, "cpuPaddle");
        cpu.setPosition(cpu.getX(), 100);
        // The ball's centre at 116 meets the centre of the 32 px computer paddle at 100, so the
        // offset and ballDy are 0.
        playing(cpu.getX() - 8, 113, 3, 2);
        Phone.call(game, "moveBall");
        assertEquals(-3, Phone.get(game, "ballDx"));
        assertEquals(0, Phone.get(game, "ballDy"));
        assertFalse((Boolean) Phone.get(game, "lastHitByPlayer"));
    }

    @Test
    public void aGoalEachWayCountsWipesAndServesAgain()
    {
        game = Phone.startNewGame();
        Phone.pauseMatch();
        WipeSprite[] goals = (WipeSprite[]) Phone.get(game, "goals");
        // Moving 174 + 3 = 177 passes the 176 px edge, which is the player's goal, worth 100 at
        // level 0.
        Sprite ball = playing(174, 100, 3, 0);
        Phone.call(game, "moveBall");
        assertEquals(1, Phone.get(game, "playerGoals"));
        assertEquals(100, Phone.get(game, "score"));
        assertTrue(goals[1].isAnimating());
        assertEquals(SERVING, Phone.get(game, "phase"));
        assertFalse(ball.isVisible());

        // Moving -4 - 3 = -7 leaves the 6 px ball's right edge at -1, which is the computer's
        // goal. The serve then goes to the player.
        playing(-4, 100, -3, 0);
        Phone.call(game, "moveBall");
        assertEquals(1, Phone.get(game, "cpuGoals"));
        assertEquals(100, Phone.get(game, "score"));
        assertTrue(goals[0].isAnimating());
        assertTrue((Boolean) Phone.get(game, "serveToPlayer"));
    }

    @Test
    public void itemsWorkForTheSideThatHitTheBallLast()
    {
        game = Phone.startNewGame();
        Phone.pauseMatch();
        // a ball that meets the bonus item
        RespawnSprite item = ((RespawnSprite[]) Phone.get(game, "items"))[0];
        // Frame 3 is ITEM_BONUS, which scores only for the player.
        Phone.set(item, "currentFrame", 3);
        Phone.set(game, "lastHitByPlayer", true);
        playing(item.getX(), item.getY(), 0, 0);
        // update moves the ball by 0 and then checks the items, so the hit comes from checkHit.
        Phone.call(game, "update");
        assertEquals(50, Phone.get(game, "score"));
        // the ball stays on it while it vanishes: one hit only
        Phone.call(game, "update");
        Phone.call(game, "update");
        assertEquals(50, Phone.get(game, "score"));

        Sprite paddle = (Sprite) Phone.get(game, "playerPaddle");
        // Kind 0 makes the paddle one copy longer, from 4 to 5, which is 40 px. Four shorter items
        // then take it from 5 down to the minimum of 2, which is 16 px.
        Phone.call(game, "applyItem", 0);
        assertEquals(40, paddle.getHeight());
        for (int i = 0; i < 4; i++)
        {
            Phone.call(game, "applyItem", 1);
        }
        assertEquals(16, paddle.getHeight());

        Phone.set(game, "ballDx", -3);
        // The faster item raises the speed from 3 to 4 and keeps the leftward sign.
        Phone.call(game, "applyItem", 2);
        assertEquals(-4, Phone.get(game, "ballDx"));

        Phone.set(game, "lastHitByPlayer", false);
        Phone.call(game, "applyItem", 0);
        assertEquals(40, ((Sprite) Phone.get(game, "cpuPaddle")).getHeight());
        // A bonus hit last by the computer adds nothing.
        Phone.call(game, "applyItem", 3);
        assertEquals(50, Phone.get(game, "score"));
    }

    @Test
    public void winningALevelOpensTheNextPadlockAndGoesOn()
    {
        game = Phone.startNewGame();
        Phone.pauseMatch();
        // With two goals already, the next player goal wins the level.
        Phone.set(game, "playerGoals", 2);
        playing(174, 100, 3, 0);
        // Resuming lets the loop thread run moveBall and score the goal.
        resume();
        Phone.waitFor(() -> (Integer) Phone.get(game, "phase") == LEVEL_WON);
        SaveData saved = new SaveData();
        saved.loadState();
        // Winning level 0 stores 1 as the best level.
        assertEquals(1, saved.getBestLevel());
        assertEquals(1, saved.getLanguage());

        // Fire in LEVEL_WON at level 0 sets up level 1. The goals reset, but the score is kept.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> (Integer) Phone.get(game, "level") == 1);
        assertEquals(0, Phone.get(game, "playerGoals"));
        assertEquals(100, Phone.get(game, "score"));
    }

    @Test
    public void winningTheLastLevelEndsTheGame()
    {
        game = Phone.startNewGame();
        Phone.pauseMatch();
        // Level index 19 is the last level, so fire there ends the match instead.
        Phone.set(game, "level", 19);
        Phone.set(game, "playerGoals", 2);
        playing(174, 100, 3, 0);
        resume();
        Phone.waitFor(() -> (Integer) Phone.get(game, "phase") == LEVEL_WON);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.current() instanceof MainCanvas && Phone.state() == 13);
        // One goal at level 19 is worth 100 * 20 = 2000, and that score reaches the menu.
        assertEquals(2000, Phone.get(Phone.menu(), "score"));
    }

    @Test
    public void aLostGameWithALowScoreShowsTheTableThenTheMainMenu()
    {
        game = Phone.startNewGame();
        loseTheGame(0);
        MainCanvas menu = Phone.menu();
        Phone.waitFor(() -> Phone.current() == menu && Phone.state() == 7 && Phone.get(menu, "nameLabels") != null);
        assertTrue((Boolean) Phone.get(menu, "showingResults"));
        assertEquals("CPU", ((String[]) Phone.get(menu, "nameLabels"))[0]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.state() == 1);
        // The ball is null because endMatch cleared active, so run() released the resources when
        // its loop ended.
        assertNull(Phone.get(game, "ball"));
    }

    @Test
    public void aHighScoreAsksForANameThenShowsItInTheTable()
    {
        game = Phone.startNewGame();
        // 1300 counts as a high score, so the menu asks for a name first.
        loseTheGame(1300);
        Phone.waitFor(() -> Phone.current() instanceof MainCanvas && Phone.state() == 13);
        // Two presses of 2 and three presses of 6 give the name asserted below.
        int[] keys = { Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6 };
        for (int key : keys)
        {
            Phone.press(key);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 7);
        MainCanvas menu = Phone.menu();
        assertEquals("CPU", ((String[]) Phone.get(menu, "nameLabels"))[0]);
        assertEquals("BO", ((String[]) Phone.get(menu, "nameLabels"))[1]);
        assertEquals(1300, ((int[]) Phone.get(menu, "scoreNumbers"))[1]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.state() == 1);
    }

    @Test
    public void pauseMenuContinuesHelpsAsksBeforeExitAndEndsTheMatch() throws InterruptedException
    {
        game = Phone.startNewGame();
        CrazyPong.getInstance().pauseApp();
        Phone.waitFor(() -> Phone.current() instanceof MainCanvas && Phone.state() == 2);
        ((Thread) Phone.get(game, "thread")).join();
        Sprite ball = (Sprite) Phone.get(game, "ball");
        ball.setPosition(50, 60);
        Phone.set(game, "phase", PLAYING);
        Phone.set(game, "ballDx", 3);
        Phone.set(game, "ballDy", 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.current() instanceof GameScreen);
        Phone.waitFor(() -> ball.getX() > 50);
        // With ballDy 0, the resumed ball moves only sideways.
        assertEquals(60, ball.getY());

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.current() instanceof MainCanvas && Phone.state() == 2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 8);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.state() == 2);

        for (int i = 0; i < 4; i++)
        {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 12);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(() -> Phone.state() == 2);

        for (int i = 0; i < 3; i++)
        {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 1);
        // Ending from the pause menu releases the match's resources.
        assertNull(Phone.get(game, "ball"));
        // The MIDlet is not destroyed; only the match is ended.
        assertFalse(Phone.destroyed());
    }

    // Continue in the pause menu
    private void resume()
    {
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.current() instanceof GameScreen);
    }

    /**
     * Sets up a visible ball with the given position and velocity in the PLAYING phase, so that
     * moveBall and update act on it.
     */
    private Sprite playing(int x, int y, int dx, int dy)
    {
        Sprite ball = (Sprite) Phone.get(game, "ball");
        ball.setPosition(x, y);
        ball.setVisible(true);
        Phone.set(game, "ballDx", dx);
        Phone.set(game, "ballDy", dy);
        Phone.set(game, "phase", PLAYING);
        return ball;
    }

    // the computer's third goal, with the given score
    private void loseTheGame(int score)
    {
        // The match is paused first so the fields are not written while the loop is moving the
        // ball.
        Phone.pauseMatch();
        Phone.set(game, "score", score);
        Phone.set(game, "cpuGoals", 2);
        // With the computer on two goals, this ball leaving the left edge gives it the third goal.
        playing(-4, 100, -3, 0);
        resume();
        Phone.waitFor(() -> (Integer) Phone.get(game, "phase") == GAME_OVER);
        // Fire in GAME_OVER calls endMatch, which opens the results or the name entry.
        Phone.press(Phone.FIRE);
    }
}
