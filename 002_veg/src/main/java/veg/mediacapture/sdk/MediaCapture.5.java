package veg.mediacapture.sdk;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

import veg.mediacapture.sdk.api.ThreadHelper;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

public class MediaCapture extends FrameLayout implements SurfaceTexture.OnFrameAvailableListener, SurfaceHolder.Callback, InternalDataCallback {
    static MLog Log = null;
    public MediaCaptureCallback mCallback = null;
    protected MediaCaptureConfig mConfig = null;
    public static int sSTREAM_STATUS = -1;
    public static int sSTREAM_STATUS_SEC = -1;
    public static int sSTREAM_STATUS_RTSP = -1;
    public static boolean sNETWORK_ON = true;

    /**
     * Sender thread for one stream. Producers fill the queues, and runt connects, reconnects and
     * sends frames in pts order.
     */
    public class StreamThread extends ThreadHelper {
        MediaStreaming lrv_stream = null;
        ByteBuffer lrv_firstbuffer = null;
        ByteBuffer lrv_firstbuffer_sec = null;
        public long last_pts_video = 0;
        public long last_pts_audio = 0;
        public long last_pts_video_buffer = 0;
        public int nstat_reconnect_count = 0;
        int lrv_status = -1; //0 = ok
        public CopyOnWriteArrayList<VideoFrame> listFrames_v = new CopyOnWriteArrayList<>();
        public CopyOnWriteArrayList<AudioPacket> listFrames_a = new CopyOnWriteArrayList<>();
        AdaptiveBitrateControl lvr_abcontrol = new AdaptiveBitrateControl(false);
        int stream_type = MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val();
        public boolean is_sec = false;

        public StreamThread(int stream_type, boolean is_sec) {
            this.stream_type = stream_type;
            this.is_sec = is_sec;
        }

        /**
         * Copies the whole buffer from position 0, whatever its current position. The copy is left
         * with its position at the end.
         */
        public synchronized int putSPSPPS(ByteBuffer o) {
            Log.d("video sps/pps");
            o.rewind();
            lrv_firstbuffer = ByteBuffer.allocate(o.remaining());
            lrv_firstbuffer.put(o);
            return 0;
        }
        public synchronized int putSPSPPS_sec(ByteBuffer o) {
            o.rewind();
            lrv_firstbuffer_sec = ByteBuffer.allocate(o.remaining());
            lrv_firstbuffer_sec.put(o);
            return 0;
        }
       /**
        * Records the newest queued pts, which is used to measure the backlog.
        */
       public int putVideo(VideoFrame o) {
            last_pts_video_buffer = o.pts;
            listFrames_v.add((VideoFrame)o);
            return 0;
       }
        public int putAudio(AudioPacket o) {
            listFrames_a.add((AudioPacket)o);
            return 0;
        }
        /**
         * Returns an empty array, not null, when there is no stream.
         */
        public  String [] getRTSPClients(int cnt) {
            if (lrv_stream != null) {
                return lrv_stream.getRTSPClients(cnt);
            }
            return new String [] {};
        }

        public  int getRTSPFps(int inx) {
            if (lrv_stream != null) {
                return lrv_stream.getRTSPFps(inx);
            }
            return 0;
        }

        public  int getRTSPBitRate(int inx) {
            if (lrv_stream != null) {
                return lrv_stream.getRTSPBitRate(inx);
            }
            return 0;
        }

