/*
 * Builds and drives a message list for the current mail account. populate rebuilds a fresh Form2
 * through open, puts the account chooser in its header, adds one row per message of the account's
 * MailStore plus optional paging rows, and attaches the commands. When a row is focused,
 * buildCommands selects that message in the store and returns the commands that fit it; onCommand
 * then acts on the store's current index. Delete and connect confirmations reuse the same form
 * through showQuestion and set state, so the next onCommand call reads Yes, Cancel or the right
 * command as answers. onSelect handles account switches from the chooser by redrawing at once,
 * handing off to a progress screen, or asking to connect.
 */
package emailapp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import emailapp.app.Callback;
import emailapp.lang.Lang;
import emailapp.mail.Mailbox;
import emailapp.mail.AccountList;
import emailapp.mail.MailStore;
import emailapp.settings.Settings;
import emailapp.sync.MailApp;
import emailapp.ui2.ActionHandler;
import emailapp.ui2.Form2;
import emailapp.ui2.FormItem;
import emailapp.ui2.Widget;
import emailapp.ui3.BaseController;
import emailapp.util.StringUtils;

/**
 * Screen that lists the messages of one account, with an account chooser as its header row. Its
 * state field picks how onCommand reads commands: STATE_IDLE for the list itself, and the other
 * states for the yes/no screens built by showQuestion.
 */
public final class MessageListScreen implements ActionHandler {
        /**
         * The Form2 now shown. open disposes the previous one and creates a new one, so a
         * reference to an older form goes stale after each rebuild.
         */
        public Form2 form = null;
        /**
         * Account whose messages are listed. open sets it whenever it gets a non-null account, and
         * populate, the text helpers and onCommand read it.
         */
        public Mailbox selection;
        /**
         * MailStore of selection, fetched again on each populate. The row builders index its
         * parallel arrays (subjects, marked, readStates, dates and others) by message index.
         */
        private MailStore mailbox;
        /**
         * Decides how onCommand reads a command: STATE_IDLE for list commands, and the confirm
         * states while a question built by showQuestion is open. populate always resets it to
         * STATE_IDLE.
         */
        public short state = STATE_IDLE;
        /**
         * Paging flags copied from the store by populate. descending adds the downItem row above
         * the messages, and showFlagged adds the upItem row below them.
         */
        private boolean descending;
        private boolean showFlagged;
        /**
         * Set only when provider value 9 of the current account is longer than one character. A
         * non-null value enables linkCmd and is passed to openLink.
         */
        private String folderName = null;
        private Object host = null;
        private Callback callback = null;
        /**
         * Widgets of the current list in display order, so a position in it is a focus position.
         * That position equals the message index only in oldest-first order.
         */
        private Vector items = null;
        /**
         * Paging rows, or null when absent. buildCommands and onCommand compare them by identity
         * with the focused widget.
         */
        private Widget downItem = null;
        private Widget upItem = null;
        /**
         * Created once and moved onto each new form by open, so one widget keeps serving as the
         * header across rebuilds.
         */
        public FormItem accountChooser;
        private Form2 pendingForm;
        private Form2 staleForm;
        /**
         * Checkbox that showQuestion adds when it gets a warning id. Its checked state is read
         * when the delete question is answered.
         */
        private FormItem dontAskBox;
        public FormItem extraItem;
        /**
         * Bold variant of Form2.defaultFont, set on rows whose read state is 0 or 2.
         */
        private Font font;
        /**
         * When false, populate leaves out backCmd. The constructor clears it for restricted
         * accounts.
         */
        private boolean allowDelete = true;
        private Command hideDetailsCmd;
        private Command showDetailsCmd;
        private Command openCmd;
        private Command newMessageCmd;
        private Command refreshCmd;
        private Command selectCmd;
        private Command deselectCmd;
        private Command deleteCmd;
        private Command deleteSelectedCmd;
        private Command settingsCmd;
        private Command backCmd;
        private Command closeCmd;
        private Command menuCmd;
        private Command linkCmd;
        /**
         * Static, so the right-hand command is shared by every instance. populate sets it, and
         * release clears it for all of them.
         */
        private static Command homeCmd;
        private Command connectCmd;
        private static final short STATE_IDLE = 0;
        private static final short STATE_CONFIRM_CONNECT = 1;
        private static final short STATE_CONFIRM_DELETE = 2;
        private static final short STATE_CONFIRM_DELETE_MARKED = 3;

