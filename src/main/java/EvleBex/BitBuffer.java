/*
 * Packs variable-width bit fields into a growable byte array, lowest bit first, and hands finished
 * bytes back through readBytes. writeBits gathers bits in an int and stores them as little-endian
 * byte pairs; flushBits writes out whatever partial bits remain.
 */
package EvleBex;

public class BitBuffer {

	protected byte[] buffer = new byte[ 32*1024 + 300 ];
	int readIndex;
	int writeIndex;
	int bitAccumulator;
	int bitCount;
	/**
	 * Growing once writeIndex passes this mark keeps writeBits's two-byte store inside the array.
	 */
	int growThreshold = buffer.length - 20;

	public BitBuffer() {
	}

	public void reset() {
		readIndex = 0;
		writeIndex = 0;
		bitAccumulator = 0;
		bitCount = 0;
	}

	public void grow() {
		byte[] previousBuffer = buffer;
		byte[] newBuffer = new byte[ 2*buffer.length ];
		System.arraycopy(previousBuffer, 0, newBuffer, 0, previousBuffer.length);
		buffer = newBuffer;
		growThreshold = buffer.length - 20;
	}

	public void flushBits() {
		if ( writeIndex == buffer.length ) {
			grow();
		}

		if ( bitCount > 0 )
			buffer[ writeIndex++ ] = (byte) bitAccumulator;
		if ( bitCount > 8 )
			buffer[ writeIndex++ ] = (byte) (bitAccumulator >> 8);
		bitAccumulator = bitCount = 0;
	}

	public void writeBits(int bits, int bitCount_) {
		// Example: with 10 bits held, writing 8 more makes 18; the low 16 go out as two bytes, low
		// byte first, and 2 bits stay held.
		bitAccumulator |= bits << bitCount;
		bitCount += bitCount_;

		if ( bitCount >= 16 ) {
			if ( writeIndex > growThreshold ) {
				grow();
			}
			buffer[ writeIndex++ ] = (byte) bitAccumulator;
			buffer[ writeIndex++ ] = (byte) (bitAccumulator >> 8);
			bitAccumulator >>>= 16;
			bitCount -= 16;
		}
	}

	public boolean isEmpty() {
		return writeIndex == 0;
	}

	/**
	 * First moves one whole held byte into the array, then copies at most the unread bytes; both
	 * indexes return to zero once everything has been read.
	 */
	public int readBytes(byte[] buffer_, int offset, int count) {
		if ( bitCount >= 8 ) {
			buffer[ writeIndex++ ] = (byte) bitAccumulator;
			bitAccumulator >>>= 8;
			bitCount -= 8;
		}
		count = Math.min(count, writeIndex - readIndex);
		System.arraycopy(buffer, readIndex, buffer_, offset, count);
		readIndex += count;
		if ( readIndex == writeIndex ) {
			readIndex = writeIndex = 0;
		}
		return count;
	}
}
