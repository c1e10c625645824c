/*
 * Wraps a native codec handle, picking a 32- or 64-bit native binding from the pointer's Java
 * type; encoder lookup by id is delegated.
 */
package au.cymemex.jjmpeg;

import android.util.Log;

public class AVCodec extends AVCodecAbstract {
	AVCodec(int pointer) {
		Log.v("AVCodec", "=>setNative=" + pointer);
		setNative(new AVCodecNative32(this, pointer));
	}

	AVCodec(long pointer) {
		setNative(new AVCodecNative64(this, pointer));
	}

	static public AVCodec findEncoder(int id) {
		return AVCodecNativeAbstract.find_encoder(id);
	}
}
