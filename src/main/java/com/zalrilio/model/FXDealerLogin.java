/*
 * Builds a dealer login snapshot from an NRecord by reading ten tagged values into fields declared
 * in FXDealerLoginModel, then exposes them through getters. Every tag is read without a presence
 * check, so a lookup that throws FieldNotFoundException aborts construction and no partial object
 * is produced.
 */
package com.zalrilio.model;

import com.zalrilio.model.abstractmodel.FXDealerLoginModel;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

public class FXDealerLogin extends FXDealerLoginModel {

    public FXDealerLogin(NRecord rec) throws FieldNotFoundException {

        // Replaces the object name held by the base model with this subclass's name.
        sObjName = "FXDealerLogin";

        nBranchCode = rec.getIntValueByTag("nBranchCode");
        sDealerUsername = rec.getStringValueByTag("sDealerUsername");
        nLoginStatus = rec.getIntValueByTag("nLoginStatus");
        sSessionID = rec.getStringValueByTag("sSessionID");
        sFirstName = rec.getStringValueByTag("sFirstName");
        sLastName = rec.getStringValueByTag("sLastName");
        sBranchName = rec.getStringValueByTag("sBranchName");
        nSecurityStatus = rec.getIntValueByTag("nSecurityStatus");
        // Unlike the int and string tags around it, this value is read as a long, and getServerGMT
        // returns it as a primitive long.
        serverGMT = rec.getLongValueByTag("serverGMT");
        serverTimeZone = rec.getStringValueByTag("serverTimeZone");
    }

    public Integer getBranchCode() {
        return nBranchCode;
    }

    public String getDealerUsername() {
        return sDealerUsername;
    }

    public Integer getLoginStatus() {
        return nLoginStatus;
    }

    public String getSessionID() {
        return sSessionID;
    }

    public String getFirstName() {
        return sFirstName;
    }

    public String getLastName() {
        return sLastName;
    }

    public String getBranchName() {
        return sBranchName;
    }

    public Integer getSecurityStatus() {
        return nSecurityStatus;
    }

    public long getServerGMT() {
        return serverGMT;
    }

    public String getServerTimeZone() {
        return serverTimeZone;
    }
}
