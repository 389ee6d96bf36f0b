/*
 * Reads the platform name, server-properties URL and version details from the string resources of
 * the given Context. The constructor builds one PlatformStyle, and getPlatformStyle returns that
 * same object.
 */
package com.zalrilio.platform;

import android.content.Context;

import com.zalrilio.R;

public class PlatformInfo {

    private Context context;
    private PlatformStyle platformStyle;

    public PlatformInfo(Context context) {
        this.context = context;
        // getPlatformName reads through context, so the field must be assigned before this call.
        String platform = getPlatformName();
        if ("iMarketsTrader".equals(platform)) {
            this.platformStyle = new PlatformStyle();
        } else {
            this.platformStyle = new com.zalrilio.platform.PlatformStyle();
        }
    }

    public String getPlatformName() {
        return context.getString(R.string.platform);
    }

    public String getServerPropertiesUrl() {
        return context.getString(R.string.server_properties_url);
    }

    /**
     * Returns 0 when the version_code string is not a valid integer, because the
     * NumberFormatException is swallowed.
     */
    public int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = Integer.parseInt(context.getString(R.string.version_code));
        } catch (NumberFormatException e) {
            // ignore
        }
        return versionCode;
    }

    public String getVersionName() {
        return context.getString(R.string.version_name);
    }

    public PlatformStyle getPlatformStyle() {
        return platformStyle;
    }


}
