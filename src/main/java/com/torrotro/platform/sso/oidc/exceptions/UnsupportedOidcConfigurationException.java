/*
 * Reports an OIDC setup that cannot be supported; it extends the platform's DeployitException
 * rather than a Spring Security authentication exception.
 */
package com.torrotro.platform.sso.oidc.exceptions;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.SuppressStackTrace;

@SuppressStackTrace(suppressStackTrace = true)
public class UnsupportedOidcConfigurationException extends DeployitException {
    public UnsupportedOidcConfigurationException(String msg) {
        super(msg);
    }
}
