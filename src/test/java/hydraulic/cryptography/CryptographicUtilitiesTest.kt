/*
 * Tests the certificate and key helpers. It reads subject name components, where an absent
 * component gives null from the OrNull form and an exception from the other form. It also checks
 * that BouncyCastle ECDSA keys are turned into JCA EC keys.
 */
package hydraulic.cryptography

import java.security.KeyPairGenerator
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.junit.jupiter.api.Test

class CryptographicUtilitiesTest {
    @Test
    fun `reads subject name components`() {
        val certificate = makeCertificate("Test Signer", generateKeyPair("EC"))
        assertEquals("Test Signer", certificate.getSubjectNameComponent("CN"))
        assertNull(certificate.getSubjectNameComponentOrNull("O"))
        assertFailsWith<IllegalArgumentException> { certificate.getSubjectNameComponent("O") }
        assertEquals("CN=Test Signer", convertToX500CN("Test Signer").toString())
    }

    @Test
    fun `converts BouncyCastle ECDSA keys to JCA EC keys`() {
        val keyPair = KeyPairGenerator.getInstance("ECDSA", BouncyCastleProvider()).generateKeyPair()
        for (key in listOf(keyPair.private, keyPair.public)) {
            val converted = key.ensureIsJCAKey()
            assertEquals("EC", converted.algorithm)
            // The conversion keeps the encoding byte for byte, and only the algorithm name
            // changes.
            assertEquals(key.encoded.toList(), converted.encoded.toList())
        }
    }
}
