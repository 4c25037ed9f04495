/*
 * Builds the signed attributes for a CMS signature: the BouncyCastle defaults plus the caller's
 * extra attributes, dropping algorithm protection when the signer has it switched off.
 */
package hydraulic.cryptography

import org.bouncycastle.asn1.cms.AttributeTable
import org.bouncycastle.asn1.cms.CMSAttributes
import org.bouncycastle.cms.CMSAttributeTableGenerator
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator

internal class CMSMessageSignerSignTypedDataClosure(private val signer: CMSMessageSigner,
                                                     private val extraAttributes: AttributeTable) : CMSAttributeTableGenerator {
    override fun getAttributes(parameters: MutableMap<Any?, Any?>): AttributeTable {
        // The default attributes (content type, signing time, message digest, algorithm protection) plus the extras.
        val attributes = DefaultSignedAttributeTableGenerator(extraAttributes).getAttributes(parameters)
        // AttributeTable.remove returns a new table and leaves the original unchanged, so its
        // result must be what is returned.
        return if (signer.algorithmProtection) attributes else attributes.remove(CMSAttributes.cmsAlgorithmProtect)
    }
}