        /**
         * Reads the current account's settings entry, whose first label is parsed as the provider
         * index. From that entry it takes the folder name and the restriction flag. No form is
         * built here; open or show must run before the screen can be drawn.
         */
        public MessageListScreen(Object host, Callback callback) {
                this.host = host;
                this.callback = callback;
                this.font = Form2.defaultFont;
                // Keeps the face and size of the default font and only ORs in the bold style.
                this.font = Font.getFont(this.font.getFace(), this.font.getStyle() | Font.STYLE_BOLD, this.font.getSize());
                String[] labels;
                int accountIdx;
                if ((labels = Settings.getEntry(Settings.getCurrentAccount())) != null) {
                        // labels[0] goes through Integer.parseInt, so a non-numeric entry throws
                        // NumberFormatException out of the constructor.
                        accountIdx = Integer.parseInt(labels[0]);
                        String folder;
                        // The value must be at least two characters long. For example, an empty or
                        // one-character value leaves folderName null, and no link command is
                        // offered.
                        if ((folder = Settings.getProviderValue(accountIdx, (short) 9)).length() > 1) {
                                this.folderName = folder;
                        }

                        this.allowDelete = !Settings.isRestricted(accountIdx);
                }

                if (this.items != null) {
                        this.items.removeAllElements();
                        this.items = null;
                }

                this.items = new Vector();
        }

        /**
         * Empties and disposes the form, then clears every reference the screen holds. This
         * includes the static homeCmd, which is cleared for every instance.
         */
        public final void release() {
                this.pendingForm = null;
                this.staleForm = null;
                this.dontAskBox = null;
                this.extraItem = null;
                if (this.form != null) {
                        this.form.removeAll();
                        this.form.setActive(false);
                        this.form.dispose();
                }

                this.form = null;
                this.selection = null;
                this.mailbox = null;
                this.folderName = null;
                this.host = null;
                this.callback = null;
                this.items = null;
                this.downItem = null;
                this.upItem = null;
                this.accountChooser = null;
                this.font = null;
                this.hideDetailsCmd = this.showDetailsCmd = this.openCmd = this.newMessageCmd = this.refreshCmd = this.selectCmd = this.deselectCmd = this.deleteCmd = this.deleteSelectedCmd = this.settingsCmd = this.backCmd = this.closeCmd = this.menuCmd = this.linkCmd = homeCmd = this.connectCmd = null;
        }

        /**
         * Swaps in a new, empty Form2. With a null account it stops there, leaving a blank form
         * without chooser or rows. Otherwise it makes the account current and puts the chooser in
         * the header; populate and showQuestion then add their widgets after it.
         */
        public final void open(Mailbox account) {
                if (this.form != null) {
                        this.form.setActive(false);
                        this.form.dispose();
                }

                // The question widgets belong to the disposed form, so they are dropped together
                // with it.
                this.pendingForm = this.staleForm = null;
                this.dontAskBox = this.extraItem = null;
                this.form = null;
                // A new form is built instead of clearing the old one, so commands created on the
                // old form are not carried over. populate creates them again each time.
                this.form = new Form2(this, (byte)0);
                this.form.setTextMode(false);
                this.form.setType((short) 1);
                if (account == null) {
                        return;
                }

                // Runs against the new form. Afterwards items is an empty vector and both paging
                // rows are null.
                this.clearItems();
                this.selection = account;
                AccountList accounts;
                String[] names = (accounts = ((MailApp)this.host).getAccounts()).getNames();
                short current = (short)accounts.getCurrentIndex();
                if (this.accountChooser == null) {
                        this.accountChooser = FormItem.createSelector(this.form, names, 1116705, 1116704);
                } else {
                        this.accountChooser.setForm(this.form);
                }
                // The chooser is appended as the first widget and also set as the header. Its
                // selection is set to the AccountList's current index, so it matches even after a
                // switch made elsewhere.
                this.form.append(this.accountChooser);
                this.form.setHeaderItem(this.accountChooser);
                this.accountChooser.setSelectedIndex(current);
        }

        /**
         * Rebuilds the whole list for selection and redraws it. index goes to show, which ignores
         * it, so focus comes from the store's current index instead.
         */
        private synchronized void refreshAt(int index) {
                this.show(this.selection, this.selection.getStore().size(), index);
                this.redraw();
        }

        /**
         * messageCount and currentIndex are unused. populate reads both values from the account's
         * store itself.
         */
        public final synchronized void show(Mailbox account, int messageCount, int currentIndex) {
                this.populate((short)0, account);
        }

