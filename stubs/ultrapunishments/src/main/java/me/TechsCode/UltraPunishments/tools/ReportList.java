// Stand-in for UltraPunishments (a closed plug-in no registry serves): the stored reports.
package me.TechsCode.UltraPunishments.tools;

import me.TechsCode.UltraPunishments.storage.types.EntryList;
import me.TechsCode.UltraPunishments.storage.types.Report;

public class ReportList extends EntryList<Report> {
}
