/**
 * Checked exception for OAuth signing and session failures that carries a message, a cause, or
 * both; two static instances hold fixed messages for reuse.
 */
public class GWSecurityException extends Exception
{
	public static GWSecurityException INVALID_SESSION = new GWSecurityException("Service Invocation Failed - Invalid Session");
	public static GWSecurityException SESSION_WITH_INVALID_SIGNATUREMETHOD = new GWSecurityException("Found session with invalid signature method - null.");
	private static final long serialVersionUID = 1L;
	
	public GWSecurityException(Throwable t)
	{
		initCause(t);
	}

	public GWSecurityException(String s)
	{
		super(s);
	}

	public GWSecurityException(String s, Throwable t)
	{
		super(s);
		initCause(t);
	}

}
