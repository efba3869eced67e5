/*
 * Forwards block encryption and decryption to one engine shared by all callers. setEngine has to
 * run first, because both calls use the field without a null check.
 */
package app.util;

/**
 * Static access to the installed CipherOps engine (AesCipher, set by the factory). Arguments go
 * to the engine in its own order: key first, then iv, then data.
 */
public final class CipherUtil {
	private static CipherOps engine = null;

	public static void setEngine(CipherOps ops) {
		engine = ops;
	}

	public static void reset() {
		engine = null;
	}

	public static byte[] encryptBlock(byte[] key, byte[] data) {
		return engine.encrypt(key, data);
	}

	public static byte[] decryptBlock(byte[] key, byte[] iv, byte[] data) {
		return engine.decrypt(key, iv, data);
	}
}
