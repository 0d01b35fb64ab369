/*
 * Lists payment parameter keys; each constant carries the exact key text that ParametrosUtil
 * compares with ParametrosDTO.chave.
 */
package br.com.lanbemex.beans.parametros;

public enum ParametrosPagamentoEnum {

    _CATEGORIA("pagamento"),
    TAXA_DE_PARCELAMENTO("TAXA_DE_PARCELAMENTO"),
    VALOR_MINIMO_PARCELAMENTO("VALOR_MINIMO_PARCELAMENTO"),
    NUMERO_DE_PARCELAS("NUMERO_DE_PARCELAS");

    ParametrosPagamentoEnum(String s) {
        chave = s;
    }

    public final String chave;
    
}
