package hydraulic.cryptography

import java.io.IOException

/**
 * Thrown when data isn't in any cryptographic format that [CryptographicFiles] understands.
 */
class UnrecognizedCryptographicFormatException(cause: Throwable? = null,
                                               message: String? = "Unrecognized cryptographic format") : IOException(message, cause)
