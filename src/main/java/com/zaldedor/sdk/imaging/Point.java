package com.zaldedor.sdk.imaging;

/**
 * A point in image coordinates, as the native library builds and reads it.
 */
public class Point
{
    public int x;
    public int y;

    public Point(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
}
