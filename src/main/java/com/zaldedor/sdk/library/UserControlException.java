/*
 * A runtime exception that carries a message or a UserControlExceptionType code and can travel in
 * a Parcel, for example inside UCResult. The parcel holds the message string, then a 1/0 flag and,
 * if the flag is 1, the type code.
 */
package com.zaldedor.sdk.library;

import android.os.Parcel;
import android.os.Parcelable;

public class UserControlException extends RuntimeException implements Parcelable {
	
	private static final long serialVersionUID = 1L;

	public UserControlException(){ }
	
    private String _message;
	public UserControlException(String message) {
        super(message);
        _message = message;
    }

    public UserControlException(String message, Throwable cause) {
        super(message, cause);
        _message = message;
    }
	
	
	/* -------------------------------------
	 * 	ATRIBUTOS FUNCIONALES
	 * ------------------------------------- 
	 */
	private UserControlExceptionType _exceptionType;
	public UserControlExceptionType getExceptionType(){ return this._exceptionType; }
	
	public UserControlException(UserControlExceptionType type){
		this._exceptionType = type;
	}
	
	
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
		// writeString accepts null, which is what the type-only constructor leaves here.
		dest.writeString(_message);
		if(_exceptionType != null){
			dest.writeInt(1);
			dest.writeInt(UserControlExceptionType.getValue(_exceptionType));
		}else
			dest.writeInt(0);		
	}
	
	public static final Parcelable.Creator<UserControlException> CREATOR = new Parcelable.Creator<UserControlException>() {		
		public UserControlException createFromParcel(Parcel in) {
			// Built with the no-arg constructor, so only _message is restored. getMessage()
			// returns null and the cause is not carried.
			UserControlException ucr = new UserControlException();
			ucr._message = in.readString();
			// An unknown code makes getEnum return null, the same result as an absent type.
			if(in.readInt() ==1)				
				ucr._exceptionType = UserControlExceptionType.getEnum(in.readInt());
			else
				ucr._exceptionType = null;
			return ucr;
		}
		
		public UserControlException[] newArray(int size) {
			return new UserControlException[size];
		}
	};	
	

}
