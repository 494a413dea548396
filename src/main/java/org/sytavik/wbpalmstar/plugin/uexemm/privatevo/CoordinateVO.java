/*
 * A mutable pair of float coordinates; both fields are public and are set directly.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.privatevo;

/**
 * 坐标点
 */
public class CoordinateVO {
    public float x;
    public float y;

    public CoordinateVO(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
