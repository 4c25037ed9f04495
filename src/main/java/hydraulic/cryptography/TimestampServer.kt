package hydraulic.cryptography

import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom

import org.bouncycastle.tsp.TSPAlgorithms
import org.bouncycastle.tsp.TSPException
import org.bouncycastle.tsp.TimeStampRequestGenerator
import org.bouncycastle.tsp.TimeStampResponse

/**
 * An RFC 3161 time-stamp client for the time-stamp authority at [url].
 */
class TimestampServer(private val url: String) {
    /** A time-stamp token granted by the server: [originalBytes] is its DER encoding. */
    class Timestamp(val originalBytes: ByteArray)

    /**
     * Asks the server for a time-stamp token over the given SHA-256 digest.
     *
     * @throws TSPException if the response doesn't match the request or the server granted no token.
     */
    fun timestamp(digest: ByteArray): Timestamp {
        val requestGenerator = TimeStampRequestGenerator()
        /**
         * Asks the authority to put its certificate in the token, so the token can be checked
         * without fetching it elsewhere.
         */
        requestGenerator.setCertReq(true)
        /**
         * A random nonce in [0, 2^64). validate(request) checks that the reply echoes it and the
         * digest, so a reply meant for another request is rejected.
         */
        val request = requestGenerator.generate(TSPAlgorithms.SHA256, digest, BigInteger(64, SecureRandom()))
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/timestamp-query")
        connection.outputStream.use { it.write(request.encoded) }
        /**
         * HttpURLConnection throws IOException here on a 4xx or 5xx status.
         */
        val response = connection.inputStream.use { TimeStampResponse(it) }
        response.validate(request)
        /**
         * A reply without a token, such as a rejection, ends here with the server's status text.
         */
        val token = response.timeStampToken ?: throw TSPException("The time-stamp server granted no token: ${response.statusString}")
        return Timestamp(token.encoded)
    }
}
