/*
 * Reads the current caller's identity, either from the JWT held in the Spring Security context or
 * by asking Keycloak for that same caller's account. The token-based methods return null when the
 * current authentication is not a JWT token. getKeycloakUserAccountDTO relies on the template
 * built by RestTemplateKeycloak, which resolves the relative path against the issuer URI and
 * forwards the caller's token.
 */
package br.com.lanbemex.keycloak;

import br.com.lanbemex.exception.BusinessException;
import br.com.lanbemex.keycloak.config.RestTemplateKeycloak;
import br.com.lanbemex.keycloak.dto.KeycloakUserAccountDTO;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Service;

@Service
public class KeycloakUserService {

    @Autowired
    private RestTemplateKeycloak restTemplateKeycloak;

    public String id() {
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication instanceof JwtAuthenticationToken jwt) {
            return jwt.getName();
        }
        return null;
    }

    public Object get(final String name) {
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // A claim that is absent and a non-JWT authentication both yield null.
        if (authentication instanceof JwtAuthenticationToken jwt && jwt.getTokenAttributes().containsKey(name)) {
            return jwt.getTokenAttributes().get(name);
        }
        return null;
    }

    public Map<String, Object> getTokenAttributes() {
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication instanceof JwtAuthenticationToken jwt) {
            return jwt.getTokenAttributes();
        }
        return null;
    }

    public KeycloakUserAccountDTO getKeycloakUserAccountDTO() throws BusinessException {
        final JsonNode jsonNode = restTemplateKeycloak
                .build()
                .getForObject("/account/?userProfileMetadata=false", JsonNode.class);

        // getForObject yields null when the response has no body, and that case is reported as a
        // business error.
        if (jsonNode == null) {
            throw new BusinessException("Ocorreu um erro ao buscar dados da conta do usuário no keycloak.");
        }

        // A missing field or a JSON null in any of these fields becomes an empty string.
        return KeycloakUserAccountDTO.builder()
                .id(jsonNode.path("id").asText(""))
                .username(jsonNode.path("username").asText(""))
                .nome(jsonNode.path("firstName").asText(""))
                .sobrenome(jsonNode.path("lastName").asText(""))
                .codigoAgencia(getCodigoAgencia(jsonNode.path("attributes")))
                .build();

    }

    /**
     * Reads the codigoAgencia attribute as an array and keeps the last value parsed, so ["12",
     * "34"] gives 34. With no such attribute, or a value with no elements, the result stays 0. A
     * non-numeric entry throws NumberFormatException.
     */
    private Long getCodigoAgencia(JsonNode jsonNode) {
        final long SEM_AGENCIA = 0l;
        final String ATTRIBUTE = "codigoAgencia";
        // The AtomicReference is a mutable holder that the lambda below can write to.
        final var value = new AtomicReference<>(SEM_AGENCIA);

        var jsonValue = jsonNode.get(ATTRIBUTE);
        if (jsonValue != null)
            jsonValue.forEach(attribute -> value.set(Long.parseLong(attribute.asText("0"))));

        return value.get();
    }
}
