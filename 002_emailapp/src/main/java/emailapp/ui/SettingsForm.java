/*
 * Shows a form of four two-way choices bound to Settings options 1, 2, 3 and 9. The constructor
 * reads the options into cached fields and selections. OK copies the selections back, saves and
 * calls the callback with the shared context. refreshChoices re-applies the cached fields and
 * shows the form again.
 */
package emailapp.ui;

import emailapp.app.Callback;
import emailapp.ui3.BaseController;
import emailapp.lang.Lang;
import emailapp.settings.Settings;
import emailapp.ui2.ActionHandler;
import emailapp.ui2.Form2;
import emailapp.ui2.FormItem;
import emailapp.ui2.Widget;
import javax.microedition.lcdui.Command;

/**
 * Edits four options and saves them only on OK; Back returns without saving, though the fields
 * keep whatever refreshChoices() last set.
 */
public final class SettingsForm implements ActionHandler {

 private Callback callback;
 private static Command okCommand;
 private static Command backCommand;
 private Form2 form;
 private FormItem option1Item;
 private FormItem option2Item;
 private FormItem option3Item;
 private FormItem option9Item;
 /**
  * Static, so the most recently built form decides the context every instance passes to the
  * callback.
  */
 private static Object context = null;
 private int option1Value = 0;
 private boolean option2Enabled = false;
 private boolean option3Enabled = false;
 private boolean option9Enabled = false;

 /**
  * Options 1, 2 and 9 are saved as the raw selected index; option 3 is saved inverted, index 0 as
  * 1 and index 1 as 0, matching how the constructor reads it.
  */
 public final void onCommand(Command command, Widget widget, Form2 source) {
  if (command == okCommand) {
   this.option1Value = this.option1Item.getSelectedIndex();
   Settings.setOption((short) 1, (int) (short) this.option1Value);
   this.option2Enabled = this.option2Item.getSelectedIndex() == 0;
   Settings.setOption((short) 2, this.option2Item.getSelectedIndex());
   this.option3Enabled = this.option3Item.getSelectedIndex() == 0;
   Settings.setOption((short) 3, this.option3Enabled ? 1 : 0);
   this.option9Enabled = this.option9Item.getSelectedIndex() == 0;
   Settings.setOption((short) 9, this.option9Item.getSelectedIndex());
   Settings.save();
   // The callback runs only after Settings.save, so it sees the stored values.
   this.callback.onComplete(SettingsForm.context);
  } else {
   if (command == backCommand) {
    this.callback.onComplete(SettingsForm.context);
    return;
   }
  }
 }

 public final Command[] buildCommands(Widget widget, Form2 source) {
  return new Command[0];
 }

 public final void onSelect(Widget widget) {
 }

 public final boolean isBusy() {
  return false;
 }

 SettingsForm(Callback callback, Object context, boolean embedded, String title) {
  SettingsForm.context = context;
  this.callback = callback;
  this.form = new Form2(this);
  // A standalone form is cleared and starts with an icon item ahead of the title.
  if (!embedded) {
   this.form.removeAll();
   this.form.append(FormItem.createIcon(this.form, 1115136, "", false));
  }
  this.form.setSelectable(false);
  this.option1Value = Settings.getOption((short) 1);
  // For options 2 and 9 a stored 0 means enabled and selects index 0; for option 3 a stored 1
  // does.
  this.option2Enabled = Settings.getOption((short) 2) == 0;
  this.option3Enabled = Settings.getOption((short) 3) == 1;
  this.option9Enabled = Settings.getOption((short) 9) == 0;
  FormItem titleItem = FormItem.createLabel(this.form, title, 1);
  this.form.append(titleItem);
  // One pair of styles is shared by all four choices, one style per entry.
  int styles[] = new int[2];
  styles[0] = 1117250;
  styles[1] = 1117251;
  this.option1Item = FormItem.createChoice(this.form, Lang.getString(15), 1, new String[] {Lang.getString(17), Lang.getString(18)}, styles);
  this.option1Item.setSelectedIndex(Settings.getOption((short) 1), true);
  this.option2Item = FormItem.createChoice(this.form, Lang.getString(126), 1, new String[] {Lang.getString(207), Lang.getString(198)}, styles);
  this.option2Item.setSelectedIndex(Settings.getOption((short) 2), true);
  this.option3Item = FormItem.createChoice(this.form, Lang.getString(121), 1, new String[] {Lang.getString(207), Lang.getString(198)}, styles);
  this.option3Item.setSelectedIndex(this.option3Enabled ? 0 : 1, true);
  this.option9Item = FormItem.createChoice(this.form, Lang.getString(16), 1, new String[] {Lang.getString(207), Lang.getString(198)}, styles);
  this.option9Item.setSelectedIndex(Settings.getOption((short) 9), true);
  this.form.append(this.option1Item);
  this.form.append(this.option2Item);
  this.form.append(this.option3Item);
  this.form.append(this.option9Item);
  // The commands are static and rebuilt by each constructor, so onCommand compares against
  // those of the latest form.
  okCommand = new Command(Lang.getString(201), 4, 1);
  backCommand = new Command(Lang.getString(188), 2, 1);
  this.form.setLeftCommand(okCommand);
  this.form.setRightCommand(backCommand);
 }

 /**
  * Uses the cached values, which only the constructor and OK update; option 1 is applied as an
  * index directly, the others map enabled to index 0.
  */
 public final void refreshChoices() {
  this.option1Item.setSelectedIndex(this.option1Value, true);
  this.option2Item.setSelectedIndex(this.option2Enabled ? 0 : 1, true);
  this.option3Item.setSelectedIndex(this.option3Enabled ? 0 : 1, true);
  this.option9Item.setSelectedIndex(this.option9Enabled ? 0 : 1, true);
  BaseController.controller.show(this.form);
 }
}
