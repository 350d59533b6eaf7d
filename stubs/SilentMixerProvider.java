/*
 * STAND-IN, not part of the game: a silent sound device for machines that have none.
 *
 * A Java Sound mixer provider (registered in stubs/META-INF/services) whose one mixer hands out
 * the lines that MicroEmulator's players ask for: a SourceDataLine, which Java's software
 * synthesizer writes MIDI into, and a Clip, which plays a WAV. The lines drop the audio, but
 * in real time: a write or a clip takes as long as its audio lasts. They keep their open and
 * running state and send the START and STOP events that a real line sends.
 * Where another provider offers a real line, this one offers no mixer, so the device plays.
 * It is on the class path of the README's start command and of the tests, never in the MIDlet jar.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Answers Java Sound's mixer lookup with one silent mixer, unless a one-time scan of the other
 * service providers, cached in realDevice, finds a mixer that supports a SourceDataLine. Each
 * getLine call makes a fresh SilentClip or SilentSourceDataLine. Both keep their state in
 * SilentLine, turn frame counts into time through the format's frame rate and System.nanoTime, and
 * sleep to match real playback.
 */
public class SilentMixerProvider extends MixerProvider
{
    private static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "Crazy Pong stubs", "Drops all audio in real time", "1.0") { };
    private static final Line.Info SOURCE_INFO = new Line.Info(SourceDataLine.class);
    private static final Line.Info CLIP_INFO = new Line.Info(Clip.class);
    private static Boolean realDevice;

    private final SilentMixer mixer = new SilentMixer();

    public Mixer.Info[] getMixerInfo()
    {
        return hasRealDevice() ? new Mixer.Info[0] : new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info)
    {
        if (info != INFO)
        {
            throw new IllegalArgumentException("not a mixer of this provider: " + info);
        }
        return mixer;
    }

    // whether another provider has a mixer that plays a SourceDataLine
    private static synchronized boolean hasRealDevice()
    {
        if (realDevice == null)
        {
            realDevice = Boolean.FALSE;
            for (MixerProvider provider : ServiceLoader.load(MixerProvider.class))
            {
                if (provider instanceof SilentMixerProvider)
                {
                    continue;
                }
                for (Mixer.Info info : provider.getMixerInfo())
                {
                    if (provider.getMixer(info).isLineSupported(SOURCE_INFO))
                    {
                        realDevice = Boolean.TRUE;
                    }
                }
            }
        }
        return realDevice.booleanValue();
    }

    static class SilentMixer extends SilentLine implements Mixer
    {
        SilentMixer()
        {
            super(new Line.Info(Mixer.class));
        }

        public Mixer.Info getMixerInfo()
        {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo()
        {
            return new Line.Info[] { SOURCE_INFO, CLIP_INFO };
        }

        public Line.Info[] getTargetLineInfo()
        {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info)
        {
            return isLineSupported(info) ? new Line.Info[] { info } : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info)
        {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info)
        {
            return SOURCE_INFO.matches(info) || CLIP_INFO.matches(info);
        }

        public Line getLine(Line.Info info) throws LineUnavailableException
        {
            if (CLIP_INFO.matches(info))
            {
                return new SilentClip();
            }
            if (SOURCE_INFO.matches(info))
            {
                return new SilentSourceDataLine();
            }
            throw new IllegalArgumentException("line not supported: " + info);
        }

        public int getMaxLines(Line.Info info)
        {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }

        /**
         * Always empty, even while lines from getLine are open, whereas a real Mixer lists its
         * open source lines.
         */
        public Line[] getSourceLines()
        {
            return new Line[0];
        }

        public Line[] getTargetLines()
        {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync)
        {
            throw new IllegalArgumentException("synchronization not supported");
        }

        public void unsynchronize(Line[] lines)
        {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync)
        {
            return false;
        }
    }

    /** Open and running state, listeners and events, shared by the mixer and its lines. */
    abstract static class SilentLine
    {
        private final Line.Info lineInfo;
        private final List<LineListener> listeners = new ArrayList<LineListener>();
        protected AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
        protected volatile boolean open;
        protected volatile boolean running;

        SilentLine(Line.Info lineInfo)
        {
            this.lineInfo = lineInfo;
        }

        public Line.Info getLineInfo()
        {
            return lineInfo;
        }

        /**
         * Opening sends no OPEN event and closing no CLOSE event, unlike real Java Sound lines,
         * which send both; listeners here only ever see START and STOP.
         */
        public void open() throws LineUnavailableException
        {
            open = true;
        }

        public void close()
        {
            stop();
            open = false;
        }

        public boolean isOpen()
        {
            return open;
        }

        public void start()
        {
            if (open && !running)
            {
                running = true;
                send(LineEvent.Type.START);
            }
        }

        public void stop()
        {
            if (running)
            {
                running = false;
                send(LineEvent.Type.STOP);
            }
        }

        public boolean isRunning()
        {
            return running;
        }

        public boolean isActive()
        {
            return running;
        }

        public AudioFormat getFormat()
        {
            return format;
        }

        public void flush()
        {
        }

        /**
         * Always 0 here, while a real SourceDataLine reports how many bytes a write could take
         * without blocking; this line's write accepts a buffer's worth ahead without sleeping.
         */
        public int available()
        {
            return 0;
        }

        public float getLevel()
        {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Control[] getControls()
        {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control)
        {
            return false;
        }

        public Control getControl(Control.Type control)
        {
            throw new IllegalArgumentException("no controls");
        }

        public void addLineListener(LineListener listener)
        {
            synchronized (listeners)
            {
                listeners.add(listener);
            }
        }

        public void removeLineListener(LineListener listener)
        {
            synchronized (listeners)
            {
                listeners.remove(listener);
            }
        }

        protected void send(LineEvent.Type type)
        {
            LineListener[] targets;
            synchronized (listeners)
            {
                targets = listeners.toArray(new LineListener[0]);
            }
            for (LineListener listener : targets)
            {
                listener.update(new LineEvent((Line) this, type, getLongFramePosition()));
            }
        }

        public long getLongFramePosition()
        {
            return 0;
        }

        protected long nanosOf(long frames)
        {
            return (long) (frames * 1000000000d / format.getFrameRate());
        }
    }

    /** A line that takes the audio written to it as fast as a sound card would play it. */
    static class SilentSourceDataLine extends SilentLine implements SourceDataLine
    {
        private int bufferSize;
        private long framesWritten;
        private long playedUntil;

        SilentSourceDataLine()
        {
            super(SOURCE_INFO);
        }

        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException
        {
            this.format = format;
            this.bufferSize = bufferSize;
            open = true;
        }

        public void open(AudioFormat format) throws LineUnavailableException
        {
            open(format, (int) format.getFrameRate() / 10 * format.getFrameSize());
        }

        public int getBufferSize()
        {
            return bufferSize;
        }

        // the audio is dropped once its time has passed; a buffer's worth may be ahead
        public int write(byte[] data, int offset, int length)
        {
            long frames = length / format.getFrameSize();
            long now = System.nanoTime();
            playedUntil = Math.max(playedUntil, now) + nanosOf(frames);
            framesWritten += frames;
            long ahead = playedUntil - now - nanosOf(bufferSize / format.getFrameSize());
            if (ahead > 0)
            {
                try
                {
                    Thread.sleep(ahead / 1000000, (int) (ahead % 1000000));
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
            return length;
        }

        /**
         * Returns at once, while a real drain blocks until the queued audio has played; here up to
         * one buffer's time of written audio may still lie ahead of the clock.
         */
        public void drain()
        {
        }

        public int getFramePosition()
        {
            return (int) framesWritten;
        }

        public long getLongFramePosition()
        {
            return framesWritten;
        }

        public long getMicrosecondPosition()
        {
            return nanosOf(framesWritten) / 1000;
        }
    }

    /** A clip that plays for as long as its audio lasts, then stops. */
    static class SilentClip extends SilentLine implements Clip
    {
        private long frameLength;
        private long position;
        private long startedAt;
        private int loopsLeft;
        private Thread player;

        SilentClip()
        {
            super(CLIP_INFO);
        }

        public void open(AudioInputStream stream) throws LineUnavailableException, IOException
        {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read = stream.read(buffer); read != -1; read = stream.read(buffer))
            {
                data.write(buffer, 0, read);
            }
            open(stream.getFormat(), data.toByteArray(), 0, data.size());
        }

        /**
         * The data and offset are ignored and only bufferSize counts, giving the length in frames,
         * where a real Clip loads the audio itself; e.g. 8820 bytes of 16-bit stereo are 2205
         * frames, 50 ms at 44100 Hz.
         */
        public void open(AudioFormat format, byte[] data, int offset, int bufferSize) throws LineUnavailableException
        {
            this.format = format;
            frameLength = bufferSize / format.getFrameSize();
            position = 0;
            open = true;
        }

        public synchronized void start()
        {
            if (open && !running)
            {
                startedAt = System.nanoTime();
                player = new Thread("silent clip")
                {
                    public void run()
                    {
                        play(this);
                    }
                };
                player.setDaemon(true);
                super.start();
                player.start();
            }
        }

        // waits out the rest of the audio, and each loop, unless stopped first
        private void play(Thread self)
        {
            try
            {
                while (true)
                {
                    long rest;
                    synchronized (this)
                    {
                        rest = nanosOf(frameLength - currentPosition());
                    }
                    Thread.sleep(rest / 1000000, (int) (rest % 1000000));
                    synchronized (this)
                    {
                        if (player != self)
                        {
                            return;
                        }
                        if (loopsLeft == 0)
                        {
                            position = frameLength;
                            player = null;
                            break;
                        }
                        if (loopsLeft > 0)
                        {
                            loopsLeft--;
                        }
                        position = 0;
                        startedAt = System.nanoTime();
                    }
                }
                super.stop();
            }
            catch (InterruptedException e)
            {
                // stopped
            }
        }

        public void stop()
        {
            synchronized (this)
            {
                if (!running)
                {
                    return;
                }
                position = currentPosition();
                if (player != null)
                {
                    player.interrupt();
                    player = null;
                }
            }
            super.stop();
        }

        private long currentPosition()
        {
            if (!running)
            {
                return position;
            }
            long frames = (long) ((System.nanoTime() - startedAt) * (double) format.getFrameRate() / 1000000000d);
            return Math.min(frameLength, position + frames);
        }

        public void loop(int count)
        {
            loopsLeft = count;
            start();
        }

        public void drain()
        {
        }

        public int getBufferSize()
        {
            return (int) frameLength * format.getFrameSize();
        }

        public int getFrameLength()
        {
            return (int) frameLength;
        }

        public long getMicrosecondLength()
        {
            return nanosOf(frameLength) / 1000;
        }

        public synchronized void setFramePosition(int frames)
        {
            position = Math.max(0, Math.min(frameLength, frames));
            startedAt = System.nanoTime();
        }

        public void setMicrosecondPosition(long microseconds)
        {
            setFramePosition((int) (microseconds * format.getFrameRate() / 1000000d));
        }

        public synchronized int getFramePosition()
        {
            return (int) currentPosition();
        }

        public synchronized long getLongFramePosition()
        {
            return currentPosition();
        }

        public synchronized long getMicrosecondPosition()
        {
            return nanosOf(currentPosition()) / 1000;
        }

        /**
         * Always throws, where a real Clip accepts valid loop points; loops here always run over
         * the whole clip.
         */
        public void setLoopPoints(int start, int end)
        {
            throw new IllegalArgumentException("loop points not supported");
        }
    }
}