        /**
         * Rebuilds the screen for an account: a new form through open, then the message rows,
         * paging rows and focus, and finally every command. The unused parameter takes no part.
         */
        private synchronized void populate(short unused, Mailbox account) {
                // Reset before open, so the rebuilt screen is in list mode and buildCommands
                // returns commands again.
                this.state = STATE_IDLE;
                this.open(account);
                // total and the stored position are read before refresh, then count is clamped to
                // the size after refresh. For example, 20 before and 15 after gives 15 rows; a
                // stored current of 17 then falls outside the range checked below, so no row gets
                // focus.
                int total = account.getStore().size();
                int resultIndex = account.getStore().current;
                int count = total;
                this.mailbox = this.selection.getStore();
                this.mailbox.refresh();
                if (count > this.mailbox.size()) {
                        count = this.mailbox.size();
                }

                if (count < 1) {
                        // An empty store shows only label 149. The commands below are still
                        // attached.
                        this.form.append(FormItem.createLabel(this.form, Lang.getString(149), false, false));
                } else {
                        boolean[] framePair;
                        this.descending = (framePair = this.mailbox.getPagingFlags())[0];
                        this.showFlagged = framePair[1];
                        if (this.state != 7 && this.state != 8 && this.descending) {
                                // The down row is appended before the message rows, and the up row
                                // after them. This follows the order in which the rows are
                                // appended to the form.
                                this.downItem = FormItem.createRow(this.form, new String[]{Lang.getString(139)}, new int[]{-1}, new int[]{1}, false, false, (short)1);
                                this.form.append(this.downItem);
                        }

                        int i;
                        if (this.selection.newestFirst) {
                                // Newest first: position 0 of items holds message count-1, and
                                // position p holds message count-1-p.
                                for(i = count - 1; i >= 0; --i) {
                                        this.items.addElement(this.createItem(i));
                                }

                                // the stored position counts from the oldest message
                                if (this.selection.resetPosition) {
                                        this.selection.resetPosition = false;
                                        resultIndex = 0;
                                } else {
                                        // Maps the stored message index to its row position. For
                                        // example, with count 10 and current 2, position 7 gets
                                        // focus, and createItem(2) built that row.
                                        resultIndex = count - 1 - resultIndex;
                                }
                        } else {
                                // Oldest first: a position in items equals the message index.
                                for(i = 0; i < count; ++i) {
                                        this.items.addElement(this.createItem(i));
                                }
                        }

                        if (this.state != 7 && this.state != 8 && this.showFlagged) {
                                this.upItem = FormItem.createRow(this.form, new String[]{Lang.getString(134)}, new int[]{-1}, new int[]{1}, false, false, (short)1);
                                this.form.append(this.upItem);
                        }

                        // An out-of-range position leaves focus where the form puts it, and the
                        // store's selection is left unchanged.
                        if (resultIndex >= 0 && resultIndex < this.items.size()) {
                                Widget focused = (Widget)this.items.elementAt(resultIndex);
                                this.form.setFocus(focused);
                                if (focused instanceof FormItem) {
                                        ((FormItem)focused).setHighlighted(true);
                                }

                                if (resultIndex >= 0 && resultIndex < this.mailbox.size()) {
                                        // Selects using the index stored in the row's title, so
                                        // the store's current is the message index even when the
                                        // order is reversed.
                                        this.mailbox.select(Integer.parseInt(focused.getTitle()));
                                }
                        }
                }

                // These commands are created on the new form but not attached here. buildCommands
                // returns the ones that fit the focused row.
                this.hideDetailsCmd = this.form.createCommand(Lang.getString(156));
                this.showDetailsCmd = this.form.createCommand(Lang.getString(167));
                this.openCmd = this.form.createCommand(Lang.getString(170));
                // addOption puts a command in the options menu under the given number. Settings,
                // connect and link all use 99.
                this.newMessageCmd = this.form.addOption(this.form.createLabeledCommand(Lang.getString(Lang.NEW_MESSAGE_LABEL), Lang.getString(Lang.NEW_MESSAGE_LONG_LABEL)), 0);
                this.deleteCmd = this.form.createCommand(Lang.getString(Lang.DELETE_LABEL));
                this.selectCmd = this.form.createCommand(Lang.getString(Lang.SELECT_LABEL));
                this.deselectCmd = this.form.createCommand(Lang.getString(Lang.DESELECT_LABEL));
                this.deleteSelectedCmd = this.form.createCommand(Lang.getString(164));
                this.closeCmd = this.form.addOption(this.form.createOptionCommand(Lang.getString(Lang.CLOSE_LABEL)), 1);
                if (this.allowDelete) {
                        // backCmd is offered only when allowDelete is true.
                        this.backCmd = this.form.addOption(this.form.createOptionCommand(Lang.getString(166)), 2);
                }

                this.menuCmd = this.form.addOption(this.form.createOptionCommand(Lang.getString(Lang.MENU_LABEL)), 3);
                // The refresh option is added only for remote accounts that are not locked.
                if (!this.selection.locked && this.selection.remote) {
                        this.refreshCmd = this.form.addOption(this.form.createOptionCommand(Lang.getString(172)), 4);
                }

                short currentAccount = (short)((MailApp)this.host).getAccounts().getCurrentIndex();
                this.connectCmd = this.form.addOption(this.form.createOptionCommand(Lang.getString(49)), 99);
                this.settingsCmd = this.form.addOption(this.form.createOptionCommand(Lang.getString(Lang.SETTINGS_LABEL)), 99);
                // The link option needs a folder name and the first account of the list as the
                // current one.
                if (this.folderName != null && currentAccount == 0) {
                        this.linkCmd = this.form.addOption(this.form.createCommand(Lang.getString(Lang.LINK_LABEL)), 99);
                }

                // Home goes on the right. The options menu goes on the left, after updateCommands
                // has taken in the added options.
                homeCmd = this.form.setRightCommand(this.form.createExitCommand(Lang.getString(Lang.HOME_LABEL)));
                this.form.updateCommands();
                this.form.setLeftCommand(Form2.OPTIONS_COMMAND);
        }

