// Stand-in for UltraPunishments (a closed plug-in no registry serves): the stored warnings.
package me.TechsCode.UltraPunishments.tools;

import me.TechsCode.UltraPunishments.storage.types.EntryList;
import me.TechsCode.UltraPunishments.storage.types.Warning;

public class WarningList extends EntryList<Warning> {
}
