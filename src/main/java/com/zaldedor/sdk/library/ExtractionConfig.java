/*
 * Holds face-extraction settings: quality filter, multi-face flag, crop debug flag, crop
 * percentage and liveness precision. It can be sent through an Android Parcel. The quality filter
 * and liveness precision are kept consistent, so the filter may not be Off while liveness is on.
 * One setter enforces this by rejecting that filter, and the other by raising the filter to Low.
 * Writing and reading the parcel must use the same field order.
 */
package com.zaldedor.sdk.library;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.extractor.ExtractorExceptionType;
import com.zaldedor.sdk.extractor.ImageQualityFilter;
import com.zaldedor.sdk.extractor.LivenessDetectionPrecision;

public class ExtractionConfig implements Parcelable
{
	private ImageQualityFilter imageQualityFilter;
	private boolean multiFace;

	private boolean cropImageDebug;
	private float cropImagePercent;
	private LivenessDetectionPrecision livenessDetectionPrecission;

	/**
	 * Defaults are a Low quality filter, liveness Off, a single face, crop debug on and a crop
	 * factor of 1.2.
	 */
	public ExtractionConfig()
	{
		cropImageDebug = true;
		cropImagePercent = 1.2f;
		imageQualityFilter = ImageQualityFilter.Low;
		livenessDetectionPrecission = LivenessDetectionPrecision.Off;
		multiFace = false;
	}

	public ExtractionConfig(UCConfiguration configuration)
	{
        // A null configuration returns early, leaving both enums null, the booleans false and the
        // percent 0.
        if(configuration == null)
            return;

	    switch (configuration.getMode())
        {
            case Authenticate:
            case WizardRegister:
            case WizardLiveness:
                break;
        }
		// Crop settings are copied from the configuration's own extraction config when present;
		// otherwise the defaults true and 1.2 are used. The remaining three fields are set to
		// their defaults either way.
		cropImageDebug = (configuration.getExtractionConfig() != null ? configuration.getExtractionConfig().getCropImageDebug() : true);
		cropImagePercent = (configuration.getExtractionConfig() != null ? configuration.getExtractionConfig().getCropImagePercent() : 1.2f);

		imageQualityFilter = ImageQualityFilter.Low;
		livenessDetectionPrecission = LivenessDetectionPrecision.Off;
		multiFace = false;
	}

	public void setImageQualityFilter(ImageQualityFilter imageQualityFilter) throws ExtractorException
	{
		// For example, with liveness on, passing Off throws InvalidQualityPrecision and keeps the
		// previous filter.
		if ((livenessDetectionPrecission != LivenessDetectionPrecision.Off) && (imageQualityFilter == ImageQualityFilter.Off))
		{
			throw new ExtractorException(ExtractorExceptionType.InvalidQualityPrecision);
		}
		else
		{
			this.imageQualityFilter = imageQualityFilter;
		}
	}

	public ImageQualityFilter getImageQualityFilter()
	{
		return this.imageQualityFilter;
	}

	public boolean isMultiFace()
	{
		return this.multiFace;
	}

	public void setMultiFace(boolean multiFace)
	{
		this.multiFace = multiFace;
	}

    public void setCropImageDebug(boolean cropImageDebug) { this.cropImageDebug = cropImageDebug; }

    public boolean getCropImageDebug() { return this.cropImageDebug; }

    public void setCropImagePercent(float cropImagePercent) { this.cropImagePercent = cropImagePercent; }

    public float getCropImagePercent() { return this.cropImagePercent; }

	public static final Creator<ExtractionConfig> CREATOR
			= new Creator<ExtractionConfig>() {
		public ExtractionConfig createFromParcel(Parcel in) {
			ExtractionConfig qualityConfig = new ExtractionConfig();
			try
			{
				// The int is an ordinal index into values(); a value outside that range throws
				// ArrayIndexOutOfBoundsException. Liveness is still Off on the fresh instance at
				// this point, so this setter does not throw here.
				qualityConfig.setImageQualityFilter(ImageQualityFilter.values()[in.readInt()]);
			}
			catch (ExtractorException e)
			{
				Log.e("EXTRACTOR", e.getExceptionType() + " " + e.getLocalizedMessage());
			}

			qualityConfig.setMultiFace(in.readInt() == 1);

            qualityConfig.setCropImageDebug(in.readInt() == 1);
            qualityConfig.setCropImagePercent(in.readFloat());

			// Read after the filter, so a non-Off precision arriving with an Off filter lifts the
			// filter to Low.
			qualityConfig.setLivenessDetectionPrecission(LivenessDetectionPrecision.values()[in.readInt()]);

            return qualityConfig;
		}

		public ExtractionConfig[] newArray(int size) {
			return new ExtractionConfig[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order here must match createFromParcel: filter, multi-face, crop debug, crop
		// percent, then liveness.
		out.writeInt(imageQualityFilter.ordinal());

		out.writeInt(multiFace ? 1 : 0);

        out.writeInt(cropImageDebug ? 1 : 0);
        out.writeFloat(cropImagePercent);

		out.writeInt(livenessDetectionPrecission.ordinal());
	}

	public LivenessDetectionPrecision getLivenessDetectionPrecission() {
		return livenessDetectionPrecission;
	}

	public void setLivenessDetectionPrecission(LivenessDetectionPrecision livenessDetectionPrecission) {
		if ((livenessDetectionPrecission != LivenessDetectionPrecision.Off) && (imageQualityFilter == ImageQualityFilter.Off))
		{
			this.imageQualityFilter = ImageQualityFilter.Low;
		}

		this.livenessDetectionPrecission = livenessDetectionPrecission;
	}
}
