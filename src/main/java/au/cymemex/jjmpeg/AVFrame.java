package au.cymemex.jjmpeg;

/** A decoded picture of FFmpeg, as the mediaplayer and util interfaces name it. */
public class AVFrame {
}
