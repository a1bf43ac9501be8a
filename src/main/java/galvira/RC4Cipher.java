/*
 * Holds an RC4 keystream generator plus static helpers for hashing, hex formatting, aligned text
 * drawing and a key-mixing routine. An instance is keyed through init, which fills the 256-entry
 * state. After that, xorRange or process XOR data in place with successive nextByte output, so
 * encrypting and decrypting are the same call. encryptHex combines these pieces: it mixes data
 * with a key, keys a cipher with the mixed data, and returns the transformed key as hex.
 */
package galvira;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.MessageDigest;

import javax.xml.bind.DatatypeConverter;

public class RC4Cipher {
	private byte[] sbox;
	private int i;
	private int j;
	private static final String[] strings;
	static {
		// decodes the string constants used below
		String[] encoded = {"?Q7R;Y/", "B}\027\013"};
		String[] decoded = new String[2];
		for(int slot = 0; slot < encoded.length; ++slot) {
			char[] chars = encoded[slot].toCharArray();
			int length = chars.length;
			int index = 0;
			boolean decodeFirst = length <= 1;
			while(decodeFirst || index < length) {
				int key;
				switch(index % 5) {
					case 0: 
						key = 108;
						break;
					case 1: 
						key = 25;
						break;
					case 2: 
						key = 118;
						break;
					case 3: 
						key = 127;
						break;
					default: 
						key = 9;
						break;
				}

				chars[index] = ((char)(chars[index] ^ key));
				++index;
				decodeFirst = false;
			}

			decoded[slot] = new String(chars).intern();
		}

		strings = decoded;
	}

	public RC4Cipher() {
	}

	/**
	 * horizontalAlign 0 centers the text on x, 1 ends it at x, and any other value starts it
	 * there. verticalAlign -1 puts the top at y, 0 centers the text around y, 1 puts the bottom at
	 * y, and any other value uses y as the baseline. For text 80 pixels wide with horizontalAlign
	 * 0, drawing starts at x - 40.
	 */
	public static void drawCentered(Graphics2D g, String text, int x, int y, int horizontalAlign, int verticalAlign) {
		FontMetrics metrics = g.getFontMetrics();
		int offsetX;
		switch(horizontalAlign) {
			case 0: {
				offsetX = -(metrics.stringWidth(text) >> 1);
				break;
			}
			case 1: {
				offsetX = -metrics.stringWidth(text);
				break;
			}
			default: {
				offsetX = 0;
				break;
			}
		}

		x = offsetX + x;
		int offsetY;
		switch(verticalAlign) {
			case -1: {
				offsetY = metrics.getAscent();
				break;
			}
			case 0: {
				offsetY = (metrics.getHeight() >> 1) - metrics.getDescent();
				break;
			}
			case 1: {
				offsetY = -metrics.getDescent();
				break;
			}
			default: {
				offsetY = 0;
				break;
			}
		}

		g.drawString(text, x, offsetY + y);
	}

	public static String hexDigest(byte[] buf) {
		return toHex(RC4Cipher.digest(buf));
	}

	private static byte[] digest(byte[] buf) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(RC4Cipher.strings[0]);
			messageDigest.reset();
			messageDigest.update(buf);
			return messageDigest.digest();
		} catch(Exception ex) {
			return null;
		}
	}

	/**
	 * Overwrites the given array with exactly its length in bytes from the stream, failing with
	 * EOFException if the stream ends early. The bytes are returned as lowercase hex.
	 */
	public static String readHex(byte[] challenge, DataInputStream dis) throws IOException {
		for(int index = 0; index < challenge.length; ++index) {
			challenge[index] = dis.readByte();
		}

		return RC4Cipher.toHex(challenge);
	}

	/**
	 * Each byte becomes two lowercase hex digits, with a leading zero for values below 16, e.g. 10
	 * gives "0a".
	 */
	private static String toHex(byte[] digest) {
		StringBuffer buffer = new StringBuffer();
		for(int index = 0; index < digest.length; ++index) {
			String hex = Integer.toHexString(255 & digest[index]);
			if(hex.length() == 1) {
				buffer.append('0');
			}

			buffer.append(hex);
		}

		return String.valueOf(buffer);
	}

	/**
	 * Both arrays are changed in place. The caller's data ends up XOR-mixed with the key, and the
	 * key bytes are encrypted by RC4 keyed with that data before being printed as uppercase hex.
	 * Data must hold at least one byte.
	 */
	public static String encryptHex(byte[] data, String key) {
		byte[] keyBytes = key.getBytes();
		// Keys shorter than 16 bytes are padded with each position's index, so a 3-byte key gets
		// the values 3 through 15 appended.
		if(keyBytes.length < 16) {
			byte[] shortKey = keyBytes;
			keyBytes = new byte[16];
			System.arraycopy(shortKey, 0, keyBytes, 0, shortKey.length);
			int pad = shortKey.length;
			while(pad < 16) {
				keyBytes[pad] = ((byte)pad);
				++pad;
			}
		}

		int keyLength = keyBytes.length;
		int dataLength = data.length;
		// With a 16-byte key and 4-byte data, 16 rounds run, and each data byte is XORed with four
		// key bytes: data[0] with key bytes 0, 4, 8 and 12.
		int rounds = Math.max(keyLength, dataLength);
		int keyIndex = 0;
		int dataIndex = 0;
		// XOR the data with the key, wrapping whichever is shorter
		for(int round = 0; round < rounds; ++round) {
			data[dataIndex++] ^= keyBytes[keyIndex++];
			if(keyIndex >= keyLength) {
				keyIndex = 0;
			}

			if(dataIndex >= dataLength) {
				dataIndex = 0;
			}
		}

		RC4Cipher cipher = new RC4Cipher(data);
		cipher.process(keyBytes);
		return DatatypeConverter.printHexBinary(keyBytes) + RC4Cipher.strings[1];
	}

	public RC4Cipher(byte[] key) {
		this.sbox = new byte[256];
		this.init(key);
	}

	/**
	 * The key must hold at least one byte. Signed byte values are added and then masked with 255,
	 * which gives the same index as unsigned arithmetic modulo 256. Resetting i and j restarts the
	 * keystream.
	 */
	public void init(byte[] key) {
		int index = 0;
		while(index < 256) {
			this.sbox[index] = ((byte)index);
			++index;
		}

		int keyLength = key.length;
		int keyIndex = 0;
		int swapIndex = 0;
		int position = 0;
		while(position < 256) {
			swapIndex = swapIndex + key[keyIndex] + this.sbox[position] & 255;
			byte swap = this.sbox[position];
			this.sbox[position] = this.sbox[swapIndex];
			this.sbox[swapIndex] = swap;
			++keyIndex;
			if(keyIndex >= keyLength) {
				keyIndex = 0;
			}

			++position;
		}

		this.j = 0;
		this.i = 0;
	}

	/**
	 * Each call advances the state by one step, so the output depends on every call made since the
	 * last init.
	 */
	public byte nextByte() {
		this.i = this.i + 1 & 255;
		this.j = this.j + this.sbox[this.i] & 255;
		byte swap = this.sbox[this.i];
		this.sbox[this.i] = this.sbox[this.j];
		this.sbox[this.j] = swap;
		return this.sbox[this.sbox[this.i] + this.sbox[this.j] & 255];
	}

	public void process(byte[] data) {
		this.xorRange(data, 0, data.length);
	}

	public void xorRange(byte[] cryptData, int offset, int size) {
		for(int index = 0; index < size; ++index) {
			cryptData[offset + index] ^= this.nextByte();
		}
	}
}
