/*
 * Serves a login page and accepts form logins on one URL, which defaults to /login. A GET to that
 * URL renders the Mustache layout with the login content and ends the chain. A POST goes through
 * the inherited username and password authentication, any other method fails, and requests to
 * other paths pass straight down the chain.
 */
package com.torrotro.platform.sso.oidc.web;

import com.torrotro.deployit.util.MustacheRenderer;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

public class DefaultLoginFormFilter extends UsernamePasswordAuthenticationFilter {
    private static final String DEFAULT_LOGIN_URL = "/login";
    private static final String POST = "POST";
    private static final String GET = "GET";

    private final RequestMatcher requiresAuthenticationRequestMatcher;
    private final MustacheRenderer mustacheRenderer;

    public DefaultLoginFormFilter(Map<String, String> settings) {
        this(DEFAULT_LOGIN_URL, settings);
    }

    public DefaultLoginFormFilter(String loginUrl, Map<String, String> settings) {
        this(loginUrl,
                new ClassPathResource("com/torrotro/platform/sso/oidc/web/modal-layout.mustache"),
                new ClassPathResource("com/torrotro/platform/sso/oidc/web/login.mustache"),
                settings);
    }

    public DefaultLoginFormFilter(String loginUrl, Resource layout, Resource content, Map<String, String> settings) {
        // The same matcher is given to the parent class, so its POST handling runs on exactly the
        // URL this filter serves.
        requiresAuthenticationRequestMatcher = PathPatternRequestMatcher.withDefaults().matcher(loginUrl);
        setRequiresAuthenticationRequestMatcher(requiresAuthenticationRequestMatcher);
        // The content template is registered as the partial named content for the layout.
        Map<String, Resource> partials = new HashMap<>();
        partials.put("content", content);

        // Copies settings so the caller's map is left unchanged; loginUrl is added after the copy,
        // so it overrides any loginUrl entry in settings.
        Map<String, String> context = new HashMap<>(settings);
        context.put("loginUrl", loginUrl);

        mustacheRenderer = new MustacheRenderer(layout, partials, context);
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws AuthenticationServiceException, IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        if (requiresAuthenticationRequestMatcher.matches(request)) {
            if (request.getMethod().equals(GET)) {
                // The page is written here and the chain is not called, so later filters never see
                // this GET.
                mustacheRenderer.render(response);
                return;
            }

            if (!request.getMethod().equals(POST)) {
                // A PUT to the login URL, for example, ends here instead of reaching the parent
                // filter.
                throw new AuthenticationServiceException(
                        "Authentication method must be a " + POST + " or " + GET + " got: " + request.getMethod());
            }

            super.doFilter(request, response, chain);
        } else {
            chain.doFilter(request, response);
        }
    }

}
