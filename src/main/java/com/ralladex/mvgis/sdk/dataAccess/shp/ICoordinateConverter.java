/*
 * Maps raw shapefile coordinates to the coordinates that queries and geometries use.
 */
package com.ralladex.mvgis.sdk.dataAccess.shp;

import com.vividsolutions.jts.geom.Coordinate;

public interface ICoordinateConverter {
	Coordinate convert(double x, double y);
	Coordinate convert(Coordinate srcCoord);
}
