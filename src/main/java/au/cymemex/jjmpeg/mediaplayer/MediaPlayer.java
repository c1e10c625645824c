package au.cymemex.jjmpeg.mediaplayer;

/** The player that a MediaSink reports its position for. */
public class MediaPlayer {
}
