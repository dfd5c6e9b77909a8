/*
 * Static, assignable settings. The tests start StationServer on StreamURL's port and swap
 * StreamURL for one test, so WebURL and LastFmApi are served on that same port too.
 */
package com.calteto.tkbonanza.Infromacion;

/**
 * The app's settings. These point at the stand-in server in stubs/ on this machine; a station's
 * own build puts its stream, page, Last.fm key and API root here. Not final, so that the fragments
 * read them when they run rather than a copy made when they compile.
 */
public class datos {
	public static String StreamURL = "http://localhost:8642/stream";
	public static String WebURL = "http://localhost:8642/web/index.html";
	public static String LastFm = "stand-in-api-key";
	public static String LastFmApi = "http://localhost:8642/2.0/";
}
