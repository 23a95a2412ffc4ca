package com.mellarel.security.mobileaccess;

/**
 * The end-to-end encryption key of the site of a credential.
 */
public class SiteE2eKey
{
}
