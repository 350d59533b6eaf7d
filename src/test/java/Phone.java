import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Test helper: runs Crazy Pong in MicroEmulator without a window, as the phone would,
 * presses keys on the screen that is shown and looks inside the game's objects.
 */
public class Phone
{
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;

    /** Starts the MIDlet with the given record stores (memory or file); returns while the splash shows. */
    static CrazyPong launch(String rms)
    {
        // A new instance shows the emulator has started this launch; one left from an earlier run
        // would satisfy the wait at once.
        final CrazyPong before = CrazyPong.getInstance();
        Headless.main(new String[] { "--usesystemclassloader", "--quiet", "--rms", rms, "CrazyPong" });
        waitFor(() -> CrazyPong.getInstance() != before);
        return CrazyPong.getInstance();
    }

    /** Starts the MIDlet and waits for its menu. */
    static MainCanvas boot(String rms)
    {
        launch(rms);
        // Waiting for the running flag as well makes sure a loop is there to see the first key
        // press.
        waitFor(() -> current() instanceof MainCanvas && (Boolean) get(menu(), "running"));
        return menu();
    }

    /** A first run up to the main menu: English, sound on. */
    static MainCanvas bootToMainMenu()
    {
        boot("memory");
        // Down and fire pick English from the language list, and the next fire answers yes to
        // sound.
        press(DOWN);
        press(FIRE);
        press(FIRE);
        waitFor(() -> state() == 1);
        return menu();
    }

    /** Main menu, Play, New game. */
    static GameScreen startNewGame()
    {
        bootToMainMenu();
        press(FIRE);
        press(FIRE);
        waitFor(() -> current() instanceof GameScreen);
        return game();
    }

    /** The soft key pauses the match; returns once its thread has stopped. */
    static void pauseMatch()
    {
        press(SOFT_LEFT);
        // State 2 is the pause menu. Joining the match thread means nothing else changes the game
        // while the test looks at it.
        waitFor(() -> current() instanceof MainCanvas && state() == 2);
        try
        {
            ((Thread) get(game(), "thread")).join();
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }

    /** From the main menu, with the sound on: Options. */
    static void openOptions()
    {
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor(() -> state() == 5);
    }

    /** From the sound question, with the sound on: Play, Levels. */
    static void openLevels()
    {
        press(FIRE);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        waitFor(() -> state() == 4);
    }

    /** Stops what the last MIDlet left running, so that the next one runs alone. */
    static void shutdown()
    {
        // Both loops are stopped through their flags even when this MIDlet is no longer current.
        // exitApp is called only while the emulator still holds this MIDlet, so one already gone
        // is not ended twice.
        CrazyPong midlet = CrazyPong.getInstance();
        if (midlet == null)
        {
            return;
        }
        set(midlet.getMenuScreen(), "running", false);
        set(midlet.getGameScreen(), "running", false);
        if (MIDletBridge.getCurrentMIDlet() == midlet)
        {
            midlet.exitApp();
        }
    }

    static boolean destroyed()
    {
        return MIDletBridge.getCurrentMIDlet() != CrazyPong.getInstance();
    }

    static Displayable current()
    {
        return Display.getDisplay(CrazyPong.getInstance()).getCurrent();
    }

    static MainCanvas menu()
    {
        return CrazyPong.getInstance().getMenuScreen();
    }

    static GameScreen game()
    {
        return CrazyPong.getInstance().getGameScreen();
    }

    static int state()
    {
        return (Integer) get(menu(), "state");
    }

    /** A key held long enough for the screen's loop to see it. */
    static void press(int keyCode)
    {
        hold(keyCode, 250);
    }

    static void hold(int keyCode, int ms)
    {
        // The screen is taken once, so the release reaches the same screen even if the press
        // switched to another.
        Displayable screen = current();
        call(screen, "keyPressed", keyCode);
        sleep(ms);
        call(screen, "keyReleased", keyCode);
        // The pause after the release lets the loop see the key up before the next press.
        sleep(150);
    }

    static void waitFor(Callable<Boolean> condition)
    {
        // Polls every 20 ms for up to 10 s. An exception in the condition fails the test at once
        // and is not retried; fail's AssertionError is not an Exception and passes straight
        // through.
        long end = System.currentTimeMillis() + 10000;
        try
        {
            while (!condition.call())
            {
                if (System.currentTimeMillis() > end)
                {
                    fail("timed out");
                }
                sleep(20);
            }
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    static void sleep(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }

    static Object get(Object target, String name)
    {
        try
        {
            return field(target, name).get(target);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value)
    {
        try
        {
            field(target, name).set(target, value);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of the object's own class by name. */
    static Object call(Object target, String name, Object... args)
    {
        // Only methods declared by the object's own class are searched, not inherited ones. They
        // match by name and argument count only, the first match wins, and boxed int key codes
        // reach int parameters.
        for (Method method : target.getClass().getDeclaredMethods())
        {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
            {
                try
                {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
                catch (Exception e)
                {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException
    {
        // Walks up the superclasses, so a field declared in a parent is found; a field of the same
        // name in a subclass hides it.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass())
        {
            try
            {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            }
            catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
