/*
 * Wraps a native extractor configuration, reached through the handle in ptr, and exposes its
 * quality filters, liveness precision, thread limit, eye-distance bounds and multi-face flag as
 * getters and setters. Each accessor passes ptr and the value straight to a native method. Enum
 * settings cross that boundary as the int codes from getValue and come back through getEnum. As a
 * Parcelable, writeToParcel reads the seven settings back from native code and writes them as
 * ints. The Parcel constructor then creates a fresh native object and replays them through the
 * setters in the same order. Two static helpers ask the native library for a suggested
 * configuration and a best window size.
 */
package com.zaldedor.sdk.extractor;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaldedor.sdk.imaging.Rectangle;

import java.util.List;
import java.util.Objects;

/**
 * Interface for configuring extractor
 */
public class ExtractorConfigurationManager implements Parcelable {
    /**
     * Handle of the native configuration object. Every native call receives it, and finalize
     * destroys it, so each wrapper owns the handle stored here.
     */
    private long ptr;

    public long getPtr() {
        return ptr;
    }

    /**
     * Class constructor
     */
    public ExtractorConfigurationManager() {
        // Allocates a new native configuration object and keeps its handle.
        ptr = nCreate();
    }

    /**
     * Class constructor
     *
     * @param ptr Pointer object
     */
    public ExtractorConfigurationManager(long ptr) {
        // Adopts an existing handle without copying it. Because finalize calls nDestroy on it, no
        // other wrapper should hold the same value.
        this.ptr = ptr;
    }

    private native long nCreate();

    private native long nCreate2(long pEcm);

    private native void nDestroy(long nClassPtr);

    private native int nGetImageQualityFilter(long nClassPtr);

    private native void nSetImageQualityFilter(long nClassPtr, int imageQualityFilter);

    private native int nGetLivenessDetectionPrecision(long nClassPtr);

    private native void nSetLivenessDetectionPrecision(long nClassPtr, int livenessDetectionPrecision);

    private native int nGetMaximumThreads(long nClassPtr);

    private native void nSetMaximumThreads(long nClassPtr, int maximumThreads);

    private native int nGetMinimumDistanceBetweenEyesAllowed(long nClassPtr);

    private native void nSetMinimumDistanceBetweenEyesAllowed(long nClassPtr, int minimumDistanceBetweenEyesAllowed);

    private native int nGetMaximumDistanceBetweenEyesAllowed(long nClassPtr);

    private native void nSetMaximumDistanceBetweenEyesAllowed(long nClassPtr, int maximumDistanceBetweenEyesAllowed);

    private native boolean nGetMultiFace(long nClassPtr);

    private native void nSetMultiFace(long nClassPtr, boolean multiFace);

    private native int nGetPatternQualityFilter(long nClassPtr);

    private native void nSetPatternQualityFilter(long nClassPtr, int patternQualityFilter);

    /**
     * Returns the ImageQualityFilter object.
     *
     * @return ImageQualityFilter object
     * @see ImageQualityFilter
     */
    public ImageQualityFilter getImageQualityFilter() throws ExtractorException {
        // getEnum returns null when the native code matches none of the constants, so callers may
        // receive null here.
        return ImageQualityFilter.getEnum(nGetImageQualityFilter(ptr));
    }

    /**
     * Sets the ImageQualityFilter object.
     *
     * @see ImageQualityFilter
     */
    public void setImageQualityFilter(ImageQualityFilter imageQualityFilter) throws ExtractorException {
        Objects.requireNonNull(imageQualityFilter);
        // Native code stores the constant's code from getValue (Off 0 through High 3), not the
        // Java object.
        nSetImageQualityFilter(ptr, ImageQualityFilter.getValue(imageQualityFilter));
    }

    /**
     * Returns the LivenessDetectionPrecision.
     *
     * @return LivenessDetectionPrecision
     * @see LivenessDetectionPrecision
     */
    public LivenessDetectionPrecision getLivenessDetectionPrecision() throws ExtractorException {
        return LivenessDetectionPrecision.getEnum(nGetLivenessDetectionPrecision(ptr));
    }

