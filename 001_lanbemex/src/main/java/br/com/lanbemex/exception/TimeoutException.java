package br.com.lanbemex.exception;

/**
 * Exceção de tempo excedido na comunicação com um serviço.
 *
 */
public class TimeoutException extends CommunicationException {

	/** serialVersionUID. */
	private static final long serialVersionUID = -7702813969105324470L;

	/**
	 * @param message mensagem de exceção.
	 * @param service nome do serviço chamado.
	 * @param cause causa da exceção.
	 */
	public TimeoutException(String message, String service, Throwable cause) {
		super(message, service, cause);
	}

}
