/*
 * Captures 16-bit PCM from the microphone with AudioRecord and delivers it as G.711 A-law or
 * mu-law, raw PCM, or AAC. A capture thread reads PCM blocks. For G.711 or raw it converts or
 * copies each block, then passes it to the internal callback when streaming or recording is on, or
 * to the user callback otherwise. For AAC that thread queues PCM into a MediaCodec encoder, and a
 * second thread drains encoded frames to the registered VideoEncoderCore muxers or to the internal
 * callback. Both loops poll the shared is_started flag, so start() must come first, and release()
 * clears the flag and waits for both threads before freeing the codec and recorder.
 */
package veg.mediacapture.sdk.recordmc;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCaptureCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;

// Audio capture
// Captures audio from device microphone.
// Bitrate, sampling rate and channels are changeable
// Supports next audio encoding:
//    - audio/g711-alaw
//    - audio/g711-mlaw
//    - audio/mp4a-latm
//    - audio/raw (Raw audio - w\o encoding)
public class AudioEncoderCore {
    public static final int LOG_LEVEL = 2;
    public static final String TAG = "AudioEncoderCore";
    MLog Log = new MLog(TAG, LOG_LEVEL);
    /**
     * When true, both threads log per-block sizes, timestamps and the first output bytes.
     */
    boolean VERBOSE = false; //debug

    private Context mContext=null;
    /**
     * Receivers of encoded AAC frames and of the encoder output format; only the AAC output thread
     * reads this list.
     */
    private ArrayList<VideoEncoderCore> muxers=new ArrayList<VideoEncoderCore>();
    private MediaCaptureConfig mConfig;
    private InternalDataCallback mCallback_internal;
    private MediaCaptureCallback mCallback;
    /**
     * Stop flag polled by both worker loops; volatile so a change made by stop() or release() on
     * another thread is seen without locking.
     */
    private volatile boolean is_started=false;
    public boolean IsStarted() {return is_started;};

    private boolean is_audio_enabled=true;
    private int mSamplingRate;
    private int mChannels; 		// 1 or 2
    private int mAudioBitrate;
	private AudioRecord mAudioRecord=null;
    private MediaCodec mMediaCodec=null;
    private Thread mThreadEncoder=null;
    /**
     * Set true just before its thread starts and cleared by that thread as it exits; release()
     * polls it to wait for the exit.
     */
    private volatile boolean mThEncoderStarted=false;
    private Thread mThreadMuxer=null;
    private volatile boolean mThMuxerStarted=false;
    /**
     * Codec buffer arrays, indexed by the indexes the codec returns when buffers are dequeued; set
     * only on the AAC path.
     */
    private ByteBuffer[] mInBuffers=null;
    private MediaCodec.BufferInfo mOutBufferInfo=null;
    private ByteBuffer[] mOutBuffers=null;
    private ByteBuffer mOutBuffer = null;
    private int mOutIndex=-1;
    private MediaFormat mOutMediaFormat=null;

    // MPEG-4 audio object types
	private static final String[] AUDIO_OBJECT_TYPES = {
		"NULL",								// 0
		"AAC Main",							// 1
		"AAC LC (Low Complexity)",			// 2
		"AAC SSR (Scalable Sample Rate)",	// 3
		"AAC LTP (Long Term Prediction)"	// 4
	};
	
	// Sampling frequencies
	// Stored as the index of table
	public static final int[] AUDIO_SAMPLING_RATES = {
		96000, // 0
		88200, // 1
		64000, // 2
		48000, // 3
		44100, // 4
		32000, // 5
		24000, // 6
		22050, // 7
		16000, // 8
		12000, // 9
		11025, // 10
		8000,  // 11
		7350,  // 12
		-1,   // 13
		-1,   // 14
		-1,   // 15
	};

	
	// Constructor
    public AudioEncoderCore(Context context, MediaCaptureConfig config, 
    		InternalDataCallback callback_internal, MediaCaptureCallback callback) {
		Log.v("=>AudioEncoderCore context="+context);
		// Only stores references; the microphone and encoder are opened later, by start().
		mContext = context;
		mConfig =  config;
		mCallback_internal = callback_internal;
		mCallback = callback;
    }
    
