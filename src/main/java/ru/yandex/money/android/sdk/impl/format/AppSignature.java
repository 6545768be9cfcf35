/*
 * Hashes the signing certificates of the running app's own package. It reads the package's
 * signatures from PackageManager, concatenates their bytes in the order they are returned into one
 * buffer, and passes that buffer to Hashes.hash.
 */
package ru.yandex.money.android.sdk.impl.format;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import ru.yandex.money.android.sdk.impl.crypto.Hashes;

public final class AppSignature {

    public static final byte[] getSignatureHash(Context context) {
        Signature[] signatures;
        try {
            signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException is rethrown unchanged through sneakyThrow, so the checked
            // exception reaches callers without this method declaring it.
            throw AppSignature.<RuntimeException>sneakyThrow(e);
        }
        // A null array is treated as empty, which then fails the check below with
        // IllegalStateException.
        if (signatures == null) {
            signatures = new Signature[0];
        }

        List<byte[]> signatureBytes = new ArrayList<>(signatures.length);
        for (Signature signature : signatures) {
            signatureBytes.add(signature.toByteArray());
        }
        if (signatureBytes.isEmpty()) {
            throw new IllegalStateException("Check failed.");
        }

        ByteBuffer fingerprint;
        int totalLength = 0;
        for (byte[] signature : signatureBytes) {
            totalLength += signature.length;
        }

        // The buffer is sized to the summed lengths first. For example, signatures of 700 and 800
        // bytes give 1500 bytes, which the puts fill exactly, so array() holds nothing extra.
        fingerprint = ByteBuffer.allocate(totalLength);
        for (byte[] signature : signatureBytes) {
            fingerprint = fingerprint.put(signature);
        }

        return Hashes.hash(fingerprint.array());
    }

    // Rethrows a checked exception without wrapping it or declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
