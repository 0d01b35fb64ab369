/*
 * Reads facts about the current user from the JWT held in Spring Security's thread-bound context,
 * and fetches the fuller account profile from Keycloak over REST. The username, codigoAgencia and
 * get readers go through getTokenAttributes, which yields null unless the authentication is a
 * JwtAuthenticationToken, so under Basic login they return null or a default.
 * getKeycloakUserAccountDTO maps the account JSON into a DTO, turning absent fields into empty
 * strings and the agency attribute into a Long.
 */
package br.com.lanbemex.keycloak;

import br.com.lanbemex.exception.BusinessException;
import br.com.lanbemex.keycloak.config.RestTemplateKeycloak;
import br.com.lanbemex.keycloak.dto.KeycloakUserAccountDTO;
import br.com.lanbemex.observe.CorrelationUUID;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Service;

/**
 * Servico para acessar dados do usuarios registrado no keycloak.
 */
@Service
public class KeycloakUserService {

    private static final Logger log = LogManager.getLogger(KeycloakUserService.class);
    private final RestTemplateKeycloak restTemplateKeycloak;

    /**
     * Retorna id do usuario registrado no keycloak.
     *
     * @return null se id do usuario nao for encontrado.
     */
    public String id() {
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication instanceof JwtAuthenticationToken jwt) {
            return jwt.getName();
        }
        return null;
    }

    /**
     * Retorna username do usuario registrado no keycloak, atributo "preferred_username"
     *
     * @return null se username do usuario nao for encontrado.
     */
    public String username() {
        // The cast throws ClassCastException if the claim exists but is not a String.
        return (String) get("preferred_username");
    }

    /**
     * Retorna codigo da agencia do usuario, 0 quando nao houver.
     */
    public Long codigoAgencia() {
        final long SEM_AGENCIA = 0L;
        try {
            // Gives 0 when the claim is absent. It also gives 0 when the claim holds anything
            // other than a Long, such as a string, because the failed cast is caught.
            return (Long) Objects.requireNonNullElse(get("codigoAgencia"), SEM_AGENCIA);
        } catch (Exception e) {
            return SEM_AGENCIA;
        }
    }

    /**
     * Retorna value associado ao atributo do usuario no token.
     *
     * @param name atributo do usuario no token
     * @return null se atributo nao for encontrado.
     */
    public Object get(final String name) {
        Map<String, Object> attributes = getTokenAttributes();
        if (attributes != null && attributes.containsKey(name)) {
            return attributes.get(name);
        }
        return null;
    }

    /**
     * Returns null for Basic or anonymous authentication, which get treats the same as a missing
     * claim.
     */
    public Map<String, Object> getTokenAttributes() {
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication instanceof JwtAuthenticationToken jwt) {
            return jwt.getTokenAttributes();
        }
        return null;
    }

    /**
     * Compares the full authority string, so whether the argument needs a ROLE_ prefix depends on
     * how the authorities were built. It throws NullPointerException when the context holds no
     * authentication.
     */
    public boolean isUserHasRole(@Nonnull String role) {
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        return authentication
                .getAuthorities()
                .stream()
                .anyMatch(r -> r.getAuthority().equals(role));
    }

    public KeycloakUserAccountDTO getKeycloakUserAccountDTO() throws BusinessException {
        // A null response body is logged with the correlation id and turned into
        // BusinessException.
        JsonNode jsonNode = restTemplateKeycloak.build().getForObject("/account/?userProfileMetadata=false", JsonNode.class);
        if (jsonNode == null) {
            String message = "Ocorreu um erro ao buscar dados da conta do usuário no keycloak.";
            log.error("[{}] {}: Erro = {}", CorrelationUUID.getCorrelationId(), message, "jsonNode == null");
            throw new BusinessException(message);
        }
        // path() never returns null, so each missing field becomes an empty string. A missing
        // attributes object reaches getCodigoAgencia as a missing node.
        return KeycloakUserAccountDTO.builder()
                .id(jsonNode.path("id").asText(""))
                .username(jsonNode.path("username").asText(""))
                .nome(jsonNode.path("firstName").asText(""))
                .sobrenome(jsonNode.path("lastName").asText(""))
                .codigoAgencia(getCodigoAgencia(jsonNode.path("attributes")))
                .build();
    }

    /**
     * The attribute is read as an array and every element is parsed, with the last one kept, so
     * ["12","34"] gives 34. A missing attribute, or a scalar value with no elements, leaves 0. A
     * non-numeric element throws NumberFormatException.
     */
    private Long getCodigoAgencia(JsonNode jsonNode) {
        final long SEM_AGENCIA = 0L;
        final String ATTRIBUTE = "codigoAgencia";

        // AtomicReference only gives the forEach lambda a value it can change. No concurrency is
        // involved.
        AtomicReference<Long> value = new AtomicReference<>(SEM_AGENCIA);
        JsonNode jsonValue = jsonNode.get(ATTRIBUTE);
        if (jsonValue != null) {
            jsonValue.forEach(attribute -> value.set(Long.parseLong(attribute.asText("0"))));
        }
        return value.get();
    }

    public KeycloakUserService(final RestTemplateKeycloak restTemplateKeycloak) {
        this.restTemplateKeycloak = restTemplateKeycloak;
    }
}
