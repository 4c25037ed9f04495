package hydraulic.cryptography

import hydraulic.cryptography.impl.toJCAList

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import java.io.StringWriter
import java.lang.invoke.MethodType
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.Security
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.RSAPublicKeySpec
import java.util.Collections
import java.util.Locale

import jdk.incubator.foreign.CLinker
import jdk.incubator.foreign.FunctionDescriptor
import jdk.incubator.foreign.MemoryAddress
import jdk.incubator.foreign.MemorySegment
import jdk.incubator.foreign.ResourceScope
import jdk.incubator.foreign.SymbolLookup

import kotlin.io.path.absolutePathString
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream
import kotlin.io.path.writeLines
import kotlin.jvm.JvmStatic
import kotlin.text.Charsets

import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.cms.ContentInfo
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.asn1.pkcs.RSAPrivateKey
import org.bouncycastle.asn1.pkcs.RSAPublicKey
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.Certificate
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.util.PrivateKeyFactory
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PEMEncryptedKeyPair
import org.bouncycastle.openssl.PEMException
import org.bouncycastle.openssl.PEMKeyPair
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo
import org.bouncycastle.pkcs.PKCSException
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder
import org.bouncycastle.util.io.pem.PemObject
import org.tinylog.kotlin.Logger

/**
 * Utility functions for loading keys and certificates out of "regular" crypto formats such as PEM, PKCS#12/PFX,
 * DER and so on.
 */
object CryptographicFiles {
    /**
     * Utility function for loading a collection of [X509Certificate]s out of a file. Understands PEM, DER and PKCS#12.
     */
    @JvmStatic
    fun loadCertificatesFrom(path: Path, password: String?): List<X509Certificate> {
        return path.inputStream().use { loadCertificatesFrom(it, password) }
    }

    /**
     * Utility function for loading a collection of [X509Certificate]s out of some input stream. Understands PEM, DER
     * and PKCS#12. Encrypted private keys are skipped.
     */
    @JvmStatic
    fun loadCertificatesFrom(stream: InputStream, password: String?): List<X509Certificate>
        = loadFrom(stream, password, ignoreEncryptedPrivateKeys = true).filterIsInstance<X509Certificate>()

    /**
     * Utility function for loading a collection of [KeyPair]s out of a file. Understands PEM, DER and PKCS#12.
     */
    @JvmStatic
    @Throws(PasswordException::class)
    fun loadKeyPairsFrom(path: Path, password: String?): List<KeyPair> {
        return path.inputStream().use { loadKeyPairsFrom(it, password) }
    }

    /**
     * Utility function for loading a collection of [KeyPair]s out of some input stream. Understands PEM, DER
     * and PKCS#12.
     */
    @JvmStatic
    @Throws(PasswordException::class)
    fun loadKeyPairsFrom(stream: InputStream, password: String?): List<KeyPair> {
        // Passing false makes an encrypted key without a password throw PasswordRequiredException
        // instead of being skipped. Only KeyPair results are kept, so certificates and lone keys
        // are dropped.
        return loadFrom(stream, password, false).filterIsInstance<KeyPair>()
    }

    /**
     * Utility function for loading an arbitrary collection of objects out of a file. This function
     * understands X.509 PEM (certificates and/or private keys in armoured text), binary DER and the PKCS#12 binary
     * format. It works out the type of key/certificate automatically.
     *
     * @param path a file path linking to a PKCS#12, DER or PEM file.
     * @param password if the file is encrypted, you must provide a decryption password.
     * @param ignoreEncryptedPrivateKeys should the function fail (false) or just not return
     * encrypted private keys (true)?
     * @throws UnrecognizedCryptographicFormatException if the path is of an unknown cryptographic format.
     * @throws PasswordRequiredException if the file is encrypted but no password is given.
     * @throws WrongPasswordException if a password is given but it's not correct.
     * @return a list of [KeyPair]s, keys and [X509Certificate]s.
     */
    @JvmStatic
    @Throws(IOException::class, InvalidKeySpecException::class, NoSuchAlgorithmException::class,
            CertificateException::class, PasswordException::class)
    fun loadFrom(path: Path, password: String?, ignoreEncryptedPrivateKeys: Boolean): List<Any> {
        try {
            val stream = path.inputStream()
            // Only the format exception is rethrown with the path added. Every other exception
            // passes through unchanged.
            return stream.use { loadFrom(it, password, ignoreEncryptedPrivateKeys) }
        } catch (e: UnrecognizedCryptographicFormatException) {
            // Rethrow with the file name added to the message.
            throw UnrecognizedCryptographicFormatException(e.cause, "${e.message}: ${path}")
        }
    }

