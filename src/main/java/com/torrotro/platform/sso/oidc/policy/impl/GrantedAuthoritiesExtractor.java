/*
 * Adapts a claims-to-authorities policy to Spring's Converter interface, so that a Jwt can be
 * turned into granted authorities. convert passes the token's full claim map to the policy given
 * in the constructor and returns that policy's result, so all mapping rules live in the policy.
 */
package com.torrotro.platform.sso.oidc.policy.impl;

import com.torrotro.platform.sso.oidc.policy.ClaimsToGrantedAuthoritiesPolicy;

import java.util.Collection;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;

public class GrantedAuthoritiesExtractor implements Converter<Jwt, Collection<GrantedAuthority>> {

    private final ClaimsToGrantedAuthoritiesPolicy claimsToGrantedAuthoritiesPolicy;

    public GrantedAuthoritiesExtractor(ClaimsToGrantedAuthoritiesPolicy claimsToGrantedAuthoritiesPolicy) {
        this.claimsToGrantedAuthoritiesPolicy = claimsToGrantedAuthoritiesPolicy;
    }

    public Collection<GrantedAuthority> convert(Jwt jwt) {
        return claimsToGrantedAuthoritiesPolicy.claimsToGrantedAuthorities(jwt.getClaims());
    }

}
