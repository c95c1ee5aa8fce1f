// Stand-in for the study cloud (ACCT /acct, DATA /data, REPORT /report) and its OpenID Connect sign-in (/auth): one HTTPS server on localhost that answers from accounts, studies, members, regimens and tags kept in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data (standin-data.json): "ous" (projects, and locations with a "parent" project),
 * "accounts" (sign-in and cloud user), "participants" and "providers" (an account's membership
 * in an OU), "invites", "regimens" (a project's templates), "patient_regimens" and "tags" (as
 * uploaded, with their "data_version"). start() or main start it, load() and data() set the
 * data, authorize() is the browser step of the sign-in.
 */
public class StandInServer {
  public static final String CLIENT_ID = "certiscan";
  public static final String REDIRECT_URI = "imc.certiscan:/oauth2redirect";
  public static final int PORT = Integer.getInteger("standin.port", 8443);
  public static final String BASE = "https://localhost:" + PORT;
  public static final String ISSUER = BASE + "/auth";
  static final String ACCT = BASE + "/acct";
  static final String KEYSTORE = System.getProperty("standin.keystore", "target/standin.jks");
  static final char[] STOREPASS = "standin".toCharArray();
  public static final String DATA_FILE = System.getProperty("standin.data", "stubs/standin/standin-data.json");
  static final long TOKEN_SECONDS = 3600;
  static final String NO_PERMISSION = "You do not have permission to perform this action.";

  private static HttpsServer server;
  private static KeyPair signingKey;
  private static JSONObject db;
  private static final Map<String, Session> sessions = new HashMap<>(); // by access and by refresh token
  private static final Map<String, Grant> codes = new HashMap<>();
  private static final SecureRandom random = new SecureRandom();

  /** A signed-in session: its tokens and the account they stand for. */
  private static final class Session {
    String account, nonce, access, refresh;
    long expires;
  }

  /** An authorization code and what its token request must match. */
  private static final class Grant {
    String account, nonce, challenge, method;
    long expires;
  }

  private static final class Reply {
    final int status;
    final String body, location;
    Reply(int status, Object body) { this.status = status; this.body = body.toString(); this.location = null; }
    Reply(String location) { this.status = 302; this.body = ""; this.location = location; }
  }

  /** Ends a request early with an error reply. */
  private static final class Refused extends RuntimeException {
    final Reply reply;
    Refused(int status, String key, String text) { reply = new Reply(status, "{" + JSONObject.quote(key) + ":" + JSONObject.quote(text) + "}"); }
  }

  public static void main(String[] args) throws Exception {
    if (args.length > 0) load(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
    start();
    System.out.println("Stand-in cloud and sign-in on " + BASE + ", issuer " + ISSUER);
    Thread.currentThread().join();
  }

  /** Starts the server on PORT, with the data file unless data were loaded. */
  public static synchronized void start() throws Exception {
    if (server != null) return;
    if (db == null) load(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(KeyStore.getInstance(new File(KEYSTORE), STOREPASS), STOREPASS);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    // The JDK's engine sets up its tables on first use; Robolectric puts Conscrypt first among
    // the security providers once a test runs, and the JDK's tables cannot be built under it.
    ssl.createSSLEngine();
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    signingKey = generator.generateKeyPair();
    server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", StandInServer::handle);
    server.start();
  }

  public static void stop() {
    HttpsServer stopping;
    synchronized (StandInServer.class) {
      stopping = server;
      server = null;
    }
    // Not under the lock: stop waits for a request in progress, which takes it.
    if (stopping != null) stopping.stop(0);
  }

  /** Replaces all data with the given JSON and ends every session. */
  public static synchronized void load(String json) throws JSONException {
    db = new JSONObject(json);
    sessions.clear();
    codes.clear();
  }

  /** The live data, for a caller that adds or changes rows. */
  public static synchronized JSONObject data() {
    return db;
  }

  /**
   * The browser step: signs in with email and password on the authorization request URI the app
   * opened, and returns the URI the browser goes back to, with a code (or error) and the state.
   */
  public static synchronized String authorize(String authorizationRequestUri, String email, String password) throws JSONException {
    return signIn(query(URI.create(authorizationRequestUri).getRawQuery()), email, password);
  }

  private static void handle(HttpExchange ex) throws IOException {
    Reply reply;
    try {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      synchronized (StandInServer.class) {
        reply = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), query(ex.getRequestURI().getRawQuery()),
            body, ex.getRequestHeaders().getFirst("Authorization"));
      }
    } catch (Refused r) {
      reply = r.reply;
    } catch (Exception e) {
      e.printStackTrace();
      reply = new Reply(500, "{\"detail\":" + JSONObject.quote(String.valueOf(e)) + "}");
    }
    byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
    ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
    if (out.length > 0) ex.getResponseBody().write(out);
    ex.close();
  }