    /**
     * Utility function for loading an arbitrary collection of objects out of some [InputStream]. This function
     * understands X.509 PEM (certificates and/or private keys in armoured text), binary DER and the PKCS#12 binary
     * format. It works out the type of key/certificate automatically.
     *
     * @param password if the file is encrypted, you must provide a decryption password.
     * @param ignoreEncryptedPrivateKeys should the function fail (false) or just not return
     *        encrypted private keys (true)?
     * @return a list of [KeyPair]s, keys and [X509Certificate]s.
     * @throws UnrecognizedCryptographicFormatException if the stream is of an unknown cryptographic format.
     * @throws PasswordRequiredException if the file is encrypted but no password is given.
     * @throws WrongPasswordException if a password is given but it's not correct.
     */
    @JvmStatic
    @Throws(IOException::class, InvalidKeySpecException::class, NoSuchAlgorithmException::class,
            CertificateException::class, PasswordException::class)
    fun loadFrom(stream: InputStream, password: String?, ignoreEncryptedPrivateKeys: Boolean): List<Any> {
        // Sniffing the format needs mark/reset, so wrap streams that don't support it.
        val wrappedStream = if (stream.markSupported()) stream else BufferedInputStream(stream)
        wrappedStream.mark(16384)   // Needs to be big enough to sniff properly.

        // Determine the file format. First, load a few bytes, enough to be sure we have a reasonable start.
        val buf = wrappedStream.readNBytes(1024)

        // The data is too short to possibly hold something useful.
        if (buf.size < 3)
            // Empty input, and input of only 1 or 2 bytes, is rejected here before any format is
            // tried.
            throw UnrecognizedCryptographicFormatException()

        // Reset the stream.
        wrappedStream.reset()

        // A PEM armour prefix means PEM format. Otherwise, treat the data as binary DER.
        if ("-----BEGIN" in buf.decodeToString()) {
            Logger.trace { "Parsing stream as PEM." }
            val result = ArrayList<Any>()
            try {
                // Kotlin's reader() decodes as UTF-8. The stream was reset, so the sniffed bytes
                // are parsed again from the start.
                val reader = PEMParser(wrappedStream.reader())
                while (true) {
                    val next = reader.readObject() ?: break
                    Logger.trace { "Read PEM object of type ${next.javaClass.name}" }
                    // A null conversion is an encrypted key skipped for lack of a password, so
                    // nothing is added.
                    val converted = convertPEM(next, password, ignoreEncryptedPrivateKeys) ?: continue
                    // A PKCS#7 object converts to a list of certificates.
                    if (converted is List<*>)
                        @Suppress("UNCHECKED_CAST")
                        result.addAll(converted as Collection<Any>)
                    else
                        result.add(converted)
                }
            } catch (e1: PEMException) {
                // Pass the cause on so the whole stack trace is available for diagnosis.
                throw UnrecognizedCryptographicFormatException(e1)
            } catch (e2: IOException) {
                // Read failures of the underlying stream are reported as format errors too.
                throw UnrecognizedCryptographicFormatException(e2)
            }
            return result
        } else {
            // Binary DER: a series of top level objects, each of which is identified by its structure.
            val result = ArrayList<Any>()
            try {
                do {
                    Logger.trace { "Parsing stream as DER." }
                    // The mark is set at the start of each top-level object so that a PKCS#12
                    // store can be re-read from its first byte. Reset only works if no more than
                    // 65536 bytes have been read since this mark.
                    wrappedStream.mark(65536)
                    // A fresh ASN1InputStream reads one object from the shared stream. A null
                    // result means the stream ended between objects, which ends the loop.
                    val next = ASN1InputStream(wrappedStream).readObject() ?: break

                    val (isPKCS12, newResults) = sniffASN1AndConvert(next, password, wrappedStream)
                    result.addAll(newResults)

                    if (isPKCS12) {
                        // The whole stream was read as a PKCS#12 store, so there's nothing more to read.
                        break
                    }
                    // Otherwise keep reading: a file may hold several objects one after another.
                } while (true)
            } catch (e: UnrecognizedCryptographicFormatException) {
                throw e // Pass through.
            } catch (e: PasswordException) {
                // Pass it through unchanged so it isn't reported as a format problem.
                throw e
            } catch (e: Exception) {
                // Something went wrong parsing the DER, so report the stream as being of an unrecognized format.
                throw UnrecognizedCryptographicFormatException(e, "Problems whilst attempting to parse stream as ASN.1")
            }
            return result
        }
    }

