/*
 * Holds the header name and user-facing messages shared by exception handlers; the %s placeholders
 * take the failing service name through String.format.
 */
package br.com.lanbemex.handler;

public abstract class BaseExceptionHandler {

	protected static final String CORRELATION_ID_HEADER_NAME = "x-correlation-id";
	protected static final String MESSAGE_DENIED = "Acesso negado! Você não tem a permissão necessária para acessar este recurso.";
	protected static final String MESSAGE_SERVICE_TIMEOUT = "Tempo excedido na comunicação com o serviço '%s'.";
	protected static final String MESSAGE_SERVICE_UNAVAILABLE = "O serviço '%s' não está disponível no momento.";

}
