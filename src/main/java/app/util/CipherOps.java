package app.util;

/**
 * Byte-array cipher operations. Only encrypt takes no iv.
 */
public interface CipherOps {
	byte[] encrypt(byte[] key, byte[] data);
	byte[] decrypt(byte[] key, byte[] iv, byte[] data);
	byte[] encryptCfb(byte[] key, byte[] iv, byte[] data);
}
