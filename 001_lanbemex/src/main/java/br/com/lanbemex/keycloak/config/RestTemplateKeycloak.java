/*
 * Builds RestTemplates for calls to Keycloak. The builder is created with one customizer, so every
 * build() call yields a template whose relative URIs resolve against the issuer URI. Each request
 * passes through two interceptors: the first adds a JSON content type and the caller's bearer
 * token, and the second logs the request and forwards it. Both interceptors read the current
 * thread's security context at request time.
 */
package br.com.lanbemex.keycloak.config;

import br.com.lanbemex.observe.CorrelationUUID;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

@Slf4j
public class RestTemplateKeycloak extends RestTemplateBuilder {

    public RestTemplateKeycloak(KeycloakEnvironmentClient environment) {
        super(new RestTemplateCustom(environment));
    }

    @Slf4j
    private record RestTemplateCustom(KeycloakEnvironmentClient environment) implements RestTemplateCustomizer {

        @Override
        public void customize(RestTemplate restTemplate) {
            // environment.url() is read each time a template is built, not once when the builder
            // is created.
            restTemplate.setUriTemplateHandler(new DefaultUriBuilderFactory(environment.url()));
            restTemplate.getInterceptors().add(new CustomClientHttpRequestInterceptor());
            // Interceptors run in list order, so the auth headers are already set when the log
            // line is written.
            restTemplate.getInterceptors().add(new CustomClientHttpLogRequestInterceptor());
        }

        public static class CustomClientHttpRequestInterceptor implements ClientHttpRequestInterceptor {
            @org.jetbrains.annotations.NotNull
            @Override
            public ClientHttpResponse intercept(@org.jetbrains.annotations.NotNull HttpRequest request, @org.jetbrains.annotations.NotNull byte[] body, ClientHttpRequestExecution execution) throws IOException {
                // add appends instead of replacing, so a header already on the request gains a
                // second value.
                request.getHeaders().add("Content-Type", "application/json");
                request.getHeaders().add("Authorization",  "Bearer " + getToken());
                return execution.execute(request, body);
            }

            /**
             * With no JWT authentication the token is empty, and the header goes out as just
             * Bearer followed by a space.
             */
            String getToken() {
                final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
                if (authentication instanceof JwtAuthenticationToken jwt) {
                    return jwt.getToken().getTokenValue();
                }
                return "";
            }
        }

        public static class CustomClientHttpLogRequestInterceptor implements ClientHttpRequestInterceptor {

            @org.jetbrains.annotations.NotNull
            @Override
            public ClientHttpResponse intercept(@org.jetbrains.annotations.NotNull HttpRequest request, @org.jetbrains.annotations.NotNull byte[] body, ClientHttpRequestExecution execution) throws IOException {
                // Logs the host, path and raw query but no headers, so the bearer token stays out
                // of the log; the body is decoded as UTF-8.
                log.info("[{}] REQUEST_KEYCLOAK_API: [{}]  {}{} QUERY: {} BODY: {}",
                        CorrelationUUID.getCorrelationId(),
                        request.getMethod().name(),
                        request.getURI().getHost(),
                        request.getURI().getPath(),
                        request.getURI().getRawQuery(),
                        new String(body, StandardCharsets.UTF_8));
                return execution.execute(request, body);
            }
        }

    }

}
