/*
 * Builds the mail client's screens as Form2 objects and routes the commands the user gives on
 * them. Static factories share one layout path (createWithHeader) for popups, alerts, notices,
 * confirmations and choice dialogs. Instance builders create the message detail and body views,
 * the code entry form, the reply-to form, the address book and folder lists, and the options and
 * sync forms. Each builder records screenMode, currentTarget and the Command objects it created,
 * and onCommand matches incoming commands against those fields by identity. A builder must
 * therefore run before its form's commands arrive, and buildDetailForm sets the defaultItem that
 * buildMessageView selects when direction is 0.
 */
package emailapp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import emailapp.app.Callback;
import emailapp.lang.Lang;
import emailapp.mail.AccountList;
import emailapp.mail.Attachment;
import emailapp.mail.MailStore;
import emailapp.settings.Settings;
import emailapp.sync.Account;
import emailapp.sync.MailApp;
import emailapp.ui2.ActionHandler;
import emailapp.ui2.Form2;
import emailapp.ui2.FormItem;
import emailapp.ui2.LabelItem;
import emailapp.ui2.Widget;
import emailapp.ui3.BaseController;
import emailapp.util.StringUtils;

/**
 * One instance keeps the state of the screen it built last, so a later builder call replaces the
 * commands and targets an earlier form's commands are matched against.
 */
public final class MailFormController implements ActionHandler {

	/**
	 * navigator receives every outcome that leaves this controller: returnTo, showForm,
	 * pickAddresses, proceed, reload, applyChoice and the connector calls.
	 */
	public MailFormController(Callback navigator) {
		this.navigator = navigator;
	}

	private static Form2 create(int icon, String label, ActionHandler targetForm, boolean bScrollable, boolean scrollableHeader, boolean contentScrollable) {
		return createWithHeader(icon, label, null, targetForm, bScrollable, scrollableHeader, contentScrollable);
	}

	/**
	 * Builds the form in a fixed order: an optional banner and fixed icon, the centered icon
	 * between two spacers, optional header text, and then the label. The spacer height centers the
	 * icon in 70 pixels. A 40-pixel icon gives (70 - 40) / 2 = 15 above and below, while a
	 * 90-pixel icon gives -10, which is clamped to 0.
	 */
	private static Form2 createWithHeader(int icon, String label, String headerText, ActionHandler targetForm, boolean bScrollable, boolean scrollableHeader, boolean contentScrollable) {
		Form2 form = new Form2(targetForm);
		// Only these three icon values switch the form to full screen.
		if (icon == 1114672 || icon == 1114673 || icon == 1114674)
			form.setFullScreen();
		form.setScrolling(contentScrollable);
		form.scrollable = contentScrollable;
		// With scrollableHeader false the banner and a fixed icon go first and the title is
		// hidden; with true the title stays visible.
		if (!scrollableHeader) {
			form.showBanner();
			form.append(FormItem.createIcon(form, 1115136, "", false));
		}
		if (!scrollableHeader)
			form.setTitleVisible(false);
		if (icon > -1) {
			FormItem icons = FormItem.createIcon(form, icon, "", true);
			int space = Math.max(0, (70 - StringUtils.getIcon(icon).getHeight()) / 2);
			form.append(FormItem.createSpacer(form, space, true));
			form.append(icons);
			form.append(FormItem.createSpacer(form, space, true));
		}
		if (!StringUtils.isEmpty(headerText))
			form.addContent(FormItem.createText(form, headerText, false, true, -1, true, 0, false), true);
		// bScrollable false adds the label as a single text item. True prefixes a marker, encodes
		// the label and lets layoutText split it into many widgets, which are added together.
		if (!bScrollable) {
			FormItem richlabel = FormItem.createText(form, label, false, false, -1, false, 0, false);
			form.addContent(richlabel, true);
		} else {
			StringBuffer buf = new StringBuffer();
			StringUtils.appendMarker(buf, '\ue003', (short) 0);
			buf.append(StringUtils.encodeText(label.toCharArray(), true));
			form.addContents(StringUtils.layoutText(form, buf.toString().toCharArray(), false, false, Form2.GAP_BOTHEDGES), true);
		}
		return form;
	}

	/**
	 * richtext drives both the header flag and content scrolling, so false yields a banner-topped,
	 * non-scrolling message form.
	 */
	private static Form2 createMessageForm(int icon, String label, ActionHandler targetForm, Object data, boolean richtext) {
		Form2 form = create(icon, label, targetForm, false, richtext, richtext);
		form.setStyle(Form2.TYPE_MESSAGE);
		form.setUserData(data);
		return (form);
	}

	public static Form2 createItemForm(int icon, String title, ActionHandler targetForm, Object[] data) {
		return createMessageForm(icon, title, targetForm, data, true);
	}

	public static Form2 createViewForm(int icon, String title, ActionHandler targetForm, Object[] data) {
		Form2 form = createMessageForm(icon, title, targetForm, data, false);
		return (form);
	}

	/**
	 * Every input form gets the same static limit, 2500 unless inputLimit is changed.
	 */
	public static Form2 createInputForm(int icon, String title, ActionHandler targetForm, Object[] input) {
		Form2 form = create(icon, title, targetForm, false, true, true);
		form.setInputLimit(inputLimit);
		form.setUserData(input);
		return (form);
	}

	public static Form2 createConfirmForm(String title, Command confirmCommand, Command backCommand, ActionHandler targetForm, int icon, boolean richtext, boolean header, boolean scroll) {
		return createConfirmFormWithText(title, null, confirmCommand, backCommand, targetForm, icon, richtext, header, false);
	}

	/**
	 * richtext selects the laid-out label path and header the title-versus-banner choice.
	 * confirmCommand is added as a command, and backCommand becomes the back command of the popup.
	 */
	public static Form2 createConfirmFormWithText(String title, String description, Command confirmCommand, Command backCommand, ActionHandler targetForm, int icon, boolean richtext, boolean header, boolean scroll) {
		Form2 form = createWithHeader(icon, title, null, targetForm, richtext, header, scroll);
		form.setPopup(true);
		form.addCommand(confirmCommand);
		form.setBackCommand(backCommand);
		return (form);
	}

