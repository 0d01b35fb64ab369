package br.com.lanbemex.exception;

/**
 * Classe FeignUnexpectedBusinessException
 *
 * Exceção de erro de negócio
 */
public class FeignUnexpectedBusinessException extends Exception {

	private static final long serialVersionUID = -8331209704320470712L;

	/**
	 * Atributo status.
	 */
	private int  status;

	/**
	 * Construtor.
	 *
	 * @param message the message
	 */
	public FeignUnexpectedBusinessException(String message) {
		// This constructor leaves status at 0.
		super(message);
	}

	/**
	 * Construtor.
	 *
	 * @param message descrição da exceção.
	 * @param status código da exceção.
	 * @param cause causa da exceção.
	 */
	public FeignUnexpectedBusinessException(String message, int status, Throwable cause) {
        super(message, cause);
        // Holds the downstream HTTP status. Custom5xxErrorDecoder creates this only for status 400
        // with a non-blank body, and that body becomes the message.
        this.status = status;
    }

	/**
	 * Método responsável por retornar o valor do atributo {@link #status}.
	 *
	 * @return int.
	 */
	public int getStatus() {
		return status;
	}

}
