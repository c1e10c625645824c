package au.cymemex.jjmpeg.mediaplayer;

/** Allows both VideoFrame and AudioFrame to be sorted together
 */
public abstract class MediaFrame implements Comparable<MediaFrame> {
	/** Get pts to compare against this frame with */
	abstract long getPTS();
	abstract void dispose();
	abstract void enqueue() throws InterruptedException;
	abstract void recycle();
	
	/**
	 * Earlier pts sorts first, and frames with equal pts compare as equal.
	 */
	public int compareTo(MediaFrame that) {
		return Long.compare(this.getPTS(), that.getPTS());
	}
}
