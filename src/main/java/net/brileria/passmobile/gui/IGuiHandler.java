/*
 * Contract between the runtime and the screen layer. Each create method builds a dialog, form,
 * input, list or chart from an id or Handle together with the runtime's parameter list and
 * variable-structure list. The show, destroy and print methods then act on the objects that were
 * built. getProp and setProp address a property through the same prop, name, id, par and prec
 * arguments, and setProp also takes the value to store.
 */
package net.brileria.passmobile.gui;

import java.util.ArrayList;

import net.brileria.passmobile.Handle;
import net.brileria.passmobile.MxRuntime;

public interface IGuiHandler {
  void call(Object object,
            MxRuntime.ValParList valParList,
            MxRuntime.ValVarStructList valVarStructList);

  WDialogView createDialog(int id,
                           MxRuntime.ValParList parList,
                           MxRuntime.ValVarStructList varStructList);

  WFormView createForm(int id,
                       MxRuntime.ValParList parList,
                       MxRuntime.ValVarStructList varStructList);

  void createGrafici(Handle handle,
                     MxRuntime.ValParList parList,
                     MxRuntime.ValVarStructList varStructList);

  WInputView createInput(int id,
                         MxRuntime.ValParList parList,
                         MxRuntime.ValVarStructList varStructList);

  WListComponentView createList(int id,
                                MxRuntime.ValParList parList,
                                MxRuntime.ValVarStructList varStructList);

  void createSign(MxRuntime.ValParList parList,
                  MxRuntime.ValVarStructList varStructList);

  ArrayList<Integer> destroyForm(Form form,
                                 MxRuntime.ValParList parList,
                                 MxRuntime.ValVarStructList varStructList);

  /**
   * disableGuiChangeListener and enableGuiChangeListener form a pair, but the interface itself
   * enforces no order between them.
   */
  void disableGuiChangeListener();

  void enableGuiChangeListener();

  Object getProp(MxRuntime.Prop prop, String string, int id, int par, int prec);

  void printFormOption(Form form,
                       MxRuntime.ValParList parList,
                       MxRuntime.ValVarStructList varStructList);

  void setProp(MxRuntime.Prop prop, String string, int id, int par, int prec, Object obj);

  void showDialog(WDialogView dialog,
                  MxRuntime.ValParList parList,
                  MxRuntime.ValVarStructList varStructList);

  void showForm(Form form,
                MxRuntime.ValParList parList,
                MxRuntime.ValVarStructList varStructList);

  /**
   * Two overloads: one takes a number and a text, the other also takes a second text and a
   * Runnable.
   */
  void vimsgMobileJava(long l, String string);

  void vimsgMobileJava(long l, String string1, String string2, Runnable runnable);
}
