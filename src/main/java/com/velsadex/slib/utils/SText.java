package com.velsadex.slib.utils;

import android.util.Patterns;

import java.security.SecureRandom;

/**
 * String helpers.
 */
public abstract class SText {
    private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom sRandom = new SecureRandom();

    /**
     * One digit (0-9) as the language writes it: Arabic ("ar") uses the Arabic-Indic digits, every
     * other language the ASCII digits.
     */
    public static String getDigit(int digit, String lang) {
        if (digit < 0 || digit > 9) return "";
        if ("ar".equals(lang)) return String.valueOf((char) ('\u0660' + digit));
        return String.valueOf((char) ('0' + digit));
    }

    /**
     * Letters and digits from a secure random source, so the result may serve as a secret code.
     */
    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(sRandom.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    public static boolean validEmailAddr(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The part before '@', e.g. "anna" for "anna@mail.example"; the whole text when it has no '@'.
     */
    public static String getNameFromEmailAddr(String email) {
        if (email == null) return "";
        int at = email.indexOf('@');
        return at < 0 ? email : email.substring(0, at);
    }
}
