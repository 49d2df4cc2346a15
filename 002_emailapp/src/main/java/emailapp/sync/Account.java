package emailapp.sync;

import emailapp.mail.AccountList;
import emailapp.mail.Mailbox;
import emailapp.settings.Settings;

/**
 * The account of a server session: its credentials and token, and what the
 * server sent for it (its mailboxes, folders, address book and distribution lists). Its name is the
 * account's id in Settings (column 0 of its row). The composer holds it as its session.
 */
public class Account {
    public final String name;
    public String user;
    public String password;
    /** Session token from the server; empty forces a new sign-in. */
    public String token = "";
    public String[] distributionLists;
    private final AccountList mailboxes = new AccountList();
    private final AccountList folders = new AccountList();
    private final AccountList addressBook = new AccountList();

    /** The session keeps the address; url, timeout and secure are not needed here. */
    public Account(String name, String url, int timeout, boolean secure) {
        this.name = name;
    }

    /** Sets the user name and password; a null keeps the one held. */
    public void setCredentials(String user, String password) {
        if (user != null) {
            this.user = user;
        }
        if (password != null) {
            this.password = password;
        }
    }

    /** The account's row in Settings, -1 when it has none. */
    public int getIndex() {
        return Settings.findAccount(name);
    }

    /**
     * Same value as getIndex: the account's Settings row, -1 when it has none.
     */
    public int getKey() {
        return getIndex();
    }

    /**
     * The list of this account's mailboxes. MailApp adds the account's own mailbox to it when it
     * makes the session, and getMailbox reads its selected entry.
     */
    public AccountList getAccounts() {
        return mailboxes;
    }

    /** The selected mailbox, null while none was received. */
    public Mailbox getMailbox() {
        return mailboxes.getMailbox();
    }

    public AccountList getFolders() {
        return folders;
    }

    public AccountList getAddressBook() {
        return addressBook;
    }

    /**
     * Null until a sign-in reply has been applied; after that it is an array, possibly empty.
     */
    public String[] getDistributionLists() {
        return distributionLists;
    }

    /** Remembers the addresses mail was sent to, in the selected mailbox. */
    public void addRecentAddresses(String[] addresses) {
        Mailbox mailbox = getMailbox();
        if (mailbox != null) {
            // Recorded in the selected mailbox's store, so nothing is kept before a mailbox has
            // been received.
            mailbox.getStore().addRecent(addresses);
        }
    }
}
