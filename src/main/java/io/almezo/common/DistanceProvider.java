package io.almezo.common;

/**
 * Measures the distance in metres between two points.
 */
public interface DistanceProvider {
    int getDistance(double lat1, double lng1, double lat2, double lng2);
}
