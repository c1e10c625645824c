package veg.mediacapture.sdk;

import java.nio.ByteBuffer;

/**
 * Capture reports status and encoded frames to the Java layer, and each callback returns an int.
 */
public interface MediaCaptureCallback {

	/*
	 * notify process status to java layer
	 */
	int OnCaptureStatus(int status);
	/*
	 * pass encode output frame callback
	 */
	int OnCaptureReceiveData(ByteBuffer buffer, int frameSize, int flags, long presentationTimeUs);
}
