// Stand-in for UltraPunishments (a closed plug-in no registry serves): a report against a player,
// open until it is closed.
package me.TechsCode.UltraPunishments.storage.types;

public class Report extends PlayerEntry {
    private String server;
    private String message = "";
    private String[] evidence = {};
    private boolean closed;

    public Report(IndexedPlayer target, IndexedPlayer issuer, String server) {
        super(target, issuer);
        this.server = server;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String[] getEvidence() {
        return evidence;
    }

    public void setEvidence(String[] evidence) {
        this.evidence = evidence;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }
}
