package au.cymemex.jjmpeg.mediaplayer;

import au.cymemex.jjmpeg.AVFrame;

/** Represents a single video frame.
 */
public abstract class VideoFrame extends MediaFrame {
	/**
	 * getPTS returns this value, so it sets this frame's order among other MediaFrames.
	 */
	long pts; // presentation timestamp

	@Override
	long getPTS() {
		return pts;
	}

	@Override
	public void dispose() {
		// nothing to do for base class
	}

	/** Set the frame to be displayed */
	public abstract void setFrame(AVFrame avFrame);

	/** Get the frame in original format */
	public abstract AVFrame getFrame();

}
