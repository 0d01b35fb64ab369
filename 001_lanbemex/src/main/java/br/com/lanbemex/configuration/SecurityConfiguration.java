/*
 * Builds the HTTP security rules: a fixed set of open paths merged with configured ones,
 * documentation paths limited to two in-memory roles, and every other request requiring either
 * HTTP Basic credentials or a JWT bearer token that the injected converter turns into an
 * authentication. Sessions are stateless and CSRF protection is off, so each request must carry
 * its own credentials.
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
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
@EnableWebSecurity
@EnableMethodSecurity
public class SecurityConfiguration {

	private static final Logger log = LoggerFactory.getLogger(SecurityConfiguration.class);
	private final KeycloakJwtAuthenticationConverter keycloakJwtAuthenticationConverter;

	/**
	 * Bound from the property; a comma-separated value becomes one list entry per path.
	 */
	@Value("${props.security.permit}")
	private List<String> permitAll;

	@Value("${props.security.password.doc}")
	private String passwordDoc;

	@Value("${props.security.password.admin}")
	private String passwordAdmin;

	/**
	 * The prefix is kept apart from the role names because User.roles() adds ROLE_ itself and
	 * rejects names that already start with it, while hasAnyAuthority needs the full authority
	 * string.
	 */
	final String ROLE_ = "ROLE_";
	final String IN_MEMORY_ADMIN = "IN_MEMORY_ADMIN";
	final String IN_MEMORY_VIEW_DOC = "IN_MEMORY_VIEW_DOC";

	@NotNull
	private String[] getListPermissions() {
		// Copies the configured paths first, then appends the health, GraphQL and root paths only
		// when absent; duplicates inside the configured list are left as they are.
		List<String> listPermissions = new ArrayList<>();
		if (permitAll != null)
			listPermissions.addAll(permitAll);

		if (!listPermissions.contains("/actuator/health"))
			listPermissions.add("/actuator/health");

		//required for GraphQL
		if (!listPermissions.contains("/graphql"))
			listPermissions.add("/graphql");

		if (!listPermissions.contains("/"))
			listPermissions.add("/");

		// Logs every open path while the chain is being built, so the effective whitelist shows up
		// at startup.
		listPermissions.forEach(i -> log.info("[**] Path sem autenticação '{}'", i));
		return listPermissions.toArray(String[]::new);
	}

	@Bean
	public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {

		http.cors().and()
		.sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS).and()
		.authorizeHttpRequests(requests -> {
			try {
				requests
				.requestMatchers(getListPermissions()).permitAll()
				.requestMatchers("/doc/**").hasAnyAuthority(ROLE_+IN_MEMORY_ADMIN, ROLE_+IN_MEMORY_VIEW_DOC)
				.anyRequest().authenticated()
				.and().httpBasic();
			} catch (Exception e) {
				// The customizer lambda cannot throw checked exceptions, so a failure from
				// httpBasic() is rethrown unchecked and aborts the bean creation.
				throw new RuntimeException(e);
			}
		})

		.oauth2ResourceServer().jwt().jwtAuthenticationConverter(keycloakJwtAuthenticationConverter);

		//DESABILITANDO CSRF
		http.csrf().disable();

		return http.build();
	}

	@Bean
	public UserDetailsService memoryUsers() {
		// The delegating encoder hashes each plain-text password from the properties and tags it
		// with its algorithm, so the in-memory manager can check it during Basic login.
		User.UserBuilder users = User.builder().passwordEncoder(PasswordEncoderFactories.createDelegatingPasswordEncoder()::encode);
		UserDetails doc = users.username("doc").password(passwordDoc).roles(IN_MEMORY_VIEW_DOC).build();
		UserDetails admin = users.username("admin").password(passwordAdmin).roles(IN_MEMORY_ADMIN).build();
		return new InMemoryUserDetailsManager(doc, admin);
	}

	public SecurityConfiguration(
			final KeycloakJwtAuthenticationConverter keycloakJwtAuthenticationConverter) {
		this.keycloakJwtAuthenticationConverter = keycloakJwtAuthenticationConverter;
	}

}
