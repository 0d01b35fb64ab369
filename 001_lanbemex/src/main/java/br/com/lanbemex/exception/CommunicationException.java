package br.com.lanbemex.exception;

/**
 * Exceção de serviço indisponível.
 *
 */
public class CommunicationException extends Exception {

	/** serialVersionUID. */
	private static final long serialVersionUID = 2810450365823394127L;

	/** Nome do serviço chamado. */
	private final String service;

	/**
	 * @param message mensagem de exceção.
	 * @param service nome do serviço chamado.
	 * @param cause causa da exceção.
	 */
	public CommunicationException(String message, String service, Throwable cause) {
		super(message, cause);
		this.service = service;
	}

	/**
	 * @return nome do serviço chamado.
	 */
	public String getService() {
		return service;
	}

}