	/**
	 * Lays info out as rich text on a scrolling popup with its title shown, closed by backCommand.
	 */
	public static Form2 createInfoForm(String info, Command backCommand, ActionHandler targetForm, int icon, boolean richtext, boolean header, boolean scroll) {
		Form2 form = create(icon, info, targetForm, true, true, true);
		form.setPopup(true);
		form.setBackCommand(backCommand);
		return (form);
	}

	/**
	 * A popup message whose only command is Form2.CLOSE_COMMAND, sent to targetForm when the user
	 * dismisses it.
	 */
	public static Form2 createAlert(int icon, String text, ActionHandler targetForm, Object data) {
		Form2 form = createInfoForm(text, Form2.CLOSE_COMMAND, targetForm, icon, true, true, true);
		form.setUserData(data);
		return (form);
	}

	/**
	 * Like createAlert, but acknowledged with Form2.OK_COMMAND.
	 */
	public static Form2 createNotice(int icon, String text, ActionHandler targetForm, Object data) {
		Form2 form = createInfoForm(text, Form2.OK_COMMAND, targetForm, icon, true, true, true);
		form.setUserData(data);
		return (form);
	}

	/**
	 * Returns the form, the choice item and the confirm command in an array, so callers can keep
	 * the choice for reading and the command for identity checks in onCommand. With selected true
	 * the single entry at index 0 starts ticked.
	 */
	private static Object[] createChoiceForm(String label, String[] items, boolean selected, String _ok, Command _cancel, ActionHandler targetForm, int header, boolean contentScrollable) {
		Form2 f = create(header, label, targetForm, true, contentScrollable, true);
		FormItem choice = FormItem.createChoice(f, null, 2, items, new int[] { 1117248, 1117249 });
		if (selected)
			choice.setSelectedIndex(0, true);
		f.append(choice);
		// _ok is a label string turned into a form command, while _cancel is an existing Command
		// used as the back command.
		Command conf = f.addCommand(f.createCommand(_ok));
		f.setBackCommand(_cancel);
		return new Object[] { f, choice, conf };
	}

	/**
	 * Kept from the last buildDetailForm call.
	 */
	private MailStore store;

	/**
	 * Reads the sender, recipients and attachments for message id from the store, using the
	 * per-message arrays at store.indexOf(id). It then lays out From, Subject and Body, the
	 * recipients in the style sortOrder selects, the attachments and a closing separator. Building
	 * resets screenMode to 0, currentTarget and dirty, and picks defaultItem for the view that
	 * follows.
	 */
	public final Form2 buildDetailForm(String id, String newSubject, String newBody, Object newTarget, boolean display, MailStore ms) {
		store = ms;
		currentAddress = id;
		String address = store.getSenderAddress(id);
		String name = store.getSenderName(id);
		Vector attachments = store.getAttachments(id);
		int index = store.indexOf(id);
		Vector toNames = store.toNames[index];
		Vector toAddresses = store.toAddresses[index];
		// toMore and ccMore become a trailing "..." word only when the store flagged that list as
		// truncated.
		String toMore = store.toTruncated[index] ? "..." : "";
		Vector ccNames = store.ccNames[index];
		Vector ccAddresses = store.ccAddresses[index];
		String ccMore = store.ccTruncated[index] ? "..." : "";

		Form2 f = new Form2(this, (byte) 0);
		f.setPopup(false);
		f.setScrolling(true);
		f.setStyle(Form2.TYPE_CHANGELOG);
		FormItem titleItem = (FormItem) f.getTitleItem();
		if (titleItem != null)
			titleItem.setSelected(true);
		// Mode 0 makes onCommand treat commands as message-view actions.
		screenMode = 0;
		currentTarget = newTarget;
		dirty = false;
		LabelItem item = FormItem.createLabel(f, Lang.getString(127), false, false, 2105504, false, false);
		f.append(item);
		Vector senderNames = new Vector();
		senderNames.addElement(name);
		Vector senderAddresses = new Vector();
		senderAddresses.addElement(address);
		// ender true lets the sender appear as "name <address>" when the provider option allows
		// it.
		addAddressFields(senderAddresses, senderNames, f, item, true);
		// The two one-element vectors are emptied once addAddressFields has consumed them.
		senderNames.removeAllElements();
		senderAddresses.removeAllElements();
		item = FormItem.createLabel(f, Lang.getString(148), false, false, 2105504, false, false);
		item.setIndent(0);
		f.append(item);
		// An empty subject is replaced by a fixed language string.
		addWords(f, StringUtils.isEmpty(newSubject) ? Lang.getString(210) : newSubject, item);
		item = FormItem.createLabel(f, Lang.getString(143), false, false, 2105504, false, false);
		item.setIndent(0);
		f.append(item);
		addWords(f, newBody, item);
		// the body label is the fallback focus target when no recipient item was built
		Widget itemBackup = item;
		// an item of an earlier form of this controller is not focused on this one
		defaultItem = null;
		boolean recipientIsDefault = false;
		// sortOrder 0 means no style has been chosen yet. It switches to the one-line summary (2)
		// when the To or Cc list formats to non-empty text. If both are empty it stays 0: no
		// recipient block is drawn, and buildMessageView adds no toggle command.
		if (sortOrder == 0) {
			if (toAddresses.size() > 0 && toNames.size() > 0 && !StringUtils.isEmpty(Settings.formatRecipients(toNames, toAddresses)))
				sortOrder = 2;
			if (sortOrder == 0 && ccAddresses.size() > 0 && ccNames.size() > 0 && !StringUtils.isEmpty(Settings.formatRecipients(ccNames, ccAddresses)))
				sortOrder = 2;
		}
		// Style 1 lists each recipient as its own item titled with the address, so an address can
		// be focused.
		if (sortOrder == 1) {
			if (toAddresses.size() > 0 && toNames.size() > 0) {
				item = FormItem.createLabel(f, Lang.getString(147), false, false, 2105504, false, false);
				item.setIndent(0);
				f.append(item);
				Widget firstAddressItem;
				if ((firstAddressItem = addAddressFields(toAddresses, toNames, f, item, false)) != null)
					itemBackup = firstAddressItem;
				// defaultItem becomes the first To address item, or the body label when no item
				// was built.
				defaultItem = itemBackup;
				recipientIsDefault = true;
				addWords(f, toMore, firstAddressItem);
			}
			if (ccAddresses.size() > 0 && ccNames.size() > 0) {
				item = FormItem.createLabel(f, Lang.getString(123), false, false, 2105504, false, false);
				item.setIndent(0);
				f.append(item);
				Widget firstAddressItem;
				if ((firstAddressItem = addAddressFields(ccAddresses, ccNames, f, item, false)) != null)
					itemBackup = firstAddressItem;
				// recipientIsDefault keeps a To recipient as the default focus when Cc recipients
				// follow.
				if (!recipientIsDefault)
					defaultItem = itemBackup;
				recipientIsDefault = true;
				addWords(f, ccMore, firstAddressItem);
			}
		} else if (sortOrder == 2) {
			String toText;
			if (toAddresses.size() > 0 && toNames.size() > 0 && !StringUtils.isEmpty(toText = Settings.formatRecipients(toNames, toAddresses))) {
				item = FormItem.createLabel(f, Lang.getString(147), false, false, 2105504, false, false);
				item.setIndent(0);
				f.append(item);
				// fitText gets the width left beside the label. For example, a 240-pixel form with
				// a 6-pixel scrollbar and a 30-pixel label leaves 240 - 6 - 30 - 1 = 203 pixels.
				LabelItem region = FormItem.createLabel(f, Form2.fitText(toText, f.getWidth() - f.getScrollbarWidth() - FormItem.measureWidth(item, null) - 1), false, true, 0, false, false);
				f.append(region);
				// In the summary style no recipient item takes focus, so an attachment icon can
				// become defaultItem.
				recipientIsDefault = false;
			}
			String ccText;
			if (ccAddresses.size() > 0 && ccNames.size() > 0 && !StringUtils.isEmpty(ccText = Settings.formatRecipients(ccNames, ccAddresses))) {
				item = FormItem.createLabel(f, Lang.getString(123), false, false, 2105504, false, false);
				item.setIndent(0);
				f.append(item);
				LabelItem region = FormItem.createLabel(f, Form2.fitText(ccText, f.getWidth() - f.getScrollbarWidth() - FormItem.measureWidth(item, null) - 1), false, true, 0, false, false);
				f.append(region);
			}
		}
		int size;
		// Attachment names are joined with ", " and the last one gets no separator, so two files
		// give "a.pdf, b.jpg".
		if (attachments != null && (size = attachments.size()) > 0) {
			f.append(FormItem.createSeparator(f, "-"));
			FormItem attachItem = FormItem.createIcon(f, 1049291, "", true);
			attachItem.setLayout(4);
			attachItem.deactivate(false);
			// The attachment icon takes default focus only when no recipient item did.
			if (!recipientIsDefault)
				defaultItem = attachItem;
			f.append(attachItem);
			StringBuffer sbat = new StringBuffer(size);
			for (int i = 0; i < size; i++)
				sbat.append(((Attachment) attachments.elementAt(i)).name + (i == size - 1 ? "" : ", "));
			addWords(f, sbat.toString(), attachItem);
		}
		f.append(FormItem.createSeparator(f, "-"));
		// No item is focused yet; buildMessageView selects defaultItem when it lays out direction
		// 0.
		f.setFocusedItem(null);
		if (display)
			BaseController.controller.show(f);
		return (f);
	}

