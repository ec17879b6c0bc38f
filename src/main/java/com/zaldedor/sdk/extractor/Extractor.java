package com.zaldedor.sdk.extractor;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.zaldedor.sdk.imaging.Image;
import com.zaldedor.sdk.imaging.ImageFormat;
import com.zaldedor.sdk.imaging.ImagingException;
import com.zaldedor.sdk.imaging.ImagingExceptionType;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Extractor. Creates Templates from Bitmaps and Images.
 */
public class Extractor
{
    /**
     * Load of the FPhi.Extractor library
     */
    static
    {
        // Loaded at class initialisation so the native methods, including the static getVersion,
        // resolve before first use.
        System.loadLibrary("FPhi.Extractor");
    }

    /**
     * Creates an Extractor.
     */
    public Extractor() throws ExtractorException
    {
        // If native creation throws, finalize can still run on this instance, and it then passes 0
        // to nDestroy.
        this.ptr = 0;
        this.ptr = this.nCreate();
    }


    /**
     * Creates an Extractor with a specific Configuration.
     * @param manager  configuration
     */
    public Extractor(ExtractorConfigurationManager manager) throws ExtractorException
    {
    	Objects.requireNonNull(manager);

        this.ptr = 0;
        this.ptr = this.nCreateWithConfiguration(manager.getPtr());
    }

    /**
     * Creates an Extractor with a specific Extractor to copy.
     * @param extractor  Extractor to copy
     */
    public Extractor(Extractor extractor) throws ExtractorException
    {
    	Objects.requireNonNull(extractor);

        this.ptr = 0;
        this.ptr = this.nCreate2(extractor.ptr);
    }

    /**
     * Dispose managed objects
     */
    protected void finalize() throws Throwable
    {
        nDestroy(this.ptr);
        super.finalize();
    }

    /**
     * Detects the face and facial features of a bitmap
     * @param bitmap bitmap to analyze
     * @return array containing the relevant information (at position 0, given that only 1 face should be detected)
     * @throws ExtractorException
    */
    public ExtractionResult[] detect(Bitmap bitmap) throws ExtractorException, ImagingException
    {
    	Objects.requireNonNull(bitmap);

        // Only ARGB_8888 is accepted because its pixels are copied unchanged and passed as
        // RGBA_32bpp. That config stores each pixel's bytes in R, G, B, A order.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888)
        {
            throw new ImagingException(ImagingExceptionType.InvalidImageFormat);
        }

        // Four bytes per pixel with rows back to back. For example, 640 x 480 gives 1,228,800
        // bytes. copyPixelsToBuffer throws if the buffer is smaller than the bitmap's byte count.
        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
        bitmap.copyPixelsToBuffer(byteBuffer);

        // The whole backing array is handed over. Stride is always 0 on the Bitmap paths.
        return this.nDetect(this.ptr, ImageFormat.getValue(ImageFormat.RGBA_32bpp), byteBuffer.array(), bitmap.getWidth(), bitmap.getHeight(), 0);
    }

    /**
     * Detects the face and facial features of the supplied image.
     * @param imageFormat format of the image
     * @param image       image contents
     * @param width       width of the image in pixels
     * @param height      height of the image in pixels
     * @param stride      stride of the image in bytes
     * @return array containing the relevant information (at position 0, given that only 1 face should be detected)
     * @throws ExtractorException
    */
    public ExtractionResult[] detect(ImageFormat imageFormat, byte[] image, int width, int height,
                                     int stride) throws ExtractorException, ImagingException
    {
    	Objects.requireNonNull(image);

        // The caller owns the layout. Width, height and stride reach the native side without any
        // check here.
        return this.nDetect(this.ptr, ImageFormat.getValue(imageFormat), image, width, height, stride);
    }

    /**
     * Detects the face and facial features of the supplied image.
     * @param image image to analyze
     * @return array containing the relevant information (at position 0, given that only 1 face should be detected)
     * @throws ExtractorException
    */
    public ExtractionResult[] detect(Image image) throws ExtractorException, ImagingException
    {
    	Objects.requireNonNull(image);

        // Only the Image's native handle is passed, so no Java-side pixel copy is made.
        return this.nDetectN(this.ptr, image.getPtr());
    }

