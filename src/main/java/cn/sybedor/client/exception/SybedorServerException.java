package cn.sybedor.client.exception;

/**
 * The server answered a call with an error: msg is its message text, code the HTTP status.
 */
public class SybedorServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public String msg;

	public int code;

	public SybedorServerException(int code, String msg) {
		super(code + " " + msg);
		this.code = code;
		this.msg = msg;
	}
}