	/**
	 * Appends one wrapped run per address after the label item, and returns the first created
	 * item, or null when either vector is empty. Only as many address and name pairs as the
	 * shorter vector holds are shown.
	 */
	private static Widget addAddressFields(Vector addresses, Vector names, Form2 f, Widget item, boolean ender) {
		Widget firstItem = null;
		Widget lastItem = null;
		int max = Math.min(addresses.size(), names.size());
		Vector vAux = new Vector();
		// runs on across addresses so each new item gets its own address once; the seeded label
		// at index 0 gets none
		int j = 1;
		vAux.addElement(item);
		int accountId = 0;
		String accountField;
		// A non-numeric account field makes parseInt throw NumberFormatException, and an empty one
		// leaves accountId at 0.
		if (!StringUtils.isEmpty(accountField = Settings.getAccountField(Settings.getCurrentAccount(), 0)))
			accountId = Integer.parseInt(accountField);
		for (int i = 0; i < max; i++) {
			String name = (String) names.elementAt(i);
			String address = (String) addresses.elementAt(i);
			String shownText;
			// For the sender with provider value 16 set to "1", name "Ann" and address "a@b" show
			// as "Ann <a@b>". Otherwise only the name is shown, or the address when the name is
			// empty.
			if ("1".equals(Settings.getProviderValue(accountId, (short) 16)) && ender)
				shownText = StringUtils.isEmpty(name) ? address : name + " <" + address + ">";
			else
				shownText = StringUtils.isEmpty(name) ? address : name;
			FormItem.addWrapped(f, vAux, Form2.GAP_BOTHEDGES, shownText.toString(), true, -1, i == max - 1, false, false, 0, false, f.getWidth(), '\ue001', i == 0);
			for (; j < vAux.size(); j++) {
				lastItem = (Widget) vAux.elementAt(j);
				lastItem.setTitle(address);
				if (firstItem == null)
					firstItem = lastItem;
			}
			// Every address but the last is followed by a ';' piece, and the last created item is
			// marked selected.
			if (i != max - 1)
				FormItem.addWrapped(f, vAux, Form2.GAP_BOTHEDGES, String.valueOf(';'), false, 0, false, false, false, 0, true, f.getWidth(), '\0', true);
			else
				lastItem.setSelected(true);
		}
		// The seeded label is dropped so that only the new widgets are added to the form.
		vAux.removeElementAt(0);
		Widget[] added = new Widget[vAux.size()];
		vAux.copyInto(added);
		f.addContents(added, true);
		vAux.removeAllElements();
		return (firstItem);
	}

