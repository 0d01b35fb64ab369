/*
 * Supplies Feign clients with a retry policy, a custom error decoder and an interceptor that
 * forwards the caller's JWT. The interceptor reads the current thread's security context, so the
 * Bearer header is added only when the request runs under a JwtAuthenticationToken. Calls made
 * under Basic or anonymous authentication go out without an Authorization header.
 */
package br.com.lanbemex.feign;

import feign.RequestInterceptor;
import feign.Retryer;
import feign.codec.ErrorDecoder;

import org.springframework.context.annotation.Bean;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

public class FeignConfiguration {

    @Bean
    public Retryer retryer() {
        return new FeignRetryer();
    }

    @Bean
    public ErrorDecoder errorDecoder() {
        return new Custom5xxErrorDecoder();
    }

    @Bean
    public RequestInterceptor authRequestInterceptor() {
        return template -> {
            final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            if (authentication instanceof JwtAuthenticationToken jwt) {
                template.header("Authorization", "Bearer " + jwt.getToken().getTokenValue());
            }
        };
    }


}
