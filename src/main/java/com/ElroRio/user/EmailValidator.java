/*
 * Checks an address against the platform's email pattern, which must match the whole string.
 */
package com.ElroRio.user;

import android.util.Patterns;

public class EmailValidator {

    public static boolean isValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
