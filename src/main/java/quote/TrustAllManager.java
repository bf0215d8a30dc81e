/*
 * Wraps the platform's default X509 trust manager and forwards every client check, server check
 * and issuer query to it. Any failure from the wrapped checks, the checked CertificateException
 * included, is rethrown as is but undeclared, so the overriding methods need no throws clause.
 */
package quote;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustAllManager implements javax.net.ssl.X509TrustManager {
  /**
   * Resolved once per instance. If no trust manager is found, construction fails with
   * IllegalStateException.
   */
  private final X509TrustManager platform = platformTrustManager();

  @Override
  public final void checkClientTrusted(X509Certificate[] chain, String authType) {
    try {
      platform.checkClientTrusted(chain, authType);
    } catch (Throwable thrown) {
      throw rethrowUnchecked(thrown);
    }
  }
  @Override
  public final void checkServerTrusted(X509Certificate[] chain, String authType) {
    try {
      platform.checkServerTrusted(chain, authType);
    } catch (Throwable thrown) {
      throw rethrowUnchecked(thrown);
    }
  }
  @Override
  public final X509Certificate[] getAcceptedIssuers() {
    return platform.getAcceptedIssuers();
  }

  private static X509TrustManager platformTrustManager() {
    try {
      TrustManagerFactory factory =
          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null key store makes the factory use the system's default trusted certificates.
      factory.init((KeyStore) null);
      // The first X509 manager found is used.
      for (TrustManager manager : factory.getTrustManagers()) {
        if (manager instanceof X509TrustManager) {
          return (X509TrustManager) manager;
        }
      }
      throw new IllegalStateException("No X509TrustManager available");
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  // Rethrows any exception, checked ones included, without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // The cast is unchecked and erased, so the original throwable propagates unchanged. The return
    // type only lets callers write throw.
    throw (T) thrown;
  }
}
