/*
 * Encrypts byte data by encrypting a stored nonce with AES in ECB mode without padding and XORing
 * the resulting block with the data, so encrypting and decrypting are the same step and
 * decryptByteArray uses the encryptor too. The key and nonce are read from SharedPreferences as
 * bracketed, comma-separated decimal lists. encryptToByteArray and encryptByteArray reload them on
 * every call, overwriting anything set through setAES128EncryptionKeys, while decryptByteArray
 * reloads only when no key is held. Errors are logged and returned as null.
 */
package eu.obritro.tribe.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

class TeltaviaEncryptionManager {

	public static final String PREFS_NAME = "teltaviaPreferences";
	private static final String ECB_KEY = "ecb_key";
	private static final String ECB_NONCE = "ecb_nonce";
	private static final String LOG = "TeltaviaEncryptionManager";
	private byte[] privateAESKey;
	private byte[] privateAESNonce;
	/**
	 * Appended to "AES/ECB/" to form the cipher transformation.
	 */
	private String sPadding = "NoPadding";
		
	/**
	 * Setter for the AES key and nonce based on strings
	 * @param key the Hex string representing the ECB 128-bit key 
	 * @param nonce the Hex string representing the ECB 128-bit nonce
	 */
	public void setAES128EncryptionKeys(String key, String nonce) {
		// Both strings are parsed two hex digits per byte by toBytes.
		privateAESNonce = toBytes(nonce);
	    privateAESKey = toBytes(key);
	}
	
	/**
	 * Setter for ECB encryption keys based on byte array
	 */
	public void setAES128EncryptionKeys(byte[] key, byte[] nonce) {
	    privateAESNonce = nonce;
	    privateAESKey = key;
	}
	
	
	/**
	 * Getter for the AES key and nonce from the preferences file
	 */
	private void getEncryptionKeys(Context context) {
    	// Expects text like "[1,2,255]": the first and last characters are dropped, the rest is
    	// split on commas and each part is parsed as a decimal int and cast to byte, so 255 and -1
    	// both give 0xFF. A space after a comma makes parseInt throw, and a missing key makes
    	// substring throw on null; the callers shown catch both.
    	SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		String stringKey = sharedPrefs.getString(ECB_KEY, null);
		String stringNonce = sharedPrefs.getString(ECB_NONCE, null);
		
		stringKey = stringKey.substring(1, stringKey.length()-1);
		stringNonce = stringNonce.substring(1, stringNonce.length()-1);
		
		String[] nonceValues = stringNonce.split(",");
		String[] keyValues = stringKey.split(",");
		
		privateAESKey = new byte[keyValues.length];
		privateAESNonce = new byte[nonceValues.length];

		for (int i=0; i < nonceValues.length; i++) {
			privateAESNonce[i] = (byte) Integer.parseInt(nonceValues[i]);
		}
		
		for (int i=0; i < keyValues.length; i++) {
			privateAESKey[i] = (byte) Integer.parseInt(keyValues[i]);
		}
	}
	
	
	public byte[] encryptToByteArray(Context context, String original) {
		
		byte[] b_orig = null;
		
		try {
			getEncryptionKeys(context);
			b_orig = toBytes(original);
			
			Cipher eCipher = getAESECBEncryptor(privateAESKey, sPadding);
			byte[] enc = encrypt(eCipher, privateAESNonce);
			byte[] encBloc = XORonByteArray(enc, b_orig);
			return encBloc;
		} catch (Exception e) {
			Log.d(LOG, e.toString());
		} 
		
		return null;
	}
	
	public byte[] encryptByteArray(Context context, byte[] original) {
		
		try {
			getEncryptionKeys(context);
			
			Cipher eCipher = getAESECBEncryptor(privateAESKey, sPadding);
			byte[] enc = encrypt(eCipher, privateAESNonce);
			// The result has the length of original; data longer than the encrypted nonce throws
			// inside XORonByteArray, which is caught and returns null.
			byte[] encBloc = XORonByteArray(enc, original);
			return encBloc;
		} catch (Exception e) {
			Log.d(LOG, e.toString());
		} 
		return null;
	}
	
