/*
 * Answers the name and password prompts of a JAAS login module with the values given at
 * construction.
 */
package com.zallador.client.auth;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the name and password callbacks of a JAAS login with fixed values.
 */
public class UsernamePasswordCallbackHandler implements CallbackHandler
{
	private String username;
	private String password;

	public UsernamePasswordCallbackHandler(String username, String password)
	{
		this.username = username;
		this.password = password;
	}

	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
	{
		// Callbacks are filled in array order, so an unsupported one throws after earlier ones
		// were already set; each password callback gets a new char array, or null when no password
		// was given.
		for (Callback callback : callbacks)
		{
			if (callback instanceof NameCallback)
				((NameCallback) callback).setName(username);
			else if (callback instanceof PasswordCallback)
				((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
			else
				throw new UnsupportedCallbackException(callback);
		}
	}
}
