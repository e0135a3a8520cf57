// Stands in for the platform: builds the stand-in database's schema.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * The statements that create the schema: every DDL script named schema.sql on the classpath
 * (the project's tables that only raw SQL reaches, and the platform's).
 */
final class SchemaLoader {
    private SchemaLoader() {
    }

    static List<String> schemaStatements() {
        List<String> out = new ArrayList<>();
        try {
            Enumeration<URL> scripts = SchemaLoader.class.getClassLoader().getResources("schema.sql");
            while (scripts.hasMoreElements()) {
                try (InputStream in = scripts.nextElement().openStream()) {
                    for (String s : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*(\\r?\\n|$)")) {
                        String sql = s.replaceAll("(?m)^\\s*--.*$", "").trim();
                        if (!sql.isEmpty()) {
                            out.add(sql);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }
}
