/*
 * Shared UTC date formatters for GPX timestamps and file names, fixed to Locale.US so digits stay
 * ASCII.
 */
package com.mivonex.carcamerapro.gpx;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class GpxDateFormats {
	static final DateFormat gpxTimestampFormat;

	public static final DateFormat fileNameFormat;

	private static final Locale locale = Locale.US;

	static {
		gpxTimestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", locale);
		gpxTimestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Yields 15 characters: eight date digits, an underscore and six time digits.
		fileNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", locale);
		fileNameFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
}
