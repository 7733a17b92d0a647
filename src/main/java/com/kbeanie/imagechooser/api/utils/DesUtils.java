package com.kbeanie.imagechooser.api.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Opens the encrypted reply bodies of the backend. A body is Base64 of DES/CBC/PKCS5Padding
 * ciphertext of UTF-8 text. MD5(key + timestamp) gives the DES key (bytes 0-7) and the IV (bytes
 * 8-15), so every reply is opened with its own timestamp.
 */
public class DesUtils {

	/**
	 * @throws UnsupportedEncodingException
	 *             when the body is not Base64 or does not decrypt under this key and timestamp
	 */
	public static String dxDecryptV3(String key, long timestamp, String body)
			throws UnsupportedEncodingException {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					(key + timestamp).getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE,
					SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(digest)),
					new IvParameterSpec(digest, 8, 8));
			return new String(cipher.doFinal(Base64.decode(body, Base64.DEFAULT)), "UTF-8");
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			UnsupportedEncodingException failure = new UnsupportedEncodingException(
					"body not readable: " + e.getMessage());
			failure.initCause(e);
			throw failure;
		}
	}
}
