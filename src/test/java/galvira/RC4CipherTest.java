/*
 * Checks RC4Cipher's helpers: digest and hex output, the stream cipher against a fixed vector over
 * a whole array and over a sub-range, the shape of encryptHex's result, and where drawCentered
 * paints for each alignment code.
 */
package galvira;

import static org.junit.Assert.*;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class RC4CipherTest {
	private static final String VECTOR="BBF316E8D940AF0AD3";

	@Test
	public void digestsAndHex() throws Exception {
		// The expected value is the SHA-256 digest of "abc" in lowercase hex.
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				RC4Cipher.hexDigest("abc".getBytes(StandardCharsets.US_ASCII)));
		// A 2-byte buffer is passed, and the expected "0aff" covers just the first two input
		// bytes, 10 and -1.
		assertEquals("0aff", RC4Cipher.readHex(new byte[2], new DataInputStream(new ByteArrayInputStream(new byte[]{10, -1, 7}))));
	}

	@Test
	public void rc4MatchesPublishedVectorAtAnOffset() {
		final byte[] plain="Plaintext".getBytes(StandardCharsets.US_ASCII);
		new RC4Cipher("Key".getBytes(StandardCharsets.US_ASCII)).process(plain);
		assertEquals(VECTOR, hex(plain, 0));
		final byte[] padded="--Plaintext".getBytes(StandardCharsets.US_ASCII);
		// Offset 2 and length 9 must leave the two dashes untouched and give the same bytes as
		// processing the bare 9-byte text.
		new RC4Cipher("Key".getBytes(StandardCharsets.US_ASCII)).xorRange(padded, 2, 9);
		assertEquals("--", new String(padded, 0, 2, StandardCharsets.US_ASCII));
		assertEquals(VECTOR, hex(padded, 2));
	}

	@Test
	public void encryptHexGivesHexOfThePaddedKeyAndASuffix() {
		final String a=RC4Cipher.encryptHex("data".getBytes(StandardCharsets.US_ASCII), "key");
		final String b=RC4Cipher.encryptHex("other".getBytes(StandardCharsets.US_ASCII), "key");
		// The first 32 uppercase hex digits change with the data, while the rest stays equal for
		// the same key.
		assertTrue(a, a.matches("[0-9A-F]{32}.+"));
		assertNotEquals(a.substring(0, 32), b.substring(0, 32));
		assertEquals(a.substring(32), b.substring(32));
	}

	@Test
	public void drawCenteredHonoursAlignment() {
		// ha 1 must end the text at or left of x 100 and ha 2 start it at or right of it; va -1
		// keeps it at or below y 50 and va 1 wholly above.
		assertTrue(bounds(1, 0)[1]<=100);
		assertTrue(bounds(2, 0)[0]>=100);
		final int[] centered=bounds(0, 0);
		assertTrue(centered[0]<100 && centered[1]>100);
		assertTrue(bounds(0, -1)[2]>=50);
		assertTrue(bounds(0, 1)[3]<50);
	}

	/** @return min x, max x, min y, max y of what drawCentered painted at (100, 50) */
	private static int[] bounds(final int ha, final int va) {
		final BufferedImage img=new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g=img.createGraphics();
		RC4Cipher.drawCentered(g, "WWWW", 100, 50, ha, va);
		g.dispose();
		// The image starts all zero, so any nonzero pixel is painted text; the bounds start at
		// impossible extremes, and the check below fails if nothing was drawn.
		final int[] b={200, -1, 100, -1};
		for(int y=0;y<100;y++){
			for(int x=0;x<200;x++){
				if((img.getRGB(x, y)&0xffffff)!=0){
					b[0]=Math.min(b[0], x);
					b[1]=Math.max(b[1], x);
					b[2]=Math.min(b[2], y);
					b[3]=Math.max(b[3], y);
				}
			}
		}
		assertTrue(b[1]>=0);
		return b;
	}

	private static String hex(final byte[] data, final int offset) {
		final StringBuilder sb=new StringBuilder();
		for(int i=offset;i<data.length;i++) sb.append(String.format("%02X", data[i]));
		return sb.toString();
	}
}
