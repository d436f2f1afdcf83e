// Stand-in for UltraPunishments (a closed plug-in no registry serves): the kinds of punishment.
package me.TechsCode.UltraPunishments.storage.types;

public enum PunishmentType {
    MUTE, BAN, FREEZE
}