    /**
     * Detects a face and extracts a template from a bitmap
     * @param bitmap bitmap to analyze
     * @return array containing all the relevant information (at position 0, given that only 1 face will be detected)
     * @throws ExtractorException
    */
    public ExtractionResult[] extractNext(Bitmap bitmap) throws ExtractorException, ImagingException
    {
    	Objects.requireNonNull(bitmap);

        // Same format check and pixel copy as detect(Bitmap).
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888)
        {
            throw new ImagingException(ImagingExceptionType.InvalidImageFormat);
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
        bitmap.copyPixelsToBuffer(byteBuffer);

        return this.nExtractNext(this.ptr, ImageFormat.getValue(ImageFormat.RGBA_32bpp), byteBuffer.array(), bitmap.getWidth(), bitmap.getHeight(), 0);
    }

    /**
     * Detects a face and extracts a template from the supplied image.
     * @param imageFormat format of the image
     * @param image       image contents
     * @param width       width of the image in pixels
     * @param height      height of the image in pixels
     * @param stride      stride of the image in bytes
     * @return array containing all the relevant information (at position 0, given that only 1 face will be detected)
     * @throws ExtractorException
    */
    public ExtractionResult[] extractNext(ImageFormat imageFormat, byte[] image, int width, int height,
                                          int stride) throws ExtractorException, ImagingException
    {
    	Objects.requireNonNull(image);

        return this.nExtractNext(this.ptr, ImageFormat.getValue(imageFormat), image, width, height, stride);
    }

    /**
     * Detects a face and extracts a template from the supplied image.
     * @param image image to analyze
     * @return array containing all the relevant information (at position 0, given that only 1 face will be detected)
     * @throws ExtractorException
    */
    public ExtractionResult[] extractNext(Image image) throws ExtractorException, ImagingException
    {
    	Objects.requireNonNull(image);

        return this.nExtractNextN(this.ptr, image.getPtr());
    }

