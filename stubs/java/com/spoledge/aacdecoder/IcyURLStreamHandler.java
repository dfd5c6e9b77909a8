/*
 * Stand-in for the AAC streaming library's IcyURLStreamHandler, which no registry here serves:
 * opens icy:// addresses as http ones (the stand-in station server answers in HTTP).
 */
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class IcyURLStreamHandler extends URLStreamHandler {

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		return new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
	}
}
