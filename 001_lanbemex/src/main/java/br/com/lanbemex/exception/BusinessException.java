package br.com.lanbemex.exception;

/**
 * Exceção de regra de negócio.
 *
 */
public class BusinessException extends Exception {

	/** serialVersionUID. */
	private static final long serialVersionUID = 6253924318465318907L;

	/**
	 * @param message mensagem de exceção.
	 */
	public BusinessException(String message) {
		super(message);
	}

}
