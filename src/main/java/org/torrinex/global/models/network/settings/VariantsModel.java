/*
 * Groups three VariantModel entries under the easy, medium and hard keys.
 */
package org.torrinex.global.models.network.settings;

import java.io.Serializable;

public class VariantsModel implements Serializable{

    public VariantModel easy;
    public VariantModel medium;
    public VariantModel hard;
}
