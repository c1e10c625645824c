package veg.mediacapture.sdk.streaming.video;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

import veg.mediacapture.sdk.streaming.mp4.MP4Config;
import veg.mediacapture.sdk.streaming.rtp.H264Packetizer;

/**
 * The H.264 video track. Below API 21 MediaRecorder encodes it and H264Packetizer sends it.
 */
public class H264Stream extends VideoStream {

  /** How long the probe recording runs, in ms. */
  private static final int PROBE_MS = 1000;

  public H264Stream(Context context) throws IOException {
    super(context);
    setVideoEncoder(MediaRecorder.VideoEncoder.H264);
    mPacketizer = new H264Packetizer();
  }

  /**
   * Records a short probe file to learn the SPS and PPS of the encoder, hands them to the
   * packetizer and returns the SDP of the track.
   */
  @Override
  public synchronized String generateSessionDescription() throws IllegalStateException, IOException {
    File probe = new File(mContext.getCacheDir(), "h264probe.mp4");
    // prepare opens the camera if needed and points mMediaRecorder at the probe file.
    prepare(probe.getPath());
    mMediaRecorder.start();
    try {
      // An interrupt ends the probe early and restores the interrupt flag.
      Thread.sleep(PROBE_MS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    mMediaRecorder.stop();
    MP4Config config = new MP4Config(probe.getPath());
    // Deleted only after MP4Config has parsed it.
    probe.delete();
    mPacketizer.setStreamConfig(config, mConfig, mQuality.bitrate, media_callback);
    // Payload type 96 must match the one RtpSocket puts in every header.
    return "m=video " + mRtpPort + " RTP/AVP 96\r\n" +
        "a=rtpmap:96 H264/90000\r\n" +
        "a=fmtp:96 packetization-mode=1;profile-level-id=" + config.getProfileLevel() +
        ";sprop-parameter-sets=" + config.getB64SPS() + "," + config.getB64PPS() + ";\r\n";
  }
}
