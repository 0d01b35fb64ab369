package br.com.lanbemex.exception;

/**
 * Classe FeignUnexpectedInternalErrorException
 *
 * Exceção de erro interno
 */
public class FeignUnexpectedInternalErrorException extends Exception {

	private static final long serialVersionUID = -2998816860725131054L;

	/**
	 * Atributo status.
	 */
	private int  status;

	/**
	 * Construtor.
	 *
	 * @param message the message
	 */
	public FeignUnexpectedInternalErrorException(String message) {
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
	public FeignUnexpectedInternalErrorException(String message, int status, Throwable cause) {
        super(message, cause);
        // Holds the downstream HTTP status. It is created for any status other than 400 that has a
        // non-blank body, including other 4xx codes.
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
