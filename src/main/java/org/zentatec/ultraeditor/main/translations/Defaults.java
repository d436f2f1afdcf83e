/*
 * Fills the plugin's shared translation map with built-in English sentences, each stored under a
 * flat dotted key such as plugin.enabled. Translator.getSentence calls get() when that map is
 * empty. Translator also calls it when no network is available or a download step throws, so these
 * values are the fallback text. Each put overwrites any value already stored under the same key
 * and leaves other keys in place, so calling get() after a file was loaded replaces only the keys
 * both share.
 */
package org.zentatec.ultraeditor.main.translations;

import java.util.Map;

import org.zentatec.ultraeditor.main.Functions;
import org.zentatec.ultraeditor.main.Main;

/**
 * Holds no fields; each get() call works only on Main's map, which is why Translator can create a
 * new instance every time it needs the defaults.
 */
public class Defaults {

    /**
     * Reads translationData from the Main instance and adds every entry to that same map object.
     * translationData must therefore be non-null before the call, or the first put throws
     * NullPointerException. The map's value type is Object because a loaded YAML file may store
     * non-string values, and getSentence calls toString() on whatever it finds.
     */
    public void get() {
        Map<String, Object> data = Main.getInstance().translationData;
        // The debug message is sent before any entry is added, so it appears even if a later put
        // fails.
        Functions.SendDebug("Loaded default phrases");
        data.put("plugin.configError", "Error while setting default config");
        data.put("plugin.loadError", "Error while loading plugin");
        // getSentence removes every '*' character, so the double asterisks here never reach the
        // caller: plugin.enabled comes back as "UltraEditor Enabled". Any sentence written with
        // asterisks loses all of them on lookup, not only the paired ones.
        data.put("plugin.enabled", "**UltraEditor** Enabled");
        data.put("plugin.disabled", "**UltraEditor** Disabled");
        // getSentence returns placeholders in percent signs, such as %port% here or %host% below,
        // unchanged. Substitution has to happen on the returned text, and the placeholder spelling
        // here must match whatever replacement is applied there.
        data.put("api.enabled", "API Server Enabled - Running on port: %port%");
        data.put("api.disabled", "API stopped");
        data.put("mysql.connError", "Error while connecting to mysql");
        data.put("mysql.connected", "Connected to %host%");
        data.put("mysql.notConnected", "Not connected to a database");
        data.put("mysql.closed", "Connection closed");
        // These are plain strings containing dots, not a nested structure. updater.dirError is a
        // single key in the map, and getSentence finds it only by the exact full string, so a
        // loaded file must use the same flat keys to override these.
        data.put("updater.downloadFolderFail", "Updater tried to create the update folder but it failed");
        data.put("updater.dirError", "Error making directory");
        data.put("updater.infoError", "Error getting info");
        data.put("updater.downloadError", "Updater tried to download the update, but was unsuccessful");
        data.put("updater.downloaded", "Downloaded and enabled UltraEditor version %version%");
        data.put("updater.unloadLoadFail", "Error while unloading/loading the plugin");
        data.put("updater.renameFail", "There was a error while trying to rename/move the new plugin");
        data.put("updater.deleteFail", "There was a error while trying to delete the old plugin");
        data.put("updater.noNewVersionAvailable", "There is no new version available");
        data.put("updater.downloadFailed", "Failed to download new version");
        data.put("updater.unknown", "Got a unknown error");
        data.put("updater.newVersionAvailable", "New version available");
        // %oldVersion% and %newVersion% are separate placeholder names, distinct from the single
        // %version% in updater.downloaded. Each of these sentences therefore needs its own
        // substitution.
        data.put("updater.yourVersion", "You are on version %oldVersion%");
        data.put("updater.newVersion", "New version %newVersion%");
        // The ampersand sequences here (&b, &9, and &f in command.help) are left alone by
        // getSentence, which strips only asterisks. So this sentence comes back with the ampersand
        // codes intact but without the double asterisks.
        data.put("updater.runCommand", "Run **&b/ultraeditor update confirm&9** to install the update");
        data.put("updater.versionCheckFailed", "Failed to check for new version of UltraEditor");
        data.put("command.notArgs", "Not enough args");
        data.put("command.getAuth", "Click the link below to copy the AuthKey");
        data.put("command.noPermission", "You do not have the right permissions to execute this command!");
        data.put("command.keyRegenerated", "Auth Key regenerated");
        data.put("command.newKey", "Your new authkey is");
        data.put("command.configReload", "Config reloaded");
        data.put("command.apiReloaded", "API reloaded");
        data.put("command.apiErrorReloading", "Error reloading API");
        data.put("command.version", "Version");
        data.put("command.author", "Author");
        data.put("command.website", "Website");
        data.put("command.help", "Type &f/ultraeditor help &9for more info");
        // command.help and sub-keys such as command.help.getAuth can coexist because the map is
        // flat. One key being a prefix of another has no effect on containsKey or get.
        data.put("command.help.getAuth", "Get current auht key");
        data.put("command.help.newauth", "Generate a new auth key");
        data.put("command.help.reload", "Reload the config");
        data.put("command.help.info", "Get some info on the plugin");
        data.put("command.help.help", "Show this page");
        data.put("command.help.editor", "Get a link to the editors");
        data.put("command.editor", "These are the links to the editors");
        // Each verify outcome has its own key: success, user not found, already verified, not
        // waiting, and a general error. getSentence returns text only for the exact key asked for,
        // so an outcome without an entry here gets the "Key: ... does not exist." reply instead.
        data.put("command.verify.success", "Account successfully verified");
        data.put("command.verify.userNotFound", "No account found with this user");
        data.put("command.verify.userAlreadyVerified", "This user is already verified");
        data.put("command.verify.userNotWaiting", "This user is not waiting for verification");
        data.put("command.verify.error", "There was an error while verifying");
        data.put("command.invalid", "Invalid Command");
        // status.online is lowercase while status.unknown is capitalised. getSentence returns the
        // text exactly as stored apart from asterisk removal, so the case shown here is the case
        // the caller receives.
        data.put("status.online", "online");
        data.put("status.unknown", "Unknown");
        data.put("api.invalidKey", "Invalid Auth Key");
        data.put("api.missingKey", "Provide a Auth Key using a header called Auth");
        data.put("api.server", "Server");
        data.put("api.uperms", "Ultra Permissions");
        data.put("api.upuns", "Ultra Punishments");
        data.put("api.unknownError", "Got unknown error. Turn on debug for more info");
        // The api.server keys group the messages by prefix: got.* for read results and set.* for
        // changes. The prefixes only organise names; lookup still treats every key as one opaque
        // string.
        data.put("api.server.missingIdOrName", "Missing id or name");
        data.put("api.server.missingId", "Missing id");
        data.put("api.server.missingUuid", "Missing uuid");
        data.put("api.server.userNotFound", "User not found");
        data.put("api.server.got.offlinePlayers", "Got offline players");
        data.put("api.server.got.onlinePlayers", "Got online players");
        data.put("api.server.got.oppedPlayers", "Got opped players");
        data.put("api.server.got.pluginsList", "Got plugin list");
        data.put("api.server.got.WhitelistedPlayers", "Got whitelisted players");
        data.put("api.server.got.WhitelistStatus", "Got whitelist status");
        // %player% is shared by the op, deop, whitelist and kick sentences, so the same
        // player-name substitution applies across the whole api.server.set group.
        data.put("api.server.set.opPlayer.isOp", "Given %player% already opped");
        data.put("api.server.set.opPlayer.success", "Opped %player%");
        data.put("api.server.set.deopPlayer.isOp", "Given %player% is not opped");
        data.put("api.server.set.deopPlayer.success", "Deopped %player%");
        data.put("api.server.set.whitelistPlayer.isWhitelisted", "%player% already whitelisted");
        data.put("api.server.set.whitelistPlayer.success", "Whitelisted %player%");
        data.put("api.server.set.removeWhitelistedPlayer.notWhitelisted", "%player% not whitelisted");
        data.put("api.server.set.removeWhitelistedPlayer.success", "Removed %player% from the whitelist");
        data.put("api.server.set.disableWhitelist", "Whitelist disabled");
        data.put("api.server.set.enableWhitelist", "Whitelist enabled");
        data.put("api.server.set.kickUser", "%player% kicked");
        // The version numbers inside this text and inside api.upun.toOldVersion are only part of
        // the message. Nothing in get() checks any installed version.
        data.put("api.uperms.toOldVersion", "Ultra Permissions version 5.0.0 or greater is not installed");
        data.put("api.uperms.groupNotFound", "Group not found");
        data.put("api.uperms.gotGroups", "Got groups");
        data.put("api.uperms.gotUsers", "Got users");
        data.put("api.uperms.groupsImported", "Groups imported");
        data.put("api.uperms.usersImported", "Users imported");
        data.put("api.uperms.noGroupsToImport", "No groups to import");
        data.put("api.uperms.noUsersToImport", "No Users to import");
        data.put("api.uperms.missingId", "Missing id");
        data.put("api.uperms.groups.doesNotExist", "Group does not exist");
        data.put("api.uperms.groups.import.success", "Imported group");
        data.put("api.uperms.groups.import.skipped", "Import skipped. Group already exists");
        // This import sentence uses %inherit% and %group%, while
        // api.uperms.groups.addInherit.success below uses %inheritName% for the inherited group.
        // Placeholder names differ between keys, and each must be substituted by its own exact
        // name.
        data.put("api.uperms.groups.import.inherit.added", "Inherit %inherit% added to %group%");
        data.put("api.uperms.groups.import.inherit.notExists", "%group% does not exist");
        data.put("api.uperms.users.import.success", "Imported users");
        data.put("api.uperms.groups.missingOldName", "Missing oldName");
        data.put("api.uperms.groups.missingGroupName", "Missing group name");
        data.put("api.uperms.groups.missingInherit", "Missing inherit");
        data.put("api.uperms.groups.missingGroup", "Missing group");
        data.put("api.uperms.groups.missingPermissionId", "Missing permission id");
        data.put("api.uperms.groups.missingPermission", "Missing permission");
        data.put("api.uperms.groups.inheritGroupNotFound", "Inherit Group not found");
        data.put("api.uperms.groups.addInherit.success", "Added inherit %inheritName% to group %group%");
        // Each addPermission set-key carries one placeholder naming the field just set. The group
        // success sentence uses %permissions% (plural), while the user variants further down use
        // %permission%, so the two groups need different replacement names.
        data.put("api.uperms.groups.addPermission.setExperation", "Set permissions experation to %expiration%");
        data.put("api.uperms.groups.addPermission.setPositive", "Set permissions positive to %positive%");
        data.put("api.uperms.groups.addPermission.setWorld", "Set permissions world to %world%");
        data.put("api.uperms.groups.addPermission.setServer", "Set permissions server to %server%");
        data.put("api.uperms.groups.addPermission.success", "Added permission %permissions% to group %group%");
        data.put("api.uperms.groups.create.setDefault", "Group default set to %default%");
        data.put("api.uperms.groups.create.setIcon", "Set icon to %icon%");
        data.put("api.uperms.groups.create.setPrefix", "Set prefix to %prefix%");
        data.put("api.uperms.groups.create.setSuffix", "Set suffix to %suffix%");
        data.put("api.uperms.groups.create.setServer", "Set server to %server%");
        data.put("api.uperms.groups.create.setWorld", "Set world to %world%");
        data.put("api.uperms.groups.create.setPriority", "Set priority to %priority%");
        // Only the message lives here: the text states a minimum priority of 1, and the comparison
        // that triggers it is not part of this method.
        data.put("api.uperms.groups.priorityToLow", "Priority to low. min is 1");
        data.put("api.uperms.groups.create.success", "Group %group% created");
        data.put("api.uperms.groups.create.missingId", "Missing name");
        data.put("api.uperms.groups.delete.success", "Group %group% deleted");
        data.put("api.uperms.groups.deletePermission.success", "Deleted permission %permissions% from group %group%");
        data.put("api.uperms.groups.deleteInherit.success", "Removed inherit %inherit% from group %group%");
        data.put("api.uperms.groups.update.success", "Group %group% updated");
        data.put("api.uperms.groups.update.setName", "Group %group% name set to %name%");
        data.put("api.uperms.groups.update.setDefault", "Group %group% default set to %default%");
        data.put("api.uperms.groups.update.setIcon", "Group %group% icon set to %icon%");
        data.put("api.uperms.groups.update.setPrefix", "Group %group% prefix set to %prefix%");
        data.put("api.uperms.groups.update.setSuffix", "Group %group% suffix set to %suffix%");
        data.put("api.uperms.groups.update.setServer", "Group %group% server set to %server%");
        data.put("api.uperms.groups.update.setWorld", "Group %group% world to set %world%");
        data.put("api.uperms.groups.update.setPriority", "Group %group% priority set to %priority%");
        data.put("api.uperms.groups.gotInfo.success", "Got group info");
        data.put("api.uperms.groups.gotInherits.success", "Got group inherits");
        data.put("api.uperms.groups.gotNames.success", "Got group names");
        data.put("api.uperms.groups.gotPermissions.success", "Got group permissions");
        data.put("api.uperms.groups.gotAll.success", "Got groups");
        // Permission update sentences identify the permission through %oldPermission% in every
        // entry, and setName adds %newPermission%. Filling them requires the name as it was before
        // the change.
        data.put("api.uperms.permissions.update.setName", "Set permission %oldPermission% name to %newPermission%");
        data.put("api.uperms.permissions.update.setPositive", "Set permission %oldPermission% positive to %positive%");
        data.put("api.uperms.permissions.update.setExperation", "Set permission %oldPermission% expiration to %expiration%");
        data.put("api.uperms.permissions.update.setWorld", "Set permission %oldPermission% world to %world%");
        data.put("api.uperms.permissions.update.setServer", "Set permission %oldPermission% server to %server%");
        data.put("api.uperms.permissions.update.success", "Updated permission %oldPermission%");
        data.put("api.uperms.permissions.update.missingOldPermission", "Missing oldPermission");
        data.put("api.uperms.permissions.gotAll.success", "Got groups");
        data.put("api.uperms.settings.got.success", "Got settings");
        data.put("api.uperms.users.missingGroupName", "Missing group name");
        data.put("api.uperms.users.notFound", "Player not found");
        // User sentences name the target with %player%, the same placeholder used by the
        // api.server group, together with per-field placeholders such as %group% or %expiry%.
        data.put("api.uperms.users.addGroup.setExpiry", "Set group %group% expiry to %expiry%");
        data.put("api.uperms.users.addGroup.success", "Added group %group% to user %player%");
        data.put("api.uperms.users.addPermission.setExpiry", "Set permission %permission% expiry to %expiry%");
        data.put("api.uperms.users.addPermission.setPositive", "Set permission %permission% positive to %positive%");
        data.put("api.uperms.users.addPermission.setWorld", "Set permission %permission% world to %world%");
        data.put("api.uperms.users.addPermission.setServer", "Set permission %permission% server to %server%");
        data.put("api.uperms.users.addPermission.success", "Added permission %permission% to user %player%");
        data.put("api.uperms.users.addSuperadmin.success", "Added SuperAdmin %player%");
        data.put("api.uperms.users.deleteGroup.success", "Group %group% deleted");
        data.put("api.uperms.users.deletePermission.success", "Deleted permission %permission% from user %player%");
        data.put("api.uperms.users.deleteSuperadmin.success", "Deleted SuperAdmin %player%");
        data.put("api.uperms.users.deleteUser.success", "Deleted user %player%");
        data.put("api.uperms.users.update.success", "User %player% updated");
        data.put("api.uperms.users.update.setPrefix", "Set %player% prefix to %prefix%");
        data.put("api.uperms.users.update.setSuffix", "Set %player% suffix to %suffix%");
        data.put("api.uperms.users.update.setSuperadmin", "Set %player% superadmin to %superadmin%");
        data.put("api.uperms.users.gotGroups.success", "Got user groups");
        data.put("api.uperms.users.gotInfo.success", "Got user info");
        data.put("api.uperms.users.gotNames.success", "Got user names");
        data.put("api.uperms.users.gotPermissions.success", "Got user permissions");
        data.put("api.uperms.users.gotAll.success", "Got users");
        data.put("api.upun.toOldVersion", "Ultra Punishments version 1.7.9 or greater is not installed");
        data.put("api.upun.missingType", "Missing type");
        data.put("api.upun.missingTarget", "Missing target");
        data.put("api.upun.missingServer", "Missing server");
        data.put("api.upun.missingName", "Missing name");
        data.put("api.upun.missingKick", "Missing kick");
        data.put("api.upun.missingReason", "Missing reason");
        data.put("api.upun.serverNotFound", "Server not found");
        data.put("api.upun.targetNotFound", "Target not found");
        data.put("api.upun.issuerNotFound", "Issuer not found");
        data.put("api.upun.invalidType", "Invalid type. Options mute, ban, freeze");
        data.put("api.upun.pun.missingKey", "Missing punishment key");
        // The doesNotExist sentences embed the requested key through one placeholder per entity
        // type: %punKey% here, then %reportKey%, %templateKey% and %warnKey% below.
        data.put("api.upun.pun.doesNotExist", "Punishment with key %punKey% does not exist.");
        data.put("api.upun.pun.create.success", "%player% punished");
        data.put("api.upun.pun.delete.success", "Punishment deleted");
        data.put("api.upun.pun.update.success", "Punishment updated");
        data.put("api.upun.pun.gotPuns.success", "Got punishments");
        data.put("api.upun.pun.gotPunCount.success", "Got punishment count");
        data.put("api.upun.report.missingKey", "Missing report key");
        data.put("api.upun.report.doesNotExist", "Report with key %reportKey% does not exist.");
        data.put("api.upun.report.create.success", "Report created");
        data.put("api.upun.report.delete.success", "Report deleted");
        data.put("api.upun.report.update.success", "Report updated");
        data.put("api.upun.report.gotReports.success", "Got reports");
        data.put("api.upun.report.gotReportCount.success", "Got report count");
        data.put("api.upun.template.missingKey", "Missing template key");
        data.put("api.upun.template.doesNotExist", "Template with key %templateKey% does not exist.");
        data.put("api.upun.template.create.success", "Template created");
        data.put("api.upun.template.delete.success", "Template deleted");
        data.put("api.upun.template.update.success", "Template updated");
        data.put("api.upun.template.gotTemplates.success", "Got templates");
        data.put("api.upun.template.gotTemplateCount.success", "Got template count");
        data.put("api.upun.template.gotTemplatesName.success", "Got template names");
        data.put("api.upun.template.gotTemplateSigle.success", "Got template");
        data.put("api.upun.warn.missingKey", "Missing warn key");
        data.put("api.upun.warn.doesNotExist", "Warning with key %warnKey% does not exist.");
        data.put("api.upun.warn.create.success", "Warning created");
        data.put("api.upun.warn.delete.success", "Warning deleted");
        data.put("api.upun.warn.update.success", "Warning updated");
        data.put("api.upun.warn.gotWarnings.success", "Got warnings");
        data.put("api.upun.warn.gotWarningCount.success", "Got warning count");
        // Assigns back the same map object that was read at the top, so the field keeps its
        // identity. All the entries were already added by the puts above.
        Main.getInstance().translationData = data;
    }

}
