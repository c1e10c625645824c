/*
 * Callbacks that receive raw codec output buffers with their sizes and info, video frames, audio
 * packets, duration updates with a finish flag, camera loss, camera surface readiness and size
 * changes, and render state changes.
 */
package veg.mediacapture.sdk;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;

import java.nio.ByteBuffer;

import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

public interface InternalDataCallback {
    void OnMediaCodecFrame(int type, int sample_size, ByteBuffer bb, MediaCodec.BufferInfo bi);
    void OnMediaFrameVideo(VideoFrame vf);
    void OnMediaFrameAudio(AudioPacket vp);
    void OnUpdateDuration(long new_duration, boolean is_finish);
    void OnCameraDied();
    void OnCameraSurfaceReady(SurfaceTexture surfaceTexture);
    void OnCameraSurfaceChanged(SurfaceTexture surfaceTexture, int width, int height);
    void OnRenderStateChanged(int state);
}
