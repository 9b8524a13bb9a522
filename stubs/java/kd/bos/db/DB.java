package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import kd.bos.id.ID;

/** Stand-in for the host platform: runs SQL on an embedded H2 database, made by perm.sql. */
public class DB {
    private static final String URL = "jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:/perm.sql'";

    public static void execute(DBRoute route, String sql, Object[] params) {
        executeBatch(route, sql, Collections.singletonList(params));
    }

    /**
     * Ignores route and runs on its own auto-commit connection, so a TX rollback leaves it, unlike
     * the platform's transactional, routed calls.
     */
    public static void executeBatch(DBRoute route, String sql, List<Object[]> rows) {
        try (Connection connection = DriverManager.getConnection(URL);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    statement.setObject(i + 1, row[i]);
                }
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String[] genStringIds(String table, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(ID.genLongId());
        }
        return ids;
    }
}
