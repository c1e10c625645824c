package au.cymemex.jjmpeg;

/** The pixel format of an AVFrame, as JJFrame names it. */
public enum PixelFormat {
}