	/**
	 * Splits text on spaces and wraps each word after item, flagging the last word. A null split
	 * adds nothing.
	 */
	private static void addWords(Form2 f, String text, Widget item) {
		Vector vAux = new Vector();
		vAux.addElement(item);
		String[] vText;
		if ((vText = StringUtils.split(text, ' ', true)) != null) {
			for (int i = 0; i < vText.length; i++)
				FormItem.addWrapped(f, vAux, Form2.GAP_BOTHEDGES, vText[i], false, 0, i == vText.length - 1, false, false, 0, true, f.getWidth(), '\0', false);
		}
		vAux.removeElementAt(0);
		Widget[] words = new Widget[vAux.size()];
		vAux.copyInto(words);
		f.addContents(words, true);
		vAux.removeAllElements();
	}

	private String currentAddress;

	/**
	 * Returns the message id last passed to buildDetailForm.
	 */
	public final String getCurrentAddress() {
		return currentAddress;
	}

	private FormItem headerItem, pivotItem;

	/**
	 * Works only on a message view (screenMode 0) with a form, and otherwise returns null. Any
	 * earlier header item is removed first. When a next or previous link was pressed, pivotItem
	 * holds that link and the header takes its place; otherwise the header is appended. The form
	 * is then scrolled to the header and shown.
	 */
	public final Form2 showHeader(String newtext, Form2 f) {
		if (screenMode == 0 && f != null) {
			if (headerItem != null)
				f.remove(headerItem);
			headerItem = FormItem.createHeader(f, (short) 0, newtext);
			headerItem.enabled = true;
			if (pivotItem == null)
				f.append(headerItem);
			else {
				f.insertBefore(headerItem, pivotItem);
				f.remove(pivotItem);
			}
			f.scrollTo(headerItem);
			f.setChanged(true);
			BaseController.controller.show(f);
			return (f);
		}
		return (null);
	}

	public final FormItem getHeaderItem() {
		return (headerItem);
	}

	private int screenMode;
	private Object currentTarget = null;
	private Callback navigator = null;

	/**
	 * Shared by all instances and applied by createInputForm.
	 */
	private static short inputLimit = 2500;
	/**
	 * True once buildMessageView has filled a holder; reset by buildDetailForm and by the toggle
	 * command.
	 */
	private boolean dirty = false;

	public final boolean isDirty() {
		return (dirty);
	}

	/**
	 * Static and recreated by each createSubjectForm call, so only the latest pair matches in
	 * onCommand.
	 */
	private static Command cancelCommand, saveCommand;

	private Command okCommand, replyCommand, forwardCommand;

	private Command replyAllCommand, deleteCommand, refreshCommand;

	private Command nextCommand, confirmCommand, backCommand, toggleCommand, previousCommand;

	/**
	 * 0 means undecided, 1 lists recipients one per item, and 2 shows one summary line each for To
	 * and Cc.
	 */
	public short sortOrder = 0;

	private Widget defaultItem;

	/**
	 * buildMessageView omits the refresh command only when layoutMode is 1 and layoutStyle is 3, 4
	 * or 5.
	 */
	private int layoutStyle, layoutMode;

	/**
	 * The page links; onCommand records the pressed one in pivotItem, and buildCommands offers
	 * their item commands.
	 */
	private FormItem downwardLink, upwardLink;

	public final boolean hasHeaderItem() {
		return (headerItem != null);
	}

	/**
	 * Lays out one page of message text in holder and returns null when holder is null. Outside
	 * the inbox a previous-page link is added first. content is split by direction. With
	 * ["A","B","C"], direction 1 lays out "AB" then "C", and direction -1 lays out "A" then "BC".
	 * Any other direction lays out "ABC" and selects defaultItem when direction is 0.
	 */
	public final Form2 buildMessageView(boolean fromInbox, int direction, Vector content, boolean scroller, int partSize, int mode, int style, Form2 holder) {
		if (holder == null)
			return (null);
		layoutMode = mode;
		layoutStyle = style;
		headerItem = null;
		if (!fromInbox) {
			previousCommand = holder.createItemCommand(Lang.getString(131));
			upwardLink = FormItem.createButton(holder, new String[] { Lang.getString(131) }, new int[] { 1115680 }, new int[] { 2, 0 }, false, false, (short) 4);
			holder.append(upwardLink);
		}
		StringBuffer headerBuf = new StringBuffer();
		StringBuffer tailBuf = null;
		// With direction 1, every chunk but the last is laid out first, and the view scrolls to
		// its end. The last chunk is appended below without scrolling. An empty vector leaves
		// tailBuf null.
		if (direction == 1) {
			for (int i = 0; i < content.size() - 1; i++)
				headerBuf.append((String) content.elementAt(i));
			if ((content.size() - 1) >= 0)
				tailBuf = new StringBuffer((String) content.elementAt(content.size() - 1));
		} else if (direction == -1) {
			// With direction -1 the first chunk is laid out alone, and the view ends scrolled to
			// the first block of the remaining text.
			if (content.size() > 0 && content.elementAt(0) != null)
				headerBuf.append((String) content.elementAt(0));
			tailBuf = new StringBuffer();
			for (int i = 1; i < content.size(); i++)
				tailBuf.append((String) content.elementAt(i));
		} else {
			for (int i = 0; i < content.size(); i++)
				headerBuf.append((String) content.elementAt(i));
		}
		String txt = headerBuf.toString();
		headerBuf.setLength(0);
		// Empty text adds no blocks and neither scrolls nor selects.
		if (!StringUtils.isEmpty(txt)) {
			StringBuffer sBuf = new StringBuffer();
			StringUtils.appendMarker(sBuf, '\ue003', (short) 0);
			sBuf.append(StringUtils.encodeText(txt.toCharArray(), true));
			Widget[] blocks = StringUtils.layoutText(holder, sBuf.toString().toCharArray(), false, false, Form2.GAP_BOTHEDGES);
			holder.addContents(blocks, false);
			if (direction == 1 || direction == -1)
				holder.scrollTo(blocks[blocks.length - 1]);
			else if (direction == 0 && defaultItem != null)
				holder.select(defaultItem);
			sBuf.setLength(0);
		}
		if (tailBuf != null) {
			String tailText = tailBuf.toString();
			tailBuf.setLength(0);
			if (!StringUtils.isEmpty(tailText)) {
				StringBuffer sBuf = new StringBuffer();
				StringUtils.appendMarker(sBuf, '\ue003', (short) 0);
				sBuf.append(StringUtils.encodeText(tailText.toCharArray(), true));
				Widget[] blocks = StringUtils.layoutText(holder, sBuf.toString().toCharArray(), false, false, Form2.GAP_BOTHEDGES);
				holder.addContents(blocks, false);
				if (direction == -1)
					holder.scrollTo(blocks[0]);
				sBuf.setLength(0);
			}
		}
		// Marks the view as filled; the toggle command clears it before asking for a rebuild.
		dirty = true;
		// Commands are created afresh for each page, and the fields are overwritten so onCommand
		// matches this page's commands.
		okCommand = holder.setBackCommand(Form2.BACK_COMMAND);
		replyCommand = holder.addCommand(holder.createCommand(Lang.getString(173)));
		deleteCommand = holder.addCommand(holder.createCommand(Lang.getTextFor(Lang.DELETE_IDS)));
		replyAllCommand = holder.addCommand(holder.createCommand(Lang.getString(174)));
		forwardCommand = holder.addCommand(holder.createCommand(Lang.getString(168)));
		// The toggle label depends on the current style: one string while listing (1), another
		// while summarizing (2).
		if (sortOrder != 0) {
			String comName = Lang.getString(171);
			if (sortOrder == 1)
				comName = Lang.getString(169);
			toggleCommand = holder.addCommand(holder.createCommand(comName));
		}
		if (layoutMode != 1 || !(layoutStyle == 3 || layoutStyle == 5 || layoutStyle == 4)) {
			refreshCommand = holder.addCommand(holder.createCommand(Lang.getTextFor(Lang.REFRESH_IDS)));
		}
		// The next-content link is added only for a non-scrolling view whose partSize is at least
		// MailApp.PART_SIZE; the caller passes that size when more of the message follows, else 0.
		if (!scroller && partSize >= MailApp.PART_SIZE) {
			nextCommand = holder.createItemCommand(Lang.getString(124));
			downwardLink = FormItem.createButton(holder, new String[] { Lang.getString(124) }, new int[] { 1115681 }, new int[] { 2, 0 }, false, false, (short) 4);
			holder.append(downwardLink);
		}
		// Clears focus so no item is preselected.
		holder.setFocusedItem(null);
		return (holder);
	}

