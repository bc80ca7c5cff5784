/*
 * Supplies a DigestBase set to the "SHA256" algorithm name, optionally seeded with initial data.
 */
package EvleBex;

import java.security.DigestException;

public class Sha256Digest extends DigestBase {
    public Sha256Digest() throws DigestException {
        this(null);
    }

    public Sha256Digest(byte[] initialData) throws DigestException {
        super("SHA256", initialData);
    }
}
