/*
 * Stand-in for the "Crypto" security provider that older Android platforms carried. Its SHA1PRNG hands on
 * to the JDK's own SHA1PRNG, which repeats its output for a seed set before first use. The host installs it
 * with Security.addProvider(new CryptoProvider()), as the platform did.
 */
package org.apache.harmony.security.provider.crypto;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

public final class CryptoProvider extends Provider {

    public CryptoProvider() {
        super("Crypto", "1.0", "Stand-in for the platform's Crypto provider");
        put("SecureRandom.SHA1PRNG", Sha1Prng.class.getName());
    }

    public static final class Sha1Prng extends SecureRandomSpi {
        private final SecureRandom jdk;

        public Sha1Prng() throws GeneralSecurityException {
            jdk = SecureRandom.getInstance("SHA1PRNG", "SUN");
        }

        @Override
        protected void engineSetSeed(byte[] seed) {
            jdk.setSeed(seed);
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            jdk.nextBytes(bytes);
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return jdk.generateSeed(numBytes);
        }
    }
}
