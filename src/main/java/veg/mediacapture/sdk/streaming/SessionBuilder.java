/*
 * Keeps one process-wide builder that collects the context, data callback, video quality and
 * screen-capture permission result through chained setters, and turns them into a Session. Each
 * setter stores its value and returns the same builder, so calls chain. The values stay between
 * builds because the instance lives as long as the process. build() reads whatever is set at that
 * moment, so the setters must run first; a later change only affects sessions built after it.
 */
package veg.mediacapture.sdk.streaming;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import java.io.IOException;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.streaming.video.H264Stream;
import veg.mediacapture.sdk.streaming.video.VideoQuality;

/**
 * Keeps the settings of the next Session and builds it. One instance serves the process.
 */
public class SessionBuilder {

  /**
   * Encoder codes compared in build(); only VIDEO_H264 gives the session a video track.
   */
  public static final int VIDEO_H264 = 1;
  public static final int AUDIO_AMRNB = 3;
  public static final int AUDIO_AAC = 5;

  /**
   * Created on the first getInstance() call and then returned to every caller.
   */
  private static SessionBuilder sInstance = null;

  private Context mContext = null;
  private MediaCaptureConfig mConfig = null;
  private InternalDataCallback mCallback = null;
  private int mAudioEncoder = AUDIO_AAC;
  private int mVideoEncoder = VIDEO_H264;
  private VideoQuality mVideoQuality = VideoQuality.defaultVideoQualiy;
  private MediaProjectionManager mProjectionManager = null;
  /**
   * Stays at -1, with mResultData null, until setPermissionRequestResult() stores the permission
   * result.
   */
  private int mResultCode = -1;
  private Intent mResultData = null;

  /**
   * Synchronized so two threads calling this first at the same time cannot create two builders.
   */
  public static synchronized SessionBuilder getInstance() {
    if (sInstance == null) {
      sInstance = new SessionBuilder();
    }
    return sInstance;
  }

  /** Builds a session whose video track is set up from this builder's values. */
  public Session build() throws IOException {
    Session session = new Session();
    // For any other encoder value the session keeps a null mVideoStream, and its start(), stop()
    // and flush() then do nothing.
    if (mVideoEncoder == VIDEO_H264) {
      H264Stream stream = new H264Stream(mContext);
      // The callback and the permission result are passed on as they are now; a later setter call
      // does not reach a stream that is already built.
      stream.media_callback = mCallback;
      stream.setVideoQuality(mVideoQuality);
      stream.setProjectionManager(mProjectionManager);
      stream.setResultCodeData(mResultCode, mResultData);
      session.mVideoStream = stream;
    }
    return session;
  }

  public SessionBuilder setContext(Context context) {
    mContext = context;
    return this;
  }

  public SessionBuilder setConfig(MediaCaptureConfig config) {
    mConfig = config;
    return this;
  }

  public MediaCaptureConfig getConfig() {
    return mConfig;
  }

  public SessionBuilder setInternalDataCallback(InternalDataCallback callback) {
    mCallback = callback;
    return this;
  }

  public SessionBuilder setAudioEncoder(int encoder) {
    mAudioEncoder = encoder;
    return this;
  }

  public SessionBuilder setVideoEncoder(int encoder) {
    mVideoEncoder = encoder;
    return this;
  }

  public SessionBuilder setVideoQuality(VideoQuality quality) {
    mVideoQuality = quality;
    return this;
  }

  public SessionBuilder setProjectionManager(MediaProjectionManager projectionManager) {
    mProjectionManager = projectionManager;
    return this;
  }

  /** The result of the screen capture permission request, handed to the video track. */
  public SessionBuilder setPermissionRequestResult(int resultCode, Intent resultData) {
    mResultCode = resultCode;
    mResultData = resultData;
    return this;
  }
}
