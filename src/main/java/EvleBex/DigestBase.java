/*
 * Wraps a MessageDigest chosen by name, feeding it optional starting bytes before any update.
 */
package EvleBex;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest by algorithm name ("SHA256" is SHA-256), started with optional initial data.
 */
public class DigestBase {
	private final MessageDigest digest;

	public DigestBase(String algorithm, byte[] initialData) throws DigestException {
		try {
			// SHA256 becomes SHA-256 and SHA1 becomes SHA-1, while SHA-256 and MD5 pass unchanged.
			// An unknown name is rethrown as a DigestException.
			digest = MessageDigest.getInstance(algorithm.replaceFirst("^SHA(\\d)", "SHA-$1"));
		} catch (NoSuchAlgorithmException e) {
			throw new DigestException(e.getMessage());
		}
		if (initialData != null) update(initialData);
	}

	public void update(byte[] data) {
		digest.update(data);
	}

	public byte[] digest() {
		// The digest resets after this call, so a second call covers only data added since the
		// first.
		return digest.digest();
	}
}
