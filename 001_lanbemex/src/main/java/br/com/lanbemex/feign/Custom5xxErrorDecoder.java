/*
 * Turns a failed Feign response into the exception the caller sees: an error with a body becomes
 * one of the two project exceptions so its text can reach the user, an empty 5xx becomes
 * retryable, and anything else keeps Feign's own status exception.
 */
package br.com.lanbemex.feign;

import br.com.lanbemex.exception.FeignUnexpectedBusinessException;
import br.com.lanbemex.exception.FeignUnexpectedInternalErrorException;

import feign.FeignException;
import feign.Response;
import feign.RetryableException;
import feign.codec.ErrorDecoder;

import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Custom5xxErrorDecoder implements ErrorDecoder {

	private static final Logger log = LoggerFactory.getLogger(Custom5xxErrorDecoder.class);

	@Override
	public Exception decode(String methodKey, Response response) {
		FeignException exception = FeignException.errorStatus(methodKey, response);

		AtomicReference<String> body = new AtomicReference<>(null);
		// The body is read only when the buffer is array-backed, decoded with the platform default
		// charset; otherwise it stays null and the generic branch applies.
		exception.responseBody().ifPresent(byteBuffer -> {
			if (byteBuffer.hasArray()) {
				body.set(new String(byteBuffer.array(), Charset.defaultCharset()));
			}
		});
		final int status = response.status();
		
		//Captura mensagens de erro para mostrar ao usuário
		try {
			if (StringUtils.isNotBlank(body.get())) {
				// Only 400 maps to the business exception; any other status with a body, such as
				// 404 or 503, becomes an internal-error exception and is not retried.
				switch (status) {
				case 400: return new FeignUnexpectedBusinessException(body.get(), status, exception);
				default: return new FeignUnexpectedInternalErrorException(body.get(), status, exception);
				}
			}
		} catch (Exception e) {
			log.error("[xx] Erro: {}", e.getMessage());
		}

		//Tratamento generico
		if (status >= 500) {
			return new RetryableException(
					status
					, exception.getMessage()
					, response.request().httpMethod()
					, exception
					, null
					, response.request());
		}

		return exception;
	}

}
