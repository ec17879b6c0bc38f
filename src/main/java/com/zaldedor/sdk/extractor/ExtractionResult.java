/*
 * Wraps a native extraction result held behind a long handle. Each getter and setter forwards to a
 * native call with that handle, converting between Android Rect/Point and the SDK's
 * Rectangle/Point, and between enums and integer codes. The native object is created by nCreate or
 * adopted from a given handle, and finalize releases it through nDestroy. Parcelable support
 * writes the fields in a fixed order, and the Parcel constructor reads them back in the same order
 * through the setters, so the two must change together.
 */
package com.zaldedor.sdk.extractor;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.zaldedor.sdk.imaging.Rectangle;

import java.util.Objects;

/**
 * Class storing the results of an extraction
 */
public class ExtractionResult implements Parcelable
{
	/**
	 * Load of the FPhi.Extractor library
	 */
	static
	{
		// Loads the native library once when the class initialises, before any native method on
		// this class can run.
		System.loadLibrary("FPhi.Extractor");
	}

	/**
     * Create an ExtractionResult
     */
	public ExtractionResult()
	{
        // Allocates a fresh native result that the setters then fill in.
        this.ptr = nCreate();
	}

	/**
     * Create an ExtractionResult
     */
	public ExtractionResult(long ptr)
	{
        // Adopts an existing native handle without allocating one; finalize later passes it to
        // nDestroy, so this wrapper becomes responsible for releasing it.
        this.ptr = ptr;
	}

    /**
     * Create an ExtractionResult
     */
	public ExtractionResult(Parcel in) throws ExtractorException
	{
		// Rejects a null parcel before any native object is allocated.
		Objects.requireNonNull(in);

        // Allocates the native object first because each setter below writes through this handle.
        this.ptr = nCreate();

        Rect rect;
        Point point;

        // A leading int says whether a face rectangle follows: 0 means absent and the face is left
        // unset, while any other value means four ints follow as left, top, right and bottom,
        // matching writeToParcel.
        if (in.readInt() != 0)
        {
            rect = new Rect();
            rect.left = in.readInt();
            rect.top = in.readInt();
            rect.right = in.readInt();
            rect.bottom = in.readInt();

            this.setFace(rect);
        }

        // Only a stored 1 reads as true; 0 or any other value gives false.
        boolean bValue = (!(in.readInt() != 1));

        this.setFaceAvailable(bValue);

        int iValue = in.readInt();

        // The int is the ordinal written by writeToParcel and is used as an index into values(),
        // so an out-of-range value throws ArrayIndexOutOfBoundsException.
        this.setFinalDiagnostic(FinalDiagnostic.values()[iValue]);

        // Uses the same presence-flag scheme as the face: a nonzero flag is followed by x and then
        // y.
        if (in.readInt() != 0)
        {
            point = new Point();
            point.x = in.readInt();
            point.y = in.readInt();

            this.setLeftEye(point);
        }

        bValue = (!(in.readInt() != 1));

        this.setLeftEyeAvailable(bValue);

        // The right eye uses the same layout of flag, x and y.
        if (in.readInt() != 0)
        {
            point = new Point();
            point.x = in.readInt();
            point.y = in.readInt();

            this.setRightEye(point);
        }

        bValue = (!(in.readInt() != 1));

        this.setRightEyeAvailable(bValue);

        iValue = in.readInt();

        this.setSampleDiagnostic(SampleDiagnostic.values()[iValue]);

        iValue = in.readInt();

        this.setValidPatterns(iValue);

        // The template block is in the stream only when the final diagnostic just set is
        // TemplateCreated, mirroring the writer; otherwise no length int is read.
        if (this.getFinalDiagnostic() == FinalDiagnostic.TemplateCreated)
        {
            iValue = in.readInt();

            // A length of 0, which is written for a null template, or a negative length clears the
            // template to null instead of allocating an empty array.
            if (iValue > 0)
            {
                byte[] arrayBytes = new byte[iValue];

                // readByteArray fills the pre-sized array, so its length must match what
                // writeByteArray stored.
                in.readByteArray(arrayBytes);

                this.setTemplate(arrayBytes);
            }
            else
            {
                this.setTemplate(null);
            }
        }

        // The liveness diagnostic is read as an ordinal, like the other enums.
        iValue = in.readInt();

        this.setLivenessDiagnostic(LivenessDiagnostic.values()[iValue]);

        // A fresh TemplateInfo is filled from two floats, the eyeglasses score and then the
        // template score, and is handed to setTemplateInfo by its handle.
        TemplateInfo ti = new TemplateInfo();
        ti.setEyeGlassesScore(in.readFloat());
        ti.setTemplateScore(in.readFloat());

        this.setTemplateInfo(ti);

        // The facial score is the last value in the stream.
        float fValue = in.readFloat();

        this.setFacialScore(fValue);
	}

