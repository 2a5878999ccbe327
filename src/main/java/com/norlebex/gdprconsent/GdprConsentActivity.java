package com.norlebex.gdprconsent;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.melviria.ingressportalcalc.R;

/**
 * The consent screen: a text, the privacy policy link and a button for each choice. A choice is
 * stored under the source's key and the screen finishes with RESULT_OK; back stores ABORT.
 */
public class GdprConsentActivity extends AppCompatActivity {
    private static final String EXTRA_SOURCE = "gdprConsentSource";

    private GdprConsentSource source;

    @NonNull
    public static ConsentStatus getConsentStatus(@NonNull Context context, @NonNull GdprConsentSource source) {
        return ConsentStatus.valueOf(preferences(context).getString(source.resultKey, ConsentStatus.UNKNOWN.name()));
    }

    public static void startForResult(@NonNull Activity activity, int requestCode, @NonNull GdprConsentSource source) {
        activity.startActivityForResult(createIntent(activity, GdprConsentActivity.class, source), requestCode);
    }

    /**
     * Withdraws the stored choice, then asks again.
     */
    public static void start(@NonNull Activity activity, @NonNull GdprConsentSource source) {
        preferences(activity).edit().remove(source.resultKey).apply();
        activity.startActivity(createIntent(activity, GdprConsentActivity.class, source));
    }

    /**
     * A stored BUY_APP or ABORT is cleared so that the next start asks again.
     */
    public static void handleRejectedConsent(@NonNull Context context, @NonNull GdprConsentSource source) {
        if (getConsentStatus(context, source).needsConsent()) {
            preferences(context).edit().remove(source.resultKey).apply();
        }
    }

    @NonNull
    public static Intent createIntent(@NonNull Context context, @NonNull Class<? extends GdprConsentActivity> activityClass, @NonNull GdprConsentSource source) {
        return new Intent(context, activityClass).putExtra(EXTRA_SOURCE, source);
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected void store(@NonNull ConsentStatus status) {
        preferences(this).edit().putString(source.resultKey, status.name()).apply();
    }

    private void choose(@NonNull ConsentStatus status) {
        store(status);
        setResult(RESULT_OK);
        finish();
    }

    private void buyApp() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            // No store on this device: the choice is stored all the same.
        }
        choose(ConsentStatus.BUY_APP);
    }

    private void openPrivacyPolicy() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(source.privacyPolicyUrl))));
        } catch (ActivityNotFoundException e) {
            // No browser on this device.
        }
    }

    private void add(LinearLayout layout, TextView view, @StringRes int text, @Nullable Runnable click) {
        view.setText(text);
        if (click != null) {
            view.setOnClickListener(v -> click.run());
        }
        layout.addView(view);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        source = (GdprConsentSource) getIntent().getSerializableExtra(EXTRA_SOURCE);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        add(layout, new TextView(this), R.string.gdpr_consent_text, null);
        add(layout, new Button(this), R.string.gdpr_consent_policy, this::openPrivacyPolicy);
        add(layout, new Button(this), R.string.gdpr_consent_personalized, () -> choose(ConsentStatus.PERSONALIZED));
        add(layout, new Button(this), R.string.gdpr_consent_non_personalized, () -> choose(ConsentStatus.NON_PERSONALIZED));
        add(layout, new Button(this), R.string.gdpr_consent_buy, this::buyApp);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
    }

    @Override
    public void onBackPressed() {
        store(ConsentStatus.ABORT);
        super.onBackPressed();
    }
}
