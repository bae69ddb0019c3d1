// Stand-in for the deployment platform's MustacheRenderer, which can't be had outside the platform.
// Renders the layout with jmustache; `{{> name}}` takes the partial of that name.
package com.torrotro.deployit.util;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.samskivert.mustache.Mustache;
import org.springframework.core.io.Resource;

public class MustacheRenderer {
    private final Resource layout;
    private final Map<String, Resource> partials;
    private final Map<String, String> context;

    public MustacheRenderer(Resource layout, Map<String, Resource> partials, Map<String, String> context) {
        this.layout = layout;
        this.partials = partials;
        this.context = context;
    }

    public void render(HttpServletResponse response) throws IOException {
        response.setContentType("text/html");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        try (Reader template = reader(layout)) {
            Mustache.compiler()
                    .withLoader(name -> reader(partials.get(name)))
                    .compile(template)
                    .execute(context, response.getWriter());
        }
        response.getWriter().flush();
    }

    private static Reader reader(Resource resource) throws IOException {
        return new InputStreamReader(resource.getInputStream(), StandardCharsets.UTF_8);
    }
}
