/*
 * Tests CryptographicFiles' loaders, its PKCS#12 writer and its certificate request generator
 * against data built on the spot with BouncyCastle and the JCA. The helpers encode one RSA key
 * pair, one EC key pair and one self-signed certificate in each supported form: PEM, either plain
 * or with legacy or PKCS#8 encryption, bare DER, PKCS#7 and PKCS#12. Each test feeds those bytes
 * back through a loader and compares keys by their public encoding and secret value. The password
 * tests pin down which exception a missing password gives and which one a wrong password gives.
 */
package hydraulic.cryptography

import java.io.ByteArrayOutputStream
import java.io.StringWriter
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.RSAPrivateKey
import java.security.KeyStore
import java.security.cert.X509Certificate
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.asn1.pkcs.Pfx
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PEMEncryptor
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.PKCS8Generator
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CryptographicFilesTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The RSA key pair comes from the default provider, while the EC pair comes from BouncyCastle.
     */
    private val rsa = generateKeyPair("RSA")
    // BouncyCastle writes EC keys as OpenSSL does, with the curve and the public key.
    private val ec = KeyPairGenerator.getInstance("EC", BouncyCastleProvider()).apply { initialize(256) }.generateKeyPair()
    private val certificate = makeCertificate("Test", rsa)

    /**
     * Writes every object into a single PEM text, passing the encryptor, when one is given, to
     * each writeObject call; the tests pass one only with a lone key pair.
     */
    private fun pem(vararg objects: Any, encryptor: PEMEncryptor? = null): ByteArray {
        val writer = StringWriter()
        JcaPEMWriter(writer).use { pemWriter -> objects.forEach { pemWriter.writeObject(it, encryptor) } }
        return writer.toString().toByteArray()
    }

    /**
     * An RSA private key as PKCS#8 encrypted with AES-256-CBC under the password pw, which pem()
     * writes as an encrypted private key block.
     */
    private fun encryptedPKCS8() = JcaPKCS8Generator(rsa.private,
        JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setPassword("pw".toCharArray()).setProvider(BouncyCastleProvider()).build())

    /**
     * OpenSSL's older PEM encryption, in which the key block carries Proc-Type and DEK-Info
     * headers; the password is pw.
     */
    private fun legacyEncryptor() = JcePEMEncryptorBuilder("AES-256-CBC").setProvider(BouncyCastleProvider()).build("pw".toCharArray())

    /**
     * A PKCS#12 store with one entry: the RSA private key with the self-signed certificate as its
     * chain.
     */
    private fun pkcs12(password: String?, oldAlgorithms: Boolean = false): ByteArray {
        val output = ByteArrayOutputStream()
        CryptographicFiles.saveToPKCS12(output, password, oldAlgorithms, KeyStore.PrivateKeyEntry(rsa.private, arrayOf(certificate)))
        return output.toByteArray()
    }

    /**
     * Private keys are compared by their secret number rather than by equals, so equal keys held
     * in objects of different classes still match.
     */
    private fun secret(key: PrivateKey) = if (key is RSAPrivateKey) key.privateExponent else (key as ECPrivateKey).s

    /**
     * Requires exactly one key pair among the loaded objects.
     */
    private fun assertKeyPair(expected: KeyPair, loaded: List<Any>) {
        val keyPair = loaded.filterIsInstance<KeyPair>().single()
        assertContentEquals(expected.public.encoded, keyPair.public.encoded)
        assertEquals(secret(expected.private), secret(keyPair.private))
    }

    @Test
    fun `certificates from PEM, DER, PKCS#7 and PKCS#12`() {
        // A certificates-only PKCS#7 structure: SignedData over empty content, with no signers.
        val pkcs7 = CMSSignedDataGenerator().apply { addCertificates(JcaCertStore(listOf(certificate))) }
            .generate(CMSProcessableByteArray(ByteArray(0))).toASN1Structure()
        // The last case follows the certificate with an encrypted key and gives no password, yet
        // the certificate alone is still expected back, so loadCertificatesFrom must get past the
        // key without asking for a password.
        for ((bytes, password) in listOf(pem(certificate) to null, certificate.encoded to null, pem(pkcs7) to null, pkcs12("pw") to "pw",
                                          pem(certificate, encryptedPKCS8()) to null))
            assertEquals(listOf(certificate), CryptographicFiles.loadCertificatesFrom(bytes.inputStream(), password))
    }

    @Test
    fun `key pairs from PEM, DER and PKCS#12`() {
        // In order: unencrypted PKCS#8, OpenSSL-style RSA and EC key pairs, a legacy-encrypted RSA
        // key, bare DER PKCS#1 RSA, the bare DER body of the EC block, and PKCS#12. Each must come
        // back as a whole key pair, so every public key has to be rebuilt from the key data alone.
        val cases = listOf(
            Triple(rsa, pem(JcaPKCS8Generator(rsa.private, null)), null),
            Triple(rsa, pem(rsa), null),
            Triple(ec, pem(ec), null),
            Triple(rsa, pem(rsa, encryptor = legacyEncryptor()), "pw"),
            Triple(rsa, PrivateKeyInfo.getInstance(rsa.private.encoded).parsePrivateKey().toASN1Primitive().encoded, null),
            Triple(ec, PEMParser(pem(ec).inputStream().reader()).readPemObject().content, null),
            Triple(rsa, pkcs12("pw"), "pw"),
        )
        for ((keyPair, bytes, password) in cases)
            assertKeyPair(keyPair, CryptographicFiles.loadKeyPairsFrom(bytes.inputStream(), password))
        // An encrypted PKCS#8 key is read as a private key alone.
        assertEquals(rsa.private, CryptographicFiles.loadFrom(pem(encryptedPKCS8()).inputStream(), "pw", false).single())
        // A file that mixes a certificate and an EC key yields both through the Path overload.
        val file = dir.resolve("key.pem")
        file.writeBytes(pem(certificate, ec))
        val loaded = CryptographicFiles.loadFrom(file, null, false)
        assertEquals(certificate, loaded.filterIsInstance<X509Certificate>().single())
        assertKeyPair(ec, loaded)
    }

    @Test
    fun `errors for passwords and unrecognized data`() {
        // One case for each form of password protection: a PKCS#12 store, an encrypted PKCS#8 key
        // and a legacy-encrypted PEM key.
        for (bytes in listOf(pkcs12("pw"), pem(encryptedPKCS8()), pem(rsa, encryptor = legacyEncryptor()))) {
            assertFailsWith<CryptographicFiles.PasswordRequiredException> { CryptographicFiles.loadKeyPairsFrom(bytes.inputStream(), null) }
            assertFailsWith<CryptographicFiles.WrongPasswordException> { CryptographicFiles.loadKeyPairsFrom(bytes.inputStream(), "wrong") }
        }
        val file = dir.resolve("notes.txt")
        file.writeText("This file holds no key or certificate.")
        // The Path overload puts the file name into the message.
        val e = assertFailsWith<UnrecognizedCryptographicFormatException> { CryptographicFiles.loadFrom(file, null, false) }
        assertContains(e.message!!, "notes.txt")
    }

    @Test
    fun `saves PKCS#12 stores with new and old algorithms`() {
        for (oldAlgorithms in listOf(true, false)) {
            val bytes = pkcs12("pw", oldAlgorithms)
            val macAlgorithm = Pfx.getInstance(bytes).macData.mac.algorithmId.algorithm
            // Old algorithms are told apart from new ones by the store's MAC digest, which is
            // SHA-1 only in the old form.
            assertEquals(oldAlgorithms, macAlgorithm == OIWObjectIdentifiers.idSHA1)
            val file = dir.resolve("store$oldAlgorithms.p12")
            file.writeBytes(bytes)
            assertKeyPair(rsa, CryptographicFiles.loadFrom(file, "pw", false))
        }
        // Old algorithms with no password are refused.
        assertFailsWith<IllegalArgumentException> { pkcs12(null, oldAlgorithms = true) }
    }

    @Test
    fun `generates a certificate request`() {
        val subject = "CN=Test, O=Hydraulic"
        // generateCSRForKey returns PEM text, which is parsed back here into a PKCS#10 request.
        val request = PEMParser(CryptographicFiles.generateCSRForKey(subject, ec).reader()).readObject() as PKCS10CertificationRequest
        assertEquals(X500Name(subject), request.subject)
        // The request must be signed by the same EC key whose public half it carries.
        assertTrue(request.isSignatureValid(JcaContentVerifierProviderBuilder().setProvider(BouncyCastleProvider()).build(request.subjectPublicKeyInfo)))
        // A subject that isn't an X.500 name is refused.
        assertFailsWith<IllegalArgumentException> { CryptographicFiles.generateCSRForKey("not a name", ec) }
    }
}
