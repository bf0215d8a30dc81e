/*
 * Checks that text encrypted with keys derived from a password and the configured salt decrypts
 * with the same keys and fails with keys from another password.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import config.CipherDefaults;

import java.security.GeneralSecurityException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CipherTest {

    @Test
    public void storedTextDecryptsOnlyWithItsPassword() throws Exception {
        Cipher.Payload keys = new PayloadHolder("app", CipherDefaults.KEY_SALT).payload;
        // The encrypted value is turned into a string and parsed back through CipherInput, so the
        // test decrypts from that text rather than from the object itself.
        String stored = Cipher.encrypt("1234", keys).toString();
        assertNotEquals("1234", stored);
        assertEquals("1234", Cipher.decrypt(new Cipher.CipherInput(stored), keys));

        Cipher.Payload other = new PayloadHolder("other", CipherDefaults.KEY_SALT).payload;
        // A wrong password must raise GeneralSecurityException; returning any text at all, even
        // garbage, reaches the AssertionError.
        try {
            Cipher.decrypt(new Cipher.CipherInput(stored), other);
            throw new AssertionError("decrypted with another password");
        } catch (GeneralSecurityException expected) {
        }
    }
}
