/*
 * Converts a WGS-84 latitude and longitude into the shifted GCJ-02 coordinates, and, by way of
 * that result, into BD-09. Both methods take and return {lat, lng}, and bdMars always runs
 * transform2Mars first. Only static math is used, so it holds no state.
 */
package com.mivenex.Utils;

/** WGS-84 to the map apps' coordinates: GCJ-02 (transform2Mars) and BD-09 (bdMars). */
public class MapUtils {
	/**
	 * A is the ellipsoid's semi-major axis in metres and EE its squared eccentricity, used below
	 * for the radii of curvature. X_PI is pi scaled by 3000/180 for the BD-09 step.
	 */
	static final double A = 6378245.0, EE = 0.00669342162296594323, X_PI = Math.PI * 3000.0 / 180.0;

	public static double[] transform2Mars(double lat, double lng) {
		// Points outside this longitude/latitude box come back unchanged. For example, lng 2.35
		// fails lng < 72.004.
		if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) return new double[]{lat, lng};
		// The shift polynomials are taken about the point lng 105, lat 35.
		double x = lng - 105.0, y = lat - 35.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
				+ (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
				+ (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
				+ (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		double radLat = lat / 180.0 * Math.PI;
		double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
		double sqrtMagic = Math.sqrt(magic);
		// Turns the offsets into degrees as offset * 180 / (R * pi): R is the meridian radius of
		// curvature for latitude and the parallel's radius for longitude.
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[]{lat + dLat, lng + dLng};
	}

	public static double[] bdMars(double lat, double lng) {
		double[] g = transform2Mars(lat, lng);
		// x is the GCJ-02 longitude and y its latitude.
		double x = g[1], y = g[0];
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
		// Converts back from polar form and adds fixed offsets of 0.006 to latitude and 0.0065 to
		// longitude.
		return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
	}
}
