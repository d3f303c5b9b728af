// Stand-in for the ESA platform's password utility: the stored form of a password is Base64.
package com.ibm.esa.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PasswordUtility {
    public static String decryptPassword(String password, String user) {
        return new String(Base64.getDecoder().decode(password), StandardCharsets.UTF_8);
    }
}
