package EvleBex;

/**
 * Transaction control and identifier quoting of a connection.
 */
public class obc {
    private final mbc database;

    obc(mbc database) {
        this.database = database;
    }

    public void a(boolean autoCommit) throws Exception {
        database.connection().setAutoCommit(autoCommit);
    }

    public void e() throws Exception {
        database.connection().commit();
    }

    public void f() throws Exception {
        database.connection().rollback();
    }

    public String c(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
