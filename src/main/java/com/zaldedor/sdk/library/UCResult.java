/*
 * Carries the outcome of a capture as a Parcelable. On success it holds a final diagnostic,
 * template bytes with their scores, a liveness diagnostic and QR data; on failure it holds a
 * UserControlException. Captured images are not stored in the object but read from and added to
 * the list returned by Singleton.getInstance(). Each parceled field is preceded by an int flag, 1
 * when present and 0 when null, and createFromParcel checks the flags in the order writeToParcel
 * writes them.
 */
package com.zaldedor.sdk.library;

import android.os.Parcel;
import android.os.Parcelable;

import com.zaldedor.sdk.extractor.FinalDiagnostic;
import com.zaldedor.sdk.extractor.LivenessDiagnostic;
import com.zaldedor.sdk.extractor.TemplateInfo;

import java.util.List;

public class UCResult implements Parcelable{

    /* -------------------------------------
	 * 	CONSTRUCTORES
	 * ------------------------------------- 
	 */
	public UCResult(){}

    public UCResult(FinalDiagnostic finalDiagnostic, byte[] template, TemplateInfo templateInfo, LivenessDiagnostic livenessDiagnostic, String QRData){
		this._finalDiagnostic = finalDiagnostic;
		this._template = template;
		this.templateInfo = templateInfo;
		this._livenessDiagnostic = livenessDiagnostic;
        this.QRData = QRData;
	}
	
	public UCResult(UserControlException e) {
		this._exception = e;
	}


	
	/* -------------------------------------
	 * 	ATRIBUTOS FUNCIONALES
	 * ------------------------------------- 
	 */
	
	
	/**
	 * Diagnóstico 
	 */
	private FinalDiagnostic _finalDiagnostic;
	public FinalDiagnostic getFinalDiagnostic(){ return this._finalDiagnostic; }
	
	
	/**
	 * Plantilla
	 */
	private byte[] _template = null;
	public byte[] getTemplate(){ return this._template; }
	
	
	/**
	 * Datos adicionales de la plantilla
	 */
	private TemplateInfo templateInfo = null;
	public TemplateInfo getTemplateInfo(){ return this.templateInfo; }


    /**
     * Diagnóstico de liveness
     */
    private LivenessDiagnostic _livenessDiagnostic;
    public LivenessDiagnostic getLivenessDiagnostic(){ return this._livenessDiagnostic; }

    public String getQRData() {
        return QRData;
    }

    private String QRData;

	/**
	 * writeToParcel does not carry the images, so a UCResult rebuilt from a parcel reads them from
	 * Singleton.getInstance() in the receiving process.
	 */
	public List<FPhiImage> getImages(){ return Singleton.getInstance().getImageList(); }
	
	public void addImage(FPhiImage image){
        Singleton.getInstance().addImage(image);
	}
	
	/**
	 * Excepción
	 */
	private UserControlException _exception;
	public UserControlException getException(){ return this._exception; }
	public void setException(UserControlException value){ this._exception = value; }
	
	
	/* -------------------------------------
	 * 	PARCELABLE
	 * ------------------------------------- 
	 */
	@Override
	public int describeContents() {		
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if(_template != null){
			dest.writeInt(1);
			// The length goes first so the reader can allocate the exact buffer that readByteArray
			// fills.
			dest.writeInt(_template.length);
			dest.writeByteArray(_template);
		}else
			dest.writeInt(0);		
		
		if(templateInfo != null){
			dest.writeInt(1);
			// Only these two scores are written, so the TemplateInfo rebuilt by the reader holds
			// just these values.
			dest.writeFloat(templateInfo.getEyeGlassesScore());
			dest.writeFloat(templateInfo.getTemplateScore());
		}else
			dest.writeInt(0);
		
		if(_finalDiagnostic != null){
			dest.writeInt(1);
			dest.writeInt(FinalDiagnostic.getValue(_finalDiagnostic));
		}else
			dest.writeInt(0);

        if(_livenessDiagnostic != null){
            dest.writeInt(1);
            dest.writeInt(LivenessDiagnostic.getValue(_livenessDiagnostic));
        }else
            dest.writeInt(0);
		
		if(_exception != null){
			dest.writeInt(1);
			// writeParcelable records the class name, so the reader must pass a class loader that
			// can load UserControlException.
			dest.writeParcelable(_exception,flags);
		}else
			dest.writeInt(0);

		if(QRData != null){
			dest.writeInt(1);
			dest.writeString(QRData);
		}else
			dest.writeInt(0);

    }

	public static final Parcelable.Creator<UCResult> CREATOR = new Parcelable.Creator<UCResult>() {		
		public UCResult createFromParcel(Parcel in) {
			UCResult ucr = new UCResult();
			ucr.templateInfo = null;
			int tamArray = 0;
			
			// A field whose flag is 0 keeps its default, which is null.
			if(in.readInt() != 0){
				tamArray = in.readInt();
				byte[] tmp = new byte[tamArray];
				in.readByteArray(tmp);
				ucr._template = tmp;				
			}			
			if(in.readInt() != 0){
				float eyeGlassesScore = in.readFloat();
				float TemplateScore = in.readFloat();
				ucr.templateInfo = new TemplateInfo();
				ucr.templateInfo.setEyeGlassesScore(eyeGlassesScore);
				ucr.templateInfo.setTemplateScore(TemplateScore);
			}
			
			// Both diagnostics travel as int codes and are mapped back with getEnum.
			if(in.readInt() != 0)
				ucr._finalDiagnostic = FinalDiagnostic.getEnum(in.readInt());
			
			 if(in.readInt() != 0)
	                ucr._livenessDiagnostic = LivenessDiagnostic.getEnum(in.readInt());
			
			if(in.readInt() != 0)
				ucr._exception = in.readParcelable(UserControlException.class.getClassLoader());		

			if(in.readInt() != 0)
				ucr.QRData = in.readString();
			
			return ucr;
		}
		
		public UCResult[] newArray(int size) {
			return new UCResult[size];
		}
	};
	
	
}
