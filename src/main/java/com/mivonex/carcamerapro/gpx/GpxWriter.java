/*
 * Writes a list of Location objects as a single-segment GPX track. Both write methods open a
 * FileWriter and pass it to writeTrack, which emits the header and escaped track name, then the
 * points in batches, then the closing tags, and closes the writer; I/O errors are logged, not
 * thrown.
 */
package com.mivonex.carcamerapro.gpx;

import android.location.Location;

import com.mivonex.carcamerapro.util.ErrorLogger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class GpxWriter {

	public static void write(File file, String trackName, List<Location> locations) {
		FileWriter writer;
		try {
			// false overwrites any existing file; only opening the file can reach the catch below,
			// since writeTrack logs its own write errors.
			writer = new FileWriter(file, false);
			writeTrack(writer, trackName, locations);
		} catch(IOException e) {
			ErrorLogger.logException(e);
		}
	}

	public static void write(FileDescriptor fileDescriptor, String trackName, List<Location>
			locations) {
		FileWriter writer = new FileWriter(fileDescriptor);
		writeTrack(writer, trackName, locations);
	}

	private static void writeTrack(FileWriter writer, String trackName, List<Location> locations) {
		String line = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?><gpx " +
				"xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"MapSource 6.15.5\" " +
				"version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
				" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 " +
				"http://www.topografix.com/GPX/1/1/gpx.xsd\"><trk>\n";
		writeLine(writer, line);
		// A null name becomes the text null through string concatenation.
		line = "<name>" + escapeXml(trackName) + "</name><trkseg>\n";
		writeLine(writer, line);

		int bulkCount = 0;
		int leftLocations = locations.size();
		StringBuilder lineBuilder = new StringBuilder();

		for(Location l : locations) {
			bulkCount++;
			leftLocations--;

			lineBuilder = lineBuilder
					.append("<trkpt lat=\"").append(l.getLatitude()).append("\"")
					.append(" lon=\"").append(l.getLongitude()).append("\"")
					.append(" speed=\"").append(l.getSpeed()).append("\"")
					.append(" course=\"").append(l.getBearing()).append("\"")
					.append(" ele=\"").append(l.getAltitude()).append("\"")
					.append(" acc=\"").append(l.getAccuracy()).append("\">")
					.append("<time>").append(GpxDateFormats.gpxTimestampFormat.format(new Date(l
					.getTime())))
					.append("</time></trkpt>\n");

			// Flushes every 30 points and once more for the last partial batch; 65 points are
			// appended as 30, 30 and 5. An empty list writes no points, only the header and
			// footer.
			if(bulkCount == 30 || leftLocations <= 0) {
				writeLine(writer, lineBuilder.toString());
				bulkCount = 0;
				lineBuilder = new StringBuilder();
			}
		}

		line = "</trkseg></trk></gpx>";
		try {
			writer.append(line);
		} catch(IOException e) {
			ErrorLogger.logException(e);
		}
		try {
			writer.close();
		} catch(IOException e) {
			ErrorLogger.logException(e);
		}


	}

	// Escapes characters that would break the XML markup
	private static String escapeXml(String text) {
		// Only the track name passes through here; quotes are left alone because the name is
		// element text, not an attribute value.
		if (text == null)
			return null;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void writeLine(FileWriter writer, String s) {
		try {
			writer.append(s);
		} catch(IOException e) {
			ErrorLogger.logException(e);
		}
	}

}
