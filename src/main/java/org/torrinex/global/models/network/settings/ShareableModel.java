/*
 * One share target from the sharing settings, parsed by Gson. The enabled and id fields map by
 * their own names. The package key maps to mPackage, because package is a Java keyword and cannot
 * be a field name.
 */
package org.torrinex.global.models.network.settings;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ShareableModel implements Serializable {
    boolean enabled;
    String id;
    @SerializedName("package")
    String mPackage;
    @SerializedName("url")
    String mUrl;

    public boolean isEnabled() {
        return enabled;
    }

    public String getId() {
        return id;
    }

    public String getPackage() {
        return mPackage;
    }

    public String getUrl() {
        return mUrl;
    }
}
