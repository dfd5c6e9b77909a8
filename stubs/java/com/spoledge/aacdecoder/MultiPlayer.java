/*
 * Stand-in for the AAC streaming library's MultiPlayer, which no registry here serves. Reading the
 * stream and its ICY metadata is done for real. Decoding and audio output, a renderer and a
 * device, are not: the audio bytes are counted against the stream's bitrate and dropped, so no
 * AudioTrack is created and perf, the decoder's share of the time, is always 0.
 */
package com.spoledge.aacdecoder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiPlayer {
	private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

	private final PlayerCallback playerCallback;
	private final int audioBufferCapacityMs;
	private volatile boolean stopped;
	private volatile URLConnection connection;

	/** decodeBufferCapacityMs sizes the decoder's buffer, and there is no decoder here. */
	public MultiPlayer(PlayerCallback playerCallback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
		this.playerCallback = playerCallback;
		this.audioBufferCapacityMs = audioBufferCapacityMs;
	}

	public void playAsync(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				play(url);
			}
		}, "MultiPlayer").start();
	}

	/** Ends the reading; the player's thread then calls playerStopped. */
	public void stop() {
		stopped = true;
		if (connection instanceof HttpURLConnection) {
			((HttpURLConnection) connection).disconnect();
		}
	}

	private void play(String url) {
		InputStream in;
		try {
			connection = new URL(url).openConnection();
			connection.setRequestProperty("Icy-MetaData", "1");
			in = connection.getInputStream();
		} catch (IOException e) {
			playerCallback.playerException(e);
			return;
		}
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			String name = header.getKey() == null ? "" : header.getKey().toLowerCase(Locale.ROOT);
			if (name.startsWith("icy-")) {
				playerCallback.playerMetadata(name, header.getValue().get(0));
			}
		}
		int metaint = connection.getHeaderFieldInt("icy-metaint", 0);
		// The library's player paces itself by decoding into an AudioTrack, but this stub's pace
		// comes from icy-br alone, 128 kbit/s when the header is absent. The server's 32 kbit/s,
		// for example, gives 4000 bytes a second.
		long bytesPerSecond = connection.getHeaderFieldInt("icy-br", 128) * 1000L / 8;
		playerCallback.playerStarted();

		byte[] audio = new byte[4096];
		long received = 0;
		long playingSince = 0;
		int untilMetadata = metaint;
		try {
			while (!stopped) {
				int n = in.read(audio, 0, metaint > 0 ? Math.min(audio.length, untilMetadata) : audio.length);
				if (n < 0) {
					break;
				}
				received += n;
				if (metaint > 0 && (untilMetadata -= n) == 0) {
					readMetadata(in);
					untilMetadata = metaint;
				}
				long now = System.currentTimeMillis();
				long bufferedMs = received * 1000 / bytesPerSecond - (playingSince == 0 ? 0 : now - playingSince);
				if (playingSince == 0 && bufferedMs >= audioBufferCapacityMs) {
					playingSince = now;
				}
				playerCallback.playerPCMFeedBuffer(playingSince != 0, (int) Math.max(0, bufferedMs), audioBufferCapacityMs);
			}
		} catch (IOException e) {
			if (!stopped) {
				playerCallback.playerException(e);
				return;
			}
		} finally {
			stop();
		}
		playerCallback.playerStopped(0);
	}

	/** A metadata block: one length byte times 16, then text such as StreamTitle='...'; */
	private void readMetadata(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] block = new byte[data.readUnsignedByte() * 16];
		data.readFully(block);
		Matcher title = STREAM_TITLE.matcher(new String(block, StandardCharsets.UTF_8));
		if (title.find()) {
			playerCallback.playerMetadata("StreamTitle", title.group(1));
		}
	}
}
