/*
 * Wraps the standard Java crypto providers to give the program AES-CBC block encryption, RSA key
 * generation, signing, verification and encryption, message digests and HMACs, all as static
 * methods with no shared state. RSA keys travel as RSAKey objects holding unsigned big-endian byte
 * arrays, and addPositive and removePositive convert between that form and BigInteger's
 * two's-complement form whenever a key is built or read. Most methods catch failures and return 0,
 * null, an empty array or false instead of throwing, so callers must check for these results. The
 * MD5+SHA-1 signing pair does its RSA arithmetic and block framing by hand rather than through
 * Signature.
 */
package fm.icelink;

import fm.BitAssistant;
import fm.Encoding;
import fm.Log;
import fm.NetworkBuffer;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto
{

    /**
     * Builds a new SecureRandom on every call and fills a fresh array of exactly length bytes; a
     * length of 0 gives an empty array, and a negative length makes the allocation throw.
     */
    public static byte[] secureRandom(int length)
    {
        SecureRandom secureRandom = new SecureRandom();
        byte[] randomBytes = new byte[length];

        secureRandom.nextBytes(randomBytes);

        return randomBytes;
    }

    /**
     * Returns the number of ciphertext bytes written into outputBuffer at outputOffset, or 0 if
     * the cipher failed.
     */
    public static Integer encryptAes128Cbc(byte[] key, byte[] iv, byte[] inputBuffer, int inputOffset, byte[] outputBuffer, int outputOffset, int dataLength)
            throws Exception
    {
        return  encryptAesCbc(128, key,  iv, inputBuffer, inputOffset, outputBuffer, outputOffset, dataLength);
    }

    /**
     * Same contract as encryptAes128Cbc; the 256 passed on only clears the size check, so the key
     * array itself must hold 32 bytes to get AES-256.
     */
    public static Integer encryptAes256Cbc(byte[] key, byte[] iv, byte[] inputBuffer, int inputOffset, byte[] outputBuffer, int outputOffset, int dataLength)
            throws Exception
    {
        return  encryptAesCbc(256, key,  iv, inputBuffer, inputOffset, outputBuffer, outputOffset, dataLength);
    }

    private static Integer encryptAesCbc(int keySize, byte[] key, byte[] iv, byte[] inputBuffer, int inputOffset, byte[] outputBuffer, int outputOffset, int dataLength)
            throws Exception
    {
        // Both checks sit outside the try block, so a bad size or length reaches the caller as a
        // thrown Exception, while a failure inside the cipher is logged and becomes a return of 0.
        if (keySize != 128 && keySize != 192 && keySize != 256)
        {
            throw new Exception("Invalid key size.");
        }
        // Unpadded CBC accepts only whole 16-byte AES blocks; for example 48 bytes pass as three
        // blocks, while 50 bytes are rejected here rather than by the cipher.
        if ((dataLength % 16) != 0)
        {
            throw new Exception("Data length must be a multiple of 16.");
        }

        int result;
        try
        {
            // The AES variant follows key.length as the provider reads it (16, 24 or 32 bytes),
            // not keySize, which is only checked against the allowed set above.
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

            // CBC needs a 16-byte IV; any other length makes init throw, which ends in the catch
            // and a result of 0.
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            // doFinal writes dataLength bytes into outputBuffer starting at outputOffset, so the
            // buffer must have that much room past the offset.
            result = cipher.doFinal(inputBuffer, inputOffset, dataLength, outputBuffer, outputOffset);
        }
        catch (Exception ex)
        {
            Log.error("Could not encrypt data with AES.", ex);

            // A valid call with dataLength 0 also returns 0, so the result alone cannot tell that
            // case apart from a failure.
            result = 0;
        }

        return result;
    }

    /**
     * Mirror of encryptAes128Cbc: returns the plaintext bytes written, or 0 on failure.
     */
    public static int decryptAes128Cbc(byte[] key, byte[] iv, byte[] inputBuffer, int inputOffset, byte[] outputBuffer, int outputOffset, int dataLength)
            throws Exception
    {
        return  decryptAesCbc(128, key,  iv, inputBuffer, inputOffset, outputBuffer, outputOffset, dataLength);
    }

    public static int decryptAes256Cbc(byte[] key, byte[] iv, byte[] inputBuffer, int inputOffset, byte[] outputBuffer, int outputOffset, int dataLength)
            throws Exception
    {
        return  decryptAesCbc(256, key,  iv, inputBuffer, inputOffset, outputBuffer, outputOffset, dataLength);
    }

    /**
     * Same checks and error handling as encryptAesCbc; with no padding to strip, a successful call
     * always writes exactly dataLength bytes.
     */
    private static int decryptAesCbc(int keySize, byte[] key, byte[] iv, byte[] inputBuffer, int inputOffset, byte[] outputBuffer, int outputOffset, int dataLength)
            throws Exception
    {
        if (keySize != 128 && keySize != 192 && keySize != 256)
        {
            throw new Exception("Invalid key size.");
        }
        if ((dataLength % 16) != 0)
        {
            throw new Exception("Data length must be a multiple of 16.");
        }

        int result;
        try
        {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

            result = cipher.doFinal(inputBuffer, inputOffset, dataLength, outputBuffer, outputOffset);
        }
        catch (Exception ex)
        {
            Log.error("Could not decrypt data with AES.", ex);

            result = 0;
        }

        return result;
    }

    /**
     * Returns null instead of throwing when generation fails, so callers must null-check the
     * result.
     */
    public static RSAKey createRsaKey()
    {
        RSAKey result = null;

        try
        {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            // With a 2048-bit modulus, the stored modulus is 256 bytes and each prime 128 bytes
            // once sign bytes are removed.
            keyGen.initialize(2048);
            KeyPair keypair = keyGen.genKeyPair();
            PrivateKey privateKey = keypair.getPrivate();
            PublicKey publicKey = keypair.getPublic();

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            // Going through KeyFactory exposes the raw numbers, including the CRT values that
            // getPrivateKey needs to rebuild the private key.
            RSAPublicKeySpec publicSpec = keyFactory.getKeySpec(publicKey, RSAPublicKeySpec.class);
            RSAPrivateCrtKeySpec privateSpec = keyFactory.getKeySpec(privateKey, RSAPrivateCrtKeySpec.class);

            result = new RSAKey();
            // toByteArray adds a leading 0x00 when the top bit is set; the 2048-bit modulus comes
            // out as 257 bytes and removePositive trims it to 256, while an exponent of 65537
            // comes out as 01 00 01 and is kept as is.
            result.setModulus(removePositive(publicSpec.getModulus().toByteArray()));
            result.setPublicExponent(removePositive(publicSpec.getPublicExponent().toByteArray()));
            result.setPrivateExponent(removePositive(privateSpec.getPrivateExponent().toByteArray()));
            result.setPrime1(removePositive(privateSpec.getPrimeP().toByteArray()));
            result.setPrime2(removePositive(privateSpec.getPrimeQ().toByteArray()));
            result.setExponent1(removePositive(privateSpec.getPrimeExponentP().toByteArray()));
            result.setExponent2(removePositive(privateSpec.getPrimeExponentQ().toByteArray()));
            result.setCoefficient(removePositive(privateSpec.getCrtCoefficient().toByteArray()));
        }
        catch (Exception ex)
        {
            Log.error("Could not generate RSA key.", ex);

            result = null;
        }

        return result;
    }

    /**
     * Rebuilds a CRT private key from the eight stored arrays; each passes through addPositive
     * because the BigInteger byte constructor reads two's complement and would turn a value with
     * its top bit set into a negative number.
     */
    private static PrivateKey getPrivateKey(RSAKey key)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        RSAPrivateCrtKeySpec keySpec = new RSAPrivateCrtKeySpec(
                new BigInteger(addPositive(key.getModulus())),
                new BigInteger(addPositive(key.getPublicExponent())),
                new BigInteger(addPositive(key.getPrivateExponent())),
                new BigInteger(addPositive(key.getPrime1())),
                new BigInteger(addPositive(key.getPrime2())),
                new BigInteger(addPositive(key.getExponent1())),
                new BigInteger(addPositive(key.getExponent2())),
                new BigInteger(addPositive(key.getCoefficient())));

        KeyFactory factory = KeyFactory.getInstance("RSA");

        return factory.generatePrivate(keySpec);
    }

    /**
     * Needs only the modulus and public exponent, with the same sign handling as getPrivateKey.
     */
    private static PublicKey getPublicKey(RSAKey key)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(
                new BigInteger(addPositive(key.getModulus())),
                new BigInteger(addPositive(key.getPublicExponent())));

        KeyFactory factory = KeyFactory.getInstance("RSA");

        return factory.generatePublic(keySpec);
    }

    /**
     * Builds a length-byte block laid out as 00 01, a run of FF, 00, then the hash; with length
     * 256 and a 36-byte hash, bytes 2 to 218 are FF, byte 219 is the 00 separator and bytes 220 to
     * 255 hold the hash. The layout needs length of at least hash.length + 3.
     */
    private static byte[] padHash(byte[] hash, int length) {
        int byteCount = hash.length;
        byte[] result = new byte[length];

        NetworkBuffer.writeData8(0x00, result, 0);
        NetworkBuffer.writeData8(0x01, result, 1);

        for (int index = 2; index < result.length - byteCount - 1; index++) {
            NetworkBuffer.writeData8(0xff, result, index);
        }

        NetworkBuffer.writeData8(0x00, result, result.length - byteCount - 1);
        BitAssistant.copy(hash, 0, result, result.length - byteCount, byteCount);

        return result;
    }

    /**
     * Checks only the 00 01 FF..FF 00 framing of a block recovered by verifyRsaMd5Sha1; byteCount
     * is the hash length, and the hash bytes themselves are compared by the caller first.
     */
    private static boolean verifyPaddedHash(byte[] hash, int byteCount, int modulusLength) {
        boolean isValid = false;

        int startIndex;
        // The recovered number usually loses its leading 00 in BigInteger form, so a 256-byte
        // modulus yields a 255-byte block starting with 01; a full 256-byte block passes only if
        // its first byte really is 00.
        if (hash.length == modulusLength)
        {
            if ((NetworkBuffer.readData8(hash, 0) & 0xff) != 0x00)
            {
                return isValid;
            }

            startIndex = 1;
        }
        else if (hash.length == (modulusLength - 1))
        {
            startIndex = 0;
        }
        else
        {
            return isValid;
        }

        // startIndex++ steps past the 01 marker so the FF scan starts right after it; the scan
        // stops before the separator slot, which must be 00.
        if ((NetworkBuffer.readData8(hash, startIndex++) & 0xff) == 0x01)
        {
            for (int index = startIndex; index < hash.length - byteCount - 1; index++)
            {
                if ((NetworkBuffer.readData8(hash, index) & 0xff) != 0xff)
                {
                    return isValid;
                }
            }

            if ((NetworkBuffer.readData8(hash, hash.length - byteCount - 1) & 0xff) == 0x00)
            {
                isValid = true;
            }
        }

        return isValid;
    }

    /**
     * Prefixes 0x00 when the top bit is set so BigInteger reads the bytes as positive, e.g. FF 10
     * becomes 00 FF 10. An empty array becomes the single byte 00, which is zero, because the
     * BigInteger byte constructor rejects an empty array; otherwise the input array itself is
     * returned.
     */
    private static byte[] addPositive(byte[] number)
    {
        byte[] result;

        if (number.length <= 0 || (number[0] & 0x80) != 0)
        {
            result = new byte[number.length + 1];
            result[0] = 0x00;
            BitAssistant.copy(number, 0, result, 1, number.length);
        }
        else
        {
            result = number;
        }

        return result;
    }

    /**
     * Drops the first byte only when it is 0x00 and the length is odd, as with the 257-byte
     * toByteArray form of a 256-byte modulus; otherwise the input array itself is returned.
     */
    private static byte[] removePositive(byte[] number)
    {
        byte[] result;

        if (number.length % 2 == 1 && number[0] == 0x00)
        {
            result = BitAssistant.subArray(number, 1);
        }
        else
        {
            result = number;
        }

        return result;
    }

    /**
     * Signs data as given, with no hashing of its own: padHash frames it into a modulus-sized
     * block, which is raised to the private exponent mod the modulus. Errors here are not caught,
     * unlike in the other RSA methods.
     */
    public static byte[] signRsaMd5Sha1(byte[] data, RSAKey rsaKey) {
        byte[] result;

        byte[] paddedData = padHash(data, rsaKey.getModulus().length);

        byte[] signatureBytes = removePositive(new BigInteger(addPositive(paddedData)).modPow(
                new BigInteger(addPositive(rsaKey.getPrivateExponent())),
                new BigInteger(addPositive(rsaKey.getModulus()))).toByteArray());

        // modPow drops leading zero bytes, so the signature is left-padded with zeros to the
        // modulus length; a 254-byte result under a 256-byte modulus gains two leading 00 bytes.
        int modulusLength = rsaKey.getModulus().length;
        if (signatureBytes.length < modulusLength)
        {
            result = new byte[modulusLength];
            BitAssistant.copy(signatureBytes, 0, result, modulusLength - signatureBytes.length, signatureBytes.length);
        }
        else
        {
            result = signatureBytes;
        }

        return result;
    }

    /**
     * Undoes signRsaMd5Sha1 by raising signature to the public exponent, then requires the last
     * data.length bytes of the result to equal data before the padding in front of them is
     * checked.
     */
    public static boolean verifyRsaMd5Sha1(byte[] data, byte[] signature, RSAKey rsaKey) {
        boolean isValid = false;

        byte[] decryptedSignature = removePositive(new BigInteger(addPositive(signature)).modPow(
                new BigInteger(addPositive(rsaKey.getPublicExponent())),
                new BigInteger(addPositive(rsaKey.getModulus()))).toByteArray());

        if (BitAssistant.sequencesAreEqual(data, 0, decryptedSignature, decryptedSignature.length - data.length, data.length))
        {
            isValid = verifyPaddedHash(decryptedSignature, data.length, rsaKey.getModulus().length);
        }

        return isValid;
    }

    /**
     * Signature hashes data itself with SHA-1 and applies PKCS#1 v1.5 encoding, so callers pass
     * the message, not a digest. Any failure, including a key that cannot be rebuilt, yields an
     * empty array with nothing logged.
     */
    public static byte[] signRsaSha1(byte[] data, RSAKey rsaKey) {
        byte[] result;
        try
        {
            PrivateKey privateKey = getPrivateKey(rsaKey);

            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(privateKey);
            signature.update(data);

            result = signature.sign();
        }
        catch (Exception ex)
        {
            result = new byte[0];
        }

        return result;
    }

    /**
     * Any exception, such as from a malformed key or signature, is swallowed and reported as
     * false, the same as a mismatch.
     */
    public static boolean verifyRsaSha1(byte[] data, byte[] signature, RSAKey rsaKey) {
        boolean isValid = false;
        try
        {
            PublicKey publicKey = getPublicKey(rsaKey);

            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(data);

            isValid = sig.verify(signature);
        }
        catch (Exception ex)
        {
        }

        return isValid;
    }

    /**
     * Same contract as signRsaSha1, with SHA-256 as the digest.
     */
    public static byte[] signRsaSha256(byte[] data, RSAKey rsaKey) {
        byte[] result;
        try
        {
            PrivateKey privateKey = getPrivateKey(rsaKey);

            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(data);

            result = signature.sign();
        }
        catch (Exception ex)
        {
            result = new byte[0];
        }

        return result;
    }

    /**
     * Same as verifyRsaSha1 with SHA-256; exceptions become false.
     */
    public static boolean verifyRsaSha256(byte[] data, byte[] signature, RSAKey rsaKey) {
        boolean isValid = false;
        try
        {
            PublicKey publicKey = getPublicKey(rsaKey);

            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update(data);

            isValid = sig.verify(signature);
        }
        catch (Exception ex)
        {
        }

        return isValid;
    }

    /**
     * PKCS#1 v1.5 padding limits data to the modulus length minus 11 bytes, 245 bytes for a
     * 2048-bit key; longer input makes doFinal throw and the result is an empty array.
     */
    public static byte[] encryptRsa(byte[] data, RSAKey rsaKey) {
        byte[] result;
        try
        {
            PublicKey publicKey = getPublicKey(rsaKey);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            result = cipher.doFinal(data);
        }
        catch (Exception ex)
        {
            result = new byte[0];
        }

        return result;
    }

    /**
     * A wrong key or damaged padding makes doFinal throw, which gives an empty array rather than
     * an exception.
     */
    public static byte[] decryptRsa(byte[] data, RSAKey rsaKey) {
        byte[] result;

        try
        {
            PrivateKey privateKey = getPrivateKey(rsaKey);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            result = cipher.doFinal(data);
        }
        catch (Exception ex)
        {
            result = new byte[0];
        }

        return result;
    }

    /**
     * Hashes the bytes that Encoding.getUTF8() produces for text.
     */
    public static byte[] getMd5Hash(String text)
    {
        return getMd5Hash(Encoding.getUTF8().getBytes(text));
    }

    /**
     * Returns the 16-byte MD5 digest, or an empty array if the digest cannot be created.
     */
    public static byte[] getMd5Hash(byte[] bytes)
    {
        byte[] result;
        try
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            result = md5.digest(bytes);
        }
        catch (Exception ex)
        {
            result = new byte[0];
        }

        return result;
    }

    public static byte[] getSha1Hash(String text)
    {
        return getSha1Hash(Encoding.getUTF8().getBytes(text));
    }

    public static byte[] getSha1Hash(byte[] bytes)
    {
        byte[] result;
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-1");

            result = md.digest(bytes);
        }
        catch (Exception ex)
        {
            result = new byte[0];
        }

        return result;
    }

    public static byte[] getMd5Sha1Hash(String text)
    {
        return getMd5Sha1Hash(Encoding.getUTF8().getBytes(text));
    }

    /**
     * Joins the 16-byte MD5 digest and the 20-byte SHA-1 digest into 36 bytes, MD5 first, a form
     * that signRsaMd5Sha1 can sign directly since it does no hashing of its own.
     */
    public static byte[] getMd5Sha1Hash(byte[] bytes)
    {
        byte[] md5Bytes = getMd5Hash(bytes);
        byte[] sha1Bytes = getSha1Hash(bytes);

        byte[] md5Sha1Bytes = new byte[36];
        BitAssistant.copy(md5Bytes, 0, md5Sha1Bytes, 0, 16);
        BitAssistant.copy(sha1Bytes, 0, md5Sha1Bytes, 16, 20);

        return md5Sha1Bytes;
    }

    public static byte[] getSha256Hash(String text)
    {
        return getSha256Hash(Encoding.getUTF8().getBytes(text));
    }

    /**
     * Returns the 32-byte SHA-256 digest, or an empty array on failure.
     */
    public static byte[] getSha256Hash(byte[] bytes)
    {
        byte[] result;
        try
        {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");

            result = sha256.digest(bytes);
        }
        catch (Exception ex)
        {
            result = new byte[0];
        }

        return result;
    }

    /**
     * Returns the 16-byte HMAC-MD5 tag, or an empty array on failure; an empty key also lands
     * there because SecretKeySpec rejects it.
     */
    public static byte[] getHmacMd5(byte[] key, byte[] bytes)
    {
        byte[] result;
        try
        {
            Mac md5 = Mac.getInstance("HmacMD5");

            md5.init(new SecretKeySpec(key, "HmacMD5"));

            result = md5.doFinal(bytes);
        }
        catch (Exception ex)
        {
            result = new byte[0];
        }

        return result;
    }

    /**
     * Returns the 20-byte HMAC-SHA1 tag; any failure, including an empty key, gives an empty
     * array.
     */
    public static byte[] getHmacSha1(byte[] key, byte[] bytes)
    {
        byte[] result;
        try
        {
            Mac sha1 = Mac.getInstance("HmacSHA1");

            sha1.init(new SecretKeySpec(key, "HmacSHA1"));

            result = sha1.doFinal(bytes);
        }
        catch (Exception ex)
        {
            result = new byte[0];
        }

        return result;
    }

}
