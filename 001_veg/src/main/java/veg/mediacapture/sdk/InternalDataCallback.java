/*
 * Declares callbacks that pass an implementer MediaCodec output buffers, video frames, audio
 * packets, duration updates, camera loss, a ready camera SurfaceTexture and render state changes.
 */
package veg.mediacapture.sdk;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;

import java.nio.ByteBuffer;

import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

public interface InternalDataCallback {
	
	void OnMediaCodecFrame(int trackIdx, int frameSize, ByteBuffer buffer, MediaCodec.BufferInfo info);

	void OnMediaFrameVideo(VideoFrame frame);

	void OnMediaFrameAudio(AudioPacket packet);

	/**
	 * The duration arrives in milliseconds together with a forced flag.
	 */
	void OnUpdateDuration(long lenMS, boolean forced);
	
	void OnCameraDied();
	
	void OnCameraSurfaceReady(SurfaceTexture surface);
	
	void OnRenderStateChanged(int state);
}
