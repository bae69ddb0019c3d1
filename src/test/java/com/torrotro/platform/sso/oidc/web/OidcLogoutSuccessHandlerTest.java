/*
 * Tests where the logout handler redirects after logout. A user who signed in through OIDC with
 * the matching registration goes to the provider's end-session endpoint. Any other authentication
 * goes to the fixed default location. The registration is the validator test's shared one,
 * extended with end-session metadata.
 */
package com.torrotro.platform.sso.oidc.web;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.InMemoryClientRegistrationRepository;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;

import static com.torrotro.platform.sso.oidc.authentication.DefaultOidcIdTokenValidatorFactoryTest.REGISTRATION;
import static org.junit.jupiter.api.Assertions.assertEquals;

class OidcLogoutSuccessHandlerTest {

    /**
     * Copies the shared registration, keeping registration id "idp", and adds the end-session
     * endpoint that the handler redirects to.
     */
    private final ClientRegistration registration = ClientRegistration.withClientRegistration(REGISTRATION)
            .providerConfigurationMetadata(Map.of("end_session_endpoint", "https://idp.test/logout")).build();
    private final OidcLogoutSuccessHandler handler = new OidcLogoutSuccessHandler(
            new InMemoryClientRegistrationRepository(registration), "https://app.test/bye", "/login?logout");

    /**
     * Returns where the handler redirected, or null if it did not redirect.
     */
    private String logout(Authentication authentication) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        handler.onLogoutSuccess(new MockHttpServletRequest("POST", "/logout"), response, authentication);
        return response.getRedirectedUrl();
    }

    @Test
    void oidcUserIsLoggedOutAtTheProvider() throws Exception {
        // The token value "id-token" is what appears as id_token_hint in the expected URL.
        OidcIdToken idToken = new OidcIdToken("id-token", Instant.now(), Instant.now().plusSeconds(60), Map.of("sub", "u"));
        // Registration id "idp" must match the repository's registration for the handler to find
        // the end-session endpoint.
        Authentication authentication = new OAuth2AuthenticationToken(new DefaultOidcUser(List.of(), idToken), List.of(), "idp");

        // The endpoint is followed by the ID token value and the post-logout address. The
        // assertion expects the address unencoded.
        assertEquals("https://idp.test/logout?id_token_hint=id-token&post_logout_redirect_uri=https://app.test/bye",
                logout(authentication));
    }

    @Test
    void otherUserGoesToTheDefaultLocation() throws Exception {
        // A plain username and password token has no ID token or registration, so the handler
        // falls back to the default location.
        assertEquals("/login?logout", logout(UsernamePasswordAuthenticationToken.authenticated("u", null, List.of())));
    }
}