        public  void setMulticast(boolean enabled, String group_ip, int interval) {
            if (lrv_stream != null) {
                lrv_stream.setMulticast(enabled, group_ip, interval);
            }
        }
        public  void setSecureStreaming(boolean enabled, String cert, String key) {
            if (lrv_stream != null) {
                lrv_stream.setSecureStreaming(enabled, cert, key);
            }
        }
        /**
         * An RTSP server stream always reports to sSTREAM_STATUS_RTSP, whatever is_sec is.
         */
        private void setStatus(int val) {
            lrv_status = val;
            if (stream_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
                sSTREAM_STATUS_RTSP = val;
            else if (is_sec)
                sSTREAM_STATUS_SEC = val;
            else
                sSTREAM_STATUS = val;
        }

        @Override
        public void runt() {
            // These are read once per thread run. The other settings are read again on each
            // reconnect.
            boolean lrv_isAudioEnabled = mConfig.isCaptureAudio();
            int lrv_samplingRate = mConfig.getAudioSamplingRate();
            boolean lrv_isVideoEnabled = mConfig.isCaptureVideo();
            Log.v("=>stream thread is_sec="+is_sec+" runt is started "+is_started() +" lrv_firstbuffer: "+lrv_firstbuffer+" isVideoEnabled="+lrv_isVideoEnabled+" isAudioEnabled="+lrv_isAudioEnabled+" samplingRate="+lrv_samplingRate+" isRTSP="+(stream_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()));
            int cnt_put = 0;
            boolean skip2keyframe = false;
            while (is_started()) {
                // Video cannot start without SPS/PPS, so poll every 100 ms until putSPSPPS
                // supplies it.
                if (lrv_isVideoEnabled && null == lrv_firstbuffer) {
                    Log.w("No firstbuffer, spinningis_sec="+is_sec);
                    sleep(100);
                    continue;
                }
                if(lrv_isVideoEnabled && listFrames_v.size() < 1
                        || lrv_isAudioEnabled && listFrames_a.size() < 1) {
                    //rtsp streams use a larger time_shift
                    long time_shift = 0;
                    if (stream_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
                        time_shift = 300;
                    //check audio and video buffer
                    if(!(listFrames_v.size() > 0 && last_pts_video < last_pts_audio + time_shift)
                            && !(lrv_isAudioEnabled && listFrames_a.size() > 0 && last_pts_video + time_shift > last_pts_audio)) {
                        sleep(10);
                        continue;
                    }
                }
                int err = 0;
                if (null == lrv_stream || !lrv_stream.isStarted()) {
                    //reconnect
                    if (lrv_stream == null) {
                        lrv_stream = new MediaStreaming();
                    }
                    // With no network, or under the sticky -999 status, keep polling and drop
                    // queued frames so they don't pile up. -999 is never overwritten with -1 here.
                    if (!sNETWORK_ON ||
                            lrv_status == -999) {
                        if (lrv_status != -999)
                            setStatus(-1);
                        sleep(100);
                        listFrames_v.clear();
                        listFrames_a.clear();
                        continue;
                    }
                    int lrv_videoBitrate = is_sec ? mConfig.getSecVideoBitrate() : mConfig.getVideoBitrate();
                    int lrv_profile = 2;
                    int lrv_samplingRateIndex = 4;
                    int lrv_channel = mConfig.getAudioChannels();
                    //audio config bits: profile, sampling rate index, channels
                    int lrv_audioConfig = lrv_profile << 11 | lrv_samplingRateIndex << 7 | lrv_channel << 3;
                    lrv_stream.setMulticast(mConfig.getMulticastEnabled(), mConfig.getMulticastIP(), mConfig.getMulticastTTL());
                    lrv_stream.setSecureStreaming(mConfig.getSecureStreamingEnabled(), mConfig.getSSLCert(), mConfig.getSSLKey());
                    lrv_stream.setUrl(is_sec ? mConfig.getUrlSec(stream_type) : mConfig.getUrl(stream_type));
                    lrv_stream.setServerType(stream_type);
                    if (lrv_isVideoEnabled) {
                         if (is_sec)
                            lrv_stream.setVideoParams(mConfig.getSecVideoWidth(), mConfig.getSecVideoHeight(),
                                mConfig.getSecVideoFramerate(), lrv_videoBitrate);
                         else {
                             lrv_stream.setVideoParams(mConfig.getVideoWidth(), mConfig.getVideoHeight(),
                                     mConfig.getVideoFramerate(), lrv_videoBitrate);
                             if (mConfig.isUseSec() && stream_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
                                 lrv_stream.setVideoParams_sec(mConfig.getSecVideoWidth()+1, mConfig.getSecVideoHeight(),
                                mConfig.getSecVideoFramerate(), mConfig.getSecVideoBitrate());
                        }
                    }
                    // Any format not matched below keeps the same code as audio/mp4a-latm.
                    int audioFormat = 86018;
                    if (mConfig.getAudioFormat().equals("audio/g711-alaw"))
                        audioFormat = 65543;
                    if (mConfig.getAudioFormat().equals("audio/mp4a-latm"))
                        audioFormat = 86018;
                    if (mConfig.getAudioFormat().equals("audio/g711-mlaw"))
                        audioFormat = 65542;
                    lrv_stream.setAudioParams(lrv_isAudioEnabled, lrv_samplingRate, lrv_audioConfig, audioFormat);
                    err = lrv_stream.start();
                    nstat_reconnect_count++;
                    // Report only a change of status, so the same failure repeated does not notify
                    // again. A -5 backs off 10 s and other errors 2 s.
                    if (lrv_status != err) {
                        setStatus(err);
                        if (err != 0) {
                            if (mCallback != null && err != 0)
                                mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_ERROR));
                        //clear buffer
                        listFrames_v.clear();
                        listFrames_a.clear();
                        if(lrv_status == -5)
                            sleep(10000);
                        else sleep(2000); //wait 2 sec to reconnect
                        continue;
                    }
                }
                // Past 100 queued frames, both queues are emptied before sending.
                if( listFrames_v.size() > 100 ||
                        listFrames_a.size() > 100) {
                    listFrames_v.clear();
                    listFrames_a.clear();
                    continue;
                }
            }
                // The codec header goes out once per connection, before any video frame.
                if(lrv_isVideoEnabled && !lrv_stream.isHead()) {
                    lrv_stream.putHeaderVideo(lrv_firstbuffer, lrv_firstbuffer_sec);
                }
                if( !lrv_isAudioEnabled && listFrames_a.size() > 0) {
                    Log.w("=stream thread audio off, cnt_a="+listFrames_a.size()+"is_sec="+is_sec);
                    listFrames_a.clear();
                }
            VideoFrame buf_v = lrv_isVideoEnabled && listFrames_v.size() > 0 ? listFrames_v.get(0) : null;
            AudioPacket buf_a = lrv_isAudioEnabled && listFrames_a.size() > 0 ? listFrames_a.get(0) : null;
            long pts_v = buf_v != null ? buf_v.pts : Long.MAX_VALUE;
            long pts_a = buf_a != null ? buf_a.pts : Long.MAX_VALUE;
            int cnt_v = listFrames_v.size();
            int cnt_a = listFrames_a.size();

            if (0 == cnt_put % 100)
                Log.v("=stream thread put v_frames="+cnt_put+" pts_v="+pts_v+" pts_a="+pts_a+" vf.is_key="+(buf_v!= null ? buf_v.is_key : false)+" cnt_v="+cnt_v+" cnt_a="+cnt_a+"is_sec="+is_sec);
            // Interleave by pts: the older head is sent. On a tie audio goes, and with both queues
            // empty neither is sent.
            if (pts_v < pts_a) {
                buf_a = null;
            }
            else {
                buf_v = null;
            }
            int bytes_a, bytes_v;
            bytes_a = bytes_v = 0;
            if (buf_v != null) {
                last_pts_video = buf_v.pts;
                boolean drop_frame = false;
                //drop frame if video buffer too big
                long lrv_maxDelay = mConfig.getVideoMaxLatency();
                // Below Android 5 the latency limit is at least 3000 ms.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && lrv_maxDelay < 3000) //hard limit of pre android 5
                    lrv_maxDelay = 3000;
                long lrv_video_mean_delay = lrv_maxDelay/2;
                // last_pts_video_buffer is the pts of the newest queued frame, so this difference
                // is the send backlog. With a 1000 ms max latency, a backlog over 1000 drops this
                // frame and waits for a key frame, and a backlog over 500 sends only key frames.
                // Limits of 100 or less (or a half of 50 or less) turn each check off.
                if (lrv_maxDelay > 100 && last_pts_video_buffer - last_pts_video > lrv_maxDelay) {
                    skip2keyframe = true;
                    drop_frame = true;
                } else if(lrv_video_mean_delay > 50 && last_pts_video_buffer - last_pts_video > lrv_video_mean_delay) {
                    skip2keyframe = true;
                }
                else if (skip2keyframe && buf_v.is_key) {
                    skip2keyframe = false;
                }
                if(!drop_frame && (!skip2keyframe || buf_v.is_key))
                    bytes_v = (int) lrv_stream.putVideo(buf_v);
                else
                    bytes_v = 0;
                // A negative return is an error code; it counts as 0 bytes sent.
                if (bytes_v < 0) {
                    err = bytes_v;
                    bytes_v = 0;
                }
                // The head is removed whether it was sent or dropped.
                listFrames_v.remove(0);
                lvr_abcontrol.putV(bytes_v, listFrames_v.size());
                cnt_put++;
            }

            if (buf_a != null) {
                last_pts_audio = buf_a.pts;
                bytes_a = (int) lrv_stream.putAudio(buf_a);
                if (bytes_a < 0) {
                    err = bytes_a;
                    bytes_a = 0;
                }
                listFrames_a.remove(0);
                lvr_abcontrol.putA(bytes_a, listFrames_a.size());
            }
            // These counts were taken before this pass removed a frame. A deep backlog forces a
            // reconnect through error -12.
            if(cnt_v > 1500 || cnt_a > 3000) { //start new connection
                err = -12;
                listFrames_v.clear();
                listFrames_a.clear();
            }

            if (lrv_status != err) {
                setStatus(err);
                if (mCallback != null && err != 0)
                    mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_ERROR));
            }

            // -999 is reported but does not stop the stream for a reconnect.
            if (err != 0 && err != -999) {
                //try reconnect
                Log.e("=stream thread  runt sSTREAM_STATUS err="+err+ "is_sec="+is_sec);
                lrv_stream.stop();
                continue;
            }
        }
            // After the loop, the stream is stopped and SPS/PPS is cleared, so a restarted thread
            // waits for fresh headers.
            if (null != lrv_stream) {
                lrv_stream.stop();
                lrv_stream = null;
            }
            listFrames_v.clear();
            listFrames_a.clear();
            lrv_firstbuffer = null;
            lrv_firstbuffer_sec = null;
            Log.v("<=stream thread runtis_sec="+is_sec);
        }

    }
}
