/*
 * URL shortener of the stand-in server (http://www.cycle-net.example/cgi-bin/shortit.pl?url=...):
 * answers with the short URL as plain text, the way CycleShortURLSharingEmailProvider takes the
 * answer as the link to mail. The code is computed from the long URL (base 36 of the first bytes of
 * its SHA-1), so the same URL gives the same short URL; following /s/<code> redirects back to it.
 */
package com.ixvatro.standin;

import com.ixvatro.standin.StandInServer.Answer;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class StandInShortener implements StandInServer.Route {

	private final Map<String, String> longUrls = new ConcurrentHashMap<>();

	@Override
	public Answer answer(String host, String path, Map<String, String> q, byte[] body) throws UnsupportedEncodingException {
		if (path.equals("/cgi-bin/shortit.pl")) {
			String url = longUrl(q);
			if (url == null || !url.matches("(?i)https?://.+"))
				return new Answer(400, "text/plain", "no url".getBytes(StandardCharsets.UTF_8));
			String code = code(url);
			longUrls.put(code, url);
			return Answer.text("text/plain", "http://" + host + "/s/" + code);
		}
		if (path.startsWith("/s/")) {
			String url = longUrls.get(path.substring(3));
			return url == null ? null : new Answer(301, "text/plain", url.getBytes(StandardCharsets.UTF_8));
		}
		return null;
	}

	/**
	 * The url parameter; the app appends the trip URL unencoded, so its own parameters arrive as
	 * further parameters of the request and are joined back in their order.
	 */
	private static String longUrl(Map<String, String> q) throws UnsupportedEncodingException {
		StringBuilder sb = null;
		for (Map.Entry<String, String> e : q.entrySet()) {
			if (sb != null)
				sb.append('&').append(URLEncoder.encode(e.getKey(), "ISO-8859-1")).append('=')
						.append(URLEncoder.encode(e.getValue(), "ISO-8859-1"));
			else if (e.getKey().equals("url"))
				sb = new StringBuilder(e.getValue());
		}
		return sb == null ? null : sb.toString();
	}

	private static String code(String url) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
			return new BigInteger(1, Arrays.copyOf(hash, 6)).toString(36);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
