// Stand-in for android.media.cts.OutputSurface18, Android CTS code that cannot be had: the
// OutputSurface that the SDK picks for API 18 and up; the EGL14 work is in OutputSurface.
package android.media.cts;

public class OutputSurface18 extends OutputSurface {
    public OutputSurface18(int width, int height) {
        super(width, height);
    }
}