    public void clearMuxers() {
    	// release() also calls this, so muxers must be added again before the next start().
    	muxers.clear();
	}
	public void addMuxer(VideoEncoderCore muxer) {
    	Log.v("=addMuxer "+muxer);
    	muxers.add(muxer);
	}
	
	public int getMuxerCount()  {return muxers.size();}
	
    /**
     * Opens the microphone, sets up the encoder for AAC only, and starts the capture thread. For
     * AAC it also starts the output thread. Returns -2 if already started, -1 on a missing
     * callback, an unsupported format or an AAC encoder that cannot be made, and 0 otherwise.
     */
    public synchronized int start() {
    	int ret = 0;
    	Log.d("Starting AudioEncoder status: "+IsStarted());
    	// Returns before any resource is touched, so a second call leaves the running threads as
    	// they are.
    	if(IsStarted())
    		return -2;
        Log.v("=>start");
    	// Check that callback exists
        if(mCallback==null) {
            Log.v("<=start err. mCallback == null");
            return -1;
        }
		String af = mConfig.getAudioFormat();
		// Only g711, AAC and raw are allowed
		if(!af.equals("audio/g711-alaw") &&
		   !af.equals("audio/g711-mlaw") &&
		   !af.equals("audio/mp4a-latm") &&
		   !af.equals("audio/raw")
		  ){
			Log.e("<=start err. AudioFormat not supported. af="+af);
			return -1;
		}
		
    	// Set before the threads are created, since each loop exits at once while this is false.
    	is_started = true;

    	// The config value is multiplied by 1000 because MediaFormat expects bits per second, e.g.
    	// 64 becomes 64000.
    	mAudioBitrate = mConfig.getAudioBitrate() * 1000;
	    mSamplingRate = mConfig.getAudioSamplingRate();
	    mChannels = mConfig.getAudioChannels();
		Log.v("=start mSamplingRate="+mSamplingRate+" mChannels="+mChannels+" AudioFormat="+af);

		// Init buffer
		int bufferSize = 2 * AudioRecord.getMinBufferSize(mSamplingRate,
				(mChannels==2)? 
				AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

		// Internal buffers handling
    	mAudioRecord = new AudioRecord(
    			MediaRecorder.AudioSource.MIC,
    			mSamplingRate,
    			(mChannels==2) ?
    					AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO,
    			AudioFormat.ENCODING_PCM_16BIT,
    			bufferSize
    	);

    	// Internal encoder
    	mMediaCodec = null;
    	// Only AAC creates a codec; for the other formats mMediaCodec stays null, which selects
    	// the callback path in the capture thread.
    	if(af.equals("audio/mp4a-latm")) {
    		// Init encoder
	        try {
	            mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
	    		if (mMediaCodec==null) {
	    			throw new IOException();
	    		}
	        } catch (IOException e) {
	            e.printStackTrace();
	            // Clearing the flag lets a later start() try again instead of returning -2.
	            is_started = false;
	            return -1;
	        }
	        MediaFormat format = new MediaFormat();
	        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
	        format.setInteger(MediaFormat.KEY_BIT_RATE, mAudioBitrate);
	        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mChannels);
	        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, mSamplingRate);
	        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
	        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
	        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mMediaCodec.start();
	        // These arrays are indexed by the buffer indexes that dequeueInputBuffer and
	        // dequeueOutputBuffer return.
	        mInBuffers = mMediaCodec.getInputBuffers();
	        mOutBuffers = mMediaCodec.getOutputBuffers();
	        mOutBufferInfo = new MediaCodec.BufferInfo();
    	}
		
		// Recording starts before the capture thread, so its first read already has audio to
		// return.
		mAudioRecord.startRecording();
		
