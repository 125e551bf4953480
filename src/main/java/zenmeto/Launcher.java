/*
 * Starts a server whose main class is loaded by reflection while a daemon thread works alongside
 * it. That thread first polls for a listener on port 7000 at the host given by --bind, then runs
 * each crypto primitive once and prints how long this took. The two threads share only the
 * argument array, and neither changes it. Being a daemon, the thread does not keep the JVM running
 * on its own.
 */
package zenmeto;

import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.modes.ChaCha20Poly1305;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * Starts the server entry point. A background daemon thread first waits, when `--bind` is given,
 * for an AirPlay listener on that address (port 7000, up to 30 s), then warms up the crypto
 * primitives (secp256r1/X25519/Ed25519/HKDF/ChaCha20).
 */
public final class Launcher {
    public static void main(String[] args) throws Throwable {
        // The warm-up runs after the wait however it ends: on success, on timeout or on interrupt.
        Thread warm = new Thread(() -> { awaitAirPlay(args); warmUp(); }, "crypto-warmup");
        warm.setDaemon(true);
        warm.start();
        // The server entry point is loaded reflectively.
        try {
            Class<?> app = Class.forName("com.playport.server.MainKt");
            // The receiver is null because main is static. The cast to Object passes the array as
            // the single argument instead of spreading it as varargs.
            app.getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            // Rethrows the server's own exception instead of the reflection wrapper. Lookup
            // failures such as a missing class propagate unchanged.
            throw e.getCause();
        }
    }

    private static void awaitAirPlay(String[] args) {
        String bind = null;
        // If --bind appears twice, the last one wins. A trailing --bind with no value is ignored
        // because of the i + 1 bound.
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--bind")) bind = args[i + 1];
        if (bind == null) return;  // nothing to wait for without --bind
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (System.nanoTime() < deadline) {
            try (Socket socket = new Socket()) {
                // A 200 ms connect timeout. The first successful connect ends the wait, and
                // try-with-resources closes the socket.
                socket.connect(new InetSocketAddress(bind, 7000), 200);
                return;
            } catch (Exception e) {
                // A failed attempt costs up to about 400 ms, so roughly 75 or more tries fit in 30
                // s. An interrupt ends the wait early.
                try { Thread.sleep(200); } catch (InterruptedException ie) { return; }
            }
        }
    }

    private static void warmUp() {
        try {
            long start = System.nanoTime();
            SecureRandom r = new SecureRandom();
            byte[] buf = new byte[1024];
            r.nextBytes(buf);

            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair ecKp = kpg.generateKeyPair();

            for (int i = 0; i < 1; i++) {
                // With NONEwithECDSA, the 32 bytes are signed as given, without hashing.
                Signature sign = Signature.getInstance("NONEwithECDSA");
                sign.initSign(ecKp.getPrivate());
                sign.update(buf, 0, 32);
                byte[] sig = sign.sign();

                Signature verify = Signature.getInstance("NONEwithECDSA");
                verify.initVerify(ecKp.getPublic());
                verify.update(buf, 0, 32);
                verify.verify(sig);

                X25519PrivateKeyParameters a = new X25519PrivateKeyParameters(r);
                X25519PrivateKeyParameters b = new X25519PrivateKeyParameters(r);
                byte[] shared = new byte[32];
                a.generateSecret(b.generatePublicKey(), shared, 0);

                Ed25519PrivateKeyParameters ed = new Ed25519PrivateKeyParameters(r);
                Ed25519Signer edSigner = new Ed25519Signer();
                edSigner.init(true, ed);
                edSigner.update(buf, 0, 64);
                edSigner.generateSignature();

                HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA512Digest());
                // buf serves as both the salt and the info input.
                hkdf.init(new HKDFParameters(shared, buf, buf));
                byte[] okm = new byte[32];
                hkdf.generateBytes(okm, 0, okm.length);

                ChaCha20Poly1305 aead = new ChaCha20Poly1305();
                aead.init(true, new AEADParameters(new KeyParameter(okm), 128, new byte[12]));
                // With a 128-bit tag, 1024 input bytes need 1040 output bytes.
                byte[] out = new byte[aead.getOutputSize(buf.length)];
                // processBytes returns how many bytes it wrote. That count becomes doFinal's
                // offset, where the rest of the data and the tag go.
                aead.doFinal(out, aead.processBytes(buf, 0, buf.length, out, 0));
            }

            System.out.println("crypto warm-up done in " + (System.nanoTime() - start) / 1_000_000
                + " ms");
        } catch (Exception e) {
            // Any Exception is caught and reported here, so the server thread is unaffected.
            System.out.println("crypto warm-up skipped: " + e);
        }
    }

    private Launcher() {}
}
