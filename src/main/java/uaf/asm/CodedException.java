/*
 * A checked exception that carries an integer code with its message; getCode returns the code.
 */
package uaf.asm;

public class CodedException extends Exception {
	private int code;

	public CodedException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}
