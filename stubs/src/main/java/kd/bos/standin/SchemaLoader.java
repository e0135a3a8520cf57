// Stands in for the platform: builds the stand-in database's schema.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The statements that create the schema: the tables of every entity metadata file on the
 * classpath, then every DDL script named schema.sql (the tables that only raw SQL reaches).
 */
final class SchemaLoader {
    private SchemaLoader() {
    }

    static List<String> schemaStatements() {
        List<String> out = new ArrayList<>(Meta.ddl());
        try {
            // the platform's script (stubs/src/main/resources/schema.sql, built to standin/) runs first
            List<URL> urls = new ArrayList<>(Collections.list(SchemaLoader.class.getClassLoader().getResources("standin/schema.sql")));
            urls.addAll(Collections.list(SchemaLoader.class.getClassLoader().getResources("schema.sql")));
            for (URL script : urls) {
                try (InputStream in = script.openStream()) {
                    for (String s : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*(\\r?\\n|$)")) {
                        String sql = s.replaceAll("(?m)^\\s*--.*$", "").trim();
                        if (!sql.isEmpty()) {
                            // a table that metadata already made is kept
                            out.add(sql.replaceFirst("(?i)^create\\s+table\\s+(?!if\\s)", "CREATE TABLE IF NOT EXISTS "));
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
