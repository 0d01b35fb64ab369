package br.com.lanbemex.exception;

/**
 * Exceção de processamento em andamento.
 *
 */
public class InProgressException extends Exception {

	/** serialVersionUID. */
	private static final long serialVersionUID = -4574763205861217893L;

	/**
	 * @param message mensagem de exceção.
	 */
	public InProgressException(String message) {
		// GlobalExceptionHandler answers this with 423 Locked and logs it as a warning without a
		// stack trace.
		super(message);
	}

	/**
	 * @param message mensagem de exceção.
	 * @param cause causa da exceção.
	 */
	public InProgressException(String message, Throwable cause) {
		super(message, cause);
	}

}
