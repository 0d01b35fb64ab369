/*
 * Exercises the started application end to end through MockMvc, a real HTTP template and an
 * in-process HTTP server. The tests first set up stubs in RESPOSTAS and a signed token in the
 * security context, then call REST, GraphQL, Feign or Keycloak code. They check statuses, bodies
 * and the requests recorded in PEDIDOS. The static key pair and the server exist before the Spring
 * context starts, so the context can point at the server's port and trust tokens that the tests
 * sign themselves. After each test limpar resets the shared state.
 */
package br.com.lanbemex;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.hamcrest.Matchers.matchesPattern;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.lanbemex.configuration.RefreshConfiguration;
import br.com.lanbemex.exception.BusinessException;
import br.com.lanbemex.exception.CommunicationException;
import br.com.lanbemex.exception.FeignUnexpectedBusinessException;
import br.com.lanbemex.exception.FeignUnexpectedInternalErrorException;
import br.com.lanbemex.exception.InProgressException;
import br.com.lanbemex.exception.ResponseException;
import br.com.lanbemex.exception.TimeoutException;
import br.com.lanbemex.exception.ValidationException;
import br.com.lanbemex.feign.DefaultClient;
import br.com.lanbemex.feign.FeignConfiguration;
import br.com.lanbemex.keycloak.KeycloakJwtAuthenticationConverter;
import br.com.lanbemex.keycloak.KeycloakUserAtribute;
import br.com.lanbemex.keycloak.KeycloakUserService;
import br.com.lanbemex.keycloak.dto.KeycloakUserAccountDTO;

