// Stand-in for Google Mobile Ads' AdRequest: a plain ad request; the stand-in ads need nothing from it.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
