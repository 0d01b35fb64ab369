/*
 * Finds a parameter by its enum key in a list of key/value pairs and converts the text value to a
 * requested boxed type. It throws BusinessException when the key is absent or the requested type
 * is not supported.
 */
package br.com.lanbemex.beans.parametros;

import br.com.lanbemex.exception.BusinessException;

import jakarta.annotation.Nonnull;

import java.math.BigDecimal;
import java.util.List;

public class ParametrosUtil {

	public static String getValorParametro(List<ParametrosDTO> params, ParametrosPagamentoEnum parametrosPagamentoEnum) throws BusinessException {
		return getValorParametro(params, parametrosPagamentoEnum, String.class);
	}

	@Nonnull
	public static <T> T getValorParametro(List<ParametrosDTO> params, ParametrosPagamentoEnum parametrosPagamentoEnum, Class<T> type) throws BusinessException {
		// Matching is exact and case-sensitive, and with duplicate keys the first entry in list
		// order wins.
		String param = params
		.stream()
		.filter(parametrosDTO -> parametrosDTO.chave().equals(parametrosPagamentoEnum.chave))
		.map(ParametrosDTO::valor)
		.findFirst()
		.orElseThrow(() ->
				new BusinessException("Chave " + parametrosPagamentoEnum.chave + " nao foi localizada nos parametros."));
		
		if (type == String.class) {
			return (T) param;
		} else if (type == Integer.class) {
			// Integer, Long, Float and BigDecimal throw NumberFormatException on malformed text
			// rather than BusinessException. Boolean.valueOf never fails: any text other than
			// "true" (ignoring case) gives false.
			return (T) Integer.valueOf(param);
		} else if (type == Long.class) {
			return (T) Long.valueOf(param);
		} else if (type == Float.class) {
			return (T) Float.valueOf(param);
		} else if (type == Boolean.class) {
			return (T) Boolean.valueOf(param);
		} else if (type == BigDecimal.class) {
			// Commas become dots, so "2,5" parses as BigDecimal 2.5.
			param = param.replace(",", ".");
			return (T) new BigDecimal(param);
		}
		// Reached for any other class, such as Double.class or int.class, because each check
		// compares class identity with a boxed type listed above.
		throw
				new BusinessException("Valor da chave " + parametrosPagamentoEnum.chave + " nao pode ser transformado em "
						+ type.getName());
	}
	
}
