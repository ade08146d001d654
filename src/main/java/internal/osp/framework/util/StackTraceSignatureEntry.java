package internal.osp.framework.util;

import java.lang.reflect.Method;
import java.security.InvalidParameterException;

/**
 * Object represents an Entry in a Stack Trace Signature.  This class is a
 * signature for StackTraceElement objects. 
 */
public class StackTraceSignatureEntry
{
	/** String wildcard value which represents any String. */
	public static final String WILDCARD = "*";
	
	/** constructor name */
	public static final String CONSTRUCTOR = "<init>";
	
	/**
	 * Class containing the method or function which would be
	 * invoked. 
	 */
	private Class<?> m_class;
	/**
	 * The name, not the Class, is what match() compares. A null class is stored as WILDCARD.
	 * getName gives the binary name, for example Outer$Inner, which is the same form a
	 * StackTraceElement reports.
	 */
	private String m_strClassName;
	
	/** function name for the exception stack trace */
	private String m_strMethodName;
	
	/** file name  */
	private String m_strFileName;
	
	/** line number */
	private String m_strLineNumber;
	
	/**
	 * Creates a partial Stack Trace Signature based on the method name and 
	 * the containing class.  
	 * 
	 * @param containingClass the class containing the method, or null for any class
	 * @param methodName the name of the method or function to match against.
	 */
	public StackTraceSignatureEntry( Class<?> containingClass, String methodName )
	{
		this(containingClass, methodName, WILDCARD, WILDCARD);
	}

	/**
	 * Creates a partial Stack Trace Signature based on the method name and 
	 * the containing class.  
	 * 
	 * @param containingClass the class containing the method, or null for any class
	 * @param methodName the name of the method or function, must exist in the class.
	 * @param fileName the name of the file where the exception occurred.
	 */
	public StackTraceSignatureEntry( Class<?> containingClass, String methodName, String fileName)
	{
		this(containingClass, methodName, fileName, WILDCARD);
	}

	/**
	 * 
	 * @param containingClass the class containing the method, or null for any class
	 * @param methodName the name of the method or function, must exist in the class.
	 * @param fileName the name of the file where the exception occurred.
	 * @param lineNum the line number where the exception occurred.
	 */
	public StackTraceSignatureEntry( Class<?> containingClass, String methodName, String fileName, String lineNum)
	{
		if ( null != containingClass )
		{
			m_class = containingClass;
			m_strClassName = m_class.getName();
		}
		else
		{
			m_class = null;
			m_strClassName = WILDCARD;
		}
		
		m_strFileName = fileName;
		m_strMethodName = methodName;
		m_strLineNumber = lineNum;
		
		// All four patterns must be non-null and non-empty. Use WILDCARD, not null or "", to
		// accept any value.
		if ( (null == m_strClassName) || (null == m_strMethodName) || (null == m_strFileName) || (null == m_strLineNumber) ||
			 (0 == m_strClassName.length()) || (0 == m_strMethodName.length()) || (0 == m_strFileName.length()) || (0 == m_strLineNumber.length()) )
			throw new InvalidParameterException( "Missing Required Parameters: strClassName, strMethodName");

		// Only Method names which actually appear in the class provided are valid for checking
		if ( (null != m_class) && (!m_strMethodName.equals(WILDCARD)) && (!m_strMethodName.equals(CONSTRUCTOR)) )
		{
			boolean fFoundMethod = false;

			// getMethods finds public methods, inherited ones included. getDeclaredMethods then
			// adds non-public methods declared in this class. A non-public method inherited from a
			// superclass is found by neither, so it is rejected. "<init>" is skipped because
			// constructors never appear as Methods.
			Method [] arMethods = m_class.getMethods();
			for ( int iM = 0; (!fFoundMethod) && (iM < arMethods.length); iM++ )
				if ( arMethods[iM].getName().equals(m_strMethodName) )
					fFoundMethod = true;

			arMethods = m_class.getDeclaredMethods();
			for ( int iM = 0; (!fFoundMethod) && (iM < arMethods.length); iM++ )
				if ( arMethods[iM].getName().equals(m_strMethodName) )
					fFoundMethod = true;
			
			if ( !fFoundMethod )
				throw new InvalidParameterException( "The method " + m_strMethodName + " does not exist in class " + m_strClassName );
		}
	}
	

	/**
	 * Match a given Stack Trace Element; fields set to {@link #WILDCARD} match anything.
	 * 
	 * @param stackTraceElement
	 * @return true if every field matches the element
	 */
	public boolean match( StackTraceElement stackTraceElement )
	{
		if ( !m_strClassName.equals(WILDCARD) )
			if ( !m_strClassName.equals(stackTraceElement.getClassName()) )
				return false;

		if ( !m_strMethodName.equals(WILDCARD) )
			if ( !m_strMethodName.equals(stackTraceElement.getMethodName()) )
				return false;

		// getFileName can be null. In that case any file pattern other than WILDCARD fails.
		if ( !m_strFileName.equals(WILDCARD) )
			if ( !m_strFileName.equals(stackTraceElement.getFileName()) )
				return false;

		if ( !m_strLineNumber.equals(WILDCARD) )
			if ( !m_strLineNumber.equals(stackTraceElement.getLineNumber()+"") )
				return false;
		
		return true;
	}
}