        public final void redraw() {
                BaseController.controller.show(this.form);
        }

        /**
         * Picks the row text. Remote accounts whose status is not 3 show the subject. Otherwise
         * messageTypes decides: type 1 in address mode 1 shows the recipients field, type 2 joins
         * the recipient fields, and any other type shows the formatted sender. An empty result
         * falls back to the subject.
         */
        private String getDisplayText(int index) {
                String result;
                if (this.selection.remote && this.selection.status != 3) {
                        result = this.getSubjectText(index);
                } else {
                        String display = "";
                        if (this.mailbox.messageTypes[index] == 1 && Settings.getAddressMode() == 1) {
                                display = this.mailbox.recipients[index];
                        } else if (this.mailbox.messageTypes[index] == 2) {
                                StringBuffer sb = new StringBuffer();
                                Vector[] allRecipients = new Vector[]{this.mailbox.toLists[index], this.mailbox.ccLists[index]};

                                // Joins the to and cc lists. Once a list has produced a non-empty
                                // entry, a ';' follows every later entry of that list, empty or
                                // not. For example, to-list ["a", "", "b"] gives "a;;b;". sep
                                // starts false for each list, so leading empty entries add
                                // nothing.
                                for(int i=0;i<2;i++) {
                                        Vector recips = allRecipients[i];
                                        if (recips != null) {
                                                boolean sep = false;
                                                for (int k=0;k<recips.size();k++) {
                                                        String r = (String)recips.elementAt(k);
                                                        if (!StringUtils.isEmpty(r)) {
                                                                sb.append(r);
                                                                sep = true;
                                                        }
                                                        if (sep) sb.append(';');
                                                }
                                        }
                                }
                                // The recipients field goes first, and the joined lists are
                                // appended after a ';'. For example, "Bob" with the list above
                                // gives "Bob;a;;b;", and an empty recipients field gives ";a;;b;".
                                if (!StringUtils.isEmpty(this.mailbox.recipients[index])) {
                                        display = this.mailbox.recipients[index];
                                }
                                if (sb.length() > 0) {
                                        display = new StringBuffer().append(display).append(';').append(sb.toString()).toString();
                                }
                        } else {
                                display = Settings.formatContact(this.mailbox.fromAddresses[index], this.mailbox.fromNames[index]);
                        }

                        if (StringUtils.isEmpty(display)) {
                                display = this.getSubjectText(index);
                        }

                        result = display;
                }

                return result;
        }

        /**
         * Uses altSubjects when the subject is empty. The result can still be empty; createItem
         * replaces an empty label.
         */
        private String getSubjectText(int index) {
                String result;
                if (StringUtils.isEmpty(this.mailbox.subjects[index])) {
                        result = this.mailbox.altSubjects[index];
                } else {
                        result = this.mailbox.subjects[index];
                }
                return result;
        }

        /**
         * Option 1 decides which text comes first. With 0, the sender or recipient text is primary
         * and titles is secondary; any other value swaps them.
         */
        private String getItemLabel(boolean isPrimary, int index) {
                return Settings.getOption((short) 1) == 0 ? (isPrimary ? this.getDisplayText(index) : this.mailbox.titles[index]) : (isPrimary ? this.mailbox.titles[index] : this.getDisplayText(index));
        }

