package cn.sybedor.client.exception;

/**
 * The access token is unknown to the server or has expired (status 401).
 */
public class SybedorAuthExpiredException extends SybedorServerException {

	private static final long serialVersionUID = 1L;

	public SybedorAuthExpiredException(int code, String msg) {
		super(code, msg);
	}
}
