/*
 * Authentication exception the default claims policy throws when role claims are not a list or
 * hold non-string values.
 */
package com.torrotro.platform.sso.oidc.exceptions;

import org.springframework.security.core.AuthenticationException;

public class InvalidRoleClaimsListException extends AuthenticationException {
    public InvalidRoleClaimsListException(String msg) {
        super(msg);
    }
}
