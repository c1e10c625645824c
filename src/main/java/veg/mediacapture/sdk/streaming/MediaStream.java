package veg.mediacapture.sdk.streaming;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.IOException;
import java.net.InetAddress;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.streaming.rtp.AbstractPacketizer;

/**
 * A stream encoded by MediaRecorder (the capture path below API 21): the recorder writes its MP4
 * output into a pipe, and the packetizer reads the pipe and sends RTP to the destination.
 */
public abstract class MediaStream {

  protected static final String TAG = "MediaStream";
  public static final int LOG_LEVEL = 2;
  static MLog Log = new MLog(TAG, LOG_LEVEL);

  protected Context mContext;
  protected MediaCaptureConfig mConfig = null;
  protected InternalDataCallback media_callback = null;
  protected MediaRecorder mMediaRecorder;
  /** 1: encoded by MediaRecorder, the only mode here. */
  protected int mode = 1;
  protected boolean mModeDefaultWasUsed = false;
  protected AbstractPacketizer mPacketizer = null;
  protected InetAddress mDestination = null;
  protected int mRtpPort = 0;

  private boolean mStreaming = false;
  private ParcelFileDescriptor mSender = null;

  public MediaStream(Context context) {
    mContext = context;
    mMediaRecorder = new MediaRecorder();
  }

  public void setDestinationAddress(InetAddress dest) {
    mDestination = dest;
  }

  /** No RTCP is sent, so only the RTP port is kept. */
  public void setDestinationPorts(int rtpPort, int rtcpPort) {
    mRtpPort = rtpPort;
  }

  public boolean isStreaming() {
    return mStreaming;
  }

  public abstract String generateSessionDescription() throws IllegalStateException, IOException;

  /**
   * Sets the recorder's output, the file sFile or, when null, the pipe to the packetizer, and
   * prepares it. Subclasses configure the recorder first.
   */
  public void prepare(String sFile) throws IllegalStateException, IOException {
    if (sFile != null) {
      mMediaRecorder.setOutputFile(sFile);
    } else {
      // mSender is set only by start(), so prepare(null) is valid only from there.
      mMediaRecorder.setOutputFile(mSender.getFileDescriptor());
    }
    mMediaRecorder.prepare();
  }

  public synchronized void start() throws IllegalStateException, IOException {
    // pipe[1] is the recorder's write end; pipe[0] is read by the packetizer through a stream that
    // closes it.
    ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
    mSender = pipe[1];
    // The recorder gets its output and is prepared before it starts, and the packetizer starts
    // only after the recorder.
    prepare(null);
    mMediaRecorder.start();
    mPacketizer.setInputStream(new ParcelFileDescriptor.AutoCloseInputStream(pipe[0]));
    mPacketizer.setDestination(mDestination, mRtpPort);
    // The packetizer measures PTS and reported durations from this time.
    mPacketizer.start(SystemClock.elapsedRealtime());
    mStreaming = true;
  }

  public void stop() {
    // Does nothing unless start() has completed.
    if (mStreaming) {
      try {
        mMediaRecorder.stop();
      } catch (RuntimeException e) {
        // MediaRecorder throws when it stops before it has written a frame.
        Log.e("MediaRecorder stop: " + e.getMessage());
      }
      mPacketizer.stop();
      try {
        mSender.close();
      } catch (IOException e) {
        Log.e("Couldn't close the recorder pipe");
      }
      // Cleared so prepare(null) cannot reuse a closed descriptor; start() makes a new pipe.
      mSender = null;
      mStreaming = false;
    }
  }

  public void release() {
    // The recorder cannot be used after this; a new stream must be built.
    mMediaRecorder.release();
  }
}
