/*
 * Drives the main mail screen through three views held in state: message list (0), folders (1) and
 * further accounts (2). setState loads the view's data, disposes the old screen, builds a new
 * Form2 whose rows carry a message index or provider id as title, and creates its commands.
 * buildCommands and onCommand parse those titles back into selectedRow or selectedId. refresh
 * rebuilds only when refreshRequested is set; otherwise it just shows the current screen. One
 * static lock guards loading and rebuilding across instances.
 */
package emailapp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import emailapp.ui3.BaseController;
import emailapp.control.Refreshable;
import emailapp.ui2.ActionHandler;
import emailapp.ui2.Form2;
import emailapp.ui2.FormItem;
import emailapp.forms.Screens;
import emailapp.ui2.Widget;
import emailapp.lang.Lang;
import emailapp.app.Callback;
import emailapp.settings.Settings;
import emailapp.util.StringUtils;

/**
 * Acts as the ActionHandler of every form it builds, including the limit notice and the
 * confirmation, so onCommand also receives their commands.
 */
public final class MainScreen implements ActionHandler, Refreshable {

    /** ID of the selected folder or account */
    private int selectedId;

    /** Index of the selected message */
    private int selectedRow = -1;

    /** A confirmation dialog is waiting for an answer */
    private boolean confirmPending = false;

    /**
     * Created per view by buildMenu and compared by identity in onCommand; yesCommand and
     * noCommand are created anew for each confirmation.
     */
    private Command addAccountCommand,
            addCommand,
            accountSettingsCommand,
            connectCommand,
            yesCommand,
            noCommand,
            displayOptionsCommand,
            languageCommand,
            selectCommand,
            backCommand,
            settingsCommand,
            moreCommand;

    /** parent controller **/
    private Callback callback;

    /** Screens of the three states and the one currently shown **/
    private Form2 listScreen,
            currentScreen,
            folderScreen,
            confirmScreen,
            accountScreen;

    /**
     * moreItem is the folder-screen row for which buildCommands offers only moreCommand; the
     * widget is compared by identity.
     */
    private FormItem toolbarItem, moreItem;

    /** Current state: 0 = message list, 1 = folders, 2 = accounts */
    private short state;

    /** List of messages */
    private String[][] messages;

    /** List of folders and accounts */
    private String[][] folders, accounts;

    /** Mutual exclusion lock object **/
    private static Object lock = new Object();
    /**
     * Static, so only the first MainScreen built while the class is loaded can open on the folder
     * view; the constructor clears it at the end.
     */
    private static boolean firstRun = true;

    private boolean modified = false;

    /**
     * Set by requestRefresh, onTextEntered, the language command and listener registration;
     * refresh clears it and rebuilds through setState instead of only showing the screen.
     */
    private boolean refreshRequested;

    /**
     * Load folders and accounts and show the initial view
     */
    public MainScreen(Object[] data, Callback callback) {
        this.callback = callback;
        this.refreshRequested = false;

        Form2.setDisplayState((short) 0);
        // No connection is active while the main views are shown.
        Settings.setActiveConnection(-1, true);
        state = -1;

        // Folders and accounts are loaded up front; setState reloads only messages each time,
        // while views 1 and 2 reuse these arrays as long as they are non-null.
        loadData(1);
        loadData(2);
        Form2.setBusy(false);

        // On a first start with no stored entries, the folder view opens so a provider can be
        // picked before any message list exists.
        if (firstRun && Settings.getEntryCount() <= 0) {
            setState((short) 1);
        } else {
            setState((short) 0);
        }

        firstRun = false;
    }

