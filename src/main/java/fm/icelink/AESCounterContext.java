/*
 * Produces an AES counter-mode keystream. The constructor keys a raw AES block cipher, and each
 * call to generateAESKeystream encrypts the caller's 16-byte counter block into successive 16-byte
 * slices of the output. The counter is advanced in place after every block, so the caller's iv
 * carries on from where the last call stopped.
 */
package fm.icelink;

import fm.Binary;
import fm.BitAssistant;

public class AESCounterContext
{
	private javax.crypto.Cipher cipher = null;

	public AESCounterContext(byte[] key) throws java.security.InvalidKeyException, java.security.NoSuchAlgorithmException, javax.crypto.NoSuchPaddingException {
		// ECB without padding encrypts each 16-byte input on its own, which is the bare block
		// function counter mode needs.
		this.cipher = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
		this.cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"));
	}

	public void clear() {

	}

	/**
	 * data needs room for length rounded up to whole 16-byte blocks; otherwise update throws and
	 * false is returned, with earlier blocks already written.
	 */
	public boolean generateAESKeystream(byte[] data, int length, byte[] iv) {
		for (int offset = 0; offset < length; offset += 16) {
			try {

				cipher.update(iv, 0, 16, data, offset);
				incrementCounter(iv);

			} catch (Exception ex) {
				return false;
			}
		}

		return true;
	}

	private static void incrementCounter(byte[] iv) {
		// Only bytes 14 and 15 of iv hold the counter; the first 14 bytes stay fixed.
		int val = BitAssistant.toIntegerFromShortNetwork(iv, 14);
		val++;
		Binary.toBytes16(val, false, iv, 14);
	}

}
