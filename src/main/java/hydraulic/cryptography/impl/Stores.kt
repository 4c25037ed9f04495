package hydraulic.cryptography.impl

import java.security.cert.X509Certificate

import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.util.Store

/**
 * Converts all the certificates in a BouncyCastle [Store] to JCA [X509Certificate]s.
 */
internal fun Store<X509CertificateHolder>.toJCAList(): List<X509Certificate> =
    getMatches(null).map { JcaX509CertificateConverter().getCertificate(it) }
