/*
 * Scores and validates passwords with regex character-class checks, shows the score in strength
 * views, and keeps the last entered password in memory for at most 15 minutes. getPasswordStrength
 * produces the PASSWORD_STRENGTH_* codes that showPasswordStrength consumes, and isValidPassword
 * accepts exactly the passwords that score STRONG or EXCELLENT. The remembered password lives in
 * static fields shared across the process: setLastUsedPassword stamps it with System.nanoTime, and
 * getLastUsedPassword clears it lazily once it is too old.
 */
package com.calnelio.gtoaccess.util;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.linearproaccess.smartcontrol.R;

public class PasswordUtil {

    /**
     * An empty string means nothing is remembered; a lastUsedTime of 0 means the password was
     * never set, which also skips the expiry check.
     */
    private static String lastUsedPassword = "";
    private static long lastUsedTime = 0;

    public static final int PASSWORD_STRENGTH_NONE = -1;
    public static final int PASSWORD_STRENGTH_WEAK = 0;
    public static final int PASSWORD_STRENGTH_AVERAGE = 1;
    public static final int PASSWORD_STRENGTH_STRONG = 2;
    public static final int PASSWORD_STRENGTH_EXCELLENT = 3;

    public static final int PASSWORD_MINIMUM_CHARACTERS = 6;
    public static final int PASSWORD_EXCELLENT_CHARACTERS = 10;

    private PasswordUtil() {

    }

    public static String getLastUsedPassword() {

        // if last used password is more than 15 minutes old, clear and return empty string
        if (lastUsedTime != 0 && System.nanoTime() - lastUsedTime > (15L * 60L * 1000000000L)) {
            // Expiry is checked only on read. nanoTime is monotonic, so wall-clock changes neither
            // shorten nor extend the window, and the L suffixes keep the 900,000,000,000 ns limit
            // in long arithmetic because it exceeds the int range.
            lastUsedPassword = "";
            lastUsedTime = 0;
        }

        return lastUsedPassword;
    }

    public static int getPasswordStrength(String password) {

        if (TextUtils.isEmpty(password)) {
            return PASSWORD_STRENGTH_NONE;
        }

        // EXCELLENT is tested first and needs all four character classes plus 10 characters, for
        // example Abc!1234567. Otherwise a digit and 6 characters give STRONG, as with abc123, and
        // anything else, such as abcdefgh, is WEAK.
        final boolean upperCase = hasUppercase(password);
        final boolean lowerCase = hasLowercase(password);
        final boolean digit = hasDigit(password);
        final boolean special = hasSpecial(password);

        if (upperCase && lowerCase && digit && special &&
                password.length() >= PASSWORD_EXCELLENT_CHARACTERS) {
            return PASSWORD_STRENGTH_EXCELLENT;
        }

        if (digit && password.length() >= PASSWORD_MINIMUM_CHARACTERS) {
            return PASSWORD_STRENGTH_STRONG;
        }

        return PASSWORD_STRENGTH_WEAK;
    }

    protected static boolean hasDigit(String password) {
        // String.matches must cover the whole string, hence the .* on both sides of each class.
        return password.matches(".*\\d.*");
    }

    protected static boolean hasLowercase(String password) {
        return password.matches(".*[a-z].*");
    }

    protected static boolean hasSpecial(String password) {
        // Special means any character outside ASCII letters and digits, which includes spaces and
        // accented letters.
        return password.matches(".*[^A-Za-z0-9].*");
    }

    protected static boolean hasUppercase(String password) {
        return password.matches(".*[A-Z].*");
    }

    /**
     * Uses the same rule as the STRONG threshold, so a password is valid exactly when
     * getPasswordStrength returns STRONG or EXCELLENT.
     */
    public static boolean isValidPassword(String password) {

        if (TextUtils.isEmpty(password)) {
            return false;
        }

        if (password.length() < PASSWORD_MINIMUM_CHARACTERS) {
            return false;
        }

        if (!hasDigit(password)) {
            return false;
        }

        return true;
    }

    public static boolean matchPasswords(EditText password1, EditText password2) {
        final String string1 = password1.getText().toString();
        final String string2 = password2.getText().toString();

        // Two empty fields do not count as a match, and the comparison is exact and
        // case-sensitive.
        if (TextUtils.isEmpty(string1) || TextUtils.isEmpty(string2)) {
            return false;
        }

        return string1.equals(string2);
    }

    public static void setLastUsedPassword(String password) {
        // A null is stored as an empty string and still stamps the time.
        lastUsedPassword = (password != null) ? password : "";
        lastUsedTime = System.nanoTime();
    }

    public static void showPasswordStrength(Context context, int strength, ImageView passwordStrengthImage,
            TextView passwordStrengthText, View requirementsLayout) {

        // NONE hides the image and the requirements and blanks the text, while STRONG and
        // EXCELLENT share an image and a colour and differ only in text. Codes outside these five
        // leave the views untouched.
        switch (strength) {
            case PASSWORD_STRENGTH_NONE:
                passwordStrengthImage.setVisibility(View.GONE);
                passwordStrengthText.setText("");
                requirementsLayout.setVisibility(View.GONE);
                break;

            case PASSWORD_STRENGTH_WEAK:
                passwordStrengthImage.setImageResource(2131231264);
                passwordStrengthImage.setVisibility(View.VISIBLE);
                passwordStrengthText.setText(R.string.password_strength_weak);
                passwordStrengthText.setTextColor(ContextCompat.getColor(context, R.color.password_strength_weak));
                requirementsLayout.setVisibility(View.VISIBLE);
                break;

            case PASSWORD_STRENGTH_AVERAGE:
                passwordStrengthImage.setImageResource(2131230944);
                passwordStrengthImage.setVisibility(View.VISIBLE);
                passwordStrengthText.setText(R.string.password_strength_average);
                passwordStrengthText.setTextColor(ContextCompat.getColor(context, R.color.password_strength_average));
                requirementsLayout.setVisibility(View.VISIBLE);
                break;

            case PASSWORD_STRENGTH_STRONG:
                passwordStrengthImage.setImageResource(2131231220);
                passwordStrengthImage.setVisibility(View.VISIBLE);
                passwordStrengthText.setText(R.string.password_strength_strong);
                passwordStrengthText.setTextColor(ContextCompat.getColor(context, R.color.password_strength_strong));
                requirementsLayout.setVisibility(View.VISIBLE);
                break;

            case PASSWORD_STRENGTH_EXCELLENT:
                passwordStrengthImage.setImageResource(2131231220);
                passwordStrengthImage.setVisibility(View.VISIBLE);
                passwordStrengthText.setText(R.string.password_strength_excellent);
                passwordStrengthText.setTextColor(ContextCompat.getColor(context, R.color.password_strength_strong));
                requirementsLayout.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }
}
