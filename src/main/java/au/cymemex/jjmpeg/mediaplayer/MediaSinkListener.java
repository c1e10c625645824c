package au.cymemex.jjmpeg.mediaplayer;

/** Status listener interface */
public interface MediaSinkListener {
  /** Reports a position change. */
  public void positionChanged(MediaPlayer player);

}
