/*
 * Base view for the capture control. The constructor reads the UCConfiguration from the bundle's
 * "configuration" entry, falling back to a default. RestartExtractor then builds an
 * ExtractionConfig, an ExtractorConfigurationManager sized to the camera preview, and the
 * Extractor. If any of these steps fails, construction throws a UserControlException carrying the
 * localized license error text. Finish hands a result to the callback given at construction.
 */
package com.zaldedor.sdk.ui;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.zaldedor.sdk.extractor.Extractor;
import com.zaldedor.sdk.extractor.ExtractorConfigurationManager;
import com.zaldedor.sdk.extractor.ExtractorException;
import com.zaldedor.sdk.library.ExtractionConfig;
import com.zaldedor.sdk.library.UCConfiguration;
import com.zaldedor.sdk.library.UCResult;
import com.zaldedor.sdk.library.UserControlException;
import com.zaldedor.sdk.library.UserControlExceptionType;

/**
 * <h1>FPhiUserControlBase</h1>
 * <p>
 * FPhiUserControlBase extends {@link RelativeLayout}.
 * <p>
 * 
 * Base view of the user control; holds the configuration and the extractor.
 * 
 */
public class FPhiUserControlBase extends RelativeLayout {

    public interface OnFragmentFinished {
        void finish(UCResult identyUCResult);
    }

	private UCConfiguration configuration;
	private OnFragmentFinished fragmentFinished = null;
	/**
	 * Static, so it is shared by every instance; each RestartExtractor or setExtractor call
	 * replaces it for all of them.
	 */
	private static Extractor extractor;
	private ExtractionConfig extractionConfig;
	private ExtractorConfigurationManager ecm = null;
	
	public FPhiUserControlBase(Context context,Bundle args,OnFragmentFinished ff) throws ExtractorException {
		super(context);
		

		this.fragmentFinished = ff;
		// Takes the arguments if it's needed.
		if (args != null) {
			configuration =  (UCConfiguration) args.getParcelable("configuration");
		}
		if(configuration == null)
		{
			configuration = new UCConfiguration();
		}
	
		// Creates the extractor; failure is reported as a license error.
		if (!RestartExtractor()) 
			throw new UserControlException(getResources().getString(getResourceIdByName(getContext().getPackageName(),"string","fphiuc_error_licenses")), new Throwable(String.valueOf(UserControlExceptionType.ExtractionLicenseError)));	
		
		
	
	}
	
	// Extractor
	protected boolean RestartExtractor() {

		// First creates the extraction config.
		extractionConfig = new ExtractionConfig(configuration);

		// Generates the extractor configuration manager and applies the
		// general and extraction config settings to the ecm.
		
		try {
			// A configuration failure returns false, which the constructor reports as a license
			// error; an ExtractorException from the Extractor constructor does the same.
			ecm = ApplyECMSettings(extractionConfig);
		} catch (UserControlException e) {
			e.printStackTrace();
			return false;
		}

		// Creates the extractor with the ecm generated.
		if (ecm != null) {
			try {
				extractor = new Extractor(ecm);
			} catch (ExtractorException e) {
				return false;
			}
		}

		return true;
	}

	private ExtractorConfigurationManager ApplyECMSettings(ExtractionConfig extractionCfg) throws UserControlException {

		if (configuration.getMode() == null || extractionCfg == null) {
			throw new UserControlException("Invalid mode or extractor configuration.", new Throwable(String.valueOf(UserControlExceptionType.ControlNotInitializedError)));
		}

		Point size = configuration.getCameraPreviewSize();
		
		if (size == null) 
			size = new Point(640, 480);
		
		ExtractorConfigurationManager mECM = null;
		
		// The largest allowed eye distance is 30% of the shorter preview side: the default 640x480
		// gives (int)(480*0.30) = 144 pixels.
		int maxDist=(int)(Math.min(size.x, size.y)*0.30f);
		
		try {

			// If ExtractorException is thrown, a UserControlException is thrown instead of
			// returning a partly configured manager.
			mECM = ExtractorConfigurationManager.getSuggestedExtractorConfigurationManager(size.x, size.y);			
			mECM.setImageQualityFilter(extractionCfg.getImageQualityFilter());
			mECM.setLivenessDetectionPrecision(extractionCfg.getLivenessDetectionPrecission());
			mECM.setMultiFace(extractionCfg.isMultiFace());
			mECM.setMaximumDistanceBetweenEyesAllowed(maxDist);
			

		} catch (ExtractorException ex) {
			ex.printStackTrace();
			throw new UserControlException("Invalid mode or extractor configuration.", new Throwable(String.valueOf(UserControlExceptionType.ControlNotInitializedError)));
		}
		return mECM;
	}
	
	// Auxiliar functions.
	
	public void Finish(UCResult result) {
		 // Requires the callback passed to the constructor to be non-null.
		 fragmentFinished.finish(result);
	}
	
	
	public UCConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * Does not rebuild extractionConfig or the extractor; the new value takes effect the next time
	 * RestartExtractor runs.
	 */
	public void setConfiguration(UCConfiguration configuration) {

		this.configuration = configuration;
	}
	
	public Extractor getExtractor() {
		return extractor;
	}
	
	public void setExtractor(Extractor extractor) {
		FPhiUserControlBase.extractor = extractor;
	}


	public ExtractionConfig getExtractionConfig() {

		return extractionConfig;
	}

	public void setExtractionConfig(ExtractionConfig extractionConfig) {

		this.extractionConfig = extractionConfig;
	}

	public void setExtractionConfig(UCConfiguration cfg) {

		extractionConfig = new ExtractionConfig(cfg);
	}
	public int getResourceIdByName(String packageName, String className, String resourceId)
	{
		// getIdentifier returns 0 when no resource matches, and getString then throws
		// Resources.NotFoundException.
		int res = getResources().getIdentifier(resourceId, className, packageName);

		return res;
	}


}
