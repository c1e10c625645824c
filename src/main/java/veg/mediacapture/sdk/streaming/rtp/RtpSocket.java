package veg.mediacapture.sdk.streaming.rtp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

/**
 * Sends RTP packets over UDP. The packetizer writes each payload after the 12-byte header, which
 * send() fills in: version 2, payload type 96, marker, sequence number, timestamp and SSRC.
 */
public class RtpSocket {

  public static final int RTP_HEADER_LENGTH = 12;
  public static final int MTU = 1500;
  private static final int PAYLOAD_TYPE = 96;

  private final DatagramSocket mSocket;
  /**
   * One buffer and one packet serve every send, so a payload must be fully written before send and
   * not touched until it returns.
   */
  private final byte[] mBuffer = new byte[MTU];
  private final DatagramPacket mPacket = new DatagramPacket(mBuffer, 0);
  /**
   * One random 32-bit SSRC for the life of the socket.
   */
  private final int mSsrc = new Random().nextInt();
  private int mSeq = 0;
  private long mTimestamp = 0;
  private boolean mMarker = false;

  public RtpSocket() throws IOException {
    mSocket = new DatagramSocket();
  }

  public byte[] getBuffer() {
    return mBuffer;
  }

  public void setDestination(InetAddress dest, int port) {
    mPacket.setAddress(dest);
    mPacket.setPort(port);
  }

  /** The timestamp of the next packets, in 90 kHz units. */
  public void updateTimestamp(long timestamp) {
    mTimestamp = timestamp;
  }

  /** Sets the marker bit of the next packet: the last packet of a frame. */
  public void markNextPacket() {
    mMarker = true;
  }

  /** Sends the first length bytes of the buffer, header included. */
  public void send(int length) throws IOException {
    // 0x80 is version 2 with no padding, extension or CSRC list, so the header is exactly 12
    // bytes.
    mBuffer[0] = (byte) 0x80;
    mBuffer[1] = (byte) ((mMarker ? 0x80 : 0) | PAYLOAD_TYPE);
    // Only the low 16 bits are written, so the sequence number wraps from 65535 to 0.
    put(mSeq++, 2, 4);
    // Only the low 32 bits of the timestamp go out.
    put(mTimestamp, 4, 8);
    put(mSsrc, 8, 12);
    // The marker covers one packet only.
    mMarker = false;
    mPacket.setLength(length);
    mSocket.send(mPacket);
  }

  /** Writes n big-endian into mBuffer[begin, end). */
  private void put(long n, int begin, int end) {
    for (end--; end >= begin; end--) {
      mBuffer[end] = (byte) n;
      n >>= 8;
    }
  }
}
