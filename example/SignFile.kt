// Signs a file with the key pair and certificates in a PEM, DER or PKCS#12 file, writing a detached CMS
// signature to <file>.p7s. Usage: SignFile <key file> <password, or -> <file to sign> [time-stamp server URL]
import java.nio.file.Path
import java.security.KeyPair
import java.security.cert.X509Certificate
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes

import hydraulic.cryptography.CMSMessageSigner
import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.TimestampServer
import hydraulic.cryptography.getSubjectNameComponent

fun main(args: Array<String>) {
    // The password "-" stands for none.
    val objects = CryptographicFiles.loadFrom(Path.of(args[0]), args[1].takeIf { it != "-" }, false)
    val certificates = objects.filterIsInstance<X509Certificate>()
    // Signs with the first key pair's private key and fails with NoSuchElementException if the
    // file holds none. The certificates go in the order the file gives them.
    val signer = CMSMessageSigner(objects.filterIsInstance<KeyPair>().first().private, certificates,
                                  args.getOrNull(3)?.let { TimestampServer(it) })
    val file = Path.of(args[2])
    // The whole file is read into memory, and the signature goes next to it: report.pdf gives
    // report.pdf.p7s.
    Path.of("$file.p7s").writeBytes(signer.sign(file.readBytes(), detached = true))
    println("Signed $file as ${certificates.first().getSubjectNameComponent("CN")}, signature in $file.p7s")
}