	/**
	 * A popup with the banner shown and the title laid out as rich text, without content
	 * scrolling.
	 */
	public static final Form2 createCommandForm(String title, ActionHandler targetForm, Command confirmCommand, Command backCommand, int icon) {
		Form2 f = createConfirmForm(title, confirmCommand, backCommand, targetForm, icon, true, false, false);
		return (f);
	}

	/**
	 * Handed to BaseController when the code entry is cancelled.
	 */
	private Object[] returnArgs;

	private static Account activeAccount;

	private static int accountIndex;

	/**
	 * Builds a full-screen entry form for a code of subjectLength characters, whose commands go to
	 * f. It remembers the account index, the account and the return arguments for onCommand. Mode
	 * 6 has no case in the screenMode switch; its commands are matched before it.
	 */
	public final Form2 createSubjectForm(ActionHandler f, int n, Account acc, Object from, Object[] envelope, Object[] newArgs) {
		screenMode = 6;
		returnArgs = newArgs;
		accountIndex = n;
		activeAccount = acc;
		Form2 form = new Form2(f, (byte) 0);
		currentTarget = null;
		form.setFullScreen();
		FormItem codeField = FormItem.createCodeField(form, Lang.getTextFor(Lang.CODE_PROMPT_IDS), "", subjectLength);
		subjectItem = codeField;
		codeField.enabled = false;
		form.append(subjectItem);
		form.append(FormItem.createLabel(form, Lang.getString(211), false, true, 0, true, false));
		form.append(FormItem.createIcon(form, 1116416, "", true));
		// In MIDP, Command type 4 is OK and type 2 is BACK, each with priority 1.
		saveCommand = new Command(Lang.getString(190), 4, 1);
		cancelCommand = new Command(Lang.getString(188), 2, 1);
		form.addCommand(saveCommand);
		form.setBackCommand(cancelCommand);
		return (form);
	}

	private static Command accountCancelCommand, accountSaveCommand;

	private static FormItem subjectItem, nameItem, valueItem;

	private static int subjectLength = 6;

	/**
	 * from must be an Account, because its index is read through a cast here and again on save.
	 * The choice shows the stored reply-to type, and an empty stored reply-to shows the not-set
	 * text in the field.
	 */
	public final Form2 createAccountForm(ActionHandler f, Object from, boolean begins) {
		Form2 form = new Form2(f);
		currentTarget = from;
		form.setFullScreen();
		form.setPopup(false);
		int type = Settings.getReplyToType(((Account) currentTarget).getIndex());
		String replyTo = Settings.getReplyTo(((Account) currentTarget).getIndex());
		if (replyTo.length() == 0)
			replyTo = Lang.getTextFor(Lang.NOT_SET_IDS);
		String[] possibilities = new String[] { Lang.getString(146), Lang.getString(145) };
		int[] icons = new int[] { 1117250, 1117251 };
		nameItem = FormItem.createChoice(form, Lang.getString(144), 1, possibilities, icons);
		nameItem.setSelectedIndex(type, true);
		// The text field holds at most 256 characters.
		valueItem = FormItem.createTextField(form, Lang.getString(132), replyTo, 138412032, 256, 5);
		valueItem.activate();
		form.append(nameItem);
		form.append(valueItem);
		accountSaveCommand = new Command(Lang.getString(201), 4, 1);
		accountCancelCommand = new Command(Lang.getString(188), 2, 1);
		form.addCommand(accountSaveCommand);
		form.setBackCommand(accountCancelCommand);
		return (form);
	}