    /**
     * The class is sealed, so these two subclasses are the only PasswordExceptions. Callers can
     * catch the base type to handle both.
     */
    sealed class PasswordException(msg: String): Exception(msg)
    class PasswordRequiredException : PasswordException("An encrypted private key was found but no password was provided.")
    class WrongPasswordException : PasswordException("An encrypted private key was found but the password was wrong.")

    private fun convertPEM(bcObj: Any, password: String?, ignoreEncryptedPrivateKeys: Boolean): Any? {
        return when (bcObj) {
            is PEMKeyPair -> JcaPEMKeyConverter().getKeyPair(bcObj)
            is PKCS8EncryptedPrivateKeyInfo -> {
                // With no password, an encrypted PKCS#8 key is skipped when ignoring is requested
                // and otherwise stops the whole load.
                if (password == null && ignoreEncryptedPrivateKeys) return null
                if (password == null)
                    throw PasswordRequiredException()
                val keyDecryptor = JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BouncyCastleProvider()).build(password.toCharArray())
                // Any PKCSException during decryption is reported as a wrong password.
                val decrypted = try { bcObj.decryptPrivateKeyInfo(keyDecryptor) } catch (e: PKCSException) { throw WrongPasswordException() }
                JcaPEMKeyConverter().getPrivateKey(decrypted)
            }
            is PrivateKeyInfo -> {
                val key = JcaPEMKeyConverter().getPrivateKey(bcObj)
                // RSA CRT and EC private keys become KeyPairs by recomputing the public key. Any
                // other private key type is returned alone.
                when (key) {
                    is RSAPrivateCrtKey -> upgradeRSAPrivateKeyToKeyPair(key)
                    is ECPrivateKey -> upgradeECPrivateKeyToKeyPair(bcObj, key)
                    else -> key
                }
            }
            is SubjectPublicKeyInfo -> JcaPEMKeyConverter().getPublicKey(bcObj)
            is X509CertificateHolder -> JcaX509CertificateConverter().getCertificate(bcObj)
            // If there was a private key stored in the stream but no password given, the whole file
            // is unusable to us unless encrypted keys are to be ignored.
            is PEMEncryptedKeyPair -> {
                if (password == null) {
                    if (!ignoreEncryptedPrivateKeys)
                        throw PasswordRequiredException()
                    null
                } else {
                    val decryptor = JcePEMDecryptorProviderBuilder().setProvider(BouncyCastleProvider()).build(password.toCharArray())
                    // Any PEMException during decryption is reported as a wrong password.
                    val decrypted = try { bcObj.decryptKeyPair(decryptor) } catch (e: PEMException) { throw WrongPasswordException() }
                    JcaPEMKeyConverter().getKeyPair(decrypted)
                }
            }
            is ContentInfo -> {
                // This is a PKCS#7 stream.
                val signedData = CMSSignedData(ContentInfo.getInstance(bcObj))
                signedData.certificates.toJCAList()
            }
            else -> throw UnrecognizedCryptographicFormatException(null, "Don't know how to convert to JCA object of type ${bcObj.javaClass.name}")
        }
    }

    /**
     * When reading a PEM stream, if we see an elliptic curve private key, we may not find a public key in it because
     * some keypair generators decide not to bother storing it. We need the public key in order to sign stuff, so it
     * is recomputed from the private scalar and the curve's generator point.
     */
    private fun upgradeECPrivateKeyToKeyPair(bcPrivKeyInfo: PrivateKeyInfo, jcaPrivKey: ECPrivateKey): KeyPair {
        val bcPrivKey = PrivateKeyFactory.createKey(bcPrivKeyInfo) as ECPrivateKeyParameters
        // The public point is Q = d·G, the private scalar times the curve's generator.
        val pubParams = bcPrivKey.parameters.g.multiply(bcPrivKey.d)
        val spki = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(ECPublicKeyParameters(pubParams, bcPrivKey.parameters))
        val jcaPubKey = JcaPEMKeyConverter().getPublicKey(spki)
        return KeyPair(jcaPubKey, jcaPrivKey)
    }

    /**
     * If we're reading a file in some unknown format, then we have to figure out what it is for ourselves. Here we
     * discriminate between DER lists that might be certificates or might be keys.
     *
     * The boolean component of the result indicates whether we know this is a PKCS#12 file and so there won't be
     * any more objects to come. If it's a true result then further parsing should stop.
     */
    private fun sniffASN1AndConvert(asn1Obj: ASN1Primitive, password: String?, stream: InputStream): Pair<Boolean, List<Any>> {
        val result: List<Any>
        val isPKCS12: Boolean
        if (asn1Obj is ASN1Sequence) {
            Logger.trace { "Sniffing ASN.1 content: $asn1Obj" }
            // The top-level sequence length picks the structure. 9 fields is a PKCS#1 RSA private
            // key (version, n, e, d, p, q, dP, dQ, qInv). 4 is an EC private key carrying both its
            // optional curve parameters and public key. 3 is a certificate, a PKCS#8 key or a
            // PKCS#12 PFX. 2 is a SubjectPublicKeyInfo. An EC key lacking either optional field
            // has another length and is sniffed by that length instead.
            when (asn1Obj.size()) {
                // Raw RSA private key.
                9 -> {
                    val privInfo = RSAPrivateKey.getInstance(asn1Obj)
                    val pubInfo = RSAPublicKey(privInfo.modulus, privInfo.publicExponent)
                    val algID = AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE)
                    val privInfo2 = PrivateKeyInfo(algID, privInfo)
                    val pubInfo2 = SubjectPublicKeyInfo(algID, pubInfo)
                    val kp = PEMKeyPair(pubInfo2, privInfo2)
                    result = listOf(JcaPEMKeyConverter().getKeyPair(kp))
                    // This isn't a PKCS#12 file.
                    isPKCS12 = false
                }
                4         -> {
                    // Raw EC private key, with the curve parameters and optionally the public key.
                    val ecPrivateKey = org.bouncycastle.asn1.sec.ECPrivateKey.getInstance(asn1Obj)
                    // The EC key's curve parameters become the algorithm parameters shared by the
                    // private and public key infos.
                    val algID = AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, ecPrivateKey.parametersObject.toASN1Primitive())
                    val privInfo2 = PrivateKeyInfo(algID, ecPrivateKey)
                    val pub = ecPrivateKey.publicKey
                    val pair: PEMKeyPair = if (pub != null) {
                        val pubInfo2 = SubjectPublicKeyInfo(algID, pub.bytes)
                        PEMKeyPair(pubInfo2, privInfo2)
                    } else {
                        // No public key was stored, so the pair is built from the private key info
                        // alone.
                        PEMKeyPair(null, privInfo2)
                    }
                    result = listOf(JcaPEMKeyConverter().getKeyPair(pair))
                    isPKCS12 = false
                }
                // Certificate -> TBSCert, sigAlgID, sig.
                3 -> {
                    val first = asn1Obj.getObjectAt(0)
                    Logger.trace { "Sniffed 3 ASN.1 objects, first is of type: ${first.javaClass.name}" }
                    if (first is ASN1Integer) {
                        val second = asn1Obj.getObjectAt(1)
                        // PKCS#12 PFX -> version 3, ContentInfo of type data, MAC data
                        val pkcs12: List<Serializable>? =
                            if (first.hasValue(3) && second is ASN1Sequence &&
                                    second.getObjectAt(0) == PKCSObjectIdentifiers.data) {
                            // The key store reader needs the whole stream from the start, so reset it here.
                            stream.reset()
                            readPKCS12(stream, password, false)
                        } else {
                            null
                        }
                        if (pkcs12 != null) {
                            result = pkcs12
                            isPKCS12 = true
                        } else {
                            // An integer-first sequence that is not a PFX is read as a PKCS#8
                            // PrivateKeyInfo. It is returned as a bare private key rather than a
                            // KeyPair, so loadKeyPairsFrom drops it.
                            result = listOf(JcaPEMKeyConverter().getPrivateKey(PrivateKeyInfo.getInstance(asn1Obj)))
                            isPKCS12 = false
                        }
                    } else if (first is ASN1Sequence) {
                        Logger.trace { "Sniffed a sequence" }
                        val holder = X509CertificateHolder(Certificate.getInstance(asn1Obj))
                        result = listOf(JcaX509CertificateConverter().getCertificate(holder))
                        isPKCS12 = false
                    } else {
                        throw UnrecognizedCryptographicFormatException(null,
                                "Sequence[3] with unrecognized first object type: ${first}")
                    }
                }
                // A public key, or an encrypted private key which can't be read from DER.
                2 -> {
                    // The general handler in loadFrom catches this UnsupportedOperationException,
                    // so it surfaces as UnrecognizedCryptographicFormatException.
                    if (password != null)
                        throw UnsupportedOperationException("Reading encrypted private keys from DER format isn't currently supported.")
                    val pubInfo = SubjectPublicKeyInfo.getInstance(asn1Obj)
                    val pub = JcaPEMKeyConverter().getPublicKey(pubInfo)
                    result = listOf(pub)
                    isPKCS12 = false
                }
                else      -> {
                    throw UnrecognizedCryptographicFormatException(null,
                            "Binary data with a top level ASN.1 sequence of length ${asn1Obj.size()} unrecognized.")
                }
            }
        } else {
            throw UnrecognizedCryptographicFormatException(null, "(Possible) ASN.1 stream with top level ${asn1Obj} unrecognized.")
        }
        return Pair(isPKCS12, result)
    }

    /**
     * Utility function for loading key pairs and certs out of cryptographic hardware via the SunPKCS11 provider.
     * The configuration must contain at least a "name" and a "library" entry.
     */
    @JvmStatic
    fun loadFromHardware(configuration: Map<String, String>, password: String, ignoreEntriesWithErrors: Boolean = true): Map<String, List<Any>> {
        // require throws IllegalArgumentException before any temporary file is created.
        require("name" in configuration)
        require("library" in configuration)
        val configFile = Files.createTempFile(".tmp-sunpkcs11-config", ".txt")
        try {
            // Each map entry becomes one "key = value" line of the SunPKCS11 configuration file,
            // in the map's iteration order.
            val lines = configuration.entries.map {
                "${it.key} = ${it.value}"
            }
            configFile.writeLines(lines)
            // On Windows, let the HSM library's own dependencies be found in its directory.
            if ("win" in System.getProperty("os.name").lowercase(Locale.ROOT)) {
                // The require above guarantees a "library" entry, so the !! cannot throw here.
                windowsDLLPathHack(configuration["library"]!!)
            }
            // configure returns a new provider instance for this configuration. The key store
            // below is given that instance directly rather than looking it up by name.
            val provider = Security.getProvider("SunPKCS11").configure(configFile.absolutePathString())
            Security.addProvider(provider)

            val ks = KeyStore.getInstance("PKCS11", provider)

            // A PKCS#11 store has no stream to read, and the password is passed to load as the
            // token PIN.
            return readKeyStore(null, password, ks, ignoreEntriesWithErrors)
        } finally {
            // Always remove the temporary configuration file.
            configFile.deleteExisting()
        }
    }

    /**
     * Adds the directory of the given DLL to the Windows DLL search path via SetDllDirectoryW, so that libraries
     * it depends on can be found next to it.
     */
    private fun windowsDLLPathHack(library: String) {
        val path = Path.of(library)
        require(path.exists())
        val dir = path.parent
        val arena = try {
            ResourceScope.newConfinedScope()
        } catch (ncdf: NoClassDefFoundError) {
            // The foreign memory API isn't available on this JDK, so carry on without the adjustment.
            Logger.warn(CryptographicFilesWindowsDLLPathHackScopeClosure)
            return
        }
        // loaderLookup only sees libraries loaded through this class loader, so kernel32 is loaded
        // explicitly to make SetDllDirectoryW visible.
        System.load("c:\\windows\\system32\\kernel32.dll")
        val symbol = SymbolLookup.loaderLookup().lookup("SetDllDirectoryW")
        if (symbol.isEmpty) {
            Logger.warn("Could not locate SetDllDirectoryW in symbol search scope, not applying HSM DLL search path adjustment. This may cause HSM driver load errors.")
            return
        }
        // The function is declared as taking one pointer and returning nothing, so any result from
        // SetDllDirectoryW is discarded.
        val desc = FunctionDescriptor.ofVoid(CLinker.C_POINTER)
        val methodType = MethodType.methodType(Void.TYPE, MemoryAddress::class.java)
        val handle = CLinker.getInstance().downcallHandle(symbol.get(), methodType, desc)
        // Closing the confined scope frees the native string once the call returns. The scope can
        // only be used on the thread that created it.
        arena.use {
            val addressOfString = it.toCWideString(dir.toString())
            Logger.info("Extending DLL search path to include $dir")
            handle.invoke(addressOfString)
        }
    }

    // Allocates a NUL terminated UTF-16LE copy of the string in this scope.
    private fun ResourceScope.toCWideString(str: String): MemoryAddress {
        // UTF_16LE encodes without a byte order mark, two bytes per character in the Basic
        // Multilingual Plane.
        val chars = str.toByteArray(Charsets.UTF_16LE)
        // Two bytes beyond the encoded characters are left for the UTF-16 NUL terminator, and put
        // writes only the characters. A 10-character directory needs 20 + 2 = 22 bytes.
        val segment = MemorySegment.allocateNative(chars.size.toLong() + 2, this)
        segment.asByteBuffer().put(chars)
        return segment.address()
    }

    /**
     * The per-alias lists are flattened in HashMap iteration order, not in alias order.
     */
    fun readPKCS12(stream: InputStream, password: String?, ignoreEntriesWithErrors: Boolean): List<Serializable> {
        val ks = KeyStore.getInstance("PKCS12")
        Logger.debug { "Reading PKCS#12 store, password ${if (password == null) "not provided" else "provided"}" }
        return readKeyStore(stream, password, ks, ignoreEntriesWithErrors).values.flatten()
    }

    private fun readKeyStore(stream: InputStream?, password: String?, ks: KeyStore, ignoreEntriesWithErrors: Boolean): Map<String, List<Serializable>> {
        try {
            // The IOException from load is inspected below, and any other exception from load
            // propagates unchanged.
            ks.load(stream, password?.toCharArray())
        } catch (ioe: IOException) {
            // The KeyStore API wraps far too many errors in a generic IOException from this call, so we have to
            // inspect the cause to translate it to a better exception.
            if (ioe.cause != null && ioe.cause is java.security.UnrecoverableKeyException) {
                if (password == null)
                    throw PasswordRequiredException()
                else
                    throw WrongPasswordException()
            } else { // Something else of some sort, rethrow.
                throw ioe
            }
        }

        val aliases = Collections.list(ks.aliases())   // Enumerations are not iterators ...
        Logger.info { "Loaded key store with ${aliases.size} aliases" }
        if (aliases.isEmpty()) {
            // A store with no aliases is reported as an unrecognized format.
            throw UnrecognizedCryptographicFormatException(null, "Key store doesn't seem to contain any keys or certificates.")
        }

        // If the password is null, the KeyStore API will treat that as no password being needed which works for
        // aliases that point at certificates, but not keys. OTOH if you give it a password and the alias points
        // at a cert and not a key, then you get an exception.
        val protParam = password?.let { KeyStore.PasswordProtection(it.toCharArray()) }
        val results = HashMap<String, MutableList<Serializable>>()
        for (alias in aliases) {
            Logger.debug { "Processing alias '$alias' within key store" }
            try {
                // The list is created before the entry is read. An alias whose entry fails and is
                // ignored therefore still appears in the result, with an empty list.
                val result = results.getOrPut(alias) { ArrayList() }
                val entry = ks.getEntry(alias, if (ks.isKeyEntry(alias)) protParam else null)
                if (entry is KeyStore.PrivateKeyEntry) {
                    // Private keys are returned as key pairs, along with their certificate chain.
                    val privkey = entry.privateKey
                    // RSA CRT keys carry their own modulus and public exponent. Other key types
                    // take the public key from the entry's leaf certificate.
                    val keyPair =  when (privkey) {
                        is RSAPrivateCrtKey -> upgradeRSAPrivateKeyToKeyPair(privkey)
                        else -> KeyPair(entry.certificate.publicKey, entry.privateKey)
                    }
                    // The certificate chain is added before the key pair, so each key alias yields
                    // its certificates followed by one KeyPair.
                    val chain = entry.certificateChain
                    result.addAll(chain)
                    result.add(keyPair)
                } else if (entry is KeyStore.TrustedCertificateEntry) {
                    result.add(entry.trustedCertificate as X509Certificate)
                }
            } catch (e: UnrecoverableKeyException) {
                if (password == null)
                    throw PasswordRequiredException()
                throw WrongPasswordException()
            } catch (e: Exception) {
                if (ignoreEntriesWithErrors) {
                    Logger.error(e, "Attempt to read HSM entry '$alias' failed, ignoring.")
                    continue
                } else {
                    throw e
                }
            }
        }
        if (results.isEmpty()) {
            throw UnrecognizedCryptographicFormatException(null, "Was unable to read any keys or certificates from the store.")
        } else {
            return results
        }
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    private fun upgradeRSAPrivateKeyToKeyPair(k: RSAPrivateCrtKey): KeyPair {
        return KeyPair(KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(k.modulus, k.publicExponent)), k)
    }

    fun saveToPKCS12(output: OutputStream,
                     passphrase: String?,
                     oldAlgorithms: Boolean,
                     vararg entries: KeyStore.Entry) {
        // The PKCS#12 algorithms can only be chosen through global security properties, so the current values are
        // saved, overridden when old algorithms are requested, and restored afterwards.
        val keyProtAlg: String? = Security.getProperty("keystore.pkcs12.keyProtectionAlgorithm")
        val certProtAlg: String? = Security.getProperty("keystore.pkcs12.certProtectionAlgorithm")
        val macAlg: String? = Security.getProperty("keystore.pkcs12.macAlgorithm")
        // This is checked before any security property is changed, so a rejected call leaves the
        // global settings untouched.
        if (oldAlgorithms && passphrase == null) {
            throw IllegalArgumentException("Password-less PKCS#12 stores aren't supported by older implementations.")
        }
        // These are JVM-wide security properties, so any other PKCS#12 store written while they
        // are set also uses these algorithms.
        if (oldAlgorithms) {
            Security.setProperty("keystore.pkcs12.keyProtectionAlgorithm", "PBEWithSHA1AndDESede")
            Security.setProperty("keystore.pkcs12.certProtectionAlgorithm", "PBEWithSHA1AndRC2_40")
            Security.setProperty("keystore.pkcs12.macAlgorithm", "HmacPBESHA1")
        }
        val ks = KeyStore.getInstance("PKCS12")
        // Loading with a null stream creates an empty key store ready for entries.
        ks.load(null, null)
        val password = passphrase?.toCharArray()
        // A null passphrase gives a PasswordProtection with a null password, which yields a store
        // without a password.
        val protection = KeyStore.PasswordProtection(password)
        // Aliases are entry1, entry2 and so on, in the order the entries are passed.
        var i = 1
        for (entry in entries) {
            ks.setEntry("entry${i++}", entry, protection)
        }
        ks.store(output, password)

        if (oldAlgorithms) {
            Security.setProperty("keystore.pkcs12.keyProtectionAlgorithm", keyProtAlg ?: "")
            Security.setProperty("keystore.pkcs12.certProtectionAlgorithm", certProtAlg ?: "")
            Security.setProperty("keystore.pkcs12.macAlgorithm", macAlg ?: "")
        }
    }

    fun saveToPKCS12(path: Path,
                     passphrase: String?,
                     oldAlgorithms: Boolean,
                     vararg entries: KeyStore.Entry) {
        path.outputStream().use {
            saveToPKCS12(it, passphrase, oldAlgorithms, *entries)
        }
    }

    fun generateCSRForKey(subject: String, keyPair: KeyPair): String {
        val csrSubject = try {
            X500Name(subject)
        } catch (e: Exception) {
            throw IllegalArgumentException("The certificate subject name isn't valid. It needs to be an X.500 name like this: emailAddress=foo@bar.com, CN=\"Your Organization Or Personal Name\"", e)
        }
        val builder = JcaPKCS10CertificationRequestBuilder(csrSubject, keyPair.public)
        // The signature algorithm follows the public key type, and the private key must match it
        // for the CSR signature to verify.
        val signer = when (keyPair.public) {
            is java.security.interfaces.RSAPublicKey ->
                JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private)
            is ECPublicKey ->
                JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.private)
            else -> throw UnsupportedOperationException("Can't make CSR for ${keyPair.public.algorithm}")
        }
        val csr = builder.build(signer)
        val writer = StringWriter()
        JcaPEMWriter(writer).use {
            // The PEM block is labelled CERTIFICATE REQUEST and holds the DER encoding of the
            // PKCS#10 request.
            it.writeObject(PemObject("CERTIFICATE REQUEST", csr.encoded))
        }
        // Strip carriage returns from the PEM output.
        return writer.buffer.toString().replace("\r", "")
    }
}