		// Encoding thread
    	mThEncoderStarted = true;
    	mThreadEncoder = new Thread(new Runnable() {
    		@Override public void run() {
    			final String aformat = mConfig.getAudioFormat();
    			Log.v("=>thread encoder bufferSize="+bufferSize+" aformat="+aformat);
    			// On the AAC path this buffer is replaced each pass by the dequeued codec input
    			// buffer. bufferZeroes keeps the all-zero contents of a new direct buffer and
    			// supplies the silence for muting.
    			ByteBuffer bufferIn  = ByteBuffer.allocateDirect(bufferSize);
    			ByteBuffer bufferOut = ByteBuffer.allocate(bufferSize);
    			ByteBuffer bufferZeroes = ByteBuffer.allocateDirect(bufferSize);
				G711 enc711 = null;
    			if(aformat.equals("audio/g711-alaw") ||
    			   aformat.equals("audio/g711-mlaw")) {
    				enc711 = new G711();
    			}
    			int len=0,bufferIndex=0,i=0;
				long last_apts = 0;
				long last_elapsed = 0;
				final boolean is_alaw = aformat.equals("audio/g711-alaw");
				// Read once, so a change to these settings during capture does not move output
				// between the two callbacks.
				final boolean is_streaming = (mConfig.isStreaming() || mConfig.isRecording());
				final int nWidth=mConfig.getVideoWidth();
		    	MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    			try {
    				while (!Thread.interrupted() && IsStarted()) {
    					if(mMediaCodec != null) {
    						// Waits up to 10000 us for a free input buffer. If none is free, the
    						// thread sleeps 10 ms and retries before reading audio, so no PCM is
    						// read without a place to put it.
    						bufferIndex = mMediaCodec.dequeueInputBuffer(10000);
    						if(bufferIndex<0) {
    							Thread.sleep(10);
    							continue;
    						}
    						mInBuffers[bufferIndex].clear();
    						bufferIn = mInBuffers[bufferIndex];
    					}
    					// Returns bytes read into bufferIn, at most bufferSize; on the codec path
    					// this is the dequeued input buffer. Error codes are only logged, so the
    					// loop goes on, and on the codec path the dequeued input buffer is queued
    					// back empty.
    					len = mAudioRecord.read(bufferIn, bufferSize);
						if(len < 0) {
    						Log.e("An error occured with the AudioRecord API ! ret="+len);
    						if(mMediaCodec != null)
    							mMediaCodec.queueInputBuffer(bufferIndex, 0, 0, last_apts, 0);
    					} else {
							// Replace captured samples with silence when muted
							if(mConfig.isAudioMute()){
								// Rewinding both buffers and limiting the zero buffer to len makes
								// put() overwrite exactly the len bytes just read.
								bufferZeroes.rewind();
								bufferZeroes.limit(len);
								bufferIn.rewind();
								bufferIn.put(bufferZeroes);
							}

							// Microsecond timestamps from the monotonic nanoTime. If one does not
							// exceed the last, it is extrapolated by the elapsedRealtime
							// difference, e.g. last 5,000,000 plus 20,000 elapsed gives 5,020,000.
							long apts = System.nanoTime() / 1000;
							long elapsed = SystemClock.elapsedRealtime() * 1000;
							if(last_apts>=apts) {
								apts = last_apts + (elapsed - last_elapsed);
								Log.e("audio last_apts="+last_apts+" apts="+apts);
							}
							last_apts = apts;
							last_elapsed = elapsed;
							
							if(VERBOSE)
								Log.v("audio raw size="+len+" bs: "+bufferIn.capacity()+" apts="+apts);
							
							if(mMediaCodec==null) {
								// Call user callback
								bufferIn.rewind();
								bufferOut.rewind();
								int size=len;
								if(enc711!=null) {
									for(i=0; i<len/2; i++) {
										// Builds each little-endian sample from two bytes, read
										// low byte first, e.g. 0x34 then 0x12 gives 0x1234 (4660).
										// Each two input bytes yield one G.711 byte.
										short s = (short) (bufferIn.get() & 0x00FF | bufferIn.get()<<8);
										int val = s;
										byte es = 0;
										if(is_alaw) {
											if(enc711!=null)
												es = (byte) enc711.linear2alaw(val);
										} else {
											if(enc711!=null)
												es = (byte) enc711.linear2ulaw(val);
										}
										bufferOut.put(es);
										if(VERBOSE && i==0) {
											Log.v(String.format("audio i="+i+" int=%d short=%04x byte%d",
													val,s,es));
										}
									}
									// The output is half the PCM size, e.g. 1024 bytes read become
									// 512 encoded bytes.
									size=len/2;
								} else {
									// bufferIn's limit is not changed on this path, so the copy
									// runs from position 0 to that limit, while size keeps only
									// the count actually read.
									bufferOut.put(bufferIn);
									size=len;
								}
								if(VERBOSE)
									Log.v("audio enc size="+size+" aformat: "+aformat+" apts="+apts);
								
					    		bufferOut.rewind();
								if(VERBOSE) {
									Log.v("audio enc buffer "+String.format(
											"%02x %02x %02x %02x %02x %02x %02x",
											bufferOut.get(0), bufferOut.get(1), bufferOut.get(2), 
											bufferOut.get(3), bufferOut.get(4), bufferOut.get(5), 
											bufferOut.get(6)));
								}
								
								if(is_streaming && mCallback_internal!=null) {
									// Uses the heap buffer's array offset and marks each block as
									// a sync frame.
									bufferInfo.set(bufferOut.arrayOffset(), size,
											apts, MediaCodec.BUFFER_FLAG_SYNC_FRAME);
									mCallback_internal.OnMediaCodecFrame(
											1,
											nWidth, bufferOut, bufferInfo);
								} else {
									mCallback.OnCaptureReceiveData(
											bufferOut, 1, 
											size, apts);
								}
								// Skips queueing, because without a codec the block has already
								// been delivered.
								continue;
							}
							// Hands the len bytes read to the encoder with the same adjusted
							// timestamp, so encoded frames keep monotonic capture times.
							mMediaCodec.queueInputBuffer(bufferIndex, 0, len, apts, 0);
						}
					}// while
				} catch (RuntimeException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mThEncoderStarted = false;
	    		Log.v("<=thread encoder");
			}
		});
    	mThreadEncoder.start();

    	// Audio muxing
		// Thread sends encoded AAC frames to the muxers registered in muxers (ArrayList).
		if(mMediaCodec!=null) {
	    	mThMuxerStarted = true;
	    	mThreadMuxer = new Thread(new Runnable() {
				@Override public void run() {
					Log.v("=>thread audio enc muxer");
					// -1 marks that no frame has been seen yet. The first frame then equals
					// itself, so it is always shifted by 10 ms.
					long last_apts=-1; // guard for live stream
					try {
						while (!Thread.interrupted() && IsStarted()) {
							mOutIndex = mMediaCodec.dequeueOutputBuffer(mOutBufferInfo, 100000);
							if(mOutIndex >= 0) {
								// data from output buffer available
								if(VERBOSE)Log.d("audio enc i: " +mOutIndex+
										" pts: "+ (mOutBufferInfo.presentationTimeUs/1000) +
										" size: "+mOutBufferInfo.size);
								mOutBuffer = mOutBuffers[mOutIndex];
								mOutBuffer.position(0);
								// correct for live if not monotonicity
								if(last_apts==-1) last_apts = mOutBufferInfo.presentationTimeUs;
								// A timestamp less than 1 ms past the previous one is forced 10 ms
								// past it, e.g. last 2,000,000 and new 2,000,500 give 2,010,000.
								if(mOutBufferInfo.presentationTimeUs<=last_apts+1000) {
									mOutBufferInfo.presentationTimeUs = last_apts + 10000;
									Log.w("correction of audio pts. audio enc i: " +mOutIndex+
											" pts: "+ (mOutBufferInfo.presentationTimeUs/1000) +
											" size: "+mOutBufferInfo.size);
								}
								last_apts = mOutBufferInfo.presentationTimeUs;
								
								// muxing; audio-only capture has no muxers, so its frames go to the callback too
								if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || muxers.isEmpty()) {
									if(mCallback_internal!=null) {
										mOutBuffer.position(mOutBufferInfo.offset);
										mOutBuffer.limit(mOutBufferInfo.offset+mOutBufferInfo.size);
										mCallback_internal.OnMediaCodecFrame(
												1,
												mConfig.getVideoWidth(),
												mOutBuffer, mOutBufferInfo);
									}
								}  else {
									// connect to muxers
									for(VideoEncoderCore mux:muxers) {
										// Muxers receive the buffer at position 0 with the codec's
										// BufferInfo, which carries offset and size.
										mux.putAudioFrame(mOutBuffer, mOutBufferInfo);
									}
								}
	
								// The buffer goes back to the codec here, so receivers must use or
								// copy the data before their call returns.
								mMediaCodec.releaseOutputBuffer(mOutIndex, false);
							} else if (mOutIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
								// Refreshes the cached output buffer array, since its indexes no
								// longer match the codec.
								mOutBuffers = mMediaCodec.getOutputBuffers();
							} else if (mOutIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
								// Subsequent data will conform to new format.
								mOutMediaFormat = mMediaCodec.getOutputFormat();
								Log.i("audio enc. format="+mOutMediaFormat.toString());
								// connect to muxers
								for(VideoEncoderCore mux:muxers) {
									// Each format change is forwarded to every registered muxer
									// before later frames in that format.
									mux.putAudioFormat(mOutMediaFormat);
								}
							} else if (mOutIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
								if(VERBOSE)Log.e("audio enc. No buffer available...");
								// wait 50 ms
	    				    	try {
									// Pauses 50 ms after the 100 ms dequeue timeout so an idle
									// encoder is not polled in a tight loop.
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								Log.e("Message: " + mOutIndex);
	    				    	try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}// while
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
					mThMuxerStarted = false;
	    			Log.v("<=thread audio enc muxer");
				}
			});
	    	mThreadMuxer.start();
		}
		
		Log.v("<=start");
        return ret;
    }

    public int stop() {
    	// Only clears the flag; the threads exit at their next check, while the codec and recorder
    	// stay open until release().
    	is_started = false;
		Log.v("<=stop");
    	return 0;
    }

    public synchronized int release() {
    	
		Log.v("=>release");
    	// Returns -1 when start() never created a recorder or release() already ran.
    	if(mAudioRecord==null)  {
			Log.v("<=release 0");
    		return -1;
    	}
    	
    	is_started = false;
    	if(mThreadEncoder!=null) {
    		// Interrupts the threads so that pending sleeps end and the loop checks stop them
    		// sooner.
    		mThreadEncoder.interrupt();
    		if(mThreadMuxer!=null) {
    			mThreadMuxer.interrupt();
    	    	// Polls every 100 ms until each thread clears its own flag; the output thread is
    	    	// waited for first.
    	    	while (mThMuxerStarted) {
    				try {
    					Thread.sleep(100);
    				} catch (InterruptedException e) {  e.printStackTrace(); }
    			}
    			Log.v("=release mThMuxer stopped");
    		}
	    	while (mThEncoderStarted) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {  e.printStackTrace();  }
			}
    	}
		Log.v("=release mThEncoder stopped");


    	// internal codec
    	if(mMediaCodec != null){
    		// Stopped only after both threads have ended, so no thread is still dequeuing from the
    		// codec.
    		mMediaCodec.stop();
    		mMediaCodec.release();
    	}

		// The recorder stops after the capture thread has exited, since that thread reads from it.
		mAudioRecord.stop();

    	mAudioRecord.release();
    	mAudioRecord=null;
    	
    	clearMuxers();
    	
		Log.v("<=release");
    	return 0;
    }
}
