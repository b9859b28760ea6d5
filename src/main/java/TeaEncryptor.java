/*
 * Encrypts bytes with a 16-round TEA block function in a chained mode: encrypt resets the shared
 * fields and feeds a header, the data and trailing zeros into the 8-byte plain buffer, and each
 * time it fills, encrypt8Bytes enciphers it into out and keeps the chaining state. Calls on one
 * instance must not overlap, since all state lives in fields.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public final class TeaEncryptor {

	private byte[] plain;
	private byte[] prePlain;
	private byte[] out;
	private int crypt;
	private int preCrypt;
	private int pos;
	private int padding;
	private byte[] key;
	private boolean header = true;
	private Random random = new Random();

	public TeaEncryptor() {
	}

	private static long readUInt(byte[] bytes, int offset) {
		long value = 0L;
		int end = offset + 4;

		for (; offset < end; ++offset) {
			value = value << 8 | bytes[offset] & 255;
		}

		return value & 4294967295L | value >>> 32;
	}

	public final byte[] encrypt(byte[] data, byte[] keyBytes) {
		int length = data.length;
		this.plain = new byte[8];
		this.prePlain = new byte[8];
		this.pos = 1;
		this.padding = 0;
		this.preCrypt = 0;
		this.crypt = 0;
		this.key = keyBytes;
		this.header = true;
		// Output is length + fill + 10 bytes, a multiple of 8: 5 data bytes give (5 + 10) % 8 = 7,
		// so fill 1 and 16 bytes (1 header, 1 fill, 2 random, 5 data, 7 zeros).
		this.pos = (length + 10) % 8;
		if (this.pos != 0) {
			this.pos = 8 - this.pos;
		}

		this.out = new byte[length + this.pos + 10];
		// first byte holds the random fill length
		this.plain[0] = (byte) (this.random.nextInt() & 248 | this.pos);

		for (int i = 1; i <= this.pos; ++i) {
			this.plain[i] = (byte) this.random.nextInt();
		}

		// pos now points at the first free slot after the header and fill bytes.
		this.pos++;

		for (int i = 0; i < 8; ++i) {
			this.prePlain[i] = 0;
		}

		this.padding = 1;
		while (this.padding <= 2) {
			if (this.pos < 8) {
				this.plain[this.pos++] = (byte) this.random.nextInt();
				this.padding++;
			}
			if (this.pos == 8) {
				this.encrypt8Bytes();
			}
		}

		int index = 0;
		while (length > 0) {
			if (this.pos < 8) {
				this.plain[this.pos++] = data[index++];
				length--;
			}
			if (this.pos == 8) {
				this.encrypt8Bytes();
			}
		}

		this.padding = 1;
		while (this.padding <= 7) {
			if (this.pos < 8) {
				this.plain[this.pos++] = 0;
				this.padding++;
			}
			if (this.pos == 8) {
				this.encrypt8Bytes();
			}
		}

		return this.out;
	}

	private byte[] teaEncipher(byte[] block) {
		try {
			int rounds = 16;
			long y = readUInt(block, 0);
			long z = readUInt(block, 4);
			// The key needs at least 16 bytes, read as four big-endian words.
			long k0 = readUInt(this.key, 0);
			long k1 = readUInt(this.key, 4);
			long k2 = readUInt(this.key, 8);
			long k3 = readUInt(this.key, 12);
			long sum = 0L;

			while (rounds-- > 0) {
				// 2654435769 is the TEA constant 0x9E3779B9; masking keeps each value in 32
				// unsigned bits.
				sum = sum + 2654435769L & 4294967295L;
				y = y + ((z << 4) + k0 ^ z + sum ^ (z >>> 5) + k1) & 4294967295L;
				z = z + ((y << 4) + k2 ^ y + sum ^ (y >>> 5) + k3) & 4294967295L;
			}

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream(8);
			DataOutputStream dataStream;
			(dataStream = new DataOutputStream(byteStream)).writeInt((int) y);
			dataStream.writeInt((int) z);
			dataStream.close();
			return byteStream.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	private void encrypt8Bytes() {
		for (this.pos = 0; this.pos < 8; ++this.pos) {
			if (this.header) {
				// The block is XORed with the previous cipher block (zeros for the first) before
				// enciphering, the result is then XORed with the previous mixed block, and
				// prePlain keeps the mixed block for the next call.
				this.plain[this.pos] ^= this.prePlain[this.pos];
			} else {
				this.plain[this.pos] ^= this.out[this.preCrypt + this.pos];
			}
		}

		System.arraycopy(this.teaEncipher(this.plain), 0, this.out, this.crypt, 8);

		for (this.pos = 0; this.pos < 8; ++this.pos) {
			this.out[this.crypt + this.pos] ^= this.prePlain[this.pos];
		}

		System.arraycopy(this.plain, 0, this.prePlain, 0, 8);
		this.preCrypt = this.crypt;
		this.crypt += 8;
		this.pos = 0;
		this.header = false;
	}

}
