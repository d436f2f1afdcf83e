// Stand-in for UltraPunishments (a closed plug-in no registry serves): a new template, stored on
// create().
package me.TechsCode.UltraPunishments.tools;

import me.TechsCode.UltraPunishments.UltraPunishments;
import me.TechsCode.UltraPunishments.storage.types.PunishmentType;
import me.TechsCode.UltraPunishments.storage.types.Template;

public class TemplateCreator {
    private final Template template;

    public TemplateCreator(String name, PunishmentType type) {
        template = new Template(name, type);
    }

    public void setReason(String reason) {
        template.setReason(reason);
    }

    public void setIcon(String icon) {
        template.setIcon(icon);
    }

    public void setDuration(long duration) {
        template.setDuration(duration);
    }

    public Template create() {
        UltraPunishments.getAPI().getTemplates().add(template);
        return template;
    }
}
