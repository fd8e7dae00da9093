/*
 * Checked exception whose code string becomes the error value sent back to the caller.
 */
package app.bridge;

public final class AccountException extends Exception {
	public final String code;

	public AccountException(String code) {
		this.code = code;
	}
}
