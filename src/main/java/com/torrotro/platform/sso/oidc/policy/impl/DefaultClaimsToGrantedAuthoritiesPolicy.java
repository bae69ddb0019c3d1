/*
 * Maps the claims of an OIDC token to granted authorities by following a dotted path, fixed in the
 * constructor, into nested claim maps. splitClaimPath turns the path into keys,
 * getRolesFromOidcClaims walks the maps with those keys, and claimsToGrantedAuthorities wraps each
 * role string it finds in a SimpleGrantedAuthority.
 */
package com.torrotro.platform.sso.oidc.policy.impl;

import com.torrotro.platform.sso.oidc.exceptions.InvalidRoleClaimsListException;
import com.torrotro.platform.sso.oidc.policy.ClaimsToGrantedAuthoritiesPolicy;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.util.Assert;

public class DefaultClaimsToGrantedAuthoritiesPolicy implements ClaimsToGrantedAuthoritiesPolicy {
    private static final Logger logger = LoggerFactory.getLogger(DefaultClaimsToGrantedAuthoritiesPolicy.class);

    /**
     * Matches, from the start of the matcher's region, the shortest run of escaped pairs (a
     * backslash plus any character) or of characters other than backslash and dot, when that run
     * is followed by a dot; group 1 is the component without the dot.
     */
    private static final Pattern CLAIM_COMPONENT = Pattern.compile("^((\\\\.|[^\\\\.])+?)\\.");
    /**
     * Matches a backslash and the character after it, so replacing the match with group 1 drops
     * the escaping backslash: b\.c becomes b.c, and a doubled backslash becomes one.
     */
    private static final Pattern BACKSLASH_CHARACTER = Pattern.compile("\\\\(.)");

    private final String rolesClaimName;

    public DefaultClaimsToGrantedAuthoritiesPolicy (final String rolesClaimName) {
        // hasText rejects null, empty and whitespace-only names, so splitClaimPath always gets at
        // least one character to split.
        Assert.hasText(rolesClaimName, "rolesClaimName must contain a property name");
        this.rolesClaimName = rolesClaimName;
    }

    public List<GrantedAuthority> claimsToGrantedAuthorities(Map<String, Object> oidcClaims) {

        final List<String> claimPath = splitClaimPath(this.rolesClaimName);
        logger.debug("Got claim path: {} for rolesClaimName: {}", claimPath, rolesClaimName);

        try {
            final List<String> extractedRoles = getRolesFromOidcClaims(oidcClaims, claimPath);
            logger.debug("Extracted groups/roles: {}", extractedRoles);
            return extractedRoles.stream().map(SimpleGrantedAuthority::new).collect(Collectors.toList());

        } catch (ClassCastException e) {
            throw new InvalidRoleClaimsListException(String.format("Role claims name in property [%s] contained non string values", this.rolesClaimName));
        }
    }

    /**
     * Split path to nested map `claims` by `.` string. Support escaping with `\.`.
     *   ```
     *     a.b.c                      => ["a",  "b", "c" ]
     *     a.b\.c                     => ["a",  "b.c"]
     *     aaa.bbb\.ccc.d             => ["aaa", "bbb.ccc", "d"]
     *     aaa.bbb\.cc                => ["aaa", "bbb.cc"]
     *     aaa\\                      => ["aaa\\"]
     *     aaa\\.bbb                  => ["aaa\\", "bbb"]
     *     aaa\b\c.bb\b\bb\c.dd\.\.\= => ["aaabc", "bbbbbc", "dd..="]
     *   ```
     *
     *
     * @param claimName — name of nested claim properties
     */
    private List<String> splitClaimPath(String claimName) {
        final LinkedList<String> claimComponents = new LinkedList<>();

        final Matcher m = CLAIM_COMPONENT.matcher(claimName);

        int start = 0;
        // Each match consumes one component and its trailing dot; moving the region to the end of
        // the match lets ^ anchor at the new start, and the loop ends once no dot lies ahead.
        // Example a.b\.c: the first match is a., then b\.c has no unescaped dot, so the loop stops
        // with start at 2.
        while (m.find()) {
            claimComponents.add(BACKSLASH_CHARACTER.matcher(m.group(1)).replaceAll("$1"));
            start = m.end();
            m.region(start, claimName.length());
        }
        // Whatever follows the last dot becomes the final component, here b\.c unescaped to b.c; a
        // trailing dot leaves nothing behind, so no empty component is added.
        if (claimName.length() > start) {
            claimComponents.add(BACKSLASH_CHARACTER.matcher(claimName.substring(start)).replaceAll("$1"));
        }

        return claimComponents;
    }

    /**
     * Deep diving to last element of claims by list of each component (keys).
     *
     * @param oidcClaims — claims received from oauth2 provider
     * @param claimPath — list of each nested path component
     */
    private List<String> getRolesFromOidcClaims(Map<String, Object> oidcClaims, List<String> claimPath) {
        // Roles stay empty unless the final key is reached and holds a string or a list.
        List<String> roles = new ArrayList<>();
        final int length = claimPath.size();
        int i = 0;
        Map<String, Object> jsonObject = oidcClaims;
        for (String path : claimPath) {
            i++;
            // i counts the keys so that only the last one is read as the role value and each
            // earlier one as the key of a nested map.
            if (i == length) {
                // A missing final key gives an empty list, so the user gets no roles rather than
                // an error; a single string counts as one role.
                Object last = jsonObject.getOrDefault(path, new ArrayList<>());
                if (last instanceof String) {
                    roles.add((String) last);
                } else if (last instanceof List<?>) {
                    roles.addAll((List<String>) last);
                } else {
                    throw new InvalidRoleClaimsListException(String.format("Role claims in property [%s] are not a list", this.rolesClaimName));
                }
            } else {
                // A missing intermediate key stops the walk and returns no roles, while a value
                // that is not a map throws ClassCastException here. Example: path a.b with claims
                // {a: {b: [x, y]}} gives roles x and y.
                Map<String, Object> nested = (Map<String, Object>) jsonObject.get(path);
                if (nested == null) {
                    break;
                }
                jsonObject = nested;
            }
        }
        return roles;
    }
}