	/**
     * Dispose managed objects
     */
    protected void finalize() throws Throwable
    {
    	// Releases the native object behind ptr when the wrapper is collected, including handles
    	// adopted through the long constructor.
    	this.nDestroy(this.ptr);
        super.finalize();
    }

	/**
     * @return detected face region
     */
    public Rect getFace()
    {
        Rect rect = null;

        Rectangle rectangle = this.nGetFace(this.ptr);

        // A null from native means no face is stored, and null is returned.
        if (rectangle != null)
        {
            // Converts x/y/width/height to left/top/right/bottom: x=10, y=20, width=30, height=40
            // gives Rect(10, 20, 40, 60).
            rect = new Rect(rectangle.x, rectangle.y, rectangle.x + rectangle.width, rectangle.y + rectangle.height);
        }

        return rect;
    }

    /**
     * @return whether the face has been successfully detected or not
     */
    public boolean getFaceAvailable()
    {
        return this.nGetFaceAvailable(this.ptr);
    }

    /**
     * @return template creation diagnostic
     */
    public FinalDiagnostic getFinalDiagnostic() throws ExtractorException
    {
        return FinalDiagnostic.getEnum(this.nGetFinalDiagnostic(this.ptr));
    }

    /**
     * @return left eye position
     */
    public Point getLeftEye()
    {
        Point point = null;

        // Copies the SDK point into a new Android Point; a null from native stays null.
        com.zaldedor.sdk.imaging.Point pointTmp = this.nGetLeftEye(this.ptr);

        if (pointTmp != null)
        {
            point = new Point(pointTmp.x, pointTmp.y);
        }

        return point;
    }

    /**
     * @return whether the left eye has been successfully detected or not
     */
    public boolean getLeftEyeAvailable()
    {
        return this.nGetLeftEyeAvailable(this.ptr);
    }

    /**
     * @return right eye position
     */
    public Point getRightEye()
    {
        Point point = null;

        com.zaldedor.sdk.imaging.Point pointTmp = this.nGetRightEye(this.ptr);

        if (pointTmp != null)
        {
            point = new Point(pointTmp.x, pointTmp.y);
        }

        return point;
    }

    /**
     * @return whether the right eye has been successfully detected or not
     */
    public boolean getRightEyeAvailable()
    {
        return this.nGetRightEyeAvailable(this.ptr);
    }

    /**
     * @return sample processing diagnostic
     */
    public SampleDiagnostic getSampleDiagnostic() throws ExtractorException
    {
        return SampleDiagnostic.getEnum(this.nGetSampleDiagnostic(this.ptr));
    }

    /**
     * @return template
     */
    public byte[] getTemplate()
    {
        return this.nGetTemplate(this.ptr);
    }

    /**
     * @return number of valid patterns
     */
    public int getValidPatterns()
    {
        return this.nGetValidPatterns(this.ptr);
    }

    /**
     * @return facial score
     */
    public float getFacialScore()
    {
        return this.nGetFacialScore(this.ptr);
    }

    /**
     * @return liveness diagnostic
     */
    public LivenessDiagnostic getLivenessDiagnostic() throws ExtractorException
    {
        return LivenessDiagnostic.getEnum(this.nGetLivenessDiagnostic(this.ptr));
    }

    /**
     * @return template information
     */
    public TemplateInfo getTemplateInfo() throws ExtractorException
    {
        TemplateInfo ti = null;

        // Builds a new TemplateInfo that carries only the eyeglasses and template scores from the
        // native one, and returns null when the native side returns none.
        TemplateInfo tiTmp = this.nGetTemplateInfo(this.ptr);

        if (tiTmp != null)
        {
            ti = new TemplateInfo();
            ti.setEyeGlassesScore(tiTmp.getEyeGlassesScore());
            ti.setTemplateScore(tiTmp.getTemplateScore());
        }

        return ti;
    }

    /**
     * Sets the detected face region
     */
    public void setFace(Rect face) throws ExtractorException
    {
    	Objects.requireNonNull(face);

        // Converts back to x/y/width/height: Rect(10, 20, 40, 60) becomes x=10, y=20, width=30,
        // height=40.
        Rectangle rectangle = new Rectangle(face.left, face.top, face.width(), face.height());
        this.nSetFace(this.ptr, rectangle);
    }

    /**
     * Sets whether the face has been successfully detected or not
     */
    public void setFaceAvailable(boolean faceAvailable)
    {
        this.nSetFaceAvailable(this.ptr, faceAvailable);
    }

