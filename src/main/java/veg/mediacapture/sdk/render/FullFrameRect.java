package veg.mediacapture.sdk.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole viewport with a Texture2dProgram.
 */
public class FullFrameRect {
    // triangle strip over the whole viewport, and the texture coordinates of its corners
    private static final FloatBuffer RECT = floatBuffer(new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
    /**
     * Each texture coordinate matches its RECT vertex, so (0,0) lands at the bottom-left of the
     * viewport. Both arrays hold four 2-float vertices.
     */
    private static final FloatBuffer RECT_TEX = floatBuffer(new float[]{0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});

    private Texture2dProgram mProgram;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // Four bytes per float. GLES20 vertex pointers read a direct buffer in native byte order.
        FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // put leaves the position at the end, so it is reset to 0 for readers.
        fb.put(values).position(0);
        return fb;
    }

    /**
     * Releases the program; doEglCleanup is false when the EGL context is already gone.
     */
    public void release(boolean doEglCleanup) {
        if (mProgram != null) {
            if (doEglCleanup) {
                mProgram.release();
            }
            mProgram = null;
        }
    }

    public Texture2dProgram getProgram() {
        return mProgram;
    }

    /**
     * Releases the current program and draws with the given one from now on.
     */
    public void changeProgram(Texture2dProgram program) {
        // mProgram must be non-null, so this cannot follow release(), and the old program's EGL
        // context must be current.
        mProgram.release();
        mProgram = program;
    }

    /**
     * Creates an external texture object, for a SurfaceTexture, in the current EGL context.
     */
    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        int texId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // External OES textures accept only CLAMP_TO_EDGE wrapping.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return texId;
    }

    /**
     * Draws the external texture textureId, transformed by texMatrix (from SurfaceTexture).
     */
    public void drawFrame(int textureId, float[] texMatrix) {
        mProgram.draw(textureId, texMatrix, RECT, RECT_TEX, 4);
    }
}