	/**
	 * Option 16 selects between two icons, and the text is a language string followed by
	 * Settings.version.
	 */
	public static Form2 createStatusForm(ActionHandler f, boolean softkeys) {
		Form2 form = new Form2(f);
		form.showBanner();
		FormItem item = FormItem.createIcon(form, 1118976, "", false);
		form.append(item);
		if (Settings.getOption((short) 16) > 0)
			item = FormItem.createIcon(form, 1120256, "", true);
		else
			item = FormItem.createIcon(form, 1114368, "", true);
		form.append(item);
		StringBuffer sBuf = new StringBuffer(Lang.getString(116));
		sBuf.append(Settings.version);
		item = FormItem.createText(form, sBuf.toString(), false, true, -1, false, 0, false);
		form.addContent(item, true);
		form.setStyle(Form2.TYPE_MESSAGE);
		return (form);
	}

	/**
	 * targetCase 1 lists the address book and 3 lists folders; any other case shows the two
	 * default options. It returns without showing anything when the address book is null or its
	 * content is neither a String[][] nor a Vector. The list is shown directly and its commands
	 * come back to this instance.
	 */
	private void buildListForm(Object from, int targetCase, int defaultHeaderGlyph, String defaultLabel) {
		int auxType = 0;
		int queryCount = 0;
		Form2 form = new Form2(this);
		currentTarget = from;
		form.setPopup(false);
		screenMode = targetCase;
		defaultCommand = Form2.SELECT_COMMAND;
		form.setBackCommand(Form2.CANCEL_COMMAND);
		String[] options = new String[] { Lang.getString(185), Lang.getString(184) };
		String[] optionTitles = null;
		String[][] items = null;
		if (targetCase == 1) {
			AccountList addressBook = ((Account) from).getAddressBook();
			if (addressBook == null)
				return;
			Object entries = addressBook.getContent();
			// String[][] content is used as rows. A Vector of Contact objects is copied into rows
			// holding the address and name columns, and auxType 1 marks that these are contacts.
			if (entries instanceof String[][]) {
				items = (String[][]) entries;
				queryCount = (items != null) ? items.length : 0;
			} else if (entries instanceof Vector) {
				auxType = 1;
				Vector contacts = (Vector) entries;
				queryCount = (!(contacts == null)) ? contacts.size() : 0;
				items = new String[queryCount][AccountList.COLUMN_COUNT];
				Contact con;
				for (int i = 0; i < queryCount; i++) {
					con = (Contact) contacts.elementAt(i);
					items[i][AccountList.ADDRESS_COLUMN] = con.address;
					items[i][AccountList.NAME_COLUMN] = con.name;
				}
			} else {
				return;
			}
			String[] keys = addressBook.getKeys();
			short selectedIndex = (short) addressBook.getSelectedIndex();
			// The selector is created once and reused by later calls, then set to the address
			// book's current selection.
			if (sortChoice == null)
				sortChoice = FormItem.createSelector(form, keys, 1116705, 1116704);
			form.append(sortChoice);
			form.setHeader(sortChoice);
			sortChoice.setSelection(selectedIndex);
		} else if (targetCase == 3) {
			AccountList folders = ((Account) from).getFolders();
			options = folders.getLabels();
			optionTitles = folders.getKeys();
		}
		FormItem previousItem = null;
		if (targetCase == 1) {
			int count = queryCount;
			// An empty address book shows a single title line in place of entries.
			if (queryCount <= 0)
				form.append(FormItem.createTitle(form, Lang.getString(149), false, false));
			int[] contentLayout, contentIcons;
			if (auxType != 0) {
				contentIcons = new int[] { 1120512 };
				contentLayout = new int[] { 2, 0 };
			} else {
				contentIcons = new int[] { -1 };
				contentLayout = new int[] { 0 };
			}
			for (int k = 0; k < count; k++) {
				String auxStr;
				// Contacts show their name, or a fixed string when the name is empty; plain rows
				// show the address. Either way the button's title is the address that is picked.
				if (auxType != 0)
					auxStr = StringUtils.isEmpty(items[k][AccountList.NAME_COLUMN]) ? Lang.getString(138) : items[k][AccountList.NAME_COLUMN];
				else
					auxStr = items[k][AccountList.ADDRESS_COLUMN];
				previousItem = FormItem.createButton(form, new String[] { auxStr }, contentIcons, contentLayout, true, false, (short) 4);
				previousItem.setTitle(items[k][AccountList.ADDRESS_COLUMN]);
				if (auxType != 0) {
					previousItem.setData(new String[] { items[k][AccountList.ADDRESS_COLUMN] });
					previousItem.setOptions(true, false);
				}
				form.append(previousItem);
			}
			// Focuses the last entry built, and nothing when the list is empty.
			form.setFocusedItem(previousItem);
		} else {
			FormItem firstButton = null;
			for (int i = 0; options != null && i < options.length; i++) {
				FormItem auxItem = FormItem.createButton(form, new String[] { options[i] }, new int[] { -1 }, new int[] { 0 }, true, false, (short) 4);
				// Folder buttons are titled with folder keys only when keys and labels have equal
				// length; case 4 uses the index as the title.
				if (targetCase == 3 && optionTitles != null && optionTitles.length == options.length)
					auxItem.setTitle(optionTitles[i]);
				else if (targetCase == 4)
					auxItem.setTitle(String.valueOf(i));
				else
					auxItem.setTitle(options[i]);
				if (i == 0)
					previousItem = auxItem;
				if (i == 0)
					firstButton = auxItem;
				form.append(auxItem);
			}
			if (firstButton != null)
				form.setFocusedItem(firstButton);
			else if (previousItem != null)
				form.setFocusedItem(previousItem);
		}
		BaseController.controller.show(form);
	}

	/**
	 * Opens the address book in mode 1.
	 */
	public final void showListView(Object from) {
		buildListForm(from, 1, 0, null);
	}

	private FormItem choiceGroup;

	private Command doneCommand;