    /**
     * Detects a face and returns the face and facial features from a bitmap.
     * @param bitmap bitmap to analyze
     * @param startFocus lower boundary of the zone to focus the search
     * @param endFocus higher boundary of the zone to focus the search
     * @return results of the detection and extraction for the new face
     * @throws ExtractorException
    */
    public ExtractionResult extractNext(Bitmap bitmap, Point startFocus, Point endFocus)
            throws ExtractorException, ImagingException
    {
    	Objects.requireNonNull(bitmap);
    	Objects.requireNonNull(startFocus);
    	Objects.requireNonNull(endFocus);

    	if (bitmap.getConfig() != Bitmap.Config.ARGB_8888)
        {
            throw new ImagingException(ImagingExceptionType.InvalidImageFormat);
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
        bitmap.copyPixelsToBuffer(byteBuffer);

        // Focus corners go as start x, start y, end x, end y, matching xIn, yIn, xFin, yFin of the
        // native call.
        return this.nExtractNext2(this.ptr, ImageFormat.getValue(ImageFormat.RGBA_32bpp), byteBuffer.array(), bitmap.getWidth(), bitmap.getHeight(), 0, startFocus.x, startFocus.y, endFocus.x, endFocus.y);
    }

    /**
     * Detects a face and returns the face and facial features from the supplied image.
     * @param imageFormat format of the image
     * @param image       image contents
     * @param width       width of the image in pixels
     * @param height      height of the image in pixels
     * @param stride      stride of the image in bytes
     * @param startFocus lower boundary of the zone to focus the search
     * @param endFocus higher boundary of the zone to focus the search
     * @return results of the detection and extraction for the new face
     * @throws ExtractorException
    */
    public ExtractionResult extractNext(ImageFormat imageFormat, byte[] image, int width, int height,
                                        int stride, Point startFocus, Point endFocus)
            throws ExtractorException, ImagingException
    {
    	Objects.requireNonNull(image);
    	Objects.requireNonNull(startFocus);
    	Objects.requireNonNull(endFocus);

        // Same corner order as the Bitmap overload. Here the caller supplies format, size and
        // stride.
        return this.nExtractNext2(this.ptr, ImageFormat.getValue(imageFormat), image, width, height, stride, startFocus.x, startFocus.y, endFocus.x, endFocus.y);
    }

    /**
     * Detects a face and returns the face and facial features from the supplied image.
     * @param image image to analyze
     * @param startFocus lower boundary of the zone to focus the search
     * @param endFocus higher boundary of the zone to focus the search
     * @return results of the detection and extraction for the new face
     * @throws ExtractorException
    */
    public ExtractionResult extractNext(Image image, Point startFocus, Point endFocus)
            throws ExtractorException, ImagingException
    {
    	Objects.requireNonNull(image);
    	Objects.requireNonNull(startFocus);
    	Objects.requireNonNull(endFocus);

        return this.nExtractNext2N(this.ptr, image.getPtr(), startFocus.x, startFocus.y, endFocus.x, endFocus.y);
    }

    /**
     * @return whether the object has been configured
     */
    public boolean initiated() throws ExtractorException
    {
        return this.nInitiated(this.ptr);
    }

    /**
     * Initiates the necessary information to extract templates from camera frame bitmaps on subsequent calls. Should be called when the camera session is created.
     * @param focus lower boundary of the zone to focus the search
     * @param input higher boundary of the zone to focus the search
    */
    public void initStreamExtraction(int focus, int input) throws ExtractorException
    {
        this.nInitStreamExtraction(this.ptr, focus, input);
    }

    /**
     * Initiates the necessary information to extract templates from camera frame bitmaps on subsequent calls. Should be called when the camera session is created.
     * @param input higher boundary of the zone to focus the search
    */
    public void initStreamExtraction(int input) throws ExtractorException
    {
        this.nInitStreamExtraction2(this.ptr, input);
    }

    /**
     * Cleans the information previously intiated for subsequent calls. Should be called when the camera session ends.
     */
    public void stopStreamExtraction() throws ExtractorException
    {
        this.nStopStreamExtraction(this.ptr);
    }

    /**
     * @return the library version.
     */
    public static String getVersion() throws ExtractorException
    {
        // Static, so no native extractor is needed, only the loaded library.
        return Extractor.nGetVersion();
    }

    /**
     * @deprecated
     * @return template information
     */
    @Deprecated
    public TemplateInfo evaluateTemplates(byte[][] templates) throws ExtractorException
    {
    	Objects.requireNonNull(templates);

        return this.nEvaluateTemplates(this.ptr, templates);
    }

    /**
     * Initiates the necessary information to extract templates from camera frame bitmaps on subsequent calls. Should be called when the camera session is created.
     * @param mode extraction mode
     */
    public void initStreamExtractionSmart(ExtractionMode mode) throws ExtractorException
    {
    	Objects.requireNonNull(mode);

        // Passes the mode's numeric value (Register 0, Authenticate 1), not its ordinal.
        this.nInitStreamExtractionSmart(this.ptr, ExtractionMode.getValue(mode));
    }

    /**
     * Detects a face and extracts a template from a bitmap
     * @param bitmap   bitmap to analyze
     * @return results of the detection and extraction of the resultant face
     * @throws ExtractorException
    */
    public ExtractionResult extractNextSmart(Bitmap bitmap) throws ExtractorException, ImagingException
    {
    	Objects.requireNonNull(bitmap);

        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888)
        {
            throw new ImagingException(ImagingExceptionType.InvalidImageFormat);
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
        bitmap.copyPixelsToBuffer(byteBuffer);

        // Unlike extractNext(Bitmap), a single result comes back rather than an array.
        return this.nExtractNextSmart(this.ptr, ImageFormat.getValue(ImageFormat.RGBA_32bpp), byteBuffer.array(), bitmap.getWidth(), bitmap.getHeight(), 0);
    }

    /**
     * Detects a face and extracts a template from the supplied image.
     * @param imageFormat format of the image
     * @param image       image contents
     * @param width       width of the image in pixels
     * @param height      height of the image in pixels
     * @param stride      stride of the image in bytes
     * @return results of the detection and extraction of the resultant face
     * @throws ExtractorException
    */
    public ExtractionResult extractNextSmart(ImageFormat imageFormat, byte[] image, int width,
                                             int height, int stride) throws ExtractorException, ImagingException
    {
    	Objects.requireNonNull(imageFormat);
    	Objects.requireNonNull(image);

        return this.nExtractNextSmart(this.ptr, ImageFormat.getValue(imageFormat), image, width, height, stride);
    }

    /**
     * Detects a face and extracts a template from the supplied image.
     * @param image image to analyze
     * @return results of the detection and extraction of the resultant face
     * @throws ExtractorException
    */
    public ExtractionResult extractNextSmart(Image image) throws ExtractorException, ImagingException
    {
    	Objects.requireNonNull(image);

        return this.nExtractNextSmartN(this.ptr, image.getPtr());
    }

    /**
     * Processes an array of frames and evaluates the liveness.
     * @param imageFormat format of the images
     * @param frames array of byte[] containing every frame analyzed
     * @param width       width of the image in pixels
     * @param height      height of the image in pixels
     * @param stride      stride of the image in bytes
     * @param timerDiagnostic diagnostic to check the record time
     * @param facpLivenessVideoData bytes with information about the processed frames
     * @return liveness evaluated
    */
    public LivenessResult evaluateLiveness(ImageFormat imageFormat, byte[][] frames, int width,
                                           int height, int stride, LivenessTimerDiagnostic timerDiagnostic,
                                           byte[] facpLivenessVideoData) throws ExtractorException, ImagingException
    {
    	Objects.requireNonNull(imageFormat);
    	Objects.requireNonNull(frames);

        // Every frame is checked before any native call. A null frame fails with
        // NullPointerException and nothing reaches the native side.
        for (int iFr = 0; iFr < frames.length; iFr++)
        {
        	Objects.requireNonNull(frames[iFr]);
        }

        Objects.requireNonNull(timerDiagnostic);
        Objects.requireNonNull(facpLivenessVideoData);

        // The native argument order puts frames before the format code, unlike nDetect and
        // nExtractNext.
        return this.nEvaluateLiveness(this.ptr, frames, ImageFormat.getValue(imageFormat), width, height, stride,
                timerDiagnostic.getPtr(), facpLivenessVideoData);
    }

    /**
     * Processes an array of images and evaluates the liveness.
     * @param images array of Image containing every frame analyzed
     * @param timerDiagnostic diagnostic to check the record time
     * @param facpLivenessVideoData bytes with information about the processed frames
     * @return liveness evaluated
    */
    public LivenessResult evaluateLiveness(Image[] images,
    		                               LivenessTimerDiagnostic timerDiagnostic,
    		                               byte[] facpLivenessVideoData) throws ExtractorException, ImagingException
    {
    	Objects.requireNonNull(images);

        // All images are checked before any handle is read, so a null entry fails before the
        // native call.
        for (int iMg = 0; iMg < images.length; iMg++)
        {
        	Objects.requireNonNull(images[iMg]);
        }

        Objects.requireNonNull(timerDiagnostic);
        Objects.requireNonNull(facpLivenessVideoData);

        // Handles keep the index order of images, so entry i of the native array belongs to
        // images[i].
        long[] arrayPtr = new long[images.length];

        for (int iMg = 0; iMg < images.length; iMg++)
        {
            arrayPtr[iMg] = images[iMg].getPtr();
        }

        // Empty arrays pass every check here and reach the native side as zero-length arrays.
        return this.nEvaluateLivenessN(this.ptr, arrayPtr, timerDiagnostic.getPtr(), facpLivenessVideoData);
    }

    /**
     * Native methods
     */
    private native long nCreate();

    private native long nCreate2(long extractorPtr);

    private native long nCreateWithConfiguration(long configurationPtr);

    private native void nDestroy(long ptr);

    private native ExtractionResult[] nDetect(long ptr, int imageFormat, byte[] image, int width, int height, int stride);

    private native ExtractionResult[] nDetectN(long ptr, long imagePtr);

    private native LivenessResult nEvaluateLiveness(long ptr, byte[][] frames, int imageFormat, int width, int height, int stride,
                                                    long ldPtr, byte[] facpLivenessVideoData);

    private native LivenessResult nEvaluateLivenessN(long ptr, long[] imagesPtr, long ldPtr, byte[] facpLivenessVideoData);

    private native TemplateInfo nEvaluateTemplates(long ptr, byte[][] templates);

    private native ExtractionResult[] nExtractNext(long ptr, int imageFormat, byte[] image, int width, int height, int stride);

    private native ExtractionResult nExtractNext2(long ptr, int imageFormat, byte[] image, int width, int height, int stride,
                                                  int xIn, int yIn, int xFin, int yFin);

    private native ExtractionResult nExtractNext2N(long ptr, long imagePtr, int xIn, int yIn, int xFin, int yFin);

    private native ExtractionResult[] nExtractNextN(long ptr, long imagePtr);

    private native ExtractionResult nExtractNextSmart(long ptr, int imageFormat, byte[] image, int width, int height, int stride);

    private native ExtractionResult nExtractNextSmartN(long ptr, long imagePtr);

    private static native String nGetVersion();

    private native void nInitStreamExtraction(long ptr, int xIn, int yIn);

    private native void nInitStreamExtraction2(long ptr, int xIn);

    private native void nInitStreamExtractionSmart(long ptr, int extractionMode);

    private native boolean nInitiated(long ptr);

    private native void nStopStreamExtraction(long ptr);

    /**
     * Handle to the native extractor, passed as the first argument to every instance native call.
     */
    private long ptr;
}
