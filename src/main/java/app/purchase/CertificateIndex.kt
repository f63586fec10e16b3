/*
 * Indexes trust-root certificates by subject name so OkHttp can find the root that issued a given
 * certificate. A lookup takes the roots whose subject equals the certificate's issuer and returns
 * the first whose public key verifies its signature, or null.
 */
package app.purchase

import okhttp3.internal.tls.TrustRootIndex

import java.security.cert.X509Certificate
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import javax.security.auth.x500.X500Principal

class CertificateIndex(vararg certificates: X509Certificate) : TrustRootIndex {
    private val certificateIndex: Map<X500Principal, Set<X509Certificate>>

    init {
        // Certificates that share a subject go into one insertion-ordered set, so equal duplicates
        // are kept once and candidates are tried in constructor order.
        certificateIndex = certificates.fold(LinkedHashMap<X500Principal, MutableSet<X509Certificate>>()) { hashMap, x509Certificate ->
            val key: X500Principal = x509Certificate.subjectX500Principal
            var set = hashMap.get(key)
            if (set == null) {
                val hashSet: MutableSet<X509Certificate> = LinkedHashSet()
                hashMap.put(key, hashSet)
                set = hashSet
            }
            set.add(x509Certificate)
            hashMap
        }
    }

    override fun findByIssuerAndSignature(certificate: X509Certificate): X509Certificate? {
        return certificateIndex.get(certificate.issuerX500Principal)?.firstOrNull {
            // Any failure of verify, such as a wrong key, counts as no match and the next
            // candidate is tried.
            try {
                certificate.verify(it.publicKey)
                true
            } catch (exception: Exception) {
                false
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        return other === this || (other is CertificateIndex) && certificateIndex == other.certificateIndex
    }

    override fun hashCode(): Int {
        return certificateIndex.hashCode()
    }

}
