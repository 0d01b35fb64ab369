/*
 * Stand-in for Keycloak, the sign-in server the program trusts. It is not Keycloak: it serves only
 * what the program calls on one realm (OpenID discovery, the realm's public key set, a password-grant
 * token endpoint that signs RS256 access tokens, and the user's /account/), for the users listed in
 * keycloak-users.properties beside it. JDK alone.
 *
 * Run from the repository root: java stubs/KeycloakStub.java [port]
 * The issuer's path and default port are those of the program's issuer-uri setting.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Serves one realm's discovery, key-set, token and account endpoints from a single in-memory RSA
 * key pair: the token handler signs claims built from a users-file line, and the account handler
 * checks that signature and expiry before answering from the same line.
 */
public class KeycloakStub {

    private static final Path SETTINGS = Path.of("002_lanbemex/src/main/resources/application.properties");
    private static final Path USERS = Path.of("stubs/keycloak-users.properties");
    private static final int TOKEN_SECONDS = 3600;

    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    /**
     * A new key pair is made on each start, so tokens issued before a restart no longer verify,
     * unlike Keycloak, which keeps realm keys across restarts.
     */
    private static final KeyPair KEYS = newKeyPair();

    private static String issuer;
    private static Properties users;

    public static void main(String[] args) throws IOException {
        Properties settings = load(SETTINGS);
        URI configured = URI.create(settings.getProperty("spring.security.oauth2.resourceserver.jwt.issuer-uri"));
        int port = args.length > 0 ? Integer.parseInt(args[0]) : configured.getPort();
        String realm = configured.getPath();
        issuer = "http://localhost:" + port + realm;
        users = load(USERS);

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // Discovery gives only issuer, jwks_uri and token_endpoint, far fewer fields than Keycloak
        // publishes.
        server.createContext(realm + "/.well-known/openid-configuration", exchange -> send(exchange, 200,
                "{\"issuer\":\"" + issuer + "\",\"jwks_uri\":\"" + issuer + "/protocol/openid-connect/certs\","
                        + "\"token_endpoint\":\"" + issuer + "/protocol/openid-connect/token\"}"));
        server.createContext(realm + "/protocol/openid-connect/certs", exchange -> send(exchange, 200, jwks()));
        server.createContext(realm + "/protocol/openid-connect/token", KeycloakStub::token);
        server.createContext(realm + "/account/", KeycloakStub::account);
        server.start();
        System.out.println("Keycloak stand-in: issuer " + issuer);
    }

    /** Password grant: a signed access token for a listed user, 401 for a wrong password. */
    private static void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = Arrays.stream(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
                .map(pair -> pair.split("=", 2))
                .filter(pair -> pair.length == 2)
                .collect(Collectors.toMap(pair -> decode(pair[0]), pair -> decode(pair[1]), (a, b) -> b));
        String[] user = user(form.get("username"));
        // No client_id or secret is checked, and any other grant type also gets 401 invalid_grant,
        // where Keycloak checks the client and answers 400 unsupported_grant_type.
        if (!"password".equals(form.get("grant_type")) || user == null || !user[0].equals(form.get("password"))) {
            send(exchange, 401, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid user credentials\"}");
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        String roles = Arrays.stream(user[5].split(",")).filter(r -> !r.isBlank())
                .map(r -> "\"" + r.trim() + "\"").collect(Collectors.joining(","));
        String claims = "{\"iss\":\"" + issuer + "\",\"sub\":\"" + user[1] + "\",\"iat\":" + now + ",\"exp\":" + (now + TOKEN_SECONDS)
                + ",\"typ\":\"Bearer\",\"preferred_username\":\"" + form.get("username") + "\""
                + (user[4].isBlank() ? "" : ",\"codigoAgencia\":" + Long.parseLong(user[4].trim()))
                + ",\"realm_access\":{\"roles\":[" + roles + "]}}";
        // No refresh_token, id_token or scope is returned, unlike a Keycloak password grant.
        send(exchange, 200, "{\"access_token\":\"" + sign(claims) + "\",\"token_type\":\"Bearer\",\"expires_in\":" + TOKEN_SECONDS + "}");
    }

    /** The account of the user whose token, signed here and not expired, is the Bearer. */
    private static void account(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String claims = authorization == null ? null : verify(authorization.replaceFirst("^Bearer ", ""));
        String username = claims == null ? null : claim(claims, "\"preferred_username\":\"([^\"]*)\"");
        String[] user = user(username);
        if (user == null) {
            send(exchange, 401, "{\"error\":\"HTTP 401 Unauthorized\"}");
            return;
        }
        String attributes = user[4].isBlank() ? "{}" : "{\"codigoAgencia\":[\"" + user[4].trim() + "\"]}";
        // emailVerified is fixed at false and no email is given, where Keycloak reports the user's
        // own values.
        send(exchange, 200, "{\"id\":\"" + user[1] + "\",\"username\":\"" + username + "\",\"firstName\":\"" + user[2]
                + "\",\"lastName\":\"" + user[3] + "\",\"emailVerified\":false,\"attributes\":" + attributes + "}");
    }

    /** password;id;firstName;lastName;codigoAgencia;roles, or null for an unknown user. */
    private static String[] user(String username) {
        String line = username == null ? null : users.getProperty(username);
        return line == null ? null : line.split(";", -1);
    }

    private static String jwks() {
        RSAPublicKey key = (RSAPublicKey) KEYS.getPublic();
        return "{\"keys\":[{\"kid\":\"stub\",\"kty\":\"RSA\",\"alg\":\"RS256\",\"use\":\"sig\",\"n\":\"" + unsigned(key.getModulus())
                + "\",\"e\":\"" + unsigned(key.getPublicExponent()) + "\"}]}";
    }

    private static String sign(String claims) {
        String content = B64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"stub\"}".getBytes(StandardCharsets.UTF_8))
                + "." + B64.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(KEYS.getPrivate());
            signature.update(content.getBytes(StandardCharsets.US_ASCII));
            return content + "." + B64.encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The token's claims when its signature is ours and it has not expired, else null. */
    private static String verify(String token) {
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(KEYS.getPublic());
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(Base64.getUrlDecoder().decode(parts[2]))) {
                return null;
            }
            String claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            String exp = claim(claims, "\"exp\":(\\d+)");
            return exp != null && Long.parseLong(exp) > System.currentTimeMillis() / 1000 ? claims : null;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static String claim(String claims, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(claims);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return B64.encodeToString(bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes);
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Properties load(Path path) throws IOException {
        Properties properties = new Properties();
        try (FileReader reader = new FileReader(path.toFile(), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
