/*
 * Models a CryptoAlgorithms element that lists Encryption names as strings and MAC entries as
 * HmacAlgorithm values, each kept in a HashSet so duplicates collapse and order is not kept.
 * Parsing reads the text of each child through XPath expressions compiled once at class load,
 * dropping undefined names and null or NONE MAC values, and createElement writes the sets back as
 * child elements. Equality, ordering and hashing all treat the two sets as unordered contents,
 * with the MAC set compared first.
 */
package internal.osp.framework.configuration.schema.base;

import internal.atlaslite.jcce.crypto.HmacAlgorithm;
import internal.atlaslite.jcce.enumerations.Cardinality;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.HashCodeUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.validation.items.ElementDefStaticChild;
import internal.atlaslite.jcce.xml.w3c.XMLBase;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactory;
import internal.atlaslite.jcce.xml.w3c.XMLBaseFactoryImpl;
import internal.atlaslite.jcce.xml.w3c.XMLUtil;
import internal.atlaslite.jcce.xml.w3c.XPathCollections;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * <code>CFGOCryptoAlgorithms</code> represents the <code>CryptoAlgorithms</code> element, holding
 * <code>Encryption</code> and <code>MAC</code> algorithm entries.
 */
public class CFGOCryptoAlgorithms extends XMLBase implements Comparable<CFGOCryptoAlgorithms> {

    private static final String ELEMENT_CRYPTO_ALGORITHMS = "CryptoAlgorithms";
    private static final String ELEMENT_ENCRYPTION = "Encryption";
    private static final String ELEMENT_MAC = "MAC";

    /**
     * Simple XPaths relative to the CryptoAlgorithms element
     */
    private static final String ENC_ALGORITHM_PATH = CFGOConstants.CFGO_NS.getPrefix().getValue() + ":" + ELEMENT_ENCRYPTION + "/text()";
    /**
     * Like the Encryption path, this has the form prefix:Name/text(), selecting text of direct
     * children; the prefix must resolve through the XPath from CFGOUtil.
     */
    private static final String MAC_ALGORITHM_PATH = CFGOConstants.CFGO_NS.getPrefix().getValue() + ":" + ELEMENT_MAC + "/text()";

    private static final XPathExpression ENC_ALGORITHM_EXP;
    private static final XPathExpression MAC_ALGORITHM_EXP;

    /**
     * Sets rather than lists: a repeated algorithm is stored once, and iteration order, and so
     * output order, is not fixed.
     */
    private final Collection<HmacAlgorithm> macAlgorithms = new HashSet<HmacAlgorithm>();
    private final Collection<String> encryptionAlgorithms = new HashSet<String>();

    static {
        // Compiled once per class load; a compile failure is rethrown unchecked, so the class
        // fails to initialise.
        XPath xpath = CFGOUtil.getCfgoXPath();
        try {
            ENC_ALGORITHM_EXP = xpath.compile(ENC_ALGORITHM_PATH);
            MAC_ALGORITHM_EXP = xpath.compile(MAC_ALGORITHM_PATH);
        } catch (XPathExpressionException e) {
            throw new RuntimeException("Error initializing XPath expressions", e);
        }
    }

    public static XMLBaseFactory<CFGOCryptoAlgorithms> getFactory() {
        // Returns a new factory object on each call.
        return new XMLBaseFactoryImpl<CFGOCryptoAlgorithms>(CFGOConstants.CFGO_NS, ELEMENT_CRYPTO_ALGORITHMS) {

            @Override
            public CFGOCryptoAlgorithms newInstance(Element element) {
                return new CFGOCryptoAlgorithms(element);
            }
        };
    }

    /**
     * Declares this element as an optional child that may occur at most once.
     */
    public static final ElementDefStaticChild ELEMENT_DEF_ZERO_OR_ONE = new ElementDefStaticChild(ELEMENT_CRYPTO_ALGORITHMS,
            CFGOConstants.CFGO_NS, Cardinality.ZEROORONE);

    /**
     * Create a new empty instance of <code>CFGOCryptoAlgorithms</code>
     */
    public CFGOCryptoAlgorithms() {
        super(ELEMENT_CRYPTO_ALGORITHMS, CFGOConstants.CFGO_NS);
    }

    /**
     * Copy instance
     *
     * @param me instance to copy
     */
    public CFGOCryptoAlgorithms(CFGOCryptoAlgorithms me) {
        super(me);
        // Passes the other instance's read-only views to the setters; this instance keeps its own
        // HashSet fields.
        setEncryptionAlgorithms(me.getEncryptionAlgorithms());
        setMACAlgorithms(me.getMACAlgorithms());
    }

    private CFGOCryptoAlgorithms(Element element) {
        super(element);
        for (Node node : XPathCollections.newCollection(element, ENC_ALGORITHM_EXP)) {
            Text nodeVal = (Text) node;
            // Names are taken verbatim from the text; addEncryptionAlgorithm drops any that
            // StringUtil.isDefined rejects.
            addEncryptionAlgorithm(nodeVal.getData());
        }
        for (Node node : XPathCollections.newCollection(element, MAC_ALGORITHM_EXP)) {
            Text nodeVal = (Text) node;
            // fromXml is invoked through the NONE constant; a null or NONE result is then
            // discarded by addMACAlgorithm.
            addMACAlgorithm(HmacAlgorithm.NONE.fromXml(nodeVal.getData()));
        }
    }

