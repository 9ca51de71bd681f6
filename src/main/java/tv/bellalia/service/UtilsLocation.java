/*
 * Stamps a Location into an image file's EXIF GPS tags. Latitude and longitude are written as
 * absolute degrees/minutes/seconds rationals, and their hemispheres go in the reference tags.
 */
package tv.bellalia.service;

import android.location.Location;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public class UtilsLocation {


	public static void loc2Exif(String file_path, Location loc) {
		try {
			ExifInterface exif = new ExifInterface(file_path);
            Log.d("gps writing", file_path + " || " + loc);
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dec2DMS(loc.getLatitude()));
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dec2DMS(loc.getLongitude()));
			// The test is strictly greater than zero, so latitude 0 is written as S and longitude
			// 0 as W.
			if( loc.getLatitude() > 0){
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
			}else{
				exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
			}
			if( loc.getLongitude() > 0){
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
			}else{
				exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
			}
			// Nothing reaches the file until saveAttributes; an IOException here or from opening
			// the file is only logged.
			exif.saveAttributes();
		} catch (IOException e) {
            Log.d("gps writing", "error " + e.getMessage());

		}
	}

	/*
	 * Converts decimal degrees into the EXIF degrees/minutes/seconds rational format.
	 */
	public static String dec2DMS(double coord) {
		// The sign is dropped because loc2Exif carries the hemisphere in the ref tags.
		coord = coord > 0 ? coord : -coord;
		String sOut = Integer.toString((int) coord) + "/1,";
		coord = (coord % 1) * 60.0;
		sOut = sOut + Integer.toString((int) coord) + "/1,";
		// Seconds are scaled by 60000 to keep three decimals over a denominator of 1000. For
		// example, 10.5 gives 10/1, then 0.5 × 60 = 30 gives 30/1, then 0 × 60000 = 0 gives
		// 0/1000, producing 10/1,30/1,0/1000. Each part is truncated, not rounded.
		coord = (coord % 1) * 60000.0;
		sOut = sOut + Integer.toString((int) coord) + "/1000";
		return sOut;
	}


}
