/*
 * Drives the login form filter through mock requests on a custom login URL. A GET on that URL
 * renders the page. A POST signs in, redirecting to "/" or answering 401. Another method on the
 * URL throws, and requests for other paths go down the chain. One shared mock chain records
 * whether any request was passed on.
 */
package com.torrotro.platform.sso.oidc.web;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DefaultLoginFormFilterTest {

    /**
     * Uses a custom login URL, so the assertions also prove the page's form posts back to that
     * URL, not a default one.
     */
    private final DefaultLoginFormFilter filter = new DefaultLoginFormFilter("/sso/login", Map.of("title", "Sign in to Deploy"));
    private final MockFilterChain chain = new MockFilterChain();

    {
        // A fake manager that accepts only the password "secret" and returns an authenticated
        // token with no authorities. Any other credential throws BadCredentialsException.
        filter.setAuthenticationManager(authentication -> {
            if (!"secret".equals(authentication.getCredentials())) {
                throw new BadCredentialsException("wrong password");
            }
            return UsernamePasswordAuthenticationToken.authenticated(authentication.getName(), null, List.of());
        });
    }

    /**
     * Every request carries username "admin". The password is null for cases where it does not
     * matter. The shared chain keeps the last request it received, so tests can tell whether the
     * filter passed a request on.
     */
    private MockHttpServletResponse send(String method, String path, String password) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(method, path);
        request.setParameter("username", "admin");
        request.setParameter("password", password);
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, chain);
        return response;
    }

    @Test
    void getRendersTheLoginPage() throws Exception {
        String page = send("GET", "/sso/login", null).getContentAsString();

        assertTrue(page.contains("action=\"/sso/login\"") && page.contains("Sign in to Deploy"), page);
    }

    @Test
    void postSignsInOnTheLoginUrl() throws Exception {
        // The first request succeeds and redirects to "/". The second fails and is answered with
        // 401 instead of a redirect.
        assertEquals("/", send("POST", "/sso/login", "secret").getRedirectedUrl());
        assertEquals(401, send("POST", "/sso/login", "wrong").getStatus());
        // Neither POST reached the chain, so the filter fully handles both outcomes on the login
        // URL.
        assertNull(chain.getRequest());
    }

    @Test
    void otherMethodsAndPaths() throws Exception {
        // Only GET and POST are handled on the login URL. A PUT throws instead of being passed on.
        assertThrows(AuthenticationServiceException.class, () -> send("PUT", "/sso/login", null));
        // A path other than the login URL is handed straight to the chain.
        send("GET", "/", null);
        assertNotNull(chain.getRequest());
    }
}
