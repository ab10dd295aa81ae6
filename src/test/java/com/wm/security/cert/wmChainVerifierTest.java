/*
 * Tests wmChainVerifier on certificates that are made once per class: a self-signed CA, an
 * intermediate under it, leaves under each, an expired leaf, a self-signed outsider, and a leaf
 * that names the intermediate as issuer but is signed with another key. The tests check whether
 * single certificates or chains are trusted, how chains are rebuilt and signature-checked when
 * given out of order, and how the expiry, trust-by-default and extension-checking settings change
 * the result. The last test points the shared default verifier at truststores described by system
 * properties and reloads it by alias.
 */
package com.wm.security.cert;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.security.TestKeys;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class wmChainVerifierTest
{
    /**
     * Shared by all tests and filled once in keys, so the tests must not change them.
     */
    static X509Certificate ca, inter, leaf, interLeaf, expired, other, forged;

    @BeforeAll
    static void keys() throws Exception
    {
        KeyPair caKey = TestKeys.keyPair(), interKey = TestKeys.keyPair(), leafKey = TestKeys.keyPair(), otherKey = TestKeys.keyPair();
        // Self-signed: the CA's own name and key are used as issuer, so it can serve as a trusted
        // root.
        ca = TestKeys.cert("CA", caKey.getPublic(), "CA", caKey.getPrivate(), true, -1, 30);
        inter = TestKeys.cert("Inter", interKey.getPublic(), "CA", caKey.getPrivate(), true, -1, 30);
        leaf = TestKeys.cert("Leaf", leafKey.getPublic(), "CA", caKey.getPrivate(), false, -1, 30);
        // Same subject name and key as leaf, but issued by Inter, so verifying it needs the
        // intermediate link.
        interLeaf = TestKeys.cert("Leaf", leafKey.getPublic(), "Inter", interKey.getPrivate(), false, -1, 30);
        // Valid from thirty days ago until yesterday, so it is already expired.
        expired = TestKeys.cert("Old", leafKey.getPublic(), "CA", caKey.getPrivate(), false, -30, -1);
        other = TestKeys.cert("Other", otherKey.getPublic(), "Other", otherKey.getPrivate(), true, -1, 30);
        // names Inter as issuer but is signed with another key
        forged = TestKeys.cert("Leaf", leafKey.getPublic(), "Inter", otherKey.getPrivate(), false, -1, 30);
    }

    /**
     * A fresh verifier that trusts just the given certificate, so tests do not share trust state.
     */
    static wmChainVerifier trusting(X509Certificate cert)
    {
        wmChainVerifier v = new wmChainVerifier();
        v.addTrustedCertificate(cert);
        return v;
    }

    @Test
    void acceptsLeafSignedByTrustedCa() throws Exception
    {
        wmChainVerifier v = trusting(ca);
        // A lone leaf counts as trusted because its issuer CA is in the trusted set.
        assertTrue(v.isTrustedChain(new X509Certificate[] { leaf }));
        assertTrue(v.isTrustedChain(new X509Certificate[] { leaf, ca }));
        // With false the array is read leaf first; chainRules passes true for a chain given root
        // first.
        assertTrue(v.verifyChain(new X509Certificate[] { leaf, ca }, false));
    }

    @Test
    void refusesUnknownCertificate() throws Exception
    {
        assertFalse(trusting(ca).isTrustedChain(new X509Certificate[] { other }));
        // a leaf signed by another key under the CA's name is not trusted either
        X509Certificate fake = TestKeys.cert("Leaf", other.getPublicKey(), "CA", TestKeys.keyPair().getPrivate(), false, -1, 30);
        assertFalse(trusting(ca).isTrustedChain(new X509Certificate[] { fake }));
    }

    @Test
    void refusesExpiredLeafUnlessAllowed() throws Exception
    {
        wmChainVerifier v = trusting(ca);
        X509Certificate[] chain = { expired, ca };
        assertThrows(CertificateExpiredException.class, () -> v.verifyChain(chain, false));
        // Once expired chains are allowed, the same chain verifies instead of throwing.
        v.allowExpiredChains(true);
        assertTrue(v.verifyChain(chain, false));
    }

    @Test
    void rebuildsChainGivenOutOfOrder() throws Exception
    {
        wmChainVerifier v = trusting(ca);
        // The chain is given as leaf, root, intermediate and is still put in order and accepted.
        assertTrue(v.verifyChain(new X509Certificate[] { interLeaf, ca, inter }, false));
        // the rebuilt links are signature-checked
        assertThrows(CertificateException.class, () -> v.verifyChain(new X509Certificate[] { forged, ca, inter }, false));
        // Putting the links in order does not help: the forged signature still fails.
        assertThrows(CertificateException.class, () -> v.verifyChain(new X509Certificate[] { forged, inter, ca }, false));
        // the rebuilt chain runs up to the root, so a link above the leaf's issuer is checked too
        X509Certificate badInter = TestKeys.cert("Inter", inter.getPublicKey(), "CA", TestKeys.keyPair().getPrivate(), true, -1, 30);
        // badInter carries the right key for interLeaf but a bad signature from the CA, so the
        // failure comes from checking the link above the leaf's issuer.
        assertThrows(CertificateException.class, () -> v.verifyChain(new X509Certificate[] { interLeaf, ca, badInter }, false));
        // a certificate off the leaf's issuer path breaks the chain, though the other one is trusted
        assertThrows(CertificateException.class, () -> v.verifyChain(new X509Certificate[] { other, ca }, false));
    }

    @Test
    void chainRules() throws Exception
    {
        // no trusted certificates: trust by default unless switched off
        wmChainVerifier empty = new wmChainVerifier();
        // An empty verifier accepts any chain until trust by default is switched off.
        assertTrue(empty.isTrustedChain(new X509Certificate[] { other }));
        empty.setTrustByDefault(false);
        assertFalse(empty.isTrustedChain(new X509Certificate[] { other }));
        // reversed chains are read root first
        assertTrue(trusting(ca).verifyChain(new X509Certificate[] { ca, inter, interLeaf }, true));
        // an issuer that is not a CA passes only while extension checks are not enforced
        KeyPair k = TestKeys.keyPair();
        X509Certificate notCa = TestKeys.cert("NotCa", k.getPublic(), "NotCa", k.getPrivate(), false, -1, 30);
        // Issued by a non-CA certificate, which matters only once extension checking is switched
        // on.
        X509Certificate below = TestKeys.cert("Below", other.getPublicKey(), "NotCa", k.getPrivate(), false, -1, 30);
        wmChainVerifier v = trusting(notCa);
        assertTrue(v.verifyChain(new X509Certificate[] { below, notCa }, false));
        v.setExtensionChecking(true);
        assertThrows(CertificateException.class, () -> v.verifyChain(new X509Certificate[] { below, notCa }, false));
        // the clone keeps the trusted certificates and the flags
        wmChainVerifier c = (wmChainVerifier)v.clone();
        // below is trusted through its issuer notCa, and the flag set on v carries over to the
        // clone.
        assertTrue(c.isTrustedChain(new X509Certificate[] { below }) && c.enforceExtensionChecking());
    }

    @Test
    void defaultVerifierFollowsOutboundTruststore() throws Exception
    {
        KeyStore ts = TestKeys.newStore();
        ts.setCertificateEntry("ca", ca);
        System.setProperty("watt.security.truststore.OUT.file", TestKeys.save(ts));
        System.setProperty("wm.security.truststore.OUT", TestKeys.PASSWORD);
        // Tells the default verifier to reload from the truststore that the OUT properties
        // describe, and it then trusts leaf through ca.
        wmChainVerifier.outboundTruststoreChanged("OUT");
        assertTrue(wmChainVerifier.getDefault().isTrustedChain(new X509Certificate[] { leaf }));
        assertFalse(wmChainVerifier.getDefault().isTrustedChain(new X509Certificate[] { other }));
        // another truststore takes the old authorities away
        ts.deleteEntry("ca");
        ts.setCertificateEntry("other", other);
        System.setProperty("watt.security.truststore.OUTX.file", TestKeys.save(ts));
        System.setProperty("wm.security.truststore.OUTX", TestKeys.PASSWORD);
        wmChainVerifier.outboundTruststoreChanged("OUTX");
        // After the switch to OUTX, which holds only other, ca no longer vouches for leaf.
        assertFalse(wmChainVerifier.getDefault().isTrustedChain(new X509Certificate[] { leaf }));
    }
}
