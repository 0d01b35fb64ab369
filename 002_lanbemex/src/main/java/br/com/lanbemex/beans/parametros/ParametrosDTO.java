/*
 * Holds one configuration parameter as a text key and its raw text value, which ParametrosUtil
 * searches by key.
 */
package br.com.lanbemex.beans.parametros;

public record ParametrosDTO(String chave, String valor) {
}