    /**
     * Sets the LivenessDetectionPrecision.
     *
     * @see LivenessDetectionPrecision
     */
    public void setLivenessDetectionPrecision(LivenessDetectionPrecision livenessDetectionPrecision) throws ExtractorException {
        Objects.requireNonNull(livenessDetectionPrecision);
        nSetLivenessDetectionPrecision(ptr, LivenessDetectionPrecision.getValue(livenessDetectionPrecision));
    }

    /**
     * Returns the maximum number of threads.
     *
     * @return Maximum number of threads
     */
    public int getMaximumThreads() throws ExtractorException {
        return nGetMaximumThreads(ptr);
    }

    /**
     * Sets the maximum number of threads.
     */
    public void setMaximumThreads(int maximumThreads) throws ExtractorException {
        nSetMaximumThreads(ptr, maximumThreads);
    }

    /**
     * Returns the minimum distance between eyes allowed.
     *
     * @return Minimum distance between eyes allowed
     */
    public int getMinimumDistanceBetweenEyesAllowed() throws ExtractorException {
        return nGetMinimumDistanceBetweenEyesAllowed(ptr);
    }

    /**
     * Sets the minimum distance between eyes allowed.
     */
    public void setMinimumDistanceBetweenEyesAllowed(int minimumDistanceBetweenEyesAllowed) throws ExtractorException {
        nSetMinimumDistanceBetweenEyesAllowed(ptr, minimumDistanceBetweenEyesAllowed);
    }

    /**
     * Get the maximum distance between eyes allowed.
     *
     * @return Maximum distance between eyes allowed
     */
    public int getMaximumDistanceBetweenEyesAllowed() throws ExtractorException {
        return nGetMaximumDistanceBetweenEyesAllowed(ptr);
    }

    /**
     * Sets the Maximum distance between eyes allowed.
     */
    public void setMaximumDistanceBetweenEyesAllowed(int maximumDistanceBetweenEyesAllowed) throws ExtractorException {
        nSetMaximumDistanceBetweenEyesAllowed(ptr, maximumDistanceBetweenEyesAllowed);
    }

    /**
     * Get the multi face detection
     *
     * @return True if multi face detection.
     */
    public boolean getMultiFace() throws ExtractorException {
        return nGetMultiFace(ptr);
    }

    /**
     * Sets the multi face detection.
     */
    public void setMultiFace(boolean multiFace) throws ExtractorException {
        nSetMultiFace(ptr, multiFace);
    }

    /**
     * Returns the PatternQualityFilter object.
     *
     * @return PatternQualityFilter object
     * @see PatternQualityFilter
     */
    public PatternQualityFilter getPatternQualityFilter() {
        return PatternQualityFilter.getEnum(nGetPatternQualityFilter(ptr));
    }

    /**
     * Sets the PatternQualityFilter object.
     *
     * @see PatternQualityFilter
     */
    public void setPatternQualityFilter(PatternQualityFilter patternQualityFilter) {
        Objects.requireNonNull(patternQualityFilter);
        nSetPatternQualityFilter(ptr, PatternQualityFilter.getValue(patternQualityFilter));
    }

    /**
     * Returns a suggested configuration built by the native library.
     *
     * @return Parameterized ExtractorConfigurationManager object
     */
    public static ExtractorConfigurationManager
    getSuggestedExtractorConfigurationManager(int boFace, int height) throws ExtractorException {
        // Delegates wholly to native code, which builds and returns the wrapper object itself;
        // both ints are passed through unchanged.
        return nGetSuggestedExtractorConfigurationManager(boFace, height);
    }

    private static native ExtractorConfigurationManager
    nGetSuggestedExtractorConfigurationManager(int boFace, int height);

    /**
     * Returns the best windowsize.
     * Only the width and height of the given rectangles are passed to the native library.
     *
     * @return Class containing the best windowsize
     */
    public static Rectangle getBestResolution(
            List<Rectangle> listWindows,
            Rectangle icrWindow,
            Rectangle groupArea,
            float percentageWindowOverICRWindow,
            int factor,
            int tamenrolment) {
        Objects.requireNonNull(listWindows);
        Objects.requireNonNull(icrWindow);
        Objects.requireNonNull(groupArea);

        // Copies each window into a new rectangle at the origin so only width and height reach
        // native code. For example, a window at (10, 20) sized 640x480 is passed as (0, 0, 640,
        // 480). An empty list yields a zero-length array.
        Rectangle[] rectangles = new Rectangle[listWindows.size()];
        for (int i = 0; i < listWindows.size(); i++) {
            // A null entry stops the copy with a NullPointerException before any native call is
            // made.
            Objects.requireNonNull(listWindows.get(i));
            rectangles[i] = new Rectangle(0, 0, listWindows.get(i).width, listWindows.get(i).height);
        }

        // The ICR window and group area are also rebuilt at the origin. The float and the two ints
        // go through unchanged, and the native result is returned as is.
        return nGetBestResolution(
                rectangles,
                new Rectangle(0, 0, icrWindow.width, icrWindow.height),
                new Rectangle(0, 0, groupArea.width, groupArea.height),
                percentageWindowOverICRWindow,
                factor,
                tamenrolment);
    }

