package br.com.lanbemex.exception;

/**
 * Exceção de validação.
 *
 */
public class ValidationException extends Exception {

	/** serialVersionUID. */
	private static final long serialVersionUID = -1861306519837054421L;

	/**
	 * @param message mensagem de exceção.
	 */
	public ValidationException(String message) {
		super(message);
	}

}
