/*
 * Request exception for HTTP 401 that carries authentication challenges. Every constructor chains
 * to the five-argument one, which fixes SC_UNAUTHORIZED; the forms without an outcome pass
 * XDAS_OUT_DENIAL, and the forms without a cause pass null. A handler calls setChallenges to add
 * each challenge to the response through ServletHttpUtil.addAuthenticate, and buildString lists
 * the challenges in diagnostics.
 */
package internal.osp.framework.exception;

import internal.atlaslite.jcce.i18n.resources.localization.LoggableMessageBuilder;
import internal.atlaslite.jcce.util.CollectionUtil;
import internal.atlaslite.jcce.util.StringUtil;
import internal.atlaslite.jcce.xdas.XdasOutcome;
import internal.osp.common.net.ServletHttpUtil;
import internal.osp.servlet.http.HttpServletResponse;

import java.util.Collection;
import java.util.Collections;

public class OSPUnauthorizedException extends OSPAuthenticationException
{
	private final Collection<? extends String>	m_challenges;

	public OSPUnauthorizedException(String message, String challenge)
	{
	    this(message, challenge, XdasOutcome.XDAS_OUT_DENIAL);
	}
	public OSPUnauthorizedException(String message, String challenge, XdasOutcome outcome)
	{
	    // A single challenge becomes a one-element set, so it goes through the same collection
	    // handling as the multi-challenge forms.
	    this(message, Collections.singleton(challenge), outcome);
	}
	public OSPUnauthorizedException(String message, Collection<? extends String> challenges)
    {
        this(message, challenges, XdasOutcome.XDAS_OUT_DENIAL);
    }
	public OSPUnauthorizedException(String message, Collection<? extends String> challenges, XdasOutcome outcome)
	{
        this(message, challenges, outcome, null);
	}
	public OSPUnauthorizedException(String message, Collection<? extends String> challenges, XdasOutcome outcome, Throwable cause)
	{
        // The message is wrapped as a loggable message, and the status is 401 whichever
        // constructor is used.
        super(new LoggableMessageBuilder(message, true).build(), outcome, HttpServletResponse.SC_UNAUTHORIZED, cause);
        // Challenges pass through CollectionUtil.assignArrayListNoNull and then
        // unmodifiableCollection, and getChallenges returns that wrapped result.
        m_challenges = CollectionUtil.unmodifiableCollection(CollectionUtil.assignArrayListNoNull(challenges));
	}
	public Collection<? extends String> getChallenges()
    {
        return m_challenges;
    }

	public void setChallenges(HttpServletResponse response)
	{
	    // Adds one header per challenge, in the collection's iteration order; an empty collection
	    // adds none.
	    for(String challenge : getChallenges())
	    {
	        ServletHttpUtil.addAuthenticate(response, challenge);
	    }
	}

    @Override
    public StringBuilder buildString(StringBuilder builder, int indent)
    {
        final StringBuilder result = super.buildString(builder, indent);
        // Labels the entry "Challenge" and indents it one level below the base output.
        StringUtil.toString(result, "Challenge", getChallenges(), indent + 1);
        return result;
    }
}
