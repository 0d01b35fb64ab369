/*
 * Turns exceptions thrown by GraphQL data fetchers into typed GraphQL errors. handleException
 * tests the exception against a fixed series of types. For the first match it picks a message and
 * an ErrorType and passes them to handleExceptionGraphQL. That method builds one error carrying
 * the field path and, when the logging context holds a usable correlation id, that id in its
 * extensions. Exceptions matching no branch go to the interface's default handling.
 */
package br.com.lanbemex.handler;

import br.com.lanbemex.exception.BusinessException;
import br.com.lanbemex.exception.CommunicationException;
import br.com.lanbemex.exception.InProgressException;
import br.com.lanbemex.exception.ResponseException;
import br.com.lanbemex.exception.TimeoutException;
import br.com.lanbemex.exception.ValidationException;

import com.netflix.graphql.types.errors.ErrorType;
import com.netflix.graphql.types.errors.TypedGraphQLError;

import graphql.GraphQLError;
import graphql.execution.DataFetcherExceptionHandler;
import graphql.execution.DataFetcherExceptionHandlerParameters;
import graphql.execution.DataFetcherExceptionHandlerResult;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Component;

@Component
public class GraphQlExceptionHandler
        extends BaseExceptionHandler
        implements DataFetcherExceptionHandler {

    /**
     * The checks run top to bottom and the first match wins, so reordering them changes the result
     * for any exception that is an instance of more than one tested type.
     */
    @Override
    public CompletableFuture<DataFetcherExceptionHandlerResult> handleException(
            DataFetcherExceptionHandlerParameters handlerParameters) {

        final Throwable e = handlerParameters.getException();

        if (e instanceof AccessDeniedException) {
            // Access denials get a fixed message instead of the exception's own text.
            return handleExceptionGraphQL(MESSAGE_DENIED, ErrorType.PERMISSION_DENIED, handlerParameters);
        }

        if (e instanceof InProgressException) {
            return handleExceptionGraphQL(e.getMessage(), ErrorType.FAILED_PRECONDITION, handlerParameters);
        }

        if (e instanceof TimeoutException timeoutException) {
            // The service name from the exception fills the placeholder in the message template;
            // the communication branch below does the same with its own template.
            final var message = String.format(MESSAGE_SERVICE_TIMEOUT,
                    timeoutException.getService());
            return handleExceptionGraphQL(message, ErrorType.UNAVAILABLE, handlerParameters);
        }

        if (e instanceof CommunicationException communicationException) {
            final var message = String.format(MESSAGE_SERVICE_UNAVAILABLE,
                    communicationException.getService());
            return handleExceptionGraphQL(message, ErrorType.UNAVAILABLE, handlerParameters);
        }

        if (e instanceof UndeclaredThrowableException undeclaredThrowableException) {
            // The message is taken from the wrapped cause, not from the wrapper.
            final var message = undeclaredThrowableException.getCause().getMessage();
            return handleExceptionGraphQL(message, ErrorType.BAD_REQUEST, handlerParameters);
        }

        if (isBusinessException(e)) {
            return handleExceptionGraphQL(e.getMessage(), ErrorType.BAD_REQUEST, handlerParameters);
        }

        return DataFetcherExceptionHandler.super.handleException(handlerParameters);

    }

    private boolean isBusinessException(Throwable e) {
        return e instanceof ValidationException || e instanceof BusinessException || e instanceof ResponseException;
    }

    private CompletableFuture<DataFetcherExceptionHandlerResult> handleExceptionGraphQL(
            final String message,
            final ErrorType errorType,
            final DataFetcherExceptionHandlerParameters handlerParameters) {

        // newInternalErrorBuilder starts from the internal error type, but the errorType call
        // replaces it with the type the caller chose.
        final GraphQLError graphqlError = TypedGraphQLError.newInternalErrorBuilder()
                .message(message)
                .errorType(errorType)
                .extensions(getCorrelationId())
                .path(handlerParameters.getPath())
                .build();

        final DataFetcherExceptionHandlerResult result = DataFetcherExceptionHandlerResult.newResult()
                .error(graphqlError)
                .build();

        // The result is returned already completed, so the caller never waits on it.
        return CompletableFuture.completedFuture(result);
    }

    private Map<String, Object> getCorrelationId() {
        final var correlationId = MDC.get("correlationId");
        final var map = new HashMap<String, Object>();
        // A blank id, or the value NA in any letter case, is left out: na is dropped while abc-123
        // is stored, so the extensions map is either empty or holds one entry.
        if (StringUtils.isNotBlank(correlationId) && !correlationId.toUpperCase().equals("NA")) {
            map.put(CORRELATION_ID_HEADER_NAME, correlationId);
        }
        return map;
    }

}
