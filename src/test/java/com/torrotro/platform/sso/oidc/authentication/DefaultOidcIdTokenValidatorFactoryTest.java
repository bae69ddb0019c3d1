/*
 * Checks the ID token validator that the factory builds from a client registration. One shared
 * registration and a small token builder feed three cases: a fresh token for the right audience
 * passes, while an expired token and a token for another audience both fail. The registration
 * constant is public because the logout handler test reuses it.
 */
package com.torrotro.platform.sso.oidc.authentication;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2TokenValidator;
import org.springframework.security.oauth2.jwt.Jwt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class DefaultOidcIdTokenValidatorFactoryTest {

    /**
     * Its issuer URI matches the issuer that idToken stamps on every token, and its client id
     * "client" is the audience the valid case uses.
     */
    public static final ClientRegistration REGISTRATION = ClientRegistration.withRegistrationId("idp")
            .clientId("client").authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
            .redirectUri("{baseUrl}/login/oauth2/code/{registrationId}")
            .authorizationUri("https://idp.test/auth").tokenUri("https://idp.test/token")
            .issuerUri("https://idp.test").build();

    /**
     * Builds a signed-looking token that lives 300 seconds from issuedAt. Only the audience and
     * the times vary between cases.
     */
    private static Jwt idToken(String audience, Instant issuedAt) {
        return Jwt.withTokenValue("token").header("alg", "RS256").issuer("https://idp.test").subject("u")
                .audience(List.of(audience)).issuedAt(issuedAt).expiresAt(issuedAt.plusSeconds(300)).build();
    }

    @Test
    void validatesIssuerAudienceAndTimes() {
        OAuth2TokenValidator<Jwt> validator = new DefaultOidcIdTokenValidatorFactory().apply(REGISTRATION);
        Instant now = Instant.now();

        assertFalse(validator.validate(idToken("client", now)).hasErrors());
        // Issued 3600 seconds ago, the token expired 3300 seconds ago, which is far outside any
        // usual clock skew, so validation must report an error.
        assertTrue(validator.validate(idToken("client", now.minusSeconds(3600))).hasErrors());
        // "other" is not the registration's client id, so the audience check must fail even though
        // the times are fresh.
        assertTrue(validator.validate(idToken("other", now)).hasErrors());
    }
}
