/*
 * Replaces any registered "BC" security provider with a fresh Bouncy Castle provider at top
 * priority, then sets up the SSH configuration's key-exchange and key-file factories.
 */
package com.lorlemex.lorlemex;

import java.security.Security;

import net.schmizz.sshj.AndroidConfig;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

class SpongyCastleAndroidConfig extends AndroidConfig {
    public SpongyCastleAndroidConfig() {
        Security.removeProvider("BC");
        Security.insertProviderAt(new BouncyCastleProvider(), 1);

        super.initKeyExchangeFactories(true);
        super.initFileKeyProviderFactories(true);
    }
}
