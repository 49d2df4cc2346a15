package emailapp.settings;

/**
 * One named option of an OptionTable: its type, name and value.
 */
public final class OptionEntry {
    final OptionTable table;
    final short type;
    final String name;
    final short value;

    OptionEntry(OptionTable table, short type, String name, short value) {
        this.table = table;
        this.type = type;
        this.name = name;
        this.value = value;
    }
}
