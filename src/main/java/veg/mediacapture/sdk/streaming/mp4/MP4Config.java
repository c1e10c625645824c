package veg.mediacapture.sdk.streaming.mp4;

import android.util.Base64;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The SPS and PPS of an H.264 MP4 file, read from its avcC box.
 */
public class MP4Config {

  private final String mProfileLevel;
  private final String mSPS;
  private final String mPPS;

  public MP4Config(String path) throws IOException {
    byte[] data;
    try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
      // The whole file is read into memory, so its length must fit in an int-sized array.
      data = new byte[(int) file.length()];
      file.readFully(data);
    }
    int i = 0;
    // The first bytes spelling avcC anywhere in the file are taken as the box name.
    while (i + 4 <= data.length && !(data[i] == 'a' && data[i + 1] == 'v' && data[i + 2] == 'c' && data[i + 3] == 'C')) {
      i++;
    }
    if (i + 4 > data.length) {
      throw new IOException("No avcC box in " + path);
    }
    // avcC: version, profile, compatibility, level, NAL length size, SPS count, SPS length (2),
    // SPS, PPS count, PPS length (2), PPS.
    int p = i + 4;
    // %02x prints each byte unsigned, e.g. bytes 0x4d 0x40 0x1e give "4d401e".
    mProfileLevel = String.format("%02x%02x%02x", data[p + 1], data[p + 2], data[p + 3]);
    int spsLength = ((data[p + 6] & 0xff) << 8) | (data[p + 7] & 0xff);
    mSPS = Base64.encodeToString(data, p + 8, spsLength, Base64.NO_WRAP);
    // Skips the two length bytes, the SPS and the PPS count byte; only the first SPS and PPS are
    // read.
    p += 8 + spsLength + 1;
    int ppsLength = ((data[p] & 0xff) << 8) | (data[p + 1] & 0xff);
    mPPS = Base64.encodeToString(data, p + 2, ppsLength, Base64.NO_WRAP);
  }

  /** profile-level-id of the SDP: profile, compatibility and level in hex. */
  public String getProfileLevel() {
    return mProfileLevel;
  }

  public String getB64SPS() {
    return mSPS;
  }

  public String getB64PPS() {
    return mPPS;
  }
}
