/*
 * Contract for turning a map of OIDC claims into Spring granted authorities; the default
 * implementation reads roles along a configured claim path.
 */
package com.torrotro.platform.sso.oidc.policy;

import java.util.List;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;

public interface ClaimsToGrantedAuthoritiesPolicy {

    List<GrantedAuthority> claimsToGrantedAuthorities(Map<String, Object> oidcClaims);

}