    /**
     * Sets the template creation diagnostic
     */
    public void setFinalDiagnostic(FinalDiagnostic finalDiagnostic) throws ExtractorException
    {
    	Objects.requireNonNull(finalDiagnostic);

        this.nSetFinalDiagnostic(this.ptr, FinalDiagnostic.getValue(finalDiagnostic));
    }

    /**
     * Sets the left eye position
     */
    public void setLeftEye(Point leftEye) throws ExtractorException
    {
    	Objects.requireNonNull(leftEye);

        com.zaldedor.sdk.imaging.Point point = new com.zaldedor.sdk.imaging.Point(leftEye.x, leftEye.y);

        this.nSetLeftEye(this.ptr, point);
    }

    /**
     * Sets whether the left eye has been successfully detected or not
     */
    public void setLeftEyeAvailable(boolean leftEyeAvailable)
    {
        this.nSetLeftEyeAvailable(this.ptr, leftEyeAvailable);
    }

    /**
     * Sets the right eye position
     */
    public void setRightEye(Point rightEye) throws ExtractorException
    {
    	Objects.requireNonNull(rightEye);

        com.zaldedor.sdk.imaging.Point point = new com.zaldedor.sdk.imaging.Point(rightEye.x, rightEye.y);

        this.nSetRightEye(this.ptr, point);
    }

    /**
     * Sets whether the right eye has been successfully detected or not
     */
    public void setRightEyeAvailable(boolean rightEyeAvailable)
    {
        this.nSetRightEyeAvailable(this.ptr, rightEyeAvailable);
    }

    /**
     * Sets the sample processing diagnostic
     */
    public void setSampleDiagnostic(SampleDiagnostic sampleDiagnostic) throws ExtractorException
    {
    	Objects.requireNonNull(sampleDiagnostic);

        this.nSetSampleDiagnostic(this.ptr, SampleDiagnostic.getValue(sampleDiagnostic));
    }

    /**
     * Sets the template
     */
    public void setTemplate(byte[] template)
    {
        // The array is passed as is, null included; the Parcel constructor relies on null to clear
        // the template.
        this.nSetTemplate(this.ptr, template);
    }

    /**
     * Sets the number of valid patterns
     */
    public void setValidPatterns(int validPatterns)
    {
        this.nSetValidPatterns(this.ptr, validPatterns);
    }

    /**
     * Sets the liveness diagnostic
     */
    public void setLivenessDiagnostic(LivenessDiagnostic livenessDiagnostic) throws ExtractorException
    {
    	Objects.requireNonNull(livenessDiagnostic);

        this.nSetLivenessDiagnostic(this.ptr, LivenessDiagnostic.getValue(livenessDiagnostic));
    }

    /**
     * Sets the template information
     */
    public void setTemplateInfo(TemplateInfo templateInfo) throws ExtractorException
    {
    	Objects.requireNonNull(templateInfo);

        // Only the TemplateInfo's native handle is passed; the Java object's fields are not read
        // here.
        this.nSetTemplateInfo(this.ptr, templateInfo.getPtr());
    }

