package br.com.lanbemex.exception;

/**
 * Exceção de resposta inválida.
 *
 */
public class ResponseException extends Exception {

	/** serialVersionUID. */
	private static final long serialVersionUID = 3978244219520930185L;

	/**
	 * @param message mensagem de exceção.
	 */
	public ResponseException(String message) {
		super(message);
	}

}
