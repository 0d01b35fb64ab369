/*
 * Sets up Spring Security for a stateless API that accepts Keycloak JWT bearer tokens or HTTP
 * Basic logins checked against three in-memory accounts. The filter chain opens a configurable
 * path list plus a few fixed paths, restricts documentation paths and the log-submission path to
 * specific roles, and requires authentication everywhere else. Basic passwords come from
 * properties and are encoded when the user bean is built. The role-name fields are shared by the
 * chain and the user bean.
 */
package br.com.lanbemex.configuration;

import br.com.lanbemex.keycloak.KeycloakJwtAuthenticationConverter;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
@EnableWebSecurity              // Enable security config. This annotation denotes config for spring security.
@EnableMethodSecurity
public class SecurityConfiguration {

    private static final Logger log = LoggerFactory.getLogger(SecurityConfiguration.class);
    private final KeycloakJwtAuthenticationConverter keycloakJwtAuthenticationConverter;

    /**
     * Bound from a property as a list. getListPermissions tolerates a null value.
     */
    @Value("${props.security.permit}")
    private List<String> permitAll;

    @Value("${props.security.password.doc}")
    private String passwordDoc;

    @Value("${props.security.password.admin}")
    private String passwordAdmin;

    @Value("${props.security.password.service-account-login-app}")
    private String passwordServiceAccountLoginApp;

    /**
     * Builds the unauthenticated path list from the configured paths first, then adds
     * /actuator/health, /graphql and / only when each is missing, so a path the configuration
     * already lists is not added twice. Each path is logged as the chain is built.
     */
    @NotNull
    private String[] getListPermissions() {

        List<String> listPermissionsAll = new ArrayList<>();

        if (permitAll != null) {
            listPermissionsAll.addAll(permitAll);
        }

        if (!listPermissionsAll.contains("/actuator/health")) {
            listPermissionsAll.add("/actuator/health");
        }

        if (!listPermissionsAll.contains("/graphql")) {
            listPermissionsAll.add("/graphql");
        }

        if (!listPermissionsAll.contains("/")) {
            listPermissionsAll.add("/");
        }

        listPermissionsAll.forEach(i -> log.info("[**] Path sem autenticação '{}'", i));

        return listPermissionsAll.toArray(String[]::new);
    }

    /**
     * Role names are written without the ROLE_ prefix because hasAnyRole and User.roles both add
     * it, so the same constant keeps the chain and memoryUsers in agreement.
     */
    final String ROLE_ADMIN_RJ = "ADMIN_RJ";
    final String ROLE_VIEW_DOC = "VIEW_DOC";
    final String ROLE_SERVICE_ACCOUNT_LOGIN_APP = "SERVICE_ACCOUNT_LOGIN_APP";

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        http.cors().and()
                .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS).and()
                .authorizeHttpRequests(auth -> {
                    try {

                        // Rules are checked in declared order and the first match decides. Any
                        // path in the permit list therefore skips the role checks below it. A
                        // request that matches no rule needs a valid JWT or Basic login.
                        auth.requestMatchers(getListPermissions()).permitAll()
                                .requestMatchers("/doc/**", "/gestao/doc/**", "/operacao/doc/**").hasAnyRole(ROLE_ADMIN_RJ, ROLE_VIEW_DOC)
                                .requestMatchers("/log/enviar").hasAnyRole(ROLE_SERVICE_ACCOUNT_LOGIN_APP)
                                .anyRequest().authenticated()
                                .and().httpBasic();
                    } catch (Exception e) {
                        // The lambda cannot throw the checked exception declared by and(), so it
                        // is wrapped unchecked, which aborts building the chain.
                        throw new RuntimeException(e);
                    }
                })
                .oauth2ResourceServer()
                .jwt().jwtAuthenticationConverter(keycloakJwtAuthenticationConverter);

        http.csrf().disable();
        return http.build();
    }

    @Bean
    public UserDetailsService memoryUsers(){
        // Each raw password is encoded with the delegating encoder, which prefixes the algorithm
        // id so that the matching encoder can verify it at login.
        var users = User.builder().passwordEncoder(PasswordEncoderFactories.createDelegatingPasswordEncoder()::encode);

        // Each account gets exactly one role, matching one of the role constants used in
        // filterChain.
        return new InMemoryUserDetailsManager(
                users.username("doc").password(passwordDoc).roles(ROLE_VIEW_DOC).build(),
                users.username("admin").password(passwordAdmin).roles(ROLE_ADMIN_RJ).build(),
                users.username("service-account-login-app").password(passwordServiceAccountLoginApp).roles(ROLE_SERVICE_ACCOUNT_LOGIN_APP).build()
        );
    }

    public SecurityConfiguration(final KeycloakJwtAuthenticationConverter keycloakJwtAuthenticationConverter) {
        this.keycloakJwtAuthenticationConverter = keycloakJwtAuthenticationConverter;
    }
}
