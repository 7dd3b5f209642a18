/*
 * Loads track points from a GPX file into Location objects. read opens the file and hands the
 * reader to parse, which walks the XML with a pull parser and builds one Location per trkpt
 * element; errors are logged rather than thrown.
 */
package com.mivonex.carcamerapro.gpx;

import android.location.Location;

import com.mivonex.carcamerapro.util.ErrorLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GpxReader {

	public static List<Location> read(File gpxFile) {

		List<Location> locations = new ArrayList<>();

		FileReader reader;
		try {
			reader = new FileReader(gpxFile);
		} catch(FileNotFoundException e) {
			ErrorLogger.logException(e);
			// A missing file gives an empty list, not an exception.
			return locations;
		}

		// A close failure is only logged; the parsed points are still returned.
		List<Location> parsed = parse(reader);
		try {
			reader.close();
		} catch(IOException e) {
			ErrorLogger.logException(e);
		}
		return parsed;
	}

	private static List<Location> parse(FileReader reader) {
		List<Location> locations = new ArrayList<>();
		XmlPullParser parser;
		Date gpxDate;

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			parser = factory.newPullParser();
			parser.setInput(reader);
			int eventType = parser.getEventType();
			double lat;
			double lon;
			float speed;
			float bearing;
			double alt;
			float accuracy;

			while(eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG) {
					// lat and lon are required; a missing one throws, which ends parsing with the
					// points read so far.
					if(parser.getName().equals("trkpt")) {
						lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
						lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));

						String speedStr = parser.getAttributeValue(null, "speed");
						// Absent optional attributes get fallbacks: speed 0, and course, elevation
						// and accuracy -1.
						speed = speedStr == null ? 0f : Float.parseFloat(speedStr);

						String bearingStr = parser.getAttributeValue(null, "course");
						bearing = bearingStr == null ? -1f : Float.parseFloat(bearingStr);

						String altStr = parser.getAttributeValue(null, "ele");
						alt = altStr == null ? -1d : Double.parseDouble(altStr);

						String accStr = parser.getAttributeValue(null, "acc");
						accuracy = accStr == null ? -1f : Float.parseFloat(accStr);

						// Assumes <time> is the very next event after <trkpt>, with no whitespace
						// between, as GpxWriter writes it.
						eventType = parser.next(); //start tag of <time>
						gpxDate = GpxDateFormats.gpxTimestampFormat.parse(parser.nextText());

						Location l = new Location("gpx_reader");
						l.setLatitude(lat);
						l.setLongitude(lon);
						l.setSpeed(speed);
						l.setBearing(bearing);
						l.setAltitude(alt);
						l.setAccuracy(accuracy);
						l.setTime(gpxDate.getTime());
						locations.add(l);
					}
				}
				eventType = parser.next();
			}

		} catch(Exception e) {
			// Any failure stops the loop, so the list holds every point before the bad one.
			ErrorLogger.logException(e);
		}

		return locations;
	}
}
