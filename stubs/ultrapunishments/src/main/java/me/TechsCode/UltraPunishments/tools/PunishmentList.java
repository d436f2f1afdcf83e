// Stand-in for UltraPunishments (a closed plug-in no registry serves): the stored punishments.
package me.TechsCode.UltraPunishments.tools;

import me.TechsCode.UltraPunishments.storage.types.EntryList;
import me.TechsCode.UltraPunishments.storage.types.Punishment;

public class PunishmentList extends EntryList<Punishment> {
}
