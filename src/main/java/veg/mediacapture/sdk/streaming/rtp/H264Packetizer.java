/*
 * Reads length-prefixed H.264 NAL units from an input stream on a thread of its own, sends each as
 * RTP packets and queues a copy as a VideoFrame. run first scans past the container header up to
 * the "mdat" tag and then calls send over and over. send decodes the 4-byte big-endian length,
 * checks the NAL header or resynchronises on it, and sends the unit as one packet or as FU-A
 * fragments. send_ready_frames then flushes the queue in batches, giving frames evenly spaced
 * timestamps in 90 kHz units, to the media callback or to the MP4 muxers. m_state (0 stopped, 1
 * paused, 2 recording) is shared with the caller's thread: start sets 2, pause sets 1 and waits
 * for the queue to drain, and stop closes the stream and interrupts the thread.
 */
package veg.mediacapture.sdk.streaming.rtp;

import android.os.Environment;
import android.os.SystemClock;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCapture;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

/**
 * H.264 streaming over RTP.
 * 
 * Must be fed with an InputStream containing H.264 NAL units preceded by their length (4 bytes).
 * The stream must start with mpeg4 or 3gpp header, it will be skipped.
 * 
 */
public class H264Packetizer extends AbstractPacketizer implements Runnable {

	  public final static String TAG = "H264Packetizer";
	  public static final int LOG_LEVEL = 2;
	  static MLog Log = new MLog(TAG, LOG_LEVEL);

	  /**
	   * Counts the 12-byte RTP header, so a NAL unit of up to 1400-12-2 = 1386 bytes goes in one
	   * packet, and each FU-A fragment carries at most 1386 payload bytes.
	   */
	  private final static int MAXPACKETSIZE = 1400;

	  private Thread t = null;
	  /**
	   * Length of the current NAL unit including its 1-byte header, decoded from the 4-byte
	   * big-endian prefix.
	   */
	  private int naluLength = 0;
	  /**
	   * Average time per send call in ms; send adds it to ts on every call.
	   */
	  private long delay = 0;
	  private AbstractPacketizer.Statistics stats = new AbstractPacketizer.Statistics();

	  public H264Packetizer() throws IOException {
	      super();
	  }

	  @Override
	  public void start(long start_time_ms) throws IOException {
		  is_sps_pps_sent = false;
		  mpts = 0;
		  mstart_time = start_time_ms;
		  frame_num = 0;
		  frames_in_sec = 0;
		  time_statis = mstart_time;
		  tot_duration = 0;
		  stat_list_frames.clear();
	      stat_start_time = 0;
		  m_state = 2; // recording
		  is_data_ready = false;
		  is_check_required = false;
		  
	      if( fdump_264 == null ){
	      }
	      if( fdump_mp4 == null ){
	      }
	      if( mpegts != null ){
	    	  mpegts.start();
	      }
	      if(t == null) {
	          t = new Thread(this);
	          t.start();
	      }
	  }

	  @Override
	  public void stop() {
		  Log.d("=>stop");
		  // The stream is closed before the interrupt because run tests the interrupt flag only
		  // between calls to send, and the reads inside fill do not check it.
		  try {
	          is.close();
	      } catch (IOException e) {}
		  t.interrupt();
	      t = null;
	      if( mpegts != null ){
	    	  mpegts.stop();
	      }
		  if( fdump_264 != null ){
			  try{ fdump_264.close(); }catch(IOException e) { Log.e("Couldn't close fdump_264"); }
			  fdump_264 = null;
		  }
		  if( fdump_mp4 != null ){
			  try{ fdump_mp4.close(); }catch(IOException e) { Log.e("Couldn't close fdump_mp4"); }
			  fdump_mp4 = null;
		  }
		  
		  m_state = 0; // stopped
		  Log.d("<=stop");
	  }
	  
	  @Override
	  public void pause() {
		  Log.d("=>pause");
		  m_state = 1; // paused
		  int cnt = 0;
		  while(m_state != 0 && stat_list_frames.size() != 0) {
			  try{Thread.sleep(5);}catch(InterruptedException e){ e.printStackTrace(); }
			  if( 0 == (cnt % 100) ){
				  Log.i("=pause m_state="+m_state+" frames="+stat_list_frames.size());
			  }
			  cnt++;
		  }
		  Log.d("<=pause");
	  }
	  
