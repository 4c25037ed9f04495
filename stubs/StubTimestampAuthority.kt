// A stand-in for a public RFC 3161 time-stamp authority, which these machines can't reach: it serves HTTP on
// 127.0.0.1 and answers each time-stamp request with a token signed by a key and certificate it makes at start.
package hydraulic.cryptography.stubs

import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.atomic.AtomicLong

import com.sun.net.httpserver.HttpServer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.bouncycastle.tsp.TSPAlgorithms
import org.bouncycastle.tsp.TimeStampRequest
import org.bouncycastle.tsp.TimeStampResponseGenerator
import org.bouncycastle.tsp.TimeStampTokenGenerator

class StubTimestampAuthority(port: Int) : AutoCloseable {
    private val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    private val serialNumbers = AtomicLong()

    /** The self-signed certificate that the tokens are signed under. */
    val certificate: X509Certificate = run {
        // The signing certificate is self-signed and lasts one day, whereas a public authority's
        // certificate chains to a certificate authority; callers must check tokens against this
        // certificate directly.
        val name = X500Name("CN=Stub Time-Stamp Authority")
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now - 60_000), Date(now + 86_400_000), name, keyPair.public)
        builder.addExtension(Extension.extendedKeyUsage, true, ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
        JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.private)))
    }

    private val responseGenerator = TimeStampResponseGenerator(TimeStampTokenGenerator(
        JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withECDSA", keyPair.private, certificate),
        JcaDigestCalculatorProviderBuilder().build().get(DefaultDigestAlgorithmIdentifierFinder().find("SHA-256")),
        ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1")), TSPAlgorithms.ALLOWED)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange ->
            val request = TimeStampRequest(exchange.requestBody)
            // Serial numbers count up from 1 in each instance, so two stub instances can issue the
            // same serial, which a real authority keeps unique.
            val response = responseGenerator.generate(request, BigInteger.valueOf(serialNumbers.incrementAndGet()), Date()).encoded
            exchange.responseHeaders.add("Content-Type", "application/timestamp-reply")
            exchange.sendResponseHeaders(200, response.size.toLong())
            exchange.responseBody.use { it.write(response) }
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}/"

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    println(StubTimestampAuthority(args.firstOrNull()?.toInt() ?: 0).url)
}
