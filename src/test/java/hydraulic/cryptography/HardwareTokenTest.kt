/*
 * Tests loadFromHardware end to end against SoftHSM2 tokens that are set up from scratch on each
 * run. It writes SoftHSM2's configuration and creates two empty tokens. Then keytool copies one
 * RSA key and certificate from a PKCS#12 file into each token through SunPKCS11, under alias
 * entry1 in slot 0 and alias second in slot 1. The test then loads slot 0, signs with the key it
 * read and verifies the signature, loads slot 1 separately, and checks that a configuration
 * without a library is refused.
 */
package hydraulic.cryptography

import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyStore
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.junit.jupiter.api.Test

/** Reads a key pair and its certificate from a SoftHSM2 token, the stand-in for a hardware token. */
class HardwareTokenTest {
    private val library = "/usr/lib/softhsm/libsofthsm2.so"
    private val pin = "1234"

    /**
     * Runs the command with the test's console and fails, naming the command, on a nonzero exit
     * code.
     */
    private fun run(vararg command: String) =
        assertEquals(0, ProcessBuilder(*command).inheritIO().start().waitFor(), command.joinToString(" "))

    @Test
    fun `loads keys and certificates from a PKCS#11 token`() {
        // SoftHSM2 reads the configuration that SOFTHSM2_CONF names (set by the build) when its module loads.
        val softHSMConfiguration = Path.of(System.getenv("SOFTHSM2_CONF"))
        val target = softHSMConfiguration.parent
        val tokens = target.resolve("softhsm-tokens")
        // Removing the old tokens first leaves only the two made below, whatever an earlier run
        // left behind.
        tokens.toFile().deleteRecursively()
        tokens.createDirectories()
        softHSMConfiguration.writeText("directories.tokendir = $tokens\nobjectstore.backend = file\n")
        for (label in listOf("test", "second"))
            run("softhsm2-util", "--init-token", "--free", "--label", label, "--pin", pin, "--so-pin", "5678")

        val keyPair = generateKeyPair("RSA")
        val certificate = makeCertificate("Token Signer", keyPair)
        val store = target.resolve("token-import.p12")
        CryptographicFiles.saveToPKCS12(store, "pw", false, KeyStore.PrivateKeyEntry(keyPair.private, arrayOf(certificate)))
        val providerConfiguration = target.resolve("token-import.cfg")
        // Each pass points the import configuration at one slot and copies the same PKCS#12 entry
        // there under that slot's alias.
        for ((index, alias) in listOf(0 to "entry1", 1 to "second")) {
            providerConfiguration.writeText("name = import\nlibrary = $library\nslotListIndex = $index\n")
            run(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-importkeystore",
                "-srckeystore", store.toString(), "-srcstoretype", "PKCS12", "-srcstorepass", "pw", "-srcalias", "entry1",
                "-destkeystore", "NONE", "-deststoretype", "PKCS11", "-deststorepass", pin, "-destalias", alias,
                "-providerClass", "sun.security.pkcs11.SunPKCS11", "-providerArg", providerConfiguration.toString())
        }

        // Entries come back keyed by alias, each a list holding the certificate first and the key
        // pair second.
        val entries = CryptographicFiles.loadFromHardware(mapOf("name" to "SoftHSM", "library" to library, "slotListIndex" to "0"), pin)
        val objects = entries.getValue("entry1")
        assertEquals(certificate, objects[0])
        val signature = CMSMessageSigner((objects[1] as KeyPair).private, listOf(certificate), null).sign("message", detached = false)
        val signerInfo = CMSSignedData(signature).signerInfos.signers.single()
        assertTrue(signerInfo.verify(JcaSimpleSignerInfoVerifierBuilder().build(certificate)))
        // A second configuration reads its own token, not the first one's.
        val second = CryptographicFiles.loadFromHardware(mapOf("name" to "SoftHSM2", "library" to library, "slotListIndex" to "1"), pin)
        assertEquals(setOf("second"), second.keys)

        assertFailsWith<IllegalArgumentException> { CryptographicFiles.loadFromHardware(mapOf("name" to "SoftHSM"), pin) }
    }
}
