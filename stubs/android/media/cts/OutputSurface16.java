// Stand-in for android.media.cts.OutputSurface16, Android CTS code that cannot be had: the
// OutputSurface that the SDK picks for API levels below 18; the EGL14 work is in OutputSurface.
package android.media.cts;

public class OutputSurface16 extends OutputSurface {
    public OutputSurface16(int width, int height) {
        super(width, height);
    }
}