	/**
	 * Mode 2: the first choice means lock, so currentLock true preselects index 0.
	 */
	public final void showOptionsForm(Object newTarget, boolean currentLock) {
		Form2 form = new Form2(this, (byte) 0);
		currentTarget = newTarget;
		screenMode = 2;
		form.setPopup(false);
		String[] choices = new String[] { Lang.getString(185), Lang.getString(184) };
		int[] icons = new int[] { 1117250, 1117251 };
		choiceGroup = FormItem.createChoice(form, Lang.getString(136), 1, choices, icons);
		choiceGroup.setSelectedIndex((currentLock) ? 0 : 1, true);
		form.append(choiceGroup);
		doneCommand = form.createCommand(Lang.getString(199));
		form.addCommand(doneCommand);
		form.setBackCommand(Form2.CANCEL_COMMAND);
		BaseController.controller.show(form);
	}

	/**
	 * Opens the folder list in mode 3.
	 */
	public final void showEditList(Object from) {
		buildListForm(from, 3, 0, null);
	}

	/**
	 * Replaces the user data createAttachForm set, so confirming passes allowTunnel and allowDone
	 * to startSync as separate flags.
	 */
	public final void showToggleForm(Object target, boolean allowTunnel, boolean allowDone) {
		Form2 f = createAttachForm(this, target, allowTunnel);
		f.setUserData(new Boolean[] { new Boolean(allowTunnel), new Boolean(allowDone) });
		navigator.showForm(f);
	}

	/**
	 * The sync question of showToggleForm (screenMode 5) with the given handler, returned for the
	 * caller to show. Both flags handed to startSync on OK are allowSync.
	 */
	public final Form2 createAttachForm(ActionHandler handler, Object target, boolean allowSync) {
		currentTarget = target;
		screenMode = 5;
		backCommand = new Command(Lang.getString(198), 1, 1);
		// The checkbox starts ticked when option 9 is 1. backCommand is a MIDP SCREEN-type
		// command.
		Object[] parts = createChoiceForm(Lang.getString(55), new String[] { Lang.getString(50) }, Settings.getOption((short) 9) == 1, Lang.getString(207), backCommand, handler, 1114673, false);
		Form2 f = (Form2) parts[0];
		selectionList = (FormItem) parts[1];
		confirmCommand = (Command) parts[2];
		f.setUserData(new Boolean[] { new Boolean(allowSync), new Boolean(allowSync) });
		return (f);
	}

	/**
	 * Focuses the option equal to previous, or the first one when previous is empty. A non-empty
	 * previous that matches none leaves focus unset.
	 */
	public static final Form2 createSelectionForm(String title, String[] options, String previous, ActionHandler callback) {
		Form2 f = new Form2(callback, (byte) 0);
		f.setPopup(false);
		f.setFullScreen();
		f.append(FormItem.createTitle(f, title, false, false));
		for (int i = 0; i < options.length; i++) {
			FormItem selectedButton = FormItem.createButton(f, new String[] { options[i] }, new int[] { -1 }, new int[] { 0 }, false, false, (short) 4);
			f.append(selectedButton);
			if (options[i].equals(previous) || (StringUtils.isEmpty(previous) && i == 0))
				f.setFocusedItem(selectedButton);
		}
		f.addCommand(Form2.SELECT_COMMAND);
		f.setBackCommand(Form2.BACK_COMMAND);
		return (f);
	}

	private FormItem selectionList = null;

	private FormItem sortChoice;

