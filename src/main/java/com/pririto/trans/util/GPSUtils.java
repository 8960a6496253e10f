/*
 * Converts between decimal coordinates and the rational degree/minute/second strings that EXIF
 * stores, and reads a signed latitude and longitude from an ExifInterface. gpsInfoConvert turns a
 * decimal value into "D/1,M/1,S/1" after dropping its sign and any fractional seconds, so the
 * caller must write the hemisphere reference tag separately. getGPS parses both coordinates with
 * convertToDegree and then applies the sign from the N/E reference tags.
 */
package com.pririto.trans.util;

import android.location.Location;
import android.media.ExifInterface;

public class GPSUtils {
	public static String gpsInfoConvert(double gpsInfo)
	{
	    //convert to degrees:minutes:seconds format
		String tmp = Location.convert(Math.abs(gpsInfo), Location.FORMAT_SECONDS);

	    String[] splits = tmp.split(":");
	    // The split on a literal dot drops the fractional seconds, so "12.345" becomes "12" and
	    // every part is written over a denominator of 1.
	    String[] secnds = (splits[2]).split("\\.");
	    String seconds;
	    if(secnds.length==0)
	    {
	        seconds = splits[2];
	    }
	    else
	    {
	        seconds = secnds[0];
	    }

	    return splits[0] + "/1," + splits[1] + "/1," + seconds + "/1";
	}
	
	public static Double convertToDegree(String stringDMS){
        Float result = null;
        // Expects three num/den rationals, e.g. "37/1,30/1,1800/100" gives 37 + 30/60 + 18/3600 =
        // 37.505.
        String[] DMS = stringDMS.split(",", 3);

	        String[] stringD = DMS[0].split("/", 2);
	        String[] stringM = DMS[1].split("/", 2);
	        String[] stringS = DMS[2].split("/", 2);
	        Double degrD=Double.valueOf(stringD[0]);
	        Double degrDD=Double.valueOf(stringD[1]);
	        Double degrM=Double.valueOf(stringM[0]);
	        Double degrMD=Double.valueOf(stringM[1]);
	        Double degrS=Double.valueOf(stringS[0]);
	        Double degrSD=Double.valueOf(stringS[1]);
	        Double degD=degrD/degrDD;
	        Double degM=(degrM/degrMD)/60.0;
	        Double degS=(degrS/degrSD)/3600.0;
	        Double degEnd=(degD+degM+degS);

	        // Narrowing to float limits the result to about seven significant digits before it is
	        // widened back.
	        result = (float) (degEnd.doubleValue());


        return Double.valueOf(result);
    }
	
	public static GPS getGPS(final ExifInterface exif) {
		// Returns null when any of the four tags is missing; a malformed rational or a zero
		// denominator ends in the catch and also yields null.
		if (exif == null) return null;
		try {

			String longitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			String latitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			String longitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
			String latitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
			if (latitude != null && latitudeRef != null && longitude!= null && longitudeRef != null)
			{
				GPS gps = new GPS();
				if(latitudeRef.equals("N"))
				{
					gps.latitude=convertToDegree(latitude);
				}
				else
				{
					// Any reference other than "N" is treated as south and negated, and the same
					// holds for "E" on longitude.
					gps.latitude=0-convertToDegree(latitude);
				}
				
				if(longitudeRef.equals("E"))
				{
					gps.longitude=convertToDegree(longitude);
				}
				else
				{
					gps.longitude=0-convertToDegree(longitude);
				}
				return gps;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public static class GPS {
		public double latitude;
		public double longitude;
	}
	
}
