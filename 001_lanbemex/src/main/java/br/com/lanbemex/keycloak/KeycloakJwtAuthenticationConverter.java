/*
 * Maps a decoded Keycloak token to a Spring Security authentication. convert delegates all claim
 * reading to getRealmRoles and wraps the token together with the resulting authorities.
 */
package br.com.lanbemex.keycloak;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Component;

/**
 * Turns a Keycloak JWT into a JwtAuthenticationToken named by its subject, with one ROLE_ authority
 * for each role in the token's realm_access.roles.
 */
@Component
public class KeycloakJwtAuthenticationConverter implements Converter<Jwt, AbstractAuthenticationToken> {

	@Override
	public AbstractAuthenticationToken convert(@NotNull Jwt jwt) {
		// The authorities passed here are the ones later role checks see, so those checks must use
		// the prefixed form, such as ROLE_VIEW_DOC.
		return new JwtAuthenticationToken(jwt, getRealmRoles(jwt));
	}

	private Collection<GrantedAuthority> getRealmRoles(Jwt jwt) {
		final Map<String, Object> realmAccess = jwt.getClaimAsMap("realm_access");
		// A missing realm_access claim, a missing roles entry, or a roles value that is not a
		// collection all yield no authorities instead of an error.
		if (realmAccess == null || !(realmAccess.get("roles") instanceof Collection<?> roles)) {
			return List.of();
		}
		// Example: roles ["VIEW_DOC", "USER"] become ROLE_VIEW_DOC and ROLE_USER. Each element is
		// joined through string concatenation, so any non-string value is turned into text the
		// same way.
		return roles.stream().<GrantedAuthority>map(role -> new SimpleGrantedAuthority("ROLE_" + role)).toList();
	}

}
