package com.belvolix.cloud.stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the accounts that the account server and the htcloud cloud keep on the real side (not
 * to be had here). Both stand-ins ({@link AccountServer}, {@link CloudStandIn}) share this one store.
 * Passwords are kept as the app sends them: SHA-256 of password + salt, with the salt.
 */
public class Accounts {

    public static class Account {
        public String loginname;
        public String phonenum = "";
        public String email = "";
        public String nickname = "";
        public String salt;
        public String pwd;
    }

    private static final List<Account> accounts = new ArrayList<>();
    private static final Map<String, String> codes = new HashMap<>();   // phone or email -> code
    private static final Map<String, Account> tokens = new HashMap<>(); // access token -> account
    private static final SecureRandom random = new SecureRandom();

    public static synchronized void clear() {
        accounts.clear();
        codes.clear();
        tokens.clear();
    }

    public static synchronized Account find(String loginname, String phone, String email) {
        for (Account a : accounts) {
            if ((loginname != null && loginname.equals(a.loginname))
                    || (phone != null && !phone.isEmpty() && phone.equals(a.phonenum))
                    || (email != null && !email.isEmpty() && email.equals(a.email))) {
                return a;
            }
        }
        return null;
    }

    public static synchronized Account add(String loginname, String phone, String email, String pwd, String salt) {
        Account a = new Account();
        a.loginname = loginname;
        a.phonenum = phone == null ? "" : phone;
        a.email = email == null ? "" : email;
        a.pwd = pwd;
        a.salt = salt;
        accounts.add(a);
        return a;
    }

    /** Issues a 6-digit verification code for a phone number or an e-mail address and logs it. */
    public static synchronized String issueCode(String target) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(target, code);
        System.out.println("[account-server] verification code for " + target + ": " + code);
        return code;
    }

    public static synchronized String lastCode(String target) {
        return codes.get(target);
    }

    /** A code is good once. */
    public static synchronized boolean checkCode(String target, String code) {
        if (code == null || code.isEmpty() || !code.equals(codes.get(target))) {
            return false;
        }
        codes.remove(target);
        return true;
    }

    /** Checks the password as typed against the salted hash kept. */
    public static boolean passwordMatches(Account a, String plain) {
        return a.pwd.equals(sha256(plain + a.salt));
    }

    public static synchronized String issueToken(Account a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a);
        return token;
    }

    public static synchronized Account byToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    public static synchronized void revokeTokens(Account a) {
        tokens.values().removeIf(v -> v == a);
    }

    public static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
