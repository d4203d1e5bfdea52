/*
 * Part of the stand-in server (stubs/): a small local replacement for the service's servers,
 * for tests and the README example. Not the project's own code.
 */
package stub.server;

/**
 * An error answer: the HTTP status and the message sent as {"msg": ...}.
 */
public class Fail extends Exception {

	private static final long serialVersionUID = 1L;

	public final int code;

	public Fail(int code, String msg) {
		super(msg);
		this.code = code;
	}
}
