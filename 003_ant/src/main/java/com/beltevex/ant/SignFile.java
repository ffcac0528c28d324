/*
 * Ant task that signs a data file with a private key read from a PEM file and writes the raw
 * signature bytes to a third file. Ant sets the three paths through the setters before calling
 * execute. It checks the inputs, removes any old signature, reads both files whole, turns the key
 * text into a PrivateKey, signs and writes the result. The two static helpers each register the
 * Bouncy Castle provider themselves, so they also work when called outside the task.
 */
package com.beltevex.ant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;

public class SignFile extends Task {
    private String dataFilePath;
    private String privateKeyFilePath;
    private String signatureFilePath;

    /**
     * Algorithm name read by signData on every call: a SHA-256 digest signed with RSA.
     */
    public static String DEFAULT_SIGNATURE_METHOD = "SHA256WithRSA";

    public void setDataFile(String dataFile) {
        dataFilePath = dataFile;
    }

    public void setPrivateKeyFile(String privateKeyFile) {
        privateKeyFilePath = privateKeyFile;
    }

    public void setSignatureFile(String signatureFile) {
        signatureFilePath = signatureFile;
    }

    /**
     * Any failure, including the BuildExceptions thrown below, is caught and rethrown as a
     * BuildException whose message starts with the task name, so the build stops.
     */
    public void execute() throws BuildException {
        try {
            // An attribute left unset gives a null path, and new File(null) throws
            // NullPointerException, which ends up in the same wrapper.
            File dataFile = new File(dataFilePath);
            File privateKeyFile = new File(privateKeyFilePath);
            File signatureFile = new File(signatureFilePath);

            if (!privateKeyFile.exists()) {
                throw new BuildException("privateKeyFile: " + privateKeyFile.getAbsolutePath() + " is missing");
            }
            if (!dataFile.exists()) {
                throw new BuildException("dataFile: " + dataFile.getAbsolutePath() + " is missing");
            }
            // The old signature is removed before signing, so if a later step fails no signature
            // file from an earlier run remains.
            if (signatureFile.exists()) {
                System.out.println("Delete existing signature file");
                signatureFile.delete();
            }

            byte[] dataToSign = readFileToByteArray(dataFile);
            // PEM is text, so the key file bytes are decoded as UTF-8 before parsing.
            PrivateKey privateKey = getPrivateKeyFromString(new String(readFileToByteArray(privateKeyFile), "UTF-8"));
            byte[] signatureValue = signData(dataToSign, privateKey);
            writeByteArrayToFile(signatureFile, signatureValue);

            System.out.println("Successfully created signature file");

        } catch (Exception e) {
            throw new BuildException("Error in SignFile task: " + e.getMessage(), e);
        }
    }

    /**
     * Writes one byte per call, and the stream is closed in finally even when a write fails.
     */
    private void writeByteArrayToFile(File file, byte[] data) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            for (byte b : data) {
                fos.write(b);
            }
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Reads one byte at a time until read returns -1 at end of file, so an empty file gives an
     * empty array.
     */
    private byte[] readFileToByteArray(File file) throws IOException {

        FileInputStream fin = null;
        try {

            fin = new FileInputStream(file);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int readByte;

            while ((readByte = fin.read()) != -1) {

                bout.write(readByte);
            }
            return bout.toByteArray();
        } finally {
            if (fin != null) {
                fin.close();
            }
        }
    }

    public static PrivateKey getPrivateKeyFromString(String key) throws Exception {
        // addProvider returns -1 and adds nothing when the provider is already installed, so
        // repeated calls do not stack up providers.
        Security.addProvider(new BouncyCastleProvider());
        PrivateKey priKey = null;
        try {
            PEMReader reader = new PEMReader(new StringReader(key));
            Object pemObject = reader.readObject();
            reader.close();
            // A PEM block holding a key pair yields only its private half. Any other object, or
            // none, leaves priKey null, and null is returned as is.
            if (pemObject instanceof KeyPair) {
                KeyPair kp = (KeyPair) pemObject;
                priKey = kp.getPrivate();
            } else if (pemObject instanceof PrivateKey) {
                priKey = (PrivateKey) pemObject;
            }
        } catch (Exception e) {
            throw new Exception("Cannot read private key", e);
        }
        return priKey;
    }

    public static byte[] signData(byte[] data, PrivateKey prikey) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        byte[] signatureValue;
        try {
            // The provider is looked up by the name BC, which is why it is registered first.
            Signature sig = Signature.getInstance(DEFAULT_SIGNATURE_METHOD, "BC");
            sig.initSign(prikey);
            sig.update(data);
            // The result is the raw signature, whose length equals the RSA modulus size, for
            // example 256 bytes for a 2048-bit key.
            signatureValue = sig.sign();
        } catch (Exception e) {
            throw new Exception("Cannot create signature", e);
        }
        return signatureValue;
    }
}
