/*
 * Sign-on client contract: checks and queries users by suid and token, and builds redirect strings
 * for signing on and off.
 */
package pw.norbenix.sharedutils.ssoclient;

import java.util.Map;

public interface ISSOProxy
{
	boolean authenticate(String suid, String token);
	Map<String, String> fetchUserInfo(String suid, String token);
	String buildSignOffReturnString(String formalPath, String suid, String token);
	String buildSignOnReturnString(String formalPath, String suid, String token, boolean isLeadingToSign);
	String buildSignOnReturnString(String formalPath);
}
