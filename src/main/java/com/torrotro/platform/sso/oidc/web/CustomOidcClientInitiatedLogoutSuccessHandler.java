/*
 * Subclasses Spring Security's OIDC client-initiated logout success handler without overriding
 * anything, so it behaves exactly as that parent built from the given registration repository.
 */
package com.torrotro.platform.sso.oidc.web;

import org.springframework.security.oauth2.client.oidc.web.logout.OidcClientInitiatedLogoutSuccessHandler;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;

public class CustomOidcClientInitiatedLogoutSuccessHandler extends OidcClientInitiatedLogoutSuccessHandler {

    public CustomOidcClientInitiatedLogoutSuccessHandler(ClientRegistrationRepository clientRegistrationRepository) {
        super(clientRegistrationRepository);
    }

}