    public final void refresh() {

        boolean visible = false;

        Form2.setDisplayState((short) 0);
        Settings.setActiveConnection(-1, true);

        // visible requires a built screen and a callback that is not busy.
        visible = currentScreen != null && !callback.busy;
        // onCommand removes this listener, so the first visible refresh after a command registers
        // again and forces a rebuild.
        if (visible && !Settings.isListening(this)) {
            Settings.addListener(this);
            refreshRequested = true;
        }

        // The flag is cleared before setState, whose closing refresh call then finds it false
        // (unless registration sets it again) and only shows the new screen, which ends the
        // refresh/setState recursion.
        if (refreshRequested) {
            refreshRequested = false;
        } else {
            if (visible) {
                BaseController.controller.show(currentScreen);
            }
            return;
        }

        // Keep the stored selection in sync with the list
        if (currentScreen == listScreen && selectedRow > -1) {
            // Writes back the row last focused, as parsed by buildCommands, so the rebuilt list
            // refocuses it through Settings.getSelectedIndex.
            if (Settings.getSelectedIndex() != selectedRow) {
                Settings.setSelectedIndex(selectedRow);
            }
        }

        // The screen stack is cleared before the view is rebuilt.
        Screens.clear();
        setState(state);
    }

    public final void requestRefresh() {
        refreshRequested = true;
    }

