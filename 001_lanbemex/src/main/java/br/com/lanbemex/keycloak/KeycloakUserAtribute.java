/*
 * Reads claims from the JWT behind the current thread's Spring Security authentication; every
 * method returns null when no authentication is set or when it is not a JwtAuthenticationToken.
 */
package br.com.lanbemex.keycloak;

import java.util.Map;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Component;

@Component
public class KeycloakUserAtribute {

	
	public String id() {
		var authentication = SecurityContextHolder.getContext().getAuthentication();
		
		if(authentication instanceof JwtAuthenticationToken jwt) {
			return jwt.getName();
		}
		
		return null;		
	}
	
	/**
	 * Returns null both for a missing claim and for a claim present with a null value, so callers
	 * cannot tell the two apart.
	 */
	public Object get(final String name) {
		var authentication = SecurityContextHolder.getContext().getAuthentication();
		
		if(authentication instanceof JwtAuthenticationToken jwt && jwt.getTokenAttributes().containsKey(name)) {
			return jwt.getTokenAttributes().get(name);
		}
		
		return null;
	}
	
	public Map<String, Object> getTokenAttributes(){
		var authentication = SecurityContextHolder.getContext().getAuthentication();
		
		if(authentication instanceof JwtAuthenticationToken jwt) {
			return jwt.getTokenAttributes();
		}
		
		return null;
	}
	
	public String getUsername() {
		// The cast throws ClassCastException if the preferred_username claim holds a non-String
		// value; an absent claim yields null.
		return (String) this.get("preferred_username");
	}
	
}
