/*
 * Holds one plotted point: its screen position x and y, plus its data value, index and xValue. All
 * five fields are set only in the constructor and are read through getters.
 */
package com.hz.iriszhao.nxtool;

public class Point {
    private float x;
    private float y;
    private float value;
    private int index;
    private float xValue;

    public Point(float x, float y, float value, int index, float xValue) {
        this.x = x;
        this.y = y;
        this.value = value;
        this.index = index;
        this.xValue = xValue;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getValue() {
        return value;
    }

    public int getIndex() {
        return index;
    }

    public float getXValue() {
        return xValue;
    }
}
