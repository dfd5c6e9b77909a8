/*
 * Builds a track.getInfo query on the settings' API root, reads the JSON answer and downloads the
 * largest listed image that has a URL. Every failure comes back as an exception, never as a null
 * bitmap.
 */
package com.calteto.tkbonanza;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calteto.tkbonanza.Infromacion.datos;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Finds a track's album cover through Last.fm's track.getInfo, at the API root in datos.
 */
public class LastFMCover {

	/**
	 * Throws when Last.fm answers with an error, lists no image, or the image does not decode.
	 */
	public static Bitmap getCoverImageFromTrack(String apiKey, String artist, String track) throws IOException, JSONException {
		// Each value is URL-encoded as UTF-8, so spaces become '+' and an '&' in an artist name
		// cannot split the query.
		URL url = new URL(datos.LastFmApi + "?method=track.getInfo&api_key=" + URLEncoder.encode(apiKey, "UTF-8")
				+ "&artist=" + URLEncoder.encode(artist, "UTF-8") + "&track=" + URLEncoder.encode(track, "UTF-8") + "&format=json");
		JSONObject answer;
		try (InputStream in = url.openStream()) {
			// The \A delimiter makes next() return the whole body as one token; an empty body
			// makes it throw NoSuchElementException instead.
			answer = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
		if (answer.has("error")) {
			throw new IOException("Last.fm error " + answer.getInt("error") + ": " + answer.optString("message"));
		}
		// Last.fm lists the images from the smallest to the largest.
		JSONArray images = answer.getJSONObject("track").getJSONObject("album").getJSONArray("image");
		// Walks from the last entry, so with four sizes index 3 is tried first. Only the first
		// non-empty URL is fetched, and a smaller one is not tried if it fails to decode.
		for (int i = images.length() - 1; i >= 0; i--) {
			String image = images.getJSONObject(i).optString("#text");
			if (!image.isEmpty()) {
				try (InputStream in = new URL(image).openStream()) {
					Bitmap cover = BitmapFactory.decodeStream(in);
					if (cover != null) {
						return cover;
					}
				}
				throw new IOException("Cover does not decode: " + image);
			}
		}
		throw new IOException("No cover for " + artist + " - " + track);
	}
}
