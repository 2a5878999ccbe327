package com.norlebex.gdprconsent;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import java.io.Serializable;

/**
 * Names the SharedPreferences key that holds the consent choice and the privacy policy URL.
 */
public final class GdprConsentSource implements Serializable {
    public static final Builder builder = new Builder(null);

    @NonNull
    public final String resultKey;
    @StringRes
    public final int privacyPolicyUrl;

    private GdprConsentSource(@NonNull String resultKey, @StringRes int privacyPolicyUrl) {
        this.resultKey = resultKey;
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    public static final class Builder {
        private final String resultKey;

        private Builder(String resultKey) {
            this.resultKey = resultKey;
        }

        @NonNull
        public Builder resultKey(@NonNull String key) {
            return new Builder(key);
        }

        @NonNull
        public GdprConsentSource privacyPolicyUrl(@StringRes int url) {
            return new GdprConsentSource(resultKey, url);
        }
    }
}