import com.netflix.graphql.dgs.DgsComponent;
import com.netflix.graphql.dgs.DgsCodeRegistry;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import graphql.schema.DataFetcher;
import graphql.schema.FieldCoordinates;
import graphql.schema.GraphQLCodeRegistry;
import graphql.schema.idl.TypeDefinitionRegistry;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/**
 * The program as it starts, with a local HTTP server standing for Keycloak (/realms/teste/account/)
 * and for a downstream service (/downstream/...), and tokens signed by a key of the test.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.cloud.openfeign.client.config.downstream.read-timeout=300",
                "props.security.password.service-account-login-app=senha-do-ambiente"})
@AutoConfigureMockMvc
@Import({LanbemexApplicationTests.ChavesDeTeste.class, LanbemexApplicationTests.ErroController.class,
        LanbemexApplicationTests.FalhaDataFetcher.class})
class LanbemexApplicationTests {

    // The private key signs every test token in assinar, and the public key backs the JwtDecoder
    // bean in ChavesDeTeste. Tokens built here therefore decode, while any altered token fails its
    // signature check.
    static final KeyPair KEYS = chaves();
    // Maps a request path to {status, body}; tests fill it before making calls and responder reads
    // it on server threads.
    static final Map<String, String[]> RESPOSTAS = new ConcurrentHashMap<>();
    // Every exchange the local server receives, in arrival order, so tests can inspect paths,
    // queries and headers; a copy-on-write list because server threads add while the test thread
    // reads.
    static final List<HttpExchange> PEDIDOS = new CopyOnWriteArrayList<>();
    // Started during class initialisation because servidorLocal needs its port before the Spring
    // context is built.
    static final HttpServer SERVIDOR = servidor();

    @Autowired MockMvc mvc;
    @Autowired TestRestTemplate rest;
    @Autowired JwtDecoder jwtDecoder;
    @Autowired KeycloakJwtAuthenticationConverter converter;
    @Autowired KeycloakUserService keycloakUserService;
    @Autowired KeycloakUserAtribute keycloakUserAtribute;
    @Autowired RefreshConfiguration refreshConfiguration;
    @Autowired ConfigurableEnvironment environment;
    @Autowired DownstreamClient downstream;

    @DynamicPropertySource
    static void servidorLocal(DynamicPropertyRegistry registry) {
        // The port is chosen by the system (port 0 in servidor), so both URLs are computed at run
        // time.
        final String local = "http://localhost:" + SERVIDOR.getAddress().getPort();
        // With this issuer the application's Keycloak account calls land on
        // /realms/teste/account/, which the tests stub in RESPOSTAS.
        registry.add("spring.security.oauth2.resourceserver.jwt.issuer-uri", () -> local + "/realms/teste");
        // Resolves the ${downstream.url} placeholder of DownstreamClient.
        registry.add("downstream.url", () -> local);
    }

    @AfterEach
    void limpar() {
        // Tests authenticate by writing into this thread's security context, so it must be cleared
        // or the next test would run as the previous user.
        SecurityContextHolder.clearContext();
        RESPOSTAS.clear();
        PEDIDOS.clear();
    }

    @Test
    void raizMostraAppEVersaoDoGit() throws Exception {
        // The version must match one of the two shapes in the pattern, and info must carry a
        // non-empty commit.id.
        mvc.perform(get("/"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.app").value("lanbemex"))
                .andExpect(jsonPath("$.versao").value(matchesPattern("(master-\\w+|.+)-\\S+#.*")))
                .andExpect(jsonPath("$.info['commit.id']").isNotEmpty());
    }

    @Test
    void healthEstaUp() throws Exception {
        mvc.perform(get("/actuator/health")).andExpect(status().isOk()).andExpect(jsonPath("$.status").value("UP"));
    }

    @Test
    void docAbreGraphiqlParaDocEAdmin() {
        // Both users log in with the same password and must receive the GraphiQL page at /doc.
        for (String usuario : List.of("doc", "admin")) {
            ResponseEntity<String> resposta = rest.withBasicAuth(usuario, "PLACEHOLDER_PASSWORD").getForEntity("/doc", String.class);
            assertEquals(200, resposta.getStatusCode().value());
            assertThat(resposta.getBody()).contains("graphiql");
        }
    }

    @Test
    void regrasDeAcesso() throws Exception {
        // Must equal props.security.password.service-account-login-app from the @SpringBootTest
        // properties.
        final String servico = "senha-do-ambiente";
        // Each row is one access rule: missing or wrong Basic credentials give 401, while the
        // service account authenticates but is refused /doc.
        acesso(get("/doc"), 401);
        acesso(get("/doc").with(httpBasic("doc", "errada")), 401);
        acesso(get("/doc").with(httpBasic("service-account-login-app", servico)), 403);
        // VIEW_DOC and ADMIN_RJ tokens open /doc, a USER token gets 403, and a token with one
        // extra character fails its signature and gets 401.
        acesso(get("/doc").header("Authorization", "Bearer " + token("VIEW_DOC")), 200);
        acesso(get("/doc").header("Authorization", "Bearer " + token("ADMIN_RJ")), 200);
        acesso(get("/doc").header("Authorization", "Bearer " + token("USER")), 403);
        acesso(get("/doc").header("Authorization", "Bearer " + token("VIEW_DOC") + "x"), 401);
        // The service account gets past security on /log/enviar (404 rather than 401 or 403),
        // while a VIEW_DOC token is refused there.
        acesso(get("/log/enviar").with(httpBasic("service-account-login-app", servico)), 404);
        acesso(get("/log/enviar").header("Authorization", "Bearer " + token("VIEW_DOC")), 403);
        acesso(get("/qualquer"), 401);
        // A token with no roles still passes security for an unknown path, which therefore ends in
        // 404 instead of 401.
        acesso(get("/qualquer").header("Authorization", "Bearer " + token()), 404);
    }

    private void acesso(RequestBuilder pedido, int esperado) throws Exception {
        mvc.perform(pedido).andExpect(status().is(esperado));
    }

    @Test
    void correlationIdVoltaNaRespostaEnoErro() throws Exception {
        // An incoming id is echoed back, and without one the response carries a 36-character UUID.
        mvc.perform(get("/").header("x-correlation-id", "abc-123"))
                .andExpect(header().string("x-correlation-id", "abc-123"));
        mvc.perform(get("/")).andExpect(header().string("x-correlation-id", matchesPattern("[0-9a-f-]{36}")));
        // Error responses also echo the id and put it in the body's id field.
        mvc.perform(get("/teste/erro/negocio").with(httpBasic("doc", "PLACEHOLDER_PASSWORD")).header("x-correlation-id", "abc-123"))
                .andExpect(header().string("x-correlation-id", "abc-123"))
                .andExpect(jsonPath("$.id").value("abc-123"));
        // The value "na" is not echoed at all.
        mvc.perform(get("/").header("x-correlation-id", "na")).andExpect(header().doesNotExist("x-correlation-id"));
    }

    // Each row pairs an exception thrown by ErroController with the HTTP status and message of the
    // error body. For communicacao and timeout the message is built from the service name "config"
    // rather than the exception text ("recusada", "Read timed out"). AccessDeniedException gets a
    // fixed text.
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "comunicacao   | 503 | O serviço 'config' não está disponível no momento.",
            "timeout       | 408 | Tempo excedido na comunicação com o serviço 'config'.",
            "validacao     | 400 | invalido",
            "negocio       | 400 | invalido",
            "resposta      | 400 | invalido",
            "andamento     | 423 | em andamento",
            "negado        | 403 | Acesso negado! Você não tem a permissão necessária para acessar este recurso.",
            "feign-negocio | 400 | saldo insuficiente",
            "feign-interno | 500 | falha remota",
            "outra         | 500 | falhou"})
    void errosRestViramCustomErrorDTO(String tipo, int status, String mensagem) throws Exception {
        // Basic auth as doc is needed so the request reaches the controller instead of stopping at
        // 401.
        mvc.perform(get("/teste/erro/" + tipo).with(httpBasic("doc", "PLACEHOLDER_PASSWORD")))
                .andExpect(status().is(status))
                .andExpect(jsonPath("$.status").value(status))
                .andExpect(jsonPath("$.message").value(mensagem))
                .andExpect(tipo.equals("outra") ? jsonPath("$.exception").value(IllegalStateException.class.getName())
                        : jsonPath("$.exception").doesNotExist());
    }

    @Test
    void graphqlAnonimoResponde() throws Exception {
        // Introspection runs without any credentials.
        graphql("{ __schema { queryType { name } } }", "x")
                .andExpect(jsonPath("$.data.__schema.queryType.name").value("Query"));
    }

    // GraphQL errors carry the exception's message, the failing field path, a typed errorType and
    // the request's correlation id. For proxy the UndeclaredThrowableException is looked through
    // to its BusinessException cause, giving BAD_REQUEST with the cause's message "causa".
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "negado      | PERMISSION_DENIED   | Acesso negado! Você não tem a permissão necessária para acessar este recurso.",
            "andamento   | FAILED_PRECONDITION | em andamento",
            "timeout     | UNAVAILABLE         | Tempo excedido na comunicação com o serviço 'config'.",
            "comunicacao | UNAVAILABLE         | O serviço 'config' não está disponível no momento.",
            "proxy       | BAD_REQUEST         | causa",
            "validacao   | BAD_REQUEST         | invalido",
            "negocio     | BAD_REQUEST         | invalido",
            "resposta    | BAD_REQUEST         | invalido"})
    void errosGraphqlTipados(String tipo, String errorType, String mensagem) throws Exception {
        graphql("{ falha(tipo: \"" + tipo + "\") }", "id-graphql")
                .andExpect(jsonPath("$.errors[0].message").value(mensagem))
                .andExpect(jsonPath("$.errors[0].path[0]").value("falha"))
                .andExpect(jsonPath("$.errors[0].extensions.errorType").value(errorType))
                .andExpect(jsonPath("$.errors[0].extensions['x-correlation-id']").value("id-graphql"));
    }

    @Test
    void errosGraphqlSemIdOuNaoTipados() throws Exception {
        // An id of "NA", like "na" in the REST test, keeps the error typed but adds no
        // x-correlation-id extension.
        graphql("{ falha(tipo: \"negocio\") }", "NA")
                .andExpect(jsonPath("$.errors[0].extensions.errorType").value("BAD_REQUEST"))
                .andExpect(jsonPath("$.errors[0].extensions['x-correlation-id']").doesNotExist());
        // An exception with no mapping falls back to graphql-java's generic message.
        graphql("{ falha(tipo: \"outra\") }", "id-graphql")
                .andExpect(jsonPath("$.errors[0].message").value(startsWith("Exception while fetching data (/falha)")));
    }

    private org.springframework.test.web.servlet.ResultActions graphql(String query, String correlationId) throws Exception {
        // The query is inlined into a JSON string with only its double quotes escaped, so queries
        // passed here must not contain backslashes or line breaks. Status 200 is expected even
        // when the query fails, because GraphQL reports errors in the body.
        return mvc.perform(post("/graphql").contentType(MediaType.APPLICATION_JSON).header("x-correlation-id", correlationId)
                        .content("{\"query\":\"" + query.replace("\"", "\\\"") + "\"}"))
                .andExpect(status().isOk());
    }

    @Test
    void refreshLeONovoIssuer() throws Exception {
        // The account call forwards the caller's token, so a user must be in the security context.
        autenticar(token());
        // The body carries every field the mapping reads, so the call succeeds and the test can
        // check where it was sent.
        RESPOSTAS.put("/realms/outro/account/", new String[] {"200", "{\"id\":\"x\",\"username\":\"x\",\"firstName\":\"\",\"lastName\":\"\",\"attributes\":{}}"});
        final String issuer = environment.getProperty("spring.security.oauth2.resourceserver.jwt.issuer-uri");
        final var novo = new MapPropertySource("teste-refresh",
                Map.of("spring.security.oauth2.resourceserver.jwt.issuer-uri", issuer.replace("teste", "outro")));
        // addFirst gives this source priority over all others, so the refreshed configuration
        // reads the "outro" issuer.
        environment.getPropertySources().addFirst(novo);
        try {
            refreshConfiguration.refresh();
            keycloakUserService.getKeycloakUserAccountDTO();
            // Index 0 is the account call, because limpar emptied PEDIDOS and token decoding never
            // contacts the server.
            assertEquals("/realms/outro/account/", PEDIDOS.get(0).getRequestURI().getPath());
        } finally {
            // Removing the source and refreshing again restores the "teste" issuer for later
            // tests, even when an assertion fails.
            environment.getPropertySources().remove("teste-refresh");
            refreshConfiguration.refresh();
        }
    }

    @Test
    void feignDecodificaErrosRepassaTokenERetenta() throws Exception {
        final String token = token();
        autenticar(token);
        RESPOSTAS.put("/downstream/negocio", new String[] {"400", "{\"message\":\"saldo\"}"});
        RESPOSTAS.put("/downstream/interno", new String[] {"502", "falha"});
        RESPOSTAS.put("/downstream/vazio", new String[] {"503", ""});
        RESPOSTAS.put("/downstream/ok", new String[] {"200", "ok"});

        assertEquals("ok", downstream.get("ok"));
        // The Authorization header is copied from the authentication set by autenticar.
        assertEquals("Bearer " + token, PEDIDOS.get(0).getRequestHeaders().getFirst("Authorization"));
        // The decoded exception is checked and get declares none, so the Java proxy hands it over
        // wrapped in UndeclaredThrowableException. The raw 400 body becomes the message, and the
        // status is kept.
        var negocio = assertThrows(UndeclaredThrowableException.class, () -> downstream.get("negocio")).getCause();
        assertThat(negocio).isInstanceOf(FeignUnexpectedBusinessException.class).hasMessage("{\"message\":\"saldo\"}");
        assertEquals(400, ((FeignUnexpectedBusinessException) negocio).getStatus());
        // A 502 becomes the internal-error type, with the body "falha" as its message.
        var interno = assertThrows(UndeclaredThrowableException.class, () -> downstream.get("interno")).getCause();
        assertThat(interno).isInstanceOf(FeignUnexpectedInternalErrorException.class).hasMessage("falha");

        // PEDIDOS is cleared so the count below covers only the attempts of the single vazio call.
        PEDIDOS.clear();
        var indisponivel = assertThrows(feign.RetryableException.class, () -> downstream.get("vazio"));
        // The one call to vazio, which answers 503 with no body, reaches the server three times
        // before the RetryableException escapes.
        assertEquals(3, PEDIDOS.size());
        // A retryable failure that is not a read timeout maps to a plain CommunicationException
        // naming the service "config".
        var comunicacao = assertThrows(CommunicationException.class, () -> downstream.parseThrowable(indisponivel));
        assertThat(comunicacao).isNotInstanceOf(TimeoutException.class);
        assertEquals("config", comunicacao.getService());

        // The server sleeps 1000 ms on this path, beyond the 300 ms read timeout set for the
        // "downstream" client, so the call fails with a RetryableException that maps to
        // TimeoutException.
        var lento = assertThrows(feign.RetryableException.class, () -> downstream.get("lento"));
        assertThrows(TimeoutException.class, () -> downstream.parseThrowable(lento));
        var outra = new IllegalStateException("outra");
        // Any other throwable is rethrown unchanged.
        assertEquals(outra, assertThrows(IllegalStateException.class, () -> downstream.parseThrowable(outra)));
    }

    @Test
    void keycloakUserServiceLeTokenEConta() throws Exception {
        final String token = token("VIEW_DOC");
        autenticar(token);
        assertEquals("id-maria", keycloakUserService.id());
        assertEquals("maria", keycloakUserService.username());
        assertEquals(1234L, keycloakUserService.codigoAgencia());
        assertEquals("maria", keycloakUserService.getTokenAttributes().get("preferred_username"));
        assertThat(keycloakUserService.isUserHasRole("ROLE_VIEW_DOC")).isTrue();
        assertThat(keycloakUserService.isUserHasRole("ROLE_ADMIN_RJ")).isFalse();
        assertEquals("maria", keycloakUserAtribute.getUsername());
        assertEquals("id-maria", keycloakUserAtribute.id());

        // lastName null must come back as "", and of the codigoAgencia values ["12", "34"] the
        // expected DTO holds 34, the last one.
        RESPOSTAS.put("/realms/teste/account/", new String[] {"200", "{\"id\":\"id-maria\",\"username\":\"maria\","
                + "\"firstName\":\"Maria\",\"lastName\":null,\"attributes\":{\"codigoAgencia\":[\"12\",\"34\"]}}"});
        assertEquals(new KeycloakUserAccountDTO("id-maria", "maria", "Maria", "", 34L), keycloakUserService.getKeycloakUserAccountDTO());
        assertEquals("Bearer " + token, PEDIDOS.get(0).getRequestHeaders().getFirst("Authorization"));
        // The account request carries the caller's bearer token and asks for
        // userProfileMetadata=false.
        assertEquals("userProfileMetadata=false", PEDIDOS.get(0).getRequestURI().getQuery());

        RESPOSTAS.put("/realms/teste/account/", new String[] {"200", "{\"id\":\"id-maria\",\"username\":\"maria\"}"});
        // With firstName, lastName and attributes absent, the strings default to "" and
        // codigoAgencia to 0.
        assertEquals(new KeycloakUserAccountDTO("id-maria", "maria", "", "", 0L), keycloakUserService.getKeycloakUserAccountDTO());

        RESPOSTAS.put("/realms/teste/account/", new String[] {"200", ""});
        // An empty account body is reported as a BusinessException.
        assertThrows(BusinessException.class, keycloakUserService::getKeycloakUserAccountDTO);

        autenticar(semAgencia());
        // A token with no codigoAgencia claim gives 0.
        assertEquals(0L, keycloakUserService.codigoAgencia());
    }

    private void autenticar(String token) {
        // Does for the current thread what the security filter chain does for a bearer request:
        // decode with the test key, convert, and store the result.
        SecurityContextHolder.getContext().setAuthentication(converter.convert(jwtDecoder.decode(token)));
    }

    // With no arguments the roles list is empty, so the token authenticates but grants no
    // authority.
    static String token(String... roles) throws Exception {
        return assinar(new JWTClaimsSet.Builder().claim("codigoAgencia", 1234L)
                .claim("realm_access", Map.of("roles", List.of(roles))));
    }

    private static String semAgencia() throws Exception {
        // Has neither codigoAgencia nor realm_access, so the converter yields no authorities.
        return assinar(new JWTClaimsSet.Builder());
    }

    private static String assinar(JWTClaimsSet.Builder claims) throws Exception {
        // Every token gets the same subject and username and an expiry 60 seconds ahead, long
        // enough for one test.
        final SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), claims.subject("id-maria")
                .claim("preferred_username", "maria").expirationTime(new Date(System.currentTimeMillis() + 60_000)).build());
        jwt.sign(new RSASSASigner(KEYS.getPrivate()));
        return jwt.serialize();
    }

    private static KeyPair chaves() {
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // A static initialiser cannot throw checked exceptions, so failures are rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static HttpServer servidor() {
        try {
            // Port 0 lets the system pick a free port, which servidorLocal then reads.
            final HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            // A cached pool lets the 1000 ms lento handler run without holding up other requests,
            // including retries.
            servidor.setExecutor(Executors.newCachedThreadPool());
            servidor.createContext("/", LanbemexApplicationTests::responder);
            servidor.start();
            return servidor;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers each path as RESPOSTAS says; /downstream/lento answers after the client's read timeout. */
    private static void responder(HttpExchange exchange) throws IOException {
        // Recorded before answering, so requests that the client times out are still counted.
        PEDIDOS.add(exchange);
        // Any path without a stub gets 404 with an empty body.
        final String[] resposta = RESPOSTAS.getOrDefault(exchange.getRequestURI().getPath(), new String[] {"404", ""});
        if (exchange.getRequestURI().getPath().equals("/downstream/lento")) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        final byte[] corpo = resposta[1].getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // For HttpServer a length of -1 means no body, whereas 0 would mean a chunked body of
        // unknown length. Writing the empty array afterwards sends nothing.
        exchange.sendResponseHeaders(Integer.parseInt(resposta[0]), corpo.length == 0 ? -1 : corpo.length);
        exchange.getResponseBody().write(corpo);
        exchange.close();
    }

    // Shared by ErroController and FalhaDataFetcher, so REST and GraphQL are tested with the same
    // exceptions for the same names. "outra" and any unknown name fall to the default branch.
    static Exception excecao(String tipo) {
        return switch (tipo) {
            case "comunicacao" -> new CommunicationException("recusada", "config", null);
            case "timeout" -> new TimeoutException("Read timed out", "config", null);
            case "validacao" -> new ValidationException("invalido");
            case "negocio" -> new BusinessException("invalido");
            case "resposta" -> new ResponseException("invalido");
            case "andamento" -> new InProgressException("em andamento");
            case "negado" -> new AccessDeniedException("negado");
            case "feign-negocio" -> new FeignUnexpectedBusinessException("{\"message\":\"saldo insuficiente\"}", 400, null);
            case "feign-interno" -> new FeignUnexpectedInternalErrorException("falha remota", 502, null);
            // A proxy-style wrapper, used to check that the GraphQL error handling reports the
            // wrapped cause.
            case "proxy" -> new UndeclaredThrowableException(new BusinessException("causa"));
            default -> new IllegalStateException("falhou");
        };
    }

    @RestController
    static class ErroController {
        @GetMapping("/teste/erro/{tipo}")
        public String erro(@PathVariable String tipo) throws Exception {
            // The endpoint has no success path: every call throws the exception named by tipo.
            throw excecao(tipo);
        }
    }

    /** A plain graphql-java DataFetcher, so its exceptions reach the handler unwrapped. */
    @DgsComponent
    public static class FalhaDataFetcher {
        @DgsCodeRegistry
        public GraphQLCodeRegistry.Builder falha(GraphQLCodeRegistry.Builder codeRegistry, TypeDefinitionRegistry registry) {
            return codeRegistry.dataFetcher(FieldCoordinates.coordinates("Query", "falha"),
                    (DataFetcher<String>) environment -> {
                        // The tipo argument selects the exception, just as the REST path variable
                        // does.
                        throw excecao(environment.getArgument("tipo"));
                    });
        }
    }

    // The client name "downstream" is what binds the read-timeout=300 property. DefaultClient
    // supplies the parseThrowable method that the Feign test calls.
    @FeignClient(name = "downstream", url = "${downstream.url}", configuration = FeignConfiguration.class)
    interface DownstreamClient extends DefaultClient {
        @GetMapping("/downstream/{caso}")
        String get(@PathVariable("caso") String caso);
    }

    @TestConfiguration
    static class ChavesDeTeste {
        @Bean
        JwtDecoder jwtDecoder() {
            // Checks signatures only against the test public key, so no key set has to be fetched
            // from the issuer.
            return NimbusJwtDecoder.withPublicKey((RSAPublicKey) KEYS.getPublic()).build();
        }
    }
}