    /**
     * Change state (focused tab) and initialize (re-generate) view
     */
    private void setState(short state) {

        // Java monitors are reentrant, so the nested synchronized block below and the one inside
        // loadData do not block this thread.
        synchronized (lock) {

            this.state = state;

            // Messages are reloaded on every visit to the list; folders and accounts are loaded
            // only while their arrays are null.
            if (state == 0) {

                loadData(0);

            } else if (state == 1 && folders == null) {

                loadData(1);

            } else if (state == 2 && accounts == null) {

                loadData(2);
            }

            // Dispose old current last screen
            if (currentScreen != null) {
                Screens.clear();
                currentScreen.setVisible(false);
                currentScreen.dispose();
            }

            currentScreen = null;

            System.gc();

            /********************* regenerate view **********************************/

            synchronized (lock) {
                if (Form2.instance == null) {
                    new Form2(this);
                }

                switch (this.state) {
                    case 0 :

                        // Dispose old
                        if (listScreen != null) {
                            listScreen.setVisible(false);
                            listScreen.dispose();
                            listScreen = null;
                        }

                        // Each visit builds a fresh list form, and any earlier list form is
                        // disposed first.
                        listScreen = new Form2(this);
                        listScreen.init();
                        listScreen.setScrollable(false);

                        listScreen.setLayout(1115392);

                        listScreen.append(FormItem.createContainer(listScreen, 1119232, "", false));

                        // Add messages
                        if (messages != null) {
                            // A loaded but empty list shows one text row; when messages is null,
                            // no message row is added at all.
                            if (messages.length <= 0) {

                                listScreen.append(FormItem.createText(listScreen,
                                        Lang.getString(135),
                                        false, false, Form2.defaultStyle,
                                        StringUtils.getTextStyle()));
                            } else {

                                int i, ax;

                                FormItem curfocusItem = null;

                                // The stored index, not selectedRow, picks the row to focus;
                                // refresh copies selectedRow into it before rebuilding.
                                int cur_index = Settings.getSelectedIndex();

                                String str;

                                for (i = 0; i < messages.length; i++) {

                                    // Field 3 chooses the icons through StringUtils.iconId and
                                    // Settings.getUnreadIcon; field 4 is the row label.
                                    ax = Integer.parseInt(messages[i][3]);

                                    // Unread count in messages[i][11]
                                    int unreads = Integer.parseInt(messages[i][11]);
                                    str = messages[i][4];

                                    String[] texts;
                                    int[] icon;
                                    int[] layout;

                                    // With unread mail the row gets a second text and icon; for
                                    // example, 3 unread gives the texts label and "(3)" with
                                    // layout {2, 1, 2, 0} instead of {2, 0}.
                                    if (unreads > 0) {
                                        str = new StringBuffer().append("(").append(unreads).append(")").toString();
                                        texts = new String[] {messages[i][4], str};
                                        icon = new int[]{
                                                    StringUtils.iconId(1050112, ax),
                                                    Settings.getUnreadIcon(ax)};
                                        layout = new int[]{2, 1, 2, 0};
                                    } else {
                                        texts = new String[]{messages[i][4]};
                                        icon = new int[]{StringUtils.iconId(1050112, ax)};
                                        layout = new int[]{2, 0};
                                    }

                                    FormItem item = FormItem.createRow(listScreen, texts, icon, layout, false, false, (short) 4, Form2.defaultStyle);
                                    item.setFlags(6);
                                    // The row index is stored as the title, for example "5" for
                                    // messages[5]; buildCommands and onCommand parse it back into
                                    // selectedRow.
                                    item.setTitle(Integer.toString(i));

                                    listScreen.append(item);

                                    // Remember currently selected row
                                    if (cur_index == i) {
                                        // If no row matches the stored index, setFocus is not
                                        // called.
                                        curfocusItem = item;
                                    }
                                }

                                if (curfocusItem != null) {
                                    listScreen.setFocus(curfocusItem);
                                }
                            }
                        }

                        // Put tools to list
                        String[] toolTexts = {Lang.getString(152)};
                        int[] toolIcons = {1117440};
                        int[] toolLayout = {2, 0};

                        toolbarItem = FormItem.createRow(listScreen, toolTexts, toolIcons, toolLayout, false, false,
                                (short) 4, Form2.defaultStyle);
                        listScreen.append(toolbarItem);

                        /***** Create secondary screen menu ***/
                        buildMenu();

                        break;
                    case 1 :

                        // Dispose old
                        if (folderScreen != null) {
                            folderScreen.setVisible(false);
                            folderScreen.dispose();
                            folderScreen = null;
                        }

                        folderScreen = new Form2(this);
                        folderScreen.init();
                        folderScreen.setScrollable(false);

                        folderScreen.setLayout(1115392);

                        folderScreen.append(FormItem.createContainer(folderScreen, 1119232, "", false));

                        // Start adding folders
                        if (folders != null) {

                            // Items to show
                            int folder_i = folders.length;

                            // The separator is added only when at least one provider was loaded.
                            if (folder_i > 0) {

                                Widget[] folder_separator_item = FormItem.createSeparator(folderScreen,
                                        Lang.getString(142),
                                        false, true, Form2.defaultStyle,
                                        false, 0, false);

                                folderScreen.appendAll(folder_separator_item, true);
                            }

                            // Leave out as many entries as there are accounts
                            if (accounts != null) {
                                // For example, 12 folders and 4 accounts give 8 rows here; a
                                // result of zero or less adds no rows.
                                folder_i -= accounts.length;
                            }

                            for (int i = 0; i < folder_i; i++) {

                                // Field 2 picks the icon, and the label is the provider name
                                // looked up by the id in field 8.
                                int ax = Integer.parseInt(folders[i][2]);

                                String str = Settings.getProviderName(folders[i][8]);

                                FormItem item = FormItem.createRow(folderScreen, new String[]{str},
                                        new int[]{StringUtils.iconId(1050112, ax)},
                                        new int[]{2, 0}, false, false, (short) 4, Form2.defaultStyle);

                                // Field 8 is the provider id, which onCommand parses into
                                // selectedId in views 1 and 2.
                                item.setTitle(folders[i][8]);
                                folderScreen.append(item);
                            }
                        }

                        // moreItem leads to view 2 and is added only when there are further
                        // accounts.
                        if (accounts != null && accounts.length > 0) {
                            // Entry leading to the accounts
                            moreItem = FormItem.createRow(folderScreen, new String[] {Lang.getString(179)},
                                                          new int[] {1119488},
                                                          new int[] {2, 0},
                                                          false, false, (short) 4, Form2.defaultStyle);

                            folderScreen.append(moreItem);
                        }

                        // Generate menu
                        buildMenu();
                        break;

                    case 2 :

                        if (accountScreen != null) {
                            accountScreen.setVisible(false);
                            accountScreen.dispose();
                            accountScreen = null;
                        }

                        accountScreen = new Form2(this);
                        accountScreen.init();
                        accountScreen.setScrollable(false);

                        accountScreen.setLayout(1115392);

                        accountScreen.append(FormItem.createContainer(accountScreen, 1115136, "", false));

                        // Start adding accounts
                        if (accounts != null) {
                            if (accounts.length > 0) {
                                Widget[] folder_separator_item = FormItem.createSeparator(accountScreen,
                                        Lang.getString(117), false,
                                        true, Form2.defaultStyle, false,
                                        0, false);

                                accountScreen.appendAll(folder_separator_item, true);
                            }

                            for (int i = 0; i < accounts.length; i++) {

                                int ax = Integer.parseInt(accounts[i][2]);

                                // Accounts appear as plain labels from field 0, with the provider
                                // id from field 8 as title.
                                FormItem item = FormItem.createLabel(accountScreen,
                                        Form2.defaultStyle, accounts[i][0]);

                                item.setTitle(accounts[i][8]);
                                accountScreen.append(item);
                            }
                        }

                        buildMenu();

                        break;
                    default:
                        break;
                }
            }

            switch (this.state) {
                case 0 :
                    // currentScreen is assigned only after the rebuild, so the refresh below shows
                    // the new form.
                    currentScreen = listScreen;
                    break;
                case 1 :
                    currentScreen = folderScreen;
                    break;
                case 2 :
                    currentScreen = accountScreen;
                    break;
            default:
                break;
            }
        }

        // If this instance is not yet a Settings listener, refresh registers it and rebuilds once
        // more; otherwise it only shows currentScreen.
        refresh();
    }

