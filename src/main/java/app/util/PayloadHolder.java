/*
 * Runs Cipher.deriveKeys on a password and salt once, at construction; exceptions are printed, not
 * rethrown.
 */
package app.util;

public final class PayloadHolder {

	public final Cipher.Payload payload;

	public PayloadHolder(String password, byte[] salt) {
		// payload stays null when decoding fails
		Cipher.Payload result = null;
		try {
			result = Cipher.deriveKeys(password, salt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		payload = result;
	}
}
