/*
 * Maps each login-related request kind to a server page name.
 */
package com.veldefen.core.login;

public enum LoginTypes {
	
	/**
	 * Some kinds share a page: REGISTER and CHANGE_ACCOUNT_INFO share RegisterNew.aspx, and
	 * CHANGE_PASSWORD and FORGOT_PASSWORD share ResetPassword.aspx.
	 */
	REGISTER("RegisterNew.aspx"), CHANGE_PASSWORD("ResetPassword.aspx"), CHANGE_ACCOUNT_INFO("RegisterNew.aspx"), FORGOT_PASSWORD("ResetPassword.aspx"), LOGIN("login.aspx"), REGISTER_LOGIN("RegisterLogin.aspx"), ISO_COUNTRIES("isocountries.aspx"), RESEND_CONF_EMAIL("ResendConfEmail.aspx"), REQUEST_DISCLAIMER("RequestDisclaimer.aspx"), ACCEPT_DISCLAIMER("AcceptDisclaimer.aspx"), GET_TRADING_ACCOUNTS("GetTradingAccounts.aspx"), GET_TRADING_ACCOUNT_TYPES("GetTradingAccountTypes.aspx");
	private String pagePath;
	
	private LoginTypes(String pagePath) {
		this.pagePath = pagePath;
	}
}