    /**
     * Load messages (0), folders (1) or accounts (2)
     *
     * @param mode
     */
    private void loadData(int mode) {

        synchronized (lock) {

            int count = -1;
             String[][] tmp_messages = null;

            // Allocate temporary array
            switch (mode) {
                case 0 :
                    count = Settings.getEntryCount();
                    messages = new String[count][];
                    tmp_messages = messages;
                    break;
                case 1 :
                    count = Settings.getProviderCount();
                    folders = new String[count][];
                    tmp_messages = folders;
                    break;
                case 2 :
                    // The further providers, past the first 8. For example, 12 providers give
                    // 4, and fewer than 8 providers are clamped to 0.
                    count = (Settings.getProviderCount() - 9 + 1);

                    // No items, reset.
                    if (count < 0) {
                        count = 0;
                    }

                    accounts = new String[count][];
                    tmp_messages = accounts;
                default:
                    break;
            }

            // Clamps count so the fill loop below does not run with a negative bound.
            if (count < 0) {
                count = 0;
            }

            // Populate array
            switch (mode) {
                case 0 :
                    for (int i = 0; i < count; i++) {
                        // Each message entry is fetched from Settings by its index.
                        tmp_messages[i] = Settings.getEntry(i);
                    }
                    break;
                case 1 :
                    // The pre-sized provider arrays are replaced by what Settings returns, so
                    // their length can differ from count.
                    folders = Settings.getProviders();
                    break;
                case 2 :
                    // Accounts likewise take whatever array getMoreProviders returns.
                    accounts = Settings.getMoreProviders();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispose the screen of the given mode
     */
    private void releaseScreen(int mode) {

        // Drops just one view's screen, without rebuilding; used before leaving the list for an
        // inbox or the account form.
        synchronized (lock) {

            switch (mode) {
                case 0 :
                    if (listScreen != null) {
                        listScreen.setVisible(false);
                        listScreen.dispose();
                    }
                    listScreen = null;
                    break;
                case 1 :
                    if (folderScreen != null) {
                        folderScreen.setVisible(false);
                        folderScreen.dispose();
                    }
                    folderScreen = null;
                    break;
                case 2 :
                    if (accountScreen != null) {
                        accountScreen.setVisible(false);
                        accountScreen.dispose();
                    }
                    accountScreen = null;
                    break;
                default:
                    break;
            }
        }
    }

    /** Entered text requests a rebuild on the next refresh */
    public final void onTextEntered(String text) {
        refreshRequested = true;
    }

    /** Build menu dependent on active view */
    private void buildMenu() {

        // MENU
        switch (state) {
            // Each view gets its own command objects; the list adds only EXIT to its form, and the
            // rest are offered per focused row by buildCommands.
            case 0 :

                // Select and add account share the same label with different second labels.
                selectCommand = listScreen.newLabeledCommand(Lang.getString(202), Lang.getString(175));
                addAccountCommand = listScreen.newLabeledCommand(Lang.getString(202), Lang.getString(152));
                addCommand = listScreen.newCommand(Lang.getString(151));
                accountSettingsCommand = listScreen.newCommand(Lang.getString(154));
                connectCommand = listScreen.newCommand(Lang.getString(153));
                displayOptionsCommand = listScreen.newCommand(Lang.getString(258));
                languageCommand = listScreen.newCommand(Lang.getString(12));
                backCommand = listScreen.newCommand(Lang.getString(150));
                settingsCommand = listScreen.newCommand(Lang.getString(155));

                listScreen.addCommand(Form2.EXIT_COMMAND);
                break;
            case 1 :
                selectCommand = folderScreen.newCommand(Lang.getString(202));

                // With stored entries there is a message list to return to, so Back is offered;
                // otherwise Exit.
                if (Settings.getEntryCount() > 0) {
                    folderScreen.addCommand(Form2.BACK_COMMAND);
                } else {
                    folderScreen.addCommand(Form2.EXIT_COMMAND);
                }

                // moreCommand has the same label as selectCommand but is a separate object, so
                // onCommand tells them apart by identity.
                moreCommand = folderScreen.newCommand(Lang.getString(202));
                break;
            case 2 :

                selectCommand = accountScreen.newCommand(Lang.getString(202));
                accountScreen.addCommand(Form2.BACK_COMMAND);

                break;
            default:
                break;
        }
    }

    private void openMessage(int index) {

        // An index of -1, from a declined confirmation, only sends a ping to the controller.
        if (index != -1) {

            // markOpened and getEntryProvider use index, while message fields are read via
            // selectedRow; the callers pass selectedRow or -1, so both refer to the same entry.
            Settings.markOpened(index);

            // Without field 10, the first argument to connect, no connection is attempted and only
            // a ping is sent.
            if (StringUtils.isEmpty(messages[selectedRow][10])) {
                BaseController.controller.handle(BaseController.packPing());
                return;
            }

            String st = messages[selectedRow][5];
            String stt;

            // Field 17, when present, is appended to field 5; for example "a" and "b" give "ab".
            if ((stt = messages[selectedRow][17]) != null && !stt.equals("")) {
                st = new StringBuffer().append(st).append(stt).toString();
            }

            callback.connect(messages[selectedRow][10],
                       messages[selectedRow][2],
                       messages[selectedRow][8],
                       Integer.parseInt(messages[selectedRow][0]),
                       Settings.getEntryProvider(index),
                       st,
                       messages[selectedRow][13],
                       messages[selectedRow][28]);
        } else {
            BaseController.controller.handle(BaseController.packPing());

        }
    }

    private void openItem(int accountid) {

        // Known accounts open directly; otherwise the account form is shown for that id.
        if (Settings.hasAccount(accountid, false)) {
            callback.openAccount(accountid, false);
        } else {
            callback.showAccountForm(accountid, null);
        }
    }

    /** Create list of commands for screen */
    public final Command[] buildCommands(Widget widget, Form2 form) {

        Vector itms = new Vector();
        String key = null;

        switch (state) {
            case 0 :

                int row = -1;

                // Side effect: the focused widget's title sets selectedRow, which onCommand and
                // openMessage later rely on; a missing or non-numeric title gives -1.
                if (widget != null) {
                    key = widget.getTitle();
                }

                if (!StringUtils.isEmpty(key)) {
                    try {
                        row = Integer.parseInt(key);
                    } catch (NumberFormatException e) {}
                }

                selectedRow = row;

                // Per-message commands appear only when focus is on a message row.
                if (selectedRow > -1) {
                    itms.addElement(selectCommand);
                }

                if (selectedRow > -1) {
                    itms.addElement(accountSettingsCommand);
                    itms.addElement(connectCommand);
                }

                // The general commands follow the per-message ones in this fixed order.
                itms.addElement(addAccountCommand);
                itms.addElement(settingsCommand);
                itms.addElement(backCommand);
                itms.addElement(languageCommand);
                itms.addElement(displayOptionsCommand);

                break;
            case 1 :
                // Focus on moreItem offers only moreCommand; any other folder row falls through to
                // case 2 and gets selectCommand.
                if (widget == moreItem) {
                    itms.addElement(moreCommand);
                    break;
                }

            case 2 :
                itms.addElement(selectCommand);
                break;
            default:
                break;
        }

        // Translate vector -> command array
        Command[] itc = new Command[itms.size()];
        itms.copyInto(itc);

        return itc;
    }

    /** Handle command */
    public final void onCommand(Command c, Widget w, Form2 form) {

        // Leaving the listener list here means the next visible refresh registers again and
        // rebuilds the view.
        Settings.removeListener(this);

        String key = null;
        int id = -1;

        if ( w != null ) {
            key = w.getTitle();
        }

        if (!StringUtils.isEmpty(key)) {
            try {
                id = Integer.parseInt(key);
            } catch (NumberFormatException e) {
            }
        }

        callback.stopInput();

        switch (state) {
            case 0 :

                // Only a numeric title updates selectedRow; commands from other widgets keep the
                // last row.
                if (id > -1) {
                    selectedRow = id;
                }

                // Commands from the account-limit notice arrive with form == confirmScreen and
                // only refresh the view.
                if (form == confirmScreen) {
                    refresh();
                } else if (c == Form2.EXIT_COMMAND) {
                    // The selected row is stored before exit so a later start can refocus it.
                    Settings.setSelectedIndex(selectedRow);

                    callback.exit(true, false, false);

                } else if (c == settingsCommand) {
                    StringUtils.feedback();
                    callback.settingsView.open(true);
                } else if (c == backCommand) {
                    StringUtils.feedback();
                    // Back is handed to the controller as a nested message 4115 wrapping a ping.
                    BaseController.controller.handle(BaseController.packNested((short) 4115,
                                        BaseController.packPing()));

                } else if (c == displayOptionsCommand) {
                    StringUtils.feedback();
                    // The view is paused before the display-options form opens, and refreshChoices
                    // fills that form's choices.
                    callback.pauseView();
                    SettingsForm sf = new SettingsForm(callback, null, false,
                            Lang.getString(258));
                    sf.refreshChoices();
                } else if (c == languageCommand) {

                    callback.pauseView();

                    // Set before the picker opens, so the list is rebuilt on the next refresh and
                    // shows the texts in the chosen language.
                    refreshRequested = true;
                    final ChoiceScreen cs = new ChoiceScreen(callback, null, false);
                    Screens.push(cs.form);

                } else if (c == addAccountCommand || c == addCommand) {

                    // At most MAX_ACCOUNTS accounts
                    if (Settings.getEntryCount() >= Settings.MAX_ACCOUNTS) {

                        // This instance handles the notice's commands, which come back through the
                        // confirmScreen branch; the return leaves the state unchanged.
                        confirmScreen = MailFormController
                        .createNotice(1114674,
                        Lang.formatString(
                        82,
                        new String[]{String.valueOf(Settings.MAX_ACCOUNTS)}),
                        this,
                        null);

                        BaseController.controller.show(confirmScreen);

                        return;
                    }

                    StringUtils.feedback();
                    // The folder view is built so a provider can be chosen.
                    setState((short) 1);
                } else if (c == selectCommand) {

                    // The list screen is released before the inbox for selectedRow opens.
                    releaseScreen(state);
                    callback.openInbox(selectedRow, null);

                } else if (c == accountSettingsCommand) {

                    releaseScreen( state );
                    Settings.setSelectedIndex( selectedRow );
                    Settings.save();
                    callback.showAccountForm( -1, null);

                } else if (c == connectCommand) {

                    StringUtils.feedback();

                    // confirmPending ties the yes/no answer to this request; a yes or no arriving
                    // without it does nothing.
                    confirmPending = true;

                    // The selected message's label, field 4, is put into the confirmation text.
                    String msg = messages[selectedRow][4];

                    yesCommand = new Command(Lang.getString(199), Command.SCREEN, 1);
                    noCommand = new Command(Lang.getString(186), Command.SCREEN, 1);

                    Form2 confirm = MailFormController.createConfirmForm(
                            Lang.formatString(52, new String[]{msg}),
                            yesCommand, noCommand, this,
                            1114673, false, false, false);

                    confirm.setStyle((short) 0);
                    callback.show(confirm);

                // Confirmation
                } else if (c == yesCommand) {
                    // Yes opens the selected message; no calls openMessage(-1), which only pings.
                    if (confirmPending) {
                        confirmPending = false;
                        openMessage(selectedRow);
                    }
                } else if (c == noCommand) {
                    if (confirmPending) {
                        confirmPending = false;
                        openMessage(-1);
                    }
                }
                break;
            case 1 :

                if (id > -1) {
                    // In views 1 and 2 the title is a provider id, kept as selectedId.
                    selectedId = id;
                }

                // Back to message list
                if (c == Form2.BACK_COMMAND) {
                    setState((short) 0);

                } else if (c == moreCommand) {
                    StringUtils.feedback();
                    setState((short) 2);

                } else if (c == Form2.EXIT_COMMAND) {
                    callback.exit(true, false, false);
                } else if (c == selectCommand) {
                    StringUtils.feedback();

                    int accountId = selectedId;

                    // Clears the stored message selection, since an account is opened rather than
                    // a message.
                    Settings.setSelectedIndex(-1);

                    // IMAP accounts switch to display state 2 with the provider name as status
                    // text; others use display state 0.
                    if (Settings.isImap(accountId)) {
                        Form2.setDisplayState((short) 2);
                        Form2.setStatusText(Settings.getProviderName(accountId + ""));
                    } else {
                        Form2.setDisplayState((short) 0);
                    }

                    // The account's connection becomes active before openItem runs.
                    int conid = Settings.getConnectionId(accountId);
                    Settings.setActiveConnection(conid, false);

                    openItem(accountId);
                }

                break;
            case 2 :

                if (id > -1) {
                    selectedId = id;
                }

                // Back to folders
                if (c == Form2.BACK_COMMAND) {
                    setState((short) 1);
                    // Returning skips the select handling below, as setState has already rebuilt
                    // the view.
                    return;
                }

                if (c == selectCommand) {
                    StringUtils.feedback();

                    int accountId = selectedId;

                    // In this view, display state 2 with the provider name as status is set for
                    // every account, unlike view 1.
                    Form2.setDisplayState((short) 2);
                    Form2.setStatusText(Settings.getProviderName(accountId + ""));
                    Settings.setSelectedIndex(-1);

                    int conid = Settings.getConnectionId(accountId);
                    Settings.setActiveConnection(conid, false);

                    openItem(accountId);
                }

                break;
            default:
                break;
        }

    }

    public final void onSelect(Widget widget) {
    }

    public final boolean isBusy() {
        return false;
    }
}
