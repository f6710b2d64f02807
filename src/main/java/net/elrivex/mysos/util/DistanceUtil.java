package net.elrivex.mysos.util;

import net.elrivex.mysos.dto.Facility;

import java.util.Comparator;

/**
 * Orders facilities by their distance from the user, nearest first.
 */
public class DistanceUtil implements Comparator<Facility> {

    @Override
    public int compare(Facility a, Facility b) {
        return Long.compare(a.distance, b.distance);
    }
}