    private static native Rectangle nGetBestResolution(Rectangle[] windows,
                                                       Rectangle icr,
                                                       Rectangle groupArea,
                                                       float percentageWindowOverICRWindow,
                                                       int factor,
                                                       int tamenrolment);

    @Override
    protected void finalize() throws Throwable {
        // Releases the native object when the wrapper is collected; the handle in ptr must not be
        // used after this.
        nDestroy(ptr);
        super.finalize();
    }

    public ExtractorConfigurationManager(ExtractorConfigurationManager source) throws ExtractorException {
        Objects.requireNonNull(source);
        // Instead of adopting source.ptr as the long constructor would, this stores the handle
        // nCreate2 returns when given it.
        ptr = nCreate2(source.ptr);
    }

    public ExtractorConfigurationManager(Parcel source) throws ExtractorException {
        Objects.requireNonNull(source);
        // A fresh native object must exist first because every setter below writes through ptr.
        ptr = nCreate();
        // Values are read in exactly the order writeToParcel writes them. The enum ints are
        // ordinals, turned back into constants by indexing values(), so an out-of-range int throws
        // ArrayIndexOutOfBoundsException.
        setImageQualityFilter(ImageQualityFilter.values()[source.readInt()]);
        setLivenessDetectionPrecision(LivenessDetectionPrecision.values()[source.readInt()]);
        setMaximumThreads(source.readInt());
        setMinimumDistanceBetweenEyesAllowed(source.readInt());
        setMaximumDistanceBetweenEyesAllowed(source.readInt());
        // Any nonzero int restores true, matching the 1 or 0 that writeToParcel writes.
        setMultiFace(source.readInt() != 0);
        setPatternQualityFilter(PatternQualityFilter.values()[source.readInt()]);
    }

    /**
     * Android uses this creator to rebuild instances from a parcel; newArray returns an array
     * whose slots are all null.
     */
    public static final Parcelable.Creator<ExtractorConfigurationManager> CREATOR =
            new Parcelable.Creator<ExtractorConfigurationManager>() {
                @Override
                public ExtractorConfigurationManager[] newArray(int size) {
                    return new ExtractorConfigurationManager[size];
                }

                @Override
                public ExtractorConfigurationManager createFromParcel(Parcel source) {
                    // On ExtractorException a RuntimeException carrying the cause is thrown
                    // instead of returning an object.
                    try {
                        return new ExtractorConfigurationManager(source);
                    } catch (ExtractorException e) {
                        throw new RuntimeException(e);
                    }
                }
            };

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Objects.requireNonNull(dest);
        // writeToParcel cannot declare checked exceptions, so an ExtractorException is rethrown
        // wrapped in a RuntimeException.
        try {
            // Enums are written by ordinal, not by their getValue code. For these enums the two
            // coincide because the constants are declared with codes 0 to 3 in order. Field order
            // here must match the Parcel constructor.
            dest.writeInt(getImageQualityFilter().ordinal());
            dest.writeInt(getLivenessDetectionPrecision().ordinal());
            dest.writeInt(getMaximumThreads());
            dest.writeInt(getMinimumDistanceBetweenEyesAllowed());
            dest.writeInt(getMaximumDistanceBetweenEyesAllowed());
            dest.writeInt(getMultiFace() ? 1 : 0);
            dest.writeInt(getPatternQualityFilter().ordinal());
        } catch (ExtractorException e) {
            throw new RuntimeException(e);
        }
    }

    static{
        // Loads the native library when the class initialises, before any native method in it can
        // be called.
        System.loadLibrary("FPhi.Extractor");
    }
}
