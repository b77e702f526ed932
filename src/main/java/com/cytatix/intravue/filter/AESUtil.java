package com.cytatix.intravue.filter;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/*
**The encryption that the filter and its browser clients share:
**a PBKDF2WithHmacSHA1 key over the passphrase and salt, AES/CBC/PKCS5Padding with the IV, cipher text as Base64
*/
public class AESUtil {

	// salt (hex), IV (hex) and passphrase that the clients hold too
	public static final String SALT = "3f9a1c7e5b2d48e6a0c4f1b7d9e25a63";
	public static final String IV = "8e41d2b7c69f03a5e7b1d4c8f2a6093e";
	public static final String PASSPHRASE = "Security filter shared passphrase";

	private final SecretKeySpec key;
	private final IvParameterSpec iv;

	public AESUtil(int keySize, int iterationCount, String salt, String iv, String passphrase)
	{
		try
		{
			PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), Hex.decodeHex(salt), iterationCount, keySize);
			byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
			this.key = new SecretKeySpec(keyBytes, "AES");
			this.iv = new IvParameterSpec(Hex.decodeHex(iv));
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public String encrypt(String plainText)
	{
		return Base64.encodeBase64String(run(Cipher.ENCRYPT_MODE, plainText.getBytes(StandardCharsets.UTF_8)));
	}

	public String decrypt(String cipherText)
	{
		return new String(run(Cipher.DECRYPT_MODE, Base64.decodeBase64(cipherText)), StandardCharsets.UTF_8);
	}

	private byte[] run(int mode, byte[] input)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, key, iv);
			return cipher.doFinal(input);
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
