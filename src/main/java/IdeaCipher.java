/**
 * Decrypts hex text with the IDEA block cipher: setKey stores a 16-character key, decryptHex turns
 * the hex into bytes, and crypt expands the key into 52 subkeys, inverts them and runs eight
 * rounds plus an output step on each 8-byte block, using helpers for 16-bit words, multiplication
 * modulo 65537 and its inverse. decryptHex reads the key stored by setKey, and any failure ends as
 * an empty string.
 */
public final class IdeaCipher {
	private byte[] key;   // 秘钥

	// 设置秘钥 ,保证生成16位秘钥
	public final byte[] setKey(String keyText) {
		int length;
		if ((length = keyText.length()) < 16) {
			for (int i = 0; i < 16 - length; ++i) {
				keyText = keyText.concat("0");
			}
		} else {
			keyText = keyText.substring(0, 16);
		}

		// The stored key is the text's bytes in the platform default encoding, so it is 16 bytes
		// only when each character encodes to one byte.
		this.key = keyText.getBytes();
		return this.key;
	}

	// 解密
	public final String decryptHex(String hex) {
		String result = "";

		try {
			// Odd-length or non-hex input throws inside this call and is caught below, giving the
			// empty string.
			String decrypted = new String(this.crypt(this.key, hexToBytes(hex.getBytes()), false));
			// The last six characters of the decrypted text are dropped; a shorter result makes
			// substring throw, which also yields the empty string.
			int end = decrypted.length() - 6;
			return decrypted.substring(0, end);
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}
	}

	private static int readWord(byte[] bytes, int offset) {
		return (bytes[offset] << 8 & '\uff00') + (bytes[offset + 1] & 255);
	}

	/**
	 * Only the low 16 bits are stored, big-endian, because the byte casts drop higher bits, so
	 * callers need not mask sums.
	 */
	private static void writeWord(int value, byte[] bytes, int offset) {
		bytes[offset] = (byte) (value >>> 8);
		bytes[offset + 1] = (byte) value;
	}

	/**
	 * Multiplication is modulo 65537 with 0 standing for 65536, so a == 0 gives 65537 - b, cut to
	 * 16 bits.
	 */
	private static int mulIdea(int a, int b) {
		if (a == 0) {
			a = 65537 - b;
		} else if (b == 0) {
			a = 65537 - a;
		} else {
			int product;
			// The product fits 32 bits as an unsigned pattern, and since 65536 ≡ -1 modulo 65537,
			// low - high (plus 1 when it would go negative) is the remainder; e.g. 3 * 3 = 9 gives
			// low 9, high 0, so 9.
			int low = (product = a * b) & '\uffff';
			int high = product >>> 16;
			a = low - high + (low < high ? 1 : 0);
		}

		return a & '\uffff';
	}

	private int[] expandKey(byte[] keyBytes) {
		int[] subKeys = new int[52];
		// A short key is right-aligned in 16 zero bytes, so its missing bytes become leading
		// zeros.
		if (keyBytes.length < 16) {
			byte[] padded = new byte[16];
			System.arraycopy(keyBytes, 0, padded, padded.length - keyBytes.length, keyBytes.length);
			keyBytes = padded;
		}

		for (int i = 0; i < 8; ++i) {
			subKeys[i] = readWord(keyBytes, i << 1);
		}

		for (int i = 8; i < 52; ++i) {
			// Each new word takes the low 7 bits of one earlier word shifted up 9 and the high 9
			// bits of the next, so each group of eight is the 128-bit key rotated left by 25 bits.
			if ((i & 7) < 6) {
				subKeys[i] = ((subKeys[i - 7] & 127) << 9 | subKeys[i - 6] >> 7) & '\uffff';
			} else if ((i & 7) == 6) {
				subKeys[i] = ((subKeys[i - 7] & 127) << 9 | subKeys[i - 14] >> 7) & '\uffff';
			} else {
				subKeys[i] = ((subKeys[i - 15] & 127) << 9 | subKeys[i - 14] >> 7) & '\uffff';
			}
		}

		return subKeys;
	}

	// multiplicative inverse modulo 65537
	private static int mulInverse(int x) {
		// Extended Euclid modulo 65537, with 0 and 1 returned as they are. E.g. x = 2: t1 = 32768,
		// y = 1, so the loop is skipped and 1 - 32768 masked gives 32769, and 2 * 32769 = 65538 ≡
		// 1.
		if (x < 2) {
			return x;
		}
		int t0 = 1;
		int t1 = 65537 / x;
		int y = 65537 % x;

		while (y != 1) {
			int q = x / y;
			x %= y;
			t0 = t0 + t1 * q & '\uffff';
			if (x == 1) {
				return t0;
			}
			q = y / x;
			y %= x;
			t1 = t1 + t0 * q & '\uffff';
		}

		return 1 - t1 & '\uffff';
	}

