package com.velsadex.slib.utils;

import android.graphics.PointF;

/**
 * Plane geometry in view coordinates, where y grows downwards.
 */
public class SGeometry {
    public static double distance(PointF a, PointF b) {
        return Math.hypot(b.x - a.x, b.y - a.y);
    }

    /**
     * The angle of p around center, clockwise from the positive x axis as on a canvas, in 0 to
     * 2 pi. For example a point straight below the center gives pi / 2.
     */
    public static double radian(PointF center, PointF p) {
        double r = Math.atan2(p.y - center.y, p.x - center.x);
        return r < 0 ? r + 2 * Math.PI : r;
    }
}
