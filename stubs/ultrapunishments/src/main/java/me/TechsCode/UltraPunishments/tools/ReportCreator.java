// Stand-in for UltraPunishments (a closed plug-in no registry serves): a new report, stored on
// create().
package me.TechsCode.UltraPunishments.tools;

import me.TechsCode.UltraPunishments.UltraPunishments;
import me.TechsCode.UltraPunishments.storage.types.IndexedPlayer;
import me.TechsCode.UltraPunishments.storage.types.Report;

public class ReportCreator {
    private final Report report;

    public ReportCreator(IndexedPlayer target, IndexedPlayer issuer, String server) {
        report = new Report(target, issuer, server);
    }

    public void setEvidence(String[] evidence) {
        report.setEvidence(evidence);
    }

    public void setMessage(String message) {
        report.setMessage(message);
    }

    public Report create() {
        UltraPunishments.getAPI().getReports().add(report);
        return report;
    }
}
