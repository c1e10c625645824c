/*
 * Compiles and links one GLES 2.0 program for drawing an external OES texture, with the shader
 * pair chosen by ProgramType. The constructor, draw and release all need a current EGL context.
 * setKernel, setTexSize and setViewport only store values, and draw applies them on later calls.
 * draw uses the program, binds the texture, feeds the geometry and then unbinds what it set.
 */
package veg.mediacapture.sdk.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

import veg.mediacapture.sdk.MLog;

/**
 * GL program that draws the external (camera) texture, plain, mirrored, black and white, through
 * a 3x3 filter kernel, or with the custom shaders from the config.
 */
public class Texture2dProgram {
    private static final String TAG = "Texture2dProgram";
    public static final int LOG_LEVEL = 2;
    static MLog Log = new MLog(TAG, LOG_LEVEL);

    /**
     * TEXTURE_EXT is the plain pair. FLIP swaps only the vertex shader, BW and FILT swap only the
     * fragment shader, and CUSTOM takes the caller's sources.
     */
    public enum ProgramType {
        TEXTURE_EXT, TEXTURE_EXT_FLIP, TEXTURE_EXT_CUSTOM, TEXTURE_EXT_BW, TEXTURE_EXT_FILT
    }

    /**
     * Positions are already in clip space and pass through unchanged. Only the texture coordinates
     * are multiplied by the SurfaceTexture transform.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    // mirrors the picture left to right
    private static final String VERTEX_SHADER_FLIP =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * vec4(1.0 - aTextureCoord.x, aTextureCoord.yzw)).xy;\n" +
            "}\n";

    /**
     * Shared by the built-in fragment shaders. Sampling an external texture needs the OES
     * extension directive, and ES 2.0 fragment shaders have no default float precision, hence the
     * mediump line.
     */
    private static final String FRAGMENT_HEADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n";

    private static final String FRAGMENT_SHADER_EXT = FRAGMENT_HEADER +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * The weights 0.3, 0.59 and 0.11 sum to 1.0, so white stays white. Pure red (1, 0, 0) becomes
     * grey 0.3, and alpha is forced to opaque.
     */
    private static final String FRAGMENT_SHADER_EXT_BW = FRAGMENT_HEADER +
            "void main() {\n" +
            "    vec4 tc = texture2D(sTexture, vTextureCoord);\n" +
            "    float color = tc.r * 0.3 + tc.g * 0.59 + tc.b * 0.11;\n" +
            "    gl_FragColor = vec4(color, color, color, 1.0);\n" +
            "}\n";

    /**
     * Must match the array length 9 written into the filter shader's uKernel and uTexOffset.
     */
    private static final int KERNEL_SIZE = 9;
    /**
     * Sample i is read at uTexOffset[i] and weighted by uKernel[i]. uColorAdjust is added to all
     * four channels, alpha included. A kernel of zeros with 1.0 at index 4 and an adjustment of 0
     * reproduces the input.
     */
    private static final String FRAGMENT_SHADER_EXT_FILT = FRAGMENT_HEADER +
            "uniform float uKernel[9];\n" +
            "uniform vec2 uTexOffset[9];\n" +
            "uniform float uColorAdjust;\n" +
            "void main() {\n" +
            "    vec4 sum = vec4(0.0);\n" +
            "    for (int i = 0; i < 9; i++) {\n" +
            "        sum += texture2D(sTexture, vTextureCoord + uTexOffset[i]) * uKernel[i];\n" +
            "    }\n" +
            "    gl_FragColor = sum + uColorAdjust;\n" +
            "}\n";

    private final ProgramType mProgramType;
    private int mProgramHandle;
    private final int muTexMatrixLoc;
    private final int muKernelLoc;
    private final int muTexOffsetLoc;
    private final int muColorAdjustLoc;
    private final int maPositionLoc;
    private final int maTextureCoordLoc;

    private final float[] mKernel = new float[KERNEL_SIZE];
    /**
     * Filled only by setTexSize, so a TEXTURE_EXT_FILT program needs that call before its first
     * draw.
     */
    private float[] mTexOffset;
    private float mColorAdjust;
    private int mViewportX, mViewportY, mViewportWidth, mViewportHeight;