        /**
         * Builds one message row, appends it to the form and returns it; the caller adds it to
         * items. The row's icons, font and detail lines come from the store's arrays at index.
         */
        private FormItem createItem(int index) {
                // While any message is marked, every row gets an extra leading mark icon. So
                // changing whether anything is marked changes every row, and onCommand rebuilds
                // the list after each toggle.
                int iconCount = this.mailbox.anyMarked ? 2 : 1;
                int[] icons = new int[iconCount];
                int[] layout = new int[iconCount + 1];
                if (this.mailbox.anyMarked) {
                        icons[0] = this.mailbox.marked[index] ? 1049283 : 1049284;
                        // Read states 1 and 3 use one icon pair and all other values use the other
                        // pair. hasAttachment picks the icon within the pair.
                        if (this.mailbox.readStates[index] != 1 && this.mailbox.readStates[index] != 3) {
                                icons[1] = this.mailbox.hasAttachment[index] ? 1049286 : 1049281;
                        } else {
                                icons[1] = this.mailbox.hasAttachment[index] ? 1049285 : 1049280;
                        }

                        // layout has one entry per icon plus a trailing 0.
                        layout[0] = layout[1] = 2;
                        layout[2] = 0;
                } else {
                        if (this.mailbox.readStates[index] != 1 && this.mailbox.readStates[index] != 3) {
                                icons[0] = this.mailbox.hasAttachment[index] ? 1049286 : 1049281;
                        } else {
                                icons[0] = this.mailbox.hasAttachment[index] ? 1049285 : 1049280;
                        }

                        layout[0] = 2;
                        layout[1] = 0;
                }

                String label;
                if (StringUtils.isEmpty(label = this.getItemLabel(true, index))) {
                        // An empty primary label is replaced with string 210, and details get the
                        // same treatment.
                        label = Lang.getString(210);
                }

                FormItem item = FormItem.createRow(this.form, new String[]{label}, icons, layout, false, false, (short)4);
                if (this.mailbox.readStates[index] == 0 || this.mailbox.readStates[index] == 2) {
                        item.setFont(this.font);
                }

                // Option 3 set to 1 shows the secondary label and the date on every row. With 0,
                // they appear only on the row expanded through showDetailsCmd.
                if (Settings.getOption((short) 3) == 1) {
                        item.setMultiLine(true);
                        String detail;
                        if (StringUtils.isEmpty(detail = this.getItemLabel(false, index))) {
                                detail = Lang.getString(210);
                        }

                        String[] lines = new String[]{detail, this.mailbox.dates[index]};
                        item.setDetailLines(lines);
                }

                // the item's title holds the message index
                item.setTitle(Integer.toString(index));
                this.form.append(item);
                return item;
        }

        /**
         * Removes every widget listed in items from the form, including question widgets, then
         * removes the paging rows and starts a new empty vector.
         */
        private synchronized void clearItems() {
                for(int i = 0; i < this.items.size(); ++i) {
                        this.form.remove((Widget)this.items.elementAt(i));
                }

                this.items = new Vector();
                if (this.downItem != null) {
                        this.form.remove(this.downItem);
                        this.downItem = null;
                }

                if (this.upItem != null) {
                        this.form.remove(this.upItem);
                        this.upItem = null;
                }
        }

        /**
         * Runs for the focused widget and returns its commands. A widget with an empty title, such
         * as a paging row, gets index -1.
         */
        public final Command[] buildCommands(Widget selectedItem, Form2 form) {
                String title;
                int index = (StringUtils.isEmpty(title = selectedItem.getTitle()) ? -1 : Integer.parseInt(title));
                // In list states, the store's current follows focus, so the currentIndex that
                // onCommand reads is the focused message. An index outside the store selects -1.
                if (this.state == STATE_IDLE || this.state == 7 || this.state == 8) {
                        if (index < 0 || index >= this.mailbox.size()) {
                                this.mailbox.select(-1);
                        } else {
                                this.mailbox.select(index);
                        }
                }

                if (this.state == STATE_IDLE) {
                        Vector cmds = new Vector();
                        if (index > -1 && !this.selection.openDisabled) {
                                cmds.addElement(this.openCmd);
                        }

                        // Paging rows get SELECT_COMMAND, which onCommand routes to loadPage.
                        if (this.upItem == selectedItem) {
                                cmds.addElement(Form2.SELECT_COMMAND);
                        } else if (this.downItem == selectedItem) {
                                cmds.addElement(Form2.SELECT_COMMAND);
                        }

                        // prepare runs before anyMarked and marked are read.
                        this.mailbox.prepare();
                        if (index > -1) {
                                // deleteSelectedCmd is offered whenever anything is marked. A
                                // marked row offers deselect instead of delete and select, so a
                                // marked message can only be deleted together with the other
                                // marked messages.
                                if (this.mailbox.anyMarked) {
                                        cmds.addElement(this.deleteSelectedCmd);
                                }

                                if (this.mailbox.marked[index]) {
                                        cmds.addElement(this.deselectCmd);
                                } else {
                                        cmds.addElement(this.deleteCmd);
                                        cmds.addElement(this.selectCmd);
                                }
                        }

                        // Only a collapsed row offers showDetailsCmd, which expands it. Only an
                        // expanded row offers hideDetailsCmd, which collapses it.
                        if (Settings.getOption((short) 3) == 0 && index > -1 && selectedItem instanceof FormItem) {
                                if (((FormItem)selectedItem).isExpanded()) {
                                        cmds.addElement(this.hideDetailsCmd);
                                } else {
                                        cmds.addElement(this.showDetailsCmd);
                                }
                        }

                        Command[] resultCmds = new Command[cmds.size()];
                        cmds.copyInto(resultCmds);
                        return resultCmds;
                } else {
                        // While a question is open, no row commands are offered. Only the left and
                        // right commands set by showQuestion remain.
                        return null;
                }
        }

