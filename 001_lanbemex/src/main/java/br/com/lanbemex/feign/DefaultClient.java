package br.com.lanbemex.feign;

import br.com.lanbemex.exception.CommunicationException;
import br.com.lanbemex.exception.TimeoutException;

import feign.RetryableException;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;

/**
 * Cliente Feign padrão
 * 
 */
public interface DefaultClient {

	/**
	 * Intercepta a Exception de timeout e circuitbreaker e lança as customs exceptions
	 * @param e exceção capturada na chamada
	 * @throws Throwable
	 */
	default void parseThrowable(Throwable e) throws Throwable {
		// Open-circuit and retryable failures become CommunicationException, or TimeoutException
		// when the message mentions a read timeout. Both name the service "config".
		if (e instanceof RetryableException || e instanceof CallNotPermittedException) {
			if (e.getMessage().contains("Read timed out")) // TimeOutException
				throw new TimeoutException(e.getMessage(), "config", e);

			// O serviço não está disponível no momento
			throw new CommunicationException(e.getMessage(), "config", e);
		}
		// Any other throwable is rethrown unchanged.
		throw e;
	}

}