	/**
	 * The identity checks run in a fixed order. Subject and account commands are tested first
	 * whatever screenMode is, then okCommand by mode, and then the per-mode switch. A code whose
	 * length is not exactly subjectLength is ignored, so with 6 the entry "12345" does nothing.
	 */
	public final void onCommand(Command command, Widget item, Form2 form) {
		if (command == saveCommand) {
			String buf = subjectItem.getText();
			if (buf.length() != subjectLength)
				return;
			// accountIndex -1 skips the stored field reset and logs in with -1. Otherwise the
			// account's field 0 is parsed as the login argument.
			if (accountIndex != -1)
				Settings.setAccountField(accountIndex, 18, "0", true);
			if (activeAccount != null) {
				activeAccount.setCredentials(null, buf);
				activeAccount.token = "";
				navigator.connector.login(Lang.getTextFor(Lang.SIGNING_IN_IDS), accountIndex == -1 ? -1 : Integer.parseInt(Settings.getAccountField(accountIndex, 0)));
				return;
			}
			// Without an account object the account is opened by joining field 6 and the code, so
			// "box" and "123456" give "box/123456".
			String fname = Settings.getAccountField(accountIndex, 6) + "/" + buf;
			navigator.connector.openAccount(accountIndex, fname, Lang.getTextFor(Lang.SIGNING_IN_IDS), null);
			return;
		}
		if (command == cancelCommand) {
			Settings.setAccountField(accountIndex, 18, "0", true);
			BaseController.controller.handle(returnArgs);
			return;
		} else if (command == accountSaveCommand) {
			// An empty reply-to is saved with type 1, whatever the choice shows.
			if (valueItem.getText().length() > 0)
				Settings.setReplyTo(((Account) currentTarget).getIndex(), nameItem.getSelectedIndex(), valueItem.getText());
			else
				Settings.setReplyTo(((Account) currentTarget).getIndex(), 1, valueItem.getText());
			navigator.returnTo(currentTarget);
			return;
		} else if (command == accountCancelCommand) {
			navigator.returnTo(currentTarget);
			return;
		} else if (command == okCommand) {
			// The back command of a built view leads somewhere that depends on the mode: a plain
			// handle for the message view, an empty pick for the address book, and returnTo
			// otherwise.
			switch (screenMode) {
			case 0:
				BaseController.controller.handle(BaseController.packPlainString(null));
				return;
			case 1:
				navigator.pickAddresses(null, false);
				return;
			default:
				navigator.returnTo(currentTarget);
				return;
			}
		}
		switch (screenMode) {
		case 5: {
			// The checkbox state is saved to option 9 before the command is checked, so both
			// confirm and back keep it.
			Settings.setOption((short) 9, selectionList.getSelectedIndex() >= 0 ? 1 : 0);
			Settings.save();
			if (command == confirmCommand) {
				Boolean[] bArr = (Boolean[]) form.getUserData();
				navigator.connector.startSync(bArr[0].booleanValue(), bArr[1].booleanValue());
				return;
			} else if (command == backCommand) {
				navigator.returnTo(currentTarget);
				return;
			}
			break;
		}
		case 0: {
			if (command == replyCommand) {
				BaseController.controller.handle(BaseController.packRequest((short) 4098, null, BaseController.packEnvelope((short) 0, BaseController.packPlainString(null)), false));
				return;
			} else if (command == this.forwardCommand) {
				BaseController.controller.handle(BaseController.packRequest((short) 4100, null, BaseController.packEnvelope((short) 0, BaseController.packPlainString(null)), false));
				return;
			} else if (command == toggleCommand) {
				// Flips between 1 and 2. The view is marked not dirty and a rebuild is requested.
				if (sortOrder == 2)
					sortOrder = 1;
				else
					sortOrder = 2;
				dirty = false;
				BaseController.controller.handle(BaseController.packEnvelope((short) 0, BaseController.packPlainString(null)));
				return;
			} else if (command == replyAllCommand) {
				BaseController.controller.handle(BaseController.packRequest((short) 4099, null, BaseController.packEnvelope((short) 0, BaseController.packPlainString(null)), false));
				return;
			} else if (command == deleteCommand) {
				// With option 2 set the confirmation is skipped. Otherwise a choice popup is built
				// with this as its handler. Its confirm and back commands arrive while screenMode
				// is still 0, where both save the checkbox to option 2.
				if (Settings.getOption((short) 2) == 1) {
					navigator.proceed(true, true);
					return;
				}
				backCommand = new Command(Lang.getString(188), 1, 1);
				Object[] parts = createChoiceForm(Lang.getString(54), new String[] { Lang.getString(50) }, Settings.getOption((short) 2) == 1, Lang.getString(199), backCommand, this, 1114673, true);
				Form2 f = (Form2) parts[0];
				selectionList = (FormItem) parts[1];
				confirmCommand = (Command) parts[2];
				navigator.showForm(f);
				return;
			} else if (command == refreshCommand) {
				navigator.reload();
				return;
			} else if (command == nextCommand) {
				// The pressed link is remembered so that showHeader later puts the header in its
				// place.
				pivotItem = downwardLink;
				BaseController.controller.handle(BaseController.packEnvelope((short) 1, BaseController.packPlainString(null)));
				return;
			} else if (command == previousCommand) {
				pivotItem = upwardLink;
				BaseController.controller.handle(BaseController.packEnvelope((short) -1, BaseController.packPlainString(null)));
				return;
			} else if (command == confirmCommand) {
				Settings.setOption((short) 2, selectionList.getSelectedIndex() >= 0 ? 1 : 0);
				Settings.save();
				navigator.proceed(true, true);
				return;
			} else if (command == backCommand) {
				Settings.setOption((short) 2, selectionList.getSelectedIndex() >= 0 ? 1 : 0);
				Settings.save();
				navigator.returnTo(currentTarget);
				return;
			}
			break;
		}
		case 2: {
			// Index 0 means lock; cancelling hands BaseController an empty plain string.
			boolean lock = choiceGroup.getSelectedIndex() == 0;
			if (command == doneCommand) {
				navigator.applyChoice(lock);
				return;
			} else if (command == Form2.CANCEL_COMMAND) {
				BaseController.controller.handle(BaseController.packPlainString(null));
			}
			break;
		}
		case 3:
		case 1: {
			if (command == defaultCommand || command == Form2.SELECT_COMMAND) {
				if (screenMode == 1) {
					// The picked address is the item's title, or "" when it has none.
					String auxStr = item.getTitle() != null ? item.getTitle() : "";
					navigator.pickAddresses(new String[] { auxStr }, false);
					return;
				} else if (screenMode == 3) {
					AccountList folders = ((Account) currentTarget).getFolders();
					// Moves the folder selection by the distance to the clicked folder, so current
					// 2 and clicked 5 give moveSelection(3).
					int delta = folders.indexOf(form.getCurrentItem().getTitle()) - folders.getSelectedIndex();
					folders.moveSelection(delta);
					String mName = folders.getLabels()[(short) folders.getSelectedIndex()];
					// The default folder is reported under the inbox text.
					if (mName.equals(Lang.getString(Lang.DEFAULT_FOLDER)))
						mName = Lang.getTextFor(Lang.INBOX_IDS);
					BaseController.controller.handle(BaseController.packPlainString(Lang.formatString(217, new String[] { mName })));
					return;
				}
			} else if (command == Form2.CANCEL_COMMAND) {
				if (screenMode == 1) {
					navigator.pickAddresses(null, false);
					return;
				} else if (screenMode == 3) {
					BaseController.controller.handle(BaseController.packPlainString(null));
				}
			}
			break;
		}
		}
	}

	private Command defaultCommand;

	/**
	 * Offers item commands only on the page links in mode 0 and the select command in list modes 1
	 * and 3; every other case gets an empty array.
	 */
	public final Command[] buildCommands(Widget item, Form2 form) {
		Vector vector = new Vector();
		if (screenMode == 0) {
			if (item == upwardLink)
				vector.addElement(previousCommand);
			else if (item == downwardLink)
				vector.addElement(nextCommand);
		} else if (screenMode == 1 || screenMode == 3) {
			vector.addElement(defaultCommand);
		}
		if (vector.size() == 0)
			return (new Command[0]);
		Command[] commands = new Command[vector.size()];
		vector.copyInto(commands);
		return (commands);
	}

	/**
	 * Moves the address book selection by the difference from its current index, so current 0 and
	 * selection 2 give moveSelection(2). An index past the keys is ignored. The list is then
	 * rebuilt, reusing the same selector.
	 */
	public final void onSelect(Widget item) {
		if (item == sortChoice) {
			short selection;
			if ((selection = sortChoice.getSelection()) < ((Account) currentTarget).getAddressBook().getKeys().length) {
				AccountList addressBook = ((Account) currentTarget).getAddressBook();
				int current = addressBook.getSelectedIndex();
				addressBook.moveSelection(selection - current);
			}
			showListView(currentTarget);
		}
	}

	/**
	 * Always reports not busy.
	 */
	public final boolean isBusy() {
		return false;
	}

}
