/*
 * Builds EC P-256 key pairs and X.509 certificates for the tests by assembling the DER bytes by
 * hand and signing them with the issuer's key. cert nests the fields through the der helper, which
 * writes tag, length and contents, together with the name and time helpers, and then has
 * CertificateFactory parse the result. Stores are empty PKCS12 instances that save writes to
 * temporary files under PASSWORD.
 */
package com.wm.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.TimeZone;

/**
 * Test keys and certificates, made with java.security: EC P-256 keys, certificates DER-encoded
 * here and signed with SHA256withECDSA, PKCS12 stores written to temporary files.
 */
public class TestKeys
{
    /**
     * The same password protects each saved store and each key entry that callers add.
     */
    public static final String PASSWORD = "changeit";
    /**
     * Counts up with each certificate made, so certificates from one run get distinct serial
     * numbers.
     */
    private static int serial = 1;

    public static KeyPair keyPair() throws Exception
    {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        return g.generateKeyPair();
    }

    /**
     * A certificate for cn and key, issued by issuerCn and signed with issuerKey, valid from
     * fromDays to toDays days from now; a CA when ca.
     */
    public static X509Certificate cert(String cn, PublicKey key, String issuerCn, PrivateKey issuerKey, boolean ca, int fromDays, int toDays) throws Exception
    {
        // The same algorithm field appears both in the to-be-signed part and in the outer
        // certificate.
        byte[] alg = der(0x30, hex("06082a8648ce3d040302"));
        // The extension block is added only for a CA; for any other certificate the empty array
        // adds no bytes to the sequence.
        byte[] ext = ca ? der(0xa3, der(0x30, der(0x30, hex("0603551d13"), hex("0101ff"), der(0x04, der(0x30, hex("0101ff")))))) : new byte[0];
        // BigInteger.toByteArray gives the minimal two's-complement form, so serial 1 is encoded
        // as the single byte 01.
        byte[] tbs = der(0x30, der(0xa0, hex("020102")), der(0x02, BigInteger.valueOf(serial++).toByteArray()), alg, name(issuerCn),
            der(0x30, time(fromDays), time(toDays)), name(cn), key.getEncoded(), ext);
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(issuerKey);
        s.update(tbs);
        // The extra zero byte before the signature is the unused-bits count that a DER bit string
        // starts with.
        byte[] cert = der(0x30, tbs, alg, der(0x03, new byte[1], s.sign()));
        return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
    }

    public static KeyStore newStore() throws Exception
    {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with null initializes an empty store, which must happen before entries can be
        // set.
        ks.load(null, null);
        return ks;
    }

    /** Writes the store to a temporary file and gives its path. */
    public static String save(KeyStore ks) throws Exception
    {
        File f = File.createTempFile("keys", ".p12");
        // Deleted when the JVM exits, so test runs leave no key files behind.
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            ks.store(out, PASSWORD.toCharArray());
        }
        return f.getPath();
    }

    private static byte[] name(String cn)
    {
        // Wraps cn in a name that holds one attribute set with one UTF-8 value.
        return der(0x30, der(0x31, der(0x30, hex("0603550403"), der(0x0c, cn.getBytes(StandardCharsets.UTF_8)))));
    }

    private static byte[] time(int days)
    {
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Multiplying by a long avoids int overflow; days -1 gives this time yesterday, formatted
        // as two-digit-year UTC time ending in Z.
        return der(0x17, f.format(new Date(System.currentTimeMillis() + days * 86400000L)).getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] hex(String s)
    {
        return HexFormat.of().parseHex(s);
    }

    /**
     * Concatenates the parts and prefixes the tag and length: 5 bytes give one length byte 05, 200
     * give 81 C8, and 300 give 82 01 2C.
     */
    private static byte[] der(int tag, byte[]... parts)
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts)
            body.writeBytes(p);
        int n = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (n >= 256)
            out.writeBytes(new byte[] { (byte)0x82, (byte)(n >> 8), (byte)n });
        else if (n >= 128)
            out.writeBytes(new byte[] { (byte)0x81, (byte)n });
        else
            out.write(n);
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }
}
