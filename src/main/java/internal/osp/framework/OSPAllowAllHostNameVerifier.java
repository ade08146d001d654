package internal.osp.framework;

import internal.osp.framework.logging.OSPLogging;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * This class logs and returns true always.
 */
public class OSPAllowAllHostNameVerifier implements HostnameVerifier {

    /**
     * This method logs the host name and certificate details and returns true always.
     * @param urlHostName  The URL host name.
     * @param peerSession SSLSession used for the connection to dump cert details.
     */
    @Override
    public boolean verify(String urlHostName, SSLSession peerSession) {
        // The buffer is built only when finest logging is on. The result is true for every host
        // name and session whether or not this branch runs.
        if (OSPLogging.isLoggableFinest()) {

            StringBuffer bufLogInfo = new StringBuffer(256);
            bufLogInfo.append("Allowing Peer SSL Connection: urlHostName: ");
            bufLogInfo.append(urlHostName);
            bufLogInfo.append("\n");

            //  Capture the cert info to a buffer
            try {
                // getPeerCertificates throws when the peer was not authenticated. The catch below
                // logs that, and the host line collected so far is still logged.
                Certificate peerCerts[] = peerSession.getPeerCertificates();
                
                if (null != peerCerts) {
                    for (int i = 0; i < peerCerts.length; i ++) {
                        bufLogInfo.append("  Cert Chain Entry #");
                        bufLogInfo.append(i);
                        bufLogInfo.append("\n");
                        
                        // Entries that are not X.509 certificates log only their index line.
                        if ( peerCerts[i] instanceof X509Certificate ) {
                            Principal issuer = ((X509Certificate)peerCerts[i]).getIssuerDN();
                            Principal subject = ((X509Certificate)peerCerts[i]).getSubjectDN();
                            bufLogInfo.append("    Issuer: ");
                            bufLogInfo.append(issuer.getName());
                            bufLogInfo.append(", Subject: ");
                            bufLogInfo.append(subject.getName());
                            bufLogInfo.append("\n");
                        }
                    }
                }
            } catch (Throwable e) {
                // Ignore this error and just try finest log it:
                OSPLogging.logFinest("Error attempting to validate a certificate host name: " + e.toString());
            }

            // Now actually log it if its enabled:
            OSPLogging.logFinest(bufLogInfo.toString());
        }

        
        // Allow always
        return true;
    }
    
}
