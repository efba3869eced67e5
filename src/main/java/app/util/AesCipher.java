/*
 * Wraps the standard Java AES cipher for three operations on raw byte arrays: a whole-buffer
 * encrypt, plus CFB decrypt and encrypt with a caller-supplied IV. Each call builds a fresh key
 * spec and Cipher, so no state is shared between calls. Any failure, such as a bad key length, a
 * wrong IV size or a provider error, is logged and returned as null instead of thrown.
 */
package app.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher implements CipherOps {
  
  private static final Logger log = LogManager.getLogger(AesCipher.class.getName());
  
  @Override
  public byte[] encrypt(final byte[] key, final byte[] data) {
    byte[] res = null;
    try {
      // Create a Key spec from the raw bytes.
      // AES only allows keys of 128, 192 or 256 bits
      SecretKeySpec skeySpec = new SecretKeySpec(key, 0, key.length, "AES");
      // Instantiate the cipher
      Cipher cipher = Cipher.getInstance("AES");
      // Encrypt the block
      cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
      
      byte[] enc = cipher.doFinal(data);
      // Only the first data.length bytes of the ciphertext are returned, so any bytes the cipher
      // produces beyond the input length are dropped.
      res = new byte[data.length];
      System.arraycopy(enc, 0, res, 0, data.length);
    }
    catch (Exception e) {
      log.error("aesBlockEncrypt", "", e);
      res = null;
    }
    return res;
  }

  @Override
  public byte[] decrypt(final byte[] key, final byte[] iv, final byte[] data) {
    byte[] res = null;
    try {
      // Create a Key spec from the raw bytes.
      // AES only allows keys of 128, 192 or 256 bits
      SecretKeySpec skeySpec = new SecretKeySpec(key, 0, key.length, "AES");
      // Instantiate the cipher
      Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
      // Decrypt the data
      cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv, 0, iv.length));
      
      // With NoPadding in CFB mode the output is as long as the input, so a buffer of data.length
      // holds the whole result.
      res = new byte[data.length];
      cipher.doFinal(data, 0, data.length, res, 0);
    }
    catch (Exception e) {
      log.error("aesDecryptCfb128", "", e);
      res = null;
    }
    return res;
  }

  @Override
  public byte[] encryptCfb(final byte[] key, final byte[] iv, final byte[] data) {
    byte[] res = null;
    try {
      // Create a Key spec from the raw bytes.
      // AES only allows keys of 128, 192 or 256 bits
      SecretKeySpec skeySpec = new SecretKeySpec(key, 0, key.length, "AES");
      // Instantiate the cipher
      Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
      // Encrypt the data
      cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv, 0, iv.length));
      
      res = new byte[data.length];
      cipher.doFinal(data, 0, data.length, res, 0);
    }
    catch (Exception e) {
      log.error("aesEncryptCfb128", "", e);
      res = null;
    }
    return res;
  }
  
}