  private static Reply route(String method, String path, Map<String, String> q, String body, String authorization) throws Exception {
    if (path.startsWith("/auth/")) return auth(method, path.substring(5), q, body, authorization);
    JSONObject me = caller(authorization);
    String[] p = path.split("/");
    if (method.equals("PATCH") && path.matches("/acct/api/account/user/[^/]+/")) return join(me, p[5], new JSONObject(body));
    if (method.equals("POST") && path.equals("/data/api/tag/storage/")) return storeTag(me, new JSONObject(body));
    if (!method.equals("GET")) throw new Refused(405, "detail", "Method not allowed.");
    if (path.equals("/acct/api/account/user/")) return users(me, q);
    if (path.equals("/acct/api/member/participant/")) return participants(me, q);
    if (path.matches("/acct/api/member/(participant|provider)/[^/]+/")) return member(me, p[4], p[5]);
    if (path.equals("/report/api/search/ou")) return ous(me, q);
    if (path.equals("/data/api/tag/manifest/")) return tagManifest(me, q);
    if (path.equals("/data/api/tag/bulk/")) return tagBulk(me, q);
    if (path.equals("/data/api/regimen/patient/manifest/")) return patientRegimenManifest(me, q);
    if (path.matches("/data/api/regimen/patient/regimen/[^/]+/")) return patientRegimen(me, p[6]);
    if (path.equals("/data/api/regimen/regimen/")) return regimens(me, q);
    throw new Refused(404, "detail", "Not found.");
  }

  // ---------------------------------------------------------------- sign-in (OpenID Connect)

  private static Reply auth(String method, String path, Map<String, String> q, String body, String authorization) throws Exception {
    if (path.equals("/.well-known/openid-configuration")) {
      return new Reply(200, obj("issuer", ISSUER, "authorization_endpoint", ISSUER + "/authorize",
          "token_endpoint", ISSUER + "/token", "jwks_uri", ISSUER + "/jwks", "revocation_endpoint", ISSUER + "/revoke",
          "response_types_supported", arr("code"), "subject_types_supported", arr("public"),
          "id_token_signing_alg_values_supported", arr("RS256")));
    }
    if (path.equals("/jwks")) {
      RSAPublicKey key = (RSAPublicKey) signingKey.getPublic();
      return new Reply(200, obj("keys", arr(obj("kty", "RSA", "use", "sig", "alg", "RS256", "kid", "standin",
          "n", b64(key.getModulus()), "e", b64(key.getPublicExponent())))));
    }
    if (path.equals("/authorize") && method.equals("GET")) {
      return new Reply(signIn(q, q.containsKey("username") ? q.get("username") : q.get("login_hint"), q.get("password")));
    }
    if (path.equals("/token") && method.equals("POST")) return token(query(body));
    if (path.equals("/logout") && method.equals("GET")) {
      Session s = authorization == null ? null : session(authorization.replaceFirst("^Bearer ", ""));
      if (s == null) throw new Refused(401, "detail", "Invalid token.");
      return new Reply(200, "{}"); // ends the browser's sign-in, which the stand-in does not keep; tokens end on revocation
    }
    if (path.equals("/revoke") && method.equals("POST")) {
      Map<String, String> form = query(body);
      if (!CLIENT_ID.equals(form.get("client_id"))) throw new Refused(401, "error", "invalid_client");
      Session s = sessions.get(form.get("token"));
      if (s != null) end(s);
      return new Reply(200, "{}");
    }
    throw new Refused(404, "error", "not_found");
  }