    /**
     * For TEXTURE_EXT_CUSTOM a non-empty vertexShader or fragmentShader replaces the built-in one;
     * the other program types ignore both.
     */
    public Texture2dProgram(ProgramType programType, String vertexShader, String fragmentShader) {
        mProgramType = programType;
        // Defaults for TEXTURE_EXT, and the fallbacks CUSTOM keeps when a caller's source is null
        // or empty.
        String vs = VERTEX_SHADER;
        String fs = FRAGMENT_SHADER_EXT;
        switch (programType) {
            case TEXTURE_EXT_FLIP:
                vs = VERTEX_SHADER_FLIP;
                break;
            case TEXTURE_EXT_CUSTOM:
                if (vertexShader != null && !vertexShader.isEmpty()) vs = vertexShader;
                if (fragmentShader != null && !fragmentShader.isEmpty()) fs = fragmentShader;
                break;
            case TEXTURE_EXT_BW:
                fs = FRAGMENT_SHADER_EXT_BW;
                break;
            case TEXTURE_EXT_FILT:
                fs = FRAGMENT_SHADER_EXT_FILT;
                break;
            default:
                break;
        }
        mProgramHandle = createProgram(vs, fs);
        // createProgram returns 0 after logging the GL info log on a compile or link failure.
        if (mProgramHandle == 0) {
            throw new RuntimeException("Unable to create program " + programType);
        }
        // Looked up once per program. A name the linked program does not use, such as uKernel
        // outside the filter shader, gives -1.
        maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
        muTexMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexMatrix");
        muKernelLoc = GLES20.glGetUniformLocation(mProgramHandle, "uKernel");
        muTexOffsetLoc = GLES20.glGetUniformLocation(mProgramHandle, "uTexOffset");
        muColorAdjustLoc = GLES20.glGetUniformLocation(mProgramHandle, "uColorAdjust");
    }

    /**
     * Returns 0 instead of throwing when compilation fails, and deletes the failed shader object.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e("Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (vs == 0 || fs == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            Log.e("Could not link program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /**
     * Deleting needs the program's context to be current. FullFrameRect skips this call when that
     * context is already gone.
     */
    public void release() {
        GLES20.glDeleteProgram(mProgramHandle);
        mProgramHandle = -1;
    }

    public ProgramType getProgramType() {
        return mProgramType;
    }

    /**
     * Sets the 3x3 filter kernel and the value added to each colour after it is applied.
     */
    public void setKernel(float[] values, float colorAdj) {
        // values needs at least 9 elements or arraycopy throws, and any extra elements are
        // ignored. The kernel reaches the GPU only inside draw, and only for TEXTURE_EXT_FILT.
        System.arraycopy(values, 0, mKernel, 0, KERNEL_SIZE);
        mColorAdjust = colorAdj;
    }

    /**
     * Sets the texture size, from which the kernel's neighbouring texel offsets follow.
     */
    public void setTexSize(int width, int height) {
        // Offsets are one texel in each direction, listed row by row to match the kernel index.
        // For width 640, rw = 1/640 = 0.0015625, index 0 is (-rw, -rh) and index 4 is the centre
        // (0, 0).
        float rw = 1.0f / width;
        float rh = 1.0f / height;
        mTexOffset = new float[]{
                -rw, -rh, 0f, -rh, rw, -rh,
                -rw, 0f, 0f, 0f, rw, 0f,
                -rw, rh, 0f, rh, rw, rh
        };
    }

    /**
     * Sets the part of the surface that is drawn into; until then the whole surface is used.
     */
    public void setViewport(int x, int y, int width, int height) {
        mViewportX = x;
        mViewportY = y;
        mViewportWidth = width;
        mViewportHeight = height;
    }

    /**
     * Draws the texture through texMatrix over the triangle strip in vertices (x, y pairs) with
     * texCoords (s, t pairs).
     */
    void draw(int textureId, float[] texMatrix, FloatBuffer vertices, FloatBuffer texCoords, int vertexCount) {
        GLES20.glUseProgram(mProgramHandle);
        // Applied only when both sizes are positive. The viewport set here stays in the GL context
        // after draw returns.
        if (mViewportWidth > 0 && mViewportHeight > 0) {
            GLES20.glViewport(mViewportX, mViewportY, mViewportWidth, mViewportHeight);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // sTexture is never set, so it keeps the default uniform value 0 and samples texture unit
        // 0, which is why unit 0 is made active.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(maPositionLoc);
        // Two floats per vertex with a stride of 8 bytes (2 x 4), so each buffer must be a tightly
        // packed list of pairs.
        GLES20.glVertexAttribPointer(maPositionLoc, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        if (mProgramType == ProgramType.TEXTURE_EXT_FILT) {
            GLES20.glUniform1fv(muKernelLoc, KERNEL_SIZE, mKernel, 0);
            GLES20.glUniform2fv(muTexOffsetLoc, KERNEL_SIZE, mTexOffset, 0);
            GLES20.glUniform1f(muColorAdjustLoc, mColorAdjust);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        // Disables the arrays and unbinds the texture and program so that later GL work in the
        // same context does not inherit this draw's state.
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }
}