        public final void onCommand(Command cmd, Widget target, Form2 source) {
                // waits until no other thread holds the application lock
                synchronized(MailApp.lock) {}
                // Answers in this state act on the account that is current in the AccountList,
                // which onSelect has already moved to.
                if (this.state == STATE_CONFIRM_CONNECT) {
                        AccountList accounts;
                        Mailbox account = (accounts = ((MailApp)this.host).getAccounts()).getCurrent();
                        if (cmd == Form2.YES_COMMAND) {
                                String accountName = accounts.getNames()[(short)accounts.getCurrentIndex()];
                                account.confirmed = true;
                                // After a yes, the method returns here and the state stays
                                // STATE_CONFIRM_CONNECT.
                                this.callback.showMessage(this.host, Lang.formatString(217, new String[]{accountName}));
                                return;
                        }

                        // After No, control continues into the checks below. homeCmd, which
                        // showConfirm sets as the right command, is handled by the cmd == homeCmd
                        // check further down.
                        if (cmd == Form2.NO_COMMAND) {
                                account.confirmed = false;
                        }
                } else if (this.state == STATE_CONFIRM_DELETE || this.state == STATE_CONFIRM_DELETE_MARKED) {
                        // Answering a delete question unlocks the chooser that showQuestion
                        // locked. A checked dontAskBox stores option 2 as 1, so later deletes skip
                        // the question.
                        if (this.accountChooser != null) {
                                this.accountChooser.setLocked(false);
                        }

                        if (this.dontAskBox != null && this.dontAskBox.getCheckedIndex() >= 0) {
                                Settings.setOption((short)2, 1);
                                Settings.save();
                        }

                        if (cmd == Form2.YES_COMMAND) {
                                if (this.selection.remote) {
                                        // STATE_CONFIRM_DELETE comes from deleteCmd and
                                        // STATE_CONFIRM_DELETE_MARKED from deleteSelectedCmd, so
                                        // the flag passed here matches the direct calls in those
                                        // handlers, true for one and false for the other.
                                        this.callback.deleteMessages(this.state == STATE_CONFIRM_DELETE, false);
                                        return;
                                }

                                // Local accounts delete through deleteLocal in both delete states.
                                this.callback.deleteLocal(this.host, null);
                                return;
                        }

                        // Any answer other than Yes rebuilds the list, which also sets state back
                        // to STATE_IDLE. Both paths end in populate and redraw.
                        if (this.state == STATE_CONFIRM_DELETE_MARKED) {
                                this.refreshAt(this.selection.getStore().current);
                                return;
                        }

                        this.show(this.selection, this.selection.getStore().size(), this.selection.getStore().current);
                        this.redraw();
                        return;
                }

                // Reached in list state and after a connect question that was not answered Yes.
                if (cmd == homeCmd) {
                        BaseController.controller.show(BaseController.packPing());
                        return;
                }

                if (cmd == this.backCmd) {
                        this.callback.goBack(this.host);
                        return;
                }

                if (cmd == this.closeCmd) {
                        this.callback.close(this.host);
                        return;
                }

                // SELECT acts only on the paging rows. upItem calls loadPage with true and
                // downItem with false, and status text 222 replaces the list.
                if (cmd == Form2.SELECT_COMMAND && target != null) {
                        if (target == this.upItem) {
                                this.mailbox.loadPage(true);
                                BaseController.controller.show(BaseController.packPlainString(Lang.getString(222)));
                                return;
                        }

                        if (target == this.downItem) {
                                this.mailbox.loadPage(false);
                                BaseController.controller.show(BaseController.packPlainString(Lang.getString(222)));
                                return;
                        }
                } else {
                        // No return follows this call. No later comparison in the chain matches
                        // menuCmd, so nothing more happens.
                        if (cmd == this.menuCmd) {
                                this.callback.showMenu(this.host);
                        }

                        if (cmd == this.refreshCmd) {
                                // Resets the store, then shows status text 221 in place of the
                                // list.
                                this.mailbox.reset(false, true, false);
                                BaseController.controller.show(BaseController.packPlainString(Lang.getString(221)));
                                return;
                        }

                        if (cmd == this.settingsCmd) {
                                this.callback.prepareSettings();
                                // Prepares the settings through the callback, then builds a
                                // SettingsForm and calls refreshChoices on it.
                                new SettingsForm(this.callback, this.host, true, Lang.getString(Lang.SETTINGS_LABEL)).refreshChoices();
                                return;
                        }

                        if (cmd == this.connectCmd) {
                                this.callback.prepareCompose();
                                MailFormController fc = new MailFormController(this.callback);
                                // Prepares composing, then shows the attach form built by a new
                                // MailFormController.
                                this.callback.show(fc.createAttachForm(fc, this.host, true));
                                return;
                        }

                        if (cmd == this.linkCmd) {
                                this.callback.openLink(this.folderName, 10);
                                return;
                        }

                        if (cmd == this.newMessageCmd) {
                                BaseController.controller.show(BaseController.packRequest((short)4097, null, BaseController.packPlainString(null), false));
                                return;
                        }

                        // The store's current, which buildCommands set from the focused row.
                        int currentIndex = this.mailbox.current;
                        if (cmd == this.openCmd) {
                                // Remote accounts open through an envelope request, and local ones
                                // through request 4101.
                                if (this.selection.remote) {
                                        BaseController.controller.show(BaseController.packEnvelope((short)0, BaseController.packPlainString(null)));
                                        return;
                                }

                                BaseController.controller.show(BaseController.packRequest((short)4101, null, BaseController.packPlainString(null), true));
                                return;
                        }

                        if (cmd == this.deleteCmd) {
                                // Option 2 set to 1 deletes without asking.
                                if (Settings.getOption((short)2) == 1) {
                                        if (this.selection.remote) {
                                                this.callback.deleteMessages(true, false);
                                                return;
                                        }

                                        this.callback.deleteLocal(this.host, null);
                                        return;
                                }

                                // Otherwise the delete question is shown, and its answer is
                                // handled by the delete-state branch near the top of onCommand.
                                this.state = STATE_CONFIRM_DELETE;
                                // The warning id makes showQuestion add the checkbox that sets option
                                // 2.
                                this.showQuestion(Form2.YES_COMMAND, Form2.CANCEL_COMMAND, Lang.getString(54), (short)50, false);
                                return;
                        }

                        if (cmd == this.deleteSelectedCmd) {
                                // The marked count is taken before the question, so the question
                                // text states how many messages will be deleted.
                                int instanceCount = this.mailbox.markedCount();
                                if (Settings.getOption((short)2) == 1) {
                                        if (this.selection.remote) {
                                                this.callback.deleteMessages(false, false);
                                                return;
                                        }

                                        this.callback.deleteLocal(this.host, null);
                                        return;
                                }

                                this.state = STATE_CONFIRM_DELETE_MARKED;
                                this.showQuestion(Form2.YES_COMMAND, Form2.CANCEL_COMMAND, Lang.formatString(53, new String[]{Integer.toString(instanceCount)}), (short)50, false);
                                return;
                        }

                        if (cmd == this.selectCmd || cmd == this.deselectCmd) {
                                MailStore store = this.mailbox;

                                try {
                                        // If checkIndex rejects the current index with
                                        // IndexOutOfBoundsException, the list is only rebuilt and
                                        // nothing is toggled.
                                        store.checkIndex(currentIndex);
                                } catch (IndexOutOfBoundsException e) {
                                        this.refreshAt(this.mailbox.current);
                                        return;
                                }

                                // The new mark state is taken from the marked array once the
                                // index is known to be valid.
                                boolean newState = !this.mailbox.marked[currentIndex];

                                store.marked[currentIndex] = newState;
                                if (newState) {
                                        store.anyMarked = true;
                                } else {
                                        // Clearing a mark scans the first count entries. anyMarked
                                        // goes false only when none is left. For example, if only
                                        // message 3 is marked, unmarking it lets k reach count.
                                        int k;
                                        for (k = 0; k < store.count; ++k) {
                                                if (store.marked[k])
                                                        break;
                                        }

                                        if (k == store.count) {
                                                store.anyMarked = false;
                                        }
                                }

                                // The list is rebuilt because a change of anyMarked changes the
                                // icon count of every row.
                                this.refreshAt(this.mailbox.current);
                                return;
                        }

                        if (cmd == this.hideDetailsCmd || cmd == this.showDetailsCmd) {
                                synchronized(this){
                                        // Flips the store's expanded flag and updates the focused
                                        // row in place, without rebuilding the list. The
                                        // synchronized block matches the synchronized rebuild
                                        // methods.
                                        this.mailbox.setFlag(this.mailbox.expanded, currentIndex, !this.mailbox.expanded[currentIndex]);
                                        Widget focused;
                                        if ((focused = this.form.getFocused()) != null && focused instanceof FormItem) {
                                                FormItem item = (FormItem)focused;
                                                if (cmd == this.showDetailsCmd) {
                                                        String detail;
                                                        if (StringUtils.isEmpty(detail = this.getItemLabel(false, currentIndex))) {
                                                                detail = Lang.getString(210);
                                                        }

                                                        item.setDetailLines(new String[]{detail, this.mailbox.dates[currentIndex]});
                                                        item.setExpanded(true, true);
                                                } else {
                                                        item.setExpanded(false, true);
                                                }

                                                this.redraw();
                                        }
                                }

                                return;
                        }
                }
        }

