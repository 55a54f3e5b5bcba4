/*
 * Stand-in for Google Sign-In and Google+ sharing (Google Play services): the plain sign-in of
 * FacebookLogin (see there), with Google's request code, action, account and preferences.
 */
package com.google.android.gms.plus;

import com.facebook.login.FacebookLogin;

public class PlusSignIn extends FacebookLogin {
    public PlusSignIn() {
        super(0x4750, "com.google.android.gms.plus.action.SIGN_IN", "plus_sign_in", "Алексей Кузнецов", "alexey@example.com", "https://backend.example/images/avatar_gp.png");
    }
}
