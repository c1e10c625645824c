package veg.mediacapture.sdk.streaming.mp4;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes H.264 frames into an MP4 file through MediaMuxer. The track is added and the muxer
 * started at the first frame, from the SPS and PPS put before it. Frame times are in 90 kHz units.
 */
public class MP4Muxj {

  private final MediaMuxer mMuxer;
  private final int mWidth;
  private final int mHeight;
  private ByteBuffer mSPS = null;
  private ByteBuffer mPPS = null;
  /**
   * Valid only after the first frame has started the muxer.
   */
  private int mTrack = -1;
  private boolean mStarted = false;
  private boolean mPaused = false;

  public MP4Muxj(String path, int width, int height) throws IOException {
    mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    mWidth = width;
    mHeight = height;
  }

  public void putSPS(ByteBuffer sps) {
    mSPS = sps;
  }

  public void putPPS(ByteBuffer pps) {
    mPPS = pps;
  }

  /** Frames put after pause() are dropped. */
  public synchronized void putFrame(VideoFrame vf) {
    if (mPaused) {
      return;
    }
    if (!mStarted) {
      // putSPS() and putPPS() must be called before the first frame; they become csd-0 and csd-1
      // of the AVC track.
      MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
      // Rewound so the muxer reads from the start; their producer leaves the position at the end.
      mSPS.rewind();
      mPPS.rewind();
      format.setByteBuffer("csd-0", mSPS);
      format.setByteBuffer("csd-1", mPPS);
      mTrack = mMuxer.addTrack(format);
      mMuxer.start();
      mStarted = true;
    }
    vf.framebuf.rewind();
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    // Converts 90 kHz ticks to microseconds: 90000 ticks become 1000000 us. Multiplying first
    // keeps the fraction.
    info.set(0, vf.framebuf.limit(), vf.pts * 100 / 9, vf.is_key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    mMuxer.writeSampleData(mTrack, vf.framebuf, info);
  }

  public synchronized boolean IsStarted() {
    return mStarted;
  }

  /**
   * Nothing clears this flag, so a paused muxer drops every later frame.
   */
  public synchronized void pause() {
    mPaused = true;
  }

  /** Finishes the file and frees the muxer. */
  public synchronized void stop() {
    if (mStarted) {
      mMuxer.stop();
      mStarted = false;
    }
    // Released even if no frame ever started it; the object cannot be used afterwards.
    mMuxer.release();
  }
}
