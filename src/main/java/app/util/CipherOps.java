package app.util;

/**
 * Byte-array cipher operations. Only encrypt takes no salt.
 */
public interface CipherOps {
	byte[] encrypt(byte[] data, byte[] key);
	byte[] decrypt(byte[] data, byte[] salt, byte[] key);
	byte[] sign(byte[] data, byte[] salt, byte[] key);
}
