/*
 * Makes key pairs and X.509 certificates for the tests with the JCA and BouncyCastle.
 */
package hydraulic.cryptography

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Date

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * EC keys get 256 bits and any other algorithm gets 2048.
 */
fun generateKeyPair(algorithm: String): KeyPair =
    KeyPairGenerator.getInstance(algorithm).apply { initialize(if (algorithm == "EC") 256 else 2048) }.generateKeyPair()

/** A certificate for [keyPair] named CN=[name], issued by CN=[issuerName] and signed with [issuerKey]: self-signed by default. */
fun makeCertificate(name: String, keyPair: KeyPair, issuerName: String = name, issuerKey: PrivateKey = keyPair.private): X509Certificate {
    val now = System.currentTimeMillis()
    // The serial number is the current time in milliseconds. Validity runs from a minute ago to a
    // day ahead, so the certificate is valid at once.
    val builder = JcaX509v3CertificateBuilder(convertToX500CN(issuerName), BigInteger.valueOf(now), Date(now - 60_000),
                                              Date(now + 86_400_000), convertToX500CN(name), keyPair.public)
    // The signature algorithm follows the issuer's key: SHA-256 with RSA for an RSA key and with
    // ECDSA for any other key.
    val signer = JcaContentSignerBuilder(if (issuerKey.algorithm == "RSA") "SHA256withRSA" else "SHA256withECDSA").build(issuerKey)
    return JcaX509CertificateConverter().getCertificate(builder.build(signer))
}
