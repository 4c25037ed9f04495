/*
 * Produces DER-encoded CMS SignedData over a string, byte array or stream, signing with SHA-256
 * and RSA or ECDSA as picked from the private key. Extra signed attributes registered beforehand
 * accumulate per OID until signTypedData reads them. Signing uses the chain's first certificate,
 * embeds the whole chain, and either includes the content or leaves it detached. With a timestamp
 * server, each signature is stamped and the token is attached as an unsigned attribute.
 */
package hydraulic.cryptography

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.PrivateKey
import java.security.cert.CertPath
import java.security.cert.X509Certificate
import java.util.Hashtable
import java.util.Vector

import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSet
import org.bouncycastle.asn1.cms.Attribute
import org.bouncycastle.asn1.cms.AttributeTable
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.CMSTypedData
import org.bouncycastle.cms.SignerInformation
import org.bouncycastle.cms.SignerInformationStore
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder

/**
 * Provides a simple facade for generating DER encoded CMS signed blobs.
 */
class CMSMessageSigner(private val privateKey: PrivateKey,
                       private val certificateChain: CertPath,
                       private val timestampServer: TimestampServer?) {
    /**
     * Converts the list into a CertPath in list order, so the first element must be the signing
     * certificate; an empty chain makes first() throw when signing.
     */
    constructor(privateKey: PrivateKey, certificateChain: List<X509Certificate>, timestampServer: TimestampServer?) : this(privateKey, certificateChain.certPath, timestampServer)

    /**
     * Fixed at construction: a key whose algorithm name is not exactly RSA or EC makes the
     * constructor throw, including keys that report ECDSA.
     */
    private val sigAlgo: String = when (privateKey.algorithm) {
        "RSA" -> "SHA256withRSA"
        "EC" -> "SHA256withECDSA"
        else -> throw IllegalArgumentException("The private key algorithm must be RSA or EC, was ${privateKey.algorithm}")
    }

    private val extraSignedAttributes = HashMap<String, MutableList<ByteArray>>()

    fun addSignedAttribute(oid: String, value: ByteArray?) {
        // Raw bytes are wrapped as a DER OCTET STRING; null passes through unchanged and clears
        // the OID.
        val bytes = value?.let { DEROctetString(it).encoded }
        addSignedAttributeDER(oid, bytes)
    }

    /**
     * The value must already be DER; each call appends another value for the OID, and null drops
     * every value stored for it.
     */
    fun addSignedAttributeDER(oid: String, value: ByteArray?) {
        if (value == null)
            extraSignedAttributes.remove(oid)
        else
            extraSignedAttributes.getOrPut(oid) { ArrayList() }.add(value)
    }

    // If true, add the algorithm protection attribute.
    var algorithmProtection = true

    /**
     * Kotlin's toByteArray encodes the string as UTF-8.
     */
    fun sign(message: String, detached: Boolean): ByteArray = sign(message.toByteArray(), detached)
    fun sign(message: ByteArray, detached: Boolean): ByteArray = sign(message.inputStream(), detached)
    /**
     * Every overload ends here, tagging the content with the plain data content type.
     */
    fun sign(message: InputStream, detached: Boolean): ByteArray = signTypedData(StreamWrapper(message, CMSObjectIdentifiers.data), detached)

    /**
     * The stream can be written out only once; a second write fails the check with
     * IllegalStateException, so one wrapper cannot back two signatures.
     */
    private class StreamWrapper(private val stream: InputStream, val typeID: ASN1ObjectIdentifier): CMSTypedData {
        override fun getContentType(): ASN1ObjectIdentifier = typeID
        override fun getContent(): InputStream = stream
        private var consumed = false
        override fun write(out: OutputStream) {
            check(!consumed)
            stream.transferTo(out)
            consumed = true
        }
    }

    private fun signTypedData(cmsTypedContent: CMSTypedData, detached: Boolean): ByteArray {
        val generator = CMSSignedDataGenerator()

        val signer = JcaContentSignerBuilder(sigAlgo).build(privateKey)
        val builder = JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build())

        // Add extras
        if (extraSignedAttributes.isNotEmpty() || !algorithmProtection) {
            // Each OID maps to one Attribute per stored value, each holding a one-element set;
            // bytes are parsed here, so malformed DER from addSignedAttributeDER fails at sign
            // time rather than when added.
            val map = Hashtable<String, Vector<Attribute>>()
            for ((oid, values) in extraSignedAttributes) {
                val valuesAsAsn1Objects = values.map { derValue ->
                    Attribute(ASN1ObjectIdentifier(oid), DERSet(ASN1InputStream(derValue).readObject()))
                }
                map[oid] = Vector(valuesAsAsn1Objects)
            }
            // An empty table is still built when only algorithmProtection is false, and the
            // generator set below also receives this signer, not just the table.
            val attributeTable = AttributeTable(map)

            // Put the extra attributes into the signed attributes via a custom generator.
            builder.setSignedAttributeGenerator(CMSMessageSignerSignTypedDataClosure(this, attributeTable))
        }

        // Add the signer info based on signing by our private key
        generator.addSignerInfoGenerator(
            builder.build(
                signer,
                certificateChain.certificates.first() as X509Certificate
            )
        )

        // Add all the certs from the chain.
        generator.addCertificates(JcaCertStore(certificateChain.certificates))

        // Passing !detached encapsulates the content unless detached is true, in which case only
        // the signature over it is emitted.
        val signedData = generator.generate(cmsTypedContent, !detached)
        if (timestampServer == null) {
            return signedData.encoded
        } else {
            // One token is requested per signer, over the SHA-256 of that signer's signature bytes
            // rather than the message.
            val signerInfos = signedData.signerInfos.signers
            val timestampedSignerInfos = signerInfos.map { signerInfo ->
                val sig = signerInfo.signature
                val respRaw = timestampServer.timestamp(sig.sha256())
                val resp = ASN1InputStream(ByteArrayInputStream(respRaw.originalBytes)).readObject()
                // The new unsigned table holds only the timestamp token, so any other unsigned
                // attributes on the signer are dropped.
                SignerInformation.replaceUnsignedAttributes(signerInfo, AttributeTable(Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, DERSet(resp))))
            }
            // SignerInformation objects are immutable, so the signed data is rebuilt with the new
            // signer store before encoding.
            return CMSSignedData.replaceSigners(signedData, SignerInformationStore(timestampedSignerInfos)).encoded
        }
    }
}
