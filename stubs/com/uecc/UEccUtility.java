// Replacement for the native ECC library that the lock service calls (not to be had here): the
// same two calls, ECDH on secp160r1, done with BouncyCastle. Public keys are X||Y (20 bytes
// each), private keys and shared secrets 20 bytes.
package com.uecc;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;

public class UEccUtility {
    private static final X9ECParameters CURVE = SECNamedCurves.getByName("secp160r1");
    private static final int SIZE = 20;

    private final SecureRandom random = new SecureRandom();

    /** Makes a key pair: fills publicKey (40 bytes) and privateKey (20 bytes). */
    public boolean a(byte[] publicKey, byte[] privateKey) {
        BigInteger d;
        do {
            random.nextBytes(privateKey);
            d = new BigInteger(1, privateKey);
        } while (d.signum() == 0);
        ECPoint q = CURVE.getG().multiply(d).normalize();
        System.arraycopy(q.getAffineXCoord().getEncoded(), 0, publicKey, 0, SIZE);
        System.arraycopy(q.getAffineYCoord().getEncoded(), 0, publicKey, SIZE, SIZE);
        return true;
    }

    /** The shared secret (X of privateKey × peer's point) into secret; false for a point not on the curve. */
    public boolean b(byte[] peerPublicKey, byte[] privateKey, byte[] secret) {
        try {
            ECPoint peer = CURVE.getCurve().createPoint(
                    new BigInteger(1, Arrays.copyOfRange(peerPublicKey, 0, SIZE)),
                    new BigInteger(1, Arrays.copyOfRange(peerPublicKey, SIZE, 2 * SIZE)));
            if (!peer.isValid()) {
                return false;
            }
            ECPoint shared = peer.multiply(new BigInteger(1, privateKey)).normalize();
            if (shared.isInfinity()) {
                return false;
            }
            System.arraycopy(shared.getAffineXCoord().getEncoded(), 0, secret, 0, SIZE);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
