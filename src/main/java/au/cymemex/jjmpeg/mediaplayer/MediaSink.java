package au.cymemex.jjmpeg.mediaplayer;

/** Interface between a MediaPlayer and it's audio/video synchronisation and playback code.
 */
public interface MediaSink {

  /**
   * Registers a listener that is sent MediaSinkListener.positionChanged reports.
   */
  public void addMediaSinkListener(MediaSinkListener listener);

  /** Fetch the next available audio frame */
  public AudioFrame getAudioFrame() throws InterruptedException;

  /** Fetch the next available video frame */
  public VideoFrame getVideoFrame() throws InterruptedException;

  /** seek to the given position in the stream */
  public void postSeek(long stamp);

  /** Pause playback */
  public void pause();

  /** Unpause playback */
  public void unpause();

  /** No more frames to come, so shut everything down as soon as each device is ready */
  public void finished();

}
