/*
 * Adapts CRSUtil.kcsCenterToWcsCenter to ICoordinateConverter, so callers can pass either a
 * Coordinate or separate x and y values.
 */
package com.ralladex.mvgis.sdk.coordinateConverters;

import com.ralladex.mvgis.sdk.dataAccess.shp.ICoordinateConverter;
import com.ralladex.mvgis.sdk.util.CRSUtil;
import com.vividsolutions.jts.geom.Coordinate;

/**
 * 좌표 변환기
 */
public class KcsCenterToWcsCenter implements ICoordinateConverter {
    @Override
    public Coordinate convert(Coordinate coordinate) {
        // Only x and y are passed on, so the input's z value is not used here.
        return CRSUtil.kcsCenterToWcsCenter(coordinate.x, coordinate.y);
    }
    @Override
    public Coordinate convert(double x, double y) {
        return CRSUtil.kcsCenterToWcsCenter(x, y);
    }
}
