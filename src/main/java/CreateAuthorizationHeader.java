import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Iterator;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.AbstractJavaSamplerClient;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.samplers.SampleResult;

/**
 * JMeter Java sampler that builds an OAuth 1.0 Authorization header on each sample and returns it
 * as response data in the form "Oauthtoken=<header>".
 */
public class CreateAuthorizationHeader extends AbstractJavaSamplerClient
			implements Serializable{

	//common parameters
	
	// Parameter that controls the RESPONSE_MESSAGE
    private String responseMessage;
    private final static String RESPONSE_MESSAGE_DEFAULT = "";
    private final static String RESPONSE_MESSAGE_NAME = "ResponseMessage";
    
    // Parameter that controls the RESPONSE_CODE
    private String responseCode;
    private final static String RESPONSE_CODE_DEFAULT = "";
    private final static String RESPONSE_CODE_NAME = "ResponseCode";

    // Parameter that controls the  label of the sampler
    private String label;
    private final static String LABEL_NAME = "Label";

    // Parameter that controls "success"
    private boolean success;
    private final static String SUCCESS_DEFAULT = "OK";
    private final static String SUCCESS_NAME = "Status";

    // Parameter that controls section SAMPLER_DATA
    private String samplerData;
    private final static String SAMPLER_DATA_DEFAULT = "";
    private final static String SAMPLER_DATA_NAME = "SamplerData";

    // Parameter that controls the section RESULT_DATA
    private String resultData;
    private final static String RESULT_DATA_DEFAULT = "";
    private final static String RESULT_DATA_NAME = "ResultData";
    
    //set debug variable to false by default
    private boolean debug = false;
    
    //specific parameters
    private boolean establishedSession = false;
        
    private String strServiceUrl;
    private String strAppToken;
    private String strTimestamp;
    private String strConsumerKey;
    private String strConsumerSecret;
    private String strKeystoreFile;
    
    //WARNING: Parameters required for logging into username/Password
    private String strUserId;
    private String strPassword;
    private String strFiid;
    private String strSignatureMethod;
    
    //parameters required for using accessToken
    private String strAccessToken;
    private String strTokenSecret;

    private String strIntuitTid;

        
	public CreateAuthorizationHeader() {
        if (debug) {
        	System.out.println(whoAmI() + "\tConstruct"	);
        }
    }

    /**
     * These names must match the ones read in setupTest. A name missing there falls back to
     * setupTest's own default, which can differ from the one shown here: DEBUG is "TRUE" here but
     * "FALSE" there.
     */
    @Override
     public Arguments getDefaultParameters() {
    	 Arguments params = new Arguments();
         
    	 //set this to true to see more debugging info
    	 params.addArgument("DEBUG", "TRUE");
    	 
         //if this is set to true, the access token variant of generateAuthorizationHeader(...) creates the header
    	 //otherwise, the username/password variant is used
    	 params.addArgument("ESTABLISHED_SESSION", "FALSE");
    	 
    	 //specifiy the services url here
    	 params.addArgument("SERVICE_URL", "http://services.banking.example");
       
    	 //WARNING: Set this to the apptoken required for making a request to your service.
    	 params.addArgument("APP_TOKEN", "");
         
    	 //if timestamp set to a non-empty value, use this value in the hash
    	 //otherwise the current time is used
    	 params.addArgument("TIMESTAMP", "");

    	 //WARNING: Set consumerKey here
    	 params.addArgument("CONSUMER_KEY", "");
         
    	 //WARNING: Set consumerSecret here
    	 params.addArgument("CONSUMER_SECRET", "");
         
    	 //WARNING: specify keystore file here
    	 params.addArgument("KEYSTORE_FILE", "../keystore/intuitKeyStore.jks"); 

    	 //WARNING: Parameters required for logging into username/Password
    	 params.addArgument("USERID", "");
         
    	 //WARNING: Parameters required for logging into username/Password
    	 params.addArgument("PASSWORD", "");
         
    	 //WARNING: Set finanicial institution id here
    	 params.addArgument("FIID", "");
       
    	 //WARNING: Set signature method (RSA-SHA1, HMAC-SHA1) here
    	 params.addArgument("SIGNATUREMETHOD", "RSA-SHA1");
         
    	 //parameters required for using accessToken
    	 //WARNING: Set accessToken here
    	 params.addArgument("ACCESS_TOKEN", "");
         
    	 //WARNING: Set tokenSecret here
    	 params.addArgument("TOKEN_SECRET", "");
         
    	 //WARNING: Set intuitTid here
    	 params.addArgument("INTUIT_TID", "");
         
    	return params;
     }
     
     /**
      * runTest calls this on every sample, so parameters are reread each time and not only once
      * per thread.
      */
     @Override
     public void setupTest(JavaSamplerContext context) {
    	 if (debug) {
    		 System.out.println(whoAmI() + "\tsetupTest()");
    	 }

    	 // debug is only reassigned further down, so this check uses the value left by the
    	 // previous call. On the first call nothing is printed.
    	 if (debug) {
    		 System.out.println(listParameters(context));
    	 }
         // Extract the parameters for the test (including common parameters)
         responseMessage = context.getParameter(RESPONSE_MESSAGE_NAME, RESPONSE_MESSAGE_DEFAULT);
         responseCode = context.getParameter(RESPONSE_CODE_NAME, RESPONSE_CODE_DEFAULT);
         // Status equal to "OK", in any case, or absent gives true. Any other text gives false.
         success = context.getParameter(SUCCESS_NAME, SUCCESS_DEFAULT).equalsIgnoreCase(SUCCESS_DEFAULT);        
         label = context.getParameter(LABEL_NAME, "");
         // An empty Label falls back to the test element's own name.
         if (label.length()==0) {
         	label = context.getParameter("TestElement.name");
         }
         samplerData = context.getParameter(SAMPLER_DATA_NAME, SAMPLER_DATA_DEFAULT);
         resultData = context.getParameter(RESULT_DATA_NAME, RESULT_DATA_DEFAULT);
         
        //get debug variable
         debug = context.getParameter("DEBUG", "FALSE").equals("TRUE");
          
        //get all specific parameters 
 		establishedSession = context.getParameter("ESTABLISHED_SESSION", "FALSE").equals("TRUE");
     
 		strServiceUrl = context.getParameter("SERVICE_URL", "");
        
 		strAppToken = context.getParameter("APP_TOKEN", "");
         
        // The default is null rather than "". getCurrentTimeInSeconds treats both alike and uses
        // the current time.
        strTimestamp = context.getParameter("TIMESTAMP", null);     

        strConsumerKey = context.getParameter("CONSUMER_KEY", "");
         
        strConsumerSecret = context.getParameter("CONSUMER_SECRET", "");
         
        strKeystoreFile = context.getParameter("KEYSTORE_FILE", "");
 
        strUserId = context.getParameter("USERID", "");
         
        strPassword = context.getParameter("PASSWORD", "");
         
        strFiid = context.getParameter("FIID", "");
        
        // This must equal a SignatureMethodType value exactly. Otherwise fromValue throws inside
        // runTest's try and the sample is marked failed.
        strSignatureMethod = context.getParameter("SIGNATUREMETHOD", "RSA-SHA1");
         
        //parameters required for using accessToken
        strAccessToken = context.getParameter("ACCESS_TOKEN", "");
         
        strTokenSecret = context.getParameter("TOKEN_SECRET", "");
        
        strIntuitTid = context.getParameter("INTUIT_TID", ""); 
       
 	   	if (debug) {
 	   		System.out.println(listParameters(context));
 	   	}

     }
     
     /**
      * setupTest rewrites the instance fields on every call. The lock keeps one call from reading
      * another call's parameters on the same instance.
      */
     public synchronized SampleResult runTest(JavaSamplerContext context) {
 
    	 setupTest(context);
         
    	 // Create a SampleResult object that we can use
    	 SampleResult result = new SampleResult();
		
    	 result.setResponseCode("200");
    	 result.setResponseMessage("OauthToken generation");
    	 result.setSampleLabel(label);
        
    	 // Create the default SamplerData
    	 String samplerData = listParameters(context);
        
    	 OAuthUtil oauthUtil = new OAuthUtil();
    	 
    	 result.setSamplerData(samplerData);
        
    	//If we are an existing session, call OAuthUtil.generateAuthorizationHeader(...,
    	// Access Token, ...).  Otherwise call OAuthUtil.generateAuthorizationHeader(
    	// username, password, fiid, ...)
    	 try
    	 {
    		// The timer starts here, so elapsed time covers nonce generation, keystore loading and
    		// signing.
    		result.sampleStart();
    		if (debug) {
    			System.out.println(whoAmI() + "prior to header");
    		}
    		
    		String authHeader = "";
    		
    		// false selects the username/password variant, and true selects the access token
    		// variant.
    		if (!establishedSession)
    		{   
    			authHeader = oauthUtil.generateAuthorizationHeader(strUserId, strPassword, strFiid, 
						SignatureMethodType.fromValue(strSignatureMethod), strServiceUrl, strAppToken, 
						strConsumerKey, strConsumerSecret, strKeystoreFile, strTimestamp, 
						strIntuitTid);
    		}
    		else
    		{
    			authHeader = oauthUtil.generateAuthorizationHeader(SignatureMethodType.fromValue(strSignatureMethod), strAccessToken, strTokenSecret, 
    									strServiceUrl, strAppToken, strConsumerKey, strConsumerSecret, strKeystoreFile, 
    									strTimestamp, strIntuitTid);
    		}
			
			
			result.setResponseData(("Oauthtoken="+authHeader).getBytes());
			result.setDataType("text");
			result.setSuccessful(true);
			result.sampleEnd();
        } catch (Exception e) {
        	System.out.println("OauthTokenTest: error during sample: "
				+ e.getMessage() + "\n" + stack2string(e));
			result.setResponseData(("OauthTokenTest: error during sample: "
				+ e.getMessage() + "\n" + stack2string(e)).getBytes());
			result.setDataType("text");
			result.setSuccessful(false);
			result.sampleEnd();
		}
    	    	 
    	 if (debug) {
    		 System.out.println( whoAmI() + "\trunTest()" + "\tTime:\t" + result.getTime());
    	 }
        
    	 return result;
     }
     
     public void teardownTest(JavaSamplerContext context) {
    	 if (debug){
    		 System.out.println(whoAmI() + "\tteardownTest()");
    	 }
     }
     /**
      * Gives one "name=value" line per parameter, in the order the context's iterator yields them.
      */
     private String listParameters(JavaSamplerContext context) {
         StringBuffer sb = new StringBuffer("Input parameters: \n");
         for (Iterator<String> iter = context.getParameterNamesIterator(); iter.hasNext();) {
            String element = iter.next();
            sb.append(element + "=" +context.getParameter(element)+"\n");
         }
         return sb.toString();
     }

     /**
      * Thread description, "@", then hashCode in hex. For example, a hashCode of 255 gives
      * "...@ff".
      */
     private String whoAmI() {
         StringBuffer sb = new StringBuffer();
         sb.append(Thread.currentThread().toString());
         sb.append("@");
         sb.append(Integer.toHexString(hashCode()));
         return sb.toString();
     }
     
     /**
      * Wraps the stack trace between "------\r\n" markers. If formatting itself throws, a fixed
      * text is returned instead.
      */
     private static String stack2string(Exception e) {
		try {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			return "------\r\n" + sw.toString() + "------\r\n";
		}
		catch(Exception e2) {
			return "bad stack2string";
		}
	}
}
