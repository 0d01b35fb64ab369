/*
 * Holds one Keycloak user account's fields; Lombok generates accessors, equality, a builder and
 * both constructors.
 */
package br.com.lanbemex.keycloak.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KeycloakUserAccountDTO {
    private String id;
    private String username;
    private String nome;
    private String sobrenome;
    /**
     * Boxed Long, so it stays null when unset.
     */
    private Long codigoAgencia;
}
