/*
 * Stores an integer from a text preference. setText parses the entered string into value and
 * persists its string form. It then tells dependent preferences when the blocking state flips.
 * getText and shouldDisableDependents both read the integer, so text that does not parse behaves
 * exactly like no value.
 */
package com.norlebex.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.R;

import com.takisoft.preferencex.EditTextPreference;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class EditTextIntegerPreference extends EditTextPreference {
    // Null means no value or text that did not parse as an integer.
    public Integer value = null;

    public EditTextIntegerPreference(
        @NotNull Context context,
        @Nullable AttributeSet attrs
    ) {
        // Uses the library's edit text preference style and no default style resource.
        this(context, attrs, R.attr.editTextPreferenceStyle, 0);
    }

    public EditTextIntegerPreference(
        @NotNull Context context,
        @Nullable AttributeSet attrs,
        int defStyleAttr, int defStyleRes
    ) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public String getText() {
        return (value == null) ? null : value.toString();
    }

    /**
     * Blocking follows the integer: EditTextPreference's own check reads a text field that setText
     * below never writes.
     */
    @Override
    public boolean shouldDisableDependents() {
        return (value == null) || !isEnabled();
    }

    @Override
    public void setText(String value) {
        final boolean wasBlocking = shouldDisableDependents();
        // For example, "42" stores 42, while "4x" or "" stores null.
        this.value = (value == null) ? null : StringsKt.toIntOrNull(value);
        // The persisted string comes from the parsed integer, so unparseable text is stored as
        // null rather than as typed.
        persistString(getText());
        final boolean isBlocking = shouldDisableDependents();
        // Dependents are notified only when blocking actually changes, for example when "42" is
        // replaced by "x".
        if (isBlocking != wasBlocking)
            notifyDependencyChange(isBlocking);
    }
}
