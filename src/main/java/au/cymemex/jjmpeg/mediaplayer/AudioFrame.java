package au.cymemex.jjmpeg.mediaplayer;

/** Represents a block of decoded audio, sorted with the video frames by pts. */
public abstract class AudioFrame extends MediaFrame {
}
