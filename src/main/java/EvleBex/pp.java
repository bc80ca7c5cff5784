package EvleBex;

/**
 * Runs a batch: statements separated by semicolons, one after another, each through its own
 * executor on the session's provider. The result is the last statement's.
 */
public class pp {
    private final jo session;
    private final kic command;

    public pp(jo session, kic command) {
        this.session = session;
        this.command = command;
    }

    public it e() throws Exception {
        it result = rab.b();
        for (String sql : command.n()) {
            result.close();
            QueryExecutor executor = new QueryExecutor(session);
            executor.cacheSettings = session.provider;
            result = executor.execute(kic.b(sql));
        }
        return result;
    }
}
