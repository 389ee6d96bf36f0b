/*
 * Holds one dealer's login session details. equals, hashCode and toString all rest on
 * sDealerUsername alone, so that field must be non-null before instances are hashed, printed or
 * passed to equals.
 */
package com.zalrilio.model.abstractmodel;

import java.io.Serializable;
import java.sql.Date;

public class FXDealerLoginModel implements Serializable{
	
	public static final String OBJECT_NAME = "FXDealerLogin";
 	
 	protected String sObjName;

 	protected String sDealerUsername; 
  protected Date dtCurrentTrade;
 	protected long serverGMT;
	protected String serverTimeZone;
    protected Integer nBranchCode;
    protected String  sBranchName;
    protected String  sLastName;
    protected String  sFirstName;
 	protected Integer nLoginStatus;
 	protected String  sSessionID;
 	
  public boolean equals(final Object obj) {
      if (this == obj) {
          return true;
      }
      if (!(obj instanceof FXDealerLoginModel)) {
          return false;
      }
      final FXDealerLoginModel model = (FXDealerLoginModel) obj;
      // A null or foreign argument fails the instanceof test above and returns false. Two logins
      // with the same username are equal whatever their session or status fields hold.
      return model.sDealerUsername.equals(this.sDealerUsername);
  }
  
  public String toString() {
		return sDealerUsername; 
	}
 
  @Override
  public int hashCode() {
    return sDealerUsername.hashCode();
  }

	protected Integer nSecurityStatus;

	/**
	 * @return the objName
	 */
	public String getObjName() {
		return sObjName;
	}	
}
