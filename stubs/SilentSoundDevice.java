import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A stand-in sound device for machines that have none (this one and CI): a Java Sound mixer,
 * registered through META-INF/services, on the test classpath only. Its lines take what they are
 * given and drop it. Only what MicroEmulator's players call does anything: a Clip for the WAVs,
 * and the SourceDataLine that the JDK's software synthesizer opens for music.mid, whose write
 * takes about as long as the bytes would take to play. The rest throws.
 */
public class SilentSoundDevice extends MixerProvider
{
  static final Device DEVICE = new Device();

  public Mixer.Info[] getMixerInfo()
  {
    return new Mixer.Info[] { DEVICE.info };
  }

  public Mixer getMixer(Mixer.Info info)
  {
    if (info != DEVICE.info) {
      throw new IllegalArgumentException("no such mixer: " + info);
    }
    return DEVICE;
  }

  static RuntimeException notCalled()
  {
    return new UnsupportedOperationException("not called by the players");
  }

  /** What every line has: open or closed, no controls, no listeners told anything. */
  static class Base implements Line
  {
    final Line.Info lineInfo;
    boolean open;

    Base(Line.Info lineInfo)
    {
      this.lineInfo = lineInfo;
    }

    public Line.Info getLineInfo() { return lineInfo; }
    public void open() { open = true; }
    public void close() { open = false; }
    public boolean isOpen() { return open; }
    public Control[] getControls() { throw notCalled(); }
    public boolean isControlSupported(Control.Type control) { throw notCalled(); }
    public Control getControl(Control.Type control) { throw notCalled(); }
    public void addLineListener(LineListener listener) { }
    public void removeLineListener(LineListener listener) { throw notCalled(); }
  }

  /** The mixer: any number of Clips and SourceDataLines, in any format. */
  static class Device extends Base implements Mixer
  {
    final Mixer.Info info = new Mixer.Info("Silent", "stubs", "stand-in sound device", "1") { };

    Device()
    {
      super(new Line.Info(Mixer.class));
    }

    public Mixer.Info getMixerInfo() { return info; }

    public boolean isLineSupported(Line.Info l)
    {
      return l.getLineClass().isAssignableFrom(Stream.class);
    }

    public Line getLine(Line.Info l)
    {
      if (!isLineSupported(l)) {
        throw new IllegalArgumentException("not supported: " + l);
      }
      return new Stream(l);
    }

    public int getMaxLines(Line.Info l) { return isLineSupported(l) ? AudioSystem.NOT_SPECIFIED : 0; }
    public Line.Info[] getSourceLineInfo() { throw notCalled(); }
    public Line.Info[] getTargetLineInfo() { throw notCalled(); }
    public Line.Info[] getSourceLineInfo(Line.Info l) { throw notCalled(); }
    public Line.Info[] getTargetLineInfo(Line.Info l) { throw notCalled(); }
    public Line[] getSourceLines() { throw notCalled(); }
    public Line[] getTargetLines() { throw notCalled(); }
    public void synchronize(Line[] lines, boolean maintainSync) { throw notCalled(); }
    public void unsynchronize(Line[] lines) { throw notCalled(); }
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { throw notCalled(); }
  }

  /** A line that plays nothing, as a Clip or a SourceDataLine: what it was asked for. */
  static class Stream extends Base implements Clip, SourceDataLine
  {
    AudioFormat format;
    boolean running;
    int bufferSize;
    long frames;

    Stream(Line.Info lineInfo)
    {
      super(lineInfo);
    }

    // the clip: its sound is read to the end and dropped
    public void open(AudioInputStream stream) throws java.io.IOException
    {
      format = stream.getFormat();
      byte[] b = new byte[4096];
      while (stream.read(b) > 0) {
      }
      frames = 0;
      open = true;
    }

    public void loop(int count) { running = true; }
    public void setMicrosecondPosition(long us) { frames = (long)(us * format.getFrameRate() / 1000000L); }

    // the synthesizer's line
    public void open(AudioFormat f, int size)
    {
      format = f;
      bufferSize = size > 0 ? size : (int)(f.getFrameRate() / 2) * f.getFrameSize();
      open = true;
    }

    public void open(AudioFormat f) { open(f, AudioSystem.NOT_SPECIFIED); }

    public int write(byte[] b, int offset, int length)
    {
      int n = length / format.getFrameSize();
      frames += n;
      try {
        Thread.sleep((long)(n * 1000L / format.getFrameRate()));
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      return n * format.getFrameSize();
    }

    public int available() { return bufferSize; }
    public int getBufferSize() { return bufferSize; }
    public void drain() { }
    public void flush() { }
    public void start() { running = true; }
    public void stop() { running = false; }
    public void close() { running = false; open = false; }
    public long getMicrosecondPosition() { return (long)(frames * 1000000L / format.getFrameRate()); }
    public boolean isRunning() { return running; }
    public boolean isActive() { return running; }
    public AudioFormat getFormat() { return format; }
    public long getLongFramePosition() { return frames; }
    public int getFramePosition() { return (int)frames; }
    public float getLevel() { throw notCalled(); }
    public void open(AudioFormat f, byte[] data, int offset, int length) { throw notCalled(); }
    public int getFrameLength() { throw notCalled(); }
    public long getMicrosecondLength() { throw notCalled(); }
    public void setFramePosition(int frame) { throw notCalled(); }
    public void setLoopPoints(int start, int end) { throw notCalled(); }
  }
}