        /**
         * Always false.
         */
        public final boolean isBusy() {
                return false;
        }

        /**
         * Handles a new choice in the account chooser. It moves the AccountList by the difference
         * between the chosen and the current index; for example, current 1 and chosen 3 give
         * move(2). Choosing the current account again does nothing.
         */
        public final void onSelect(Widget w) {
                if (w == this.accountChooser) {
                        short selected = this.accountChooser.getSelectedIndex();
                        AccountList accounts = ((MailApp)this.host).getAccounts();
                        if (selected - accounts.getCurrentIndex() == 0) {
                                return;
                        }

                        accounts.move(selected - accounts.getCurrentIndex());
                        Mailbox account;
                        if ((account = accounts.getCurrent()) != null) {
                                MailStore store;
                                if ((store = account.getStore()) != null && store.isLoaded()) {
                                        // A loaded store is shown at once, holding MailApp.lock,
                                        // unless the account status is 4 or -23 while the host is
                                        // online. In that case the host's pending flags are set
                                        // and a progress screen shows with this screen as the
                                        // pending handler.
                                        if (account.status != 4 && account.status != -23 || !((MailApp)this.host).isOnline()) {
                                                synchronized(MailApp.lock) {
                                                        int current = store.current;
                                                        this.show(account, store.size(), current);
                                                        this.redraw();
                                                }

                                                return;
                                        }

                                        ((MailApp)this.host).switchPending = true;
                                        ((MailApp)this.host).reloadPending = true;
                                        String accountName = accounts.getNames()[(short)accounts.getCurrentIndex()];
                                        String message = Lang.formatString(217, new String[]{accountName});
                                        this.callback.setPendingHandler(this);
                                        this.callback.showProgress(message, -1, false, false);
                                        return;
                                }

                                // No store, or a store not yet loaded, leads to the connect
                                // question.
                                this.showConfirm(accounts);
                        }
                }

        }

