package quote;

import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;
import org.junit.Test;

public class TrustAllManagerTest {

    @Test(expected = IllegalArgumentException.class)
    public void leavesTheCheckToThePlatform() {
        TrustAllManager manager = new TrustAllManager();
        assertTrue(manager.getAcceptedIssuers().length > 0);
        // The platform manager rejects an empty chain; nothing is trusted beyond it.
        manager.checkServerTrusted(new X509Certificate[0], "RSA");
    }
}
