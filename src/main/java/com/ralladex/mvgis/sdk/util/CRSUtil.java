/*
 * Converts planar and geographic coordinates between Korean map systems, using proj4j projections
 * plus a Bessel-to-WGS84 datum transform built from fixed constants. Every coordinate system and
 * the transform are created once as static fields and shared by all methods. Conversions between
 * GRS80 systems pass through lon/lat in degrees: one inverse projection, then one forward
 * projection. Bessel-based conversions add a datum step: besselToWgs84Transform shifts between
 * Bessel and WGS84 lon/lat, and the WGS84 values are then used directly with the GRS80
 * projections. Results come back as JTS Coordinates, with x as easting or longitude and y as
 * northing or latitude.
 */
package com.ralladex.mvgis.sdk.util;

import android.util.Log;

import com.ralladex.mvgis.sdk.util.crs.Ellip2Ellipsoid;
import com.ralladex.mvgis.sdk.util.crs.Ellipsoid;
import com.ralladex.mvgis.sdk.util.crs.Parameters7;
import com.ralladex.mvgis.sdk.util.crs.Values3;
import com.vividsolutions.jts.geom.Coordinate;

import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.CoordinateReferenceSystem;
import org.osgeo.proj4j.ProjCoordinate;
import org.osgeo.proj4j.proj.Projection;

public class CRSUtil {
	private static CRSFactory crsFactory = new CRSFactory(); 
	
	private static CoordinateReferenceSystem utmK 		= crsFactory.createFromName("EPSG:5179");		//	UTM-K(GRS80)
	private static CoordinateReferenceSystem wcsCenter 	= crsFactory.createFromName("EPSG:5186");		//	중부원점(GRS80)
	private static CoordinateReferenceSystem wcsEast 	= crsFactory.createFromName("EPSG:5187");		//	동부원점(GRS80)
	private static CoordinateReferenceSystem wcsWest 	= crsFactory.createFromName("EPSG:5185");		//	서부원점(GRS80)
	private static CoordinateReferenceSystem grs80 		= crsFactory.createFromName("EPSG:4737");		//	경위도 좌표계 (GRS80)

	private static CoordinateReferenceSystem kcsCenter 	= crsFactory.createFromName("EPSG:5174");		//	중부원점(Bessel)
	private static CoordinateReferenceSystem kcsEast 	= crsFactory.createFromName("EPSG:5176");		//	동부원점(Bessel)	
	private static CoordinateReferenceSystem kcsWest 	= crsFactory.createFromName("EPSG:5173");		//	서부원점(Bessel)
	
	
	/**
	 * Two ellipsoids defined by the values shown; they are used only to build
	 * besselToWgs84Transform.
	 */
	private static Ellipsoid bessel1841 = new Ellipsoid(6377397.155, 0.0033427731799399794);
	private static Ellipsoid wgs1984 = new Ellipsoid(6378137, 0.0033528106647474807201268610051197);
	
	/**
	 * Seven fixed values handed to the datum transform; changing any of them shifts every
	 * Bessel-based result.
	 */
	private static Parameters7 params = new Parameters7(
			-115.800,
			 474.990,
			 674.110,
			   -1.160,
			    2.310,
				1.630,
				6.430
	);
	
	/**
	 * One transform serves both directions: transfom goes from Bessel to WGS84, and
	 * reverseTransform goes from WGS84 to Bessel.
	 */
	private static Ellip2Ellipsoid besselToWgs84Transform = new Ellip2Ellipsoid(bessel1841, wgs1984, params);
	
	
	/**
	 * The private constructor means no instances exist outside this class; everything is reached
	 * through the static methods.
	 */
	private CRSUtil() {
	}

	/**
	 * Undoes only the central-zone projection, giving lon/lat in degrees with no datum shift; x is
	 * longitude and y is latitude.
	 */
	public static Coordinate wcsToLonLat(Coordinate wcsCoord) {
		Projection proj = wcsCenter.getProjection();
		ProjCoordinate projCoord = new ProjCoordinate(wcsCoord.x, wcsCoord.y);
		ProjCoordinate lonlatCoord = new ProjCoordinate();
		proj.inverseProject(projCoord, lonlatCoord);
		return new Coordinate(lonlatCoord.x, lonlatCoord.y);
	}
	