    /**
     * Sets the facial score
     */
    public void setFacialScore(float facialScore)
    {
        this.nSetFacialScore(this.ptr, facialScore);
    }

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are written, so the content flags are 0.
        return 0;
    }

    /**
     * Writes an ExtractionResult to a Parcel object
     * @param out      the destination parcel
     * @param flags    special flags
     */
    public void writeToParcel(Parcel out, int flags)
    {
    	Objects.requireNonNull(out);

        // Each optional value is preceded by a 0/1 presence flag so the reader knows whether
        // coordinates follow, and the field order here must match the Parcel constructor exactly.
        // getFace() is called again for each coordinate, and each call fetches and converts the
        // value from native anew.
        out.writeInt(this.getFace() == null ? 0 : 1);

        if (this.getFace() != null)
        {
            out.writeInt(this.getFace().left);
            out.writeInt(this.getFace().top);
            out.writeInt(this.getFace().right);
            out.writeInt(this.getFace().bottom);
        }

        out.writeInt(this.getFaceAvailable() ? 1 : 0);

        try
        {
            // ordinal() is written and the reader indexes values() with it, so reordering the
            // FinalDiagnostic constants would change what stored parcels decode to.
            out.writeInt(this.getFinalDiagnostic().ordinal());
        }
        catch (ExtractorException e)
        {
            // writeToParcel cannot declare checked exceptions, so ExtractorException is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }

        out.writeInt(this.getLeftEye() == null ? 0 : 1);

        if (this.getLeftEye() != null)
        {
            out.writeInt(this.getLeftEye().x);
            out.writeInt(this.getLeftEye().y);
        }

        out.writeInt(this.getLeftEyeAvailable() ? 1 : 0);

        out.writeInt(this.getRightEye() == null ? 0 : 1);

        if (this.getRightEye() != null)
        {
            out.writeInt(this.getRightEye().x);
            out.writeInt(this.getRightEye().y);
        }

        out.writeInt(this.getRightEyeAvailable() ? 1 : 0);

        try
        {
            out.writeInt(this.getSampleDiagnostic().ordinal());
        }
        catch (ExtractorException e)
        {
            throw new RuntimeException(e);
        }

        out.writeInt(this.getValidPatterns());

        try
        {
            // The template length and bytes are written only for TemplateCreated; a null template
            // is written as length 0, which the reader turns back into null.
            if (this.getFinalDiagnostic() == FinalDiagnostic.TemplateCreated)
            {
                if (this.getTemplate() != null)
                {
                    out.writeInt(this.getTemplate().length);
                    out.writeByteArray(this.getTemplate());
                }
                else
                {
                    out.writeInt(0);
                }
            }
        }
        catch (ExtractorException e)
        {
            throw new RuntimeException(e);
        }

        try
        {
            out.writeInt(this.getLivenessDiagnostic().ordinal());
        }
        catch (ExtractorException e)
        {
            throw new RuntimeException(e);
        }

        try {
            // Writes two floats in the order the reader expects: the eyeglasses score, then the
            // template score.
            out.writeFloat(this.getTemplateInfo().getEyeGlassesScore());
            out.writeFloat(this.getTemplateInfo().getTemplateScore());
        }
        catch (ExtractorException e)
        {
            throw new RuntimeException(e);
        }

        // The facial score closes the stream, matching the last read in the Parcel constructor.
        out.writeFloat(this.getFacialScore());
    }

    /**
     * Used for regenerating your Parcel objects.
     */
    public static final Creator<ExtractionResult> CREATOR = new Creator<ExtractionResult>()
    {
        // Required by Parcelable.Creator; returns an array of nulls of the requested size.
        public ExtractionResult[] newArray(int size)
        {
            return new ExtractionResult[size];
        }

        // Throws a RuntimeException carrying the cause when reading fails with ExtractorException.
        public ExtractionResult createFromParcel(Parcel in)
        {
        	ExtractionResult result = null;

        	try
        	{
        		result = new ExtractionResult(in);
        	}
        	catch (ExtractorException e)
			{
        		throw new RuntimeException(e);
			}

            return result;
        }
    };

    /**
     * Native handle shared by every getter and setter; it is set only at construction and never
     * reassigned.
     */
    private long ptr;

    /**
     * Native methods
     */
    private native long nCreate();

    /**
     * nDestroy is the only release path for ptr, and it is invoked from finalize.
     */
    private native void nDestroy(long ptr);

    private native Rectangle nGetFace(long ptr);

    private native boolean nGetFaceAvailable(long ptr);

    private native int nGetFinalDiagnostic(long ptr);

    private native com.zaldedor.sdk.imaging.Point nGetLeftEye(long ptr);

    private native boolean nGetLeftEyeAvailable(long ptr);

    private native com.zaldedor.sdk.imaging.Point nGetRightEye(long ptr);

    private native boolean nGetRightEyeAvailable(long ptr);

    private native int nGetSampleDiagnostic(long ptr);

    private native byte[] nGetTemplate(long ptr);

    private native int nGetValidPatterns(long ptr);

    private native float nGetFacialScore(long ptr);

    private native int nGetLivenessDiagnostic(long ptr);

    private native TemplateInfo nGetTemplateInfo(long ptr);

    private native void nSetFace(long ptr, Rectangle face);

    private native void nSetFaceAvailable(long ptr, boolean faceAvailable);

    private native void nSetFinalDiagnostic(long ptr, int finalDiagnostic);

    private native void nSetLeftEye(long ptr, com.zaldedor.sdk.imaging.Point leftEye);

    private native void nSetLeftEyeAvailable(long ptr, boolean leftEyeAvailable);

    private native void nSetRightEye(long ptr, com.zaldedor.sdk.imaging.Point rightEye);

    private native void nSetRightEyeAvailable(long ptr, boolean rightEyeAvailable);

    private native void nSetSampleDiagnostic(long ptr, int sampleDiagnostic);

    private native void nSetTemplate(long ptr, byte[] template);

    private native void nSetValidPatterns(long ptr, int validPatterns);

    private native void nSetLivenessDiagnostic(long ptr, int livenessDiagnostic);

    private native void nSetTemplateInfo(long ptr, long templateInfoPtr);

    private native void nSetFacialScore(long ptr, float score);
}
