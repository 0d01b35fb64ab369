/*
 * Reads the JWT issuer URI from configuration and publishes a RestTemplateKeycloak bean built from
 * this component; both are refresh-scoped, so a refresh recreates them.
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
    return url;
  }

  @Bean
  @RefreshScope
  public RestTemplateKeycloak restTemplateKeycloak() {
    return new RestTemplateKeycloak(this);
  }
}
