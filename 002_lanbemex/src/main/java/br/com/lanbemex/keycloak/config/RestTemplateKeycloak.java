/*
 * Builds RestTemplate instances for calls to the Keycloak API. The builder passes in one
 * customizer, which sets the issuer URI as the base for request URIs and adds two interceptors.
 * The first interceptor copies the caller's JWT from the current security context into a Bearer
 * header. The second logs each outgoing request. The only state they share is the environment
 * component, which the record holds.
 */
package br.com.lanbemex.keycloak.config;

import br.com.lanbemex.observe.CorrelationUUID;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

public class RestTemplateKeycloak extends RestTemplateBuilder {
  private static final Logger log = LoggerFactory.getLogger(RestTemplateKeycloak.class);

  /**
   * Holds the environment so that every customize call reads the URI current at that moment.
   */
  private record RestTemplateCustom(KeycloakEnvironmentClient environment)
      implements RestTemplateCustomizer {
    private static final Logger log = LoggerFactory.getLogger(RestTemplateCustom.class);

    @Override
    public void customize(RestTemplate restTemplate) {
      // Relative URI templates passed to the template resolve against the issuer URI.
      restTemplate.setUriTemplateHandler(new DefaultUriBuilderFactory(environment.url()));
      // Interceptors run in list order, so the headers are added before the logging interceptor
      // runs and before the request executes.
      restTemplate.getInterceptors().add(new CustomClientHttpRequestInterceptor());
      restTemplate.getInterceptors().add(new CustomClientHttpLogRequestInterceptor());
    }

    public static class CustomClientHttpRequestInterceptor implements ClientHttpRequestInterceptor {
      @NotNull
      @Override
      public ClientHttpResponse intercept(@NotNull HttpRequest request, @NotNull byte[] body,
                                          ClientHttpRequestExecution execution) throws IOException {
        request.getHeaders().add("Content-Type", "application/json");
        request.getHeaders().add("Authorization", "Bearer " + getToken());

        return execution.execute(request, body);
      }

      /**
       * Returns an empty string whenever the current authentication is not a
       * JwtAuthenticationToken, which includes no authentication at all.
       */
      String getToken() {
        var authentication = SecurityContextHolder.getContext().getAuthentication();

        if (authentication instanceof JwtAuthenticationToken jwt) {
          return jwt.getToken().getTokenValue();
        }

        return "";
      }
    }

    public static class CustomClientHttpLogRequestInterceptor implements ClientHttpRequestInterceptor {
      @NotNull
      @Override
      public ClientHttpResponse intercept(@NotNull HttpRequest request, @NotNull byte[] body,
                                          ClientHttpRequestExecution execution) throws IOException {
        // Here `log` resolves to the record's logger, the nearest enclosing one. The body bytes
        // are decoded as UTF-8 text, and the headers are not logged.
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

  public RestTemplateKeycloak(KeycloakEnvironmentClient environment) {
    // RestTemplateBuilder applies this customizer to each RestTemplate it builds.
    super(new RestTemplateCustom(environment));
  }
}
