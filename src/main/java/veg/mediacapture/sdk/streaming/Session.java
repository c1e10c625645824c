package veg.mediacapture.sdk.streaming;

import java.io.IOException;
import java.net.InetAddress;

import veg.mediacapture.sdk.streaming.mp4.MP4Muxj;
import veg.mediacapture.sdk.streaming.video.VideoStream;

/**
 * The capture session built by SessionBuilder: its video track and the RTP destination.
 */
public class Session {

  /**
   * Static, so the name and clip value are shared by all sessions in the process.
   */
  private static String sSessionName = null;
  private static int sClipin = 0;

  /**
   * Set by SessionBuilder; null when the builder's video encoder is not VIDEO_H264.
   */
  VideoStream mVideoStream = null;
  private InetAddress mDestination = null;

  /** The path prefix of this capture's files. */
  public static void SetSessionName(String name) {
    sSessionName = name;
  }

  public static void SetClipin(int clipin) {
    sClipin = clipin;
  }

  public static int GetClipin() {
    return sClipin;
  }

  public VideoStream getVideoTrack() {
    return mVideoStream;
  }

  public void setDestination(InetAddress destination) {
    mDestination = destination;
  }

  public InetAddress getDestination() {
    return mDestination;
  }

  /**
   * Only the video track is started; with no track this does nothing.
   */
  public void start() throws IOException {
    if (mVideoStream != null) {
      mVideoStream.start();
    }
  }

  public void stop() {
    if (mVideoStream != null) {
      mVideoStream.stop();
    }
  }

  /** Releases the video track: its recorder, camera and screen capture. */
  public void flush() {
    if (mVideoStream != null) {
      mVideoStream.release();
    }
  }

  /**
   * The muxer of the main (1) or secondary (2) saved file. The session makes none: the packetizer
   * then hands its frames to the InternalDataCallback, which streams and records them.
   */
  public MP4Muxj GetMP4Mux(int n) {
    // Always null; callers must handle null for both values of n.
    return null;
  }
}