	/**
	 * Leaves original unchanged when encryption returns null.
	 */
	public void encryptByteArrayInPlace(Context context, byte[] original) {
		byte[] encArray = encryptByteArray(context, original);
		if (encArray != null) {
			for (int i=0; i < original.length; i++) {
				original[i] = encArray[i];
			}
		}
	}
	
	public void decryptByteArrayInPlace(byte[] encryptedString) {
		
	}
	
	public byte[] decryptByteArray(Context context, String encryptedString) {
		byte[] aesBlock = toBytes(encryptedString);
		byte[] enc = null;
		
		try {
			if (privateAESKey == null) {
				getEncryptionKeys(context);
			}
			Cipher eCipher = getAESECBEncryptor(privateAESKey, sPadding);
			enc = encrypt(eCipher, privateAESNonce);
			byte[] encBloc = XORonByteArray(enc, aesBlock);
			return encBloc;
		} catch (Exception e) {
			Log.d(LOG, e.toString());
		} 
		
		return null;
	}
	
	/**
	 * Output length comes from array2, so array1 must be at least that long; & binds tighter than
	 * ^, so each byte is array1[i] ^ array2[i].
	 */
	private byte[] XORonByteArray(byte[] array1, byte[] array2) {
		byte[] result = new byte[array2.length];
		
		for (int i=0; i < array2.length; i++ ) {
			result[i] = (byte) (array1[i] & 0xFF ^ array2[i]);
		}
		
		return result;
	}
	
	/**
	 * Cuts into chunks of interval characters with a shorter final chunk, e.g. "abcde" with 2
	 * gives "ab", "cd", "e"; an empty string gives a zero-length array, and then result[-1]
	 * throws.
	 */
	private String[] splitStringEvery(String s, int interval) {
	    int arrayLength = (int) Math.ceil(((s.length() / (double)interval)));
	    String[] result = new String[arrayLength];

	    int j = 0;
	    int lastIndex = result.length - 1;
	    for (int i = 0; i < lastIndex; i++) {
	        result[i] = s.substring(j, j + interval);
	        j += interval;
	    } //Add the last bit
	    result[lastIndex] = s.substring(j);

	    return result;
	}
	
	private byte[] toBytes(String original) {
		
		// An odd-length string gives a final one-digit byte, e.g. "abc" gives 0xAB, 0x0C.
		String[] hexValues = splitStringEvery(original, 2);
		byte[] byteArray = new byte[hexValues.length];
		
		for (int i=0; i < hexValues.length; i++) {
			byteArray[i] = (byte) Integer.parseInt(hexValues[i], 16);
		}
		
		return byteArray;
	}
	
    public static Cipher getAESECBEncryptor(byte[] keyBacking, String padding) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(keyBacking, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/" + padding);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher;
    }

    public static Cipher getAESECBDecryptor(byte[] keyBacking, String padding) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(keyBacking, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/" + padding);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher;
    }
    
	/**
	 * Reading to the end of the stream makes the cipher finish its last block; with NoPadding a
	 * 16-byte nonce gives a 16-byte block.
	 */
	public static byte[] encrypt(Cipher cipher, byte[] dataToEncrypt) throws Exception {

		ByteArrayInputStream textIn = new ByteArrayInputStream(dataToEncrypt);
		CipherInputStream cipherIn = new CipherInputStream(textIn, cipher);

		ByteArrayOutputStream enc = new ByteArrayOutputStream();
		int b;
		while ((b = cipherIn.read()) >= 0) {
			enc.write(b);
		}
		return enc.toByteArray();
	}

	public static byte[] decrypt(Cipher cipher, byte[] encryptedData) throws Exception {

		ByteArrayOutputStream decOut = new ByteArrayOutputStream();
		CipherOutputStream cipherOut = new CipherOutputStream(decOut, cipher);
		cipherOut.write(encryptedData);
		// close() flushes the final cipher block into decOut, so it must come before toByteArray.
		cipherOut.close();

		return decOut.toByteArray();
	}
}
