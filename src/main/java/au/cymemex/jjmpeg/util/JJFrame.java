package au.cymemex.jjmpeg.util;

import au.cymemex.jjmpeg.AVFrame;
import au.cymemex.jjmpeg.PixelFormat;

/**
 * Lower level frame data extractor
 */
public interface JJFrame {
  /** Release for recycling */
  void recycle();
  /**
   * The frame to extract data from, in the pixel format given by getFormat.
   */
  AVFrame getFrame();
  PixelFormat getFormat();
}