	  @Override
	  public boolean is_data_ready(){
		  return is_data_ready;
	  }

	  @Override
	  public void run() {
	      long duration = 0, delta = 10000, oldtime = 0;
	      
	      // Skip all atoms preceding mdat atom
	      try {
	          // scratch buffer for the atom name, separate from the packet buffer
	          byte[] buffer = new byte[4];
	          // Reads byte by byte up to an 'm', then tests the next three bytes for "dat"; if the
	          // stream ends first, run returns before sending anything.
	          while (true) {
	              int c;
	              while ((c = is.read()) != 'm') {
	                  if (c < 0) throw new IOException("End of stream");
	              }
	              is.read(buffer,0,3);
	              if (buffer[0] == 'd' && buffer[1] == 'a' && buffer[2] == 't') break;
	          }
	      } catch (IOException e) {
	    	  Log.e("Couldn't skip mp4 header :/");
	    	  return;
	      } 

	      try {
	          while (!Thread.interrupted()) {
		            
	              oldtime = SystemClock.elapsedRealtime();
		          // Marks the start of a batch period when the queue is empty and no period has
		          // been started.
		          if( stat_list_frames.size() == 0 && stat_start_time == 0 ){
		        	  stat_start_time = oldtime;
		          }
		          // Reports elapsed time at most every 500 ms while no valid NAL unit has been
		          // seen yet; after that, send makes the report.
		          if( is_data_ready == false && SystemClock.elapsedRealtime() - time_statis > 500 && m_state == 2 ) {
		        	  time_statis = SystemClock.elapsedRealtime();
		        	  if( media_callback != null ){
		        		  media_callback.OnUpdateDuration(time_statis-mstart_time, false);
		        	  }
		          }
		          
	              // We read a NAL units from the input stream and we send them
	              send();
	              duration = SystemClock.elapsedRealtime() - oldtime;

	              // We measure how long it took to receive NAL units from the phone
	              delta += duration;
	              if( delta > 5000 ){
	            	  delta = 0;
	              }

	              stats.push(duration);
	              // Computes the average duration of a NAL unit
	              delay = stats.average();

	              // While paused, no new frames are queued, so this drains what remains and lets
	              // pause() return.
	              if( m_state == 1 ){
	            	  send_ready_frames();
	              }
	            	  
	          }
	      } catch (IOException e) {} catch (InterruptedException e) {
	    	  e.printStackTrace();
	      }
	      Log.d("H264 packetizer stopped !");

	  }

	  /**
	   * Session start in elapsedRealtime ms, as passed to start.
	   */
	  long mstart_time;
	  long time_start_gc = 0;
	  /**
	   * Timestamp for the next queued frame; in ms until the first NAL unit is handled, then in 90
	   * kHz ticks.
	   */
	  long mpts = 0;
	  int frames_in_sec = 0;
	  long time_statis = 0;
	  long tot_duration = 0;
	  private int frame_num = 0;
	  
	  public static final int MEDIA_TYPE_IMAGE = 1;
	  public static final int MEDIA_TYPE_VIDEO_264 = 2;
	  public static final int MEDIA_TYPE_VIDEO_MP4 = 3;

	  private RandomAccessFile fdump_mp4 = null;
	  private RandomAccessFile fdump_264 = null;
	  /**
	   * Reset by start, so SPS/PPS are sent again once per session.
	   */
	  boolean is_sps_pps_sent = false;

	  MPEG2TSWriter mpegts = null;

