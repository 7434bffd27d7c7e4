/**
 * One monitored host's connection settings, active state and bound graph.
 */
class HostCompVec {
    boolean activeflag;
    String host;
    String hosttitle;
    int port;
    String user;
    String pass;
    boolean webflag;
    JSmultiGraph graph;
}
