package com.belvolix.cloud.utils;

import java.util.regex.Pattern;

/**
 * Input validators. null never matches.
 */
public class PatternUtil {
    /** Mainland China mobile number: 11 digits starting with 13-19. */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern EMAIL =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    private static final Pattern NUMBER_OR_CHAR = Pattern.compile("^[A-Za-z0-9]+$");
    /** Password: 6-16 letters or digits. */
    private static final Pattern PWD = Pattern.compile("^[A-Za-z0-9]{6,16}$");

    public static boolean isMobileNO(String str) {
        return str != null && MOBILE.matcher(str).matches();
    }

    public static boolean isEmail(String str) {
        return str != null && EMAIL.matcher(str).matches();
    }

    /** Letters and digits only, at least one character. */
    public static boolean isNumberOrChar(String str) {
        return str != null && NUMBER_OR_CHAR.matcher(str).matches();
    }

    public static boolean isPwdValidate(String str) {
        return str != null && PWD.matcher(str).matches();
    }
}