    private void addMACAlgorithm(HmacAlgorithm algorithm) {
        // Keeps null and NONE out of the set, so an empty set means no MAC algorithm is listed.
        if (algorithm != null && algorithm != HmacAlgorithm.NONE) {
            macAlgorithms.add(algorithm);
        }
    }

    public Collection<? extends HmacAlgorithm> getMACAlgorithms() {
        // Read-only view over the live set, so later changes to this instance show through it.
        return Collections.unmodifiableCollection(macAlgorithms);
    }

    public void setMACAlgorithms(Collection<? extends HmacAlgorithm> algorithms) {
        CollectionUtil.copy(macAlgorithms, algorithms);
    }

    private void addEncryptionAlgorithm(String algorithm) {
        if (StringUtil.isDefined(algorithm)) {
            encryptionAlgorithms.add(algorithm);
        }
    }

    public Collection<String> getEncryptionAlgorithms() {
        return Collections.unmodifiableCollection(encryptionAlgorithms);
    }

    public void setEncryptionAlgorithms(Collection<String> algorithms) {
        CollectionUtil.copy(encryptionAlgorithms, algorithms);
    }

    @Override
    public Element createElement(Document document) {
        Element elCryptoAlgorithms = super.createElement(document);
        // With both sets empty no child elements are written, leaving just the bare element.
        if (!getEncryptionAlgorithms().isEmpty() || !getMACAlgorithms().isEmpty()) {
            Element elCryptoAlgorithmsInner = elCryptoAlgorithms;
            // All Encryption children come before all MAC children; within each group order
            // follows HashSet iteration.
            for (String encryption : getEncryptionAlgorithms()) {
                Element elEncryption = XMLUtil.createElementNS(document, CFGOConstants.CFGO_NS, ELEMENT_ENCRYPTION);
                elCryptoAlgorithmsInner.appendChild(elEncryption);
                elEncryption.appendChild(document.createTextNode(encryption));
            }
            for (HmacAlgorithm mac : getMACAlgorithms()) {
                Element elMAC = XMLUtil.createElementNS(document, CFGOConstants.CFGO_NS, ELEMENT_MAC);
                elCryptoAlgorithmsInner.appendChild(elMAC);
                // toXml is the counterpart of the fromXml call used when parsing.
                elMAC.appendChild(document.createTextNode(mac.toXml()));
            }
        }
        return elCryptoAlgorithms;
    }

    @Override
    public StringBuilder buildString(StringBuilder sb, int indent) {
        StringBuilder result = super.buildString(sb, indent);
        // Printed MAC first, then Encryption, the reverse of the XML order; headings sit at indent
        // + 1 and entries at indent + 2.
        if (!getMACAlgorithms().isEmpty()) {
            result.append(StringUtil.getSpaces(indent + 1)).append(ELEMENT_MAC).append(":\n");
            for (HmacAlgorithm mac : getMACAlgorithms()) {
                result.append(StringUtil.getSpaces(indent + 2)).append(mac).append('\n');
            }
        }
        if (!getEncryptionAlgorithms().isEmpty()) {
            result.append(StringUtil.getSpaces(indent + 1)).append(ELEMENT_ENCRYPTION).append(":\n");
            for (String encryption : getEncryptionAlgorithms()) {
                result.append(StringUtil.getSpaces(indent + 2)).append(encryption).append('\n');
            }
        }
        return result;
    }

    @Override
    public int compareTo(CFGOCryptoAlgorithms o) {
        // Orders first by MAC set size, e.g. {A, B} against {A} gives 2 - 1 = 1.
        int compVal = getMACAlgorithms().size() - o.getMACAlgorithms().size();
        if (compVal == 0) {
            // With equal sizes, 0 survives only when each set contains the other's entries, e.g.
            // {A, B} against {B, A}.
            compVal = (getMACAlgorithms().containsAll(o.getMACAlgorithms())) ? 0 : -1;
            if (compVal == 0) {
                compVal = (o.getMACAlgorithms().containsAll(getMACAlgorithms())) ? 0 : 1;
            }
        }
        if (compVal == 0) {
            // Encryption names are compared the same way, but only once the MAC sets match.
            compVal = getEncryptionAlgorithms().size() - o.getEncryptionAlgorithms().size();
            if (compVal == 0) {
                compVal = (getEncryptionAlgorithms().containsAll(o.getEncryptionAlgorithms())) ? 0 : -1;
                if (compVal == 0) {
                    compVal = (o.getEncryptionAlgorithms().containsAll(getEncryptionAlgorithms())) ? 0 : 1;
                }
            }
        }
        return compVal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Superclass equality is required first; then both sets must match as unordered contents.
        if (!super.equals(o)) {
            return false;
        }
        if (o instanceof CFGOCryptoAlgorithms) {
            CFGOCryptoAlgorithms me = (CFGOCryptoAlgorithms) o;
            // compareTo returns 0 only when both the MAC and Encryption comparisons end at 0.
            return compareTo(me) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Order-independent hashing keeps hashCode consistent with equals, which ignores set
        // order.
        result = HashCodeUtil.hashIgnoreOrder(result, getMACAlgorithms());
        result = HashCodeUtil.hashIgnoreOrder(result, getEncryptionAlgorithms());
        return result;
    }
}
