/*
 * Its events are named GooglePlusManager, and shared links use the URL keyed by "gp".
 */
package org.torrinex.global.managers.network.social;

import com.google.android.gms.plus.PlusSignIn;

public class GooglePlusManager extends FacebookManager {
    public GooglePlusManager() {
        super(new PlusSignIn(), "gp", "profile", "email");
    }
}
