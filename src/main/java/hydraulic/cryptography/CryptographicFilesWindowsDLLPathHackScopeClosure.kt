/*
 * Returns a fixed message naming the VM arguments needed when native access for the HSM DLL path
 * adjustment is unavailable.
 */
package hydraulic.cryptography

internal object CryptographicFilesWindowsDLLPathHackScopeClosure : () -> String {
    override fun invoke(): String {
        return "Cannot load Panama, so cannot apply HSM DLL search path adjustment. Make sure you have these VM arguments set: --add-modules jdk.incubator.foreign --enable-native-access=ALL-UNNAMED"
    }
}
