/*
 * Encrypts and decrypts streams, files and strings with DES in CBC mode and PKCS5 padding, keyed
 * by a passphrase and an 8-character IV. The constructor sets up one encrypt cipher and one
 * decrypt cipher, and every synchronized method shares them, so calls run one at a time. Finishing
 * a message leaves each cipher ready for the next one; that happens on doFinal, or when a cipher
 * stream is closed or reaches its end. The file methods only open and close files around the
 * stream methods.
 */
package ch.miretec.ilp.base.text;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.exceptions.UncheckedException;

public class DesEncrypter {
  private static Logger logger = Logger.getLogger("DESEncrypter");

  private Cipher encryptCipher;
  private Cipher decryptCipher;
  private SecretKey key;
  private AlgorithmParameterSpec paramSpec;

  /**
   * Falls back to a fixed built-in IV, and data must be decrypted with the same IV.
   */
  public DesEncrypter(String passphrase) throws Exception {
    this(passphrase, "9eod8alc");
  }

  /**
   * CBC mode needs an 8-byte IV; the check counts characters, while the bytes come from the
   * default charset.
   */
  public DesEncrypter(String passphrase, String ivString) throws Exception {
    if (ivString.length() != 8)
      throw new IllegalArgumentException("Length of ivString must be exactly 8 chars");
    byte[] iv_ = ivString.getBytes();
    paramSpec = new IvParameterSpec(iv_);

    encryptCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
    decryptCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
    key = deriveKey(passphrase);
    encryptCipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
    decryptCipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
  }

  /**
   * DESKeySpec uses the first 8 bytes of the passphrase and throws when there are fewer; that
   * error is logged and null is returned.
   */
  protected SecretKey deriveKey(String pass) {
    SecretKey key = null;
    try {
      DESKeySpec keySpec = new DESKeySpec(pass.getBytes());
      key = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
    } catch (Exception e) {
      logger.error("Could not generate key: " + e.getMessage());
    }
    return key;
  }

  public synchronized void encryptStream(InputStream in, OutputStream out) throws Exception {
    // The close at the end writes the final padded block and also closes the caller's stream.
    out = new CipherOutputStream(out, encryptCipher);
    // Read in the cleartext bytes and write to out to encrypt
    int numRead = 0;
    final int bufferLen = 1024;
    byte[] buf = new byte[bufferLen];
    while ((numRead = in.read(buf)) >= 0) {
      out.write(buf, 0, numRead);
    }
    out.close();
  }

  public synchronized void encryptFile(File inFile, File outFile) throws Exception {
    FileOutputStream out = null;
    FileInputStream in = null;
    try {
      in = new FileInputStream(inFile);
      out = new FileOutputStream(outFile);
      encryptStream(in, out);
    } finally {
      if (in != null) in.close();
      if (out != null) out.close();
    }
  }

  /**
   * Reading through the wrapper decrypts with the shared cipher. Only out is closed here; in stays
   * open for the caller.
   */
  public synchronized void decryptStream(InputStream in, OutputStream out) throws Exception {
    in = new CipherInputStream(in, decryptCipher);
    // Read in the decrypted bytes and write the cleartext to out
    int numRead = 0;
    final int bufferLen = 1024;
    byte[] buf = new byte[bufferLen];
    while ((numRead = in.read(buf)) >= 0) {
      out.write(buf, 0, numRead);
    }
    out.close();
  }

  public synchronized void decryptFile(File inFile, File outFile) throws Exception {
    FileOutputStream out = null;
    FileInputStream in = null;
    try {
      in = new FileInputStream(inFile);
      out = new FileOutputStream(outFile);
      decryptStream(in, out);
    } finally {
      if (in != null) in.close();
      if (out != null) out.close();
    }
  }

  public synchronized void encryptFileInPlace(File inFile) throws Exception {
    File tmpFile = File.createTempFile(ProgramInfo.randomUuid(), ".tmp");
    FileOutputStream out = null;
    FileInputStream in = null;
    try {
      in = new FileInputStream(inFile);
      out = new FileOutputStream(tmpFile);
      encryptStream(in, out);
      // Deleted first because FileUtils.moveFile rejects an existing destination.
      inFile.delete();
      FileUtils.moveFile(tmpFile, inFile);
    } finally {
      if (in != null) in.close();
      if (out != null) out.close();
      // The temp file is only left over when a step before the move failed.
      if (tmpFile.exists()) tmpFile.delete();
    }
  }

  /**
   * Encrypts the UTF-8 bytes in one doFinal call and lets the resource helper encode them as text.
   * Any failure becomes an UncheckedException.
   */
  public synchronized String encryptString(String str) {
    try {
      // Encode the string into bytes using utf-8
      byte[] utf8 = str.getBytes("UTF-8");

      // Encrypt
      return AppContext.getInstance().getResourceHelper().encodeBytes(encryptCipher.doFinal(utf8));
    } catch (Exception e) {
      throw new UncheckedException("Could not encode: " + e.getMessage());
    }
  }

  /**
   * Inverse of encryptString; a failure while decoding or decrypting ends in an
   * UncheckedException.
   */
  public synchronized String decryptString(String cipherStr){
    try {
      // Decode the string to get bytes
      byte[] dec = AppContext.getInstance().getResourceHelper().readBytes(cipherStr);
      byte[] utf8 = decryptCipher.doFinal(dec);
      // Decode using utf-8
      return new String(utf8, "UTF-8");
    } catch (Exception e) {
      throw new UncheckedException("Could not encode: " + e.getMessage());
    }
  }

  /**
   * Like decryptString, but for ciphertext that is already in bytes.
   */
  public synchronized String decryptBytesToString(byte[] encodedBytes) {
    try {
      byte[] utf8 = decryptCipher.doFinal(encodedBytes);
      return new String(utf8, "UTF-8");
    } catch (Exception e) {
      throw new UncheckedException("Could not encode: " + e.getMessage());
    }
  }

  /**
   * Each stream gets its own new cipher, which keeps its state apart from the shared ciphers, so
   * no lock is needed. Closing the returned stream writes the last block.
   */
  public OutputStream newEncryptingStream(OutputStream outputStream) {
    return new CipherOutputStream(outputStream, newCipher(Cipher.ENCRYPT_MODE));
  }

  private Cipher newCipher(int mode) {
    try {
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      cipher.init(mode, key, paramSpec);
      return cipher;
    } catch (Exception e) {
      throw new UncheckedException("Could not create cipher: " + e.getMessage());
    }
  }

  public InputStream newDecryptingStream(InputStream inputStream) {
    return new CipherInputStream(inputStream, newCipher(Cipher.DECRYPT_MODE));
  }
}
