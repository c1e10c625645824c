package veg.mediacapture.sdk.streaming.rtp;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.streaming.mp4.MP4Config;
import veg.mediacapture.sdk.streaming.mp4.MP4Muxj;

/**
 * Reads encoded media from an InputStream and sends it as RTP through its socket. buffer is the
 * socket's packet buffer: a subclass writes the payload after the RTP header and calls send().
 */
public abstract class AbstractPacketizer {

  protected RtpSocket socket;
  /**
   * Same array as the socket's; a subclass writes the payload from offset 12, after the RTP
   * header.
   */
  protected byte[] buffer;
  protected InputStream is = null;
  /** Media time in ms; the RTP timestamp is 90 times it. */
  protected long ts = 0;
  /** 0 stopped, 1 paused, 2 recording. */
  protected int m_state = 0;
  protected InternalDataCallback media_callback = null;
  protected MP4Muxj mp4muxHRV = null;
  protected MP4Muxj mp4muxLRV = null;
  protected MediaCaptureConfig mConfigMain = null;
  protected int mbitrate = 0;
  /** Gives the SPS and PPS sent ahead of the first frame. */
  protected MP4Config mconfig = null;

  public AbstractPacketizer() throws IOException {
    socket = new RtpSocket();
    buffer = socket.getBuffer();
  }

  public void setInputStream(InputStream is) {
    this.is = is;
  }

  public void setDestination(InetAddress dest, int rtpPort) {
    socket.setDestination(dest, rtpPort);
  }

  public void setStreamConfig(MP4Config config, MediaCaptureConfig configMain, int bitrate, InternalDataCallback callback) {
    mconfig = config;
    mConfigMain = configMain;
    mbitrate = bitrate;
    media_callback = callback;
  }

  /** Starts reading; start_time_ms is the SystemClock.elapsedRealtime() of the capture start. */
  public abstract void start(long start_time_ms) throws IOException;

  public abstract void stop();

  /** Stops taking frames and hands on the ones buffered. */
  public abstract void pause();

  public abstract boolean is_data_ready();

  /**
   * length counts the 12-byte RTP header as well as the payload.
   */
  protected void send(int length) throws IOException {
    socket.send(length);
  }

  /** Average of the last values pushed. */
  protected static class Statistics {
    /**
     * A window of the last 50 values; after 60 pushes the average covers pushes 11 to 60.
     */
    private final long[] values = new long[50];
    private int count = 0;
    private int next = 0;
    private long sum = 0;

    public void push(long value) {
      // The sum drops the value being overwritten. Empty slots are 0, so early pushes drop
      // nothing.
      sum += value - values[next];
      values[next] = value;
      next = (next + 1) % values.length;
      if (count < values.length) {
        count++;
      }
    }

    public long average() {
      // Until 50 values are in, the sum is divided by the count so far; the division truncates.
      return count == 0 ? 0 : sum / count;
    }
  }
}
