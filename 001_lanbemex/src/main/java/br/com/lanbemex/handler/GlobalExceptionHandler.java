/*
 * Turns exceptions thrown by controllers into JSON CustomErrorDTO bodies with a matching HTTP
 * status, and adds the correlation id from the logging context as a response header on each body
 * it writes. Spring picks the handler whose exception type is closest in the hierarchy, so the
 * Exception handler only catches what no specific one matches. The two exceptions from
 * Custom5xxErrorDecoder and the timeout and communication exceptions raised by
 * DefaultClient.parseThrowable each have a handler here.
 */
package br.com.lanbemex.handler;

import br.com.lanbemex.exception.BusinessException;
import br.com.lanbemex.exception.CommunicationException;
import br.com.lanbemex.exception.FeignUnexpectedBusinessException;
import br.com.lanbemex.exception.FeignUnexpectedInternalErrorException;
import br.com.lanbemex.exception.InProgressException;
import br.com.lanbemex.exception.ResponseException;
import br.com.lanbemex.exception.TimeoutException;
import br.com.lanbemex.exception.ValidationException;
import br.com.lanbemex.handler.dto.CustomErrorDTO;
import br.com.lanbemex.observe.CorrelationUUID;

import com.nimbusds.jose.shaded.gson.Gson;
import com.nimbusds.jose.shaded.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * Classe GlobalExceptionHandler
 * 
 * Tratar as Exceptions globalmente
 *
 */

@ControllerAdvice
public class GlobalExceptionHandler extends BaseExceptionHandler implements ResponseBodyAdvice<Object>{

	/** Logger. */
	private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

	/** Gson. */
	private Gson gson = new Gson();

