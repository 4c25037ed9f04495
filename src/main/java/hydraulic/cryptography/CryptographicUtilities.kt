/*
 * Certificate helpers: reading one named part of an X.500 subject, building a name with only a
 * common name, rebuilding keys labelled ECDSA through an EC KeyFactory, wrapping certificate lists
 * as a CertPath, and hashing bytes with SHA-256. Both X509Certificate lookups go through a Bouncy
 * Castle holder and share the X500Name lookup.
 */
package hydraulic.cryptography

import java.security.Key
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.CertPath
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

import org.bouncycastle.asn1.ASN1String
import org.bouncycastle.asn1.DERUTF8String
import org.bouncycastle.asn1.x500.RDN
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder

/**
 * Throws IllegalArgumentException when the part is absent, so optional parts need the OrNull
 * variant.
 */
fun X509Certificate.getSubjectNameComponent(componentName: String): String =
    requireNotNull(getSubjectNameComponentOrNull(componentName)) {
        "The certificate has no $componentName components in the X.500 name"
    }

fun X509Certificate.getSubjectNameComponentOrNull(componentName: String): String? =
    JcaX509CertificateHolder(this).subject.getSubjectNameComponentOrNull(componentName)

/**
 * The name is resolved via BCStyle, so abbreviations such as CN or OU work. For a subject CN=A,
 * OU=X, OU=Y, asking for OU fails the require, CN yields A, and L yields null.
 */
fun X500Name.getSubjectNameComponentOrNull(componentName: String): String? {
    val component = BCStyle.INSTANCE.attrNameToOID(componentName)
    val matchingRDNs = getRDNs(component)
    require(matchingRDNs.size <= 1) {
        "The certificate has more than one $componentName components in the X.500 name"
    }
    // Only the first attribute of the RDN is read, and it must be a string type or the cast
    // throws.
    return if (matchingRDNs.isEmpty()) null else (matchingRDNs[0].first.value as ASN1String).string
}

fun convertToX500CN(value: String): X500Name {
    // A name holding a single CN RDN encoded as UTF8String and nothing else.
    val rdns = arrayOf(RDN(BCStyle.CN, DERUTF8String(value)))
    return X500Name(rdns)
}

/**
 * Only keys whose algorithm is ECDSA are rebuilt, by passing their PKCS#8 or X.509 encoding
 * through an EC KeyFactory; every other key, and an ECDSA key that is neither private nor public,
 * is returned as is.
 */
fun Key.ensureIsJCAKey(): Key {
    if (algorithm != "ECDSA") return this

    return if (this is PrivateKey) {
        val spec = PKCS8EncodedKeySpec(encoded)
        KeyFactory.getInstance("EC").generatePrivate(spec)
    } else if (this is PublicKey) {
        val spec = X509EncodedKeySpec(encoded)
        KeyFactory.getInstance("EC").generatePublic(spec)
    } else {
        this
    }
}

/** The certificates as an X.509 [CertPath], in the same order. */
val List<X509Certificate>.certPath: CertPath
    get() = CertificateFactory.getInstance("X.509").generateCertPath(this)

/** The SHA-256 digest of these bytes. */
fun ByteArray.sha256(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this)
