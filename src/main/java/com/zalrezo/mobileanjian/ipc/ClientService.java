/*
 * Only static fields, all null until assigned; the tests set the whole
 * ClientContext.session.dataDir.path chain before UnexpectedStopLog writes its log there.
 */
package com.zalrezo.mobileanjian.ipc;

/**
 * The client process's name and context, set by the program that hosts the client session.
 */
public class ClientService {
    public static String processName;
    public static Context ClientContext;

    public static class Context {
        public Session session;
    }

    public static class Session {
        public DataDir dataDir;
    }

    public static class DataDir {
        public String path;
    }
}