	private static byte[] pad(byte[] data, int blockSize) {
		int length = data.length;
		// Padding always adds 1 to blockSize bytes, each holding the count: 5 bytes with block 8
		// get three bytes of 3, and 8 bytes get eight bytes of 8.
		int padLength = blockSize - length % blockSize;
		int total = length + padLength;
		byte[] padded = new byte[total];
		System.arraycopy(data, 0, padded, 0, length);

		for (int i = length; i < total; ++i) {
			padded[i] = (byte) padLength;
		}

		return padded;
	}

	private byte[] crypt(byte[] keyBytes, byte[] data, boolean encrypt) {
		// A 16-byte key grows to 32 bytes here, but only the first 16 are copied per block.
		byte[] paddedKey = pad(keyBytes, 16);
		byte[] paddedData = encrypt ? pad(data, 8) : data;
		int length = paddedData.length;
		int blocks = length / 8;
		byte[] output = new byte[length];

		for (int block = 0; block < blocks; ++block) {
			byte[] blockKey = new byte[16];
			byte[] input = new byte[8];
			System.arraycopy(paddedKey, 0, blockKey, 0, 16);
			System.arraycopy(paddedData, block << 3, input, 0, 8);
			int mode = 0;
			byte[] result = new byte[8];
			int[] subKeys;
			if (mode == 0) {
				// invert the encryption subkeys for decryption
				int[] encKeys = this.expandKey(blockKey);
				// Decryption keys fill from the end: each group of six yields inverted multipliers
				// and negated adders, and in the inner rounds the two adders trade places.
				int dst = 52;
				int src = 0;
				int[] decKeys = new int[52];
				int t1 = mulInverse(encKeys[src++]);
				int t2 = 0 - encKeys[src++] & '\uffff';
				int t3 = 0 - encKeys[src++] & '\uffff';
				int t4 = mulInverse(encKeys[src++]);
				decKeys[--dst] = t4;
				decKeys[--dst] = t3;
				decKeys[--dst] = t2;
				decKeys[--dst] = t1;

				for (int round = 1; round < 8; ++round) {
					t1 = encKeys[src++];
					t2 = encKeys[src++];
					decKeys[--dst] = t2;
					decKeys[--dst] = t1;
					t1 = mulInverse(encKeys[src++]);
					t2 = 0 - encKeys[src++] & '\uffff';
					t3 = 0 - encKeys[src++] & '\uffff';
					t4 = mulInverse(encKeys[src++]);
					decKeys[--dst] = t4;
					decKeys[--dst] = t2;
					decKeys[--dst] = t3;
					decKeys[--dst] = t1;
				}

				t1 = encKeys[src++];
				t2 = encKeys[src++];
				decKeys[--dst] = t2;
				decKeys[--dst] = t1;
				t1 = mulInverse(encKeys[src++]);
				t2 = 0 - encKeys[src++] & '\uffff';
				t3 = 0 - encKeys[src++] & '\uffff';
				t4 = mulInverse(encKeys[src]);
				decKeys[--dst] = t4;
				decKeys[--dst] = t3;
				decKeys[--dst] = t2;
				decKeys[--dst] = t1;
				subKeys = decKeys;
			} else {
				subKeys = this.expandKey(blockKey);
			}

			int k = 0;
			int x1 = readWord(input, 0);
			int x2 = readWord(input, 2);
			int x3 = readWord(input, 4);
			int x4 = readWord(input, 6);

			for (int round = 0; round < 8; ++round) {
				int m1 = mulIdea(x1, subKeys[k++]);
				int a2 = (x2 + subKeys[k++]) & '\uffff';
				int a3 = (x3 + subKeys[k++]) & '\uffff';
				int m4 = mulIdea(x4, subKeys[k++]);
				int oldA2 = a2;
				int oldA3 = a3;
				int s1 = a3 ^ m1;
				int s2 = a2 ^ m4;
				int m5 = mulIdea(s1, subKeys[k++]);
				int s3 = (s2 + m5) & '\uffff';
				int m6 = mulIdea(s3, subKeys[k++]);
				int s4 = (m5 + m6) & '\uffff';
				x1 = m1 ^ m6;
				x4 = m4 ^ s4;
				x2 = m6 ^ oldA3;
				x3 = s4 ^ oldA2;
			}

			// The output step undoes the last round's swap of x2 and x3 while applying the final
			// four subkeys.
			writeWord(mulIdea(x1, subKeys[k++]), result, 0);
			writeWord(x3 + subKeys[k++], result, 2);
			writeWord(x2 + subKeys[k++], result, 4);
			writeWord(mulIdea(x4, subKeys[k]), result, 6);
			System.arraycopy(result, 0, output, block << 3, 8);
		}

		return output;
	}

	private static byte[] hexToBytes(byte[] hex) {
		if ((hex.length % 2) != 0) {
			throw new IllegalArgumentException("Length Not Double Num");
		} else {
			byte[] bytes = new byte[hex.length / 2];

			for (int i = 0; i < hex.length; i += 2) {
				String pair = new String(hex, i, 2);
				bytes[i / 2] = (byte) Integer.parseInt(pair, 16);
			}

			return bytes;
		}
	}
}
