package kd.bos.db;

/** Stand-in for the host platform: which database a statement runs on. */
public class DBRoute {
    public static final DBRoute basedata = new DBRoute();
}
