/*
 * Exercises three helpers on their own: BitBuffer's least-significant-bit-first packing across a
 * growth of its array, Sha256Digest against the standard digest of "abc" whether fed at once or
 * seeded through its constructor, and SslSocketFactoryCache, which must hit only for the stored
 * flag and the very SslConfig it was given.
 */
package EvleBex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import javax.net.ssl.SSLSocketFactory;
import org.junit.jupiter.api.Test;

class StandaloneTest {
	@Test
	void bitBufferPacksLeastSignificantBitFirstAcrossGrowth() {
		BitBuffer b = new BitBuffer();
		int initial = b.buffer.length;
		int codes = initial; // 12-bit codes: 1.5 bytes each, enough to force a growth
		for (int i = 0; i < codes; i++) b.writeBits(i & 0xFFF, 12);
		b.writeBits(0x5, 3);
		b.flushBits();
		assertTrue(b.buffer.length > initial);
		byte[] out = new byte[codes * 2];
		int n = b.readBytes(out, 0, out.length);
		// Worked number: with an initial length of 16, sixteen 12-bit codes fill 192 bits, exactly
		// 24 bytes, and the 3-bit tail needs one more byte, so 25 in all.
		assertEquals(codes * 12 / 8 + 1, n);
		for (int i = 0; i < codes; i++) {
			int bit = i * 12, v = 0;
			// Reads bit k of code i back from overall bit i*12+k, found in byte bit>>3 at position
			// bit&7; code 1 thus starts at bit 4 of byte 1.
			for (int k = 0; k < 12; k++, bit++) v |= ((out[bit >> 3] >> (bit & 7)) & 1) << k;
			assertEquals(i & 0xFFF, v);
		}
		// This holds when codes is even, since only then does the 3-bit tail start on a byte
		// boundary.
		assertEquals(0x5, out[n - 1] & 0xFF); // partly filled last byte
		assertTrue(b.isEmpty());
		b.writeBits(0b11111, 5);
		b.reset(); // drops the pending bits too
		b.writeBits(0, 3);
		b.writeBits(0b10, 2);
		b.flushBits();
		assertEquals(1, b.readBytes(out, 0, 2));
		// The three zero bits fill bits 0 to 2, and 0b10 puts its one at bit 4, giving 0x10; none
		// of the five ones written before the reset survive.
		assertEquals(0x10, out[0]);
	}

	@Test
	void sha256GivesTheStandardDigestWithAndWithoutInitialData() throws Exception {
		Sha256Digest d = new Sha256Digest();
		d.update("abc".getBytes(StandardCharsets.US_ASCII));
		String abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
		assertEquals(abc, HexFormat.of().formatHex(d.digest()));
		Sha256Digest e = new Sha256Digest("ab".getBytes(StandardCharsets.US_ASCII));
		e.update("c".getBytes(StandardCharsets.US_ASCII));
		assertEquals(abc, HexFormat.of().formatHex(e.digest()));
	}

	@Test
	void sslSocketFactoryCacheHitsOnlyForSameConfigAndFlag() throws Exception {
		SslSocketFactoryCache cache = new SslSocketFactoryCache();
		SslConfig config = new SslConfig();
		assertFalse(cache.matches(true, config));
		SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();
		cache.store(f, true, config);
		assertTrue(cache.matches(true, config));
		assertSame(f, cache.getSocketFactory());
		assertFalse(cache.matches(false, config));
		// A second default SslConfig misses, so equal default settings alone do not make a hit.
		assertFalse(cache.matches(true, new SslConfig()));
	}
}
