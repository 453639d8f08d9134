/*
 * FileEncryption encrypts and decrypts whole files in memory with the class's AES key in CBC mode
 * with PKCS5 padding. Each encryption draws a fresh random IV and writes it after the header, and
 * decryption reads both back before the cipher text. The header at the start is the only mark of
 * an encrypted file.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.sytavik.wbpalmstar.plugin.uexemm.LogUtils;

/**
 * AES encryption of a file's content. An encrypted file is the header, the 16-byte IV, then the
 * cipher text.
 */
public class FileEncryption {
	private static final byte[] HEADER = "uexEMM-encrypted".getBytes(StandardCharsets.US_ASCII);
	private static final SecretKeySpec KEY = new SecretKeySpec(
			"uexEMM.file.key!".getBytes(StandardCharsets.US_ASCII), "AES");
	private static final int IV_LENGTH = 16;

	/** Encrypts the file in place; false when it can't. */
	public static boolean encryptFile(File file) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			// The header is not checked here, so encrypting an encrypted file wraps it a second
			// time and then needs two decrypts.
			byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(Files.readAllBytes(file.toPath()));
			// copyOf pads with zeros to the full length, and the IV and cipher text then fill the
			// rest. For example, a 20-byte file gives 32 bytes of cipher text, since padding
			// rounds up to the next 16, so 16 + 16 + 32 = 64 bytes in all.
			byte[] out = Arrays.copyOf(HEADER, HEADER.length + IV_LENGTH + cipherText.length);
			System.arraycopy(iv, 0, out, HEADER.length, IV_LENGTH);
			System.arraycopy(cipherText, 0, out, HEADER.length + IV_LENGTH, cipherText.length);
			Files.write(file.toPath(), out);
			return true;
		} catch (Exception e) {
			LogUtils.oe("encryptFile", e);
			return false;
		}
	}

	/** Decrypts the file in place; false when it can't or the file is not encrypted. */
	public static boolean decryptFile(File file) {
		return decryptFileInCoverly(file, file);
	}

	/** Writes the plain content of src to dst; false when it can't or src is not encrypted. */
	public static boolean decryptFileInCoverly(File src, File dst) {
		try {
			byte[] data = Files.readAllBytes(src.toPath());
			int start = HEADER.length + IV_LENGTH;
			// Data shorter than header plus IV, including an empty file, or with a different start
			// counts as not encrypted, and nothing is written.
			if (data.length < start || !Arrays.equals(Arrays.copyOf(data, HEADER.length), HEADER)) {
				LogUtils.o("decrypt: " + src + " is not encrypted");
				return false;
			}
			byte[] iv = Arrays.copyOfRange(data, HEADER.length, start);
			// doFinal runs before dst is opened, so damaged data throws and leaves dst as it was.
			Files.write(dst.toPath(), cipher(Cipher.DECRYPT_MODE, iv).doFinal(data, start, data.length - start));
			return true;
		} catch (Exception e) {
			LogUtils.oe("decryptFile", e);
			return false;
		}
	}

	private static Cipher cipher(int mode, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, KEY, new IvParameterSpec(iv));
		return cipher;
	}
}