	@Override
	public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
		// Returning true applies beforeBodyWrite to every response body written through message
		// converters, including the error DTOs below.
		return true;
	}

	@Override
	public Object beforeBodyWrite(
			Object body
			, MethodParameter returnType
			, MediaType selectedContentType
			, Class<? extends HttpMessageConverter<?>> selectedConverterType
			, ServerHttpRequest request
			, ServerHttpResponse response) {
		final String correlationId = MDC.get("correlationId");
		// The header is skipped when the MDC has no id or holds the placeholder NA in any letter
		// case, e.g. "na".
		if (StringUtils.isNotBlank(correlationId) && !correlationId.toUpperCase().equals("NA")) {
			response.getHeaders().add(CORRELATION_ID_HEADER_NAME, correlationId);
		} 
		return body;
	}

	/**
	 * Intercepta Exceções de comunicação de todos os serviços
	 * 
	 */
	@ExceptionHandler(CommunicationException.class)
	@ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
	@ResponseBody
	public CustomErrorDTO handleCommunicationException(HttpServletRequest request, CommunicationException e) {
		// The client sees only the service name reported by the exception, e.g. service "config"
		// yields "O serviço 'config' não está disponível no momento."; details stay in the log.
		log.error("[{}] Erro de comunicação: {}", CorrelationUUID.getCorrelationId(), e.getMessage(), e);
		final String message = String.format(MESSAGE_SERVICE_UNAVAILABLE, e.getService());
		// Status and reason phrase come from the same HttpStatus constant, so the body matches the
		// status set by @ResponseStatus.
		return CustomErrorDTO.builder()
				.timestamp(LocalDateTime.now())
				.status(HttpStatus.SERVICE_UNAVAILABLE.value())
				.error(HttpStatus.SERVICE_UNAVAILABLE.getReasonPhrase())
				.message(message)
				.id(CorrelationUUID.getCorrelationId())
				.build();
	}

	/**
	 * Intercepta Exceções de Timeout de todos os serviços
	 * 
	 */
	@ExceptionHandler(TimeoutException.class)
	@ResponseStatus(HttpStatus.REQUEST_TIMEOUT)
	@ResponseBody
	public CustomErrorDTO handleTimeoutException(HttpServletRequest request, TimeoutException e) {
		// Answers 408 with the timeout message for the named service; the cause is logged with its
		// stack trace.
		log.error("[{}] Erro de comunicação: {}", CorrelationUUID.getCorrelationId(), e.getMessage(), e);
		final String message = String.format(MESSAGE_SERVICE_TIMEOUT, e.getService());
		return CustomErrorDTO.builder()
				.timestamp(LocalDateTime.now())
				.status(HttpStatus.REQUEST_TIMEOUT.value())
				.error(HttpStatus.REQUEST_TIMEOUT.getReasonPhrase())
				.message(message)
				.id(CorrelationUUID.getCorrelationId())
				.build();
	}

	/**
	 * These three types are reported as 400 with their own message and are not logged.
	 */
	@ExceptionHandler({ValidationException.class, BusinessException.class, ResponseException.class})
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	@ResponseBody
	public CustomErrorDTO handleValidationException(HttpServletRequest request, Exception e) {
		return CustomErrorDTO.builder()
				.timestamp(LocalDateTime.now())
				.status(HttpStatus.BAD_REQUEST.value())
				.error(HttpStatus.BAD_REQUEST.getReasonPhrase())
				.message(e.getMessage())
				.id(CorrelationUUID.getCorrelationId())
				.build();
	}

	/**
	 * Answers 423 Locked for work still in progress, logged only as a warning.
	 */
	@ExceptionHandler(InProgressException.class)
	@ResponseStatus(HttpStatus.LOCKED)
	@ResponseBody
	public CustomErrorDTO handleInProgressException(HttpServletRequest request, InProgressException e) {
		log.warn("[{}] {}", CorrelationUUID.getCorrelationId(), e.getMessage());

		return CustomErrorDTO.builder()
				.timestamp(LocalDateTime.now())
				.status(HttpStatus.LOCKED.value())
				.error(HttpStatus.LOCKED.getReasonPhrase())
				.message(e.getMessage())
				.id(CorrelationUUID.getCorrelationId())
				.build();
	}

	@ExceptionHandler(AccessDeniedException.class)
	@ResponseStatus(HttpStatus.FORBIDDEN)
	@ResponseBody
	public CustomErrorDTO handleAccessDeniedException(HttpServletRequest request, Exception e) {
		// The fixed denial message replaces the exception text, and no correlation id is set in
		// this body.
		return CustomErrorDTO.builder()
				.timestamp(LocalDateTime.now())
				.status(HttpStatus.FORBIDDEN.value())
				.error(HttpStatus.FORBIDDEN.getReasonPhrase())
				.message(MESSAGE_DENIED)
				.build();
	}

	/**
	 * Handler de Exceções de negocio FeignUnexpectedBusinessException
	 * 
	 */
	@ExceptionHandler(FeignUnexpectedBusinessException.class)
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	@ResponseBody
	public CustomErrorDTO handleFeignUnexpectedBusinessException(HttpServletRequest request, Exception e) {
		String message = e.getMessage();
		// If the message is a JSON object with a message field, only that field is shown, e.g.
		// {"message":"Invalid document","code":7} gives "Invalid document"; non-JSON text, a
		// missing field or a null message throw inside the try and keep the original text.
		try {
			JsonObject json = gson.fromJson(message, JsonObject.class);
			if (json.isJsonObject())
				message = json.get("message").getAsString();
		} catch (Exception e1) {
			//Ignora, mantém a mensagem original
		}
		return CustomErrorDTO.builder()
				.timestamp(LocalDateTime.now())
				.status(HttpStatus.BAD_REQUEST.value())
				.error(HttpStatus.BAD_REQUEST.getReasonPhrase())
				.message(message)
				.id(CorrelationUUID.getCorrelationId())
				.build();
	}

	/**
	 * Handler de Exceções de erro FeignUnexpectedInternalErrorException
	 * 
	 */
	@ExceptionHandler(FeignUnexpectedInternalErrorException.class)
	@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
	@ResponseBody
	public CustomErrorDTO handleFeignUnexpectedInternalErrorException(HttpServletRequest request, Exception e) {
		String message = e.getMessage();
		try {
			// Same unwrapping as the business handler, but the answer is 500, since the decoder
			// routes every non-400 error that has a body here.
			JsonObject json = gson.fromJson(message, JsonObject.class);
			if (json.isJsonObject())
				message = json.get("message").getAsString();
		} catch (Exception e1) {
			//Ignora, mantém a mensagem original
		}
		return CustomErrorDTO.builder()
				.timestamp(LocalDateTime.now())
				.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
				.error(HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase())
				.message(message)
				.id(CorrelationUUID.getCorrelationId())
				.build();
	}

	/**
	 * Intercepta Exceções Genericas
	 * 
	 */
	@ExceptionHandler(Exception.class)
	@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
	@ResponseBody
	public CustomErrorDTO handleException(HttpServletRequest request, Exception e) {
		// Fallback for anything without a closer handler; it is the only handler that puts the
		// exception class in the body.
		log.error("[{}] Erro: {}", CorrelationUUID.getCorrelationId(), e.getMessage(), e);
		return CustomErrorDTO.builder()
				.timestamp(LocalDateTime.now())
				.status(HttpStatus.INTERNAL_SERVER_ERROR.value())
				.error(HttpStatus.INTERNAL_SERVER_ERROR.getReasonPhrase())
				.message(e.getMessage())
				.exception(e.getClass())
				.id(CorrelationUUID.getCorrelationId())
				.build();
	}

}
