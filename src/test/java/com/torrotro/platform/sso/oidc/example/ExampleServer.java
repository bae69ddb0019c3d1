/*
 * Starts a runnable demo: embedded Tomcat on the loopback address, with one Spring Security filter
 * chain mapped to every path and a servlet that reports who is signed in. A request first has its
 * security context loaded from the HTTP session, then may be handled by the logout filter or the
 * login form filter, and otherwise falls through to the servlet. The login filter and the context
 * filter share one session-backed repository. That shared repository is what makes a sign-in
 * persist across requests. The only user is "admin", with a random password printed at startup.
 */
package com.torrotro.platform.sso.oidc.example;

import com.torrotro.platform.sso.oidc.web.DefaultLoginFormFilter;
import com.torrotro.platform.sso.oidc.web.OidcLogoutSuccessHandler;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.InMemoryClientRegistrationRepository;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.authentication.logout.LogoutFilter;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextHolderFilter;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;

/**
 * Example host, not a test: the library in embedded Tomcat behind one Spring Security filter chain.
 */
public class ExampleServer {

    public static void main(String[] args) throws Exception {
        // The first argument, if given, must be an integer port. Otherwise the server uses 8080.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        // Takes the first 8 characters of a random UUID, which are hex digits, so each run gets a
        // new password.
        String password = UUID.randomUUID().toString().substring(0, 8);
        // Shared by the context-loading filter and the login filter, so a context saved at sign-in
        // is found again on the next request.
        HttpSessionSecurityContextRepository sessions = new HttpSessionSecurityContextRepository();

        // The end_session_endpoint metadata lets the logout handler send OIDC users to the
        // provider's logout page.
        ClientRegistration registration = ClientRegistration.withRegistrationId("idp")
                .clientId("deploy").authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
                .redirectUri("{baseUrl}/login/oauth2/code/{registrationId}")
                .authorizationUri("https://idp.example/auth").tokenUri("https://idp.example/token")
                .providerConfigurationMetadata(Map.of("end_session_endpoint", "https://idp.example/logout")).build();
        // After logout, the handler gets the post-logout address on this server and
        // "/login?logout" as the fallback for users who did not sign in through OIDC.
        // SecurityContextLogoutHandler clears the context before that.
        LogoutFilter logout = new LogoutFilter(new OidcLogoutSuccessHandler(
                new InMemoryClientRegistrationRepository(registration), "http://127.0.0.1:" + port + "/", "/login?logout"),
                new SecurityContextLogoutHandler());

        DefaultLoginFormFilter login = new DefaultLoginFormFilter(Map.of("title", "Sign in to Deploy"));
        // The "{noop}" prefix tells the default delegating password encoder to compare the
        // password as plain text.
        login.setAuthenticationManager(new ProviderManager(new DaoAuthenticationProvider(new InMemoryUserDetailsManager(
                User.withUsername("admin").password("{noop}" + password).roles("ADMIN").build()))));
        // Without this, a successful sign-in would not be stored in the session and the user would
        // appear signed out on the next request.
        login.setSecurityContextRepository(sessions);

        FilterDef security = new FilterDef();
        security.setFilterName("security");
        // Order matters: SecurityContextHolderFilter must run first so that logout and login see
        // the context loaded from the session.
        security.setFilter(new FilterChainProxy(new DefaultSecurityFilterChain(AnyRequestMatcher.INSTANCE,
                new SecurityContextHolderFilter(sessions), logout, login)));
        FilterMap everyPath = new FilterMap();
        everyPath.setFilterName("security");
        everyPath.addURLPattern("/*");

        Tomcat tomcat = new Tomcat();
        // Tomcat keeps its working files under this directory, relative to the current directory.
        tomcat.setBaseDir("target/tomcat");
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // Root context path with no document base; everything is served by the filter and the
        // servlet registered below.
        Context context = tomcat.addContext("", null);
        context.addFilterDef(security);
        context.addFilterMap(everyPath);
        Tomcat.addServlet(context, "whoami", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                // Reads the context that SecurityContextHolderFilter loaded for this request,
                // which is null when nobody has signed in.
                Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
                response.setContentType("text/plain");
                response.getWriter().println(authentication == null ? "Nobody is signed in." : "Signed in: " + authentication.getName());
            }
        });
        // "/" is the default mapping, so any path the filters pass on reaches this servlet.
        context.addServletMappingDecoded("/", "whoami");
        tomcat.start();

        System.out.println("Open http://127.0.0.1:" + port + "/login and sign in as admin with password " + password);
        // Blocks the main thread until the server is shut down.
        tomcat.getServer().await();
    }
}
