/*
 * Immutable user profile that Jackson builds through the annotated constructor, mapping the JSON
 * keys id, email, name and username onto the fields. A key absent from the JSON leaves its field
 * null; the getters return the values as received.
 */
package com.rentatix.rentatix.data;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class LoginDetails
{
	private final String userId;
	private final String email;
	private final String displayName;
	private final String userName;
	
	@JsonCreator
	public LoginDetails(@JsonProperty("id") String userId,
						@JsonProperty("email") String email,
						@JsonProperty("name") String displayName,
						@JsonProperty("username") String userName)
	{
		this.userId = userId;
		this.email = email;
		this.displayName = displayName;
		this.userName = userName;
	}
	
	public String getUserId()
	{
		return userId;
	}
	
	public String getEmail()
	{
		return email;
	}
	
	public String getDisplayName()
	{
		return displayName;
	}
	
	public String getUserName()
	{
		return userName;
	}

}
