/*
 * Part of the stand-in for the library's server (see StandInServer): the account paths. Users are
 * held in memory by email; a login issues a token that signs the user's later calls (a wrong or
 * old token is refused with 100007). Verify codes are kept per address instead of being mailed:
 * lastCode(email) gives the last code sent, as a mailbox would.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class AccountRoutes {
    static final int ERR_SIGNATURE = 100007;
    static final int ERR_NO_ACCOUNT = 200001;
    static final int ERR_PASSWORD = 200002;
    static final int ERR_VCODE = 200003;
    static final int ERR_EMAIL_USED = 200004;

    /** The app's secret for products/cmd digests: the manifest names none, so both sides use "". */
    private static final String APP_SECRET = "";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Object LOCK = new Object();
    private static final Map<String, User> USERS = new HashMap<>();
    private static final Map<String, String> CODES = new HashMap<>();
    private static long sNextId = 1000;

    private static final class User {
        long id;
        String email;
        String pwd;
        String token = "";
        String uname = "";
        String avatar = "";
        int gender;
        int birthday;
        String signature = "";
        String params = "";
    }

    private AccountRoutes() {}

    /** The last verify code sent to the address, or null (what the user would read in the mail). */
    public static String lastCode(String email) {
        synchronized (LOCK) {
            return CODES.get(email);
        }
    }

    /** What the server holds for the address (its fields and md5 password), or null. */
    public static Map<String, Object> account(String email) {
        synchronized (LOCK) {
            User u = USERS.get(email);
            if (u == null) return null;
            Map<String, Object> m = view(u, false, "");
            m.put("pwd", u.pwd);
            return m;
        }
    }

    static void register(StandInServer s) {
        s.route("verifyCodes/get", req -> {
            synchronized (LOCK) {
                String email = req.get("email");
                if (!email.contains("@")) throw new StandInServer.Fail(ERR_NO_ACCOUNT, "invalid email");
                boolean known = USERS.containsKey(email);
                // A code for logging in (finding the password, verifying) needs the account; one
                // for a new address (register, binding) needs the address free.
                if ("true".equals(req.get("for_login")) && !known) throw new StandInServer.Fail(ERR_NO_ACCOUNT, "no such account");
                if (!"true".equals(req.get("for_login")) && known) throw new StandInServer.Fail(ERR_EMAIL_USED, "email already used");
                CODES.put(email, String.format("%06d", RANDOM.nextInt(1000000)));
                return null;
            }
        });

        s.route("groups/register", req -> {
            synchronized (LOCK) {
                String email = req.get("email");
                if (USERS.containsKey(email)) throw new StandInServer.Fail(ERR_EMAIL_USED, "email already used");
                useCode(email, req.get("vcode"));
                User u = new User();
                u.id = sNextId++;
                u.email = email;
                u.pwd = req.get("pwd");
                u.uname = req.get("uname");
                USERS.put(email, u);
                return null;
            }
        });

        s.route("groups/login", req -> {
            synchronized (LOCK) {
                User u = USERS.get(req.get("email"));
                if (u == null) throw new StandInServer.Fail(ERR_NO_ACCOUNT, "no such account");
                if (!u.pwd.equals(req.get("pwd"))) throw new StandInServer.Fail(ERR_PASSWORD, "wrong password");
                u.token = newToken();
                return StandInServer.body(view(u, true, req.get("timestamp")));
            }
        });

        s.route("groups/logout", req -> {
            synchronized (LOCK) {
                signed(req).token = "";
                return null;
            }
        });

        s.route("users/getInfo", req -> {
            synchronized (LOCK) {
                return StandInServer.body(view(signed(req), false, req.get("timestamp")));
            }
        });

        s.route("users/setInfo", req -> {
            synchronized (LOCK) {
                User u = signed(req);
                u.uname = req.get("uname");
                u.gender = toInt(req.get("gender"));
                u.birthday = toInt(req.get("birthday"));
                u.signature = req.get("signature");
                return null;
            }
        });

        s.route("users/avatar", req -> {
            synchronized (LOCK) {
                User u = signed(req);
                if (req.file == null) throw new StandInServer.Fail(400, "no file");
                u.avatar = s.putFile("avatar_" + u.id + "_" + newToken().substring(0, 8) + ".png", req.file);
                return StandInServer.body(StandInServer.fields("id", u.id, "url", u.avatar));
            }
        });

        s.route("users/params", req -> {
            synchronized (LOCK) {
                signed(req).params = req.get("params");
                return null;
            }
        });

        s.route("users/passwd", req -> {
            synchronized (LOCK) {
                User u = USERS.get(req.get("email"));
                if (u == null) throw new StandInServer.Fail(ERR_NO_ACCOUNT, "no such account");
                useCode(u.email, req.get("vcode"));
                u.pwd = req.get("pwd");
                return null;
            }
        });

        s.route("users/vemail", req -> {
            synchronized (LOCK) {
                User u = signed(req);
                useCode(u.email, req.get("vcode"));
                return null;
            }
        });

        s.route("users/memail", req -> {
            synchronized (LOCK) {
                User u = signed(req);
                String email = req.get("email");
                if (USERS.containsKey(email)) throw new StandInServer.Fail(ERR_EMAIL_USED, "email already used");
                useCode(email, req.get("vcode"));
                USERS.remove(u.email);
                u.email = email;
                USERS.put(email, u);
                return null;
            }
        });

        s.route("users/cancellation", req -> {
            synchronized (LOCK) {
                User u = signed(req);
                useCode(u.email, req.get("vcode"));
                USERS.remove(u.email);
                return null;
            }
        });

        s.route("products/cmd", req -> {
            synchronized (LOCK) {
                String email = req.get("email");
                if (!USERS.containsKey(email)) throw new StandInServer.Fail(ERR_NO_ACCOUNT, "no such account");
                useCode(email, req.get("vcode"));
                String result = md5(req.get("phr") + APP_SECRET + req.get("cmd"));
                return StandInServer.body(StandInServer.fields("result", result));
            }
        });
    }

    /** The user whose id and token the request carries; 100007 when they do not match. */
    private static User signed(StandInServer.Request req) throws StandInServer.Fail {
        String token = req.get("token");
        for (User u : USERS.values()) {
            if (String.valueOf(u.id).equals(req.get("id"))) {
                if (!token.isEmpty() && token.equals(u.token)) return u;
                break;
            }
        }
        throw new StandInServer.Fail(ERR_SIGNATURE, "unsigned or expired signature");
    }

    /** A code is good once, for the address it was sent to. */
    private static void useCode(String email, String vcode) throws StandInServer.Fail {
        String code = CODES.get(email);
        if (code == null || !code.equals(vcode)) throw new StandInServer.Fail(ERR_VCODE, "wrong verify code");
        CODES.remove(email);
    }

    private static Map<String, Object> view(User u, boolean withToken, String timestamp) {
        return StandInServer.fields(
                "id", u.id,
                "token", withToken ? u.token : "",
                "email", u.email,
                "uname", u.uname,
                "avatar", u.avatar,
                "gender", u.gender,
                "birthday", u.birthday,
                "signature", u.signature,
                "type", "",
                "params", u.params,
                "ext", "",
                "timestamp", toInt(timestamp));
    }

    private static String newToken() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
