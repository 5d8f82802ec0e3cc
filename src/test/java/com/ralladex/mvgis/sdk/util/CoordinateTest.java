/*
 * Checks CRSUtil's plane coordinate conversions against proj4j, the Bessel–WGS84 datum shift,
 * degree-to-DMS text and NationalPointNumber cells. The helpers project and inverse run a named
 * EPSG system forward or backward through proj4j's Projection alone, with no datum change. They
 * serve as references: each CRSUtil result must either match them directly or differ from them by
 * exactly the datum shift. The ICoordinateConverter classes must give the same numbers as the
 * matching CRSUtil methods, within 1e-9.
 */
package com.ralladex.mvgis.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralladex.mvgis.sdk.coordinateConverters.KcsCenterToWcsCenter;
import com.ralladex.mvgis.sdk.coordinateConverters.KcsEastToWcsCenter;
import com.ralladex.mvgis.sdk.coordinateConverters.KcsWestToWcsCenter;
import com.ralladex.mvgis.sdk.coordinateConverters.WcsEastToWcsCenter;
import com.ralladex.mvgis.sdk.coordinateConverters.WcsWestToWcsCenter;
import com.ralladex.mvgis.sdk.dataAccess.shp.ICoordinateConverter;
import com.vividsolutions.jts.geom.Coordinate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.ProjCoordinate;
import org.osgeo.proj4j.proj.Projection;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoordinateTest {
    private static final CRSFactory FACTORY = new CRSFactory();

    /**
     * Longitude and latitude in degrees go in, and plane x and y come out. A new CRS is built from
     * the name on every call.
     */
    private static Coordinate project(String epsg, double lon, double lat) {
        ProjCoordinate out = new ProjCoordinate();
        FACTORY.createFromName(epsg).getProjection().project(new ProjCoordinate(lon, lat), out);
        return new Coordinate(out.x, out.y);
    }

    private static Coordinate inverse(String epsg, double x, double y) {
        ProjCoordinate out = new ProjCoordinate();
        FACTORY.createFromName(epsg).getProjection().inverseProject(new ProjCoordinate(x, y), out);
        return new Coordinate(out.x, out.y);
    }

    private static void assertNear(Coordinate expected, Coordinate actual, double tolerance) {
        assertEquals(expected.x, actual.x, tolerance);
        assertEquals(expected.y, actual.y, tolerance);
    }

    @Test
    public void planeSystemsGoThroughLonLat() {
        // The WCS maps longitude 127, latitude 38 to x 200000, y 600000 within 1 mm. The second
        // assertion checks that going to the plane and back returns the same degrees within 1e-9.
        assertNear(new Coordinate(200000, 600000), CRSUtil.lonLatToWcs(127, 38), 0.001);
        assertNear(new Coordinate(127.3, 37.4), CRSUtil.wcsToLonLat(CRSUtil.lonLatToWcs(127.3, 37.4)), 1e-9);

        Coordinate east = project("EPSG:5187", 129.2, 36.1);
        // The expected value is the same longitude and latitude projected through EPSG:5186, so
        // the conversion must equal going through longitude and latitude with no datum change.
        assertNear(project("EPSG:5186", 129.2, 36.1), CRSUtil.wcsEastToWcsCenter(east.x, east.y), 0.001);
        assertNear(east, CRSUtil.wcsCenterToWcsEast(project("EPSG:5186", 129.2, 36.1).x, project("EPSG:5186", 129.2, 36.1).y), 0.001);
        Coordinate west = project("EPSG:5185", 125.8, 36.6);
        assertNear(project("EPSG:5186", 125.8, 36.6), CRSUtil.wcsWestToWcsCenter(west.x, west.y), 0.001);
        // UTM-K on GRS80 (EPSG:5179), as PROJ gives it.
        assertNear(new Coordinate(197365.52, 552527.52), CRSUtil.utmKToWcs(953214, 1952678), 0.01);
        Coordinate utmK = project("EPSG:5179", 127.5, 37.2);
        // The UTM-K point used here is the same one the national point number test uses, (953214,
        // 1952678).
        assertNear(project("EPSG:5186", 127.5, 37.2), CRSUtil.utmKToWcs(utmK.x, utmK.y), 0.001);

        assertNear(CRSUtil.wcsEastToWcsCenter(east.x, east.y), new WcsEastToWcsCenter().convert(east), 1e-9);
        assertNear(CRSUtil.wcsWestToWcsCenter(west.x, west.y), new WcsWestToWcsCenter().convert(west.x, west.y), 1e-9);
    }

    @Test
    public void besselAndWgs84DatumShift() {
        Coordinate wgs = CRSUtil.besselToWgs84(127.0, 37.5);
        assertEquals(126.997899, wgs.x, 0.000005);
        assertEquals(37.502804, wgs.y, 0.000005);
        Coordinate back = CRSUtil.wgs84ToBessel(wgs);
        assertEquals(127.0, back.x, 0.000001);
        assertEquals(37.5, back.y, 0.000001);
    }

    @Test
    public void kcsSystemsShiftTheDatumBetweenTheProjections() {
        // Going back through EPSG:5174 turns the plane point into Bessel longitude and latitude.
        // Projecting that straight into EPSG:5186 without a datum shift gives the reference with
        // no shift applied.
        Coordinate origin = inverse("EPSG:5174", 200000, 500000);
        Coordinate unshifted = project("EPSG:5186", origin.x, origin.y);
        Coordinate shifted = CRSUtil.kcsCenterToWcsCenter(200000, 500000);
        double distance = unshifted.distance(shifted);
        // The CRSUtil result must sit between 100 m and 1000 m from the reference with no shift.
        // It must also match the reference with the shift applied, from besselToWgs84, within 1
        // mm.
        assertTrue("shift " + distance, distance > 100 && distance < 1000);
        Coordinate lonLat = CRSUtil.besselToWgs84(origin.x, origin.y);
        assertNear(project("EPSG:5186", lonLat.x, lonLat.y), shifted, 0.001);

        Coordinate wgsLonLat = CRSUtil.wcsToLonLat(shifted);
        // The reverse path only has to land within 5 cm of (200000, 500000), not the 1 mm used for
        // the forward paths.
        assertNear(new Coordinate(200000, 500000), CRSUtil.lonLatToKcsCenter(wgsLonLat.x, wgsLonLat.y), 0.05);

        Coordinate kcsEast = project("EPSG:5176", 129.0, 36.0);
        Coordinate viaEast = CRSUtil.kcsEastToWcsCenter(kcsEast.x, kcsEast.y);
        Coordinate eastLonLat = CRSUtil.wcsToLonLat(viaEast);
        assertNear(kcsEast, CRSUtil.lonLatToKcsEast(eastLonLat.x, eastLonLat.y), 0.05);

        Coordinate kcsWest = project("EPSG:5173", 125.5, 36.0);
        Coordinate besselLonLat = inverse("EPSG:5173", kcsWest.x, kcsWest.y);
        Coordinate wgsWest = CRSUtil.besselToWgs84(besselLonLat.x, besselLonLat.y);
        assertNear(project("EPSG:5186", wgsWest.x, wgsWest.y), CRSUtil.kcsWestToWcsCenter(kcsWest.x, kcsWest.y), 0.001);

        ICoordinateConverter[] converters = {new KcsCenterToWcsCenter(), new KcsEastToWcsCenter(), new KcsWestToWcsCenter()};
        assertNear(shifted, converters[0].convert(200000, 500000), 1e-9);
        assertNear(viaEast, converters[1].convert(kcsEast), 1e-9);
        assertNear(CRSUtil.kcsWestToWcsCenter(kcsWest.x, kcsWest.y), converters[2].convert(kcsWest.x, kcsWest.y), 1e-9);
    }

    @Test
    public void degreesToDms() {
        // 0.5125 degrees times 60 is 30.75 minutes, and 0.75 minutes times 60 is 45 seconds,
        // giving 127°30′45.00″.
        assertEquals("127\u00B030\u00B445.00\u02DD", CRSUtil.toDMS(127.5125));
        assertEquals("-38\u00B030\u00B40.00\u02DD", CRSUtil.toDMS(-37.5));
        // Seconds that round to 60 carry into the minutes and degrees.
        assertEquals("37\u00B01\u00B40.00\u02DD", CRSUtil.toDMS(37 + 1 / 60.0));
        // 0.99999999 degrees times 60 is 59.9999994 minutes. The leftover is 59.99996 seconds,
        // which rounds to 60.00, so it carries into the minutes and then the minutes carry into
        // the degrees, giving 127°0′0.00″.
        assertEquals("127\u00B00\u00B40.00\u02DD", CRSUtil.toDMS(126.99999999));
    }

    @Test
    public void nationalPointNumbers() {
        // A number names the 10 m cell the point lies in, and toUtmK gives that cell's middle.
        assertEquals("다사 5321 5267", NationalPointNumber.fromCoord(new Coordinate(953214, 1952678)));
        // x 953214 falls in the cell 953210 to 953220, whose middle is 953215. y 1952678 falls in
        // the cell 1952670 to 1952680, whose middle is 1952675. So the assertion can use zero
        // tolerance.
        assertNear(new Coordinate(953215, 1952675), NationalPointNumber.toUtmK("다", "사", 5321, 5267), 0);
        assertEquals("다사 9999 5267", NationalPointNumber.fromCoord(new Coordinate(999996, 1952678)));
        // 999996 lies in the last cell, numbered 9999. Converting back gives that cell's middle,
        // which is within 5 m of the starting point.
        assertNear(new Coordinate(999996, 1952678), NationalPointNumber.toUtmK("다", "사", 9999, 5267), 5);
        // A point outside the area covered by the letter pairs has no number, and a letter that is
        // not accepted gives a null coordinate.
        assertNull(NationalPointNumber.fromCoord(new Coordinate(600000, 1952678)));
        assertNull(NationalPointNumber.fromCoord(new Coordinate(953214, 2100000)));
        assertNull(NationalPointNumber.toUtmK("하", "사", 1, 1));
    }
}