	  /** Create a File for saving an image or video */
	  private static File getOutputMediaFile(int type){
	      File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_MOVIES), "androidcamtrans");

	      // Create the storage directory if it does not exist
	      if (! mediaStorageDir.exists()){
	          // A false from mkdirs is still accepted when the directory exists anyway.
	          if (! mediaStorageDir.mkdirs()){
	              if( ! mediaStorageDir.isDirectory() ){
	            	  Log.e("failed to create directory");
	            	  return null;
	              }
	          }
	      }

	      // Create a media file name
	      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	      File mediaFile;
	      if (type == MEDIA_TYPE_IMAGE){
	          mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
	      } else if(type == MEDIA_TYPE_VIDEO_264) {
	          mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + "HRV" + ".264");
	      } else if(type == MEDIA_TYPE_VIDEO_MP4) {
	          mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + "HRV" + ".mp4");
	      } else {
	          return null;
	      }

	      return mediaFile;
	  }  
	  
	  /**
	   * Set once send has accepted its first NAL unit and cleared only by start.
	   */
	  boolean is_data_ready = false;
	  /**
	   * Once a resync has happened this stays true until start, so every later header is checked
	   * and any type other than 1 or 5 starts a new scan.
	   */
	  boolean is_check_required = false;
	  ArrayList<VideoFrame> stat_list_frames = new ArrayList<VideoFrame>();
	  int stat_max_frames_in_list = 30; 
	  long stat_start_time = 0;
	  long stat_start_time0 = 0;
	  /**
	   * Minimum batch period in ms before a full queue is flushed; send sets it to 100 or 2000 on
	   * the first frame.
	   */
	  long stat_buf_limit=1000;
	  
	  private void send_ready_frames() {
		  long now = SystemClock.elapsedRealtime();
		  // Time in ms since the current batch period began.
		  long t_delta = now - stat_start_time;

		  if( t_delta < 0 ){
			  Log.e("send_ready_frames clock reverted t_delta="+t_delta);
			  stat_start_time = now;
			  return;
		  }
		  
		  if( m_state != 0 )
		  if( stat_list_frames.size() > 0 ){
			  // Flushes when paused, or when at least stat_max_frames_in_list frames are queued
			  // and the period is longer than stat_buf_limit. With defaults, 30 frames after 1001
			  // ms qualify, but 30 frames after 900 ms do not.
			  if( m_state == 1 || (stat_list_frames.size() >= stat_max_frames_in_list && t_delta > stat_buf_limit) ){
			      // A zero period (same millisecond) would give every frame a zero duration, so
			      // one second is assumed instead.
			      if (t_delta <= 0) {
			    	  t_delta = 1000L;
			    	  Log.e("v t_delta<=0 ="+t_delta);
			      }
				  int frame_cnt = 0;
				  int frame_size = 0;
				  // Spreads the period evenly over the queued frames in 90 kHz ticks: 1200 ms and
				  // 30 frames give 1200*90/30 = 3600 ticks, 40 ms per frame.
				  long duration = (t_delta * 90) / stat_list_frames.size();
				  int cnt = 0;
				  for(VideoFrame vf: stat_list_frames){
					  cnt++;
					  if (vf == null) {
					      break;
					  }
					  vf.pts = mpts;
					  
					  // With no muxer, the frame goes to the callback with pts converted from
					  // ticks to ms, for example 45000 ticks becomes 500.
					  if(mp4muxHRV == null && mp4muxLRV == null) {
					  vf.framebuf.rewind();
					  
					  vf.pts = vf.pts / 90l;
					  
					  if( media_callback != null ){
						  media_callback.OnMediaFrameVideo(vf);
					  }
					  }
					  
					  // The HRV muxer gets its own copy of the bytes because the same frame object
					  // also goes to the LRV muxer; reading into the copy moves the source
					  // position, hence the rewind at 282.
					  if( mp4muxHRV != null ){
						  VideoFrame vf2 = new VideoFrame(vf);
						  vf2.framebuf = ByteBuffer.allocate(vf.framebuf.limit()); 
						  vf.framebuf.rewind();
						  vf2.framebuf.put(vf.framebuf);
						  // On pause, the last frame of the final batch is flagged so the muxer
						  // can end the file.
						  if( m_state == 1 && cnt == stat_list_frames.size() ){
			            	  vf2.flags |= 2; // last frame
						  }
		            	  mp4muxHRV.putFrame(vf2);
		              }
		              if( mp4muxLRV != null ){
		            	  vf.framebuf.rewind();
		            	  if( m_state == 1 && cnt == stat_list_frames.size() ){
			            	  vf.flags |= 2; // last frame
						  }
		            	  mp4muxLRV.putFrame(vf);
		              } 
					  mpts+=duration;
					  frame_cnt++;
					  frame_size += vf.frame_size;
				  }
				  stat_list_frames.clear();
				  // The next period starts now, so the following batch's durations cover only the
				  // time since this flush.
				  stat_start_time = now;
				  Log.v("stat H264 max_f="+stat_max_frames_in_list+" stat_buf="+stat_buf_limit
						  +" delta send tP="+MediaCapture.get_clip_str2(mpts/90/1000)
						  +" tR="+MediaCapture.get_clip_str2((time_statis-mstart_time)/1000)
						  +" f="+frame_cnt
						  +" sbits="+frame_size*8
						  +" period="+t_delta
						  +" fdur="+duration);
			  }
		  }
	  }
	  
	  /**
	   * Reads one NAL unit, sends it, queues it while recording, then flushes ready frames and
	   * reports progress.
	   */
	  private void send() throws IOException, InterruptedException {
	      int sum = 1, len = 0, type = 0;
	      // Read NAL unit length (4 bytes) after the 12 byte RTP header
	      fill(12, 4);
	      byte startCode[] = new byte[] { 0x00, 0x00, 0x00, 0x01 };
	      // Big-endian decode: bytes 00 00 05 DC give 0x5DC = 1500.
	      naluLength = (buffer[15]&0xff) | ((buffer[14]&0xff)<<8) | ((buffer[13]&0xff)<<16) | ((buffer[12]&0xff)<<24);
	      if (is_data_ready == false || is_check_required == true  ) {
	    	  boolean first_check = false;
	    	  if( is_data_ready == false && is_check_required == false) {
	    		  first_check = true;
	    	  }
	    	  // Saved because the header read next overwrites buffer[12].
	    	  byte b0 = buffer[12];
	    	  byte b1 = buffer[13];

	          // Read NAL unit header (1 byte)
	    	  fill(12, 1);
	          type = buffer[12]&0x1F;
	          
	          // Resynchronize on the next start of a key frame (or inter frame) if the length/header look invalid
	          if( b0 != 0 || (b1 & 0xF0) != 0 || first_check && type != 5 /* key frame */ || ! first_check && type != 5 && type != 1 /* inter frame */ ){
	        	  Log.i("=>send H264 finding H264 startcode");
	        	  // This scans byte by byte for a zero, then reads 4 more bytes as
	        	  // length-low-bytes plus header. The scan stops only when a match is found, the
	        	  // state leaves recording or the stream ends.
	        	  while( m_state == 2 ){
	        		  fill(12, 1);
	        		  if( buffer[12] == 0 ){
	        			  fill(13, 4);
	        			  // A candidate needs a zero top byte, a high nibble of zero in the second
	        			  // byte, and at buffer[16] exactly 0x65 on the first check (type 5 with
	        			  // NRI 3) or any type 5 or 1 header afterwards.
	        			  if( ((buffer[13]&0xF0) == 0 ) &&
	        					  ( first_check == true && buffer[16] == 0x65 ||
	        					    first_check == false && ((buffer[16]&0x1f) == 5 || (buffer[16]&0x1f) == 1)	)
	        					  ){
			        		  naluLength = (buffer[15]&0xff) | ((buffer[14]&0xff)<<8) | ((buffer[13]&0xff)<<16) | ((buffer[12]&0xff)<<24);
			        		  type = buffer[16]&0x1F;
			        		  // Moves the found header to offset 12, where the packet and frame
			        		  // building below expect it.
			        		  buffer[12] = buffer[16];
			        		  is_check_required = true;
			        		  break;
	        			  }
	        		  }
	        	  }
	        	  Log.i("<=send H264 finding H264 startcode. type="+type+" naluLength="+naluLength);
	          	  // The scan ended because recording stopped or paused, so nothing is sent.
	          	  if( m_state != 2 ){
	          		  return;
	          	  }
	          }
	      }
	      is_data_ready = true;

	      // Runs for the first unit after start. The first pts is the prebuffering time: with A/V
	      // sync on, 1500 ms becomes 500 ms and the batch limit becomes 2000 ms. Then *90 gives
	      // 45000 ticks.
	      if( mpts == 0 ){
	    	  long now = SystemClock.elapsedRealtime();
	    	  stat_start_time = now;
	    	  stat_start_time0 = stat_start_time;
	    	  mpts = now - mstart_time; // adjust timing by time of prebuffering
	    	  // Without A/V sync, a zero frame minimum makes send_ready_frames flush whenever more
	    	  // than 100 ms have passed.
	    	  if( mConfigMain != null && mConfigMain.isUseAVSync() == false ){
	    		  stat_buf_limit=100;
	    		  stat_max_frames_in_list = 0;
	    		  Log.w("v avsync off");
	    	  }else
	    	  if( mpts > 1000 ){
	    		  mpts -= 1000;
	    		  stat_buf_limit=2000;
	    	  }
	    	  int canread = is.available();
	    	  int ms_buff = 0;
	    	  Log.w("v delta PTS0="+mpts+" mbitrate="+mbitrate+" ms_buff="+ms_buff+" avail="+canread);
	    	  mpts *= 90;
	      }
	      
	      // On the unchecked path the header byte has not been read yet.
	      if( type == 0 ) {
	    	  fill(12, 1);
	          type=buffer[12]&0x1F;
	      }
	      
	      // send CNF
	      if( is_sps_pps_sent == false ){
	    	  if( mconfig != null ){
    			// SPS and PPS come base64-encoded from the configuration and are given Annex B
    			// start codes before use.
    			byte[] bsps = Base64.decode(mconfig.getB64SPS(), Base64.DEFAULT);
    			byte[] bpps = Base64.decode(mconfig.getB64PPS(), Base64.DEFAULT);

    			if(mp4muxHRV == null && mp4muxLRV == null) {
	    			VideoFrame vf = new VideoFrame();
	    			vf.framebuf = ByteBuffer.allocate(startCode.length + bsps.length + startCode.length + bpps.length);
	    			vf.framebuf.put(startCode);
	    			vf.framebuf.put(bsps);
	    			vf.framebuf.put(startCode);
	    			vf.framebuf.put(bpps);
	    			vf.framebuf.rewind();
	    			vf.flags = 4; // SPS/PPS frame
	    			vf.is_key = true;
	    			vf.frame_size = startCode.length + bsps.length + startCode.length + bpps.length;
	    			vf.frame_num = 0;
	        	    if( media_callback != null ){
	        		    media_callback.OnMediaFrameVideo(vf);
	        	    }
    			}

    			// Each muxer takes SPS and PPS as separate start-code-prefixed buffers.
    			if(mp4muxHRV != null) {
    			ByteBuffer bbSPS = ByteBuffer.allocate(startCode.length + bsps.length);
				bbSPS.put(startCode);
				bbSPS.put(bsps);
    			mp4muxHRV.putSPS(bbSPS);
				ByteBuffer bbPPS = ByteBuffer.allocate(startCode.length + bpps.length);
				bbPPS.put(startCode);
				bbPPS.put(bpps);
    			mp4muxHRV.putPPS(bbPPS);
    			}
    			if(mp4muxLRV != null) {
        			ByteBuffer bbSPS = ByteBuffer.allocate(startCode.length + bsps.length);
    				bbSPS.put(startCode);
    				bbSPS.put(bsps);
        			mp4muxLRV.putSPS(bbSPS);
    				ByteBuffer bbPPS = ByteBuffer.allocate(startCode.length + bpps.length);
    				bbPPS.put(startCode);
    				bbPPS.put(bpps);
        			mp4muxLRV.putPPS(bbPPS);
    			}
	    		  
				  is_sps_pps_sent = true;
	    		  Log.w("v first ms="+(SystemClock.elapsedRealtime()-mstart_time));
	    	  }
	      }
	      
	      ts += delay;
	      // ts is in ms; *90 gives the 90 kHz RTP clock.
	      socket.updateTimestamp(ts*90);
          // Lengths above 0x200000 (2 MiB) or not positive are treated as a closing or broken
          // stream: nothing is sent and the thread sleeps 100 ms.
          if( naluLength <= 0 || naluLength > 0x200000 ) {
        	  Log.v("=send. invalid packet. it's possible closing. type="+type+" naluLength="+naluLength);
        	  // wait to terminate states or restart receiving
        	  Thread.sleep(100);
        	  return;
          }

		  // Rebuilds the NAL unit in Annex B form (start code plus header and payload) for the
		  // queued frame while the RTP packets are sent.
		  ByteBuffer bbFrame = ByteBuffer.allocate(startCode.length + naluLength);
		  bbFrame.put(startCode);
		  bbFrame.put(buffer, 12, 1);
          // Small NALU: sent in a single RTP packet
          if (naluLength <= MAXPACKETSIZE-12-2) {
            	  // The header byte is already at offset 12, so naluLength-1 more bytes are read
            	  // after it.
            	  len = fill(12+1, naluLength-1);
            	  bbFrame.put(buffer, 12+1, naluLength-1);
            	  bbFrame.rewind();
			
		    // Packets are still sent while paused, but frames are queued only while recording.
		    if (m_state == 2) {	
				VideoFrame vf = new VideoFrame();
				vf.framebuf = bbFrame;
				// Every type except 1 counts as key, including a type 5 IDR.
				vf.is_key = type != 1;
				vf.frame_size = startCode.length + naluLength;
				vf.frame_num = frame_num;
				frame_num++;
				stat_list_frames.add(vf);
			}
            // Called before the only packet of this unit, just as the FU-A path calls it before
            // the last fragment.
            socket.markNextPacket();
            super.send(naluLength+12);
            } else { 
              // Large NALU: fragmented with FU-A
              // Set FU-A header
              buffer[12+1] = (byte) (buffer[12] & 0x1F);  // FU header type
              buffer[12+1] += 0x80; // Start bit
              // Set FU-A indicator
              buffer[12] = (byte) ((buffer[12] & 0x60) & 0xFF); // FU indicator NRI
              buffer[12] += 28; // set type FU-A =28
	    	
              // Read chunk of fragmented NALu and send them
              while (sum < naluLength) {
            	if( naluLength-sum > MAXPACKETSIZE-12-2 ){
            		len = MAXPACKETSIZE-12-2;    
            	}else{
            		len = naluLength-sum;
            	}
                    
                len = fill(12+2,len);
                if(len < 0) {return;}
                sum += len;
                if (sum >= naluLength) {
                  // Sets the end bit on the last fragment, for example 0x05 becomes 0x45.
                  buffer[12+1] += 0x40; // End bit
                  socket.markNextPacket();
                }
                bbFrame.put(buffer, 12+2, len);
                super.send(len+12+2);
                // Switch start bit
                buffer[12+1] = (byte) (buffer[12+1] & 0x7F);
              }
			if(m_state == 2 ) {
              bbFrame.rewind();
				VideoFrame vf = new VideoFrame();
				vf.framebuf = bbFrame;
              vf.is_key = type != 1;
				vf.frame_size = startCode.length + naluLength;
				vf.frame_num = frame_num;
				frame_num++;
				stat_list_frames.add(vf);
			  }
          }	

          // Called after every unit so a full batch is flushed promptly.
          send_ready_frames();
          
          if( time_start_gc == 0 ){
        	  time_start_gc = SystemClock.elapsedRealtime();
          }
          else{
        	  long t_cur = SystemClock.elapsedRealtime();
        	  // FORCE gc EACH 30 sec
        	  if( t_cur - time_start_gc > 30000 ){
        		  System.gc();
        		  time_start_gc = t_cur;
        		  Log.v("=== FORCE GC!!! ====");
        	  }
          }

          frames_in_sec++;
          // Progress is reported to the callback at most every 500 ms while recording.
          if( SystemClock.elapsedRealtime() - time_statis > 500 && m_state == 2 ) {
        	  // send indicator every half sec
        	  time_statis = SystemClock.elapsedRealtime();
        	  frames_in_sec = 0;
              if( media_callback != null ){
            	  media_callback.OnUpdateDuration(time_statis-mstart_time, false);
              }
          }
	  }

	  /**
	   * This reads exactly length bytes into buffer at offset and throws at end of stream,
	   * so on return the value always equals length.
	   */
	  private int fill(int offset, int length) throws IOException {
	      int sum = 0, len;
	      
	      while (sum < length) {
	          // read may return fewer bytes than asked, so the loop continues from offset+sum
	          // until length bytes are in place.
	          len = is.read(buffer, offset+sum, length-sum);
	          if (len < 0) {
	              throw new IOException("End of stream");
	          }
	          
	          sum += len;
	      }
	      return sum;
	  }

	}
