package app.bridge;

import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.http.HttpResult;
import app.shared.util.ParcelUtils;

public final class AccountStore {
  private static final int ITERATIONS = 160000;
  private static final int MAX_ACCOUNTS = 12;
  private static final int MAX_FILE_SIZE = 25 * 1024 * 1024;

  public final accountstore.AccountStore store;
  public JSONObject accounts;
  public String csrfToken = UUID.randomUUID().toString();
  public int failedAttempts = 0;
  public long lockoutUntil = 0;
  public boolean googleLinked = false;

  public AccountStore(accountstore.AccountStore store) throws IOException, JSONException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    this.store = store;
    AtomicFile file = (AtomicFile) store.delegate;
    String text = "";
    if (file.getBaseFile().exists() || new File(file.getBaseFile() + ".bak").exists()) {
      byte[] encrypted = file.readFully();
      if (encrypted.length < 13 + 16 || encrypted.length > MAX_FILE_SIZE) {
        throw new IOException("Invalid account store");
      }
      // The stored data is a 12-byte GCM nonce followed by the ciphertext and tag.
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, accountstore.AccountStore.getSecretKey(), new GCMParameterSpec(128, Arrays.copyOfRange(encrypted, 0, 12)));
      text = new String(cipher.doFinal(encrypted, 12, encrypted.length - 12), StandardCharsets.UTF_8);
    }
    accounts = text.isEmpty()
      ? new JSONObject().put("current", "guest").put("profiles", new JSONObject().put("guest", newAccount("", "")))
      : new JSONObject(text);
  }

  public final JSONObject profiles() throws JSONException {
    return accounts.getJSONObject("profiles");
  }

  public final synchronized boolean matchesCsrf(String value) {
    return MessageDigest.isEqual(csrfToken.getBytes(StandardCharsets.UTF_8), value.getBytes(StandardCharsets.UTF_8));
  }

  public final synchronized HttpResult handleApi(String route, String method, String body, String sessionToken) {
    String oldData = accounts.toString();
    String oldToken = csrfToken;
    try {
      if (route.equals("/api/account/session") && method.equals("GET")) {
        return new HttpResult(200, sessionState().toString());
      }
      if (!route.startsWith("/api/account/") || !method.equals("POST")) {
        return IdentificationService.errorResponse(403, "route_not_allowed");
      }
      if (!matchesCsrf(sessionToken)) throw new AccountException("session_changed");
      if (body.length() > 4 * 1024 * 1024) throw new AccountException("history_limit");
      JSONObject request = new JSONObject(body);
      JSONObject current = profiles().getJSONObject(accounts.getString("current"));
      String action = route.substring("/api/account/".length());
      long now = System.currentTimeMillis() / 1000;

      if (action.equals("register") || action.equals("sign-in")) {
        if (System.currentTimeMillis() < lockoutUntil) throw new AccountException("too_many_attempts");
        String email = readText(request, "email", 254).toLowerCase(Locale.ROOT);
        if (!email.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) throw new AccountException("account_requirements");
        String password = request.optString("password");
        String key = "";
        JSONObject match = null;
        for (Iterator<String> iterator = profiles().keys(); iterator.hasNext();) {
          String candidate = iterator.next();
          JSONObject account = profiles().getJSONObject(candidate);
          if (email.equals(account.optString("email"))) {
            key = candidate;
            match = account;
            break;
          }
        }
        if (action.equals("register")) {
          if (match != null) throw new AccountException("account_exists");
          if (profiles().length() >= MAX_ACCOUNTS) throw new AccountException("account_requirements");
          String name = readText(request, "name", 80);
          if (name.isEmpty()) throw new AccountException("account_requirements");
          match = newAccount(name, email);
          setPassword(match, password);
          key = UUID.randomUUID().toString();
          profiles().put(key, match);
        } else if (match == null || !checkPassword(match, password)) {
          // Five failed sign-ins lock further attempts for fifteen minutes.
          failedAttempts++;
          if (failedAttempts >= 5) {
            lockoutUntil = System.currentTimeMillis() + 15L * 60 * 1000;
            failedAttempts = 0;
          }
          throw new AccountException("invalid_credentials");
        }
        failedAttempts = 0;
        accounts.put("current", key);
        csrfToken = UUID.randomUUID().toString();
      } else if (action.equals("sign-out")) {
        accounts.put("current", "guest");
        csrfToken = UUID.randomUUID().toString();
      } else if (action.equals("profile") || action.equals("password")) {
        if (current.getString("email").isEmpty()) throw new AccountException("sign_in_required");
        if (action.equals("password")) {
          if (!checkPassword(current, request.optString("currentPassword"))) {
            throw new AccountException("current_password_incorrect");
          }
          String newPassword = request.optString("newPassword");
          if (!newPassword.equals(request.optString("confirmation"))) {
            throw new AccountException("password_requirements");
          }
          setPassword(current, newPassword);
          csrfToken = UUID.randomUUID().toString();
        } else {
          String name = readText(request, "name", 80);
          String email = readText(request, "email", 254).toLowerCase(Locale.ROOT);
          if (!email.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) throw new AccountException("account_requirements");
          if (name.isEmpty()) throw new AccountException("profile_requirements");
          if (!email.equals(current.getString("email"))) {
            if (!checkPassword(current, request.optString("currentPassword"))) {
              throw new AccountException("current_password_incorrect");
            }
            for (Iterator<String> iterator = profiles().keys(); iterator.hasNext();) {
              JSONObject account = profiles().getJSONObject(iterator.next());
              if (account != current && email.equals(account.optString("email"))) {
                throw new AccountException("account_exists");
              }
            }
            csrfToken = UUID.randomUUID().toString();
          }
          current.put("name", name).put("email", email);
          if (request.has("avatar")) {
            String avatar = request.isNull("avatar") ? "" : request.getString("avatar");
            if (!request.isNull("avatar")) validatePhoto(avatar);
            current.put("avatar", avatar);
            current.put("avatarVersion", System.currentTimeMillis());
          }
        }
      } else if (action.startsWith("projects/") || action.equals("saved/note")) {
        ParcelUtils.applyProjectMutation(current, action, request, now);
      } else if (action.equals("saved")) {
        String id = readIdField(request, "tree");
        JSONArray old = current.getJSONArray("saved");
        JSONArray updated = new JSONArray();
        Object savedValue = request.opt("saved");
        if (!(savedValue instanceof Boolean)) throw new AccountException("invalid_request");
        if (request.getBoolean("saved")) updated.put(id);
        for (int i = 0; i < old.length(); i++) {
          if (!id.equals(old.getString(i))) updated.put(old.getString(i));
        }
        if (updated.length() > 500) throw new AccountException("saved_limit");
        current.put("saved", updated);
        if (!request.getBoolean("saved")) ParcelUtils.removeTreeFromProjects(current, id);
      } else if (action.equals("history/settings")) {
        Object historyEnabled = request.opt("enabled");
        if (!(historyEnabled instanceof Boolean)) throw new AccountException("invalid_request");
        current.put("historyEnabled", request.getBoolean("enabled"));
      } else if (action.equals("history/save")) {
        if (!current.getBoolean("historyEnabled")) return new HttpResult(200, sessionState().toString());
        String id = readIdField(request, "id");
        JSONObject item;
        try {
          item = findHistoryEntry(current, id);
        } catch (AccountException missingEntry) {
          if (current.getJSONArray("history").length() >= 100) throw new AccountException("history_limit");
          item = new JSONObject().put("id", id).put("created", now).put("kept", false).put("deleted", JSONObject.NULL);
          current.getJSONArray("history").put(item);
        }
        if (!item.isNull("deleted")) return new HttpResult(200, sessionState().toString());
        JSONArray photos = request.getJSONArray("photos");
        if (photos.length() < 1 || photos.length() > 5) throw new AccountException("invalid_photos");
        JSONArray safePhotos = new JSONArray();
        for (int i = 0; i < photos.length(); i++) {
          JSONObject source = photos.getJSONObject(i);
          JSONObject photo = new JSONObject().put("part", readText(source, "part", 30));
          String url = source.getString("url");
          validatePhoto(url);
          safePhotos.put(photo.put("url", url));
        }
        item.put("photos", safePhotos).put("updated", now).put("scientificName", readText(request, "scientificName", 200)).put("tree", readText(request, "tree", 100));
      } else if (action.equals("history/clear")) {
        JSONArray history = current.getJSONArray("history");
        for (int i = 0; i < history.length(); i++) {
          JSONObject entry = history.getJSONObject(i);
          if (!entry.getBoolean("kept") && entry.isNull("deleted")) entry.put("deleted", now);
        }
      } else if (Arrays.asList("history/keep", "history/delete", "history/restore", "history/purge").contains(action)) {
        String id = readIdField(request, "id");
        JSONObject item = findHistoryEntry(current, id);
        if (action.equals("history/keep")) {
          Object kept = request.opt("kept");
          if (!(kept instanceof Boolean)) throw new AccountException("invalid_request");
          item.put("kept", request.getBoolean("kept"));
        } else if (action.equals("history/delete")) {
          item.put("deleted", now);
        } else if (action.equals("history/restore")) {
          item.put("deleted", JSONObject.NULL);
        } else {
          if (!Boolean.TRUE.equals(request.opt("confirmed")) || item.isNull("deleted")) {
            throw new AccountException("invalid_request");
          }
          JSONArray remaining = new JSONArray();
          JSONArray history = current.getJSONArray("history");
          for (int i = 0; i < history.length(); i++) {
            if (!id.equals(history.getJSONObject(i).getString("id"))) remaining.put(history.getJSONObject(i));
          }
          current.put("history", remaining);
        }
      } else {
        throw new AccountException("invalid_request");
      }
      String visibleData = accounts.toString();
      if (visibleData.getBytes(StandardCharsets.UTF_8).length > 24 * 1024 * 1024) throw new AccountException("history_limit");
      store.encryptAndWrite(visibleData);
      return new HttpResult(200, sessionState().toString());
    } catch (Exception problem) {
      // Roll back any partial change so the in-memory state matches the stored one.
      try {
        accounts = new JSONObject(oldData);
        csrfToken = oldToken;
      } catch (Exception ignored) {}
      String code = problem instanceof AccountException ? ((AccountException) problem).code : "storage_unavailable";
      return IdentificationService.errorResponse(problem instanceof AccountException ? 400 : 503, code);
    }
  }

  public static JSONObject newAccount(String name, String email) throws JSONException {
    return new JSONObject().put("name", name).put("email", email).put("saved", new JSONArray()).put("history", new JSONArray()).put("historyEnabled", true);
  }

  public static void setPassword(JSONObject account, String password) throws AccountException, NoSuchAlgorithmException, InvalidKeySpecException, JSONException {
    if (password.length() < 12 || password.length() > 128) throw new AccountException("password_requirements");
    byte[] salt = new byte[16];
    new SecureRandom().nextBytes(salt);
    account.put("salt", Base64.getEncoder().encodeToString(salt));
    account.put("passwordHash", Base64.getEncoder().encodeToString(hashPassword(password, salt)));
  }

  public static boolean checkPassword(JSONObject account, String password) throws NoSuchAlgorithmException, InvalidKeySpecException, JSONException {
    if (password.length() > 128 || !account.has("salt")) return false;
    byte[] hash = hashPassword(password, Base64.getDecoder().decode(account.getString("salt")));
    return MessageDigest.isEqual(hash, Base64.getDecoder().decode(account.getString("passwordHash")));
  }

  public static byte[] hashPassword(String password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256);
    try {
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    } finally {
      spec.clearPassword();
    }
  }

  public static String readText(JSONObject source, String field, int maximumLength) throws AccountException {
    Object value = source.opt(field);
    if (!(value instanceof String) || ((String) value).length() > maximumLength || ((String) value).indexOf('\u0000') >= 0) {
      throw new AccountException("account_requirements");
    }
    return ((String) value).trim();
  }

  public static String readIdField(JSONObject source, String field) throws AccountException {
    String value = readText(source, field, 100);
    if (!value.matches("[A-Za-z0-9_-]{1,100}")) throw new AccountException("invalid_request");
    return value;
  }

  public static void validatePhoto(String photo) throws AccountException {
    if (photo.length() > 600000 || !photo.matches("data:image/jpeg;base64,[A-Za-z0-9+/=]+")) {
      throw new AccountException("invalid_photos");
    }
    // The decoded data must start with the JPEG marker bytes.
    byte[] data;
    try { data = Base64.getDecoder().decode(photo.substring(photo.indexOf(',') + 1)); } catch (IllegalArgumentException undecodable) { throw new AccountException("invalid_photos"); }
    if (data.length < 3 || (data[0] & 0xFF) != 0xFF || (data[1] & 0xFF) != 0xD8) {
      throw new AccountException("invalid_photos");
    }
  }

  public static JSONObject findHistoryEntry(JSONObject account, String id) throws AccountException, JSONException {
    JSONArray history = account.getJSONArray("history");
    for (int i = 0; i < history.length(); i++) {
      if (history.getJSONObject(i).getString("id").equals(id)) return history.getJSONObject(i);
    }
    throw new AccountException("not_found");
  }

  public final JSONObject sessionState() throws JSONException {
    JSONObject account = profiles().getJSONObject(accounts.getString("current"));
    JSONArray history = new JSONArray();
    JSONArray old = account.getJSONArray("history");
    for (int i = old.length() - 1; i >= 0; i--) {
      JSONObject item = new JSONObject(old.getJSONObject(i).toString());
      item.put("photoCount", item.getJSONArray("photos").length());
      item.remove("photos");
      history.put(item);
    }
    Object user = account.getString("email").isEmpty() ? JSONObject.NULL : new JSONObject()
      .put("name", account.getString("name")).put("email", account.getString("email"))
      .put("google", account.has("google")).put("hasPassword", account.has("salt"))
      .put("avatar", !account.optString("avatar").isEmpty())
      .put("avatarVersion", account.optLong("avatarVersion", 0));
    JSONObject result = new JSONObject()
      .put("available", true)
      .put("localOnly", true)
      .put("google", googleLinked)
      .put("csrf", csrfToken)
      .put("user", user)
      .put("saved", account.getJSONArray("saved"))
      .put("projects", account.optJSONArray("projects") == null ? new JSONArray() : account.optJSONArray("projects"))
      .put("savedNotes", account.optJSONObject("savedNotes") == null ? new JSONObject() : account.optJSONObject("savedNotes"))
      .put("history", history)
      .put("historyEnabled", account.getBoolean("historyEnabled"));
    return result;
  }
}
