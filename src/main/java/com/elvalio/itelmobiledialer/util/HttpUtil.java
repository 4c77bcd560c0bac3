/*
 * Blocking GET helper: reads the reply as UTF-8 line by line and disconnects in every case.
 */
package com.elvalio.itelmobiledialer.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

	/**
	 * Returns the body of a GET on url, or null when the request fails.
	 */
	public static String getResponse(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder response = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					// Each line gets a '\n', so CRLF endings become LF and the result ends with a
					// newline even when the body did not.
					response.append(line).append('\n');
				}
				reader.close();
				return response.toString();
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