  private static String signIn(Map<String, String> q, String email, String password) throws JSONException {
    if (!CLIENT_ID.equals(q.get("client_id")) || !REDIRECT_URI.equals(q.get("redirect_uri"))) {
      throw new Refused(400, "error", "invalid_request"); // an unknown client is not redirected to
    }
    JSONObject account = row("accounts", "email", email);
    String result;
    if (!"code".equals(q.get("response_type"))) {
      result = "error=unsupported_response_type";
    } else if (account == null || !account.optString("password").equals(password)) {
      result = "error=access_denied";
    } else {
      Grant g = new Grant();
      g.account = account.getString("id");
      g.nonce = q.get("nonce");
      g.challenge = q.get("code_challenge");
      g.method = q.getOrDefault("code_challenge_method", "plain");
      g.expires = System.currentTimeMillis() + 600_000;
      String code = newToken();
      codes.put(code, g);
      result = "code=" + code;
    }
    return REDIRECT_URI + "?" + result + (q.containsKey("state") ? "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8) : "");
  }

  private static Reply token(Map<String, String> form) throws Exception {
    if (!CLIENT_ID.equals(form.get("client_id"))) throw new Refused(401, "error", "invalid_client");
    Session s;
    if ("authorization_code".equals(form.get("grant_type"))) {
      // Removing the code makes a second use fail as invalid_grant, but the tokens already issued
      // from that code stay valid, where an OAuth 2.0 server should also revoke them.
      Grant g = codes.remove(form.get("code"));
      if (g == null || g.expires < System.currentTimeMillis() || !REDIRECT_URI.equals(form.get("redirect_uri"))
          || !verifierMatches(g, form.get("code_verifier"))) {
        throw new Refused(400, "error", "invalid_grant");
      }
      s = new Session();
      s.account = g.account;
      s.nonce = g.nonce;
      s.refresh = newToken();
    } else if ("refresh_token".equals(form.get("grant_type"))) {
      s = sessions.get(form.get("refresh_token"));
      if (s == null || !s.refresh.equals(form.get("refresh_token"))) throw new Refused(400, "error", "invalid_grant");
      sessions.remove(s.access);
    } else {
      throw new Refused(400, "error", "unsupported_grant_type");
    }
    s.access = newToken();
    s.expires = System.currentTimeMillis() + TOKEN_SECONDS * 1000;
    sessions.put(s.access, s);
    sessions.put(s.refresh, s);
    // The scope parameter is never read, so an ID token comes back even when openid was not
    // requested, unlike an OpenID Connect provider.
    return new Reply(200, obj("access_token", s.access, "token_type", "Bearer", "expires_in", TOKEN_SECONDS,
        "refresh_token", s.refresh, "id_token", idToken(row("accounts", "id", s.account), s.nonce)));
  }

  /** PKCE: the token request's code_verifier must answer the authorization's code_challenge. */
  private static boolean verifierMatches(Grant g, String verifier) throws Exception {
    if (g.challenge == null) return true;
    if (verifier == null) return false;
    if (g.method.equals("plain")) return g.challenge.equals(verifier);
    // Any method other than plain is checked as S256, whereas a PKCE server refuses an unknown
    // code_challenge_method at the authorization request.
    return g.challenge.equals(b64(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))));
  }

  /** The ID token: a JWT signed RS256 with the key published on jwks_uri. */
  private static String idToken(JSONObject account, String nonce) throws Exception {
    long now = System.currentTimeMillis() / 1000;
    JSONObject claims = obj("iss", ISSUER, "aud", arr(CLIENT_ID), "azp", CLIENT_ID, "sub", account.getString("sub"),
        "email", account.getString("email"), "email_verified", true, "name", name(account),
        "iat", now, "exp", now + TOKEN_SECONDS, "nonce", nonce);
    String signed = b64(obj("alg", "RS256", "typ", "JWT", "kid", "standin").toString().getBytes(StandardCharsets.UTF_8))
        + "." + b64(claims.toString().getBytes(StandardCharsets.UTF_8));
    Signature rsa = Signature.getInstance("SHA256withRSA");
    rsa.initSign(signingKey.getPrivate());
    rsa.update(signed.getBytes(StandardCharsets.US_ASCII));
    return signed + "." + b64(rsa.sign());
  }

  /** The live session of an access token, or null. */
  private static Session session(String accessToken) {
    Session s = sessions.get(accessToken);
    return s != null && accessToken.equals(s.access) && s.expires > System.currentTimeMillis() ? s : null;
  }

  private static void end(Session s) {
    sessions.remove(s.access);
    sessions.remove(s.refresh);
  }

  private static JSONObject caller(String authorization) throws JSONException {
    Session s = authorization == null || !authorization.startsWith("Bearer ") ? null : session(authorization.substring(7));
    if (s == null) throw new Refused(401, "detail", "Invalid token.");
    return row("accounts", "id", s.account);
  }

  // ---------------------------------------------------------------- accounts, members, OUs (ACCT, REPORT)

  private static Reply users(JSONObject me, Map<String, String> q) throws JSONException {
    String subject = q.get("subject");
    if (subject != null && !subject.equals(me.getString("sub"))) throw new Refused(403, "detail", NO_PERMISSION);
    return page(List.of(userJson(me)), q, 50);
  }

  /** PATCH of the own user with an invite token: the token's membership is added, once. */
  private static Reply join(JSONObject me, String userId, JSONObject body) throws JSONException {
    if (!userId.equals(me.getString("id"))) throw new Refused(403, "detail", NO_PERMISSION);
    JSONObject invite = row("invites", "token", str(body, "token"));
    if (invite == null || invite.optBoolean("used")) {
      return new Reply(400, obj("success", false, "error", obj("message", "Invalid invite code.")));
    }
    String kind = invite.getString("kind");
    String id = (kind.equals("provider") ? "pv-" : "pt-") + newToken().substring(0, 8);
    table(kind + "s").put(obj("id", id, "account", me.getString("id"), "ou", invite.getString("ou"),
        "ref", invite.optString("ref", id.toUpperCase())));
    invite.put("used", true);
    return new Reply(200, obj("success", true, "result", userJson(me)));
  }

  private static Reply participants(JSONObject me, Map<String, String> q) throws JSONException {
    String ou = q.get("descendant_content");
    List<JSONObject> list = new ArrayList<>();
    for (JSONObject m : rows("participants")) {
      if ((ou == null || ou.isEmpty() || covers(ou, m.getString("ou"))) && seesParticipant(me, m)) list.add(memberJson("participant", m));
    }
    return page(list, q, 50);
  }

  private static Reply member(JSONObject me, String kind, String id) throws JSONException {
    JSONObject m = row(kind + "s", "id", id);
    if (m == null || !(m.getString("account").equals(me.getString("id")) || kind.equals("participant") && seesParticipant(me, m))) {
      throw new Refused(404, "detail", "Not found.");
    }
    return new Reply(200, obj("result", memberJson(kind, m)));
  }

  /** The OUs of the caller's memberships: each member's OU, the OUs below it and its project. */
  private static Reply ous(JSONObject me, Map<String, String> q) throws JSONException {
    List<JSONObject> list = new ArrayList<>();
    for (JSONObject o : rows("ous")) {
      String id = o.getString("id");
      boolean visible = false;
      for (JSONObject m : memberships(me)) visible |= covers(m.getString("ou"), id) || id.equals(projectOf(m.getString("ou")));
      if (!visible || q.containsKey("content_id") && !id.equals(q.get("content_id"))) continue;
      JSONObject project = ou(projectOf(id));
      String projectId = project.getString("id");
      list.add(obj("id", id, "type", o.getString("type"), "name", o.getString("name"),
          "project", obj("content_id", projectId, "ou", projectId, "participant_view", project.optString("participant_view", "full")),
          "parent", o.has("parent") ? obj("content_id", projectId, "name", project.getString("name")) : null));
    }
    return page(list, q, 50);
  }

  private static JSONObject userJson(JSONObject a) throws JSONException {
    JSONObject membership = new JSONObject();
    for (String kind : new String[] {"participant", "provider"}) {
      JSONArray list = new JSONArray();
      for (JSONObject m : mine(a, kind + "s")) list.put(obj("id", m.getString("id"), "url", memberUrl(kind, m)));
      membership.put(kind, list);
    }
    return obj("id", a.getString("id"), "url", ACCT + "/api/account/user/" + a.getString("id") + "/", "email", a.getString("email"),
        "sub", a.getString("sub"), "is_active", a.optBoolean("is_active", true), "name", name(a),
        "first_name", a.optString("first_name"), "last_name", a.optString("last_name"), "verified_email", true,
        "zoneinfo", a.optString("zoneinfo", "UTC"), "language", a.optString("language", "en"),
        "groups", a.has("groups") ? a.getJSONArray("groups") : new JSONArray(), "membership", membership);
  }

  /** A participant or provider: its OU (a location or project) and, for a location, its project. */
  private static JSONObject memberJson(String kind, JSONObject m) throws JSONException {
    JSONObject a = row("accounts", "id", m.getString("account"));
    JSONObject unit = ou(m.getString("ou"));
    JSONArray projects = new JSONArray();
    if (unit.has("parent")) projects.put(ouRef(ou(unit.getString("parent"))));
    projects.put(ouRef(unit));
    return obj("id", m.getString("id"), "ref", m.optString("ref"), "url", memberUrl(kind, m), "user", a.getString("id"),
        "member_zoneinfo", a.optString("zoneinfo", "UTC"), "member_language", a.optString("language", "en"),
        "ou", ouRef(unit).put("url", ACCT + "/api/ou/" + unit.getString("id") + "/"),
        "roles", arr(obj("name", m.optString("role", kind))), "project", projects);
  }

  private static JSONObject ouRef(JSONObject unit) throws JSONException {
    return obj("id", unit.getString("id"), "name", unit.getString("name"), "type", unit.getString("type"));
  }

  private static String memberUrl(String kind, JSONObject m) throws JSONException {
    return ACCT + "/api/member/" + kind + "/" + m.getString("id") + "/";
  }

  private static String name(JSONObject account) {
    return account.optString("first_name") + " " + account.optString("last_name");
  }

  // ---------------------------------------------------------------- tags and regimens (DATA)

  private static Reply tagManifest(JSONObject me, Map<String, String> q) throws JSONException {
    String project = studyOf(me, q.get("project_uuid"));
    String participant = q.get("participant_uuid");
    List<JSONObject> list = new ArrayList<>();
    for (JSONObject t : rows("tags")) {
      if (t.getString("project_uuid").equals(project) && seesTag(me, t) && (participant == null || participant.equals(str(t, "participant_uuid")))) {
        list.add(obj("tag_id", t.getString("tag_id"), "participant_uuid", t.opt("participant_uuid"), "data_version", t.getString("data_version")));
      }
    }
    return page(list, q, 50);
  }

  private static Reply tagBulk(JSONObject me, Map<String, String> q) throws JSONException {
    List<String> ids = Arrays.asList(q.getOrDefault("tag_ids", "").split(","));
    List<JSONObject> list = new ArrayList<>();
    for (JSONObject t : rows("tags")) {
      if (ids.contains(t.getString("tag_id")) && seesTag(me, t)) {
        list.add(obj("tag_id", t.getString("tag_id"), "storage_data", t.getString("storage_data"),
            "participant_uuid", t.opt("participant_uuid"), "kit_id", t.opt("kit_id"), "package_id", t.opt("package_id")));
      }
    }
    return page(list, q, 10);
  }

  /**
   * Stores an uploaded tag. Refused: tag data that cannot be read (5000); a participant of
   * another study, a package of another study, or a patient's upload for someone else (4040);
   * data older than stored (4006). A patient's package without participant becomes theirs.
   */
  private static Reply storeTag(JSONObject me, JSONObject body) throws JSONException {
    String project = studyOf(me, str(body, "project_uuid"));
    String tagId = body.getString("tag_id");
    JSONObject stored = row("tags", "tag_id", tagId);
    boolean investigator = mineIn(me, "providers", project) != null;
    String participant = !body.isNull("participant_uuid") ? str(body, "participant_uuid") : stored == null ? null : str(stored, "participant_uuid");
    if (participant == null && !investigator) participant = mineIn(me, "participants", project).getString("id");
    JSONObject member = row("participants", "id", participant);
    String version = dataVersion(body.getString("tag_data"));
    int error = 0;
    if (version == null) {
      error = 5000;
    } else if (stored != null && !stored.getString("project_uuid").equals(project)
        || participant != null && (member == null || !projectOf(member.getString("ou")).equals(project))
        || !investigator && (!member.getString("account").equals(me.getString("id"))
            || stored != null && !stored.isNull("participant_uuid") && !participant.equals(stored.getString("participant_uuid")))) {
      error = 4040;
    } else if (stored != null && new BigInteger(version, 16).compareTo(new BigInteger(stored.getString("data_version"), 16)) < 0) {
      error = 4006;
    }
    if (error != 0) return new Reply(error == 5000 ? 500 : 400, obj("success", false, "error", obj("errorCode", error)));
    String location = !body.optString("location_uuid").isEmpty() ? body.getString("location_uuid")
        : member != null ? member.getString("ou") : stored == null ? null : str(stored, "location_uuid");
    if (stored == null) {
      stored = new JSONObject();
      table("tags").put(stored);
    }
    stored.put("tag_id", tagId).put("project_uuid", project).put("location_uuid", location)
        .put("participant_uuid", participant == null ? JSONObject.NULL : participant)
        .put("kit_id", body.opt("kit_id")).put("package_id", body.opt("package_id"))
        .put("storage_data", body.getString("tag_data")).put("data_version", version);
    JSONObject site = ou(location);
    return new Reply(201, obj("success", true, "result", obj("tag_id", tagId, "location_uuid", location,
        "participant_uuid", participant, "project_name", ou(project).getString("name"),
        "location_name", site == null ? null : site.getString("name"), "participant_ref", member == null ? null : member.optString("ref"))));
  }

  /**
   * The tag's age count in hex, counted as the app counts it, with the app's own tag library
   * (TagMessageStorageV1, ECMMessageFactory), named here so that this server builds without it.
   * Null when the data cannot be read.
   */
  static String dataVersion(String base64) {
    try {
      Class<?> storageClass = Class.forName("imc.database.TagMessageStorageV1");
      Object storage = storageClass.getConstructor(byte[].class).newInstance((Object) Base64.getMimeDecoder().decode(base64));
      Object message = Class.forName("imc.tag.ECMMessageFactory")
          .getMethod("getECMMessage", byte[].class, Class.forName("imc.tag.MedicTagType"), long.class, Long.class)
          .invoke(null, storageClass.getMethod("getDataBytes").invoke(storage), storageClass.getMethod("getTagType").invoke(storage),
              storageClass.getMethod("getRawID").invoke(storage), storageClass.getMethod("getFinalizedUTS").invoke(storage));
      return ((BigInteger) message.getClass().getMethod("getTagAgeCount").invoke(message)).toString(16);
    } catch (Exception | LinkageError e) {
      e.printStackTrace();
      return null;
    }
  }

  private static Reply patientRegimenManifest(JSONObject me, Map<String, String> q) throws JSONException {
    String project = studyOf(me, q.get("project_uuid"));
    List<JSONObject> list = new ArrayList<>();
    for (JSONObject r : rows("patient_regimens")) {
      if (r.getString("patient").equals(q.get("patient_uuid")) && r.getString("project").equals(project)
          && seesParticipant(me, row("participants", "id", r.getString("patient")))) {
        list.add(obj("id", r.getString("id"), "revision", r.getInt("revision"), "is_template", false));
      }
    }
    return page(list, q, 50);
  }

  /** A patient's regimen, with its own regimen_data or else its project template's. */
  private static Reply patientRegimen(JSONObject me, String id) throws JSONException {
    JSONObject r = row("patient_regimens", "id", id);
    if (r == null || !seesParticipant(me, row("participants", "id", r.getString("patient")))) throw new Refused(404, "detail", "Not found.");
    Object data = r.opt("regimen_data");
    for (JSONObject t : rows("regimens")) {
      if (data == null && t.getString("project").equals(r.getString("project")) && t.getString("regimen_id").equals(r.getString("regimen_id"))) {
        data = t.get("regimen_data");
      }
    }
    return new Reply(200, obj("result", obj("id", id, "regimen_data", data, "regimen_id", r.getString("regimen_id"),
        "patient_uuid", r.getString("patient"), "revision", r.getInt("revision"), "start_time", r.opt("start_time"),
        "stop_time", r.opt("stop_time"), "time_zone", r.opt("time_zone"))));
  }

  private static Reply regimens(JSONObject me, Map<String, String> q) throws JSONException {
    String project = studyOf(me, q.get("project_uuid"));
    String regimenId = q.getOrDefault("regimen_id", "");
    List<JSONObject> list = new ArrayList<>();
    for (JSONObject t : rows("regimens")) {
      if (t.getString("project").equals(project) && (regimenId.isEmpty() || regimenId.equals(t.getString("regimen_id")))) {
        list.add(obj("regimen_id", t.getString("regimen_id"), "regimen_data", t.get("regimen_data"), "revision", t.getInt("revision")));
      }
    }
    return page(list, q, 50);
  }

  // ---------------------------------------------------------------- who sees what

  /** An account's memberships of one kind ("participants" or "providers"). */
  private static List<JSONObject> mine(JSONObject account, String kind) throws JSONException {
    List<JSONObject> list = new ArrayList<>();
    for (JSONObject m : rows(kind)) if (m.getString("account").equals(account.getString("id"))) list.add(m);
    return list;
  }

  private static List<JSONObject> memberships(JSONObject me) throws JSONException {
    List<JSONObject> list = mine(me, "participants");
    list.addAll(mine(me, "providers"));
    return list;
  }

  /** The caller's membership of that kind in a project, or null. */
  private static JSONObject mineIn(JSONObject me, String kind, String project) throws JSONException {
    for (JSONObject m : mine(me, kind)) if (project.equals(projectOf(m.getString("ou")))) return m;
    return null;
  }

  /** The project a study request names, when the caller is a member of it; else 403. */
  private static String studyOf(JSONObject me, String project) throws JSONException {
    if (project == null || mineIn(me, "participants", project) == null && mineIn(me, "providers", project) == null) {
      throw new Refused(403, "detail", NO_PERMISSION);
    }
    return project;
  }

  /** The project of an OU: itself, or a location's parent. */
  private static String projectOf(String id) throws JSONException {
    JSONObject o = ou(id);
    return o == null ? null : o.optString("parent", id);
  }

  /** True when a membership in memberOu reaches OU id: the same OU, or a location of that project. */
  private static boolean covers(String memberOu, String id) throws JSONException {
    JSONObject o = ou(id);
    return memberOu.equals(id) || o != null && memberOu.equals(str(o, "parent"));
  }

  /** A participant is seen by its own account and by providers whose OU covers it. */
  private static boolean seesParticipant(JSONObject me, JSONObject participant) throws JSONException {
    if (participant == null) return false;
    boolean seen = participant.getString("account").equals(me.getString("id"));
    for (JSONObject m : mine(me, "providers")) seen |= covers(m.getString("ou"), participant.getString("ou"));
    return seen;
  }

  /** A tag is seen by providers covering its location (or study) and by whoever sees its participant. */
  private static boolean seesTag(JSONObject me, JSONObject tag) throws JSONException {
    String where = tag.isNull("location_uuid") ? tag.getString("project_uuid") : tag.getString("location_uuid");
    boolean seen = !tag.isNull("participant_uuid") && seesParticipant(me, row("participants", "id", tag.getString("participant_uuid")));
    for (JSONObject m : mine(me, "providers")) seen |= covers(m.getString("ou"), where);
    return seen;
  }

  // ---------------------------------------------------------------- helpers

  /** A page of results as the cloud pages them: results.list and results.pages.page.{total,current}. */
  private static Reply page(List<JSONObject> all, Map<String, String> q, int defaultSize) throws JSONException {
    int size = Integer.parseInt(q.getOrDefault("page_size", String.valueOf(defaultSize)));
    int current = Integer.parseInt(q.getOrDefault("page", "1"));
    JSONArray list = new JSONArray();
    for (int i = (current - 1) * size; i < Math.min(all.size(), current * size); i++) list.put(all.get(i));
    int total = Math.max(1, (all.size() + size - 1) / size);
    return new Reply(200, obj("results", obj("list", list, "pages", obj("page", obj("total", total, "current", current)))));
  }

  private static JSONArray table(String name) throws JSONException {
    if (!db.has(name)) db.put(name, new JSONArray());
    return db.getJSONArray(name);
  }

  private static List<JSONObject> rows(String name) throws JSONException {
    JSONArray a = table(name);
    List<JSONObject> list = new ArrayList<>();
    for (int i = 0; i < a.length(); i++) list.add(a.getJSONObject(i));
    return list;
  }

  private static JSONObject ou(String id) throws JSONException {
    return row("ous", "id", id);
  }

  private static JSONObject row(String name, String key, String value) throws JSONException {
    for (JSONObject o : rows(name)) if (value != null && value.equals(str(o, key))) return o;
    return null;
  }

  /** A string field; null when absent or JSON null. */
  private static String str(JSONObject o, String key) {
    return o.isNull(key) ? null : o.optString(key);
  }

  /** A JSON object from key, value pairs; a null value leaves its key out. */
  private static JSONObject obj(Object... pairs) throws JSONException {
    JSONObject o = new JSONObject();
    for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
    return o;
  }

  private static JSONArray arr(Object... items) {
    return new JSONArray(Arrays.asList(items));
  }

  /** Query string or form body to a map, percent-decoded. */
  private static Map<String, String> query(String raw) {
    Map<String, String> map = new HashMap<>();
    if (raw == null || raw.isEmpty()) return map;
    for (String pair : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
    }
    return map;
  }

  private static String newToken() {
    byte[] b = new byte[24];
    random.nextBytes(b);
    return b64(b);
  }

  private static String b64(byte[] b) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
  }

  private static String b64(BigInteger i) {
    byte[] b = i.toByteArray();
    return b64(b[0] == 0 && b.length > 1 ? Arrays.copyOfRange(b, 1, b.length) : b);
  }
}
