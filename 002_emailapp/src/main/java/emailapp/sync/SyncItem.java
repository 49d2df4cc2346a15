package emailapp.sync;

/**
 * One SyncML command of a request: a Get, Add or Delete of one item, or a Sync of a folder holding
 * further commands. SyncMessageBuilder numbers the commands and writes them as XML.
 */
public class SyncItem {
    /** "Get", "Add", "Delete" or "Sync". */
    public final String command;
    /** LocURI of the item, or of the folder for a Sync. */
    public final String target;
    /** Meta Type of the item's data, or null. */
    public final String type;
    /** Data of the item, or null. */
    public final String data;
    /** Commands inside a Sync, or null. */
    public final SyncItem[] commands;

    /**
     * The commands array is held as given, not copied; changing it later changes this item.
     */
    public SyncItem(String command, String target, String type, String data, SyncItem[] commands) {
        this.command = command;
        this.target = target;
        this.type = type;
        this.data = data;
        this.commands = commands;
    }
}
