/*
 * Background loop that polls its owning MediaCapture every 200 ms and turns state changes into
 * OnCaptureStatus callbacks. On start it notifies owner.waitStartOpenThread so the thread waiting
 * on it can go on. Each pass clears is_statePlayer_changed and reports Opened, Started or Stopped;
 * once finish is set or the thread is interrupted, one last check reports Closed.
 */
package veg.mediacapture.sdk;

class MediaCaptureWorker implements Runnable {

    private final static String TAG = "MediaPlayerWorker";
    public static final int LOG_LEVEL = 2;
    MLog Log = new MLog (TAG,LOG_LEVEL);

    public long[] player_inst = new long[1];
    /**
     * volatile so a finish set by another thread is seen by the loop within one sleep period.
     */
    public volatile boolean finish = false;
    public boolean isPreview = false;
    private MediaCapture owner = null;

    public MediaCaptureWorker(MediaCapture _owner, boolean _is_preview) {
        player_inst[0] = 0;
        isPreview = _is_preview;
        owner = _owner;
    }

    @Override
    public void run(){
        Log.e("=>MediaCaptureWorker");

        owner.waitStartOpenThread.notify("Notify start open thread... ");

        Log.e("=MediaCaptureWorker started");

        // poll capture state until finished or interrupted
        while (!finish) {

            try {
                Thread.sleep(200);
            }catch (InterruptedException e) {
                // An interrupt ends the loop like finish, still running the final Closed check.
                finish = true;
                break;
            }

            // Notify callback of capture state changes
            if (owner.is_statePlayer_changed) {
                // The flag is cleared before dispatch, so a change made during the callback is
                // seen next pass; several changes within one sleep are reported only as the latest
                // state.
                owner.is_statePlayer_changed = false;

                switch(owner.statePlayer) {
                    case Opened:
                        if(owner.mCallback != null)
                            owner.mCallback.OnCaptureStatus(MediaCapture.CaptureNotifyCodes.forType(MediaCapture.CaptureNotifyCodes.CAP_OPENED));
                        break;
                    case Started:
                        if(owner.mCallback != null)
                            owner.mCallback.OnCaptureStatus(MediaCapture.CaptureNotifyCodes.forType(MediaCapture.CaptureNotifyCodes.CAP_STARTED));

                        break;
                    case Stopped:
                        if(owner.mCallback != null)
                            owner.mCallback.OnCaptureStatus(MediaCapture.CaptureNotifyCodes.forType(MediaCapture.CaptureNotifyCodes.CAP_STOPPED));

                        break;

                    default: break;
                }

            }
        }

        // After the loop only Closed is reported; any other pending state is cleared silently.
        if(owner.is_statePlayer_changed) {
            owner.is_statePlayer_changed = false;
            if (owner.mCallback != null && owner.statePlayer == MediaCapture.CaptureState.Closed)
                owner.mCallback.OnCaptureStatus(MediaCapture.CaptureNotifyCodes.forType(MediaCapture.CaptureNotifyCodes.CAP_CLOSED));
        }

        Log.e("<=MediaPlayerWorker finish="+finish);
    }

}
