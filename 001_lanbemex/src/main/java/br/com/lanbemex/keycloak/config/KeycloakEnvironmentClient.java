/*
 * Holds the token issuer URI from configuration, which is re-read when the refresh scope is
 * refreshed. It also exposes a RestTemplateKeycloak bean built around this holder, so Keycloak
 * requests use that URI as their base.
 */
package br.com.lanbemex.keycloak.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@RefreshScope
@Component
public class KeycloakEnvironmentClient {

    @Value("${spring.security.oauth2.resourceserver.jwt.issuer-uri}")
    private String url;

    public String url() {
        return this.url;
    }

    @Bean
    public RestTemplateKeycloak restTemplateKeycloak() {
        return new RestTemplateKeycloak(this);
    }

}
