/*
 * Holds one login session's data: login, session and user codes, names, dealer and agent flags,
 * status codes, trade date, server time settings, two-factor fields, branch data and an untyped
 * client list. Equality, hash code and text form all rest on sLoginID alone.
 */
package com.zalrilio.model.abstractmodel;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;

public class FXLoginModel implements Serializable {

    public static final String OBJECT_NAME = "FXLogin";
    public static final int CS_AGENT_GROUP_TYPE = 27;

    public static final int ERROR_LOGIN_AGENT_TYPE = 0;
    public static final int ERROR_LOGIN_CS_TYPE = 1;
    public static final int ERROR_LOGIN_DSCS_TYPE = 2;

    protected String sObjName;
    protected String sLoginID;
    protected String sSessionID;
    protected String sUserCode;
    protected String sFirstName;
    protected String sLastName;
    protected Boolean bDealer;
    protected Boolean bAgent;
    protected Integer nLoginStatus;
    protected Integer nErrorLoginType;
    protected Integer nAgentGroupType;
    protected Date dtCurrentTrade;
    protected Long serverGMT;
    protected String serverTimeZone;
    protected String sOTPSecret;
    protected Integer n2FAMode;
    protected Integer nBranchCode;
    protected String sBranchCompanyName;
    protected String sBranchCurrency;
    protected Integer nSecurityStatus;

    /**
     * Raw ArrayList, so element types are not checked when clients are added or read.
     */
    protected ArrayList clientList;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof FXLoginModel) {
            // Equal when both login IDs match; the argument's sLoginID must be non-null or this
            // throws NullPointerException.
            return (((FXLoginModel) o).sLoginID.equals(sLoginID));
        }
        return false;
    }

    @Override
    public String toString() {
        return sLoginID;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only sLoginID, which must be set before the object is put in a
        // hashed collection.
        return sLoginID.hashCode();
    }

    /**
     * @return the sObjName
     */
    public String getObjName() {
        return sObjName;
    }

}
