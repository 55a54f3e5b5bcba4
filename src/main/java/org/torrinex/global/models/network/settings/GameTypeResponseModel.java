/*
 * One game type entry from the settings reply, held by SettingsResponseModel in its gameTypes
 * array. The fields are public and filled directly by Gson; main and variants map by field name.
 */
package org.torrinex.global.models.network.settings;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GameTypeResponseModel implements Serializable {

    @SerializedName("type_code")
    public int typeCode;

    @SerializedName("type_name")
    public String typeName;

    @SerializedName("type_description")
    public String typeDescription;

    @SerializedName("type_parent")
    public String typeParent;

    @SerializedName("type_model_code")
    public String typeModelCode;

    public boolean main;

    public VariantsModel variants;
}
