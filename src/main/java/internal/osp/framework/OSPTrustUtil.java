package internal.osp.framework;

import internal.atlaslite.jcce.crypto.PasswordHolder;
import internal.atlaslite.jcce.logging.CommonLogger;
import internal.atlaslite.jcce.logging.LogMessageBuilder;
import internal.atlaslite.jcce.resolver.VariableReferenceResolver;
import internal.atlaslite.jcce.util.CertificateUtil;
import internal.atlaslite.jcce.util.HexUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.osp.framework.configuration.PasswordLoader;
import internal.osp.framework.configuration.schema.CFGOKeyStore;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.Level;

/**
 * Static trust model utilities.
 *
 */
public abstract class OSPTrustUtil
{

    /**
     * Logs the characteristics of the keystore. Typically invoked upon
     * successful loading of the store.
     *
     * @param log used for logging
     * @param cfgKeyStore which was used to loaded
     * @param keyStore to log
     * @param description User supplied description.   
     */
    public static void logKeyStore(CommonLogger log, CFGOKeyStore cfgKeyStore,
                                   KeyStore keyStore, String description)
    {        
        // The loggable name of the configuration is used as the keystore id.
        logKeyStore(log, cfgKeyStore.getLoggableName(), keyStore, description);
    }
    
    /**
     * Logs the characteristics of the keystore. Typically invoked upon
     * successful loading of the store.
     *
     * @param log used for logging
     * @param id the name of the keystore
     * @param keyStore the keystore
     * @param description user supplied description
     */
    public static void logKeyStore(CommonLogger log, String id,
                                   KeyStore keyStore, String description)
    {        
        // This returns before any work when FINER is not loggable, because walking every alias and
        // certificate is costly.
        if ( !log.isLoggableFiner() ) // expensive
            return;
        // Terse lines are built at FINER and per-alias detail at FINEST. try-with-resources closes
        // the builder on every path. Any Throwable raised while building, including from the
        // keystore, is swallowed, so logging never fails the keystore load that called it.
        try (LogMessageBuilder lb = new LogMessageBuilder(Level.FINER,
                                                          Level.FINEST,
                                                          log))
        {
            StringUtil.labelTerse(lb, "Loaded keystore", 0);
            StringUtil.toStringTerse(lb, "Keystore", id, 1);
            StringUtil.toStringTerse(lb, "Description", description, 1);
            if ( lb.isLoggableVerbose() )
            {
                // Aliases are listed only when FINEST is loggable.
                Enumeration<String> names = keyStore.aliases();
                while( names.hasMoreElements() )
                {
                    String alias = names.nextElement();
                    StringUtil.toStringVerbose(lb, "Alias", alias, 1);
                    Certificate cert = keyStore.getCertificate(alias);
                    // KeyStore.getCertificate returns null for an alias that holds no certificate.
                    // Such aliases are listed by name only.
                    if (cert == null)
                    {
                        // no certificate details to log
                        continue;
                    }
                    StringUtil.toStringVerbose(lb, "Type", cert.getType(), 2);
                    if (cert instanceof X509Certificate)
                    {
                        X509Certificate xcert = (X509Certificate)cert;
                        // BigInteger.toByteArray is two's complement, so a leading 00 byte appears
                        // when the top bit is set. For example, serial 255 gives the two bytes 00
                        // and FF.
                        String sn = HexUtil.bytesToHex(xcert.getSerialNumber().toByteArray());
                        StringUtil.toStringVerbose(lb, "Issuer DN", xcert.getIssuerDN(), 2);
                        StringUtil.toStringVerbose(lb, "Subject DN", xcert.getSubjectDN(), 2);
                        StringUtil.toStringVerbose(lb, "Serial number", sn, 2);
                        Date date = xcert.getNotAfter();
                        // The expiry is logged only when a date is present.
                        if (date != null)
                            StringUtil.toStringLogDateVerbose(lb, "Expiration", date.getTime(), 2);
                        // X509Certificate.getKeyUsage returns null when the certificate has no key
                        // usage extension, and that null is passed on as is.
                        StringUtil.toStringVerbose(lb, "Key usage", CertificateUtil.KeyUsage.buildDescriptionList(
                                xcert.getKeyUsage()), 2);
                        StringUtil.toStringVerbose(lb, "Extended key usage", xcert.getExtendedKeyUsage(), 2);                        
                    }
                }     
            }
        }
        catch (Throwable t) // suppress logging errors
        {
        }
    }

    /**
     * Returns a password from either a configured value
     * or a property variable, the latter requiring use of
     * the supplied password loader.
     *
     * @param configValue to parse and use to build the password
     * @param pwdLoader optional - if null, the configured value is used as is
     * @return password holder -- don't forget to destroy!
     */
    public static PasswordHolder getPassword(String configValue, PasswordLoader pwdLoader)
    {
        // This stays null when configValue is undefined, so the holder may wrap null.
        char[] password = null;

        // Grab material from the XML
        if (StringUtil.isDefined(configValue))
        {
            // If a property loader exists we may be referring to properties
            if (pwdLoader != null)
            {
                // Only with a loader is the value parsed as a variable reference. Without one it
                // is taken literally.
                VariableReferenceResolver.ParsedReference data = VariableReferenceResolver.parseReference(configValue);
                // When the loader returns a password, any default is ignored. When the property is
                // missing and no default is defined, the password remains null.
                if (data != null)
                {
                    // Internally we must never hold on to passwords longer than required
                    password = pwdLoader.getPassword(data.getPropertyName());

                    // Property values can use default values
                    if ((password == null) && StringUtil.isDefined(data.getDefaultValue()))
                        password = data.getDefaultValue().toCharArray();
                }
                else
                {
                    // A defined value that is not a reference is used as the literal password.
                    password = configValue.toCharArray();
                }
            }
            else
            {
                // Raw XML value
                password = configValue.toCharArray();
            }
        }
        // The caller owns the returned holder and must destroy it.
        return new PasswordHolder(password);
    }


}
