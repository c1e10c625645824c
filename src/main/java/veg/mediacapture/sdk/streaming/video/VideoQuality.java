package veg.mediacapture.sdk.streaming.video;

/**
 * Resolution, frame rate, bitrate (bit/s) and orientation (degrees) of a video stream.
 */
public class VideoQuality {

  /** The quality a stream starts with; streams take a clone of it. */
  public static final VideoQuality defaultVideoQualiy = new VideoQuality(640, 480, 30, 1000000, 0);

  public int resX;
  public int resY;
  public int framerate;
  public int bitrate;
  public int orientation;

  public VideoQuality(int resX, int resY, int framerate, int bitrate, int orientation) {
    this.resX = resX;
    this.resY = resY;
    this.framerate = framerate;
    this.bitrate = bitrate;
    this.orientation = orientation;
  }

  /**
   * This overloads Object.equals instead of overriding it, so it runs only where the argument's
   * static type is VideoQuality. A null argument is unequal.
   */
  public boolean equals(VideoQuality quality) {
    return quality != null && quality.resX == resX && quality.resY == resY && quality.framerate == framerate
        && quality.bitrate == bitrate && quality.orientation == orientation;
  }

  /**
   * All fields are ints, so the copy shares nothing.
   */
  public VideoQuality clone() {
    return new VideoQuality(resX, resY, framerate, bitrate, orientation);
  }
}
