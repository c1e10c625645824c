package veg.mediacapture.sdk.streaming.rtp;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The MPEG-2 TS output file of a packetizer: opened by start(), closed by stop(). Nothing in the
 * SDK makes one, so H264Packetizer's mpegts stays null.
 */
public class MPEG2TSWriter {

  private final String mPath;
  private FileOutputStream mOut = null;

  public MPEG2TSWriter(String path) {
    mPath = path;
  }

  public void start() throws IOException {
    // Creates the file at mPath, or truncates an existing one.
    mOut = new FileOutputStream(mPath);
  }

  public void stop() {
    try {
      mOut.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Cleared so a later start() opens a new stream.
    mOut = null;
  }
}
