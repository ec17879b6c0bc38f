package com.zaldedor.sdk.imaging;

import java.util.Objects;

/**
 * Image formats available
 */
public enum  ImageFormat
{
    /**
     * These integers, not the ordinals, are what getValue hands to nInitialize.
     */
    None(0),
    /**
     * 8 bits per pixel (Grayscale)
     */
    Gray_8bpp(1),
    /**
     * 24 bits per pixel format: RGB
     */
    RGB_24bpp(2),
   /**
    * 24 bits per pixel format: BGR
    */
    BGR_24bpp(3),
   /**
    * 32 bits per pixel format: ARGB
    */
    ARGB_32bpp(4),
   /**
    * Combined Y plane followed by interleaved VU or UV plane
    * with 2x2 subsampling.
    */
    YUV_NV21(5),
   /**
    * 32 bits per pixel format: ABGR
    */
    ABGR_32bpp(6),
   /**
    * 32 bits per pixel format: BGRA
    */
    BGRA_32bpp(7),
   /**
    * 32 bits per pixel format: RGBA
    */
    RGBA_32bpp(8);

    /**
     * Fixed per constant, so reordering the constants does not change the number passed to native
     * code.
     */
    private int _value;

    ImageFormat(int value)
    {
        this._value = value;
    }
    /**
     * Gets the value of an ImageFormat instance
     *
     * @param imageFormat The ImageFormat instance
     * @return The value representing the instance
     * @throws NullPointerException
     */
    public static int getValue(ImageFormat imageFormat)
    {
        Objects.requireNonNull(imageFormat);

        return imageFormat._value;
    }
    /**
     * Gets an ImageFormat instance from its value
     *
     * @param value An integer representing the ImageFormat
     * @return A ImageFormat instance
     */
    public static ImageFormat getEnum(int value)
    {
        // Linear scan that returns null instead of throwing when no constant matches. For example,
        // getEnum(4) gives ARGB_32bpp and getEnum(9) gives null.
        ImageFormat[] imageFormats = ImageFormat.values();
        for (int i = 0; i < imageFormats.length; i++)
        {
            if (imageFormats[i]._value == value)
                return imageFormats[i];
        }

        return null;
    }
}
