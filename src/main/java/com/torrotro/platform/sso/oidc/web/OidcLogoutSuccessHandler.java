/*
 * Chooses where to send the user after logout, based on how they signed in. OIDC sessions, and
 * logouts with no authentication, go to the client-initiated logout handler built from the client
 * registrations; any other authentication is redirected to the fixed default logout location.
 */
package com.torrotro.platform.sso.oidc.web;

import com.torrotro.deployit.booter.local.utils.Strings;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;

public class OidcLogoutSuccessHandler extends SimpleUrlLogoutSuccessHandler {

    private final String defaultLogoutLocation;
    private final CustomOidcClientInitiatedLogoutSuccessHandler logoutSuccessHandler;

    public OidcLogoutSuccessHandler(ClientRegistrationRepository clientRegistrationRepository,
                                    String postLogoutRedirectUri,
                                    String defaultLogoutLocation) {
        logoutSuccessHandler = new CustomOidcClientInitiatedLogoutSuccessHandler(clientRegistrationRepository);
        // Without a non-empty value, the delegate keeps its own post-logout redirect setting.
        if (Strings.isNotEmpty(postLogoutRedirectUri)) {
            logoutSuccessHandler.setPostLogoutRedirectUri(postLogoutRedirectUri);
        }
        this.defaultLogoutLocation = defaultLogoutLocation;
    }

    @Override
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
        // A null authentication also goes to the OIDC handler, so the default location is used
        // only for a non-null token that is not OAuth2, such as one from a form login.
        if (authentication == null || authentication instanceof OAuth2AuthenticationToken) {
            logoutSuccessHandler.onLogoutSuccess(request, response, authentication);
        } else {
            response.sendRedirect(defaultLogoutLocation);
        }
    }

}
