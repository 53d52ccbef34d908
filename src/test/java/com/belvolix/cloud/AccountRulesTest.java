/*
 * Plain JUnit checks of the rules sign-in relies on, run without an Android runtime. They pin
 * PatternUtil at the edges of each pattern, and they pin the hash helper and the salt generator
 * that password handling uses.
 */
package com.belvolix.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.belvolix.cloud.utils.EncryptUtil;
import com.belvolix.cloud.utils.PatternUtil;
import com.belvolix.cloud.utils.StringUtil;

import org.junit.Test;

/** The rules sign-in rests on: the input patterns and the salted password hash. */
public class AccountRulesTest {

    @Test
    public void patternsTellPhoneEmailAndAccount() {
        assertTrue(PatternUtil.isMobileNO("13800138000"));
        // Fails because the second digit must be 3-9; the next line fails because it has ten
        // digits, not eleven.
        assertFalse(PatternUtil.isMobileNO("12800138000"));
        assertFalse(PatternUtil.isMobileNO("1380013800"));
        assertTrue(PatternUtil.isEmail("a.b@mail.example.com"));
        assertFalse(PatternUtil.isEmail("13800138000"));
        // Fails because the pattern needs at least one dot and a final label of two or more
        // letters.
        assertFalse(PatternUtil.isEmail("a@b"));
        assertTrue(PatternUtil.isNumberOrChar("bobby1"));
        assertFalse(PatternUtil.isNumberOrChar("bob by"));
        assertTrue(PatternUtil.isPwdValidate("abc123"));
        // Five characters is one below the minimum of 6; the next case fails on "!", which is
        // neither a letter nor a digit.
        assertFalse(PatternUtil.isPwdValidate("abc12"));
        assertFalse(PatternUtil.isPwdValidate("abc12345!"));
    }

    @Test
    public void passwordHashIsSha256OfPasswordAndSalt() {
        // The fixed hex digest of "abc" ties the helper to lowercase hex SHA-256 of the string as
        // given.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                EncryptUtil.encryptSHA256ToString("abc"));
        String salt = StringUtil.getRandomString(32);
        assertEquals(32, salt.length());
        // Two 32-character draws from 62 symbols match with chance 62^-32, so this check does not
        // flake.
        assertNotEquals(salt, StringUtil.getRandomString(32));
    }
}
