/*
 * Stand-in for the AAC streaming library's PlayerCallback, which no registry here serves: the
 * calls that MultiPlayer makes to its caller, as RadioPlayerFragment implements them.
 */
package com.spoledge.aacdecoder;

import android.media.AudioTrack;

public interface PlayerCallback {

	void playerStarted();

	void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

	void playerStopped(int perf);

	void playerException(Throwable t);

	void playerMetadata(String key, String value);

	void playerAudioTrackCreated(AudioTrack audioTrack);
}