	/**
	 * Inverse of wcsToLonLat. No datum step is applied, so the lon/lat is projected exactly as
	 * given.
	 */
	public static Coordinate lonLatToWcs(double lon, double lat) {
		Projection proj = wcsCenter.getProjection();
		ProjCoordinate projCoord = new ProjCoordinate(lon, lat);
		ProjCoordinate wcsCoord = new ProjCoordinate();
		proj.project(projCoord, wcsCoord);
		return new Coordinate(wcsCoord.x, wcsCoord.y);
	}
	
	/**
	 * Goes through lon/lat in degrees. Both systems are GRS80, so only the two projections are
	 * applied, with no datum shift.
	 */
	public static Coordinate utmKToWcs(double utmKX, double utmKY) {
		Projection proj = utmK.getProjection();
		ProjCoordinate toCoord = new ProjCoordinate(utmKX, utmKY);
		ProjCoordinate lnglat = new ProjCoordinate();
		proj.inverseProject(toCoord, lnglat);
		
		// Logs the intermediate lon/lat under the tag UTMK on every call.
		Log.d("UTMK", lnglat.x + " " + lnglat.y);
		ProjCoordinate wcs = new ProjCoordinate();
		// proj is reused for the forward step, and lnglat from the inverse step is fed in
		// unchanged.
		proj = wcsCenter.getProjection();
		proj.project(lnglat, wcs);
		
		return new Coordinate(wcs.x, wcs.y);
	}
	
	/**
	 * Same pattern as utmKToWcs: an inverse projection with the central zone, then a forward
	 * projection with the eastern zone, with no datum step. wcsEastToWcsCenter reverses it.
	 */
	public static Coordinate wcsCenterToWcsEast(double wcsCenterX, double wcsCenterY) {
		Projection proj = wcsCenter.getProjection();
		ProjCoordinate projFrom = new ProjCoordinate(wcsCenterX, wcsCenterY);		
		ProjCoordinate projTo = new ProjCoordinate();
		proj.inverseProject(projFrom, projTo);
		
		proj = wcsEast.getProjection();
		ProjCoordinate wcsEastCoord = new ProjCoordinate();
		proj.project(projTo, wcsEastCoord);
		
		return new Coordinate(wcsEastCoord.x, wcsEastCoord.y);
	}
	
	public static Coordinate wcsEastToWcsCenter(double wcsX, double wcsY) {
		Projection proj = wcsEast.getProjection();
		ProjCoordinate wcsFrom = new ProjCoordinate(wcsX, wcsY);
		ProjCoordinate lnglatTo = new ProjCoordinate();
		proj.inverseProject(wcsFrom, lnglatTo);
		ProjCoordinate centerTo = new ProjCoordinate();
		proj = wcsCenter.getProjection();
		proj.project(lnglatTo, centerTo);
		return new Coordinate(centerTo.x, centerTo.y);
	}
	
	/**
	 * Converts the western zone to the central zone with the same inverse-then-forward steps.
	 */
	public static Coordinate wcsWestToWcsCenter(double wcsWestX, double wcsWestY) {
		Projection proj = wcsWest.getProjection();
		ProjCoordinate wcsFrom = new ProjCoordinate(wcsWestX, wcsWestY);
		ProjCoordinate lnglatTo = new ProjCoordinate();
		proj.inverseProject(wcsFrom, lnglatTo);
		ProjCoordinate centerTo = new ProjCoordinate();
		proj = wcsCenter.getProjection();
		proj.project(lnglatTo, centerTo);
		return new Coordinate(centerTo.x, centerTo.y);
	}
	
	
	/**
	 * Expects WGS84 lon/lat in degrees. It shifts them onto Bessel with wgs84ToBessel, then
	 * applies the Bessel central-zone projection.
	 */
	public static Coordinate lonLatToKcsCenter(double lon, double lat) {
		Coordinate besselCoord = wgs84ToBessel(lon, lat);
		ProjCoordinate projFrom = new ProjCoordinate(besselCoord.x, besselCoord.y);
		Projection proj = kcsCenter.getProjection();
		ProjCoordinate projTo = new ProjCoordinate();
		proj.project(projFrom, projTo);
		return new Coordinate(projTo.x, projTo.y);
	}
	
