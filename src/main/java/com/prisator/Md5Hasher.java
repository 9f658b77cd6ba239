package com.prisator;

import java.security.MessageDigest;

public class Md5Hasher {
    /** Gets a string and returns the digest */
    public static byte[] digest(byte[] str) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(str);
            return messageDigest.digest();
        }
        catch(Throwable t) {
            // Any failure, including a checked exception, propagates unwrapped even though digest
            // declares no throws clause.
            throw sneakyThrow(t);
        }
    }

    /** Rethrows the given throwable without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast is erased at runtime, so the original throwable is thrown. The return type only
        // lets callers write throw.
        throw (T) t;
    }
}
