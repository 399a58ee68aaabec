// Replacement server standing in for the app's backend, written from the app's callers: the auth API under /auth/ and its tokens.
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stub.server.Store.Res;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * register, login (password, or a Google/Facebook provider token), forgot and verify. Tokens are
 * opaque; the main API takes them as "Authorization: JWT &lt;token&gt;". Sign-in services can't
 * be had, so a provider token is taken as it is and mapped to its own account.
 */
final class Auth {
    private final Store store;
    private final Shop shop;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokens = new HashMap<>();
    /** Account id to "salt:hash" of its password. */
    private final Map<String, String> passwords = new HashMap<>();
    /** "provider:provider_token" to account id. */
    private final Map<String, String> providers = new HashMap<>();
    /** Password reset requests: the email and when it was asked for. */
    final List<String[]> resetRequests = new ArrayList<>();

    Auth(Store store, Shop shop) {
        this.store = store;
        this.shop = shop;
    }

    /** The account id of an Authorization header ("JWT t", any other scheme, or the bare token). */
    String accountFor(String authorization) {
        if (authorization == null) {
            return null;
        }
        String t = authorization.trim();
        int space = t.lastIndexOf(' ');
        return tokens.get(space >= 0 ? t.substring(space + 1) : t);
    }

    Api.Reply handle(String method, String path, JsonObject body, String authorization) {
        if (path.equals("verify")) {
            String account = accountFor(authorization);
            if (account == null) {
                return Api.error(401, "Unauthorized", "Your session has expired. Please log in again.");
            }
            JsonObject out = new JsonObject();
            out.addProperty("jwt", authorization.trim().substring(authorization.trim().lastIndexOf(' ') + 1));
            out.addProperty("id", account);
            return new Api.Reply(200, out);
        }
        if (!method.equals("POST") || body == null) {
            return Api.error(path.matches("register|login|forgot") ? 400 : 404, "Bad request", "Unknown request.");
        }
        switch (path) {
            case "register":
                return register(text(body, "name"), text(body, "email"), text(body, "password"));
            case "login":
                if (text(body, "provider") != null) {
                    return providerLogin(text(body, "provider"), text(body, "provider_token"));
                }
                return login(text(body, "username"), text(body, "password"));
            case "forgot":
                resetRequests.add(new String[] {text(body, "email"), Store.now()});
                JsonObject out = new JsonObject();
                out.addProperty("status", "success");
                out.addProperty("message", "If an account exists for that email, we have sent instructions to reset the password.");
                return new Api.Reply(200, out);
            default:
                return Api.error(404, "Not found", "Unknown request.");
        }
    }

    private static String text(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString().trim();
    }

    private Api.Reply register(String name, String email, String password) {
        if (name == null || name.isEmpty() || email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return Api.error(400, "Bad request", "Please enter your name, email and password.");
        }
        if (shop.accountByEmail(email) != null) {
            return Api.error(400, "Bad request", "An account with this email already exists.");
        }
        Res account = shop.newAccount(name, email);
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        passwords.put(account.id, Base64.getEncoder().encodeToString(salt) + ":" + hash(password, salt));
        return session(account);
    }

    private Api.Reply login(String email, String password) {
        Res account = shop.accountByEmail(email);
        String stored = account == null ? null : passwords.get(account.id);
        if (stored == null || password == null) {
            return Api.error(401, "Unauthorized", "Invalid email or password.");
        }
        String[] parts = stored.split(":");
        String given = hash(password, Base64.getDecoder().decode(parts[0]));
        if (!MessageDigest.isEqual(given.getBytes(), parts[1].getBytes())) {
            return Api.error(401, "Unauthorized", "Invalid email or password.");
        }
        return session(account);
    }

    private Api.Reply providerLogin(String provider, String providerToken) {
        if (!("google".equals(provider) || "facebook".equals(provider)) || providerToken == null || providerToken.isEmpty()) {
            return Api.error(401, "Unauthorized", "Sign-in failed. Please try again.");
        }
        String key = provider + ":" + providerToken;
        Res account = store.get("accounts", providers.get(key));
        if (account == null) {
            account = shop.newAccount("google".equals(provider) ? "Google user" : "Facebook user", null);
            providers.put(key, account.id);
        }
        return session(account);
    }

    private Api.Reply session(Res account) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, account.id);
        JsonObject out = new JsonObject();
        out.addProperty("jwt", token);
        out.addProperty("id", account.id);
        return new Api.Reply(200, out);
    }

    private static String hash(String password, byte[] salt) {
        try {
            SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            byte[] h = f.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            return Base64.getEncoder().encodeToString(h);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
