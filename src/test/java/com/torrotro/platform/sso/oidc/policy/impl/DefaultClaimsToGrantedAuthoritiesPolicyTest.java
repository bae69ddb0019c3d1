/*
 * Tests how the default policy turns ID token claims into granted authorities. The claim name is a
 * dotted path into nested maps. The claim's value may be a string or a list of strings. A missing
 * claim gives no roles, and any other value type is rejected. The last case runs the same policy
 * through the JWT converter.
 */
package com.torrotro.platform.sso.oidc.policy.impl;

import com.torrotro.platform.sso.oidc.exceptions.InvalidRoleClaimsListException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.oauth2.jwt.Jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DefaultClaimsToGrantedAuthoritiesPolicyTest {

    /**
     * Builds a policy for the given claim path and returns the authority names in their original
     * order.
     */
    private static List<String> roles(String claimName, Map<String, Object> claims) {
        return new DefaultClaimsToGrantedAuthoritiesPolicy(claimName).claimsToGrantedAuthorities(claims).stream()
                .map(GrantedAuthority::getAuthority).toList();
    }

    @Test
    void readsRolesByPath() {
        assertEquals(List.of("user", "admin"), roles("groups", Map.of("groups", List.of("user", "admin"))));
        // The Java literal yields "corp\.example", so the escaped dot stays inside the key instead
        // of splitting the path. That leaves two segments: realm_access and the full URL.
        assertEquals(List.of("deployer"), roles("realm_access.https://corp\\.example/groups",
                Map.of("realm_access", Map.of("https://corp.example/groups", List.of("deployer")))));
        // A single string claim gives exactly one role.
        assertEquals(List.of("admin"), roles("role", Map.of("role", "admin")));
    }

    @Test
    void missingClaimGivesNoRoles() {
        // Missing claims at the top level or inside a missing parent map both give an empty list
        // rather than an error.
        assertEquals(List.of(), roles("groups", Map.of("sub", "u")));
        assertEquals(List.of(), roles("realm_access.roles", Map.of("sub", "u")));
    }

    @Test
    void rejectsValuesThatAreNotRoleNames() {
        // A number, or a list that mixes strings with a number, throws instead of being skipped
        // silently.
        assertThrows(InvalidRoleClaimsListException.class, () -> roles("groups", Map.of("groups", 42)));
        assertThrows(InvalidRoleClaimsListException.class, () -> roles("groups", Map.of("groups", List.of("a", 1))));
    }

    @Test
    void extractorConvertsJwtClaimsToAuthorities() {
        Jwt jwt = Jwt.withTokenValue("token").header("alg", "none")
                .claim("realm_access", Map.of("roles", List.of("deployer"))).build();

        // The extractor reads the JWT's claims map and hands it to the policy, so the nested
        // realm_access.roles list becomes one authority.
        assertEquals(AuthorityUtils.createAuthorityList("deployer"), new GrantedAuthoritiesExtractor(
                new DefaultClaimsToGrantedAuthoritiesPolicy("realm_access.roles")).convert(jwt));
    }
}
