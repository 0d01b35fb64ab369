package br.com.lanbemex.observe;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Runs each request under the id of its x-correlation-id header, or a new UUID, kept in the MDC
 * under correlationId until the request ends.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class CorrelationUUID extends OncePerRequestFilter {

	private static final String CORRELATION_ID = "correlationId";
	private static final String CORRELATION_ID_HEADER_NAME = "x-correlation-id";

	/**
	 * @return o id de correlação da requisição corrente.
	 */
	public static String getCorrelationId() {
		return MDC.get(CORRELATION_ID);
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		final String correlationId = request.getHeader(CORRELATION_ID_HEADER_NAME);
		MDC.put(CORRELATION_ID, StringUtils.isNotBlank(correlationId) ? correlationId : UUID.randomUUID().toString());
		try {
			filterChain.doFilter(request, response);
		} finally {
			MDC.remove(CORRELATION_ID);
		}
	}

}
