/*
 * Maps FTP failure keys to message texts, each with one {0} argument filled in when the exception
 * is built, such as the server's reply for a failed login.
 */
package com.wm.net.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages for FTP and FTPS session failures.
 */
public class FtpExceptionBundle extends B2BListResourceBundle
{
	/**
	 * Keys are the numbers as strings, the form LocalizedException looks them up by.
	 */
	public static final String FTP_CONNECT_ERROR = String.valueOf(101);
	public static final String FTP_LOGIN_FAILED = String.valueOf(102);
	public static final String FTP_CMD_ERROR = String.valueOf(103);
	public static final String FTP_AUTH_CMD_ERR = String.valueOf(104);
	public static final String FTP_SSL_SETUP_ERR = String.valueOf(105);
	public static final String FTP_PBSZ_CMD_ERROR = String.valueOf(106);
	public static final String FTP_PROT_CMD_ERROR = String.valueOf(107);

	/**
	 * The TLS setup text puts {0} straight after "failed", so its argument must bring its own
	 * separator or be empty.
	 */
	static final Object[][] contents = {
		{ FTP_CONNECT_ERROR, "Cannot connect to the FTP server: {0}" },
		{ FTP_LOGIN_FAILED, "Login to the FTP server failed: {0}" },
		{ FTP_CMD_ERROR, "The FTP server refused the command: {0}" },
		{ FTP_AUTH_CMD_ERR, "The FTP server refused AUTH with reply code {0}" },
		{ FTP_SSL_SETUP_ERR, "TLS setup with the FTP server failed{0}" },
		{ FTP_PBSZ_CMD_ERROR, "The FTP server refused PBSZ with reply code {0}" },
		{ FTP_PROT_CMD_ERROR, "The FTP server refused PROT with reply code {0}" },
	};

	protected Object[][] getContents()
	{
		return contents;
	}
}
