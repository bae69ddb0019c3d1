/*
 * Spring Security authentication exception that carries only a message, with no cause.
 */
package com.torrotro.platform.sso.oidc.exceptions;

import org.springframework.security.core.AuthenticationException;

public class InsufficientClaimsException extends AuthenticationException {
    public InsufficientClaimsException(String msg) {
        super(msg);
    }
}
