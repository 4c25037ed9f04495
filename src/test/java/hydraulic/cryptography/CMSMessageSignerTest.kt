/*
 * Tests CMSMessageSigner by signing one fixed message and checking each result with BouncyCastle's
 * own CMS parser and verifier. The shared verify helper rebuilds the signed data, picks the single
 * SignerInfo, finds the certificate it names among those embedded and checks the signature. This
 * leaves each test to inspect only the certificate or the attributes. Cases cover RSA and EC keys,
 * attached and detached output, extra attributes, the algorithm protection switch, time-stamping
 * against a local stub authority and the refusal of DSA keys.
 */
package hydraulic.cryptography

import hydraulic.cryptography.stubs.StubTimestampAuthority

import java.security.KeyPair
import java.security.MessageDigest
import java.security.cert.X509Certificate
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.cms.CMSAttributes
import org.bouncycastle.asn1.cms.ContentInfo
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.SignerInformation
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.tsp.TimeStampToken
import org.bouncycastle.util.Selector
import org.junit.jupiter.api.Test

class CMSMessageSignerTest {
    private val message = "A message to sign".toByteArray()

    /**
     * By default the signer holds a single self-signed certificate for its own key and has no
     * time-stamp server.
     */
    private fun signer(keyPair: KeyPair, vararg certificates: X509Certificate = arrayOf(makeCertificate("Signer", keyPair))) =
        CMSMessageSigner(keyPair.private, certificates.toList(), null)

    /** Checks the signature against the certificate that its SignerInfo names, and returns that SignerInfo and certificate. */
    private fun verify(signature: ByteArray, detached: Boolean): Pair<SignerInformation, X509CertificateHolder> {
        // A detached signature carries no content, so the message has to be supplied again for the
        // digest to be checked against it.
        val signedData = if (detached) CMSSignedData(CMSProcessableByteArray(message), signature) else CMSSignedData(signature)
        if (!detached)
            assertContentEquals(message, signedData.signedContent.content as ByteArray)
        // single() also asserts that the signer wrote exactly one SignerInfo.
        val signerInfo = signedData.signerInfos.signers.single()
        // The SignerInfo's identifier serves as a selector over the embedded certificates, so the
        // signer must have embedded the certificate it names; single() fails if it is absent or
        // matched twice.
        @Suppress("UNCHECKED_CAST")
        val certificate = signedData.certificates.getMatches(signerInfo.sid as Selector<X509CertificateHolder>).single()
        assertTrue(signerInfo.verify(JcaSimpleSignerInfoVerifierBuilder().build(certificate)))
        return Pair(signerInfo, certificate)
    }

    @Test
    fun `signs attached and detached with RSA and EC keys, as the first certificate of the chain`() {
        for (algorithm in listOf("RSA", "EC")) {
            val root = generateKeyPair(algorithm)
            val leaf = generateKeyPair(algorithm)
            // The leaf, issued by the root, comes first, and the test expects the signer to sign
            // as that first certificate rather than as the root.
            val chain = arrayOf(makeCertificate("Leaf", leaf, "Root", root.private), makeCertificate("Root", root))
            for (detached in listOf(false, true)) {
                val (_, certificate) = verify(signer(leaf, *chain).sign(message, detached), detached)
                assertEquals(convertToX500CN("Leaf"), certificate.subject)
            }
        }
    }

    @Test
    fun `adds extra signed attributes`() {
        val signer = signer(generateKeyPair("EC"))
        signer.addSignedAttribute("1.2.3.4", "extra".toByteArray())
        val (signerInfo, _) = verify(signer.sign(message, detached = true), detached = true)
        val attribute = signerInfo.signedAttributes[ASN1ObjectIdentifier("1.2.3.4")]
        assertEquals(DEROctetString("extra".toByteArray()), attribute.attrValues.getObjectAt(0))
        // Extra attributes are added alongside the defaults, so algorithm protection is still
        // present.
        assertNotNull(signerInfo.signedAttributes[CMSAttributes.cmsAlgorithmProtect])
    }

    @Test
    fun `adds the algorithm protection attribute unless it is turned off`() {
        for (algorithmProtection in listOf(true, false)) {
            val signer = signer(generateKeyPair("EC"))
            signer.algorithmProtection = algorithmProtection
            val (signerInfo, _) = verify(signer.sign(message, detached = true), detached = true)
            assertEquals(algorithmProtection, signerInfo.signedAttributes[CMSAttributes.cmsAlgorithmProtect] != null)
        }
    }

    @Test
    fun `time-stamps each signature`() {
        // Port 0 lets the system pick a free port, which the stub's url then reports.
        StubTimestampAuthority(0).use { authority ->
            val keyPair = generateKeyPair("RSA")
            val signer = CMSMessageSigner(keyPair.private, listOf(makeCertificate("Signer", keyPair)), TimestampServer(authority.url))
            val (signerInfo, _) = verify(signer.sign(message, detached = false), detached = false)
            val attribute = signerInfo.unsignedAttributes[PKCSObjectIdentifiers.id_aa_signatureTimeStampToken]
            val token = TimeStampToken(ContentInfo.getInstance(attribute.attrValues.getObjectAt(0)))
            token.validate(JcaSimpleSignerInfoVerifierBuilder().build(authority.certificate))
            // The token's imprint must be the SHA-256 digest of the signature value, not of the
            // message, as an RFC 3161 signature time-stamp is.
            assertContentEquals(MessageDigest.getInstance("SHA-256").digest(signerInfo.signature), token.timeStampInfo.messageImprintDigest)
        }
    }

    @Test
    fun `refuses keys other than RSA and EC`() {
        // The key type is checked when the signer is constructed, before anything is signed.
        assertFailsWith<IllegalArgumentException> { CMSMessageSigner(generateKeyPair("DSA").private, emptyList(), null) }
    }
}
