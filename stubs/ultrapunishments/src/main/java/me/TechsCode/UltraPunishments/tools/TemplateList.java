// Stand-in for UltraPunishments (a closed plug-in no registry serves): the stored templates.
package me.TechsCode.UltraPunishments.tools;

import me.TechsCode.UltraPunishments.storage.types.EntryList;
import me.TechsCode.UltraPunishments.storage.types.Template;

public class TemplateList extends EntryList<Template> {
}