        /**
         * Asks whether to connect the newly chosen account, using message 57 with its name. The
         * right command is homeCmd, there is no checkbox because the warning id is -1, and confirm
         * mode keeps the chooser as header.
         */
        public final void showConfirm(AccountList accounts) {
                String accountName = accounts.getNames()[(short)accounts.getCurrentIndex()];
                String message = Lang.formatString(57, new String[]{accountName});
                this.showQuestion(Form2.YES_COMMAND, homeCmd, message, (short)-1, true);
                // The state is set after showQuestion returns, so showQuestion sees the earlier state
                // and leaves the account chooser unlocked for this confirmation.
                this.state = STATE_CONFIRM_CONNECT;
        }

        /**
         * Rebuilds the form as a question. For delete questions, an icon header replaces the
         * chooser header. The title follows as text lines, then an optional "don't ask" checkbox,
         * and finally the soft commands.
         */
        private void showQuestion(Command selectCmd, Command backCmd, String title, short warnId, boolean confirmMode) {
                this.open(this.selection);
                if (!confirmMode) {
                        this.form.clearHeaderItem();
                }

                this.form.setTextMode(true);
                FormItem headerItem = null;
                if (!confirmMode) {
                        // The icon header is also added to items, so the next clearItems removes
                        // it.
                        headerItem = FormItem.createIcon(this.form, 1114673, null, true);
                        this.items.addElement(headerItem);
                        this.form.append(headerItem);
                }

                Widget[] lines = FormItem.createTextLines(this.form, title, false, false, -1, false, 0, false);

                for(int i = 0; i < lines.length; ++i) {
                        // Sets mode 3 on every text line of the question.
                        lines[i].setMode((short)3);
                }

                this.form.appendAll(lines, true);

                int i;
                for(i = 0; i < lines.length; ++i) {
                        this.items.addElement(lines[i]);
                }

                // Only a non-negative warning id adds the checkbox, and string warnId is its
                // label.
                if (warnId >= 0) {
                        int[] ids = new int[]{1117248, 1117249};
                        this.dontAskBox = FormItem.createCheckBox(this.form, null, 2, new String[]{Lang.getString(warnId)}, ids);
                        this.form.append(this.dontAskBox);
                        this.items.addElement(this.dontAskBox);
                }

                if (headerItem != null) {
                        this.form.scrollTo(headerItem);
                }

                // The left command is always Form2.YES_COMMAND. The selectCmd argument only
                // decides whether a left command is set.
                if (selectCmd != null) {
                        this.form.setLeftCommand(Form2.YES_COMMAND);
                }

                // The right command is backCmd, or none when it is null.
                if (backCmd != null) {
                        this.form.setRightCommand(backCmd);
                } else {
                        this.form.setRightCommand((Command)null);
                }

                // Without a checkbox, dontAskBox is still null, because open just cleared it.
                this.form.setFocus(this.dontAskBox);
                // Locks the chooser only for delete questions, so the account can't change while
                // one is open. onCommand unlocks it when the question is answered.
                if ((this.state == STATE_CONFIRM_DELETE || this.state == STATE_CONFIRM_DELETE_MARKED) && this.accountChooser != null) {
                        this.accountChooser.setLocked(true);
                }

                this.redraw();
        }
}