	/**
	 * Same steps as lonLatToKcsCenter, but with the Bessel eastern-zone projection.
	 */
	public static Coordinate 	lonLatToKcsEast(double lon, double lat) {
		Coordinate besselCoord = wgs84ToBessel(lon, lat);
		ProjCoordinate projFrom = new ProjCoordinate(besselCoord.x, besselCoord.y);
		Projection proj = kcsEast.getProjection();
		ProjCoordinate projTo = new ProjCoordinate();
		proj.project(projFrom, projTo);
		return new Coordinate(projTo.x, projTo.y);
	}
	

	//	degree to d\u00B0m\u00B4s.ss\u02DD
	public static String toDMS(double deg) {
		// Rounded to hundredths of a second first, so 37 + 1/60 gives 37°1´0.00˝, not 37°0´60.00˝.
		// floor keeps m and s non-negative, so negative input lowers d: -37.5 gives -38°30´0.00˝,
		// read as -38 + 30/60. 127.5125 gives 127°30´45.00˝.
		double hundredths = Math.round(deg * 360000.0);
		int d = (int)Math.floor(hundredths / 360000.0);
		int m = (int)Math.floor((hundredths - d * 360000.0) / 6000.0);
		double s = (hundredths - d * 360000.0 - m * 6000.0) / 100.0;
		
		// No locale is passed, so the seconds use the default locale's decimal mark.
		return String.format("%d\u00B0%d\u00B4%.2f\u02DD", d, m, s);
	}
	
	/**
	 * 베셀 -> WGS84 좌표변환
	 */
	public static Coordinate besselToWgs84(Coordinate bessel) {
		return besselToWgs84(bessel.x, bessel.y);
	}

	public static Coordinate besselToWgs84(double lon, double lat) {
		// Values3 is filled latitude first, then longitude, with height 0. The result is read back
		// as V2 for x and V1 for y, so callers pass lon before lat and also get lon before lat.
		Values3 bessel = new Values3(lat, lon, 0.0d);
		Values3 wgs84 = new Values3();
		besselToWgs84Transform.transfom(bessel, wgs84);
		return new Coordinate(wgs84.V2, wgs84.V1);
	}

	/**
	 * WGS84 -> 베셀좌표변환
	 */
	public static Coordinate wgs84ToBessel(Coordinate wgs84) {
		return wgs84ToBessel(wgs84.x, wgs84.y);
	}
	
	public static Coordinate wgs84ToBessel(double lon, double lat) {
		Values3 wgs84 = new Values3(lat, lon, 0.0d);
		Values3 bessel = new Values3();
		// reverseTransform runs the shared transform backwards; the argument and result order
		// match besselToWgs84.
		besselToWgs84Transform.reverseTransform(wgs84, bessel);
		return new Coordinate(bessel.V2, bessel.V1);
	}
	
	
	public static Coordinate kcsCenterToWcsCenter(double kcsCenterX, double kcsCenterY) {
		return kcsToWcsCenter(kcsCenter, kcsCenterX, kcsCenterY);
	}
	
	/**
	 * Shared by all three Bessel zones: the kcs argument picks the zone, so the parameter names
	 * describe only the central case.
	 */
	private static Coordinate kcsToWcsCenter(CoordinateReferenceSystem kcs,
			double kcsCenterX, double kcsCenterY) {
		
		Projection proj = kcs.getProjection();
		ProjCoordinate from = new ProjCoordinate(kcsCenterX, kcsCenterY);
		ProjCoordinate bessel = new ProjCoordinate();
		// Undoing the Bessel projection gives Bessel lon/lat in degrees, which must be
		// datum-shifted before any GRS80 projection can use them.
		proj.inverseProject(from, bessel);
		
		// The WGS84 lon/lat goes straight into the GRS80 central-zone projection with no further
		// shift.
		Coordinate wgsLonLat = besselToWgs84(bessel.x, bessel.y);
		
		proj = wcsCenter.getProjection();
		ProjCoordinate projFrom = new ProjCoordinate(wgsLonLat.x, wgsLonLat.y);
		ProjCoordinate wcsCenterCoord = new ProjCoordinate();
		proj.project(projFrom, wcsCenterCoord);
		return new Coordinate(wcsCenterCoord.x, wcsCenterCoord.y);
	}
	
	public static Coordinate kcsEastToWcsCenter(double kcsEastX, double kcsEastY) {
		return kcsToWcsCenter(kcsEast, kcsEastX, kcsEastY);
	}
	
	public static Coordinate kcsWestToWcsCenter(double kcsWestX, double kcsWestY) {
		return kcsToWcsCenter(kcsWest, kcsWestX, kcsWestY);
	}
}
